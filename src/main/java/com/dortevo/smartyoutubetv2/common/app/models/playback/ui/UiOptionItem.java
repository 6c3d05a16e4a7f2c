/*
 * Holds one dialog row's title, optional description and selection flag, and passes the row itself
 * to an optional callback whenever the dialog reports a change of selection.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

public class UiOptionItem implements OptionItem {
    private final CharSequence mTitle;
    private final CharSequence mDescription;
    private final OptionCallback mCallback;
    private boolean mIsSelected;

    /**
     * The handlers built in the settings presenters either ignore the item they receive or read
     * its flag, as the SponsorBlock switch and the subtitle background checkbox do.
     */
    public interface OptionCallback {
        void onSelect(OptionItem item);
    }

    /**
     * Private, so every instance comes from one of the from overloads.
     */
    private UiOptionItem(CharSequence title, CharSequence description, OptionCallback callback, boolean isSelected) {
        mTitle = title;
        mDescription = description;
        mCallback = callback;
        mIsSelected = isSelected;
    }

    /**
     * The shorter overloads fill in a null description and an unselected state, so from(title, cb)
     * is the same as from(title, null, cb, false).
     */
    public static OptionItem from(String title, OptionCallback callback) {
        return from(title, null, callback, false);
    }

    public static OptionItem from(String title, OptionCallback callback, boolean isSelected) {
        return from(title, null, callback, isSelected);
    }

    public static OptionItem from(String title, String description, OptionCallback callback) {
        return from(title, description, callback, false);
    }

    public static OptionItem from(String title, String description, OptionCallback callback, boolean isSelected) {
        return new UiOptionItem(title, description, callback, isSelected);
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public CharSequence getDescription() {
        return mDescription;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public void onSelect(boolean isSelected) {
        // The callbacks read isSelected() as the new state.
        mIsSelected = isSelected;
        // A null callback is allowed; the row then only records its new state.
        if (mCallback != null) {
            mCallback.onSelect(this);
        }
    }
}
