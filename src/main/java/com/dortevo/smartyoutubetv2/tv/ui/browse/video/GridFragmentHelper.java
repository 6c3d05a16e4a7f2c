package com.dortevo.smartyoutubetv2.tv.ui.browse.video;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

/**
 * Card sizes and column counts of the TV grids, scaled by the user's grid scale.
 */
public class GridFragmentHelper {
    /** Space around each card, in dp. */
    private static final int CARD_SPACING_DP = 16;

    /** How many cards of the given width, times the scale, fit across the screen (at least one). */
    public static int getMaxColsNum(Context context, int cardWidthResId, float scale) {
        Resources res = context.getResources();
        float cardWidth = res.getDimensionPixelSize(cardWidthResId) * scale
                + CARD_SPACING_DP * res.getDisplayMetrics().density;
        return Math.max(1, (int) (res.getDisplayMetrics().widthPixels / cardWidth));
    }

    /** Card width and height in pixels, times the scale. */
    public static Pair<Integer, Integer> getCardDimensPx(Context context, int cardWidthResId, int cardHeightResId, float scale) {
        Resources res = context.getResources();
        return new Pair<>((int) (res.getDimensionPixelSize(cardWidthResId) * scale),
                (int) (res.getDimensionPixelSize(cardHeightResId) * scale));
    }
}
