// Stand-in for ML Kit Translate's language codes (com.google.mlkit:translate is not served by the
// registries reached here).
package com.google.mlkit.nl.translate;

public final class TranslateLanguage {
    public static final String ENGLISH = "en";
    public static final String VIETNAMESE = "vi";

    private TranslateLanguage() {
    }
}
