/*
 * Renders Dailymotion video cards for a Leanback row or grid. onCreateViewHolder inflates the
 * card, resolves theme colours into fields and installs a focus listener that swaps the info area
 * background and text colours. onBindViewHolder sizes the card, fills title, author, badge, second
 * title and duration, loads the thumbnail with Glide and wires the click. Card width and height
 * live in shared fields that updateDimensions recomputes on every create and bind, so a changed
 * grid scale reaches cards as they are rebound. Clicks go to the registered OnCardClickListener
 * when one is set, and otherwise open playback directly.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.browse.video.GridFragmentHelper;
import com.dortevo.smartyoutubetv2.tv.util.ViewUtil;

public class DailymotionCardPresenter extends Presenter {
    private static final String TAG = DailymotionCardPresenter.class.getSimpleName();
    
    /**
     * Card width and height in pixels, shared by every holder this presenter binds.
     * updateDimensions overwrites them before each create and bind, so they follow the latest grid
     * scale.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Resolved from the current theme in onCreateViewHolder. The focus lambda reads these fields
     * each time focus changes rather than capturing copies, so every card uses the most recently
     * resolved values.
     */
    private int mDefaultBackgroundColor;
    private int mSelectedBackgroundColor;
    private int mDefaultTextColor;
    private int mSelectedTextColor;
    /**
     * Optional. When it is null, a click opens playback only for videos that have a videoUrl.
     */
    private OnCardClickListener mCardClickListener;
    
    public interface OnCardClickListener {
        void onCardClick(Video video);
    }
    
    public void setOnCardClickListener(OnCardClickListener listener) {
        mCardClickListener = listener;
    }
    
    /**
     * Shared by all thumbnail loads and only logs failures. Returning false from both callbacks
     * lets Glide still apply the error or fallback drawable and display loaded images normally.
     */
    private final RequestListener<Drawable> mErrorListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            Log.e(TAG, "Glide load failed: " + e);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        
        mDefaultBackgroundColor = ContextCompat.getColor(context, Helpers.getThemeAttr(context, R.attr.cardDefaultBackground));
        mSelectedBackgroundColor = ContextCompat.getColor(context, Helpers.getThemeAttr(context, R.attr.cardSelectedBackground));
        mDefaultTextColor = ContextCompat.getColor(context, R.color.card_default_text);
        mSelectedTextColor = ContextCompat.getColor(context, R.color.card_selected_text_grey);

        updateDimensions(context);

        // Inflated without a parent, so layout params from the XML root are not applied here;
        // onBindViewHolder sets the sizes explicitly.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dailymotion_card, null);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        
        // Info area below the image
        View infoWrapper = rootView.findViewById(R.id.dm_info_wrapper);
        // Set initial background
        infoWrapper.setBackgroundColor(mDefaultBackgroundColor);

            // Attached once per created view, so it stays in place across rebinds and looks the
            // text views up on each focus change instead of holding bound data. When focus is
            // lost, the title returns to mDefaultTextColor, while the owner and meta lines use
            // fixed partially transparent whites.
            rootView.setOnFocusChangeListener((v, hasFocus) -> {
                // Update info wrapper background - this is the main visual indicator
                infoWrapper.setBackgroundColor(hasFocus ? mSelectedBackgroundColor : mDefaultBackgroundColor);
                
                // Get text views for color updates
                TextView titleView = rootView.findViewById(R.id.dm_title);
                TextView ownerView = rootView.findViewById(R.id.dm_owner);
                TextView viewsView = rootView.findViewById(R.id.dm_views);
                TextView dateView = rootView.findViewById(R.id.dm_date);
                int titleColor = hasFocus ? mSelectedTextColor : mDefaultTextColor;
                int ownerColor = hasFocus ? mSelectedTextColor : 0x88FFFFFF;
                int metaColor = hasFocus ? mSelectedTextColor : Color.WHITE & 0x66FFFFFF; // 40% white
                
                // Update text colors and selection state
                if (titleView != null) {
                    titleView.setTextColor(titleColor);
                    titleView.setSelected(hasFocus); // Enable marquee when selected
                }
                if (ownerView != null) ownerView.setTextColor(ownerColor);
                if (viewsView != null) viewsView.setTextColor(metaColor);
                if (dateView != null) dateView.setTextColor(metaColor);
            });

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        Context context = viewHolder.view.getContext();
        Video video = (Video) item;
        
        // Update dimensions based on scale
        updateDimensions(context);

        // Set card size
        ViewUtil.setDimensions(viewHolder.view, mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // The root and the inner wrapper get the same width and take their height from the parent;
        // only the thumbnail frame receives the computed height.
        ViewUtil.setDimensions(viewHolder.view.findViewById(R.id.dm_card_wrapper), mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        
        // Set the fixed-height frame for the image background
        View thumbnailFrame = viewHolder.view.findViewById(R.id.dm_thumbnail_frame);
        if (thumbnailFrame != null) {
            ViewUtil.setDimensions(thumbnailFrame, mWidth, mHeight);
        }

        // Set texts
        TextView titleView = viewHolder.view.findViewById(R.id.dm_title);
        titleView.setText(video.title);
        
        TextView ownerView = viewHolder.view.findViewById(R.id.dm_owner);
        // Each optional text is set to GONE when absent, because holders are recycled and would
        // otherwise keep a previous video's text.
        if (video.author != null) {
            ownerView.setText(video.author);
            ownerView.setVisibility(View.VISIBLE);
        } else {
            ownerView.setVisibility(View.GONE);
        }

        TextView viewsView = viewHolder.view.findViewById(R.id.dm_views);
        if (video.badge != null) {
            viewsView.setText(video.badge);
            viewsView.setVisibility(View.VISIBLE);
        } else {
            viewsView.setVisibility(View.GONE);
        }

        TextView dateView = viewHolder.view.findViewById(R.id.dm_date);
        if (video.secondTitle != null) {
            // secondTitle goes through toString, so it is not required to be a String.
            dateView.setText(video.secondTitle.toString());
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        
        TextView durationView = viewHolder.view.findViewById(R.id.dm_duration);
        // Zero or negative durations hide the label. Milliseconds are truncated to whole seconds;
        // for example, 65999 ms becomes 65 s and displays as 1:05.
        if (video.getDurationMs() > 0) {
            durationView.setText(formatDuration(video.getDurationMs() / 1000));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }

        // Load thumbnail
        ImageView thumbnailView = viewHolder.view.findViewById(R.id.dm_thumbnail);
        thumbnailView.setVisibility(View.VISIBLE);
        
        // A null URL skips loading. clear cancels any request still pending from an earlier bind
        // of this recycled view, so it cannot overwrite the logo set next.
        if (video.cardImageUrl != null) {
            Glide.with(context)
                    .load(video.cardImageUrl)
                    .centerCrop()
                    .error(R.mipmap.app_logo)
                    .fallback(R.mipmap.app_logo)
                    .listener(mErrorListener)
                    .into(thumbnailView);
        } else {
            Glide.with(context).clear(thumbnailView);
            thumbnailView.setImageResource(R.mipmap.app_logo);
        }
        
        // Click listener
        viewHolder.view.setOnClickListener(v -> {
            if (mCardClickListener != null) {
                mCardClickListener.onCardClick(video);
            } else if (video.videoUrl != null) {
                PlaybackPresenter.instance(context).openVideo(video);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ImageView thumbnailView = viewHolder.view.findViewById(R.id.dm_thumbnail);
        // Drops the thumbnail drawable when the card is unbound, so the recycled view stops
        // holding the old image.
        thumbnailView.setImageDrawable(null);
    }

    private void updateDimensions(Context context) {
        Pair<Integer, Integer> cardDimensPx = getCardDimensPx(context);
        mWidth = cardDimensPx.first;
        mHeight = cardDimensPx.second;
    }
    
    /**
     * Overridable size hook that scales the card_width and card_height dimensions by the video
     * grid scale from MainUIData; its result becomes mWidth and mHeight.
     */
    protected Pair<Integer, Integer> getCardDimensPx(Context context) {
        return GridFragmentHelper.getCardDimensPx(context, R.dimen.card_width, R.dimen.card_height, MainUIData.instance(context).getVideoGridScale());
    }
    
    /**
     * Uses h:mm:ss from one hour up and m:ss below that, with the leading field unpadded. For
     * example, 3725 gives 1:02:05, 65 gives 1:05 and 59 gives 0:59.
     */
    private String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }
}
