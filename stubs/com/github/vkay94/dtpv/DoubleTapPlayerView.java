// Stand-in for the double-tap player library (com.github.vkay94:DoubleTapPlayerView, a variant
// that JitPack serves and Maven Central doesn't): what the seek overlay needs of the view that
// takes the taps.
package com.github.vkay94.dtpv;

public interface DoubleTapPlayerView {
    int getPlayerWidth();

    /**
     * Leaves double-tap mode at once: the next tap is a single tap again.
     */
    void cancelInDoubleTapMode();
}
