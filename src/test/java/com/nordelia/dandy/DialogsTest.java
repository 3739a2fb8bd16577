/*
 * Tests the feedback dialog and the developer dialog's buttons on a fresh MainActivity per test,
 * reading and seeding the "recording" preferences. The helpers idle the main looper before each
 * lookup, so a fragment committed by a click or menu item is in place. Dialogs are found by tag
 * and their messages are read through the AlertDialog shadow. Started intents are checked through
 * the application shadow's queue of next started activities. Most tests end by checking that the
 * dialog fragment has gone.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.nordelia.analysis.ProcessQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The feedback dialog (countdown, rate, e-mail) and the developer dialog's commands. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("recording", Context.MODE_PRIVATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Without this, the next getNextStartedActivity would return the start's intent instead of
        // the one a button starts.
        shadowOf(app).clearNextStartedActivities(); // the start's permission request
    }

    /**
     * Returns null when no fragment has the tag; callers use that to prove a dialog was closed.
     */
    private Fragment shown(String tag) {
        TestSupport.idleMain();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private Fragment menu(int id, String tag) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Fragment dialog = shown(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static View button(Fragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    /**
     * Works only for a DialogFragment whose dialog is an AlertDialog; the message is turned into a
     * String so contains and equals can be used on it.
     */
    private String dialogMessage(String tag) {
        Fragment dialog = shown(tag);
        assertNotNull(tag, dialog);
        return String.valueOf(shadowOf((AlertDialog) ((DialogFragment) dialog).getDialog()).getMessage());
    }

    /** The start counted the first day; each later call counts a day when the stored day differs. */
    private void nextDay() {
        // DAY_OF_YEAR starts at 1, so -1 never matches it, and showIfDue always sees a changed
        // day.
        prefs.edit().putInt("lastShownDay", -1).commit();
        FeedbackDialog.showIfDue(activity);
    }

    @Test
    public void promptShowsOnTheEighthCountedDayOnlyOnceADayAndNeverAfterNever() {
        // After setup the count is already 7.
        assertEquals(7, prefs.getInt("promptCount", 0));
        // Storing today's day makes the next call see the same day, so the count must stay at 7.
        prefs.edit().putInt("lastShownDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
        FeedbackDialog.showIfDue(activity);
        assertEquals("counted twice on one day", 7, prefs.getInt("promptCount", 0));
        // Six more counted days, days 2 to 7, must each pass without a prompt.
        for (int day = 2; day < 8; day++) {
            nextDay();
            assertNull("shown on day " + day, shown("feedback_dialog"));
        }
        // The eighth counted day shows the automatic dialog, with Later and Never visible, and the
        // count reaches 8.
        nextDay();
        Fragment auto = shown("feedback_dialog");
        assertNotNull("not shown on day 8", auto);
        assertEquals(View.VISIBLE, button(auto, R.id.later_button).getVisibility());
        assertEquals(View.VISIBLE, button(auto, R.id.never_button).getVisibility());
        assertEquals(8, prefs.getInt("promptCount", 0));

        // After Never, nine further counted days must show nothing.
        button(auto, R.id.never_button).performClick();
        assertNull(shown("feedback_dialog"));
        for (int day = 1; day <= 9; day++) {
            nextDay();
            assertNull("shown after never", shown("feedback_dialog"));
        }
    }

    @Test
    public void manualDialogRatesInTheStoreAndMailsTheSupportAddress() {
        Fragment manual = menu(R.id.feedback, "feedback_dialog");
        // The menu-opened dialog hides Later and Never; INVISIBLE keeps their layout space.
        assertEquals(View.INVISIBLE, button(manual, R.id.later_button).getVisibility());
        assertEquals(View.INVISIBLE, button(manual, R.id.never_button).getVisibility());
        button(manual, R.id.rate_button).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.nordelia.dandy", rate.getDataString());
        // Rating stores -1 as promptCount.
        assertEquals("rating ends the prompt", -1, prefs.getInt("promptCount", 0));
        assertNull(shown("feedback_dialog"));

        button(menu(R.id.feedback, "feedback_dialog"), R.id.feedback_button).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@nordelia.example", mail.getData().getSchemeSpecificPart());
        assertNull(shown("feedback_dialog"));
    }

    @Test
    public void withoutStoreAppRateOpensTheWebPageAndWithoutMailAppShowsNoemail() {
        // With activity checking on, only intents with a registered ResolveInfo can start. Only
        // the web page's VIEW intent is registered here, so the store intent and the mail intent
        // find no app.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.nordelia.dandy");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);

        button(menu(R.id.feedback, "feedback_dialog"), R.id.rate_button).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());

        button(menu(R.id.feedback, "feedback_dialog"), R.id.feedback_button).performClick();
        // No mail intent is started; an error dialog tagged "dialog" appears instead, and the
        // feedback dialog still closes.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Error!\nNo e-mail app is installed", dialogMessage("dialog"));
        assertNull(shown("feedback_dialog"));
    }

    @Test
    public void statusThenTraceShowsTheDebugInfo() {
        // Status only closes the developer dialog; no other dialog is checked.
        button(menu(R.id.developer, "developer_dialog"), R.id.status_button).performClick();
        assertNull(shown("developer_dialog"));
        button(menu(R.id.developer, "developer_dialog"), R.id.trace_button).performClick();
        String trace = dialogMessage("dialog");
        assertTrue(trace, trace.contains("Package name com.nordelia.dandy"));
        assertTrue(trace, trace.contains("Brand robolectric"));
        assertTrue(trace, trace.contains("cache directory "));
        assertTrue(trace, trace.contains("Process queues "));
        // These three lines must appear in this order, each ending with a newline.
        assertTrue(trace, trace.contains("Recorder idle\nPlayer idle\nNo stream\n"));
        assertTrue(trace, trace.contains("Screen height "));
        assertNull(shown("developer_dialog"));
    }

    @Test
    public void unregisterClearsTheStoredKeyAndFlag() {
        // Seeds both values so the check below can tell that unregistering removed them.
        prefs.edit().putString("registrationKey", "key-123").putBoolean("registered", true).commit();
        button(menu(R.id.developer, "developer_dialog"), R.id.unregister_button).performClick();
        assertFalse(prefs.contains("registrationKey"));
        // The default is true, so false here means the flag is stored as false rather than
        // missing.
        assertFalse(prefs.getBoolean("registered", true));
        assertEquals("unregistered", ShadowToast.getTextOfLatestToast());
        assertNull(shown("developer_dialog"));
    }

    @Test
    public void testWakesTheIdleQueueAndBackCloses() throws Exception {
        controller.pause(); // stops the draw loop, which wakes the queue after each frame
        CountDownLatch stepped = new CountDownLatch(1);
        // The latch lets the test thread wait for the idle task running on the queue's thread.
        ProcessQueue.setIdleTask(() -> {
            stepped.countDown();
            return false;
        });
        // The queue is emptied and resumed before the click, so the latch is released only once
        // the queue steps after the test button is pressed.
        TestSupport.drainQueue();
        ProcessQueue.resume();
        button(menu(R.id.developer, "developer_dialog"), R.id.test_button).performClick();
        // Waits at most 10 s; a timeout fails with "queue not woken".
        assertTrue("queue not woken", stepped.await(10, TimeUnit.SECONDS));
        assertNull(shown("developer_dialog"));

        // Back must close the developer dialog.
        button(menu(R.id.developer, "developer_dialog"), R.id.back_button).performClick();
        assertNull(shown("developer_dialog"));
    }
}
