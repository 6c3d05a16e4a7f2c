/*
 * Shows a list of category names as rounded pill rows, with one active category whose row stays
 * highlighted. The active name changes on a click or through the public setters, and then every
 * row is rebound so the old and new active rows both restyle. A click also passes the name to the
 * callback. Styles are recomputed on each bind and each focus change, and focus takes precedence
 * over active.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.tv.R

class CategoryAdapter(
    private val categories: List<String>,
    private var activeCategory: String,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    fun updateActive(category: String) {
        this.activeCategory = category
        // Rebind all rows, because the previously active row also has to lose its highlight.
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        // Positions out of range are ignored and leave the active category as it was.
        if (position in categories.indices) {
            activeCategory = categories[position]
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playback_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category
        holder.name.tag = category
        
        // Matching is by name, so duplicate names would all show as active.
        val isActive = category == activeCategory
        updateItemStyle(holder.name, isActive, holder.name.hasFocus())

        // The listener reads activeCategory when focus changes, not when the row is bound, so it
        // sees later changes without a rebind.
        holder.name.setOnFocusChangeListener { _, hasFocus ->
            updateItemStyle(holder.name, category == activeCategory, hasFocus)
        }
        
        // State is updated and rows refreshed before the callback runs, so the callback sees the
        // new selection already drawn.
        holder.name.setOnClickListener {
            this.activeCategory = category
            notifyDataSetChanged()
            onCategoryClick(category)
        }
    }

    private fun updateItemStyle(textView: TextView, isActive: Boolean, hasFocus: Boolean) {
        // A new drawable on every call, so rows never share one mutable background.
        val pill = GradientDrawable().apply {
            cornerRadius = 32f
        }
        
        // Focus wins over active, and only the focused row gets the white border.
        if (hasFocus) {
            // Style applied when the row is focused
            pill.setColor(Color.parseColor("#FF9800")) // Orange
            pill.setStroke(4, Color.WHITE)
            textView.setTextColor(Color.WHITE)
        } else if (isActive) {
            // Style applied to the active category when it is not focused
            pill.setColor(Color.parseColor("#FF9800")) // Orange
            textView.setTextColor(Color.WHITE)
        } else {
            // Default style
            pill.setColor(Color.parseColor("#33FFFFFF"))
            textView.setTextColor(Color.parseColor("#BBBBBB"))
        }
        textView.background = pill
    }

    override fun getItemCount(): Int = categories.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.category_name)
    }
}
