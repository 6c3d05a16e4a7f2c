/*
 * Finds local video and audio files from two sources, the MediaStore index and a recursive walk of
 * storage folders, merges them without duplicates and shows a filtered subset as cards in a
 * Leanback vertical grid. onViewCreated builds the grid, wires D-pad focus moves between the
 * search box, filter button, repeat button and grid, registers a MediaStore observer and starts
 * scanVideosEnhanced on a background thread. The scan result is posted to the main thread into
 * mCachedVideos, and performInlineFilter then updateVideoList rebuild both the adapter of
 * IndexedLocalVideo cards and a parallel list of Video entries for the player. The card presenter
 * loads durations and thumbnails with Glide or on a three-thread executor, and checks a view tag
 * before updating so a recycled card is not overwritten. That executor is created in onCreate,
 * recreated in onViewCreated if it was shut down, and shut down in onDestroyView.
 */
package com.dortevo.smartyoutubetv2.tv.ui.local;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.LocalVideosPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CustomVerticalGridPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.browse.video.GridFragmentHelper;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;
import com.dortevo.smartyoutubetv2.tv.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state: mCachedVideos holds the full merged scan result, mRowsAdapter holds only the items
 * that pass the current type filter and search text, and mIsScanning lets only one scan run at a
 * time.
 */
public class LocalVideosBrowseFragment extends Fragment {
    private static final String TAG = LocalVideosBrowseFragment.class.getSimpleName();
    
    // Filter modes: 0 = ALL, 1 = VIDEO ONLY, 2 = AUDIO ONLY
    public static final int FILTER_ALL = 0;
    /**
     * These values are also the row positions in showFilterDialog's choice list (0 all, 1 video, 2
     * audio), because the chosen index is stored directly into mCurrentFilterMode.
     */
    public static final int FILTER_VIDEO = 1;
    public static final int FILTER_AUDIO = 2;

    // Kích thước tối thiểu cho file audio (loại bỏ âm thanh báo thức, thông báo hệ thống)
    private static final long MIN_AUDIO_FILE_SIZE = 30L * 1024L; // 30 KB
    // Kích thước tối thiểu cho file video (loại bỏ các file thumbnail, video rác quá nhỏ)
    private static final long MIN_VIDEO_FILE_SIZE = 100L * 1024L; // 100 KB

    /**
     * isVideoFile matches these as suffixes of the lower-cased name, so each entry carries its
     * leading dot; for example "Clip.MKV" becomes "clip.mkv" and matches ".mkv".
     */
    private static final String[] VIDEO_EXTENSIONS = {
        ".mp4", ".mkv", ".webm", ".avi", ".mov", ".flv", ".wmv", 
        ".3gp", ".ts", ".m4v", ".mpg", ".mpeg", ".ogv", ".divx"
    };

    /**
     * No suffix appears in both lists; scanDirectoryRecursive tests the video list first, so a
     * name matching either one gets a single media type.
     */
    private static final String[] AUDIO_EXTENSIONS = {
        ".mp3", ".flac", ".m4a", ".aac", ".ogg", ".opus", ".wav", 
        ".wma", ".alac", ".ape", ".amr", ".aiff", ".mid", ".midi"
    };

    /**
     * Paths relative to the primary external storage directory; getStorageRoots keeps only those
     * that exist as directories. Several overlap (DCIM/Camera lies inside DCIM, Movies/Shows
     * inside Movies), so one file can be reached from more than one root, and the processedPaths
     * set in scanFileSystemDeep keeps each absolute path once.
     */
    private static final String[] SCAN_DIRECTORIES = {
        // Video directories
        "Movies", "Download", "DCIM/Camera", "DCIM", "Videos",
        // Audio directories
        "Music", "Podcasts", "Audio", "Audiobooks", "Recordings",
        // WhatsApp
        "WhatsApp/Media/WhatsApp Video", "WhatsApp/Media/WhatsApp Audio",
        // Telegram
        "Telegram/Telegram Video", "Telegram/Telegram Audio",
        // Generic media/package folders (deep media scanning)
        "Pictures", "Android/media",
        // Common user folders
        "ScreenRecorder", "Film", "Video", "Camera", "ScreenRecordings", 
        "Captures", "Downloads/Video", "Downloads/Music",
        "Movies/Shows", "Movies/Films"
    };

    // ── Data model ────────────────────────────────────────────────────────────

    public static class LocalVideoItem {
        /** Loại media: TYPE_VIDEO hoặc TYPE_AUDIO */
        public static final int TYPE_VIDEO = 1;
        /**
         * Used as the value of mediaType; isAudio compares against this constant, and everything
         * that is not audio is treated as video.
         */
        public static final int TYPE_AUDIO = 2;

        /**
         * Each scanner sets this explicitly: the video MediaStore query sets video, the audio
         * query sets audio, and the folder walk picks by file extension.
         */
        public int mediaType = TYPE_VIDEO;  // Mặc định là video
        public String title;
        public String path;
        /**
         * Filled from executor threads once a cover or frame has been written by
         * saveThumbnailToCache, and read on the main thread when a card is bound or a playlist is
         * built, so a playlist built earlier keeps the previous value, which can be null.
         */
        public String thumbnailPath; // Cached thumbnail path
        public String folderName;
        public String mimeType;
        public long size;
        /**
         * The folder walk divides File.lastModified milliseconds by 1000 so both sources use the
         * same unit and the newest-first sort compares like with like.
         */
        public long dateModified;  // Epoch seconds
        /**
         * Zero means unknown; binding a card with zero starts a background lookup that writes the
         * real value back into this field.
         */
        public long durationMs;    // Duration in milliseconds

        // Audio-specific fields
        public String artist;      // Nghệ sĩ/ca sĩ
        public String album;       // Tên album
        /**
         * Only a value above zero produces an albumArtUri in queryMediaStoreEnhanced; items found
         * by the folder walk leave it at zero.
         */
        public long albumId;       // ID album (để load album art)
        /**
         * Set only by the audio MediaStore query; loadAudioThumbnail tries it after a cached
         * cover, and the player entry falls back to it when thumbnailPath is null.
         */
        public String albumArtUri; // URI của album art nếu có

        /**
         * Anything whose mediaType is not TYPE_AUDIO, including an unset value, counts as video
         * here and in every branch that calls this.
         */
        public boolean isAudio() {
            return mediaType == TYPE_AUDIO;
        }

        /**
         * Binary units: 1,572,864 bytes is 1.5 MiB and prints "1.5 MB"; 2,147,483,648 bytes is
         * 2048 MiB, which reaches the 1024 threshold and prints "2.00 GB".
         */
        public String getFormattedSize() {
            double mb = (double) size / (1024 * 1024);
            // Values of 1024 MB and above switch to gigabytes with two decimals; smaller values
            // keep one decimal in megabytes.
            if (mb >= 1024) {
                return String.format(Locale.getDefault(), "%.2f GB", mb / 1024);
            }
            return String.format(Locale.getDefault(), "%.1f MB", mb);
        }

        /**
         * Trả về sub-title phù hợp cho audio: Artist • Album
         * Hoặc video: Thư mục • Kích thước
         */
        public String getFormattedSubtitle() {
            // Holds the formatted file size, used as the second part whenever artist or album is
            // missing.
            String typeStr = getFormattedSize();

            if (isAudio()) {
                // A null, empty or "<unknown>" artist or album counts as absent, in any letter
                // case. With artist "Adele" and album "<unknown>" the result is "Adele • "
                // followed by the size.
                boolean hasArtist = artist != null && !artist.isEmpty() && !artist.equalsIgnoreCase("<unknown>");
                boolean hasAlbum = album != null && !album.isEmpty() && !album.equalsIgnoreCase("<unknown>");
                if (hasArtist) {
                    if (hasAlbum) {
                        return artist + " • " + album;
                    }
                    return artist + " • " + typeStr;
                }
                if (hasAlbum) {
                    return album + " • " + typeStr;
                }
                // Neither tag is usable, so a generic label is paired with the size.
                return "Nhạc • " + typeStr;
            } else {
                String sub;
                // Video items show their folder name, or the word "Video" when there is none,
                // before the size.
                if (folderName != null && !folderName.isEmpty()) {
                    sub = folderName;
                } else {
                    sub = "Video";
                }
                return sub + " • " + typeStr;
            }
        }

        /**
         * Trả về file extension (ví dụ: "MP3", "MP4") dựa từ path hoặc từ title
         */
        public String getFileExtension() {
            // The path is preferred over the title. For "/music/Song.flac" the last dot gives
            // "FLAC".
            String p = (path != null) ? path : title;
            if (p != null && p.contains(".")) {
                int dotIndex = p.lastIndexOf('.');
                // A name ending in a dot, such as "clip.", leaves nothing after it and falls
                // through to the type word.
                if (dotIndex >= 0 && dotIndex < p.length() - 1) {
                    return p.substring(dotIndex + 1).toUpperCase(Locale.ROOT);
                }
            }
            // Reached when there is no dot, no usable suffix, or neither path nor title is set.
            return isAudio() ? "AUDIO" : "VIDEO";
        }

