/*
 * Builds the IPTV source-management dialog from the saved playlist sources. Each entry opens a
 * delete-or-reload prompt, one button chains a URL prompt into a name prompt, and another scans
 * device storage for playlist files after a storage-permission check. The scan runs through
 * RxHelper and its results appear in a second dialog, where the checkbox states live in a boolean
 * array shared by the option callbacks. Saved sources live in M3uPlaylistData, and addSource's
 * boolean result drives the success, duplicate and count messages. Finished add, delete and scan
 * actions call show() again so the main dialog is rebuilt from the current source list.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uPlaylistItem;
import com.dortevo.smartyoutubetv2.common.m3u.prefs.M3uPlaylistData;
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Presenter quản lý nguồn M3U/M3U8:
 * - Hiển thị danh sách nguồn đã lưu
 * - Thêm nguồn online (nhập URL)
 * - Quét tự động tệp IPTV trên thiết bị
 * - Xóa nguồn
 * - Reload cache
 */
public class M3uSourceSettingsPresenter extends BasePresenter<Void> {

    /**
     * Persistent store of saved sources, fetched once in the constructor and used by every add and
     * remove action.
     */
    private M3uPlaylistData mPlaylistData;

    private M3uSourceSettingsPresenter(Context context) {
        super(context);
        mPlaylistData = M3uPlaylistData.instance(context);
    }

    /**
     * Returns a new presenter on every call, so each caller gets its own instance.
     */
    public static M3uSourceSettingsPresenter instance(Context context) {
        return new M3uSourceSettingsPresenter(context);
    }

    /**
     * The append order sets the dialog layout: the source list first, then the add-online button,
     * then the auto-scan button.
     */
    public void show() {
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(getContext());

        appendSourceList(settingsPresenter);
        appendAddOnlineSource(settingsPresenter);
        appendAutoScan(settingsPresenter);

        settingsPresenter.showDialog(getContext().getString(R.string.iptv_source_management));
    }

    /**
     * With no saved sources, one disabled placeholder item with a null callback is shown.
     * Otherwise each entry shows its name, or its URL when the name is null or empty, prefixed by
     * a folder or globe icon depending on isLocalFile().
     */
    private void appendSourceList(AppDialogPresenter settingsPresenter) {
        List<M3uPlaylistItem> playlists = mPlaylistData.getSources();
        List<OptionItem> options = new ArrayList<>();

        if (playlists.isEmpty()) {
            options.add(UiOptionItem.from(getContext().getString(R.string.iptv_no_sources), null, false));
        } else {
            for (int i = 0; i < playlists.size(); i++) {
                M3uPlaylistItem playlist = playlists.get(i);
                String title = playlist.getName();
                if (title == null || title.isEmpty()) {
                    title = playlist.getUrl();
                }
                String prefix = playlist.isLocalFile() ? "📂 " : "🌐 ";
                // The loop counter is not effectively final, so it is copied for the lambda; it is
                // the entry's position in the list returned by getSources() when this dialog was
                // built.
                int index = i; // Capture for lambda

                options.add(UiOptionItem.from(prefix + title, option -> {
                    showDeleteConfirmation(playlist, index);
                }, false));
            }
        }

        settingsPresenter.appendStringsCategory(getContext().getString(R.string.iptv_sources_list), options);
    }

    private void appendAddOnlineSource(AppDialogPresenter settingsPresenter) {
        settingsPresenter.appendSingleButton(UiOptionItem.from(
                getContext().getString(R.string.iptv_add_online_source),
                option -> {
                    // The settings dialog is closed before the URL prompt opens.
                    settingsPresenter.closeDialog();
                    showAddOnlineDialog();
                }));
    }

    private void appendAutoScan(AppDialogPresenter settingsPresenter) {
        settingsPresenter.appendSingleButton(UiOptionItem.from(
                "🔍 Quét tự động Stream (Auto-Scan)",
                option -> {
                    settingsPresenter.closeDialog();
                    showAutoScanDialog();
                }));
    }


