/*
 * Full-screen dialog for managing movie plugin sources with the TV remote, using two tabs. The
 * plugins tab merges entries listed by enabled JSON registries with the sources PluginManager
 * already stores. The registries tab adds, toggles and removes registries, and imports single JS
 * plugins from a URL or plugin files found on the device. A background thread downloads every
 * enabled registry and posts the parsed list to the main-thread handler, which stores it in
 * remotePluginsList and calls renderPluginsList. Each row action (install, update, toggle, delete)
 * goes through PluginManager and then triggers a rebuild that puts D-pad focus back on the same
 * row by key or index.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.TextWatcher
import android.text.Editable
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dortevo.sharedutils.rx.OnResult
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.DnsSettingsPresenter
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.tv.R
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Scanner

/**
 * All view work runs on the main thread, and background results reach it only through handler. The
 * lateinit view fields are bound in onCreateView, so every method that touches them must run after
 * that point. Each asynchronous callback checks isAdded and view again before it uses them.
 */
class JsonSourceManagerDialog : DialogFragment() {

    /**
     * Used in log messages, and as the fragment tag when the instance method show(FragmentManager)
     * is used.
     */
    private val TAG = "JsonSourceManagerDialog"

    private lateinit var txtSourceCount: TextView
    /**
     * Internal, so other code in the module can show or hide the spinner. It is made visible when
     * a fetch, install, scan or batch update starts, and hidden when that work's result is posted
     * back.
     */
    internal lateinit var loadingProgress: ProgressBar
    /**
     * Nullable and looked up with findViewById, so each use goes through ?. and a layout without
     * this view has no DNS button wired.
     */
    private var btnDnsConfig: TextView? = null

    private lateinit var tabPlugins: TextView
    private lateinit var tabRegistries: TextView
    private lateinit var tabIndicatorLeft: View
    private lateinit var tabIndicatorRight: View
    private lateinit var containerTabPlugins: View
    private lateinit var containerTabRegistries: View
    /**
     * Set by switchTab to match the tab whose container is currently visible.
     */
    private var isTabPluginsActive = true

    // Tab 1 views
    private lateinit var bannerBatchUpdate: View
    /**
     * After each render it shows the number of pending updates; during a batch update it is
     * overwritten with per-plugin progress.
     */
    private lateinit var txtUpdateBannerMsg: TextView
    /**
     * Disabled while a batch update runs, so a second batch cannot start until onComplete enables
     * it again.
     */
    private lateinit var btnBatchUpdateAll: Button
    /**
     * Each keystroke stores the trimmed text in currentSearchKeyword and rebuilds the whole plugin
     * list.
     */
    private lateinit var inputSearchPlugin: EditText
    private lateinit var btnRefreshPlugins: Button
    /**
     * The four filter chips run left to right in FILTER_ALL to FILTER_HIDDEN order, the same order
     * as the chips list used for D-pad stepping.
     */
    private lateinit var chipFilterAll: TextView
    private lateinit var chipFilterInstalled: TextView
    private lateinit var chipFilterOutdated: TextView
    private lateinit var chipFilterHidden: TextView
    /**
     * Rebuilt from scratch on every renderPluginsList call. Each row's tag holds the plugin key,
     * which is used to find that row again for focus.
     */
    private lateinit var containerPluginItems: LinearLayout
    /**
     * Shown instead of rows when the search and the filter leave nothing to display.
     */
    private lateinit var pluginEmptyLayout: View

    // Tab 2 views
    private lateinit var btnScanLocalFiles: Button
    /**
     * Removes every stored source after a confirmation; registries are kept.
     */
    private lateinit var btnDeleteAllSources: Button
    /**
     * Besides the name, this field is accepted as the URL when the URL field is empty, for
     * shortcut codes and for addresses that look like JS plugins.
     */
    private lateinit var sourceNameInput: EditText
    private lateinit var sourceUrlInput: EditText
    private lateinit var btnAddJsonRegistry: Button
    private lateinit var btnAddSingleJs: Button
    /**
     * Rebuilt by renderRegistriesList; each row's tag is the registry URL.
     */
    private lateinit var containerRegistryItems: LinearLayout

    /**
     * Assigned in onCreateView. It holds the registries and installed sources that both list
     * renders read.
     */
    private lateinit var pluginManager: PluginManager
    /**
     * Created on the main looper in onCreate, so posting to it moves work from the fetch thread or
     * from PluginManager callbacks back to the UI thread.
     */
    internal lateinit var handler: Handler

    /**
     * Read by the filter in renderPluginsList; any value other than the three named modes behaves
     * like FILTER_ALL.
     */
    private var currentFilterMode = 0 // 0 = Tất cả, 1 = Đã cài đặt, 2 = Cần cập nhật, 3 = Đã ẩn
    private val FILTER_ALL = 0
    private val FILTER_INSTALLED = 1
    private val FILTER_OUTDATED = 2
    private val FILTER_HIDDEN = 3

    /**
     * Holds the last fetch result and is replaced whole on the main thread. renderPluginsList and
     * executeBatchUpdate read it and also set isInstalled and serverVersion on its items in place.
     */
    private val remotePluginsList = ArrayList<PluginSource>()
    /**
     * An empty string means no search filter is applied.
     */
    private var currentSearchKeyword = ""
    /**
     * Incremented when each fetch starts; a fetch whose captured number no longer equals this
     * value when it finishes is discarded. Example: fetches 1 and 2 start and fetch 1 finishes
     * last; its post sees 1 != 2 and does nothing, so the older result cannot overwrite the newer
     * one.
     */
    private var fetchGeneration = 0

