/*
 * Lets the user crop an Image material from the drawing panel, either with the rectangular crop
 * window of CropImageView or by tracing an outline on a temporary PanelManager board.
 * onCreateDialog inflates the layout, finds the image (by saved index after recreation) and wires
 * the buttons; path mode builds the second manager in enterCropPath, and freeCropPathPanelManager
 * tears it down again. On confirm a worker thread swaps the image's bitmap, records a
 * ConvertImageAction with old and new file paths in the main manager and redraws the affected
 * area, while cropping and the manager's busy flag block a second confirm.
 */
package com.obtenor.draw.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.crop.view.CropImageView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.action.ConvertImageAction
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.toRectF
import java.io.File
import java.util.Collections

class CropImageDialog : DialogFragment() {
    private var cropImageView: CropImageView? = null
    private var fullView: View? = null
    /**
     * Set in onCreateDialog when the bitmap has more than 1.3 × thumbnailMaxSize² pixels; such a
     * bitmap is never handed to cropImageView, and the dialog opens directly in path mode.
     */
    private var bigBitmap = false
    /**
     * Position of the image in manager.materials, written to the saved state so onCreateDialog can
     * find the image again; -1 until setImage finds it.
     */
    var imageIndex = -1

    var manager: PanelManager? = null
    var _image: Image? = null

    private var cropTypeView: SvgView? = null
    private var cropPathBoard: PadWhiteBoard? = null
    /**
     * Temporary PNG copy used by path mode; it is reused on later entries for as long as the file
     * still exists.
     */
    private var imagePath = ""
    /**
     * Non-null only while path mode is active; the cancel button uses it to decide whether
     * teardown is needed.
     */
    private var cropPanelManager: PanelManager? = null
    /**
     * True while the worker thread in the insert handler runs; further taps on insert return
     * early.
     */
    private var cropping = false

    /**
     * When true, path mode allows several pens and shows a hint text; otherwise only one pen is
     * allowed.
     */
    private var splitPictures = false
    val image: Image?
        get() = _image

