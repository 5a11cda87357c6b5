/*
 * Extension functions on PadActivity that drive four pieces of pad UI. The first uploads note
 * pages and shows the returned link as a QR code in a dialog. The second shows a zoom percentage
 * hint that hides itself after a delay. The last two are bubble dialogs for picking a shape's fill
 * color, or its pen color and stroke width. Both pickers write each choice to the preview view and
 * to the panel managers, store it in NoteBaseActivity.mUserData, and save it through
 * saveNoteUserData. The private top-level variables are shared state that each call of
 * showShapeFillColorPicker overwrites.
 */
package com.obtenor.draw

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.VerticalScrollBarDecoration
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.drawable.ShapeMaterial
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.show
import com.zhouyou.view.seekbar.SignSeekBar
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import java.io.IOException

// Marks that no color of the color list is selected
private val UNVALID_COLOR = Color.TRANSPARENT
/**
 * Holds only the views of the most recently opened fill picker, because each
 * showShapeFillColorPicker call replaces these values.
 */
private var adapter: SquareColorPickerAdapter? = null
private var currentColor = 0
private var mColorPickerView: ColorPanelView? = null
private var mColorsView: RecyclerView? = null

fun PadActivity.showQr(notePath: String?, pages: List<Int>?) {
    showLoading()
    // The layout and dialog are built on the calling thread before the upload starts, so the
    // callbacks only fill them in and show them.
    val qrLayout = layoutInflater.inflate(R.layout.qr_layout, null) as ViewGroup
    val qr = qrLayout.findViewById<View>(R.id.qr) as ImageView
    qrDialog = AlertDialog.Builder(this, R.style.XDialog).setView(qrLayout).create()
    url = ""
    // The upload runs on a new thread, and the runInUIThread block at its end dismisses the
    // loading indicator even when uploadImages throws.
    Utils.runInNewThread {
        try {
            url = uploadImages(notePath, pages, object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(responseBody: ResponseBody) {
                    try {
                        // If reading the body fails, url becomes null and no QR code is shown.
                        url = responseBody.string()
                    } catch (e: IOException) {
                        XLog.dbg("ur--------")
                        url = null
                        showToast(R.string.upload_image_failed)
                    }
                    XLog.dbg("url==" + url)
                    dismissLoading()
                    // Any earlier QR bitmap is recycled before a new one replaces it. The
                    // isRecycled check keeps the same bitmap from being recycled twice.
                    if (url != null) {
                        if (mQrBitmap != null) {
                            if (!mQrBitmap!!.isRecycled) {
                                mQrBitmap!!.recycle()
                            }
                        }
                        // The same derived link is both encoded in the QR bitmap and shown as text
                        // under it.
                        val qrUrl = createNoteUrl(url)
                        mQrBitmap = createQrBitmap(qrUrl)
                        // View updates and showing the dialog are posted to the UI thread. The
                        // transparent window background is set after show, so only the inflated
                        // layout is visible.
                        Utils.runInUIThread {
                            qr.setImageBitmap(mQrBitmap)
                            qrLayout.findViewById<TextView>(R.id.qr_url)?.text = qrUrl
                            qrDialog?.let { dialog ->
                                dialog.show()
                                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                            }
                        }
                    }
                }

                // When the upload fails, the error is logged, loading is hidden and a toast is
                // shown. The QR dialog is not shown.
                override fun onError(e: Throwable) {
                    XLog.error("upload images:" + Utils.getStackTrace(e))
                    dismissLoading()
                    showToast(R.string.upload_image_failed)
                }

                override fun onComplete() {
                }
            })
        } catch (e: Exception) {
            // An exception from starting the upload clears url and is only logged; no toast is
            // shown for it.
            url = null
            XLog.error("upload note: " + Utils.getStackTrace(e))
        }
        Utils.runInUIThread {
            dismissLoading()
        }
    }
}

