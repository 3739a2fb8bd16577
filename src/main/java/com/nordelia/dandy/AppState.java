package com.nordelia.dandy;

import com.nordelia.analysis.NoteList;
import com.nordelia.analysis.ProcessQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * State shared by the activities, the process queue and the audio threads.
 */
public class AppState {
    private static volatile PlaybackStream stream = null;
    private static volatile float needlePosition = 0.0F;        // seconds
    private static volatile boolean recording = false;
    private static volatile boolean playing = false;
    private static final NoteList noteList = new NoteList("C");

    private static final Object updateLock = new Object();
    private static boolean updatePending = false;

    static PlaybackStream getStream() {
        return stream;
    }

    static void setStream(PlaybackStream s) {
        stream = s;
        markUpdate();
    }

    static float getNeedlePosition() {
        return needlePosition;
    }

    static void setNeedlePositionSeconds(double seconds) {
        needlePosition = (float) seconds;
        markUpdate();
    }

    static boolean isRecording() {
        return recording;
    }

    static void setRecording(boolean r) {
        recording = r;
    }

    static boolean isPlaying() {
        return playing;
    }

    static void setPlaying(boolean p) {
        playing = p;
    }

    static boolean isActive() {
        return recording || playing;
    }

    /** Wakes the draw loop for a new frame. */
    static void markUpdate() {
        synchronized (updateLock) {
            updatePending = true;
            updateLock.notifyAll();
        }
    }

    /** Waits until markUpdate has been called since the last wait. */
    static void awaitUpdate() throws InterruptedException {
        synchronized (updateLock) {
            while (!updatePending)
                updateLock.wait();
            updatePending = false;
        }
    }

    /** The notes drawn and the key their colours refer to. */
    static NoteList getNoteList() {
        return noteList;
    }

    /** The chosen folder, else the app's storage folder; null if it can't be made. */
    static File getStorageDir(boolean create) {
        String chosen = RecordingStore.getStorageDir();
        if (chosen != null) {
            File dir = new File(chosen);
            if (dir.isDirectory() || (create && dir.mkdirs()))
                return dir;
        }
        try {
            return ErrorReporter.getStorageDir();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(ErrorReporter.getPackageInfoText());
        sb.append(ErrorReporter.getDeviceInfo());
        sb.append(ErrorReporter.describeStorage());
        sb.append(ProcessQueue.describe());
        sb.append(AudioRecorder.getStatus());
        sb.append(AudioPlayer.getStatus());
        PlaybackStream s = stream;
        if (s == null) {
            sb.append("No stream\n");
        } else {
            sb.append(s.getWavStream().getDebugInfo());
            sb.append(s.getPitchStream().describe());
        }
        sb.append(MainActivity.getViewStatus());
        return sb.toString();
    }

    static String getSupportEmail() {
        return ErrorReporter.getString(R.string.support_email);
    }

    /** The report receiver's address: a setting whose default is on this machine. */
    static URL getErrorReportUrl() {
        try {
            return new URL(RecordingStore.getReportUrl(ErrorReporter.getString(R.string.report_url)));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Brings the main activity's menu and display up to date, from any thread. */
    static void refreshMainActivity() {
        MainActivity.refresh();
        markUpdate();
    }
}
