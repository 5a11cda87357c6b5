/*
 * Hosts a PanelGlView driven by a PanelManager and layers the editing overlays on top of it:
 * selection menu and colour picker, rotation handle, floating text editor, content, area and
 * text-selection menus, page-add buttons, history tools, a scroll slider and a zoom frame linking
 * a main and a side board. init(panelManager) or sideInit attaches the manager and view, then runs
 * delayInit, initInsertText, initHandWritingText and the slider and history set-up, all of which
 * dereference panelManager. After that, PanelManager callbacks place and hide the overlays, while
 * dispatchTouchEvent decides in text mode whether a touch edits text before the panel sees it.
 * destroy unregisters the listeners and detaches the overlays.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.ConvertTextDialog
import com.obtenor.draw.dialog.CropImageDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.service.TranslationService
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.LocationDisplayAdapter
import com.obtenor.ocr.OcrManager
import com.obtenor.paint.PaintView
import com.obtenor.paint.action.RotateAction
import com.obtenor.paint.action.UpdateTextAction
import com.obtenor.paint.core.HandWriteAi
import com.obtenor.paint.core.MaterialLinkHelper
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.NoteLocation2
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.AdvanceMaterial
import com.obtenor.paint.drawable.FunPen
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.ClipBoardUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.ToastUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.cursorLine
import com.obtenor.paint.utils.getLineBottom
import com.obtenor.paint.utils.getLineTop
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.obtenor.paint.views.PanelGlView
import com.qiniu.android.storage.UploadManager
import com.qiniu.util.Auth
import com.richpath.RichPath
import com.richpath.RichPathView
import com.richpath.richpathanimator.RichPathAnimator
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import com.zhouyou.view.seekbar.SignSeekBar
import com.zhouyou.view.seekbar.SignSeekBar.OnProgressChangedListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.atan


/**
 * Maps a stored orientation code to the panel's swipe direction: only 1 gives HORIZONTAL, so 0, 2
 * or any other value falls back to VERTICAL.
 */
fun toPanelSwipeOrientation(orientation: Int) =
    if (orientation == 1) {
        PanelManager.SwipeOrientation.HORIZONTAL
    } else {
        PanelManager.SwipeOrientation.VERTICAL
    }

/**
 * 白板控制类
 *
 * Hosts the panel view and a floating text editor on top of it, and routes touches between them
 * before the panel sees them.
 */
