// Stand-in for the maker's sharedutils library: small Android helpers (theme attributes,
// device kind, package install, null-safe compare).
package com.dortevo.sharedutils.helpers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import java.io.File;

public final class Helpers {
    private Helpers() {
    }

    /**
     * The resource id that a theme attribute points to (a colour or drawable reference).
     */
    public static int getThemeAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isAndroidTV(Context context) {
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * The TV home-screen channels (TvContract preview channels) exist from Android 8.0 on TV
     * devices only.
     */
    public static boolean isATVChannelsSupported(Context context) {
        return Build.VERSION.SDK_INT >= 26 && isAndroidTV(context);
    }

    /**
     * Hands the APK at the given path to the system package installer.
     */
    public static void installPackage(Context context, String apkPath) {
        if (context == null || apkPath == null) {
            return;
        }
        Uri uri = FileHelpers.getFileUri(context, new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
