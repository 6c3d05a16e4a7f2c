/*
 * Shows a channel's EPG programs in a RecyclerView and styles each row by its state. A row can be
 * an info row (channelId "movie_info"), the program being replayed (its start time equals
 * catchupStartTime), the live program, a past program with or without catchup, or an upcoming one.
 * A click on a schedule row passes its program to onCatchupClick. A bind with the progress payload
 * updates only the live row's progress bar. updatePrograms swaps the whole list and rebinds every
 * row.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgData.EpgProgram
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager
import com.dortevo.smartyoutubetv2.tv.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class MobileEpgAdapter(
    private var programs: List<EpgProgram>,
    private var hasCatchup: Boolean = false,
    private val onCatchupClick: ((EpgProgram) -> Unit)? = null
) : RecyclerView.Adapter<MobileEpgAdapter.ViewHolder>() {

    /**
     * The getter runs on each access, so times are formatted with whatever format EpgManager holds
     * now, not a copy taken at construction.
     */
    private val timeFormat: SimpleDateFormat
        get() = EpgManager.getInstance().epgTimeFormat

    /**
     * Start time of the program being replayed; null means no row gets the replay style. Setting
     * it does not notify the adapter, so rows change only on their next bind.
     */
    var catchupStartTime: Date? = null

    /**
     * Prefers the program whose start time equals catchupStartTime and otherwise takes the first
     * program flagged isCurrent. It returns -1 when neither exists. Example: with catchupStartTime
     * at 20:00 and rows starting 19:00, 20:00 and 21:00, it returns 1 even if the 21:00 row is
     * live.
     */
    fun getCurrentProgramIndex(): Int {
        val ctStart = catchupStartTime
        if (ctStart != null) {
            val idx = programs.indexOfFirst { it.startTime == ctStart }
            if (idx >= 0) return idx
        }
        return programs.indexOfFirst { it.isCurrent }
    }

    companion object {
        private const val PAYLOAD_PROGRESS = "PAYLOAD_PROGRESS"
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.epg_item_root)
        val stateBg: View = view.findViewById(R.id.epg_item_state_bg)
        val startTime: TextView = view.findViewById(R.id.epg_item_start)
        val endTime: TextView = view.findViewById(R.id.epg_item_end)
        val duration: TextView = view.findViewById(R.id.epg_item_duration)
        val title: TextView = view.findViewById(R.id.epg_item_title)
        /**
         * Read once from the freshly inflated layout. A recycled holder can then get back the
         * layout's size after an info row has set it to 16sp.
         */
        val defaultTitleSizePx: Float = title.textSize
        val liveBadge: TextView = view.findViewById(R.id.epg_live_badge)
        val progressContainer: View = view.findViewById(R.id.epg_progress_container)
        val progressBar: ProgressBar = view.findViewById(R.id.epg_item_progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg, parent, false)
        // Touching a row does not focus it first, so the first tap counts as a click.
        v.isFocusableInTouchMode = false
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val program = programs[position]

        // Info rows hold text, not a schedule. They hide the times, duration, badge and progress,
        // and show the description, or the title when the description is null. They return before
        // any click listener is set.
        if (program.channelId == "movie_info") {
            holder.startTime.visibility = View.GONE
            holder.endTime.visibility = View.GONE
            holder.duration.visibility = View.GONE
            holder.liveBadge.visibility = View.GONE
            holder.progressContainer.visibility = View.GONE
            holder.title.text = program.description ?: program.title
            holder.title.setTextColor(Color.WHITE)
            holder.title.textSize = 16f
            holder.stateBg.setBackgroundColor(Color.TRANSPARENT)
            holder.root.alpha = 1.0f
            holder.root.isEnabled = true
            holder.root.isClickable = false
            return
        }

        val currentTime = Date()
        val isCurrent = program.isCurrent
        val endTime = program.stopTime.time
        val startTime = program.startTime.time
        // A stop time before the start time means the program runs past midnight
        val adjustedEndTime = if (endTime < startTime) endTime + 24 * 60 * 60 * 1000 else endTime
        // isPast excludes the live row, and isFuture is whatever remains, so each schedule row
        // falls into exactly one time state. Example: start 23:30 and stop 00:30 on the same date
        // give an endTime below startTime. Adding 86,400,000 ms makes the row count as past only
        // after 00:30 the next day.
        val isPast = adjustedEndTime < currentTime.time && !isCurrent
        val isFuture = !isCurrent && !isPast

        // Đang xem lại cái nào?
        val isInCatchupMode = catchupStartTime != null && program.startTime == catchupStartTime

        // Giờ bắt đầu / kết thúc
        holder.startTime.visibility = View.VISIBLE
        holder.endTime.visibility = View.VISIBLE
        holder.duration.visibility = View.VISIBLE
        holder.startTime.text = timeFormat.format(program.startTime)
        holder.endTime.text = timeFormat.format(program.stopTime)

        // Thời lượng
        val durationMs = program.stopTime.time - program.startTime.time
        // Same wrap for the length: 23:30 to 00:30 gives −1,800,000 ms. Adding one day gives
        // 3,600,000 ms, which shows as 60 minutes.
        val adjustedDuration = if (durationMs < 0) durationMs + 24 * 60 * 60 * 1000 else durationMs
        val durationMin = TimeUnit.MILLISECONDS.toMinutes(adjustedDuration)
        holder.duration.text = "(${durationMin} phút)"

        // Tiêu đề
        holder.title.text = program.fullTitle
        // Sets the title back to the pixel size stored in the holder, undoing the 16sp an earlier
        // info bind may have left on a recycled view.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTitleSizePx)

        // The branch order sets precedence. A replayed row wins over live, so a live program
        // chosen for catchup takes the replay style. Past rows split on hasCatchup, and isFuture
        // takes the rest. Each branch sets background, colors, badge, progress visibility and
        // alpha, so nothing carries over from an earlier bind.
        when {
            // === ĐANG XEM LẠI chương trình này (màu xanh) ===
            isInCatchupMode -> {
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

            // === LIVE ===
            isCurrent -> {
                holder.stateBg.setBackgroundColor(Color.parseColor("#1FFF9800"))
                holder.title.setTextColor(Color.parseColor("#FF9800"))
                holder.liveBadge.visibility = View.VISIBLE
                holder.liveBadge.text = "● ĐANG PHÁT"
                holder.liveBadge.setTextColor(Color.WHITE)
                holder.liveBadge.setBackgroundColor(Color.parseColor("#CCFF0000"))
                holder.progressContainer.visibility = View.VISIBLE
                holder.progressBar.progress = program.progress
                holder.startTime.setTextColor(Color.parseColor("#FF9800"))
                holder.endTime.setTextColor(Color.parseColor("#FF9800"))
                holder.root.alpha = 1.0f
                holder.root.isEnabled = true
                holder.root.isClickable = true
            }

            // === ĐÃ CHIẾU + có catchup (sáng lên) ===
            isPast && hasCatchup -> {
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

            // === ĐÃ CHIẾU, không có catchup ===
            isPast && !hasCatchup -> {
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

            // === CHƯA CHIẾU ===
            isFuture -> {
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
        }

        // The listener captures the program from this bind, and a later bind replaces it. Every
        // schedule branch leaves the row enabled, so each click reaches onCatchupClick if one was
        // given.
        holder.root.setOnClickListener {
            if (holder.root.isEnabled) {
                onCatchupClick?.invoke(program)
            }
        }
    }

    /**
     * Empty payloads mean a full bind. With the progress payload, info rows keep the progress area
     * hidden, live rows get the current value, and other rows stay as they are. Non-empty payloads
     * without it change nothing.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else if (payloads.contains(PAYLOAD_PROGRESS)) {
            val program = programs[position]
            if (program.channelId == "movie_info") {
                holder.progressContainer.visibility = View.GONE
            } else if (program.isCurrent) {
                holder.progressContainer.visibility = View.VISIBLE
                holder.progressBar.progress = program.progress
            }
        }
    }

    override fun getItemCount(): Int = programs.size

    /**
     * Replaces the list as a whole. hasCatchup keeps its current value unless a new one is passed.
     * notifyDataSetChanged rebinds every row, which also applies any change to catchupStartTime.
     */
    fun updatePrograms(newList: List<EpgProgram>, newHasCatchup: Boolean = hasCatchup) {
        programs = newList
        hasCatchup = newHasCatchup
        notifyDataSetChanged()
    }
}
