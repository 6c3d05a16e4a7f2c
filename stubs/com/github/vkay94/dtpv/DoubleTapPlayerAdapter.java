// Stand-in for the double-tap player library (com.github.vkay94:DoubleTapPlayerView, a variant
// that JitPack serves and Maven Central doesn't): tap handling over any view, fed by its owner's
// touch listener. A double tap starts double-tap mode, in which each further tap within the
// timeout seeks again; outside it a confirmed single tap goes to the single-tap callback.
package com.github.vkay94.dtpv;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.vkay94.dtpv.youtube.YouTubeOverlay;

public class DoubleTapPlayerAdapter implements DoubleTapPlayerView {
    public interface OnSingleTap {
        void onSingleTap(MotionEvent event);
    }

    private static final long DOUBLE_TAP_MODE_MS = 650;

    private final View view;
    private final GestureDetector detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endDoubleTapMode = this::cancelInDoubleTapMode;
    private OnSingleTap singleTap;
    private YouTubeOverlay controller;
    private boolean isDoubleTapping;

    public DoubleTapPlayerAdapter(View view) {
        this.view = view;
        detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isDoubleTapping) {
                    tap(e);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!isDoubleTapping && singleTap != null) {
                    singleTap.onSingleTap(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!isDoubleTapping) {
                    isDoubleTapping = true;
                    tap(e);
                }
                return true;
            }
        });
    }

    private void tap(MotionEvent e) {
        handler.removeCallbacks(endDoubleTapMode);
        handler.postDelayed(endDoubleTapMode, DOUBLE_TAP_MODE_MS);
        if (controller != null) {
            controller.onDoubleTap(e.getX());
        }
    }

    public void onSingleTap(OnSingleTap listener) {
        singleTap = listener;
    }

    public void controller(YouTubeOverlay overlay) {
        controller = overlay;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public int getPlayerWidth() {
        return view.getWidth();
    }

    @Override
    public void cancelInDoubleTapMode() {
        handler.removeCallbacks(endDoubleTapMode);
        isDoubleTapping = false;
    }
}
