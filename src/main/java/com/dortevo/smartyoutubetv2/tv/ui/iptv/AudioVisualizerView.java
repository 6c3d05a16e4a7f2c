/*
 * Draws an animated bar spectrum for an audio session, with a white cap above each bar marking its
 * recent peak. setAudioSessionId attaches an Android Visualizer whose callbacks store waveform and
 * FFT bytes and request a redraw. If attaching fails, the view falls back to static mode, which
 * animates synthetic sine-driven levels instead. Each onDraw computes target heights into
 * mBarHeights, eases them into mSmoothHeights and mPeakHeights, paints them, and then schedules
 * the next frame for as long as the view is active. release() must run before reattaching, because
 * it tears down the Visualizer and zeroes all of the animation state.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AudioVisualizerView extends View {
    private static final String TAG = "AudioVisualizerView";
    private static final int DEFAULT_COLOR = 0xFFFF6D00;
    private static final int DEFAULT_BAR_COUNT = 64;
    private static final int NUM_CLUSTERS = 3;
    /**
     * Share of each bar slot filled by the bar. The rest is split evenly on both sides as a gap.
     */
    private static final float BAR_WIDTH_RATIO = 0.91f;
    /**
     * Fraction of full height a peak cap drops per frame once its hold expires. Falling from 1.0
     * takes about 167 frames.
     */
    private static final float PEAK_FALL_SPEED = 0.006f;
    /**
     * Number of frames a peak cap stays still after being pushed up, before it starts to fall.
     */
    private static final int PEAK_HOLD_FRAMES = 24;

    private Visualizer mVisualizer;
    /**
     * -1 means no session. release() resets it to -1, so after a failed attach it reads -1 again.
     */
    private int mAudioSessionId = -1;
    private boolean mIsActive = false;
    private boolean mStaticMode = false;
    private boolean mIsVisualizationEnabled = true;
    /**
     * Bar count, fixed at DEFAULT_BAR_COUNT. All per-bar arrays are sized from it in init().
     */
    private int mPoints = DEFAULT_BAR_COUNT;
    private int mColor = DEFAULT_COLOR;
    private byte[] mRawAudioBytes;
    private byte[] mFftBytes;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Normalized 0..1 target heights, rewritten every frame by the compute methods.
     */
    private float[] mBarHeights;
    /**
     * Eased heights that are actually drawn. They rise fast and fall slowly toward mBarHeights.
     */
    private float[] mSmoothHeights;
    private float[] mPeakHeights;
    private int[] mPeakHoldCounters;
    /**
     * Raw per-frame bass, mid and treble levels. Index 0 is bass, 1 is mid and 2 is treble.
     */
    private final float[] mClusterEnergies = new float[NUM_CLUSTERS];
    private final float[] mSmoothedClusterEnergies = new float[NUM_CLUSTERS];
    private float mBarSpacing = -1f;
    private float mCapHeightPx = 3.5f;

    public AudioVisualizerView(Context context) {
        this(context, null);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBarHeights = new float[mPoints];
        mSmoothHeights = new float[mPoints];
        mPeakHeights = new float[mPoints];
        mPeakHoldCounters = new int[mPoints];
        mBarSpacing = -1f;
        for (int i = 0; i < NUM_CLUSTERS; i++) {
            mClusterEnergies[i] = 0.05f;
            mSmoothedClusterEnergies[i] = 0.05f;
        }
        // Cap thickness scales with screen density and never drops below 2px. For example, density
        // 2.0 gives 4.8px, while 0.75 gives 1.8, which is raised to 2.
        mCapHeightPx = Math.max(2f, getResources().getDisplayMetrics().density * 2.4f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        mCapPaint.setStyle(Paint.Style.FILL);
        mCapPaint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    public void setDensity(float density) {
        invalidate();
    }

    public void setRawAudioBytes(byte[] bytes) {
        mRawAudioBytes = bytes;
        postInvalidate();
    }

    public void setAudioSessionId(int sessionId) {
        // Skips work only when the same session is already live. Reaching static mode for a
        // session, or a new id, forces a full release and reattach.
        if (sessionId == mAudioSessionId && mIsActive && !mStaticMode) {
            return;
        }
        // release() also sets mAudioSessionId to -1, so the new id must be assigned after it.
        release();
        mAudioSessionId = sessionId;
        // Ids of zero or below leave the view released and inactive, so onDraw draws nothing.
        if (sessionId > 0) {
            try {
                mVisualizer = new Visualizer(sessionId);
                int[] captureRange = Visualizer.getCaptureSizeRange();
                // Requests the largest capture size the device allows. This gives the most FFT
                // bins and waveform samples per callback.
                mVisualizer.setCaptureSize(captureRange[1]);
                mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                        mRawAudioBytes = waveform;
                        mStaticMode = false;
                        postInvalidate();
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                        mFftBytes = fft;
                        mStaticMode = false;
                        postInvalidate();
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, true);
                
                mIsActive = true;
                mStaticMode = false;
                mVisualizer.setEnabled(true);
            } catch (Exception e) {
                Log.e(TAG, "Visualizer attach failed for session " + sessionId, e);
                release();
                // startStaticMode calls release() again, so the stored session id ends up at -1
                // and isActive() reports true in static mode.
                startStaticMode();
            }
        }
    }

    public void release() {
        mIsActive = false;
        mStaticMode = false;
        if (mVisualizer != null) {
            try {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            } catch (Exception ignored) {}
            mVisualizer = null;
        }
        mAudioSessionId = -1;
        mRawAudioBytes = null;
        mFftBytes = null;
        mBarSpacing = -1f;
        // Zeroing the eased heights and peaks makes the next attach start from empty bars instead
        // of the old frame.
        if (mBarHeights != null) {
            for (int i = 0; i < mPoints; i++) {
                mBarHeights[i] = 0.0f;
                mSmoothHeights[i] = 0.0f;
                mPeakHeights[i] = 0.0f;
                mPeakHoldCounters[i] = 0;
            }
        }
        for (int i = 0; i < NUM_CLUSTERS; i++) {
            mClusterEnergies[i] = 0.0f;
            mSmoothedClusterEnergies[i] = 0.0f;
        }
        invalidate();
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isStaticMode() {
        return mStaticMode;
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    public void startStaticMode() {
        release();
        mStaticMode = true;
        mIsActive = true;
        invalidate();
    }

    public void show() {
        mIsVisualizationEnabled = true;
        invalidate();
    }

    public void hide() {
        mIsVisualizationEnabled = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            mBarSpacing = (float) w / mPoints;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inactive and hidden views return before postInvalidateOnAnimation, which stops the frame
        // loop. show(), setAudioSessionId or startStaticMode restart it through invalidate.
        if (!mIsActive && !mStaticMode) return;
        if (!mIsVisualizationEnabled) return;

        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;

        final float barSpacing = (float) w / mPoints;
        mBarSpacing = barSpacing;

        if (mStaticMode) {
            computeStaticSpectrum();
        } else {
            computeLiveSpectrum();
        }

        for (int i = 0; i < mPoints; i++) {
            float target = mBarHeights[i];
            // Asymmetric easing. Rising closes 88% of the gap per frame, while falling closes only
            // 16%. So a bar jumping from 0 to 1 shows 0.88 at once, and one dropping from 1 to 0
            // shows 0.84 after one frame.
            if (target >= mSmoothHeights[i]) {
                mSmoothHeights[i] += (target - mSmoothHeights[i]) * 0.88f;
            } else {
                mSmoothHeights[i] += (target - mSmoothHeights[i]) * 0.16f;
            }

            // A peak follows the bar upward and resets its hold counter. Once the bar drops, the
            // peak waits PEAK_HOLD_FRAMES frames, then sinks by PEAK_FALL_SPEED each frame down to
            // 0.
            if (mSmoothHeights[i] >= mPeakHeights[i]) {
                mPeakHeights[i] = mSmoothHeights[i];
                mPeakHoldCounters[i] = PEAK_HOLD_FRAMES;
            } else if (mPeakHoldCounters[i] > 0) {
                mPeakHoldCounters[i]--;
            } else {
                mPeakHeights[i] -= PEAK_FALL_SPEED;
                if (mPeakHeights[i] < 0.0f) mPeakHeights[i] = 0.0f;
            }
        }

        // With 20px slots, each bar is 18.2px wide with a 0.9px gap on each side.
        final float brick = barSpacing * BAR_WIDTH_RATIO;
        final float gap = (barSpacing - brick) / 2f;
        final float bottom = h;
        // Bars reach at most 92% of the view height, which leaves headroom for the caps.
        final float maxBarHeight = bottom * 0.92f;

        mPaint.setShader(null);
        mPaint.setColor(mColor);

        for (int i = 0; i < mPoints; i++) {
            float barH = mSmoothHeights[i] * maxBarHeight;
            // A 2px minimum keeps a thin baseline visible even in silence.
            if (barH < 2.0f) barH = 2.0f;

            float left = i * barSpacing + gap;
            float right = left + brick;
            canvas.drawRect(left, bottom - barH, right, bottom, mPaint);

            float peak = mPeakHeights[i];
            // Caps are skipped for near-zero peaks. They sit 2px above the peak line, are
            // mCapHeightPx tall, and are clamped at the top edge.
            if (peak > 0.04f) {
                float peakY = bottom - (peak * maxBarHeight);
                float capTop = Math.max(0, peakY - mCapHeightPx - 2f);
                float capBottom = Math.max(0, peakY - 2f);
                canvas.drawRect(left, capTop, right, capBottom, mCapPaint);
            }
        }

        if (mIsActive || mStaticMode) {
            postInvalidateOnAnimation();
        }
    }

    private void computeLiveSpectrum() {
        // FFT bytes are read as real/imaginary pairs, and at most 512 bytes (256 bins) are used.
        // Bass takes bins 2..7, mid takes 24..84, and treble runs from 85 to half of fftMax. Each
        // band's peak magnitude is scaled by its own gain.
        if (mFftBytes != null && mFftBytes.length >= 64) {
            int fftMax = Math.min(mFftBytes.length, 512);
            mClusterEnergies[0] = getFftMagnitude(2, 8, fftMax) * 3.6f;   // Bass
            mClusterEnergies[1] = getFftMagnitude(24, 85, fftMax) * 5.2f; // Midrange
            mClusterEnergies[2] = getFftMagnitude(85, fftMax / 2, fftMax) * 3.6f;  // Treble
        } else if (mRawAudioBytes != null && mRawAudioBytes.length > 0) {
            int rawLen = mRawAudioBytes.length;
            int third = rawLen / 3;
            mClusterEnergies[0] = getWaveformAverage(0, third) * 2.8f;            // Bass amplitude
            mClusterEnergies[1] = getWaveformTransients(third, third * 2) * 3.8f; // Mid transients
            mClusterEnergies[2] = getWaveformAverage(third * 2, rawLen) * 2.8f;   // Treble amplitude
        }

        for (int i = 0; i < NUM_CLUSTERS; i++) {
            // Levels are clamped to 0.02..1 and then eased. Rises keep 85% of the new value. Falls
            // keep 70% of the old value for mid and 80% for the others. For example, from 0.5 to
            // 0.1, mid becomes 0.38 and bass or treble become 0.42.
            float val = Math.max(0.02f, Math.min(1.0f, mClusterEnergies[i]));
            if (val >= mSmoothedClusterEnergies[i]) {
                mSmoothedClusterEnergies[i] = mSmoothedClusterEnergies[i] * 0.15f + val * 0.85f;
            } else {
                float smooth = i == 1 ? 0.7f : 0.8f;
                mSmoothedClusterEnergies[i] = mSmoothedClusterEnergies[i] * smooth + val * (1.0f - smooth);
            }
        }

        double time = System.currentTimeMillis() / 100.0;
        // With 64 bars, the band centers fall at bars 10.24, 32 and 53.76.
        float bassCenter = mPoints * 0.16f;
        float midCenter = mPoints * 0.50f;
        float trebleCenter = mPoints * 0.84f;

        for (int i = 0; i < mPoints; i++) {
            double distBass = i - bassCenter;
            double distMid = i - midCenter;
            double distTreble = i - trebleCenter;

            // Wide gaussian weights for soft, natural frequency spillover
            double wBass = Math.exp(-(distBass * distBass) / 45.0);
            double wMid = Math.exp(-(distMid * distMid) / 55.0);
            double wTreble = Math.exp(-(distTreble * distTreble) / 45.0);

            // The envelope peaks near each band center and never drops below 0.12. The mid weight
            // is boosted by 1.25 so the middle of the display stands tallest.
            float envelope = (float) (0.12 + 0.88 * Math.max(wBass, Math.max(wMid * 1.25, wTreble)));

            float clusterVal;
            // Each bar takes the level of the band whose Gaussian weight is largest. Ties go to
            // mid first, then bass.
            if (wMid >= wBass && wMid >= wTreble) {
                clusterVal = mSmoothedClusterEnergies[1];
            } else if (wBass >= wTreble) {
                clusterVal = mSmoothedClusterEnergies[0];
            } else {
                clusterVal = mSmoothedClusterEnergies[2];
            }

            // When FFT data is present, each bar also blends in its own bin's magnitude at 60%.
            // For example, with 512 bytes, bar 32 of 64 reads bin 512*32/256 = 64, which is bytes
            // 128 and 129. Bins are clamped to the range 2..length/2-1.
            if (mFftBytes != null && mFftBytes.length >= 64) {
                int limit = mFftBytes.length / 2 - 1;
                int start = Math.min(limit, Math.max(2, mFftBytes.length * i / (mPoints * 4)));
                float re = mFftBytes[start * 2] / 128.0f;
                float im = start * 2 + 1 < mFftBytes.length ? mFftBytes[start * 2 + 1] / 128.0f : 0.0f;
                float mag = (float) Math.sqrt(re * re + im * im);
                clusterVal = clusterVal * 0.4f + Math.min(1.0f, mag * 3.8f) * 0.6f;
            }

            // A fixed per-bar pseudo-random factor from 0.45 to about 1.26, so neighbouring bars
            // differ. For example, bar 1 gives (31+17+23)%23 = 2, so the factor is about 0.524.
            int randPos = (i * 31 + i % 3 * 17 + i % 7 * 23) % 23;
            float variation = 0.45f + (randPos / 23.0f) * 0.85f;
            // A small sine ripple that travels along the bars over time, so quiet input still
            // moves.
            float microWave = (float) (0.06 * Math.sin(time * 0.5 + i * 0.7));
            
            float base = clusterVal * variation + microWave;
            // Raising to the 1.6 power exaggerates loud bars over quiet ones. For example, base
            // times envelope of 0.5 yields 0.5^1.6 * 1.45 ≈ 0.48 before clamping to 0.02..0.98.
            float height = (float) Math.pow(Math.max(0.0, base * envelope), 1.6) * 1.45f;
            mBarHeights[i] = Math.max(0.02f, Math.min(0.98f, height));
        }
    }

    private void computeStaticSpectrum() {
        double time = System.currentTimeMillis() / 1000.0;
        double fastTime = System.currentTimeMillis() / 100.0;

        // Independent, smooth sine-waves for bass, mid, treble presence
        double bassPresence = Math.pow(Math.max(0, Math.sin(time * 2.0 * Math.PI)), 4.0);
        double midPresence = Math.pow(Math.max(0, Math.sin(time * 5.0 * Math.PI + 0.4) + Math.cos(time * 8.0 * Math.PI) * 0.4), 2.5);
        double treblePresence = Math.pow(Math.max(0, Math.sin(time * 1.6 * Math.PI + 1.8)), 3.5);

        // Static band levels stay in a small floor-plus-pulse range. Bass runs from 0.04 to 0.96.
        float vBass = (float) (0.04 + bassPresence * 0.92);
        float vMid = (float) (0.05 + midPresence * 0.95);
        float vTreble = (float) (0.04 + treblePresence * 0.88);

        float bassCenter = mPoints * 0.16f;
        float midCenter = mPoints * 0.50f;
        float trebleCenter = mPoints * 0.84f;

        for (int i = 0; i < mPoints; i++) {
            double distBass = i - bassCenter;
            double distMid = i - midCenter;
            double distTreble = i - trebleCenter;

            double wBass = Math.exp(-(distBass * distBass) / 45.0);
            double wMid = Math.exp(-(distMid * distMid) / 55.0);
            double wTreble = Math.exp(-(distTreble * distTreble) / 45.0);

            float envelope = (float) (0.12 + 0.88 * Math.max(wBass, Math.max(wMid * 1.25, wTreble)));

            float clusterVal;
            if (wMid >= wBass && wMid >= wTreble) {
                clusterVal = vMid;
            } else if (wBass >= wTreble) {
                clusterVal = vBass;
            } else {
                clusterVal = vTreble;
            }

            int hash = (i * 31 + i % 3 * 17 + i % 7 * 23) % 23;
            float diversity = 0.45f + (hash / 23.0f) * 0.85f;
            float shimmer = (float) (0.05 * Math.sin(0.5 * fastTime + i * 0.7));
            
            float targetVal = clusterVal * diversity + shimmer;
            // Uses the same band layout as live mode, with a slightly softer curve (power 1.5,
            // gain 1.35).
            float height = (float) Math.pow(Math.max(0.0, targetVal * envelope), 1.5) * 1.35f;
            mBarHeights[i] = Math.max(0.02f, Math.min(0.98f, height));
        }
    }

    /**
     * Returns the peak magnitude over bins lowIdx..highIdx-1, each bin read as a byte pair divided
     * by 128. For example, (2, 8, 512) scans byte indices 4..14. The loop stops before fftMax-1,
     * so every read stays inside the array.
     */
    private float getFftMagnitude(int lowIdx, int highIdx, int fftMax) {
        if (mFftBytes == null) return 0f;
        float max = 0;
        int limit = Math.min(highIdx * 2, fftMax - 1);
        for (int idx = lowIdx * 2; idx < limit; idx += 2) {
            float re = mFftBytes[idx] / 128.0f;
            float im = idx + 1 < fftMax ? mFftBytes[idx + 1] / 128.0f : 0;
            float mag = (float) Math.sqrt(re * re + im * im);
            if (mag > max) max = mag;
        }
        return max;
    }

    private float getWaveformAverage(int lowIdx, int highIdx) {
        if (mRawAudioBytes == null || lowIdx >= highIdx || lowIdx >= mRawAudioBytes.length) return 0f;
        float sum = 0;
        int maxS = Math.min(highIdx, mRawAudioBytes.length);
        for (int i = lowIdx; i < maxS; i++) {
            // Samples are unsigned 8-bit and centered on 128, so |value-128|/128 gives amplitude
            // in the range 0..1. For example, byte 0 gives 1.0.
            int val = mRawAudioBytes[i] & 0xFF;
            sum += Math.abs(val - 128);
        }
        return (sum / (maxS - lowIdx)) / 128.0f;
    }

    private float getWaveformTransients(int lowIdx, int highIdx) {
        if (mRawAudioBytes == null || lowIdx >= highIdx || lowIdx >= mRawAudioBytes.length) return 0f;
        float max = 0;
        int maxE = Math.min(highIdx, mRawAudioBytes.length);
        // Starting at index 1 or later guarantees that i-1 is a valid previous sample.
        for (int i = Math.max(1, lowIdx); i < maxE; i++) {
            float val = Math.abs((mRawAudioBytes[i] & 0xFF) - (mRawAudioBytes[i - 1] & 0xFF)) / 128.0f;
            if (val > max) max = val;
        }
        return max;
    }
}
