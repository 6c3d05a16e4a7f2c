// Stand-in for ML Kit's model download conditions (com.google.mlkit:common is not served by the
// registries reached here). The stand-in translator needs no download, so it keeps no conditions.
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
