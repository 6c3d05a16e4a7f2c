// Stand-in for the maker's sharedutils library: content URIs for the app's files through
// androidx FileProvider (authority "<packageName>.fileprovider", declared in the manifest).
package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileHelpers {
    private FileHelpers() {
    }

    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
