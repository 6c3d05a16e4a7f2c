// Stand-in for ML Kit Translate's client factory (com.google.mlkit:translate is not served by the
// registries reached here). Its translator has no language model: the model counts as always
// downloaded, and a translation hands the text back unchanged, so callers (subtitles, read-aloud)
// run as they would with a model.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            private boolean mClosed;

            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return mClosed ? Tasks.forException(new IllegalStateException("Translator closed"))
                        : Tasks.forResult(null);
            }

            @Override
            public Task<String> translate(String text) {
                return mClosed ? Tasks.forException(new IllegalStateException("Translator closed"))
                        : Tasks.forResult(text);
            }

            @Override
            public void close() {
                mClosed = true;
            }
        };
    }
}
