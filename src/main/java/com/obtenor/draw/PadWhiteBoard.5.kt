package com.obtenor.draw

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.ConvertTextDialog
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.utils.FileUtil
import com.obtenor.ocr.OcrManager
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.HandWriteAi
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.CASIA
import com.obtenor.paint.utils.ClipBoardUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.zhouyou.view.seekbar.SignSeekBar

import e.i.a.d.i_2
import e.i.c.a

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class PadWhiteBoard : RelativeLayout {
    private val moveTextViewSize = Utils.dpToPixel(context, 22f)

    private var initedContentMenu = false
    private var fillAlphaText: TextView? = null
    private var fillAlphaSeekBar: SignSeekBar? = null

    private var handWritingPage: Page? = null

    private var contentMenuX = 0f
    private var contentMenuY = 0f
    private var onTextChanged: OnTextChanged? = null
    var panelManager: PanelManager? = null

    /**
     * Both `busy` and the bitmap are taken from the manager's current area selection. `busy` is
     * cleared below, before the result dialog opens on the UI thread.
     */
    private fun recognizeAreaText() {
        val manager = panelManager ?: return
        manager.busy = true
        val areaSelectAction = manager.areaSelectAction ?: run { manager.busy = false; return }
        val bitmap = areaSelectAction.bitmap
        var info = ""
        val ocrManager = OcrManager.getOcrManager(manager.context) ?: return
        // The recognised text starts empty, so when OCR returns null or no results, the dialog
        // opens with an empty string.
        val list = OcrManager.ocr(ocrManager, manager.context, 0, bitmap, 0.7f)
        if (list != null) {
            if (list.isNotEmpty()) {
                var centerY = 0
                for (i in list.indices) {
                    val model = list.getOrNull(i) ?: continue
                    if (i == 0) {
                        info = model.label.toString()
                        centerY = OcrManager.pointsToRect(model.points).centerY()
                    } else {
                        // results on the same line are joined with spaces, others start a new line
                        val rect = OcrManager.pointsToRect(model.points)
                        // Every result is compared with the first result's centre, not the
                        // previous one. A result counts as the same line when the centres differ
                        // by less than a quarter of its own height. For example, a height of 40
                        // gives a limit of 10, so a gap of 8 joins with spaces and a gap of 12
                        // starts a new line.
                        info = if (Math.abs(centerY - rect.centerY()) < rect.height() / 4) {
                            "$info  ${model.label}"
                        } else {
                            "$info\n${model.label}"
                        }
                    }
                }
            }
        }
        OcrManager.releaseManager(ocrManager)
        manager.busy = false
        Utils.runInUIThread {
            ConvertTextDialog(manager, info, manager.context).show()
        }
        // The bitmap is recycled only after OCR has read it, and no later step here touches it.
        bitmap.recycle()
    }

    private fun copyAreaImage(view: View) {
        SensorsCollection.eventViewClick(view, "\u590d\u5236\u622a\u56fe")
        Utils.runInNewThread {
            val manager = panelManager ?: return@runInNewThread
            val areaSelectAction = manager.areaSelectAction ?: return@runInNewThread
            val bitmap = areaSelectAction.bitmap
            // The copied image is written to TEMP_DIR because the clipboard is given a file rather
            // than the bitmap.
            val path = "${PanelManager.TEMP_DIR}/${Utils.getUUID6()}bmp.png"
            BitmapUtils.saveBitmapToPngFile(bitmap, path)
            bitmap.recycle()
            ClipBoardUtils.imageToClipBoard(context, File(path))
            (context as Activity?)?.let { BaseActivity.showToast(it, R.string.copy_done) }
        }
    }

    private fun saveAreaImage(view: View) {
        SensorsCollection.eventViewClick(view, "\u4fdd\u5b58\u622a\u56fe")
        Utils.runInNewThread {
            val manager = panelManager ?: return@runInNewThread
            val areaSelectAction = manager.areaSelectAction ?: return@runInNewThread
            val bitmap = areaSelectAction.bitmap
            val dir = File("${PanelManager.getStorageDirectory()}/Pictures")
            // If the directory cannot be created, nothing is saved and no toast is shown.
            if (!dir.exists() && !dir.mkdirs()) {
                return@runInNewThread
            }
            val path = dir.absolutePath + "/note/" + Utils.getUUID(10) + ".png"
            BitmapUtils.saveBitmapToPngFile(bitmap, path)
            XLog.dbg("save to: $path")
            bitmap.recycle()
            // This makes the saved picture visible to other apps through the media store.
            Utils.updateMediaContents(context, path)
            (context as? Activity)?.let { BaseActivity.showToast(it, R.string.done) }
        }
    }

    private fun shareAreaImage(view: View) {
        SensorsCollection.eventViewClick(view, "\u5206\u4eab\u622a\u56fe")
        Utils.runInNewThread {
            val manager = panelManager ?: return@runInNewThread
            val areaSelectAction = manager.areaSelectAction ?: return@runInNewThread
            val bitmap = areaSelectAction.bitmap
            val path = "${PanelManager.TEMP_DIR}/${Utils.getUUID(8)}.png"
            BitmapUtils.saveBitmapToPngFile(bitmap, path)
            bitmap.recycle()
            NoteBaseActivity.shareImage(context, path)
        }
    }

    private fun initContentMenu() {
        // This guard makes sure the menu listeners are attached only once.
        if (initedContentMenu) return
        getMenuSelectAllView().setOnClickListener {
            contentMenuView.hide()
            val manager = panelManager ?: return@setOnClickListener
            // The touched page is selected before the selection is checked, so the check applies
            // to that page.
            manager.pageManager.selectPage(manager.touchDownPage)
            if (!manager.selectionManager.hasSelection()) return@setOnClickListener
            val rect = manager.selectionManager.getSelectionRect()
            manager.handleSelectedRelease(rect)

            manager.reDrawWidthPadding(rect)
        }

        getMenuPasteView().setOnClickListener {
            contentMenuView.hide()
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is used. An empty clipboard does nothing.
            val item = clipboard.primaryClip?.getItemAt(0) ?: return@setOnClickListener
            val manager = panelManager ?: return@setOnClickListener
            // The menu position is captured now because the paste work runs later on another
            // thread.
            val x = contentMenuX
            val y = contentMenuY
            (item.text ?: item.htmlText)?.let { // text
                manager.insertText(it.toString(), manager.toImageWidth(30f), x, y, true, true)
            }
            item.uri?.let { uri ->
                XLog.dbg("uri: $uri, ${uri.scheme}")
                // URIs with the "note" scheme paste the internal selection. Any other URI is
                // resolved to a file path and must be an image.
                if (uri.scheme?.equals("note") == true) {
                    Utils.runInNewThread {
                        manager.selectionManager?.pasteAt(true, true, x, y)
                    }
                } else {
                    val s = FileUtil.getFilePath(uri, manager.context, "image/*")
                    if (Utils.isImageFile(s)) {
                        // `busy` stays set while the image is inserted off the UI thread.
                        manager.busy = true
                        Utils.runInNewThread {
                            manager.insertImage(s, true, true, x, y)
                            manager.busy = false
                        }
                    } else {
                        (context as Activity?)?.let { BaseActivity.showToast(it, R.string.unsupport_item) }
                    }
                }
            }
        }

        getMenuInsertImageView().setOnClickListener {
            contentMenuView.hide()
            (context as PadActivity?)?.let { insertImage(it) }
        }
        initedContentMenu = true
    }

    private fun initFillAlphaView(view: ViewGroup) {
        fillAlphaSeekBar = view.findViewById(R.id.fill_opacity)
        fillAlphaText = view.findViewById(R.id.opacity_text)
        fillAlphaSeekBar?.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(seekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Only drags by the user change the alpha. Progress set from code leaves the
                // selection untouched.
                if (!fromUser) return
                // Integer maths maps 0..100 to 1..256, which is then clamped to 0..255. So 0 gives
                // 1, 50 gives 128, and 100 gives 256, clamped to 255.
                val alpha = (progress * 255 / 100 + 1).coerceIn(0, 255)
                showFillAlphaText(alpha)
                val materials = panelManager?.selectedMaterials ?: return
                // Only the union of the fillable materials' rects is redrawn. When nothing is
                // fillable the rect stays empty.
                val rect = Rect()
                materials.forEach { m ->
                    if (m.isFillable) {
                        m.setAlpha(alpha)
                        rect.union(m.rect())
                    }
                }
                panelManager!!.reDrawWidthPadding(rect)
            }

            override fun getProgressOnActionUp(seekBar: SignSeekBar?, progress: Int, progressFloat: Float) {

            }

            override fun getProgressOnFinally(seekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {

            }
        })
    }

    private fun initHandWritingText() {
        panelManager?.handWriteAi?.setTextListener(object : HandWriteAi.Listener {
            override fun onTextStringChanged(manager: PanelManager, text: MultiText) {
                // The listener can fire for other panel managers, and those calls are ignored.
                if (manager != panelManager) {
                    return
                }
                handWrtingText = text
                val page = handWritingPage ?: return
                // The page is no longer in this manager, so the floating view is hidden instead of
                // being placed on a missing page.
                if (manager.pageIndexOf(page) < 0) {
                    Utils.runInUIThread {
                        moveTextView.hide()
                    }
                    return
                }
                val textRect = text.rect()
                val screenPos = ShapeMatrix(page.getShapeMatrix(manager))
                val newRect = Rect(textRect)
                manager.rectToScreenPos(newRect, screenPos)
                // The view is added lazily on the first text and reused after that.
                if (moveTextView.parent == null) {
                    addView(moveTextView)
                }
                if (!moveTextView.isShown) {
                    moveTextView.show()
                }
                // The view's right edge lines up with the text's right edge, and the view sits
                // moveTextViewSize above the text's top.
                moveTextView.x = newRect.right.toFloat() - moveTextView.width
                moveTextView.y = newRect.top.toFloat() - moveTextViewSize
            }

            override fun onUpdatePanel() {
                Utils.runInUIThread {
                    if (moveTextView.isShown) {
                        // When the text has been cleared, the floating view is hidden on the next
                        // panel update.
                        if (handWrtingText == null) {
                            moveTextView.hide()
                            return@runInUIThread
                        }
                        val manager = panelManager ?: return@runInUIThread
                        val page = handWritingPage
                        if (page != null && manager.pageIndexOf(page) < 0) {
                            moveTextView.hide()
                        }
                    }
                }
            }

            override fun onUpload(manager: PanelManager, materials: List<Material>, text: String) {
                // Text of zero or one character is not uploaded.
                if (text.length <= 1) return

                // All three files share one time prefix plus a 5-character random suffix, so they
                // can be paired by name.
                val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd_k")
                val date = Date(Utils.currentTime())
                val time = "${simpleDateFormat.format(date)}${Utils.getUUID(5)}"
                val faceName = "$time.png"
                val wpttName = "$time.wptt"
                val txtName = "$time.txt"

                val imageFilePath = "${PanelManager.TEMP_DIR}/${faceName}"
                val wpttFilePath = "${PanelManager.TEMP_DIR}/${wpttName}"
                val txtFilePath = "${PanelManager.TEMP_DIR}/${txtName}"

                // The year and the week of the year are joined with no separator. This value
                // becomes a folder in both the text line and the upload keys.
                val year = "${Calendar.getInstance().get(Calendar.YEAR)}${Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)}"
                HandWriteAi.saveImage(manager, materials, imageFilePath)

                CASIA.toOneLineWPTT(materials, text, wpttFilePath)

                // Each text file holds one tab-separated line: the image key, then the recognised
                // text.
                Utils.writeToFile(txtFilePath, "$year/$faceName\t$text\n")

                try {
                    val auth = a.d(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey())
                    val config = e.i.a.d.a.b_2().n(256 * 1024).q(512 * 1024).o(10).r(60)
                            .p(NoteBaseActivity.buildDefaultDns())
                            .m()
                    val uploadManager = i_2(config)

                    val token = auth.h("draw")
                    // Uploads are split into folders by whether the text is Chinese.
                    val dir = if (Utils.isChinese(text)) "cn" else "other"
                    uploadManager.c(imageFilePath, "handwrite/$dir/image/$year/$faceName", token, null)
                    uploadManager.c(wpttFilePath, "handwrite/$dir/wptt/$year/$wpttName", token, null)
                    uploadManager.c(txtFilePath, "handwrite/$dir/txt/$year/$txtName", token, null)
                    // Temp files are deleted only when no upload throws. After an exception they
                    // stay in TEMP_DIR.
                    FileUtils.deleteFile(imageFilePath)
                    FileUtils.deleteFile(wpttFilePath)
                    FileUtils.deleteFile(txtFilePath)
                } catch (ex: Exception) {
                    XLog.error("debug failed", ex)
                }
            }

            override fun onTextChanged(text: MultiText?, page: Page?) {
                handWrtingText = text
                handWritingPage = page
                if (text == null && moveTextView.isShown) {
                    // hide after a short delay if no new text has arrived by then
                    Utils.runInUIThread(200) {
                        if (handWrtingText == null) {
                            moveTextView.hide()
                        }
                    }
                } else if (text != null && !moveTextView.isShown) {
                    Utils.runInUIThread {
                        moveTextView.show()
                    }
                }
            }
        })
    }
}
