/*
 * Presents movie and series cards in a Leanback row. onCreateViewHolder inflates movie_card and
 * sizes it by converting dp to pixels, and MovieCardViewHolder caches the child views.
 * onBindViewHolder fills title, year, quality, source and episode badges, loads the thumbnail or
 * poster through Glide, and attaches click, long-click and focus listeners. A slug of
 * __clear_history__ marks a placeholder card that gets its own fallback image and hides all
 * metadata. Focus enlarges the card and switches the info area to a white background with dark
 * text, and onUnbindViewHolder cancels the image load and empties the texts so recycled cards
 * start clean.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.util.GlideImageHelper;

/**
 * Presenter for movie/series cards
 */
public class MovieCardPresenter extends Presenter {
    /**
     * This constructor-supplied context, not the parent's, drives inflation, density lookup and
     * every Glide request.
     */
    private final Context mContext;
    /**
     * Card size in dp, not pixels. A zero or negative value in either dimension skips sizing and
     * keeps the layout's own dimensions.
     */
    private final int mCardWidth;
    private final int mCardHeight;
    
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }
    
    public interface OnItemLongClickListener {
        boolean onItemLongClick(Object item);
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public MovieCardPresenter(Context context) {
        // A 156 by 272 dp card becomes 312 by 544 pixels at density 2.0.
        this(context, 156, 272); // Default card size in dp
    }

    public MovieCardPresenter(Context context, int width, int height) {
        mContext = context;
        mCardWidth = width;
        mCardHeight = height;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated against the parent without attaching it, so the root gets layout params suited
        // to the parent type, which the code below can resize.
        View view = inflater.inflate(R.layout.movie_card, parent, false);
        
        // Set card dimensions
        if (mCardWidth > 0 && mCardHeight > 0) {
            // Converting dp to pixels truncates the result; for example, 156 dp at density 1.5
            // gives 234 px. If inflation produced no params, MarginLayoutParams are created
            // instead.
            float density = mContext.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(
                    (int)(mCardWidth * density), 
                    (int)(mCardHeight * density)
                );
            } else {
                params.width = (int)(mCardWidth * density);
                params.height = (int)(mCardHeight * density);
            }
            view.setLayoutParams(params);
        }
        
        return new MovieCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MovieCardViewHolder holder = (MovieCardViewHolder) viewHolder;
        MovieItem movie = (MovieItem) item;
        
        // Set title
        holder.titleText.setText(movie.getName());
        
        // Year text: shown if present; if missing, its space is kept only when quality is shown
        boolean hasYear = movie.getYear() != null && !movie.getYear().isEmpty();
        boolean hasQuality = movie.getQuality() != null && !movie.getQuality().isEmpty();
        
        if (hasYear) {
            holder.yearText.setVisibility(View.VISIBLE);
            holder.yearText.setText(movie.getYear());
        } else {
            if (hasQuality) {
                holder.yearText.setVisibility(View.INVISIBLE); // Hide year, but keep layout
            } else {
                holder.yearText.setVisibility(View.GONE);
            }
        }
        
        // Quality Badge
        if (movie.getQuality() != null && !movie.getQuality().isEmpty()) {
            holder.qualityText.setVisibility(View.VISIBLE);
            holder.qualityText.setText(movie.getQuality());
        } else {
            holder.qualityText.setVisibility(View.GONE);
        }
        
        // Source Badge: clean source name (strip parenthesized parts, trim)
        if (movie.getSource() != null && !movie.getSource().isEmpty() && holder.sourceBadge != null) {
            // The lazy pattern removes each parenthesised group together with the whitespace
            // before it. For example, "Source (HD) (v2)" becomes "Source", while an opening
            // parenthesis with no closing one is left in place.
            String cleanSource = movie.getSource().replaceAll("\\s*\\(.*?\\)", "").trim();
            holder.sourceBadge.setVisibility(View.VISIBLE);
            holder.sourceBadge.setText(cleanSource);
        } else if (holder.sourceBadge != null) {
            holder.sourceBadge.setVisibility(View.GONE);
        }
        
        // Episode Badge: use episodeBadge TextView
        if (movie.getEpisodeCurrent() != null && !movie.getEpisodeCurrent().isEmpty() && holder.episodeBadge != null) {
            holder.episodeBadge.setVisibility(View.VISIBLE);
            holder.episodeBadge.setText(movie.getEpisodeCurrent());
        } else if (holder.episodeBadge != null) {
            holder.episodeBadge.setVisibility(View.GONE);
        }
        
        // Check if this is the "Clear History" placeholder item
        boolean isClearHistory = "__clear_history__".equals(movie.getSlug());
        
        // Both branches reset padding, background and scale type, because a recycled view may have
        // last been bound to the other kind of card.
        if (isClearHistory) {
            // Clear padding so the image fills the view
            holder.imageView.setPadding(0, 0, 0, 0);
            // Set transparent background so the poster color shows through
            holder.imageView.setBackgroundColor(Color.TRANSPARENT);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            String posterUrl = movie.getThumbnailUrl();
            
            if (posterUrl != null && !posterUrl.isEmpty()) {
                // The same drawable serves as the loading placeholder and the error image, so a
                // failed poster still shows the clear-history icon.
                Drawable noImageDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_clear_history_card);
                
                Glide.with(mContext)
                        .load(GlideImageHelper.getGlideUrl(posterUrl))
                        .placeholder(noImageDrawable)
                        .error(noImageDrawable)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.imageView);
            } else {
                // No poster URL — just use the fallback drawable
                holder.imageView.setImageResource(R.drawable.ic_clear_history_card);
            }
            
            // Hide metadata for clear history card since it has no real info
            if (holder.yearText != null) holder.yearText.setVisibility(View.GONE);
            if (holder.qualityText != null) holder.qualityText.setVisibility(View.GONE);
            if (holder.sourceBadge != null) holder.sourceBadge.setVisibility(View.GONE);
            if (holder.episodeBadge != null) holder.episodeBadge.setVisibility(View.GONE);
        } else {
            // Normal movie card - clear padding
            holder.imageView.setPadding(0, 0, 0, 0);
            holder.imageView.setBackgroundColor(Color.TRANSPARENT);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            String imageUrl = movie.getThumbnailUrl();
            
            // Fallback to poster_url if thumb_url doesn't exist
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = movie.getPosterUrl();
            }
            
            // Only thumbnail and poster URLs are tried; when both are null or empty, the
            // placeholder is set directly with no Glide request.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // Same movie placeholder while loading and on error
                Drawable movieDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_movie_placeholder);
                
                Glide.with(mContext)
                    .load(GlideImageHelper.getGlideUrl(imageUrl))
                    .placeholder(movieDrawable)
                    .error(movieDrawable)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView);
            } else {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_movie_placeholder));
            }
        }
        
        // Find the card view
        androidx.cardview.widget.CardView cardView = holder.view.findViewById(R.id.movie_card_wrapper);
        // The view we attach listeners and focus to
        View clickTarget = cardView != null ? cardView : holder.view;
        // Focus, clicks and scaling attach to the CardView when the layout has one, and to the
        // outer root otherwise.
        clickTarget.setFocusable(true);
        clickTarget.setClickable(true);
        
        // Handle click events
        clickTarget.setOnClickListener(v -> {
            android.util.Log.d("MovieCardPresenter", "Card clicked: " + movie.getName());
            // The listener field is read at click time, so a listener set after binding still
            // receives clicks. The original item object is passed, not the cast MovieItem.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(item);
            }
        });
        
        // Handle long click events  
        clickTarget.setOnLongClickListener(v -> {
            // Without a long-click listener it returns false, so the long press is not consumed.
            if (mOnItemLongClickListener != null) {
                return mOnItemLongClickListener.onItemLongClick(item);
            }
            return false;
        });
        
        // Handle focus events
        clickTarget.setOnFocusChangeListener((v, hasFocus) -> {
            // Update marquee state based on focus
            holder.titleText.setSelected(hasFocus);
            
            // Both the root and the target are raised above their siblings, so the 1.08 scale and
            // 12 px translationZ draw over neighbouring cards instead of under them.
            if (hasFocus) {
                // Focused state: dark card background, scale to 1.08
                holder.view.bringToFront();
                v.bringToFront();
                v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(12f).setDuration(150).start();
                if (cardView != null) {
                    // The card background is the same colour in both focus states; only the info
                    // container and the text colours differ.
                    cardView.setCardBackgroundColor(0xFF1A1A2E);
                }
                // White background for info container on focus, dark text
                if (holder.infoContainer != null) {
                    holder.infoContainer.setBackgroundColor(0xFFFFFFFF);
                }
                holder.titleText.setTextColor(Color.BLACK);
                // Only the title and year colours follow focus; the quality, source and episode
                // badges keep the colours from the layout.
                holder.yearText.setTextColor(0xFF333333);
            } else {
                // Unfocused state - use dark background
                
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start();
                if (cardView != null) {
                    cardView.setCardBackgroundColor(0xFF1A1A2E);
                }
                // Keep dark background for info container when unfocused
                if (holder.infoContainer != null) {
                    holder.infoContainer.setBackgroundColor(0xFF161528);
                }
                holder.titleText.setTextColor(Color.WHITE);
                holder.yearText.setTextColor(0xFFAAAAAA);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        MovieCardViewHolder holder = (MovieCardViewHolder) viewHolder;
        // Cancel any pending Glide loads
        Glide.with(mContext).clear(holder.imageView);
        // Texts are emptied so a recycled holder cannot show the previous movie's texts. Badge
        // visibility and the source and episode texts are left for the next bind to set.
        holder.titleText.setText(null);
        holder.yearText.setText(null);
        holder.qualityText.setText(null);
    }

    /**
     * Custom ViewHolder for movie cards
     */
    static class MovieCardViewHolder extends ViewHolder {
        /**
         * Child views are looked up once per created view, so binding does not repeat
         * findViewById.
         */
        final ImageView imageView;
        final TextView titleText;
        final TextView yearText;
        final TextView qualityText;
        /**
         * sourceBadge, episodeBadge and infoContainer can be null when the layout lacks them, and
         * the bind and focus code checks them before use.
         */
        final TextView sourceBadge;
        final TextView episodeBadge;
        final View infoContainer;
        
        MovieCardViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.movie_poster);
            titleText = view.findViewById(R.id.movie_title);
            yearText = view.findViewById(R.id.movie_year);
            qualityText = view.findViewById(R.id.movie_quality_badge);
            sourceBadge = view.findViewById(R.id.movie_source_badge);
            episodeBadge = view.findViewById(R.id.movie_episode_badge);
            infoContainer = view.findViewById(R.id.movie_info_container);
        }
    }
}
