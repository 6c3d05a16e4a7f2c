/*
 * Backup reads the file names in the app's shared_prefs directory. It dumps each file with a type
 * tag on every value and writes the result to a file named with a timestamp. Restore parses that
 * JSON, clears each named file and refills it through putValue, which maps each tag back to an
 * editor call. The tags written by backupToDownloadDir and the cases in putValue must stay in
 * step, or restored values change type. Restore runs from a dialog option, using a manager built
 * on the dialog's context.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Backs the app's settings (every SharedPreferences file) up to a .SOK file in Download, and
 * restores one picked from the .SOK files found there. A .SOK file is JSON: file name to key to
 * [type, value].
 */
public class BackupAndRestoreManager {
    private static final String EXTENSION = ".SOK";
    private final Context mContext;

    public BackupAndRestoreManager(Context context) {
        mContext = context;
    }

    /**
     * @return the backup's file name, or null on failure
     */
    public String backupToDownloadDir() {
        try {
            JSONObject backup = new JSONObject();
            for (String name : getPrefsNames()) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, ?> entry : mContext.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                    Object value = entry.getValue();
                    // A tag is the value's simple class name, so an int 5 becomes ["Integer", 5].
                    // Sets get the fixed tag "set" because their class name depends on the
                    // implementation.
                    String type = value instanceof Set ? "set" : value.getClass().getSimpleName();
                    values.put(entry.getKey(), new JSONArray().put(type)
                            .put(value instanceof Set ? new JSONArray((Set<?>) value) : value));
                }
                backup.put(name, values);
            }
            File dir = getDownloadDir();
            // The result of mkdirs is ignored. If the directory can't be made, the write below
            // throws and the method returns null.
            dir.mkdirs();
            // Locale.US keeps the digits ASCII. The stamp has one-second resolution, so two
            // backups made in the same second share a name and the later one overwrites the
            // earlier.
            String fileName = "OK_backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + EXTENSION;
            try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                out.write(backup.toString().getBytes(StandardCharsets.UTF_8));
            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the .SOK files in Download, newest first; picking one restores it.
     */
    public static void scanAndShowRestoreDialog(Context context) {
        // Upper-casing the name lets ".sok" match too. listFiles gives null when the directory is
        // missing or unreadable.
        File[] files = getDownloadDir().listFiles((dir, name) -> name.toUpperCase(Locale.US).endsWith(EXTENSION));
        if (files == null || files.length == 0) {
            MessageHelpers.showLongMessage(context, "Không tìm thấy file sao lưu (" + EXTENSION + ") trong thư mục Download.");
            return;
        }
        // The comparison is descending on lastModified, so the newest file is listed first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        BackupAndRestoreManager manager = new BackupAndRestoreManager(context);
        List<OptionItem> options = new ArrayList<>();
        for (File file : files) {
            // Each option captures its own file. Picking it restores that file and shows a success
            // or failure message.
            options.add(UiOptionItem.from(file.getName(), item -> MessageHelpers.showLongMessage(context,
                    manager.restore(file) ? "Đã khôi phục dữ liệu từ " + file.getName() : "Không thể khôi phục từ " + file.getName())));
        }
        AppDialogPresenter presenter = AppDialogPresenter.instance(context);
        presenter.appendStringsCategory("Chọn file sao lưu", options);
        presenter.showDialog("Khôi phục dữ liệu");
    }

    private boolean restore(File file) {
        try {
            // The whole file is read into one array sized to its length.
            byte[] data = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                // The loop is needed because one read may return fewer bytes than asked for.
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
            }
            JSONObject backup = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> names = backup.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject values = backup.getJSONObject(name);
                // clear() drops keys that aren't in the backup from this file. Preference files
                // not named in the backup are left untouched.
                SharedPreferences.Editor editor = mContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    putValue(editor, key, values.getJSONArray(key));
                }
                // commit writes synchronously, so each file is stored before the next one starts.
                editor.commit();
            }
            // True only if every file parsed. A failure partway through leaves the files already
            // committed restored.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void putValue(SharedPreferences.Editor editor, String key, JSONArray typed) throws Exception {
        // These cases mirror the tags made at backup time. The tag "String" has no case of its own
        // and goes to default.
        switch (typed.getString(0)) {
            case "Boolean": editor.putBoolean(key, typed.getBoolean(1)); break;
            case "Integer": editor.putInt(key, typed.getInt(1)); break;
            case "Long": editor.putLong(key, typed.getLong(1)); break;
            // JSON holds the number as a double, so it is narrowed back to float.
            case "Float": editor.putFloat(key, (float) typed.getDouble(1)); break;
            case "set":
                JSONArray items = typed.getJSONArray(1);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    set.add(items.getString(i));
                }
                editor.putStringSet(key, set);
                break;
            // Strings and any unknown tag are stored as strings.
            default: editor.putString(key, typed.getString(1));
        }
    }

    private List<String> getPrefsNames() {
        List<String> names = new ArrayList<>();
        String[] files = new File(mContext.getApplicationInfo().dataDir, "shared_prefs").list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(".xml")) {
                    // Each .xml file is one SharedPreferences file named without the extension, so
                    // "settings.xml" gives "settings". An unlistable directory yields an empty
                    // list and an empty backup.
                    names.add(file.substring(0, file.length() - 4));
                }
            }
        }
        return names;
    }

    private static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
