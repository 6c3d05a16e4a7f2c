package com.dortevo.smartyoutubetv2.tv.util;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ViewUtil {
    /** Sets the view's layout width and height (pixels or a LayoutParams constant); a null view is skipped. */
    public static void setDimensions(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /** Glide options shared by the image loads: the decoded image is cached on disk. */
    public static RequestOptions glideOptions() {
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
    }
}
