/*
 * Dialog fragment that renames a file within its folder, editing only the part before the
 * extension. The path arrives in the fragment arguments; onCreateDialog copies it into static
 * currentFile and OK builds static targetFile, which is how renameFile reaches them, also when
 * called later from RenameConflictDialog. An unchanged name just dismisses; an existing target
 * asks for confirmation first, and confirming deletes it before the rename.
 */
package com.nordelia.dandy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class RenameDialog extends DialogFragment {
    private EditText nameField = null;
    private static File currentFile = null;
    private static File targetFile = null;

    /**
     * The path travels as a string in the arguments bundle.
     */
    public static RenameDialog newInstance(File f) {
        Bundle args = new Bundle();
        args.putString("filename", f.toString());
        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        // Re-read from the arguments each time the dialog is created.
        currentFile = new File(args.getString("filename"));

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.rename_dialog,
                (ViewGroup)getActivity().findViewById(R.id.root));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(v);
        builder.setTitle(R.string.rename);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                RenameDialog.this.onCancel(dialog);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String name = currentFile.getName();
                int extStart = name.lastIndexOf('.');
                // The extension runs from the last dot, dot included, and is kept: "take.2.wav"
                // keeps ".wav". Without a dot it is empty.
                String ext = extStart >= 0 ? name.substring(extStart) : "";
                String newName = nameField.getText() + ext;
                // Case is ignored, so "Take.wav" to "take.wav" counts as unchanged and nothing is
                // renamed.
                if (name.equalsIgnoreCase(newName)) {
                    RenameDialog.this.dismiss();
                } else {
                    // The target goes in the current file's folder, the one the dialog shows.
                    targetFile = new File(currentFile.getParentFile(), newName);
                    if (targetFile.exists()) {
                        String msg;
                        msg = ErrorReporter.getString(R.string.file) + ' ' +
                            targetFile.toString() + ' ' + ErrorReporter.getString(R.string.exists_replace);
                        String dlgTitle = ErrorReporter.getString(R.string.file_exists);
                        RenameConflictDialog confirmDialog = RenameConflictDialog.create(RenameDialog.this.getActivity(), msg, dlgTitle);
                        // This dialog is dismissed before the confirmation is shown; the paths
                        // stay in the static fields.
                        RenameDialog.this.dismiss();
                        confirmDialog.show(RenameDialog.this.getActivity().getFragmentManager(), "RenameTag");
                    }
                    else {
                        RenameDialog.this.dismiss();
                        renameFile(RenameDialog.this.getActivity(), false);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();

        TextView folder = (TextView)v.findViewById(R.id.save_directory);
        folder.setText(currentFile.getParent());

        nameField = (EditText)v.findViewById(R.id.save_filename);
        String name = currentFile.getName();
        int extStart = name.lastIndexOf('.') ;
        String ext = extStart >= 0 ? name.substring(extStart) : "";
        // Shows the name without its extension, or the whole name when it has no dot: "take.2.wav"
        // shows "take.2".
        nameField.setText(name.substring(0, extStart >= 0 ? extStart : name.length()));
        nameField.selectAll();

        TextView extView = (TextView)v.findViewById(R.id.save_fileext);
        extView.setText(ext);

        return dialog;
    }

    /**
     * With del set, the existing target is deleted first and a failed delete stops here, leaving
     * both files. A failed rename is reported and nothing more is shown.
     */
    private static void renameFile(Activity activity, boolean del) {
        if (del) {
            if (!targetFile.delete()) {
                ErrorReporter.showError(R.string.delete_old_failed);
                return;
            }
        }

        if (!RenameDialog.currentFile.renameTo(targetFile)) {
            ErrorReporter.showError(R.string.rename_failed);
            return;
        }

        // File objects keep their path after renameTo, so currentFile still gives the old name
        // here.
        ErrorReporter.toast(RenameDialog.currentFile.getName() + ' ' +
                ErrorReporter.getString(R.string.renamed) + ' ' +
                targetFile.getName());
    }

    public static class RenameConflictDialog extends ConfirmDialog {
        /**
         * Static, set by create and passed on to renameFile when the user confirms.
         */
        private static Activity activity = null;

        @Override
        public void onConfirm() {
            RenameDialog.renameFile(activity, true);
        }

        public static RenameConflictDialog create(Activity a, String message, String dialogTitle) {
            activity = a;
            RenameConflictDialog dialog = new RenameConflictDialog();
            dialog.configure(message, dialogTitle, null, null);
            return dialog;
        }
    }
}
