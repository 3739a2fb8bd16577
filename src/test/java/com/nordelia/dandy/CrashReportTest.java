/*
 * Checks that a crash on a background thread is posted once to a local report receiver and then
 * shown as the fatal dialog. The receiver's URL goes into the "recording" preferences before the
 * activity is built. The crash is triggered from the developer dialog, which is opened through the
 * options menu. The test then polls for the fatal dialog, checks its title and message, and
 * finally checks the single report's subject and body.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Map;

import reportreceiver.ReportReceiver;

/**
 * A crash on a background thread, reported to the receiver. ErrorReporter ends the process on a
 * second crash, so this class holds this one crash path only (each class has its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void backgroundCrashIsReportedOnceAndShowsTheFatalDialog() throws Exception {
        // Built before the try, so the finally block stops it even when an assertion fails.
        ReportReceiver receiver = new ReportReceiver(0);
        try {
            // Stored before the crash is triggered, so the report is posted to this receiver; the
            // checks on getReports below depend on it.
            RuntimeEnvironment.getApplication().getSharedPreferences("recording", Context.MODE_PRIVATE)
                    .edit().putString("reportUrl", receiver.getUrl()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.developer));
            TestSupport.idleMain();
            Fragment developer = activity.getFragmentManager().findFragmentByTag("developer_dialog");
            developer.getView().findViewById(R.id.crash_button).performClick();

            // The fatal dialog comes after the post has been answered; it is never confirmed here,
            // as confirming it ends the process.
            Fragment fatal = null;
            // Polls at most 600 times at 50 ms, about 30 s. Each round idles the main looper, so a
            // dialog fragment committed from another thread can be added before the lookup by tag.
            for (int i = 0; i < 600 && fatal == null; i++) {
                Thread.sleep(50);
                TestSupport.idleMain();
                fatal = activity.getFragmentManager().findFragmentByTag("dialog");
            }
            assertNotNull("no fatal dialog", fatal);
            // The fragment tagged "dialog" must be an ErrorReporter.ErrorDialog holding an
            // AlertDialog, or this cast fails.
            AlertDialog dialog = (AlertDialog) ((ErrorReporter.ErrorDialog) fatal).getDialog();
            assertEquals("Fatal error", String.valueOf(shadowOf(dialog).getTitle()));
            String shown = String.valueOf(shadowOf(dialog).getMessage());
            assertTrue(shown, shown.contains("Deliberate error!"));
            assertTrue(shown, shown.endsWith("Developer has been notified"));

            List<Map<String, String>> reports = receiver.getReports();
            // Exactly one report: the crash must not be posted twice.
            assertEquals(1, reports.size());
            assertEquals("Android error", reports.get(0).get("Subject"));
            String message = reports.get(0).get("Message");
            // The body opens with the "Unexpected error" line followed directly by the exception's
            // class and message.
            assertTrue(message, message.startsWith("Unexpected error\njava.lang.RuntimeException: Deliberate error!"));
            assertTrue(message, message.contains("Package name com.nordelia.dandy"));
            assertTrue(message, message.contains("Process queues"));
            assertTrue(message, message.contains("Recorder idle"));
        } finally {
            receiver.stop();
        }
    }
}
