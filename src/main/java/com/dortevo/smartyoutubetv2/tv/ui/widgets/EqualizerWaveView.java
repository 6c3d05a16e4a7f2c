/*
 * tick advances frame, redraws and posts itself again every 80 ms while isAnimating is set. onDraw
 * turns frame into the height of each bar.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "now playing" mark of a card: three bars that rise and fall while animating.
 */
public class EqualizerWaveView extends View {
    private static final long FRAME_MS = 80;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isAnimating;
    private long frame;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            frame++;
            invalidate();
            if (isAnimating) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public EqualizerWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF6D00);
    }

    public void startAnimation() {
        // The guard stops a second chain of ticks, which would double the speed.
        if (!isAnimating) {
            isAnimating = true;
            post(tick);
        }
    }

    public void stopAnimation() {
        isAnimating = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is split into five slots, with bars in slots 0, 2 and 4 and gaps between them.
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            double phase = (frame + i * 3) * 0.6;
            // Heights run from 30% to 100% of the view. Each bar's phase is 1.8 radians ahead of
            // the one before, so at frame 0 the first bar is at 0.3 and the second near 0.98.
            float level = 0.3f + 0.7f * (float) Math.abs(Math.sin(phase));
            float left = barWidth * (i * 2f);
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
    }
}
