/*
 * Grid of cover items that highlights the selected cover only while the grid itself holds focus.
 * As a selection listener it remembers the last selected ItemCoverBase and marks it. Gaining focus
 * marks that item again, and losing focus clears the mark from every laid-out cover, so the
 * highlight follows focus while the remembered item is kept.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.caltaren.app.activity.GenresActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.container.ItemCoverBase;

public class CoversGridView extends GridView implements AdapterView.OnItemSelectedListener {
    
    // ======================== public methods =======================================
    
    public CoversGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CoversGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoversGridView(Context context) {
        super(context);
        init(context);
    }
    
    /*
     * Listen focus changes:
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus) {
            if (selectedItem != null) {
                selectedItem.setItemSelected(true);
            }
            
            if(this.context instanceof VodActivity) {
            	((GenresActivity)this.context).closeAllLists();
            }
        } else {
            // loose selection from item displayed within 'grid':
            for (int i = 0; i < getCount(); i++) {
                // getChildAt covers only the views currently laid out and returns null past them,
                // so positions without a child fail the instanceof test and are skipped.
                final View itemView = getChildAt(i);
                if (itemView instanceof ItemCoverBase) {
                    ((ItemCoverBase)itemView).setItemSelected(false);
                }
            }
        }
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // keep selected item:
        if (selectedItem != null) {
            // The previous item is unmarked before switching, so at most one cover shows as
            // selected.
            selectedItem.setItemSelected(false);
        }
        if (view instanceof ItemCoverBase) {
            selectedItem = (ItemCoverBase) view;
            // While the grid lacks focus the item is only remembered, and onFocusChanged marks it
            // later.
            if (hasFocus()) { // view is already focused:
                selectedItem.setItemSelected(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
    
    // ======================== private ==============================================
    
    private ItemCoverBase selectedItem = null;  // keep selected item
    private Context context;

    private void init(Context context) {
    	this.context = context;
    }
    
}
