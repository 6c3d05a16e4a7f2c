// Stand-in for the maker's mediaserviceinterfaces library: where the streams of one video are.
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaItemFormatInfo {
    String getHlsManifestUrl();

    String getDashManifestUrl();

    /**
     * A progressive stream holding both audio and video, or null.
     */
    String getStreamUrl();
}
