/*
 * Builds the EPG (programme guide) settings dialogs and hands each user choice to EpgManager,
 * which holds the source list, the active index, the time shift and the clock format. show() opens
 * the top menu, and every entry except reload closes it and opens a submenu or edit dialog built
 * from the manager's state at that moment. Source switching and reloading run asynchronously: a
 * blocking ProgressDialog is shown, and the manager's callback is posted to the main thread to
 * dismiss it and report the outcome. Sources flagged isM3uAuto, or whose url equals m3u_auto, can
 * be selected but are left out of the edit and delete lists.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager;
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgSource;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-dialog state beyond its two fields, and instance() builds a fresh presenter on each
 * call, so nothing carries over between openings of the menu.
 */
public class EpgSettingsPresenter extends BasePresenter<Void> {
    /**
     * Handler bound to the main looper, used to bring EpgManager callbacks back to the UI thread
     * before dismissing dialogs or showing messages.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EpgManager mEpgManager;

    private EpgSettingsPresenter(Context context) {
        super(context);
        // init(context) runs on every construction, so each instance() call re-initialises the
        // manager before any getter below reads sources or settings.
        mEpgManager = EpgManager.getInstance();
        mEpgManager.init(context);
    }

    public static EpgSettingsPresenter instance(Context context) {
        return new EpgSettingsPresenter(context);
    }

    public void show() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();

        // 1. Chọn nguồn EPG đang dùng
        EpgSource current = mEpgManager.getCurrentSource();
        // A null current source shows a fixed placeholder subtitle instead of a name.
        String currentTitle = current != null ? current.name : "Chưa chọn";
        options.add(UiOptionItem.from(
            "📡 Chọn nguồn EPG đang dùng",
            "Hiện tại: " + currentTitle,
            option -> {
                appDialogPresenter.closeDialog();
                showSourceList();
            }
        ));

        // 2. Thêm nguồn mới
        options.add(UiOptionItem.from(
            "➕ Thêm nguồn EPG mới",
            "Nhập link URL file .xml hoặc .xml.gz",
            option -> {
                appDialogPresenter.closeDialog();
                showAddSourceMenu();
            }
        ));

        // 3. Sửa / Thay thế nguồn
        options.add(UiOptionItem.from(
            "✏️ Sửa / Thay thế nguồn EPG",
            "Chỉnh sửa tên hoặc đường dẫn URL nguồn",
            option -> {
                appDialogPresenter.closeDialog();
                showEditSourceList();
            }
        ));

        // 4. Xoá nguồn
        options.add(UiOptionItem.from(
            "🗑️ Xoá nguồn EPG",
            "Xóa bớt nguồn không còn sử dụng",
            option -> {
                appDialogPresenter.closeDialog();
                showDeleteSourceList();
            }
        ));

        // 5. Tải lại dữ liệu EPG ngay
        options.add(UiOptionItem.from(
            "🔄 Tải lại dữ liệu EPG ngay",
            "Xóa bộ nhớ đệm và tải lại lịch phát sóng",
            option -> {
                // Unlike every other entry, reload does not close the top menu, so the progress
                // dialog appears over it.
                reloadEpg();
            }
        ));

        // 6. Bù trừ múi giờ EPG
        int currentShift = mEpgManager.getTimeShiftHours();
        // The negative branch yields an int and the positive one a String, so the conditional's
        // result is boxed and concatenated; for example 3 becomes "+3 giờ", -2 becomes "-2 giờ",
        // and 0 gets its own label.
        String shiftStr = currentShift == 0 ? "0 giờ (Chuẩn GMT+7)" : (currentShift > 0 ? "+" + currentShift : currentShift) + " giờ";
        options.add(UiOptionItem.from(
            "⏰ Bù trừ múi giờ EPG",
            "Đang đặt: " + shiftStr,
            option -> {
                appDialogPresenter.closeDialog();
                showTimeShiftDialog();
            }
        ));

        // 7. Thiết lập định dạng giờ hiển thị
        boolean use24h = mEpgManager.isUse24HourFormat();
        String formatStr = use24h ? "24 giờ (14:30)" : "12 giờ SA/CH (2:30 CH)";
        options.add(UiOptionItem.from(
            "🕐 Định dạng hiển thị giờ",
            "Đang dùng: " + formatStr,
            option -> {
                appDialogPresenter.closeDialog();
                showTimeFormatDialog();
            }
        ));

        appDialogPresenter.appendStringsCategory("Cài đặt Lịch phát sóng (EPG)", options);
        appDialogPresenter.showDialog("Quản lý Lịch phát sóng (EPG)");
    }

    private void showSourceList() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<EpgSource> sources = mEpgManager.getSources();
        List<OptionItem> options = new ArrayList<>();

        // Each row's radio state comes from comparing its position with this index; if the index
        // matches no position, such as -1, no row is shown as selected.
        int activeIndex = mEpgManager.getActiveIndex();
        for (int i = 0; i < sources.size(); i++) {
            EpgSource src = sources.get(i);
            // Copied into a final local so the lambda captures this row's position in the
            // manager's full source list.
            final int index = i;
            boolean isSelected = (i == activeIndex);
            
            String sourceUrlDisplay = src.url;
            // Auto sources have no real URL to show, so the subtitle uses the URL the manager
            // detected from the playlist, or a not-yet-detected notice when that is null or empty.
            if (src.isM3uAuto || "m3u_auto".equals(src.url)) {
                // Hiển thị đường link tự nhận diện từ M3U
                String m3uDetected = mEpgManager.getM3uDetectedUrl();
                if (m3uDetected != null && !m3uDetected.isEmpty()) {
                    sourceUrlDisplay = "Đang dùng: " + m3uDetected;
                } else {
                    sourceUrlDisplay = "Tự động nhận diện từ thẻ url-tvg trong file M3U (Chưa phát hiện)";
                }
            }

            options.add(UiOptionItem.from(
                src.name,
                sourceUrlDisplay,
                option -> {
                    appDialogPresenter.closeDialog();
                    // Hiển thị loading progress dialog khi chuyển nguồn
                    ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("Đang tải dữ liệu EPG: " + src.name + "...");
                    // Not cancelable, so the dialog stays up until the switchSource callback
                    // dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    // Switches by list position, not by name, so the index must still match the
                    // manager's list when the row is clicked.
                    mEpgManager.switchSource(getContext(), index, success -> {
                        // Posted to the main handler because the callback's thread is not known
                        // here, while dismiss() and showMessage() must run on the UI thread.
                        mMainHandler.post(() -> {
                            progressDialog.dismiss();
                            // Boolean.TRUE.equals treats both false and null as failure.
                            if (Boolean.TRUE.equals(success)) {
                                MessageHelpers.showMessage(getContext(), "Đã chuyển sang nguồn: " + src.name);
                            } else {
                                MessageHelpers.showMessage(getContext(), "Không thể tải EPG từ: " + src.name);
                            }
                        });
                    });
                },
                isSelected // hiển thị trạng thái đang chọn bằng selected radio button
            ));
        }

        appDialogPresenter.appendRadioCategory("Chọn nguồn EPG mặc định", options);
        appDialogPresenter.showDialog("Chọn nguồn Lịch phát sóng");
    }

    private void showAddSourceMenu() {
        String m3uDetected = mEpgManager.getM3uDetectedUrl();
        // With no detected playlist URL the intermediate menu is skipped and the manual dialog
        // opens directly.
        if (m3uDetected != null && !m3uDetected.isEmpty()) {
            AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
            List<OptionItem> options = new ArrayList<>();

            // Tùy chọn 1: Nhập link URL thủ công
            options.add(UiOptionItem.from(
                "🌐 Nhập link URL thủ công",
                "Nhập Tên & URL file EPG (.xml hoặc .xml.gz)",
                option -> {
                    appDialogPresenter.closeDialog();
                    showAddManualSourceDialog();
                }
            ));

            // Tùy chọn 2: Thêm từ playlist M3U hiện tại
            options.add(UiOptionItem.from(
                "📡 Thêm từ Playlist M3U hiện tại",
                m3uDetected,
                option -> {
                    appDialogPresenter.closeDialog();
                    // The detected URL is added as-is under a fixed name, without the https
                    // normalisation the manual path applies, and this code does not check for an
                    // existing entry with the same URL.
                    mEpgManager.addSource(getContext(), "Nguồn từ M3U", m3uDetected);
                    MessageHelpers.showMessage(getContext(), "Đã thêm nguồn EPG từ Playlist M3U!");
                }
            ));

            appDialogPresenter.appendStringsCategory("Phương thức thêm nguồn", options);
            appDialogPresenter.showDialog("Thêm nguồn EPG mới");
        } else {
            showAddManualSourceDialog();
        }
    }

    private void showAddManualSourceDialog() {
        SimpleEditDialog.showTwoFields(
            getContext(),
            "Thêm nguồn EPG mới",
            "Tên hiển thị (ví dụ: Lịch VTV)",
            "Nhập link URL EPG (.xml hoặc .xml.gz)...",
            "", // default name
            "", // default url
            (name, url) -> {
                // A null field is treated like an empty one, and surrounding spaces are removed
                // before validation.
                String cleanUrl = url != null ? url.trim() : "";
                if (cleanUrl.isEmpty()) {
                    MessageHelpers.showMessage(getContext(), "URL không được để trống!");
                    // Returning false reports failure to SimpleEditDialog, and nothing is added to
                    // the manager.
                    return false;
                }
                // Tự động bổ sung giao thức https:// nếu thiếu
                if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                    cleanUrl = "https://" + cleanUrl;
                }
                // A blank or null name falls back to a fixed default, so every added source has a
                // non-empty name.
                String cleanName = (name != null && !name.trim().isEmpty()) ? name.trim() : "Nguồn EPG";
                mEpgManager.addSource(getContext(), cleanName, cleanUrl);
                MessageHelpers.showMessage(getContext(), "Đã thêm nguồn EPG: " + cleanName);
                return true;
            }
        );
    }

    private void showEditSourceList() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<EpgSource> sources = mEpgManager.getSources();
        List<OptionItem> options = new ArrayList<>();

        for (int i = 0; i < sources.size(); i++) {
            EpgSource src = sources.get(i);
            final int index = i;
            // Skipped rows do not shift the indexes: with an auto source at 0 and a custom one at
            // 1, the custom row still passes 1 to updateSource.
            if (src.isM3uAuto || "m3u_auto".equals(src.url)) continue; // Không cho phép sửa nguồn m3u_auto

            options.add(UiOptionItem.from(
                "✏️ " + src.name,
                src.url,
                option -> {
                    appDialogPresenter.closeDialog();
                    SimpleEditDialog.showTwoFields(
                        getContext(),
                        "Sửa nguồn EPG: " + src.name,
                        "Tên hiển thị",
                        "Link URL EPG (.xml hoặc .xml.gz)",
                        src.name,
                        src.url,
                        (newName, newUrl) -> {
                            String cleanUrl = newUrl != null ? newUrl.trim() : "";
                            if (cleanUrl.isEmpty()) {
                                MessageHelpers.showMessage(getContext(), "URL không được để trống!");
                                return false;
                            }
                            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                                cleanUrl = "https://" + cleanUrl;
                            }
                            // Unlike the add dialog, a blank name here keeps the source's existing
                            // name rather than the generic default.
                            String cleanName = (newName != null && !newName.trim().isEmpty()) ? newName.trim() : src.name;
                            // Updates by the position captured when the list was built, so the
                            // manager's list must not be reordered while the dialog is open.
                            mEpgManager.updateSource(getContext(), index, cleanName, cleanUrl);
                            MessageHelpers.showMessage(getContext(), "Đã cập nhật nguồn: " + cleanName);
                            return true;
                        }
                    );
                }
            ));
        }

        if (options.isEmpty()) {
            // A no-op placeholder row keeps the dialog from opening with an empty category when
            // every source is automatic.
            options.add(UiOptionItem.from("Chưa có nguồn tùy chỉnh nào để sửa.", option -> {}));
        }

        appDialogPresenter.appendStringsCategory("Chọn nguồn cần sửa", options);
        appDialogPresenter.showDialog("Sửa nguồn EPG");
    }

    private void showDeleteSourceList() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<EpgSource> sources = mEpgManager.getSources();
        List<OptionItem> options = new ArrayList<>();

        for (int i = 0; i < sources.size(); i++) {
            EpgSource src = sources.get(i);
            final int index = i;
            if (src.isM3uAuto || "m3u_auto".equals(src.url)) continue; // Không cho phép xóa nguồn m3u_auto

            options.add(UiOptionItem.from(
                "🗑️ Xoá " + src.name,
                src.url,
                option -> {
                    appDialogPresenter.closeDialog();
                    // Deletes by the full-list position captured when the list was built; the
                    // message uses the captured src, so it still shows the deleted name
                    // afterwards.
                    mEpgManager.deleteSource(getContext(), index);
                    MessageHelpers.showMessage(getContext(), "Đã xoá nguồn: " + src.name);
                }
            ));
        }

        if (options.isEmpty()) {
            options.add(UiOptionItem.from("Chưa có nguồn tùy chỉnh nào để xoá.", option -> {}));
        }

        appDialogPresenter.appendStringsCategory("Chọn nguồn cần xóa", options);
        appDialogPresenter.showDialog("Xóa nguồn EPG");
    }

    /**
     * Uses the same blocking progress dialog and main-thread callback as source switching, but
     * refreshEpg receives neither a context nor an index, so it acts on whatever source the
     * manager currently has active.
     */
    private void reloadEpg() {
        // Hiển thị progress dialog trong khi đang tải lại
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Đang làm mới dữ liệu EPG...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        mEpgManager.refreshEpg(success -> {
            mMainHandler.post(() -> {
                progressDialog.dismiss();
                if (Boolean.TRUE.equals(success)) {
                    MessageHelpers.showMessage(getContext(), "Làm mới dữ liệu EPG thành công!");
                } else {
                    MessageHelpers.showMessage(getContext(), "Chưa có URL EPG hoặc không thể tải EPG.");
                }
            });
        });
    }

