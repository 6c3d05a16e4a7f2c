/*
 * Plays a movie or episode inside a web engine view, in one of two ways: it loads the bundled
 * HLS/MP4 player page and hands it the stream URL, or it loads an embed page and injects a
 * JavaScript bridge into it. Callers start it through the companion play(), which packs the URL,
 * headers, episode list (as JSON) and index into intent extras. onCreate unpacks them, records
 * history, optionally asks whether to resume, and then calls loadVideo. Page scripts report play,
 * pause, time, end and error back through the AndroidBridge interface, which keeps videoPlaying,
 * the position fields, resume storage, the keep-awake state and the media notification in step. In
 * phone mode dispatchTouchEvent turns touches into tap, double-tap and drag gestures, while
 * dispatchKeyEvent turns remote keys into window.seek and window.togglePlay calls. Back or leaving
 * the app can move playback into picture-in-picture, and onDestroy or forceStopAndRelease save the
 * position and release the engine.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.m3u.resolver.EmbedUrlResolver
import com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity
import com.dortevo.smartyoutubetv2.common.misc.PlaybackWakeService
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.plugin.models.Episode
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData
import com.dortevo.smartyoutubetv2.common.prefs.VideoResumeManager
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.movie.engine.WebEngine
import com.dortevo.smartyoutubetv2.tv.ui.movie.engine.WebEngineFactory
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import java.net.URL
import java.util.Locale

/**
 * Implements KillablePlayer, which gives GlobalPlaybackManager a way to query playing and
 * picture-in-picture state and to force this player to stop. onCreate registers the activity with
 * the manager and onDestroy unregisters it.
 */
class WebPlayerActivity : MotherActivity(), GlobalPlaybackManager.KillablePlayer {
    private val TAG = "WebPlayerActivity"

    /**
     * Created in setupWebView by WebEngineFactory. Every command to the page goes through
     * evaluateJavascript on this object. Because every call uses a safe call, commands issued
     * before setupWebView, or after forceStopAndRelease sets it to null, are silently dropped.
     */
    private var webEngine: WebEngine? = null
    /**
     * Spinner shown by showLoading(true) whenever a load or episode resolution starts. It is
     * hidden when the page finishes, when progress reaches 80, or on a load error.
     */
    private var loadingSpinner: ProgressBar? = null
    private var backButton: View? = null

    /**
     * The stream or embed URL that is currently playing. Episode changes replace it with the
     * resolved URL. It is also the key for VideoResumeManager, so saved positions are stored under
     * whatever URL was actually loaded.
     */
    private var videoUrl: String? = null
    /**
     * Taken from the "Custom-Js" or "custom_js" header and evaluated after every onPageFinished.
     * loadVideo strips both keys from the headers it sends with an embed request.
     */
    private var customJsToInject: String? = null
    private var videoTitle: String? = null
    /**
     * Serializable map from the launch intent. User-Agent feeds the engine and EmbedUrlResolver.
     * Referer or Origin becomes the base URL of the bundled player page. The remaining safe
     * entries become request headers for embed pages.
     */
    private var videoHeaders: Map<String, String>? = null
    /**
     * Main-looper handler created in onCreate. Being lateinit, any use before onCreate throws. All
     * delayed hides, auto-hide timers and delayed JavaScript calls are posted here, and onDestroy
     * and forceStopAndRelease remove them all at once.
     */
    private lateinit var handler: Handler
    /**
     * Set to true only by the onVideoPlaying bridge callback. Pause, end and error callbacks clear
     * it, and so does showLoading(true). It drives the keep-alive state, whether onPause starts
     * PlaybackWakeService, the notification play state and isPlayingNow.
     */
    private var videoPlaying = false
    /**
     * Set once back leaves without picture-in-picture. onPause then stops the engine instead of
     * keeping audio alive, and onUserLeaveHint skips entering picture-in-picture during the exit.
     */
    private var isBackPressed = false
    /**
     * Chosen in the resume dialog. It is used once, by the delayed seek in injectVideoUrl or
     * injectEmbedBridge, and reset to zero afterwards, so later page reloads start from where the
     * page itself starts.
     */
    private var pendingResumePositionMs: Long = 0L
    /**
     * Last position and duration reported by onTimeUpdate, written only while the duration is
     * positive. The drag-seek gesture reads them, the notification receives them, and they are
     * saved as the resume point on destroy when the position is at least 10 s.
     */
    private var currentVideoPositionMs: Long = 0L
    private var currentVideoDurationMs: Long = 0L

    /**
     * Position of the last playback state pushed to the media notification. A new state is pushed
     * only when the position moves more than 4000 ms away from it in either direction. Example:
     * after a sync at 10000 ms, the next push happens past 14000 ms, or below 6000 ms after a
     * backward seek.
     */
    private var lastNotifSyncPos = 0L
    /**
     * Records whether the spinner was showing when picture-in-picture began, so exitPipUi restores
     * it only in that case.
     */
    private var spinnerVisibleBeforePip = false

    // Overlay Controls
    private var container: FrameLayout? = null
    private var rotateButton: View? = null
    private var lockButton: View? = null
    private var touchLockOverlay: View? = null
    private var unlockButton: View? = null
    /**
     * While true, dispatchTouchEvent swallows every touch except one on the visible unlock button.
     * dispatchKeyEvent swallows every key except back, and onBackPressed uses back to unlock
     * instead of leaving.
     */
    private var isTouchLocked = false

    // Gesture controls
    private var gestureOverlay: View? = null
    /**
     * Volume and brightness HUDs. The drag handlers show one at a time, and hideHUDs hides both
     * 1.5 s after the finger lifts.
     */
    private var hudVolume: View? = null
    private var pbVolume: ProgressBar? = null
    private var tvVolume: TextView? = null
    private var hudBrightness: View? = null
    private var pbBrightness: ProgressBar? = null
    private var tvBrightness: TextView? = null

    /**
     * Container for the double-tap side labels and the centre drag-seek label. Only one of the
     * three panels is visible at a time.
     */
    private var gestureFeedbackLayout: View? = null
    private var seekLeftLayout: View? = null
    private var seekLeftText: TextView? = null
    private var seekRightLayout: View? = null
    private var seekRightText: TextView? = null
    private var seekCenterLayout: View? = null
    private var seekCenterText: TextView? = null
    private var seekCenterDelta: TextView? = null

    /**
     * Created only in phone mode by setupGestures. In TV mode it stays null and touches bypass the
     * gesture logic entirely.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Touch-down coordinates. Every drag delta is measured from here, so each move computes the
     * total displacement since the finger went down rather than the step since the last event.
     */
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Chosen once per drag, when the 40 px threshold is first crossed in ACTION_MOVE. It is reset
     * to 0 on every down, up and cancel, so one drag can never switch between seeking and
     * volume/brightness.
     */
    private var activeGestureType = 0 // 0 = none, 1 = Seek, 2 = Volume/Brightness
    private var isGestureStarted = false
    /**
     * Volume and window brightness read when the drag is recognised. The handlers add their delta
     * to these starting values, so repeated move events do not compound. Brightness becomes 0.5
     * when the window reports a negative value, meaning no override is set.
     */
    private var initialVolume = 0
    private var initialBrightness = 0.5f
    /**
     * True when the touch starts in the bottom 18% of the view (y above 0.82 of the height). Such
     * touches never start a custom drag, which leaves the page's own seek bar usable.
     */
    private var isInTimelineZone = false
    /**
     * Time of the previous double tap. A double tap within 1200 ms of it adds 10 to
     * accumulatedSeekSeconds; otherwise the counter restarts at 10.
     */
    private var lastDoubleTapTime = 0L
    /**
     * Running total shown in the double-tap label. Each double tap still seeks by exactly 10 s.
     * Example: three quick double taps on the right show +10s, +20s and +30s while the video moves
     * 10 s each time.
     */
    private var accumulatedSeekSeconds = 10
    /**
     * Set by handleSeekGesture during a horizontal drag. On finger up it tells dispatchTouchEvent
     * to commit the pending seek and fade out the centre label.
     */
    private var isSeeking = false

    /**
     * Result of the latest drag-seek move, committed on finger up. A position of 0 means no
     * absolute target could be computed, and the up handler then falls back to the relative delta
     * in seconds.
     */
    private var pendingSeekDeltaSec = 0
    private var pendingSeekPositionMs = 0L

