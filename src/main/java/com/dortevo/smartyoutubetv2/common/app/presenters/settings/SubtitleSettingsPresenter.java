/*
 * Builds one dialog with three radio sections and a checkbox. Each row reads its starting state
 * from M3uSourceManager and writes its value back there when picked. The value arrays are matched
 * to their label arrays by index.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The subtitle style (size, colour, background, position), kept with the players' subtitle
 * settings in M3uSourceManager.
 */
public class SubtitleSettingsPresenter extends BasePresenter<Void> {
    /**
     * Size scales are shown as percentages. There is no label array for them because each label is
     * computed from its value.
     */
    private static final float[] SIZES = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private static final String[] COLOR_NAMES = {"Trắng", "Vàng", "Xanh lá", "Xanh lam"};
    /**
     * COLORS[i] is labelled by COLOR_NAMES[i], so both arrays must keep the same length and order.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFFFEB3B, 0xFF4CAF50, 0xFF03A9F4};
    private static final String[] POSITION_NAMES = {"Dưới cùng", "Thấp", "Giữa"};
    /**
     * POSITIONS[i] is paired with POSITION_NAMES[i] in the same way.
     */
    private static final float[] POSITIONS = {0f, 0.25f, 0.5f};
    private static SubtitleSettingsPresenter sInstance;

    private SubtitleSettingsPresenter(Context context) {
        super(context);
    }

    public static SubtitleSettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SubtitleSettingsPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void show() {
        M3uSourceManager prefs = M3uSourceManager.instance(getContext());
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());

        List<OptionItem> sizes = new ArrayList<>();
        for (float size : SIZES) {
            // The label rounds the scale to a percentage: 1.25 gives 125, shown as 125%, and 0.75
            // gives 75%.
            sizes.add(UiOptionItem.from(Math.round(size * 100) + "%",
                    item -> prefs.setSubtitleSizeScale(size), size == prefs.getSubtitleSizeScale()));
        }
        dialog.appendRadioCategory("Cỡ chữ", sizes);

        List<OptionItem> colors = new ArrayList<>();
        for (int i = 0; i < COLORS.length; i++) {
            // Copied to a local so each lambda captures its own colour value, not the loop index.
            int color = COLORS[i];
            colors.add(UiOptionItem.from(COLOR_NAMES[i],
                    item -> prefs.setSubtitleColor(color), color == prefs.getSubtitleColor()));
        }
        dialog.appendRadioCategory("Màu chữ", colors);

        List<OptionItem> positions = new ArrayList<>();
        for (int i = 0; i < POSITIONS.length; i++) {
            float position = POSITIONS[i];
            positions.add(UiOptionItem.from(POSITION_NAMES[i],
                    item -> prefs.setSubtitlePositionFraction(position), position == prefs.getSubtitlePositionFraction()));
        }
        dialog.appendRadioCategory("Vị trí", positions);

        dialog.appendCheckedCategory("Nền", Collections.singletonList(UiOptionItem.from("Nền mờ sau chữ",
                item -> prefs.setSubtitleBackgroundEnabled(item.isSelected()), prefs.isSubtitleBackgroundEnabled())));
        dialog.showDialog("Phụ đề");
    }
}
