/*
 * Finds IPTV playlist and movie list files on Android storage. getStandardDirs builds an ordered,
 * de-duplicated list of candidate root folders from several storage sources. scanFiles walks those
 * roots depth-first inside an Rx emitter and emits one list of matching files, capped in depth and
 * count. ensureStoragePermission should run first so the walk can read shared storage: it runs the
 * callback at once when access already exists, and otherwise opens a settings screen or a
 * permission request, running the callback only from a result listener. isSupportedFile is the
 * per-file filter the walk uses.
 */
package com.dortevo.smartyoutubetv2.common.m3u.scanner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity

import io.reactivex.Observable

import java.io.File

object M3uFileScanner {
    /**
     * Request codes are passed when launching and matched in the listeners registered just before,
     * so each listener reacts only to its own request; the two values must stay different.
     */
    private const val REQUEST_MANAGE_ALL_FILES = 499
    private const val REQUEST_READ_STORAGE = 500

    /**
     * Matching compares the lowercased file name against "." plus each entry, so entries must be
     * lowercase and have no dot; "txt" lets any non-empty text file count as a playlist candidate.
     */
    val IPTV_EXTENSIONS = listOf("m3u", "m3u8", "txt")
    val MOVIE_EXTENSIONS = listOf("js", "json")
    /**
     * Used when a caller passes no extension list, so a plain scan looks for playlists only.
     */
    val DEFAULT_EXTENSIONS = IPTV_EXTENSIONS

    /**
     * MAX_DEPTH limits recursion below each root, where a root is depth 0. MAX_SCAN_FILES caps the
     * result list shared by all roots; it is checked before every directory and every entry, and
     * each entry adds at most one file, so the list never exceeds 2000.
     */
    private const val MAX_DEPTH = 20
    private const val MAX_SCAN_FILES = 2000

    @JvmOverloads
    @JvmStatic
    fun isSupportedFile(file: File, extensions: List<String> = DEFAULT_EXTENSIONS): Boolean {
        // Directories, missing files and zero-length files are rejected, so empty files are never
        // offered. Example with the default list: "List.M3U8" of 10 bytes lowercases to
        // "list.m3u8", ends with ".m3u8" and passes, while "list.m3u.bak" fails.
        if (!file.isFile) return false
        if (!file.exists()) return false
        if (file.length() <= 0) return false
        val name = file.name.lowercase()
        // An empty extension list matches nothing rather than everything.
        if (extensions.isEmpty()) return false
        return extensions.any { name.endsWith(".$it") }
    }

