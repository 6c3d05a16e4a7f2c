package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

/**
 * One row of a presenter dialog.
 */
public interface OptionItem {
    CharSequence getTitle();

    CharSequence getDescription();

    boolean isSelected();

    /**
     * Stores the new state, then runs the item's callback.
     */
    void onSelect(boolean isSelected);
}
