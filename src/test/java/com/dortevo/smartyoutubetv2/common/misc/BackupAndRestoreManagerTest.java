/*
 * Round-trips app preferences through BackupAndRestoreManager. Values are written to two settings
 * classes and to a separate SharedPreferences file, a backup is made, and then the values are
 * changed. The backup is picked from the restore dialog, which a RecordingView captures instead of
 * drawing on screen. Every original value must come back, and keys added after the backup must be
 * gone.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreManagerTest {
    @Test
    public void restoreGivesBackWhatWasBackedUp() {
        Context context = RuntimeEnvironment.getApplication();
        GeneralData.instance(context).setDeviceMode(2);
        PlayerTweaksData.instance(context).setResumePromptEnabled(false);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        // These cover a string set, a float, a long past the int range (1L << 40 = 1099511627776)
        // and non-ASCII text. commit() writes at once, so the backup sees them.
        other.edit().putStringSet("set", new HashSet<>(Arrays.asList("a", "b"))).putFloat("scale", 1.5f)
                .putLong("time", 1L << 40).putString("text", "xin chào").commit();

        String fileName = new BackupAndRestoreManager(context).backupToDownloadDir();
        assertNotNull(fileName);

        GeneralData.instance(context).setDeviceMode(1);
        PlayerTweaksData.instance(context).setResumePromptEnabled(true);
        // The file is cleared and a new key is added, so the restore has to remove keys that did
        // not exist at backup time, not only overwrite old ones.
        other.edit().clear().putString("extra", "x").commit();

        // The restore dialog lists the backups; picking one restores it.
        RecordingView view = new RecordingView();
        AppDialogPresenter.instance(context).setView(view);
        BackupAndRestoreManager.scanAndShowRestoreDialog(context);
        // The first option of the first category must be titled with the file name that
        // backupToDownloadDir returned.
        assertEquals(fileName, view.categories.get(0).getOptions().get(0).getTitle().toString());
        // Selecting the option is what triggers the restore; nothing is restored until onSelect
        // runs.
        view.categories.get(0).getOptions().get(0).onSelect(true);

        assertEquals(2, GeneralData.instance(context).getDeviceMode());
        assertFalse(PlayerTweaksData.instance(context).isResumePromptEnabled());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), other.getStringSet("set", null));
        assertEquals(1.5f, other.getFloat("scale", 0), 0);
        // The long is compared exactly, so narrowing it to an int on the way through would fail
        // here.
        assertEquals(1L << 40, other.getLong("time", 0));
        assertEquals("xin chào", other.getString("text", null));
        // The restore replaces the file's contents rather than merging, so "extra" must no longer
        // be there.
        assertFalse(other.contains("extra"));
    }

    /**
     * This view stands in for the dialog UI: show() only keeps the categories, so the test can
     * pick an option directly.
     */
    private static class RecordingView implements AppDialogView {
        List<OptionCategory> categories;

        @Override
        public void show(List<OptionCategory> categories, CharSequence title, boolean isExpandable,
                         boolean isTransparent, boolean isOverlay, int id) {
            this.categories = categories;
        }

        @Override public void finish() {}
        @Override public void goBack() {}
        @Override public void clearBackstack() {}
        /**
         * The view counts as shown once show() has stored categories.
         */
        @Override public boolean isShown() { return categories != null; }
        @Override public int getViewId() { return 0; }
        @Override public boolean canGoBack() { return false; }
        @Override public boolean isOverlay() { return false; }
        @Override public boolean isPaused() { return false; }
        @Override public boolean isTransparent() { return false; }
    }
}