fun PadActivity.showScaleHint(scale: Float) {
    // Clearing the pending hide message stops a hint from an earlier call from disappearing while
    // the new scale is displayed.
    mHandle.removeMessages(PadActivity.MSG_HIDE_SCALE_INFO)
    Utils.runInUIThread {
        initScaleHint() // it inflates views: on the UI thread, as a note loading off it changes the scale too
        mScaleHint!!.visibility = View.VISIBLE
        mScaleHint!!.isClickable = true
        mScaleReset!!.isClickable = true
        mScaleLock!!.isClickable = true
        //默认应该锁定缩放的
        val locked = (sharedPreferences.getBoolean("scaleLock", true))
        mScaleLock!!.isActivated = (!locked)
        if (mScaleLock!!.isActivated) {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_locked)
        } else {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_unlocked)
        }
        for (panelManager in BaseActivity.getPanelManagers()) {
            panelManager.isEnableScale = (locked)
        }
        mScaleHint!!.alpha = (1.0f)
        // Scale is shown as a whole percentage padded to three characters, e.g. 1.25 gives "125%"
        // and 0.5 gives " 50%".
        mScaleText!!.text = String.format("%3.0f%%", scale * 100)
        // Removing again inside the posted block leaves exactly one hide message, due 3.2 seconds
        // after the latest update.
        mHandle.removeMessages(PadActivity.MSG_HIDE_SCALE_INFO)
        mHandle.sendEmptyMessageDelayed(PadActivity.MSG_HIDE_SCALE_INFO, 3200L)
    }
}

/**
 * Index selects which slot of shapeFillColors remembers the choice. The default of -1 means no
 * slot is updated.
 */
fun PadActivity.showShapeFillColorPicker(currentView: SvgView, index: Int = -1, type: ShapeMaterial.DrawType) {
    val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.shape_pen_settings, null) as ViewGroup
    view.show()
    // If no panel manager is active, the function returns before the dialog is shown.
    val manager = BaseActivity.getActivatedPanelManager() ?: return
    view.isClickable = true

    DialogUtils.showDialog(this, view, currentView, null, if (isHVToolbarVertical) com.xujiaji.happybubble.Auto.LEFT_AND_RIGHT else com.xujiaji.happybubble.Auto.UP_AND_DOWN, true, false) {
    }
    currentColor = Color.WHITE

    adapter = SquareColorPickerAdapter(this, NoteBaseActivity.mUserData!!.customColors!!)
    mColorPickerView = view.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
    mColorsView = view.findViewById<View>(R.id.color_picker) as RecyclerView

    mColorsView!!.layoutManager = GridLayoutManager(this, 7)
    initPenColorList()
    mColorsView!!.adapter = adapter
    mColorsView!!.addItemDecoration(VerticalScrollBarDecoration())

    adapter!!.setOnItemClickListener(object : SquareColorPickerAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The position is checked against customColors before it is used as an index into that
            // list.
            if (!inList(position, NoteBaseActivity.mUserData!!.customColors)) {
                return
            }
            val selectColor = NoteBaseActivity.mUserData!!.customColors!![position]
            setPenWidthColor(currentView, selectColor)
            // Only the manager that was active when the dialog opened gets the fill color. The pen
            // picker below updates every panel manager instead.
            manager.fillColor = selectColor

            //保存默认颜色
            if (index >= 0) {
                val shapeFillColors = NoteBaseActivity.mUserData?.shapeFillColors
                // An index outside the list is skipped. For example, with three entries only 0..2
                // are written, so index 3 changes nothing.
                if (shapeFillColors != null && index in 0..(shapeFillColors.size - 1)) {
                    shapeFillColors[index] = selectColor
                }
            }

            //保存颜色
            saveNoteUserData()
        }
    })
    // A color from the panel takes the same path as a list click. The list selection is then
    // cleared, because the chosen color need not be one of its entries.
    mColorPickerView?.setOnColorChangedListener { color ->
        setPenWidthColor(currentView, color)
        manager.fillColor = color

        //保存默认颜色
        if (index >= 0) {
            val shapeFillColors = NoteBaseActivity.mUserData?.shapeFillColors
            if (shapeFillColors != null && index in 0..shapeFillColors.size - 1) {
                shapeFillColors[index] = color
            }
        }
        saveNoteUserData()
        setColorPickerSelect(UNVALID_COLOR)
    }
}

/**
 * Index selects the slot in shapeColors that remembers the chosen pen color. The value -1 skips
 * saving a default.
 */
