package com.nordelia.dandy;

import com.nordelia.analysis.SeriesView;
import com.nordelia.analysis.Tracker;

import java.io.File;
import java.io.IOException;

/**
 * One recording: its audio in a WavStream, the pitch Tracker over it and the tracker's score
 * monitor.
 */
public class PlaybackStream {
    /** The longest recording kept, in seconds. */
    private static final double MAX_SECONDS = 300.0;

    /** Cleared by each write and after each frame; set by the pitch task when nothing is left. */
    public volatile boolean changed = false;

    private WavStream wavStream = null;
    private Tracker tracker = null;
    private SeriesView seriesView = null;

    static double getMaxSeconds() {
        return MAX_SECONDS;
    }

    void setWavStream(WavStream stream) {
        wavStream = stream;
        tracker = new Tracker(stream, null);
        seriesView = new SeriesView(stream, tracker);
        tracker.setMonitor(seriesView);
        tracker.tryResize(stream.getLengthSeconds());
    }

    WavStream getWavStream() {
        return wavStream;
    }

    Tracker getPitchStream() {
        return tracker;
    }

    SeriesView getSeriesView() {
        return seriesView;
    }

    void writeBytes(byte[] buffer, int length, long offset) {
        changed = false;
        wavStream.write(buffer, length, offset);
    }

    double getFileSeconds() {
        return wavStream.getLengthSeconds();
    }

    double getCurrentSeconds() {
        return wavStream.getEndTime();
    }

    double getStart() {
        return wavStream.getStartTime();
    }

    void saveToFile(File file, ProgressListener listener) throws IOException {
        wavStream.saveAsWav(file, listener);
    }

    void exportMp3(File file, ProgressListener listener) throws IOException {
        wavStream.exportMp3(file, listener);
    }
}
