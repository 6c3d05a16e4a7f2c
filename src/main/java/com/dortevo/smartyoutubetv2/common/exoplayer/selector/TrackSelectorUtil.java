/*
 * Picks the label from a format's fields. A format with a positive height is named as video. A
 * subtitle MIME type is named by its label or language. Anything else is named by its bitrate or
 * language. Null comes back when the matching branch has nothing to show.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.selector;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Locale;

/**
 * Short names of tracks for option lists: "720p60" for video, the language (or label) for
 * subtitles, "128 kbps" for audio.
 */
public final class TrackSelectorUtil {
    private TrackSelectorUtil() {
    }

    public static CharSequence buildTrackNameShort(Format format) {
        if (format == null) {
            return null;
        }
        // The sample MIME type wins, and the container type is used only when it is missing.
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
        // A positive height counts as video even when the MIME type says otherwise.
        if (MimeTypes.isVideo(mime) || format.height > 0) {
            if (format.height <= 0) {
                return null;
            }
            int fps = Math.round(format.frameRate);
            // A frame rate of 59.94 rounds to 60 and gives "720p60". A rate of 29.97 rounds to 30
            // and gives plain "720p", because only rates above 30 are appended.
            return format.height + "p" + (fps > 30 ? String.valueOf(fps) : "");
        }
        if (MimeTypes.isText(mime) || MimeTypes.APPLICATION_TTML.equals(mime) || MimeTypes.APPLICATION_SUBRIP.equals(mime)
                || MimeTypes.APPLICATION_TX3G.equals(mime)) {
            if (format.label != null) {
                return format.label;
            }
            // The language code is shown in the device's default locale.
            return format.language != null ? new Locale(format.language).getDisplayLanguage() : null;
        }
        // Integer division truncates, so a bitrate of 128999 shows as "128 kbps". Without a
        // bitrate the raw language code is returned, which may be null.
        return format.bitrate > 0 ? (format.bitrate / 1000) + " kbps" : format.language;
    }
}
