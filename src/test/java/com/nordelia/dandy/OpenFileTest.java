package com.nordelia.dandy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelia.analysis.ProcessQueue;
import com.nordelia.analysis.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 5, 6 and 10: open a WAV or MP3 file through the chooser; rename a file from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFileTest {
    private static final int RATE = 44100;

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private File folder;
    private ActivityController<DirChooserListActivity> chooserController;
    private DirChooserListActivity chooser;
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        // The native library is loaded before the activity starts.
        TestSupport.loadNativeLibrary();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestSupport.giveCacheSpace();
        folder = AppState.getStorageDir(true);
        assertNotNull(folder);
    }

    @Test
    public void openWavShowsItsNote() throws Exception {
        File file = new File(folder, "a440.wav");
        // 440 Hz is MIDI note 69. The tolerance is 0.3 semitone.
        Files.write(file.toPath(), wav(false, 1, 2, RATE, TestSupport.tone(440, 1.5, RATE, 2), 0));
        assertEquals(69, noteOf(open(file)), 0.3);

        // The view: bars at note 69's row over the tone's columns.
        controller.pause();
        DisplayView view = main.findViewById(R.id.display);
        Bitmap bitmap = TestSupport.attachBitmap(view, 400, 600);
        assertTrue(view.drawFrame());
        TestSupport.drainQueue();           // the columns' levels
        // Bar heights are scaled by the levels of the columns whose pitch an earlier frame
        // fetched, as in the draw loop's next frame.
        assertTrue(view.drawFrame());
        assertTrue(view.drawFrame());
        String status = view.getStatus();
        assertEquals(0, value(status, "left time "), 0);
        float width = value(status, "Time width ");
        float span = value(status, "Screen height ");
        float top = value(status, "Center note ") + span / 2;
        float perNote = 600 / span;
        assertTrue(width > 2.6);
        // At a time width of 3 s this is 2.5 / 3 × 400 ≈ 333. The tone ends at 1.5 s, so this
        // column holds only background.
        int reference = Math.round(2.5F / width * 400);     // past the tone, off the time grid
        // A note n is drawn at row (top − n) × perNote. Note 75.5 is midway between two note
        // lines, so only a time grid line changes the pixel there.
        int free = Math.round((top - 75.5F) * perNote);       // between note lines
        int columns = 0;
        int barred = 0;
        long sum = 0;
        int count = 0;
        // Past the note names, up to the tone's end; a column without a pitch has no bar.
        for (int x = 30; x < 1.45 / width * 400; x++) {
            if (bitmap.getPixel(x, free) != bitmap.getPixel(reference, free))
                continue;                   // a time grid line
            columns++;
            int before = count;
            // Scans notes 72 down to 66, a window around the bar at 69.
            for (int y = Math.round((top - 72) * perNote); y < Math.round((top - 66) * perNote); y++) {
                if (bitmap.getPixel(x, y) != bitmap.getPixel(reference, y)) {
                    sum += y;
                    count++;
                }
            }
            if (count > before)
                barred++;
        }
        // More than half of the tone's columns must carry a bar.
        assertTrue(barred + " of " + columns + " columns with a bar", barred * 2 > columns);
        // The mean changed row, turned back into a note, must be within half a note of 69.
        assertEquals("bar row", 69, top - (float) sum / count / perNote, 0.5);
    }

    @Test
    public void openMp3ShowsItsNote() throws Exception {
        // The project's own encoder makes the MP3, on the queue thread as the save job does.
        // At 22050 Hz stereo the decoder held back the last frames of this 3 s tone.
        int rate = 22050;
        PlaybackStream source = new PlaybackStream();
        source.setWavStream(new WavStream(rate, 2, 2, false, rate * 4 * 4));
        byte[] pcm = TestSupport.tone(329.63, 3.0, rate, 2);
        File file = new File(folder, "e330.mp3");
        // An array holds the queue thread's exception, because a lambda can only capture
        // effectively final locals.
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        ProcessQueue.postProcess(() -> {
            try {
                source.writeBytes(pcm, pcm.length, 0);
                source.exportMp3(file, null);
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Asserting null on the exception shows it in the failure message.
        assertEquals(null, failure[0]);
        PlaybackStream opened = open(file);
        // 329.63 Hz is MIDI note 64, since 12 × log2(329.63 / 440) + 69 ≈ 64.
        assertEquals(64, noteOf(opened), 0.3);
        assertTrue("ends at " + opened.getWavStream().getEndTime(), opened.getWavStream().getEndTime() >= 3.0);
    }

    @Test
    public void longPressRenamesAndAsksBeforeReplacing() throws Exception {
        File a = new File(folder, "a.wav");
        File b = new File(folder, "b.wav");
        File c = new File(folder, "c.wav");
        // Each file has its own content, so the checks can tell which file ended up under which
        // name.
        Files.write(a.toPath(), new byte[]{1});
        Files.write(b.toPath(), new byte[]{2, 2});
        rename(a, "c");
        assertFalse(a.exists());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(c.toPath()));
        closeChooser();

        // A taken name asks first; yes replaces the old file.
        rename(c, "b");
        // Until the replacement is confirmed, the old b keeps its content.
        assertArrayEquals("replaced unasked", new byte[]{2, 2}, Files.readAllBytes(b.toPath()));
        AlertDialog confirm = dialogOf(chooser, "RenameTag");
        assertTrue(shadowOf(confirm).getMessage().toString().contains(main.getString(R.string.exists_replace)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertFalse(c.exists());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(b.toPath()));
        closeChooser();

        // A target that can't be deleted (a folder with a file in it): an error in the chooser.
        File d = new File(folder, "d.wav");
        // File.delete fails on a directory that is not empty, so the old target can't be removed.
        assertTrue(new File(d, "inside").mkdirs());
        rename(b, "d");
        // Else showError finds no activity (the main one is paused) and ends the process.
        assertSame(chooser, ErrorReporter.getActivity());
        dialogOf(chooser, "RenameTag").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertTrue(shadowOf(dialogOf(chooser, "dialog")).getMessage().toString()
                .contains(main.getString(R.string.delete_old_failed)));
        // After the failed replace, the source file still exists under its name.
        assertTrue(b.exists());
    }

    @Test
    public void unreadableFilesShowTheErrorAndWavFileReadsRifx() throws Exception {
        // Not sound, or a WAV of another format: the error dialog; the old recording stays.
        File text = new File(folder, "x.wav");
        Files.write(text.toPath(), "just some text\n".getBytes(StandardCharsets.UTF_8));
        File floats = new File(folder, "float.wav");
        Files.write(floats.toPath(), wav(false, 3, 1, 8000, new byte[400], 0));     // IEEE float
        File fake = new File(folder, "x.mp3");
        Files.write(fake.toPath(), "no frames here\n".getBytes(StandardCharsets.UTF_8));
        for (File file : new File[]{text, floats, fake}) {
            PlaybackStream before = AppState.getStream();
            clickInChooser(file);
            TestSupport.drainQueue();
            TestSupport.idleMain();         // the error, posted to the UI thread
            TestSupport.idleMain();         // its dialog fragment
            assertTrue(file.getName(), shadowOf(dialogOf(main, "dialog")).getMessage().toString()
                    .contains(main.getString(R.string.file_open_failed)));
            // A failed open keeps the previous stream.
            assertSame(before, AppState.getStream());
            ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).dismiss();
            TestSupport.idleMain();
        }

        // RIFX: big-endian sizes and samples; an odd chunk is padded; a short data chunk is cut.
        File rifx = new File(folder, "rifx.wav");
        byte[] pcm = TestSupport.tone(440, 0.01, 8000, 2);
        // extra = 100: the data chunk claims 100 bytes more than it holds, and an odd-sized chunk
        // comes before it.
        Files.write(rifx.toPath(), wav(true, 1, 2, 8000, pcm, 100));
        WavFile wav = WavFile.open(rifx);
        assertTrue(wav.isBigEndian());
        assertEquals(2, wav.getChannels());
        assertEquals(8000, wav.getSampleRate(), 0);
        assertEquals(pcm.length / 4, wav.getFrameCount());
        // The buffer is 10 bytes longer than the data, to show that read stops at the data's real
        // end and then returns -1.
        byte[] read = new byte[pcm.length + 10];
        assertEquals(pcm.length, wav.read(read, read.length));
        assertEquals(-1, wav.read(read, read.length));
        wav.close();
        // Read gives the samples in file order, which is big-endian, so each byte pair is swapped
        // against the little-endian pcm.
        for (int i = 0; i < pcm.length; i += 2) {
            assertEquals(pcm[i], read[i + 1]);
            assertEquals(pcm[i + 1], read[i]);
        }
    }

    /** Open from the menu: the chooser it starts (not for saving) comes in front; its list. */
    private ListView startChooser() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.open));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertFalse(started.intent.getBooleanExtra("saving", false));
        // The main activity pauses while the chooser is in front, as on a device.
        controller.pause();
        chooserController = Robolectric.buildActivity(DirChooserListActivity.class, started.intent).setup();
        chooser = chooserController.get();
        return chooser.getListView();
    }

    /** The chooser goes; the main activity gets its result and comes back, as on a device. */
    private void closeChooser() {
        chooserController.pause();
        shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        controller.resume();
        chooserController.stop().destroy();
    }

    private void clickInChooser(File file) {
        ListView list = startChooser();
        int position = positionOf(list, file.getName());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(chooser.isFinishing());
        closeChooser();
    }

    /** A long press on file in the chooser, then name typed in the rename dialog and OK. */
    private void rename(File file, String name) {
        ListView list = startChooser();
        int position = positionOf(list, file.getName());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, position));
        TestSupport.idleMain();
        AlertDialog dialog = dialogOf(chooser, "rename_dialog");
        EditText field = dialog.findViewById(R.id.save_filename);
        // The name field shows the name without .wav, and the extension appears in a separate
        // field.
        assertEquals(file.getName().replace(".wav", ""), field.getText().toString());
        assertEquals(".wav", ((TextView) dialog.findViewById(R.id.save_fileext)).getText().toString());
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
    }

    /** Opens file through the chooser and waits until it is loaded. */
    private PlaybackStream open(File file) throws Exception {
        PlaybackStream before = AppState.getStream();
        clickInChooser(file);
        TestSupport.drainQueue();
        PlaybackStream stream = AppState.getStream();
        assertNotSame(before, stream);
        // A 20 s limit on loading, so an endless read fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (stream.getWavStream().isReading()) {
            assertTrue("still loading", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        TestSupport.drainQueue();
        // More than 1.2 s must be loaded, so the window noteOf reads, 0.2 .. 1.2 s, is covered.
        assertTrue(stream.getCurrentSeconds() > 1.2);
        return stream;
    }

    /** The median note that the idle pitch task finds over 0.2 .. 1.2 s. */
    private static double noteOf(PlaybackStream stream) throws InterruptedException {
        Tracker tracker = stream.getPitchStream();
        long first = tracker.toIndexRounded(0.2);
        long last = tracker.toIndexRounded(1.2);
        long deadline = System.currentTimeMillis() + 30000;
        ArrayList<Double> notes = new ArrayList<>();
        boolean done = false;
        while (!done) {
            assertTrue("pitch not estimated", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            notes.clear();
            done = true;
            for (long i = first; i <= last; i++) {
                double v = tracker.valueAt(i);
                // A value of 0 is taken as not yet estimated, and the loop waits for it. Only
                // positive values count as notes.
                done &= v != 0;
                if (v > 0)
                    notes.add(v);
            }
        }
        // More than three quarters of the window must be pitched.
        assertTrue("pitched", notes.size() > (last - first) * 3 / 4);
        Collections.sort(notes);
        // The middle element of the sorted list; for an even count this is the upper of the two
        // middle values.
        return notes.get(notes.size() / 2);
    }

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                return i;
        throw new AssertionError(name + " not listed");
    }

    private static AlertDialog dialogOf(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static float value(String status, String label) {
        return Float.parseFloat(status.split(label)[1].split("\n")[0]);
    }

    /**
     * A 16-bit WAV file of pcm (little-endian, swapped for RIFX); with extra > 0, an odd-sized
     * chunk comes before the data and the data chunk claims extra bytes more than it holds.
     */
    static byte[] wav(boolean rifx, int format, int channels, int rate, byte[] pcm, int extra) {
        // 56 = 12 (RIFF header) + 24 (fmt chunk) + 12 (odd chunk) + 8 (data header). Without the
        // odd chunk, the copy below trims the 12 unused bytes.
        ByteBuffer b = ByteBuffer.allocate(56 + pcm.length)
                .order(rifx ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        b.put(ascii(rifx ? "RIFX" : "RIFF")).putInt(36 + pcm.length);
        b.put(ascii("WAVEfmt ")).putInt(16).putShort((short) format).putShort((short) channels);
        // Byte rate and block align for 16-bit samples, e.g. 44100 Hz stereo gives 176400 and 4.
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        if (extra > 0)
            b.put(ascii("odd ")).putInt(3).put(new byte[]{1, 2, 3, 0});
        b.put(ascii("data")).putInt(pcm.length + extra);
        for (int i = 0; i < pcm.length; i += 2)
            b.putShort((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
