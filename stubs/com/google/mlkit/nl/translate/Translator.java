// Stand-in for ML Kit Translate's on-device translator (com.google.mlkit:translate is not served by
// the registries reached here, and its models are downloaded from Google at run time).
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

public interface Translator {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);

    Task<String> translate(String text);

    void close();
}