    @JvmOverloads
    fun getStandardDirs(context: Context? = null): List<File> {
        // LinkedHashSet keeps insertion order, so primary storage comes first and app folders come
        // last. Each source has its own try, so one failing API does not drop the others. A null
        // context skips sources 2, 3 and 6.
        val list = LinkedHashSet<File>()

        // ── 1) Bộ nhớ trong (Internal Storage) ──
        try {
            val internal = Environment.getExternalStorageDirectory()
            if (internal != null && internal.exists()) {
                list.add(internal)
            }
        } catch (_: Exception) { }

        // ── 2) Bộ nhớ ngoài / SD Card — StorageManager API ──
        if (context != null) {
            try {
                val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                if (sm != null) {
                    // API 24+ exposes storageVolumes. From API 30, StorageVolume.directory gives
                    // the path. On 24 to 29 a getPath method is reached by reflection, and below
                    // 24 the manager's getVolumeList is called reflectively. Null, empty or
                    // nonexistent paths are skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        for (volume in sm.storageVolumes) {
                            // A per-volume try lets one bad volume fail without ending the loop
                            // over the rest.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    val dir = volume.directory
                                    if (dir != null && dir.exists()) {
                                        list.add(dir)
                                    }
                                } else {
                                    val getPath = volume.javaClass.getMethod("getPath")
                                    val path = getPath.invoke(volume) as? String
                                    if (!path.isNullOrEmpty() && File(path).exists()) {
                                        list.add(File(path))
                                    }
                                }
                            } catch (_: Exception) { }
                        }
                    } else {
                        val getVolumeList = sm.javaClass.getMethod("getVolumeList")
                        val volumes = getVolumeList.invoke(sm) as? Array<Any?>
                        if (volumes != null) {
                            for (vol in volumes) {
                                if (vol != null) {
                                    val getPath = vol.javaClass.getMethod("getPath")
                                    val path = getPath.invoke(vol) as? String
                                    if (!path.isNullOrEmpty() && File(path).exists()) {
                                        list.add(File(path))
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        // ── 3) Storage mount points derived from app-specific external dirs ──
        if (context != null) {
            try {
                // Each app-specific dir sits under its volume root, so the path is cut at the
                // first "/Android". For example "/storage/ABCD-1234/Android/data/pkg/files"
                // becomes "/storage/ABCD-1234". The index must be above 0 so an empty root is
                // never produced; when no cut is found the dir itself is added. Null entries are
                // skipped.
                val extFilesDirs = ContextCompat.getExternalFilesDirs(context, null)
                for (ef in extFilesDirs) {
                    if (ef != null && ef.exists()) {
                        val efPath = ef.absolutePath
                        val androidIdx = efPath.indexOf("/Android", ignoreCase = false)
                        if (androidIdx > 0) {
                            val mountPoint = File(efPath.substring(0, androidIdx))
                            if (mountPoint.exists()) {
                                list.add(mountPoint)
                            }
                        } else {
                            list.add(ef)
                        }
                    }
                }
            } catch (_: Exception) { }
            try {
                // The media dirs get the same trimming; any mount point already found is merged
                // during the final dedup.
                val mediaDirs = context.externalMediaDirs
                for (md in mediaDirs) {
                    if (md != null && md.exists()) {
                        val mdPath = md.absolutePath
                        val androidIdx = mdPath.indexOf("/Android", ignoreCase = false)
                        if (androidIdx > 0) {
                            val mountPoint = File(mdPath.substring(0, androidIdx))
                            if (mountPoint.exists()) {
                                list.add(mountPoint)
                            }
                        } else {
                            list.add(md)
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        // ── 4) /storage/* enumeration — scan storage directory listing ──
        try {
            // Direct children of /storage are added as a fallback. Names are lowercased, so
            // "self", "knox" and dot-prefixed names are skipped in any case. listFiles returns
            // null when the folder cannot be listed, which adds nothing.
            val storageDir = File("/storage")
            if (storageDir.exists() && storageDir.isDirectory) {
                val children = storageDir.listFiles()
                if (children != null) {
                    for (child in children) {
                        if (child.isDirectory) {
                            val name = child.name.lowercase()
                            if (name == "self" || name == "knox" || name.startsWith(".")) continue
                            list.add(child)
                        }
                    }
                }
            }
        } catch (_: Exception) { }

        // ── 5) Standard public directories & common folder names ──
        try {
            val public = Environment.getExternalStorageDirectory()
            val publicSubDirs = listOf(
                Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_DOCUMENTS,
                Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_DCIM,
                Environment.DIRECTORY_MUSIC,
                // Common download folder names
                "Download",         // English
                "Downloads",        // English alt
                "Downloader",       // TV Box downloader
                "downloader",       // lowercase variant
                "Tải về",           // Vietnamese
                "Tải xuống",        // Vietnamese alt
                "Tai ve",           // Vietnamese no-accent
                "Tai xuong",        // Vietnamese no-accent alt
                // Popular download manager folders
                "ADM",              // Advanced Download Manager
                "1DM",              // 1DM download manager
                "Telegram",         // Telegram downloads
                "Telegram/Telegram Documents",
                "Zalo",             // Zalo messaging
                "Documents/Zalo Received Files",
                // Standard directories
                "Movies", "Music", "Documents", "DCIM",
                // IPTV / media app folders
                "iptv", "IPTV",
                "smarttube", "superok",
                "kodi", "X-plore"
            )
            // Each well-known folder is tried two ways, as a child of primary storage and through
            // getExternalStoragePublicDirectory; both usually name the same folder and collapse in
            // the final dedup. Entries containing a slash resolve to nested folders. Only existing
            // directories are kept, and a failure on one name does not stop the rest.
            for (f in publicSubDirs) {
                try {
                    if (public != null && public.exists()) {
                        val dir = File(public, f)
                        if (dir.exists() && dir.isDirectory) {
                            list.add(dir)
                        }
                    }
                    // Also try getExternalStoragePublicDirectory
                    val publicDir = Environment.getExternalStoragePublicDirectory(f)
                    if (publicDir != null && publicDir.exists() && publicDir.isDirectory) {
                        list.add(publicDir)
                    }
                } catch (_: Exception) { }
            }
        } catch (_: Exception) { }

        // ── 6) App-specific directory on external storage ──
        if (context != null) {
            try {
                // The app's own external files dir and the "m3u_local" folder under internal
                // filesDir are added last. The internal folder is readable without any storage
                // permission.
                val appDir = context.getExternalFilesDir(null)
                if (appDir != null && appDir.exists()) {
                    list.add(appDir)
                }
            } catch (_: Exception) { }

            try {
                val localDir = File(context.filesDir, "m3u_local")
                if (localDir.exists()) list.add(localDir)
            } catch (_: Exception) { }
        }

        // Deduplicate by canonical path (falls back to absolute path)
        val unique = mutableListOf<File>()
        // Aliases that resolve to the same canonical path collapse to the first one inserted, so
        // the earlier source wins. If canonicalPath throws, the absolute path is used as the key.
        val seen = mutableSetOf<String>()
        for (dir in list) {
            val key = try { dir.canonicalPath } catch (_: Exception) { dir.absolutePath }
            if (seen.add(key)) {
                unique.add(dir)
            }
        }

        return unique
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity appears; the loop stops at a base context
     * that is not a wrapper. The fallback asks ViewManager using the original context, and any
     * exception yields null.
     */
    fun findActivity(context: Context?): Activity? {
        var ctx: Context? = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return try {
            ViewManager.instance(context).currentActivity
        } catch (_: Exception) {
            null
        }
    }

    fun ensureStoragePermission(contextOrActivity: Any?, onGranted: Runnable?) {
        // Anything that is not a Context, including null, leaves both activity and context null.
        // On API 30+ without access nothing happens, and the callback does not run. Below API 30
        // the callback runs directly.
        val activity = when (contextOrActivity) {
            is Activity -> contextOrActivity
            is Context -> findActivity(contextOrActivity)
            else -> null
        }
        val context = when (contextOrActivity) {
            is Activity -> contextOrActivity
            is Context -> contextOrActivity
            else -> null
        }

        // On API 30+ the scan needs all-files access; when it is already granted the callback runs
        // immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                onGranted?.run()
            } else {
                val ctxForToast = activity ?: context
                if (ctxForToast != null) {
                    try {
                        // A failing toast is ignored so the settings screen still opens.
                        Toast.makeText(
                            ctxForToast,
                            "Vui lòng bật quyền 'Cho phép quản lý tất cả các tệp' cho SuperOK để quét tệp",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (_: Exception) { }

                    val pkg = ctxForToast.packageName
                    val intentPkg = Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$pkg")
                    )
                    val intentDefault = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    val intentDetails = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))

                    // Uses the first screen that resolves: the app's own all-files page, then the
                    // general all-files list, then the app details page, which is used without
                    // checking.
                    val intent = if (intentPkg.resolveActivity(ctxForToast.packageManager) != null) {
                        intentPkg
                    } else if (intentDefault.resolveActivity(ctxForToast.packageManager) != null) {
                        intentDefault
                    } else {
                        intentDetails
                    }

                    // For MotherActivity a result listener is registered before the launch so that
                    // it sees the return. The callback runs only if access is granted by then;
                    // declining runs nothing.
                    if (activity is MotherActivity) {
                        activity.addOnResult { requestCode, _, _ ->
                            if (requestCode == REQUEST_MANAGE_ALL_FILES) {
                                if (Environment.isExternalStorageManager()) {
                                    onGranted?.run()
                                }
                            }
                        }
                        try {
                            // If startActivityForResult throws, the screen is retried with a plain
                            // startActivity and NEW_TASK, which returns no result for the listener
                            // to see.
                            activity.startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES)
                        } catch (_: Exception) {
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(intent)
                            } catch (_: Exception) { }
                        }
                    } else if (activity != null) {
                        try {
                            activity.startActivity(intent)
                        } catch (_: Exception) {
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(intent)
                            } catch (_: Exception) { }
                        }
                    } else {
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctxForToast.startActivity(intent)
                        } catch (_: Exception) { }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            // API 23 to 29 with an activity use the runtime READ_EXTERNAL_STORAGE request. Only
            // MotherActivity gets a listener, and since one permission is requested only the first
            // grant result is checked.
            val perm = android.Manifest.permission.READ_EXTERNAL_STORAGE
            if (ActivityCompat.checkSelfPermission(activity, perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (activity is MotherActivity) {
                    activity.addOnPermissions { requestCode, _, grantResults ->
                        if (requestCode == REQUEST_READ_STORAGE) {
                            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                onGranted?.run()
                            }
                        }
                    }
                }
                ActivityCompat.requestPermissions(activity, arrayOf(perm), REQUEST_READ_STORAGE)
            } else {
                onGranted?.run()
            }
        } else {
            // Below API 23 the permission comes with installation. On API 23 to 29 without an
            // activity no request is possible, so the callback runs directly.
            onGranted?.run()
        }
    }

    @JvmOverloads
    @JvmStatic
    fun scanFiles(dirs: List<File>, extensions: List<String> = DEFAULT_EXTENSIONS): Observable<List<File>> {
        // The whole walk runs inside the emitter body. visitedDirs and visitedFiles are shared by
        // all roots, so overlapping roots are walked once. For example, once primary storage is
        // walked its Download folder is already marked, and the later Download root returns at
        // once. Disposal is checked only between roots, so a root in progress finishes. Exactly
        // one list is emitted, then completion, unless disposed.
        return RxHelper.create { emitter ->
            val result = mutableListOf<File>()
            val visitedDirs = mutableSetOf<String>()
            val visitedFiles = mutableSetOf<String>()

            for (dir in dirs) {
                if (emitter.isDisposed || result.size >= MAX_SCAN_FILES) break
                scanDirectory(dir, result, extensions, visitedDirs, visitedFiles, 0)
            }

            if (!emitter.isDisposed) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        }
    }

    @JvmStatic
    fun scanIptvFiles(dirs: List<File>): Observable<List<File>> {
        return scanFiles(dirs, IPTV_EXTENSIONS)
    }

    /**
     * Movie lists are json or js files and go through the same walk, caps and dedup.
     */
    @JvmStatic
    fun scanMovieFiles(dirs: List<File>): Observable<List<File>> {
        return scanFiles(dirs, MOVIE_EXTENSIONS)
    }

    // Recursively collects supported files, skipping hidden, trash and system folders.
    private fun scanDirectory(dir: File, result: MutableList<File>, extensions: List<String>, visitedDirs: MutableSet<String>, visitedFiles: MutableSet<String>, depth: Int) {
        // The depth and cap checks come first. The canonical mark is taken before the name
        // filters, so skipped folders are marked too, and symlink loops end at the second visit.
        if (depth > MAX_DEPTH) return
        if (result.size >= MAX_SCAN_FILES) return
        if (!dir.exists()) return
        if (!dir.isDirectory) return

        val canonicalDir = try { dir.canonicalPath } catch (_: Exception) { dir.absolutePath }
        if (!visitedDirs.add(canonicalDir)) return

        val dirName = dir.name
        // Dot-prefixed children are already dropped before recursion, so these name checks mostly
        // affect roots passed in by callers.
        if (dirName.startsWith(".trash") || dirName.startsWith(".recycle") ||
            dirName.startsWith(".thumbnail") || dirName.startsWith(".cache") ||
            dirName.startsWith(".git") || dirName.startsWith(".system") ||
            dirName == "Android/data" || dirName == "Android/obb") {
            return
        }

        // Inside a folder named "Android" only its "media" child is walked, at depth + 1, so its
        // data and obb siblings are never entered; for example ".../Android" leads only to
        // ".../Android/media".
        if (dirName == "Android") {
            val mediaDir = File(dir, "media")
            if (mediaDir.exists()) {
                scanDirectory(mediaDir, result, extensions, visitedDirs, visitedFiles, depth + 1)
            }
            return
        }

        // An unreadable directory yields null from listFiles, or an exception, and ends this
        // branch silently.
        val files = try { dir.listFiles() } catch (_: Exception) { null } ?: return

        for (file in files) {
            if (result.size >= MAX_SCAN_FILES) break
            // The per-entry try lets one failing entry be skipped while the rest of the listing
            // continues.
            try {
                if (file.isDirectory) {
                    val name = file.name
                    if (name.startsWith(".")) continue
                    scanDirectory(file, result, extensions, visitedDirs, visitedFiles, depth + 1)
                } else {
                    if (isSupportedFile(file, extensions)) {
                        // Files are deduplicated by canonical path, but the File as listed is
                        // stored, so the result keeps the path seen under the first root that
                        // reached it.
                        val canonicalFile = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
                        if (visitedFiles.add(canonicalFile)) {
                            result.add(file)
                        }
                    }
                }
            } catch (_: Exception) { }
        }
    }
}
