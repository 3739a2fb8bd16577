/*
 * Robolectric tests of playback through the menu. setUp registers an Output listener with
 * ShadowAudioTrack before MainActivity is built, so it sees every byte the player writes. Each
 * test writes a noise recording into the app's stream on the process queue, presses Play or Stop,
 * and compares the collected bytes with slices of the recording. Output can block the player
 * inside a chosen write, which freezes playback so the test can check the menu, the needle and the
 * view mid-play. tearDown releases that block and unregisters the listener.
 */
package com.nordelia.dandy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nordelia.analysis.ProcessQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Mono 16-bit samples at this rate make 88200 bytes per second.
     */
    private static final int RATE = 44100;

    /**
     * Collects the bytes written to the AudioTrack. The shadow calls it on the writing thread
     * after counting the bytes as played, so holding it holds the player inside track.write.
     */
    static class Output implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Holds bytes from every write since the last take(); it is guarded by the Output monitor.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Counts callbacks from 1, so holdAt -1 never matches and nothing is held.
         */
        private int writes = 0;
        volatile int holdAt = -1;
        /**
         * Both latches are single-use, so one Output holds the player at most once per test.
         */
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            int n;
            // Only the append and count are locked. The wait below runs outside the lock, so
            // take() works while the player is held.
            synchronized (this) {
                bytes.write(data, 0, data.length);
                n = ++writes;
            }
            if (n == holdAt) {
                held.countDown();
                try {
                    // Times out after 20 s, so a test that never releases still lets the player go
                    // on.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        /**
         * Returns and clears what has been collected, so the next take() gives only later writes.
         */
        synchronized byte[] take() {
            byte[] b = bytes.toByteArray();
            bytes.reset();
            return b;
        }

        void awaitHeld() throws InterruptedException {
            assertTrue("player never reached the held write", held.await(20, TimeUnit.SECONDS));
        }
    }

    private final Output out = new Output();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(out);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.giveCacheSpace();
    }

    @After
    public void tearDown() {
        // Releasing here frees a player still held by a failed test, so it does not block for 20
        // s.
        out.release.countDown();
        ShadowAudioTrack.removeAudioDataListener(out);
    }

    /** A recording of noise, written on the process queue as the recorder would write it. */
    private WavStream newStream(double seconds) throws Exception {
        byte[] pcm = noise(seconds);
        PlaybackStream stream = new PlaybackStream();
        // The capacity is exactly the noise length, so the whole recording fits.
        stream.setWavStream(new WavStream(RATE, 1, 2, false, pcm.length));
        AppState.setStream(stream);
        // The write is posted to the process queue, and drainQueue waits for it to finish.
        ProcessQueue.postProcess(() -> stream.writeBytes(pcm, pcm.length, 0));
        TestSupport.drainQueue();
        return stream.getWavStream();
    }

    private static byte[] noise(double seconds) {
        // Frames are truncated, then doubled for 16-bit bytes: 1.0 s gives 44100 frames, which is
        // 88200 bytes. The fixed seed gives the same bytes on every run.
        byte[] pcm = new byte[(int) (seconds * RATE) * 2];
        new Random(4).nextBytes(pcm);
        return pcm;
    }

    private static byte[] range(byte[] pcm, long from, long to) {
        return Arrays.copyOfRange(pcm, (int) from, (int) to);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private boolean enabled(int id) {
        // A fresh menu goes through create and prepare, so its enabled flags reflect the current
        // state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isEnabled();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms and fails with the given message after 20 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.nanoTime() < end);
            Thread.sleep(2);
        }
    }

    /** Waits until the output thread has released its track. */
    private static void awaitPlayerIdle() throws InterruptedException {
        waitFor("player still holds its track", () -> AudioPlayer.getStatus().startsWith("Player idle"));
    }

    private static byte[] pcmOf(WavStream wav) throws Exception {
        // The expected bytes are read back from the stream itself, as the player reads them.
        byte[] pcm = new byte[(int) wav.getEndOffset()];
        ProcessQueue.postProcess(() -> wav.read(0, pcm, pcm.length));
        TestSupport.drainQueue();
        return pcm;
    }

    @Test
    public void playWritesFromTheNeedleToTheEndThenGoesIdleAndReplaysFromTheStart() throws Exception {
        WavStream wav = newStream(1.0);
        byte[] pcm = pcmOf(wav);
        AppState.setNeedlePositionSeconds(0.25);
        // The byte offset of the needle; 0.25 s of this format is about 22050 bytes.
        long from = wav.secondsToBytes(AppState.getNeedlePosition());

        // Holding the first write keeps playback running while the state and menu are checked.
        out.holdAt = 1;
        menu(R.id.play);
        out.awaitHeld();
        assertTrue(AppState.isPlaying() && AppState.isActive());
        assertTrue(enabled(R.id.stop));
        assertFalse(enabled(R.id.play));
        out.release.countDown();

        waitFor("playback never finished", () -> !AppState.isPlaying());
        awaitPlayerIdle();
        // Playback wrote exactly the bytes from the needle to the end of the data.
        assertArrayEquals(range(pcm, from, pcm.length), out.take());
        // After playing to the end, the needle sits at the end of the data.
        assertEquals((float) wav.toSeconds(pcm.length), AppState.getNeedlePosition(), 0F);
        assertFalse(AppState.isActive());
        // Lets posted main-thread work run before the menu flags are read.
        TestSupport.idleMain();
        assertTrue(enabled(R.id.play));
        assertFalse(enabled(R.id.stop));

        // The needle now sits at the end of the data: Play starts again from the start.
        menu(R.id.play);
        waitFor("replay never finished", () -> !AppState.isPlaying());
        awaitPlayerIdle();
        assertArrayEquals(pcm, out.take());
        TestSupport.idleMain();
    }

    @Test
    public void stopWhilePlayingPausesAtTheNeedleAndPlayResumesThere() throws Exception {
        WavStream wav = newStream(1.0);
        byte[] pcm = pcmOf(wav);
        AppState.setNeedlePositionSeconds(0);

        // Stop while the player is inside its fifth write, as it mostly is on a device.
        out.holdAt = 5;
        menu(R.id.play);
        out.awaitHeld();
        // Stop is pressed while the player is still blocked in its fifth write.
        menu(R.id.stop);
        assertFalse(AppState.isActive());
        // These are the bytes written up to and including the held write; none can follow while
        // the player is held.
        byte[] first = out.take();
        out.release.countDown();
        awaitPlayerIdle();
        TestSupport.idleMain();

        // The shadow counts every written byte as played, so the needle stops after them all.
        assertEquals((float) wav.toSeconds(first.length), AppState.getNeedlePosition(), 0F);
        assertFalse("a pause is not the end", AppState.isPlaying());
        long resume = wav.secondsToBytes(AppState.getNeedlePosition());
        // The resume offset matches the played bytes to within one frame.
        assertEquals(first.length, resume, wav.getFrameSize());
        assertArrayEquals(range(pcm, 0, first.length), first);

        menu(R.id.play);
        waitFor("resumed playback never finished", () -> !AppState.isPlaying());
        awaitPlayerIdle();
        // Resuming plays from the paused needle to the end.
        assertArrayEquals(range(pcm, resume, pcm.length), out.take());
        TestSupport.idleMain();
    }

    private void tap(DisplayView view, float x) {
        long t = SystemClock.uptimeMillis();
        // Both events are at the same point, 50 ms apart, with no meta state, so the view takes
        // them as a tap.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
        down.recycle();
        up.recycle();
        // Lets the detector's tap timeout pass, so the next tap is not a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static float status(DisplayView view, String name) {
        // Takes the number after "name " up to the next newline in the status text; for example
        // "left time 1.5" followed by a newline gives 1.5.
        return Float.parseFloat(view.getStatus().split(name + " ")[1].split("\n")[0]);
    }

    @Test
    public void tapOnTheIdleViewMovesTheNeedleAndTheViewFollowsThePlayhead() throws Exception {
        // The activity is paused, and the frames are then drawn here with drawFrame.
        controller.pause();
        DisplayView view = activity.findViewById(R.id.display);
        TestSupport.attachBitmap(view, 400, 600);
        WavStream wav = newStream(10.0);
        byte[] pcm = pcmOf(wav);
        AppState.setNeedlePositionSeconds(0);
        assertTrue(view.drawFrame());
        float span = status(view, "Time width");
        // The 10 s recording must be wider than the view, so playback can pass its right edge.
        assertTrue("the recording must outlast the view", span < 9);

        tap(view, 100);
        float needle = AppState.getNeedlePosition();
        // A tap at x 100 of 400 pixels puts the needle a quarter of the span right of the left
        // edge.
        assertEquals(status(view, "left time") + span * 100 / 400, needle, 1e-4);
        long from = wav.secondsToBytes(needle);

        // Hold the player about 5 s in, past the right edge of the view.
        int chunk = (int) (RATE * 0.03333 * 2) & ~15;
        // The number of writes that carry playback from the needle to about 5 s in.
        out.holdAt = (int) ((wav.secondsToBytes(5.0) - from) / chunk);
        menu(R.id.play);
        out.awaitHeld();
        byte[] played = out.take();
        // Everything written so far is the recording from the needle onward.
        assertArrayEquals(range(pcm, from, from + played.length), played);

        float playhead = AppState.getNeedlePosition();
        tap(view, 300);
        assertEquals("a tap while playing leaves the needle", playhead, AppState.getNeedlePosition(), 0F);

        assertTrue(view.drawFrame());
        // While playing, the view keeps the playhead 0.6 of its span from the left edge.
        assertEquals(playhead - 0.6F * span, status(view, "left time"), 1e-3);

        out.release.countDown();
        waitFor("playback never finished", () -> !AppState.isPlaying());
        awaitPlayerIdle();
        TestSupport.idleMain();
    }
}
