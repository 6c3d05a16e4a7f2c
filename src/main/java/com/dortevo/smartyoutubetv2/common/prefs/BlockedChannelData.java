/*
 * Each instance reads the same preferences file, so all state lives there and any number of
 * instances can be made.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Channels the user blocked, stored as a JSON object of channel id to channel name.
 */
public class BlockedChannelData {
    private static final String PREFS_NAME = "blocked_channel_data";
    private static final String KEY_CHANNELS = "blocked_channels";
    private final SharedPreferences mPrefs;

    private BlockedChannelData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static BlockedChannelData instance(Context context) {
        return new BlockedChannelData(context);
    }

    /**
     * Returns (id, name) pairs in the JSON object's key order.
     */
    public List<Pair<String, String>> getChannelIdsWithNames() {
        List<Pair<String, String>> result = new ArrayList<>();
        try {
            // Nothing stored gives "{}" and an empty list. Malformed JSON is logged and also gives
            // an empty list.
            JSONObject channels = new JSONObject(mPrefs.getString(KEY_CHANNELS, "{}"));
            for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // optString converts a non-string value to text instead of throwing.
                result.add(new Pair<>(id, channels.optString(id)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
