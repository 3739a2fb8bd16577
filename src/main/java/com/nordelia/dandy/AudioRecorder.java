/*
 * Captures audio in the format of a playback session's WavStream on a high-priority "Input" thread
 * and queues it for writing. start stops any earlier capture, sizes and opens an AudioRecord, and
 * reports failure through ErrorReporter. The loop reads chunks into write jobs but queues them
 * only while writing is on and once input has begun; each queued chunk gets its offset from the
 * stream's reserve. Stopping sets stopRequested; the capture thread then releases the recorder and
 * notifies lock, which stop waits on.
 */
package com.nordelia.dandy;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.nordelia.analysis.ProcessQueue;

public class AudioRecorder {
    private static final Object lock = new Object();
    private static AudioRecord recorder = null;
    private static double bufferSeconds = 0.03333;
    private static int bufferSize = 5880;
    /**
     * volatile because other threads set these flags and the capture loop reads them on each pass.
     */
    private static volatile boolean stopRequested = false;
    /**
     * While false, chunks are still read but dropped, so the recorder stays open and ready.
     */
    private static volatile boolean writing = false;
    private static int activeThreads = 0;

    private static PlaybackStream session = null;
    private static WavStream stream = null;

    @SuppressLint("DefaultLocale")
    public static void start(PlaybackStream playback) {
        // Waits until any earlier capture thread has released its recorder before the static
        // fields are replaced.
        stop();
        session = playback;
        stream = session.getWavStream();

        int channelConfig = stream.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = stream.getBytesPerSample() == 2 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        int minSize = AudioRecord.getMinBufferSize((int)stream.getSampleRate(), channelConfig, audioFormat);
        int recSize = (int)(stream.getSampleRate() * bufferSeconds * stream.getBytesPerSample() * stream.getChannels());

        recSize &= ~15;         // make buffer size a multiple of 16.
        // Never below the platform minimum for this format; e.g. 44100 Hz stereo 16-bit gives
        // 5879, rounded down to 5872.
        recSize = Math.max(minSize, recSize);
        bufferSize = recSize;

        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                (int)stream.getSampleRate(),
                channelConfig,
                audioFormat, recSize);
            // A failed setup can leave the record uninitialized without throwing, so both this
            // check and the catch release it and report.
            int recState = recorder.getState();
            if (recState != AudioRecord.STATE_INITIALIZED) {
                if (recorder != null) recorder.release();
                recorder = null;
                ErrorReporter.showError(R.string.failed_init);
                return;
            }
        }
        catch(IllegalArgumentException ex) {
            if (recorder != null)
                recorder.release();
            recorder = null;
            ErrorReporter.showError(R.string.failed_init);
            return;
        }
        // Reset before the thread starts so a stopRequested left by the last stop does not end the
        // new loop at once.
        stopRequested = false;
        writing = false;
        recorder.startRecording();      // start capturing input

        Thread th = new Thread(new Runnable() {
            public void run() {
                captureLoop();
            }
        }, "Input");
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    static boolean isRecording() {
        return recorder != null;
    }

    private static void captureLoop() {
        activeThreads++;
        boolean started = false;
        while (!stopRequested) {
            WriteJob job = WriteJob.acquire(session, bufferSize);
            int read = recorder.read(job.buffer, 0, bufferSize);
            // The job is handed back with setInUse(false) whenever it is not queued; a failed read
            // or a stop request ends the loop.
            if (read <= 0 || stopRequested) {
                job.setInUse(false);
                break;
            }
            // started latches at the first chunk whose last byte is nonzero and then stays true;
            // read is at least 1 here.
            if (!started) {
                if (job.buffer[read - 1] != 0) started = true;
            }

            if (started && writing) {
                job.setLength(read);
                // The offset is reserved only for chunks actually queued.
                job.setOffset(stream.advanceReserve(read));
                AppState.setNeedlePositionSeconds(stream.getReserveSeconds());
                ProcessQueue.postProcess(job);
            } else {
                job.setInUse(false);
            }
        }

        synchronized (lock) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            lock.notifyAll();
        }
    }

    public static void startWriting() {
        writing = true;
    }

    public static void stopWriting() {
        writing = false;
    }

    /**
     * Does not wait for the capture thread; exceptions from stopping the record are ignored.
     */
    public static void stopRecorder() {
        if (recorder == null) {
            return;
        }
        stopRequested = true;
        try {
            recorder.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Waits on lock until the capture thread has released the recorder; returns at once when none
     * is open.
     */
    public static void stop() {
        stopRecorder();

        for (;;) {
            synchronized (lock) {
                if (recorder == null) {
                    break;
                }
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public static String getStatus() {

        if (recorder != null) {
            if (writing)
                return "Recording\n";
            else
                return "Recorder Prepared\n";
        }
        else {
            return "Recorder idle\n";
        }
    }
}
