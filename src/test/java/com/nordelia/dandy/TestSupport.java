package com.nordelia.dandy;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.StatFs;
import android.view.SurfaceHolder;

import com.nordelia.analysis.ProcessQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: a bitmap-backed surface, free space, queue barriers, tones. */
final class TestSupport {
    private TestSupport() {
    }

    /** Gives the display view a holder whose canvas draws into the returned bitmap. */
    static Bitmap attachBitmap(DisplayView view, int width, int height) throws Exception {
        // Every lockCanvas wraps this same bitmap in a new Canvas, so all frames drawn land in the
        // returned bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            return new Canvas(bitmap);
                        case "isCreating":
                            return false;
                        // hashCode and equals are answered by identity so the holder can be
                        // compared and used as a key. Any other method with a primitive return
                        // type would throw on the null below.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
        // This depends on DisplayView's private field being named holder; renaming it makes
        // getDeclaredField throw.
        Field field = DisplayView.class.getDeclaredField("holder");
        field.setAccessible(true);
        field.set(view, holder);
        view.surfaceChanged(holder, 0, width, height);
        return bitmap;
    }

    /**
     * Registers plenty of free space for the cache directory (StatFs reports none otherwise), and
     * for the one ErrorReporter kept: that of the JVM's first application (one per process on a
     * device). Call it after the activity has started.
     */
    static void giveCacheSpace() {
        // The counts are blocks, with half free and available: 1 << 20 total and 1 << 19 free.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 1 << 20, 1 << 19, 1 << 19);
        File kept = ErrorReporter.getCacheDir();
        // The kept directory must exist before its stats are registered; the assertion fails if it
        // can't be made.
        assertTrue(kept.isDirectory() || kept.mkdirs());
        ShadowStatFs.registerStats(kept, 1 << 20, 1 << 19, 1 << 19);
    }

    /** Waits until every request posted to the process queue before this call has run. */
    static void drainQueue() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        ProcessQueue.postProcess(latch::countDown);
        // The 20-second bound makes a stalled queue fail the test instead of hanging it.
        assertTrue("process queue stalled", latch.await(20, TimeUnit.SECONDS));
    }

    /** Runs the main looper's pending tasks. */
    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 16-bit PCM of a tone rich in harmonics, in little-endian bytes, interleaved for channels. */
    static byte[] tone(double hertz, double seconds, int sampleRate, int channels) {
        // Partial frames are truncated. For example, 0.5 s at 44100 Hz gives 22050 frames, and
        // with 2 channels that is 88200 bytes.
        int frames = (int) (seconds * sampleRate);
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            double t = (double) i / sampleRate;
            double v = 0;
            for (int h = 1; h <= 5; h++)
                v += Math.sin(2 * Math.PI * hertz * h * t) / h;
            // The harmonic amplitudes sum to at most about 2.28, times 6000 gives about 13700, so
            // the short never overflows.
            short s = (short) (v * 6000);
            for (int c = 0; c < channels; c++) {
                int p = (i * channels + c) * 2;
                // The low byte goes first, and every channel gets the same sample.
                pcm[p] = (byte) s;
                pcm[p + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** Loads the JNI library built by Maven, as the device's System.loadLibrary would. */
    static void loadNativeLibrary() {
        // System.load needs an absolute path, and native.lib must be set or new File(null) throws.
        System.load(new File(System.getProperty("native.lib")).getAbsolutePath());
    }
}
