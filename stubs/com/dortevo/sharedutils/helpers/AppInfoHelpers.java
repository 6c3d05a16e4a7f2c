// Stand-in for the maker's sharedutils library: facts about the installed app.
package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfoHelpers {
    private AppInfoHelpers() {
    }

    /**
     * The versionName of this app's package, or null when it can't be read.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