    /**
     * System audio service, assigned in onCreate after the null-URL check. The volume gesture and
     * the audio-focus calls depend on it.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Prevents repeated focus requests. It becomes true only when the request result is
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private var hasAudioFocus = false

    /**
     * Called from onVideoPlaying on every play event, and does nothing while focus is already
     * held. From Android O the request uses an AudioFocusRequest with media usage and movie
     * content type and the shared listener; on older versions it uses the stream-based request on
     * STREAM_MUSIC.
     */
    private fun requestAudioFocus() {
        if (!hasAudioFocus) {
            val res = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val afr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
                audioManager.requestAudioFocus(afr)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            hasAudioFocus = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * Called from onDestroy and forceStopAndRelease. It runs only while focus is recorded as held,
     * so calling it twice is harmless.
     */
    private fun abandonAudioFocus() {
        if (hasAudioFocus) {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
            hasAudioFocus = false
        }
    }

    /**
     * Both permanent and transient loss pause the first video element in the page. The evaluation
     * is posted to the main handler. Only permanent loss clears hasAudioFocus, which means the
     * next play event asks for focus again. Gain and ducking changes are ignored, so playback does
     * not resume by itself.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) hasAudioFocus = false
                handler.post {
                    webEngine?.evaluateJavascript("var v = document.querySelector('video'); if (v) v.pause();")
                }
            }
        }
    }

    /**
     * Position in episodes of what is playing. -1 means no episode context: playNextEpisode and
     * playPreviousEpisode then return at once, and onVideoEnded finishes the activity instead.
     */
    private var currentEpisodeIndex: Int = -1
    private var episodes: List<Episode> = emptyList()
    /**
     * Shown as the notification subtitle, after the episode name when there is one.
     */
    private var serverName: String = ""

    /**
     * In phone mode while unlocked, shows back, rotate and lock and restarts their 3.5 s
     * auto-hide. In TV mode, or while locked, it forces all three hidden. It runs on every touch
     * down and every non-back key down, so any input keeps the buttons visible.
     */
    private fun showBackButton() {
        val isPhoneMode = GeneralData.instance(this).isPhoneMode
        if (isPhoneMode && !isTouchLocked) {
            handler.removeCallbacks(hideBackRunnable)
            backButton?.visibility = View.VISIBLE
            rotateButton?.visibility = View.VISIBLE
            lockButton?.visibility = View.VISIBLE
            handler.postDelayed(hideBackRunnable, 3500)
        } else {
            backButton?.visibility = View.GONE
            rotateButton?.visibility = View.GONE
            lockButton?.visibility = View.GONE
        }
    }

    private fun toggleControls(e: MotionEvent? = null) {
        val isPhoneMode = GeneralData.instance(this).isPhoneMode
        if (isPhoneMode && !isTouchLocked) {
            if (backButton?.visibility == View.VISIBLE) {
                handler.removeCallbacks(hideBackRunnable)
                backButton?.visibility = View.GONE
                rotateButton?.visibility = View.GONE
                lockButton?.visibility = View.GONE
            } else {
                showBackButton()
            }
            triggerWebPlayerControls(e)
        }
    }

    /**
     * Sets controls on the bridged video (or the first video) and calls the page helpers
     * _showPlayerControls and showControls when they are defined. It then dispatches synthetic
     * mouse and pointer events on the video and its parent, so players that reveal their control
     * bar on hover show it.
     */
    private fun triggerWebPlayerControls(e: MotionEvent? = null) {
        webEngine?.evaluateJavascript("""
            (function() {
                var v = window._smartTubeVideo || document.querySelector('video');
                if (v) {
                    v.controls = true;
                }
                if (typeof window._showPlayerControls === 'function') {
                    window._showPlayerControls(v);
                }
                if (typeof window.showControls === 'function') {
                    window.showControls();
                }
                if (v) {
                    v.dispatchEvent(new MouseEvent('mousemove', { bubbles: true }));
                    v.dispatchEvent(new MouseEvent('mouseover', { bubbles: true }));
                    v.dispatchEvent(new Event('pointermove', { bubbles: true }));
                    if (v.parentElement) {
                        v.parentElement.dispatchEvent(new MouseEvent('mousemove', { bubbles: true }));
                        v.parentElement.dispatchEvent(new Event('pointermove', { bubbles: true }));
                    }
                }
            })();
        """.trimIndent())
    }

    /**
     * Locking hides the buttons, the HUDs and the gesture feedback, then shows the full-screen
     * overlay and briefly shows the unlock button. Unlocking cancels the pending fade and hides
     * the overlay and unlock button. The flag is assigned first because
     * showUnlockButtonTemporarily and showBackButton both read it.
     */
    private fun lockTouch(lock: Boolean) {
        isTouchLocked = lock
        if (lock) {
            handler.removeCallbacks(hideBackRunnable)
            backButton?.visibility = View.GONE
            rotateButton?.visibility = View.GONE
            lockButton?.visibility = View.GONE
            hudVolume?.visibility = View.GONE
            hudBrightness?.visibility = View.GONE
            gestureFeedbackLayout?.visibility = View.GONE

            touchLockOverlay?.visibility = View.VISIBLE
            showUnlockButtonTemporarily()
            Toast.makeText(this, "Đã khoá cảm ứng màn hình", Toast.LENGTH_SHORT).show()
        } else {
            handler.removeCallbacks(hideUnlockRunnable)
            touchLockOverlay?.visibility = View.GONE
            unlockButton?.visibility = View.GONE
            showBackButton()
            Toast.makeText(this, "Đã mở khoá cảm ứng", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * gestureOverlay is hidden in every mode, so touches reach the web view directly. The detector
     * exists only in phone mode and handles taps and double taps; drags are handled separately in
     * dispatchTouchEvent.
     */
    private fun setupGestures() {
        val isPhoneMode = GeneralData.instance(this).isPhoneMode
        gestureOverlay?.visibility = View.GONE
        if (!isPhoneMode) return

        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Fires only after the double-tap timeout expires without a second tap, so a double
            // tap never also toggles the web controls.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (isTouchLocked) return true
                triggerWebPlayerControls(e)
                return true
            }

            // The left half of the view seeks back and the right half seeks forward, 10 s per
            // double tap. The label shows the accumulated total.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (isTouchLocked) return true
                // Falls back to the screen width while the container has not been laid out yet and
                // reports a width of 0.
                val viewWidth = container?.width?.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
                val isLeft = e.x < viewWidth / 2f

                val currentTime = System.currentTimeMillis()
                if (currentTime - lastDoubleTapTime < 1200) {
                    accumulatedSeekSeconds += 10
                } else {
                    accumulatedSeekSeconds = 10
                }
                lastDoubleTapTime = currentTime

                if (isLeft) {
                    seekBySeconds(-10)
                    showDoubleTapFeedback(true, accumulatedSeekSeconds)
                } else {
                    seekBySeconds(10)
                    showDoubleTapFeedback(false, accumulatedSeekSeconds)
                }
                return true
            }

            // Returning true from onDown keeps the detector tracking the sequence. Without it,
            // single and double taps would not be reported.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })
    }

    /**
     * While locked, consumes everything except touches on the visible unlock button. In phone
     * mode, every event first goes to the gesture detector. Drags are then classified as seek or
     * volume/brightness, and recognised drags are consumed. All other events reach the web view
     * through super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isTouchLocked) {
            val unlockBtn = unlockButton
            if (unlockBtn != null && unlockBtn.visibility == View.VISIBLE) {
                // Hit-tests in screen coordinates with getLocationOnScreen, so the check does not
                // depend on where the button sits in the view tree. Edges count as inside.
                val location = IntArray(2)
                unlockBtn.getLocationOnScreen(location)
                val rawX = ev.rawX.toInt()
                val rawY = ev.rawY.toInt()
                if (rawX >= location[0] && rawX <= location[0] + unlockBtn.width &&
                        rawY >= location[1] && rawY <= location[1] + unlockBtn.height) {
                    return super.dispatchTouchEvent(ev)
                }
            }

            // Only a new touch down re-shows the unlock button, so one touch restarts its 3 s
            // timer once rather than on every move.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                showUnlockButtonTemporarily()
            }
            return true
        }

        val isPhoneMode = GeneralData.instance(this).isPhoneMode
        if (!isPhoneMode) return super.dispatchTouchEvent(ev)

        // The detector sees every event, including ones consumed below, so taps and double taps
        // are still recognised whatever happens with drags.
        gestureDetector?.onTouchEvent(ev)

        val viewWidth = container?.width?.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val viewHeight = container?.height?.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                lastX = ev.x
                lastY = ev.y
                isGestureStarted = false
                activeGestureType = 0
                // The 0.82 split means the bottom 18% of the view is reserved for the page's own
                // timeline.
                isInTimelineZone = ev.y > viewHeight * 0.82f

                showBackButton()
            }
            MotionEvent.ACTION_MOVE -> {
                // deltaY is start minus current, so dragging upward gives a positive value and
                // raises volume or brightness.
                val deltaX = ev.x - startX
                val deltaY = startY - ev.y

                // A drag starts only with one pointer, outside the timeline zone, after moving
                // more than 40 px on either axis. The larger axis decides the type. Example: dx 50
                // and dy 30 gives seek; dx 20 and dy 45 gives volume/brightness.
                if (!isInTimelineZone && !isGestureStarted && ev.pointerCount == 1) {
                    if (Math.abs(deltaX) > 40f || Math.abs(deltaY) > 40f) {
                        isGestureStarted = true
                        activeGestureType = if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            1 // 1 = TYPE_SEEK
                        } else {
                            2 // 2 = TYPE_VD (Volume/Brightness)
                        }

                        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        val lp = window.attributes
                        initialBrightness = if (lp.screenBrightness < 0) 0.5f else lp.screenBrightness

                        // The web view has already received the down and earlier moves. A copy of
                        // this event, changed to ACTION_CANCEL, is sent through super to end the
                        // web view's touch stream. Later moves of this drag are consumed here and
                        // never reach it.
                        val cancelEvent = MotionEvent.obtain(ev)
                        cancelEvent.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancelEvent)
                        cancelEvent.recycle()
                        return true
                    }
                }

                if (isGestureStarted && ev.pointerCount == 1) {
                    when (activeGestureType) {
                        1 -> handleSeekGesture(deltaX, viewWidth)
                        2 -> {
                            // The side is chosen by the starting X rather than the current one:
                            // right half for volume, left half for brightness.
                            if (startX > viewWidth / 2f) {
                                handleVolumeGesture(deltaY, viewHeight)
                            } else {
                                handleBrightnessGesture(deltaY, viewHeight)
                            }
                        }
                    }
                    return true
                } else {
                    return super.dispatchTouchEvent(ev)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isGestureStarted) {
                    if (isSeeking) {
                        // Prefers an absolute seek when the duration is known and the target is
                        // positive. Otherwise a non-zero relative delta is applied. Example: with
                        // the duration unknown and the position unknown, a drag of +35 s ends as
                        // seekBySeconds(35).
                        if (currentVideoDurationMs > 0 && pendingSeekPositionMs > 0) {
                            seekToMs(pendingSeekPositionMs)
                        } else if (pendingSeekDeltaSec != 0) {
                            seekBySeconds(pendingSeekDeltaSec)
                        }
                        isSeeking = false
                        pendingSeekDeltaSec = 0
                        pendingSeekPositionMs = 0
                        // Keeps the final target label readable for 800 ms after the finger lifts
                        // before hiding it.
                        handler.postDelayed({
                            seekCenterLayout?.visibility = View.GONE
                            gestureFeedbackLayout?.visibility = View.GONE
                        }, 800)
                    }
                    isGestureStarted = false
                    activeGestureType = 0
                    hideHUDs()
                    return true
                } else {
                    isGestureStarted = false
                    activeGestureType = 0
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Maps a horizontal drag to a time shift. A full view width equals a range in seconds: max(90,
     * 20% of the duration in seconds), or 90 when the duration is unknown. Example: width 1080 and
     * duration 3600 s give a range of 720 s, so a 270 px drag gives 0.25 of the range, 180000 ms,
     * labelled +180. With a 300 s duration, 20% is only 60, so the range stays 90 and the same
     * drag gives 22500 ms, labelled +22.
     */
    private fun handleSeekGesture(deltaX: Float, viewWidth: Int) {
        val duration = currentVideoDurationMs
        val canSeekAbsolute = duration > 0

        val width = if (viewWidth > 0) viewWidth else resources.displayMetrics.widthPixels
        val proportion = deltaX / width
        val range = if (canSeekAbsolute) maxOf(90L, ((duration / 1000) * 0.20f).toLong()) else 90L
        val deltaMs = (proportion * range * 1000).toLong()
        // Integer division truncates toward zero, so -1999 ms is labelled -1.
        val deltaSec = (deltaMs / 1000).toInt()
        val deltaLabelStr = if (deltaSec >= 0) "+$deltaSec" else "$deltaSec"

        isSeeking = true

        gestureFeedbackLayout?.visibility = View.VISIBLE
        seekCenterLayout?.visibility = View.VISIBLE
        seekLeftLayout?.visibility = View.GONE
        seekRightLayout?.visibility = View.GONE

        // The target is the latest reported position plus the drag delta, clamped to [0,
        // duration]. Example: position 100000 ms, delta -180000 ms and duration 3600000 ms give a
        // target of 0.
        if (canSeekAbsolute) {
            val targetMs = (currentVideoPositionMs + deltaMs).coerceIn(0, duration)
            pendingSeekPositionMs = targetMs
            pendingSeekDeltaSec = deltaSec

            val posStr = formatTime(targetMs)
            val durStr = formatTime(duration)
            seekCenterText?.text = "$posStr / $durStr"
            seekCenterDelta?.text = "(${deltaLabelStr}s)"
        } else if (currentVideoPositionMs > 0) {
            val targetMs = maxOf(0L, currentVideoPositionMs + deltaMs)
            pendingSeekPositionMs = targetMs
            pendingSeekDeltaSec = deltaSec

            val posStr = formatTime(targetMs)
            seekCenterText?.text = "$posStr / --:--"
            seekCenterDelta?.text = "(${deltaLabelStr}s)"
        } else {
            pendingSeekDeltaSec = deltaSec
            pendingSeekPositionMs = 0
            seekCenterText?.text = if (deltaSec >= 0) "Tua nhanh" else "Tua lùi"
            seekCenterDelta?.text = "(${deltaLabelStr}s)"
        }
    }

    /**
     * A full-height drag changes volume by 1.2 times the maximum, so about 83% of the height
     * covers the whole range. Example: max 15, height 2000, an upward drag of 500 px and a
     * starting volume of 7 give 7 + 4.5 = 11.5, which truncates to 11 and shows 73%. Flags 0 means
     * no system volume UI appears.
     */
    private fun handleVolumeGesture(deltaY: Float, viewHeight: Int) {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val height = if (viewHeight > 0) viewHeight else resources.displayMetrics.heightPixels
        val volumeDelta = (deltaY / height) * maxVolume * 1.2f
        
        var newVolume = initialVolume + volumeDelta
        newVolume = newVolume.coerceIn(0f, maxVolume.toFloat())
        
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume.toInt(), 0)
        
        hudVolume?.visibility = View.VISIBLE
        hudBrightness?.visibility = View.GONE
        pbVolume?.max = maxVolume
        pbVolume?.progress = newVolume.toInt()
        // Guards against a maximum of 0, which would otherwise divide by zero.
        val volPercent = if (maxVolume > 0) (newVolume.toInt() * 100 / maxVolume) else 0
        tvVolume?.text = "$volPercent%"
    }

    /**
     * A full-height drag changes brightness by 1.2. The result is clamped to [0.01, 1.0], so the
     * override never reaches 0. Example: starting at 0.5, a downward drag of 400 px on a 2000 px
     * height gives 0.5 - 0.24 = 0.26, shown as 26%. Only this window's brightness changes, not the
     * system setting.
     */
    private fun handleBrightnessGesture(deltaY: Float, viewHeight: Int) {
        val height = if (viewHeight > 0) viewHeight else resources.displayMetrics.heightPixels
        val brightnessDelta = (deltaY / height) * 1.2f
        
        var newBrightness = initialBrightness + brightnessDelta
        newBrightness = newBrightness.coerceIn(0.01f, 1.0f)
        
        val lp = window.attributes
        lp.screenBrightness = newBrightness
        window.attributes = lp
        
        hudBrightness?.visibility = View.VISIBLE
        hudVolume?.visibility = View.GONE
        pbBrightness?.max = 100
        val brightVal = (newBrightness * 100).toInt()
        pbBrightness?.progress = brightVal
        tvBrightness?.text = "$brightVal%"
    }

    /**
     * Auto-hide for the three overlay buttons, scheduled by showBackButton and cancelled by toggle
     * and lock.
     */
    private val hideBackRunnable = Runnable {
        backButton?.visibility = View.GONE
        rotateButton?.visibility = View.GONE
        lockButton?.visibility = View.GONE
    }
    
    /**
     * Scheduled 3 s after the unlock button is shown. It starts the fade-out in hideUnlockButton.
     */
    private val hideUnlockRunnable = Runnable {
        hideUnlockButton()
    }

    /**
     * Hides both HUDs. hideHUDs reschedules it 1.5 s after each drag ends.
     */
    private val hideHudRunnable = Runnable {
        hudVolume?.visibility = View.GONE
        hudBrightness?.visibility = View.GONE
    }

    /**
     * Hides the double-tap side labels and their container 800 ms after the last double tap.
     */
    private val hideDoubleTapRunnable = Runnable {
        seekLeftLayout?.visibility = View.GONE
        seekRightLayout?.visibility = View.GONE
        gestureFeedbackLayout?.visibility = View.GONE
    }

    /**
     * Removes the pending hide before posting a new one, so only the latest drag's 1.5 s timer is
     * active.
     */
    private fun hideHUDs() {
        handler.removeCallbacks(hideHudRunnable)
        handler.postDelayed(hideHudRunnable, 1500)
    }

    /**
     * Shows the side that was tapped with the accumulated total and hides the centre drag label,
     * since both share gestureFeedbackLayout.
     */
    private fun showDoubleTapFeedback(isLeft: Boolean, totalSeconds: Int) {
        gestureFeedbackLayout?.visibility = View.VISIBLE
        seekCenterLayout?.visibility = View.GONE

        if (isLeft) {
            seekLeftLayout?.visibility = View.VISIBLE
            seekRightLayout?.visibility = View.GONE
            seekLeftText?.text = "-${totalSeconds}s"
        } else {
            seekRightLayout?.visibility = View.VISIBLE
            seekLeftLayout?.visibility = View.GONE
            seekRightText?.text = "+${totalSeconds}s"
        }

        // Reposting on each double tap keeps the label up for 800 ms after the last tap in a
        // burst.
        handler.removeCallbacks(hideDoubleTapRunnable)
        handler.postDelayed(hideDoubleTapRunnable, 800)
    }

    /**
     * Prefers window.seek, which the bundled player page and the embed bridge both define.
     * Otherwise it shifts currentTime on the bridged video (if still attached) or the first video,
     * clamped to [0, duration]; an unknown duration of NaN or 0 becomes 999999. With no video at
     * all, it sends an arrow keydown (keyCode 37 or 39) to the document for pages that seek on
     * arrow keys.
     */
    private fun seekBySeconds(deltaSec: Int) {
        val js = """
            (function() {
                if (typeof window.seek === 'function') {
                    window.seek($deltaSec);
                } else {
                    var v = (window._smartTubeVideo && window._smartTubeVideo.isConnected) ? window._smartTubeVideo : document.querySelector('video');
                    if (v) {
                        v.currentTime = Math.max(0, Math.min(v.duration || 999999, v.currentTime + ($deltaSec)));
                        if (typeof window._showPlayerControls === 'function') window._showPlayerControls(v);
                    } else {
                        var k = $deltaSec < 0 ? 37 : 39;
                        var kn = $deltaSec < 0 ? 'ArrowLeft' : 'ArrowRight';
                        document.dispatchEvent(new KeyboardEvent('keydown', { key: kn, code: kn, keyCode: k, which: k, bubbles: true }));
                    }
                }
            })();
        """.trimIndent()
        webEngine?.evaluateJavascript(js)
    }

    /**
     * Sends the target in seconds as a decimal, for example 90500 ms as 90.5. It prefers
     * window.seekTo and otherwise sets currentTime directly. There is no key fallback when no
     * video is found.
     */
    private fun seekToMs(targetMs: Long) {
        val secStr = targetMs / 1000.0
        val js = """
            (function() {
                if (typeof window.seekTo === 'function') {
                    window.seekTo($secStr);
                } else {
                    var v = (window._smartTubeVideo && window._smartTubeVideo.isConnected) ? window._smartTubeVideo : document.querySelector('video');
                    if (v) {
                        v.currentTime = $secStr;
                        if (typeof window._showPlayerControls === 'function') window._showPlayerControls(v);
                    }
                }
            })();
        """.trimIndent()
        webEngine?.evaluateJavascript(js)
    }

    /**
     * Shows hours only when they are non-zero: 3725000 ms becomes 1:02:05 and 65000 ms becomes
     * 01:05. Negative input becomes 00:00. Locale.US keeps ASCII digits whatever the device
     * locale.
     */
    private fun formatTime(ms: Long): String {
        val totalSec = maxOf(0, ms / 1000)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }
    
    /**
     * Cancels any running fade and restores alpha to 1, so a touch during the fade-out brings the
     * button back fully. The 3 s hide timer then restarts. It does nothing while unlocked.
     */
    private fun showUnlockButtonTemporarily() {
        if (!isTouchLocked) return
        handler.removeCallbacks(hideUnlockRunnable)
        unlockButton?.animate()?.cancel()
        unlockButton?.alpha = 1f
        unlockButton?.visibility = View.VISIBLE
        handler.postDelayed(hideUnlockRunnable, 3000)
    }
    
    /**
     * Fades the button out over 300 ms, then sets it to GONE and resets alpha to 1 so the next
     * show starts opaque. It acts only while still locked.
     */
    private fun hideUnlockButton() {
        if (isTouchLocked) {
            unlockButton?.animate()?.cancel()
            unlockButton?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
                unlockButton?.visibility = View.GONE
                unlockButton?.alpha = 1f
            }?.start()
        }
    }

    /**
     * Flips between the sensor landscape and sensor portrait requests based on the current
     * configuration. Both sensor variants still let the device rotate between the two directions
     * of that orientation.
     */
    private fun toggleOrientation() {
        val current = resources.configuration.orientation
        if (current == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        showBackButton()
    }
    
    /**
     * Records the spinner state and hides the spinner, the buttons and the lock overlay. It also
     * turns off native controls on every video in the top document, so the small window shows only
     * the picture. Script errors are ignored.
     */
    private fun enterPipUi() {
        spinnerVisibleBeforePip = loadingSpinner?.visibility == View.VISIBLE
        loadingSpinner?.visibility = View.GONE
        backButton?.visibility = View.GONE
        rotateButton?.visibility = View.GONE
        lockButton?.visibility = View.GONE
        touchLockOverlay?.visibility = View.GONE
        try {
            webEngine?.evaluateJavascript("(function(){document.querySelectorAll('video').forEach(function(v){v.controls=false});})()")
        } catch (_: Exception) {}
    }

    /**
     * Restores the spinner only if it was visible before. While locked it brings back the lock
     * overlay and unlock button instead of the normal buttons. Native video controls are switched
     * back on.
     */
    private fun exitPipUi() {
        if (spinnerVisibleBeforePip) loadingSpinner?.visibility = View.VISIBLE
        if (isTouchLocked) {
            touchLockOverlay?.visibility = View.VISIBLE
            showUnlockButtonTemporarily()
        } else {
            showBackButton()
        }
        try {
            webEngine?.evaluateJavascript("(function(){document.querySelectorAll('video').forEach(function(v){v.controls=true});})()")
        } catch (_: Exception) {}
    }

    
    override fun onUserInteraction() {
        super.onUserInteraction()
    }

    /**
     * Entries with '*' have the star removed and must prefix the URL's host. For example, "ads.*"
     * matches a host starting with "ads." but not one that merely contains it. Entries without a
     * star match anywhere in the lowercase URL, path and query included. Any substring from
     * AD_URL_PATTERNS also counts.
     */
    private fun isAdUrl(url: String): Boolean {
        val lower = url.lowercase()
        return AD_DOMAINS.any { domain ->
            if (domain.contains("*")) {
                val regex = domain.replace("*", "")
                try {
                    val host = extractHost(lower)
                    host != null && host.startsWith(regex)
                } catch (_: Exception) { false }
            } else lower.contains(domain)
        } || AD_URL_PATTERNS.any { lower.contains(it) }
    }

    /**
     * Host from java.net.URL, lowercased. Malformed URLs give null, so wildcard entries cannot
     * match them, though the plain-substring checks still apply.
     */
    private fun extractHost(url: String): String? {
        return try {
            URL(url).host?.lowercase()
        } catch (_: Exception) { null }
    }

    /**
     * Wraps the trimmed and re-indented CSS in a template literal and appends it as a style
     * element to document.head. Every matched element is hidden, sized to zero and moved
     * off-screen. The :not clauses in AD_BLOCK_CSS exempt player and subtitle containers.
     */
    private fun injectAdBlockingCSS() {
        val css = AD_BLOCK_CSS.trimIndent().prependIndent("    ")
        val js = "    (function() {\n        var style = document.createElement('style');\n        style.textContent = `\n$css\n`;\n        document.head.appendChild(style);\n    })();"
        webEngine?.evaluateJavascript(js)
    }

    private fun injectAdBlockingJS() {
        webEngine?.evaluateJavascript(AD_BLOCK_JS)
    }

    /**
     * Called from onPageFinished only for embed pages, so the bundled player page never receives
     * these styles or scripts. Each page finish injects them again.
     */
    private fun applyAdBlocking() {
        injectAdBlockingCSS()
        injectAdBlockingJS()
        Log.d(TAG, "Ad blocking injected")
    }

    /**
     * Needs a valid current index, a next entry and an http id. The title keeps everything after
     * the first " - " as the base. Example: "E1 - Show" becomes "E2 - Show"; a title without " - "
     * is used whole as the base. Direct stream URLs load at once. Others go through
     * EmbedUrlResolver on a worker thread, falling back to the raw URL when the result is empty.
     * The index advances before resolution finishes.
     */
    private fun playNextEpisode() {
        if (currentEpisodeIndex < 0 || episodes.isEmpty()) return
        val nextIndex = currentEpisodeIndex + 1
        if (nextIndex >= episodes.size) return
        val ep = episodes[nextIndex]
        val url = ep.id
        if (url == null || !url.startsWith("http")) return
        currentEpisodeIndex = nextIndex
        val originalTitle = videoTitle ?: ""
        var baseMovieTitle = originalTitle
        if (baseMovieTitle.contains(" - ")) {
            baseMovieTitle = baseMovieTitle.substring(baseMovieTitle.indexOf(" - ") + 3).trim()
        }
        if (baseMovieTitle.isNotEmpty()) {
            videoTitle = ep.name + " - " + baseMovieTitle
        }
        Log.d("MovieDebug", "[USER_ACTION] [NEXT_EPISODE] -> Chuyển sang Tập Tiếp Theo: '${ep.name}' (Tập ${nextIndex+1}/${episodes.size}) -> Link: '$url'")
        if (isDirectStreamUrl(url)) {
            videoUrl = url
            handler.post { loadVideo() }
        } else {
            showLoading(true)
            Thread {
                // Headers are read on the worker thread. They are only replaced in onCreate,
                // before any episode change can run.
                val ua: String? = videoHeaders?.get("User-Agent")
                val ref: String? = videoHeaders?.get("Referer")
                val resolved: String = EmbedUrlResolver.resolve(url, ua, ref, null, null)
                // Posts back to the main looper because videoUrl, loadVideo and the engine are
                // only used there.
                handler.post {
                    videoUrl = if (resolved.isEmpty()) url else resolved
                    loadVideo()
                }
            }.start()
        }
    }

    /**
     * Mirror of playNextEpisode for index - 1, requiring a current index of at least 1. The title
     * rewrite, logging and direct-or-resolve choice are the same.
     */
    private fun playPreviousEpisode() {
        if (currentEpisodeIndex <= 0 || episodes.isEmpty()) return
        val prevIndex = currentEpisodeIndex - 1
        val ep = episodes[prevIndex]
        val url = ep.id
        if (url == null || !url.startsWith("http")) return
        currentEpisodeIndex = prevIndex
        val originalTitle = videoTitle ?: ""
        var baseMovieTitle = originalTitle
        if (baseMovieTitle.contains(" - ")) {
            baseMovieTitle = baseMovieTitle.substring(baseMovieTitle.indexOf(" - ") + 3).trim()
        }
        if (baseMovieTitle.isNotEmpty()) {
            videoTitle = ep.name + " - " + baseMovieTitle
        }
        Log.d("MovieDebug", "[USER_ACTION] [PREV_EPISODE] -> Chuyển về Tập Trước Đây: '${ep.name}' (Tập ${prevIndex+1}/${episodes.size}) -> Link: '$url'")
        if (isDirectStreamUrl(url)) {
            videoUrl = url
            handler.post { loadVideo() }
        } else {
            showLoading(true)
            Thread {
                val ua: String? = videoHeaders?.get("User-Agent")
                val ref: String? = videoHeaders?.get("Referer")
                val resolved: String = EmbedUrlResolver.resolve(url, ua, ref, null, null)
                handler.post {
                    videoUrl = if (resolved.isEmpty()) url else resolved
                    loadVideo()
                }
            }.start()
        }
    }

    /**
     * Builds a down and an up event 100 ms apart at the view's centre, in the view's own
     * coordinates, and sends them straight to the target. Both events are recycled afterwards.
     */
    private fun simulateClick(target: View?) {
        if (target == null) return
        val x = target.width / 2f
        val y = target.height / 2f
        val downTime = SystemClock.uptimeMillis()
        val downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        val upEvent = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, x, y, 0)
        target.dispatchTouchEvent(downEvent)
        target.dispatchTouchEvent(upEvent)
        downEvent.recycle()
        upEvent.recycle()
    }

    /**
     * window.superDispatchKeyEvent passes keys into the view hierarchy without going back through
     * this activity's dispatchKeyEvent, so the simulated key does not re-enter the interception
     * that triggered it.
     */
    private fun simulateKey(keyCode: Int) {
        val downEvent = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val upEvent = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        window.superDispatchKeyEvent(downEvent)
        window.superDispatchKeyEvent(upEvent)
    }
    
    /**
     * Only key-down events are intercepted. Up events, and any keys not listed below, fall through
     * to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While locked, every key except back is swallowed. Back then reaches onBackPressed, which
        // unlocks.
        if (isTouchLocked && event.keyCode != KeyEvent.KEYCODE_BACK) {
            return true
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode != KeyEvent.KEYCODE_BACK) {
                showBackButton()
            }

            // Intercept key events and send commands directly to WebView
            // without requiring focus on a specific element
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    onBackPressed()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The callback receives the JSON-encoded result. "\"no_video\"" means
                    // window.seek is missing or found nothing to seek; "null" means it returned
                    // nothing. In either case a native D-pad key is replayed so the page can
                    // handle it itself.
                    webEngine?.evaluateJavascript("window.seek ? window.seek(-10) : 'no_video'") { result ->
                        if (result == "\"no_video\"" || result == "null") {
                            simulateKey(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    webEngine?.evaluateJavascript("window.seek ? window.seek(10) : 'no_video'") { result ->
                        if (result == "\"no_video\"" || result == "null") {
                            simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                    }
                    return true
                }

                // Fast-forward and rewind are mapped to the same 10 s seeks, and to the same D-pad
                // replay, as right and left.
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    webEngine?.evaluateJavascript("window.seek ? window.seek(10) : 'no_video'") { result ->
                        if (result == "\"no_video\"" || result == "null") {
                            simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT)
                        }
                    }
                    return true
                }

                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    webEngine?.evaluateJavascript("window.seek ? window.seek(-10) : 'no_video'") { result ->
                        if (result == "\"no_video\"" || result == "null") {
                            simulateKey(KeyEvent.KEYCODE_DPAD_LEFT)
                        }
                    }
                    return true
                }

                // Up and down step through the episode list. Both methods return early without an
                // episode context or at either end of the list.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    playPreviousEpisode()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    playNextEpisode()
                    return true
                }

                // Centre, enter and play/pause toggle playback through window.togglePlay.
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Don't toggle play/pause if an Android UI element has focus (e.g. backButton)
                    val hasFocusOnUiElement = (backButton?.hasFocus() == true) || (currentFocus == backButton)

                    if (hasFocusOnUiElement) {
                        // Let Android handle the keystroke natively to trigger the button's onClickListener
                        return super.dispatchKeyEvent(event)
                    }

                    // The bundled page's togglePlay returns a boolean and the embed bridge returns
                    // 'ok'. Only a missing function ("no_video") or a null result falls back to a
                    // synthetic click at the centre of the web view.
                    webEngine?.evaluateJavascript("window.togglePlay ? window.togglePlay() : 'no_video'") { result ->
                        if (result == "\"no_video\"" || result == "null") {
                            // No video element: simulate a click on the WebView to activate embeds
                            simulateClick(webEngine?.getView())
                        }
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only replaces the stored intent. Later reads of its extras, such as movie_json in
     * onBackPressed, then see the newest values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Extra keys shared by play() and onCreate. "movie_json" and "source_url" are written as
     * literals in play(), onCreate and onBackPressed, so all three must use the same strings.
     */
    companion object {
        private const val EXTRA_VIDEO_URL = "video_url"
        private const val EXTRA_TITLE = "video_title"
        private const val EXTRA_HEADERS = "video_headers"
        private const val EXTRA_IS_EMBED = "is_embed"
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_EPISODES_JSON = "episodes_json"
        private const val EXTRA_EPISODE_INDEX = "episode_index"
        /**
         * Script source for the bundled page's first hls.js load. PLAYER_HTML writes in two
         * further sources if Hls is still undefined after each attempt.
         */
        private const val HLSJS_CDN = "https://cdn.jsdelivr.net/npm/hls.js@latest"
        /**
         * Entries containing '*' are host prefixes once the star is removed. All other entries are
         * plain substrings of the whole URL. The set also lists link-shortener hosts, so requests
         * and navigations through them are blocked as well.
         */
        private val AD_DOMAINS = setOf(
            "googleads.g.doubleclick.net", "pagead2.googlesyndication.com",
            "adservice.google.com", "www.googleadservices.com",
            "tpc.googlesyndication.com", "googletagmanager.com", "googlesyndication.com",
            "doubleclick.net", "google-analytics.com",
            "pixel.facebook.com", "connect.facebook.net", "www.facebook.com/tr",
            "facebook.com/tr",
            "adnxs.com", "adsrvr.org", "advertising.com", "casalemedia.com",
            "contextweb.com", "demdex.net", "doubleverify.com", "exelator.com",
            "eyeota.net", "taboola.com", "outbrain.com", "quantserve.com",
            "scorecardresearch.com", "turn.com", "rubiconproject.com", "pubmatic.com",
            "openx.net", "sharethrough.com", "spotxchange.com", "teads.tv",
            "tribalfusion.com", "bidswitch.net", "bluekai.com", "bombora.com",
            "criteo.com", "criteo.net", "crwdcntrl.net", "mathtag.com",
            "media.net", "moatads.com", "narrativ.com", "nativo.com",
            "sail-horizon.com", "segmentify.com", "sharethis.com",
            "smartadserver.com", "stickyadstv.com", "yieldmo.com",
            "quangcao.*", "adv.*", "ads.*", "ad.*",
            "adservice.*", "adserver.*", "adsense.*", "adclick.*", "adlog.*",
            "bit.ly", "tinyurl.com", "goo.gl", "shorte.st", "adf.ly",
            "bc.vc", "ouo.io", "sh.st",
            "clicks.*", "popads.net", "popcash.net", "propellerads.com",
            "hilltopads.com", "juicyads.com", "exoclick.com"
        )
        /**
         * Matched as plain substrings of the lowercase URL, so each pattern hits wherever it
         * appears: host, path or query.
         */
        private val AD_URL_PATTERNS = listOf(
            "/ad/", "/ads/", "/advert/", "/banner/", "/popup/",
            "/popunder/", "/interstitial/", "/preroll/", "/midroll/",
            "/postroll/", "/overlay/", "/skin/", "/sponsor/",
            "/tracking/", "/pixel.", "/beacon.", "/impression/",
            "/click/", "/affiliate/", ".gif?", "doubleclick.net",
            "googlesyndication.com", "adserver", "adview", "adserve",
            "video_ad", "pre_ad", "mid_ad", "?ad=", "&ad=",
            "/ad_", "_ad.", "interstitial", "splash", "welcome_ad"
        )
        /**
         * Selectors for ad-like class and id fragments, common ad iframe sizes, modals, overlays,
         * sticky and floating blocks, and image links that open new targets. Most carry :not
         * exclusions for #ssPlay, jw, player, video-js and #sub-cfg-modal, so player chrome and
         * the subtitle dialog stay visible.
         */
        private const val AD_BLOCK_CSS = """
            /* Hide common ad containers (excluding media players) */
            [class*='ad-']:not(#ssPlay):not(.jwplayer):not([class*='jw']):not([id*='player']):not([class*='player']):not([class*='video-js']),
            [class*='ad_']:not(#ssPlay):not(.jwplayer):not([class*='jw']):not([id*='player']):not([class*='player']):not([class*='video-js']),
            [class*='ads-']:not(#ssPlay):not(.jwplayer):not([class*='jw']):not([id*='player']):not([class*='player']):not([class*='video-js']),
            [class*='ads_']:not(#ssPlay):not(.jwplayer):not([class*='jw']):not([id*='player']):not([class*='player']):not([class*='video-js']),
            [class*='advert']:not(#ssPlay):not(.jwplayer):not([class*='jw']):not([id*='player']):not([class*='player']),
            [id*='ad-']:not(#ssPlay):not([id*='player']),
            [id*='ad_']:not(#ssPlay):not([id*='player']),
            [id*='ads-']:not(#ssPlay):not([id*='player']),
            [id*='ads_']:not(#ssPlay):not([id*='player']),
            [id*='advert'], [class*='banner'], [class*='sponsor'],
            [class*='popup']:not(#ssPlay *):not(.jwplayer *):not([class*='jw'] *):not([class*='player'] *),
            [class*='overlay-ad'], [class*='modal-ad'], [class*='interstitial'],
            iframe[src*='doubleclick'], iframe[src*='googlesyndication'],
            iframe[src*='facebook.com/tr'], iframe[src*='ads'],
            iframe[width='300'][height='250'],  /* common ad size */
            iframe[width='728'][height='90'],   /* leaderboard */
            iframe[width='160'][height='600'],  /* skyscraper */
            div[class*='ad-wrapper'], div[class*='ad-container'],
            div[class*='ad-slot'], div[class*='ad-unit'],
            div[id*='gpt_ad'], div[id*='google_ads'],
            /* Popups and modals (excluding players and custom subtitle dialogs) */
            div[class*='modal']:not([class*='player']):not(#sub-cfg-modal):not(#sub-cfg-modal *),
            div[class*='popup']:not([class*='player']):not(.jwplayer *):not([class*='jw'] *),
            div[class*='overlay']:not([class*='player']):not([class*='control']):not([id*='sub']):not(.jwplayer *):not([class*='jw'] *),
            div[class*='backdrop']:not([class*='player']):not(#sub-cfg-modal),
            /* Video ads overlays */
            div[class*='preroll']:not(.jwplayer *), div[class*='midroll']:not(.jwplayer *),
            div[class*='video-ad']:not(.jwplayer *), div[class*='vast'],
            /* Floating/sticky ads */
            div[class*='sticky']:not(#ssPlay):not(#ssPlay *):not(.jwplayer *),
            div[class*='floating-ad'],
            div[class*='fixed-ad'], div[class*='bottom-ad'],
            div[class*='top-ad'], div[class*='side-ad'],
            /* Vietnamese common ad patterns */
            div[class*='quangcao'], div[class*='banner-ad'],
            a[href*='redirect'] > img, a[target='_blank'] > img
            { display: none !important; visibility: hidden !important;
              opacity: 0 !important; pointer-events: none !important;
              width: 0 !important; height: 0 !important;
              position: absolute !important; left: -9999px !important; }
        """
        /**
         * Replaces window.open and the alert, confirm and prompt dialogs with no-ops; confirm
         * returns false and prompt returns null. removeAds deletes matching iframes, ad-pattern
         * elements and fixed overlays with z-index above 9000 that contain no video. It runs at
         * DOM ready and again at 500, 1500 and 3000 ms. A MutationObserver then removes newly
         * added iframes with listed src fragments, plus added nodes with ad class or id fragments.
         * isPlayerElement protects media and player containers throughout.
         */
        private const val AD_BLOCK_JS = """
            (function() {
                // Block window.open (popup ads)
                window.open = function() { return null; };

                // Block alert/confirm/prompt (often abused by ad sites)
                window.alert = function() {};
                window.confirm = function() { return false; };
                window.prompt = function() { return null; };

                function isPlayerElement(node) {
                    if (!node) return false;
                    if (node.nodeType !== 1) return false;
                    var id = (node.id || '').toLowerCase();
                    var cls = (node.className || '').toString().toLowerCase();
                    var tag = (node.tagName || '').toLowerCase();
                    if (tag === 'video' || tag === 'audio') return true;
                    if (id === 'ssplay' || id.indexOf('player') > -1 || id.indexOf('sub-') > -1) return true;
                    if (cls.indexOf('jw') > -1 || cls.indexOf('player') > -1 || cls.indexOf('vjs') > -1 ||
                        cls.indexOf('plyr') > -1 || cls.indexOf('video-js') > -1 || cls.indexOf('ctrl') > -1) return true;
                    if (node.closest && node.closest('#ssPlay, .jwplayer, [id*="player"], .video-js, #sub-cfg-modal, .jw-display, .jw-wrapper')) return true;
                    return false;
                }

                // Remove elements after DOM ready
                function removeAds() {
                    // Remove iframes from ad domains
                    var iframes = document.querySelectorAll('iframe');
                    for (var i = 0; i < iframes.length; i++) {
                        var src = (iframes[i].src || '').toLowerCase();
                        if (src.indexOf('doubleclick') > -1 ||
                            src.indexOf('googlesyndication') > -1 ||
                            src.indexOf('facebook.com/tr') > -1 ||
                            src.indexOf('/ad/') > -1 ||
                            src.indexOf('/ads/') > -1 ||
                            src.indexOf('adservice') > -1 ||
                            src.indexOf('adserver') > -1 ||
                            src.indexOf('tracking') > -1 ||
                            src.indexOf('pixel') > -1 ||
                            src.indexOf('beacon') > -1) {
                            if (!isPlayerElement(iframes[i])) {
                                iframes[i].remove();
                            }
                        }
                    }

                    // Remove common ad elements
                    var selectors = [
                        '[class*="ad-"]', '[class*="ad_"]', '[class*="ads-"]',
                        '[id*="ad-"]', '[id*="ad_"]', '[id*="ads-"]',
                        '[class*="banner"]', '[class*="sponsor"]',
                        '[class*="popup"]', '[class*="overlay-ad"]',
                        '[class*="interstitial"]', '[class*="modal-ad"]',
                        '[id*="gpt_ad"]', '[id*="google_ads"]',
                        '[class*="vast"]', 'div[class*="bottom-ad"]', 'div[class*="top-ad"]'
                    ];
                    selectors.forEach(function(sel) {
                        try {
                            var els = document.querySelectorAll(sel);
                            for (var j = els.length - 1; j >= 0; j--) {
                                if (!isPlayerElement(els[j])) {
                                    els[j].remove();
                                }
                            }
                        } catch(e) {}
                    });

                    // Remove any click-jacking overlays
                    var overlays = document.querySelectorAll(
                        'div[style*="position: fixed"], div[style*="z-index: 9999"]'
                    );
                    for (var k = 0; k < overlays.length; k++) {
                        var node = overlays[k];
                        if (isPlayerElement(node)) continue;
                        var st = node.style;
                        if (st.zIndex > 9000 && node.querySelector('video') === null) {
                            node.remove();
                        }
                    }
                }

                // Run on DOM ready
                if (document.readyState === 'loading') {
                    document.addEventListener('DOMContentLoaded', removeAds);
                } else {
                    removeAds();
                }

                // Run again after a delay (for dynamically loaded ads)
                setTimeout(removeAds, 500);
                setTimeout(removeAds, 1500);
                setTimeout(removeAds, 3000);

                // MutationObserver to catch dynamically injected ads
                // NOTE: Do NOT blindly remove all iframes — blob/HLS iframes created by players are legitimate
                var AD_IFRAME_SRCS = ['doubleclick','googlesyndication','facebook.com/tr','/ad/','/ads/','adservice','adserver','tracking','pixel','beacon'];
                var observer = new MutationObserver(function(mutations) {
                    for (var i = 0; i < mutations.length; i++) {
                        var nodes = mutations[i].addedNodes;
                        for (var j = 0; j < nodes.length; j++) {
                            var node = nodes[j];
                            if (node.nodeType !== 1) continue;
                            if (isPlayerElement(node)) continue;
                            var tag = (node.tagName || '').toLowerCase();
                            var cls = (node.className || '').toString().toLowerCase();
                            var id = (node.id || '').toLowerCase();
                            var src = (node.src || '').toLowerCase();
                            // Only remove iframes from known ad domains — NOT all iframes
                            if (tag === 'iframe') {
                                var isAdIframe = false;
                                for (var k = 0; k < AD_IFRAME_SRCS.length; k++) {
                                    if (src.indexOf(AD_IFRAME_SRCS[k]) > -1) { isAdIframe = true; break; }
                                }
                                if (isAdIframe) node.remove();
                                continue;
                            }
                            // Remove known ad class/id patterns (excluding 'banner' which JWPlayer uses for poster)
                            if (cls.indexOf('ad-') > -1 || cls.indexOf('ad_') > -1 ||
                                cls.indexOf('overlay-ad') > -1 || cls.indexOf('sponsor') > -1 ||
                                id.indexOf('ad-') > -1 || id.indexOf('ad_') > -1 ||
                                id.indexOf('gpt_ad') > -1) {
                                node.remove();
                            }
                        }
                    }
                });
                observer.observe(document.documentElement, {
                    childList: true, subtree: true
                });
            })();
        """

        /**
         * The bundled player page. It tries three hls.js sources, then polls every 100 ms, for up
         * to 5 s, to see whether Hls is ready. loadVideo treats .m3u8, data: and mpegurl URLs as
         * HLS, except MP4 paths carrying "#video.m3u8". data: URIs are decoded from base64 or
         * percent-encoding into a Blob URL. Playback then uses hls.js when ready, with a fragment
         * loader that passes each response through stripPngPrefix, then native HLS, then a plain
         * src. A fatal hls.js error falls back to the plain src. The page also defines window.seek
         * and window.seekTo, handles arrow, enter and space keys, and forwards video events to
         * AndroidBridge.
         */
        private val PLAYER_HTML = """<!DOCTYPE html><html><head>
<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>
<script src='$HLSJS_CDN'></script>
<script>
if (typeof Hls === 'undefined') {
    document.write('<script src="https://unpkg.com/hls.js@latest/dist/hls.min.js"><\/script>');
}
</script>
<script>
if (typeof Hls === 'undefined') {
    document.write('<script src="https://cdnjs.cloudflare.com/ajax/libs/hls.js/1.4.12/hls.min.js"><\/script>');
}
</script>
<style>
* { margin: 0; padding: 0; box-sizing: border-box; }
html, body { background: #000; overflow: hidden; height: 100%; width: 100%; }
video { width: 100%; height: 100%; object-fit: contain; display: block; }
</style></head><body>
<video id='video' controls controlslist='nodownload noremoteplayback' playsinline></video>
<script>
var video = document.getElementById('video');
var hls = null;
var hlsReady = false;

function stripPngPrefix(data) {
  if (data && data instanceof ArrayBuffer) {
    var u8 = new Uint8Array(data);
    if (u8.length > 8 && u8[0] === 137 && u8[1] === 80 && u8[2] === 78 && u8[3] === 71 &&
        u8[4] === 13 && u8[5] === 10 && u8[6] === 26 && u8[7] === 10) {
      for (var i = 8; i + 8 <= u8.length; i++) {
        if (u8[i] === 73 && u8[i+1] === 69 && u8[i+2] === 78 && u8[i+3] === 68) {
          return data.slice(i + 8);
        }
      }
    }
  }
  return data;
}

var CustomFragLoader = function(config) {
  var loader = new Hls.DefaultConfig.loader(config);
  this.abort = function() { loader.abort(); };
  this.destroy = function() { loader.destroy(); };
  this.load = function(context, config, callbacks) {
    var origSuccess = callbacks.onSuccess;
    callbacks.onSuccess = function(response, stats, context, networkDetails) {
      if (response && response.data) {
        response.data = stripPngPrefix(response.data);
      }
      origSuccess(response, stats, context, networkDetails);
    };
    loader.load(context, config, callbacks);
  };
};

function checkHlsReady() {
  if (typeof Hls !== 'undefined') {
    hlsReady = true;
  }
}
var hlsCheckInterval = setInterval(function() {
  checkHlsReady();
  if (hlsReady) clearInterval(hlsCheckInterval);
}, 100);
setTimeout(function() { clearInterval(hlsCheckInterval); }, 5000);

function loadVideo(url) {
  var cleanPath = url.split('?')[0].split('#')[0].toLowerCase();
  var isMp4 = cleanPath.endsWith('.mp4') || cleanPath.includes('.mp4');
  var isM3u8 = url.includes('.m3u8') || url.startsWith('data:') || url.includes('application/x-mpegurl') || url.includes('application/vnd.apple.mpegurl');
  
  // If it's an MP4 file with #video.m3u8 appended, it's not HLS
  if (isMp4 && url.includes('#video.m3u8')) {
      isM3u8 = false;
  }

  if (isM3u8) {
    if (url.startsWith('data:')) {
      try {
        var commaIdx = url.indexOf(',');
        if (commaIdx !== -1) {
          var meta = url.substring(0, commaIdx);
          var b64Data = url.substring(commaIdx + 1);
          var isBase64 = meta.indexOf('base64') !== -1;
          var decodedText = isBase64 ? atob(b64Data) : decodeURIComponent(b64Data);
          try {
            decodedText = decodeURIComponent(escape(decodedText));
          } catch(e) {}
          var blob = new Blob([decodedText], { type: 'application/x-mpegurl' });
          url = URL.createObjectURL(blob);
        }
      } catch(e) {
        console.error('Error decoding data URI in JS:', e);
      }
    }
    if (hlsReady && Hls.isSupported()) {
      if (hls) hls.destroy();
      hls = new Hls({ enableWorker: false, fLoader: CustomFragLoader, lowLatencyMode: false });
      hls.loadSource(url);
      hls.attachMedia(video);
      hls.on(Hls.Events.MANIFEST_PARSED, function() {
        video.play().catch(function(){});
      });
      hls.on(Hls.Events.ERROR, function(event, data) {
        if (data.fatal) {
          if (hls) { hls.destroy(); hls = null; }
          playDirect(url);
        }
      });
    } else if (video.canPlayType('application/vnd.apple.mpegurl')) {
      video.src = url;
      video.play().catch(function(){});
    } else {
      playDirect(url);
    }
  } else {
    playDirect(url);
  }
}

function playDirect(url) {
  if (hls) { hls.destroy(); hls = null; }
  video.src = url;
  video.play().catch(function(){});
}

function togglePlay() {
  if (video.paused) video.play(); else video.pause();
  return !video.paused;
}

function seek(secs) {
  video.currentTime = Math.max(0, Math.min(video.duration || 0, video.currentTime + secs));
  showControls();
  return 'ok';
}

function seekTo(sec) {
  video.currentTime = Math.max(0, Math.min(video.duration || 0, sec));
  showControls();
}
window.seek = seek;
window.seekTo = seekTo;

function showControls() {
  video.dispatchEvent(new MouseEvent('mousemove', { bubbles: true }));
  video.dispatchEvent(new MouseEvent('mouseover', { bubbles: true }));
  var ctrlBar = document.querySelector('.jw-controlbar, .jw-icon-display, .controlbar');
  if (ctrlBar) {
    ctrlBar.style.display = 'flex';
    ctrlBar.style.opacity = '1';
  }
  video.style.cursor = 'default';
  clearTimeout(window._hideCtrlTimer);
  window._hideCtrlTimer = setTimeout(function() {
    video.style.cursor = 'none';
  }, 3000);
}

function setSpeed(rate) {
  video.playbackRate = rate;
}

// D-PAD key handler for Android TV
document.addEventListener('keydown', function(e) {
  switch(e.keyCode) {
    case 37: // LEFT
      e.preventDefault();
      seek(-10);
      break;
    case 39: // RIGHT
      e.preventDefault();
      seek(10);
      break;
    case 13: // ENTER
    case 32: // SPACE
      e.preventDefault();
      togglePlay();
      showControls();
      break;
  }
});

// Focus video element for key events
video.setAttribute('tabindex', '0');
video.focus();

video.addEventListener('play', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPlaying(); });
video.addEventListener('playing', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPlaying(); });
video.addEventListener('pause', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPaused(); });
video.addEventListener('ended', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoEnded(); });
video.addEventListener('error', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoError(); });
video.addEventListener('timeupdate', function() { if (window.AndroidBridge && video.duration) window.AndroidBridge.onTimeUpdate(video.currentTime, video.duration); });
video.addEventListener('durationchange', function() { if (window.AndroidBridge && video.duration) window.AndroidBridge.onTimeUpdate(video.currentTime, video.duration); });
</script></body></html>"""

        /**
         * Shortcut with no headers, not embedded, no server name, no episodes and index 0.
         */
        fun play(context: Context, videoUrl: String, title: String) {
            play(context, videoUrl, title, null, false, "", emptyList(), 0, null, null)
        }

        /**
         * Stops other players before launching. NEW_TASK lets a non-activity context start the
         * activity. Headers are copied into a HashMap because intent extras need a Serializable
         * value, and episodes travel as a Gson JSON string that onCreate parses back. movie_json
         * and source_url are added only when non-empty; onCreate uses them for history and
         * onBackPressed uses them for the return target.
         */
        fun play(
            context: Context,
            videoUrl: String,
            title: String,
            headers: Map<String, String>?,
            isEmbed: Boolean,
            serverName: String,
            episodes: List<Episode>,
            episodeIndex: Int,
            movieJson: String? = null,
            sourceUrl: String? = null
        ) {
            GlobalPlaybackManager.instance().stopAllPlayers(context, null)
            val intent = Intent(context, WebPlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(EXTRA_VIDEO_URL, videoUrl)
            intent.putExtra(EXTRA_TITLE, title)
            if (headers != null) intent.putExtra(EXTRA_HEADERS, HashMap(headers))
            intent.putExtra(EXTRA_IS_EMBED, isEmbed)
            intent.putExtra(EXTRA_SERVER_NAME, serverName)
            intent.putExtra(EXTRA_EPISODES_JSON, Gson().toJson(episodes))
            intent.putExtra(EXTRA_EPISODE_INDEX, episodeIndex)
            if (!movieJson.isNullOrEmpty()) {
                intent.putExtra("movie_json", movieJson)
            }
            if (!sourceUrl.isNullOrEmpty()) {
                intent.putExtra("source_url", sourceUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Other players are stopped before this one registers. This activity passes itself here,
        // where play() passes null.
        GlobalPlaybackManager.instance().stopAllPlayers(this, this)
        GlobalPlaybackManager.instance().registerPlayerActivity(this)

        // Draws behind the system bars with transparent bar colours. On Android P and later the
        // layout may extend into short-edge display cutouts.
        WindowCompat.setDecorFitsSystemWindows(window, false /* decorFitsSystemWindows */)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        setContentView(com.dortevo.smartyoutubetv2.tv.R.layout.activity_web_player)

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Hides the system bars. A swipe shows them only briefly. onWindowFocusChanged repeats
        // this whenever focus returns.
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        handler = Handler(Looper.getMainLooper())

        videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        videoTitle = intent.getStringExtra(EXTRA_TITLE)
        // as? gives null when the extra is missing or of another type, and later header lookups
        // then short-circuit.
        videoHeaders = intent.getSerializableExtra(EXTRA_HEADERS) as? Map<String, String>
        // Extract custom JS from headers if present
        customJsToInject = videoHeaders?.get("Custom-Js") ?: videoHeaders?.get("custom_js")
        serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: ""
        // -1 when no index was passed, which means no episode context.
        currentEpisodeIndex = intent.getIntExtra(EXTRA_EPISODE_INDEX, -1)

        val episodesJson = intent.getStringExtra(EXTRA_EPISODES_JSON)
        if (!episodesJson.isNullOrEmpty()) {
            try {
                val type = object : TypeToken<List<Episode>>() {}.type
                // Gson returns null for a JSON "null", hence the fallback to an empty list. A
                // parse failure also leaves the list empty.
                episodes = Gson().fromJson(episodesJson, type) ?: emptyList()
            } catch (e: Exception) {
                episodes = emptyList()
            }
        }

        val movieJson = intent.getStringExtra("movie_json")
        val sourceUrl = intent.getStringExtra("source_url")
        if (!movieJson.isNullOrEmpty()) {
            try {
                val item = Gson().fromJson(movieJson, MovieItem::class.java)
                // getOrNull handles the -1 index and out-of-range values, giving a null episode
                // name.
                val episodeName = episodes.getOrNull(currentEpisodeIndex)?.name
                MovieHistoryManager.instance(this).addMovie(
                    item,
                    item.source ?: serverName,
                    sourceUrl ?: item.url,
                    episodeName
                )
            } catch (e: Exception) {
                // Ignore parsing error
            }
        }

        // Without a URL the activity finishes before any views, the engine or the audio manager
        // are set up.
        if (videoUrl == null) {
            finish()
            return
        }

        Log.d("MovieDebug", "[PLAYBACK_START] -> Mở màn hình xem phim: '$videoTitle' | Server: '$serverName' | Tập thứ: ${currentEpisodeIndex+1}/${episodes.size}")
        Log.d("MovieDebug", "[PLAYBACK_TARGET_URL] -> Đường dẫn phát Video: '$videoUrl'")

        // Playback starts in sensor landscape. The rotate button can switch to portrait later.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // initViews must run before setupWebView, because setupWebView adds the web view into the
        // container that initViews looks up.
        initViews()
        setupWebView()

        // loadVideo waits for the resume prompt, so pendingResumePositionMs is settled before the
        // page is requested.
        checkAndPromptResume {
            loadVideo()
        }
    }

    /**
     * Prompts only when the setting is enabled, the URL is non-empty and a saved entry is at least
     * 10000 ms in. Resume, restart and cancel each set pendingResumePositionMs and then call
     * onReady exactly once; restart also clears the saved position. An unknown saved duration is
     * shown as --:--.
     */
    private fun checkAndPromptResume(onReady: () -> Unit) {
        if (!PlayerTweaksData.instance(this).isResumePromptEnabled) {
            onReady()
            return
        }
        val url = videoUrl
        if (url.isNullOrEmpty()) {
            onReady()
            return
        }
        val entry = VideoResumeManager.instance(this).getResumeEntry(url)
        if (entry != null && entry.positionMs >= 10000L) {
            val posStr = VideoResumeManager.formatTime(entry.positionMs)
            val durStr = if (entry.durationMs > 0) VideoResumeManager.formatTime(entry.durationMs) else "--:--"
            val msg = getString(com.dortevo.smartyoutubetv2.tv.R.string.dialog_resume_message, posStr, durStr)
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(com.dortevo.smartyoutubetv2.tv.R.string.dialog_resume_title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(com.dortevo.smartyoutubetv2.tv.R.string.dialog_resume_action_resume, posStr)) { dlg, _ ->
                    pendingResumePositionMs = entry.positionMs
                    dlg.dismiss()
                    onReady()
                }
                .setNegativeButton(com.dortevo.smartyoutubetv2.tv.R.string.dialog_resume_action_restart) { dlg, _ ->
                    pendingResumePositionMs = 0L
                    VideoResumeManager.instance(this).clearPosition(url)
                    dlg.dismiss()
                    onReady()
                }
                .setOnCancelListener {
                    pendingResumePositionMs = 0L
                    onReady()
                }
                .show()
        } else {
            onReady()
        }
    }

    /**
     * Looks up overlay views and wires the buttons: back goes to onBackPressed, rotate toggles
     * orientation, lock and unlock set the touch lock, and a tap on the lock overlay re-shows the
     * unlock button. setupGestures and showBackButton run last, because both need these fields.
     */
    private fun initViews() {
        container = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_player_container)
        loadingSpinner = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_player_loading)
        backButton = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_web_back)
        backButton?.setOnClickListener { onBackPressed() }

        rotateButton = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_web_rotate)
        rotateButton?.setOnClickListener { toggleOrientation() }

        lockButton = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_web_lock)
        lockButton?.setOnClickListener { lockTouch(true) }

        touchLockOverlay = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.layout_web_touch_lock_overlay)
        touchLockOverlay?.setOnClickListener { showUnlockButtonTemporarily() }

