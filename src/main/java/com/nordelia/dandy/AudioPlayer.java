/*
 * Plays a WavStream through an AudioTrack in streaming mode from a dedicated "Output" thread, with
 * all state held in static fields so one track is open at a time. play stops any open track, sizes
 * the track buffer, picks the start byte from the app's needle position and starts the thread. The
 * loop has the process queue read each chunk into the shared buffer through readRequest, writes it
 * to the track, then advances outputPosition and the needle. pause and stop set stopped; the
 * output thread then releases the track and notifies lock, which stop waits on.
 */
package com.nordelia.dandy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.nordelia.analysis.ProcessQueue;

public class AudioPlayer {
    private static double bufferSeconds = 0.03333;
    private static final Object lock = new Object();
    private static AudioTrack track = null;
    private static byte[] buffer = null;
    private static int bufferSize = 5880;
    /**
     * Byte offset at which the current track began; pause adds the track's played frames to it to
     * find where playback really is.
     */
    private static long basePosition = 0;
    /**
     * Byte offset of the next chunk to read, moved by the output thread, pause and seek.
     */
    private static long outputPosition = 0;
    private static WavStream stream = null;
    private static boolean stopped = false;
    /**
     * Reused for every chunk and reads into the static buffer, so the loop waits for each read
     * before writing and never has two in flight.
     */
    private static ReadRequest readRequest = new ReadRequest();
    private static Context context = null;

    public static void play(WavStream newStream, Context c) {
        if (newStream == null) throw new IllegalArgumentException("Empty stream");

        // stop blocks until the old output thread has released its track, so that thread cannot
        // keep writing from the shared buffer once the new one starts.
        if (track != null) stop();

        stream = newStream;
        int channelConfig = stream.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = stream.getBytesPerSample() == 2 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int sampleRate = (int)stream.getSampleRate();

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Bytes for bufferSeconds of audio, e.g. 44100 Hz, 2 bytes, 2 channels: 44100 * 0.03333 *
        // 4 gives 5879.
        int reqBufferSize = (int)(sampleRate * bufferSeconds * stream.getBytesPerSample() * stream.getChannels());
        // Clears the low four bits, rounding down to a multiple of 16: 5879 becomes 5872.
        reqBufferSize &= ~15;
        // Never below the size the platform requires for this format.
        reqBufferSize = Math.max(minBufferSize, reqBufferSize);
        bufferSize = reqBufferSize;

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM);

        if (buffer == null || buffer.length != bufferSize) {
            buffer = new byte[bufferSize];
        }

        double startDisplay = AppState.getNeedlePosition();
        outputPosition = stream.secondsToBytes(startDisplay);

        // Needle positions before the start offset, or less than 8 bytes before the end offset,
        // fall back to the start.
        if (outputPosition < stream.getStartOffset() || outputPosition >= (stream.getEndOffset() - 8)) {
            outputPosition = stream.getStartOffset();      // bad value, restart from beginning
            AppState.setNeedlePositionSeconds(stream.toSeconds(outputPosition));
        }

        // The playback head counts from this play call, so pause measures from here.
        basePosition = outputPosition;
        stopped = false;

        context = c.getApplicationContext();

        track.play();

        Thread th = new Thread(new Runnable() {
            public void run() {
                outputLoop();
            }
        }, "Output");
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    public static void seek(double pos) {
        if (stream != null) {
            outputPosition = stream.secondsToBytes(pos);
        }
    }

    /**
     * Runs on the "Output" thread. Each chunk is read by posting readRequest to the process queue
     * with priority, so reads of the stream happen on that queue's thread rather than here.
     */
    private static void outputLoop() {

        while (!stopped && outputPosition < stream.getEndOffset()) {

            // Length is clipped to the bytes left: with 1000 bytes before the end offset and a
            // 5872-byte buffer, 1000 are read.
            readRequest.request(outputPosition, Math.min(bufferSize, (int)(stream.getEndOffset() - outputPosition)));
            ProcessQueue.postPriority(readRequest);
            // Blocks until ReadRequest.run on the queue's thread marks the read done; stopped is
            // checked again because pause or stop may have run meanwhile.
            readRequest.await();
            if (stopped) break;

            if (readRequest.getBytesRead() <= 0) break;
            // In streaming mode write can block until the track has room; a zero or negative
            // result ends playback.
            int written = track.write(buffer, 0, readRequest.getBytesRead());

            if (written <= 0) break;
            // pause() may have set the position while the write was blocked: it must stand.
            synchronized (lock) {
                if (stopped) break;
                outputPosition += written;
                AppState.setNeedlePositionSeconds(stream.toSeconds(outputPosition));
            }
        }

        // Whatever ended the loop, the track is released here and stop, waiting on lock, is woken.
        synchronized (lock) {
            if (track != null) {
                track.release();
                track = null;
            }
            lock.notifyAll();
        }
        // Only a loop that ran out of data or failed reports finished playback; pause and stop end
        // quietly.
        if (!stopped) {
            MainActivity.playbackFinished(context, true);
        }
    }

    public static double getPosition() {
        if (stream != null) {
            return stream.toSeconds(outputPosition);
        }
        return 0;
    }

    /**
     * Holds lock so the output thread cannot add its own write to outputPosition after this. The
     * head position is in frames, so base 1000 with 441 frames at 4 bytes each gives byte 2764.
     * flush drops queued audio; the output thread releases the track.
     */
    public static void pause() {
        synchronized (lock) {
            if (track != null) {
                track.pause();
                stopped = true;
                outputPosition = basePosition + (track.getPlaybackHeadPosition() * stream.getFrameSize());
                AppState.setNeedlePositionSeconds(stream.toSeconds(outputPosition));
                track.flush();
            }
        }
    }

    /**
     * Sets stopped and pauses and flushes the track, ignoring any exception, then waits on lock
     * until the output thread has released the track; returns at once if none is open.
     */
    public static void stop() {
        if (track != null) {
            stopped = true;
            try {
                track.pause();
                track.flush();
            } catch (Exception ignored) {}
        }

        for(;;) {
            synchronized (lock) {
                if (track == null) {
                    break;
                }
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getStatus() {
        if (track != null) {
            return String.format("Playing\noutputBytePosition %d\n", outputPosition);
        }
        else {
            return "Player idle\n";
        }
    }

    /**
     * Hands one read from the output thread to the process queue's thread and back: request sets
     * the range, run does the read and sets done, await blocks on this object until then.
     */
    private static class ReadRequest implements Runnable {
        private long offset = 0;
        private int length = 0;
        private boolean done = false;
        private int bytesRead = 0;

        public void run() {
            // Needs the shared buffer allocated and a positive length.
            if (buffer == null || buffer.length <= 0 || length <= 0) throw new RuntimeException("bad index in ReadRequest");
            bytesRead = stream.read(offset, buffer, length);
            synchronized(this) {
                done = true;
                notifyAll();
            }
        }

        public void request(long pos, int len) {
            offset = pos;
            length = len;
            // Cleared before posting so await waits for this read, not the previous one's done
            // flag.
            done = false;
        }

        public void await() {
            for (;;) {
                synchronized (this) {
                    if (done) break;
                    try {
                        // Interrupts are ignored; the loop keeps waiting until done is set.
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        public int getBytesRead() {return bytesRead;}

        @Override
        public String toString() {
            return "ReadRequest " + offset + " " + length;
        }
    }
}
