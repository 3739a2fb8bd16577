/*
 * Builds a developer-tools dialog whose buttons act on app state and diagnostics: clearing
 * registration, raising unhandled exceptions on a background or the UI thread, tracing debug info,
 * showing the trace buffer, and waking the processing queue. onCreateView inflates the layout and
 * attaches one click listener per button. Most handlers dismiss the dialog after acting, but the
 * two crash buttons leave it open.
 */
package com.nordelia.dandy;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordelia.analysis.ProcessQueue;

public class DeveloperDialog extends DialogFragment {

    /**
     * No argument bundle is attached, so a recreated dialog has no saved settings to restore.
     */
    public static DeveloperDialog newInstance() {
        DeveloperDialog dialog = new DeveloperDialog();
        return dialog;
    }

    public static void showDialog(Activity activity) {
        DeveloperDialog dialog = DeveloperDialog.newInstance();
        FragmentManager fm = activity.getFragmentManager();
        // The tag lets the FragmentManager find this dialog later by name.
        dialog.show(fm, "developer_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.developer_dialog, container, false);

        Button button;

        button = (Button) view.findViewById(R.id.unregister_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the stored key and the registered flag are cleared, so neither is left
                // behind in a half-reset state.
                RecordingStore.setRegistrationKey(null);
                RecordingStore.setRegistered(false);
                ErrorReporter.toast("unregistered");
                dismiss();
            }
        });

        button = (Button) view.findViewById(R.id.crash_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // throw an unhandled exception from a background thread
            Thread dandyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The click handler does not call dismiss, so the dialog stays up until the
                    // thread fails.
                    ErrorReporter.throwError("Deliberate error!");
                }
            });
            dandyThread.start();
            }
        });

        button = (Button) view.findViewById(R.id.crash_ui_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // throw an unhandled exception from the UI thread
                ErrorReporter.throwError("Deliberate error on UI!");
            }
        });

        button = (Button) view.findViewById(R.id.status_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The debug info goes to the trace log rather than to the screen; the trace button
                // can show it afterwards.
                ErrorReporter.trace(AppState.getDebugInfo());
                dismiss();
            }
        });

        button = (Button) view.findViewById(R.id.trace_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trace text opens in a separate dialog owned by the activity, so it stays
                // visible after this one is dismissed.
                Activity context = getDialog().getOwnerActivity();
                String text = ErrorReporter.getTraceBuffer();
                ErrorReporter.showDialog(context, text, "Trace");
                dismiss();
            }
        });

        button = (Button) view.findViewById(R.id.test_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runTest();
                dismiss();
            }
        });

        button = (Button) view.findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    private void runTest() {
        // The test only wakes the process queue; it posts no work of its own.
        ProcessQueue.wake();
    }

}
