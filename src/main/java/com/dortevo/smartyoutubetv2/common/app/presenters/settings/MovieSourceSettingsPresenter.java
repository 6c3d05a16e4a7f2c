/*
 * Builds the movie-source settings screens: plugin sources and JSON plugin-registry lists can be
 * listed, switched on or off, deleted, updated in bulk, and imported from a URL or from files
 * found on device storage. Entry goes through show(), which tries to open a TV-module manager
 * dialog by reflection and falls back to dialogs built here with AppDialogPresenter. All
 * persistent state lives in the PluginManager; each dialog re-reads it when opened and writes each
 * change straight back. Network and file imports run off the main thread or inside Rx, and report
 * back through the main-looper handler. Most flows finish by calling show() again, so the user
 * lands back on the manager.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner;
import com.dortevo.smartyoutubetv2.common.plugin.models.JsonRegistry;
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource;
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cài đặt nguồn phim - hỗ trợ plugin JSON và JS.
 */
public class MovieSourceSettingsPresenter extends BasePresenter<Void> {
    private static final String TAG = "MovieSourceSettingsPresenter";
    private static final String DEFAULT_REGISTRY_URL = "https://movie-registry.example/main/movies.json";
    /**
     * Handler bound to the main looper; callbacks from PluginManager and from the import thread
     * post their dialog dismissals, toasts and show() calls through it so UI work runs on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single store for sources and registries; every list shown here is read from it at
     * dialog-open time, so re-opening a dialog is how changes get reflected.
     */
    private PluginManager mPluginManager;

    /**
     * Private, so callers must go through instance(); the PluginManager is looked up once per
     * presenter.
     */
    private MovieSourceSettingsPresenter(Context context) {
        super(context);
        mPluginManager = PluginManager.instance(context);
    }

    /**
     * Creates a fresh presenter on every call; nothing is cached, so no dialog state carries over
     * between calls.
     */
    public static MovieSourceSettingsPresenter instance(Context context) {
        return new MovieSourceSettingsPresenter(context);
    }

    /**
     * Common return point for nearly every flow in this class; it always opens the source-list
     * section, not the registry section.
     */
    public void show() {
        openJsonSourceManager(false);
    }

    private void appendBatchUpdateTvButton(AppDialogPresenter dialog) {
        // The current dialog is closed before the update starts, because confirmBatchUpdateTv
        // shows its own progress dialog and then reopens the manager.
        dialog.appendSingleButton(UiOptionItem.from(
            "⚡ Cập nhật tất cả Plugin (1-Click)",
            optionItem -> {
                dialog.closeDialog();
                confirmBatchUpdateTv();
            }
        ));
    }

    private void appendManageRegistriesButton(AppDialogPresenter dialog) {
        dialog.appendSingleButton(UiOptionItem.from(
            "📋 Quản lý Nguồn Danh Sách JSON",
            optionItem -> {
                dialog.closeDialog();
                openJsonSourceManager(true);
            }
        ));
    }

    /**
     * Mở quản lý danh sách JSON
     * @param openRegistrySection true = mở tab Danh sách JSON, false = mở tab Danh sách nguồn
     */
    private void openJsonSourceManager(boolean openRegistrySection) {
        // The manager dialogs live in a TV-module class looked up by name, so any failure (class
        // or method not found, or an exception thrown inside show, which arrives wrapped) drops
        // into the catch.
        try {
            Class<?> dialogClass = Class.forName("com.dortevo.smartyoutubetv2.tv.ui.movie.JsonSourceManagerDialog");
            dialogClass.getMethod("show", Context.class, boolean.class)
                .invoke(null, getContext(), openRegistrySection);
        } catch (Exception e) {
            Log.e(TAG, "JsonSourceManagerDialog reflection failed, trying TvMovieSourceManagerDialog", e);
            // Second attempt uses a different class whose show takes a Runnable instead of the
            // section flag; this::show is handed over as that Runnable, and the
            // openRegistrySection choice is not passed on.
            try {
                Class<?> dialogClass = Class.forName("com.dortevo.smartyoutubetv2.tv.ui.movie.TvMovieSourceManagerDialog");
                dialogClass.getMethod("show", Context.class, Runnable.class)
                    .invoke(null, getContext(), (Runnable) this::show);
            } catch (Exception e2) {
                Log.e(TAG, "TvMovieSourceManagerDialog reflection failed, using fallback", e2);
                // Fallback chỉ khi cả hai dialog đều không mở được
                if (openRegistrySection) {
                    showRegistriesSelectionDialog();
                } else {
                    showSourceSelectionDialog(getContext().getString(R.string.movie_sources_list));
                }
            }
        }
    }

