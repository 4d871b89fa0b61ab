/*
 * Keeps one shared list of weak references to alert dialogs so they can all be closed at once.
 * Callers register dialogs with addDialog, and dismissAllDialogs dismisses every live one and then
 * empties the list. Because the references are weak, a dialog can be garbage collected without
 * being removed first.
 */
package com.caltaren.app.utils.updater;

import android.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialogList {

    private static DialogList instance;
    private List<WeakReference<AlertDialog>> dialogs=new ArrayList<>();

    private DialogList(){}

    /**
     * Creates the shared instance on the first call, and later calls return that same object.
     */
    public static DialogList get(){
        if(instance==null)
            instance=new DialogList();
        return instance;
    }

    public static void addDialog(AlertDialog d){
        get().dialogs.add(new WeakReference<>(d));
    }

    public static boolean dismissAllDialogs()
    {
        DialogList list = get();

        Iterator<WeakReference<AlertDialog>> it=list.dialogs.iterator();
        while(it.hasNext())
        {
            WeakReference<AlertDialog> r = it.next();
            try {
                // A cleared reference means the dialog was collected, so it is dropped. A live
                // dialog is dismissed, and any exception is printed so the remaining dialogs are
                // still handled.
                if (r.get() == null) {
                    it.remove();
                } else {
                    r.get().dismiss();
                }
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }

        // Also drops the entries for dismissed dialogs, so the list is empty after every call. The
        // method always returns true.
        list.dialogs.clear();
        return true;
    }
}
