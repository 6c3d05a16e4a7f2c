/*
 * Renders EPG programme rows in a RecyclerView and styles each row by state: the catch-up
 * programme being replayed, the programme airing now, past rows with or without catch-up, or
 * upcoming rows. Rows whose channelId is "movie_info" are a separate case that shows only a
 * description text. A full bind resets every property it uses because holders are recycled, while
 * a bind carrying PAYLOAD_PROGRESS only refreshes the airing row's progress bar. setPrograms and
 * updatePrograms replace the whole list and redraw all rows, and catchupStartTime decides which
 * row is highlighted as the replay and which index getCurrentProgramIndex reports.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.tv.R
import java.util.concurrent.TimeUnit

/**
 * hasCatchup applies to the whole list, not to each programme, and only changes how past rows
 * look.
 */
class EpgAdapter(
    private var programs: List<EpgProgram>,
    private var hasCatchup: Boolean = false
) : RecyclerView.Adapter<EpgAdapter.ViewHolder>() {

    /**
     * Called from each row's click listener with the programme bound at the time of that bind; if
     * it is null, clicks do nothing.
     */
    var onProgramClick: ((EpgProgram) -> Unit)? = null

    companion object {
        /**
         * Pass this as the payload of an item-change notification to update only the progress bar,
         * without restyling the row.
         */
        const val PAYLOAD_PROGRESS = "progress"
    }

    /**
     * Used only when catchupStartTime is null, and then matches a row only if its title is equal
     * and the row is past.
     */
    @Deprecated("Use catchupStartTime instead")
    var catchupProgramTitle: String? = null

    /**
     * Matched against each programme's startTime with Date equality, so the two must agree to the
     * millisecond.
     */
    var catchupStartTime: java.util.Date? = null

    /**
     * Read from EpgManager.displayFormat each time it is used, not kept in this adapter.
     */
    private val timeFormat get() = EpgManager.displayFormat

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.epg_item_root)
        val stateBg: View = view.findViewById(R.id.epg_item_state_bg)
        val startTime: TextView = view.findViewById(R.id.epg_item_start)
        val endTime: TextView = view.findViewById(R.id.epg_item_end)
        val duration: TextView = view.findViewById(R.id.epg_item_duration)
        val title: TextView = view.findViewById(R.id.epg_item_title)
        /**
         * Stored in pixels when the holder is built, so a recycled holder can get back its layout
         * size after the movie_info branch has set 16 sp.
         */
        val defaultTitleSize: Float = title.textSize
        val liveBadge: TextView = view.findViewById(R.id.epg_live_badge)
        val progressContainer: View = view.findViewById(R.id.epg_progress_container)
        val progressBar: ProgressBar = view.findViewById(R.id.epg_item_progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg, parent, false)
        return ViewHolder(view)
    }

    /**
     * Any payload list without PAYLOAD_PROGRESS leaves the row as it is. A row that is not airing
     * keeps whatever progress visibility its last full bind gave it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        if (payloads.contains(PAYLOAD_PROGRESS)) {
            val program = programs[position]
            // Returns before calling isCurrent, so a movie_info row never shows progress on a
            // partial bind.
            if (program.channelId == "movie_info") {
                holder.progressContainer.visibility = View.GONE
                return
            }
            if (program.isCurrent()) {
                holder.progressContainer.visibility = View.VISIBLE
                holder.progressBar.progress = program.getProgress()
            }
        }
    }

    /**
     * Works out the row's state from the current wall-clock time, so rows only move between states
     * when they are bound again.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val program = programs[position]

        // Hides all time fields and badges and shows the description, or the title if there is
        // none. This branch returns before the click and focus listeners below are set.
        if (program.channelId == "movie_info") {
            holder.startTime.visibility = View.GONE
            holder.endTime.visibility = View.GONE
            holder.duration.visibility = View.GONE
            holder.liveBadge.visibility = View.GONE
            holder.progressContainer.visibility = View.GONE
            holder.title.text = program.description ?: program.title
            holder.title.setTextColor(Color.WHITE)
            // Sets the size in sp. A later full bind of the same holder sets it back from
            // defaultTitleSize in pixels.
            holder.title.textSize = 16f
            holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
            holder.root.alpha = 1.0f
            holder.root.isEnabled = true
            holder.root.isClickable = false
            // Same focus effect as ordinary rows, but without turning the title marquee on or off.
            holder.root.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.bg_item_focused_tv)
                    v.animate().scaleX(1.04f).scaleY(1.04f).translationZ(0f).setDuration(150).start()
                } else {
                    v.setBackgroundResource(0)
                    v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
                }
            }
            return
        }

        val now = java.util.Date()
        val endTimeDate = program.stopTime
        val startTimeDate = program.startTime
        val currentMatch = program.isCurrent()
        
        // Fix for cross-midnight programs
        val endTimeMillis = if (endTimeDate.time < startTimeDate.time) endTimeDate.time + 86400000L else endTimeDate.time
        // endTimeMillis moves a stop time that is earlier than the start forward by one day. A
        // 23:30 start with a 00:30 stop on the same date therefore ends at 00:30 the next day. A
        // row counts as past only if isCurrent is false, so isCurrent decides even when the clock
        // comparison disagrees.
        val isPast = endTimeMillis < now.time && !currentMatch
        val isUpcoming = !currentMatch && !isPast

        // Compare by startTime timestamp
        val isCatchupPlaying = if (catchupStartTime != null) {
            // When catchupStartTime is set, a row can be marked as the replay whatever its time
            // state, and the deprecated title match is skipped.
            program.startTime == catchupStartTime
        } else {
            catchupProgramTitle != null && program.title == catchupProgramTitle && isPast
        }

        // --- Set full info always visible ---
        holder.startTime.visibility = View.VISIBLE
        holder.endTime.visibility = View.VISIBLE
        holder.duration.visibility = View.VISIBLE
        // Restores the pixel size captured in the holder, undoing the 16 sp set for a movie_info
        // row that used this holder earlier.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTitleSize)
        holder.startTime.text = timeFormat.format(program.startTime)
        holder.endTime.text = timeFormat.format(program.stopTime)
        val diffMillis = program.stopTime.time - program.startTime.time
        // Same one-day correction as above. For example, 23:30 to 00:30 gives -82,800,000 ms,
        // which becomes 3,600,000 ms, shown as 60 minutes. toMinutes drops any leftover seconds.
        val validDuration = if (diffMillis < 0) diffMillis + 86400000L else diffMillis
        val durationMins = TimeUnit.MILLISECONDS.toMinutes(validDuration)
        holder.duration.text = "($durationMins phút)"
        holder.title.text = program.fullTitle

        // --- Apply state-based styling ---
        when {
            // The order of these branches matters: replay wins over airing, and airing wins over
            // past, so a programme that is both replayed and airing gets the replay style.
            isCatchupPlaying -> {
                // Đang xem lại chương trình này
                holder.stateBg.setBackgroundColor(Color.parseColor("#1F2196F3"))
                holder.title.setTextColor(Color.parseColor("#2196F3"))
                holder.liveBadge.visibility = View.VISIBLE
                holder.liveBadge.text = "ĐANG XEM LẠI"
                holder.liveBadge.setTextColor(Color.WHITE)
                holder.liveBadge.setBackgroundColor(Color.parseColor("#CC2196F3"))
                holder.progressContainer.visibility = View.GONE
                holder.startTime.setTextColor(Color.parseColor("#2196F3"))
                holder.endTime.setTextColor(Color.parseColor("#2196F3"))
                holder.root.alpha = 1.0f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
            currentMatch -> {
                // Đang phát trực tiếp — hiện FULL thông tin
                holder.stateBg.setBackgroundColor(Color.parseColor("#1FFF9800"))
                holder.title.setTextColor(Color.parseColor("#FF9800"))
                holder.liveBadge.visibility = View.VISIBLE
                holder.liveBadge.text = "● ĐANG PHÁT"
                holder.liveBadge.setTextColor(Color.WHITE)
                holder.liveBadge.setBackgroundColor(Color.parseColor("#CCFF0000"))
                holder.progressContainer.visibility = View.VISIBLE
                holder.progressBar.progress = program.getProgress()
                holder.startTime.setTextColor(Color.parseColor("#FF9800"))
                holder.endTime.setTextColor(Color.parseColor("#FF9800"))
                holder.root.alpha = 1.0f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
            // Past rows on a catch-up channel stay at full alpha and get a badge that offers the
            // replay.
            isPast && hasCatchup -> {
                // Có catchup → sáng rõ, clickable
                holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
                holder.title.setTextColor(Color.parseColor("#88FFFFFF"))
                holder.liveBadge.visibility = View.VISIBLE
                holder.liveBadge.text = "Xem lại"
                holder.liveBadge.setTextColor(Color.parseColor("#FF9800"))
                holder.liveBadge.setBackgroundColor(Color.parseColor("#33FF9800"))
                holder.progressContainer.visibility = View.GONE
                holder.startTime.setTextColor(Color.parseColor("#55FFFFFF"))
                holder.endTime.setTextColor(Color.parseColor("#55FFFFFF"))
                holder.root.alpha = 1.0f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
            // Past rows without catch-up are dimmed to 0.6 alpha but stay enabled and clickable,
            // so onProgramClick still fires for them.
            isPast && !hasCatchup -> {
                // Kênh không hỗ trợ catchup → mờ đi nhưng chọn vẫn sáng
                holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
                holder.title.setTextColor(Color.parseColor("#66FFFFFF"))
                holder.liveBadge.visibility = View.GONE
                holder.progressContainer.visibility = View.GONE
                holder.startTime.setTextColor(Color.parseColor("#55FFFFFF"))
                holder.endTime.setTextColor(Color.parseColor("#55FFFFFF"))
                holder.root.alpha = 0.6f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
            // isUpcoming is true for every row that is neither airing nor past.
            isUpcoming -> {
                // Sắp phát - mờ nhạt
                holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
                holder.title.setTextColor(Color.parseColor("#55FFFFFF"))
                holder.liveBadge.visibility = View.VISIBLE
                holder.liveBadge.text = "Sắp phát"
                holder.liveBadge.setTextColor(Color.parseColor("#55AAAAAA"))
                holder.liveBadge.setBackgroundColor(Color.parseColor("#22AAAAAA"))
                holder.progressContainer.visibility = View.GONE
                holder.startTime.setTextColor(Color.parseColor("#44FFFFFF"))
                holder.endTime.setTextColor(Color.parseColor("#44FFFFFF"))
                holder.root.alpha = 0.5f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
            else -> {
                // Reset
                holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
                holder.title.setTextColor(Color.WHITE)
                holder.liveBadge.visibility = View.GONE
                holder.progressContainer.visibility = View.GONE
                holder.startTime.setTextColor(Color.WHITE)
                holder.endTime.setTextColor(Color.WHITE)
                holder.root.alpha = 1.0f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }
        }

        // Click handler
        holder.root.setOnClickListener {
            // isEnabled is true in every branch above, so every row that reaches this point passes
            // the check.
            if (holder.root.isEnabled) {
                onProgramClick?.invoke(program)
            }
        }

        // Scale and highlight effect on focus (TV remote navigation)
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_item_focused_tv)
                v.animate().scaleX(1.04f).scaleY(1.04f).translationZ(0f).setDuration(150).start()
                // Selecting the title is what lets a marquee scroll on a TextView, so long titles
                // only scroll while the row has focus.
                holder.title.isSelected = true // Trigger marquee
            } else {
                v.setBackgroundResource(0)
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
                holder.title.isSelected = false // Stop marquee
            }
        }
    }

    override fun getItemCount(): Int = programs.size

    /**
     * Does the same as the one-argument updatePrograms. hasCatchup keeps its earlier value.
     */
    fun setPrograms(newPrograms: List<EpgProgram>) {
        programs = newPrograms
        notifyDataSetChanged()
    }

    fun updatePrograms(newPrograms: List<EpgProgram>) {
        programs = newPrograms
        notifyDataSetChanged()
    }

    /**
     * Use this overload when the channel changes, so past rows are restyled for the new channel's
     * catch-up support.
     */
    fun updatePrograms(newPrograms: List<EpgProgram>, hasCatchup: Boolean) {
        programs = newPrograms
        this.hasCatchup = hasCatchup
        notifyDataSetChanged()
    }

    /**
     * Prefers the replayed programme, then falls back to the first row whose isCurrent is true.
     * Returns -1 when neither matches, including for an empty list.
     */
    fun getCurrentProgramIndex(): Int {
        // Check catchup program first (uses startTime for matching)
        if (catchupStartTime != null) {
            // If no row has that exact start time, the search falls through to the airing
            // programme instead of failing.
            val catchupIndex = programs.indexOfFirst { it.startTime == catchupStartTime }
            if (catchupIndex >= 0) return catchupIndex
        }
        // Check currently airing program
        return programs.indexOfFirst { it.isCurrent() }
    }
}
