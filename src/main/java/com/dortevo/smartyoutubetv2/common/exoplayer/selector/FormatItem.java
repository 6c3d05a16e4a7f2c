package com.dortevo.smartyoutubetv2.common.exoplayer.selector;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * A choice of the player's options sheet: a fixed quality preset (a height cap), or a track the
 * player holds now, or subtitles off.
 */
public class FormatItem {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_SUBTITLE = 2;

    /** No cap: the track selector picks the best that fits. */
    public static final FormatItem VIDEO_AUTO = new FormatItem(TYPE_VIDEO, 0, null);
    public static final FormatItem VIDEO_FHD_VP9_60 = new FormatItem(TYPE_VIDEO, 1080, null);
    public static final FormatItem VIDEO_HD_AVC_30 = new FormatItem(TYPE_VIDEO, 720, null);
    public static final FormatItem VIDEO_SD_AVC_30 = new FormatItem(TYPE_VIDEO, 480, null);
    public static final FormatItem VIDEO_SUB_SD_AVC_30 = new FormatItem(TYPE_VIDEO, 360, null);
    public static final FormatItem SUBTITLE_NONE = new FormatItem(TYPE_SUBTITLE, 0, null);

    public final int type;
    /** Height cap of a preset, 0 for none. */
    public final int maxHeight;
    /** The track behind the choice, null for a preset. */
    public final MediaTrack track;

    public FormatItem(int type, int maxHeight, MediaTrack track) {
        this.type = type;
        this.maxHeight = maxHeight;
        this.track = track;
    }

    /** One track of one group of the player's current tracks. */
    public static class MediaTrack {
        public final TrackGroup group;
        public final int index;
        public final Format format;

        public MediaTrack(TrackGroup group, int index) {
            this.group = group;
            this.index = index;
            this.format = group.getFormat(index);
        }
    }
}