    /**
     * Hiển thị danh sách URL JSON (registries) với BẬT/TẮT
     */
    private void showRegistriesSelectionDialog() {
        // Built-in registry list, used only as a fallback; each row's check state mirrors
        // registry.isEnabled() at open time.
        List<JsonRegistry> allRegistries = mPluginManager.getRegistries();

        // With no registries there is nothing to toggle, so the user is sent back to the main
        // manager instead of seeing an empty dialog.
        if (allRegistries.isEmpty()) {
            MessageHelpers.showMessage(getContext(),
                "Chưa có nguồn danh sách JSON nào");
            show();
            return;
        }

        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        List<OptionItem> options = new ArrayList<>();

        for (int i = 0; i < allRegistries.size(); i++) {
            final JsonRegistry registry = allRegistries.get(i);

            // Label example: a registry named "A" reporting 3 plugins shows as "🌐 A (3 JS)"; with
            // a count of 0 the suffix is left off.
            String displayName = "🌐 " + registry.getName();
            if (registry.getPluginCount() > 0) {
                displayName += " (" + registry.getPluginCount() + " JS)";
            }

            options.add(UiOptionItem.from(
                displayName,
                secondOptionItem -> {
                    // BẬT/TẮT registry
                    boolean enabled = secondOptionItem.isSelected();
                    mPluginManager.setRegistryEnabled(registry.getUrl(), enabled);
                    MessageHelpers.showMessage(getContext(),
                        enabled ? "✓ Đã bật: " + registry.getName()
                                : "⚪ Đã tắt: " + registry.getName());
                },
                registry.isEnabled()
            ));
        }

        appDialogPresenter.appendCheckedCategory(
            "Danh sách nguồn JSON (Bấm OK để Bật / Tắt)", options);

        // Xóa registry button
        appDialogPresenter.appendSingleButton(UiOptionItem.from(
            "🗑 Xóa nguồn JSON...",
            secondOptionItem -> {
                // The list dialog is closed first so the delete dialog replaces it instead of
                // stacking on top.
                appDialogPresenter.closeDialog();
                showDeleteRegistryDialog();
            }
        ));

        appDialogPresenter.appendSingleButton(UiOptionItem.from(
            "❌ Đóng",
            secondOptionItem -> appDialogPresenter.closeDialog()
        ));

        appDialogPresenter.showDialog("Nguồn Danh Sách JSON");
    }

    /**
     * Dialog xóa registry
     */
    private void showDeleteRegistryDialog() {
        // Unlike the list dialog there is no empty check here; an empty registry list yields a
        // dialog holding only the back button.
        List<JsonRegistry> allRegistries = mPluginManager.getRegistries();
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        List<OptionItem> options = new ArrayList<>();

        for (int i = 0; i < allRegistries.size(); i++) {
            final JsonRegistry registry = allRegistries.get(i);
            options.add(UiOptionItem.from(
                "🗑 Xóa: " + registry.getName(),
                optionItem -> {
                    appDialogPresenter.closeDialog();
                    // Removal is keyed by URL; afterwards the list is rebuilt from storage, and if
                    // the last registry was removed that call shows the empty message and goes
                    // back to show().
                    mPluginManager.removeRegistry(registry.getUrl());
                    MessageHelpers.showMessage(getContext(),
                        "Đã xóa: " + registry.getName());
                    // Quay lại danh sách
                    showRegistriesSelectionDialog();
                }
            ));
        }

        appDialogPresenter.appendStringsCategory("Chọn nguồn JSON cần xóa", options);

        appDialogPresenter.appendSingleButton(UiOptionItem.from(
            "↩ Quay lại",
            optionItem -> {
                appDialogPresenter.closeDialog();
                showRegistriesSelectionDialog();
            }
        ));

        appDialogPresenter.showDialog("Xóa Nguồn JSON");
    }

    /**
     * Cập nhật tất cả plugin đang BẬT
     */
    private void confirmBatchUpdateTv() {
        // Bulk update of enabled plugins; the empty check only looks at whether any sources exist,
        // and choosing the enabled ones is left to updateEnabledSources.
        List<PluginSource> allSources = mPluginManager.getSources();

        if (allSources.isEmpty()) {
            MessageHelpers.showMessage(getContext(),
                "Chưa có plugin phim nào được cài đặt");
            show();
            return;
        }

        // Non-cancelable and indeterminate, so the user cannot leave while the update runs; it is
        // dismissed only from the completion callback.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Đang kiểm tra và cập nhật tất cả plugin...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // The callback reports three counts; its body is posted to the main handler so dismissal
        // and the toast run on the UI thread whichever thread calls back.
        mPluginManager.updateEnabledSources((updatedCount, failedCount, totalEnabled) -> {
            mMainHandler.post(() -> {
                progressDialog.dismiss();
                // Example: 3 updated, 1 failed, 4 enabled gives "Đã cập nhật 3/4 plugin thành công
                // (1 lỗi)"; with 0 failures the bracket is left off.
                String message = "Đã cập nhật " + updatedCount + "/" + totalEnabled + " plugin thành công";
                if (failedCount > 0) {
                    message += " (" + failedCount + " lỗi)";
                }
                MessageHelpers.showMessage(getContext(), message);
                show();
            });
        });
    }

    private void appendManageSourcesButton(AppDialogPresenter dialog) {
        // Same route as show(): it reopens the manager on the source-list section after closing
        // the current dialog.
        dialog.appendSingleButton(UiOptionItem.from(
            getContext().getString(R.string.movie_sources_list),
            optionItem -> {
                dialog.closeDialog();
                openJsonSourceManager(false);
            }
        ));
    }

