/*
 * Shows a yes/no alert whose title, message and button labels are stored in the fragment's
 * arguments by configure and read back in onCreateDialog. The positive button calls the subclass's
 * onConfirm, and the negative button calls onDecline.
 */
package com.nordelia.dandy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class ConfirmDialog extends DialogFragment
{
	/**
	 * Call this before the dialog is shown, because onCreateDialog reads these arguments. A null
	 * yesText or noText falls back to the platform's own yes or no string.
	 */
	public void configure(String text, String title, String yesText, String noText) {
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("title", title);
		if (yesText == null)
			yesText = ErrorReporter.getString(android.R.string.yes);
		args.putString("yesText", yesText);
		if (noText == null)
			noText = ErrorReporter.getString(android.R.string.no);
		args.putString("noText", noText);
		this.setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(args.getString("title"));
	    builder.setMessage(args.getString("text"));
	    builder.setPositiveButton(args.getString("yesText"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm();				
			}
		});
	    builder.setNegativeButton(args.getString("noText"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDecline();				
			}
		});
	    return builder.create();
	}

	public abstract void onConfirm() ;
	
	/**
	 * Does nothing by default, so the negative button just closes the dialog unless a subclass
	 * overrides this.
	 */
	public void onDecline() {
		
	}

}
