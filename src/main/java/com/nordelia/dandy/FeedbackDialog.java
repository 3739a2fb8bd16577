package com.nordelia.dandy;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;

/**
 * Rating prompt; auto mode is used when it is shown by the countdown, and only then are the later
 * and never buttons visible.
 */
public class FeedbackDialog extends DialogFragment {

    private boolean autoMode = false;

    public static FeedbackDialog newInstance(boolean auto) {
        FeedbackDialog dialog = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putBoolean("auto", auto);
        dialog.setArguments(args);
        return dialog;
    }

    public static void showDialog(Activity activity, boolean auto) {
        FeedbackDialog dialog = FeedbackDialog.newInstance(auto);
        FragmentManager fm = activity.getFragmentManager();
        dialog.show(fm, "feedback_dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments always exist when the dialog is built through newInstance; a dialog built any
        // other way would get null here.
        this.autoMode = args.getBoolean("auto");
        final FeedbackDialog dialog = this;

        View view = inflater.inflate(R.layout.feedback_dialog, container, false);

        Button button;

        button = (Button) view.findViewById(R.id.rate_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
                // leave the reminder state and don't show the dialog again
                RecordingStore.setPromptCount(-1);
                dialog.dismiss();
            }
        });
        button = (Button) view.findViewById(R.id.feedback_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add intent to send comments
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", AppState.getSupportEmail(), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Nordelia Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "Insert your comments here...");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ErrorReporter.showError(R.string.noemail);
                }
                // dismiss the dialog; the reminder state is left unchanged
                dialog.dismiss();
            }
        });
        button = (Button) view.findViewById(R.id.later_button);
        button.setVisibility(autoMode ? View.VISIBLE : View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // don't show the dialog again until the number of days elapses; stays in reminder state
                dialog.dismiss();
            }
        });
        button = (Button) view.findViewById(R.id.never_button);
        // This test is the same as the one for the later button, written inverted.
        button.setVisibility(!autoMode ? View.INVISIBLE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch from the reminder to never again state
                RecordingStore.setPromptCount(-1);
                dialog.dismiss();
            }
        });

        return view;
    }

    /**
     * Call at most once a day to count down; the stored count is -1 once the user rates the app or
     * picks never.
     */
    public static void showIfDue(Activity activity) {
        final int DefaultPromptCount = 8;

        // a negative count means the prompt is disabled
        int daysLeft = RecordingStore.promptsRemaining(DefaultPromptCount);
        if (daysLeft < 0)
            return;

        // if already counted today, return
        Calendar calendar = Calendar.getInstance();
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // Only the day of the year is compared, so the same day in another year counts as already
        // done.
        if (dayOfYear == RecordingStore.lastShownDay())
            return;

        // decrement the days left; reaching zero means the dialog is shown
        daysLeft--;
        // Example: a stored count of 1 becomes 0 here, so the dialog is shown and the count is
        // reset to 8.
        boolean showFinal = daysLeft <= 0;

        // if the number of days counted down, reset it, so it pops up again in that many days
        daysLeft = (showFinal ? DefaultPromptCount : daysLeft);

        // store the days remaining and remember the calendar day of this call
        RecordingStore.setPromptCount(daysLeft);
        RecordingStore.setLastShownDay(dayOfYear);

        // show the dialog in auto mode, which shows the later and never buttons
        if (showFinal) {
            FeedbackDialog.showDialog(activity, true);
        }
    }

    private void openStore() {
        Activity activity = getActivity();
        String name = activity.getPackageName();
        // try the store app first, then fall back to the web page
        try {
            // The market: scheme needs a store app; without one, the web URL is used, and it too
            // can throw if nothing handles it.
            activity.startActivity(buildStoreIntent("market://details", name));
        }
        catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(buildStoreIntent("http://play.google.com/store/apps/details", name));
        }
    }

    private Intent buildStoreIntent(String base, String name)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", base, name)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return intent;
    }
}