fun PadActivity.showShapePenColorPicker(currentView: SvgView, index: Int = -1) {
    XLog.dbg("参数参数参数---" + index)
    val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.shape_pen_settings, null) as ViewGroup

    // Without an active panel manager, the function returns before any listener is attached or the
    // dialog is shown.
    if (BaseActivity.getActivatedPanelManager() == null) return
    view.visibility = View.VISIBLE
    view.isClickable = true

    var mColor = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.color_picker)
    mColor?.let {
        // Unlike the fill picker, this grid uses PadActivity.defaultPenColorPickerSpanCount
        // columns and a local adapter instead of the shared variables.
        it.layoutManager = GridLayoutManager(this, PadActivity.defaultPenColorPickerSpanCount)
    }
    initPenColorList()
    val adapter = SquareColorPickerAdapter(this, (NoteBaseActivity.mUserData!!.customColors)!!)
    mColor?.adapter = adapter
    var colorPanelView = view.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
    mColor!!.addItemDecoration(VerticalScrollBarDecoration())
    colorPanelView.setOnColorChangedListener { currentColor ->
        setPenWidthColor(currentView, currentColor)
        for (panelManager in BaseActivity.getPanelManagers()) {
            // The pen color is set on every panel manager, not only the active one, with false
            // passed as the second argument.
            panelManager.setPenColor(currentColor, false)
        }
        //默认颜色
        if (index >= 0) {
            val shapeColors = NoteBaseActivity.mUserData?.shapeColors
            if (shapeColors != null && index in 0..(shapeColors.size - 1)) {
                shapeColors[index] = currentColor

            }
        }
        //保存颜色
        saveNoteUserData()

    }
    //颜色
    adapter!!.setOnItemClickListener(object : SquareColorPickerAdapter.OnItemClickListener {
        override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            //点击 颜色
            if (!inList(position, NoteBaseActivity.mUserData!!.customColors)) {
                return
            }
            val selectColor = NoteBaseActivity.mUserData!!.customColors!![position]

            // A list click updates the panel managers first and the preview view second, which is
            // the reverse of the panel-color listener above.
            for (panelManager in BaseActivity.getPanelManagers()) {
                panelManager.setPenColor(selectColor, false)
            }
            setPenWidthColor(currentView, selectColor)
            //默认颜色
            if (index >= 0) {
                val shapeColors = NoteBaseActivity.mUserData?.shapeColors
                if (shapeColors != null && index in 0..(shapeColors.size - 1)) {
                    shapeColors[index] = selectColor

                }
            }
            //保存颜色
            saveNoteUserData()
        }
    })
    val mPenWidthSeekBar = view.findViewById<SignSeekBar>(R.id.pen_width_seekbar)
    //先Default Width
    val manager2 = BaseActivity.getActivatedPanelManager()
    // The seek bar starts at the active manager's pen width, converted from pixels to the bar's
    // pen-width scale.
    if (manager2 != null) mPenWidthSeekBar.setProgress(pixelToPenWidth(manager2.penWidth))
    mPenWidthSeekBar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
        override fun onProgressChanged(bar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
            // Only user changes are applied, so setting the progress from code does not write
            // widths or save user data.
            if (fromUser) {
                setPenWidthStrokeWidth(currentView, progressFloat)
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.penWidth = penWidthToPixel(progressFloat)
                }
                // The stored stroke width uses the same pixel conversion as the panel managers, so
                // newly drawn shapes and the saved default agree.
                NoteBaseActivity.mUserData!!.shapeInfo.strokeWidth = penWidthToPixel(progressFloat)
                saveNoteUserData()
            }
        }

        override fun getProgressOnActionUp(bar: SignSeekBar, progress: Int, progressFloat: Float) {
        }

        override fun getProgressOnFinally(bar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
        }
    })

    // The bubble opens only after all listeners are attached. It is placed left or right of the
    // anchor when the toolbar is vertical, and above or below it otherwise.
    DialogUtils.showDialog(this, view, currentView, null, if (isHVToolbarVertical) com.xujiaji.happybubble.Auto.LEFT_AND_RIGHT else com.xujiaji.happybubble.Auto.UP_AND_DOWN, true, false) {

    }
}
