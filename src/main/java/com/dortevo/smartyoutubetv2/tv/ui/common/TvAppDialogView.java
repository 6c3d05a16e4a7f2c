/*
 * Keeps a stack of dialog levels and shows only the top one, each in a fresh settings sheet.
 * show() pushes a level and displays it, replacing the sheet on screen. When the user dismisses
 * the current sheet, onDismissed pops that level and either shows the level below or, if none
 * remain, calls the presenter's onFinish. finish() drops every level at once.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import androidx.fragment.app.FragmentActivity;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileSettingsSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the presenters' dialogs on the screens built on MotherActivity (the TV screens, the movie
 * screens) with the phone's settings sheet. Each show() stacks a level; closing a level shows the
 * one below, closing the last one ends the dialog.
 */
public class TvAppDialogView implements AppDialogView {
    private final FragmentActivity mActivity;
    /**
     * Each level is {categories copy, title, isExpandable}; showTop reads it back by casting in
     * that order.
     */
    private final List<Object[]> mLevels = new ArrayList<>();
    private MobileSettingsSheetDialog mSheet;
    private int mTagCounter;

    public TvAppDialogView(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void show(List<OptionCategory> categories, CharSequence title, boolean isExpandable,
                     boolean isTransparent, boolean isOverlay, int id) {
        if (categories == null || categories.isEmpty() || mActivity.isFinishing()) {
            return;
        }
        // The categories are copied, so later changes to the caller's list leave this level
        // unchanged.
        mLevels.add(new Object[] {new ArrayList<>(categories), title, isExpandable});
        showTop();
    }

    @SuppressWarnings("unchecked")
    private void showTop() {
        Object[] top = mLevels.get(mLevels.size() - 1);
        MobileSettingsSheetDialog sheet = MobileSettingsSheetDialog.newInstance(
                (List<OptionCategory>) top[0], (CharSequence) top[1], (Boolean) top[2]);
        sheet.setOnSheetDismissed(() -> {
            onDismissed(sheet);
            return kotlin.Unit.INSTANCE;
        });
        // The old sheet's callback is cleared before it is dismissed, so its dismissal is not
        // taken as the user closing a level.
        dropSheet();
        mSheet = sheet;
        // The counter gives each sheet its own fragment tag, e.g. tv_dialog_0, then tv_dialog_1.
        sheet.show(mActivity.getSupportFragmentManager(), "tv_dialog_" + mTagCounter++);
    }

    private void onDismissed(MobileSettingsSheetDialog sheet) {
        // Ignores dismissals of sheets that were already replaced or dropped.
        if (sheet != mSheet) {
            return;
        }
        mSheet = null;
        mLevels.remove(mLevels.size() - 1);
        if (mLevels.isEmpty()) {
            AppDialogPresenter.instance(mActivity).onFinish();
        } else {
            showTop();
        }
    }

    private void dropSheet() {
        if (mSheet != null) {
            mSheet.setOnSheetDismissed(null);
            mSheet.dismissAllowingStateLoss();
            mSheet = null;
        }
    }

    @Override
    public void finish() {
        // onFinish is called only if a level existed, so finishing an idle view notifies nobody.
        boolean wasShown = !mLevels.isEmpty();
        dropSheet();
        mLevels.clear();
        if (wasShown) {
            AppDialogPresenter.instance(mActivity).onFinish();
        }
    }

    @Override
    public void goBack() {
        // Back closes every level, not just the top one.
        finish();
    }

    @Override
    public void clearBackstack() {
    }

    @Override
    public boolean isShown() {
        return mSheet != null;
    }

    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isOverlay() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }
}
