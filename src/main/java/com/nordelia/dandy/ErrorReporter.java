package com.nordelia.dandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.nordelia.analysis.HttpPoster;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

// Implements the built-in unexpected error handling and debug logging features.
// Some of the methods are visible outside the package but this design pattern
// should be avoided; general error-handling should be invisible to the rest of the system.
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    // Settings
    private static final ErrorReporter instance = new ErrorReporter();
    private static Context appContext = null;
    private static PackageInfo packageInfo = null;
    private static String tag = null;
    private static Runnable crashCallback = null;
    private static boolean logToLogcat = false;  // log to android system logging log
    private static boolean timedTrace = false; // if true then buffer and dump trace lines on a timer
    private static boolean traceEnabled = false; // if true incude trace in error reports
    private static boolean logFatal = false; // if true include fatal error reports in system log
    private static boolean saveToFile = false;  // if true save fatal error reports to the trace file in storage directory
    private static boolean remoteReporting = false; // if true report fatal errors to the developer
    private static File traceFile = null;
    private static File cacheDir = null;
    private static StringBuffer traceBuffer = null;
    private static boolean flusherRunning = false;
    private static int crashCount = 0;

    private static Activity currentActivity = null; // null when no activity is on display.


    static void init(Activity activity, String logTag, Runnable crashCallback) {
        // Must be called before anything that needs the storage directory.
        Thread.setDefaultUncaughtExceptionHandler(instance);
        // The first activity's application context is kept for the life of the process; later
        // calls do not replace it.
        if (appContext == null) appContext = activity.getApplication();
        try {
            // On failure packageInfo stays null; getPackageInfoText and getVersionCode handle that
            // case.
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Cache dir can be accessed without needing permissions.
        cacheDir = appContext.getCacheDir();
        tag = logTag;
        ErrorReporter.crashCallback = crashCallback;
    }

    static void setDefaults() {
        logToLogcat = false;
        timedTrace = false;
        traceEnabled = true;
        logFatal = false;
        saveToFile = false;
        remoteReporting = true;
    }

    public static class ErrorDialog extends DialogFragment {
        // Dialog to display error reports
        static ErrorDialog newInstance(String message, String title, boolean fatal) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString("text", message);
            args.putString("title", title);
            args.putBoolean("fatal", fatal);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            Bundle args = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString("title"));
            builder.setMessage(args.getString("text"));
            if (args.getBoolean("fatal")) {
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The app exits only when the user dismisses a fatal dialog; until then
                        // the process keeps running.
                        System.exit(-1);
                    }
                });
            } else {
                builder.setNeutralButton(android.R.string.ok, null);
            }
            builder.setIcon(android.R.drawable.stat_notify_error);
            return builder.create();
        }
    }

    static String getString(int id) {
        // returns a resource
        return appContext.getResources().getString(id);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Directory management
    //------------------------------------------------------------------------------------------------------------------


    static File getStorageDir() throws FileNotFoundException {
        // Storage directory retrieval: Storage/tag
        File sdCard = Environment.getExternalStorageDirectory();
        // Relies on init having set the tag; the directory is created on first use.
        File dir = new File(sdCard, tag);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new FileNotFoundException("can't create directory " + dir.toString());
            }
        }
        return dir;
    }

    private static File getStorageFile(String fileName) throws FileNotFoundException {
        return new File(getStorageDir(), fileName);
    }

    private static File getTraceFile() throws FileNotFoundException {
        // The path is resolved once and cached for the rest of the process.
        if (traceFile == null) traceFile = getStorageFile("trace.txt");
        return traceFile;
    }

    static File getCacheDir() {
        return cacheDir;
    }

    static long freeSpace(File file) {
        // Return 0 in the case of error.
        try {
            StatFs stat = new StatFs(file.toString());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int.
            long blocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();
            return blocks * blockSize;
        } catch (Exception e) {
        }
        return 0;
    }

    static String describeStorage() {
        // Report on the storage areas, for diagnosis.
        StringBuilder sb = new StringBuilder();
        sb.append("external storage state ");
        sb.append(Environment.getExternalStorageState());
        sb.append("\n");
        sb.append("cache directory ");
        sb.append(describeFile(getCacheDir()));
        sb.append("external file directory ");
        try {
            // An empty file name resolves to the storage directory itself, and this call also
            // creates it.
            sb.append(describeFile(getStorageFile("")));
        } catch (FileNotFoundException e) {
            sb.append("ERROR: can't create directory\n");
        }
        return sb.toString();
    }

    @SuppressLint("DefaultLocale")
    private static String describeFile(File dir) {
        if (dir == null) {
            return "file is null\n";
        }
        long free = freeSpace(dir);
        return String.format("%s: %,d bytes available\n", dir.toString(), free);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Debug Tracing
    //------------------------------------------------------------------------------------------------------------------

    static void flushTrace() {
        // Write the timed trace to file and drop the buffer, which stops the flusher thread.
        if (timedTrace) {
            dumpTrace();
            // Setting the buffer to null is what stops the flusher thread.
            traceBuffer = null;
        }
    }

    static void trace(String s, boolean endLine) {
        // Trace entry may be written to logcat, the timed buffer, the in-memory buffer, or discarded.
        if (logToLogcat) Log.i(tag, s);
        // Timed tracing takes priority; while it is on, traceEnabled has no effect on where lines
        // go.
        if (timedTrace) {
            bufferTrace(s, endLine);
        } else if (traceEnabled) {
            appendTrace(s, endLine);
        }
    }

    public static void trace(String s) {
        trace(s, true);
    }

    public static void trace(String format, Object... args) {
        trace(String.format(format, args));
    }

    static String getTraceBuffer() {
        StringBuffer buffer = traceBuffer;
        if (buffer == null) {
            // This text is returned in place of a trace when nothing has been buffered.
            return "No qBuffer";
        }
        return buffer.toString();
    }

    private static void bufferTrace(String s, boolean endLine) {
        // A null buffer means timed tracing is starting, or restarting after flushTrace dropped
        // the buffer; the flag keeps it to one flusher thread at a time.
        StringBuffer buffer = traceBuffer;
        if (buffer == null) {
            traceBuffer = buffer = new StringBuffer();
            synchronized (instance) {
                if (!flusherRunning) {
                    flusherRunning = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop ends only when flushTrace sets the buffer to null; it then
                            // exits within about a second.
                            while (traceBuffer != null) {
                                dumpTrace();
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                            }
                            synchronized (instance) {
                                flusherRunning = false;
                            }
                        }
                    }).start();
                }
            }
        }

        // The timestamp is always written; endLine adds the trailing newline.
        buffer.append(String.format("%s %s", timestamp(), s));

        // Add a newline if necessary.
        if (endLine) buffer.append("\n");
    }

    private static void appendTrace(String s, boolean endLine) {
        // Appends the string to the in-memory trace buffer
        synchronized (instance) {
            if (traceBuffer == null) {
                traceBuffer = new StringBuffer();
            }
            traceBuffer.append(String.format("%s %s", timestamp(), s));
            if (endLine) traceBuffer.append("\n");
        }
    }

    @SuppressLint("DefaultLocale")
    private static String timestamp() {
        // Get the time since start of today.
        Date date = new Date();
        // Milliseconds since midnight UTC, not local time; the remainder is below 86400000, so the
        // int cast cannot overflow. Example: 3723004 ms gives "01:02:03.004".
        int ts = (int) (date.getTime() % 86400000L);
        int ms = ts % 1000;
        ts /= 1000;
        int sec = ts % 60;
        int min = (ts / 60) % 60;
        int hr = (ts / 3600);
        return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
    }

    private static void dumpTrace() {
        // Dump the trace or qTrace entries to the trace file.
        StringBuffer buffer = traceBuffer;
        if (buffer != null && buffer.length() > 0) {
            String s;
            synchronized (instance) {
                s = buffer.toString();
                // Read and clear are done under one lock so that lines appended by appendTrace are
                // neither lost nor written twice.
                buffer.delete(0, Integer.MAX_VALUE);
            }
            try {
                writeTrace(s);
            } catch (Exception e2) {
                // Tracing the failure goes back into the buffer it came from; in timed mode it is
                // written on the next dump attempt.
                trace("exception caught in dumpQTrace");
            }
        }
    }

    private static void writeTrace(String s) throws FileNotFoundException {
        // Opened in append mode, so the trace file grows across runs; crash reports with
        // saveToFile go to the same file.
        PrintWriter writer = new PrintWriter(new FileOutputStream(getTraceFile(), true));
        writer.print(s);
        writer.flush();
        writer.close();
    }
    //------------------------------------------------------------------------------------------------------------------
    // Reporting using dialogs and toasts
    //------------------------------------------------------------------------------------------------------------------

    static void toast(String s) {
        // Short message on screen.
        // Should not be used for errors that can be fixed by user.
        // May be used for status reports.
        Toast toast = Toast.makeText(appContext, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    static void toast(int res_id) {
        // Translatable message on screen.
        // Should not be used for errors that can be fixed by user.
        // May be used for status reports.
        Toast toast = Toast.makeText(appContext, res_id, Toast.LENGTH_SHORT);
        toast.show();
    }

    static void showDialog(Activity activity, String msg, String title) {
        ErrorDialog.newInstance(msg, title, false).show(activity.getFragmentManager(), "dialog");
    }

    static void showDialog(Activity activity, int id, int titleId) {
        showDialog(activity, getString(id), getString(titleId));
    }

    static void showDialog(String msg, String title) {
        // Show a dialog in the current activity.
        // This should be used for errors that the user can fix.
        showDialog(currentActivity, msg, title);
    }

    static void showDialog(int id, int titleId) {
        showDialog(currentActivity, id, titleId);
    }

    private static void showFatalDialog(String msg, String title) {
        // Abort the program after displaying this dialog. The main thread's loop has ended after a
        // crash there, so no dialog could show: it exits at once.
        if (currentActivity != null && !isMainThread()) {
            ErrorDialog.newInstance(msg, title, true).show(currentActivity.getFragmentManager(), "dialog");
        } else {
            // A thread without a looper cannot toast; the exit must happen all the same.
            try {
                toast(msg);
            } catch (RuntimeException e) {
            }
            System.exit(-1);
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Exception handling
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleCrash(ex, "Unexpected error");
    }

    static void handleCrash(final Throwable error, String msg) {
        // Call this to report a fatal error - one that should probably cause termination.
        // A second call means that handling the earlier error failed, so exit at once.
        if (++crashCount > 1) System.exit(-1);
        // Debug info is gathered before the callback runs, so it reflects the state at the moment
        // of the crash.
        String debugInfo = AppState.getDebugInfo();
        if (crashCallback != null) {
            try {
                crashCallback.run();
            } catch (Exception e) {
            }
        }

        // A crash due to an out-of-memory or UiAutomation error is obvious: show a dialog and exit.
        Throwable e = error;
        // Walks the whole cause chain, so a wrapped out-of-memory or UiAutomation error is still
        // recognised and skips the full report.
        while (e != null) {
            if (e instanceof OutOfMemoryError) {
                showFatalDialog("Out of memory.  Aborting", "Out of memory");
                return;
            } else if (
                    (e instanceof IllegalStateException &&
                            e.getMessage() != null &&
                            e.getMessage().startsWith("UiAutomation"))
                    ) {
                showFatalDialog(e.getMessage(), "Error");
                return;
            }
            e = e.getCause();
        }

        StringBuilder sb = new StringBuilder(msg);
        sb.append("\n");
        if (error != null) {
            sb.append(error.toString());
            sb.append("\n");
        }
        sb.append(debugInfo);
        // The trace buffer is read without clearing it; in timed mode it may already hold only
        // what the flusher has not yet written.
        if (traceEnabled && traceBuffer != null) sb.append(traceBuffer.toString());
        // In timed mode the pending trace lines go to the trace file before the report is written
        // there too.
        if (timedTrace) dumpTrace();
        // Generate a stack trace
        if (error != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream p = new PrintStream(out);
            error.printStackTrace(p);
            sb.append(out.toString());
        }
        if (logFatal) Log.i(tag, sb.toString());
        if (saveToFile) {
            try {
                // Write error logs to file as well.
                writeTrace(sb.toString());
            } catch (Exception e2) {
            }
        }

        String errorMessage = null;
        String errorTitle = "Fatal error";
        boolean success = false;

        // If not on the main thread, produce a pop-up warning and
        // exit the app as soon as it's dismissed.
        if (!isMainThread()) {
            // This blocks the crashing thread until the post completes, which is allowed only
            // because it is not the main thread.
            if (remoteReporting) success = postReport("Android error", sb.toString());
            errorMessage = String.format("Nordelia has encountered an unexpected error:\n%s%s",
                    (error != null) ? error.toString() : "", success ? "\nDeveloper has been notified" : "");
            showFatalDialog(errorMessage, errorTitle);
        } else {
            // On the main thread: no blocking calls like http posts and no further UI.
            // Save the error report for the next start and exit.
            trace("fatal exception on UI thread");
            if (remoteReporting) writeCrashFile(sb.toString());
            // The saved crash file is sent by showPendingCrash on a later start.
            System.exit(-1);
        }
    }

    private static File getCrashFile() {
        return new File(cacheDir, "uicrash.txt");
    }

    private static void writeCrashFile(String s) {
        try {
            // Overwrites rather than appends, so only the latest UI-thread crash is kept until it
            // is sent.
            PrintWriter writer = new PrintWriter(new FileOutputStream(getCrashFile(), false));
            writer.print(s);
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }
    }

    static void showPendingCrash() {
        // Sends the report saved by a crash on the UI thread, if there is one.
        File crashFile = getCrashFile();
        if (crashFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getCrashFile())));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                reader.close();
                postReportAsync("Android UI error", sb.toString());
            } catch (Exception e) {
            }
            // The report file is deleted once it has been handled
            crashFile.delete();
        }
    }

    static boolean throwError(String s) {
        // Always throws
        throw new RuntimeException(s);
    }

    static boolean sendDebugReport(String description, boolean showErrorMessages) {
        // Send debug log to the server
        StringBuilder sb = new StringBuilder();
        if (description != null) {
            sb.append(description);
            sb.append("\n");
        }
        sb.append(AppState.getDebugInfo());
        synchronized (instance) {
            if (traceBuffer != null) {
                sb.append(traceBuffer.toString());
                // Sent trace lines are cleared so the next debug report holds only new entries.
                traceBuffer.delete(0, Integer.MAX_VALUE);
            }
        }
        if (showErrorMessages) {
            // Blocks until the post completes, so this branch must not run on the main thread.
            return postReport("Remote debug report", sb.toString());
        } else {
            postReportAsync("Remote debug report", sb.toString());
            return true;
        }
    }

    static void setActivity(Activity activity) {
        // Sets the activity used to show error dialogs, or null if there is none.
        // If there is an active Activity, then a dialog will
        // be created to display errors; but if no Activity, a toast and exit.
        currentActivity = activity;
    }

    static Activity getActivity() {
        return currentActivity;
    }

    private static boolean remoteDone;

    private static boolean postReport(String subject, String message) {
        // Post a brief message to the server and wait for the result.
        HttpPoster poster = buildReport(subject, message);
        if (poster == null) return false;
        // The flag is reset before the worker starts, and the wait loop rechecks it under the lock
        // that the notify takes, so a notify sent before wait begins is not missed.
        remoteDone = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                poster.run();
                remoteDone = true;
                synchronized (instance) {
                    instance.notifyAll();
                }
            }
        }).start();
        synchronized (instance) {
            while (!remoteDone) {
                try {
                    instance.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // Success needs both a completed post and a reply starting with "OK".
        return poster.isDone() && poster.getResponse().startsWith("OK");
    }

    static void postReportAsync(String subject, String message) {
        // Call on any thread. Post a brief message to the server and continue without checking for
        // success.
        HttpPoster poster = buildReport(subject, message);
        if (poster != null) {
            new Thread(poster).start();
        }
    }

    private static HttpPoster buildReport(String subject, String message) {
        URL url = AppState.getErrorReportUrl();
        // No configured URL means no report; postReport then returns false and postReportAsync
        // does nothing.
        if (url == null) return null;
        // Form-encoded body with both fields URL-encoded as UTF-8.
        String body = "Subject=" + encodeParam(subject) + "&Message=" + encodeParam(message);
        return new HttpPoster("Posting", "Posting message to developer", url, body);
    }

    private static String encodeParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this path is not expected to run.
            throw new RuntimeException(e);
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Reporting errors (generic)
    //------------------------------------------------------------------------------------------------------------------

    static void showError(String s) {
        // Shows an error dialog in the current activity; without an activity, a toast and exit.
        boolean failsafe = (currentActivity == null);
        StringBuilder sb = new StringBuilder("Error!\n");
        sb.append(s);
        // If showing the dialog fails, fall back to a toast and exit.
        if (!failsafe) {
            try {
                showDialog(currentActivity, sb.toString(), getString(R.string.error));
            } catch (Exception e) {
                failsafe = true;
            }
        }
        if (failsafe) {
            // If there's no Activity to show a dialog, then at least show a toast.
            toast(sb.append(" - Aborting").toString());
            System.exit(-1);
        }
    }

    static void showError(int id) {
        showError(getString(id));
    }

    static void showError(Throwable th, String msg) {
        showError(msg  + "\n" + th.getMessage());
    }

    static void handleCrash(Throwable error, int id) {
        handleCrash(error, getString(id));
    }

    //------------------------------------------------------------------------------------------------------------------
    // System status information
    //------------------------------------------------------------------------------------------------------------------

    @SuppressLint("DefaultLocale")
    static String getPackageInfoText() {
        if (packageInfo == null) return "Unnamed package";
        return String.format("Package name %s\nVersion name %s\nVersion number %d\n",
                packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
    }

    static int getVersionCode() {
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    @SuppressLint("DefaultLocale")
    static String getDeviceInfo() {
        return String.format("Brand %s\nManufacturer %s\nModel %s\nAndroid Release %s\nAndroid version Code %d\n",
                android.os.Build.BRAND, android.os.Build.MANUFACTURER, android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
    }

    static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    static String getDeviceSerial() {
        return String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.SERIAL);
    }
    //----------------------------------------------------------------------------------------------------------------
    // Miscellaneous utilities
    //-----------------------------------------------------------------------------------------------------------------

    static void sortStrings(ArrayList<String> names) {
        // Case-insensitive name order; names equal apart from case keep their relative order,
        // because the sort is stable.
        Collections.sort(names, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String n1 = (String) o1;
                String n2 = (String) o2;
                return compareNames(n1, n2);
            }

            public int compareNames(String n1, String n2) {
                return (n1.compareToIgnoreCase(n2));
            }
        });
    }

    static void sortFiles(ArrayList<File> files) {
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                return compareFiles(f1, f2);
            }

            public int compareFiles(File n1, File n2) {
                return (n1.getName().compareToIgnoreCase(n2.getName()));
            }
        });
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e2) {
        }
    }
}
