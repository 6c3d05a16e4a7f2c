/*
 * A bottom sheet that lets the user choose the video quality, subtitle track and playback speed of
 * an EmbedPlayerView. The main layout shows three rows with the current labels. Tapping a row
 * hides that layout and shows one shared sub-list. A show method fills the sub-list by installing
 * a new OptionItemAdapter, and its click callback applies the choice to the player, stores the new
 * label and dismisses the sheet. The player view must be set through newInstance before the sheet
 * is shown.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.TrackSelectorUtil
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobileShortsOptionsBottomSheetDialog : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(playerView: EmbedPlayerView?): MobileShortsOptionsBottomSheetDialog {
            val f = MobileShortsOptionsBottomSheetDialog()
            // The view is kept in a plain field, not in the arguments Bundle. A fragment recreated
            // by the system gets the no-argument constructor, so this stays null: onCreate closes
            // such a dialog.
            f.targetPlayerView = playerView
            return f
        }
    }

    /**
     * Every player call goes through ?., so while this is null, a selection only changes the
     * labels and the player is left alone.
     */
    var targetPlayerView: EmbedPlayerView? = null

    /**
     * These are assigned in initViews and are not private, so reading them before onCreateView
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var txtQuality: TextView
    lateinit var txtSubtitle: TextView
    lateinit var txtSpeed: TextView
    private lateinit var layoutMain: View
    private lateinit var layoutSubList: View
    private lateinit var txtSubTitle: TextView
    private lateinit var btnSubBack: ImageButton
    private lateinit var recyclerSubItems: RecyclerView

    /**
     * These are plain fields that hold the labels shown in the main rows. They are also compared
     * by exact string equality to pick which sub-list row is highlighted.
     */
    var currentQuality = "Tự động"
    var currentSubtitle = "Tắt"
    var currentSpeed = "Chuẩn (1.0x)"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state-loss variant of dismiss does not throw when the host's state has already been
        // saved.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_mobile_shorts_options, container, false)
        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                // A fully transparent background leaves only what the inflated layout draws
                // itself.
                window.setBackgroundDrawable(ColorDrawable(0x00000000))
                window.setDimAmount(0.4f) // Dim the content behind the sheet
            }
            
            // Make the bottom sheet container transparent too
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(0x00000000)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Open fully expanded, skipping the collapsed state
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isHideable = true
                
                // Add bottom padding for the navigation bar so the content doesn't overlap it
                ViewCompat.setOnApplyWindowInsetsListener(bottomSheet) { v, insets ->
                    val navHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    // The bottom padding is replaced on every insets dispatch, so it follows
                    // changes in the navigation bar height. The insets are returned unconsumed, so
                    // they still reach child views.
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navHeight)
                    insets
                }
            }
        }
    }

    private fun initViews(view: View) {
        layoutMain = view.findViewById(R.id.layout_options_main)
        layoutSubList = view.findViewById(R.id.layout_options_sub_list)
        txtSubTitle = view.findViewById(R.id.txt_options_sub_title)
        btnSubBack = view.findViewById(R.id.btn_options_sub_back)
        recyclerSubItems = view.findViewById(R.id.recycler_options_items)
        // The layout manager is set once here; each show method only swaps the adapter.
        recyclerSubItems.layoutManager = LinearLayoutManager(context)

        txtQuality = view.findViewById(R.id.txt_selected_quality)
        txtSubtitle = view.findViewById(R.id.txt_selected_subtitle)
        txtSpeed = view.findViewById(R.id.txt_selected_speed)

        // The labels are filled from the stored fields, so a view recreated on this same instance
        // still shows the last selections.
        txtQuality.text = currentQuality
        txtSubtitle.text = currentSubtitle
        txtSpeed.text = currentSpeed

        val btnQuality = view.findViewById<View>(R.id.btn_option_quality)
        val btnSubtitles = view.findViewById<View>(R.id.btn_option_subtitles)
        val btnSpeed = view.findViewById<View>(R.id.btn_option_speed)

        btnQuality.setOnClickListener {
            showQualitySelection()
        }

        btnSubtitles.setOnClickListener {
            showSubtitleSelection()
        }

        btnSpeed.setOnClickListener {
            showSpeedSelection()
        }

        btnSubBack.setOnClickListener {
            // Going back only toggles visibility. The old adapter stays until the next show method
            // replaces it.
            layoutSubList.visibility = View.GONE
            layoutMain.visibility = View.VISIBLE
        }
    }

    private fun showQualitySelection() {
        txtSubTitle.text = "Chất lượng hình ảnh"
        layoutMain.visibility = View.GONE
        layoutSubList.visibility = View.VISIBLE

        val videoFormats = targetPlayerView?.getVideoFormats()
        val choices = mutableListOf<Pair<String, FormatItem>>()
        // These presets are always the first five entries, in this order, and the player's own
        // tracks are appended after them.
        choices.add(Pair("Tự động (Cao nhất)", FormatItem.VIDEO_AUTO))
        choices.add(Pair("1080p Full HD", FormatItem.VIDEO_FHD_VP9_60))
        choices.add(Pair("720p HD", FormatItem.VIDEO_HD_AVC_30))
        choices.add(Pair("480p SD", FormatItem.VIDEO_SD_AVC_30))
        choices.add(Pair("360p", FormatItem.VIDEO_SUB_SD_AVC_30))

        if (videoFormats != null && videoFormats.isNotEmpty()) {
            for (f in videoFormats) {
                val format = f.track?.format ?: continue
                val name = TrackSelectorUtil.buildTrackNameShort(format)?.toString()
                // Tracks with a null or empty name are dropped, and so is any name already in the
                // list, whether it came from a preset or from an earlier track. For example, if
                // two tracks are both named "720p", only the first one is listed.
                if (!name.isNullOrEmpty() && choices.none { it.first == name }) {
                    choices.add(Pair(name, f))
                }
            }
        }

        val choiceNames = choices.map { it.first }
        recyclerSubItems.adapter = OptionItemAdapter(choiceNames, currentQuality) { position ->
            val selectedPair = choices[position]
            currentQuality = selectedPair.first
            txtQuality.text = currentQuality
            targetPlayerView?.setFormat(selectedPair.second)
            Toast.makeText(context, "Đã chọn: ${selectedPair.first}", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    private fun showSubtitleSelection() {
        txtSubTitle.text = "Phụ đề"
        layoutMain.visibility = View.GONE
        layoutSubList.visibility = View.VISIBLE

        val subFormats = targetPlayerView?.getSubtitleFormats()
        val choices = mutableListOf<Pair<String, FormatItem>>()
        choices.add(Pair("Tắt", FormatItem.SUBTITLE_NONE))

        if (subFormats != null && subFormats.isNotEmpty()) {
            for (f in subFormats) {
                val format = f.track?.format ?: continue
                // Unlike the quality list, duplicates are not removed here, and a null name falls
                // back to "Phụ đề". Several rows can therefore share one label, and all of them
                // are highlighted when it matches currentSubtitle.
                val name = TrackSelectorUtil.buildTrackNameShort(format)?.toString() ?: "Phụ đề"
                choices.add(Pair(name, f))
            }
        }

        val choiceNames = choices.map { it.first }
        recyclerSubItems.adapter = OptionItemAdapter(choiceNames, currentSubtitle) { position ->
            val selectedPair = choices[position]
            currentSubtitle = selectedPair.first
            txtSubtitle.text = currentSubtitle
            targetPlayerView?.setFormat(selectedPair.second)
            Toast.makeText(context, "Phụ đề: ${selectedPair.first}", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    private fun showSpeedSelection() {
        txtSubTitle.text = "Tốc độ phát"
        layoutMain.visibility = View.GONE
        layoutSubList.visibility = View.VISIBLE

        val choices = listOf("0.5x", "0.75x", "Chuẩn (1.0x)", "1.25x", "1.5x", "2.0x")
        recyclerSubItems.adapter = OptionItemAdapter(choices, currentSpeed) { position ->
            val value = choices[position]
            currentSpeed = value
            txtSpeed.text = currentSpeed
            
            // Only the listed labels map to other rates. "Chuẩn (1.0x)" and any other label fall
            // to 1.0f. For example, "1.25x" gives 1.25f and the toast reads "Tốc độ phát: 1.25x".
            val target = when (value) {
                "0.5x" -> 0.5f
                "0.75x" -> 0.75f
                "1.25x" -> 1.25f
                "1.5x" -> 1.5f
                "2.0x" -> 2.0f
                else -> 1.0f
            }
            targetPlayerView?.setSpeed(target)
            Toast.makeText(context, "Tốc độ phát: ${target}x", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    /**
     * The selected label and the click callback are fixed when the adapter is built. The highlight
     * is never refreshed, because every click dismisses the sheet.
     */
    private inner class OptionItemAdapter(
        private val items: List<String>,
        private val selectedItem: String,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<OptionItemAdapter.ViewHolder>() {

        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            /**
             * layoutInflater is the enclosing fragment's. The root of the platform's
             * simple_list_item_1 layout is a TextView, which is what onBindViewHolder casts
             * itemView to.
             */
            val view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val textView = holder.itemView as TextView
            textView.text = item
            textView.textSize = 15f
            val padding = 60
            // These are raw pixels, not dp: 60 on the left and right and 36 on the top and bottom.
            textView.setPadding(padding, padding - 24, padding, padding - 24)
            textView.setTextColor(
                if (item == selectedItem) {
                    // Only an exact text match with selectedItem is drawn in orange; every other
                    // row is white.
                    Color.parseColor("#FF6D00")
                } else {
                    Color.WHITE
                }
            )
            // The listener captures the position it was bound with. That index stays valid because
            // the items list never changes after the adapter is built.
            holder.itemView.setOnClickListener {
                onItemClick(position)
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
