/*
 * Lists files and directories for a file browser in a RecyclerView, rebuilding every row when
 * setFiles hands in a new list. Each row shows an icon, the name and a detail line, and a tap
 * passes that row's File to the callback given at construction.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dortevo.smartyoutubetv2.tv.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileAdapter(
    private val context: Context,
    private val onClick: (File) -> Unit
) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    private var files = listOf<File>()

    fun setFiles(newFiles: List<File>) {
        files = newFiles
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tv_file, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = files[position]
        holder.bind(file)
        // Reattached on every bind so a recycled row reports its current file.
        holder.itemView.setOnClickListener { onClick(file) }
    }

    override fun getItemCount() = files.size

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.item_file_icon)
        private val name: TextView = itemView.findViewById(R.id.item_file_name)
        private val desc: TextView = itemView.findViewById(R.id.item_file_desc)

        fun bind(file: File) {
            // An entry named .. is shown as the parent directory by name alone, without asking the
            // file system.
            if (file.name == "..") {
                name.text = ".."
                desc.text = "Parent directory"
                icon.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_app_directory)
            } else {
                name.text = file.name
                if (file.isDirectory) {
                    icon.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_app_directory)
                    desc.text = "Directory"
                } else {
                    icon.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_app_document)
                    // Last-modified time is formatted in the device's default locale and time
                    // zone.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    val date = sdf.format(Date(file.lastModified()))
                    // Integer division rounds down, so 1536 bytes shows as 1 KB and anything under
                    // 1024 bytes as 0 KB.
                    val size = file.length() / 1024
                    desc.text = "$size KB • $date"
                }
            }
        }
    }
}
