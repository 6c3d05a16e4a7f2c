/*
 * Hosts the portrait mobile home screen: a bottom bar of six buttons whose view ids double as tab
 * keys, each tab backed by one fragment that is created once and then shown or hidden in a single
 * container. Fragments are added with their tab id as a string tag, which lets onCreate find them
 * again after the activity is recreated. Tab visibility comes from
 * TabNavigationActivity.isTabVisible, and a tab can be chosen by a click, by intent extras, or by
 * the default order. As an AppDialogView, the activity stacks each show() request and displays
 * only the newest as a MobileSettingsSheetDialog. Dismissing that sheet brings back the one before
 * it, and once the stack is empty it tells AppDialogPresenter the dialog is finished.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.main

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView
import com.dortevo.smartyoutubetv2.common.app.views.SignInView
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.utils.Utils
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.common.DevNoticeManager
import com.dortevo.smartyoutubetv2.tv.ui.mobile.channel.MobileChannelActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileSettingsSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileLocalVideosFragment
import com.dortevo.smartyoutubetv2.tv.ui.signin.MobileSignInActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity

class MobileNavigationActivity : AppCompatActivity(), AppDialogView {

    /**
     * Holds the arguments of one show() call. categories is copied with toList, so later changes
     * to the caller's list do not reach an entry already on the stack.
     */
    private data class SheetData(
        val categories: List<OptionCategory>,
        val title: CharSequence?,
        val isExpandable: Boolean
    )

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the result of the media permission
         * request.
         */
        private const val REQUEST_MEDIA_PERMISSIONS = 513
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Android calls this for every touch or key event sent to the activity, so any interaction
        // reaches ScreenKeepAliveManager.
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    // tabId → Fragment instance (đã tạo rồi thì không tạo lại)
    private val fragments = HashMap<Int, Fragment>()
    /**
     * Button id of the selected tab. It is saved under "currentTabId" in onSaveInstanceState and
     * read back in onCreate, and each selectTab call updates it.
     */
    private var currentTabId = R.id.btn_nav_iptv

    /**
     * Each button's view id is also the key used in fragments, in isTabVisible and in the "tab_id"
     * intent extra.
     */
    private lateinit var btnNavIptv: View
    private lateinit var btnNavMovies: View
    private lateinit var btnNavYouTube: View
    private lateinit var btnNavDailymotion: View
    private lateinit var btnNavLocal: View
    private lateinit var btnNavSettings: View

    private lateinit var iconIptv: ImageView
    private lateinit var iconMovies: ImageView
    private lateinit var iconYouTube: ImageView
    private lateinit var iconDailymotion: ImageView
    private lateinit var iconLocal: ImageView
    private lateinit var iconSettings: ImageView

    private lateinit var txtIptv: TextView
    private lateinit var txtMovies: TextView
    private lateinit var txtYouTube: TextView
    private lateinit var txtDailymotion: TextView
    private lateinit var txtLocal: TextView
    private lateinit var txtSettings: TextView

    /**
     * Time in milliseconds of the last unconfirmed back press. Starting at 0 makes the first press
     * always fall outside the 2000 ms window.
     */
    private var backPressedTime = 0L

    // ===== APP DIALOG STATE =====
    private var activeSheet: MobileSettingsSheetDialog? = null
    /**
     * The last element is the sheet on screen, and earlier elements are shown again as later ones
     * are dismissed. An empty stack means no app dialog is active.
     */
    private val sheetStack = ArrayList<SheetData>()
    /**
     * Set only while finishDialog runs. Dismiss callbacks and repeated finishDialog calls made
     * during that teardown return at once.
     */
    private var isFinishingDialog = false
    /**
     * Gives every shown sheet its own fragment tag, e.g. "mobile_settings_sheet_0", then
     * "mobile_settings_sheet_1".
     */
    private var sheetTagCounter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Ép Portrait ngay lập tức
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobile_activity_navigation)

        // Đăng ký Activity vào ViewManager để Presenter biết cần mở những màn hình nào
        ViewManager.instance(this).let {
            it.register(ChannelView::class.java, MobileChannelActivity::class.java)
            it.register(SignInView::class.java, MobileSignInActivity::class.java)
        }

        if (savedInstanceState != null) {
            // The FragmentManager restores the added tab fragments under their string tags.
            // Putting them back into fragments lets selectTab reuse them instead of building new
            // instances.
            currentTabId = savedInstanceState.getInt("currentTabId", currentTabId)
            // Restore fragment references sau khi Activity được tạo lại
            for (navTabId in listOf(
                R.id.btn_nav_iptv, R.id.btn_nav_movies, R.id.btn_nav_youtube,
                R.id.btn_nav_dailymotion, R.id.btn_nav_local, R.id.btn_nav_settings
            )) {
                val fragment = supportFragmentManager.findFragmentByTag(navTabId.toString())
                if (fragment != null) fragments[navTabId] = fragment
            }
        }

        // Must run before setupTabListeners and rebuildTabs, because both read lateinit views.
        // Reading them earlier throws UninitializedPropertyAccessException.
        initViews()
        setupTabListeners()
        rebuildTabs()

        // A tab is chosen only on a fresh start. After recreation the restored fragments keep
        // their shown or hidden state, so only the bar colours have to be repainted.
        if (savedInstanceState == null) {
            if (intent != null && (intent.hasExtra("tab_id") || intent.hasExtra("tab_type"))) {
                handleIncomingTab(intent)
            } else {
                selectDefaultTab()
            }
        } else {
            updateNavIcons(currentTabId)
        }

        // Yêu cầu quyền truy cập bộ nhớ media ngay khi khởi động
        checkAndRequestMediaPermissions()

        // Hiển thị thông báo dev
        DevNoticeManager.checkAndShow(this)

        // Kiểm tra cập nhật Dev sau 1,5 giây để không cản trở giao diện
        Utils.postDelayed({
            // The callback runs 1.5 s later, when the activity may already be closing, so the
            // update check is skipped in that case.
            if (!isFinishing) {
                AppUpdatePresenter.instance(this).start(false)
            }
        }, 1500)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentTabId", currentTabId)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Cập nhật intent mới để có thể lấy getIntent() chính xác
        setIntent(intent)
        // Uses the same routing as a cold start, so an intent that reaches the running instance
        // switches its tab.
        handleIncomingTab(intent)
    }

    private fun handleIncomingTab(intent: Intent?) {
        if (intent == null) return
        
        // "tab_id" is tried first and must be a visible nav button id. If it is missing or hidden,
        // "tab_type" is read next.
        val navTabId = intent.getIntExtra("tab_id", -1)
        if (navTabId != -1 && isTabVisible(navTabId)) {
            selectTab(navTabId)
            return
        }
        
        val tabTypeIdx = intent.getIntExtra("tab_type", -1)
        // "tab_type" is an index into TabType.values(), and any index equal to or above the size
        // is ignored. Types with no mapping below fall to -1 and select nothing, and no index
        // reaches the settings tab.
        if (tabTypeIdx != -1 && tabTypeIdx < TabNavigationActivity.TabType.values().size) {
            val tabType = TabNavigationActivity.TabType.values()[tabTypeIdx]
            val targetTab = when (tabType) {
                TabNavigationActivity.TabType.STREAM -> R.id.btn_nav_iptv
                TabNavigationActivity.TabType.MOVIES -> R.id.btn_nav_movies
                TabNavigationActivity.TabType.SMARTTUBE -> R.id.btn_nav_youtube
                TabNavigationActivity.TabType.DAILYMOTION -> R.id.btn_nav_dailymotion
                TabNavigationActivity.TabType.LOCAL_VIDEOS -> R.id.btn_nav_local
                else -> -1
            }
            if (targetTab != -1 && isTabVisible(targetTab)) {
                selectTab(targetTab)
            }
        }
    }

    private fun initViews() {
        btnNavIptv = findViewById(R.id.btn_nav_iptv)
        btnNavMovies = findViewById(R.id.btn_nav_movies)
        btnNavYouTube = findViewById(R.id.btn_nav_youtube)
        btnNavDailymotion = findViewById(R.id.btn_nav_dailymotion)
        btnNavLocal = findViewById(R.id.btn_nav_local)
        btnNavSettings = findViewById(R.id.btn_nav_settings)

        iconIptv = findViewById(R.id.icon_nav_iptv)
        iconMovies = findViewById(R.id.icon_nav_movies)
        iconYouTube = findViewById(R.id.icon_nav_youtube)
        iconDailymotion = findViewById(R.id.icon_nav_dailymotion)
        iconLocal = findViewById(R.id.icon_nav_local)
        iconSettings = findViewById(R.id.icon_nav_settings)

        txtIptv = findViewById(R.id.txt_nav_iptv)
        txtMovies = findViewById(R.id.txt_nav_movies)
        txtYouTube = findViewById(R.id.txt_nav_youtube)
        txtDailymotion = findViewById(R.id.txt_nav_dailymotion)
        txtLocal = findViewById(R.id.txt_nav_local)
        txtSettings = findViewById(R.id.txt_nav_settings)
    }

    private fun setupTabListeners() {
        // Each button always passes its own id, so tapping the tab that is already selected runs
        // selectTab again.
        btnNavIptv.setOnClickListener { selectTab(R.id.btn_nav_iptv) }
        btnNavMovies.setOnClickListener { selectTab(R.id.btn_nav_movies) }
        btnNavYouTube.setOnClickListener { selectTab(R.id.btn_nav_youtube) }
        btnNavDailymotion.setOnClickListener { selectTab(R.id.btn_nav_dailymotion) }
        btnNavLocal.setOnClickListener { selectTab(R.id.btn_nav_local) }
        btnNavSettings.setOnClickListener { selectTab(R.id.btn_nav_settings) }
    }

    /**
     * Ẩn/hiện tab dựa vào cấu hình.
     * Không cần recreate Activity.
     */
    fun rebuildTabs() {
        // Public, so it can be called again after the tab settings change. The settings button is
        // always visible, so the bar never ends up empty.
        val visIptv = TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.STREAM)
        val visMovies = TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.MOVIES)
        val visYouTube = TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.SMARTTUBE)
        val visDailymotion = TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.DAILYMOTION)
        val visLocal = TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.LOCAL_VIDEOS)

        btnNavIptv.visibility = if (visIptv) View.VISIBLE else View.GONE
        btnNavMovies.visibility = if (visMovies) View.VISIBLE else View.GONE
        btnNavYouTube.visibility = if (visYouTube) View.VISIBLE else View.GONE
        btnNavDailymotion.visibility = if (visDailymotion) View.VISIBLE else View.GONE
        btnNavLocal.visibility = if (visLocal) View.VISIBLE else View.GONE
        btnNavSettings.visibility = View.VISIBLE

        // Nếu tab đang chọn bị ẩn → nhảy sang tab mặc định
        if (!isTabVisible(currentTabId)) {
            // The call is posted, so selectDefaultTab runs after the caller finishes. During
            // onCreate its choice therefore replaces a restored tab that is now hidden.
            window.decorView.post { selectDefaultTab() }
        }
    }

    /**
     * Maps a button id to its TabType. Unknown ids give false, which is how handleIncomingTab
     * rejects a "tab_id" that is not a nav button.
     */
    private fun isTabVisible(tabId: Int): Boolean = when (tabId) {
        R.id.btn_nav_iptv -> TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.STREAM)
        R.id.btn_nav_movies -> TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.MOVIES)
        R.id.btn_nav_youtube -> TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.SMARTTUBE)
        R.id.btn_nav_dailymotion -> TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.DAILYMOTION)
        R.id.btn_nav_local -> TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.LOCAL_VIDEOS)
        R.id.btn_nav_settings -> true
        else -> false
    }

    override fun onResume() {
        super.onResume()
        ViewManager.instance(this).let {
            // Repeated on every resume, so this activity becomes the top and current one again
            // after another activity has been in front.
            it.addTop(this)
            it.setCurrentActivity(this)
        }
        // Quy trình UI: Đăng ký Update + AppDialogPresenter này.
        AppUpdatePresenter.instance(this).setContext(this)
        try {
            // Exceptions are only printed, so a failure here does not stop the rest of onResume.
            AppDialogPresenter.instance(this).setView(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the addTop made in onResume.
        ViewManager.instance(this).removeTop(this)
    }

    // Kiểm tra và yêu cầu quyền đọc media
    private fun checkAndRequestMediaPermissions() {
        // Only permissions not yet granted are collected.
        val permissionsToRequest = mutableListOf<String>()

        // API 33 and above check the three separate media permissions. API 23 to 32 check
        // READ_EXTERNAL_STORAGE. Below API 23 nothing is added, because runtime permissions do not
        // exist there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_VIDEO
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_VIDEO)
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_AUDIO
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_AUDIO)
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_IMAGES
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Android 6-12
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // The request is made only when something is missing. It runs from onCreate and each time
        // the Local tab is selected.
        if (permissionsToRequest.isNotEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                REQUEST_MEDIA_PERMISSIONS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_MEDIA_PERMISSIONS) {
            // One grant is enough. For example, video granted with audio denied still refreshes
            // the list. Only an already created Local fragment is refreshed, whichever tab is
            // selected.
            if (grantResults.isNotEmpty() && grantResults.any { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                val currentFragment = fragments[R.id.btn_nav_local]
                if (currentFragment is MobileLocalVideosFragment) {
                    currentFragment.refreshVideos()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Tùy chỉnh Back để thoát app (yêu cầu 2 lần)
        if (System.currentTimeMillis() - backPressedTime < 2000) {
            finishAffinity()
        } else {
            backPressedTime = System.currentTimeMillis()
            Toast.makeText(this, "Nhấn BACK lần nữa để thoát", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getDefaultTabId(): Int {
        // The default order, Stream, Dailymotion, SmartTube, Movies, Local, differs from the bar
        // order. Settings is used when none of the others is visible.
        return when {
            TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.STREAM) -> R.id.btn_nav_iptv
            TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.DAILYMOTION) -> R.id.btn_nav_dailymotion
            TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.SMARTTUBE) -> R.id.btn_nav_youtube
            TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.MOVIES) -> R.id.btn_nav_movies
            TabNavigationActivity.isTabVisible(this, TabNavigationActivity.TabType.LOCAL_VIDEOS) -> R.id.btn_nav_local
            else -> R.id.btn_nav_settings
        }
    }

    private fun selectDefaultTab() {
        selectTab(getDefaultTabId())
    }

    /**
     * Public, and also called from clicks, intents and the default path. It updates the state and
     * colours first, then one transaction hides the other fragments and shows this one.
     */
    fun selectTab(tabId: Int) {
        currentTabId = tabId
        updateNavIcons(tabId)

        // The dialog presenter is pointed back at this activity for every tab except settings.
        if (tabId != R.id.btn_nav_settings) {
            try {
                AppDialogPresenter.instance(this).setView(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Yêu cầu quyền truy cập thiết bị khi chọn tab Local
        if (tabId == R.id.btn_nav_local) {
            checkAndRequestMediaPermissions()
        }

        val ft = supportFragmentManager.beginTransaction()

        // Ẩn tất cả fragment khác
        for ((id, frag) in fragments) {
            // Only fragments that are added and still visible are hidden, so the transaction holds
            // no calls that would do nothing.
            if (id != tabId && frag.isAdded && !frag.isHidden) {
                ft.hide(frag)
            }
        }

        // Lấy hoặc tạo fragment cho tab này
        var fragment: Fragment? = fragments[tabId]

        // A fragment is built only the first time its tab is chosen. Later visits reuse it with
        // its state kept. An unknown id gets an IPTV fragment stored under that id.
        if (fragment == null) {
            // Lần đầu: tạo và thêm
            fragment = when (tabId) {
                R.id.btn_nav_iptv -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileIptvFragment()
                R.id.btn_nav_movies -> com.dortevo.smartyoutubetv2.tv.ui.movie.MoviesBrowseFragment()
                R.id.btn_nav_youtube -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment()
                R.id.btn_nav_dailymotion -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileDailymotionFragment()
                R.id.btn_nav_local -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileLocalVideosFragment()
                R.id.btn_nav_settings -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileSettingsFragment()
                else -> com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileIptvFragment()
            }
            fragments[tabId] = fragment
        }
        
        // The FragmentManager is checked rather than the map, because fragments restored after
        // recreation are already added and must not be added a second time.
        if (supportFragmentManager.findFragmentByTag(tabId.toString()) == null) {
            ft.add(R.id.mobile_fragment_container, fragment, tabId.toString())
        }
        ft.show(fragment)

        // commit schedules the transaction and does not run it at once, so the change appears on a
        // later main-thread pass.
        ft.commit()
    }

    /**
     * The icon and label of the matching button are tinted #FF6D00 and all others #888888. An id
     * that matches no button leaves every item grey.
     */
    private fun updateNavIcons(activeTabId: Int) {
        val activeColor = Color.parseColor("#FF6D00")
        val inactiveColor = Color.parseColor("#888888")

        iconIptv.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_iptv) activeColor else inactiveColor)
        iconMovies.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_movies) activeColor else inactiveColor)
        iconYouTube.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_youtube) activeColor else inactiveColor)
        iconDailymotion.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_dailymotion) activeColor else inactiveColor)
        iconLocal.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_local) activeColor else inactiveColor)
        iconSettings.imageTintList =
            ColorStateList.valueOf(if (activeTabId == R.id.btn_nav_settings) activeColor else inactiveColor)

        txtIptv.setTextColor(if (activeTabId == R.id.btn_nav_iptv) activeColor else inactiveColor)
        txtMovies.setTextColor(if (activeTabId == R.id.btn_nav_movies) activeColor else inactiveColor)
        txtYouTube.setTextColor(if (activeTabId == R.id.btn_nav_youtube) activeColor else inactiveColor)
        txtDailymotion.setTextColor(if (activeTabId == R.id.btn_nav_dailymotion) activeColor else inactiveColor)
        txtLocal.setTextColor(if (activeTabId == R.id.btn_nav_local) activeColor else inactiveColor)
        txtSettings.setTextColor(if (activeTabId == R.id.btn_nav_settings) activeColor else inactiveColor)
    }

    // ===========================================================
    // AppDialogView Interface
    // ===========================================================

    override fun onPause() {
        super.onPause()
        // Cleanup: dismiss sheet + clear stack khi Activity pause
        activeSheet?.let {
            // The callback is cleared before dismissing, so this dismissal does not pop the stack
            // or reach AppDialogPresenter.onFinish. Pending sheets are dropped without telling the
            // presenter.
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        activeSheet = null
        sheetStack.clear()
    }

    override fun show(
        categories: List<OptionCategory>?,
        title: CharSequence?,
        isExpandable: Boolean,
        isTransparent: Boolean,
        isOverlay: Boolean,
        id: Int,
    ) {
        // Null or empty categories and a closing activity are ignored, so nothing is pushed. The
        // transparency, overlay and id arguments are not used.
        if (categories.isNullOrEmpty()) return
        if (isFinishing || isDestroyed) return
        // Example: show(A), then show(B), gives the stack [A, B]. B is displayed and A's sheet is
        // closed quietly. Dismissing B gives [A] and shows A again. Dismissing A empties the stack
        // and calls finishDialog.
        sheetStack.add(SheetData(categories.toList(), title, isExpandable))
        showTopSheet()
    }

    private fun showTopSheet() {
        if (sheetStack.isEmpty()) return
        val top = sheetStack.last()

        // A new dialog is built from the stored data each time, so a sheet shown again starts from
        // its original arguments.
        val sheet = MobileSettingsSheetDialog.newInstance(
            top.categories,
            top.title,
            top.isExpandable
        )
        // Chỉ xử lý dismissal của chính sheet đó.
        sheet.setOnSheetDismissed { onTopSheetDismissed(sheet) }

        // Ẩn sheet cũ trước.
        activeSheet?.let {
            // The old sheet's callback is cleared first, so closing it here is not treated as the
            // user dismissing it.
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        activeSheet = sheet

        // Show kiểu DialogFragment; nếu lỗi thì bỏ activeSheet.
        try {
            // The counter is read and then incremented, so the next sheet gets a new tag even if
            // this show fails.
            val tag = "mobile_settings_sheet_${sheetTagCounter++}"
            sheet.show(supportFragmentManager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
            activeSheet = null
        }
    }

    private fun onTopSheetDismissed(sheet: MobileSettingsSheetDialog) {
        if (isFinishingDialog) return
        // Identity comparison. Dismissals from any sheet that is no longer active are ignored.
        if (activeSheet !== sheet) return

        activeSheet = null

        // More than one entry: drop the top and redisplay the one below. Otherwise the last sheet
        // is gone, so the dialog as a whole is finished.
        if (sheetStack.size > 1) {
            sheetStack.removeAt(sheetStack.size - 1)
            showTopSheet()
        } else {
            sheetStack.clear()
            finishDialog()
        }
    }

    /**
     * Closes every sheet at once and then notifies AppDialogPresenter.onFinish. The flag makes
     * calls made during this work return at once.
     */
    private fun finishDialog() {
        if (isFinishingDialog) return
        isFinishingDialog = true

        // Dismiss sheet trước khi gọi onFinish().
        activeSheet?.let {
            it.setOnSheetDismissed(null)
            it.dismissAllowingStateLoss()
        }
        // Cleared before onFinish, so isShown is already false when the presenter is notified.
        activeSheet = null
        sheetStack.clear()

        try {
            AppDialogPresenter.instance(this).onFinish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isFinishingDialog = false
    }

    // Khi còn sheet đang mở, finish() chỉ “đóng sheet”, không phải “đóng toàn bộ home”.
    override fun finish() {
        // While a sheet or stack entry exists, finish only ends the dialog. A second finish with
        // nothing open closes the activity.
        if (activeSheet != null || sheetStack.isNotEmpty()) {
            finishDialog()
        } else {
            super.finish()
        }
    }

    /**
     * True only while a sheet dialog is held, not merely while entries remain on the stack.
     */
    override fun isShown(): Boolean = activeSheet != null
    override fun getViewId(): Int = 0
    /**
     * Closes the whole sheet stack rather than popping a single level.
     */
    override fun goBack() { finishDialog() }
    override fun clearBackstack() {}

    /**
     * These view properties are fixed values for this activity, whatever arguments show()
     * received.
     */
    override fun canGoBack(): Boolean { return false }
    override fun isOverlay(): Boolean { return false }
    override fun isPaused(): Boolean { return false }

    override fun isTransparent(): Boolean { return false }
}
