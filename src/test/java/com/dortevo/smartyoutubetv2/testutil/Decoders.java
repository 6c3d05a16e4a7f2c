package com.dortevo.smartyoutubetv2.testutil;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Gives the sandbox a decoder for a MIME type (Robolectric has none), so players select and play its tracks. */
public final class Decoders {
    private Decoders() {
    }

    public static void add(String mime, boolean isVideo) {
        String name = "test.decoder." + mime;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false);
        if (isVideo) {
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> {
            // Silent 16-bit output, frame-aligned like a real decoder's.
            out.put(new byte[in.remaining() / 4 * 4]);
            in.position(in.limit());
        }));
    }
}
