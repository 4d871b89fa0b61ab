/*
 * Builds and shows AlertDialogs with a positive and/or neutral button. Empty button labels are
 * filled from string resources, and the app typeface is applied to the content view and the
 * buttons. Buttons are styled only after show(), once the dialog has created their views.
 * getPinDialog builds a plain, titleless Dialog from a layout and returns it without showing it.
 */
package com.caltaren.app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caltaren.brtvbox.R;

/**
 * <p>Class containing utility methods for building configured dialogs.</p>
 */
public class DialogBuilder
{

	/**
	 * Pass as titleResId to build a dialog without a title.
	 */
	public static final int NO_TITLE_RES_ID = -1;

	public static void showYesCancelDialog(Context context, String message, String okBtnLabel, DialogInterface.OnClickListener okListener, String cancelBtnLabel, DialogInterface.OnClickListener cancelListener)
	{
		if(okBtnLabel == null || okBtnLabel.equals("")) {
			okBtnLabel = context.getString(R.string.yes);
		}
		if(cancelBtnLabel == null || cancelBtnLabel.equals("")) {
			cancelBtnLabel = context.getString(R.string.cancel);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(okBtnLabel, okListener);
		// Cancel uses the neutral slot, which is why the typeface below goes on BUTTON_NEUTRAL.
		builder.setNeutralButton(cancelBtnLabel, cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();

		// Runs after show(), because AlertDialog creates its button views only when shown and
		// getButton would return null earlier.
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(Dialog.BUTTON_POSITIVE));
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(Dialog.BUTTON_NEUTRAL));
	}

	public static void showCustomYesCancelDialog(Context context, int titleResId, View content, int okButtonTextResId, DialogInterface.OnClickListener okClickListener, int cancelButtonId, DialogInterface.OnClickListener cancelClickListener)
	{
		// Both ids must be valid resources: getString resolves them before the empty check, which
		// only catches a resource whose text is empty.
		String okBtnLabel = context.getString(okButtonTextResId);
		if(okBtnLabel == null || okBtnLabel.equals("")) {
			okBtnLabel = context.getString(R.string.ok);
		}
		String cancelBtnLabel = context.getString(cancelButtonId);
		if(cancelBtnLabel == null || cancelBtnLabel.equals("")) {
			cancelBtnLabel = context.getString(R.string.cancel);
		}

		// The content is styled before it is set as the dialog's view.
		TypefaceTools.setAppDefaultTypeface(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleResId != NO_TITLE_RES_ID)
		{
			builder.setTitle(titleResId);
		}
		builder.setView(content);
		builder.setPositiveButton(okBtnLabel, okClickListener);
		builder.setNeutralButton(cancelBtnLabel, cancelClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();

		TypefaceTools.setAppDefaultTypeface(dialog.getButton(Dialog.BUTTON_POSITIVE));
		TypefaceTools.setAppDefaultTypeface(dialog.getButton(Dialog.BUTTON_NEUTRAL));
	}

	/**
	 * <p>Builds, shows and returns a dialog with custom content view and single button.</p>
	 * <p>If setting dismiss behavior is probably better to use the listener method and use dialog parameter.</p>
	 * @return  the created dialog.
	 */
	public static AlertDialog showCustomMessageDialog(Context context, int titleResId, View content, String okBtnLabel, DialogInterface.OnClickListener okClickListener)
	{
		if(okBtnLabel == null || okBtnLabel.equals("")) {
			okBtnLabel = context.getString(R.string.close);
		}
		TypefaceTools.setAppDefaultTypeface(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleResId != NO_TITLE_RES_ID)
		{
			builder.setTitle(titleResId);
		}
		builder.setView(content);
		builder.setNeutralButton(okBtnLabel, okClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();

		TypefaceTools.setAppDefaultTypeface(dialog.getButton(Dialog.BUTTON_NEUTRAL));

		return dialog;
	}

	public static Dialog getPinDialog(Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pin);

	    // Keeps the soft keyboard hidden when the dialog opens.
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	    dialog.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});

		// Returned unshown; the caller shows it and wires up the other controls in dialog_pin.
		return dialog;
	}
}
