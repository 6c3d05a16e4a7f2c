/*
 * Builds a phone-style settings screen as a vertical list of rows. Each row's click opens a
 * presenter dialog, opens a bottom sheet, flips a stored toggle or launches an activity. The
 * fragment is also the AppDialogView for AppDialogPresenter: onResume registers it, each show()
 * call pushes a SheetData onto sheetStack, and only the top entry is displayed as a
 * MobileSettingsSheetDialog. Dismissing the top sheet rebuilds the one beneath it, and dismissing
 * the last one runs finish(), which clears the stack and notifies the presenter. onPause tears
 * down the open sheet and the stack, and the list is rebuilt on resume and after toggles so badges
 * match stored preferences.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dortevo.mediaserviceinterfaces.oauth.Account
import com.dortevo.sharedutils.helpers.AppInfoHelpers
import com.dortevo.sharedutils.helpers.FileHelpers
import com.dortevo.sharedutils.helpers.MessageHelpers
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.DnsSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.EpgSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.IptvSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SponsorBlockSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SubtitleSettingsPresenter
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView
import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner
import com.dortevo.smartyoutubetv2.common.misc.BackupAndRestoreManager
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager
import com.dortevo.smartyoutubetv2.common.prefs.IptvChannelVisibilityPrefs
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobilePlayUrlSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileSettingsSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.movie.JsonSourceManagerDialog
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.smartyoutubetv2.tv.util.LogcatLogger

/**
 * Declared open so other screens can subclass it and reuse the settings list and sheet handling.
 */
open class MobileSettingsFragment : Fragment(), AppDialogView {

    /**
     * One show() request kept on the stack; categories is copied with toList, so later edits to
     * the caller's list do not change a stored entry.
     */
    private data class SheetData(val categories: List<OptionCategory>, val title: CharSequence?, val isExpandable: Boolean)

    /**
     * Set in onCreateView; setupSettingsList must not run before that, or the lateinit access
     * throws.
     */
    private lateinit var container: LinearLayout
    /**
     * The single sheet currently on screen; before it is replaced or closed on purpose, its
     * dismiss callback is detached so the stack is not popped by mistake.
     */
    private var activeSheet: MobileSettingsSheetDialog? = null
    /**
     * The last element is the visible sheet; entries below it are what a dismiss returns to.
     */
    private val sheetStack = mutableListOf<SheetData>()
    /**
     * Gives every shown sheet a unique fragment tag; the play-URL sheet uses the same counter, so
     * tags never repeat between the two kinds.
     */
    private var sheetTagCounter = 0
    /**
     * True only while finish() runs, so dismiss callbacks or nested finish calls that arrive then
     * return at once.
     */
    private var isFinishing = false

    override fun onCreateView(inflater: LayoutInflater, containerViewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.mobile_fragment_settings, containerViewGroup, false)
        container = view.findViewById(R.id.container_mobile_settings)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onResume also calls this, so on first display the rows are built twice, with the second
        // build replacing the first.
        setupSettingsList()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Registering on every resume routes the presenter's later show and finish calls to
            // this fragment; a failure is only printed and the list is still rebuilt.
            context?.let { AppDialogPresenter.instance(it).setView(this) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Rebuilt so badges and the account row reflect changes made on other screens while this
        // one was paused.
        setupSettingsList()
    }