class PadWhiteBoard @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null, defStyleAttr:Int =
    0, defStyleRes: Int=0): RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Colour picker popup: init() looks it up in this layout, and delayInit replaces it with an
     * inflated select_stroke_layout that is added above the selection menu.
     */
    private var mColorPickerLayout: RelativeLayout? = null
    /**
     * Free colour panel inside the picker; its currentX and currentY are reset to -1 whenever a
     * tab is opened or a grid colour is chosen, so no point stays marked.
     */
    private var mColorPickerView: ColorPanelView? = null
    /**
     * Edge (stroke colour) tab. Its isSelected state decides whether ColorPanelView picks go to
     * the edge, the fill or the pen colour; delayInit rebinds it to the selection menu's view.
     */
    private var mSelectedEdgeLayout: View? = null
    /**
     * Fill tab, the counterpart of mSelectedEdgeLayout; the click handlers leave at most one of
     * the two selected.
     */
    private var mSelectedFillLayout: View? = null
    private var selectedLockLayout: TextView? = null
    /**
     * Fill opacity slider and its percentage label; they are shown for fill edits and hidden when
     * the stroke controls open or the selection is empty.
     */
    private var fillAlphaSeekBar: SignSeekBar? = null
    private var fillAlphaText: TextView? = null
    private var rotationView: SvgView? = null
    /**
     * Handle offsets set by updateRotationPosition and subtracted from the handle position when
     * the rotation angle is measured; onRotateTouch resets the Y offset to 0 on every down.
     */
    private var rotationViewOffsetX = 0f
    private var rotationViewOffsetY = 0f
    /**
     * Raw screen position of the previous rotation touch event; it is updated on each move, so
     * moveX and moveY are per-event deltas rather than totals since the down.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Angle the selection had when the rotation drag began; it is reset to 0 on down, so the
     * rotation applied is afterAngle - beforeAngle, which is the snapped handle angle.
     */
    private var beforeAngle = 0f
    /**
     * Mirrors whether the colour picker is open; the tab handlers read it to choose between
     * toggling the picker and only switching between edge and fill.
     */
    private var selectMenuIsShow = false

    /**
     * Which property the picker edits: DRAW_TYPE_EDGE (1) for the stroke colour, 0 for the fill
     * colour.
     */
    private var mDrawType = DRAW_TYPE_EDGE
    /**
     * Colour pushed into mColorPickerView by setColorPickerSelect; grid picks and the stroke tab
     * update it.
     */
    private var currentColor = -1
    /**
     * Union of the padded rects redrawn during a rotation drag; while it is empty the next move
     * counts as the first, which triggers a redraw around the origin rect.
     */
    private var rotationLastRect = Rect()
    /**
     * Grid adapter for the user's custom colours, created in delayInit; setColorPickerSelect and
     * the colour handlers dereference it, so they must not run before delayInit.
     */
    private var adapter: SquareColorPickerAdapter? = null


    /**
     * Opens a ConvertTextDialog for originText on the panel manager's context.
     */
    private fun showConvertTextDialog(panelManager: PanelManager, originText: String,
                                      recognizeResult: Any?) {
        val convertTextDialog = ConvertTextDialog(panelManager, originText, panelManager.context, true)
        convertTextDialog.show()
    }

    /**
     * Saves the selection as a sticker, only inside a PadActivity and only after the VIP check
     * passes; a missing panel manager makes it a no-op.
     */
    private fun onStickerClick(view: View) {
        SensorsCollection.eventViewClick(view, "保存为贴纸")
        val context = context
        if (context is PadActivity) {
            if (!NoteBaseActivity.checkVipFeature(context, R.string.sticker_add, false)) {
                //没有权限直接返回
                return
            }
            val panelManager = panelManager
            if (panelManager != null) {
                StickerManager.instance.showStickerDialog(panelManager, false)
            }
        }
    }

    /**
     * Links the first selected material. Users without the pro feature get a toast instead, and an
     * empty selection does nothing.
     */
    private fun onGenerateLinkClick(view: View) {
        SensorsCollection.eventViewClick(view, "生成链接")
        val panelManager = panelManager ?: return
        if (!panelManager.canUseProFeature()) {
            BaseActivity.showProToast(context as Activity, R.string.hyperlink)
            return
        }
        val selectedTexts = panelManager.selectedMaterials
        if (selectedTexts != null) {
            val m: Material? = selectedTexts.firstOrNull()
            if (m != null) {
                // The selection is cleared and the panel redrawn before the material is handed to
                // MaterialLinkHelper.
                panelManager.unselectAll()
                panelManager.reDraw()
                MaterialLinkHelper.linkMaterial(panelManager, m)
            }
        }
    }


    private fun onPasteClick(view: View) {
        Utils.runInNewThread {
            val clipboard = context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val panelManager = panelManager!!
            panelManager.getSelectionManager().copySelectedToPasteFile()
            mSelectedEdgeLayout!!.isSelected = false
            mSelectedFillLayout!!.isSelected = false
            val clip = ClipData
                .newRawUri("note", Uri.parse("note://${PanelManager.PASTER_PAGE_TEMP_FILE_PATH()}"))
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            // Deletion comes after the copy, so the paste file already holds the removed
            // materials.
            panelManager!!.getSelectionManager().deleteSelected()

            val rect = panelManager!!.getSelectionManager().getSelectedRect()
            panelManager!!.unselectAll()
            panelManager!!.reDrawWidthPadding(rect)
        }
    }

    /**
     * Same as onPasteClick without the delete: the selection stays on the page while the clipboard
     * points at its copy in the paste file.
     */
    private fun onCopyClick(view: View) {
        Utils.runInNewThread {
            val panelManager = panelManager!!
            panelManager.getSelectionManager().copySelectedToPasteFile()
            mSelectedEdgeLayout!!.isSelected = false
            mSelectedFillLayout!!.isSelected = false
            val clipboard = context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData
                .newRawUri("note", Uri.parse("note://${PanelManager.PASTER_PAGE_TEMP_FILE_PATH()}"))
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * Brings the selected materials to the front and clears the selected state of both colour
     * tabs.
     */
    private fun onEdgeSelectClick(view: View) {
        val panelManager = panelManager!!
        panelManager.getSelectionManager().bringSelectedToFront(true)
        mSelectedEdgeLayout!!.isSelected = false
        mSelectedFillLayout!!.isSelected = false
    }

    /**
     * Sends the selected materials to the back and clears both colour tabs.
     */
    private fun onFillSelectClick(view: View) {
        val panelManager = panelManager!!
        panelManager.getSelectionManager().sendSelectedToBack(true)
        mSelectedEdgeLayout!!.isSelected = false
        mSelectedFillLayout!!.isSelected = false

    }

    /**
     * Drives the rotation handle. originRect and downOriginRect are the same Rect objects for the
     * whole gesture (delayInit passes lastRect and curRect): down captures the selection bounds,
     * each move previews the rotation on the working canvas, and up commits it as a RotateAction.
     * The angle comes from the handle's position relative to the centre of originRect.
     */
    private fun onRotateTouch(originRect: Rect, downOriginRect: Rect, view: View?, event: MotionEvent): Boolean {
        val panelManager = panelManager!!
        // Returns true even when nothing is done, so the gesture is still consumed. A single
        // locked image (isLocked) is never rotated.
        if (panelManager.selectedMaterials.isEmpty()) {
            return true
        }
        // Without a current page in the selector there is no matrix for the rotation, so the touch
        // is swallowed.
        val page = panelManager.selector?.currentPage ?: return true

        val selectedMaterialsCount = panelManager.selectedMaterials.size
        if (selectedMaterialsCount == 1) {
            val m = panelManager.selectedMaterials.firstOrNull()
            if (m is Image && m.isLocked()) {
                return true
            }

        }

        // Down: originRect becomes the union of the selected rects in image coordinates,
        // downOriginRect keeps that image-space copy, and originRect is then converted to screen
        // coordinates for the angle maths.
        if (event.isDown()) {
            downX = event.rawX
            downY = event.rawY
            originRect.setEmpty()
            panelManager.selectedMaterials.forEach {
                // Each selected material is marked unvalid() for the drag; the up branch calls
                // valid() on it again.
                it.unvalid()
                originRect.union(it.rect())
            }
            downOriginRect.set(originRect)
            rotationLastRect.setEmpty()
            beforeAngle = 0F

            // The selector frame is turned off while rotating and back on when the gesture ends.
            panelManager.setDrawSelector(false)
            panelManager.rectToScreenPos(originRect, page.getScreenMatrix(panelManager))
            panelManager.handleSelectedRelease(null)
            // One material gets a redraw around itself; several get a padded redraw of their joint
            // image-space bounds.
            if (selectedMaterialsCount == 1) {
                val m = panelManager.selectedMaterials
                panelManager.reDrawAroundMaterial(m.first())
            } else {
                panelManager.reDrawWidthPadding(downOriginRect)
            }
            // With this offset at 0, the handle's y, which updateRotationPosition put at the
            // rect's centre Y, gives dy near 0 and a positive dx on the first move, so the first
            // angle is near 0.
            rotationViewOffsetY = 0f
            return true
        }
        val pageMatrix = page.getScreenMatrix(panelManager)
        // The touched view is hidden for the rest of the drag and made visible again on up.
        view?.visibility = View.GONE
        val matrix = ShapeMatrix()
        // Per-event delta; the handle moves by the same amount so it follows the finger.
        val moveX = event.rawX - downX
        val moveY = event.rawY - downY
        downX = event.rawX
        downY = event.rawY
        val dx: Float
        val dy: Float
        if (rotationView != null) {
            rotationView!!.x += moveX
            rotationView!!.y += moveY
            // dx and dy are the handle's offset from the centre of the selection on screen, less
            // the offsets stored by updateRotationPosition.
            dx = rotationView!!.x - originRect.centerX() - rotationViewOffsetX
            dy = rotationView!!.y - originRect.centerY() - rotationViewOffsetY
        } else {
            dx = 0f
            dy = 0f
        }

        // atan(dy / dx) in degrees lies between -90 and 90. Example: dx = 100, dy = 100 gives 45;
        // dx = 100, dy = -100 gives -45.
        var a = (atan((dy / dx).toDouble()) * 180 / 3.141592653589793).toFloat()

        matrix.angle = a

        // Points left of the centre are moved into the other half-turn by subtracting 180.
        // Example: dx = -100, dy = -100 gives 45 - 180 = -135, and dx = -100, dy = 0 gives -180;
        // angles therefore run from about -270 up to 90.
        if ((dx <= 0 && dy >= 0) || (dx < 0 && dy < 0))
            matrix.angle -= 180

        val afterAngle: Float
        // Straight up or down makes dy / dx infinite. dx = 0, dy = -100 ends at -90; dx = 0, dy =
        // 100 starts at 90, becomes -90 through the half-turn step and is then pinned to -270
        // because dy is positive.
        if (abs(matrix.angle + 90) < 1) {
            if (dy < 0)
                matrix.angle = -90f
            else
                matrix.angle = -270F
        }

        //吸附到 A 边
        val r = abs(matrix.angle)
        // Angles within 2 degrees of 0, -90, -180 or -270 take that exact value, so -88.5 becomes
        // -90 and -181.9 becomes -180; anything else is used as measured.
        afterAngle = when {
            r < 2 -> { //0
                0F
            }
            abs(90 + matrix.angle) < 2 -> { //-90
                -90F
            }
            abs(180 + matrix.angle) < 2 -> { //-180
                -180F
            }
            abs(270 + matrix.angle) < 2 -> { //-270
                -270F
            }
            else -> {
                matrix.angle
            }
        }

        // Up commits: materials become valid again, the selector is re-enabled and the working
        // canvas released before the rotation is applied for real.
        if (event.isUp()) {
            view?.visibility = View.VISIBLE
            val rect = Rect()
            for (m in panelManager.selectedMaterials) {
                m.valid()
                rect.union(m.rect())
            }
            panelManager.setDrawSelector(true)
            panelManager.releaseWorkingCanvas()
            // The action records the image-space rect from the down and both angles, so it
            // describes the rotation around that same rect.
            val annotation = RotateAction(panelManager)
            annotation.rotateRect.set(downOriginRect)
            annotation.beforeAngle = beforeAngle
            annotation.afterAngle = afterAngle
            annotation.materials.addAll(panelManager.selectedMaterials)

            // The rotation is applied here with doTransform around downOriginRect; the action is
            // only added afterwards, not redone, so the materials turn once.
            val m = ShapeMatrix()
            m.angle = annotation.afterAngle - annotation.beforeAngle
            m.toOrCreateRotateRect().set(downOriginRect)
            for (element in panelManager.selectedMaterials) {
                element.doTransform(m)
            }
            // Bounds are refreshed before the action is stored, so the release handler receives
            // the rotated bounds.
            panelManager.selector!!.updateBounds()
            panelManager.addAction(panelManager.getCurrentPage(), annotation)
            panelManager.reDraw()
            panelManager.handleSelectedRelease(panelManager.selector!!.getBoundsCopy())
        } else {
            // Move: the working canvas is cleared and every selected material drawn on it rotated
            // around downOriginRect, using transform() here while doTransform() is used only on
            // up.
            val canvas = panelManager.workingCanvas
            // Only the first move redraws around originRect; later moves just repaint the working
            // canvas.
            if (rotationLastRect.isEmpty)
                panelManager.reDrawWidthPadding(originRect)

            PanelUtils.cleanCanvas(canvas)
            val m = ShapeMatrix()
            m.angle = afterAngle - beforeAngle
            m.toOrCreateRotateRect().set(downOriginRect)
            for (element in panelManager.selectedMaterials) {
                element.transform(m)
                element.draw(canvas, pageMatrix)
                val rectF = element.rect()
                val r = rectF.outset(panelManager.defaultPadding())
                // Collects the padded areas this preview touched; once non-empty it marks that the
                // first move has happened.
                rotationLastRect.union(r)
            }
            panelManager.drawScreen()
        }
        return true
    }


    /**
     * Applies a picked colour to the selection: in fill mode (mDrawType 0) as fill colour,
     * otherwise as edge colour, which is also remembered in selectedEdgeColor. Afterwards no grid
     * square stays highlighted.
     */
    private fun onEdgeColorPicked(color: Int) {
        if (mDrawType == 0) {
            val panelManager = panelManager!!
            panelManager.getSelectionManager().setSelectedFillColor(true, color)
        } else {
            this@PadWhiteBoard.selectedEdgeColor = color
            val panelManager = panelManager!!
            panelManager.getSelectionManager().setSelectedEdgeColor(true, color)
        }
        adapter!!.updatePosition(-1)
        adapter!!.notifyDataSetChanged()

        setColorPickerSelect(UNVALID_COLOR)
    }

    // 只消费点击，不做处理
    private fun onNoopClick(view: View) {
    }

    /**
     * Any down on the picker closes it; returning false lets the touch carry on to the views
     * underneath.
     */
    private fun onColorPickerTouch(view: View, event: MotionEvent): Boolean {
        if (event.isDown()) {
            mColorPickerLayout!!.hide()
        }
        return false
    }

    /**
     * Toggles the lock of a single selected AdvanceMaterial; any other selection size or type
     * leaves everything unchanged.
     */
    private fun onLockClick(view: View) {
        val panelManager = panelManager ?: return
        val selectedTexts = panelManager.selectedMaterials
        val size = selectedTexts.size
        if (size == 1) {
            val m = selectedTexts.firstOrNull()
            if (m is AdvanceMaterial) {
                m.setLocked(!m.isLocked())
                if (m.isLocked()) {
                    SensorsCollection.eventViewClick(view, "锁定图片")
                    // Locking clears the selection and re-renders everything, then asks
                    // ActivityUtils.showGuidHint for the lock guide with a 2000 ms delay.
                    panelManager.selectionManager.clearSelection()
                    panelManager.reRenderAll(true)
                    context?.let {
                        val sharedPreferences = it.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                        if (it is Activity) {
                            ActivityUtils.showGuidHint(it, sharedPreferences,
                                    null, R.string.how_to_select_lock_image,
                                    2, "unlock_image", delay = 2000)

                        }
                    }
                }

                // The lock button is activated while the material is locked and offers the
                // opposite action as its label, so a locked material shows unlock.
                selectedLockLayout?.let {
                    it.isActivated = m.isLocked()
                    if (m.isLocked()) {
                        it.setText(R.string.unlock)
                    } else {
                        it.setText(R.string.lock)
                    }
                }
            }
        }
    }


    /**
     * Opens the edge colour controls. The picker toggles, except when it is already open in fill
     * mode, where it stays open and switches to edge. The fill opacity controls are hidden because
     * they apply to fills only.
     */
    private fun onStrokeClick(view: View) {
        mColorPickerLayout!!.findViewById<View>(R.id.stroke_layout).show()
        mSelectedEdgeLayout!!.isSelected = true
        mSelectedFillLayout!!.isSelected = false
        fillAlphaSeekBar?.hide()
        fillAlphaText?.hide()

        // The panel starts from the remembered edge colour.
        currentColor = selectedEdgeColor
        if (!selectMenuIsShow || mDrawType == DRAW_TYPE_EDGE) {
            mColorPickerLayout!!.visibility = if (mColorPickerLayout!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
        mDrawType = DRAW_TYPE_EDGE
        setColorPickerSelect(UNVALID_COLOR)
        // -1 for both coordinates clears the marked point on the colour panel.
        this@PadWhiteBoard.mColorPickerView!!.currentX = -1
        this@PadWhiteBoard.mColorPickerView!!.currentY = -1
        this@PadWhiteBoard.mColorPickerView!!.postInvalidate()
    }

//    用于展示文字输入框
    private var mTextLayout: View? = null

    /**
     * Floating handle kept at the handwriting text's top-right corner; built on first use by
     * HandWritingWidthHandle.
     */
    private val moveTextView: SvgView by lazy(HandWritingWidthHandle(this))
    /**
     * Handwriting text shown with the floating handle. Setting the same object again is ignored; a
     * new non-null text refreshes TextMenuTool from it and asks a PadActivity to show the text
     * menu.
     */
    var handWrtingText: Text?
        get() = _handWrtingText
        set(text) {
            if (text == _handWrtingText) {
                return
            }
            _handWrtingText = text
            text?.let {
                TextMenuTool.updateInfoFromText(panelManager, it)
                (context as? PadActivity)?.showTextMenu()
            }
        }
    /**
     * Text being edited or selected. The setter ignores the same object, calls valid() on the
     * previous text, remembers the selector's current page in textPage and notifies onTextChanged
     * on every real change.
     */
    private var text: Text?
        get() = _text
        set(text) {
            if (text == _text) {
                return
            }
            val mText = _text
            mText?.valid()
            _text = text

            textPage = panelManager?.selector?.currentPage
            text?.let {
                TextMenuTool.updateInfoFromText(panelManager, it)
            }

            // The empty apply returns the non-null text, so the elvis branch runs only when the
            // new value is null: then the editor is detached and the previous text's area redrawn.
            text?.apply {

            } ?: let {
                if (mTextLayout?.parent != null) {
                    removeView(mTextLayout!!)
                    mText?.apply {
                        panelManager?.reDrawAroundMaterial(this)
                    }
                }
            }
            onTextChanged?.onChanged(text)
        }
    /**
     * Backing fields for the two properties above.
     */
    private var _handWrtingText: Text? = null
    private var _text: Text? = null

    /**
     * Long-press repeat state for the pen size minus and plus buttons: the flag marks a running
     * long press and the time marks its last step.
     */
    private var decreaseLong = false
    private var lastDecreaseTime: Long = 0
    private var increaseLong = false
    private var lastIncreaseTime: Long = 0

    /**
     * Display metrics, set by both init overloads, sideInit and delayInit; getColorViewPosition
     * uses its density for the 10 dp gaps.
     */
    private var metric: DisplayMetrics? = null

    private var shapeToolLine: TextView? = null
    /**
     * Editor view inside mTextLayout, set by initInsertText; most editing paths dereference it
     * with !!.
     */
    private var mEditTextView: NoteEditText? = null

    /**
     * Binds the picker views found in this layout and wires its tabs, pen size buttons and opacity
     * slider. setColorPickerSelect dereferences adapter, which delayInit creates, so this needs
     * delayInit to have run first.
     */
    fun init() {
        metric = this.resources.displayMetrics
        mColorPickerLayout = this.findViewById<RelativeLayout>(R.id.colorPickerLayout)
        mColorPickerView = mColorPickerLayout!!.findViewById<ColorPanelView>(R.id.colorPickerView)
        mTextLayout = this.findViewById(R.id.text_input_layout)
        mSelectedFillLayout = mColorPickerLayout!!.findViewById<View>(R.id.fill_layout)
        mSelectedEdgeLayout = mColorPickerLayout!!.findViewById<View>(R.id.edge_layout)
        fillAlphaSeekBar = this.findViewById(R.id.fillAlphaSeekBar)
        fillAlphaText = this.findViewById(R.id.fillAlphaText)
        shapeToolLine = this.findViewById(R.id.shapeToolline)
        mColorPickerView!!.setUseDefaultColor(true)
        setColorPickerSelect(UNVALID_COLOR)
        //点击颜色面板时关闭
        mColorPickerLayout!!.setOnClickListener {
            mColorPickerLayout!!.hide()
            selectMenuIsShow = false
        }
        val clearBoard: View = this.findViewById(R.id.panel_clearboard)
        //清屏
        clearBoard.setOnClickListener {
        }
        // Stroke tab: selects edge mode, shows the opacity controls and toggles the picker unless
        // it is already open in edge mode (mDrawType 1), then seeds the panel and grid from the
        // first strokeable selected material.
        val mStrokeLayout = mColorPickerLayout!!.findViewById<View>(R.id.stroke_layout)
        //边框
        mStrokeLayout.setOnClickListener {
            mSelectedFillLayout!!.isSelected = false
            mSelectedEdgeLayout!!.isSelected = true
            fillAlphaSeekBar?.show()
            fillAlphaText?.show()
            if (selectMenuIsShow && mDrawType == 1) {
                //color picker已显示, not toggle.
            } else {
                mColorPickerLayout!!.visibility =
                    if (mColorPickerLayout!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
            mDrawType = 1
            setColorPickerSelect(UNVALID_COLOR)
            mColorPickerView!!.setCurrentX(-1)
            mColorPickerView!!.setCurrentY(-1)
            mColorPickerView!!.postInvalidate()
            panelManager?.apply {
                val selects = getSelectedMaterials()
                // Only the first strokeable material is used; with none, the panel keeps its reset
                // state.
                val tmpMaterial = selects?.find { it.isStrokeable() }
                if (tmpMaterial != null) {
                    mColorPickerView!!.setCurrentColor(tmpMaterial!!.getStrokeColor())
                    setColorPickerSelect(tmpMaterial!!.getStrokeColor())
                }
            }
        }

        //填充
        val mFillLayout = mColorPickerLayout!!.findViewById<View>(R.id.fill_layout)
        // Fill tab: hides the stroke controls and toggles the picker unless it is already open in
        // edge mode, in which case it stays open and switches to fill.
        mFillLayout.setOnClickListener {
            mColorPickerLayout!!.findViewById<TextView?>(R.id.stroke_layout).hide()
            mSelectedEdgeLayout!!.isSelected = false
            mSelectedFillLayout!!.isSelected = true
            if (selectMenuIsShow && mDrawType != 0) {
                //color picker已显示.
            } else {
                mColorPickerLayout!!.visibility =
                    if (mColorPickerLayout!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
            mDrawType = 0
            setColorPickerSelect(UNVALID_COLOR)
            mColorPickerView!!.setCurrentX(-1)
            mColorPickerView!!.setCurrentY(-1)
            mColorPickerView!!.postInvalidate()
            fillAlphaSeekBar?.show()
            fillAlphaText?.show()
            panelManager?.apply {
                val selects = getSelectedMaterials()
                val tmpMaterial = selects?.find { it.isFillable() }
                if (tmpMaterial != null) {
                    showFillAlphaText(tmpMaterial.getAlpha())
                    // Alpha 0..255 becomes a 0..100 slider position, e.g. 128 gives 12800 / 255 =
                    // 50; the cap keeps it at 100.
                    val percent = (tmpMaterial.getAlpha() * 100 /255).coerceAtMost(100)
                    fillAlphaSeekBar?.setProgress(percent.toFloat())
                }
            }
        }

        //虚线/实线切换
        shapeToolLine?.setOnClickListener {
            // Works only for exactly one selected ShapeTool; the label then names the style a
            // further click switches to, so a dotted line shows solid.
            val lists = panelManager!!.getSelectedMaterials()
            if (lists.size != 1) {
                return@setOnClickListener
            }
            val material = lists.first()
            if (material is ShapeTool) {
                material.dotted = !material.dotted
                panelManager!!.reDrawWidthPadding(material.rect())
                if (material.dotted) {
                    shapeToolLine!!.setText(R.string.solid)
                } else {
                    shapeToolLine!!.setText(R.string.dashed)
                }
            }
        }

        //画笔大小 调小
        val mToolsPenSizeMinusImageView = mColorPickerLayout!!.findViewById<View>(R.id.pen_size_minus)
        // A plain click shrinks once, unless it ends a long press that has already stepped; the
        // flag is cleared either way for the next press.
        mToolsPenSizeMinusImageView.setOnClickListener {
            if (!decreaseLong) {
                decreaseStrokeWidth()
            }
            decreaseLong = false
        }
        // Returning false lets the click listener fire on release as well, where decreaseLong
        // makes it skip an extra step.
        mToolsPenSizeMinusImageView.setOnLongClickListener {
            decreaseLong = true
            lastDecreaseTime = Utils.currentTime()
            decreaseStrokeWidth()
            false
        }
        // Repeats happen only on ACTION_MOVE events during a long press, at most one every 330 ms,
        // so a finger held perfectly still gets no further steps. Example: moves at 100, 400 and
        // 500 ms after the long press give one extra step, at 400.
        mToolsPenSizeMinusImageView.setOnTouchListener { _, event ->
            if (event.isDown()) {
                decreaseLong = false
            }
            if (decreaseLong && event.actionMasked == MotionEvent.ACTION_MOVE) {
                val now = Utils.currentTime()
                if (now - lastDecreaseTime > 330) {
                    decreaseStrokeWidth()
                    lastDecreaseTime = now
                }
            }
            false
        }

        //画笔大小 调大
        val mToolsPenSizePlusImageView = mColorPickerLayout!!.findViewById<View>(R.id.pen_size_plus)
        // Mirror of the minus button: click, long press and move repeats grow the selection
        // through increaseStrokeWidth with the same 330 ms spacing.
        mToolsPenSizePlusImageView.setOnClickListener {
            if (!increaseLong) {
                increaseStrokeWidth()
            }
            increaseLong = false
        }
        mToolsPenSizePlusImageView.setOnLongClickListener {
            increaseLong = true
            lastIncreaseTime = Utils.currentTime()
            increaseStrokeWidth()
            false
        }
        mToolsPenSizePlusImageView.setOnTouchListener { _, event ->
            if (event.isDown()) {
                increaseLong = false
            }
            if (increaseLong && event.actionMasked == MotionEvent.ACTION_MOVE) {
                val now = Utils.currentTime()
                if (now - lastIncreaseTime > 330) {
                    increaseStrokeWidth()
                    lastIncreaseTime = now
                }
            }
            false
        }

        mEditTextView?.setOnFocusChangeListener { v, hasFocus ->
            XLog.dbg("mEditTextView焦点$hasFocus")
        }

        // Opacity slider for fills; initFillAlphaView may later point fillAlphaSeekBar at another
        // view with its own listener.
        fillAlphaSeekBar?.setOnProgressChangedListener(object :
            OnProgressChangedListener {
            override fun onProgressChanged( seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Label only: progress 0..100 maps to 1..256 and is capped at 255, e.g. 50 gives
                // 128.
                showFillAlphaText((progress * 255 / 100 + 1).coerceAtMost(255))
            }

            override fun getProgressOnActionUp( seekBar: SignSeekBar,  progress: Int,
                progressFloat: Float
            ) {
            }

            // Applied when the slider settles: onFillAlphaDown fires at once, while the alpha
            // change and onFillAlphaChanged run in a block posted to the slider.
            override fun getProgressOnFinally( seekBar: SignSeekBar,  progress: Int,
                progressFloat: Float, fromUser: Boolean
            ) {
                panelManager?.apply {
                    seekBar.post {
                        val selects = getSelectedMaterials()
                        selects?.forEach {
                            if (it.isFillable()) {
                                // The new alpha scales the fill colour's own alpha by the
                                // percentage, e.g. a fill alpha of 200 at 50 gives 100.
                                it.setAlpha(Color.alpha(it.getFillColor()) * progress / 100)
                                it.updateBitmap(this@apply)
                            }
                        }
                        onFillAlphaChanged?.invoke(progress)
                    }
                    onFillAlphaDown?.invoke(progress)
                }

            }
        })
    }

    /**
     * Called with the new selection. An empty or null list hides the opacity controls; when every
     * material is fillable the label shows the first one's alpha, defaulting to 255. An empty list
     * also counts as all fillable, so its hidden label reads 100%.
     */
    fun onMaterialSelected(materials: MutableList<Material>?) {
        selectMenuIsShow = false
        if (materials.isNullOrEmpty()) {
            fillAlphaSeekBar?.hide()
            fillAlphaText?.hide()
        }
        if (materials?.all { it.isFillable() } == true) {
            showFillAlphaText(materials.firstOrNull()?.getAlpha()?:255)
        }
    }

    /**
     * 初始化页面操作区域，例如选中，粘贴入口
     */
    fun initContentMenu(callback: (View, CollectionInfo) -> Unit) {

        // Paste plays a 100 ms shrink to 80% around the button's centre and, when it ends, hands
        // the content menu's translation to callback as a CollectionInfo. The private
        // initContentMenu() sets listeners on these same views, so whichever overload runs last
        // owns them.
        menuPasteView.setOnClickListener { it ->
            it.startAnimation(ScaleAnimation(
                    1f,
                    0.8f,
                    1f,
                    0.8f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
            ).apply {
                duration = 100
                setAnimationListener(object :
                        AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        position.set(contentMenuView.translationX, contentMenuView.translationY)
                        hide()
                        callback?.invoke(
                                it,
                                CollectionInfo(position.x.toFloat(), position.y.toFloat())
                        )
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
            })
        }

        menuInsertImageView.setOnClickListener {
            hide()
        }
        // Select all selects every object in the current page's content area.
        menuSelectAllView.setOnClickListener {
            hide()
            panelManager!!.getCurrentPage()?.also {
                it.selectAllObjectsInContentArea()
            }
        }
        // In continuous fixed-page mode the long press returns false so the normal click still
        // follows; otherwise the press is consumed.
        menuSelectAllView.setOnLongClickListener {
            if (panelManager!!.isContinuousFixedPages()) {
                return@setOnLongClickListener false
            }

            true
        }
    }

    /**
     * Content menu translation captured when the paste animation ends.
     */
    private var position:PointF=PointF()

    /**
     * Shows the text menu for recognised handwriting, replaces the handwriting text's content with
     * key and moves the menu next to the text's bounds.
     */
    public fun showTextParsoMenu(key: String) {
        textSelectedMenu.show()
        handWrtingText?.updateText(key)
        handWrtingText?.apply {
            var tempRect: RectF? = RectF(this.rect())
            if (tempRect != null) {
                // Stores the text bounds on every call. When all four edges equal those from the
                // previous call, it returns before moving the menu, so the menu stays where it
                // was.
                var show = false
                tempRect?.left?.also {
                    if (recognizeTextX == it) {
                        show = true
                    }
                    recognizeTextX = it;
                }

                tempRect?.top?.also {
                    show = show && recognizeTextY == it
                    recognizeTextY = it;
                }

                tempRect?.right?.also {
                    show = show && recognizeTextWidth == it
                    recognizeTextWidth = it;
                }

                tempRect?.bottom?.also {
                    show = show && recognizeTextHeight == it
                    recognizeTextHeight = it
                }

                if (show) {
                    return
                }

            }

            tempRect = tempRect ?: return
            tempRect?.also {
                val menuRect = Rect()
                it.round(menuRect)
                // The menu goes to the left or right of the text through getMenuPositionX, at the
                // height chosen by getMenuPositionY.
                textSelectedMenu.translationX = getMenuPositionX(menuRect).toFloat()
                textSelectedMenu.translationY = getMenuPositionY(menuRect, false).toFloat()
            }

        }
    }

    public fun onTextParsoFinished(config: Any?) {
    }

    /**
     * Binds the menu buttons to handText. Copy, close and speak each act on the current
     * handwriting text and then clear it; speaking goes through tts, which stays null until the
     * text menu's speak button has created it.
     */
    fun initHandWrtingTextMenu(handText: Text?) {
        handWrtingText = handText
        textCopyView.setOnClickListener {
            hide()
            handWrtingText?.apply {
                Utils.text2SystemClipBoard(getContext(), this)
            }
            handWrtingText = null
        }
        textCloseView.setOnClickListener {
            hide()
            handWrtingText?.apply {
                handWrtingText!!.doDelete(panelManager!!)
            }
            handWrtingText = null
        }
        textSpeakView.setOnClickListener {
            hide()
            handWrtingText?.apply {
                it.let {
                    speakText(content)
                }
            }
            handWrtingText = null
        }
    }




    /**
     * Bounds of the recognised text at the last showTextParsoMenu call; the last two fields hold
     * the right and bottom edges.
     */
    private var recognizeTextX: Float = 0f
    private var recognizeTextY: Float = 0f
    private var recognizeTextWidth: Float = 0f
    private var recognizeTextHeight: Float = 0f


    /**
     * Called with the slider progress (0..100) after the posted opacity update has run.
     */
    var onFillAlphaChanged:((Int)->Unit)?=null

    /**
     * Called with the same progress as soon as the slider settles, before the posted update.
     */
    var onFillAlphaDown:((Int)->Unit)?=null

    /**
     * 颜色选择框的显示位置
     */
    private fun getColorViewPosition(cmr: Rect, isText: Boolean): Point {
        // Places the colour picker beside the selection menu: it is measured first if never laid
        // out, x puts its right edge at the menu's left, y sits four icon widths plus 7 dp below
        // the menu top, and both end up non-negative.
        val menuY = getMenuPositionY(cmr, isText)
        val screenArea = panelManager
        var x: Int
        var y: Int
        val pw = getResources().getDimension(R.dimen.right_menu_icon_size)
        var mw = mColorPickerLayout!!.measuredWidth
        if (mw <= 0) {
            mColorPickerLayout!!.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }
        // h is the screen Y 10 dp below the selection, moved above the selection when the picker
        // would not fit below; it only decides the centred case that follows.
        var h = (screenArea!!.toScreenPosY(cmr.bottom.toFloat()) + 10 * metric!!.density).toInt()
        var mh = getResources().getDimension(R.dimen.penSettingsLayout_height)
        var offset = mh + pw + getResources().getDimension(R.dimen.pen_icon_size)
        mh = offset + 10 * metric!!.density
        if (h > height - mh.toInt()) {
            h =
                    (screenArea.toScreenPosY(cmr.top.toFloat()) - getResources().getDimension(R.dimen.right_menu_icon_size) - 10 * metric!!.density).toInt()
        }
        // When h is not positive and the selection is at least as wide as the board, the picker is
        // centred horizontally.
        if (h <= 0 && cmr.width() >= width) {
            h = height
            x = (width / 2.toFloat()).toInt()
        } else {
            x = getMenuPositionX(cmr)
            offset = mColorPickerLayout!!.measuredWidth.toFloat()
            x -= offset.toInt()
            var spaceWidth = (pw / 2).toInt()
            // Keeps the picker inside the board. Example: a 1000 px board, a 300 px picker and a
            // 40 px icon (spacing 20) with the selection's left edge at 700 give 700 + 300 + 20 >
            // 1000, so x becomes 1000 - 20 - 300 = 680.
            if (x + offset + spaceWidth > width || screenArea.toScreenPosX(cmr.left.toFloat())
                            + offset + spaceWidth > width
            ) {
                x = width - spaceWidth - offset.toInt()
                if (x < 0) {
                    x = width - offset.toInt()
                }
            }
        }
        // Modify position when (y + color picker height) > panel height.
        val selectMenuH = mColorPickerLayout!!.measuredHeight
        val rightMenuH = mSelectMenu!!.measuredHeight

        y = menuY + 4 * pw.toInt() + Utils.dpiTopixel(screenArea.getContext(), 7)

        // Too low: the picker moves up so that its own height and the selection menu's height both
        // fit above the panel bottom.
        if (y + selectMenuH > screenArea.getHeight()) {
            y = screenArea.getHeight() - rightMenuH - selectMenuH
        }
        val o = Point()
        o.x = if (x >= 0) x else 0
        o.y = if (y >= 0) y else 0
        return o
    }

    /**
     * 右侧操作按钮的显示位置
     */
    private fun getMenuPositionY(cmr: Rect, isText: Boolean): Int {
        // Returns the screen Y for the selection menu: the selection's top, 0 if that top is off
        // screen, pulled up when the menu would overflow the bottom.
        val panelManager = this.panelManager ?: return cmr.top
        val h = panelManager.getHeight()
        val dupCmr = Rect(cmr)
        val selector = panelManager.selector
        // In continuous fixed-page mode the selection can sit on a page other than the current
        // one, so that page's matrix is used for the conversion.
        if (panelManager.isContinuousFixedPages() && selector.currentPage != null && selector.currentPage != panelManager.getCurrentPage()) {
            panelManager.rectToScreenPos(dupCmr, selector.currentPage!!.getShapeMatrix(panelManager))
        } else {
            panelManager.rectToScreenPos(dupCmr)
        }
        val cmrTop = dupCmr.top
        val horiginalMargin = getResources().getDimensionPixelOffset(R.dimen.default_padding_x4)
        var margin: Int
        margin = horiginalMargin
        // A selection taller than the panel places the menu at twice the margin from the top.
        if (dupCmr.height() >= h) {
            return 2 * margin
        }
        if (cmrTop < 0) {
            margin = 0
        } else margin = cmrTop
        // Example: panel height 800, menu height 300, selection top 600: 600 + 300 > 800, so the
        // menu goes to 800 - 300 - margin.
        return if (margin + mSelectMenu!!.measuredHeight > h) {
            h - mSelectMenu!!.measuredHeight - horiginalMargin
        } else margin
    }

    private var mSelectMenu: ViewGroup? = null

    /**
     * 右侧p操作按钮的显示位置
     * isText 为 true 时，菜单放在右侧需多偏移一个图标宽度
     */
    private fun getMenuPositionX(cmr: Rect?, isText: Boolean = false): Int {
        // A null rect yields 0; without a panel manager the rect's own left is returned
        // unconverted.
        if (cmr == null) {
            return 0
        }
        var left = cmr.left;
        val panelManager = this.panelManager ?: return left
        val selector = panelManager.selector
        var cmrLeft = (panelManager.toScreenPosX(cmr.left.toFloat())).toInt()

        if (panelManager.isContinuousFixedPages() && selector.currentPage != null && panelManager.getCurrentPage() != selector.currentPage) {
            cmrLeft = panelManager.toScreenPosX(cmr.left.toFloat(), selector.currentPage!!.getShapeMatrix(panelManager))
                    .toInt()
        }
        val sw = getResources().getDimensionPixelSize(R.dimen.tools_icon_size)
        // The selection's left edge is treated as at least one tool icon width from the board
        // edge.
        if (cmrLeft < sw) {
            cmrLeft = sw
        }
        val space = getResources().getDimensionPixelOffset(R.dimen.default_padding_x4)
        val menuWidth = mSelectMenu!!.measuredWidth
        // First choice is left of the selection, separated by space. Example: icon 48, space 32,
        // menu 60 and a selection edge at 100 give 100 - 92 = 8, which is under 48, so the menu
        // moves to the right side.
        left = cmrLeft - (space + menuWidth)
        if (left < sw) { // right
            var cmrRight = panelManager.toScreenPosX(cmr.right.toFloat()).toInt()
            if (panelManager.isContinuousFixedPages() && selector.currentPage != null && panelManager.getCurrentPage() != selector.currentPage) {
                cmrRight = panelManager.toScreenPosX(cmr.right.toFloat(), selector.currentPage!!.getShapeMatrix(panelManager))
                        .toInt()
            }
            left = cmrRight + space
            if (isText) {
                left += 1 * sw
            }
            // If the right side also lacks room for the menu plus an icon width, the menu falls
            // back to the left edge at space.
            if (getWidth() - left < menuWidth + sw) {
                left = space
            }
        }
        return left
    }


    /**
     * Position of the editor content: the layout's x and y plus the 2.5 dp margin that moveText
     * subtracts, so moveText(textLayoutX, textLayoutY) leaves the layout in place; 0 when there is
     * no layout.
     */
    private val textLayoutX: Float
        private get() {
            val margin = Utils.dpiTopixel(getContext(), textLayoutMarging)
            val layout = mTextLayout
            return if (layout == null) {
                0f
            } else layout.x + margin
        }
    private val textLayoutY: Float
        private get() {
            val margin = Utils.dpiTopixel(getContext(), textLayoutMarging)
            val layout = mTextLayout
            return if (layout == null) {
                0f
            } else layout.y + margin
        }

    /**
     * 切换工具
     */
    fun changeTool(id: Int) {
        // The tool id is stored on the current page only; with no manager or page nothing is
        // stored.
        panelManager?.also {
            var page: Page? = it.getCurrentPage()
            page?.selectedToolId = id
        }
    }


    fun getSelectMenu(): ViewGroup?{return mSelectMenu}

    /**
     * Throws until initInsertText has created the editor.
     */
    fun getEditTextView(): NoteEditText{return mEditTextView!!}

    /**
     * Full-size view with the eraser drawable; delayInit adds it and hideErase keeps it gone.
     */
    private var mEraser: View? = null

    /**
     * Extra space around the zoom frame, in pixels from the zoom_edge_width dimension.
     */
    private val zoomEdgeWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.zoom_edge_width) }

    /**
     * Page the edited text belongs to; its matrix replaces the manager's when the editor is placed
     * in continuous fixed-page mode.
     */
    var textPage: Page? = null

    /**
     * True while the zoom frame or its resize handle is dragged; handleShapeMatrixMoving then
     * leaves the frame alone instead of recomputing it.
     */
    var zoomTouchMove = false
    // 放大的线框
    private val zoomFrame: ViewGroup by lazy(ZoomFrameFactory(this))

    /**
     * Page of the current handwriting text, used to place the floating handle.
     */
    var handWritingPage: Page? = null

    /**
     * Guard so initAreaMenu wires its listeners once; destroy resets it.
     */
    private var initedAreaMenu = false


    /**
     * Runs on the UI thread after any panel manager's view matrix moves. With linked zoom on, it
     * redraws the frame on the main board that marks what the side board shows; afterwards, only
     * for this board's own manager, it keeps the text editor or handwriting handle over their
     * text.
     */
    private fun handleShapeMatrixMoving(panelManager: PanelManager) {
        if (linkScale) {
            panelManager.otherPanelManager?.apply otherManager@{
                // Taken on the main board when the moving manager is the side one (it has a main
                // manager) and the frame is not being dragged.
                if (panelManager.mainPanelManager != null && !zoomTouchMove) {
                    if (this == this@PadWhiteBoard.panelManager) {
                        //大框正在移动画布的时候，更新方框的大小
                        if (this@PadWhiteBoard.panelManager!!.note == panelManager.note) {
                            //当前画布的可视区域
                            val visibleRect = Rect(0, 0, panelManager.width, panelManager.height)
                            panelManager.currentPage?.apply {
                                //可视区域转换为图片的坐标
                                var begin = panelManager.pageCount()
                                // Scans the pages this board renders, tracking the lowest and
                                // highest index seen until the side panel's current page turns up.
                                var end = -1
                                var hasCurrentMaterial = false
                                for (h in materialRender.getRenderPages()) {
                                    val index = indexOfPages(h)
                                    if (index < begin) {
                                        begin = index
                                    }
                                    if (index > end) {
                                        end = index
                                    }
                                    if (h == this) {
                                        hasCurrentMaterial = true
                                        break
                                    }
                                }

                                // When the side page is not rendered here and nothing is moving,
                                // the frame is hidden if that page lies more than one page outside
                                // the scanned range. Example: rendered pages 3 to 5 hide the frame
                                // for side page 8 but keep it for page 6.
                                if (!hasCurrentMaterial && !materialRender.isMoving() && !panelManager.isInMoveAnimation) {
                                    if (panelManager.currentPageIndex < begin && begin - panelManager.currentPageIndex > 1) {
                                        zoomFrame.hide()
                                        return@apply
                                    } else if (panelManager.currentPageIndex > end && panelManager.currentPageIndex - end > 1) {
                                        zoomFrame.hide()
                                        return@apply
                                    }
                                }


                                val matrix = getShapeMatrix(panelManager)
                                val selectedInfo = Rect(visibleRect)
                                // Side screen area to image coordinates through the side manager's
                                // page matrix, then to this board's screen through this board's
                                // matrix for the same page.
                                panelManager.rectToImagePos(selectedInfo, matrix)

                                val showInfo =
                                        rectToScreenPos(selectedInfo, getShapeMatrix(this@otherManager))
                                if (zoomFrame.parent == null) {
                                    addView(zoomFrame)
                                    zoomFrame.show()
                                }

                                //缩小操作后可能超出可视区域了，需要恢复成全共显示的视图
                                var offsetX = 0f
                                var offsetY = 0f
                                var needMove = false
                                // Measures how far the box sticks out. Example: a box with top -40
                                // gives offsetY = -40; a box 250 high whose bottom is at 900 on an
                                // 800 high board gives -800 + 900 = 100.
                                if (showInfo.top < 0) {
                                    needMove = true
                                    offsetY = showInfo.top.toFloat()
                                } else if (showInfo.bottom > height) {
                                    //当框的高度大于画布的高度的时候，显示整张图片
                                    if (showInfo.height() <= height) {
                                        needMove = true
                                        offsetY = -height.toFloat() + showInfo.bottom
                                    } else {
                                        needMove = true
                                        offsetY = showInfo.top.toFloat()
                                    }
                                }
                                if (showInfo.left < 0) {
                                    needMove = true
                                    offsetX = showInfo.left.toFloat()
                                } else if (showInfo.right > width) {
                                    needMove = true
                                    offsetX = -width.toFloat() + showInfo.right
                                }

                                //框太大的时候不自动移动图片
                                if (needMove && showInfo.height() <= panelManager.height && showInfo.width() <= panelManager.width) {
                                    // The panel is only panned when the box fits; then the box is
                                    // shifted back by the same amount, so the -40 example ends
                                    // with its top at 0.
                                    materialRender.setFixedMode(true)
                                    initFixedDraw()
                                    offsetRelative(offsetX, offsetY)
                                    showInfo.offset(-offsetX.toInt(), -offsetY.toInt())
                                    drawBackground()
                                    reDraw()
                                    // Message 18 is removed and posted again 300 ms later, so
                                    // continuous moves keep postponing it until they stop.
                                    messageHandler.run {
                                        removeMessages(18)
                                        sendMessageDelayed(
                                                obtainMessage(18, 0),
                                                300L
                                        )
                                    }

                                }
                                //更新框大小和位置
                                showInfo.outset(zoomEdgeWidth)

                                // After the outset by zoomEdgeWidth the frame takes the box's size
                                // and position; translationZ 10 keeps it above the panel view.
                                val lp = zoomFrame.layoutParams
                                lp.width = showInfo.width()
                                lp.height = showInfo.height()
                                zoomFrame.layoutParams = lp
                                zoomFrame.translationZ = 10f
                                zoomFrame.show()
                                zoomFrame.x = showInfo.left.toFloat()
                                zoomFrame.y = showInfo.top.toFloat()
                            }
                        }
                    }
                } else if (panelManager.sidePanelManager != null && this@PadWhiteBoard.panelManager == panelManager) {
                    //当侧面板正在移动画布的时候，更新方框的大小
                    //当前画布的可视区域
                    val visibleRect = Rect(0, 0, width, height)
                    // Main board moving itself: the side manager's first rendered page maps the
                    // side screen into this board's screen. If this board does not render that
                    // page the frame is hidden, but only when this board holds it.
                    materialRender.getRenderPages().firstOrNull()?.apply {
                        if (!panelManager.materialRender.getRenderPages().contains(this)) {
                            if (zoomFrame.parent == this@PadWhiteBoard) {
                                zoomFrame.hide()
                            }
                            return@apply
                        }
                        val selectedInfo = Rect(visibleRect)
                        rectToImagePos(selectedInfo, getShapeMatrix(this@otherManager))

                        val showInfo =
                                panelManager.rectToScreenPos(selectedInfo, getShapeMatrix(panelManager))
                        if (zoomFrame.parent == null) {
                            addView(zoomFrame)
                        }
                        //更新框大小和位置
                        showInfo.outset(zoomEdgeWidth)

                        val lp = zoomFrame.layoutParams
                        lp.width = showInfo.width()
                        lp.height = showInfo.height()
                        zoomFrame.layoutParams = lp
                        zoomFrame.translationZ = 10f
                        zoomFrame.show()
                        zoomFrame.x = showInfo.left.toFloat()
                        zoomFrame.y = showInfo.top.toFloat()
                    }
                }

            }
        }
        // Everything below concerns only this board's own manager.
        if (this.panelManager != panelManager) {
            return
        }

        // While editing, the editor is resized and moved with the view only when it lacks focus; a
        // focused editor stays where it is.
        if (isEditing) {
            val text = text ?: return
            val editTextView = mEditTextView!!
            if (!editTextView.isFocused) {
                setTextViewSize(panelManager, editTextView, text)

                val textLayout = mTextLayout!!
                if (textLayout.parent == null) {
                    addView(textLayout)
                }

                val loc = Rect(text.rect())

                // A copy of the view matrix; in continuous fixed-page mode the text page's matrix
                // is used instead.
                val imagePos = ShapeMatrix(panelManager.shapeMatrix)
                if (panelManager.isFixedPageMode() && panelManager.isContinuous()) {
                    textPage?.apply {
                        imagePos.set(getShapeMatrix(panelManager))
                    }
                }

                if (text is MultiText) {
                    editTextView.setLineSpacing(panelManager.toScreenWidth(text.spacingAdd), 0.9f)
                }

                // set location
                moveText(
                        panelManager.toScreenPosX(loc.left.toFloat(), imagePos),
                        panelManager.toScreenPosY(loc.top.toFloat(), imagePos)
                )
                textLayout.pivotX = 0f
                textLayout.pivotY = 0f

                // 放缩后文本也要放缩
                if (text.getwScale() < text.gethScale()) {
                    // Only the ratio between the two scales reaches the layout: wScale 1 and
                    // hScale 2 give scaleY 2 with scaleX 1.
                    textLayout.scaleY = text.gethScale() / text.getwScale()
                    textLayout.scaleX = 1f
                } else {
                    textLayout.scaleX = text.getwScale() / text.gethScale()
                    textLayout.scaleY = 1f
                }
            }
        } else if (moveTextView.isShown) {
            // Not editing: the handwriting handle follows the text's top-right corner on its page.
            handWrtingText?.apply {
                val loc = rect()
                val showPos = Rect(loc)
                handWritingPage?.apply {
                    panelManager.rectToScreenPos(showPos, getShapeMatrix(panelManager))
                    moveTextView.x = (showPos.right - moveTextView.width).toFloat()
                    moveTextView.y = showPos.top.toFloat()
                }
            }

        }
    }

    /**
     * Hides the soft keyboard for this window; needs mContext, set by init or sideInit.
     */
    private fun hideIMM() {
        val imm = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // hide keyboard
        imm.hideSoftInputFromWindow(applicationWindowToken, 0)
    }


    private fun hideErase() {
        mEraser!!.visibility = View.GONE
    }


    /**
     * Grows each selected material one step: FunPen width by 0.1, MultiText size and any other
     * stroke width by 10% (5 becomes 5.5, then 6.05), then redraws the refreshed selector bounds
     * with padding.
     */
    private fun increaseStrokeWidth() {
        for (material in panelManager!!.selectedMaterials) {
            if (material is FunPen) {
                material.apply {
                    setPenWidth(getPenWidth() + 0.1f)
                    refresh()
                }
            } else if (material is MultiText) {
                material.textSize = material.textSize * 1.1f
            } else {
                material.strokeWidth = material.strokeWidth * 1.1f
            }
        }

        val selector = panelManager!!.selector
        selector.updateBounds()
        panelManager!!.reDrawWidthPadding(selector.boundsCopy)
    }

    /**
     * Runs the deferred set-up steps in one go; each expects panelManager to be set.
     */
    private fun onDelayInit(value: Any?) {
        delayInit()
        initInsertText()
        initHandWritingText()
        initLocationTools()
        initSlider()
    }

    /**
     * The link listener may fire away from the UI thread, so the menu is built there.
     */
    private fun onLinkClick(panelManager: PanelManager, x: Float, y: Float, info: LinkInfo?) {
        Utils.runInUIThread {
            showLinkMenu(x, y, panelManager, info)
        }
    }

    // Shows the menu that opens a linked material, placed near the touched point.
    private fun showLinkMenu(x: Float, y: Float, panelManager: PanelManager, info: LinkInfo?) {
        // The overlay covers the whole board; its content starts invisible at 0,0 until the first
        // layout gives it a measured size.
        val params = RelativeLayout.LayoutParams(-1, -1)
        val viewGroup = LayoutInflater.from(context).inflate(R.layout.jump_link, null) as ViewGroup
        addView(viewGroup, params)
        val contentView = viewGroup.findViewById<View>(R.id.content_view)
        val contentParams = contentView.layoutParams as RelativeLayout.LayoutParams
        contentParams.leftMargin = 0
        contentParams.topMargin = 0
        contentView.visibility = View.INVISIBLE
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding_x4)
        val pointX = x.toInt()
        val pointY = y.toInt()
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The touch point is clamped so the box stays padding away from the right and
                // bottom. Example: x 900, group 1000 wide, content 200, padding 32: maxLeft is
                // 768, so the left margin becomes 768.
                val maxLeft = maxOf(0, viewGroup.width - contentView.width - padding)
                val maxTop = maxOf(0, viewGroup.height - contentView.height - padding)
                contentParams.leftMargin = pointX.coerceIn(0, maxLeft)
                contentParams.topMargin = pointY.coerceIn(0, maxTop)
                contentView.layoutParams = contentParams
                contentView.visibility = View.VISIBLE
            }
        })
        contentView.layoutParams = contentParams
        viewGroup.findViewById<View>(R.id.root).setOnClickListener {
            removeView(viewGroup)
        }
        val openAnother = viewGroup.findViewById<View>(R.id.open_another)
        // Opening in the other panel needs a second panel manager; with only one the option is
        // hidden, and the click acts only when exactly two exist.
        if (BaseActivity.getPanelManagers().size <= 1) {
            openAnother.hide()
        } else {
            openAnother.setOnClickListener {
                removeView(viewGroup)
                val pms = BaseActivity.getPanelManagers()
                if (pms.size == 2) {
                    Utils.runInNewThread {
                        if (pms.first() == panelManager) {
                            pms.getOrNull(1)?.jumpToMaterial(info, true)
                        } else {
                            pms.getOrNull(0)?.jumpToMaterial(info, true)
                        }
                    }
                }
            }
        }
        viewGroup.findViewById<View>(R.id.open_directly).setOnClickListener {
            removeView(viewGroup)
            Utils.runInNewThread {
                panelManager.jumpToMaterial(info, true)
            }
        }
        viewGroup.findViewById<View>(R.id.open_on_left).setOnClickListener {
            removeView(viewGroup)
            // Both side options send the same broadcast, differing only in start_side, with the
            // link info serialised by Utils.gsonToString.
            val intent = Intent("com.britefen.open_linker_in_window")
            intent.putExtra("start_side", true)
            intent.putExtra("info", Utils.gsonToString(info))
            context.sendBroadcast(intent)
        }
        viewGroup.findViewById<View>(R.id.open_on_right).setOnClickListener {
            removeView(viewGroup)
            val intent = Intent("com.britefen.open_linker_in_window")
            intent.putExtra("start_side", false)
            intent.putExtra("info", Utils.gsonToString(info))
            context.sendBroadcast(intent)
        }
        val leftTextView = viewGroup.findViewById<TextView>(R.id.textview_left)
        val rightTextView = viewGroup.findViewById<TextView>(R.id.textview_right)
        // In landscape the sides are labelled left and right, otherwise top and bottom.
        if (isLandscape()) {
            leftTextView.setText(R.string.open_on_left)
            rightTextView.setText(R.string.open_on_right)
        } else {
            leftTextView.setText(R.string.open_on_top)
            rightTextView.setText(R.string.open_on_bottom)
        }
    }

    @SensorsDataInstrumented
    private fun onAddFirstClick(panelManager: PanelManager, view: View) {
        addPageListener?.onAddFirst(panelManager)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Long presses return true so no click follows.
     */
    private fun onAddFirstLongClick(panelManager: PanelManager, view: View): Boolean {
        addPageListener?.onLongPressedAddFirst(panelManager)
        return true
    }

    @SensorsDataInstrumented
    private fun onAddLastClick(panelManager: PanelManager, view: View) {
        addPageListener?.onAddLast(panelManager)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onAddLastLongClick(panelManager: PanelManager, view: View): Boolean {
        addPageListener?.onLongPressedAddLast(panelManager)
        return true
    }

    /**
     * Wires the area menu once. Text recognition is offered only when Utils.isZh is true and,
     * after the VIP check, runs OCR off the UI thread.
     */
    private fun initAreaMenu() {
        if (initedAreaMenu) {
            return
        }
        initedAreaMenu = true
        if (!Utils.isZh(context)) {
            areaMenuRecognize.hide()
        } else {
            areaMenuRecognize.show()
            areaMenuRecognize.setOnClickListener { view ->
                SensorsCollection.eventViewClick(view, "识别文本")
                if (!NoteBaseActivity.checkVipFeature(
                                context,
                                R.string.recognize_to_text,
                                false
                        )
                ) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return@setOnClickListener
                }

                Utils.runInNewThread {
                    recognizeAreaText()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

        // 区域复制
        areaMenuCopy.setOnClickListener { view ->
            copyAreaImage(view)
        }

        areaMenuSave.setOnClickListener { view ->
            saveAreaImage(view)
        }
        // 区域分享
        areaMenuShare.setOnClickListener { view ->
            shareAreaImage(view)
        }
    }

    /**
     * Gap in pixels (22 dp) between the handwriting text's top and the floating handle.
     */
    var moveTextViewSize = Utils.dpToPixel(context, 22f)

    /**
     * Guard for the private initContentMenu; destroy resets it.
     */
    private var initedContentMenu = false

    /**
     * Point of the last content menu request, read by paste as the insertion position.
     */
    private var contentMenuX = 0f
    private var contentMenuY = 0f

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
        val ocrManager = OcrManager.getOcrManager(manager.context) ?: run { manager.busy = false; return }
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
        // The OCR manager is released and busy cleared before the dialog is posted.
        OcrManager.releaseManager(ocrManager)
        manager.busy = false
        Utils.runInUIThread {
            ConvertTextDialog(manager, info, manager.context).show()
        }
        // The bitmap is recycled only after OCR has read it, and no later step here touches it.
        bitmap.recycle()
    }

    /**
     * Copies the selected area: the bitmap is written as PNG to TEMP_DIR and recycled, then the
     * file goes on the clipboard; without a manager or area action nothing happens.
     */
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

    /**
     * Saves the area image as a PNG under the storage directory's Pictures/note folder on a
     * background thread, named with Utils.getUUID(10).
     */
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

    /**
     * Shares the area image: it is written to TEMP_DIR as PNG, recycled, and the path handed to
     * NoteBaseActivity.shareImage.
     */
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

    /**
     * Wires the content menu on first use; setOnClickListener replaces whatever the public
     * initContentMenu(callback) set on the same views.
     */
    private fun initContentMenu() {
        // This guard makes sure the menu listeners are attached only once.
        if (initedContentMenu) return
        menuSelectAllView.setOnClickListener {
            contentMenuView.hide()
            val manager = panelManager ?: return@setOnClickListener
            // The touched page is selected before the selection is checked, so the check applies
            // to that page.
            manager.pageManager.selectPage(manager.touchDownPage)
            if (!manager.selectionManager.hasSelection()) return@setOnClickListener
            val rect = manager.selectionManager.getSelectionRect()
            // The selection's rect goes to handleSelectedRelease and is then redrawn with padding.
            manager.handleSelectedRelease(rect)

            manager.reDrawWidthPadding(rect)
        }

        menuPasteView.setOnClickListener {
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
                // Plain text is preferred over HTML; it is inserted at the menu point with a size
                // of 30 screen pixels converted to image units.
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

        // Insert image is delegated to the hosting PadActivity.
        menuInsertImageView.setOnClickListener {
            contentMenuView.hide()
            (context as PadActivity?)?.let { it.insertImage() }
        }
        initedContentMenu = true
    }

    /**
     * Binds the opacity slider and label inside view and replaces any earlier listener on that
     * slider.
     */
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

    /**
     * Subscribes to the manager's handwriting recogniser: recognised text moves the floating
     * handle, panel updates hide it when its text or page is gone, and recognised samples are
     * uploaded.
     */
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
                // The text's rect is mapped to screen with a copy of its page's matrix.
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
                // The prefix is the date and hour from yyyy_MM_dd_k, where k counts hours 1 to 24,
                // followed by Utils.getUUID(5).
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
                // The image of the recognised materials is written first; the text file follows.
                HandWriteAi.saveImage(manager, materials, imageFilePath)


                // Each text file holds one tab-separated line: the image key, then the recognised
                // text.
                Utils.writeToFile(txtFilePath, "$year/$faceName\t$text\n")

                try {
                    // Keys come from PaintView; each upload uses a token for the draw bucket.
                    val auth = Auth.create(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey())
                    // Chunk size 256 KiB and put threshold 512 KiB, connect timeout 10 and
                    // response timeout 60, with DNS from NoteBaseActivity.buildDefaultDns.
                    val config = com.qiniu.android.storage.Configuration.Builder().chunkSize(256 * 1024).putThreshhold(512 * 1024).connectTimeout(10).responseTimeout(60)
                            .dns(NoteBaseActivity.buildDefaultDns())
                            .build()
                    val uploadManager = UploadManager(config)

                    val token = auth.uploadToken("draw")
                    // Uploads are split into folders by whether the text is Chinese.
                    val dir = if (Utils.isChinese(text)) "cn" else "other"
                    // syncPut blocks, so the three uploads run one after another on the calling
                    // thread before the deletes.
                    uploadManager.syncPut(imageFilePath, "handwrite/$dir/image/$year/$faceName", token, null)
                    uploadManager.syncPut(wpttFilePath, "handwrite/$dir/wptt/$year/$wpttName", token, null)
                    uploadManager.syncPut(txtFilePath, "handwrite/$dir/txt/$year/$txtName", token, null)
                    // Temp files are deleted only when no upload throws. After an exception they
                    // stay in TEMP_DIR.
                    FileUtils.deleteFile(imageFilePath)
                    FileUtils.deleteFile(wpttFilePath)
                    FileUtils.deleteFile(txtFilePath)
                } catch (ex: Exception) {
                    XLog.error("debug failed", ex)
                }
            }

            // Tracks the current handwriting text and page, and shows the handle when text
            // appears.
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

    /**
     * Visible frame, editor rect and cursor bottom from the last handled layout pass; when all
     * match, the keyboard listener does nothing.
     */
    private val lastRootVisibleFrame = Rect()
    private val lastTextVisibleFrame = Rect()
    private var lastCursorBottom = 0
    /**
     * Editor width and raw X at the down on the width handle.
     */
    var scaleTextDownWidth = 0f
    var scaleWidthDownX = 0f
    /**
     * Down position and editor size for the corner handle, which scales width and height together.
     */
    private var scaleEqualX = 0f
    private var scaleEqualY = 0f
    private var scaleEqualWidth = 0f
    private var scaleEqualHeight = 0f
    private var scaleEqualView: SvgView? = null
    private var scaleWidthView: SvgView? = null

    /**
     * Builds the floating editor: inflates its layout, hooks the panel's edit-text callback, wires
     * the width and corner handles and the cancel button, and keeps the cursor clear of the
     * keyboard with a global layout listener. Needs panelManager and mContext.
     */
    private fun initInsertText() {
        val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val editTextView =
            inflater.inflate(R.layout.mobile_edittext_view, null) as ViewGroup
        mTextLayout = editTextView
        //获取输入框控件
        mEditTextView = editTextView.findViewById(R.id.edit_text)

        // The panel asks to edit a text; this is ignored while the main manager is in linked zoom.
        panelManager!!.setOnEditTextListener { text, textType ->
            val mainPanelManager = panelManager?.mainPanelManager
            if (mainPanelManager != null && mainPanelManager.isLinkZoom){
                return@setOnEditTextListener
            }
            this.text = text
            enterEditorMode()
        }
        //输入框的拉伸点
        val scaleWidth = editTextView.findViewById<SvgView>(R.id.scale_text_width)
        scaleWidth.setOnClickListener {
        }
        scaleWidthView = scaleWidth
        // Moves resize the editor live; only on up is the width change written back to a
        // MultiText. Example: 100 px wider, 50 image units after toImageWidth, at text scale 2
        // adds 25 to textWidth, which never drops below 1.
        scaleWidth.setOnTouchListener { v, event ->
            if (event.isDown()) {
                scaleWidthDownX = event.rawX
                scaleTextDownWidth = mEditTextView!!.width.toFloat()
            } else if (event.isUp()) {
                val text = editorText
                if (text != null && text is MultiText) {
                    val scale = text.textWidth + panelManager!!.toImageWidth(
                        (mEditTextView!!.width - scaleTextDownWidth).toFloat()
                    ) / text.scale
                    text.textWidth = if (scale >= 1) scale else 1f
                }
            } else {
                mEditTextView!!.width =
                    (scaleTextDownWidth + (event.rawX - scaleWidthDownX)).toInt()
            }
            true
        }
        //取消按钮
        val editCancel = editTextView.findViewById<ImageView>(R.id.edit_text_cancel)
        // Finishes the edit on the activated panel manager's board, which is not necessarily this
        // one.
        editCancel.setOnClickListener {
            (BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?)?.finishEdit(true)
        }
        //拉伸点
        val scaleEqual = editTextView.findViewById<SvgView>(R.id.scale_equal)
        scaleEqual.setOnClickListener {
        }
        scaleEqualView = scaleEqual
        // Corner handle: the width change updates textWidth as above, and the height change,
        // converted the same way, is added to textSize, which stays at least 1. Example: 40 px
        // taller at 20 image units and scale 1 adds 20.
        scaleEqual.setOnTouchListener { view, event ->
            if (event.isDown()) {
                scaleEqualX = event.rawX
                scaleEqualY = event.rawY
                scaleEqualWidth = mEditTextView!!.width.toFloat()
                scaleEqualHeight = mEditTextView!!.height.toFloat()
            } else if (event.isUp()) {
                val text = editorText
                if (text != null && text is MultiText) {
                    val scale = text.textWidth + panelManager!!.toImageWidth(
                        (mEditTextView!!.width - scaleEqualWidth).toFloat()
                    ) / text.scale
                    text.textWidth = if (scale >= 1) scale else 1f
                    val fontHeight = text.textSize
                    val height = panelManager!!.toImageWidth(
                        (mEditTextView!!.height - scaleEqualHeight).toFloat()
                    ) / text.scale
                    text.textSize = if (fontHeight + height >= 1) fontHeight + height else 1f
                }
            } else {
                mEditTextView!!.width = (scaleEqualWidth + (event.rawX - scaleEqualX)).toInt()
                mEditTextView!!.height = (scaleEqualHeight + (event.rawY - scaleEqualY)).toInt()
            }
            true
        }
        // The editor gets the serif typeface each time it is attached or detached.
        mEditTextView?.let { editText ->
            editText.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    editText.typeface = Typeface.create(
                        "serif",
                        Typeface.NORMAL
                    ) //设置默认字体
                }

                override fun onViewDetachedFromWindow(v: View) {
                    editText.typeface = Typeface.create(
                        "serif",
                        Typeface.NORMAL
                    ) //设置默认字体
                }
            })
        }

        // Mode changes close an open editor through onModeChanged.
        panelManager!!.addOnModeChangedListener(onModeChangedListener)
        val rootView = this
        val rootHeight = rootView.width
        // screenHeight starts as the board height and is replaced by the display's real height
        // when WindowManager is available.
        var screenHeight = rootView.height
        //获取真实尺寸
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (windowManager != null) {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(dm)
            screenHeight = dm.heightPixels
        }
        // One icon size is the unit of the keyboard clearance below.
        val iconSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
        //监听输入法变动，改变背景偏移量
        editTextView.viewTreeObserver.addOnGlobalLayoutListener {
            val panelManager = panelManager
            if (panelManager != null && panelManager.isPanelMoveStatus) {
                return@addOnGlobalLayoutListener
            }
            // mode 6: text editing
            if (editTextView.isShown && panelManager!!.mode == PanelManager.MODE_TEXT_MOVE) {
                //计算rootView在窗口的可视区域
                val rootVisibleFrame = Rect()
                editTextView.getWindowVisibleDisplayFrame(rootVisibleFrame)

                val textView = mEditTextView ?: return@addOnGlobalLayoutListener
                if (panelManager?.isPanelMoveStatus == true && !textView.isFocused()) return@addOnGlobalLayoutListener
                val line = textView.cursorLine
                if (line < 0 || !textView.isFocused()) return@addOnGlobalLayoutListener
                //计算当前光标位置在窗口中的位置
                val cursorBottom = textView.getLineBottom(line)
                val cursorTop = textView.getLineTop(line)
                val rootViewLocation = IntArray(2)
                editTextView.getLocationInWindow(rootViewLocation)
                // rootViewRect is the editor in window coordinates and textViewRect the same size
                // at the editor's x and y in this board; the cursor bottom is measured against the
                // first, the cursor top against the second.
                val rootViewRect = Rect(
                    rootViewLocation[0],
                    rootViewLocation[1],
                    rootViewLocation[0] + editTextView.getWidth(),
                    rootViewLocation[1] + editTextView.getHeight()
                )
                rootViewLocation[0] = editTextView.getX().toInt()
                rootViewLocation[1] = editTextView.getY().toInt()
                val textViewRect = Rect(
                    rootViewLocation[0],
                    rootViewLocation[1],
                    rootViewLocation[0] + editTextView.getWidth(),
                    rootViewLocation[1] + editTextView.getHeight()
                )
                if (lastRootVisibleFrame.top == rootVisibleFrame.top && lastRootVisibleFrame.bottom == rootVisibleFrame.bottom && lastTextVisibleFrame.top == textViewRect.top && lastTextVisibleFrame.bottom == textViewRect.bottom && lastCursorBottom == cursorBottom) return@addOnGlobalLayoutListener
                val textViewBottom = rootViewRect.top + cursorBottom
                val textViewTop = textViewRect.top + cursorTop
                //输入法的顶部以上2个文字单元格不能被输入框覆盖
                val inputTop = rootVisibleFrame.bottom - 2.2f * iconSize
                // Example: visible bottom 1200 and icon size 48 give inputTop 1094.4.
                if (inputTop < screenHeight) {
                    // A cursor line ending at 1150 is 55.6 below that line: the panel is offset by
                    // 55.6 and the editor moved up by the same amount so it stays over its text.
                    if (textViewBottom > inputTop) {
                        panelManager?.let {
                            val offset = textViewBottom - inputTop
                            it.offsetRelative(0f, offset)
                            it.reDrawBackground()
                            it.reDraw()
                            editTextView.setY(editTextView.getY() - offset)
                        }
                    } else if (textViewTop < 0) {
                        panelManager?.let {
                            // A cursor line above the window top gives a negative offset, which
                            // moves the editor down by that much.
                            val offset = textViewTop.toFloat()
                            it.offsetRelative(0f, offset)
                            it.reDrawBackground()
                            it.reDraw()
                            editTextView.setY(editTextView.getY() - offset)
                        }
                    }
                }
                // Stored only after a handled pass, so identical later passes are skipped.
                lastRootVisibleFrame.set(rootVisibleFrame)
                lastTextVisibleFrame.set(textViewRect)
                lastCursorBottom = cursorBottom
            }
        }
        mEditTextView?.addTextChangedListener(textWatcher)
        // The note-change listener drives handleShapeMatrixMoving; destroy removes it.
        PanelManager.addOnNoteChangedListener(onNoteChangedListener!!)
        mEditTextView?.board = this
    }

    private var locationTools: ViewGroup? = null
    private var locationForward: SvgView? = null
    private var locationBackward: SvgView? = null

    /**
     * Creates the history back and forward buttons at the bottom-left. They start hidden;
     * updateLocationTools shows them once the history can move and the user setting allows it.
     */
    private fun initLocationTools() {
        val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        locationTools = inflater.inflate(R.layout.location_tools, null) as ViewGroup
        if (!NoteBaseActivity.mUserData!!.isShowVisitedHistory) {
            locationTools?.hide()
        } else {
            // With history enabled the manager is asked to refresh its location stack.
            panelManager?.updateNoteLocation()
        }
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(ALIGN_PARENT_LEFT)

        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.default_padding_x6)
        // Example: with default_padding_x6 at 24 px, the bottom margin is 24 and the left margin
        // 24 / 2 * 3 + 24 = 60.
        params.leftMargin = params.bottomMargin / 2 * 3 + resources.getDimensionPixelSize(
            R.dimen.default_padding_x6
        )
        locationTools?.hide()
        locationBackward = locationTools?.findViewById(R.id.backward)
        locationBackward?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807")
            panelManager?.backwardLocation()
        }
        // A long press on either arrow lists the whole history in a bubble.
        locationBackward?.setOnLongClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807(\u957f\u6309)")
            panelManager?.let {
                showLocations(view, it)
            }
            true
        }
        locationForward = locationTools?.findViewById(R.id.forward)
        locationForward?.setOnLongClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807(\u957f\u6309)")
            panelManager?.let {
                showLocations(view, it)
            }
            true
        }
        locationForward?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807")
            panelManager?.forwardLocation()
        }
        addView(locationTools, params)
    }
    /**
     * Creates the scroll slider and its fade-out, sizes its track from the board's measured
     * height, and makes it follow the panel's scrolling.
     */
    private fun initSlider() {
        //慢慢隐藏的动画
        sliderHideAnimation = ValueAnimator.ofFloat(1f, 0.9f, 0f)
        // Alpha goes 1 to 0.9 to 0 over 2200 ms with acceleration, so the slider lingers before
        // fading; updateSliderAlpha hides it at 0.
        sliderHideAnimation!!.interpolator = AccelerateInterpolator()
        sliderHideAnimation!!.duration = 2200
        sliderHideAnimation!!.addUpdateListener { valueAnimator ->
            updateSliderAlpha(
                this@PadWhiteBoard,
                valueAnimator)
        }
        slider = SvgView(context)

        val rootView = this
        // Track from 10% to 90% of the measured height. Example: 1000 px gives start 100, end 900
        // and length 800; a board not yet measured gives 0 for all three.
        sliderHeight = rootView.measuredHeight * 0.8f
        sliderStartY = rootView.measuredHeight * 0.1f
        sliderEndY = rootView.measuredHeight * 0.9f
        val mUpColor = context.resources.getColor(R.color.app_color, null)
        val mNormalColor = context.resources.getColor(R.color.icon_color, null)
        val slider = this.slider
        if (slider != null) {
            val toolsHeight = resources.getDimensionPixelOffset(R.dimen.tools_icon_size)
            slider.setVectorDrawable(R.drawable.ic_slider)
            slider.setOnTouchListener { view, event ->
                handleSliderTouch(
                    this@PadWhiteBoard,
                    slider,
                    mUpColor,
                    mNormalColor,
                    view,
                    event
                )
            }
            addView(slider, ViewGroup.LayoutParams(toolsHeight, toolsHeight))
        }
        // The slider stays hidden until updateSliderPosition shows it.
        this.slider?.hide()
        firstShowSliderTime = 0

        val toolsHeight = resources.getDimensionPixelOffset(R.dimen.tools_icon_size)
        panelManager?.let {
            val rootView = this
            // Arguments are positional: toolsHeight lands in updateSliderPosition's offsetX, the
            // scroll offsetX in width, nowRatio in height and the listener's height in
            // totalHeight. So the slider sits one icon size left of 99% of the board width and
            // moves by offsetY over that height.
            it.setOnViewScrollListener { offsetX, offsetY, nowRatio, prevRatio, width, height ->
                updateSliderPosition(
                    rootView,
                    toolsHeight,
                    offsetX,
                    offsetY,
                    nowRatio,
                    prevRatio,
                    width,
                    height
                )
            }
        }
    }


    /**
     * Listener for changes of the edited text; receives null when editing ends.
     */
    interface OnTextChanged {
        fun onChanged(text: Text?)
    }

    /**
     * Time of the first scroll event of a burst; the hidden slider shows only for events 300 to
     * 500 ms after it. 0 means no burst is being timed.
     */
    private var firstShowSliderTime: Long = 0

    /**
     * Set while a slider redraw is queued, so moves during it only offset the panel instead of
     * queueing more redraws.
     */
    private val sliderReDrawing = AtomicBoolean()

    /**
     * Created on the first speak request; ttsListener speaks the selected text once it is ready.
     */
    private var tts: TextToSpeech? = null


    /**
     * Guard for initTextMenu; destroy resets it.
     */
    private var initedTextMenu = false


    /**
     * Slider view and geometry: start and end of its track, its length, and the down state of a
     * drag (raw Y, slider Y and the panel's offsetY at the down).
     */
    private var slider: SvgView? = null
    private var sliderStartY = 0f
    private var sliderEndY = 0f
    private var sliderHeight = 0f
    private var sliderTouchDownY = 0f
    private var sliderDownY = 0f
    private var sliderNoteDownY = 0f
    /**
     * True during a slider drag; scroll updates then leave the slider alone.
     */
    private var sliderDragging = false

    companion object {
        /**
         * Picker edits the stroke colour; 0 means fill.
         */
        private val DRAW_TYPE_EDGE = 1
        /**
         * No selected item index.
         */
        private const val SEL_NONE = -1


        /**
         * Drags the slider and scrolls the panel in proportion to the slider's travel.
         */
        private fun handleSliderTouch(whiteBoard: PadWhiteBoard, it: SvgView, highlightColor: Int, defaultColor: Int, view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                // Down: the fade stops, the path is tinted and shrunk to 90% over 100 ms, and the
                // panel's move animation is cancelled, its status set to 4 and fixed drawing
                // started.
                MotionEvent.ACTION_DOWN -> {
                    whiteBoard.sliderHideAnimation?.cancel()
                    whiteBoard.sliderDragging = true
                    it.findFirstRichPath()?.run {
                        setFillColor(highlightColor)
                        RichPathAnimator.animate(this).scale(.9f).duration(100).start()
                    }
                    whiteBoard.sliderTouchDownY = event.rawY
                    Utils.currentTime()
                    whiteBoard.sliderDownY = it.y
                    whiteBoard.sliderLastY = event.rawY
                    whiteBoard.panelManager?.run {
                        cancelMoveAnimation()
                        status = 4
                        initFixedDraw()
                        whiteBoard.sliderNoteDownY = offsetY
                    }
                }
                // Release: tint and size are restored, the fade starts, status becomes 5 and the
                // fixed bitmaps are dropped; the full redraw runs on a new thread while the
                // current frame is shown.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    it.findFirstRichPath()?.run {
                        setFillColor(defaultColor)
                        RichPathAnimator.animate(this).scale(1f).duration(100).start()
                    }
                    whiteBoard.sliderHideAnimation?.start()
                    whiteBoard.panelManager?.run {
                        status = 5
                        clearHasFixedBitmap()
                        clearFixedBitmap()
                        reDrawBackground()
                        Utils.runInNewThread {
                            reDraw()
                        }
                        drawScreen()
                    }
                    whiteBoard.sliderDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    whiteBoard.panelManager?.initFixedDraw()
                    // The slider follows the finger, clamped to the track; hitting the lower end
                    // sets disabled, which forces the redraw below.
                    val dy = event.rawY - whiteBoard.sliderTouchDownY
                    var y = whiteBoard.sliderDownY + dy
                    var disabled = false
                    if (y < whiteBoard.sliderStartY) {
                        y = whiteBoard.sliderStartY
                    }
                    if (y > whiteBoard.sliderEndY) {
                        y = whiteBoard.sliderEndY
                        disabled = true
                    }
                    it.y = y

                    // Moves under 2dp only repaint the screen, unless the slider hit its lower end
                    val lastDrawY = whiteBoard.sliderLastY
                    if (!disabled && Math.abs(event.rawY - lastDrawY) < Utils.dpiTopixel(whiteBoard.context, 2)) {
                        whiteBoard.panelManager?.run {
                            drawScreen()
                        }
                        return true
                    }
                    whiteBoard.sliderLastY = event.rawY

                    // Travel along the track becomes a panel offset. Example: track 800, slider 80
                    // px below its down position: progress 0.1, and with allHeight 20000 at scale
                    // 1 the offset grows by 2000 from its value at the down.
                    val progress = (y - whiteBoard.sliderDownY) / whiteBoard.sliderHeight

                    val manager = whiteBoard.panelManager ?: return true
                    val deltaY = progress * manager.allHeight * manager.scale
                    val offsetX = manager.offsetX
                    val newOffsetY = whiteBoard.sliderNoteDownY + deltaY
                    manager.offset(offsetX, newOffsetY)

                    // compareAndSet lets only one redraw run on the computation thread; the flag
                    // is cleared before the closing drawScreen.
                    if (whiteBoard.sliderReDrawing.compareAndSet(false, true)) {
                        Utils.runInComputationThread {
                            manager.reDraw()
                            whiteBoard.sliderReDrawing.set(false)
                            manager.drawScreen()
                        }
                    }
                }
            }
            return true
        }

        /**
         * Moves the slider to match a scroll and shows it. Nothing happens when disabled, during a
         * drag, with one page or fewer, or outside vertical continuous fixed-page mode; the
         * returns inside run leave the whole function because run is inline.
         */
        private fun updateSliderPosition(whiteBoard: PadWhiteBoard, offsetX: Int, width: Float, offsetY: Float, height: Float, pageNoteWidth: Float, pageNoteTopSpace: Float, totalHeight: Float) {
            if (!whiteBoard.disabledSlider && !whiteBoard.sliderDragging) {
                whiteBoard.panelManager?.run {
                    if (pageCount() <= 1) {
                        return
                    }
                    if (isFixedPageMode && isContinuous && !isHorizontalContinuous) {

                    } else {
                        return
                    }
                }
                whiteBoard.slider?.let {
                    // A hidden slider appears only when scrolling lasts. Example after a quiet
                    // period: events at 0, 100 and 350 ms: the first starts the timer, 100 is too
                    // early, 350 shows it; an event over 500 ms after the start restarts the
                    // timer.
                    if (!it.isShown) {
                        val now = Utils.currentTime()
                        if (whiteBoard.firstShowSliderTime == 0L || now - whiteBoard.firstShowSliderTime > 500) {
                            whiteBoard.firstShowSliderTime = now
                            return
                        }
                        if (now - whiteBoard.firstShowSliderTime < 300) {
                            return
                        }
                    }
                    // The slider's place on the track is offsetY as a share of totalHeight, e.g.
                    // half way gives start + length / 2.
                    val percent = offsetY / totalHeight
                    it.y = whiteBoard.sliderStartY + whiteBoard.sliderHeight * percent
                    it.x = whiteBoard.measuredWidth * .99f - offsetX
                    Utils.runInUIThread { _ ->
                        it.show()
                    }
                    // Each update restarts the fade, so the slider fades only after scrolling
                    // stops.
                    whiteBoard.sliderHideAnimation?.run {
                        Utils.runInUIThread {
                            if (isRunning || isStarted) {
                                cancel()
                            }
                            start()
                        }
                    }
                }
            }
        }

        /**
         * Applies the fade value; at zero the slider is hidden and the show timer reset.
         */
        private fun updateSliderAlpha(whiteBoard: PadWhiteBoard, animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            whiteBoard.slider?.run {
                show()
                alpha = value
                if (Utils.isZero(value)) {
                    hide()
                    whiteBoard.firstShowSliderTime = 0
                }
            }
        }

        /**
         * Any mode change while the editor is visible ends the edit (not from touch) and redraws
         * on the UI thread.
         */
        private fun onModeChanged(it: PadWhiteBoard, mode: Int, lastMode: Int) {
            val checkForFinish = {
                if (it.mTextLayout!!.visible()) {
                    Utils.runInUIThread { _ ->
                        it.finishEdit(false)
                        it.panelManager?.reDraw()
                        it.panelManager?.drawScreen()
                    }
                }
            }
            checkForFinish.invoke()
        }
    }

    /**
     * Wires the text-selection menu once: copy, speak, translate, close and the auto-translate
     * switch.
     */
    private fun initTextMenu() {
        if (initedTextMenu) {
            return
        }
        textCopyView.setOnClickListener {
            val selectedText = panelManager?.selectedText
            if (selectedText != null) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("document", selectedText)
                clipboard.setPrimaryClip(clip)

                PopToast.showAuto(context, R.string.copy_done)
            }
        }
        // The first press only creates the engine, and ttsListener then speaks the current
        // selection; later presses speak directly.
        textSpeakView.setOnClickListener {
            SensorsCollection.eventViewClick(it, "朗读")
            panelManager?.selectedText?.let { text ->
                tts?.let {
                    speakText(text)
                } ?: let {
                    tts = TextToSpeech(context, ttsListener)
                }
            }
        }

        textTranslationView.setOnClickListener {
            SensorsCollection.eventViewClick(it, "翻译")
            panelManager?.selectedText?.let { text ->
                Utils.runInNewThread {
                    // The first item of the result is the translation and the second goes into the
                    // error report; a missing translation logs and shows a network toast.
                    val pair = TranslationService.translate(text)
                    val out = pair.getOrNull(0)
                    if (out == null) {
                        XApplication.postErrorMessage("translate", "translate: $text, @ ${pair.getOrNull(1)}")
                        if (Utils.isZh(context)) {
                            PopToast.showAuto(context, R.string.translation_network_unavailable)
                        } else {
                            PopToast.showAuto(context, R.string.network_unavailable)
                        }
                    } else {
                        Utils.runInUIThread {
                            // The popup stays 3000 ms plus 50 ms per character, e.g. 4000 ms for
                            // 20 characters.
                            PopToast.showAutoByView(context, out, showTranslationTime + out.length * oneWordTime)
                        }
                    }
                }
            }
        }


        textCloseView.setOnClickListener {
            panelManager?.run {
                unselectAll()
                reDraw()
                handleSelectedRelease(null)
            }

        }
        // Toggles the saved auto-translate setting, saving it off the UI thread; turning it on
        // also translates the current selection at once.
        textTranslateAutoView.setOnClickListener {
            NoteBaseActivity.mUserData!!.isAutoTranslate = !NoteBaseActivity.mUserData!!.isAutoTranslate
            Utils.runInNewThread {
                NoteBaseActivity.saveUserData()
                if (NoteBaseActivity.mUserData!!.isAutoTranslate) {
                    panelManager?.selectedText?.let { text ->
                        val pair = TranslationService.translate(text)
                        Utils.runInUIThread {
                            val out = pair.getOrNull(0)
                            if (out == null) {
                                XApplication.postErrorMessage("translate", "translate: $text, @ ${pair.getOrNull(1)}")
                                if (Utils.isZh(context)) {
                                    PopToast.showAuto(context, R.string.translation_network_unavailable)
                                } else {
                                    PopToast.showAuto(context, R.string.network_unavailable)
                                }
                            } else {
                                PopToast.showAutoByView(context, out, showTranslationTime + out.length * oneWordTime)
                            }
                        }
                    }
                }
            }
            updateAutoTranslateView()
        }
        initedTextMenu = true
    }

    /**
     * Highlights the grid square for color in the adapter and pushes currentColor to the panel.
     */
    private fun setColorPickerSelect(color: Int) {
        adapter!!.updatePositionWithColor(color)
        mColorPickerView!!.currentColor = currentColor
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Sizes the editor like the text on screen: a MultiText uses its final size and its width
     * times its scale; other text uses its scaled size and its width plus 20 px.
     */
    private fun setTextViewSize(panelManager: PanelManager, editText: EditText, text: Text) {
        if (text is MultiText) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, panelManager.toScreenWidth(text.finalTextSize))
            editText.width = panelManager.toScreenWidth(text.textWidth * text.scale).toInt()
        } else {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, panelManager.toScreenWidth(text.scaleTextSize))
            editText.width = panelManager.toScreenWidth(text.textWidth).toInt() + 20
        }
    }

    /**
     * Focuses the editor, copies bold, italic and underline from the text and puts the cursor at
     * the end.
     */
    private fun setupTextView(editText: EditText, text: Text) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()

        editText.paint.isFakeBoldText = text.isTextBold
        Text.setItalicPaint(editText.paint, text.isTextItalic)
        editText.paint.isUnderlineText = text.isTextUnderline
        editText.setSelection(editText.text.toString().length)
    }


    /**
     * Shows alpha 0..255 as a percentage: 128 gives 50%, 255 gives 100%.
     */
    private fun showFillAlphaText(alpha: Int) {
        val percent = alpha * 100 / 0xff
        fillAlphaText?.run {
            text = resources.getString(R.string.opacity) + String.format(": %2d%%", percent)
        }
    }

    private fun showIMM(view: View) {
        val inputMethodManager = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, 0)
    }

    private fun onLocationsDismissed(di: DialogInterface) {
    }

    /**
     * Lists the manager's visited locations in a bubble above view; a tapped row jumps through
     * LocationItemClickListener.
     */
    private fun showLocations(
        view: View, panelManager: PanelManager
    ) {
        val layoutInflater = LayoutInflater.from(this.context)
        val bubbleLayout = BubbleLayout(this.context)
        bubbleLayout.setBubbleColor(resources.getColor(R.color.dialog_background_color))
        val vg = layoutInflater.inflate(
            R.layout.location_list_layout, null
        ) as ViewGroup
        val rcListView = vg.findViewById<RecyclerView>(R.id.list)
        val noteLocationStack = panelManager.noteLocations
        // The list is copied so the adapter does not follow later changes to the stack.
        val locations = ArrayList(noteLocationStack)
        val adapter = LocationDisplayAdapter(context, locations)
        val layoutManager = LinearLayoutManager(this.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rcListView.layoutManager = layoutManager
        rcListView.adapter = adapter

        adapter.onItemClickListener = LocationItemClickListener()

        val bubbleDialog: BubbleDialog = BubbleDialog(this.context)
            .setBubbleContentView(vg)
            .setBubbleLayout(bubbleLayout)
            .setTransParentBackground()
            .setClickedView(view)
        bubbleDialog.setPosition(BubbleDialog.Position.TOP)
        bubbleDialog.setOnDismissListener { di -> onLocationsDismissed(di) }

        bubbleDialog.show()
    }

    @SuppressLint("SetTextI18n")
    fun setLastProcess(process: Int) {
        // Shows process as N% on the visible content menu in place of its answer icon; values of
        // 100 or more change nothing.
        if (contentMenuView != null && contentMenuView!!.visibility == View.VISIBLE && process < 100) {
            val tvProgress =
                contentMenuView!!.findViewById<TextView>(R.id.content_progress_text)
            val ivAnswer = contentMenuView!!.findViewById<RichPathView>(R.id.ic_answer_text)
            ivAnswer.visibility = View.GONE
            tvProgress.visibility = View.VISIBLE
            tvProgress.text = "$process%"
        }
    }

    private fun showRotationView(panelManager: PanelManager) {
        rotationView?.setVectorDrawable(R.drawable.ic_image_rotation)
        rotationView?.show()
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken; the text doubles as the utterance id.
     */
    private fun speakText(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    /**
     * Colours every path of the auto-translate icon: app_color when the setting is on, text_color
     * when off.
     */
    private fun updateAutoTranslateView() {

        val unSelectColor = context.resources.getColor(R.color.app_color, null)
        val selectColor = context.resources.getColor(R.color.text_color, null)

        val autoTranslate = NoteBaseActivity.mUserData!!.isAutoTranslate
        if (autoTranslate) {
            val paths: Array<RichPath> =
                textTranslateAutoView.findAllRichPaths()
            for (path in paths) {
                path.fillColor = unSelectColor
            }
        } else {
            val paths: Array<RichPath> =
                textTranslateAutoView.findAllRichPaths()
            for (path in paths) {
                path.fillColor = selectColor
            }
        }
    }

    /**
     * 添加选区菜单
     * @param areaRect 画布区域坐标
     */
    private fun updateAreaMenuPosition(areaRect: Rect) {
        // Places the area menu centred above the area's screen rect, no higher than the top edge;
        // it is measured unconstrained first and added invisible on first use. Example: area left
        // 100, width 400 and menu width 200 give a left margin of 200.
        val panelManager = this.panelManager ?: return

        initAreaMenu()

        val resources: Resources = this.context.resources

        val srcRect = Rect(areaRect)
        panelManager.rectToScreenPos(srcRect)

        val marginTop = resources.getDimensionPixelOffset(R.dimen.default_padding_x2)

        val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        areaMenuView!!.measure(widthSpec, heightSpec);

        val menuWidth = areaMenuView!!.measuredWidth
        val menuHeight = areaMenuView!!.measuredHeight

        var marginTop1 = srcRect.top - menuHeight - marginTop
        if (marginTop1 < 0) {
            marginTop1 = 0
        }

        val marginLeft = srcRect.left + (srcRect.width() - menuWidth) / 2
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        updateAutoTranslateView()

        if (areaMenuView!!.parent == null) {

            areaMenuView!!.visibility = View.INVISIBLE
            this.addView(areaMenuView, params)
        }

        params.leftMargin = marginLeft
        params.topMargin = marginTop1

        areaMenuView!!.layoutParams = params

        areaMenuView!!.show()

        SensorsCollection.longPressMenu()
    }

    /**
     * True when some activity handles ACTION_CHECK_TTS_DATA.
     */
    private fun hasSpeechTextLang(): Boolean {
        val pm = context.packageManager
        val services = pm.queryIntentActivities(Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 0)
        return services.size > 0
    }

    /**
     * Shows or hides the history buttons for stack on the UI thread; the first time they appear, a
     * guide bubble points at them and a preference counter is raised so it shows once.
     */
    private fun updateLocationTools(stack: NoteLocation2) {

        var autoShow = false
        autoShow = NoteBaseActivity.mUserData?.isShowVisitedHistory ?: false

        Utils.runInUIThread { _ ->

            if (!autoShow || !(stack.canGoBack() || stack.canGoForward())) {
                locationTools?.hide()
                return@runInUIThread
            }

            locationForward?.isEnabled = stack.canGoForward()
            locationBackward?.isEnabled = stack.canGoBack()
            val tools = locationTools ?: return@runInUIThread
            tools.show()

            val prefs = context.getSharedPreferences(
                NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE
            )

            var guideTime = prefs.getInt("guide_visited_history", 0)
            if (guideTime < 1 == true) {
                val tv = TextView(context)
                tv.setTextColor(Color.BLACK)
                tv.setText(R.string.guid_visited_history)

                tools.post {

                    BubbleDialog(context)
                        .setBubbleContentView(tv)
                        .setClickedView(tools)
                        .setPosition(BubbleDialog.Position.RIGHT)
                        .show()

                    guideTime++
                    val edit = prefs.edit()
                    edit.putInt("guide_visited_history", guideTime)
                    edit.commit()
                }
            }
        }
    }
    /**
     * Remembers the point for paste, then centres the content menu on x inside the board and puts
     * its top a third of its height above posY minus its height. Example: posY 500 and height 90
     * give 500 - 90 - 30 = 380.
     */
    private fun updateContentMenuPosition(posX: Float, posY: Float) {

        contentMenuX = posX
        contentMenuY = posY

        if (panelManager == null) return

        initContentMenu()

        val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        contentMenuView!!.measure(widthSpec, heightSpec);

        val width = contentMenuView!!.measuredWidth
        val height = contentMenuView!!.measuredHeight

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        var marginLeft = posX.toInt() - width / 2
        if (marginLeft < 0) {
            marginLeft = 0
        } else if (marginLeft + width > this@PadWhiteBoard.width) {
            marginLeft = this@PadWhiteBoard.width - width
        }

        var marginTop = posY.toInt() - height
        marginTop -= height / 3
        if (marginTop < 0) {
            marginTop = 0
        }

        params.leftMargin = marginLeft
        params.topMargin = marginTop

        if (contentMenuView!!.parent == null) {
            this.addView(contentMenuView, params)
        } else {
            contentMenuView!!.layoutParams = params
        }

        contentMenuView!!.show()
    }

    /**
     * 文字弹出菜单
     * @param contentRect 画布窗口矩形
     * @param onlySpeak 是否列出可处理文字的应用
     */
    private fun updateTextMenuPosition(contentRect: Rect, selectString: String, onlySpeak: Boolean) {

        // Places the text menu above the selected text, centred and clamped to the board.
        // onSelectText passes whether the selection has ended as onlySpeak; then the menu also
        // lists apps that accept ACTION_PROCESS_TEXT.
        val panelManager = this.panelManager ?: return

        initTextMenu()

        val marginTop = context.resources.getDimensionPixelSize(R.dimen.more_text_size)

        val srcRect = Rect(contentRect)
        panelManager.rectToScreenPos(srcRect)

        val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        textSelectedMenu!!.measure(widthSpec, heightSpec);

        val menuWidth = textSelectedMenu!!.measuredWidth
        val menuHeight = textSelectedMenu!!.measuredHeight

        var marginTop1 = srcRect.top - menuHeight - marginTop
        if (marginTop1 < 0) {
            marginTop1 = 0
        }

        var marginLeft = srcRect.left + (srcRect.width() - menuWidth) / 2
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        updateAutoTranslateView()

        if (textSelectedMenu!!.parent == null) {
            textSelectedMenu!!.visibility = View.INVISIBLE
            this.addView(textSelectedMenu, params)
        }

        if (marginLeft + menuWidth > this.width) {
            marginLeft = this.width - menuWidth
        }

        if (marginLeft < 0) {
            marginLeft = 0
        }

        params.leftMargin = marginLeft
        params.topMargin = marginTop1

        textSelectedMenu!!.layoutParams = params
        textSelectedMenu!!.show()

        if (onlySpeak) {
            val processTextIntent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            val pm = context.packageManager
            val processTextGroup =
                textSelectedMenu!!.findViewById<LinearLayoutCompat>(R.id.process_text_group)
            processTextGroup.removeAllViews()
            val inflater: LayoutInflater =
                mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            processTextIntent.putExtra(Intent.EXTRA_TEXT, selectString)
            processTextIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, selectString)
            processTextIntent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, selectString)
            val resolveInfos: List<ResolveInfo> =
                pm.queryIntentActivities(processTextIntent, 0)
            for (resolveInfo in resolveInfos) {
                val ai = resolveInfo.activityInfo
                // Packages whose names contain either of these two fragments are left out of the
                // list.
                if (ai.packageName.contains("qiyi") || ai.packageName.contains("com.ss.android")) {
                    continue
                }
                XLog.dbg("a: " + resolveInfo.activityInfo.packageName + ",")

                val targetTV =
                    inflater.inflate(R.layout.process_text_view, null) as TextView
                targetTV.setText(resolveInfo.loadLabel(pm))
                // Each entry starts that exact activity with the selected text; a failure to start
                // shows a toast.
                targetTV.setOnClickListener {
                    val actionIntent = Intent(processTextIntent)
                    with(ai) {
                        actionIntent.setClassName(packageName, name)
                    }

                    try {
                        context.startActivity(actionIntent)
                    } catch (_: Exception) {
                        PopToast.showAuto(context, R.string.failed)
                    }
                }
                processTextGroup.addView(targetTV)
            }
        }
    }


    /**
     * Forwards to handleShapeMatrixMoving on self.
     */
    private fun updateZoomFrameInUi(self: PadWhiteBoard, panelManager: PanelManager, ignore: Any?) {
        self.handleShapeMatrixMoving(panelManager)
    }

    /**
     * Puts the rotation handle 24 px right of the selection's screen rect, at its vertical centre;
     * a null r gives an empty rect.
     */
    private fun updateRotationPosition(panelManager: PanelManager, r: Rect?) {
        val areaRectLocal = Rect(r)

        var matrix = panelManager.shapeMatrix

        // 选中内容不在当前页时，使用其所在页的矩阵
        val selector = panelManager.selector
        if (panelManager.isContinuousFixedPages && selector.currentPage != null && selector.currentPage != panelManager.getCurrentPage()) {
            matrix = selector.currentPage!!.shapeMatrixFor(panelManager)
        }
        panelManager.rectToScreenPos(areaRectLocal, matrix)

        if (rotationView != null) {

            rotationView!!.x = (areaRectLocal.right + 24).toFloat()
            rotationView!!.y = areaRectLocal.centerY().toFloat()
        }

        // Offsets read by onRotateTouch: half the handle height upward and 6 px in x; the Y offset
        // is reset to 0 on each down.
        rotationViewOffsetY = (-rotationView!!.height).toFloat() / 2
        rotationViewOffsetX = 6F
    }
	/**
	 * Whether the drag guide is still to be checked; it is cleared on the first non-empty release.
	 */
	private var firstSelected = true
	/**
	 * Told true when the selection menu opens and false when it closes.
	 */
	var onSelectListener: OnSelectListener? = null
	private var mTextTypeLayout: View? = null
	/**
	 * Last selection rect from a move or release; the text_width button places the rotation handle
	 * from it.
	 */
	private var selectRect: Rect? = null
	private var mColorsView: RecyclerView? = null
	/**
	 * Top-left aligned params whose margins place the selection menu.
	 */
	private var mSelectMenuParams: LayoutParams? = null
	private var textLayout: View? = null
	private var imageEdit: View? = null
	private var jumpToLinker: View? = null
	private var recognizeTextMenu: View? = null
	private var convertTextMenu: View? = null

	/**
	 * Builds the selection UI: the picker and selection menu are inflated and added, the
	 * PanelManager select-move callbacks registered, and every menu button, the rotation handle,
	 * the colour grid and the stroke width buttons wired. Requires panelManager; pm!! throws
	 * otherwise.
	 */
	fun delayInit() {
		val pm = panelManager

		val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;

		mColorPickerLayout = inflater.inflate(R.layout.select_stroke_layout, null) as RelativeLayout
		var params: LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		metric = resources.displayMetrics
		val width = metric!!.widthPixels
		val height = metric!!.heightPixels
		// The picker starts at the screen centre until a selection places it; translationZ 500
		// keeps it above the selection menu at 300.
		mColorPickerLayout!!.x = width / 2f
		mColorPickerLayout!!.y = height / 2f
		mColorPickerLayout!!.findViewById<View>(R.id.pen_size).visibility = View.GONE

		mColorPickerLayout!!.translationZ = 500f;
		addView(mColorPickerLayout, params)

		params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

		mSelectMenu = inflater.inflate(R.layout.note_select_menu_vertical, null) as ViewGroup

		// The text width button shows the rotation handle at the last selection rect.
		mColorPickerLayout!!.findViewById<View>(R.id.text_width)?.apply {
			setOnClickListener {
				updateRotationPosition(panelManager!!, selectRect)
				showRotationView(panelManager!!)
			}
		}

		var params2 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		mSelectMenuParams = params2

		mSelectMenuParams!!.addRule(ALIGN_PARENT_LEFT)
		mSelectMenuParams!!.addRule(ALIGN_PARENT_TOP)

		pm!!

		SkinManager.setSelectorThemeColor(context)

		pm.setOnSelectMoveListener(object : PanelManager.OnSelectMoveListener {
			override fun hideContentMenu() {
				contentMenuView.hide()
			}

			override fun onContentMenu(x:Float, y:Float ) {
				updateContentMenuPosition(x,y);
			}

			override fun onSelectArea(rect: Rect?) {
				// No rect, or the long-press menu turned off in user data, hides the area menu;
				// missing user data counts as enabled.
				if (rect == null || NoteBaseActivity.mUserData?.isLongPressMenu == false) {
					areaMenuView.hide();
				}  else  {
					updateAreaMenuPosition(rect);
				}
			}

			override fun onSelectDown() {
			}

			// Document text was selected: the content menu gives way to the text menu, and with
			// auto-translate on a finished selection is translated off the UI thread.
			override fun onSelectText(rect: Rect, text: String, selectedEnd: Boolean) {
				val contentMenu = contentMenuView
				if (contentMenu.visible()) {
					contentMenuView.hide()
				}
				updateTextMenuPosition(rect, text, selectedEnd)
				if (NoteBaseActivity.mUserData!!.isAutoTranslate) {
					if (selectedEnd) {
						Utils.runInNewThread {
							val result = TranslationService.translate(text)
							Utils.runInUIThread {
								val tvHint = result.getOrNull(0)?.apply {
									PopToast.showAutoByView(context, this, showTranslationTime + length * oneWordTime)
								}
								if (tvHint == null) {
									XApplication.postErrorMessage("translate", "translate: $text, @ ${result.getOrNull(1)}");
									if (Utils.isZh(context)) {
										PopToast.showAuto(context, R.string.translation_network_unavailable)
									} else {
										PopToast.showAuto(context, R.string.network_unavailable)
									}
								}
							}
						}
					}
				}
			}

			// During a move the menu and picker are hidden while their positions and the fill and
			// edge tabs are recomputed for the moving rect. Document text selections go to
			// handleSelectedText instead, and nothing changes while editing.
			override fun onSelectMove(rect2: Rect?) {
				if (rect2 == null) return

				val panelManager = panelManager ?: return

				if (this@PadWhiteBoard.panelManager!!.hasSelectedDocumentText() ) {
					this@PadWhiteBoard.panelManager!!.handleSelectedText(false);
					return;
				}

				Utils.runInUIThread {
					if (isEditing()) return@runInUIThread

					selectRect = rect2
					mSelectMenu!!.visibility = View.GONE;
					mColorPickerLayout?.visibility = View.GONE;
					mSelectedFillLayout!!.visibility = if (panelManager.selectionManager.isFillable()) View.VISIBLE else View.GONE;
					mSelectedEdgeLayout!!.visibility = if (panelManager.selectionManager.hasEdge()) View.VISIBLE else View.GONE;
					// Assigning text runs the text setter, which refreshes the text menu and
					// notifies onTextChanged.
					text = panelManager.selectionManager.getSelectedText();
					mSelectMenuParams!!.leftMargin = getMenuPositionX(rect2);
					mSelectMenuParams!!.topMargin = getMenuPositionY(rect2,false);
					mSelectMenu!!.layoutParams = mSelectMenuParams;
					val rotatable = panelManager.selectionManager.isRotatable();
					if (mColorPickerLayout != null) {
						val p = getColorViewPosition(rect2, rotatable);
						mColorPickerLayout!!.x = p.x.toFloat();
						mColorPickerLayout!!.y = p.y.toFloat();
					}

					rotationView?.visibility = GONE
				}
			}

			// End of a selection gesture. The first non-empty release may show the long-press-drag
			// guide once, tracked by a preference; document text and area selections then go to
			// their own handlers before the menu is built.
			override fun onSelectRelease(rect2: Rect?) {
				if (firstSelected && rect2 != null ) {
					// show guide.
					firstSelected = false;
					val prefs = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
					if (0 == prefs.getInt("guide_long_pressed_drag", 0)) {
						val context = context
						if (context is Activity) {
							Utils.runInUIThread(250) {
								DialogUtils.showMessageDialog(context as Activity, mSelectMenu, R.string.long_pressed_for_drag, null,
										false, false, null, null,
										false, null, null, false) {}.setCancelable(false);
							}
						}

						val edit = prefs.edit()
						edit.putInt("guide_long_pressed_drag", 1)
						edit.commit()
					}
				}
				val panelManager = panelManager ?: return

				if (rect2 != null && panelManager.hasSelectedDocumentText() ) {
					panelManager.handleSelectedText(false);
					return;
				} else if (rect2 != null && panelManager.hasSelectedArea()) {
					val area = panelManager.selectedArea() ?: Rect();
					onSelectArea(area);
					return;
				}

				Utils.runInUIThread {
					// The menu is shown only in MODE_AREA_ACTION with a non-empty selection;
					// anything else hides every menu.
					if (pm.mode == PanelManager.MODE_AREA_ACTION && pm.isSelected && rect2 != null && !rect2.isEmpty ) {
						selectRect = rect2

						// Shown far above the board at 10% alpha so it lays out and measures; the
						// posted block below moves it into place and makes it opaque.
						mSelectMenu!!.show();
						mSelectMenuParams!!.leftMargin = 0;
						mSelectMenuParams!!.topMargin = -500;
						mSelectMenu!!.layoutParams = mSelectMenuParams
						mSelectMenu?.alpha = 0.1f;

						val rotatable = pm.selectionManager.isRotatable()
						mColorPickerLayout?.visibility = if (selectMenuIsShow) View.VISIBLE else View.GONE;
						mSelectedFillLayout!!.visibility = if (pm.selectionManager.isFillable()) View.VISIBLE else View.GONE;
						mSelectedEdgeLayout!!.visibility = if (pm.selectionManager.hasEdge()) View.VISIBLE else View.GONE;
						text = pm.selectionManager.getSelectedText();
						// A text selection hides the fill and edge tabs and shows edit_line
						// instead.
						if (text != null) {
							mSelectedFillLayout!!.hide()
							mSelectedEdgeLayout!!.hide();
						}

						val layoutEditLine = mSelectMenu!!.findViewById<View>(R.id.edit_line)

						run {
							if (layoutEditLine != null) {
								if (text == null) layoutEditLine.hide() else layoutEditLine.show()
							}
						}

						var isLinker = false;
						val materials = panelManager.selectedMaterials;
						imageEdit?.hide()
						shapeToolLine?.hide()
						// Labels are reset each time; a single MultiText switches them to text and
						// text width.
						val strokeView = mSelectMenu!!.findViewById<TextView>(R.id.tv_stroke);
						val strokeWidthView = mColorPickerLayout!!.findViewById<TextView>(R.id.tv_stroke_width)
						strokeView.setText(R.string.color);
						strokeWidthView.setText(R.string.stroke_width);

						recognizeTextMenu?.hide()
						rotationView?.visibility = GONE
						var showRotation = materials.any { it.isRotatable }
						selectedLockLayout?.hide()
						var showGraph = false
						// Several materials: convert-to-text shows when at least one is a Pen that
						// is not a mark, and only when Utils.isZh is true.
						if (materials.size != 1) {
							shapeToolLine?.hide()
							showGraph = materials.any { it is Pen && !it.isMark }
							if (showGraph) {
								if (Utils.isZh(context)) {
									convertTextMenu?.show();
								}
							} else {
								convertTextMenu?.hide()
							}
						} else {
							// One material: an Image gets edit, recognise and lock; a MultiText
							// may show the linker entry; a ShapeTool gets the dashed or solid
							// toggle labelled with the style it switches to.
							val m = materials.single();
							if (m is Image) {
								imageEdit?.show();
								recognizeTextMenu?.show()
								selectedLockLayout?.apply {
									show()
									isActivated = m.isLocked()
									if (m.isLocked()) {
										setText(R.string.unlock);
									} else {
										setText(R.string.lock);
									}
								}
							} else if (m is MultiText) {
								isLinker = m.getLinker();
								strokeView.setText(R.string.text);
								strokeWidthView.setText(R.string.text_width);
							} else if (m is ShapeTool) {
								shapeToolLine?.apply {
									show();
									if (m.dotted) {
										setText(R.string.solid)
									} else {
										setText(R.string.dashed)
									}
								}
							}
							convertTextMenu?.hide()
						}
						if (showRotation) {
							updateRotationPosition(panelManager, rect2)
							showRotationView(panelManager)
						}

						val linkerGroup = mSelectMenu!!.findViewById<View>(R.id.jump_line);
						if (isLinker) {
							jumpToLinker?.show();
							linkerGroup?.show()
						} else {
							jumpToLinker?.hide();
							linkerGroup?.hide()
						}

						// Runs after layout so the measured menu size is used; when the rotation
						// handle shows, getMenuPositionX gets isText true and a right-side menu
						// moves one icon further away.
						mSelectMenu?.post {
							mSelectMenuParams!!.leftMargin = getMenuPositionX(rect2, showRotation)
							mSelectMenuParams!!.topMargin = getMenuPositionY(rect2, rotatable)
							mSelectMenu!!.layoutParams = mSelectMenuParams
							mSelectMenu?.alpha = 1f
							if (mColorPickerLayout != null) {
								val p = getColorViewPosition(rect2, rotatable);
								mColorPickerLayout!!.x = p.x.toFloat();
								mColorPickerLayout!!.y = p.y.toFloat();
							}
						}
						onSelectListener?.onSelected(true)
					} else {
						rotationView?.visibility = GONE

						mSelectMenu!!.visibility = View.GONE
						textSelectedMenu.hide()
						contentMenuView.hide()
						areaMenuView.hide()
						mColorPickerLayout!!.visibility = View.GONE;
						mSelectedEdgeLayout?.isSelected = false;
						mSelectedFillLayout?.isSelected = false;
						selectedLockLayout?.isSelected = false;
						selectMenuIsShow = false;
						onSelectListener?.onSelected(false)
					}
				}
			}
		})

		mSelectMenu!!.translationZ = 300f
		addView(mSelectMenu, mSelectMenuParams)
		mSelectMenu!!.visibility = View.GONE
		// Deletes the selection if there is one, resets selIndex and redraws the whole panel.
		mSelectMenu!!.findViewById<View>(R.id.selected_delete).setOnClickListener {
			selectRect = null
			panelManager!!.run {
				if (isSelected) {
					deleteSelectedItems()
				}
				selIndex = SEL_NONE

				redraw()
			}
		}

		// Toggles a single MultiText as the note's linker: the same id hides it, another id takes
		// over; then the page of the linker's section is opened when there is one.
		jumpToLinker = mSelectMenu!!.findViewById<View>(R.id.jump_to_linker)?.apply {
			setOnClickListener {
				val m = panelManager!!.getSelectedMaterials()

				if (m.size != 1) return@setOnClickListener
				val material = m.single() as? MultiText ?: return@setOnClickListener

				panelManager!!.getUserData()?.let {
					if (material.id == it.linkerId) {
						it.hideLinkerId()
					} else {
						it.linkerId = material.id
					}
					panelManager!!.getSection(it.linkerId)?.first?.let { p -> panelManager!!.pageManager.gotoPage(panelManager!!.pageIndexOf(p)) }
				}
			}
		}

		recognizeTextMenu = mSelectMenu!!.findViewById<View>(R.id.recognize_to_text)?.also { menu ->
			if (Utils.isZh(context)) {
				menu.setOnClickListener {
					HandWritingDialog(context, R.style.FullScreenDialogStyle, null, panelManager).show()
				}
			}
		}

		// Convert-to-text is shown and wired only when Utils.isZh is true.
		convertTextMenu = mSelectMenu!!.findViewById<View>(R.id.convert_to_text)?.also { menu ->
			if (Utils.isZh(context)) {
				menu.show()
				menu.setOnClickListener {
					HandWritingDialog(context, R.style.FullScreenDialogStyle, null, panelManager, convert = true).show();
				}
			} else {
				menu.hide()
			}
		}
		mSelectMenu!!.findViewById<View>(R.id.tv_save_as_sticker).setOnClickListener{
			onStickerClick(it)
			redraw();
		}
		textLayout = mSelectMenu!!.findViewById(R.id.text_layout)

		// Marks a single MultiText as linker when its section has a page; otherwise the linker id
		// becomes -1.
		mSelectMenu!!.findViewById<View>(R.id.create_link)?.setOnClickListener {
			val selectedMaterials = panelManager!!.getSelectedMaterials()

			if (selectedMaterials.size != 1) return@setOnClickListener
			val material = selectedMaterials.single() as? MultiText ?: return@setOnClickListener
			val section = panelManager!!.getSection(material.id)
			val page = section?.first

			panelManager!!.getUserData()?.let {
				it.linkerId = if (page == null) -1 else material.id
			}
		}
		// The text's colour (the stroke colour) for a text selection, which shows no edge tab.
		mSelectMenu!!.findViewById<View>(R.id.edit_line)?.setOnClickListener { onStrokeClick(it) }

		// The count is read before copySelected(true), so the toast reports how many items were
		// taken; 0 gives the nothing-to-move toast.
		mSelectMenu!!.findViewById<View>(R.id.selected_cut).setOnClickListener {
			hideIMM()

			val size = panelManager!!.getSelectedMaterials().size

			panelManager!!.selectionManager.copySelected(true)

			if (size > 0) {
				PopToast.showAuto(context, context.getString(R.string.cleared_n_items, size))
			} else {
				PopToast.showAuto(context, R.string.nothing_to_move)
			}
		}

		mSelectMenu!!.findViewById<View>(R.id.selected_copy).setOnClickListener {
			panelManager!!.selectionManager.copySelected(false)
			PopToast.showAuto(context, R.string.copy_to_clipboard)
		}

		mSelectMenu!!.findViewById<View>(R.id.selected_up).setOnClickListener {
			panelManager!!.selectionManager.bringSelectedToFront(true)
		}

		mSelectMenu!!.findViewById<View>(R.id.selected_down).setOnClickListener {
			panelManager!!.selectionManager.sendSelectedToBack(true)
		}

		// Eraser overlay added with the full-size params and kept hidden.
		mEraser = View(mContext)
		mEraser!!.setBackgroundResource(R.drawable.eraser)
		hideErase()
		addView(mEraser, params)

		// 80 x 80 px rotation handle; lastRect and curRect live across its touches as
		// onRotateTouch's originRect and downOriginRect.
		params2 =	LayoutParams ( 80, 80)
		rotationView = SvgView(mContext!!);
		rotationView!!.setVectorDrawable(R.drawable.ic_image_rotation)
		addView(rotationView, params2)
		rotationView!!.visibility = View.GONE;
		rotationView!!.elevation = 2.0f;
		var lastRect = Rect();
		var curRect = Rect();
		rotationView!!.setOnTouchListener { v, e->
			run {
				// The handle's touches rotate the selection about its bounds. The touch is always consumed.
				onRotateTouch(lastRect, curRect, v, e)
			}
			return@setOnTouchListener true
		}

		// colors
		mColorPickerLayout!!.isClickable = true
		// Colour grid with 7 columns over the user's custom colours.
		mColorsView = mColorPickerLayout!!.findViewById<View>(R.id.color_picker) as RecyclerView
		mColorsView!!.layoutManager = GridLayoutManager(mContext, 7)
		(mContext as? PadActivity)?.initPenColorList()
		val colors: MutableList<Int> = NoteBaseActivity.mUserData!!.customColors
		// mDrawType starts as DRAW_TYPE_EDGE, so a transparent first entry is inserted only when
		// delayInit runs after the fill tab set it to 0.
		if (mDrawType == 0) {
			if (colors.isEmpty()) {
				colors.add(Color.TRANSPARENT)
			} else {
				if (colors[0] == null || colors[0] != Color.TRANSPARENT)
					colors.add(0, Color.TRANSPARENT)
			}
		}

		adapter = SquareColorPickerAdapter(context, colors)

		mColorPickerView = mColorPickerLayout!!.findViewById<View>(R.id.pen_color_panel_view) as ColorPanelView
		adapter!!.onItemClickListener = (object : SquareColorPickerAdapter.OnItemClickListener {
			// A tap on the active square does nothing. Otherwise fill mode applies the colour as
			// fill, square 0 meaning transparent, and edge mode applies and remembers it as edge
			// colour; the panel's marked point is cleared.
			override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
				if (position == adapter!!.activePosition) {
					return
				}
				adapter!!.updatePosition(position)
				var color: Int = colors[position]
				if (mDrawType == 0) {
					if (position == 0) color = resources.getColor(R.color.transparent)
					panelManager!!.selectionManager.setFillColor(true, color)
				} else {
					selectedEdgeColor = color
					panelManager!!.selectionManager.setEdgeColor (true, color)
				}
				currentColor = color
				mColorPickerView!!.currentX = -1
				mColorPickerView!!.currentY = -1
				mColorPickerView!!.postInvalidate()
				adapter!!.notifyDataSetChanged()
			}
		})
		mColorsView!!.adapter = adapter

		// A colour from the free panel: 0 highlights the last square, anything else clears the
		// highlight. It goes to the selection's edge or fill, whichever tab is selected, or
		// becomes the pen colour when neither is.
		mColorPickerView?.setOnColorChangedListener({ p -> run {
			if (p == 0) {
				adapter!!.updatePosition(adapter!!.itemCount - 1)
			} else {
				adapter!!.reset()
			}
			if (mSelectedEdgeLayout!!.isSelected) {
				panelManager!!.selectionManager.setEdgeColor (true, p)
				selectedEdgeColor = p
			} else if (mSelectedFillLayout!!.isSelected) {
				panelManager!!.selectionManager.setFillColor(true, p)
			} else {
				panelManager!!.customColor = p
				panelManager!!.penColor = p
			}
			}
		})

		mSelectMenu!!.setOnClickListener {
			// nothing
		}

		mSelectMenu!!.setOnTouchListener { _, _ -> false }

		// The tab fields now point at the selection menu's views, replacing the picker views bound
		// by init().
		mSelectedEdgeLayout = mSelectMenu!!.findViewById(R.id.selected_edge_layout)
		mSelectedFillLayout = mSelectMenu!!.findViewById(R.id.selected_fill_layout)
		selectedLockLayout = mSelectMenu!!.findViewById<TextView>(R.id.lock_layout)
		// The edge colour defaults to opaque white.
		selectedEdgeColor = 0xffffffff.toInt()
		mSelectedEdgeLayout!!.isSelected = false
		mSelectedFillLayout!!.isSelected = false
		// Flips the lock of the single selected material (single() throws for any other count);
		// locking also resets the selection and hides the content, text and area menus.
		selectedLockLayout?.apply {
			setOnClickListener {
				val materials = panelManager!!.getSelectedMaterials()
				val material = materials.single()
				val activate = !material.isLocked
				panelManager!!.setImageLockState(activate, false)
				it.isActivated = activate
				toast(if (activate) R.string.toast_locked else R.string.toast_unlocked)
				if (activate) {
					panelManager!!.selectionManager.resetSelectedMaterials()
					contentMenuView.hide()
					textSelectedMenu.hide()
					areaMenuView.hide()
					mSelectedEdgeLayout!!.isSelected = false
					mSelectedFillLayout!!.isSelected = false
				}
			}
		}
		// Shared by the edge and fill tabs: opens the picker when it was closed and closes it
		// otherwise, flips the tab, and highlights the last square when the tab's colour is
		// transparent, else keeps the active square.
		fun colorClicked(v: View) {
			mColorPickerLayout!!.visibility = if (selectMenuIsShow) View.GONE else View.VISIBLE
			v.setSelected(!v.isSelected)
			selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
			val position = adapter!!.activePosition
			var color = Color.TRANSPARENT
			color = if (mSelectedEdgeLayout!!.isSelected) {
				selectedEdgeColor
			} else if (mSelectedFillLayout!!.isSelected) {
				panelManager!!.selectionManager.getFillColor(color)
			} else {
				color
			}
			if (color == Color.TRANSPARENT) {
				adapter!!.updatePosition(adapter!!.itemCount - 1)
			} else {
				adapter!!.updatePosition(position)
			}
		}
		//这是线段的颜色管理
		mSelectedEdgeLayout!!.setOnClickListener { v -> colorClicked(v) }
		//这是面的颜色管理
		mSelectedFillLayout!!.setOnClickListener {
			// The fill tab opens the picker.
			colorClicked(it)
		}
		mTextTypeLayout = mSelectMenu!!.findViewById<View>(R.id.text_type_layout)
		imageEdit = mSelectMenu!!.findViewById<View>(R.id.image_edit)
		// Compares the image's marginRect with its bitmap size. Example for the first test: a rect
		// 300 px wide over a 200 px bitmap gives 1.5, below 2, so the zoom tip dialog opens; when
		// neither test passes, a hint is shown and selectImage starts the edit.
		imageEdit?.setOnClickListener( {
			val m = panelManager!!.selectedMaterials;
			val bitmap = (m.get(0) as? Image)?.bitmap
			val preViewX = bitmap?.let {
				it.width.toFloat()
			}
			val preViewY = bitmap?.let{
				it.height.toFloat()
			}
			val rawViewX = m.get(0).marginRect;
			if ( rawViewX != null && rawViewX != null) {
				val promissionXY = 2f;

				// A bitmap of unknown or zero width stops here.
				if ( preViewX == null || preViewX!! == 0f) {
					return@setOnClickListener
				}
				val promissionY = (rawViewX.height().toFloat()/preViewY!!.toFloat()*preViewX!!.toFloat()).toFloat();
				if (promissionXY > rawViewX.width()/preViewX!!.toFloat()
						|| promissionY > rawViewX.height()/preViewY!!.toFloat() ) {
					val dialog = AlertDialog.Builder(context).create()
					dialog.setTitle(R.string.tips_editor_image_zoom)
					dialog.show()
					dialog.window?.apply {
						val metrics = resources.displayMetrics
						val width = (metrics.widthPixels * 1f).toInt()
						val height = (metrics.heightPixels * 0.94f).toInt()
						// The dialog is immersive at full width and 94% height; FLAG_NOT_FOCUSABLE
						// is held only while the window is configured.
						decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
						setContentView(R.layout.dlg_image_zoom)
						if (Build.VERSION.SDK_INT >= 19) {
							setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
							decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						}
						setLayout(width, height)
						setBackgroundDrawableResource(android.R.color.transparent)
						if (Build.VERSION.SDK_INT >= 19) {
							clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
						}
						findViewById<View>(R.id.background)?.background = null
					}
				} else {
					message(R.string.hint_editor_image_zoom,true)
					panelManager!!.selectImage()
				}
			}
		})

		//裁剪图片
		findViewById<View>(R.id.menu_crop)?.setOnClickListener {
			// Crop opens only when mContext is an AppCompatActivity, whose fragment manager shows
			// the dialog.
			val dialog = CropImageDialog()
			dialog.manager = panelManager
			dialog.setImage(panelManager?.getSelectedMaterials()?.firstOrNull() as Image?)
			if (mContext is AppCompatActivity) {
				dialog.show((mContext as AppCompatActivity).supportFragmentManager, "crop")
			}
		}

		// The dashed toggle is rebound to the selection menu's view; this handler flips dotted for
		// a single ShapeTool and updates the label.
		shapeToolLine = mSelectMenu?.findViewById<TextView>(R.id.dashed)
		shapeToolLine?.setOnClickListener( {
			val materials = panelManager!!.selectedMaterials;
			val m = materials.single();
			shapeToolLine?.apply {
				if (m is ShapeTool && panelManager!!.getSelectedIds().size > 0 ) {
					m.dotted = !m.dotted
					if (m.dotted) {
						setText(R.string.solid)
					} else {
						setText(R.string.dashed)
					}
				}
			}
		})
		//线宽
		val textWidth = mColorPickerLayout?.findViewById<View>(R.id.stroke_width_increase)
		if (textWidth != null) {
			// Stroke +1, starting from the selection's width or from the manager's default when
			// the selection reports -1; with nothing selected the value also becomes customStroke.
			// Only the long press also stores it as the manager's strokeWidth.
			textWidth.setOnClickListener { // current strokewidth
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();
				val width: Int = if (strokeWidth == -1) {
					panelManager!!.strokeWidth + 1
				} else {
					strokeWidth + 1
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke = width
				}
			}
			textWidth.setOnLongClickListener {
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					panelManager!!.strokeWidth + 1
				} else {
					strokeWidth + 1
				}
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke = width
				}

				panelManager!!.strokeWidth = width
				true
			}
			// These touch listeners return false so clicks and long presses still fire.
			textWidth.setOnTouchListener { v, event: MotionEvent ->
				val action = event.action
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_OUTSIDE) {
				}
				false
			}
		}

		val textWidth2 = mColorPickerLayout?.findViewById<View>(R.id.stroke_width_decrease)
		if (textWidth2 != null) {
			// Stroke -1, never below 1, so a width of 1 stays 1; click and long press both also
			// store it as the manager's strokeWidth.
			textWidth2.setOnClickListener { // current strokewidth
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					if (panelManager!!.strokeWidth > 1) {
						panelManager!!.strokeWidth - 1
					} else {
						panelManager!!.strokeWidth
					}
				} else {
					if (strokeWidth > 1) strokeWidth - 1 else strokeWidth;
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke  = width
				}

				panelManager!!.strokeWidth = width
			}
			textWidth2.setOnLongClickListener {
				val strokeWidth = panelManager!!.selectionManager.getStrokeWidth();

				val width: Int = if (strokeWidth == -1) {
					if (panelManager!!.strokeWidth > 1) {
						panelManager!!.strokeWidth - 1
					} else {
						panelManager!!.strokeWidth
					}
				} else {
					if (strokeWidth > 1) strokeWidth - 1 else strokeWidth;
				}

				//如果没有选中，设定默认线宽
				panelManager!!.selectionManager.setStrokeWidth(true, width)
				//线宽
				if (!panelManager!!.selectionManager.hasSelectedItem()) {
					panelManager!!.customStroke  = width
				}

				panelManager!!.strokeWidth = width
				true
			}
			textWidth2.setOnTouchListener { v, event: MotionEvent ->
				val action = event.action
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_OUTSIDE) {
				}
				false
			}
		}

		// Binds the opacity slider inside the picker layout.
		initFillAlphaView(mColorPickerLayout!!);
	}
    /**
     * Page-change listener removed by destroy when set.
     */
    private var onNotePageChanged: PanelManager.OnNotePageChanged? = null
    /**
     * GL view drawing the panel, created by init or sideInit.
     */
    var panelView: PanelGlView? = null
        private set
    /**
     * Manager behind this board; destroy clears it, so handlers either null-check it or rely on
     * !!.
     */
    var panelManager: PanelManager? = null
        private set
    /**
     * Context copy set by init and sideInit; inflaters and keyboard calls dereference it.
     */
    var mContext: Context? = null
    var recyclerViewParams: RelativeLayout.LayoutParams? = null
        private set
    var sliderHideAnimation: ValueAnimator? = null
        private set
    var onTextChanged: OnTextChanged? = null
        private set
    /**
     * When true, updateSliderPosition leaves the slider alone.
     */
    var disabledSlider = false
        private set

    private var _linkScale = false
    /**
     * Top-left of the editor layout, or (0, 0) when the layout does not exist.
     */
    val textPosition: PointF
        get() {
            if (mTextLayout == null) {
                return PointF()
            }
            return PointF(mTextLayout!!.x, mTextLayout!!.y)
        }
    val editorText: Text?
        get() = text
    /**
     * When editing began; textWatcher ignores changes during the following second.
     */
    private var enterEditTextTime: Long = 0

    val linkScale: Boolean
        get() = _linkScale

    val panelNetManager: PanelNetManager
        get() = panelManager!!.panelNetManager

    val surfaceHolder: SurfaceHolder?
        get() {
            if (panelManager == null) {
                return null
            }
            return null
        }

    /**
     * Told whether a selection menu is showing after each selection release.
     */
    interface OnSelectListener {
        fun onSelected(isSelected: Boolean)
    }

    /**
     * Receives add-page taps and long presses from the buttons above and below the pages.
     */
    interface AddPageListener {
        fun onAddFirst(panelManager: PanelManager)
        fun onAddLast(panelManager: PanelManager)

        fun onLongPressedAddFirst(panelManager: PanelManager)

        fun onLongPressedAddLast(panelManager: PanelManager)
    }


    /**
     * Stops text-to-speech, resets the init guards so a later init wires the menus again, removes
     * the overlays, unregisters the mode, page and note listeners, stops bitmap redraws and drops
     * the manager; a text still held gets valid() back.
     */
    fun destroy() {
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
            tts = null
        }
        initedContentMenu = false
        initedTextMenu = false
        initedAreaMenu = false
        if (panelView != null) {
            removeView(panelView)
        }
        removeView(mEraser)
        removeView(rotationView)
        removeView(mSelectMenu)
        // The lazily built menus are touched only when mContext is set.
        if (mContext != null) {
            if (contentMenuView.parent != null) {
                contentMenuView.hide()
                removeView(contentMenuView)
            }
            if (areaMenuView.parent != null) {
                areaMenuView.hide()
                removeView(areaMenuView)
            }
            if (textSelectedMenu.parent != null) {
                textSelectedMenu.hide()
                removeView(textSelectedMenu)
            }
        }

        if (mColorPickerLayout != null) {
            mColorPickerLayout!!.hide()
        }

        if (mSelectMenu != null) {
            mSelectMenu!!.hide()
        }

        if (panelManager != null) {
            panelManager!!.removeOnModeChangedListener(onModeChangedListener)
            if (onNotePageChanged != null) {
                panelManager!!.removeOnNotePageChanged(onNotePageChanged!!)
            }
            if (panelManager != null) {
                panelManager!!.stopReDrawBitmap()
            }
            panelManager = null
        }
        if (mEditTextView != null) {
            mEditTextView!!.removeTextChangedListener(textWatcher)
        }
        PanelManager.removeOnNoteChangedListener(onNoteChangedListener!!)
        if (text != null) {
            text!!.valid()
        }
    }

    /**
     * Decides what a touch does before the panel gets it, mostly in MODE_TEXT_MOVE: pass it on,
     * start or finish a text edit, or select another text.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val activated = panelManager ?: return super.dispatchTouchEvent(ev)

        // A side board whose main manager is in linked zoom passes every touch straight on.
        if (activated.isSidePanelManager) {
            val mainPanelManager = activated.otherPanelManager
            if (mainPanelManager != null && mainPanelManager.isLinkZoom) {
                return super.dispatchTouchEvent(ev)
            }
        }

        val markup_text = text

        // On down: popup toasts close, this board's manager becomes the active one, and with
        // nothing selected the text is dropped unless the editor is shown.
        if (ev.isDown()) {
            PopToast.dismissText()
            if (BaseActivity.getPanelManagers().contains(activated)) {
                BaseActivity.setActivatedPanelManager(activated, false)
            }

            if (!activated.isSelected) {
                if (mTextLayout != null) {
                    if (!mTextLayout!!.isShown) {
                        text = null
                    }
                } else {
                    text = null
                }
            }

        }

        if (mTextLayout == null) {
            return super.dispatchTouchEvent(ev)
        }

        if (activated.mode == PanelManager.MODE_TEXT_MOVE) {

            // A touch inside the open editor goes straight to it.
            if (mTextLayout!!.visibility == View.VISIBLE && isEditing) {
                val rect = RectF()

                rect.left = textLayoutX
                rect.top = textLayoutY
                rect.right = rect.left + mTextLayout!!.width
                rect.bottom = rect.top + mTextLayout!!.height
                if (rect.contains(ev.x, ev.y)) {
                    return super.dispatchTouchEvent(ev)
                }
            }

            // Hit test content when finger pen enabled or pen pressed.
            val hitMarkup = (activated.isEnableFingerPen || ev.isStylus()).run {
                if (this) {
                    NoteListUtils.findTextAt(activated, ev.x, ev.y)
                } else {
                    null
                }
            }

            // Hitting a different text ends the current edit and selects the new one, unless the
            // current page's layer is hidden, which only shows a toast.
            if (hitMarkup != null) {
                // hit another text, select it
                if (hitMarkup != markup_text) {
                    val curPage = activated.currentPage
                    if (curPage != null) {
                        val layer = curPage.layer
                        if (layer != null && !layer.visible) {
                            ToastUtils.showToast(context, R.string.layer_hide)
                            return super.dispatchTouchEvent(ev)
                        }
                    }
                    finishEdit(false)
                    mTextLayout!!.hide()
                    text = hitMarkup as Text
                    activated.selectionManager.selectMaterials(listOf(text!!))

                    activated.reDraw()
                    return super.dispatchTouchEvent(ev)
                } else if (markup_text == hitMarkup) {
                    text = hitMarkup as Text
                }
            } else if (mTextLayout!!.isShown) {
                // A touch within 20 dp around the shown editor is swallowed, so near misses do not
                // open a new editor.
                val rect = RectF(mTextLayout!!.x, mTextLayout!!.y, mTextLayout!!.x + mTextLayout!!.width, mTextLayout!!.y + mTextLayout!!.height)
                rect.outset(Utils.dpiTopixel(context, 20f))
                if (rect.contains(ev.x, ev.y)) {
                    return true
                }
            }

            //if is pen mode and touch with finger return by default
            if (activated.isPenModeAndFingerTouch(ev)) {
                // A finger in pen mode closes an empty editor; with text it only drops focus and
                // the keyboard.
                if (mTextLayout!!.visible() && mEditTextView != null) {

                    val text = mEditTextView!!.text
                    if (text.isEmpty()) {
                        finishEdit(false)
                        this.text = null
                        return super.dispatchTouchEvent(ev)
                    }
                    hideIMM()
                    mEditTextView!!.clearFocus()
                }


                return super.dispatchTouchEvent(ev)
            }

            // From here an editor is opened or closed; its layout is attached first if needed.
            if (mEditTextView != null) {
                if (mTextLayout!!.parent == null) {
                    if (mEditTextView != null) {
                        mEditTextView!!.show()
                    }
                    addView(mTextLayout)
                }
                val view = mEditTextView ?: return super.dispatchTouchEvent(ev)

                // A down while the editor is visible ends the edit only when finger pen is on, and
                // the touch goes no further. Otherwise a new empty editor opens at the touch point.
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    if (mTextLayout!!.visibility == View.VISIBLE) {
                        if (activated.isEnableFingerPen) {
                            finishEdit(true)
                            return true
                        }
                    } else {
                        // Opening a new editor: blocked on a hidden layer; otherwise an empty
                        // editor a third of the panel wide starts at the touch in the pen colour,
                        // styled from the note's default text info.
                        val curPage = activated.currentPage
                        if (curPage != null) {
                            val layer = curPage.layer
                            if (layer != null && !layer.visible) {
                                ToastUtils.showToast(context, R.string.layer_hide)
                                return super.dispatchTouchEvent(ev)
                            }
                        }
                        view.setTextColor(activated.penColor)

                        if (mTextLayout!!.parent == null) {
                            addView(mTextLayout)
                        }
                        text = null
                        view.width = activated.width / 3
                        moveText(ev.x, ev.y)
                        view.setText("")
                        view.typeface = Typeface.DEFAULT
                        mTextLayout!!.visibility = View.VISIBLE
                        val userData = activated.noteUserData
                        val textInfo = userData.textInfo

                        updateTextEditor(textInfo)

                        // open the keyboard once the new editor is shown
                        Utils.runInUIThread(100) {
                            view.requestFocus()
                            showIMM(view)
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Starts editing the current text or, with auto-convert on and no text, the handwriting text,
     * which is then selected. Nothing happens in linked zoom, while already editing or without any
     * text.
     */
    fun enterEditorMode() {

        val current = panelManager
        if (current != null) {
            val panelManager = current.mainPanelManager

            if (panelManager != null && panelManager.isLinkZoom) {
                return
            }
        }

        if (isEditing) {
            return
        }

        val activated = panelManager ?: return

        if (text == null && !activated.isAutoCovertToText) {
            return
        }

        if (text == null && activated.isAutoCovertToText && handWrtingText != null) {
            text = handWrtingText
            activated.setSelectMaterial(text!!, false)
        }
        if (text == null) {
            return
        }
        // Recorded so textWatcher ignores the setText that follows.
        enterEditTextTime = Utils.currentTime()
        val moveView = moveTextView
        if (moveView != null) {
            moveView.hide()
        }

        val clickText = this.text!!
        val view = mEditTextView!!
        view.show()

        setTextViewSize(activated, view, clickText)

        // The text is marked unvalid() and its rect redrawn before the editor is shown over it.
        clickText.unvalid()
        activated.reDraw(clickText.rect())
        view.setText(clickText.content)
        view.setTextColor(clickText.color)

        if (mTextLayout!!.parent == null) {
            addView(mTextLayout)
        }

        // The editor goes to the top-left of the selection bounds, mapped through the selected
        // page's matrix when something is selected.
        val bounds = Rect(activated.selectionManager.selectionBounds())
        val screenMatrix = ShapeMatrix(activated.shapeMatrix)

        if (activated.isSelected) {
            textPage = panelManager?.selector?.currentPage

            if (textPage != null) {
                screenMatrix.set(textPage!!.pageMatrix(activated))
            }
        }

        moveText(activated.toScreenPosX(bounds.left.toFloat(), screenMatrix), activated.toScreenPosY(bounds.top.toFloat(), screenMatrix))
        mTextLayout!!.pivotX = 0f
        mTextLayout!!.pivotY = 0f

        if (clickText.getwScale() < clickText.gethScale()) {
            mTextLayout!!.scaleY = clickText.gethScale() / (clickText.getwScale())
            mTextLayout!!.scaleX = 1f
        } else {
            mTextLayout!!.scaleX = clickText.getwScale() / (clickText.gethScale())
            mTextLayout!!.scaleY = 1f
        }


        // The panel switches to text mode before the editor is shown and the keyboard requested.
        activated.setMode(PanelManager.MODE_TEXT_MOVE, false, true)

        mTextLayout!!.visibility = View.VISIBLE
        setupTextView(view, clickText)

        showIMM(mEditTextView!!)
    }

    /**
     * Ends editing. An existing text gets an UpdateTextAction with the editor's content; otherwise
     * non-empty editor content is inserted as new text. The editor is then reset to the default
     * text size and emptied, and fromTouch also returns the panel to mode 0.
     */
    fun finishEdit(fromTouch: Boolean) {

        if (text != null) {
            text!!.valid()
        }
        handWrtingText = null

        if (mEditTextView == null || panelManager == null || mTextLayout == null) {
            return
        }

        if (!isEditing) {
            return
        }
        val editText = mEditTextView!!
        val activated = panelManager ?: return
        val layout = mTextLayout!!
        editText.setTextColor(activated.penColor)

        layout.visibility = View.GONE
        editText.hide()

        if (layout.parent == this) {
            removeView(layout)
        }

        activated.isDirty = true
        activated.triggerActionChanged()

        if (text != null) {
            // The action is added and then redone, so the new content is applied through it.
            val action = UpdateTextAction(text!!, editText.text.toString())
            activated.addAction(activated.currentPage, action)
            action.redo(activated)
            text!!.valid()
            activated.reDrawAroundMaterial(text!!)
            // Clearing text also runs the setter's cleanup and notifies onTextChanged.
            text = null
        } else {
            if (editText.text.toString().length > 0) {
                // Inserted at the editor content's position with the editor's pixel size over the
                // scale, e.g. 30 px at scale 1.5 gives 20.
                activated.insertText(editText.text.toString(), editText.textSize.toFloat() / activated.scale, textLayoutX, textLayoutY, false, true)

                activated.isOperating = false

                val sharedPreferences = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                val guideEditText = sharedPreferences.getInt("guide_edit_text", 0)


                // The edit-text guide bubble appears once, counted in preferences.
                if (guideEditText < 1) {
                    val textView = TextView(context)
                    textView.setTextColor(Color.BLACK)
                    textView.setText(R.string.guid_edit_text)
                    BubbleDialog(context).setBubbleContentView(textView)
                            .setClickedView(editText)
                            .setPosition(BubbleDialog.Position.LEFT)
                            .show()
                    val edit = sharedPreferences.edit()
                    edit.putInt("guide_edit_text", guideEditText + 1)
                    edit.commit()
                }
            }

        }

        val data = NoteBaseActivity.mUserData
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, data!!.textInfo.size * activated.scale)
        editText.setText("")
        hideIMM()
        if (activated.mode == PanelManager.MODE_TEXT_MOVE && fromTouch) {
            activated.setMode(0, false, true)
        }
        activated.selectionManager.clearSelection()
    }

    /**
     * Never returns null: an index without a child yields a new empty View.
     */
    override fun getChildAt(index: Int): View {
        val childAt = super.getChildAt(index)
        if (childAt != null) {
            return childAt
        }
        return View(mContext)
    }

    /**
     * Receives taps on the add-page buttons.
     */
    var addPageListener: AddPageListener? = null

    // 添加白板第一个添加页面点击事件
    private var addFirstPage: SvgView? = null
    // 添加白板最后一个添加页面点击事件
    private var addLastPage: SvgView? = null
    /**
     * Whether each add button is currently attached to this board.
     */
    private var addedFirstPage = false
    private var addedLastPage = false

    /**
     * Set whenever swipeOrientation is assigned.
     */
    private var changedOrientation = false


    /**
     * Attaches panelManager and a new PanelGlView, then defers the slider, selection, editor,
     * handwriting and history set-up by initDelayTime ms. Also wires link jumps, the add-page
     * buttons, scroll and location callbacks and the linked-zoom state.
     */
    fun init(panelManager: PanelManager){

        isFocusable = false
        isFocusableInTouchMode = false
        metric = resources.displayMetrics
        this.panelManager = panelManager
        var t0 = System.currentTimeMillis()
        mContext = context

        recyclerViewParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        panelView = PanelGlView(context)


        panelManager.setView(panelView)
        // for move operate
        panelView?.mPanelManager = panelManager

        // Assigning the property to itself runs its setter, which passes the orientation to the
        // new manager.
        this.swipeOrientation = swipeOrientation
        var pageOnDisplay = panelManager.getCurrentPageIndex()
        // Non-continuous fixed pages fit the current page into the view.
        if (pageOnDisplay <= panelManager.pageCount() && panelManager.isFixedPageMode && !panelManager.isContinuousFixedPages) {
            panelManager.suitFixedPage(pageOnDisplay)
        }

        addView(panelView, recyclerViewParams)

        Utils.runInUIThread(initDelayTime, {
            initSlider()
            delayInit()
            initInsertText()
            initHandWritingText()
            initLocationTools()
        })

        panelManager.setJumpLinkerListener { x, y, pageIndex1 ->
            onLinkClick(panelManager, x, y, pageIndex1)
        }
        addFirstPage = SvgView(mContext!!)
        addFirstPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
        addLastPage = SvgView(mContext!!)
        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
        addFirstPage?.setOnClickListener {
            addPageListener?.onAddFirst(panelManager)
        }
        addFirstPage?.setOnLongClickListener {
            addPageListener?.onLongPressedAddFirst(panelManager)
            true
        }
        addLastPage?.setOnClickListener {
            addPageListener?.onAddLast(panelManager)
        }
        addLastPage?.setOnLongClickListener {
            addPageListener?.onLongPressedAddLast(panelManager)
            true
        }
        panelManager.setOnScrollListener(object :PanelManager.OnScrollListener{
            override fun onScrolling(
                mgr: PanelManager,
                vRect: RectF
            ) {
                // Template editing and mode 4 leave the add buttons as they are.
                if (mgr.workMode == PanelManager.WorkMode.templateEditing || mgr.mode == 4){
                    return
                }
                Utils.runInUIThread({
                    val vh = mContext!!.resources.getDimensionPixelSize(R.dimen.default_padding_x8)
                    val r = mContext!!.resources.getDimensionPixelSize(R.dimen.edge_add_page_size)
                    val h = height
                    // Outside continuous mode both buttons are removed.
                    if (!mgr.isContinuous){
                        try {
                            if (addFirstPage !=null && addFirstPage?.parent!=null){
                                removeView(addFirstPage)
                            }
                            if (addLastPage!=null && addLastPage?.parent!=null){
                                removeView(addLastPage)
                            }
                        }catch (e: Exception){}
                        addedFirstPage = false
                        addedLastPage = false
                        return@runInUIThread
                    }
                    // Blank space above the first page shows the add-first button there, centred,
                    // its bottom vh above the page. Example: page top 200, size 48 and vh 32 give
                    // a top margin of 120.
                    if (vRect.top > 0 && !addedFirstPage){
                        val lp = LayoutParams(r,r).apply {
                            topMargin = (vRect.top - r).toInt() - vh
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        }
                        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
                        addView(addFirstPage, lp)
                        addedFirstPage = true
                    }else if (vRect.top > 0 && addedFirstPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            topMargin = (vRect.top - r).toInt() - vh
                        }
                        addFirstPage?.layoutParams = lp
                    }else if (vRect.top <= 0 && addedFirstPage){
                        removeView(addFirstPage)
                        addedFirstPage = false
                    }
                    // The add-last button shows while the page bottom is inside the board.
                    // Example: height 1000, bottom 700, vh 32 and size 48 give a bottom margin of
                    // 220.
                    if (vRect.bottom > 0 && vRect.bottom < h && !addedLastPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            bottomMargin = h - vRect.bottom.toInt() - vh - r
                        }
                        addLastPage?.setVectorDrawable(R.drawable.ic_edge_add_page)
                        addView(addLastPage, lp)
                        addedLastPage = true
                    }else if (vRect.bottom > 0 && vRect.bottom < h && addedLastPage){
                        val lp = LayoutParams(r,r).apply {
                            leftMargin = vRect.centerX().toInt() - r/2
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            bottomMargin = h - vRect.bottom.toInt() - vh - r
                        }

                        addLastPage?.layoutParams = lp
                    }else if ((vRect.bottom < 0 || vRect.bottom.toInt() >= h) && addedLastPage){
                        removeView(addLastPage)
                        addedLastPage = false
                    }
                })
            }

            override fun onScrollEnd(
                mgr: PanelManager,
                state: PanelManager.ScrollEndState
            ) {

            }

            override fun onScrollStateChanged(
                mgr: PanelManager,
                state: PanelManager.ScrollState
            ) {

            }
        })
        panelManager.setNoteLocationListener(object : PanelManager.NoteLocationListener {
            override fun onChanged(noteLocationStack: NoteLocation2) {
                updateLocationTools(noteLocationStack)
            }
        })

        setLinkScale(panelManager.isLinkZoom)
        // Reading zoomFrame creates it through the lazy factory; it stays detached until a frame
        // update adds it.
        if (zoomFrame.parent!=null){
            removeView(zoomFrame)
        }
        var t1 = System.currentTimeMillis()
        var dis = t1 - t0
        XLog.dbg("WhiteBoard: $dis")
    }

    fun isEditing(): Boolean {
        if (mTextLayout == null) {
            return false
        }
        return mTextLayout!!.isShown
    }

    /**
     * Moves the editor so its content, inside the 2.5 dp margin, starts at x, y.
     */
    fun moveText(x: Float, y: Float) {
        val margin = Utils.dpiTopixel(context, textLayoutMarging)
        mTextLayout?.let {
            it.x = x - margin
            it.y = y - margin
        }
    }

    fun moveTextRelative(dx: Float, dy: Float) {
        mTextLayout?.let {
            it.x = it.x + dx
            it.y = it.y + dy
        }
    }

    /**
     * New manager with the user's background settings; the background interval is converted from
     * dp to pixels.
     */
    internal fun newPanelManager(): PanelManager {
        return PanelManager()
            .setDefaultBackgroundColor(NoteBaseActivity.mUserData!!.backgroundColor)
            .setDefaultBackgroundMovable(true)
            .setDefaultBackgroudInterval(Utils.dpiTopixel(context, NoteBaseActivity.mUserData!!.backgroundDensity))
            .setDefaultBackgroundMode(NoteBaseActivity.mUserData!!.backgroundMode)
            .setPhone(true)
            .setSignelVersion(true)
            .setShowFullOffice(false)
            .setEnableOffice(false)
            .create(context, true)
                }

    /**
     * Keeps the manager's size equal to the board's. On a real layout change with a side manager
     * and linked zoom, the zoom frame is refreshed too.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            val manager = panelManager
            if (manager != null) {
                if (manager.width != width || manager.height != height) {
                    manager.reSize(width, height)
                }
                val sideManager = panelManager?.sidePanelManager ?: return
                if (!linkScale) {
                    return
                }
                updateZoomFrame(sideManager)
                return
            }
        }
        val manager = panelManager
        if (manager != null && (manager.width != width || manager.height != height)) {
            manager.reSize(width, height)
        }
    }

    fun isLandscape():Boolean{
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    // 插入文本,输入法回调
    fun inputText(text: String) {
        if (mEditTextView != null) {
            mEditTextView!!.setText(text)
        }
    }

    /**
     * 撤销文本
     */
    fun undoText() {
        // Undo and redo go through the editor's own context menu actions.
        mEditTextView?.onTextContextMenuItem(android.R.id.undo)
    }

    /**
     * 重做文本
     */
    fun redoText() {
        mEditTextView?.onTextContextMenuItem(android.R.id.redo)
    }

    // 副白板初始化,与主白板关联
    fun sideInit(mainPanelManager: PanelManager, manager: PanelManager? = null) {
        // Turns this board into the side board: a PanelGlView with zoom scale 2 and a new or
        // reused manager are linked both ways with mainPanelManager and share its note user data.
        // Unlike init, the set-up runs at once and there are no history tools.
        isFocusable = false
        isFocusableInTouchMode = false
        metric = resources.displayMetrics
        val sideManager = manager ?: newPanelManager()
        System.currentTimeMillis()
        mContext = context

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        panelView = PanelGlView(context)
        mainPanelManager.setSideView(panelView!!)
        mainPanelManager.sidePanelManager = sideManager
        sideManager.mainPanelManager = mainPanelManager
        panelView!!.zoomScale = 2.0f
        sideManager.setView(panelView!!)
        panelView?.mPanelManager = sideManager
        sideManager.noteUserData = mainPanelManager.noteUserData
        // A new manager is initialised at the board's size; a reused one is only resized.
        if (manager == null) {
            sideManager.init(surfaceHolder, width, height)
        } else if (sideManager.width != width || sideManager.height != height) {
            sideManager.reSize(width, height)
        }

        this.swipeOrientation = swipeOrientation
        val pageOnDisplay = mainPanelManager.getCurrentPageIndex()
        if (pageOnDisplay <= mainPanelManager.pageCount() && mainPanelManager.isFixedPageMode && !mainPanelManager.isContinuousFixedPages) {
            mainPanelManager.suitFixedPage(pageOnDisplay)
        }
        panelManager = sideManager
        recyclerViewParams = params
        addView(panelView!!, params)
        initSlider()
        delayInit()
        initInsertText()
        initHandWritingText()
    }

    /**
     * Copies the text info onto the handwriting text and redraws it only when some attribute
     * changed; the font changes only on a MultiText.
     */
    fun updateHandWritingText(info: NoteUserData.TextInfo) {
        val wb = panelManager ?: return
        handWrtingText?.let {
            var needFresh = false
            if (it.textSize != info.size.toFloat()) {
                needFresh = true
                it.textSize = info.size.toFloat()
            }
            if (it.color != info.color) {
                needFresh = true
                it.color = info.color
            }
            if (it.fillColor != info.textUnderColor) {
                needFresh = true
                it.fillColor = info.textUnderColor
            }
            if (it.isTextItalic != info.isItalic) {
                needFresh = true
                it.isTextItalic = info.isItalic
            }
            if (it.isTextBold != info.isBold) {
                needFresh = true
                it.isTextBold = info.isBold
            }
            if (it.isTextUnderline != info.isUnderline) {
                needFresh = true
                it.isTextUnderline = info.isUnderline
            }
            if (it.textFont != info.font) {
                if (it is MultiText) {
                    it.setTextFont(info.font)
                    needFresh = true
                }
            }
            if (it is MultiText && !Utils.isFloatEqual(it.spacingAdd, info.spacingAdd)) {
                it.spacingAdd = info.spacingAdd
                needFresh = true
            }
            if (needFresh) {
                wb.reDrawWidthPadding(it.rect())
            }
        }

    }

    // 非自动转文本时隐藏拖动文本按钮
    fun updateMoveTextView() {
        if (this.panelManager == null) {
            return
        }
        val manager = this.panelManager ?: return
        if (!manager.isAutoCovertToText && moveTextView.isShown) {
            moveTextView.hide()
        }
    }

    // 更新多文本信息
    fun updateMultiTextInfo(text: Text, textInfo: NoteUserData.TextInfo): Boolean {
        // Copies textInfo onto text and returns true only when a layout-affecting style changed:
        // italic, bold, underline, font or line spacing. Size and colours are copied but do not
        // count, so a new colour alone returns false.
        var needFresh = false
        if (text.textSize != textInfo.size.toFloat()) {
            text.textSize = textInfo.size.toFloat()
        }
        if (text.color != textInfo.color) {
            text.color = textInfo.color
        }
        if (text.fillColor != textInfo.textUnderColor) {
            text.fillColor = textInfo.textUnderColor
        }
        if (text.isTextItalic != textInfo.isItalic) {
            text.isTextItalic = textInfo.isItalic
            needFresh = true
        }
        if (text.isTextBold != textInfo.isBold) {
            text.isTextBold = textInfo.isBold
            needFresh = true
        }
        if (text.isTextUnderline != textInfo.isUnderline) {
            text.isTextUnderline = textInfo.isUnderline
            needFresh = true
        }
        if (text.textFont != textInfo.font) {
            if (text is MultiText) {
                text.setTextFont(textInfo.font)
            }
            needFresh = true
        }
        if (text is MultiText && !Utils.isFloatEqual(text.spacingAdd, textInfo.spacingAdd)) {
            needFresh = true
            text.spacingAdd = textInfo.spacingAdd
        }
        return needFresh
    }

    /**
     * Translation popups last 3000 ms plus 50 ms per character.
     */
    private val showTranslationTime = 3000L
    private val oneWordTime = 50L

    /**
     * Speaks the current selection once the engine is ready; a failed start shows an error.
     */
    private val ttsListener = object : TextToSpeech.OnInitListener {
        override fun onInit(status: Int) {
            if (status == TextToSpeech.SUCCESS) {
                panelManager?.getSelectedText()?.let {
                    speakText(it)
                }
            } else {
                PopToast.showAuto(context, R.string.error)
            }
        }
    }
    /**
     * Margin in dp between the editor layout and its content.
     */
    private val textLayoutMarging = 2.5f
    /**
     * Raw Y of the last slider redraw; -1 means none yet.
     */
    private var sliderLastY = -1f


    private val onModeChangedListener =
        PanelManager.OnModeChangedListener { mode, lastMode ->
            onModeChanged(this, mode, lastMode)
        }

    /**
     * Applies new text settings. With auto-convert on, mode 0 and a handwriting text, they go to
     * that text and both its old and new rects are redrawn; otherwise they go to the open editor
     * and its text.
     */
    fun updateTextEditor(info: NoteUserData.TextInfo) {
        val textLayout: View = mTextLayout ?: return
        val manager = panelManager ?: return
        //handle auto covert handwriting to text
        if (handWrtingText != null && manager.mode == 0 && manager.isAutoCovertToText) {
            val rect: Rect = handWrtingText!!.rect()
            updateMultiTextInfo(handWrtingText!!, info)
            rect.union(handWrtingText!!.rect())
            manager.reDrawWidthPadding(rect)
        } else {
            if (!textLayout.isShown) return
            mEditTextView?.apply {
                val mText = this@PadWhiteBoard.text
                var anyWidth = false
                // Without a text the editor uses info.size converted to screen pixels.
                mText?.let {
                    anyWidth = updateMultiTextInfo(it, info)
                    setTextViewSize(manager, this, it)
                } ?: setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.toScreenWidth(info.size.toFloat()))
                setLineSpacing(
                    manager.toScreenWidth(info.spacingAdd),
                    0.9f
                )
                setLetterSpacing(0.01f)
                paint.isFakeBoldText = info.isBold
                var typeface = if (this@PadWhiteBoard.text != null) {
                    this@PadWhiteBoard.text!!.typeface
                } else {
                    MultiText.loadTypeface(manager, info.font)
                }
                typeface = if (typeface == null) null else Typeface.create(
                    typeface,
                    if (info.isBold) Typeface.BOLD else Typeface.NORMAL
                )
                setTypeface(
                    typeface,
                    if (info.isBold) Typeface.BOLD else Typeface.NORMAL
                )
                paint.isUnderlineText = info.isUnderline
                Text.setItalicPaint(this.paint, info.isItalic)
                // Forces full opacity, e.g. 0x00336699 becomes 0xFF336699.
                setTextColor(info.color or -0x1000000)
                setBackgroundColor(info.textUnderColor)
                // The cursor is restored after setText re-lays out the content for a style change.
                val editSelect = selectionStart
                if (anyWidth) setText(text.toString())
                if (editSelect >= 0) setSelection(editSelect)
                postInvalidate()
            }
            if (panelManager?.isAutoCovertToText == true) {
                updateHandWritingText(info)
            }
        }
    }


    /**
     * Refreshes overlays after a zoom: in area mode with a selection the frame covers zoomRect, in
     * text mode the editor is centred on its text; sliderLastY is reset.
     */
    fun updateZoomFrame(manager: PanelManager) {
        Utils.runInUIThread {
            if (manager?.mode == PanelManager.MODE_AREA_ACTION && manager.isSelected) {
                val dm: Float = manager.toScreenHeight(zoomEdgeWidth.toFloat())
                zoomFrame?.apply {
                    rect(manager.zoomRect, dm)
                    show()
                }
            } else {
                zoomFrame?.hide()
            }

            if (manager?.mode == PanelManager.MODE_TEXT_MOVE) {
                val text: Text? = editorText
                if (text != null) {
                    val rect2: RectF = manager.toScreenRectF(
                        text.rect()
                    )
                    val x: Float =
                        rect2.centerX() - mTextLayout!!.measuredWidth / 2
                    val y: Float =
                        rect2.centerY() - mTextLayout!!.measuredHeight / 2
                    mTextLayout?.apply {
                        this.x = x
                        this.y = y

                    }
                    // The text's underline colour becomes the edge colour; any other mode sets it
                    // to -1.
                    selectedEdgeColor = text.textUnderColor
                    invalidate()
                }
            } else {
                if (manager?.mode != PanelManager.MODE_TEXT_MOVE) {
                    selectedEdgeColor=-1
                }
            }
            sliderLastY = -1f
        }
    }

    val editText:EditText? get() = mEditTextView
    /**
     * Only the matrix move event is used; its handling is posted to the UI thread.
     */
    private var onNoteChangedListener =
        object : NoteChangeListeners.OnNoteChangedListener {
            override fun onShapeMatrixMoving(manager: PanelManager) {
                Utils.runInUIThread {
                    handleShapeMatrixMoving(manager)
                }
                super.onShapeMatrixMoved(manager)
            }
        }

    /**
     * Edge colour shown in the picker; delayInit sets it to opaque white.
     */
    private var selectedEdgeColor = Color.WHITE
    /**
     * Colour passed to setColorPickerSelect when a tab is opened or a colour applied.
     */
    private val UNVALID_COLOR = 0xfffffd


    /**
     * Stored and passed to the manager; every assignment also sets changedOrientation.
     */
    var swipeOrientation = PanelManager.SwipeOrientation.VERTICAL
        set(orientation) {
            field = orientation
            panelManager?.setSwipeOrientation(orientation)
            changedOrientation = true
        }

    /**
     * Milliseconds init waits before the deferred set-up.
     */
    private var initDelayTime = 500


    private var managerOnTouchListener: PanelManager.OnTouchListener = PassThroughTouchListener()

    /**
     * Turns editor typing into panel text.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?,) {

            val manager = panelManager?:return

            if (!isEditing
                || manager.mode != PanelManager.MODE_TEXT_MOVE) return

            // Ignores the first second after enterEditorMode, which covers its own setText.
            if (Utils.currentTime() - enterEditTextTime < 1000) return

            if (editable != null) {
                val value = editable.toString()

                if (value.isNotEmpty()) {
                    var textNew = editorText
                    // No text object yet: create one at the editor's position
                    if (textNew == null && !manager.isSelected) {
                        val text = mEditTextView!!.text.toString()
                        val size = mEditTextView!!.textSize / manager.scale
                        val x = mTextLayout!!.x
                        val y = mTextLayout!!.y
                        // The new text starts at the editor layout's x and y with the editor's
                        // pixel size over the scale.
                        textNew = manager.insertText(
                            text,
                            size,
                            x,
                            y,
                            false,
                            true
                        )

                        textNew ?: return

                        // A MultiText gets the editor's width in image units over its scale, at
                        // least 1. Example: 300 px that are 150 units at scale 1.5 give 100.
                        if (textNew is MultiText) {
                            val width = panelManager!!.toImageWidth(mEditTextView!!.width.toFloat())
                            val multiText = textNew as MultiText
                            val realWidth = width / multiText.scale
                            multiText.setTextWidth(
                                if (realWidth >= 1F)
                                    realWidth
                                else
                                    1F
                            )
                        }
                        // The new text is marked unvalid() while the editor covers it, and its
                        // page is found from the editor's position.
                        textNew.unvalid()

                        this@PadWhiteBoard.text = textNew

                        val currentPageIndex = manager.currentPageIndex

                        textPage = manager.getPage(
                            manager.findSuitPage(
                                currentPageIndex,
                                mTextLayout!!.x,
                                mTextLayout!!.y
                            )
                        )

                    }
                    // Each change updates the MultiText, marks the page dirty and notifies action
                    // listeners.
                    textNew?.let {
                        (it as? MultiText)?.updateTextInfo(value)
                        textPage?.setDirty(true)

                        manager.triggerActionChanged()
                    }

                }
            }

        }

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }

    private fun moveToPage(from: Int, to: Int) {}

    fun initDone() {}


    /**
     * Menu views built on first use by the factory classes, each given this board.
     */
    val menuSelectAllView by lazy(ContentSelectAllView(this@PadWhiteBoard))

    val menuPasteView by lazy(ContentPasteView(this@PadWhiteBoard))

    val menuInsertImageView by lazy(ContentInsertImageView(this@PadWhiteBoard))


    val contentMenuView by lazy(ContentMenuInflater(this@PadWhiteBoard))


    val areaMenuShare by lazy(AreaShareMenuView(this@PadWhiteBoard))
    val areaMenuSave by lazy(AreaSaveMenuView(this@PadWhiteBoard))
    val areaMenuCopy by lazy(AreaCopyMenuView(this@PadWhiteBoard))
    val areaMenuRecognize by lazy(AreaRecognizeMenuView(this@PadWhiteBoard))

    val areaMenuView by lazy(AreaMenuInflater(this@PadWhiteBoard))

    val textSelectedMenu by lazy(NoteSelectTextMenuInflater(this@PadWhiteBoard))
    val textCopyView by lazy(TextCopyView(this@PadWhiteBoard))
    val textCloseView by lazy(TextSelectedExtraItemView(this@PadWhiteBoard))
    val textTranslateAutoView by lazy(AutoTranslateView(this@PadWhiteBoard))
    val textTranslationView by lazy(TextTranslationView(this@PadWhiteBoard))
    val textSpeakView by lazy(TextSpeakView(this@PadWhiteBoard))

    /**
     * No gap above the first item and mSpace above each other one, e.g. 0, 8, 8 with a space of 8.
     */
    inner class SpaceItemDecoration(var mSpace: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.left = 0
            outRect.right = 0
            outRect.bottom = 0
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 0
            } else {
                outRect.top = mSpace
            }

        }
    }

    /**
     * Read as a property by callers that test `board.isEditing`; same answer as isEditing().
     */
    val isEditing: Boolean
        /**
         * The JVM name keeps this getter from clashing with the isEditing() function, which would
         * otherwise have the same signature.
         */
        @JvmName("isEditingText") get() = isEditing()

    fun setPanelManager(manager: PanelManager?) {
        panelManager = manager
    }

    /**
     * Delay in milliseconds before init runs the slider and text set-up; 0 runs it on the next
     * UI pass.
     */
    fun setInitDelayTime(delay: Int) {
        initDelayTime = delay
    }

    fun setDisabledSlider(disabled: Boolean) {
        disabledSlider = disabled
    }

    fun setOnTextChanged(listener: OnTextChanged?) {
        onTextChanged = listener
    }

    /**
     * Turning linked zoom off also detaches the zoom frame.
     */
    fun setLinkScale(value: Boolean) {
        _linkScale = value
        panelManager?.setLinkZoom(value)
        // 是否显示主白板缩放框的各个边界
        if (!value) {
            if (zoomFrame.parent != null) {
                removeView(zoomFrame)
            }
        }
    }

    /**
     * The opposite of increaseStrokeWidth: pen widths shrink by 0.1 each call (never below 0.1),
     * text size and other stroke widths by the same 10% factor.
     */
    private fun decreaseStrokeWidth() {
        for (material in panelManager!!.selectedMaterials) {
            if (material is FunPen) {
                material.apply {
                    setPenWidth((getPenWidth() - 0.1f).coerceAtLeast(0.1f))
                    refresh()
                }
            } else if (material is MultiText) {
                material.textSize = material.textSize / 1.1f
            } else {
                // Example: stroke 5 becomes about 4.55 and text size 22 becomes 20.
                material.strokeWidth = material.strokeWidth / 1.1f
            }
        }

        val selector = panelManager!!.selector
        selector.updateBounds()
        panelManager!!.reDrawWidthPadding(selector.boundsCopy)
    }

    /**
     * Index of the selected item handed to the rotation handle; SEL_NONE when there is none.
     */
    private var selIndex = SEL_NONE

    /**
     * Redraws the panel, only [rect] (with padding) when it is given, and then shows the result
     * on screen unless [drawScreen] is false.
     */
    private fun redraw(rect: Rect? = null, drawScreen: Boolean = true) {
        val manager = panelManager ?: return
        if (rect == null) {
            manager.reDraw()
        } else {
            manager.reDrawWidthPadding(rect)
        }
        if (drawScreen) {
            manager.drawScreen()
        }
    }

    private fun toast(resId: Int) {
        PopToast.showAuto(context, resId)
    }

    /**
     * Shows a message; [longTime] keeps it on screen longer.
     */
    private fun message(resId: Int, longTime: Boolean) {
        if (longTime) {
            PopToast.showAutoLongTime(context, context.getString(resId))
        } else {
            PopToast.showAuto(context, resId)
        }
    }

    /**
     * Lays [view] over the whole board, on top of the panel.
     */
    private fun push(view: View) {
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Lays the zoom frame over [r] (screen pixels), widened by [edge] on every side. The frame is
     * added to this board on first use.
     */
    private fun ViewGroup.rect(r: Rect, edge: Float) {
        // Example: r 100 x 50 at (10, 20) with edge 4 gives a 108 x 58 frame at (6, 16).
        val e = edge.toInt()
        if (parent == null) {
            this@PadWhiteBoard.addView(this)
        }
        val lp = layoutParams
        lp.width = r.width() + 2 * e
        lp.height = r.height() + 2 * e
        layoutParams = lp
        x = (r.left - e).toFloat()
        y = (r.top - e).toFloat()
    }
}
