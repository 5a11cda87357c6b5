package com.obtenor.draw.dialog

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.adapter.CoverAdapter
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.gson.NoteCover
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import java.io.File

/**
 * Picks the cover of the selected notes or folders: none (the page thumbnail is shown), the
 * built-in folder cover in a colour, or a custom image from NOTE_DIR/cover. The add item picks and
 * crops an image (BookshelfActivity request 5 saves it and calls insertCover), the colour button
 * picks a colour from the screen (it comes back through setCoverColor). OK hands the choice to the
 * confirm listener as a NoteCover.
 */
class CoverSelectDialog(private val activity: BookshelfActivity) : AlertDialog(activity, R.style.XDialog) {

    interface OnConfirmListener {
        fun onConfirm(noteCover: NoteCover)
    }

    private var onConfirmListener: OnConfirmListener? = null
    private val coverDir = File(PanelManager.NOTE_DIR, "cover")

    // BUILT_IN_COVER first, then the custom images, newest first.
    private val covers = ArrayList<String>()
    private var coverAdapter: CoverAdapter? = null
    private var coverList: RecyclerView? = null
    private var cover = NoteInfo.COVER_NONE
    private var coverColor = 0

    fun setOnConfirmListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    /** Opens the dialog with the current cover of path (a note file or a folder) selected. */
    fun showDialog(path: String?) {
        loadCovers()
        loadCurrentCover(path)
        show()
        selectCurrent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = Utils.dpiTopixel(context, 16)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)

        val adapter = CoverAdapter(context, covers, CoverAdapter.Type.INSERT)
        adapter.setOnItemClickListener(object : CoverAdapter.OnItemClickListener {
            override fun onClick(pos: Int) {
                if (pos == 0) {
                    pickCoverImage()
                } else if (pos - 1 in covers.indices) {
                    cover = covers[pos - 1]
                }
            }
        })
        coverAdapter = adapter
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
        coverList = list
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        buttons.addView(button(R.string.none) {
            cover = NoteInfo.COVER_NONE
            adapter.setSelected(-1)
        })
        buttons.addView(button(R.string.color) {
            activity.startColorSnap()
        })
        buttons.addView(button(R.string.cancel) {
            dismiss()
        })
        buttons.addView(button(R.string.confirm) {
            val noteCover = NoteCover()
            noteCover.cover = cover
            noteCover.color = coverColor
            onConfirmListener?.onConfirm(noteCover)
            dismiss()
        })
        root.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
    }

    private fun button(text: Int, onClick: () -> Unit): Button {
        val button = Button(context, null, android.R.attr.borderlessButtonStyle)
        button.setText(text)
        button.setOnClickListener { onClick() }
        return button
    }

    /** A cropped image saved as a custom cover: listed first and selected. */
    fun insertCover(path: String) {
        covers.remove(path)
        covers.add(1.coerceAtMost(covers.size), path)
        cover = path
        coverAdapter?.notifyDataSetChanged()
        selectCurrent()
    }

    /** The colour of the built-in cover; choosing a colour selects that cover. */
    fun setCoverColor(color: Int) {
        coverColor = color
        cover = BUILT_IN_COVER
        selectCurrent()
    }

    /** Frees the cover bitmaps of the shown items. */
    fun recycle() {
        val list = coverList ?: return
        for (i in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(i))
            if (holder is CoverAdapter.ViewHolder) {
                holder.recycle()
            }
        }
    }

    private fun pickCoverImage() {
        val intent = Intent()
        intent.component = ComponentName(activity, MobileFileSelectActivity::class.java)
        intent.putExtra(MobileFileSelectActivity.SELECT_TYPE, MobileFileSelectActivity.SELECT_TYPE_PICTURE)
        intent.putExtra("select_image_ratio", true)
        activity.startActivityForResult(intent, BookshelfActivity.ACTIVITY_RESULT_PICTURE)
    }

    private fun loadCovers() {
        covers.clear()
        covers.add(BUILT_IN_COVER)
        val files = coverDir.listFiles { file -> file.isFile && Utils.isImageFile(file.path) }
        files?.sortedByDescending { it.lastModified() }?.forEach { covers.add(it.absolutePath) }
        coverAdapter?.notifyDataSetChanged()
    }

    private fun loadCurrentCover(path: String?) {
        cover = NoteInfo.COVER_NONE
        coverColor = 0
        if (path == null) {
            return
        }
        val file = File(path)
        if (file.isDirectory) {
            val coverFile = File(file, "cover.json")
            if (coverFile.exists()) {
                val current = Utils.stringToGson(Utils.readFromFile(coverFile.path), NoteCover::class.java)
                if (current is NoteCover) {
                    cover = if (current.cover.startsWith("/")) file.absolutePath + current.cover else current.cover
                    coverColor = current.color
                }
            }
        } else {
            val info = NoteFileHelper.readNoteInfo(path) ?: return
            cover = info.noteCover
            coverColor = info.coverColor
        }
    }

    private fun selectCurrent() {
        val adapter = coverAdapter ?: return
        adapter.setSelected(adapter.getSelectIndex(cover))
        adapter.notifyDataSetChanged()
    }

    companion object {
        /** The built-in cover (a drawable name, drawn as a vector in the cover colour). */
        const val BUILT_IN_COVER = "ic_folder_cover0"
    }
}