    /**
     * Sets up path mode: a white, office-less PanelManager on cropPathBoard with a brush pen in
     * the app colour, holding a copy of the image, so the user's stroke becomes the clipping
     * outline. It returns early if image, board or full-screen button is missing; the button is
     * hidden before cropTypeView is checked.
     */
    private fun enterCropPath() {
        val image = image ?: return
        val cropPathBoard = cropPathBoard ?: return
        val fullView = fullView ?: return
        fullView.visibility = View.GONE
        cropTypeView ?: return
        cropImageView!!.isClipPath = true


        val manager = PanelManager()
                .setDefaultBackgroundColor(Color.WHITE)
                .setDefaultBackgroundMovable(true)
                .setDefaultBackgroundMode(BackgroundType.empty.ordinal)
                .setPhone(true)
                .setSignelVersion(true)
                .setShowFullOffice(false)
                .setEnableOffice(false)
                .create(context, true)


        cropPathBoard.setInitDelayTime(0)
        cropPathBoard.init(manager)
        // The manager is sized from the board's current width and height, so the board has to be
        // measured; the bigBitmap case therefore defers this call with post.
        val width = cropPathBoard.width
        val height = cropPathBoard.height
        manager.init(cropPathBoard.surfaceHolder, width, height)
        manager.isLongSelectedFillable = false
        manager.setSupportLongPressedSelected(false)
        manager.isSupportMultiFingerMoveImage = false
        manager.setMode(0)
        manager.setDisableAutoShape(true)
        manager.setMainPenType(PanelManager.PenType.TYPE_BRUSH)

        activity?.setFinishOnTouchOutside(false)

        manager.newNoteTemp()
        this.cropPanelManager = manager
        manager.noteUserData.setOnlyEraseStroke(true)
        manager.setPenColor(manager.context.resources.getColor(R.color.app_color, null), false)
        manager.setPenWidth(Utils.dpiTopixel(context, 1.5f))
        manager.resetBoard()

        // Copy the source image to a temporary file for the path crop board
        var file = File(imagePath)
        // A copy is made only when no temp file exists yet: the original file is copied if
        // present, otherwise the bitmap is reloaded if needed and encoded to PNG. If neither
        // source exists, nothing is written and insertImage gets a path with no file.
        if (imagePath.isEmpty() || !file.exists()) {
            imagePath = PanelManager.TEMP_IMAGE_DIR + "/crop_" + Utils.getUUID(8) + ".png"
            FileUtils.checkAndCreateParent(File(imagePath))
            file = File(image.filePath)
            if (file.exists()) {
                FileUtils.copyFile(file, File(imagePath))
            } else {
                if (image.bitmap == null) {
                    image.reloadBitmap()
                }
                if (image.bitmap != null) {
                    BitmapUtils.saveBitmapToPngFile(image.bitmap, imagePath)
                }
            }
        }

        // Inserted right after resetBoard, so the image is materials[0]; the insert handler treats
        // the first material as the image and later ones as outline pens.
        manager.insertImage(imagePath, false, 0.5f, 0.5f)

        if (splitPictures) {
            manager.setOnlyOnePen(false)
            val str = manager.context.resources.getString(R.string.hint_cut_sticker)
            manager.insertText(str, 18f, 0f, 0f, false, false)
                    ?.apply {
                        setColor(Color.BLACK)
                        setTextSize(
                                Utils.dpiTopixel(
                                        manager.context,
                                        15f
                                )
                        )
                    }

        } else {
            manager.setOnlyOnePen(true)
        }

        // Disables finger drawing here whenever the main board has it disabled.
        run {
            val activeManager = BaseActivity.getActivatedPanelManager()
            if (activeManager != null && !activeManager.isEnableFingerPen()) {
                manager.setEnableFingerPen(false)
            }
        }
        // Moves the image rect into screen coordinates; if it is narrower than the board, content
        // shifts left by a quarter of the spare width, e.g. board 1000, image 600 → offset -100.
        val m = manager.materials.firstOrNull()
        if (m != null) {
            val r = m.rect()
            manager.rectToScreenPos(r)
            if (r.width() < manager.width) {
                manager.offset((-(manager.width - r.width()) / 4).toFloat(), 0f)
            }
        }

        // The first draw and the reveal of the board wait 100 ms on the UI thread.
        Utils.runInUIThread(100) {
            manager.reDraw()
            manager.drawScreen()
            cropPathBoard.show()
        }
    }

    /**
     * Destroys the manager first, then the board on the UI thread, which lets the worker thread of
     * the insert handler call this too.
     */
    private fun freeCropPathPanelManager() {
        cropPanelManager?.apply {
            destory()
            cropPanelManager = null
        }
        Utils.runInUIThread {
            cropPathBoard?.destroy()
        }
    }