    private void showTimeShiftDialog() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();
        int currentShift = mEpgManager.getTimeShiftHours();

        // shifts and labels are parallel arrays read with the same index i, so both must keep the
        // same length and order.
        int[] shifts = {-7, -2, -1, 0, 1, 2, 7};
        String[] labels = {
            "-7 giờ (Lùi 7h - EPG chạy nhanh)",
            "-2 giờ",
            "-1 giờ",
            "0 giờ (Mặc định GMT+7)",
            "+1 giờ",
            "+2 giờ",
            "+7 giờ (Khắc phục nguồn phát theo giờ UTC)"
        };

        for (int i = 0; i < shifts.length; i++) {
            final int shiftVal = shifts[i];
            // A stored shift outside these seven values, such as 3, leaves every row unselected.
            boolean isSelected = (shiftVal == currentShift);
            options.add(UiOptionItem.from(labels[i], option -> {
                appDialogPresenter.closeDialog();
                mEpgManager.setTimeShiftHours(getContext(), shiftVal);
                // Zero and positive values get a leading plus, so 0 reports "+0h" and -2 reports
                // "-2h", unlike the special zero label on the top menu.
                MessageHelpers.showMessage(getContext(), "Đã đặt bù trừ giờ EPG: " + (shiftVal >= 0 ? "+" + shiftVal : shiftVal) + "h");
            }, isSelected));
        }