    /**
     * The callback trims the input. A null or blank value shows an error and returns false;
     * otherwise the trimmed URL goes to the name prompt as a non-local source and the callback
     * returns true.
     */
    private void showAddOnlineDialog() {
        SimpleEditDialog.show(
                getContext(),
                getContext().getString(R.string.iptv_enter_url),
                getContext().getString(R.string.iptv_url_hint),
                "",
                url -> {
                    if (url != null && !url.trim().isEmpty()) {
                        // Show name dialog
                        showAddNameDialog(url.trim(), false);
                        return true;
                    } else {
                        MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_url_empty_error));
                        return false;
                    }
                }
        );
    }

    private void showAutoScanDialog() {
        // Check for local storage permissions. Enqueue startAutoScan only after permission is granted.
        M3uFileScanner.INSTANCE.ensureStoragePermission(getContext(), () -> startAutoScan());
    }

    /**
     * A progress dialog is shown before the scan starts. The success and error callbacks both
     * close it first.
     */
    private void startAutoScan() {
        AppDialogPresenter scanPresenter = AppDialogPresenter.instance(getContext());
        scanPresenter.appendSingleButton(UiOptionItem.from("Đang quét bộ nhớ tìm tệp IPTV (.m3u/.txt)...", null, false));
        scanPresenter.showDialog("Quét tệp IPTV");

        RxHelper.execute(
                M3uFileScanner.scanIptvFiles(M3uFileScanner.INSTANCE.getStandardDirs(getContext())),
                (OnResult<List<File>>) files -> {
                    scanPresenter.closeDialog();

                    if (files.isEmpty()) {
                        MessageHelpers.showMessage(getContext(), "Không tìm thấy tệp .M3U hoặc .TXT nào trên thiết bị!");
                        show();
                        return;
                    }

                    // Show dialog with scanned M3U files
                    AppDialogPresenter resultPresenter = AppDialogPresenter.instance(getContext());
                    
                    // Checked state of each found file
                    boolean[] selectedFiles = new boolean[files.size()];

                    // Loading everything ignores the checkbox state and tries every scanned file.
                    resultPresenter.appendSingleButton(UiOptionItem.from(
                            "📥 Nạp TOÀN BỘ (" + files.size() + " tệp phát hiện)",
                            "Nạp ngay toàn bộ tệp IPTV (.m3u/.txt) tìm thấy",
                            option -> {
                                resultPresenter.closeDialog();
                                // Only sources that addSource accepts are counted, so sources it
                                // rejects (the name prompt reports these as duplicates) lower the
                                // total shown. For example, 5 files with 2 rejected report 3.
                                int added = 0;
                                for (File file : files) {
                                    String fileName = extractFileName(file.getName());
                                    if (mPlaylistData.addSource(fileName, file.getAbsolutePath())) {
                                        added++;
                                    }
                                }
                                MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + added + " nguồn IPTV!");
                                show();
                            }
                    ));

                    resultPresenter.appendSingleButton(UiOptionItem.from(
                            "⚡ Nạp các tệp đã tích chọn",
                            "Chỉ nạp các tệp bạn đã đánh dấu bên dưới",
                            option -> {
                                // An empty selection is checked before closing, so the result
                                // dialog stays open and only a message is shown.
                                boolean foundAny = false;
                                for (boolean selected : selectedFiles) {
                                    if (selected) {
                                        foundAny = true;
                                        break;
                                    }
                                }
                                if (!foundAny) {
                                    MessageHelpers.showMessage(getContext(), "Chưa có tệp nào được chọn! Vui lòng tích chọn tệp bên dưới.");
                                    return;
                                }
                                resultPresenter.closeDialog();
                                int added = 0;
                                // The position j links selectedFiles to files, because both were
                                // built in the same order from the scan result.
                                for (int j = 0; j < files.size(); j++) {
                                    if (selectedFiles[j]) {
                                        File file = files.get(j);
                                        String fileName = extractFileName(file.getName());
                                        if (mPlaylistData.addSource(fileName, file.getAbsolutePath())) {
                                            added++;
                                        }
                                    }
                                }
                                MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + added + " nguồn IPTV đã chọn!");
                                show();
                            }
                    ));

                    // File list options
                    List<OptionItem> fileOptions = new ArrayList<>();
                    // The label tag comes from the extension, ignoring case. Any name not ending
                    // in .txt or .m3u8 is tagged M3U.
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        String extension = "";
                        String lowerName = file.getName().toLowerCase();
                        if (lowerName.endsWith(".txt")) {
                            extension = "📄 [TXT] ";
                        } else if (lowerName.endsWith(".m3u8")) {
                            extension = "📺 [M3U8] ";
                        } else {
                            extension = "📺 [M3U] ";
                        }

                        // The subtitle is the parent folder name followed by the size, for example
                        // "Download • 1.5 KB", or just the size when there is no parent.
                        String shortPath = file.getParentFile() != null ? file.getParentFile().getName() : "";
                        String subtitle = (shortPath.isEmpty() ? "" : shortPath + " • ") + formatFileSize(file.length());

                        final int index = i;
                        fileOptions.add(UiOptionItem.from(
                                extension + file.getName(),
                                subtitle,
                                option -> {
                                    // Each toggle writes the option's current checked state into
                                    // the shared array. Entries start unchecked, which matches the
                                    // array's default of false.
                                    selectedFiles[index] = option.isSelected();
                                },
                                false
                        ));
                    }

                    resultPresenter.appendCheckedCategory("Danh sách tệp phát hiện (" + files.size() + " tệp)", fileOptions);
                    resultPresenter.showDialog("Tệp IPTV phát hiện");
                },
                error -> {
                    // On failure the progress dialog is closed, the error message is shown, and
                    // the main dialog is reopened.
                    scanPresenter.closeDialog();
                    MessageHelpers.showMessage(getContext(), "Lỗi quét tệp: " + error.getMessage());
                    show();
                }
        );
    }

    /**
     * The only caller passes isLocal false, so the suggested name is the URL itself.
     */
    private void showAddNameDialog(String url, boolean isLocal) {
        // Suggest name from URL or filename
        String suggestedName = isLocal ? extractFileName(url) : url;

        SimpleEditDialog.show(
                getContext(),
                getContext().getString(R.string.iptv_enter_source_name),
                getContext().getString(R.string.iptv_source_name_hint),
                suggestedName,
                name -> {
                    // A null or blank name falls back to the URL, so a source is never saved
                    // without a name.
                    String finalName = name != null && !name.trim().isEmpty() ? name.trim() : url;
                    
                    if (mPlaylistData.addSource(finalName, url)) {
                        MessageHelpers.showMessage(getContext(),
                                getContext().getString(R.string.iptv_source_added, finalName));
                    } else {
                        MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_source_duplicate));
                    }
                    // The callback always returns true and reopens the main dialog, whether the
                    // add succeeded or was rejected.
                    show();
                    return true;
                }
        );
    }

    private void showDeleteConfirmation(M3uPlaylistItem playlist, int index) {
        AppDialogPresenter confirmPresenter = AppDialogPresenter.instance(getContext());
        // The title falls back to the URL only when the name is null.
        String title = playlist.getName() != null ? playlist.getName() : playlist.getUrl();

        List<OptionItem> actionOptions = new ArrayList<>();

        actionOptions.add(UiOptionItem.from(
                getContext().getString(R.string.iptv_delete_source),
                option -> {
                    // The source is removed by its list position, and show() then rebuilds the
                    // list from the updated data.
                    mPlaylistData.removeSource(index);
                    MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_source_deleted));
                    confirmPresenter.closeDialog();
                    show();
                }));

        actionOptions.add(UiOptionItem.from(
                getContext().getString(R.string.iptv_reload_source),
                option -> {
                    // Reload only clears the cached playlist for this URL and closes the prompt.
                    // It does not reopen the main dialog.
                    IptvMedia3Player.invalidatePlaylistCache(playlist.getUrl());
                    MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_source_cache_cleared));
                    confirmPresenter.closeDialog();
                }));

        confirmPresenter.appendStringsCategory(title, actionOptions);
        confirmPresenter.showDialog(title);
    }

    /**
     * Strips any '/' or '\' directory part and then the last extension. For example,
     * "/sdcard/tv.list.m3u" becomes "tv.list", and null becomes "".
     */
    private String extractFileName(String path) {
        if (path == null) return "";
        int slashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }
        // Remove extension
        int dotIndex = path.lastIndexOf('.');
        // Requiring dotIndex > 0 keeps names that only start with a dot, such as ".m3u", unchanged
        // instead of returning "".
        if (dotIndex > 0) {
            path = path.substring(0, dotIndex);
        }
        return path;
    }

    private String formatFileSize(long bytes) {
        if (bytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        // digitGroups is floor(log base 1024 of bytes). For example, 1536 gives 1.057, truncated
        // to 1, so the result is 1536/1024 = "1.5 KB". Sizes of 1024 GB and above stay in GB
        // because of the Math.min cap, and Locale.US always uses a dot as the decimal separator.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, digitGroups), units[Math.min(digitGroups, units.length - 1)]);
    }
}