    companion object {
        /**
         * Registry URL used when the shortcut code 6666 is entered in the add-registry form.
         */
        const val DEFAULT_REGISTRY_URL = "https://raw.githubusercontent.com/example-user/movie-sources/refs/heads/main/movies.json"

        @JvmStatic
        @JvmOverloads
        fun show(context: Context, startOnRegistriesTab: Boolean = false) {
            val activity = if (context is FragmentActivity) {
                context
            } else if (context is ContextWrapper && context.baseContext is FragmentActivity) {
                context.baseContext as FragmentActivity
            } else {
                null
            }
            if (activity != null && !activity.isFinishing) {
                val dialog = JsonSourceManagerDialog()
                // onCreateView reads this flag back. When it is false no arguments bundle is
                // attached and the dialog opens on the plugins tab.
                if (startOnRegistriesTab) {
                    val args = Bundle()
                    args.putBoolean("start_registries_tab", true)
                    dialog.arguments = args
                }
                // Uses the fixed tag json_source_manager, unlike the instance
                // show(FragmentManager), which uses TAG.
                dialog.show(activity.supportFragmentManager, "json_source_manager")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A full-screen theme with no action bar, so the dialog covers the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        handler = Handler(Looper.getMainLooper())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_json_source_manager, container, false)

        val context = requireContext()
        // Must be assigned before refreshAllData, because fetchRemotePlugins reads the registries
        // from it.
        pluginManager = PluginManager.instance(context)

        // All views are bound before anything reads them. The three init methods must run before
        // switchTab or refreshAllData, because those touch lateinit fields and would throw
        // UninitializedPropertyAccessException otherwise.
        initHeaderAndTabs(view)
        initTabPluginsViews(view)
        initTabRegistriesViews(view)

        val args = arguments
        // Switches the visible tab at start-up when show() asked for the registries tab.
        if (args != null && args.getBoolean("start_registries_tab", false)) {
            switchTab(false)
        }

        // Updates the DNS label and starts the first registry fetch; plugin rows appear once that
        // fetch posts back.
        refreshAllData()
        return view
    }

    private fun initHeaderAndTabs(view: View) {
        // The ?. skips wiring when the layout has no close button.
        view.findViewById<ImageButton>(R.id.btn_close)?.setOnClickListener { dismiss() }

        txtSourceCount = view.findViewById(R.id.txt_source_count)
        loadingProgress = view.findViewById(R.id.source_loading_progress)
        btnDnsConfig = view.findViewById(R.id.btn_dns_config)
        // Opens the DNS settings; the label text changes only when refreshAllData runs again.
        btnDnsConfig?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            DnsSettingsPresenter.instance(ctx).show()
        }

        tabPlugins = view.findViewById(R.id.tab_plugins)
        tabRegistries = view.findViewById(R.id.tab_registries)
        tabIndicatorLeft = view.findViewById(R.id.tab_indicator_left)
        tabIndicatorRight = view.findViewById(R.id.tab_indicator_right)
        containerTabPlugins = view.findViewById(R.id.container_tab_plugins)
        containerTabRegistries = view.findViewById(R.id.container_tab_registries)

        tabPlugins.setOnClickListener { switchTab(true) }
        tabRegistries.setOnClickListener { switchTab(false) }

        // Each focusable control handles the D-pad itself so focus moves predictably between the
        // tab headers and the two tab bodies. A handler returns true to consume the key and false
        // to let the default focus search run.
        tabPlugins.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down goes to the update button only while the banner is showing, because
                        // focus cannot land inside a container that is GONE.
                        if (bannerBatchUpdate.visibility == View.VISIBLE) {
                            btnBatchUpdateAll.requestFocus()
                        } else {
                            inputSearchPlugin.requestFocus()
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right moves focus and also switches the tab, so the registries container
                        // becomes visible before any of its views need focus.
                        tabRegistries.requestFocus()
                        switchTab(false)
                        true
                    }
                    else -> false
                }
            } else false
        }

        tabRegistries.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down lands on the first control of the registries tab.
                        btnScanLocalFiles.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        tabPlugins.requestFocus()
                        switchTab(true)
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    private fun initTabPluginsViews(view: View) {
        bannerBatchUpdate = view.findViewById(R.id.banner_batch_update)
        txtUpdateBannerMsg = view.findViewById(R.id.txt_update_banner_msg)
        btnBatchUpdateAll = view.findViewById(R.id.btn_batch_update_all)

        inputSearchPlugin = view.findViewById(R.id.input_search_plugin)
        btnRefreshPlugins = view.findViewById(R.id.btn_refresh_plugins)
        chipFilterAll = view.findViewById(R.id.chip_filter_all)
        chipFilterInstalled = view.findViewById(R.id.chip_filter_installed)
        chipFilterOutdated = view.findViewById(R.id.chip_filter_outdated)
        chipFilterHidden = view.findViewById(R.id.chip_filter_hidden)
        containerPluginItems = view.findViewById(R.id.container_plugin_items)
        pluginEmptyLayout = view.findViewById(R.id.plugin_empty_layout)

        // Re-downloads all enabled registries; stored sources are read again during the render
        // that follows.
        btnRefreshPlugins.setOnClickListener {
            fetchRemotePlugins()
        }

        btnBatchUpdateAll.setOnClickListener {
            executeBatchUpdate()
        }

        inputSearchPlugin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Input made only of whitespace trims to empty and so turns the search filter off.
                currentSearchKeyword = s?.toString()?.trim() ?: ""
                renderPluginsList()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Right, down and up move between the search box, the refresh button, the filter chips and
        // the tab header.
        inputSearchPlugin.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnRefreshPlugins.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        chipFilterAll.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        tabPlugins.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnRefreshPlugins.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        inputSearchPlugin.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        chipFilterAll.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        tabPlugins.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        // The chips act as an ordered row: left and right step to the neighbour by index, and at
        // either end the key is not consumed, so default handling applies. Up returns to the
        // search box and down enters the first plugin row.
        val chips = listOf(chipFilterAll, chipFilterInstalled, chipFilterOutdated, chipFilterHidden)
        for (i in chips.indices) {
            val chip = chips[i]
            chip.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            inputSearchPlugin.requestFocus()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            focusFirstPluginItem()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (i > 0) {
                                chips[i - 1].requestFocus()
                                true
                            } else false
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (i < chips.size - 1) {
                                chips[i + 1].requestFocus()
                                true
                            } else false
                        }
                        else -> false
                    }
                } else false
            }
        }

        // Each chip click restyles all four chips and rebuilds the list under the new mode.
        chipFilterAll.setOnClickListener { setFilterMode(FILTER_ALL) }
        chipFilterInstalled.setOnClickListener { setFilterMode(FILTER_INSTALLED) }
        chipFilterOutdated.setOnClickListener { setFilterMode(FILTER_OUTDATED) }
        chipFilterHidden.setOnClickListener { setFilterMode(FILTER_HIDDEN) }
    }

    private fun initTabRegistriesViews(view: View) {
        btnScanLocalFiles = view.findViewById(R.id.btn_scan_local_files)
        btnDeleteAllSources = view.findViewById(R.id.btn_delete_all_sources)

        sourceNameInput = view.findViewById(R.id.source_name_input)
        sourceUrlInput = view.findViewById(R.id.source_url_input)
        btnAddJsonRegistry = view.findViewById(R.id.btn_add_json_registry)
        btnAddSingleJs = view.findViewById(R.id.btn_add_single_js)
        containerRegistryItems = view.findViewById(R.id.container_registry_items)

        btnScanLocalFiles.setOnClickListener { startAutoScanMovies() }
        btnDeleteAllSources.setOnClickListener { confirmDeleteAllSources() }
        btnAddJsonRegistry.setOnClickListener { addJsonRegistryFromInput() }
        btnAddSingleJs.setOnClickListener { addSingleJsPluginFromInput() }

        // Navigation on the registries tab runs top to bottom: tab header, scan and delete-all
        // buttons, name field, URL field, the two add buttons, then the first registry row.
        btnScanLocalFiles.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        tabRegistries.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnDeleteAllSources.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        sourceNameInput.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnDeleteAllSources.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnScanLocalFiles.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        tabRegistries.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        sourceNameInput.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        sourceNameInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        btnScanLocalFiles.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        sourceUrlInput.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        sourceUrlInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        sourceNameInput.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        btnAddJsonRegistry.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnAddJsonRegistry.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        sourceUrlInput.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnAddSingleJs.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusFirstRegistryItem()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnAddSingleJs.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        sourceUrlInput.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnAddJsonRegistry.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusFirstRegistryItem()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    /**
     * Focuses the first visible control of the top row: the action button, then the toggle, then
     * delete. An uninstalled plugin shows only its action button, and an up-to-date one has no
     * visible action button. With an empty list nothing is requested, and the chip's handler still
     * consumes the key.
     */
    private fun focusFirstPluginItem() {
        if (containerPluginItems.childCount > 0) {
            val firstItem = containerPluginItems.getChildAt(0)
            val btn = firstItem.findViewById<View>(R.id.btn_plugin_action)
            val switch = firstItem.findViewById<View>(R.id.switch_plugin_toggle)
            val delBtn = firstItem.findViewById<View>(R.id.btn_plugin_delete)

            if (btn != null && btn.visibility == View.VISIBLE) {
                btn.requestFocus()
            } else if (switch != null && switch.visibility == View.VISIBLE) {
                switch.requestFocus()
            } else if (delBtn != null && delBtn.visibility == View.VISIBLE) {
                delBtn.requestFocus()
            }
        }
    }

    /**
     * Same approach for the registry list: the toggle first, then delete, skipping hidden views.
     * Nothing happens when there are no registries.
     */
    private fun focusFirstRegistryItem() {
        if (containerRegistryItems.childCount > 0) {
            val firstItem = containerRegistryItems.getChildAt(0)
            val switch = firstItem.findViewById<View>(R.id.switch_registry_toggle)
            val delBtn = firstItem.findViewById<View>(R.id.btn_registry_delete)

            if (switch != null && switch.visibility == View.VISIBLE) {
                switch.requestFocus()
            } else if (delBtn != null && delBtn.visibility == View.VISIBLE) {
                delBtn.requestFocus()
            }
        }
    }

    /**
     * Only the registries branch re-renders its list; the plugin list is kept current by its own
     * render calls, so switching to it only changes visibility.
     */
    private fun switchTab(isPlugins: Boolean) {
        isTabPluginsActive = isPlugins
        if (isPlugins) {
            tabPlugins.setTextColor(Color.parseColor("#FF6D00"))
            tabRegistries.setTextColor(Color.parseColor("#9E9E9E"))
            tabIndicatorLeft.setBackgroundColor(Color.parseColor("#FF6D00"))
            tabIndicatorRight.setBackgroundColor(Color.TRANSPARENT)
            containerTabPlugins.visibility = View.VISIBLE
            containerTabRegistries.visibility = View.GONE
        } else {
            tabPlugins.setTextColor(Color.parseColor("#9E9E9E"))
            tabRegistries.setTextColor(Color.parseColor("#FF6D00"))
            tabIndicatorLeft.setBackgroundColor(Color.TRANSPARENT)
            tabIndicatorRight.setBackgroundColor(Color.parseColor("#FF6D00"))
            containerTabPlugins.visibility = View.GONE
            containerTabRegistries.visibility = View.VISIBLE
            renderRegistriesList()
        }
    }

    /**
     * The chosen chip gets the active background and white text and the others revert, so exactly
     * one chip looks selected in each of the four modes.
     */
    private fun setFilterMode(mode: Int) {
        currentFilterMode = mode
        chipFilterAll.setBackgroundResource(if (mode == FILTER_ALL) R.drawable.bg_chip_tv_active else R.drawable.bg_chip_tv_inactive)
        chipFilterAll.setTextColor(if (mode == FILTER_ALL) Color.WHITE else Color.parseColor("#E5E7EB"))

        chipFilterInstalled.setBackgroundResource(if (mode == FILTER_INSTALLED) R.drawable.bg_chip_tv_active else R.drawable.bg_chip_tv_inactive)
        chipFilterInstalled.setTextColor(if (mode == FILTER_INSTALLED) Color.WHITE else Color.parseColor("#E5E7EB"))

        chipFilterOutdated.setBackgroundResource(if (mode == FILTER_OUTDATED) R.drawable.bg_chip_tv_active else R.drawable.bg_chip_tv_inactive)
        chipFilterOutdated.setTextColor(if (mode == FILTER_OUTDATED) Color.WHITE else Color.parseColor("#E5E7EB"))

        chipFilterHidden.setBackgroundResource(if (mode == FILTER_HIDDEN) R.drawable.bg_chip_tv_active else R.drawable.bg_chip_tv_inactive)
        chipFilterHidden.setTextColor(if (mode == FILTER_HIDDEN) Color.WHITE else Color.parseColor("#E5E7EB"))

        renderPluginsList()
    }

    /**
     * Returns quietly when detached. Otherwise it sets the DNS label, re-renders the registry rows
     * from stored data, and rebuilds the plugin list once the network fetch finishes.
     */
    private fun refreshAllData() {
        val ctx = context ?: return
        val shortDns = DnsSettingsPresenter.getShortDnsName(ctx)
        btnDnsConfig?.text = "🌐 DNS: $shortDns"
        renderRegistriesList()
        fetchRemotePlugins()
    }

    /**
     * Downloads registries one after another on a single new thread, so the total wait grows with
     * the number of enabled registries; httpGet's timeouts bound each download.
     */
    private fun fetchRemotePlugins() {
        loadingProgress.visibility = View.VISIBLE
        txtSourceCount.text = "Đang đồng bộ kho nguồn..."
        val generation = ++fetchGeneration

        Thread {
            // Disabled registries are skipped, so their plugins drop out of the list after this
            // fetch even though the registry entries remain.
            val registries = pluginManager.getRegistries().filter { it.isEnabled }
            val combinedList = ArrayList<PluginSource>()

            for (registry in registries) {
                try {
                    val jsonContent = httpGet(registry.url)
                    // A null or empty body (a status other than 200, or a network error) leaves
                    // that registry's stored count unchanged and adds nothing.
                    if (!jsonContent.isNullOrEmpty()) {
                        val parsed = parseRegistryJson(jsonContent, registry.name)
                        // Stores how many plugins this registry listed; renderRegistriesList shows
                        // the count, and a count of zero shows the waiting text.
                        pluginManager.updateRegistryCount(registry.url, parsed.size)
                        combinedList.addAll(parsed)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Lỗi fetch registry: ${registry.url}", e)
                }
            }

            handler.post {
                // The dialog may have closed during the download, and its views can no longer be
                // used, so the result is dropped.
                if (!isAdded || view == null) return@post
                if (generation != fetchGeneration) return@post
                loadingProgress.visibility = View.GONE
                // Replaced whole: a registry that failed this time contributes no entries, even if
                // it did on an earlier fetch.
                remotePluginsList.clear()
                remotePluginsList.addAll(combinedList)
                renderPluginsList()
            }
        }.start()
    }

    /**
     * Walks up the ViewParent chain starting above child. It returns false for child itself, which
     * is why callers also compare identity.
     */
    private fun isDescendant(child: View, parent: View): Boolean {
        var current = child.parent
        while (current != null) {
            if (current == parent) return true
            current = current.parent
        }
        return false
    }

    /**
     * Rebuilds every plugin row. preferredKey picks a row by tag after the rebuild, and
     * preferredIndex replaces the remembered row index for cases where the clicked row moves or
     * disappears. Without either, focus returns to the row and the control that held it before.
     */
    internal fun renderPluginsList(preferredKey: String? = null, preferredIndex: Int? = null) {
        if (!isAdded || view == null) return
        val ctx = context ?: return

        // The focused view is read before removeAllViews; after that it is no longer in the
        // hierarchy and its row position would be lost.
        val activeFocus = dialog?.window?.currentFocus ?: view?.findFocus()

        var restoreInlineFocusId = -1
        var restoreInlineIndex = -1

        if (activeFocus != null) {
            for (i in 0 until containerPluginItems.childCount) {
                val row = containerPluginItems.getChildAt(i)
                if (activeFocus === row || isDescendant(activeFocus, row)) {
                    // Stores the id of the focused control, such as the toggle, so the same
                    // control can be focused in the rebuilt row. A view without an id reports
                    // View.NO_ID, which is -1 and counts as nothing remembered.
                    restoreInlineFocusId = activeFocus.id
                    restoreInlineIndex = i
                    break
                }
            }
        }

        if (preferredIndex != null) {
            restoreInlineIndex = preferredIndex
        }

        containerPluginItems.removeAllViews()

        // Stored sources are read fresh on every render, so installs, toggles and deletes made
        // through pluginManager appear here.
        val localSources = pluginManager.getSources()
        val combinedList = ArrayList<PluginSource>()

        // Key of a plugin: scriptUrl, else url, else name
        val seen = LinkedHashSet<String>()

        for (remote in remotePluginsList) {
            seen.add(if (remote.scriptUrl.isEmpty()) remote.url ?: remote.name else remote.scriptUrl)

            // A stored source matches when both ids are non-blank and equal, or the scriptUrls are
            // equal, or the urls are equal; the first match in stored order wins. Blank ids never
            // match each other, so two plugins without ids pair only by address.
            val local = localSources.find { l ->
                (!l.id.isNullOrBlank() && !remote.id.isNullOrBlank() && l.id == remote.id) ||
                        l.scriptUrl == remote.scriptUrl ||
                        l.url == remote.url
            }
            if (local != null) {
                // The local key is marked as seen too, because it can differ from the remote key
                // when the match was made by id. Without this, the same source would appear a
                // second time as a custom row below.
                seen.add(if (local.scriptUrl.isEmpty()) local.url ?: local.name else local.scriptUrl)
                // The merged row takes display metadata and addresses from the registry, and the
                // installed version, enabled flag, JS type and stored script from the local copy.
                // serverVersion falls back to the remote's own serverVersion when its version is
                // empty.
                combinedList.add(PluginSource(
                    id = remote.id,
                    name = if (remote.name.isNullOrEmpty()) local.name else remote.name,
                    version = local.getEffectiveVersion(),
                    scriptUrl = remote.scriptUrl,
                    iconUrl = remote.iconUrl ?: local.iconUrl,
                    enabled = local.enabled,
                    serverVersion = if (remote.version.isNullOrEmpty()) remote.serverVersion else remote.version,
                    author = remote.author ?: local.author,
                    description = remote.description ?: local.description,
                    registryUrl = remote.registryUrl,
                    isInstalled = true,
                    url = remote.url,
                    isJsPlugin = local.isJsPlugin,
                    localJsContent = local.localJsContent
                ))
            } else {
                // Changes the object inside remotePluginsList itself, setting its server version
                // to the listed version so the version text and comparisons use that value.
                remote.isInstalled = false
                remote.serverVersion = remote.version
                combinedList.add(remote)
            }
        }

        for (local in localSources) {
            // Local sources not present in any registry are shown as custom
            if (seen.contains(if (local.scriptUrl.isEmpty()) local.url ?: local.name else local.scriptUrl)) continue
            // Each stored source with no registry entry is marked installed and custom on the
            // object returned by getSources, then listed.
            local.isInstalled = true
            local.isCustom = true
            combinedList.add(local)
        }

        // Example: installed 1.2.0 against server 1.3.0 makes compareVersions positive, so that
        // plugin counts toward the banner; uninstalled rows never count. The banner uses the
        // unfiltered list, so the search text and chip do not change it.
        val updatableList = combinedList.filter { it.isInstalled && PluginManager.compareVersions(it.getEffectiveServerVersion(), it.getEffectiveVersion()) > 0 }
        if (updatableList.isNotEmpty()) {
            bannerBatchUpdate.visibility = View.VISIBLE
            txtUpdateBannerMsg.text = "🚀 Có ${updatableList.size} plugin có bản cập nhật mới!"
            btnBatchUpdateAll.text = "⚡ Cập nhật tất cả (${updatableList.size})"
        } else {
            bannerBatchUpdate.visibility = View.GONE
        }

        // The search matches name, author or script address, ignoring case. The filters keep
        // installed plugins, installed plugins with a newer server version, or installed plugins
        // that are disabled (the hidden mode).
        val filteredList = combinedList.filter { p ->
            val matchesSearch = currentSearchKeyword.isEmpty() ||
                    p.name.orEmpty().contains(currentSearchKeyword, ignoreCase = true) ||
                    p.author?.contains(currentSearchKeyword, ignoreCase = true) == true ||
                    p.scriptUrl?.contains(currentSearchKeyword, ignoreCase = true) == true

            val matchesFilter = when (currentFilterMode) {
                FILTER_INSTALLED -> p.isInstalled
                FILTER_OUTDATED -> p.isInstalled && PluginManager.compareVersions(p.getEffectiveServerVersion(), p.getEffectiveVersion()) > 0
                FILTER_HIDDEN -> p.isInstalled && !p.enabled
                else -> true
            }
            matchesSearch && matchesFilter
        }

        // These counts cover the whole merged list, not only the rows left after filtering.
        val totalInstalled = combinedList.count { it.isInstalled }
        val enabledCount = combinedList.count { it.isInstalled && it.enabled }
        txtSourceCount.text = "Đã cài: $totalInstalled • Đang bật: $enabledCount"

        // Returning here skips focus restoration.
        if (filteredList.isEmpty()) {
            pluginEmptyLayout.visibility = View.VISIBLE
            return
        } else {
            pluginEmptyLayout.visibility = View.GONE
        }

        val inflater = LayoutInflater.from(ctx)

        for (p in filteredList) {
            val row = inflater.inflate(R.layout.item_plugin_source_card, containerPluginItems, false)
            // The tag is the id when present, otherwise the same key used for de-duplication;
            // preferredKey is later compared against it.
            row.tag = if (p.id.isNullOrEmpty()) (if (p.scriptUrl.isEmpty()) p.url ?: p.name else p.scriptUrl) else p.id

            val imgAvatar = row.findViewById<TextView>(R.id.img_plugin_avatar)
            val imgLogo = row.findViewById<ImageView>(R.id.img_plugin_logo)
            val txtName = row.findViewById<TextView>(R.id.txt_plugin_name)
            val txtBadge = row.findViewById<TextView>(R.id.txt_plugin_badge)
            val txtVersion = row.findViewById<TextView>(R.id.txt_plugin_version)
            val txtInfo = row.findViewById<TextView>(R.id.txt_plugin_info)
            val btnAction = row.findViewById<Button>(R.id.btn_plugin_action)
            val switchToggle = row.findViewById<Switch>(R.id.switch_plugin_toggle)
            val btnDelete = row.findViewById<ImageButton>(R.id.btn_plugin_delete)

            // Fallback avatar letter, with P used when the name is empty.
            imgAvatar.text = if (p.name.isNotEmpty()) p.name.first().uppercaseChar().toString() else "P"

            if (!p.iconUrl.isNullOrEmpty()) {
                imgLogo.visibility = View.VISIBLE
                imgAvatar.visibility = View.GONE
                // Glide ties the request to this fragment's lifecycle; the orange background shows
                // while the image loads and when loading fails.
                Glide.with(this)
                    .load(p.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_btn_orange_rounded)
                    .error(R.drawable.bg_btn_orange_rounded)
                    .into(imgLogo)
            } else {
                imgLogo.visibility = View.GONE
                imgAvatar.visibility = View.VISIBLE
            }

            // The name falls back to the script file name without its extension.
            txtName.text = if (p.name.isNullOrEmpty()) extractFileName(p.scriptUrl) else p.name
            txtBadge.text = if (p.isJsPlugin) "JS" else "JSON"
            txtBadge.setTextColor(Color.parseColor(if (p.isJsPlugin) "#00E5FF" else "#FF6D00"))

            // Three row states follow. A plugin not installed shows only the install button. An
            // installed one with a newer server version shows the update button, toggle and
            // delete. An installed, current one shows only toggle and delete.
            val updateAvailable = p.isInstalled && PluginManager.compareVersions(p.getEffectiveServerVersion(), p.getEffectiveVersion()) > 0

            if (!p.isInstalled) {
                txtVersion.text = "Phiên bản Server: v${p.getEffectiveServerVersion()}"
                txtVersion.setTextColor(Color.parseColor("#9E9E9E"))
                btnAction.visibility = View.VISIBLE
                btnAction.text = "+ Cài đặt"
                btnAction.setBackgroundResource(R.drawable.bg_btn_orange_rounded)
                switchToggle.visibility = View.GONE
                btnDelete.visibility = View.GONE

                // Key and index are captured at click time, before the asynchronous install, so
                // the rebuilt list can focus the same plugin by key or, failing that, the same
                // position.
                btnAction.setOnClickListener {
                    loadingProgress.visibility = View.VISIBLE
                    val id = if (p.id.isNullOrEmpty()) (if (p.scriptUrl.isEmpty()) p.url ?: p.name else p.scriptUrl) else p.id
                    val currentIndex = containerPluginItems.indexOfChild(row)
                    // The result is posted to handler so the UI work runs on the main thread
                    // whatever thread the callback arrives on. On failure the list is not rebuilt.
                    pluginManager.installOrUpdatePlugin(p) { success ->
                        handler.post {
                            loadingProgress.visibility = View.GONE
                            if (success) {
                                renderPluginsList(id, currentIndex)
                                showToast("Cài đặt thành công: ${p.name}")
                            } else {
                                showToast("Lỗi cài đặt: ${p.name}")
                            }
                        }
                    }
                }
            } else if (updateAvailable) {
                txtVersion.text = "Máy: v${p.getEffectiveVersion()} ➔ Server: v${p.getEffectiveServerVersion()} (Cập nhật)"
                txtVersion.setTextColor(Color.parseColor("#FFB300"))
                btnAction.visibility = View.VISIBLE
                btnAction.text = "▲ Cập nhật"
                btnAction.setBackgroundResource(R.drawable.bg_btn_green_rounded)
                switchToggle.visibility = View.VISIBLE
                btnDelete.visibility = View.VISIBLE

                // Update uses the same installOrUpdatePlugin call and the same focus handling as
                // install.
                btnAction.setOnClickListener {
                    loadingProgress.visibility = View.VISIBLE
                    val id = if (p.id.isNullOrEmpty()) (if (p.scriptUrl.isEmpty()) p.url ?: p.name else p.scriptUrl) else p.id
                    val currentIndex = containerPluginItems.indexOfChild(row)
                    pluginManager.installOrUpdatePlugin(p) { success ->
                        handler.post {
                            loadingProgress.visibility = View.GONE
                            if (success) {
                                renderPluginsList(id, currentIndex)
                                showToast("Cập nhật thành công: ${p.name}")
                            } else {
                                showToast("Lỗi cập nhật: ${p.name}")
                            }
                        }
                    }
                }
            } else {
                txtVersion.text = "Phiên bản: v${p.getEffectiveVersion()} (✓ Mới nhất)"
                txtVersion.setTextColor(Color.parseColor("#00E676"))
                btnAction.visibility = View.GONE
                switchToggle.visibility = View.VISIBLE
                btnDelete.visibility = View.VISIBLE
            }

            // Info line rules: description and author are joined by a bullet when both exist, and
            // the description stands alone when there is no author. Otherwise it is the author
            // label, or else the registry name, followed by the file name, or the file name alone.
            // Example: no description, an author and a script ending x.js give the author label, a
            // bullet and x.
            var infoText = p.description ?: ""
            var authorText = if (!p.author.isNullOrEmpty()) "Tác giả: ${p.author}" else ""
            val fileNameStr = extractFileName(p.scriptUrl)

            if (infoText.isNotEmpty() && authorText.isNotEmpty()) {
                infoText = "$infoText • $authorText"
            } else if (infoText.isEmpty()) {
                infoText = if (authorText.isNotEmpty()) {
                    "$authorText • $fileNameStr"
                } else if (!p.registryUrl.isNullOrEmpty()) {
                    "${p.registryUrl} • $fileNameStr"
                } else {
                    fileNameStr
                }
            }
            txtInfo.text = infoText

            // isChecked is set before the listener is attached, so filling in the row does not
            // fire a toggle.
            switchToggle.isChecked = p.enabled
            switchToggle.setOnCheckedChangeListener { _, isChecked ->
                val key = p.url ?: p.scriptUrl
                pluginManager.toggleSource(key)
                showToast("${if (isChecked) "Đã bật" else "Đã ẩn"}: ${p.name}")
                val activeCount = pluginManager.getSources().count { it.enabled }
                txtSourceCount.text = "Đã cài: $totalInstalled • Đang bật: $activeCount"
            }

            btnDelete.setOnClickListener {
                // The deleted row's index is passed on so focus lands on the row that takes its
                // place. Example: deleting the third row (index 2) of three leaves two rows, and
                // coerceIn(0, 1) focuses index 1.
                val currentIndex = containerPluginItems.indexOfChild(row)
                pluginManager.removeSource(p.url ?: p.scriptUrl)
                showToast("Đã xoá: ${p.name}")
                renderPluginsList(null, currentIndex)
            }

            // childCount is still 0 only while the first row is built, so only that row's controls
            // get the handler that sends Up to the chips.
            if (containerPluginItems.childCount == 0) {
                val keyListener = View.OnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        chipFilterAll.requestFocus()
                        true
                    } else false
                }
                btnAction.setOnKeyListener(keyListener)
                switchToggle.setOnKeyListener(keyListener)
                btnDelete.setOnKeyListener(keyListener)
            }

            containerPluginItems.addView(row)
        }

        // The focus target is the row whose tag equals preferredKey, else the row at the
        // remembered or preferred index clamped to the current count. If neither applies, focus is
        // left alone.
        if (containerPluginItems.childCount > 0) {
            var itemToFocus: View? = null

            if (!preferredKey.isNullOrEmpty()) {
                for (i in 0 until containerPluginItems.childCount) {
                    val child = containerPluginItems.getChildAt(i)
                    if (child.tag == preferredKey) {
                        itemToFocus = child
                        break
                    }
                }
            }

            if (itemToFocus == null && restoreInlineIndex >= 0) {
                val safeIndex = restoreInlineIndex.coerceIn(0, containerPluginItems.childCount - 1)
                itemToFocus = containerPluginItems.getChildAt(safeIndex)
            }

            if (itemToFocus != null) {
                // Posted so the request runs after the new rows are attached and laid out; the
                // fragment is checked again because it could close in between.
                itemToFocus.post {
                    if (!isAdded || view == null) return@post
                    var targetView: View? = null
                    // Prefers the same control that had focus, if this row still shows it and it
                    // can take focus. Otherwise it tries the toggle, the action button, delete,
                    // and finally the row itself.
                    if (restoreInlineFocusId != -1) {
                        targetView = itemToFocus.findViewById<View>(restoreInlineFocusId)
                        if (targetView != null && (targetView.visibility != View.VISIBLE || !targetView.isFocusable)) {
                            targetView = null
                        }
                    }

                    if (targetView == null) {
                        targetView = itemToFocus.findViewById<View>(R.id.switch_plugin_toggle)
                        if (targetView == null || targetView.visibility != View.VISIBLE || !targetView.isFocusable) {
                            targetView = itemToFocus.findViewById<View>(R.id.btn_plugin_action)
                            if (targetView == null || targetView.visibility != View.VISIBLE || !targetView.isFocusable) {
                                targetView = itemToFocus.findViewById<View>(R.id.btn_plugin_delete)
                                if (targetView == null || targetView.visibility != View.VISIBLE || !targetView.isFocusable) {
                                    targetView = itemToFocus
                                }
                            }
                        }
                    }
                    targetView?.requestFocus()
                }
            }
        }
    }

    /**
     * Builds the update list only from registry entries that match a stored source and whose
     * listed version is newer than the installed one. Custom sources with no registry entry are
     * not included.
     */
    private fun executeBatchUpdate() {
        val local = pluginManager.getSources()
        val pendingUpdates = ArrayList<PluginSource>()
        for (r in remotePluginsList) {
            val l = local.find {
                (!it.id.isNullOrBlank() && !r.id.isNullOrBlank() && it.id == r.id) ||
                        it.scriptUrl == r.scriptUrl ||
                        it.url == r.url
            }
            // Compares the registry's listed version with the installed effective version, then
            // sets serverVersion to that listed version before queuing the entry.
            if (l != null && PluginManager.compareVersions(r.version, l.getEffectiveVersion()) > 0) {
                r.serverVersion = r.version
                pendingUpdates.add(r)
            }
        }

        // When nothing is pending, the spinner and the button state are left untouched.
        if (pendingUpdates.isEmpty()) {
            showToast("Tất cả plugin đã ở phiên bản mới nhất!")
            return
        }

        loadingProgress.visibility = View.VISIBLE
        btnBatchUpdateAll.isEnabled = false
        showToast("Đang cập nhật ${pendingUpdates.size} plugin...")

        // Both callbacks post to the main thread and drop the result if the dialog is gone.
        // onComplete re-renders so the rows and banner show the new versions.
        pluginManager.batchUpdatePlugins(pendingUpdates, object : PluginManager.BatchUpdateCallback {
            override fun onProgress(current: Int, total: Int, pluginName: String) {
                handler.post {
                    if (!isAdded || view == null) return@post
                    txtUpdateBannerMsg.text = "Đang cập nhật ($current/$total): $pluginName"
                }
            }
            override fun onComplete(successCount: Int, failCount: Int) {
                handler.post {
                    if (!isAdded || view == null) return@post
                    loadingProgress.visibility = View.GONE
                    btnBatchUpdateAll.isEnabled = true
                    renderPluginsList()
                    // The total shown is the number queued, and successCount and failCount are
                    // reported against it.
                    showToast("Đã cập nhật xong $successCount/${pendingUpdates.size} plugin!" + if (failCount > 0) " ($failCount lỗi)" else "")
                }
            }
        })
    }

    /**
     * Uses the same rebuild-and-restore-focus approach as renderPluginsList, with rows keyed by
     * registry URL.
     */
    private fun renderRegistriesList(preferredUrl: String? = null, preferredIndex: Int? = null) {
        if (!isAdded || view == null) return
        val ctx = context ?: return

        val activeFocus = dialog?.window?.currentFocus ?: view?.findFocus()

        var restoreInlineFocusId = -1
        var restoreInlineIndex = -1

        if (activeFocus != null) {
            for (i in 0 until containerRegistryItems.childCount) {
                val row = containerRegistryItems.getChildAt(i)
                if (activeFocus === row || isDescendant(activeFocus, row)) {
                    restoreInlineFocusId = activeFocus.id
                    restoreInlineIndex = i
                    break
                }
            }
        }

        if (preferredIndex != null) {
            restoreInlineIndex = preferredIndex
        }

        containerRegistryItems.removeAllViews()
        val registries = pluginManager.getRegistries()

        val inflater = LayoutInflater.from(ctx)
        // An empty registry list leaves the container cleared and skips focus handling.
        if (registries.isEmpty()) return

        for (r in registries) {
            val row = inflater.inflate(R.layout.item_json_registry_card, containerRegistryItems, false)
            row.tag = r.url

            val txtName = row.findViewById<TextView>(R.id.txt_registry_name)
            val txtUrl = row.findViewById<TextView>(R.id.txt_registry_url)
            val txtInfo = row.findViewById<TextView>(R.id.txt_registry_info)
            val switchToggle = row.findViewById<Switch>(R.id.switch_registry_toggle)
            val btnDelete = row.findViewById<ImageButton>(R.id.btn_registry_delete)

            txtName.text = r.name
            txtUrl.text = r.url
            // Shows the count stored by the last fetch. Zero covers registries never fetched,
            // registries whose fetch failed, and registries that listed nothing.
            txtInfo.text = "🟢 ${if (r.pluginCount > 0) "${r.pluginCount} Plugin JS" else "Đang chờ đồng bộ"}"
            switchToggle.isChecked = r.isEnabled

            // Toggling changes which registries are downloaded, so a full refetch follows.
            switchToggle.setOnCheckedChangeListener { _, isChecked ->
                pluginManager.toggleRegistry(r.url)
                showToast("${if (isChecked) "Đã bật" else "Đã tắt"}: ${r.name}")
                fetchRemotePlugins()
            }

            // The list is rebuilt before the refetch so the deleted row disappears at once; focus
            // goes to the row at the same index, clamped to the new count.
            btnDelete.setOnClickListener {
                val currentIndex = containerRegistryItems.indexOfChild(row)
                pluginManager.removeRegistry(r.url)
                renderRegistriesList(null, currentIndex)
                fetchRemotePlugins()
                showToast("Đã xoá nguồn JSON: ${r.name}")
            }

            // Only the first row's controls send Up back to the add-registry button.
            if (containerRegistryItems.childCount == 0) {
                val keyListener = View.OnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        btnAddJsonRegistry.requestFocus()
                        true
                    } else false
                }
                switchToggle.setOnKeyListener(keyListener)
                btnDelete.setOnKeyListener(keyListener)
            }

            containerRegistryItems.addView(row)
        }

        if (containerRegistryItems.childCount > 0) {
            var itemToFocus: View? = null

            if (!preferredUrl.isNullOrEmpty()) {
                for (i in 0 until containerRegistryItems.childCount) {
                    val child = containerRegistryItems.getChildAt(i)
                    if (child.tag == preferredUrl) {
                        itemToFocus = child
                        break
                    }
                }
            }

            if (itemToFocus == null && restoreInlineIndex >= 0) {
                val safeIndex = restoreInlineIndex.coerceIn(0, containerRegistryItems.childCount - 1)
                itemToFocus = containerRegistryItems.getChildAt(safeIndex)
            }

            if (itemToFocus != null) {
                itemToFocus.post {
                    if (!isAdded || view == null) return@post
                    var targetView: View? = null
                    if (restoreInlineFocusId != -1) {
                        targetView = itemToFocus.findViewById<View>(restoreInlineFocusId)
                        if (targetView != null && (targetView.visibility != View.VISIBLE || !targetView.isFocusable)) {
                            targetView = null
                        }
                    }
                    if (targetView == null) {
                        targetView = itemToFocus.findViewById<View>(R.id.switch_registry_toggle)
                        if (targetView == null || targetView.visibility != View.VISIBLE || !targetView.isFocusable) {
                            targetView = itemToFocus.findViewById<View>(R.id.btn_registry_delete)
                            if (targetView == null || targetView.visibility != View.VISIBLE || !targetView.isFocusable) {
                                targetView = itemToFocus
                            }
                        }
                    }
                    targetView?.requestFocus()
                }
            }
        }
    }

    /**
     * Reads the two form fields, expands shortcut codes, normalises the URL and adds or updates
     * the registry. It then clears the form, re-renders with focus on that registry's row, and
     * refetches.
     */
    private fun addJsonRegistryFromInput() {
        var url = sourceUrlInput.text.toString().trim()
        var name = sourceNameInput.text.toString().trim()

        // Shortcut codes 6666 / xxxx may also be typed into the name field
        if (url.isEmpty()) {
            // When the URL field is empty, a shortcut code typed into the name field is moved to
            // the URL and the name is cleared.
            if (url == "6666" || name == "6666" || name.equals("xxxx", ignoreCase = true)) {
                url = name
                name = ""
            }
        }

        // The code is kept as typed before expansion so the default name below can depend on it.
        val shortcut = url
        if (url == "6666") url = DEFAULT_REGISTRY_URL
        else if (url.equals("xxxx", ignoreCase = true)) url = "https://raw.githubusercontent.com/example-user/movie-sources/refs/heads/main/moviesX.json"

        if (TextUtils.isEmpty(url)) {
            showToast("Vui lòng nhập URL nguồn JSON")
            return
        }

        // Strips quotes from pasted text. A link containing github.com/ and /blob/ is rewritten to
        // the raw-file form, e.g. github.com/u/r/blob/main/a.json becomes
        // raw.githubusercontent.com/u/r/main/a.json.
        url = url.replace("\"", "").replace("'", "").trim()
        if (url.contains("github.com/") && url.contains("/blob/")) {
            url = url.replace("github.com/", "raw.githubusercontent.com/").replace("/blob/", "/")
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        // Default name: moviesX.json for the xxxx code, otherwise the URL's host.
        if (name.isEmpty()) {
            if (shortcut.equals("xxxx", ignoreCase = true)) {
                name = "moviesX.json"
            } else {
                name = extractNameFromUrl(url)
            }
        }

        // addRegistry reports whether the URL was new. Either way the list is re-rendered with
        // that URL's row preferred for focus.
        val newlyAdded = pluginManager.addRegistry(name, url)
        sourceUrlInput.setText("")
        sourceNameInput.setText("")
        renderRegistriesList(url, null)
        fetchRemotePlugins()
        showToast(if (newlyAdded) "Đã thêm nguồn JSON: $name" else "Đã cập nhật nguồn JSON: $name")
    }

    /**
     * Installs a single JS plugin directly from an address, without going through a registry.
     */
    private fun addSingleJsPluginFromInput() {
        var url = sourceUrlInput.text.toString().trim()
        var name = sourceNameInput.text.toString().trim()
        // If the URL field is empty, a name that starts with a scheme or contains .js is used as
        // the URL.
        if (url.isEmpty() && (name.startsWith("http://") || name.startsWith("https://") || name.contains(".js"))) {
            url = name
            name = ""
        }
        if (TextUtils.isEmpty(url)) {
            showToast("Vui lòng nhập URL plugin .js")
            return
        }
        url = url.replace("\"", "").replace("'", "").trim()
        if (url.contains("github.com/") && url.contains("/blob/")) {
            url = url.replace("github.com/", "raw.githubusercontent.com/").replace("/blob/", "/")
        }
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("local://")) {
            url = "https://$url"
        }
        if (name.isEmpty()) name = extractFileName(url)

        // The id is the lowercased file name with only a-z, 0-9 and _ kept. Example:
        // My-Plugin.v2.js gives the file name My-Plugin.v2 and the id mypluginv2.
        val rawScriptId = extractFileName(url).lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "")

        val source = PluginSource(
            id = rawScriptId,
            name = name,
            scriptUrl = url,
            enabled = true,
            isInstalled = true,
            url = url,
            isJsPlugin = true
        )

        loadingProgress.visibility = View.VISIBLE
        // The form is cleared in both outcomes. On success the plugins tab is shown and the new
        // row is focused by its id.
        pluginManager.installOrUpdatePlugin(source) { success ->
            handler.post {
                loadingProgress.visibility = View.GONE
                sourceUrlInput.setText("")
                sourceNameInput.setText("")
                if (success) {
                    showToast("Đã thêm thành công plugin: $name")
                    switchTab(true)
                    renderPluginsList(source.id, null)
                } else {
                    showToast("Lỗi khi tải hoặc cài đặt plugin từ: $url")
                }
            }
        }
    }

    /**
     * Asks for storage permission first; the scan starts only inside the callback passed to
     * ensureStoragePermission. Both result callbacks check that the fragment is still attached
     * before touching views.
     */
    private fun startAutoScanMovies() {
        val ctx = activity ?: return
        M3uFileScanner.ensureStoragePermission(ctx) {
            loadingProgress.visibility = View.VISIBLE
            showToast("Đang quét bộ nhớ tìm file JS / JSON phim...")

            val dirs = M3uFileScanner.getStandardDirs(ctx)
            RxHelper.execute(M3uFileScanner.scanMovieFiles(dirs),
                OnResult<List<File>> { list ->
                    if (isAdded && view != null) {
                        loadingProgress.visibility = View.GONE
                        if (!list.isNullOrEmpty()) {
                            showScanResultsDialog(list)
                        } else {
                            showToast("Không tìm thấy tệp JS/JSON phim nào trên thiết bị!")
                        }
                    }
                },
                { e ->
                    if (isAdded && view != null) {
                        loadingProgress.visibility = View.GONE
                        showToast("Lỗi quét tệp: ${e.message}")
                    }
                }
            )
        }
    }

    /**
     * Builds a checklist of the files found; nothing is imported until confirm is pressed.
     */
    private fun showScanResultsDialog(files: List<File>) {
        val ctx = context ?: return
        val v = LayoutInflater.from(ctx).inflate(R.layout.dialog_scan_plugin_results, null)
        val alertDialog = android.app.AlertDialog.Builder(ctx).setView(v).create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val txtTitle = v.findViewById<TextView>(R.id.txt_scan_title)
        val btnClose = v.findViewById<TextView>(R.id.btn_scan_close)
        val layoutSelectAll = v.findViewById<View>(R.id.layout_select_all)
        val cbSelectAll = v.findViewById<CheckBox>(R.id.cb_select_all)
        val txtSelectedCount = v.findViewById<TextView>(R.id.txt_selected_count)
        val containerItems = v.findViewById<LinearLayout>(R.id.container_scan_items)
        val btnCancel = v.findViewById<Button>(R.id.btn_cancel_scan)
        val btnConfirm = v.findViewById<Button>(R.id.btn_confirm_scan)

        txtTitle.text = "Phát hiện ${files.size} tệp plugin phim"
        // One flag per file, matched by index to files and to cbsList; all start unchecked.
        val checkedStates = BooleanArray(files.size)
        val cbsList = ArrayList<CheckBox>()

        // Recounts the selected files from checkedStates, then updates the label, the button text,
        // the enabled state and alpha, and the select-all box. Select-all is checked only when
        // every file is selected and the list is not empty.
        fun updateCounters() {
            var count = 0
            for (state in checkedStates) if (state) count++
            txtSelectedCount.text = "Đã chọn $count/${files.size}"
            btnConfirm.text = "Nạp tệp đã chọn ($count)"
            cbSelectAll.isChecked = (count == files.size && files.isNotEmpty())
            btnConfirm.isEnabled = count > 0
            btnConfirm.alpha = if (count > 0) 1f else 0.5f
        }

        // Sets every flag and its checkbox to the same state, then refreshes the counters.
        fun toggleAll(state: Boolean) {
            for (i in checkedStates.indices) {
                checkedStates[i] = state
                if (i < cbsList.size) cbsList[i].isChecked = state
            }
            updateCounters()
        }

        // The whole row acts as the select-all control: it flips the box and applies the new state
        // to every file.
        layoutSelectAll.setOnClickListener {
            cbSelectAll.isChecked = !cbSelectAll.isChecked
            toggleAll(cbSelectAll.isChecked)
        }

        val inflater = LayoutInflater.from(ctx)
        for (i in files.indices) {
            val file = files[i]
            val item = inflater.inflate(R.layout.item_scan_plugin_file, containerItems, false)
            val cb = item.findViewById<CheckBox>(R.id.item_checkbox)
            val badge = item.findViewById<TextView>(R.id.item_badge)
            val fileName = item.findViewById<TextView>(R.id.item_file_name)
            val filePath = item.findViewById<TextView>(R.id.item_file_path)

            // The badge depends on a case-insensitive .js suffix; every other file shows as JSON.
            val isJs = file.name.lowercase(Locale.ROOT).endsWith(".js")
            badge.text = if (isJs) "JS" else "JSON"
            badge.setBackgroundColor(Color.parseColor(if (isJs) "#0288D1" else "#E65100"))

            fileName.text = file.name
            val parentName = file.parentFile?.name ?: ""
            val sizeStr = formatFileSize(file.length())
            filePath.text = "${if (parentName.isNotEmpty()) "$parentName • " else ""}$sizeStr"

            cb.isChecked = checkedStates[i]
            cbsList.add(cb)

            // A click on the item flips its flag and its checkbox together, keeping both in step.
            item.setOnClickListener {
                checkedStates[i] = !checkedStates[i]
                cb.isChecked = checkedStates[i]
                updateCounters()
            }
            containerItems.addView(item)
        }

        // The first call leaves confirm disabled, since nothing is selected yet.
        updateCounters()

        btnClose.setOnClickListener { alertDialog.dismiss() }
        btnCancel.setOnClickListener { alertDialog.dismiss() }
        btnConfirm.setOnClickListener {
            var selectedCount = 0
            for (state in checkedStates) if (state) selectedCount++
            if (selectedCount == 0) {
                showToast("Vui lòng tích chọn ít nhất 1 tệp!")
                return@setOnClickListener
            }

            var addedCount = 0
            // Files are handled inside the click handler in list order. A .js file adds at most
            // one source, a .json file adds as many entries as it lists, and other extensions are
            // skipped.
            for (i in files.indices) {
                if (checkedStates[i]) {
                    val file = files[i]
                    if (file.name.lowercase(Locale.ROOT).endsWith(".js")) {
                        if (loadJsFromFile(file)) addedCount++
                    } else if (file.name.lowercase(Locale.ROOT).endsWith(".json")) {
                        addedCount += importJsonFromFile(file)
                    }
                }
            }

            // Only the plugin list is re-rendered; registries are not affected by file imports.
            renderPluginsList()
            showToast("Đã nạp thành công $addedCount nguồn từ tệp đã chọn")
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun loadJsFromFile(file: File): Boolean {
        try {
            val inputStream = file.inputStream()
            // With \A as delimiter the scanner returns the whole stream as one token, so next()
            // reads the entire file.
            val scanner = Scanner(inputStream).useDelimiter("\\A")
            val jsContent = if (scanner.hasNext()) scanner.next() else ""
            inputStream.close()
            if (jsContent.isEmpty()) return false

            var fileName = file.name
            val lastDot = fileName.lastIndexOf('.')
            if (lastDot > 0) fileName = fileName.substring(0, lastDot)

            val source = PluginSource(
                name = fileName,
                scriptUrl = "local://$fileName",
                enabled = true,
                isInstalled = true,
                url = "local://$fileName",
                isJsPlugin = true,
                localJsContent = jsContent
            )
            // Returns addSource's result, which the scan dialog uses to count additions.
            return pluginManager.addSource(source)
        } catch (e: Exception) {
            Log.e(TAG, "loadJsFromFile error", e)
            return false
        }
    }

    private fun importJsonFromFile(file: File): Int {
        try {
            val inputStream = file.inputStream()
            val scanner = Scanner(inputStream).useDelimiter("\\A")
            val jsonContent = if (scanner.hasNext()) scanner.next() else ""
            inputStream.close()
            if (jsonContent.isEmpty()) return 0

            // The file name is passed as registryName, so each parsed entry carries it in
            // registryUrl.
            val parsed = parseRegistryJson(jsonContent, file.name)
            var count = 0
            for (p in parsed) {
                // Parsed entries start as not installed, so they are marked installed before being
                // stored.
                p.isInstalled = true
                if (pluginManager.addSource(p)) count++
            }
            return count
        } catch (e: Exception) {
            Log.e(TAG, "importJsonFromFile error", e)
            return 0
        }
    }

    /**
     * After confirmation only stored sources are removed. Registries remain, so plugins from
     * enabled registries still appear as installable after the re-render.
     */
    private fun confirmDeleteAllSources() {
        val ctx = context ?: return
        android.app.AlertDialog.Builder(ctx)
            .setTitle("Xoá tất cả nguồn phim")
            .setMessage("Bạn có chắc chắn muốn xoá toàn bộ danh sách nguồn phim VOD không?")
            .setPositiveButton("Xoá tất cả") { _, _ ->
                pluginManager.removeAllSources()
                renderPluginsList()
                showToast("Đã xoá toàn bộ nguồn phim")
            }
            .setNegativeButton("Huỷ", null)
            .show()
    }

    /**
     * Expects a root object with a plugins array; only object entries with a non-empty scriptUrl
     * are kept. A missing version defaults to 1.0.0 for both version and serverVersion, a missing
     * name to the script file name, and an empty author or info becomes null. On a parse error the
     * error is logged and the entries gathered so far are returned, so invalid JSON yields an
     * empty list.
     */
    private fun parseRegistryJson(jsonString: String, registryName: String = ""): List<PluginSource> {
        val list = ArrayList<PluginSource>()
        try {
            val root = JSONObject(jsonString)
            val plugins = root.optJSONArray("plugins")
            if (plugins != null) {
                for (i in 0 until plugins.length()) {
                    val obj = plugins.optJSONObject(i) ?: continue
                    val scriptUrl = obj.optString("scriptUrl", "")
                    if (scriptUrl.isNotEmpty()) {
                        val info = obj.optString("info", "")
                        val author = obj.optString("author", "")
                        val id = obj.optString("id", "")

                        list.add(PluginSource(
                            id = id,
                            name = obj.optString("name", extractFileName(scriptUrl)),
                            version = obj.optString("version", "1.0.0"),
                            scriptUrl = scriptUrl,
                            iconUrl = obj.optString("iconUrl", null),
                            enabled = true,
                            serverVersion = obj.optString("version", "1.0.0"),
                            author = author.ifEmpty { null },
                            description = info.ifEmpty { null },
                            registryUrl = registryName.ifEmpty { "movies.json" },
                            isInstalled = false,
                            url = scriptUrl,
                            isJsPlugin = true
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseRegistryJson error", e)
        }
        return list
    }

    /**
     * Sends a GET with a 15 s connect timeout and a 20 s read timeout. It returns the body only
     * for status 200, and null for any other status or any exception. The finally block
     * disconnects the connection whenever one was opened.
     */
    private fun httpGet(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", "SuperOK/1.0")
            if (conn.responseCode == 200) {
                return conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "httpGet error", e)
        } finally {
            conn?.disconnect()
        }
        return null
    }

    private fun extractNameFromUrl(url: String): String {
        return try {
            var cleanUrl = url.replace(Regex("^(https?://)"), "")
            if (cleanUrl.contains("/")) {
                cleanUrl = cleanUrl.substring(0, cleanUrl.indexOf("/"))
            }
            cleanUrl
        } catch (e: Exception) {
            url
        }
    }

    private fun extractFileName(path: String?): String {
        if (path == null) return ""
        var name = path.substringBefore('?')
        val lastSlash = name.lastIndexOf('/')
        val lastBackslash = name.lastIndexOf('\\')
        val index = maxOf(lastSlash, lastBackslash)
        if (index >= 0) name = name.substring(index + 1)
        val dot = name.lastIndexOf('.')
        if (dot > 0) name = name.substring(0, dot)
        return name
    }

    /**
     * Chooses the unit from the base-1024 logarithm, capped at GB. Example: for 1536 the log ratio
     * is about 1.06, so the unit index is 1 and 1536 / 1024 prints as 1.5 KB. Sizes of zero or
     * less give 0 B.
     */
    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return "${"%.1f".format(Locale.US, size / Math.pow(1024.0, digitGroups.toDouble()))} ${units[minOf(digitGroups, units.size - 1)]}"
    }

    /**
     * Does nothing when the fragment is detached, so callbacks can call it without their own
     * checks.
     */
    internal fun showToast(msg: String) {
        if (!isAdded || context == null) return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows this existing instance under TAG; only the companion show can start the dialog on the
     * registries tab.
     */
    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }
}

/**
 * File-private accessors used by the version comparisons above; they return PluginSource's
 * effective version properties.
 */
private fun PluginSource.getEffectiveVersion() = effectiveVersion
private fun PluginSource.getEffectiveServerVersion() = effectiveServerVersion
/**
 * Property-style access to PluginManager's getters for other code in the module.
 */
internal val PluginManager.sources: List<PluginSource> get() = getSources()
internal val PluginManager.activeSource: PluginSource? get() = getActiveSource()