    /**
     * Tries only the TV-module manager class; the locally built list below is used when that
     * reflective call throws.
     */
    private void showSourceSelectionDialog(String title) {
        try {
            Class<?> dialogClass = Class.forName("com.dortevo.smartyoutubetv2.tv.ui.movie.TvMovieSourceManagerDialog");
            dialogClass.getMethod("show", Context.class, Runnable.class)
                .invoke(null, getContext(), (Runnable) this::show);
        } catch (Exception e) {
            Log.e(TAG, "TvMovieSourceManagerDialog reflection failed, using fallback", e);

            List<PluginSource> allSources = mPluginManager.getSources();
            // Empty source list: only a toast is shown, with no call to show(), so this fallback
            // cannot loop back into itself through show().
            if (allSources.isEmpty()) {
                MessageHelpers.showMessage(getContext(), getContext().getString(R.string.movie_no_sources));
                return;
            }

            AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

            List<OptionItem> options = new ArrayList<>();

            for (int i = 0; i < allSources.size(); i++) {
                final PluginSource source = allSources.get(i);

                String typeTag = source.isJsPlugin ? "🎬 " : "📋 ";
                String displayName = typeTag + source.name;
                // Sources are keyed by url, falling back to scriptUrl when url is null; the same
                // key is used for enable, disable and delete so they reach the same stored entry.
                String sourceUrl = source.url != null ? source.url : source.scriptUrl;

                options.add(UiOptionItem.from(
                    displayName,
                    secondOptionItem -> {
                        boolean enabled = secondOptionItem.isSelected();
                        // The new check state is persisted at once per source; "disabled" is shown
                        // to the user as hidden.
                        mPluginManager.setSourceEnabled(sourceUrl, enabled);
                        MessageHelpers.showMessage(getContext(),
                            enabled ? "✓ Đã bật: " + source.name : "👁‍🗨 Đã ẩn: " + source.name);
                    },
                    source.enabled
                ));
            }

            appDialogPresenter.appendCheckedCategory(
                "Danh sách nguồn phim (Bấm OK để Bật / Ẩn)", options);

            appDialogPresenter.appendSingleButton(UiOptionItem.from(
                "✓ Bật tất cả nguồn",
                optionItem -> {
                    appDialogPresenter.closeDialog();
                    // After the bulk change the dialog is rebuilt with the same title so every
                    // checkbox is read again from storage.
                    mPluginManager.setAllSourcesEnabled(true);
                    MessageHelpers.showMessage(getContext(), "Đã bật tất cả nguồn phim");
                    showSourceSelectionDialog(title);
                }
            ));

            appDialogPresenter.appendSingleButton(UiOptionItem.from(
                "👁‍🗨 Ẩn tất cả nguồn",
                optionItem -> {
                    appDialogPresenter.closeDialog();
                    mPluginManager.setAllSourcesEnabled(false);
                    MessageHelpers.showMessage(getContext(), "Đã ẩn tất cả nguồn phim");
                    showSourceSelectionDialog(title);
                }
            ));

            appDialogPresenter.appendSingleButton(UiOptionItem.from(
                "🗑 Xóa nguồn...",
                optionItem -> {
                    appDialogPresenter.closeDialog();
                    showDeleteSourceDialog();
                }
            ));

            appDialogPresenter.appendSingleButton(UiOptionItem.from(
                "❌ Đóng",
                optionItem -> appDialogPresenter.closeDialog()
            ));

            appDialogPresenter.showDialog(title);
        }
    }

    /**
     * Xóa nguồn phim — dialog chọn từng nguồn hoặc xóa tất cả
     */
    private void showDeleteSourceDialog() {
        // Deletion picker; with nothing stored it returns to the main manager instead of showing
        // an empty picker.
        List<PluginSource> allSources = mPluginManager.getSources();

        if (allSources.isEmpty()) {
            MessageHelpers.showMessage(getContext(), "Chưa có nguồn phim nào để xóa");
            show();
            return;
        }

        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        List<OptionItem> deleteOptions = new ArrayList<>();
        for (int i = 0; i < allSources.size(); i++) {
            final PluginSource source = allSources.get(i);
            String typeTag = source.isJsPlugin ? "🎬 " : "📋 ";
            String displayName = "🗑 Xóa: " + typeTag + source.name;
            // Same url-or-scriptUrl key as the selection dialog, so the entry removed is the one
            // that was listed.
            String sourceUrl = source.url != null ? source.url : source.scriptUrl;

            deleteOptions.add(UiOptionItem.from(
                displayName,
                optionItem -> {
                    appDialogPresenter.closeDialog();
                    // After a single removal the user returns to the source list, not to show(),
                    // so the remaining sources are shown again.
                    mPluginManager.removeSource(sourceUrl);
                    MessageHelpers.showMessage(getContext(), "Đã xóa nguồn: " + source.name);
                    showSourceSelectionDialog(getContext().getString(R.string.movie_sources_list));
                }
            ));
        }

        appDialogPresenter.appendStringsCategory("Chọn nguồn phim cần xóa", deleteOptions);

        appDialogPresenter.appendSingleButton(UiOptionItem.from(
            "🗑 Xóa TẤT CẢ nguồn phim",
            optionItem -> {
                appDialogPresenter.closeDialog();
                // Removes every source at once and goes to the main manager, since the source list
                // would now be empty.
                mPluginManager.removeAllSources();
                MessageHelpers.showMessage(getContext(), "Đã xóa toàn bộ nguồn phim");
                show();
            }
        ));

        appDialogPresenter.appendSingleButton(UiOptionItem.from(
            "↩ Quay lại",
            optionItem -> {
                appDialogPresenter.closeDialog();
                showSourceSelectionDialog(getContext().getString(R.string.movie_sources_list));
            }
        ));

        appDialogPresenter.showDialog("Xóa Nguồn Phim");
    }