        /**
         * Trả về thời lượng dưới dạng MM:SS hoặc HH:MM:SS
         */
        public String getFormattedDuration() {
            // Zero or negative durations show as "00:00" until a background lookup fills
            // durationMs.
            if (durationMs <= 0) return "00:00";
            // Example: 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds and
            // prints "1:02:05"; 65,000 ms prints "01:05".
            long totalSeconds = durationMs / 1000;
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;

            // Hours are shown only when non-zero and are not zero-padded, while minutes and
            // seconds always take two digits.
            if (hours > 0) {
                return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            }
        }
    }

    // ── Wrapper để giữ index khi adapter trượt/lọc ──────────────────────────

    public static class IndexedLocalVideo {
        /**
         * Shared with mCachedVideos, not copied, so later writes to its fields by background tasks
         * show up on the next bind.
         */
        public final LocalVideoItem item;
        /**
         * Position within the filtered list given to updateVideoList, which equals the id and list
         * position of the matching entry in the presenter's playlist, so a click can tell the
         * player which entry to start from.
         */
        public final int index;

        /**
         * Built only in updateVideoList, one per filtered item, in list order.
         */
        public IndexedLocalVideo(LocalVideoItem item, int index) {
            this.item = item;
            this.index = index;
        }
    }

    // ── Custom Presenter hiển thị thẻ + thumbnail ──────────────────────

    public static class LocalVideoCardPresenter extends Presenter {
        private final Context mContext;
        /**
         * The fragment's executor with three worker threads; duration lookups, cover extraction,
         * frame grabs and cache writes all queue here.
         */
        private final ExecutorService mThumbnailExecutor;
        /**
         * Built in the fragment's onCreate: asks Glide for the frame at 1,000,000 microseconds
         * (one second), center-cropped, caching the transformed result on disk, with the app logo
         * on error.
         */
        private final RequestOptions mVideoThumbOptions;
        /**
         * Replaced through setPlaylist each time a non-empty list is shown, and passed to
         * IptvPlayerActivity on every click; it stays null until the first non-empty list.
         */
        private List<Video> mPlaylist;

        /**
         * Resolved once from theme attributes in the constructor; cards created later reuse these
         * values.
         */
        private final int mDefaultBackgroundColor;
        private final int mSelectedBackgroundColor;
        private final int mDefaultTextColor;
        private final int mSelectedTextColor;

        /**
         * Card size in pixels, recomputed from the grid scale setting on every bind.
         */
        private int mWidth;
        private int mHeight;

        /**
         * The playlist may be null at construction; updateVideoList sets it before any card is
         * added.
         */
        public LocalVideoCardPresenter(Context context, List<Video> playlist, ExecutorService executor, RequestOptions options) {
            mContext = context;
            mPlaylist = playlist;
            mThumbnailExecutor = executor;
            mVideoThumbOptions = options;

            // Helpers.getThemeAttr returns a color resource id looked up from the current theme,
            // which ContextCompat then resolves to a color.
            mDefaultBackgroundColor = ContextCompat.getColor(context,
                    Helpers.getThemeAttr(context, R.attr.cardDefaultBackground));
            mSelectedBackgroundColor = ContextCompat.getColor(context,
                    Helpers.getThemeAttr(context, R.attr.cardSelectedBackground));

            // Text colors come from fixed color resources rather than the theme.
            mDefaultTextColor = ContextCompat.getColor(context, R.color.card_default_text);
            mSelectedTextColor = ContextCompat.getColor(context, R.color.card_selected_text_grey);
        }

        /**
         * Reads the grid scale each time, so a changed scale applies to cards bound after the
         * change without recreating the presenter.
         */
        private void updateDimensions(Context context) {
            float gridScale = MainUIData.instance(context).getVideoGridScale();
            // The helper scales the base card width and height by gridScale and returns the pair
            // as first width, second height.
            Pair<Integer, Integer> cardDim = GridFragmentHelper.getCardDimensPx(context, R.dimen.card_width, R.dimen.card_height, gridScale);
            mWidth = cardDim.first;
            mHeight = cardDim.second;
        }

        /**
         * Must be called before the matching cards are added, because the click handler reads
         * whichever playlist is current when a card is clicked.
         */
        public void setPlaylist(List<Video> playlist) {
            mPlaylist = playlist;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated against the parent without attaching; the grid attaches it.
            View cardView = inflater.inflate(R.layout.local_video_card, parent, false);

            // Khởi tạo màu viền nền mặc định bên dưới thẻ video
            View infoWrapper = cardView.findViewById(R.id.local_video_info_wrapper);
            // The layout may lack this view, so every use of it is null-checked, including inside
            // the focus listener below.
            if (infoWrapper != null) {
                infoWrapper.setBackgroundColor(mDefaultBackgroundColor);
            }

            // Thẻ được focus đổi màu nền và màu chữ
            cardView.setOnFocusChangeListener((v, hasFocus) -> {
                // The listener captures infoWrapper from this specific card, so each recycled view
                // keeps recoloring its own info area.
                int bgColor = hasFocus ? mSelectedBackgroundColor : mDefaultBackgroundColor;
                if (infoWrapper != null) {
                    infoWrapper.setBackgroundColor(bgColor);
                }

                // Đổi màu chữ của tiêu đề cũng theo trạng thái như thẻ gốc
                TextView titleView = v.findViewById(R.id.local_video_title);
                // Subtitles keep their color and only follow the selected state.
                TextView subtitleView = v.findViewById(R.id.local_video_subtitle);
                int textColor = hasFocus ? mSelectedTextColor : mDefaultTextColor;

                if (titleView != null) {
                    titleView.setTextColor(textColor);
                    // Selection follows focus along with the title color.
                    titleView.setSelected(hasFocus);
                }
                if (subtitleView != null) {
                    subtitleView.setSelected(hasFocus);
                }
            });

            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // The adapter only ever holds IndexedLocalVideo objects, added by updateVideoList.
            IndexedLocalVideo wrapper = (IndexedLocalVideo) item;
            LocalVideoItem localVideo = wrapper.item;

            // Called on every bind so each card picks up the current grid scale.
            updateDimensions(mContext);

            // Apply responsive card dimensions
            ViewUtil.setDimensions(viewHolder.view, mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // The inner wrapper gets the same width as the card root, with the height left to fill
            // the parent.
            View wrapperView = viewHolder.view.findViewById(R.id.local_video_card_wrapper);
            ViewUtil.setDimensions(wrapperView, mWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            // Resize thumbnail frame to card dimensions
            View thumbnailFrame = viewHolder.view.findViewById(R.id.local_thumbnail_frame);
            // Only the thumbnail frame takes the computed card height.
            if (thumbnailFrame != null) {
                ViewUtil.setDimensions(thumbnailFrame, mWidth, mHeight);
            }

            ImageView thumbnailView = viewHolder.view.findViewById(R.id.local_video_thumbnail);
            // Tagging the view with its current item lets every background callback check that
            // this view still shows the same item before writing to it; a recycled view carries a
            // different item, so the stale result is dropped.
            thumbnailView.setTag(R.id.local_video_thumbnail, localVideo);
            ImageView mediaTypeIcon = viewHolder.view.findViewById(R.id.local_media_type_icon);
            TextView extensionBadge = viewHolder.view.findViewById(R.id.local_media_extension_badge);
            TextView titleView = viewHolder.view.findViewById(R.id.local_video_title);
            TextView subtitleView = viewHolder.view.findViewById(R.id.local_video_subtitle);
            TextView durationView = viewHolder.view.findViewById(R.id.local_video_duration);

            // Gán text
            titleView.setText(localVideo.title);
            // Shows "00:00" for an unknown duration until the lookup below finishes.
            durationView.setText(localVideo.getFormattedDuration());

            // Nạp thời lượng tự động nếu MediaStore bị khuyết (chạy ngầm để không delay frame rate)
            if (localVideo.durationMs <= 0 && localVideo.path != null) {
                // The retriever opens the file, so this runs on the executor. The parsed value is
                // written into the shared item, so later binds of the same item skip the lookup.
                mThumbnailExecutor.submit(() -> {
                    android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(localVideo.path);
                        String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A null duration leaves the item untouched; a non-numeric one throws from
                        // parseLong and is swallowed by the catch below.
                        if (durStr != null) {
                            localVideo.durationMs = Long.parseLong(durStr);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Identity comparison with the tagged item, so a view that has
                                // since been rebound to another file keeps its own duration.
                                if (thumbnailView.getTag(R.id.local_video_thumbnail) == localVideo) {
                                    durationView.setText(localVideo.getFormattedDuration());
                                }
                            });
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        // Release runs whether or not extraction succeeded; its own failure is
                        // ignored.
                        try { retriever.release(); } catch (Exception e) { /* ignore */ }
                    }
                });
            }

            if (extensionBadge != null) {
                // getFileExtension never returns null and falls back to "AUDIO" or "VIDEO", so the
                // badge shows either a suffix or the type word.
                String ext = localVideo.getFileExtension();
                if (ext != null && !ext.isEmpty()) {
                    extensionBadge.setText(ext);
                    extensionBadge.setVisibility(View.VISIBLE);
                } else {
                    extensionBadge.setVisibility(View.GONE);
                }
            }

            if (mediaTypeIcon != null) {
                // Only the drawable differs between audio and video; both receive the same color
                // filter.
                if (localVideo.isAudio()) {
                    mediaTypeIcon.setImageResource(R.drawable.ic_audio_logo);
                    mediaTypeIcon.setColorFilter(0xFFFF9800); // Màu cam nhạc
                } else {
                    mediaTypeIcon.setImageResource(R.drawable.ic_local_video);
                    mediaTypeIcon.setColorFilter(0xFFFF9800); // Màu cam video
                }
            }

            // Hiện subtitle phù hợp
            if (subtitleView != null) {
                // Audio shows artist and album details, video shows its folder; both end with the
                // size when details are missing.
                subtitleView.setText(localVideo.getFormattedSubtitle());
                subtitleView.setVisibility(View.VISIBLE);
            }

            // Load thumbnail
            if (localVideo.isAudio()) {
                // Audio tries cached cover, album art URI, then embedded artwork; video tries
                // cached frame, Glide's frame decode, then a retriever frame.
                loadAudioThumbnail(thumbnailView, localVideo);
            } else {
                loadVideoThumbnail(thumbnailView, localVideo);
            }

            // Click: chuyển sang Video và mở trình phát với playlist hiện tại
            viewHolder.view.setOnClickListener(v -> {
                // Built at click time with the same fields toVideoList sets, so this entry lines
                // up with the playlist; its thumbnail reads the item as it is now, which can be
                // newer than the playlist copy.
                Video converted = new Video();
                // The filtered position, matching the id toVideoList gave the same item in the
                // playlist.
                converted.id = wrapper.index;
                converted.title = localVideo.title;
                converted.videoUrl = localVideo.path;
                converted.isIptv = false; // Local video
                converted.category = localVideo.isAudio() ? "Âm thanh" : "Video";
                converted.channelGroup = localVideo.isAudio() ? "Âm thanh" : "Video";
                converted.author = localVideo.isAudio() ? localVideo.artist : null; // Hiển thị nghệ sĩ nếu là nhạc

                // Gán thumbnail source
                String customThumb = localVideo.thumbnailPath;
                // A cached file path wins; otherwise the MediaStore album art URI, which is null
                // for video and for walk-found audio.
                if (customThumb == null) {
                    customThumb = localVideo.albumArtUri; // Fallback to MediaStore Uri thumbnail
                }
                converted.logoUrl = customThumb;
                converted.cardImageUrl = customThumb;

                // The playlist is set on the activity class before starting it, so the activity
                // sees the list that matches this click.
                IptvPlayerActivity.setPlaylist(mPlaylist);
                // Uses the presenter's context, which is the one the fragment passed at creation.
                IptvPlayerActivity.start(mContext, converted);
            });
        }

