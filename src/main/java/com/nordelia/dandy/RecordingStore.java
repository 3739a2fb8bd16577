package com.nordelia.dandy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in SharedPreferences. init must be called first.
 */
public class RecordingStore {
    private static SharedPreferences prefs = null;

    static void init(Context context) {
        prefs = context.getSharedPreferences("recording", Context.MODE_PRIVATE);
    }

    static String getSaveExtension() {
        return prefs.getString("saveExtension", ".wav");
    }

    static void setSaveExtension(String extension) {
        prefs.edit().putString("saveExtension", extension).apply();
    }

    static boolean isWaveformMode() {
        return prefs.getBoolean("waveformMode", false);
    }

    static boolean isAmplified() {
        return prefs.getBoolean("amplified", false);
    }

    /** The stored prompt countdown, or defaultCount when none is stored; -1 means never. */
    static int promptsRemaining(int defaultCount) {
        return prefs.getInt("promptCount", defaultCount);
    }

    static void setPromptCount(int count) {
        prefs.edit().putInt("promptCount", count).apply();
    }

    static int lastShownDay() {
        return prefs.getInt("lastShownDay", -1);
    }

    static void setLastShownDay(int day) {
        prefs.edit().putInt("lastShownDay", day).apply();
    }

    static void setRegistered(boolean registered) {
        prefs.edit().putBoolean("registered", registered).apply();
    }

    static void setRegistrationKey(String key) {
        prefs.edit().putString("registrationKey", key).apply();
    }

    static void saveZoom(float rangeZoom, float pitchZoom) {
        prefs.edit().putFloat("rangeZoom", rangeZoom).putFloat("timeZoom", pitchZoom).apply();
    }

    static float getRangeZoom() {
        return prefs.getFloat("rangeZoom", 0.0F);
    }

    static float getPitchZoom() {
        return prefs.getFloat("timeZoom", 0.0F);
    }

    /** The folder chosen for saving, or null when none was chosen. */
    static String getStorageDir() {
        return prefs.getString("storageDir", null);
    }

    static void setStorageDir(String path) {
        prefs.edit().putString("storageDir", path).apply();
    }

    static String getReportUrl(String defaultUrl) {
        return prefs.getString("reportUrl", defaultUrl);
    }
}
