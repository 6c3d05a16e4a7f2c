package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel avatar urls seen so far, by channel id and by channel name.
 */
public class ChannelAvatarCache {
    private static final Map<String, String> sById = new HashMap<>();
    private static final Map<String, String> sByName = new HashMap<>();

    public static synchronized void put(String channelId, String name, String avatarUrl) {
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            return;
        }
        if (channelId != null) {
            sById.put(channelId, avatarUrl);
        }
        if (name != null) {
            sByName.put(name, avatarUrl);
        }
    }

    /**
     * @return the url, looked up by id first, or null
     */
    public static synchronized String get(String channelId, String name) {
        String url = channelId != null ? sById.get(channelId) : null;
        return url != null ? url : (name != null ? sByName.get(name) : null);
    }
}