    override fun onPause() {
        super.onPause()
        // The callback is cleared first; otherwise this dismissal would reach onTopSheetDismissed
        // and then finish(), which notifies the presenter.
        activeSheet?.let {
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        activeSheet = null
        // The stack is not kept across a pause, so after resuming no sheet reappears until the
        // presenter calls show() again.
        sheetStack.clear()
    }

    private fun setupSettingsList() {
        // Clearing first makes each call replace the rows instead of appending a second copy.
        container.removeAllViews()

        var account: Account? = null
        // Any failure while reading the selected account leaves it null, so the profile row falls
        // back to the default title and icon.
        try {
            account = MediaServiceManager.instance().selectedAccount
        } catch (e: Exception) {}
        val avatarUrl: String? = account?.avatarImageUrl
        // The title prefers the account name, then its email, then the fixed label when there is
        // no account.
        val accountName: String = account?.name ?: account?.email ?: "Tài khoản YouTube"

        // With no context, the log toggle reads as off and the version as "0.6".
        val logcatOn = context?.let { LogcatLogger.isEnabled(it) } ?: false
        val appVersion = context?.let { AppInfoHelpers.getAppVersionName(it) } ?: "0.6"

        // List order is display order. Each action reads context when it is clicked rather than
        // when it is built, so a click after the fragment detaches does nothing for actions
        // wrapped in context?.let.
        val settingsItems = listOf(
            // 1. Profile
            SettingItemFlat(
                iconRes = R.drawable.ic_person_solid,
                title = accountName,
                description = "Quản lý đăng nhập YouTube, danh sách phát & kênh đăng ký",
                imageUrl = avatarUrl,
                action = {
                    context?.let { AccountSettingsPresenter.instance(it).show() }
                }
            ),
            // 2. Play Direct URL
            SettingItemFlat(
                iconRes = R.drawable.ic_link,
                title = "Play Direct URL (M3U8 / Embed)",
                description = "Nhập trực tiếp link stream M3U8 hoặc URL nhúng để phát ngay",
                action = { showPlayUrlDialog() }
            ),
            // 3. IPTV Sources
            SettingItemFlat(
                iconRes = R.drawable.ic_dns,
                title = "Quản lý Nguồn Stream / IPTV",
                description = "Thêm, sửa, xóa danh sách kênh M3U & server IPTV",
                action = { context?.let { IptvSettingsPresenter.instance(it).show() } }
            ),
            // 4. EPG Sources
            SettingItemFlat(
                iconRes = R.drawable.ic_calendar,
                title = "Quản lý Lịch phát sóng (EPG)",
                description = "Thêm, sửa, xóa & chọn nguồn lịch truyền hình XMLTV",
                action = { context?.let { EpgSettingsPresenter.instance(it).show() } }
            ),
            // 5. JSON VOD Sources
            SettingItemFlat(
                iconRes = R.drawable.ic_dns,
                title = "Quản lý Nguồn Phim VOD",
                description = "Cấu hình các plugin Rhino JS (OPhim, KKPhim, Nguonc...)",
                action = {
                    JsonSourceManagerDialog().show(childFragmentManager, "json_source_manager")
                }
            ),
            // 6. SponsorBlock
            SettingItemFlat(
                iconRes = R.drawable.settings_block,
                title = "SponsorBlock (Chặn tài trợ video)",
                description = "Tự động bỏ qua đoạn quảng cáo, tài trợ, intro và outro",
                action = {
                    context?.let {
                        // The callback passed to show runs setupSettingsList so the list is
                        // rebuilt after the SponsorBlock settings change.
                        SponsorBlockSettingsPresenter.instance(it).show {
                            setupSettingsList() // refresh when state changed
                        }
                    }
                }
            ),
            // 7. Subtitle Defaults
            SettingItemFlat(
                iconRes = R.drawable.ic_cc,
                title = "Cài đặt phụ đề SmartTube",
                description = "Tùy chỉnh kiểu chữ, kích thước, màu sắc & vị trí phụ đề",
                action = { context?.let { SubtitleSettingsPresenter.instance(it).show() } }
            ),
            // 8. Resume Playback Enable
            run {
                // The state is read once per build and fixes the badge: green "on" text when
                // enabled, grey "off" text otherwise, or off when there is no context.
                val resumeEnabled = context?.let { PlayerTweaksData.instance(it).isResumePromptEnabled } ?: false
                SettingItemFlat(
                    iconRes = R.drawable.ic_resume_play,
                    title = "Khôi phục tiến trình phát",
                    description = "Hỏi tiếp tục xem từ đoạn dở dang hoặc phát lại từ đầu khi mở video",
                    badgeText = if (resumeEnabled) "Bật" else "Tắt",
                    badgeColor = if (resumeEnabled) Color.parseColor("#4CAF50") else Color.parseColor("#888888"),
                    action = {
                        context?.let { ctx ->
                            val data = PlayerTweaksData.instance(ctx)
                            // The stored flag is flipped first, so the rebuild and the toast both
                            // read the new value.
                            data.isResumePromptEnabled = !data.isResumePromptEnabled
                            setupSettingsList() // refresh badge
                            Toast.makeText(
                                ctx,
                                if (data.isResumePromptEnabled) "Đã bật khôi phục tiến trình phát" else "Đã tắt khôi phục tiến trình phát",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            },
            // 9. DNS Server Settings
            SettingItemFlat(
                iconRes = R.drawable.ic_dns_settings,
                title = "Cài đặt Máy Chủ DNS",
                description = "Thay đổi hoặc cấu hình DNS tăng tốc truy cập",
                action = { context?.let { DnsSettingsPresenter.instance(it).show() } }
            ),
            // 10. Network Engine Setup
            SettingItemFlat(
                iconRes = R.drawable.outline_broadcast_on_home_24,
                title = getString(R.string.player_network_stack),
                description = "Tùy chọn engine tải video: Cronet (Chromium tốc độ cao), OkHttp hoặc Mặc định",
                action = { showNetworkEngineDialog() }
            ),
            // 11. Tab Management
            SettingItemFlat(
                iconRes = R.drawable.ic_tab_management,
                title = "Quản Lý Tab",
                description = "Ẩn / hiện các tab trên thanh điều hướng ứng dụng",
                action = { showTabManagementDialog() }
            ),
            // 12. Switch UI Mode
            SettingItemFlat(
                iconRes = R.drawable.ic_tv,
                title = "Chế độ giao diện (UI Mode)",
                description = "Chuyển đổi giữa Giao diện Điện thoại & Giao diện TV / TV Box",
                action = { showUiModeDialog() }
            ),
            // 13. Channel Group Hide
            SettingItemFlat(
                iconRes = R.drawable.ic_visibility,
                title = "Ẩn / Hiện nhóm kênh IPTV",
                description = "Lựa chọn các nhóm kênh IPTV muốn ẩn hoặc hiển thị",
                action = { showChannelGroupVisibilityDialog() }
            ),
            // 14. Hidden Management
            SettingItemFlat(
                iconRes = R.drawable.ic_visibility_off,
                title = "Quản lý kênh ẩn",
                description = "Xem lại và khôi phục các kênh & nhóm kênh IPTV đã ẩn",
                action = { showHiddenChannelsDialog() }
            ),
            // 15. Translation Config
            SettingItemFlat(
                iconRes = R.drawable.ic_translate,
                title = "Ngôn ngữ & Dịch Phụ đề AI",
                description = "Tùy chỉnh ngôn ngữ ứng dụng & dịch thuật AI",
                action = {
                    context?.let { IptvSettingsPresenter.instance(it).showSubtitleTranslationOptions() }
                }
            ),
            // 16. Backup
            SettingItemFlat(
                iconRes = R.drawable.ic_backup,
                title = "Sao lưu Dữ liệu (.SOK)",
                description = "Đóng gói cấu hình & tiện ích lưu vào thư mục Download",
                action = { handleBackup() }
            ),
            // 17. Restore
            SettingItemFlat(
                iconRes = R.drawable.ic_restore,
                title = "Khôi phục Dữ liệu (.SOK)",
                description = "Quét toàn bộ bộ nhớ tìm các file sao lưu .SOK để khôi phục",
                action = { handleRestore() }
            ),
            // 18. Check Updates
            SettingItemFlat(
                iconRes = R.drawable.ic_system_update,
                title = "Kiểm tra Cập nhật",
                description = "Cập nhật ứng dụng SuperOK lên phiên bản mới nhất",
                action = { context?.let { AppUpdatePresenter.instance(it).start(true) } }
            ),
            // 19. Logcat Setting Toggle
            SettingItemFlat(
                iconRes = R.drawable.ic_log_record,
                title = "Ghi Log Hệ Thống",
                description = "Ghi nhật ký sự kiện logcat hỗ trợ chẩn đoán lỗi",
                badgeText = if (logcatOn) "Bật" else "Tắt",
                badgeColor = if (logcatOn) Color.parseColor("#4CAF50") else Color.parseColor("#888888"),
                action = {
                    context?.let {
                        // The current state is read fresh from LogcatLogger rather than from
                        // logcatOn, so the toggle is correct even if the list was built before a
                        // change made elsewhere.
                        LogcatLogger.setEnabled(it, !LogcatLogger.isEnabled(it))
                        setupSettingsList()
                    }
                }
            ),
            // 20. Logcat viewer
            SettingItemFlat(
                iconRes = R.drawable.ic_logcat,
                title = "Xem Logcat Nhật Ký",
                description = "Xem chi tiết và xuất file log sự kiện hệ thống",
                action = { showLogcatDialog() }
            ),
            // 21. App Info
            SettingItemFlat(
                iconRes = R.drawable.ic_about,
                title = "Thông tin ứng dụng",
                description = "SmartTube SuperOK • Phiên bản dành cho Điện thoại & TV",
                badgeText = "v$appVersion",
                badgeColor = Color.parseColor("#FF6D00"),
                action = { showAppInfo() }
            )
        )

        // One inflater is reused for all rows.
        val inflater = LayoutInflater.from(context)
        for (item in settingsItems) {
            // Passing container supplies layout parameters, but the row is only attached by the
            // addView at the end of the loop.
            val view = inflater.inflate(R.layout.mobile_item_setting_flat, container, false)
            val icon = view.findViewById<ImageView>(R.id.img_setting_icon)
            val title = view.findViewById<TextView>(R.id.txt_setting_title)
            val desc = view.findViewById<TextView>(R.id.txt_setting_subtitle)
            val badge = view.findViewById<TextView>(R.id.txt_setting_badge)
            val btnSetting = view.findViewById<View>(R.id.btn_setting_item)

            val url = item.imageUrl
            // Only the profile row sets imageUrl. For it the tint and color filter are cleared so
            // the avatar keeps its own colors, and Glide crops it to a circle and shows the local
            // icon while loading and on error.
            if (!url.isNullOrEmpty()) {
                icon.colorFilter = null
                icon.imageTintList = null
                Glide.with(this)
                    .load(item.imageUrl)
                    .circleCrop()
                    .placeholder(item.iconRes)
                    .error(item.iconRes)
                    .into(icon)
            } else {
                // Rows without an image show their vector icon tinted orange.
                icon.imageTintList = ColorStateList.valueOf(Color.parseColor("#FF6D00"))
                icon.setImageResource(item.iconRes)
            }
            title.text = item.title
            desc.text = item.description

            // An empty badgeText hides the badge with GONE so it takes no space; the badge color
            // is only applied when a badge is shown.
            if (item.badgeText.isNotEmpty()) {
                badge.visibility = View.VISIBLE
                badge.text = item.badgeText
                badge.setTextColor(item.badgeColor)
            } else {
                badge.visibility = View.GONE
            }

            // The listener goes on the inner button view, not on the row root.
            btnSetting.setOnClickListener { item.action() }
            container.addView(view)
        }
    }

    /**
     * Returns without doing anything when detached, when there is no context, or when the
     * categories are null or empty. Otherwise the request is pushed and displayed. The
     * transparency, overlay and id arguments are not used.
     */
    override fun show(categories: List<OptionCategory>?, title: CharSequence?, isExpandable: Boolean, isTransparent: Boolean, isOverlay: Boolean, id: Int) {
        if (context == null || categories.isNullOrEmpty() || !isAdded) return
        sheetStack.add(SheetData(categories.toList(), title, isExpandable))
        showTopSheet()
    }

    private fun showTopSheet() {
        // Guards the calls from the dismiss path, where the stack may already be empty.
        if (sheetStack.isEmpty()) return
        val data = sheetStack.last()
        // A new sheet is built from the stored data each time, including when returning to a lower
        // entry, so earlier sheet instances are never reused.
        val sheet = MobileSettingsSheetDialog.newInstance(data.categories, data.title, data.isExpandable)
        // The callback captures this exact instance, and onTopSheetDismissed compares identity, so
        // a late dismissal from a replaced sheet is ignored.
        sheet.setOnSheetDismissed { onTopSheetDismissed(sheet) }

        // The previous sheet is closed without its callback, so replacing it does not pop the
        // stack.
        activeSheet?.let {
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        activeSheet = sheet

        try {
            // Post-increment gives tags ending in _0, _1 and so on. If show throws, activeSheet is
            // reset but the pushed stack entry remains.
            sheet.show(childFragmentManager, "mobile_settings_sheet_${sheetTagCounter++}")
        } catch (e: Exception) {
            e.printStackTrace()
            activeSheet = null
        }
    }

    /**
     * Example: with a stack of A then B, dismissing B finds size 2, removes B and rebuilds A as a
     * new sheet. With only A left, dismissing clears the stack and calls finish(). Dismissals from
     * sheets other than activeSheet change nothing.
     */
    private fun onTopSheetDismissed(sheet: MobileSettingsSheetDialog) {
        if (isFinishing) return
        if (activeSheet === sheet) {
            activeSheet = null
            if (sheetStack.size > 1) {
                sheetStack.removeAt(sheetStack.size - 1)
                showTopSheet()
            } else {
                sheetStack.clear()
                finish()
            }
        }
    }

    /**
     * True while any sheet from the stack is open; the play-URL sheet is not tracked here.
     */
    override fun isShown(): Boolean = activeSheet != null

    /**
     * The flag is set before the sheet is closed and cleared at the end. Any dismiss callback or
     * nested finish() arriving while presenter.onFinish runs returns early, and later calls to
     * finish still work.
     */
    override fun finish() {
        if (isFinishing) return
        isFinishing = true

        activeSheet?.let {
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        activeSheet = null
        sheetStack.clear()

        try {
            context?.let { AppDialogPresenter.instance(it).onFinish() }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isFinishing = false
    }

    /**
     * Back closes every stacked sheet at once instead of popping one level; canGoBack reports
     * false to match.
     */
    override fun goBack() {
        finish()
    }

    override fun clearBackstack() {
    }

    override fun canGoBack(): Boolean = false

    override fun getViewId(): Int = 0

    override fun isOverlay(): Boolean = false

    override fun isTransparent(): Boolean = false

    /**
     * Derived from the fragment lifecycle, so it is true until onResume and again after onPause.
     */
    override fun isPaused(): Boolean = !isResumed

    /**
     * Needs the host activity: it stores the tab visibility, asks the activity to rebuild its tabs
     * when it is one of the two navigation activities, and shows a toast.
     */
    private fun showTabManagementDialog() {
        val currentActivity = activity ?: return
        // The same object as currentActivity, used only for the type checks that call rebuildTabs.
        val actualActivity = currentActivity
        val presenter = AppDialogPresenter.instance(currentActivity)
        val categoryItems = ArrayList<OptionItem>()

        // The title is used only in the toast; the tab's visibility is stored under the TabType.
        val updateFn = { type: TabNavigationActivity.TabType, checked: Boolean, title: String ->
            TabNavigationActivity.setTabVisible(currentActivity, type, checked)
            if (actualActivity is MobileNavigationActivity) {
                actualActivity.rebuildTabs()
            } else if (actualActivity is TabNavigationActivity) {
                actualActivity.rebuildTabs()
            }
            Toast.makeText(
                currentActivity,
                (if (checked) "Đã hiện" else "Đã ẩn") + " tab $title",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Each row starts checked when its tab is currently visible, and its callback passes
        // item.isSelected on as the new visibility.
        categoryItems.add(UiOptionItem.from("STREAMS", { item ->
            updateFn(TabNavigationActivity.TabType.STREAM, item.isSelected, "STREAMS")
        }, TabNavigationActivity.isTabVisible(currentActivity, TabNavigationActivity.TabType.STREAM)))

        categoryItems.add(UiOptionItem.from("MOVIES", { item ->
            updateFn(TabNavigationActivity.TabType.MOVIES, item.isSelected, "MOVIES")
        }, TabNavigationActivity.isTabVisible(currentActivity, TabNavigationActivity.TabType.MOVIES)))

        categoryItems.add(UiOptionItem.from("SMARTTUBE", { item ->
            updateFn(TabNavigationActivity.TabType.SMARTTUBE, item.isSelected, "SMARTTUBE")
        }, TabNavigationActivity.isTabVisible(currentActivity, TabNavigationActivity.TabType.SMARTTUBE)))

        categoryItems.add(UiOptionItem.from("DAILYMOTION", { item ->
            updateFn(TabNavigationActivity.TabType.DAILYMOTION, item.isSelected, "DAILYMOTION")
        }, TabNavigationActivity.isTabVisible(currentActivity, TabNavigationActivity.TabType.DAILYMOTION)))

        // The MEDIA label controls the LOCAL_VIDEOS tab type.
        categoryItems.add(UiOptionItem.from("MEDIA", { item ->
            updateFn(TabNavigationActivity.TabType.LOCAL_VIDEOS, item.isSelected, "MEDIA")
        }, TabNavigationActivity.isTabVisible(currentActivity, TabNavigationActivity.TabType.LOCAL_VIDEOS)))

        // A checked category lets each tab be switched on or off on its own.
        presenter.appendCheckedCategory("Chọn tab để ẩn/hiện (lưu phiên làm việc)", categoryItems)
        presenter.showDialog("Quản Lý Tab")
    }

    /**
     * Groups come only from the cached channel list, so the dialog shows a hint toast instead when
     * nothing has been loaded or the cache read failed.
     */
    private fun showChannelGroupVisibilityDialog() {
        val ctx: Context = context ?: return
        val cached = loadCachedChannels()
        if (cached.isNullOrEmpty()) {
            Toast.makeText(ctx, "Chưa có dữ liệu kênh. Vào tab Stream để tải.", Toast.LENGTH_LONG).show()
            return
        }
        // A linked set keeps first-seen order and drops duplicates: groups News, Sports, News and
        // an empty one give the rows News and Sports.
        val groups = linkedSetOf<String>()
        for (src in cached) {
            val g = src.groupTitle
            if (!g.isNullOrEmpty()) groups.add(g)
        }
        // When no channel has a group, a single fallback label is offered, and toggling it is
        // stored under that label.
        if (groups.isEmpty()) groups.add("Khác")
        val prefs = IptvChannelVisibilityPrefs.instance(ctx)
        val hiddenSet = prefs.getHiddenGroupNames()
        val presenter = AppDialogPresenter.instance(ctx)
        val items = ArrayList<OptionItem>()
        for (g in groups) {
            // Checked means visible, so a row starts checked when its group is not in the hidden
            // set, and the callback stores hidden as the opposite of checked.
            val isHidden = hiddenSet.contains(g)
            items.add(UiOptionItem.from(g, { item ->
                val checked = item.isSelected
                prefs.setGroupHidden(g, !checked)
                Toast.makeText(ctx, if (checked) "Đã hiện nhóm: $g" else "Đã ẩn nhóm: $g", Toast.LENGTH_SHORT).show()
            }, !isHidden))
        }
        presenter.appendCheckedCategory("Chọn nhóm kênh để ẩn/hiện", items)
        presenter.showDialog("Ẩn/Hiện nhóm kênh")
    }

    private fun showHiddenChannelsDialog() {
        val ctx: Context = context ?: return
        val prefs = IptvChannelVisibilityPrefs.instance(ctx)
        // The hidden names and URLs are copied once when the dialog opens; tapping a row unhides
        // the entry, but the row stays until the dialog is opened again.
        val hidden = prefs.getHiddenGroupNames().toMutableList()
        val hiddenUrl = prefs.getHiddenChannelUrls().toMutableList()
        val cached = loadCachedChannels()
        val map = HashMap<String, String>()
        // Maps each cached URL to its channel name, falling back to the URL when the name is null;
        // with no cache the map is empty.
        cached?.forEach { src ->
            src.url?.let { map[it] = src.name ?: it }
        }
        val presenter = AppDialogPresenter.instance(ctx)
        val items = ArrayList<OptionItem>()
        for (g in hidden) {
            items.add(UiOptionItem.from(
                "[Nhóm] $g (Nhấn để hiện lại)",
                { _ ->
                    prefs.setGroupHidden(g, false)
                    Toast.makeText(ctx, "Đã hiện nhóm: $g", Toast.LENGTH_SHORT).show()
                }
            ))
        }
        for (url in hiddenUrl) {
            // A hidden URL not found in the cache is shown as the raw URL.
            val name = map[url] ?: url
            items.add(UiOptionItem.from(
                "[Kênh] $name (Nhấn để hiện lại)",
                { _ ->
                    prefs.setChannelHidden(url, false)
                    Toast.makeText(ctx, "Đã hiện kênh: $name", Toast.LENGTH_SHORT).show()
                }
            ))
        }
        // A no-op placeholder row keeps the category from being empty when nothing is hidden.
        if (items.isEmpty()) items.add(UiOptionItem.from("Không có kênh hoặc nhóm nào đang bị ẩn", { _ -> }))
        // A strings category shows plain tappable rows without check marks.
        presenter.appendStringsCategory("Danh sách ẩn", items)
        presenter.showDialog("Quản lý kênh ẩn")
    }

    private fun showNetworkEngineDialog() {
        val currentCtx: Context = context ?: return
        val presenter = AppDialogPresenter.instance(currentCtx)
        // Refresh the settings list once the engine has been changed
        presenter.appendCategory(
            AppDialogUtil.createNetworkEngineCategory(currentCtx) {
                // The list rebuild touches views, so it is posted to the UI thread; when the
                // fragment is detached, activity is null and nothing runs.
                activity?.runOnUiThread { setupSettingsList() }
            }
        )
        // Show the dialog and also refresh the list on dismiss
        presenter.showDialog(getString(R.string.player_network_stack)) {
            activity?.runOnUiThread { setupSettingsList() }
        }
    }

    /**
     * Returns null when there is no context or when reading the cache throws; callers treat null
     * like an empty list.
     */
    private fun loadCachedChannels(): List<M3uSource>? {
        val ctx = context ?: return null
        return try {
            M3uCache(ctx).loadChannels()
        } catch (_: Exception) {
            null
        }
    }

    // ──────────────────────────────────────────
    // Play Direct URL
    // ──────────────────────────────────────────

    private fun showPlayUrlDialog() {
        // This sheet is shown outside sheetStack, so its dismissal does not touch the stacked
        // presenter sheets or call finish().
        if (context != null && isAdded) {
            val sheet = MobilePlayUrlSheetDialog.newInstance { url ->
                playUrl(url)
            }
            try {
                sheet.show(childFragmentManager, "mobile_play_url_sheet_${sheetTagCounter++}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stops every player first, then picks the player by the stored device mode: phone mode opens
     * the mobile player with extras, and any other mode opens the TV player with a Video.
     */
    private fun playUrl(url: String) {
        val ctx: Context = context ?: return
        com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager.instance().stopAllPlayers(ctx, null)

        val generalData = com.dortevo.smartyoutubetv2.common.prefs.GeneralData.instance(ctx)
        val deviceModeValue = generalData.deviceMode

        if (deviceModeValue == com.dortevo.smartyoutubetv2.common.prefs.GeneralData.DEVICE_MODE_PHONE) {
            // Mobile mode, launch MobileIptvPlayerActivity
            val intent = android.content.Intent(ctx, com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity::class.java)
            intent.putExtra("iptv_url", url)
            intent.putExtra("iptv_title", "Phát từ URL")
            intent.putExtra("author", "URL Tùy chỉnh")
            intent.putExtra("is_local_video", true)
            intent.putExtra("local_video_size", "URL")
            intent.putExtra("local_video_duration", "")
            // NEW_TASK with CLEAR_TOP reuses an existing player activity in the task instead of
            // stacking a second one.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            // TV mode, launch IptvPlayerActivity
            val video = Video()
            video.videoUrl = url
            video.title = "Phát từ URL"

            // HLS is tested first, so a URL containing both markers becomes hls. For example, a
            // link ending in live.m3u8 with a query string gives hls, and one ending in .mpd gives
            // dash; any other URL leaves manifestType unset.
            if (url.contains(".m3u8") || url.contains("m3u8")) {
                video.manifestType = "hls"
            } else if (url.contains(".mpd")) {
                video.manifestType = "dash"
            }

            IptvPlayerActivity.start(ctx, video)
        }
    }

    // ──────────────────────────────────────────
    // Backup & Restore
    // ──────────────────────────────────────────

    private fun handleBackup() {
        // The order is storage permission, then confirmation, then the backup. A null file name
        // from the manager is reported as failure, and otherwise the saved name is shown under
        // Download.
        val ctx: Context = context ?: return
        M3uFileScanner.ensureStoragePermission(ctx) {
            AppDialogUtil.showConfirmationDialog(ctx, "Sao lưu dữ liệu vào thư mục Download?") {
                val manager = BackupAndRestoreManager(ctx)
                val fileName = manager.backupToDownloadDir()
                if (fileName != null) {
                    MessageHelpers.showLongMessage(ctx, "Đã sao lưu thành công:\nDownload/$fileName")
                } else {
                    MessageHelpers.showLongMessage(ctx, "Không thể tạo file sao lưu.")
                }
            }
        }
    }

    private fun handleRestore() {
        val ctx: Context = context ?: return
        // Scanning storage for backup files and the restore dialog are both handled by the
        // manager.
        BackupAndRestoreManager.scanAndShowRestoreDialog(ctx)
    }

    // ──────────────────────────────────────────
    // App Info
    // ──────────────────────────────────────────

    private fun showAppInfo() {
        // The version falls back to a fixed string when the version name is null.
        val ctx: Context = context ?: return
        val version = AppInfoHelpers.getAppVersionName(ctx) ?: "0.6"
        val appName = getString(R.string.app_name)

        val content = "$appName v$version\n\nTrình phát đa phương tiện chuyên nghiệp\nTác giả: Alex Sample"
        // The single item has a no-op callback because it only carries the text for the long-text
        // category.
        val infoItem: OptionItem = UiOptionItem.from(content) { _ -> }

        val presenter = AppDialogPresenter.instance(ctx)
        presenter.appendLongTextCategory("Thông tin ứng dụng", infoItem)
        presenter.showDialog("$appName v$version")
    }

    // ──────────────────────────────────────────
    // Logcat
    // ──────────────────────────────────────────

    private fun showLogcatDialog() {
        // Context and activity are captured before the thread starts, and the dump runs on a named
        // background thread. Its result is posted back through the captured activity because the
        // dialog must be built on the UI thread.
        val ctx: Context = context ?: return
        val act = activity ?: return
        Toast.makeText(ctx, "Đang đọc log...", Toast.LENGTH_SHORT).show()
        Thread({
            val logcat = LogcatLogger.dumpLogcat(ctx)
            act.runOnUiThread { showLogcatDialogUi(ctx, logcat) }
        }, "logcat-dump").start()
    }

    private fun showLogcatDialogUi(ctx: Context, full: String) {
        // An empty dump shows a hint instead of the header; otherwise the device header is
        // prefixed and the text is passed through limitLines with 3000.
        val body = if (full.isEmpty()) {
            "(Chưa có log. Nếu đã bật 'Ghi log', hãy dùng app một lúc rồi bấm 'Làm mới'.)"
        } else {
            val header = buildLogcatHeader(ctx)
            header + LogcatLogger.limitLines(full, 3000)
        }
        val textItem: OptionItem = UiOptionItem.from(body) { _ -> }

        val actions = ArrayList<OptionItem>()
        // Save and share use the full dump, not the line-limited body shown on screen.
        actions.add(UiOptionItem.from("Lưu OK-logcat.txt") { _ ->
            val path = LogcatLogger.saveLogcat(ctx, full)
            Toast.makeText(ctx, if (path != null) "Đã lưu: $path" else "Lưu file thất bại", Toast.LENGTH_LONG).show()
        })
        actions.add(UiOptionItem.from("Chia sẻ file logcat") { _ ->
            val f = LogcatLogger.createShareFile(ctx, full)
            // The file is turned into a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets the
            // app chosen in the chooser read it; a null file or URI gives a failure toast.
            val uri: Uri? = f?.let { FileHelpers.getFileUri(ctx, it) }
            if (uri != null) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(Intent.createChooser(intent, "Chia sẻ logcat"))
            } else {
                Toast.makeText(ctx, "Không tạo được file chia sẻ", Toast.LENGTH_SHORT).show()
            }
        })
        // Refresh and clear both call showLogcatDialog again, so a new dump is taken and a new
        // dialog is built.
        actions.add(UiOptionItem.from("Làm mới") { _ -> showLogcatDialog() })
        actions.add(UiOptionItem.from("Xóa logcat") { _ ->
            LogcatLogger.clearLogcat(ctx)
            Toast.makeText(ctx, "Đã xóa logcat", Toast.LENGTH_SHORT).show()
            showLogcatDialog()
        })

        val presenter = AppDialogPresenter.instance(ctx)
        // The actions category is appended before the log text.
        presenter.appendStringsCategory("Hành động", actions)
        presenter.appendLongTextCategory("Logcat", textItem)
        presenter.showDialog("Logcat")
    }

    private fun buildLogcatHeader(ctx: Context): String {
        val version = AppInfoHelpers.getAppVersionName(ctx)
        val appName = ctx.getString(R.string.app_name)
        // Produces an info line, an app line with the version name, and a device line with model
        // and Android release, followed by a blank line before the log.
        return buildString {
            append("===== THÔNG TIN =====")
            append("\nApp: ").append(appName).append(" v").append(version)
            append("\nThiết bị: ").append(Build.MODEL)
            append(" | Android ").append(Build.VERSION.RELEASE)
            append("\n\n")
        }
    }

    // ──────────────────────────────────────────
    // Switch UI Mode
    // ──────────────────────────────────────────

    private fun showUiModeDialog() {
        val currentCtx: Context = context ?: return
        val presenter = AppDialogPresenter.instance(currentCtx)

        // Determine current mode
        val generalData = com.dortevo.smartyoutubetv2.common.prefs.GeneralData.instance(currentCtx)
        // The stored mode decides which radio row starts selected.
        val modeValue = generalData.deviceMode

        val categoryItems = ArrayList<OptionItem>()
        // Selecting TV stores the mode, starts the TV navigation activity with NEW_TASK and
        // CLEAR_TASK, and finishAffinity closes this task's activities.
        categoryItems.add(UiOptionItem.from("📺 Giao diện TV / TV Box", { _ ->
            com.dortevo.smartyoutubetv2.common.prefs.GeneralData.instance(currentCtx).setDeviceMode(com.dortevo.smartyoutubetv2.common.prefs.GeneralData.DEVICE_MODE_TV)
            Toast.makeText(currentCtx, "Đã chuyển sang giao diện TV", Toast.LENGTH_SHORT).show()

            // Launch the TV UI in a fresh task and close the current one
            val act = android.content.Intent(currentCtx, TabNavigationActivity::class.java)
            act.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(act)
            activity?.finishAffinity()
        }, modeValue == com.dortevo.smartyoutubetv2.common.prefs.GeneralData.DEVICE_MODE_TV))

        // Choosing the phone UI stores the mode. In the phone UI there is no restart; from the TV
        // settings tab the phone UI starts in a fresh task, as the TV entry above does.
        categoryItems.add(UiOptionItem.from("📱 Giao diện Điện thoại (Đang dùng)", { _ ->
            com.dortevo.smartyoutubetv2.common.prefs.GeneralData.instance(currentCtx).setDeviceMode(com.dortevo.smartyoutubetv2.common.prefs.GeneralData.DEVICE_MODE_PHONE)
            Toast.makeText(currentCtx, "Đang sử dụng giao diện Điện thoại", Toast.LENGTH_SHORT).show()
            // The check uses the host activity's type, so only the TV navigation activity switches
            // over to the phone UI.
            if (activity is TabNavigationActivity) {
                startActivity(android.content.Intent(currentCtx, MobileNavigationActivity::class.java)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
                activity?.finishAffinity()
            }
        }, modeValue == com.dortevo.smartyoutubetv2.common.prefs.GeneralData.DEVICE_MODE_PHONE))

        // A radio category allows exactly one mode to be marked as selected.
        presenter.appendRadioCategory("Chọn chế độ giao diện ứng dụng", categoryItems)
        presenter.showDialog("CHỌN CHẾ ĐỘ GIAO DIỆN")
    }

    /**
     * Model for one row: badgeColor only matters when badgeText is non-empty, imageUrl switches
     * the icon to a circular remote image, and action runs when the row's button is clicked.
     */
    data class SettingItemFlat(
        val iconRes: Int,
        val title: String,
        val description: String,
        val badgeText: String = "",
        val badgeColor: Int = Color.parseColor("#FF6D00"),
        val imageUrl: String? = null,
        val action: () -> Unit
    )
}
