// Stand-in for the maker's sharedutils library: settings shared by the app's network
// clients (the DNS choice: type 0 = system, 3 = custom preset with its servers).
package com.dortevo.sharedutils.prefs;

import android.content.Context;

public class GlobalPreferences extends SharedPreferencesBase {
    private static final String PREFERRED_DNS_TYPE = "preferred_dns_type";
    private static final String CUSTOM_DNS_PRESET = "custom_dns_preset";
    private static final String CUSTOM_DNS_PRIMARY = "custom_dns_primary";
    private static final String CUSTOM_DNS_SECONDARY = "custom_dns_secondary";
    private static GlobalPreferences sInstance;

    private GlobalPreferences(Context context) {
        super(context);
    }

    public static synchronized GlobalPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new GlobalPreferences(context);
        }
        return sInstance;
    }

    public int getPreferredDnsType() {
        return getInt(PREFERRED_DNS_TYPE, 0);
    }

    public void setPreferredDnsType(int type) {
        putInt(PREFERRED_DNS_TYPE, type);
    }

    public int getCustomDnsPreset() {
        return getInt(CUSTOM_DNS_PRESET, -1);
    }

    public void setCustomDnsPreset(int preset) {
        putInt(CUSTOM_DNS_PRESET, preset);
    }

    public String getCustomDnsPrimary() {
        return getString(CUSTOM_DNS_PRIMARY, null);
    }

    public String getCustomDnsSecondary() {
        return getString(CUSTOM_DNS_SECONDARY, null);
    }

    public void setCustomDnsPrimary(String address) {
        putString(CUSTOM_DNS_PRIMARY, address);
    }

    public void setCustomDnsSecondary(String address) {
        putString(CUSTOM_DNS_SECONDARY, address);
    }
}