        appDialogPresenter.appendRadioCategory("Bù trừ múi giờ EPG", options);
        appDialogPresenter.showDialog("Cài đặt bù trừ múi giờ");
    }

    private void showTimeFormatDialog() {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();
        boolean use24h = mEpgManager.isUse24HourFormat();

        // Selected state is use24h for this row and its negation for the next, so exactly one of
        // the two rows is marked.
        options.add(UiOptionItem.from(
            "🕐 24 giờ (Ví dụ: 14:30, 07:00, 21:45)",
            "Định dạng tiêu chuẩn quân sự / quốc tế",
            option -> {
                appDialogPresenter.closeDialog();
                mEpgManager.setUse24HourFormat(getContext(), true);
                MessageHelpers.showMessage(getContext(), "Đã chuyển sang định dạng 24 giờ");
            },
            use24h
        ));

        options.add(UiOptionItem.from(
            "🕐 12 giờ SA/CH (Ví dụ: 2:30 CH, 7:00 SA, 9:45 CH)",
            "Hiển thị Sáng (SA) / Chiều (CH)",
            option -> {
                appDialogPresenter.closeDialog();
                // Both rows call the same setter with opposite flags, and the change takes effect
                // through the manager rather than this presenter, which keeps no copy.
                mEpgManager.setUse24HourFormat(getContext(), false);
                MessageHelpers.showMessage(getContext(), "Đã chuyển sang định dạng 12 giờ (SA/CH)");
            },
            !use24h
        ));

        appDialogPresenter.appendRadioCategory("Chọn định dạng giờ", options);
        appDialogPresenter.showDialog("Định dạng hiển thị giờ EPG");
    }
}
