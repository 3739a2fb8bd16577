/*
 * Checks that a crash report left in the cache by an earlier UI crash is sent when MainActivity
 * starts. The test points the app at a local ReportReceiver through shared preferences and writes
 * the crash file. It then starts the activity and expects the file to be gone and exactly one
 * report to arrive with the file's text.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import reportreceiver.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class PendingCrashReportTest {

    @Test
    public void crashFileLeftByAUiCrashIsSentAtStartAndDeleted() throws Exception {
        ReportReceiver receiver = new ReportReceiver(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The activity reads the report address from this preference, so the report goes to
            // the local receiver.
            app.getSharedPreferences("recording", Context.MODE_PRIVATE)
                    .edit().putString("reportUrl", receiver.getUrl()).commit();
            File crashFile = new File(app.getCacheDir(), "uicrash.txt");
            try (FileWriter writer = new FileWriter(crashFile)) {
                writer.write("Unexpected error\nDeliberate error on UI!\nline two");
            }

            Robolectric.buildActivity(MainActivity.class).setup();
            // The file check runs before waiting for the report, so the file must already be
            // deleted once setup returns.
            assertFalse("crash file kept", crashFile.exists());
            List<Map<String, String>> reports = receiver.awaitReports(1, 20000);
            assertEquals(1, reports.size());
            assertEquals("Android UI error", reports.get(0).get("Subject"));
            // The sent message is the file's text with one newline added at the end.
            assertEquals("Unexpected error\nDeliberate error on UI!\nline two\n", reports.get(0).get("Message"));
        } finally {
            // Stopping in finally releases the receiver even when an assertion fails.
            receiver.stop();
        }
    }
}
