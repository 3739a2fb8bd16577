package com.nordelia.dandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nordelia.analysis.ProcessQueue;
import com.nordelia.analysis.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
    private static final int RATE = 44100;

    /** A microphone: hands out pcm at its real pace, then blocks, as a read does, until stopped. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        volatile AudioRecord record;
        volatile boolean drained;   // every earlier read has been posted as a WriteJob
        /**
         * Only ever touched by the reading thread.
         */
        int position;

        Microphone(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int n = Math.min(size, pcm.length - position);
            if (n > 0) {
                // Takes as long as the bytes last at the real rate, for 16-bit mono. For example,
                // 4410 bytes take 4410 * 1000 / 88200 = 50 ms.
                sleep(n * 1000L / (2 * RATE));
                System.arraycopy(pcm, position, data, offset, n);
                position += n;
                return n;
            }
            // Set before blocking: every byte of pcm has been handed out.
            drained = true;
            // Blocks, as a real read does, until stop. The poll gives up after about 20 s, and
            // then the read returns 0.
            poll(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DisplayView view;
    private Bitmap bitmap;

    @After
    public void tearDown() {
        // Stops a recording a failed test left running, so it does not go on past the test.
        if (AppState.isActive())
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean poll(BooleanSupplier condition) {
        // At most 4000 polls of 5 ms each, about 20 s. A final check is returned, so a timeout
        // reads as false.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++)
            sleep(5);
        return condition.getAsBoolean();
    }

    /** Starts the app, drawing by hand into a bitmap at a fixed zoom. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.display);
        controller.pause();
        TestSupport.giveCacheSpace();
        ErrorReporter.setActivity(activity);    // an error shows a dialog instead of exiting
        ProcessQueue.resume();
        DisplayView.setPendingZoom(4.0F, 1.0F);     // about 1.06 s across 400 pixels
        bitmap = TestSupport.attachBitmap(view, 400, 600);
    }

    /** Presses Record with pcm at the microphone and waits until all of it is written. */
    private void record(byte[] pcm) throws Exception {
        start();
        Microphone microphone = new Microphone(pcm);
        // Keeps the AudioRecord, so the microphone can tell when it is stopped.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone.record = record;
            return microphone;
        });
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.record)));
        assertTrue(AppState.isRecording() && AppState.isActive());
        // drained only means every read has been posted. The drain then waits for those writes to
        // finish.
        assertTrue("microphone read to the end", poll(() -> microphone.drained));
        TestSupport.drainQueue();
    }

    private void stop() {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        assertFalse(AppState.isRecording() || AppState.isActive() || AudioRecorder.isRecording());
    }

    /** Draws a frame, then lets the queue compute the column levels it asked for. */
    private void frame() throws Exception {
        assertTrue(view.drawFrame());
        TestSupport.drainQueue();
    }

    private float status(String key) {
        return Float.parseFloat(view.getStatus().split(key + " ")[1].split("\n")[0]);
    }

    @Test
    public void recordingAToneShowsItsPitchAtNote60AndStops() throws Exception {
        // A fifth of a semitone above middle C (note 60), so its bars are sharp.
        record(TestSupport.tone(261.63 * Math.pow(2, 0.2 / 12), 2.0, RATE, 1));
        PlaybackStream stream = AppState.getStream();
        WavStream wav = stream.getWavStream();
        assertEquals("Hz, channels, bytes", "44100.0 1 2",
                wav.getSampleRate() + " " + wav.getChannels() + " " + wav.getBytesPerSample());
        assertEquals(2.0, wav.getEndTime(), 1e-9);
        assertEquals(2.0F, AppState.getNeedlePosition(), 1e-6F);

        // Pitch is estimated live, while still recording.
        assertTrue("pitch task done", poll(() -> stream.changed));
        Tracker tracker = stream.getPitchStream();
        // toIndexCeil makes the last index cover the end time, so the loop includes it.
        long last = tracker.toIndexCeil(wav.getEndTime());
        for (long i = 0; i <= last; i++)
            assertEquals("pitch " + i, 60.2, tracker.valueAt(i), 0.15);
        // Past the data the value is 0, unlike the -1 given for silence.
        assertEquals("no pitch past the data", 0.0, tracker.valueAt(last + 1), 0.0);

        // The live view keeps the playhead at 7/8 of its width, and eases down to the steady note
        // (note 60 starts below the screen around the default centre).
        frame();
        // The bottom of the screen starts above note 60.
        assertTrue(status("Center note") - status("Screen height") / 2 > 60);
        // The frames give the easing time to settle on the note.
        for (int i = 0; i < 30; i++)
            frame();
        // A playhead at 7/8 of the width puts the left edge 0.875 widths before 2.0 s.
        assertEquals(2.0F - 0.875F * status("Time width"), status("left time"), 1e-3F);

        stop();
        assertEquals("needle at the recorded length", wav.getEndTime(), AppState.getNeedlePosition(), 1e-6);
        for (int i = 0; i < 3; i++)
            frame();
        float center = status("Center note");
        float height = status("Screen height");
        // Rows count down from the top note, center + height / 2. For example, a top note of 65
        // with a height of 20 gives a row of (65 - 60) / 20 * 600 = 150.
        int y = Math.round((center + height / 2 - 60) / height * 600);
        assertTrue("note 60 on screen", y < 590);
        // Bars from the left edge to the playhead at 7/8, white blended toward red as sharp.
        for (int x = 10; x < 330; x += 20) {
            int p = bitmap.getPixel(x, y);
            assertTrue("sharp bar is red-ish at x " + x, Color.red(p) > Color.blue(p) + 40);
            // Blending white toward red keeps green and blue equal.
            assertEquals(Color.green(p), Color.blue(p));
        }
    }

    @Test
    public void silenceGivesNoPitch() throws Exception {
        Random random = new Random(1);
        byte[] pcm = new byte[RATE * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            // Samples run from -2 to 2, stored little-endian: the low byte first, then the high
            // byte.
            int sample = random.nextInt(5) - 2;     // within 2 of 32768: a quiet room
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        record(pcm);
        stop();
        PlaybackStream stream = AppState.getStream();
        assertTrue("pitch task done", poll(() -> stream.changed));
        Tracker tracker = stream.getPitchStream();
        long last = tracker.toIndexCeil(stream.getWavStream().getEndTime());
        // Enough indexes to show the absence of pitch over the whole recording.
        assertTrue("quiet room recorded", last > 20);
        for (long i = 0; i <= last; i++)
            assertEquals("no pitch at " + i, -1.0, tracker.valueAt(i), 0.0);
    }

    @Test
    public void dragAndPinchMoveTheLiveView() throws Exception {
        record(TestSupport.tone(261.63, 2.0, RATE, 1));
        frame();
        float left = status("left time");
        float width = status("Time width");
        long t = SystemClock.uptimeMillis();
        // Drag a quarter of the width to the left: the playhead moves from 7/8 to 5/8.
        touch(t, MotionEvent.ACTION_DOWN, 300);
        for (int i = 1; i <= 10; i++)
            touch(t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 10 * i);
        touch(t + 120, MotionEvent.ACTION_UP, 200);
        frame();
        assertEquals(left + 0.25F * width, status("left time"), 1e-3F);

        // Spread two fingers apart: the time span narrows.
        t += 1000;
        // Puts pointer index 1 into the action's pointer bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(t, MotionEvent.ACTION_DOWN, 150);
        touch(t, MotionEvent.ACTION_POINTER_DOWN | second, 150, 250);
        for (int i = 1; i <= 10; i++)
            touch(t + 10 * i, MotionEvent.ACTION_MOVE, 150 - 10 * i, 250 + 10 * i);
        touch(t + 120, MotionEvent.ACTION_POINTER_UP | second, 50, 350);
        frame();
        // The fingers go from 100 to 300 pixels apart, so the span should shrink by well over a
        // fifth.
        assertTrue(status("Time width") < 0.8F * width);
        stop();
    }

    /** Sends the view a touch event with a pointer at each x, at y 300. */
    private void touch(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 300;
        }
        // Uses metaState 0, buttonState 0, a precision of 1 in x and y, and device, edge flags,
        // source and flags all 0.
        MotionEvent e = MotionEvent.obtain(time, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** Runs body on the process queue thread, as WavStream requires, and waits for it. */
    private static void onQueue(Runnable body) throws Exception {
        // An array, so the lambda can hand an exception back. It is rethrown on the test thread,
        // where it fails the test.
        RuntimeException[] thrown = new RuntimeException[1];
        ProcessQueue.postProcess(() -> {
            try {
                body.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        TestSupport.drainQueue();
        if (thrown[0] != null)
            throw thrown[0];
    }

    @Test
    public void wavStreamKeepsTheNewestFramesWhenWritesWrap() throws Exception {
        start();
        int kept = 8 * 16384;   // bytes: twice the four cache blocks, so blocks are flushed and reloaded
        WavStream wav = new WavStream(RATE, 1, 2, false, kept);
        // 2.5 times the kept size, 327680 bytes, so the first 196608 bytes are dropped.
        int total = 5 * kept / 2;
        // Ten more frames than are kept, so the read's return value shows how many are there.
        double[] frames = new double[kept / 2 + 10];
        int[] read = new int[2];
        onQueue(() -> {
            byte[] chunk = new byte[5000];
            for (int offset = 0; offset < total; offset += chunk.length) {
                int n = Math.min(chunk.length, total - offset);
                for (int i = 0; i < n; i += 2) {
                    int frame = (offset + i) / 2;
                    // Each frame holds its own index. Masking the high byte with 0x7f keeps the
                    // low 15 bits, so every value is positive as a signed 16-bit sample.
                    chunk[i] = (byte) frame;
                    chunk[i + 1] = (byte) ((frame >> 8) & 0x7f);
                }
                wav.write(chunk, n, offset);
            }
            read[0] = wav.read(frames, wav.getStartIndex(), frames.length);
            // The frame just before the start is no longer readable.
            read[1] = wav.read(wav.getStartOffset() - 2, new byte[2], 2);
        });
        // (327680 - 131072) / 2 = 98304 frames were dropped.
        assertEquals((total - kept) / 2, wav.getStartIndex());
        assertEquals(total / 2, wav.getLength());
        assertEquals(kept / 2, read[0]);
        assertEquals("older bytes are gone", 0, read[1]);
        for (int i = 0; i < read[0]; i++)
            assertEquals((wav.getStartIndex() + i) & 0x7fff, frames[i], 0.0);
    }
}