        /**
         * Load album art cho audio files
         */
        private void loadAudioThumbnail(ImageView thumbnailView, LocalVideoItem item) {
            // Scale type is set first so the placeholder and every later image are center-cropped.
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Priority 1: Cached cover extracted from embeddedPicture
            if (item.thumbnailPath != null && new File(item.thumbnailPath).exists()) {
                // A cache file that still exists on disk is loaded directly; a deleted one is
                // skipped and the next source is tried.
                Glide.with(mContext)
                        .load(item.thumbnailPath)
                        .centerCrop()
                        .placeholder(R.drawable.bg_audio_placeholder)
                        .error(R.drawable.bg_audio_placeholder)
                        .into(thumbnailView);
                // Returning here keeps the album art and embedded-cover steps from replacing the
                // cached image.
                return;
            }

            // Priority 2: Fallback to MediaStore album art
            if (item.albumArtUri != null) {
                // When this URI fails, Glide shows the placeholder and the embedded-cover step
                // below is not tried for this bind.
                Glide.with(mContext)
                        .load(Uri.parse(item.albumArtUri))
                        .centerCrop()
                        .placeholder(R.drawable.bg_audio_placeholder)
                        .error(R.drawable.bg_audio_placeholder)
                        .into(thumbnailView);
            } else {
                // Priority 3: Extract embedded cover directly from the file
                mThumbnailExecutor.submit(() -> {
                    // Runs off the main thread because opening the file and decoding the picture
                    // can be slow.
                    Bitmap art = extractEmbeddedCover(item.path);
                    if (art != null) {
                        // The bitmap is written to the cache before display so a later bind can
                        // load it from thumbnailPath instead of extracting again.
                        String saved = saveThumbnailToCache(mContext, art, item.path);
                        if (saved != null) {
                            item.thumbnailPath = saved;
                        }
                        new Handler(Looper.getMainLooper()).post((Runnable) () -> {
                            // Drops the result if the view was rebound to a different item while
                            // the task ran.
                            if (thumbnailView.getTag(R.id.local_video_thumbnail) != item) return;
                            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnailView.setImageBitmap(art);
                        });
                    } else {
                        // No embedded art: the placeholder is shown, again only if the view still
                        // shows this item.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (thumbnailView.getTag(R.id.local_video_thumbnail) != item) return;
                            thumbnailView.setImageResource(R.drawable.bg_audio_placeholder);
                        });
                    }
                });
            }
        }

        /**
         * Load thumbnail cho video files
         */
        private void loadVideoThumbnail(ImageView thumbnailView, LocalVideoItem localVideo) {
            // Glide only gets a frame-decode request from a real file path.
            String videoPath = localVideo.path;
            // A missing path shows the app logo and starts no background work.
            if (videoPath == null) {
                thumbnailView.setImageResource(R.mipmap.app_logo);
                return;
            }

            // Try to load from cached bitmap path first
            if (localVideo.thumbnailPath != null && new File(localVideo.thumbnailPath).exists()) {
                // A cached frame from an earlier bind or an earlier fallback is preferred over
                // decoding the video again.
                Glide.with(mContext)
                        .load(localVideo.thumbnailPath)
                        .centerCrop()
                        .error(R.mipmap.app_logo)
                        .into(thumbnailView);
                return;
            }

            // A file URI lets Glide decode the frame set in mVideoThumbOptions from the local
            // file.
            Uri uri = Uri.fromFile(new File(videoPath));

            // The listener returns false in both callbacks, so Glide still delivers to the view:
            // the error drawable on failure, the bitmap on success.
            Glide.with(mContext)
                    .asBitmap()
                    .apply(mVideoThumbOptions)
                    .load(uri)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the retriever path runs in the background and, if it gets
                            // a frame, replaces the error drawable once it finishes.
                            generateAndCacheVideoThumbnail(thumbnailView, localVideo);
                            // Not consumed, so Glide still shows the error drawable from the
                            // options until the fallback finishes.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Writes Glide's bitmap to the app cache on the executor so later
                            // binds take the cached-file branch above.
                            cacheThumbnailAsync(localVideo, resource, videoPath);
                            return false;
                        }
                    })
                    .into(thumbnailView);
        }

        /**
         * Same flow as the embedded-cover step for audio: generate, cache, then post to the view
         * only if its tag still matches.
         */
        private void generateAndCacheVideoThumbnail(ImageView thumbnailView, LocalVideoItem item) {
            String path = item.path;
            // The path is read before submitting so the task works with the value current at bind
            // time.
            mThumbnailExecutor.submit(() -> {
                Bitmap thumb = generateVideoThumbnail(path);
                if (thumb != null) {
                    String saved = saveThumbnailToCache(mContext, thumb, path);
                    if (saved != null) {
                        item.thumbnailPath = saved;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A view rebound to a different item while the frame was being grabbed
                        // keeps its new content.
                        if (thumbnailView.getTag(R.id.local_video_thumbnail) != item) return;
                        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnailView.setImageBitmap(thumb);
                    });
                } else {
                    // Both grab attempts failed, so the app logo replaces whatever Glide showed.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (thumbnailView.getTag(R.id.local_video_thumbnail) != item) return;
                        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnailView.setImageResource(R.mipmap.app_logo);
                    });
                }
            });
        }

        /**
         * Only records the saved path on the item; the view already shows the bitmap.
         */
        private void cacheThumbnailAsync(LocalVideoItem item, Bitmap resource, String path) {
            mThumbnailExecutor.submit(() -> {
                String saved = saveThumbnailToCache(mContext, resource, path);
                if (saved != null) {
                    item.thumbnailPath = saved;
                }
            });
        }

        /**
         * Returns null when the file has no embedded picture, the bytes fail to decode, or the
         * retriever throws.
         */
        private Bitmap extractEmbeddedCover(String videoPath) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                byte[] art = retriever.getEmbeddedPicture();
                // An empty array counts the same as no picture.
                if (art != null && art.length > 0) {
                    return BitmapFactory.decodeByteArray(art, 0, art.length);
                }
            } catch (Exception ignore) {
            } finally {
                // The retriever is always released, even after an early return with a bitmap.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // Ignored
                }
            }
            return null;
        }

        /**
         * Two attempts: a retriever frame near one second cropped to 16:9, then the system
         * thumbnail helper; null only when both yield nothing.
         */
        private Bitmap generateVideoThumbnail(String videoPath) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                // Any failure here, including an unreadable file, moves on to the ThumbnailUtils
                // attempt below after release.
                retriever.setDataSource(videoPath);
                // OPTION_CLOSEST_SYNC để trích xuất frame keyframe gần nhất ở mốc 1 giây
                Bitmap thumb = retriever.getFrameAtTime(1000000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // getFrameAtTime takes microseconds, so 1,000,000 is one second; the sync option
                // picks the nearest keyframe to that point.
                if (thumb != null) {
                    int srcWidth = thumb.getWidth();
                    int srcHeight = thumb.getHeight();
                    // Guards the aspect-ratio division below against a zero height.
                    if (srcWidth <= 0 || srcHeight <= 0) {
                        return Bitmap.createScaledBitmap(thumb, 320, 180, true);
                    }

                    // Crops the center of the frame to 16:9. A 2560x1080 frame is wider than 16:9,
                    // so the width becomes 1080 × 16/9 = 1920 and cropX is (2560 − 1920) / 2 =
                    // 320.
                    final float ASPECT_RATIO_16_9 = 16f / 9f;
                    int cropWidth, cropHeight;

                    // A frame no wider than 16:9 keeps its width instead: a 1080x1920 portrait
                    // frame gives height (int)(1080 / (16/9)) = 607 and cropY (1920 − 607) / 2 =
                    // 656.
                    if ((float) srcWidth / srcHeight > ASPECT_RATIO_16_9) {
                        cropWidth = (int) (srcHeight * ASPECT_RATIO_16_9);
                        cropHeight = srcHeight;
                    } else {
                        cropWidth = srcWidth;
                        cropHeight = (int) (srcWidth / ASPECT_RATIO_16_9);
                    }

                    // Both offsets split the leftover evenly, so the crop is centered.
                    int cropX = (srcWidth - cropWidth) / 2;
                    int cropY = (srcHeight - cropHeight) / 2;

                    // Offsets are clamped at zero and sizes at the source size so the rectangle
                    // always lies inside the bitmap.
                    return Bitmap.createBitmap(thumb, Math.max(0, cropX), Math.max(0, cropY),
                            Math.min(cropWidth, srcWidth), Math.min(cropHeight, srcHeight));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {}
            }

            // Reached when the retriever returned no frame or threw; the retriever is already
            // released by then.
            try {
                // MINI_KIND asks for the small thumbnail size.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    return thumb;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Clears the image on recycle so the next item never briefly shows this card's picture.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ImageView thumbView = viewHolder.view.findViewById(R.id.local_video_thumbnail);
            // The item tag is left in place; the next bind overwrites it before any new task
            // starts.
            thumbView.setImageDrawable(null);
        }
    }

    // ── Thành viên ────────────────────────────────────────────────────────────

    private VerticalGridView mGridView;
    /**
     * Toggled through showLoading, which posts to the main thread so it can be called from the
     * scan thread.
     */
    private View mLoadingView;
    private TextView mLoadingText;
    private View mEmptyView;
    /**
     * Shows the current scan step and is hidden when a scan ends.
     */
    private TextView mScanStatusText;
    private EditText mSearchInput;
    private ImageView mSearchClear;
    /**
     * The rightmost header control; the grid's up-key handling sends the last column of the first
     * row here.
     */
    private View mBtnRepeatMode;
    private ImageView mIcRepeatMode;
    private View mBtnFilter;
    private TextView mTxtFilterLabel;
    /**
     * Holds only the filtered cards; it is cleared and refilled on every filter change and every
     * finished scan.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Kept so updateVideoList can hand it the playlist matching the new cards.
     */
    private LocalVideoCardPresenter mCardPresenter;

    /**
     * Bound to the main looper; the scan thread posts its UI updates here, and the ContentObserver
     * uses it, so onChange runs on the main thread.
     */
    private Handler mHandler;
    /**
     * Created in onCreate and recreated in onViewCreated if it was shut down, because
     * onDestroyView shuts it down without onCreate running again.
     */
    private ExecutorService mThumbnailExecutor;
    private RequestOptions mVideoThumbOptions;
    /**
     * Set on the main thread when a scan starts and cleared on the main thread when results or an
     * error are posted, or on the scan thread when the activity is already gone.
     */
    private boolean mIsScanning = false;

    // Giữ lại vị trí focus hiện tại trong grid khi fragment tạm dừng
    private int mSavedGridPosition = -1;

    // Filter cục bộ hiện tại
    private int mCurrentFilterMode = FILTER_ALL;
    /**
     * True when the search text is non-empty or a type filter other than all is chosen; the Back
     * key clears the search only while this holds.
     */
    private boolean mIsFiltered = false;
    /**
     * The trimmed search text; scans and filter changes reapply it so the search survives a
     * rescan.
     */
    private String mCurrentFilter = "";

    // Memory cache cho kết quả lọc tức thời
    private List<LocalVideoItem> mCachedVideos = new ArrayList<>();

    // MediaStore observer để quét lại khi có tệp thay đổi trên máy
    private ContentObserver mContentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // Three worker threads bound how many files are opened at once for durations, covers and
        // frames.
        mThumbnailExecutor = Executors.newFixedThreadPool(3);
        // frame() takes microseconds, so thumbnails come from the one-second mark, matching the
        // retriever fallback in the presenter.
        mVideoThumbOptions = new RequestOptions()
                .frame(1000000)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .error(R.mipmap.app_logo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all wiring happens in onViewCreated once the view exists.
        return inflater.inflate(R.layout.fragment_local_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingView = view.findViewById(R.id.loading_view);
        mLoadingText = view.findViewById(R.id.loading_text);
        mEmptyView = view.findViewById(R.id.empty_view);
        mScanStatusText = view.findViewById(R.id.scan_status_text);

        // The grid presenter is driven by hand here: it creates the grid view holder, which is
        // added to the dock and bound to the adapter.
        VerticalGridPresenter gridPresenter = new CustomVerticalGridPresenter(
                R.layout.lb_vertical_grid_centered, R.id.browse_grid);
        
        float videoGridScale = MainUIData.instance(getContext()).getVideoGridScale();
        // Columns fitting the screen at the current scale; the up-key handler below uses the same
        // count to find the first row.
        int numCards = GridFragmentHelper.getMaxColsNum(getContext(), R.dimen.card_width, videoGridScale);
        gridPresenter.setNumberOfColumns(numCards); // Số lượng thẻ phù hợp theo grid scale

        ViewGroup gridDock = view.findViewById(R.id.browse_grid_dock);
        // Creating the holder directly lets the grid live inside this fragment's own layout.
        VerticalGridPresenter.ViewHolder gridViewHolder = gridPresenter.onCreateViewHolder(gridDock);
        mGridView = gridViewHolder.getGridView();

        if (mGridView != null) {
            // Children may draw outside the grid's bounds and padding.
            mGridView.setClipChildren(false);
            mGridView.setClipToPadding(false);
        }

        // The grid holder's view becomes visible only once added to the dock.
        gridDock.addView(gridViewHolder.view);

        // A view recreated after onDestroyView needs a live executor, because the old one was shut
        // down there.
        if (mThumbnailExecutor == null || mThumbnailExecutor.isShutdown()) {
            mThumbnailExecutor = Executors.newFixedThreadPool(3);
        }
        // The playlist starts null and is set when the first non-empty list is shown.
        mCardPresenter = new LocalVideoCardPresenter(getContext(), null, mThumbnailExecutor, mVideoThumbOptions);
        mRowsAdapter = new ArrayObjectAdapter(mCardPresenter);
        // Binding connects the grid to mRowsAdapter; cards appear once updateVideoList fills it.
        gridPresenter.onBindViewHolder(gridViewHolder, mRowsAdapter);

        // Tìm kiếm & Filter
        mSearchInput = view.findViewById(R.id.iptv_search_input);
        mSearchClear = view.findViewById(R.id.iptv_search_clear);

        // Khởi tạo bộ lọc tệp (Dropdown dạng Dialog)
        setupFilterButton(view);

        // Chế độ phát
        setupRepeatModeButton(view);

        // ── Intercept keys: UP for Grid ─────────────────────────────────────
        mGridView.setOnKeyInterceptListener(event -> {
            // Only key-down events move focus; key-up events pass through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int currentPos = mGridView.getSelectedPosition();
                // Only the first row leaves the grid upward, and the column picks the target. With
                // 5 columns, position 4 goes to the repeat button, 3 to the filter button and 0 to
                // 2 to the search box.
                if (currentPos >= 0 && currentPos < numCards) {
                    if (currentPos >= numCards - 1 && mBtnRepeatMode != null) {
                        mBtnRepeatMode.requestFocus();
                        return true;
                    } else if (currentPos >= numCards - 2 && mBtnFilter != null) {
                        mBtnFilter.requestFocus();
                        return true;
                    } else if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                }
            }
            // Every other key, and UP below the first row, is left to the grid's normal
            // navigation.
            return false;
        });

        if (mSearchInput != null) {
            // The hint depends on the type filter, so it is set before any text listener runs.
            updateSearchHint();

            mSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed, so leading or trailing spaces alone neither filter nor show the
                    // clear button.
                    String query = s.toString().trim();
                    mCurrentFilter = query;
                    if (mSearchClear != null) {
                        mSearchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Filters the cached list on every keystroke; no new scan runs.
                    performInlineFilter(query);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            mSearchInput.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                // DOWN moves into the grid only when it has cards; otherwise the event is not
                // consumed here.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mGridView != null && mRowsAdapter.size() > 0) {
                    mGridView.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // RIGHT moves focus out of the box only when the cursor is at the end of the
                    // text or the box is empty; otherwise the cursor moves within the text.
                    int cursor = mSearchInput.getSelectionEnd();
                    int length = mSearchInput.length();
                    // Focus goes to the clear button when shown, otherwise the filter button,
                    // otherwise the repeat button.
                    if (cursor >= length || length == 0) {
                        if (mSearchClear != null && mSearchClear.getVisibility() == View.VISIBLE) {
                            mSearchClear.requestFocus();
                            return true;
                        } else if (mBtnFilter != null) {
                            mBtnFilter.requestFocus();
                            return true;
                        } else if (mBtnRepeatMode != null) {
                            mBtnRepeatMode.requestFocus();
                            return true;
                        }
                    }
                }
                // BACK clears an active search or type filter; with no filter it is not consumed
                // here.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mIsFiltered) {
                        clearSearch();
                        return true;
                    }
                }
                // Unhandled keys keep their normal editing behaviour.
                return false;
            });

            mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
                // The keyboard's search action only hides the keyboard and moves to the grid,
                // since filtering already happened while typing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    if (mGridView != null && mRowsAdapter.size() > 0) {
                        mGridView.requestFocus();
                    }
                    return true;
                }
                return false;
            });
        }

        if (mSearchClear != null) {
            // Clearing the text triggers the TextWatcher, which refilters the full list.
            mSearchClear.setOnClickListener(v -> clearSearch());
            // From the clear button, RIGHT goes to filter or repeat, LEFT back to the box and DOWN
            // into a non-empty grid.
            mSearchClear.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (mBtnFilter != null) {
                            mBtnFilter.requestFocus();
                            return true;
                        } else if (mBtnRepeatMode != null) {
                            mBtnRepeatMode.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (mSearchInput != null) {
                            mSearchInput.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN is consumed only when the grid has cards.
                        if (mGridView != null && mRowsAdapter.size() > 0) {
                            mGridView.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            });
        }

        // ── Intercept keys for root view ────────────────────────────────────
        view.setFocusable(false);
        // Root-level keys: SEARCH focuses the search box and is consumed even without one; BACK
        // clears an active filter before normal back handling.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The event is consumed even when there is no search box, so the system search
                // does not start.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                    }
                    return true;
                }
                // Same rule as in the search box: BACK is taken only while mIsFiltered is true.
                if (keyCode == KeyEvent.KEYCODE_BACK && mIsFiltered) {
                    clearSearch();
                    return true;
                }
            }
            return false;
        });

        // Đăng ký MediaStore Observer
        registerContentObserver();

        // Bắt đầu quét tệp
        scanVideosEnhanced();
    }

    /**
     * Khởi tạo nút Dropdown Filter dựa trên AlertDialog chuẩn Android dành cho Android TV
     */
    private void setupFilterButton(View view) {
        // Both views are optional in the layout; every later use is null-checked.
        mBtnFilter = view.findViewById(R.id.btn_tv_filter);
        mTxtFilterLabel = view.findViewById(R.id.txt_tv_filter);

        // The label is set from the current mode before listeners attach so the button never shows
        // stale text.
        updateFilterButtonUi();

        if (mBtnFilter != null) {
            mBtnFilter.setOnClickListener(v -> showFilterDialog());

            // Horizontal moves follow the header order: search box, clear button, filter button,
            // repeat button.
            mBtnFilter.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // LEFT prefers the clear button when it is visible, otherwise the search box.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (mSearchClear != null && mSearchClear.getVisibility() == View.VISIBLE) {
                            mSearchClear.requestFocus();
                            return true;
                        } else if (mSearchInput != null) {
                            mSearchInput.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (mBtnRepeatMode != null) {
                            mBtnRepeatMode.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mGridView != null && mRowsAdapter.size() > 0) {
                            mGridView.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            });
        }
    }

    private void showFilterDialog() {
        // Stops before requireContext, which throws when the fragment is not attached.
        if (getContext() == null) return;

        CharSequence[] items = {"Tất cả", "Video", "Âm thanh"};
        // The dark device-default alert theme styles the list dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle("Chọn bộ lọc tệp");
        // The checked row is the current mode; choosing one stores its index as the new mode,
        // refreshes label and hint, and reapplies the current search text before closing.
        builder.setSingleChoiceItems(items, mCurrentFilterMode, (dialog, which) -> {
            mCurrentFilterMode = which;
            updateFilterButtonUi();
            updateSearchHint();
            performInlineFilter(mCurrentFilter);
            dialog.dismiss();
        });
        // Closing without a choice leaves the mode unchanged.
        builder.setNegativeButton("Đóng", null);
        builder.show();
    }

    /**
     * Any value other than video or audio shows the all label.
     */
    private void updateFilterButtonUi() {
        if (mTxtFilterLabel != null) {
            switch (mCurrentFilterMode) {
                case FILTER_VIDEO:
                    mTxtFilterLabel.setText("Video");
                    break;
                case FILTER_AUDIO:
                    mTxtFilterLabel.setText("Âm thanh");
                    break;
                default:
                    mTxtFilterLabel.setText("Tất cả");
                    break;
            }
        }
    }

    /**
     * The hint follows the same mode switch as the filter label.
     */
    private void updateSearchHint() {
        if (mSearchInput != null) {
            switch (mCurrentFilterMode) {
                case FILTER_VIDEO:
                    mSearchInput.setHint("Tìm video...");
                    break;
                case FILTER_AUDIO:
                    mSearchInput.setHint("Tìm bài hát, ca sĩ, album...");
                    break;
                default:
                    mSearchInput.setHint("Tìm video hoặc bài hát...");
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cập nhật lại UI nút chế độ phát khi quay lại
        if (getContext() != null) {
            // Re-read from preferences each time, so the icon matches the stored mode after
            // returning from other screens.
            int mode = LocalVideosPrefs.getRepeatMode(getContext());
            updateRepeatModeUi(mode);
        }

        // A hidden fragment does not take focus.
        if (!isHidden()) {
            restoreFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGridView != null) {
            // The saved position is used by restoreFocus when the fragment comes back.
            mSavedGridPosition = mGridView.getSelectedPosition();
        }
    }

    /**
     * Returns true when focus is already on a grid child or was requested somewhere; false when
     * there is nothing to focus.
     */
    public boolean restoreFocus() {
        if (mGridView != null) {
            View focused = mGridView.findFocus();
            // A child of the grid already holding focus is left alone.
            if (focused != null && focused != mGridView) {
                return true;
            }
        }

        if (mGridView != null && mRowsAdapter != null && mRowsAdapter.size() > 0) {
            // Falls back to the first card when the saved position is unset or past the end.
            // Example: saved 12 with 8 cards shown selects 0.
            final int posToFocus = (mSavedGridPosition >= 0 && mSavedGridPosition < mRowsAdapter.size())
                    ? mSavedGridPosition : 0;
            
            // The task runs once the position is laid out, so focus lands on the real card view.
            mGridView.setSelectedPosition(posToFocus, new ViewHolderTask() {
                @Override
                public void run(RecyclerView.ViewHolder holder) {
                    // If no holder is available, focus goes to the grid itself.
                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    } else if (mGridView != null) {
                        mGridView.requestFocus();
                    }
                }
            });
            return true;
        } else if (mSearchInput != null && mSearchInput.isFocusable()) {
            mSearchInput.requestFocus();
            return true;
        } else if (mBtnFilter != null && mBtnFilter.isFocusable()) {
            mBtnFilter.requestFocus();
            return true;
        }

        // No grid cards and no focusable header control.
        return false;
    }

    /**
     * Khởi tạo nút lặp lại chế độ phát đồng bộ với Settings
     */
    private void setupRepeatModeButton(View view) {
        mBtnRepeatMode = view.findViewById(R.id.btn_tv_repeat_mode);
        mIcRepeatMode = view.findViewById(R.id.ic_tv_repeat_mode);

        // Without the button or a context nothing is wired, and the key handlers elsewhere skip
        // the missing button.
        if (mBtnRepeatMode == null || getContext() == null) return;

        // Khởi tạo trạng thái UI ban đầu
        int mode = LocalVideosPrefs.getRepeatMode(getContext());
        updateRepeatModeUi(mode);

        mBtnRepeatMode.setOnClickListener(v -> {
            if (getContext() != null) {
                // The preferences class stores the next mode and returns it; the icon and a toast
                // with its name follow.
                int newMode = LocalVideosPrefs.toggleRepeatMode(getContext());
                updateRepeatModeUi(newMode);
                // Thông báo ra Toast
                String name = LocalVideosPrefs.getRepeatModeName(getContext(), newMode);
                android.widget.Toast.makeText(getContext(), name, android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        // LEFT walks back through filter, clear and search; DOWN enters a non-empty grid.
        mBtnRepeatMode.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The clear button is skipped when the filter button exists, since the filter
                // button sits between them.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (mBtnFilter != null) {
                        mBtnFilter.requestFocus();
                        return true;
                    } else if (mSearchClear != null && mSearchClear.getVisibility() == View.VISIBLE) {
                        mSearchClear.requestFocus();
                        return true;
                    } else if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mGridView != null && mRowsAdapter.size() > 0) {
                        mGridView.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * The icon comes from the preferences class for the given mode.
     */
    private void updateRepeatModeUi(int mode) {
        if (mIcRepeatMode != null) {
            mIcRepeatMode.setImageResource(LocalVideosPrefs.getRepeatModeIcon(mode));
            // Làm mờ icon khi ở chế độ 0
            if (mode == 0) {
                // Mode 0 is drawn at 45% opacity; every other mode is fully opaque.
                mIcRepeatMode.setAlpha(0.45f);
            } else {
                mIcRepeatMode.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here keeps MediaStore changes from starting scans for a fragment without a
        // view.
        if (mContentObserver != null && getContext() != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        if (mThumbnailExecutor != null && !mThumbnailExecutor.isShutdown()) {
            // shutdownNow interrupts running tasks and drops queued ones, so pending thumbnails
            // and durations for this view are abandoned.
            mThumbnailExecutor.shutdownNow();
        }
    }

    private void registerContentObserver() {
        if (getContext() == null) return;
        ContentResolver cr = getContext().getContentResolver();
        // Every change under video or audio media starts a rescan; changes arriving during a scan
        // are dropped by the mIsScanning check.
        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Runs on the main thread because the observer was created with mHandler.
                scanVideosEnhanced();
            }
        };
        try {
            // Descendant URIs are included, so changes to single media rows also notify.
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
            cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        } catch (Exception e) {
            // ignore
        }
    }

    // ── Quét file đa tầng ─────────────────────────────────────────────────────

    private void scanVideosEnhanced() {
        // Only one scan at a time; a second call during a scan returns at once.
        if (mIsScanning) return;
        mIsScanning = true;

        // Both the loading view and status text are posted, so the call order holds regardless of
        // thread.
        showLoading(true);
        updateScanStatus("Đang quét MediaStore...");

        // The three steps run in order on this thread, and only the final list is posted back to
        // the UI.
        new Thread(() -> {
            // A detached fragment has no activity, so the scan ends and clears the flag.
            Context ctx = getActivity();
            if (ctx == null) {
                // No UI is left to update, so only the flag is cleared.
                mIsScanning = false;
                return;
            }

            try {
                // Bước 1: Truy vấn chuẩn Video và Audio từ MediaStore
                updateScanStatus("Đang quét MediaStore...");
                // MediaStore results come first so they win over file-system copies in the merge.
                List<LocalVideoItem> mediaStoreList = queryMediaStoreEnhanced(ctx);

                // Bước 2: Quét sâu độc lập trên file system để tìm file media ngoài
                updateScanStatus("Đang quét thủ công thiết bị...");
                // The walk finds media the index missed; it queues metadata tasks that may finish
                // after the list is shown.
                List<LocalVideoItem> fileSystemList = scanFileSystemDeep(ctx);

                // Bước 3: Lọc trùng theo đường dẫn thực tế và tiêu đề + kích thước
                updateScanStatus("Đang hợp nhất kết quả...");
                // Drops walk items whose normalized path or title plus size already appeared.
                List<LocalVideoItem> finalList = mergeMediaLists(mediaStoreList, fileSystemList);

                // Applied on the main thread: the cache is replaced, then the current search text
                // and type filter are reapplied, so a rescan keeps what the user sees filtered.
                mHandler.post(() -> {
                    // Cập nhật danh sách cache để tự lọc tức thì
                    mCachedVideos = new ArrayList<>(finalList);
                    // Refills the adapter and playlist from the new cache.
                    performInlineFilter(mCurrentFilter);

                    showLoading(false);
                    updateScanStatus(null);
                    // Cleared only after the adapter is refilled, so an observer-triggered scan
                    // cannot start mid-update.
                    mIsScanning = false;

                    // The toast counts all merged files, not just those passing the current
                    // filter.
                    if (finalList.isEmpty()) {
                        android.widget.Toast.makeText(ctx, "Không tìm thấy video hoặc file nhạc nào.", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        android.widget.Toast.makeText(ctx, "Đã tìm thấy " + finalList.size() + " tệp đa phương tiện!", android.widget.Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (final Exception e) {
                e.printStackTrace();
                // Any exception from the three steps ends here; the loading view hides and the
                // error message goes into the loading text.
                mHandler.post(() -> {
                    showLoading(false);
                    updateScanStatus(null);
                    mIsScanning = false;
                    if (mLoadingText != null) {
                        // The message replaces the loading text; the cache keeps its previous
                        // contents.
                        mLoadingText.setText("Lỗi quét: " + e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Posts to the main thread, so it can be called from the scan thread; null hides the status
     * line.
     */
    private void updateScanStatus(String status) {
        mHandler.post(() -> {
            if (mScanStatusText != null) {
                // A null status hides the line instead of showing empty text.
                if (status != null) {
                    mScanStatusText.setText(status);
                    mScanStatusText.setVisibility(View.VISIBLE);
                } else {
                    mScanStatusText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * QUÉT MEDIASTORE CẢI TIẾN — Video + Audio đều truy vấn đúng chuẩn
     * - Video: EXTERNAL_CONTENT_URI chuẩn + filter kích thước > 100 KB
     * - Audio: EXTERNAL_CONTENT_URI + filter kích thước > 30 KB
     *          (loại bỏ âm thanh báo thức, cảnh báo hệ thống)
     */
    private List<LocalVideoItem> queryMediaStoreEnhanced(Context ctx) {
        // Shared by the video and audio queries, so a path returned by both is kept only once, as
        // video, since video runs first.
        Set<String> processedPaths = new HashSet<>();
        List<LocalVideoItem> result = new ArrayList<>();
        ContentResolver resolver = ctx.getContentResolver();

        // ── 1. Truy vấn VIDEO từ MediaStore ─────────────────────────────
        String videoProjection = "_id,_data,title,_display_name,duration,_size,date_modified,mime_type,bucket_display_name";

        // Bound as a query argument: only rows larger than 100 KB (102,400 bytes) are returned.
        String videoSelection = MediaStore.Video.Media.SIZE + " > ?";
        String[] videoSelectionArgs = {String.valueOf(MIN_VIDEO_FILE_SIZE)};
        // Newest first by modification time.
        String videoSortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        // The cursor closes automatically; query may return null, which is checked below.
        try (Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection.split(","),
                videoSelection,
                videoSelectionArgs,
                videoSortOrder)) {

            // An empty or null cursor yields no video items.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    // Rows whose path lacks a known video extension are skipped; add returns false
                    // for a path already taken.
                    if (path != null && isVideoFile(path) && processedPaths.add(path)) {
                        LocalVideoItem item = new LocalVideoItem();
                        item.mediaType = LocalVideoItem.TYPE_VIDEO;
                        item.path = path;
                        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                        // An empty title falls back to the display name.
                        if (item.title == null || item.title.isEmpty()) {
                            item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        }
                        item.durationMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        item.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));

                        String bucketName = null;
                        // A missing bucket column is treated as no bucket name.
                        try {
                            int idx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                            if (idx >= 0) bucketName = cursor.getString(idx);
                        } catch (Exception ignored) {}

                        File f = new File(path);
                        // Folder name comes from the bucket, else the parent directory name, else
                        // the word Video.
                        item.folderName = (bucketName != null && !bucketName.isEmpty()) ? bucketName
                                : (f.getParentFile() != null ? f.getParentFile().getName() : "Video");
                        result.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure mid-cursor keeps the video items already added and still runs the audio
            // query.
            e.printStackTrace();
        }

        // ── 2. Truy vấn AUDIO từ MediaStore ─────────────────────────────
        String audioProjection = "_id,_data,title,_display_name,artist,album,album_id,duration,_size,date_modified,mime_type";
        // Audio uses a lower 30 KB (30,720 bytes) threshold.
        String audioSelection = MediaStore.Audio.Media.SIZE + " > ?";
        String[] audioSelectionArgs = {String.valueOf(MIN_AUDIO_FILE_SIZE)};
        String audioSortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        try (Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioProjection.split(","),
                audioSelection,
                audioSelectionArgs,
                audioSortOrder)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // Same extension and duplicate checks as video, against the audio list.
                    if (path != null && isAudioFile(path) && processedPaths.add(path)) {
                        LocalVideoItem item = new LocalVideoItem();
                        item.mediaType = LocalVideoItem.TYPE_AUDIO;
                        item.path = path;
                        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        if (item.title == null || item.title.isEmpty()) {
                            item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                        }
                        item.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        
                        try {
                            item.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                            // Only a positive album id produces an album art URI; otherwise
                            // albumArtUri stays null.
                            if (item.albumId > 0) {
                                Uri uri = ContentUris.withAppendedId(
                                        Uri.parse("content://media/external/audio/albumart"),
                                        item.albumId);
                                item.albumArtUri = uri.toString();
                            }
                        } catch (Exception ignored) {}

                        item.durationMs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        item.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

                        File f = new File(path);
                        // Audio folder name is always the parent directory, falling back to Music.
                        item.folderName = (f.getParentFile() != null) ? f.getParentFile().getName() : "Music";
                        result.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Quét thủ công file system để tìm các file VIDEO và AUDIO không được MediaStore index
     */
    private List<LocalVideoItem> scanFileSystemDeep(Context ctx) {
        // One set across all roots, so a file reachable from two overlapping roots is added once,
        // though its directory is still listed each time.
        Set<String> processedPaths = new HashSet<>();
        List<LocalVideoItem> list = new ArrayList<>();

        // May contain directories that do not exist; they are skipped below.
        List<File> rootPaths = getStorageRoots(ctx);

        for (File root : rootPaths) {
            // Null or missing roots are skipped before recursion.
            if (root == null || !root.exists()) continue;
            // Đệ quy quét sâu tối đa 5 tầng
            scanDirectoryRecursive(root, processedPaths, list, 0);
        }

        // Sắp xếp mới nhất lên đầu
        Collections.sort(list, (a, b) -> Long.compare(b.dateModified, a.dateModified));
        // Sorted newest first by dateModified, in seconds, matching the MediaStore order.
        return list;
    }

    /**
     * Trả về danh sách thư mục root để quét sâu
     */
    private List<File> getStorageRoots(Context ctx) {
        // Roots are collected in order: named folders of primary storage, other mounts under
        // /storage, then the app's media and external files areas.
        List<File> rootPaths = new ArrayList<>();

        // 1. Thư mục bộ nhớ trong chính thức & các thư mục con phổ biến
        File intRoot = Environment.getExternalStorageDirectory();
        // Without primary external storage the named folders are skipped entirely.
        if (intRoot != null && intRoot.exists()) {
            // Only directories that exist are added from the named list.
            for (String dirName : SCAN_DIRECTORIES) {
                File dirFile = new File(intRoot, dirName);
                if (dirFile.exists() && dirFile.isDirectory()) {
                    rootPaths.add(dirFile);
                }
            }
            // Bổ sung quét đệ quy DCIM, Download, Movies, Videos, Music, Audio
            rootPaths.add(new File(intRoot, "DCIM"));
            // These are added without an existence check; missing ones are skipped when scanning,
            // and existing ones repeat roots already added from the named list.
            rootPaths.add(new File(intRoot, "Download"));
            rootPaths.add(new File(intRoot, "Movies"));
            rootPaths.add(new File(intRoot, "Videos"));
            rootPaths.add(new File(intRoot, "Music"));
            rootPaths.add(new File(intRoot, "Audio"));
        }

        // 2. Quét các thư mục trong /storage/ để bắt thẻ nhớ ngoài (External SD Cards, USB OTG)
        try {
            // Other mounted volumes, such as removable cards, appear under /storage.
            File storageDir = new File("/storage");
            if (storageDir.exists() && storageDir.isDirectory()) {
                File[] mounts = storageDir.listFiles();
                if (mounts != null) {
                    for (File mount : mounts) {
                        // emulated, self and sdcard entries are skipped because they point back to
                        // primary storage already covered above.
                        if (mount.isDirectory() && mount.canRead()
                                && !mount.getName().startsWith("emulated") 
                                && !mount.getName().equals("self") 
                                && !mount.getName().equals("sdcard")) {
                            rootPaths.add(mount);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Quét sâu trong các thư mục media cá nhân của ứng dụng
        try {
            // The app's own media folders on each storage volume.
            File[] externalMediaFiles = ctx.getExternalMediaDirs();
            if (externalMediaFiles != null) {
                for (File f : externalMediaFiles) {
                    if (f != null && f.exists()) rootPaths.add(f);
                }
            }
        } catch (Exception ignored) {}

        // 4. Các thư mục dữ liệu ngoài của ứng dụng
        try {
            // The parent of each files directory is the app's own external package folder, so that
            // folder is walked too.
            File[] externalFilesDirs = ctx.getExternalFilesDirs(null);
            if (externalFilesDirs != null) {
                for (File f : externalFilesDirs) {
                    if (f != null && f.exists()) {
                        // Only existing parents are added.
                        File parent = f.getParentFile();
                        if (parent != null && parent.exists()) {
                            rootPaths.add(parent);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // May hold duplicates; the shared processedPaths set prevents duplicate items.
        return rootPaths;
    }

    /**
     * Root is depth 0 and recursion stops once depth exceeds 5, so folders up to five levels below
     * a root are listed: root/a/b/c/d/e is read, root/a/b/c/d/e/f is not.
     */
    private void scanDirectoryRecursive(File dir, Set<String> processedPaths, List<LocalVideoItem> output, int depth) {
        // Giới hạn đệ quy 5 tầng
        if (depth > 5 || dir == null || !dir.exists()) return;
        // listFiles returns null for unreadable directories, which are skipped.
        File[] children = dir.listFiles();
        // An unreadable directory contributes nothing and stops this branch.
        if (children == null) return;

        for (File child : children) {
            if (child == null) continue;
            // Subfolders are walked before later siblings, depth first.
            if (child.isDirectory()) {
                String name = child.getName();
                // Bỏ qua các thư mục cache, code, system không cần thiết của ứng dụng android
                if (name.startsWith(".") || name.startsWith("_") || 
                    name.equals("cache") || name.equals("code_cache") || name.equals("lib") ||
                    name.equals("databases") || name.equals("shared_prefs") || name.equals("app_webview") ||
                    name.equals("app_textures")) {
                    continue;
                }
                // Depth grows by one per level, which enforces the limit above.
                scanDirectoryRecursive(child, processedPaths, output, depth + 1);
            } else {
                String name = child.getName();
                boolean isVideo = isVideoFile(name);
                boolean isAudio = isAudioFile(name);
                // Files with neither known extension are ignored without checking size.
                if (isVideo || isAudio) {
                    long fSize = child.length();
                    // Video lọc kích thước lớn (100KB) để bỏ qua các thumbnail rác
                    long minSize = isVideo ? MIN_VIDEO_FILE_SIZE : MIN_AUDIO_FILE_SIZE;
                    // Smaller files are skipped: under 100 KB for video, under 30 KB for audio.
                    if (fSize < minSize) continue;

                    String fullPath = child.getAbsolutePath();
                    // The absolute path is the key; a path already added from another root is
                    // skipped.
                    if (processedPaths.add(fullPath)) {
                        LocalVideoItem item = new LocalVideoItem();
                        // Video wins when checked first; no suffix is in both lists.
                        item.mediaType = isVideo ? LocalVideoItem.TYPE_VIDEO : LocalVideoItem.TYPE_AUDIO;
                        item.path = fullPath;
                        int dotIndex = name.lastIndexOf('.');
                        // Only the last extension is stripped: "clip.final.mp4" gives
                        // "clip.final", and a name starting with its only dot, like ".mp4", keeps
                        // the whole name.
                        item.title = (dotIndex > 0) ? name.substring(0, dotIndex) : name;
                        item.size = fSize;
                        // Milliseconds to seconds, matching MediaStore's date_modified.
                        item.dateModified = child.lastModified() / 1000L;
                        // The immediate parent folder's name is shown in the video subtitle.
                        item.folderName = dir.getName();

                        // Luồng nền lấy metadata thời lượng & cover
                        extractMediaMetadataAsync(item);

                        // The item is listed at once; metadata tasks fill duration, tags and cover
                        // later, in place.
                        output.add(item);
                    }
                }
            }
        }
    }

    /**
     * Luồng phụ load MetadataRetriever để nhận duration thời gian, hình nền cover nhạc, album nghệ sĩ
     */
    private void extractMediaMetadataAsync(LocalVideoItem item) {
        // After onDestroyView the executor is shut down, so no task is queued and the item keeps
        // its file-name title and zero duration.
        if (mThumbnailExecutor == null || mThumbnailExecutor.isShutdown()) return;

        // Fields are written in place from this thread; the grid shows new values only on a later
        // bind of the card.
        mThumbnailExecutor.submit(() -> {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.path);

                // Lấy thời lượng
                String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A non-numeric duration is ignored and durationMs stays 0.
                if (durStr != null) {
                    try {
                        item.durationMs = Long.parseLong(durStr);
                    } catch (Exception ignored) {}
                }

                // Only audio gets tag and cover extraction here; video frames are handled by the
                // card presenter.
                if (item.isAudio()) {
                    String artist = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (artist != null && !artist.isEmpty()) item.artist = artist;

                    String album = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    if (album != null && !album.isEmpty()) item.album = album;

                    String title = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // A non-empty tag title replaces the title taken from the file name.
                    if (title != null && !title.isEmpty()) item.title = title;

                    // Trích xuất embedded cover art
                    byte[] art = retriever.getEmbeddedPicture();
                    if (art != null && art.length > 0) {
                        Bitmap cover = BitmapFactory.decodeByteArray(art, 0, art.length);
                        // getContext is null once the fragment is detached, so the cover is then
                        // dropped.
                        if (cover != null && getContext() != null) {
                            String saved = saveThumbnailToCache(getContext(), cover, item.path);
                            if (saved != null) {
                                item.thumbnailPath = saved;
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Chuẩn hóa đường dẫn file về dạng thực tế không nhập nhằng
     */
    private String normalizePath(String path) {
        // Null or empty paths map to an empty key, which mergeMediaLists does not use.
        if (path == null || path.isEmpty()) return "";
        try {
            File f = new File(path);
            // The canonical form resolves "..", "." and symbolic links, and lower-casing makes
            // keys ignore letter case.
            return f.getCanonicalPath().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            // If canonicalization throws, only the /sdcard/ prefix is rewritten:
            // "/sdcard/Movies/A.MP4" becomes "/storage/emulated/0/movies/a.mp4".
            return path.replace("/sdcard/", "/storage/emulated/0/").toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Hợp nhất cả hai danh sách, loại bỏ trùng lặp bằng đường dẫn file & Tiêu đề+Kích thước
     */
    private List<LocalVideoItem> mergeMediaLists(List<LocalVideoItem> mediaStoreList, List<LocalVideoItem> fileSystemList) {
        // Path keys and title-plus-size keys share one set.
        Set<String> seenKeys = new HashSet<>();
        List<LocalVideoItem> merged = new ArrayList<>();

        // Every MediaStore item is kept; its keys only serve to filter the file-system list.
        for (LocalVideoItem item : mediaStoreList) {
            String pathKey = normalizePath(item.path);
            // Title lower-cased plus size in bytes, e.g. "holiday_52428800"; a null title gives
            // just "_52428800".
            String fallbackKey = (item.title != null ? item.title.toLowerCase(Locale.ROOT) : "") + "_" + item.size;

            // Empty path keys are not stored, so items without a path never match by path.
            if (!pathKey.isEmpty()) seenKeys.add(pathKey);
            seenKeys.add(fallbackKey);
            merged.add(item);
        }

        for (LocalVideoItem fs : fileSystemList) {
            String pathKey = normalizePath(fs.path);
            String fallbackKey = (fs.title != null ? fs.title.toLowerCase(Locale.ROOT) : "") + "_" + fs.size;

            // Skipped when its normalized path was already seen.
            if (!pathKey.isEmpty() && seenKeys.contains(pathKey)) continue;
            // Also skipped when title and size both match an earlier item, which catches the same
            // file under a different path; the walk's title is the file name without extension, so
            // it matches only when the MediaStore title equals that name.
            if (seenKeys.contains(fallbackKey)) continue;

            // Keys are recorded so later walk items are checked against this one too.
            if (!pathKey.isEmpty()) seenKeys.add(pathKey);
            seenKeys.add(fallbackKey);
            merged.add(fs);
        }
        return merged;
    }

    /**
     * Null names are never media.
     */
    private boolean isVideoFile(String filename) {
        if (filename == null) return false;
        // Root locale keeps lower-casing independent of the device language.
        String lower = filename.toLowerCase(Locale.ROOT);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Same suffix rule as isVideoFile, with the audio list.
     */
    private boolean isAudioFile(String filename) {
        if (filename == null) return false;
        String lower = filename.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Setting empty text fires the TextWatcher, which hides the clear button and refilters.
     */
    private void clearSearch() {
        // The type filter is unchanged, so mIsFiltered can stay true afterwards.
        if (mSearchInput != null) mSearchInput.setText("");
        hideKeyboard();
        // Focus moves to the grid even when it is empty and hidden.
        if (mGridView != null) mGridView.requestFocus();
    }

    /**
     * Needs the search box's window token; without a box or context it does nothing.
     */
    private void hideKeyboard() {
        if (mSearchInput != null && getContext() != null) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard unconditionally.
            if (imm != null) imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }

    /**
     * Bộ lọc tức thì: Lọc theo TYPE (ALL/VIDEO/AUDIO) + tên file/đường dẫn/nghệ sĩ/album
     */
    private void performInlineFilter(String query) {
        // Trimmed and lower-cased once; a null query means no text filter.
        String lowerQuery = (query != null) ? query.toLowerCase(Locale.ROOT).trim() : "";
        // Either an active query or a type mode other than all counts as filtered.
        mIsFiltered = !lowerQuery.isEmpty() || mCurrentFilterMode != FILTER_ALL;

        List<LocalVideoItem> filtered = new ArrayList<>();
        // Runs on the main thread over the cached scan result; no storage access.
        for (LocalVideoItem item : mCachedVideos) {
            boolean isAudioItem = item.isAudio();

            // Lọc theo TYPE: loại bỏ nếu không hợp chế độ lọc
            if (mCurrentFilterMode == FILTER_VIDEO && isAudioItem) continue;
            // Mode values outside video and audio apply no type filter.
            if (mCurrentFilterMode == FILTER_AUDIO && !isAudioItem) continue;

            // No text, so every item of the allowed type is kept.
            if (lowerQuery.isEmpty()) {
                filtered.add(item);
            } else {
                // Case-insensitive substring match on title, artist, album or full path; since the
                // path includes folders, "download" matches every file under a Download folder.
                boolean match = (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(lowerQuery))
                        || (item.artist != null && item.artist.toLowerCase(Locale.ROOT).contains(lowerQuery))
                        || (item.album != null && item.album.toLowerCase(Locale.ROOT).contains(lowerQuery))
                        || (item.path != null && item.path.toLowerCase(Locale.ROOT).contains(lowerQuery));
                if (match) filtered.add(item);
            }
        }
        // The filtered list is displayed in cache order.
        updateVideoList(filtered);
    }

    /**
     * Requires the view to exist, since it touches the empty view and grid directly.
     */
    private void updateVideoList(List<LocalVideoItem> videos) {
        // Cleared first, so an empty result shows no stale cards.
        mRowsAdapter.clear();

        // On an empty result the presenter's playlist is left unchanged, since no card can be
        // clicked.
        if (videos.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);

            // Built from the same list in the same order, so card index i matches playlist entry
            // i.
            List<Video> playlist = toVideoList(videos);
            // Set before cards are added so a click always uses this playlist.
            mCardPresenter.setPlaylist(playlist);

            // Index i is the position within this filtered list, not within the full cache.
            for (int i = 0; i < videos.size(); i++) {
                mRowsAdapter.add(new IndexedLocalVideo(videos.get(i), i));
            }
        }
    }

    /**
     * Posted, so the scan thread can call it directly.
     */
    private void showLoading(boolean show) {
        mHandler.post(() -> {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Each entry takes its list position as id and the same fields the click handler sets, so
     * players can match the clicked entry to the list.
     */
    private List<Video> toVideoList(List<LocalVideoItem> items) {
        List<Video> result = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                LocalVideoItem item = items.get(i);
                Video v = new Video();
                // Ids restart at 0 for each filtered list.
                v.id = i;
                v.title = item.title;
                v.videoUrl = item.path;
                v.isIptv = false; // Local video
                v.category = item.isAudio() ? "Âm thanh" : "Video";
                v.channelGroup = item.isAudio() ? "Âm thanh" : "Video";
                v.author = item.isAudio() ? item.artist : null;
                // Gán thumbnail vào playlist
                String playlistThumb = item.thumbnailPath != null ? item.thumbnailPath : item.albumArtUri;
                // A snapshot of the thumbnail at build time; covers cached later reach the
                // playlist only when it is rebuilt.
                v.logoUrl = playlistThumb;
                v.cardImageUrl = playlistThumb;
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Same column calculation as onViewCreated.
     */
    public int getNumberOfColumns() {
        Context context = getContext();
        // Returns 4 when the fragment is detached.
        if (context == null) return 4;
        float videoGridScale = MainUIData.instance(context).getVideoGridScale();
        return GridFragmentHelper.getMaxColsNum(context, R.dimen.card_width, videoGridScale);
    }

    /**
     * Lưu bitmap thumbnail vào thư mục cache của ứng dụng để tái sử dụng
     */
    private static String saveThumbnailToCache(Context context, Bitmap bitmap, String filePath) {
        // Static, so callers pass the context; returns the absolute cache path, or null on any
        // failure.
        try {
            File cacheDir = new File(context.getCacheDir(), "media_thumbnails");
            // The folder under the app cache directory is created on first use.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Named after the source path's hash, so the same file maps to the same cache file
            // across binds and scans.
            String fileName = "thumb_" + Math.abs(filePath.hashCode()) + ".jpg";
            File thumbFile = new File(cacheDir, fileName);

            // An existing readable cache file is returned as it is and the passed bitmap is not
            // written; an unreadable one is overwritten.
            if (thumbFile.exists() && BitmapFactory.decodeFile(thumbFile.getAbsolutePath()) != null) {
                return thumbFile.getAbsolutePath();
            }

            // JPEG at quality 85; the stream closes automatically.
            try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } catch (Exception e) {
                // A partly written file is deleted before rethrowing, so a later call does not
                // find a broken file; the outer catch then returns null.
                thumbFile.delete();
                throw e;
            }
            return thumbFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