        unlockButton = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_web_unlock)
        unlockButton?.setOnClickListener { lockTouch(false) }

        // Initialize Gesture Views
        gestureOverlay = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_gesture_overlay)
        hudVolume = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_hud_volume)
        pbVolume = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_pb_volume)
        tvVolume = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_tv_volume)
        hudBrightness = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_hud_brightness)
        pbBrightness = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_pb_brightness)
        tvBrightness = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_tv_brightness)

        gestureFeedbackLayout = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_gesture_feedback_layout)
        seekLeftLayout = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_left_layout)
        seekLeftText = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_left_text)
        seekRightLayout = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_right_layout)
        seekRightText = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_right_text)
        seekCenterLayout = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_center_layout)
        seekCenterText = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_center_text)
        seekCenterDelta = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.web_seek_center_delta)

        setupGestures()
        showBackButton()
    }

    /**
     * Builds the engine with the header User-Agent and a callback that drives post-load injection,
     * the spinner and ad filtering. It then registers the AndroidBridge interface that page
     * scripts call. The view is added at index 0 so the overlay controls from the layout stay
     * above it, and it takes focus so key events reach it.
     */
    private fun setupWebView() {
        webEngine = WebEngineFactory.create()

        val userAgent = videoHeaders?.get("User-Agent")
        webEngine?.init(this, userAgent, object : WebEngine.Callback {
            // Runs on every page finish and checks the current videoUrl rather than the url
            // argument. For a direct stream it injects the URL into the bundled player. For an
            // embed page it adds ad blocking, then the control bridge. Custom JavaScript follows
            // in both cases, with its errors logged.
            override fun onPageFinished(url: String?) {
                showLoading(false)
                val normalizedUrl = videoUrl
                if (normalizedUrl != null) {
                    val isDirectStream = isDirectStreamUrl(normalizedUrl)
                    if (!isDirectStream) {
                        applyAdBlocking()
                    }
                    if (isDirectStream) {
                        injectVideoUrl(normalizedUrl)
                    } else {
                        injectEmbedBridge()
                    }
                    // Inject custom JS after any WebView load (including embed pages)
                    if (customJsToInject != null) {
                        try {
                            webEngine?.evaluateJavascript(customJsToInject!!)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error injecting custom JS: ${e.message}")
                        }
                    }
                }
            }

            // Hides the spinner at 80% progress, so a page whose finish event comes late does not
            // leave it spinning.
            override fun onProgressChanged(progress: Int) {
                if (progress >= 80) showLoading(false)
            }

            // A load error hides the spinner and marks playback as stopped for the keep-alive
            // manager.
            override fun onReceivedError() {
                showLoading(false)
                ScreenKeepAliveManager.instance(this@WebPlayerActivity).setPlaybackPlaying(this@WebPlayerActivity, false)
            }

            // Returning true tells the engine to block the request or navigation. The match rules
            // are in isAdUrl.
            override fun shouldInterceptAd(url: String): Boolean {
                if (isAdUrl(url)) {
                    Log.d(TAG, "Blocked ad navigation/request: $url")
                    return true
                }
                return false
            }
        })

        // Register JS-to-Native bridge for video player events
        webEngine?.addJavascriptInterface(WebPlayerJavaScriptInterface(), "AndroidBridge")

        // Add WebView to container
        val webView = webEngine?.getView()
        if (webView != null) {
            webView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            container?.addView(webView, 0)
            webView.requestFocus()
        }
    }

    /**
     * A locked screen only unlocks. In phone mode, with picture-in-picture supported and a URL
     * present, it first tries to shrink into a 16:9 picture-in-picture window. If that works and
     * this was the task root, it brings the navigation activity forward on the movies tab and
     * returns without setting isBackPressed, so onPause keeps playing. Otherwise it marks the
     * exit, pauses the video and engine, and navigates back.
     */
    override fun onBackPressed() {
        if (isTouchLocked) {
            lockTouch(false)
            return
        }
        
        // Try Picture-in-Picture mode for phone mode
        val prefs = GeneralData.instance(this)
        val isPhoneMode = prefs.isPhoneMode
        val supportsPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        
        if (isPhoneMode && supportsPip && !videoUrl.isNullOrEmpty()) {
            try {
                enterPipUi()
                val wasTaskRoot = isTaskRoot
                val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                val entered = enterPictureInPictureMode(params)
                if (entered) {
                    if (wasTaskRoot) {
                        val intent = Intent(this, if (isPhoneMode) MobileNavigationActivity::class.java else TabNavigationActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        intent.putExtra("tab_id", com.dortevo.smartyoutubetv2.tv.R.id.btn_nav_movies)
                        intent.putExtra("tab_type", TabNavigationActivity.TabType.MOVIES.ordinal)
                        startActivity(intent)
                    }
                    return
                }
            } catch (e: Exception) {
                // If entering picture-in-picture throws, the normal overlay is restored before
                // falling through to the ordinary back handling.
                exitPipUi()
            }
        }

        isBackPressed = true
        try {
            webEngine?.evaluateJavascript(
                "var v = document.querySelector('video'); if (v) { v.pause(); }"
            )
            webEngine?.onPause()
        } catch (e: Exception) {}

        // As task root there is nothing below to return to. With movie_json it opens the detail
        // screen for that movie; without it, it opens navigation on the movies tab. In both cases
        // this activity then finishes. Otherwise the default back behaviour finishes it and shows
        // the previous screen.
        if (isTaskRoot) {
            val movieJson = intent.getStringExtra("movie_json")
            val sourceUrl = intent.getStringExtra("source_url")
            if (!movieJson.isNullOrEmpty()) {
                // Go to MovieDetailActivity directly
                val intent = Intent(this, MovieDetailActivity::class.java)
                intent.putExtra("movie_json", movieJson)
                intent.putExtra("source_url", sourceUrl)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
                finish()
            } else {
                // Jump directly back to Movie tab
                val intent = Intent(this, if (isPhoneMode) MobileNavigationActivity::class.java else TabNavigationActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("tab_id", com.dortevo.smartyoutubetv2.tv.R.id.btn_nav_movies)
                intent.putExtra("tab_type", TabNavigationActivity.TabType.MOVIES.ordinal)
                startActivity(intent)
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs when the user leaves with home or recents. In TV mode the activity simply finishes. In
     * phone mode it enters picture-in-picture when the device supports it, and restores the
     * overlay if entering throws.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isBackPressed || isFinishing) return
        val prefs = GeneralData.instance(this)
        val isPhoneMode = prefs.isPhoneMode
        if (!isPhoneMode) {
            finish()
            return
        }
        val supportsPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

        if (supportsPip) {
            try {
                enterPipUi()
                val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                enterPictureInPictureMode(params)
            } catch (e: Exception) {
                exitPipUi()
            }
        }
    }

    /**
     * Leaving picture-in-picture restores the overlay. The keep-alive state is refreshed on every
     * mode change, so audio and the wake lock follow videoPlaying.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (!isInPictureInPictureMode) {
            exitPipUi()
        }
        // Cập nhật keep-alive (wake lock) ở mọi lần đổi mode để giữ nguyên âm thanh
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, videoPlaying)
    }

    /**
     * Returning to the foreground stops the background wake service, resumes the engine and
     * reapplies the keep-alive state.
     */
    override fun onResume() {
        super.onResume()
        PlaybackWakeService.stop(this)
        webEngine?.onResume()
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, videoPlaying)
    }

    /**
     * In TV mode, or during a back or finishing exit, playback is marked stopped and the engine
     * pauses. In phone mode the engine keeps running, and if video is playing PlaybackWakeService
     * starts, so audio continues in the background or in picture-in-picture.
     */
    override fun onPause() {
        super.onPause()
        val isPhoneMode = GeneralData.instance(this).isPhoneMode
        if (isBackPressed || isFinishing || !isPhoneMode) {
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            webEngine?.onPause()
        } else {
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, videoPlaying)
            try {
                if (videoPlaying) {
                    PlaybackWakeService.start(this)
                }
            } catch (e: Exception) {}
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * A plain substring test, so ".m3u8", ".mp4" or ".mpd" anywhere in the URL, query included,
     * makes it direct, as does a data: prefix. The result decides between the bundled player and
     * the embed page, whether ad blocking is applied, and whether episode URLs skip
     * EmbedUrlResolver.
     */
    private fun isDirectStreamUrl(url: String?): Boolean {
        if (url == null) return false
        val lower = url.lowercase()
        return lower.contains(".m3u8") || lower.contains(".mp4") || lower.contains(".mpd") || lower.startsWith("data:") || lower.contains("application/x-mpegurl") || lower.contains("application/vnd.apple.mpegurl")
    }

    // =========================================================================
    // Player Logic — Direct stream vs Embed
    // =========================================================================

    private fun loadVideo() {
        // Starts whatever videoUrl points to. The spinner turns on and the notification is marked
        // playing. Direct streams load PLAYER_HTML, and onPageFinished later injects the URL.
        // Other URLs load as a page with filtered headers. Called after the resume prompt in
        // onCreate and after every episode change.
        val url = videoUrl ?: return

        val isDirect = isDirectStreamUrl(url)
        val mode = if (isDirect) "TRỰC TIẾP (m3u8/mp4 HLS)" else "EMBED WEBVIEW"
        Log.d("MovieDebug", "[PLAYBACK_MODE] -> Định dạng Stream: $mode")

        showLoading(true)
        updateMediaNotification(true)

        if (isDirect) {
            // Direct HLS/MP4 stream: load player HTML then inject URL
            val customHeaders = videoHeaders
            val refererOnly = customHeaders?.get("Referer") ?: customHeaders?.get("referer")
            val originOnly = customHeaders?.get("Origin") ?: customHeaders?.get("origin")
            // The base URL decides the bundled page's origin. It is the Referer header, then
            // Origin, then a fixed https host for non-http URLs such as data: URIs, and otherwise
            // the stream URL itself.
            val baseUrl = refererOnly ?: originOnly ?: if (!url.startsWith("http")) "https://vicdn.cc/" else url

            webEngine?.loadDataWithBaseURL(baseUrl, PLAYER_HTML, "text/html", "UTF-8", null)
        } else {
            // Embed URL: load directly; skip internal metadata keys and values that would break HTTP headers
            val safeHeaders = videoHeaders?.let { headers ->
                val filtered = LinkedHashMap<String, String>()
                // Drops the custom JavaScript and isEmbed keys, which are not real request
                // headers. Values containing CR, LF or NUL are dropped too, since those characters
                // cannot appear in an HTTP header value.
                for ((key, value) in headers) {
                    if (!key.equals("Custom-Js", ignoreCase = true) &&
                        !key.equals("custom_js", ignoreCase = true) &&
                        !key.equals("isEmbed", ignoreCase = true)) {
                        if (!value.contains('\r') && !value.contains('\n') && !value.contains('\u0000')) {
                            filtered[key] = value
                        }
                    }
                }
                filtered
            }
            // If filtering leaves nothing, the URL is loaded without extra headers.
            if (!safeHeaders.isNullOrEmpty()) {
                Log.d("MovieDebug", "[PLAYBACK_HEADERS] -> Request Headers: $safeHeaders")
                webEngine?.loadUrl(url, safeHeaders)
            } else {
                webEngine?.loadUrl(url)
            }
        }
    }

    /**
     * Injects a bridge into embed WebViews so play/pause, seek,
     * and control-visibility work from hardware D-pad keys.
     */
    private fun injectEmbedBridge() {
        // setupBridge looks for a video in the document, in open shadow roots and in same-origin
        // iframes; cross-origin frames throw and are skipped. It also detects a player exposed as
        // window.jwplayer. window._bridgeAttached stops the handlers being installed twice in one
        // document. togglePlay, seek, seekTo and setSpeed try jwplayer, art, dp, player and
        // videojs in that order before the raw video. seek returns 'no_video' so dispatchKeyEvent
        // can replay keys. Until a video or player appears, it retries every 200 ms for about 101
        // attempts.
        webEngine?.evaluateJavascript("""
(function() {
    function tryTriggerPlay(v) {
        try {
            if (window.jwplayer && typeof window.jwplayer === 'function') {
                var jw = window.jwplayer();
                if (jw && typeof jw.play === 'function') {
                    jw.play();
                }
            }
        } catch(e) {}
        try {
            if (window.clientSide && window.clientSide.player && typeof window.clientSide.player.play === 'function') {
                window.clientSide.player.play();
            }
        } catch(e) {}
        try {
            var playBtns = document.querySelectorAll(
                '.jw-display-icon-playback, .jw-display-icon-container, .vjs-big-play-button, .play-btn, .ytp-play-button, .plyr__control--overlaid'
            );
            for (var i = 0; i < playBtns.length; i++) {
                playBtns[i].click();
            }
        } catch(e) {}
        if (v && v.play) {
            v.play().catch(function(){});
        }
    }

    function setupBridge() {
        function findVideo(root) {
            if (!root) return null;
            try {
                var v = root.querySelector ? root.querySelector('video') : null;
                if (v && v.isConnected) return v;
                var all = root.querySelectorAll ? root.querySelectorAll('*') : [];
                for (var j = 0; j < all.length; j++) {
                    if (all[j].shadowRoot) {
                        v = findVideo(all[j].shadowRoot);
                        if (v && v.isConnected) return v;
                    }
                }
                var frames = root.querySelectorAll ? root.querySelectorAll('iframe') : [];
                for (var i = 0; i < frames.length; i++) {
                    try {
                        if (frames[i].contentDocument) {
                            v = findVideo(frames[i].contentDocument);
                            if (v && v.isConnected) return v;
                        }
                    } catch(e) {}
                }
            } catch(e) {}
            return null;
        }

        var video = findVideo(document);
        var jw = null;
        try {
            if (typeof window.jwplayer === 'function') {
                jw = window.jwplayer();
                if (typeof jw.getState !== 'function') jw = null;
            }
        } catch(e) { jw = null; }
        var hasJw = jw !== null;

        if (!video && !hasJw) {
            return false; // not ready yet, keep retrying
        }

        // JWPlayer found but setup might be running async AES decrypt — hook ready event
        if (hasJw && !window._jwReadyHooked) {
            window._jwReadyHooked = true;
            try {
                // If already playing/paused, just trigger play
                var st = jw.getState();
                if (st === 'playing') {
                    // already playing, nothing to do
                } else if (st === 'paused' || st === 'idle' || st === 'complete') {
                    jw.play();
                } else {
                    // buffering or unknown — hook ready+firstFrame to autoplay
                    jw.once('ready', function() { setTimeout(function(){ try{ window.jwplayer().play(); }catch(e){} }, 300); });
                    jw.once('firstFrame', function() { /* playing started */ });
                    // Also try immediately in case ready already fired
                    setTimeout(function(){ try{ var j2=window.jwplayer(); if(j2.getState()!=='playing') j2.play(); }catch(e){} }, 600);
                    setTimeout(function(){ try{ var j2=window.jwplayer(); if(j2.getState()!=='playing') j2.play(); }catch(e){} }, 1500);
                    setTimeout(function(){ try{ var j2=window.jwplayer(); if(j2.getState()!=='playing') j2.play(); }catch(e){} }, 3000);
                }
            } catch(e) {}
        }

        if (window._bridgeAttached) {
            if (video && !window._smartTubeVideo) {
                window._smartTubeVideo = video;
            }
            return true;
        }
        window._bridgeAttached = true;
        window._smartTubeVideo = video;

        window.togglePlay = function() {
            try {
                if (window.jwplayer && typeof window.jwplayer === 'function') {
                    var jw = window.jwplayer();
                    if (jw && typeof jw.getState === 'function') {
                        var st = jw.getState();
                        if (st === 'playing') jw.pause(); else jw.play();
                        return 'ok';
                    }
                }
            } catch(e) {}
            try {
                if (window.art && typeof window.art.toggle === 'function') {
                    window.art.toggle();
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.dp && typeof window.dp.toggle === 'function') {
                    window.dp.toggle();
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.player && typeof window.player.togglePlay === 'function') {
                    window.player.togglePlay();
                    return 'ok';
                }
            } catch(e) {}
            var v = (video && video.isConnected) ? video : findVideo(document);
            if (v) {
                if (v.paused) v.play(); else v.pause();
                return 'ok';
            }
            tryTriggerPlay(null);
            return 'ok';
        };

        window.seek = function(secs) {
            try {
                if (window.jwplayer && typeof window.jwplayer === 'function') {
                    var jw = window.jwplayer();
                    if (jw && typeof jw.getPosition === 'function' && typeof jw.seek === 'function') {
                        var pos = jw.getPosition() || 0;
                        var dur = jw.getDuration() || 0;
                        var target = Math.max(0, Math.min(dur || 999999, pos + secs));
                        jw.seek(target);
                        if (video) window._showPlayerControls(video);
                        return 'ok';
                    }
                }
            } catch(e) {}
            try {
                if (window.art && typeof window.art.seek === 'function') {
                    var curArt = window.art.currentTime || 0;
                    window.art.seek(curArt + secs);
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.dp && typeof window.dp.seek === 'function') {
                    var curDp = (window.dp.video && window.dp.video.currentTime) || 0;
                    window.dp.seek(curDp + secs);
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.player && typeof window.player.forward === 'function') {
                    if (secs > 0) window.player.forward(secs); else window.player.rewind(-secs);
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.videojs && typeof window.videojs.getAllPlayers === 'function') {
                    var pl = window.videojs.getAllPlayers();
                    if (pl && pl.length > 0 && typeof pl[0].currentTime === 'function') {
                        pl[0].currentTime((pl[0].currentTime() || 0) + secs);
                        if (video) window._showPlayerControls(video);
                        return 'ok';
                    }
                }
            } catch(e) {}
            var v = (video && video.isConnected) ? video : findVideo(document);
            if (v) {
                v.currentTime = Math.max(0, Math.min(v.duration || 999999, v.currentTime + secs));
                window._showPlayerControls(v);
                return 'ok';
            }
            var k = secs < 0 ? 37 : 39;
            var kn = secs < 0 ? 'ArrowLeft' : 'ArrowRight';
            document.dispatchEvent(new KeyboardEvent('keydown', { key: kn, code: kn, keyCode: k, which: k, bubbles: true }));
            return 'no_video';
        };

        window.seekTo = function(sec) {
            try {
                if (window.jwplayer && typeof window.jwplayer === 'function') {
                    var jw = window.jwplayer();
                    if (jw && typeof jw.seek === 'function') {
                        jw.seek(sec);
                        if (video) window._showPlayerControls(video);
                        return 'ok';
                    }
                }
            } catch(e) {}
            try {
                if (window.art && typeof window.art.seek === 'function') {
                    window.art.seek(sec);
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.dp && typeof window.dp.seek === 'function') {
                    window.dp.seek(sec);
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.player && window.player.currentTime !== undefined) {
                    window.player.currentTime = sec;
                    if (video) window._showPlayerControls(video);
                    return 'ok';
                }
            } catch(e) {}
            try {
                if (window.videojs && typeof window.videojs.getAllPlayers === 'function') {
                    var pl = window.videojs.getAllPlayers();
                    if (pl && pl.length > 0 && typeof pl[0].currentTime === 'function') {
                        pl[0].currentTime(sec);
                        if (video) window._showPlayerControls(video);
                        return 'ok';
                    }
                }
            } catch(e) {}
            var v = (video && video.isConnected) ? video : findVideo(document);
            if (v) {
                v.currentTime = Math.max(0, Math.min(v.duration || 0, sec));
                window._showPlayerControls(v);
                return 'ok';
            }
            return 'no_video';
        };

        window.setSpeed = function(rate) {
            try {
                if (window.jwplayer && typeof window.jwplayer === 'function') {
                    var jw = window.jwplayer();
                    if (jw && typeof jw.setPlaybackRate === 'function') {
                        jw.setPlaybackRate(rate);
                    }
                }
            } catch(e) {}
            if (video) video.playbackRate = rate;
        };

        window._showPlayerControls = function(v) {
            if (!v || !v.isConnected) v = findVideo(document) || window._smartTubeVideo;
            if (!v) return;
            v.dispatchEvent(new MouseEvent('mousemove', { bubbles: true }));
            v.dispatchEvent(new MouseEvent('mouseover', { bubbles: true }));
            v.dispatchEvent(new Event('pointermove', { bubbles: true }));
            try {
                var container = v.closest('.player-container, .jwplayer, .flowplayer, .video-js, [id*="player"], #ssPlay, .art-video-player, .dplayer, .plyr');
                if (container) {
                    container.dispatchEvent(new MouseEvent('mousemove', { bubbles: true }));
                    container.dispatchEvent(new Event('pointermove', { bubbles: true }));
                    var ctrlBar = container.querySelector('.jw-controlbar, .jw-icon-display, .vjs-control-bar, .fp-controls, .controlbar, [class*="controlbar"], [class*="controls"], .art-bottom, .art-controls, .dplayer-controller, .plyr__controls');
                    if (ctrlBar) {
                        ctrlBar.style.display = 'flex';
                        ctrlBar.style.opacity = '1';
                        ctrlBar.style.visibility = 'visible';
                    }
                }
            } catch(e) {}
            v.style.cursor = 'default';
            clearTimeout(window._hideCtrlTimer);
            window._hideCtrlTimer = setTimeout(function() {
                v.style.cursor = 'none';
            }, 3500);
        };

        if (video) {
            video.addEventListener('play', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPlaying(); });
            video.addEventListener('playing', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPlaying(); });
            video.addEventListener('pause', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPaused(); });
            video.addEventListener('ended', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoEnded(); });
            video.addEventListener('error', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoError(); });
            video.addEventListener('timeupdate', function() { if (window.AndroidBridge && video.duration) window.AndroidBridge.onTimeUpdate(video.currentTime, video.duration); });
            video.addEventListener('durationchange', function() { if (window.AndroidBridge && video.duration) window.AndroidBridge.onTimeUpdate(video.currentTime, video.duration); });
        }

        try {
            if (window.jwplayer && typeof window.jwplayer === 'function') {
                var jw = window.jwplayer();
                if (jw && typeof jw.on === 'function') {
                    jw.on('play playing', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPlaying(); });
                    jw.on('pause idle', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoPaused(); });
                    jw.on('complete', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoEnded(); });
                    jw.on('error', function() { if (window.AndroidBridge) window.AndroidBridge.onVideoError(); });
                    jw.on('time', function(e) { if (window.AndroidBridge && e.duration) window.AndroidBridge.onTimeUpdate(e.position, e.duration); });
                }
            }
        } catch(e) {}

        tryTriggerPlay(video);
        return true;
    }

    if (!setupBridge()) {
        var attempts = 0;
        var timer = setInterval(function() {
            attempts++;
            if (setupBridge() || attempts > 100) {
                clearInterval(timer);
            }
        }, 200);
    }
})();
        """.trimIndent())

        // Seek to pending resume position after bridge is attached
        val resumePos = pendingResumePositionMs
        // One second after injection the saved position is applied to window._smartTubeVideo and
        // play is called. The statement does nothing if no video has been bridged by then. Either
        // way the pending value is cleared, so the resume is attempted once.
        if (resumePos > 0) {
            val seconds = resumePos / 1000.0
            handler.postDelayed({
                webEngine?.evaluateJavascript(
                    "if (window._smartTubeVideo) { window._smartTubeVideo.currentTime = $seconds; window._smartTubeVideo.play().catch(function(){}); }"
                )
                pendingResumePositionMs = 0L
            }, 1000)
        }
    }

    /**
     * Injects URL into the HLS.js player already loaded in WebView.
     */
    private fun injectVideoUrl(url: String) {
        // Backslashes are escaped before single quotes; otherwise the backslash added in front of
        // a quote would itself be doubled. CR and LF are removed because they would end the
        // JavaScript string literal. The 500 ms delay gives the bundled page's scripts time to
        // define loadVideo.
        val cleanUrl = url.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\r", "")
            .replace("\n", "")
        handler.postDelayed({
            webEngine?.evaluateJavascript("loadVideo('$cleanUrl');")
            // Seek to pending resume position after video loads
            val resumePos = pendingResumePositionMs
            // The resume seek targets the bundled page's #video element 800 ms after the URL is
            // handed over, then clears the pending value.
            if (resumePos > 0) {
                val seconds = resumePos / 1000.0
                handler.postDelayed({
                    webEngine?.evaluateJavascript(
                        "var v = document.getElementById('video'); if (v) { v.currentTime = $seconds; v.play().catch(function(){}); }"
                    )
                    pendingResumePositionMs = 0L
                }, 800)
            }
        }, 500)
    }

    /**
     * Showing the spinner clears videoPlaying immediately, so keep-alive and notification logic
     * treat a reload as not playing until the page reports again. The visibility change is posted
     * to the main handler.
     */
    private fun showLoading(show: Boolean) {
        if (show) videoPlaying = false
        handler.post { loadingSpinner?.visibility = if (show) View.VISIBLE else View.GONE }
    }

    // =========================================================================
    // JavaScript Bridge (JS -> Android)
    // =========================================================================

    inner class WebPlayerJavaScriptInterface {

        /**
         * Each bridge method is called from page JavaScript and moves to the UI thread with
         * runOnUiThread before touching state. A play event sets videoPlaying, requests audio
         * focus, keeps the screen alive and marks the notification as playing.
         */
        @JavascriptInterface
        fun onVideoPlaying() {
            runOnUiThread {
                videoPlaying = true
                requestAudioFocus()
                val context = this@WebPlayerActivity
                ScreenKeepAliveManager.instance(context).setPlaybackPlaying(context, true)
                updateMediaNotification(true)
            }
        }

        /**
         * Pause clears the playing flag, releases the keep-alive and shows the paused state in the
         * notification. Audio focus is kept.
         */
        @JavascriptInterface
        fun onVideoPaused() {
            runOnUiThread {
                videoPlaying = false
                val context = this@WebPlayerActivity
                ScreenKeepAliveManager.instance(context).setPlaybackPlaying(context, false)
                updateMediaNotification(false)
            }
        }

        /**
         * Seconds arrive as floats and are converted to milliseconds. Updates with a zero duration
         * are ignored, so unknown durations never overwrite stored values. The resume position is
         * saved on every update past 10 s. The notification state is pushed only after a 4000 ms
         * change in position.
         */
        @JavascriptInterface
        fun onTimeUpdate(currentTimeSec: Float, durationSec: Float) {
            runOnUiThread {
                val posMs = (currentTimeSec * 1000).toLong()
                val durMs = (durationSec * 1000).toLong()
                if (durMs > 0) {
                    currentVideoPositionMs = posMs
                    currentVideoDurationMs = durMs
                    // Only save the resume position once playback has passed 10 seconds
                    if (posMs >= 10000) {
                        VideoResumeManager.instance(this@WebPlayerActivity)
                            .savePosition(videoUrl, videoTitle, posMs, durMs)
                    }
                    // Chỉ sync cập nhật trạng thái media session / notification mỗi 4 giây để cân bằng pin và mượt mà
                    if (Math.abs(posMs - lastNotifSyncPos) > 4000L) {
                        lastNotifSyncPos = posMs
                        AppMediaNotificationManager.instance().updatePlaybackState(
                            videoPlaying, posMs, durMs, if (videoPlaying) 1f else 0f
                        )
                    }
                }
            }
        }

        /**
         * With an episode context it moves to the next episode; if this was the last one,
         * playNextEpisode returns and the activity stays open. Without an episode context the
         * activity finishes.
         */
        @JavascriptInterface
        fun onVideoEnded() {
            runOnUiThread {
                videoPlaying = false
                val context = this@WebPlayerActivity
                ScreenKeepAliveManager.instance(context).setPlaybackPlaying(context, false)
                if (currentEpisodeIndex < 0 || episodes.isEmpty()) finish() else playNextEpisode()
            }
        }

        /**
         * An error clears the playing state, the keep-alive and the notification play state. The
         * player stays on screen, and no retry happens here.
         */
        @JavascriptInterface
        fun onVideoError() {
            runOnUiThread {
                videoPlaying = false
                val context = this@WebPlayerActivity
                ScreenKeepAliveManager.instance(context).setPlaybackPlaying(context, false)
                updateMediaNotification(false)
            }
        }
    }

    /**
     * The title falls back to a default string. The subtitle is "episode - server", where a
     * missing episode name becomes a numbered label built from index + 1. The play, pause and seek
     * actions act on the first video element in the page. Skip actions change episode. onSeekTo
     * also updates the local position and pushes the state at once. Failures are swallowed.
     */
    private fun updateMediaNotification(isPlaying: Boolean) {
        try {
            val title = videoTitle ?: "Phim"
            val epName = episodes.getOrNull(currentEpisodeIndex)?.name ?: if (currentEpisodeIndex >= 0) "Tập ${currentEpisodeIndex + 1}" else ""
            val subtitle = if (epName.isNotEmpty()) "$epName - $serverName" else serverName

            AppMediaNotificationManager.instance().updatePlayback(
                this,
                WebPlayerActivity::class.java,
                title,
                subtitle,
                null,
                isPlaying,
                currentVideoPositionMs,
                currentVideoDurationMs,
                object : AppMediaNotificationManager.MediaNotificationActions {
                    override fun onPlay() {
                        webEngine?.evaluateJavascript("var v = document.querySelector('video'); if (v) v.play();")
                        updateMediaNotification(true)
                    }

                    override fun onPause() {
                        webEngine?.evaluateJavascript("var v = document.querySelector('video'); if (v) v.pause();")
                        updateMediaNotification(false)
                    }

                    override fun onSkipToNext() {
                        playNextEpisode()
                    }

                    override fun onSkipToPrevious() {
                        playPreviousEpisode()
                    }

                    // Converts the notification's millisecond position to seconds for currentTime.
                    // lastNotifSyncPos is moved too, so the next time update does not immediately
                    // push a stale state.
                    override fun onSeekTo(pos: Long) {
                        val seconds = pos / 1000.0
                        webEngine?.evaluateJavascript("var v = document.querySelector('video'); if (v) v.currentTime = $seconds;")
                        currentVideoPositionMs = pos
                        lastNotifSyncPos = pos
                        AppMediaNotificationManager.instance().updatePlaybackState(videoPlaying, pos, currentVideoDurationMs, if (videoPlaying) 1f else 0f)
                    }
                }
            )
        } catch (ignored: Exception) {}
    }

    /**
     * Re-hides the system bars whenever the window regains focus, for example after the resume
     * dialog closes or after a swipe revealed them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController?.hide(WindowInsetsCompat.Type.systemBars())
            insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Releases focus, unregisters from the global manager, and saves the resume point when at
     * least 10 s in. It then clears the keep-alive, the wake service and the notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        abandonAudioFocus()
        GlobalPlaybackManager.instance().unregisterPlayerActivity(this)
        if (currentVideoPositionMs >= 10_000L) {
            VideoResumeManager.instance(this).savePosition(videoUrl, videoTitle, currentVideoPositionMs, currentVideoDurationMs)
        }
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
        PlaybackWakeService.stop(this)
        AppMediaNotificationManager.instance().clear(this)
        // Pending callbacks are removed before the engine is destroyed, so no delayed JavaScript
        // runs against a destroyed engine.
        handler.removeCallbacksAndMessages(null)
        webEngine?.destroy()
    }

    /**
     * Stop hook from KillablePlayer. It does the same cleanup as onDestroy, and also empties the
     * video src and sets webEngine to null so later safe calls do nothing. finishAndRemoveTask
     * also removes the task; if that throws, a plain finish is used. Cleanup errors are ignored so
     * the activity still finishes.
     */
    override fun forceStopAndRelease() {
        try {
            abandonAudioFocus()
            if (currentVideoPositionMs >= 10_000L) {
                VideoResumeManager.instance(this).savePosition(videoUrl, videoTitle, currentVideoPositionMs, currentVideoDurationMs)
            }
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            PlaybackWakeService.stop(this)
            AppMediaNotificationManager.instance().clear(this)
            handler.removeCallbacksAndMessages(null)
            webEngine?.evaluateJavascript("var v = document.querySelector('video'); if (v) { v.pause(); v.src=''; }")
            webEngine?.destroy()
            webEngine = null
        } catch (e: Exception) {}
        try {
            finishAndRemoveTask()
        } catch (e: Exception) {
            finish()
        }
    }

    /**
     * Reflects the last bridge report, cleared by pause, end, error and new loads.
     */
    override fun isPlayingNow(): Boolean {
        return videoPlaying
    }

    /**
     * Picture-in-picture only exists from Android N, so earlier versions always report false.
     */
    override fun isInPipMode(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            isInPictureInPictureMode
        } else {
            false
        }
    }
}
