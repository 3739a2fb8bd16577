/*
 * Asks for a file name and extension in the storage folder and saves the current recording there
 * without blocking the UI. OK checks for an existing file and either asks through
 * SaveConflictDialog or calls startSave. startSave runs a SaveTask: onPreExecute shows a progress
 * dialog, and doInBackground posts a SaveWorker to the process queue and waits on the task until
 * the worker sets done. The worker writes WAV or MP3 and feeds progress back through
 * publishProgress to the bar. Outcome and choices live in static fields that onPostExecute reads
 * to show an error, a canceled notice or a saved notice.
 */
package com.nordelia.dandy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordelia.analysis.ProcessQueue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SaveDialog extends DialogFragment {
    private EditText nameField = null;
    private TextView directoryView = null;
    private Spinner extensionSpinner = null;
    private boolean extensionChosen = false;

    private static ProgressDialog progressDialog = null;
    private static Exception error = null;
    /**
     * Shared by the UI thread, the task's background thread and the process queue's thread, and
     * reset at the start of each save.
     */
    private static boolean done = false, failed = false, canceled = false, saving = false;
    private static File targetFile = null;
    private static String extension = null;

    public static SaveDialog newInstance() {
        // Returns null when no storage folder is available, so callers must check.
        if (AppState.getStorageDir(true) == null)
            return null;

        SaveDialog dialog = new SaveDialog();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.save_dialog,
                (ViewGroup)getActivity().findViewById(R.id.root));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(v);
        builder.setTitle(R.string.save);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SaveDialog.this.onCancel(dialog);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The spinner's shown text is appended to the name as-is.
                extension = ((TextView)extensionSpinner.getSelectedView()).getText().toString();

                // e.g. name "Recording-X" with ".wav" gives "Recording-X.wav" in the storage
                // folder.
                targetFile = new File(AppState.getStorageDir(true), SaveDialog.this.nameField.getText() + extension);

                if (targetFile.exists()) {
                    String msg;
                    msg = ErrorReporter.getString(R.string.file) + ' ' +
                        targetFile.toString() + ' ' + ErrorReporter.getString(R.string.exists_replace);
                    String dlgTitle = ErrorReporter.getString(R.string.file_exists);
                    SaveConflictDialog confirmDialog = SaveConflictDialog.create(msg, dlgTitle);
                    confirmDialog.show(getActivity().getFragmentManager(), "SaveTag");
                } else
                    startSave(SaveDialog.this.getActivity());
            }
        });
        AlertDialog dialog = builder.create();

        Button chooseButton = (Button) v.findViewById(R.id.choose_directory);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent chooserIntent = new Intent(getActivity().getApplicationContext(), DirChooserListActivity.class);
                chooserIntent.putExtra("saving", true);
                startActivity(chooserIntent);
            }
        });

        directoryView = (TextView) v.findViewById(R.id.save_directory);
        nameField = (EditText) v.findViewById(R.id.save_filename);
        extensionSpinner = (Spinner) v.findViewById(R.id.save_fileext);

        GregorianCalendar now = new GregorianCalendar();
        // Calendar.MONTH counts from zero, hence the +1; every field after the year is zero-padded
        // to two digits.
        String nowName = String.format("Recording-%4d%02d%02d-%02d%02d%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

        nameField.setText(nowName);
        nameField.selectAll();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied once per dialog, so returning from the folder chooser does not undo the user's
        // pick. A saved ".mp3" selects position 0, anything else position 1.
        if (!extensionChosen) {
            String prefExt = RecordingStore.getSaveExtension();
            boolean wavePref = !prefExt.equalsIgnoreCase(".mp3");
            extensionSpinner.setSelection(wavePref ? 1 : 0);
            extensionChosen = true;
        }

        // Refreshed on every resume, so a folder picked in the chooser shows when the user comes
        // back.
        String dir = AppState.getStorageDir(true).toString();
        directoryView.setText("  " + dir);
    }

    private static void startSave(Context context) {
        SaveTask task = new SaveTask(context);
        task.execute();
    }

    /**
     * Does the save on the process queue's thread and wakes the waiting SaveTask when done.
     */
    private static class SaveWorker implements Runnable {
        private SaveTask task = null;

        public SaveWorker(SaveTask t) {
            task = t;
        }

        public void run() {
            try {
                ProgressListener progressListener = new ProgressListener() {
                    public void onProgress(double fraction) {
                        task.reportProgress(fraction);
                    }
                };

                // Only ".wav" goes through saveToFile. Any other extension is exported as MP3 to
                // the same target file.
                if (extension.equalsIgnoreCase(".wav")) {
                    AppState.getStream().saveToFile(targetFile, progressListener);
                } else {
                    AppState.getStream().exportMp3(targetFile, progressListener);
                }
            } catch (Exception ex) {
                // Kept for onPostExecute, which shows it instead of a saved notice.
                error = ex;
            }
            // done is set before notifying, and the waiter checks done under the same lock, so a
            // notify that arrives before it waits is not lost.
            done = true;
            synchronized (task) {
                task.notifyAll();
            }
        }

        public String toString() {return "SaveProcessTask";}
    }

    private static void showProgress(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(ErrorReporter.getString(R.string.saving));
        progressDialog.setMessage(ErrorReporter.getString(R.string.back_to_cancel));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        // Only acts while a worker exists. canceled is set only if the stream says it was not
        // saved, so a cancel arriving after the save finished still ends in a saved notice.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (processTask != null) {
                    PlaybackStream stream = AppState.getStream();
                    if (stream != null) {
                        WavStream wavStream = stream.getWavStream();
                        wavStream.cancel();
                        canceled = !wavStream.isSaved();
                    }
                }
            }
        });
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Builds a new progress dialog for the given context while a save runs and none is shown.
     */
    public static void showProgressIfNeeded(Context context) {
        if (saving && progressDialog == null)
            showProgress(context);
    }

    /**
     * Only drops the reference; the dialog itself is not dismissed here, and showProgressIfNeeded
     * will then build a new one.
     */
    public static void dismissProgress() {
        progressDialog = null;
    }

    private static SaveWorker processTask = null;

    @SuppressWarnings("unchecked")
    private static class SaveTask extends AsyncTask<Void, Double, Boolean> {
        private Context context;

        public SaveTask(Context c) {
            context = c;
        }

        protected void onPreExecute() {
            showProgress(context);
        }

        protected Boolean doInBackground(Void... unused) {
            // Reset on the background thread before the worker is posted, so nothing from an
            // earlier save carries over.
            done = failed = canceled = false;
            error = null;
            saving = true;

            processTask = new SaveWorker(this);
            ProcessQueue.postProcess(processTask);
            // Waits on the task object, the same monitor SaveWorker notifies.
            synchronized (this) {
                while (!done) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Cleared so a later cancel of the progress dialog does nothing.
            processTask = null;
            saving = false;
            return !failed;
        }

        void reportProgress(double value)       // on process thread
        {
            publishProgress(value);
        }

        protected void onProgressUpdate(Double... values)   // on UI thread
        {
            // Fraction to percent of the bar's default maximum of 100: 0.425 gives 42.
            progressDialog.setProgress((int)(values[0] * 100));
        }

        protected void onPostExecute(Boolean result) {
            try {
                // Any exception is ignored, including when dismissProgress has left progressDialog
                // null.
                progressDialog.cancel();
            }
            catch (Exception ignored ) {}
            // An error wins over a cancel; the extension is remembered for next time only after a
            // successful save.
            if (error != null) {
                ErrorReporter.showError(error, ErrorReporter.getString(R.string.save_failed));
            } else if (canceled) {
                ErrorReporter.toast(R.string.canceled);
            } else {
                ErrorReporter.toast(R.string.saved);
                RecordingStore.setSaveExtension(extension);
            }
        }
    }

    public static class SaveConflictDialog extends ConfirmDialog {
        @Override
        public void onConfirm() {
            // Starts the save with this dialog's activity once the user agrees to replace the
            // file.
            SaveDialog.startSave(getActivity());
        }

        public static SaveConflictDialog create(String message, String dialogTitle) {
            SaveConflictDialog dialog = new SaveConflictDialog();
            dialog.configure(message, dialogTitle, null, null);
            return dialog;
        }
    }
}
