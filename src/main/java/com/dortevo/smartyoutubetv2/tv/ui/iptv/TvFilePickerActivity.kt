/*
 * Lets the user browse the file system on a TV and pick a supported playlist file, then returns
 * its path to the caller. onCreate sets up the list adapter and the search box, then loads the
 * start directory from EXTRA_ROOT_PATH, or external storage when that extra is absent.
 * loadDirectory fills allFiles with folders and the files M3uFileScanner accepts, and filterFiles
 * builds the visible list from allFiles and the current query. Both need the adapter and search
 * field, so they run only after those views are set up.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.tv.R
import java.io.File

class TvFilePickerActivity : androidx.appcompat.app.AppCompatActivity() {
    private var currentDir: File? = null
    private lateinit var tvTitle: TextView
    private lateinit var searchInput: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FileAdapter
    /**
     * Sorted, unfiltered listing of currentDir; filterFiles reads it but never changes it.
     */
    private var allFiles: List<File> = emptyList()

    companion object {
        const val EXTRA_RESULT_PATH = "extra_result_path"
        const val EXTRA_ROOT_PATH = "extra_root_path"
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_file_picker)

        tvTitle = findViewById(R.id.tv_file_picker_title)
        searchInput = findViewById(R.id.tv_file_picker_search)
        recyclerView = findViewById(R.id.tv_file_picker_list)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Folders, including the synthetic ".." entry, open in place; any other file ends the
        // picker.
        adapter = FileAdapter(this) { file ->
            if (file.isDirectory) {
                loadDirectory(file)
            } else {
                returnResult(file)
            }
        }
        recyclerView.adapter = adapter

        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterFiles(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        val rootPath = intent.getStringExtra(EXTRA_ROOT_PATH)
        val root = if (rootPath != null) File(rootPath) else Environment.getExternalStorageDirectory()
        loadDirectory(root)
    }

    private fun loadDirectory(dir: File) {
        // A missing or unreadable dir falls back to /sdcard if that is readable, otherwise dir is
        // kept anyway; normalize resolves a ".." entry, so /storage/emulated/.. becomes /storage.
        val targetDir = (if (dir.canRead() && dir.exists()) dir else File("/sdcard").takeIf { it.canRead() } ?: dir).absoluteFile.normalize()
        currentDir = targetDir
        tvTitle.text = targetDir.absolutePath

        // listFiles gives null when the folder can't be listed, which yields an empty list.
        val files = targetDir.listFiles()?.toList() ?: emptyList()
        val supported = files.filter { it.isDirectory || M3uFileScanner.isSupportedFile(it) }
        // Folders sort before files because false orders before true, and each group sorts by
        // lowercase name.
        allFiles = supported.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        // Reapplying the current query keeps the search active after a directory change.
        filterFiles(searchInput.text.toString())
    }

    private fun filterFiles(query: String) {
        val filtered = if (query.isEmpty()) {
            allFiles
        } else {
            allFiles.filter { it.name.contains(query, ignoreCase = true) }
        }
        
        val finalList = mutableListOf<File>()
        // The ".." entry is added after filtering, so the query never hides it; it is left out at
        // "/" or when there is no parent.
        if (currentDir?.parentFile != null && currentDir?.absolutePath != "/") {
            finalList.add(File(currentDir, ".."))
        }
        finalList.addAll(filtered)
        adapter.setFiles(finalList)
    }

    override fun onBackPressed() {
        val parent = currentDir?.parentFile
        // Back climbs one readable level at a time but never goes above /storage or "/".
        if (parent != null && parent.canRead() && currentDir?.absolutePath != "/" && currentDir?.absolutePath != "/storage") {
            loadDirectory(parent)
        } else {
            // Fall back to /storage when going up isn't possible
            if (currentDir?.absolutePath != "/storage" && File("/storage").exists() && File("/storage").canRead()) {
                loadDirectory(File("/storage"))
            } else {
                // From /storage, or when /storage can't be used, Back closes the picker without
                // setting a result.
                super.onBackPressed()
            }
        }
    }

    /**
     * The caller receives the absolute path under EXTRA_RESULT_PATH, and the file's Uri as the data,
     * with RESULT_OK.
     */
    private fun returnResult(file: File) {
        val intent = Intent().apply {
            putExtra(EXTRA_RESULT_PATH, file.absolutePath)
            data = Uri.fromFile(file)
        }
        setResult(RESULT_OK, intent)
        finish()
    }
}
