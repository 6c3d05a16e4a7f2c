package com.dortevo.smartyoutubetv2.tv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * App-level log capture.
 *
 * <ul>
 *   <li><b>Logcat</b>: a background {@code logcat} process writes to {@code logcat.txt} in the log
 *       dir with rolling backups.</li>
 *   <li><b>Crashes</b>: {@link #writeCrash} writes {@code crash_*.txt} files with the stack trace
 *       and the logcat buffer tail.</li>
 * </ul>
 */
public class LogcatLogger {
    private static final String TAG = "LogcatLogger";
    private static final String PREFS_NAME = "logcat_logger";
    private static final String KEY_ENABLED = "enabled";
    private static final String LOG_FILE = "logcat.txt";

    /** Rotate threshold in KB for the main logcat file. */
    private static final int ROTATE_KB = 1024;
    /** Number of rotated log files kept by logcat. */
    private static final int ROTATE_COUNT = 4;

    /** Cached live logcat Process so stop() can terminate it. */
    private static volatile Process sLogcatProcess;
    /** Guards against starting the streaming thread twice. */
    private static volatile boolean sRunning;
    /** Lock and generation counter that tie capture state to the thread that started it. */
    private static final Object sLock = new Object();
    private static int sGeneration;

    private LogcatLogger() {}

    public static boolean isEnabled(Context context) {
        // Capture is on by default until it is turned off.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory preferences at once, so the isEnabled() check inside
        // start() already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) {
            start(context);
        } else {
            stop();
        }
    }

    /**
     * Start capturing: a background thread runs {@code logcat -v threadtime} with {@code -f} +
     * {@code -r} (framework rotation at 1024KB, 4 rotated files) so ongoing capture bypasses the
     * ring buffer cap.
     * No-op if already running or disabled.
     */
    public static void start(Context context) {
        // A null context or a disabled preference makes this a no-op.
        if (context == null || !isEnabled(context)) {
            return;
        }

        startStreaming(context);
    }

    public static void stop() {
        // The flag is cleared before the process is destroyed. Destroying it ends waitFor() in the
        // capture thread, whose finally clears the same state again.
        Process p;
        synchronized (sLock) {
            sRunning = false;
            p = sLogcatProcess;
            sLogcatProcess = null;
        }
        if (p != null) {
            try {
                p.destroy();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Spawn a thread that runs:
     * <pre>
     *   logcat *:V -v threadtime -f &lt;main-file&gt; -r 1024 -n 4
     * </pre>
     * Framework handles rotation of the main file.
     */
    private static void startStreaming(Context context) {
        // Skips when a capture thread is already active.
        final int gen;
        synchronized (sLock) {
            if (sRunning) {
                return;
            }
            sRunning = true;
            gen = ++sGeneration;
        }

        new Thread(() -> {
            try {
                File dir = getLogDir(context);
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e(TAG, "Cannot create log dir: " + dir);
                    return;
                }
                File file = new File(dir, LOG_FILE);

                Process p = new ProcessBuilder(
                        "logcat", "*:V",
                        "-v", "threadtime",
                        "-f", file.getAbsolutePath(),
                        "-r", String.valueOf(ROTATE_KB),
                        "-n", String.valueOf(ROTATE_COUNT)
                ).start();
                synchronized (sLock) {
                    if (!sRunning || gen != sGeneration) {
                        p.destroy();
                        return;
                    }
                    sLogcatProcess = p;
                }
                // Both pipes must be read so the logcat process never blocks on a full pipe
                // buffer. With -f most output goes to the file, so little arrives here.
                drain(p);

                // Keeps the capture thread, and with it sRunning, alive until logcat exits,
                // normally when stop() destroys it. While that holds, another start() is a no-op.
                p.waitFor();
            } catch (IOException e) {
                Log.e(TAG, "Logcat streaming failed", e);
            } catch (InterruptedException ignored) {
            } finally {
                // Runs on every exit path, including the failed mkdirs return, so a later start()
                // can spawn a new capture.
                synchronized (sLock) {
                    if (gen == sGeneration) {
                        sLogcatProcess = null;
                        sRunning = false;
                    }
                }
            }
        }, "logcat-capture").start();
    }

    private static void drain(Process p) {
        spawnDrain("logcat-drain-out", p.getInputStream());
        spawnDrain("logcat-drain-err", p.getErrorStream());
    }

    private static void spawnDrain(String name, InputStream in) {
        Thread t = new Thread(() -> {
            try (InputStream stream = in) {
                byte[] b = new byte[4096];
                //noinspection StatementWithEmptyBody
                while (stream.read(b) != -1) {
                    // discard
                }
            } catch (IOException ignored) {
            }
        }, name);
        // Daemon threads, so draining never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Write a crash dump file for the given exception. Errors are swallowed.
     */
    public static void writeCrash(Context context, Throwable ex) {
        // A crash handler must not throw, so every failure, including a null context or exception,
        // is swallowed below.
        try {
            File dir = getCrashDir(context);
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

            // Millisecond precision keeps crashes within the same second from overwriting each
            // other. Locale.US keeps the digits ASCII in the file name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File out = new File(dir, "crash_" + stamp + ".txt");

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(out, false))) {
                writer.write("===== CRASH =====");
                writer.newLine();
                writer.write("Time: " + new Date());
                writer.newLine();
                writer.write("Device: " + Build.MODEL + " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                writer.newLine();
                writer.write("PID: " + android.os.Process.myPid());
                writer.newLine();
                writer.write("UID: " + context.getApplicationInfo().uid);
                writer.newLine();
                writer.newLine();
                writer.write("===== STACK TRACE =====");
                writer.newLine();
                StringWriter sw = new StringWriter();
                // The stack trace is rendered to a string first so it goes through the same
                // buffered writer as the header.
                ex.printStackTrace(new PrintWriter(sw));
                writer.write(sw.toString());
                writer.newLine();
                writer.write("===== LOGCAT TAIL =====");
                writer.newLine();
                writeLogcatTail(writer);
            }

        } catch (Exception ignored) {}
    }

    /** Dump the most recent logcat lines (non-interactive) into an open writer. */
    private static void writeLogcatTail(BufferedWriter writer) {
        try {
            // -d dumps the buffer and exits, and -t 300 limits it to the last 300 lines, so the
            // read loop ends at EOF.
            Process p = new ProcessBuilder("logcat", "-d", "-t", "300", "-v", "threadtime").start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            try {
                writer.write("(logcat tail unavailable)");
                writer.newLine();
            } catch (IOException ignored) {}
        }
    }

    public static String dumpLogcat(Context context) {
        StringBuilder sb = new StringBuilder();
        // The prefix matches the main file and any rotated backups whose names start with it.
        appendFiles(sb, getLogDir(context), "logcat.txt");
        appendFiles(sb, getCrashDir(context), "crash_");
        return sb.toString();
    }

    /**
     * Returns the text after the (maxLines+1)-th newline counted from the end. For "a\nb\nc\n"
     * with maxLines 2 that is "b\nc\n". Without a trailing newline, "a\nb\nc" with 2 is returned
     * whole. Null input or maxLines <= 0 gives "".
     */
    public static String limitLines(String text, int maxLines) {
        if (text == null || maxLines <= 0) {
            return "";
        }
        int lines = 0;
        int startIdx = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\n') {
                lines++;
                if (lines > maxLines) {
                    startIdx = i + 1;
                    break;
                }
            }
        }
        return text.substring(startIdx);
    }

    public static void clearLogs(Context context) {
        boolean wasRunning = sRunning;
        stop();
        deleteContents(getLogDir(context));
        deleteContents(getCrashDir(context));
        if (wasRunning) {
            start(context);
        }
    }

    public static void clearLogcat(Context context) {
        try {
            // Clears the device log buffer. A failure here still lets the files below be deleted.
            Process p = new ProcessBuilder("logcat", "-c").start();
            p.waitFor();
        } catch (Exception e) {
            // non-fatal
        }
        clearLogs(context);
    }

    /**
     * Write the given log content to a single {@code OK-logcat.txt} file in the app cache dir for
     * sharing.
     */
    public static File createShareFile(Context context, String content) {
        try {
            // Always the same cache file, so each call overwrites the previous share file. Any
            // failure, including null content, returns null.
            File out = new File(context.getCacheDir(), "OK-logcat.txt");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(content.getBytes("UTF-8"));
            }
            return out;
        } catch (Exception e) {
            Log.e(TAG, "Create share file failed", e);
            return null;
        }
    }

    private static void appendFiles(StringBuilder sb, File dir, String prefix) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
            if (files != null) {
                // Oldest first, with ties on modification time broken by name, so the dump reads
                // roughly chronologically.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
                for (File f : files) {
                    sb.append("===== ").append(f.getName()).append(" =====").append('\n');
                    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                    } catch (IOException e) {
                        sb.append("(cannot read ").append(f.getName()).append(')').append('\n');
                    }
                }
            }
        }
    }

    /**
     * Only direct children are removed. A non-empty subdirectory fails to delete and is left
     * silently.
     */
    private static void deleteContents(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    try {
                        f.delete();
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Save the given log content as {@code OK-logcat.txt} in the public Downloads dir:
     * <ul>
     *   <li>API 29+: MediaStore insert</li>
     *   <li>Older: direct write to {@code Environment.getExternalStoragePublicDirectory} under a
     *       unique name</li>
     * </ul>
     * Falls back to the app-specific external Downloads dir.
     *
     * @return absolute path of the saved file, or {@code null} on failure
     */
    public static String saveLogcat(Context context, String content) {
        // Try public Downloads first
        try {
            // A null result or an exception both lead to the app-specific fallback below.
            String saved = saveToDownloads(context, content, "OK-logcat.txt");
            if (saved != null) {
                return saved;
            }
        } catch (Exception e) {
            Log.e(TAG, "Save to Downloads failed", e);
        }
        // Fallback: app-specific external storage
        try {
            File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logcat");
            //noinspection ResultOfMethodCallIgnored
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // The fallback always reuses one name and overwrites the earlier save.
            File out = new File(dir, "OK-logcat.txt");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(content.getBytes("UTF-8"));
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Fallback save failed", e);
            return null;
        }
    }

    /** Try saving to public Downloads; returns the path on success. */
    private static String saveToDownloads(Context context, String content, String filename) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveViaMediaStore(context, content, filename);
        } else {
            return saveToPublicDownloads(context, content, filename);
        }
    }

    private static String saveViaMediaStore(Context context, String content, String filename) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
        values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

        Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        Uri saved = context.getContentResolver().insert(uri, values);
        if (saved == null) {
            // Throwing here makes saveLogcat fall back to the app-specific directory.
            throw new IOException("MediaStore insert returned null");
        }

        OutputStream os = null;
        try {
            os = context.getContentResolver().openOutputStream(saved);
            if (os == null) {
                throw new IOException("openOutputStream returned null");
            }
            os.write(content.getBytes("UTF-8"));
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {}
            }
        }

        // The returned path is built from the Downloads dir and the name read back from the
        // inserted row, falling back to the requested name.
        String name = filename;
        try (Cursor c = context.getContentResolver().query(saved, new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name;
    }

    private static String saveToPublicDownloads(Context context, String content, String filename) throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.exists() && !downloads.mkdirs()) {
            throw new IOException("Cannot create Downloads dir");
        }
        File out = new File(downloads, uniqueName(downloads, filename));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(content.getBytes("UTF-8"));
        }
        return out.getAbsolutePath();
    }

    /**
     * Return a file name not yet taken in the dir: the base name, else "name (n).ext",
     * else the base name prefixed with the current time.
     */
    private static String uniqueName(File dir, String base) {
        File candidate = new File(dir, base);
        if (!candidate.exists()) {
            return base;
        }
        String name = base;
        String ext = "";
        // dot > 0 keeps a leading-dot name like ".log" whole with no extension. For
        // "OK-logcat.txt" the first candidate is "OK-logcat (1).txt".
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            name = base.substring(0, dot);
            ext = base.substring(dot);
        }
        // Tries suffixes 1 through 999 before falling back to a timestamp prefix.
        for (int i = 1; i < 1000; i++) {
            String alt = name + " (" + i + ")" + ext;
            if (!new File(dir, alt).exists()) {
                return alt;
            }
        }
        return System.currentTimeMillis() + "_" + base;
    }

    public static File getLogDir(Context context) {
        return new File(getBaseDir(context), "logcat");
    }

    public static File getCrashDir(Context context) {
        return new File(getBaseDir(context), "crash_logs");
    }

    private static File getBaseDir(Context context) {
        File ext = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // External app storage can be unavailable and return null, in which case internal files
        // storage is used instead.
        return ext != null ? ext : context.getFilesDir();
    }
}
