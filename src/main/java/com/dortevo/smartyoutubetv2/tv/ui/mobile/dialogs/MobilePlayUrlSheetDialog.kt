/*
 * Shows a bottom sheet where the user types a URL or picks one from a list of recent URLs, then
 * hands the chosen URL to a callback and closes the sheet. The history is one newline-joined
 * string in private SharedPreferences. Typed URLs pass through performPlay, which saves them to
 * history before calling the callback. Tapped history entries go through the adapter's click
 * lambda, which calls the callback without reordering the history. The clear button and the
 * initial load both refresh the list and placeholder from storage through reloadHistory.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dortevo.smartyoutubetv2.tv.R

class MobilePlayUrlSheetDialog : BottomSheetDialogFragment() {

    private lateinit var input: EditText
    private lateinit var btnPlay: View
    private lateinit var btnClear: View
    private lateinit var txtEmpty: TextView
    private lateinit var recyclerHistory: RecyclerView
    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Set only by newInstance; every use is a safe call, so a null callback just dismisses without
     * playing.
     */
    private var onPlay: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built, for the sheet theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mobile_Sheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_mobile_play_url_sheet, container, false)

        // URL input
        input = view.findViewById(R.id.play_url_input)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        // Only the Done IME action is consumed as a play request; other actions return false and
        // keep their default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performPlay(); true
            } else false
        }

        // Play button
        btnPlay = view.findViewById(R.id.btn_play_url_play)
        btnPlay.setOnClickListener { performPlay() }

        // Close button
        view.findViewById<View>(R.id.btn_play_url_close).setOnClickListener { dismiss() }

        // Clear history
        btnClear = view.findViewById(R.id.btn_play_url_clear)
        btnClear.setOnClickListener {
            // Stores an empty string, which getHistory reads back as an empty list, so the list
            // and clear button update on reload.
            storeHistory(emptyList())
            reloadHistory()
            Toast.makeText(context, "Đã xóa toàn bộ lịch sử", Toast.LENGTH_SHORT).show()
        }

        // Empty placeholder
        txtEmpty = view.findViewById(R.id.txt_play_url_empty)

        // History list
        recyclerHistory = view.findViewById(R.id.recycler_play_url_history)
        recyclerHistory.layoutManager = LinearLayoutManager(context)
        // Plays the stored URL as is and does not move it to the front of the history.
        historyAdapter = HistoryAdapter { url ->
            onPlay?.invoke(url)
            dismiss()
        }
        recyclerHistory.adapter = historyAdapter

        // Must run after txtEmpty, btnClear and historyAdapter are assigned, since reloadHistory
        // uses all three.
        reloadHistory()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog and its window exist by then.
        dialog?.let { d ->
            d.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.4f)
            }
            val sheet = d.findViewById<View>(R.id.design_bottom_sheet)
            if (sheet != null) {
                val behavior = BottomSheetBehavior.from(sheet)
                // Opens fully at once; with skipCollapsed, a swipe down hides the sheet instead of
                // stopping at the half-open state.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isHideable = true
                // Pads the sheet's bottom by the navigation bar height so the content is not drawn
                // under it.
                ViewCompat.setOnApplyWindowInsetsListener(sheet) { v, insets ->
                    val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navBarInsets.bottom)
                    insets
                }
            }
        }
    }

    private fun performPlay() {
        val url = input.text.toString().trim()
        // An empty or blank entry only changes the hint and leaves the sheet open.
        if (url.isEmpty()) {
            input.hint = "Nhập URL vào đây!"
            return
        }
        addToHistory(url)
        onPlay?.invoke(url)
        dismiss()
    }

    /**
     * A missing key yields an empty string, which splits to one blank entry and is filtered out.
     * So no stored history means an empty list.
     */
    private fun getHistory(): List<String> =
        requireContext()
            .getSharedPreferences(PLAY_URL_HISTORY_PREF, Context.MODE_PRIVATE)
            .getString(PLAY_URL_HISTORY_PREF, "")
            .orEmpty()
            .split("\n")
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }

    private fun storeHistory(history: List<String>) {
        requireContext()
            .getSharedPreferences(PLAY_URL_HISTORY_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(PLAY_URL_HISTORY_PREF, history.joinToString("\n"))
            .apply()
    }

    private fun addToHistory(url: String) {
        val h = getHistory().toMutableList()
        // Removes an earlier copy of the URL, so re-entering a URL moves it to the front rather
        // than duplicating it.
        h.remove(url); h.add(0, url)
        // For example, 50 stored URLs plus a new one gives 51 entries, and index 50 (the oldest)
        // is dropped.
        if (h.size > PLAY_URL_HISTORY_MAX) h.subList(PLAY_URL_HISTORY_MAX, h.size).clear()
        storeHistory(h)
    }

    private fun reloadHistory() {
        val history = getHistory()
        // The placeholder and the clear button are always shown in opposite states.
        txtEmpty.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        btnClear.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        historyAdapter.setItems(history)
    }

    private inner class HistoryAdapter(
        private val onUrlClick: (String) -> Unit
    ) : RecyclerView.Adapter<HistoryAdapter.HistoryHolder>() {

        private val items = ArrayList<String>()

        fun setItems(newItems: List<String>) {
            // Copies the list, so later changes to the caller's list do not affect the adapter.
            items.clear(); items.addAll(newItems); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.mobile_item_history_url, parent, false)
            return HistoryHolder(v)
        }

        override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
            val url = items[position]
            holder.txtUrl.text = url
            // Captures the URL at bind time, so a recycled holder's listener is replaced on each
            // bind.
            holder.itemView.setOnClickListener { onUrlClick(url) }
        }

        override fun getItemCount(): Int = items.size

        inner class HistoryHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtUrl: TextView = view.findViewById(R.id.txt_history_url)
        }
    }

    companion object {
        /**
         * Used both as the preferences file name and as the key inside it.
         */
        private const val PLAY_URL_HISTORY_PREF = "play_url_history"
        private const val PLAY_URL_HISTORY_MAX = 50

        @JvmStatic
        fun newInstance(onPlay: (String) -> Unit): MobilePlayUrlSheetDialog =
            MobilePlayUrlSheetDialog().also { it.onPlay = onPlay }
    }
}