    override fun onCreateDialog(onSaveInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val inflater = activity.layoutInflater
        // Falls back to the active panel manager when none was assigned.
        if (manager == null) {
            manager = BaseActivity.getActivatedPanelManager()
        }
        val builder = AlertDialog.Builder(activity, R.style.XDialog)

        val v = inflater.inflate(R.layout.crop_image_dialog, null)
        builder.setView(v)
        val cropPathBoard = v.findViewById<PadWhiteBoard>(R.id.board)
        this.cropPathBoard = cropPathBoard
        cropImageView = v.findViewById(R.id.crop_image)

        // After recreation no image is set, so it is looked up again by the saved index;
        // out-of-range indexes and non-Image materials leave it null.
        if (image == null && manager != null && onSaveInstanceState != null) {
            val index = onSaveInstanceState.getInt("index")
            manager?.apply {
                if (index >= 0 && index < materials.size) {
                    (materials[index] as? Material)?.apply {
                        if (this is Image) {
                            setImage(this)
                        }
                    }
                }
            }
        }
        image?.apply {
            if (bitmap != null) {
                // Example: if thumbnailMaxSize were 1000, the limit is 1,300,000 pixels, so a
                // 1200×1200 bitmap (1,440,000) counts as big.
                val s = bitmap.width * bitmap.height
                bigBitmap = s > Image.thumbnailMaxSize * Image.thumbnailMaxSize * 1.3
                if (!bigBitmap) {
                    cropImageView?.setImageBitmap(bitmap)
                }
            }
        }

        val actionLayout = v.findViewById<ViewGroup>(R.id.action_layout)
        actionLayout?.show()
        cropImageView?.apply {
            recycleBitmap = false
            setFullscreen(true)
            initCropWindow()
        }
        // Resets the crop window to cover the whole image.
        val fullscreen = actionLayout.findViewById<View>(R.id.ic_fullscreen)
        fullscreen.setOnClickListener {
            cropImageView!!.setFullscreen(true)
            cropImageView!!.initCropWindow()
            cropImageView!!.invalidate()
        }
        val cropType = actionLayout.findViewById<SvgView>(R.id.crop_type)
        cropType.visibility = View.VISIBLE
        fullView = fullscreen
        cropTypeView = cropType
        // Flips between rectangle and path mode; leaving path mode hides the board and frees its
        // manager before the full-screen button returns.
        cropType.setOnClickListener {
            cropImageView?.apply {
                isClipPath = !isClipPath
                if (isClipPath) {
                    fullscreen.hide()
                    cropType.setVectorDrawable(R.drawable.ic_crop_rect)
                    enterCropPath()
                } else {
                    cropPathBoard.hide()
                    freeCropPathPanelManager()
                    cropPathBoard.destroy()
                    cropType.setVectorDrawable(R.drawable.ic_crop_path)
                    fullscreen.show()
                }
            }
        }
        val corner = actionLayout.findViewById<SvgView>(R.id.ic_corner)
        // Toggles rounded corners on the crop window and swaps the icon to match.
        corner.setOnClickListener {
            cropImageView!!.isRoundCorner = !cropImageView!!.isRoundCorner
            if (cropImageView!!.isRoundCorner) {
                corner.setVectorDrawable(R.drawable.ic_corner_right)
            } else {
                corner.setVectorDrawable(R.drawable.ic_round)
            }
        }
        val insertToThisNote = actionLayout.findViewById<View>(R.id.insert_to_note)
        // Confirms the crop. In path mode each pen outline cuts the image first; then the result
        // replaces the image's bitmap on a worker thread.
        insertToThisNote.setOnClickListener {
            image?.let { image ->
                if (cropping) {
                    return@setOnClickListener
                }
                var pathBmp: Bitmap? = null
                // Only path mode has a crop manager; an empty board ends the tap without changing
                // anything.
                cropPanelManager?.apply {
                    val image0 = materials.firstOrNull()
                    if (image0 == null) {
                        return@setOnClickListener
                    }
                    if (image0 is Image) {
                        // Cut the image along each drawn pen path
                        for (i in 1 until materials.size) {
                            materials.getOrNull(i)?.apply {
                                if (this is Pen) {
                                    val matrix = ShapeMatrix()
                                    val p = toPath(matrix)
                                    p.close()
                                    image0.bitmap?.apply {
                                        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                        val c = Canvas()
                                        c.setBitmap(resultBitmap)
                                        val pp = Path(p)
                                        val paint = Paint()
                                        PenAction.initPaint(paint)
                                        paint.style = Paint.Style.FILL
                                        c.drawPath(pp, paint)
                                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                                        c.drawBitmap(this, 0f, 0f, paint)
                                        val r1 = rect()
                                        val rf = r1.toRectF()
                                        // The pen bounds are clamped to the bitmap, e.g. bounds
                                        // (-20, 30, 200×100) on a 150×120 bitmap give x1 0, y1 30,
                                        // w 150 (200+0 > 150), h 90 (100+30 > 120).
                                        val x1 = rf.left.toInt().let {
                                            if (it < 0)
                                                0
                                            else
                                                it
                                        }
                                        val y1 = rf.top.toInt().let {
                                            if (it < 0)
                                                0
                                            else
                                                it
                                        }
                                        val w = rf.width().toInt().let {
                                            if (it + x1 > resultBitmap.width) {
                                                resultBitmap.width - x1
                                            } else {
                                                it
                                            }
                                        }
                                        val h = rf.height().toInt().let {
                                            if (it + y1 > resultBitmap.height)
                                                resultBitmap.height - y1
                                            else
                                                it
                                        }
                                        // Zero or negative sizes are skipped, because createBitmap
                                        // cannot take them.
                                        if (w > 0 && h > 0) {
                                            pathBmp = Bitmap.createBitmap(
                                                    resultBitmap,
                                                    x1,
                                                    y1,
                                                    w,
                                                    h
                                            )
                                        }
                                        image0.free()
                                    }


                                }
                            }
                        }
                    }
                }

                // Set before the thread starts and cleared in finally, together with the busy
                // flag, even if the work throws.
                cropping = true
                manager?.setBusy(true)
                Utils.runInNewThread {
                    try {
                        val r = image.rect()
                        val oldPath = image.filePath
                        // No cut bitmap in path mode means there was no usable outline: the dialog
                        // just closes and the image is unchanged. In rectangle mode the crop
                        // window's result is used.
                        if (null == pathBmp) {
                            if (cropImageView?.isClipPath == true) {
                                freeCropPathPanelManager()
                                Utils.runInUIThread {
                                    this@CropImageDialog.dismiss()
                                }

                                return@runInNewThread
                            }
                            image.setBitmap(cropImageView!!.croppedImage)
                        } else {
                            image.setBitmap(pathBmp!!)
                        }
                        // Both clears run on the UI thread because this block runs on a worker
                        // thread.
                        Utils.runInUIThread {
                            cropImageView!!.setImageDrawable(null)
                            cropImageView!!.setImageBitmap(null)
                        }
                        // Read after setBitmap, so the action holds the file paths from before and
                        // after the change.
                        val newPath = image.filePath
                        val r1 = image.rect()
                        val action = ConvertImageAction(oldPath, newPath)
                        action.materials.add(image)
                        // The old bounds are merged with the new ones, so the redraw also clears
                        // the area the larger old image covered.
                        r.union(r1)
                        manager?.apply {
                            addAction(currentPage, action)
                            selectionManager.apply {
                                setSelectedMaterials(Collections.singletonList(image))
                            }
                            reDrawWidthPadding(r)
                            handleSelectedRelease(r1)
                        }

                        freeCropPathPanelManager()
                        dismiss()
                    } finally {
                        manager?.setBusy(false)
                        cropping = false
                    }
                }
            }
        }

        // Cancel leaves the image unchanged; path mode is torn down first if it is active.
        actionLayout.findViewById<View>(R.id.cancel).setOnClickListener {
            if (cropPanelManager != null) {
                freeCropPathPanelManager()
            }
            dismiss()
        }
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        // Big bitmaps skip the rectangle view; enterCropPath is posted to the board so that it
        // runs later, not during dialog creation.
        if (bigBitmap) {
            fullscreen.hide()
            cropType.setVectorDrawable(R.drawable.ic_crop_rect)
            cropPathBoard.post { enterCropPath() }
        }
        return dialog
    }

    /**
     * Only the index is saved; the image is looked up again from the manager in onCreateDialog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("index", imageIndex)
        super.onSaveInstanceState(outState)
    }

    /**
     * The width follows the activity's decor view: below 400 px (also the default 300 used when
     * none can be read) the dialog fills the width, otherwise it takes 80%, e.g. 1080 → 864.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.apply {
                val params = attributes
                var width = 300
                this@CropImageDialog.activity?.apply {
                    window?.decorView?.measuredWidth?.apply {
                        width = this
                    }
                }
                if (width < 400) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    params.width = (width * 0.8f).toInt()
                }
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT

                attributes = params
            }
        }
    }

    /**
     * The index is found with indexOf, so an image that is not in the manager gives -1; without a
     * manager the previous index is kept.
     */
    fun setImage(image: Image?) {
        manager?.apply {
            imageIndex = materials.indexOf(image)
        }
        _image = image
    }
}
