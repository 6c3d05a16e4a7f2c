// Stand-in for ML Kit Translate's translator options (com.google.mlkit:translate is not served by
// the registries reached here): the source and target language codes.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    private final String mSourceLanguage;
    private final String mTargetLanguage;

    private TranslatorOptions(String sourceLanguage, String targetLanguage) {
        mSourceLanguage = sourceLanguage;
        mTargetLanguage = targetLanguage;
    }

    public static class Builder {
        private String mSourceLanguage;
        private String mTargetLanguage;

        public Builder setSourceLanguage(String language) {
            mSourceLanguage = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            mTargetLanguage = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(mSourceLanguage, mTargetLanguage);
        }
    }
}