    /**
     * Updates one plugin with a blocking progress dialog and returns to the source list when done,
     * successful or not.
     */
    private void updateSingleSourceTv(PluginSource source) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Đang cập nhật plugin: " + source.name + "...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // The callback receives a success flag and must return a value, so null is returned after
        // posting the UI work to the main handler.
        mPluginManager.installOrUpdatePlugin(source, success -> {
            mMainHandler.post(() -> {
                progressDialog.dismiss();
                MessageHelpers.showMessage(getContext(),
                    success ? "Đã cập nhật thành công: " + source.name : "Cập nhật thất bại: " + source.name);
                showSourceSelectionDialog(getContext().getString(R.string.movie_sources_list));
            });
            return null;
        });
    }

    private void appendUpdateSources(AppDialogPresenter dialog) {
        dialog.appendSingleButton(UiOptionItem.from(
            getContext().getString(R.string.movie_update_sources),
            optionItem -> {
                dialog.closeDialog();
                confirmUpdateSources();
            }
        ));
    }

    private static final int REQ_PICK_JS_FILE = 2001;
    private static final int REQ_PICK_JSON_FILE = 2002;

    /**
     * Thêm Plugin JS - tải trực tiếp nội dung plugin JS từ URL
     */
    private void appendAddJsPlugin(AppDialogPresenter dialog) {
        // Starts the URL entry flow for a JS plugin; the name prompt and the install follow in
        // showAddSourceNameDialog.
        dialog.appendSingleButton(UiOptionItem.from(
            "🌐 URL JS movies",
            optionItem -> {
                dialog.closeDialog();
                showAddJsPluginDialog();
            }
        ));
    }

    /**
     * Thêm nguồn Plugin JSON từ plugin_registry.json URL (https://...json)
     */
    private void appendImportFromRegistry(AppDialogPresenter dialog) {
        // Starts the registry import: a URL or shortcode is entered, then the registry's plugin
        // list is downloaded and stored.
        dialog.appendSingleButton(UiOptionItem.from(
            "🌐 URL Plugin JSON",
            optionItem -> {
                dialog.closeDialog();
                showImportRegistryDialog();
            }
        ));
    }

    /**
     * Scanning needs storage permission first, which showAutoScanMoviesDialog requests before the
     * scan begins.
     */
    private void appendAutoScanMovies(AppDialogPresenter dialog) {
        dialog.appendSingleButton(UiOptionItem.from(
            "🔍 Quét tự động Phim (JS/JSON)",
            optionItem -> {
                dialog.closeDialog();
                showAutoScanMoviesDialog();
            }
        ));
    }

    /**
     * Xoá tất cả nguồn phim
     */
    private void appendDeleteAllSources(AppDialogPresenter dialog) {
        // Deletes all sources with no confirmation step, then reopens the manager.
        dialog.appendSingleButton(UiOptionItem.from(
            "🗑️ Xoá tất cả nguồn",
            optionItem -> {
                dialog.closeDialog();
                mPluginManager.removeAllSources();
                MessageHelpers.showMessage(getContext(), "Đã xoá tất cả nguồn");
                show();
            }
        ));
    }

    /**
     * Kiểm tra có nguồn đang bật trước khi cập nhật
     */
    private void confirmUpdateSources() {
        // Runs two guards before updating: at least one source must exist, and at least one must
        // be enabled; each failed guard toasts and goes back to show().
        List<PluginSource> allSources = mPluginManager.getSources();

        if (allSources.isEmpty()) {
            MessageHelpers.showMessage(getContext(),
                "Chưa có nguồn phim nào được thêm để cập nhật");
            show();
            return;
        }

        // Counts on the enabled field; for example, three sources with one enabled give 1 and the
        // update goes ahead.
        int enabledCount = 0;
        for (PluginSource source : allSources) {
            if (source.enabled) enabledCount++;
        }

        if (enabledCount == 0) {
            MessageHelpers.showMessage(getContext(),
                "Không có nguồn phim nào đang bật để cập nhật");
            show();
            return;
        }

        // Only reached when the enabled count is at least one, so the update never starts with
        // nothing to do.
        runUpdateSources();
    }

    /**
     * Cập nhật tất cả nguồn đang bật
     */
    private void runUpdateSources() {
        // Same flow as confirmBatchUpdateTv, differing only in the texts, which speak of movie
        // sources rather than plugins.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Đang cập nhật các nguồn phim đang bật...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        mPluginManager.updateEnabledSources((updatedCount, failedCount, totalEnabled) -> {
            mMainHandler.post(() -> {
                progressDialog.dismiss();
                String message = "Đã cập nhật " + updatedCount + "/" + totalEnabled + " nguồn phim thành công";
                if (failedCount > 0) {
                    message += " (" + failedCount + " lỗi)";
                }
                MessageHelpers.showMessage(getContext(), message);
                show();
            });
        });
    }

    private void showImportRegistryDialog() {
        SimpleEditDialog.show(getContext(),
                "Nhập URL danh sách plugin (plugin_registry.json)",
                "URL",
                "",
                text -> {
                    // Blank or whitespace-only input is refused with a toast, and false is
                    // returned.
                    if (text == null || text.trim().isEmpty()) {
                        MessageHelpers.showMessage(getContext(), "URL không được để trống");
                        return false;
                    }

                    String url = text.trim();
                    // Mã tắt: 6666 → danh sách mặc định, xxxx / XXXX (không phân biệt hoa thường) → danh sách X
                    if ("6666".equals(url)) {
                        url = "https://movie-registry.example/main/movies.json";
                        importRegistryWithProgress(url);
                        return true;
                    }
                    // equalsIgnoreCase makes "xxxx", "XXXX" and mixed case all map to the second
                    // fixed URL.
                    if ("xxxx".equalsIgnoreCase(url)) {
                        url = "https://movie-registry.example/main/moviesX.json";
                        importRegistryWithProgress(url);
                        return true;
                    }

                    // Any other input is passed on as typed, after trimming; unlike the JS flow,
                    // no scheme is added and no link is rewritten here.
                    importRegistryWithProgress(url);
                    return true;
                });
    }

    /**
     * Hiển thị ProgressDialog rồi chạy importFromRegistry trên luồng nền
     */
    private void importRegistryWithProgress(String url) {
        // Progress dialog is created on the calling (UI) thread and handed to the worker, which
        // dismisses it through the main handler on every exit path.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.movie_import_progress));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // A plain thread is used because Android forbids network access on the main thread and
        // httpGet blocks.
        new Thread(() -> importFromRegistry(url, progressDialog)).start();
    }

    /**
     * Tải JSON registry từ URL + import các plugin trong mảng "plugins"
     * Mỗi entry chỉ cần scriptUrl — nội dung JS sẽ được fetch khi load
     */
    private void importFromRegistry(String url, ProgressDialog progressDialog) {
        try {
            // A null body covers non-200 responses and any exception inside httpGet; both end in
            // the same toast.
            String body = httpGet(url);
            if (body == null || body.trim().isEmpty()) {
                mMainHandler.post(() -> {
                    progressDialog.dismiss();
                    MessageHelpers.showMessage(getContext(),
                            "Không thể tải danh sách plugin từ URL này");
                    show();
                });
                return;
            }

            // JSON that does not parse throws here and is handled by the outer catch, which names
            // the exception type.
            List<PluginSource> sources = parseRegistryJson(body);

            // An empty result comes both from a missing "plugins" array and from an array whose
            // entries all lack scriptUrl.
            if (sources.isEmpty()) {
                mMainHandler.post(() -> {
                    progressDialog.dismiss();
                    MessageHelpers.showMessage(getContext(),
                            "Định dạng không hợp lệ: không tìm thấy mảng 'plugins'");
                    show();
                });
                return;
            }

            // Lưu từng plugin (không preload JS content)
            int added = 0;
            int dup = 0;
            int error = 0;
            // Each add has its own try so one failing entry is counted as an error without
            // stopping the rest; a false return is counted as a duplicate.
            for (PluginSource source : sources) {
                try {
                    if (mPluginManager.addSource(source)) {
                        added++;
                    } else {
                        dup++;
                    }
                } catch (Exception e) {
                    error++;
                    Log.e(TAG, "addSource failed: " + source.name, e);
                }
            }
            // The counters change inside the loop, so final copies are needed for the posted
            // lambda to capture them.
            final int fA = added, fD = dup, fE = error;

            mMainHandler.post(() -> {
                progressDialog.dismiss();
                // Example: 5 added, 2 duplicates, 1 error gives "Đã thêm 5 plugin (2 bị trùng), 1
                // lỗi".
                String msg = "Đã thêm " + fA + " plugin";
                if (fD > 0) msg += " (" + fD + " bị trùng)";
                if (fE > 0) msg += ", " + fE + " lỗi";
                MessageHelpers.showMessage(getContext(), msg);
                show();
            });
        } catch (Exception e) {
            Log.e(TAG, "Import failed", e);
            // Example: an IOException with message "timeout" becomes "IOException: timeout"; with
            // a null message only the simple class name is kept.
            String errMsg = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
            mMainHandler.post(() -> {
                progressDialog.dismiss();
                MessageHelpers.showMessage(getContext(),
                        "Lỗi import: " + errMsg);
                show();
            });
        }
    }

    /**
     * Parse plugin_registry.json — mỗi entry chỉ cần scriptUrl, không cần preload JS
     */
    private List<PluginSource> parseRegistryJson(String json) throws Exception {
        // Shared by the network import and both file imports; new JSONObject throws on text that
        // is not a JSON object.
        List<PluginSource> result = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        JSONArray pluginsArr = root.optJSONArray("plugins");
        // A missing or non-array "plugins" key gives an empty list rather than an error.
        if (pluginsArr == null) return result;

        for (int i = 0; i < pluginsArr.length(); i++) {
            JSONObject o = pluginsArr.optJSONObject(i);
            // Array elements that are not objects are skipped without error.
            if (o == null) continue;
            String name = o.optString("name", "");
            String scriptUrl = o.optString("scriptUrl", "");
            // Bỏ qua nếu không có scriptUrl (URL JS)
            if (scriptUrl.isEmpty()) continue;

            PluginSource s = new PluginSource();
            s.id = o.optString("id", "");
            // A missing or empty name falls back to the script's file name; for example
            // ".../abc/phim.js" gives "phim".
            s.name = name.isEmpty() ? extractFileName(scriptUrl) : name;
            s.version = o.optString("version", "");
            s.scriptUrl = scriptUrl;
            // url is set equal to scriptUrl, so the url-or-scriptUrl key used elsewhere resolves
            // to the script location.
            s.url = scriptUrl;
            // optString with a null fallback leaves these fields null when absent, unlike id and
            // version, which default to "".
            s.iconUrl = o.optString("iconUrl", null);
            s.author = o.optString("author", null);
            s.description = o.optString("info", null);
            s.isJsPlugin = true;
            // Both enabled and isEnabled are set, so imported entries start switched on whichever
            // flag PluginManager reads.
            s.enabled = true;
            s.isEnabled = true;
            result.add(s);
        }
        return result;
    }

    /**
     * HTTP GET đơn giản, trả về nội dung text UTF-8
     */
    private String httpGet(String urlString) {
        // Blocking GET with 30-second connect and read timeouts; it must run off the main thread.
        try {
            java.net.URL url = new java.net.URL(urlString);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setInstanceFollowRedirects(true);
            // Only status 200 is accepted; HttpURLConnection does not follow redirects that switch
            // between http and https, so those come back as 3xx and give null.
            int code = conn.getResponseCode();
            if (code != 200) {
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so the lines are joined with no separators in the
            // returned text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
            } finally {
                // The finally block closes the reader and disconnects on both normal return and
                // exceptions while reading.
                reader.close();
                conn.disconnect();
            }
        } catch (Exception e) {
            // Every failure, including a malformed URL, is logged and turned into null rather than
            // thrown.
            Log.e(TAG, "HTTP GET failed: " + urlString, e);
            return null;
        }
    }

    private void showAddJsPluginDialog() {
        // The URL field starts pre-filled; a non-blank entry moves on to the name prompt as a JS
        // plugin.
        SimpleEditDialog.show(getContext(),
            getContext().getString(R.string.movie_enter_js_url),
            getContext().getString(R.string.movie_url_hint),
            "https://byvn.net/",
            (text) -> {
                if (text != null && !text.trim().isEmpty()) {
                    showAddSourceNameDialog(text.trim(), true);
                    return true;
                } else {
                    MessageHelpers.showMessage(getContext(),
                        getContext().getString(R.string.movie_url_empty_error));
                    return false;
                }
            }
        );
    }

    private void showAutoScanMoviesDialog() {
        // The scan starts only after the permission helper invokes the callback.
        M3uFileScanner.INSTANCE.ensureStoragePermission(getContext(), () -> {
            startAutoScanMovies();
        });
    }

    private void startAutoScanMovies() {
        AppDialogPresenter scanDialog = AppDialogPresenter.instance(getContext());
        // Placeholder dialog shown while the scan runs; it is closed first in both the result and
        // the error callbacks.
        scanDialog.appendSingleButton(UiOptionItem.from("Đang quét tệp Phim (JS/JSON)...", null, false));
        scanDialog.showDialog("Kết quả quét Phim");

        // The scan is run through RxHelper with one result callback and one error callback; both
        // end by replacing the placeholder.
        RxHelper.execute(
            M3uFileScanner.scanMovieFiles(M3uFileScanner.INSTANCE.getStandardDirs(getContext())),
            (OnResult<List<File>>) filesFound -> {
                scanDialog.closeDialog();

                if (filesFound.isEmpty()) {
                    MessageHelpers.showMessage(getContext(), "Không tìm thấy tệp JS/JSON phim nào!");
                    show();
                    return;
                }

                AppDialogPresenter resultDialog = AppDialogPresenter.instance(getContext());
                // One flag per found file, indexed like filesFound; all start false, matching the
                // unchecked rows built below.
                final boolean[] isCheckedArr = new boolean[filesFound.size()];

                resultDialog.appendSingleButton(UiOptionItem.from(
                    "📥 Nạp TOÀN BỘ (" + filesFound.size() + " tệp phát hiện)",
                    "Nạp ngay toàn bộ tệp plugin JS và JSON tìm thấy",
                    secondOptionItem -> {
                        resultDialog.closeDialog();
                        // Sums successful JS adds and the number of sources imported from each
                        // JSON file.
                        int jsCount = 0, jsonCount = 0;
                        for (File file : filesFound) {
                            String name = file.getName().toLowerCase();
                            if (name.endsWith(".js")) {
                                if (loadJsFromFileSilent(file)) jsCount++;
                            } else if (name.endsWith(".json")) {
                                jsonCount += importJsonFromFileSilent(file);
                            }
                        }
                        MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + (jsCount + jsonCount) + " nguồn phim!");
                        show();
                    }
                ));

                resultDialog.appendSingleButton(UiOptionItem.from(
                    "⚡ Nạp các tệp đã tích chọn",
                    "Chỉ nạp các tệp bạn đã đánh dấu bên dưới",
                    secondOptionItem -> {
                        // With no file checked, a toast is shown and the result dialog stays open,
                        // since closeDialog is only reached past this guard.
                        int checked = 0;
                        for (boolean c : isCheckedArr) if (c) checked++;
                        if (checked == 0) {
                            MessageHelpers.showMessage(getContext(), "Chưa có tệp nào được chọn! Vui lòng tích chọn tệp bên dưới.");
                            return;
                        }
                        resultDialog.closeDialog();
                        int loadedCount = 0;
                        for (int i = 0; i < filesFound.size(); i++) {
                            if (isCheckedArr[i]) {
                                File file = filesFound.get(i);
                                String name = file.getName().toLowerCase();
                                if (name.endsWith(".js")) {
                                    if (loadJsFromFileSilent(file)) loadedCount++;
                                } else if (name.endsWith(".json")) {
                                    loadedCount += importJsonFromFileSilent(file);
                                }
                            }
                        }
                        MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + loadedCount + " nguồn phim đã chọn!");
                        show();
                    }
                ));

                List<OptionItem> options = new ArrayList<>();
                for (int i = 0; i < filesFound.size(); i++) {
                    final File file = filesFound.get(i);
                    // Copy of the loop index so each row's callback writes its own slot in
                    // isCheckedArr.
                    int position = i;
                    String typeTag = file.getName().toLowerCase().endsWith(".js") ? "🎬 [JS] " : "📋 [JSON] ";
                    String folderName = file.getParentFile() != null ? file.getParentFile().getName() : "";
                    // Subtitle example: a 1536-byte file in folder "Download" shows "Download •
                    // 1.5 KB"; with no parent only the size is shown.
                    String subtitle = (folderName.isEmpty() ? "" : folderName + " • ") + formatFileSize(file.length());

                    options.add(UiOptionItem.from(
                        typeTag + file.getName(),
                        subtitle,
                        optionItem -> {
                            // Each toggle stores the row's new state, which the "checked files"
                            // button reads later.
                            isCheckedArr[position] = optionItem.isSelected();
                        },
                        false
                    ));
                }

                resultDialog.appendCheckedCategory("Danh sách tệp phát hiện (" + filesFound.size() + " tệp)", options);
                resultDialog.showDialog("Tệp plugin phim phát hiện");
            },
            (error) -> {
                scanDialog.closeDialog();
                MessageHelpers.showMessage(getContext(), "Lỗi: " + error.getMessage());
                show();
            }
        );
    }

    /**
     * Đọc file JS movies và thêm nguồn (không hiển thị thông báo từng nguồn — dùng cho auto scan)
     */
    private boolean loadJsFromFileSilent(File file) {
        // Quiet variant of loadJsFromFile for batch loading: it returns a flag instead of showing
        // a toast.
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            // The "\A" delimiter makes the whole stream a single token; an empty file has no
            // token, so it reads as "".
            java.util.Scanner scanner = new java.util.Scanner(fis).useDelimiter("\\A");
            String jsCode = scanner.hasNext() ? scanner.next() : "";
            fis.close();

            if (jsCode.isEmpty()) return false;

            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps names that start with a dot, such as ".js", unchanged.
            if (dot > 0) name = name.substring(0, dot);

            PluginSource source = new PluginSource();
            source.name = name;
            source.url = "local://" + name;
            source.scriptUrl = "local://" + name;
            source.isJsPlugin = true;
            source.enabled = true;
            source.localJsContent = jsCode;

            // Any read or add exception yields false, which the caller counts as not loaded.
            return mPluginManager.addSource(source);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Đọc file JSON và import các plugin (không hiển thị thông báo từng nguồn)
     */
    private int importJsonFromFileSilent(File file) {
        // Returns how many sources were added from one JSON file; an empty file, bad JSON or any
        // exception gives 0.
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            java.util.Scanner scanner = new java.util.Scanner(fis).useDelimiter("\\A");
            String json = scanner.hasNext() ? scanner.next() : "";
            fis.close();

            if (json.isEmpty()) return 0;

            List<PluginSource> sources = parseRegistryJson(json);
            int count = 0;
            for (PluginSource source : sources) {
                if (mPluginManager.addSource(source)) count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    private String formatFileSize(long sizeBytes) {
        // Zero and negative sizes return early because log10 is undefined for them.
        if (sizeBytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        // The power of 1024 is taken from a log ratio: 1536 bytes gives log10 3.186 / 3.010 ≈
        // 1.06, truncated to 1, so 1536/1024 = 1.5 and the text is "1.5 KB"; 500 bytes gives 0 and
        // "500.0 B".
        int digitGroups = (int)(java.lang.Math.log10(sizeBytes) / java.lang.Math.log10(1024));
        // min keeps the index within the four-entry units array.
        return java.lang.String.format(java.util.Locale.US, "%.1f", sizeBytes / java.lang.Math.pow(1024, digitGroups)) + " " + units[java.lang.Math.min(digitGroups, 3)];
    }

    /**
     * Đọc file JS movies từ bộ nhớ và thêm vào PluginSource
     */
    private void loadJsFromFile(File file) {
        // Interactive single-file JS load: unlike the silent version, it toasts the result and
        // returns to show().
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            java.util.Scanner scanner = new java.util.Scanner(fis).useDelimiter("\\A");
            String jsCode = scanner.hasNext() ? scanner.next() : "";
            fis.close();

            // An empty file only toasts and returns, with no call to show().
            if (jsCode.isEmpty()) {
                MessageHelpers.showMessage(getContext(), "File rỗng");
                return;
            }

            // Đặt tên theo file
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);

            PluginSource source = new PluginSource();
            source.name = name;
            source.url = "local://" + name; // dấu nhận ảo
            source.scriptUrl = "local://" + name;
            source.isJsPlugin = true;
            source.enabled = true;
            source.localJsContent = jsCode; // lưu nội dung JS trực tiếp

            // A false return is reported as an existing source.
            boolean added = mPluginManager.addSource(source);
            MessageHelpers.showMessage(getContext(),
                added ? "Đã thêm " + name : "Nguồn đã tồn tại");
            show();
        } catch (Exception e) {
            MessageHelpers.showMessage(getContext(), "Lỗi: " + e.getMessage());
            show();
        }
    }

    /**
     * Đọc file JSON và import các plugin trong mảng "plugins"
     */
    private void importJsonFromFile(File file) {
        // Interactive JSON import: empty file, invalid format and success each get their own
        // toast.
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            java.util.Scanner scanner = new java.util.Scanner(fis).useDelimiter("\\A");
            String json = scanner.hasNext() ? scanner.next() : "";
            fis.close();

            if (json.isEmpty()) {
                MessageHelpers.showMessage(getContext(), "File rỗng");
                return;
            }

            List<PluginSource> sources = parseRegistryJson(json);
            // An empty parse result only toasts and returns, without reopening the manager.
            if (sources.isEmpty()) {
                MessageHelpers.showMessage(getContext(), "Định dạng không hợp lệ");
                return;
            }

            int countAdded = 0;
            for (PluginSource source : sources) {
                if (mPluginManager.addSource(source)) {
                    countAdded++;
                }
            }
            MessageHelpers.showMessage(getContext(), "Đã import " + countAdded + " nguồn phim từ JSON");
            show();
        } catch (Exception e) {
            MessageHelpers.showMessage(getContext(), "Lỗi: " + e.getMessage());
            show();
        }
    }

    /**
     * Normalizes a typed URL, asks for a display name, and then installs a JS plugin or stores a
     * JSON source.
     */
    private void showAddSourceNameDialog(String inputUrl, boolean isJsPlugin) {
        // Clean up the URL
        String cleanUrl = inputUrl.trim();
        // Straight and single quotes are removed anywhere in the string, not only at the ends.
        cleanUrl = cleanUrl.replace("\"", "").replace("'", "");

        // Convert GitHub blob URLs to raw URLs
        if (cleanUrl.contains("github.com/") && cleanUrl.contains("/blob/")) {
            cleanUrl = cleanUrl.replace("github.com/", "raw.githubusercontent.com/");
            cleanUrl = cleanUrl.replace("/blob/", "/");
        }

        // Add https:// if missing
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")
            && !cleanUrl.startsWith("local://")) {
            cleanUrl = "https://" + cleanUrl;
        }

        final String finalUrl = cleanUrl;

        // Extract a default name from URL
        String defaultName = extractFileName(finalUrl);

        SimpleEditDialog.show(getContext(),
            getContext().getString(R.string.movie_enter_source_name),
            getContext().getString(R.string.movie_source_name_hint),
            defaultName,
            (text) -> {
                // A blank name falls back to the suggested default.
                String sourceName = (text != null && !text.trim().isEmpty())
                    ? text.trim()
                    : defaultName;

                PluginSource source = new PluginSource();
                source.name = sourceName;
                source.url = finalUrl;
                source.scriptUrl = finalUrl; // dùng làm script URL
                source.isJsPlugin = isJsPlugin;
                source.enabled = true;
                source.isEnabled = true;
                source.isInstalled = true;

                // JS plugins are fetched and installed through installOrUpdatePlugin at once, and
                // the result is reported from its callback.
                if (isJsPlugin) {
                    // Tải nội dung JS ngay khi thêm
                    mPluginManager.installOrUpdatePlugin(source, success -> {
                        mMainHandler.post(() -> {
                            MessageHelpers.showMessage(getContext(),
                                success ? getContext().getString(R.string.movie_source_added)
                                        : "Lỗi tải nội dung plugin JS");
                            show();
                        });
                        return null;
                    });
                } else {
                    // JSON backend, chỉ lưu URL
                    boolean added = mPluginManager.addSource(source);
                    MessageHelpers.showMessage(getContext(),
                        added
                            ? getContext().getString(R.string.movie_source_added)
                            : getContext().getString(R.string.movie_source_duplicate));
                    show();
                }

                // Returns true whatever the outcome, since errors are reported through toasts.
                return true;
            }
        );
    }

    /**
     * Null gives ""; otherwise the text after the last '/' or '\' is taken and its extension
     * dropped.
     */
    private String extractFileName(String url) {
        if (url == null) return "";
        // Keep only the part after the last path separator
        int lastSlash = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            url = url.substring(lastSlash + 1);
        }
        // Remove extension
        int dot = url.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole; "a.b.js" becomes "a.b".
        if (dot > 0) {
            url = url.substring(0, dot);
        }
        return url;
    }
}
