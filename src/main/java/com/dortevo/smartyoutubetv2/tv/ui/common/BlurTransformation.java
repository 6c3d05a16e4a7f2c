/*
 * Glide transformation that blurs cheaply: it shrinks the bitmap by a scale factor and then
 * stretches it back to its original size with filtering. equals, hashCode and updateDiskCacheKey
 * all include the factor, so Glide's memory and disk caches keep results for different factors
 * apart.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * A Glide bitmap transformation that applies a cheap blur by scaling down and back up.
 * Cache key includes scale factor so different blur intensities don't share cache.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.dortevo.smartyoutubetv2.tv.ui.common.BlurTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final int mScaleFactor;

    public BlurTransformation() {
        this(8);
    }

    public BlurTransformation(int scaleFactor) {
        // The factor is clamped to at least 2, because a factor of 1 would produce no blur. Inputs
        // of 0, 1 or negative values all become 2.
        mScaleFactor = Math.max(2, scaleFactor);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        // A 1920x1080 source with factor 8 shrinks to 240x135. The floor of 1 keeps very small
        // bitmaps from reaching zero size.
        int scaledW = Math.max(w / mScaleFactor, 1);
        int scaledH = Math.max(h / mScaleFactor, 1);

        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, scaledW, scaledH, true);
        // Scales back to the source dimensions, not outWidth/outHeight. Filtering spreads each
        // small pixel across a block, which gives the blur.
        Bitmap result = Bitmap.createScaledBitmap(scaled, w, h, true);

        // createScaledBitmap can hand back its input when the size is unchanged. Only a separate
        // intermediate bitmap is recycled.
        if (scaled != result) {
            scaled.recycle();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).mScaleFactor == mScaleFactor;
    }

    @Override
    public int hashCode() {
        return -1008854030 + mScaleFactor;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The factor is added to the key as a single byte.
        messageDigest.update((byte) mScaleFactor);
    }
}
