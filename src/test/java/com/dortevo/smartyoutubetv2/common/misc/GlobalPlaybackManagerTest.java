/*
 * Checks that GlobalPlaybackManager.stopAllPlayers stops every registered player except the one
 * passed in. It registers one player twice and unregisters and re-registers another, then checks
 * that each player is stopped exactly once. The test players remove themselves from the registry
 * while they are being stopped.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalPlaybackManagerTest {
    @Test
    public void stopAllPlayersStopsAllButTheSparedOne() {
        GlobalPlaybackManager manager = GlobalPlaybackManager.instance();
        Player first = new Player();
        Player spared = new Player();
        Player third = new Player();
        manager.registerPlayerActivity(first);
        manager.registerPlayerActivity(spared);
        manager.registerPlayerActivity(third);
        // A duplicate registration must not lead to a second stop; third is still expected to be
        // stopped exactly once.
        manager.registerPlayerActivity(third);
        manager.unregisterPlayerActivity(first);
        // first was removed and then added back, so it must be registered exactly once again.
        manager.registerPlayerActivity(first);

        // Each player unregisters itself inside forceStopAndRelease, so this call has to cope with
        // the registry shrinking while it runs.
        manager.stopAllPlayers(RuntimeEnvironment.getApplication(), spared);

        assertEquals(1, first.stops);
        assertEquals(0, spared.stops);
        assertEquals(1, third.stops);
        // The manager is a single shared instance, so every player is removed to keep
        // registrations from carrying into other tests.
        for (Player player : new Player[]{first, spared, third}) {
            manager.unregisterPlayerActivity(player);
        }
    }

    /**
     * Unregisters itself while it stops, as the player activities do when they finish.
     */
    private static class Player implements GlobalPlaybackManager.KillablePlayer {
        int stops;

        @Override
        public void forceStopAndRelease() {
            stops++;
            // This removal happens during stopAllPlayers' own pass over the registered players.
            GlobalPlaybackManager.instance().unregisterPlayerActivity(this);
        }

        @Override public boolean isPlayingNow() { return true; }
        @Override public boolean isInPipMode() { return false; }
    }
}
