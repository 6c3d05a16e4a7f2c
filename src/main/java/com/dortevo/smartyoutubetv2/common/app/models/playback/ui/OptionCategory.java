/*
 * Pairs a dialog section's title with a drawing type and its rows; AppDialogPresenter builds one
 * for each append call, and the dialog view reads all three back through the getters.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

import java.util.List;

/**
 * A titled group of dialog rows. The type tells the views how to draw the rows.
 */
public class OptionCategory {
    /**
     * The type codes run from 0 to 5 and are all distinct. AppDialogPresenter's append helpers
     * choose the radio, checkbox, string, long-text and single-button types, while the switch type
     * is passed to the constructor directly.
     */
    public static final int TYPE_RADIO_LIST = 0;
    public static final int TYPE_CHECKBOX_LIST = 1;
    public static final int TYPE_SWITCH_LIST = 2;
    public static final int TYPE_STRING_LIST = 3;
    public static final int TYPE_SINGLE_BUTTON = 4;
    public static final int TYPE_LONG_TEXT = 5;

    private final String mTitle;
    private final int mType;
    private final List<OptionItem> mOptions;

    public OptionCategory(String title, int type, List<OptionItem> options) {
        mTitle = title;
        mType = type;
        mOptions = options;
    }

    public static OptionCategory radioList(String title, List<OptionItem> options) {
        return new OptionCategory(title, TYPE_RADIO_LIST, options);
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public List<OptionItem> getOptions() {
        return mOptions;
    }
}
