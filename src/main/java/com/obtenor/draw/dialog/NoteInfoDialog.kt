/*
 * Shows a read-only details dialog for one note or one folder: name, size in MB and paths relative
 * to the storage directory. The dialog is created by show(path), whose super.show() runs onCreate
 * so that initView binds the TextViews before any text is set. A directory gets only name, size
 * and path, with the resource and PDF rows hidden. A note file's details come from
 * NoteFileHelper.readNoteInfo, and its size counts the note file plus its resource folder. Sizes
 * are computed on a background thread, and the text is posted back through Utils.runInUIThread.
 */
package com.obtenor.draw.dialog

import android.app.AlertDialog
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.obtenor.draw.R
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File

class NoteInfoDialog(val activity: BookshelfActivity) :
        AlertDialog(activity, R.style.XDialog) {
    private var tvName: TextView? = null
    private var tvSize: TextView? = null
    private var tvPath: TextView? = null
    private var tvResPath: TextView? = null
    private var tvPdfPath: TextView? = null
    private var path: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.noteinfo_dialog_layout)

        window?.setWindowAnimations(R.style.DialogShow)

        val dialogWindow = window
        if (dialogWindow != null) {
            val display = dialogWindow.windowManager.defaultDisplay
            val lp = dialogWindow.attributes
            val metrics = Point()
            display.getSize(metrics)
            // The width is 80% of the display width, capped at the details_dialog_width dimension;
            // for example, 1080 px wide gives 864, and a 600 px cap makes it 600.
            lp.width = (metrics.x * 0.8).toInt()
            val max = context.resources.getDimension(R.dimen.details_dialog_width)
            if (lp.width > max) {
                lp.width = max.toInt()
            }
            dialogWindow.attributes = lp
        }

        setCanceledOnTouchOutside(true)

        initView()
    }

    /**
     * This must run after setContentView, because findViewById returns null before the layout
     * exists and every later text update goes through these nullable fields.
     */
    private fun initView() {
        tvName = findViewById(R.id.note_name)
        tvSize = findViewById(R.id.note_size)
        tvPath = findViewById(R.id.note_path)
        tvResPath = findViewById(R.id.note_res_path)
        tvPdfPath = findViewById(R.id.note_pdf_path)
        findViewById<View>(R.id.bt_confirm).setOnClickListener {
            dismiss()
        }


    }

    /**
     * super.show() must come first: on the first call it triggers onCreate, and until then the tv
     * fields are null, so the ?. updates below would silently do nothing.
     */
    fun show(path: String) {
        super.show()
        this.path = path

        val srcPath = File(path)
        if (srcPath.isDirectory) {
            tvName?.text = srcPath.name

            // The "calculating" label is posted before the size walk starts, so it appears while
            // the work runs and is then replaced by the figure.
            Utils.runInNewThread {

                Utils.runInUIThread {
                    tvSize?.setText(context.resources.getString(R.string.note_calculating))
                }

                val totalSize = FileUtils.getTotalSizeOfFilesInDir(srcPath)

                Utils.runInUIThread {
                    // Bytes are turned into megabytes with two decimals; 5,242,880 bytes shows as
                    // "5.00MB".
                    tvSize?.text = String.format("%.2f", totalSize / 1024.0 / 1024.0) + "MB"
                }
            }

            // The storage-directory prefix is removed case-insensitively, so only the path below
            // the storage root is shown.
            tvPath?.text = srcPath.absolutePath.replace(PanelManager.getStorageDirectory(), "", true)

            hide(findViewById<View>(R.id.ll_note_res_path))
            hide(findViewById<View>(R.id.ll_note_pdf_path))

        } else {
            // If the note info can't be read, it returns with the dialog already shown and none of
            // the fields filled.
            val noteInfo =  NoteFileHelper.readNoteInfo(path) ?: return
            val resource = File(noteInfo.resWithDir)

            tvName?.text = noteInfo.name

            Utils.runInNewThread {

                Utils.runInUIThread {
                    tvSize?.setText(context.resources.getString(R.string.note_calculating))
                }

                val totalSize = srcPath.length() + FileUtils.getTotalSizeOfFilesInDir(resource)

                Utils.runInUIThread {
                    tvSize?.text = String.format("%.2f", totalSize / 1024.0 / 1024.0) + "MB"
                }
            }

            tvPath?.text = noteInfo.notePath.replace(PanelManager.getStorageDirectory(), "", true)

            show(findViewById<View>(R.id.ll_note_res_path))
            tvResPath?.text = noteInfo.resWithDir.replace(PanelManager.getStorageDirectory(), "", true)

            val pdfPath = noteInfo.pdfPath.replace(PanelManager.getStorageDirectory(), "", true)
            // A PDF path that is empty after the prefix is stripped hides the PDF row.
            if ("" == pdfPath) {
                hide(findViewById<View>(R.id.ll_note_pdf_path))
            } else {
                show(findViewById<View>(R.id.ll_note_pdf_path))
                tvPdfPath?.text = pdfPath
            }
        }
    }
}
