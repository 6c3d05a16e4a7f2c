/*
 * Binds a list of guide programs into RecyclerView rows that show times, a title, an optional
 * description and a state badge. Each row's styling is chosen at bind time from the program's own
 * isCurrent check and the adapter's catch-up flag, so the same list looks different as time passes
 * or after updatePrograms. Taps go to an optional callback that can be set in the constructor or
 * later.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dortevo.smartyoutubetv2.tv.R

import java.text.SimpleDateFormat
import java.util.Date

class EpgBrowseAdapter(
    private var programs: List<EpgProgram>,
    private var hasCatchup: Boolean = false,
    private var onProgramClick: ((EpgProgram) -> Unit)? = null
) : RecyclerView.Adapter<EpgBrowseAdapter.ViewHolder>() {

    /**
     * Read through EpgManager on every access, so rows use the format the shared manager holds at
     * bind time.
     */
    private val timeFormat: SimpleDateFormat get() = EpgManager.displayFormat

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.epg_item_root)
        val startTime: TextView = view.findViewById(R.id.epg_item_start)
        val endTime: TextView = view.findViewById(R.id.epg_item_end)
        val title: TextView = view.findViewById(R.id.epg_item_title)
        val desc: TextView = view.findViewById(R.id.epg_item_desc)
        val badge: TextView = view.findViewById(R.id.epg_item_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_program, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prog = programs[position]
        val isCurrent = prog.isCurrent()
        // Past means the stop time is before now and isCurrent is false; an entry whose stop is
        // earlier than its start can still be live here, because isCurrent pushes such a stop a
        // day ahead.
        val isPast = prog.stopTime.before(java.util.Date()) && !isCurrent

        holder.startTime.text = timeFormat.format(prog.startTime)
        holder.endTime.text = timeFormat.format(prog.stopTime)
        holder.title.text = prog.fullTitle
        
        // A description that is null or merely repeats the title is hidden.
        if (prog.description != null && prog.description != prog.title) {
            holder.desc.text = prog.description
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        // Live, catch-up, past and upcoming states
        when {
            // Branches are tried in order, so live wins over the past checks; each branch sets all
            // three text colours and the badge visibility, so a recycled row keeps none of the
            // previous program's styling.
            isCurrent -> {
                // LIVE
                holder.startTime.setTextColor(android.graphics.Color.parseColor("#FF9800"))
                holder.endTime.setTextColor(android.graphics.Color.parseColor("#FF9800"))
                holder.title.setTextColor(android.graphics.Color.parseColor("#FF9800"))
                holder.badge.text = "● LIVE"
                holder.badge.setTextColor(android.graphics.Color.WHITE)
                holder.badge.setBackgroundColor(android.graphics.Color.parseColor("#CCFF0000"))
                holder.badge.visibility = View.VISIBLE
            }
            // The catch-up badge appears only when hasCatchup was passed as true.
            isPast && hasCatchup -> {
                // CATCH-UP available
                holder.startTime.setTextColor(android.graphics.Color.parseColor("#55FFFFFF"))
                holder.endTime.setTextColor(android.graphics.Color.parseColor("#55FFFFFF"))
                holder.title.setTextColor(android.graphics.Color.parseColor("#88FFFFFF"))
                holder.badge.text = "Xem lại"
                holder.badge.setTextColor(android.graphics.Color.parseColor("#FF9800"))
                holder.badge.setBackgroundColor(android.graphics.Color.parseColor("#33FF9800"))
                holder.badge.visibility = View.VISIBLE
            }
            isPast && !hasCatchup -> {
                // PAST but no catchup
                holder.startTime.setTextColor(android.graphics.Color.parseColor("#55FFFFFF"))
                holder.endTime.setTextColor(android.graphics.Color.parseColor("#55FFFFFF"))
                holder.title.setTextColor(android.graphics.Color.parseColor("#66FFFFFF"))
                holder.badge.visibility = View.GONE
            }
            else -> {
                // Upcoming
                holder.startTime.setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
                holder.endTime.setTextColor(android.graphics.Color.parseColor("#777777"))
                holder.title.setTextColor(android.graphics.Color.WHITE)
                holder.badge.visibility = View.GONE
            }
        }

        // Handle Clicks
        holder.root.setOnClickListener {
            // Reattached on every bind to capture this row's program; the callback is read at tap
            // time, so one set later still applies, and with none a tap does nothing.
            onProgramClick?.invoke(prog)
        }
    }

    override fun getItemCount() = programs.size

    /**
     * Replaces the list and flag together and rebinds every row, since the flag changes the
     * styling of all past rows.
     */
    fun updatePrograms(newPrograms: List<EpgProgram>, hasCatchup: Boolean) {
        this.programs = newPrograms
        this.hasCatchup = hasCatchup
        notifyDataSetChanged()
    }

    fun setOnProgramClick(listener: (EpgProgram) -> Unit) {
        this.onProgramClick = listener
    }

    /**
     * Returns the first live program's position, or -1 when none is live or the list is empty.
     */
    fun getCurrentProgramIndex(): Int {
        return programs.indexOfFirst { it.isCurrent() }
    }
}
