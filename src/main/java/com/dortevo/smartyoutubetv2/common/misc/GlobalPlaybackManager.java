package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live players, so that starting one player can stop the others.
 */
public class GlobalPlaybackManager {
    private static GlobalPlaybackManager sInstance;
    private final List<KillablePlayer> mPlayers = new ArrayList<>();

    public interface KillablePlayer {
        void forceStopAndRelease();

        boolean isPlayingNow();

        boolean isInPipMode();
    }

    public static GlobalPlaybackManager instance() {
        if (sInstance == null) {
            sInstance = new GlobalPlaybackManager();
        }
        return sInstance;
    }

    public void registerPlayerActivity(KillablePlayer player) {
        if (!mPlayers.contains(player)) {
            mPlayers.add(player);
        }
    }

    public void unregisterPlayerActivity(KillablePlayer player) {
        mPlayers.remove(player);
    }

    /**
     * Stops and releases every registered player except the given one (null spares none).
     */
    public void stopAllPlayers(Context context, KillablePlayer except) {
        // A player may unregister itself while it stops.
        for (KillablePlayer player : new ArrayList<>(mPlayers)) {
            if (player != except) {
                player.forceStopAndRelease();
            }
        }
    }
}
