/*
 * Turns English subtitle lines into Vietnamese with an on-device ML Kit translator and can read
 * the result aloud through Android text-to-speech. A caller passes each cue to translateAndSpeak,
 * which translates it if translation is enabled and the model is present, builds the display
 * string from the original-subtitle preference, hands it to the callback and queues speech when
 * reading is on. The translation model downloads when translation is first enabled. The TTS engine
 * is created lazily when reading is first enabled. Volume above 1.0 is applied by a
 * LoudnessEnhancer bound to a generated audio session.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.iptv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;

import java.util.List;
import java.util.Locale;

public class MlKitSubtitleTranslator {
    private static final String TAG = "MlKitSubtitleTranslator";
    private final Context mContext;
    private Translator mTranslator;
    private TextToSpeech mTts;
    /**
     * Zero means no session id has been requested yet; after one attempt it holds the generated id
     * or a non-positive error value.
     */
    private int mTtsSessionId = 0;
    private LoudnessEnhancer mTtsEnhancer;
    /**
     * Last text handed to speak, used to skip a cue identical to the one just spoken.
     */
    private String mLastSpokenText = "";

    public interface TranslationCallback {
        void onTranslated(String translatedText);
    }

    public interface SpeechListener {
        void onSpeechStart(float ttsVolume);
        void onSpeechDone();
    }
    private SpeechListener mSpeechListener;
    private boolean mIsModelDownloaded = false;
    private boolean mIsDownloading = false;
    private boolean mEnabled = false;
    private boolean mReadEnabled = false;
    private boolean mTtsInitDone = false;

    public MlKitSubtitleTranslator(Context context) {
        mContext = context.getApplicationContext();
        initTranslator();
        // TTS is initialized lazily on first read enable
    }

    /**
     * The flag is set before the engine is built, so repeated calls while initialization is still
     * pending do nothing; only reinitTts clears it. A null or empty engine preference selects the
     * system default engine, otherwise the named package is requested.
     */
    private void initTtsIfNeeded() {
        if (mTtsInitDone) return;
        mTtsInitDone = true;
        String enginePackage = M3uSourceManager.instance(mContext).getTtsEngine();
        if (enginePackage != null && !enginePackage.isEmpty()) {
            mTts = new TextToSpeech(mContext, status -> {
                // The mTts check skips setup when reinitTts has already shut this instance down
                // and nulled the field before the callback ran.
                if (status == TextToSpeech.SUCCESS && mTts != null) {
                    setupTtsAttributes(enginePackage);
                } else {
                    Log.w(TAG, "TTS init failed for engine: " + enginePackage);
                }
            }, enginePackage);
        } else {
            mTts = new TextToSpeech(mContext, status -> {
                if (status == TextToSpeech.SUCCESS && mTts != null) {
                    setupTtsAttributes("default");
                } else {
                    Log.w(TAG, "TTS init failed");
                }
            });
        }
    }

    public void setSpeechListener(SpeechListener listener) {
        mSpeechListener = listener;
    }

    /**
     * Runs only after a successful init: requests Vietnamese and only logs if the engine lacks it.
     * It tags output as accessibility speech and forwards utterance progress to the speech
     * listener. Each step is wrapped separately so one failing setter does not block the other.
     */
    private void setupTtsAttributes(String enginePackage) {
        if (mTts != null) {
            int result = mTts.setLanguage(new Locale("vi", "VN"));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "TTS engine does not support Vietnamese: " + enginePackage);
            }
            try {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                mTts.setAudioAttributes(aa);
            } catch (Exception e) {
                Log.w(TAG, "Failed to set TTS audio attributes", e);
            }
            try {
                mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        if (mSpeechListener != null) {
                            // The current volume preference is read at start time and passed
                            // along, so the listener sees the value in effect for this utterance.
                            float vol = M3uSourceManager.instance(mContext).getTtsVolume();
                            mSpeechListener.onSpeechStart(vol);
                        }
                    }
                    @Override
                    public void onDone(String utteranceId) {
                        if (mSpeechListener != null) mSpeechListener.onSpeechDone();
                    }
                    @Override
                    public void onError(String utteranceId) {
                        // Errors are reported as done, so every started utterance gets a closing
                        // signal.
                        if (mSpeechListener != null) mSpeechListener.onSpeechDone();
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "Failed to set TTS UtteranceProgressListener", e);
            }
        }
    }

    /**
     * Reinitialize TTS with current engine setting.
     */
    public void reinitTts() {
        // The old engine is shut down first so only one instance is held, then the flag is cleared
        // so initTtsIfNeeded builds a fresh one from the current engine preference.
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
        mTtsInitDone = false;
        initTtsIfNeeded();
    }

    /**
     * Get list of available TTS engines installed on the device.
     */
    public List<TextToSpeech.EngineInfo> getAvailableEngines() {
        // Returns null if the query throws, so callers must handle null as well as an empty list.
        try {
            // Need a temporary TTS instance to query engines
            TextToSpeech tempTts = new TextToSpeech(mContext, status -> {});
            List<TextToSpeech.EngineInfo> engines = tempTts.getEngines();
            tempTts.shutdown();
            return engines;
        } catch (Exception e) {
            Log.w(TAG, "Failed to list TTS engines", e);
            return null;
        }
    }

    /**
     * Get the currently active TTS engine package name.
     */
    public String getActiveEngine() {
        return M3uSourceManager.instance(mContext).getTtsEngine();
    }

    private void initTranslator() {
        // The language pair is fixed at English to Vietnamese; composeDisplay and the TTS locale
        // both rely on this target.
        TranslatorOptions options = new TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.ENGLISH)
                .setTargetLanguage(TranslateLanguage.VIETNAMESE)
                .build();
        mTranslator = Translation.getClient(options);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // The download starts only on enabling; while it is pending or after it succeeds, further
        // calls do not start another.
        if (enabled && !mIsModelDownloaded && !mIsDownloading) {
            downloadModel();
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enabling only ensures the engine exists; speech still happens per cue in speak. Disabling
     * stops queued and current speech and signals done directly, so the listener is told even when
     * utterance callbacks do not arrive.
     */
    public void setReadEnabled(boolean readEnabled) {
        mReadEnabled = readEnabled;
        if (readEnabled) {
            initTtsIfNeeded();
        } else if (mTts != null) {
            mTts.stop();
            // Notify listener that speech has stopped
            if (mSpeechListener != null) {
                mSpeechListener.onSpeechDone();
            }
        }
    }

    public boolean isReadEnabled() {
        return mReadEnabled;
    }

    public void downloadModel() {
        // The two flags keep at most one download in flight; a failure clears mIsDownloading so a
        // later call retries.
        if (mIsDownloading || mIsModelDownloaded) {
            return;
        }
        mIsDownloading = true;
        // No conditions are set, so the model may download over any network.
        DownloadConditions conditions = new DownloadConditions.Builder()
                .build();
        mTranslator.downloadModelIfNeeded(conditions)
                .addOnSuccessListener(unused -> {
                    mIsModelDownloaded = true;
                    mIsDownloading = false;
                })
                .addOnFailureListener(e -> {
                    mIsDownloading = false;
                    Log.w(TAG, "Failed to download ML Kit model", e);
                });
    }

    public void translateAndSpeak(String text, TranslationCallback callback) {
        // Blank input yields an empty display string and no speech.
        if (text == null || text.trim().isEmpty()) {
            callback.onTranslated("");
            return;
        }

        // Without a ready model the original is passed as both arguments, so composeDisplay treats
        // it as untranslated and shows it only if the original-subtitle option is on.
        if (!mEnabled || !mIsModelDownloaded) {
            String displayText = composeDisplay(text, text);
            callback.onTranslated(displayText);
            if (mReadEnabled) speak(text);
            return;
        }

        mTranslator.translate(text)
                .addOnSuccessListener(translatedText -> {
                    String displayText = composeDisplay(text, translatedText);
                    callback.onTranslated(displayText);
                    if (mReadEnabled) speak(translatedText);
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "Translation failed", e);
                    String displayText = composeDisplay(text, text);
                    callback.onTranslated(displayText);
                    if (mReadEnabled) speak(text);
                });
    }

    /**
     * Equal strings mean nothing was translated: the result is the original or empty. Otherwise,
     * with the option on, the original and the translation are joined by a newline, for example
     * "Hi" and "Chào" become "Hi\nChào"; with it off only the translation is returned.
     */
    private String composeDisplay(String original, String translated) {
        boolean showOriginal = M3uSourceManager.instance(mContext).isOriginalSubtitleVisible();
        if (original.equals(translated)) {
            // No translation or translation disabled — just show original per user preference
            return showOriginal ? original : "";
        }
        // Translation is enabled — show both original and translated when option is on
        if (showOriginal) {
            return original + "\n" + translated;
        }
        // Show translated only when original option is off
        return translated;
    }

    private void speak(String text) {
        if (!mReadEnabled || text == null || text.trim().isEmpty() || mTts == null) return;
        // Only an exact repeat of the immediately previous text is dropped; "A", "B", "A" are all
        // spoken.
        if (text.equals(mLastSpokenText)) return;
        mLastSpokenText = text;
        // Apply volume
        M3uSourceManager prefs = M3uSourceManager.instance(mContext);
        float ttsVol = prefs.getTtsVolume();
        try {
            mTts.setSpeechRate(prefs.getTtsSpeechRate());
        } catch (Exception e) {
            Log.w(TAG, "Failed to set TTS speech rate", e);
        }
        Bundle params = new Bundle();
        // Volume is capped at 1.0 for the engine itself, since the part above 1.0 is handled by
        // the LoudnessEnhancer below. A setting of 1.5 sends 1.0 here.
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(1.0f, ttsVol));
        params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

        // Try to create/get session id and attach a LoudnessEnhancer to allow boosting beyond 1.0
        if (mTtsSessionId == 0) {
            // Try to get a session id via AudioManager
            try {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    mTtsSessionId = am.generateAudioSessionId();
                }
            } catch (Exception ignored) {}
        }

        // Without a positive session id the speech is not tied to a session, and no boost can be
        // applied, so volume tops out at 1.0.
        if (mTtsSessionId > 0) {
            params.putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, mTtsSessionId);
            if (ttsVol > 1.0f) {
                if (mTtsEnhancer == null) {
                    try {
                        mTtsEnhancer = new LoudnessEnhancer(mTtsSessionId);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to create LoudnessEnhancer for TTS", e);
                    }
                }
                if (mTtsEnhancer != null) {
                    // Each 0.1 above 1.0 adds 250 millibels of gain; a volume of 1.5 gives (1.5 -
                    // 1.0) * 2500 = 1250 mB, about 12.5 dB.
                    int targetMb = (int) ((ttsVol - 1.0f) * 2500);
                    try {
                        mTtsEnhancer.setTargetGain(targetMb);
                        mTtsEnhancer.setEnabled(true);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to apply target gain to TTS", e);
                    }
                }
            } else {
                // Dropping back to 1.0 or below disables the enhancer but keeps it for reuse if
                // the volume rises again.
                if (mTtsEnhancer != null) {
                    try { mTtsEnhancer.setEnabled(false); } catch (Exception ignored) {}
                }
            }
        }

        try {
            // QUEUE_ADD appends behind any utterance in progress rather than cutting it off; the
            // time-based id only serves to label the utterance for the progress listener.
            mTts.speak(text, TextToSpeech.QUEUE_ADD, params, "tts_" + System.currentTimeMillis());
        } catch (Exception e) {
            Log.w(TAG, "Failed to speak", e);
        }
    }

    /**
     * Frees the translator, enhancer and engine, then sends a final done signal so a listener
     * waiting on speech is not left in the started state.
     */
    public void release() {
        if (mTranslator != null) {
            mTranslator.close();
        }
        if (mTtsEnhancer != null) {
            try { mTtsEnhancer.release(); } catch (Exception ignored) {}
            mTtsEnhancer = null;
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        if (mSpeechListener != null) {
            mSpeechListener.onSpeechDone();
        }
    }
}
