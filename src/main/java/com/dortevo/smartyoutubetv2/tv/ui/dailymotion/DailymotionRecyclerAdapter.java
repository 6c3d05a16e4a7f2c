/*
 * Shows a scrolling list of Dailymotion video cards and reports which one is clicked. The list is
 * either replaced whole through setVideos or extended through addAll, and both are followed by the
 * matching RecyclerView notification. Each card shows the title, the owner, a compact view count
 * and the upload date, and the view count and date are hidden when absent. The card image falls
 * back from the video thumbnail to the owner avatar and then to the Dailymotion logo.
 */
package com.dortevo.smartyoutubetv2.tv.ui.dailymotion;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionModels;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DailymotionRecyclerAdapter extends RecyclerView.Adapter<DailymotionRecyclerAdapter.ViewHolder> {
    private List<DailymotionModels.Video> mVideos = new ArrayList<>();
    private final OnItemClickListener mClickListener;

    public interface OnItemClickListener {
        void onItemClick(DailymotionModels.Video video);
    }

    public DailymotionRecyclerAdapter(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setVideos(List<DailymotionModels.Video> videos) {
        // The list is copied so that later addAll calls append to the adapter's own list and not
        // to the caller's, and then every visible row is rebound.
        mVideos = new ArrayList<>(videos);
        notifyDataSetChanged();
    }

    public void addAll(List<DailymotionModels.Video> videos) {
        // The size is taken before appending so the inserted range is exact, for example 20
        // existing plus 10 new notifies positions 20 through 29.
        int start = mVideos.size();
        mVideos.addAll(videos);
        notifyItemRangeInserted(start, videos.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dailymotion_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DailymotionModels.Video video = mVideos.get(position);
        holder.bind(video);
        // The listener is set again on every bind and captures the video bound at that time, so a
        // recycled row reports its current item, and a null listener makes clicks do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) mClickListener.onItemClick(video);
        });
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView owner;
        TextView views;
        TextView date;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.dm_thumbnail);
            title = view.findViewById(R.id.dm_title);
            owner = view.findViewById(R.id.dm_owner);
            views = view.findViewById(R.id.dm_views);
            date = view.findViewById(R.id.dm_date);
        }

        void bind(DailymotionModels.Video video) {
            title.setText(video.title);
            owner.setText(video.ownerName);

            // A count of zero or less hides the view count and does not show "0 views".
            if (video.viewsTotal > 0) {
                views.setText(formatViews(video.viewsTotal));
                views.setVisibility(View.VISIBLE);
            } else {
                views.setVisibility(View.GONE);
            }

            if (video.uploadDate != null) {
                date.setText(video.uploadDate);
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            // The 360 thumbnail is preferred, and the generic thumbnail is used only when it is
            // null.
            String imageUrl = video.thumbnail360Url != null ? video.thumbnail360Url : video.thumbnailUrl;

            // Used when the thumbnail fails to load: owner avatar if present, otherwise the logo
            RequestBuilder<Drawable> fallbackBuilder;
            if (video.ownerAvatarUrl != null && !video.ownerAvatarUrl.isEmpty()) {
                fallbackBuilder = Glide.with(itemView.getContext())
                        .load(video.ownerAvatarUrl)
                        .fitCenter()
                        .error(R.drawable.ic_dailymotion_logo);
            } else {
                fallbackBuilder = Glide.with(itemView.getContext())
                        .load(R.drawable.ic_dailymotion_logo)
                        .fitCenter();
            }

            // If the thumbnail load fails, Glide runs fallbackBuilder, so the chain goes
            // thumbnail, then avatar, then logo.
            if (imageUrl != null) {
                Glide.with(itemView.getContext())
                        .load(imageUrl)
                        .fitCenter()
                        .error(fallbackBuilder)
                        .fallback(R.drawable.ic_dailymotion_logo)
                        .into(thumbnail);
            } else if (video.ownerAvatarUrl != null && !video.ownerAvatarUrl.isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(video.ownerAvatarUrl)
                        .fitCenter()
                        .error(R.drawable.ic_dailymotion_logo)
                        .into(thumbnail);
            } else {
                // Clearing cancels any request left from an earlier bind of this recycled view,
                // which could otherwise finish later and overwrite the logo.
                Glide.with(itemView.getContext()).clear(thumbnail);
                thumbnail.setImageResource(R.drawable.ic_dailymotion_logo);
            }
        }

        private static String formatViews(long views) {
            // Locale.US keeps a dot as the decimal separator, for example 1,234,567 gives "1.2M
            // views", 1,500 gives "1.5K views" and 999 gives "999 views".
            if (views >= 1_000_000) return String.format(Locale.US, "%.1fM views", views / 1_000_000.0);
            if (views >= 1_000) return String.format(Locale.US, "%.1fK views", views / 1_000.0);
            return views + " views";
        }
    }
}
