// Stand-in for the maker's googlecommon library: the language and country sent with YouTube
// requests. Unset (null) means the device's locale.
package com.dortevo.googlecommon.common.locale;

public class LocaleManager {
    private static LocaleManager sInstance;
    private volatile String mLanguage;
    private volatile String mCountry;

    private LocaleManager() {
    }

    public static synchronized LocaleManager instance() {
        if (sInstance == null) {
            sInstance = new LocaleManager();
        }
        return sInstance;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }
}
