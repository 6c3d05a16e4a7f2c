/*
 * Implements AppDialogView for Robolectric tests. attach registers the recorder with a context's
 * AppDialogPresenter. show stores the categories it is handed and marks the dialog shown; finish,
 * goBack and clearBackstack mark it hidden, and the other callbacks return fixed values. Tests
 * then select rows by title fragment, type into Android edit dialogs, and poll for toasts or
 * conditions. Each step advances the main looper through idle, so work the presenter posts runs
 * before the next check.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The view the settings dialogs reach in tests: keeps the last dialog and picks its rows. */
class DialogRecorder implements AppDialogView {
    /**
     * Replaced, not merged, on each show, so find searches only the rows of the most recent
     * dialog.
     */
    List<OptionCategory> categories = new ArrayList<>();
    /**
     * Tests read this after a click to tell whether the click opened another settings dialog.
     */
    boolean shown;

    static DialogRecorder attach(Context context) {
        DialogRecorder recorder = new DialogRecorder();
        AppDialogPresenter.instance(context).setView(recorder);
        return recorder;
    }

    /**
     * Returns the first row, in category order and then option order, whose title contains the
     * fragment, so a fragment shared by two rows picks the earlier one. A miss fails the test with
     * an AssertionError instead of returning null.
     */
    OptionItem find(String titlePart) {
        for (OptionCategory category : categories) {
            for (OptionItem item : category.getOptions()) {
                if (item.getTitle().toString().contains(titlePart)) return item;
            }
        }
        throw new AssertionError("no row " + titlePart);
    }

    void click(String titlePart) {
        // After onSelect(true), ten milliseconds of main looper time let the presenter's posted
        // reaction run before the caller checks anything.
        find(titlePart).onSelect(true);
        idle(10);
    }

    /** Types the values into the open edit dialog and presses OK. */
    static void fill(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom content is read as a container whose children, in order, are
        // EditTexts. fill("Plain", url) therefore sets the first field to the name and the second
        // to the URL.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        // Pressing the positive button submits the values; the idle then lets its handler run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    static void waitForToast(String part) {
        // Polls for up to 15 s of wall time; on timeout the assertion message shows the last toast
        // text.
        long end = System.currentTimeMillis() + 15_000;
        // String.valueOf turns a missing toast into "null", so having no toast yet just keeps the
        // loop polling.
        while (!String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part)) {
            assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            idle(20);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due in that window. The short
        // real sleep gives background threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void show(List<OptionCategory> categories, CharSequence title, boolean isExpandable, boolean isTransparent, boolean isOverlay, int id) {
        this.categories = categories;
        shown = true;
    }

    @Override public void finish() { shown = false; }
    @Override public void goBack() { shown = false; }
    @Override public void clearBackstack() { shown = false; }
    @Override public boolean isShown() { return shown; }
    /**
     * Fixed answers: the recorder never reports paused, transparent or overlay, and never has
     * anything to go back to.
     */
    @Override public int getViewId() { return 0; }
    @Override public boolean canGoBack() { return false; }
    @Override public boolean isOverlay() { return false; }
    @Override public boolean isPaused() { return false; }
    @Override public boolean isTransparent() { return false; }
}
