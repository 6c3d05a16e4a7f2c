// Stand-in for the double-tap player library (com.github.vkay94:DoubleTapPlayerView, a variant
// that JitPack serves and Maven Central doesn't): the YouTube-style seek feedback. Each tap of a
// double-tap series asks the perform listener which way to go, seeks the player by the set number
// of seconds and shows the seconds added up on that side.
package com.github.vkay94.dtpv.youtube;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.vkay94.dtpv.DoubleTapPlayerView;
import com.google.android.exoplayer2.Player;

public class YouTubeOverlay extends FrameLayout {
    public interface PerformListener {
        void onAnimationStart();

        void onAnimationEnd();

        /**
         * @return true to seek forward, false to rewind, null to do nothing
         */
        Boolean shouldForward(Player player, DoubleTapPlayerView playerView, float posX);
    }

    /**
     * The feedback stays up for a fixed 750 ms after the last tap, while the library lets the
     * length of its animation be set.
     */
    private static final long SHOW_MS = 750;

    private final TextView feedback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::endAnimation;
    private Player player;
    private DoubleTapPlayerView playerView;
    private PerformListener performListener;
    private int seekSeconds = 10;
    private int shownSeconds;
    private Boolean shownForward;

    public YouTubeOverlay(Context context) {
        this(context, null);
    }

    public YouTubeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The feedback here is one still, translucent circle with a label, moved to the side that
        // was tapped; the library's overlay draws an animated ripple arc and arrow icons instead.
        feedback = new TextView(context);
        feedback.setTextColor(Color.WHITE);
        feedback.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x55FFFFFF);
        feedback.setBackground(circle);
        int size = (int) (120 * context.getResources().getDisplayMetrics().density);
        addView(feedback, new LayoutParams(size, size, Gravity.CENTER_VERTICAL));
    }

    public YouTubeOverlay player(Player player) {
        this.player = player;
        return this;
    }

    public YouTubeOverlay playerView(DoubleTapPlayerView playerView) {
        this.playerView = playerView;
        return this;
    }

    public YouTubeOverlay seekSeconds(int seconds) {
        seekSeconds = seconds;
        return this;
    }

    public YouTubeOverlay performListener(PerformListener listener) {
        performListener = listener;
        return this;
    }

    /**
     * One tap of a double-tap series at x.
     */
    public void onDoubleTap(float posX) {
        if (player == null || playerView == null || performListener == null) {
            return;
        }
        Boolean forward = performListener.shouldForward(player, playerView, posX);
        if (forward == null) {
            return;
        }
        long step = seekSeconds * 1000L;
        long target = forward ? player.getCurrentPosition() + step : player.getCurrentPosition() - step;
        long duration = player.getDuration();
        player.seekTo(Math.max(0, duration > 0 ? Math.min(target, duration) : target));
        if (shownForward == null) {
            performListener.onAnimationStart();
        }
        shownSeconds = forward.equals(shownForward) ? shownSeconds + seekSeconds : seekSeconds;
        shownForward = forward;
        feedback.setText((forward ? "+" : "-") + shownSeconds + " giây");
        ((LayoutParams) feedback.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | (forward ? Gravity.END : Gravity.START);
        feedback.requestLayout();
        handler.removeCallbacks(end);
        handler.postDelayed(end, SHOW_MS);
    }

    private void endAnimation() {
        shownForward = null;
        shownSeconds = 0;
        if (performListener != null) {
            performListener.onAnimationEnd();
        }
    }
}
