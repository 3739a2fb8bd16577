/*
 * Robolectric tests of saving the current recording from the menu. setUp loads the native library
 * and builds MainActivity. record() then writes a 440 Hz tone into a fresh PlaybackStream on the
 * process queue and keeps its bytes in pcm. Each test opens the save dialog, sets the name and
 * extension spinner, and clicks its buttons. It waits for the result toast, then checks the saved
 * file by decoding it with WavFile or WavStream. Cancel tests hold the WavStream's monitor to
 * freeze the save worker on the process thread, so Back arrives while the file is still being
 * written.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordelia.analysis.ProcessQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static final int RATE = 44100;
    /**
     * These are spinner positions: ".mp3" is item 0 and ".wav" is item 1.
     */
    private static final int WAV = 1, MP3 = 0;      // spinner items ".mp3", ".wav"

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private byte[] pcm;

    @Before
    public void setUp() throws Exception {
        TestSupport.loadNativeLibrary();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.giveCacheSpace();
    }

    /** A recording as the app holds one: a 440 Hz tone written on the process queue. */
    private WavStream record(double seconds) throws Exception {
        PlaybackStream stream = new PlaybackStream();
        // Capacity is set for the maximum recording length, so short tones fit with room to spare.
        WavStream wav = new WavStream(RATE, 1, 2, false, (int) (PlaybackStream.getMaxSeconds() * RATE * 2));
        stream.setWavStream(wav);
        AppState.setStream(stream);
        pcm = TestSupport.tone(440, seconds, RATE, 1);
        ProcessQueue.postProcess(() -> stream.writeBytes(pcm, pcm.length, 0));
        TestSupport.drainQueue();
        return wav;
    }

    private AlertDialog shown(String tag) {
        // Finds the DialogFragment by tag and returns its dialog; a missing tag makes the cast and
        // call fail.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Save from the menu; returns the dialog with the name and extension entered. */
    private AlertDialog saveDialog(String name, int extension) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Lets the fragment transaction commit, so the dialog can be found by its tag.
        TestSupport.idleMain();
        AlertDialog dialog = shown("save_dialog");
        ((EditText) dialog.findViewById(R.id.save_filename)).setText(name);
        ((Spinner) dialog.findViewById(R.id.save_fileext)).setSelection(extension);
        // Lets posted main-thread work run after the name and spinner selection are set.
        TestSupport.idleMain();
        return dialog;
    }

    private void saveAndAwait(String name, int extension, String toast) throws Exception {
        // Clearing old toasts keeps an earlier "Saved" from ending the wait at once.
        ShadowToast.reset();
        saveDialog(name, extension).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast(toast);
    }

    private static void awaitToast(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Runs the main looper every 5 ms until the latest toast matches, for up to 20 s; the
        // failure message shows the toast actually seen.
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("toast " + ShadowToast.getTextOfLatestToast() + ", not " + text, System.currentTimeMillis() < end);
            TestSupport.idleMain();
            Thread.sleep(5);
        }
    }

    /**
     * Runs call on the process queue and hands back its result or exception through the future.
     * get waits up to 20 s and wraps a thrown exception in ExecutionException.
     */
    private static <T> T onQueue(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        ProcessQueue.postProcess(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Checks the rate and channel count, then reads the sample bytes in 16 KB chunks until read
     * returns zero or less.
     */
    private static byte[] samples(File file) throws Exception {
        WavFile wav = WavFile.open(file);
        assertEquals(RATE, wav.getSampleRate(), 0);
        assertEquals(1, wav.getChannels());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = wav.read(buf, buf.length)) > 0; )
            data.write(buf, 0, n);
        wav.close();
        return data.toByteArray();
    }

    @Test
    public void savesTheRecordingAsWav() throws Exception {
        record(0.5);
        saveAndAwait("tone", WAV, "Saved");
        File file = new File(AppState.getStorageDir(true), "tone.wav");
        // The WAV samples must be byte for byte the recorded tone.
        assertArrayEquals(pcm, samples(file));
    }

    @Test
    public void savesAsMp3ThatDecodesToTheSameNote() throws Exception {
        record(1.0);
        saveAndAwait("tone", MP3, "Saved");
        File file = new File(AppState.getStorageDir(true), "tone.mp3");
        assertEquals(".mp3", RecordingStore.getSaveExtension());

        PlaybackStream decoded = new PlaybackStream();
        // The stream is built on the process queue. Decoding goes on after that, so isReading is
        // polled for up to 10 s.
        WavStream wav = onQueue(() -> new WavStream(decoded, file));
        for (int i = 0; i < 2000 && wav.isReading(); i++)
            Thread.sleep(5);
        assertFalse("still decoding", wav.isReading());
        TestSupport.drainQueue();
        assertEquals(RATE, wav.getSampleRate(), 0);
        assertEquals(1, wav.getChannels());
        // The whole recording, and at most the encoder's delay and padding more.
        assertTrue("ends at " + wav.getEndTime(), wav.getEndTime() >= 1.0 && wav.getEndTime() < 1.1);
        // The tracker may take the tone's octave below (on the recording too): the note is A.
        for (long i = 10; i < 80; i += 10) {
            long index = i;
            double note = onQueue(() -> decoded.getPitchStream().estimateAt(index));
            // The remainder by 12 ignores octaves. A note of 57.1, for example, gives -11.9, whose
            // remainder is 0.1, within 0.3 of A.
            assertEquals("note at " + i, 0.0, Math.IEEEremainder(note - 69.0, 12.0), 0.3);
        }

        // The next save dialog offers the extension saved last.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSupport.idleMain();
        // The dialog's spinner shows MP3, the extension of the last completed save.
        assertEquals(MP3, ((Spinner) shown("save_dialog").findViewById(R.id.save_fileext)).getSelectedItemPosition());
    }

    @Test
    public void savingOverAFileAsksAndReplacesOnlyOnYes() throws Exception {
        record(0.2);
        File file = new File(AppState.getStorageDir(true), "over.wav");
        byte[] old = {1, 2, 3};
        // Gives the target a known small content, so a replacement can be detected.
        Files.write(file.toPath(), old);

        saveDialog("over", WAV).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        // The overwrite question appears under the "SaveTag" tag; its negative button declines.
        shown("SaveTag").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMain();
        // Declining starts no save, so no progress dialog is shown.
        assertFalse("no save started", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertArrayEquals(old, Files.readAllBytes(file.toPath()));

        ShadowToast.reset();
        saveDialog("over", WAV).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        // This time the overwrite is confirmed, and the file then holds the new samples.
        shown("SaveTag").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Saved");
        assertArrayEquals(pcm, samples(file));
    }

    @Test
    public void backOnTheProgressCancelsAndDeletesTheFile() throws Exception {
        WavStream wav = record(0.5);
        File dir = AppState.getStorageDir(true);
        cancelSave(wav, "cancel", WAV, "saveAsWav");
        assertFalse(new File(dir, "cancel.wav").exists());

        // After a save of the same recording, a canceled MP3 export is still canceled.
        saveAndAwait("kept", WAV, "Saved");
        // The second cancel comes after a completed WAV save of the same stream.
        cancelSave(wav, "cancel", MP3, "exportMp3");
        assertFalse(new File(dir, "cancel.mp3").exists());
        // The canceled MP3 export leaves the saved extension at ".wav".
        assertEquals("the extension is kept only after a save", ".wav", RecordingStore.getSaveExtension());
    }

    /**
     * Holding the stream's lock stops the worker after its writes, before it marks the save
     * complete: back comes while the file is still being saved.
     */
    private void cancelSave(WavStream wav, String name, int extension, String method) throws Exception {
        ShadowToast.reset();
        // The worker blocks on this monitor after its writes, so Back is pressed while the save is
        // still unfinished.
        synchronized (wav) {
            saveDialog(name, extension).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idleMain();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Back is pressed only after the worker is seen blocked in the named method.
            awaitProcessBlockedIn(method);
            progress.onBackPressed();
            TestSupport.idleMain();
        }
        // The lock is released by now, so the worker can go on and report the cancel.
        awaitToast("Canceled");
    }

    private static void awaitProcessBlockedIn(String method) throws InterruptedException {
        // Checks for up to 4000 × 5 ms = 20 s for a thread named "Process" that is BLOCKED with
        // the given method on top of its stack.
        for (int i = 0; i < 4000; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("Process") && t.getState() == Thread.State.BLOCKED
                        && t.getStackTrace().length > 0 && t.getStackTrace()[0].getMethodName().equals(method))
                    return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the save did not reach " + method);
    }

    @Test
    public void theFolderChosenInTheChooserTakesTheNextSave() throws Exception {
        record(0.2);
        File home = AppState.getStorageDir(true);
        File picked = new File(home, "picked");
        assertTrue(picked.mkdirs());
        // An empty WAV file in the home folder, which a folder-only listing must leave out.
        Files.write(new File(home, "listed.wav").toPath(), new byte[0]);

        AlertDialog dialog = saveDialog("chosen", WAV);
        dialog.findViewById(R.id.choose_directory).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirChooserListActivity.class.getName(), intent.getComponent().getClassName());
        DirChooserListActivity chooser = Robolectric.buildActivity(DirChooserListActivity.class, intent).setup().get();
        ListView list = chooser.getListView();
        // Saving lists folders only: the parent and "picked".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("picked/", list.getAdapter().getItem(1));
        // Position 1 is the "picked/" entry, and clicking it moves the chooser into that folder.
        list.performItemClick(null, 1, 1);
        assertEquals(picked.toString(), ((TextView) chooser.findViewById(R.id.chooser_path)).getText().toString());
        chooser.findViewById(R.id.choose_button).performClick();
        assertTrue(chooser.isFinishing());

        controller.pause().resume();        // back from the chooser
        // The dialog shows the chosen folder after a two-space prefix.
        assertEquals("  " + picked, ((TextView) dialog.findViewById(R.id.save_directory)).getText().toString());
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Saved");
        assertArrayEquals(pcm, samples(new File(picked, "chosen.wav")));
        // The file is written to the chosen folder, not the default one.
        assertFalse(new File(home, "chosen.wav").exists());
    }

    @Test
    public void withNoStorageFolderSaveShowsAnError() throws Exception {
        // A regular file cannot contain a directory, so a folder path under it cannot be created.
        File blocker = File.createTempFile("blocker", null);
        RecordingStore.setStorageDir(new File(blocker, "dir").toString());
        ShadowEnvironment.setExternalStorageDirectory(blocker.toPath());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        TestSupport.idleMain();
        // No save dialog is shown; an error dialog under the "dialog" tag appears instead.
        assertNull(activity.getFragmentManager().findFragmentByTag("save_dialog"));
        AlertDialog error = shown("dialog");
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("Save failed"));
        // Removes the temporary file after the checks.
        blocker.delete();
    }
}
