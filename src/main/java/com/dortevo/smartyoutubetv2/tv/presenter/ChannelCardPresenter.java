/*
 * Leanback presenter for IPTV channel cards. Each card is an ImageCardView sized in dp, scaled up
 * on focus, and tagged with its Video in onBindViewHolder. The click, long-press and key listeners
 * attached in onCreateViewHolder read that tag, so they act on whatever channel the recycled card
 * holds at the time. The listener fields are read only when events fire, so the setters still work
 * after cards exist.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;

/**
 * Card of an IPTV channel: logo and name. OK plays the channel with the browse screen's channel list
 * as the playlist, a long press hands the channel to the long-press listener, and RIGHT on the last
 * card of a row (where it would go nowhere) to the D-pad-right listener.
 */
public class ChannelCardPresenter extends Presenter {
    /**
     * 16:9 image size in dp, converted with the display density; for example, density 2.0 gives
     * 320 by 180 px.
     */
    private static final int CARD_WIDTH_DP = 160;
    private static final int CARD_HEIGHT_DP = 90;

    private OnDpadRightListener mOnDpadRight;
    private OnItemViewLongPressedListener mOnLongPressed;

    public interface OnDpadRightListener {
        void onDpadRight(Video video);
    }

    public interface OnItemViewLongPressedListener {
        void onItemViewLongPressed(Presenter.ViewHolder holder, Object item);
    }

    public void setOnDpadRight(OnDpadRightListener listener) {
        mOnDpadRight = listener;
    }

    public void setOnItemViewLongPressedListener(OnItemViewLongPressedListener listener) {
        mOnLongPressed = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The card's own leanback styles, whatever the host screen's theme.
        ImageCardView card = new ImageCardView(new ContextThemeWrapper(parent.getContext(), R.style.Theme_Leanback));
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        float density = parent.getResources().getDisplayMetrics().density;
        card.setMainImageDimensions((int) (CARD_WIDTH_DP * density), (int) (CARD_HEIGHT_DP * density));
        card.setOnFocusChangeListener((v, hasFocus) -> {
            // Scales to 1.1 on gaining focus and back to 1.0 on losing it, over 120 ms.
            float scale = hasFocus ? 1.1f : 1.0f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        });
        ViewHolder holder = new ViewHolder(card);
        Context host = parent.getContext();
        card.setOnClickListener(v -> {
            // The playlist is set before start, so the player gets the browse screen's whole
            // channel list along with the chosen channel.
            IptvPlayerActivity.setPlaylist(IptvBrowseFragment.sChannelList);
            IptvPlayerActivity.start(host, (Video) v.getTag());
        });
        card.setOnLongClickListener(v -> {
            // Returning false without a listener lets the normal long-click handling go on.
            if (mOnLongPressed == null) return false;
            mOnLongPressed.onItemViewLongPressed(holder, v.getTag());
            return true;
        });
        card.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down of RIGHT is handled, and only inside a RecyclerView row with a
            // listener set. Anything else returns false and goes on to normal focus handling.
            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || event.getAction() != KeyEvent.ACTION_DOWN
                    || mOnDpadRight == null || !(v.getParent() instanceof RecyclerView)) {
                return false;
            }
            RecyclerView row = (RecyclerView) v.getParent();
            // Only the last card takes RIGHT; for example, in a row of 8 items that is position 7.
            // Other cards return false, so focus moves to the next card.
            if (row.getAdapter() == null || row.getChildAdapterPosition(v) != row.getAdapter().getItemCount() - 1) {
                return false;
            }
            mOnDpadRight.onDpadRight((Video) v.getTag());
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        Video video = (Video) item;
        ImageCardView card = (ImageCardView) holder.view;
        card.setTag(video);
        card.setTitleText(video.title);
        card.setContentText(video.channelGroup);
        // The logo URL wins, and cardImageUrl is used only when it is null.
        String logo = video.logoUrl != null ? video.logoUrl : video.cardImageUrl;
        // The placeholder shows while loading and again if the load fails.
        Glide.with(card.getContext()).load(logo)
                .placeholder(R.drawable.iptv_channel_placeholder)
                .error(R.drawable.iptv_channel_placeholder)
                .into(card.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        ImageCardView card = (ImageCardView) holder.view;
        // Clearing the tag keeps a recycled card from acting on its old channel before it is
        // rebound.
        card.setTag(null);
        card.setMainImage(null);
    }
}
