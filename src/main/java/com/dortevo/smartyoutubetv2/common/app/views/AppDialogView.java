/*
 * Implemented by screens that display AppDialogPresenter's category batches and report back
 * through its onFinish.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;

import java.util.List;

/**
 * A screen that shows the dialogs built by AppDialogPresenter.
 */
public interface AppDialogView {
    /**
     * AppDialogPresenter always calls this with expandable set, transparent and overlay off, and
     * id 0.
     */
    void show(List<OptionCategory> categories, CharSequence title, boolean isExpandable, boolean isTransparent, boolean isOverlay, int id);

    void finish();

    void goBack();

    void clearBackstack();

    boolean isShown();

    int getViewId();

    boolean canGoBack();

    boolean isOverlay();

    boolean isPaused();

    boolean isTransparent();
}
