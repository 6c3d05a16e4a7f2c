/*
 * Fetches the latest release record over HTTP, compares its tag with the installed version name,
 * and offers a dialog that can download and install the release's first .apk asset. start runs the
 * request on an OkHttp background thread and posts every UI step back to the main looper. The
 * update dialog hands off to startDownloadWithProgress, whose progress dialog switches to an error
 * view with retry and close buttons on failure. The singleton holds the open dialogs, the download
 * task and the last URL; dismissDialogs clears them before any new dialog is built, and unhold
 * cancels the task and drops the instance. A private preferences file records the last version
 * shown to the user and whether to notify every time.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevo.appupdatechecker2.other.downloadmanager.DownloadManagerTask;
import com.dortevo.sharedutils.helpers.AppInfoHelpers;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.utils.LoadingManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdatePresenter extends BasePresenter<Void> {
    private static final String TAG = "AppUpdatePresenter";
    /**
     * Latest-release endpoint; start reads only its tag_name, body and assets fields.
     */
    private static final String GITHUB_RELEASES_API = "https://api.github.com/repos/example-owner/example-app/releases/latest";
    private static final String PREFS_NAME = "app_update_prefs";
    /**
     * Holds the tag written when the update dialog is dismissed; shouldNotify compares new tags
     * against it.
     */
    private static final String KEY_LAST_NOTIFIED_VERSION = "last_notified_version";
    /**
     * When true, shouldNotify always returns true and the dismiss listener stops writing the last
     * notified tag.
     */
    private static final String KEY_NOTIFY_EACH_TIME = "notify_each_time";

    /**
     * Percentages of the display size for the dialog windows; configureWindow swaps in larger
     * values in phone mode.
     */
    private static final int UPDATE_DIALOG_WIDTH_PERCENT = 55;
    private static final int UPDATE_DIALOG_HEIGHT_PERCENT = 85;
    private static final int PROGRESS_DIALOG_WIDTH_PERCENT = 46;

    /**
     * Shared by instance and unhold; the same object keeps dialog and download state across calls.
     */
    private static AppUpdatePresenter sInstance;

    private Dialog mUpdateDialog;
    private Dialog mProgressDialog;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private DownloadManagerTask mDownloadTask;
    private String mDownloadUrl; // saved for retry button
    /**
     * Starts at -1 so the first report of 0 is not skipped by the repeat check in updateProgress.
     */
    private int mLastReportedProgress = -1;

    public AppUpdatePresenter(Context context) {
        super(context);
    }

    /**
     * Creates the presenter lazily but refreshes its context on every call, so dialogs attach to
     * the caller's latest context.
     */
    public static AppUpdatePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdatePresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    /**
     * Closes any dialog and cancels a running download before dropping the singleton, so a later
     * instance call starts with empty state.
     */
    public static void unhold() {
        if (sInstance != null) {
            sInstance.dismissDialogs();
            if (sInstance.mDownloadTask != null) {
                sInstance.mDownloadTask.cancel(true);
                sInstance.mDownloadTask = null;
            }
        }
        sInstance = null;
    }

    /**
     * Only a forced check proceeds; with forceCheck false the method returns before any request is
     * made.
     */
    public void start(boolean forceCheck) {
        if (!forceCheck) {
            // Disabled
            return;
        }

        // Each path of the callback below hides this indicator again, always inside a post to the
        // main looper.
        LoadingManager.showLoading(getContext(), true);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(GITHUB_RELEASES_API)
                .build();

        // OkHttp runs these callbacks off the main thread, so every view or dialog change is
        // posted through a main-looper Handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Failed to fetch updates", e);
                if (forceCheck) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        LoadingManager.showLoading(getContext(), false);
                        com.dortevo.sharedutils.helpers.MessageHelpers.showMessage(getContext(), "Lỗi kiểm tra bản cập nhật");
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // Any failure to read or parse the body falls to the catch below, which
                        // reports a processing error.
                        String responseData = response.body().string();
                        JSONObject releaseJson = new JSONObject(responseData);
                        
                        // An empty tag makes the posted block show the missing-file message
                        // instead of comparing versions.
                        String newVersion = releaseJson.optString("tag_name", "");
                        String releaseNotes = releaseJson.optString("body", "Không có thông tin thay đổi.");
                        
                        String downloadUrl = null;
                        // Takes the first asset whose name ends in .apk; for assets notes.txt,
                        // app-release.apk, app-debug.apk it picks app-release.apk. With no match
                        // or no assets array the URL stays null.
                        JSONArray assets = releaseJson.optJSONArray("assets");
                        if (assets != null) {
                            for (int i = 0; i < assets.length(); i++) {
                                JSONObject asset = assets.getJSONObject(i);
                                String name = asset.optString("name", "");
                                if (name.endsWith(".apk")) {
                                    downloadUrl = asset.optString("browser_download_url", null);
                                    break;
                                }
                            }
                        }

                        // Read on the background thread before posting, so the comparison uses
                        // values captured here.
                        String currentVersion = AppInfoHelpers.getAppVersionName(getContext());
                        // The lambda needs an effectively final copy because downloadUrl is
                        // reassigned in the loop.
                        final String finalDownloadUrl = downloadUrl;

                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            LoadingManager.showLoading(getContext(), false);
                            if (newVersion.isEmpty() || finalDownloadUrl == null) {
                                if (forceCheck) {
                                    com.dortevo.sharedutils.helpers.MessageHelpers.showMessage(getContext(), "Không tìm thấy file cài đặt .apk trên GitHub");
                                }
                                return;
                            }

                            // A newer tag opens the dialog; an equal or older one gives the
                            // not-found message.
                            if (isNewerVersion(newVersion, currentVersion)) {
                                // A forced check always shows the popup; otherwise
                                // the per-version notify pref is respected.
                                if (forceCheck || shouldNotify(newVersion)) {
                                    showUpdateDialog(newVersion, releaseNotes, finalDownloadUrl);
                                }
                            } else if (forceCheck) {
                                com.dortevo.sharedutils.helpers.MessageHelpers.showMessage(getContext(), com.dortevo.smartyoutubetv2.common.R.string.update_not_found);
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse update JSON", e);
                        if (forceCheck) {
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                                LoadingManager.showLoading(getContext(), false);
                                com.dortevo.sharedutils.helpers.MessageHelpers.showMessage(getContext(), "Lỗi xử lý dữ liệu cập nhật");
                            });
                        }
                    }
                } else {
                    // The unsuccessful response is closed here because its body is never read.
                    response.close();
                    if (forceCheck) {
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            LoadingManager.showLoading(getContext(), false);
                            com.dortevo.sharedutils.helpers.MessageHelpers.showMessage(getContext(), "Lỗi kết nối tới GitHub");
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns null when there is no context; shouldNotify and the dismiss listener check for that.
     */
    private SharedPreferences getPrefs() {
        Context context = getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when prefs are missing, when notify-each-time is set, or when the tag differs
     * from the stored one. With stored v1.2, a new v1.3 gives true and a new v1.2 gives false.
     */
    private boolean shouldNotify(String newVersion) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return true;
        }
        if (prefs.getBoolean(KEY_NOTIFY_EACH_TIME, false)) {
            return true;
        }
        return !newVersion.equals(prefs.getString(KEY_LAST_NOTIFIED_VERSION, ""));
    }

    /**
     * Returns a usable Activity to show dialogs on, or null if none is available.
     * getContext() may hold a non-Activity context or a finishing/destroyed
     * Activity. Fall back to the current activity tracked by ViewManager.
     */
    private android.app.Activity getActiveActivity() {
        Context ctx = getContext();
        if (ctx instanceof android.app.Activity) {
            android.app.Activity act = (android.app.Activity) ctx;
            if (!act.isFinishing() && !act.isDestroyed()) {
                return act;
            }
        }

        // Context is not a live Activity — use ViewManager
        if (ctx == null && sInstance != null) {
            ctx = sInstance.getContext();
        }
        if (ctx != null) {
            // Asks ViewManager for its tracked activity and accepts it only if it is neither
            // finishing nor destroyed.
            android.app.Activity current = ViewManager.instance(ctx).getCurrentActivity();
            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                return current;
            }
        }
        return null;
    }

    /**
     * Builds the update dialog on a live activity; without one it logs and shows nothing.
     */
    private void showUpdateDialog(String newVersion, String releaseNotes, String downloadUrl) {
        android.app.Activity activity = getActiveActivity();
        if (activity == null) {
            Log.e(TAG, "No valid active Activity to show update dialog");
            return;
        }

        // Closes any earlier dialog first so only one is on screen and the dialog fields point at
        // the new one.
        dismissDialogs();

        // Uses a full-screen theme without an action bar; configureWindow then sets the real size.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_app_update, null);
        dialog.setContentView(dialogView);

        TextView tvNewVersion   = dialogView.findViewById(R.id.update_new_version);
        TextView tvCurrentVer   = dialogView.findViewById(R.id.update_current_version);
        TextView tvChangelog    = dialogView.findViewById(R.id.update_changelog_text);
        CheckBox notifyCheckbox = dialogView.findViewById(R.id.update_notify_each_time);
        View btnUpdate          = dialogView.findViewById(R.id.btn_update_now);
        View btnClose           = dialogView.findViewById(R.id.btn_update_close);

        tvNewVersion.setText(newVersion);
        tvCurrentVer.setText(String.format("Phiên bản hiện tại: %s",
                AppInfoHelpers.getAppVersionName(activity)));
        tvChangelog.setText(releaseNotes == null || releaseNotes.isEmpty()
                ? "Không có thông tin thay đổi." : releaseNotes);

        // The checkbox is optional in the layout; toggling it writes the preference at once,
        // before the dialog closes.
        if (notifyCheckbox != null) {
            notifyCheckbox.setChecked(getPrefs().getBoolean(KEY_NOTIFY_EACH_TIME, false));
            notifyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    getPrefs().edit().putBoolean(KEY_NOTIFY_EACH_TIME, isChecked).apply());
        }

        // Dismissing first runs the dismiss listener, which records the tag, before the download
        // dialog replaces this one.
        btnUpdate.setOnClickListener(v -> {
            dialog.dismiss();
            startDownloadWithProgress(downloadUrl);
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());
        // Runs for the close button, the update button and back presses alike, so any way of
        // leaving marks this tag as notified unless notify-each-time is on.
        dialog.setOnDismissListener(dialogInterface -> {
            SharedPreferences prefs = getPrefs();
            if (prefs != null && !prefs.getBoolean(KEY_NOTIFY_EACH_TIME, false)) {
                prefs.edit().putString(KEY_LAST_NOTIFIED_VERSION, newVersion).apply();
            }
        });

        configureWindow(dialog, UPDATE_DIALOG_WIDTH_PERCENT, UPDATE_DIALOG_HEIGHT_PERCENT);
        dialog.show();
        // Focus goes to the update button after show so a remote or D-pad lands on it.
        btnUpdate.requestFocus();
        // Kept after show so dismissDialogs can close it later.
        mUpdateDialog = dialog;
    }

    /**
     * Shows the progress dialog, then starts a new download task; the URL is saved for the retry
     * button.
     */
    private void startDownloadWithProgress(String downloadUrl) {
        showProgressDialog();
        mDownloadUrl = downloadUrl;

        DownloadManagerTask.DownloadListener listener = new DownloadManagerTask.DownloadListener() {
            @Override
            public void onDownloadStarted() {
                // Reset so the following update to 0 is drawn even if 0 was the last value from an
                // earlier attempt.
                mLastReportedProgress = -1;
                updateProgress(0);
            }

            @Override
            public void onDownloadUpdated(int percent) {
                updateProgress(percent);
            }

            @Override
            public void onDownloadCancelled() {
                dismissDialogs();
            }

            @Override
            public void onDownloadCompleted(Uri out) {
                // A missing result URI or path is treated as a failure and shows the error view.
                if (out != null && out.getPath() != null) {
                    dismissDialogs();
                    // The progress dialog is closed before installation starts from the downloaded
                    // file's path.
                    Helpers.installPackage(getContext(), out.getPath());
                } else {
                    showDownloadError();
                }
            }

            @Override
            public void onDownloadFailed(int resId, int errorCode) {
                showDownloadError();
            }
        };

        // Each call creates a new task and replaces the stored reference that cancel and unhold
        // act on.
        mDownloadTask = new DownloadManagerTask(listener, getContext(), downloadUrl);
        mDownloadTask.execute();
    }

    /**
     * Builds the non-cancelable progress dialog; without a live activity it returns and no
     * progress is shown.
     */
    private void showProgressDialog() {
        android.app.Activity activity = getActiveActivity();
        if (activity == null) {
            return;
        }

        // Also closes an earlier progress dialog, so a retry leaves only the newly built one on
        // screen.
        dismissDialogs();

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false); // block back press while downloading

        // Consume BACK key presses so they don't reach the background activity or fragment
        dialog.setOnKeyListener((d, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_app_update_progress, null);
        dialog.setContentView(dialogView);

        // Stored in fields so updateProgress can reach the views; dismissDialogs clears them
        // again.
        mProgressBar = dialogView.findViewById(R.id.update_progress_bar);
        mProgressText = dialogView.findViewById(R.id.update_progress_text);
        View errorContainer  = dialogView.findViewById(R.id.update_progress_error);
        View actionButtons   = dialogView.findViewById(R.id.update_progress_buttons);
        View btnRetry        = dialogView.findViewById(R.id.btn_update_retry);
        View btnProgressClose = dialogView.findViewById(R.id.btn_update_progress_close);

        // Retry: restart download from the same URL.
        btnRetry.setOnClickListener(v -> {
            errorContainer.setVisibility(View.GONE);
            actionButtons.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            if (mDownloadUrl != null) {
                startDownloadWithProgress(mDownloadUrl);
            }
        });

        // Cancel: stop download & close
        btnProgressClose.setOnClickListener(v -> {
            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
                mDownloadTask = null;
            }
            dismissDialogs();
        });

        // Height 0 falls outside 1 to 100 in configureWindow, so the window wraps its content.
        configureWindow(dialog, PROGRESS_DIALOG_WIDTH_PERCENT, 0);
        dialog.show();
        mProgressDialog = dialog;
    }

    /**
     * Skips repeated values; two reports of 42 redraw once. After dismissDialogs the view fields
     * are null, so late updates change nothing.
     */
    private void updateProgress(int percent) {
        if (percent == mLastReportedProgress) return;
        mLastReportedProgress = percent;
        if (mProgressBar != null) {
            mProgressBar.setProgress(percent);
        }
        if (mProgressText != null) {
            mProgressText.setText(percent + "%");
        }
    }

    /**
     * Acts only while the progress dialog is showing and finds its views through the window's
     * decor view.
     */
    private void showDownloadError() {
        // Replace progress UI with error view on the same dialog
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Window window = mProgressDialog.getWindow();
            View dialogView = window != null ? window.getDecorView() : null;
            if (dialogView != null) {
                View errorContainer = dialogView.findViewById(R.id.update_progress_error);
                View actionButtons  = dialogView.findViewById(R.id.update_progress_buttons);
                View progressBar    = dialogView.findViewById(R.id.update_progress_bar);
                View progressText   = dialogView.findViewById(R.id.update_progress_text);

                if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
                if (actionButtons  != null) actionButtons.setVisibility(View.VISIBLE);
                if (progressBar    != null) progressBar.setVisibility(View.GONE);
                if (progressText   != null) progressText.setVisibility(View.GONE);

                View btnRetry = dialogView.findViewById(R.id.btn_update_retry);
                // Focus moves to retry so a remote can restart the download straight away.
                if (btnRetry != null) btnRetry.requestFocus();
            }
        }
    }

    /**
     * Sizes the window from display percentages. On a 1080-pixel-wide screen 55% gives 594 pixels;
     * in phone mode it becomes 94%, giving 1015. A value outside 1 to 100 means wrap content.
     */
    private void configureWindow(Dialog dialog, int widthPercent, int heightPercent) {
        Window window = dialog.getWindow();
        if (window == null) return;

        boolean isPhone = com.dortevo.smartyoutubetv2.common.prefs.GeneralData.instance(dialog.getContext()).isPhoneMode();
        int adjWidth = widthPercent;
        int adjHeight = heightPercent;

        // Phone mode swaps only the exact constant values, so other percentages pass through
        // unchanged.
        if (isPhone) {
            // Wider dialogs on phone.
            if (widthPercent == UPDATE_DIALOG_WIDTH_PERCENT) adjWidth = 94;
            else if (widthPercent == PROGRESS_DIALOG_WIDTH_PERCENT) adjWidth = 90;

            // Taller update dialog on phone. (0 means wrap_content)
            if (heightPercent == UPDATE_DIALOG_HEIGHT_PERCENT) adjHeight = 88;
        }

        int width = adjWidth > 0 && adjWidth <= 100
                ? (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * adjWidth / 100f)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = adjHeight > 0 && adjHeight <= 100
                ? (int) (dialog.getContext().getResources().getDisplayMetrics().heightPixels * adjHeight / 100f)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        // Transparent window background with centered gravity, so only the inflated layout is
        // drawn around the content.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Safe to call repeatedly; every dialog field and progress view ends up null whether or not a
     * dialog was showing.
     */
    private void dismissDialogs() {
        if (mUpdateDialog != null) {
            if (mUpdateDialog.isShowing()) {
                mUpdateDialog.dismiss();
            }
            mUpdateDialog = null;
        }
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        mProgressBar = null;
        mProgressText = null;
    }

    /**
     * Compares numeric parts left to right and treats missing parts as 0. Tags v1.10 and 1.9.5
     * give [1,10] against [1,9,5], so 10 beats 9 and the result is true. 1.2 against 1.2.0 is
     * equal and gives false.
     */
    private boolean isNewerVersion(String newVersion, String currentVersion) {
        int[] newParts = parseVersion(newVersion);
        int[] currentParts = parseVersion(currentVersion);
        if (newParts == null || currentParts == null) {
            // If either version is not purely numeric, any difference counts as newer; v2.0-beta
            // against 2.0 gives true.
            return !stripPrefix(newVersion).equals(stripPrefix(currentVersion));
        }
        int length = Math.max(newParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            int newPart = i < newParts.length ? newParts[i] : 0;
            int currentPart = i < currentParts.length ? currentParts[i] : 0;
            if (newPart != currentPart) {
                return newPart > currentPart;
            }
        }
        return false;
    }

    /**
     * Returns null if any dot-separated part is not an integer; a null version becomes an empty
     * string, whose single empty part fails to parse.
     */
    private int[] parseVersion(String version) {
        try {
            String[] parts = stripPrefix(version).split("\\.");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes one leading v or V, and maps null to an empty string so callers can compare without
     * null checks.
     */
    private String stripPrefix(String version) {
        if (version != null && (version.startsWith("v") || version.startsWith("V"))) {
            return version.substring(1);
        }
        return version == null ? "" : version;
    }
}
