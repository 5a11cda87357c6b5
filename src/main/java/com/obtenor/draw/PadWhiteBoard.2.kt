/*
 * Implements the selection toolbar and rotation handle of a drawing board on top of a
 * PanelManager. The toolbar actions are copy and cut through a temporary paste file, bring to
 * front and send to back, lock toggling, hyperlinks, stickers, and edge or fill colour picking.
 * Each handler gets the manager from getPanelManager, changes the selection through its selection
 * manager and then asks for a redraw. mDrawType, selectMenuIsShow and selectedEdgeColor link the
 * stroke button to later colour picks. The rotation fields carry state through one down–move–up
 * gesture, so a down event must come before any move or up.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.ConvertTextDialog
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.action.RotateAction
import com.obtenor.paint.core.MaterialLinkHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.AdvanceMaterial
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.show
import com.zhouyou.view.seekbar.SignSeekBar
import kotlin.math.abs
import kotlin.math.atan

/**
 * Takes only a Context, so the layout is built in code rather than inflated with attributes.
 */
@SuppressLint("ViewConstructor")
class PadWhiteBoard(context: Context) : RelativeLayout(context) {


    private var panelManager: PanelManager? = null
    private var mColorPickerLayout: RelativeLayout? = null
    private var mColorPickerView: ColorPanelView? = null
    private var mSelectedEdgeLayout: View? = null
    private var mSelectedFillLayout: View? = null
    private var selectedLockLayout: TextView? = null
    private var fillAlphaSeekBar: SignSeekBar? = null
    private var fillAlphaText: TextView? = null
    private var rotationView: SvgView? = null
    /**
     * Subtracted from the rotation handle's position when the angle is measured; onRotateTouch
     * resets the Y offset to 0 on each down event.
     */
    private var rotationViewOffsetX = 0f
    private var rotationViewOffsetY = 0f
    /**
     * Raw screen position of the previous touch event, not of the first one; each move updates it,
     * so the handle moves by small steps.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Angle the rotation is measured from; each down event resets it to 0.
     */
    private var beforeAngle = 0f
    /**
     * True while the colour picker is visible. onStrokeClick uses it to decide whether to toggle
     * the picker or only switch its mode.
     */
    private var selectMenuIsShow = false

    /**
     * Colour picks go to the fill colour when this is 0 and to the edge colour otherwise.
     */
    private var mDrawType = DRAW_TYPE_EDGE
    private var currentColor = -1
    /**
     * Union of the padded screen bounds drawn during the current rotation drag; it is emptied on
     * down.
     */
    private var rotationLastRect = Rect()
    private var adapter: SquareColorPickerAdapter? = null
    /**
     * Last edge colour picked; onStrokeClick copies it into currentColor.
     */
    private var selectedEdgeColor = Color.WHITE
    private val UNVALID_COLOR = 0xfffffd


    private fun showConvertTextDialog(panelManager: PanelManager, originText: String,
                                      recognizeResult: Any?) {
        // recognizeResult is not passed on; the dialog gets only the manager, the original text
        // and the manager's context.
        val convertTextDialog = ConvertTextDialog(panelManager, originText, panelManager.context, true)
        convertTextDialog.show()
    }

    private fun onStickerClick(view: View) {
        SensorsCollection.eventViewClick(view, "保存为贴纸")
        val context = context
        if (context is PadActivity) {
            // A false result means the user lacks the VIP feature, so no sticker dialog opens.
            // Nothing happens at all when the context is not a PadActivity.
            if (!NoteBaseActivity.checkVipFeature(context, R.string.sticker_add, false)) {
                //没有权限直接返回
                return
            }
            val panelManager = getPanelManager()
            if (panelManager != null) {
                StickerManager.getInstance().showStickerDialog(panelManager, false)
            }
        }
    }

    private fun onGenerateLinkClick(view: View) {
        SensorsCollection.eventViewClick(view, "生成链接")
        val panelManager = getPanelManager() ?: return
        // Without the pro feature, a toast shows and the selection is left alone.
        if (!panelManager.canUseProFeature()) {
            BaseActivity.showProToast(context as Activity, R.string.hyperlink)
            return
        }
        val selectedTexts = panelManager.selectedMaterials
        if (selectedTexts != null) {
            // Only the first selected material gets the link. The selection is cleared and redrawn
            // before the link helper runs.
            val m: Material? = selectedTexts.firstOrNull()
            if (m != null) {
                panelManager.unselectAll()
                panelManager.reDraw()
                MaterialLinkHelper.linkMaterial(panelManager, m)
            }
        }
    }


    private fun onPasteClick(view: View) {
        // Acts as a cut: the selection is written to the paste file, its URI goes on the
        // clipboard, and then the selected materials are deleted.
        Utils.runInNewThread {
            val clipboard = context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val panelManager = getPanelManager()!!
            panelManager.getSelectionManager().copySelectedToPasteFile()
            mSelectedEdgeLayout!!.isSelected = false
            mSelectedFillLayout!!.isSelected = false
            val clip = ClipData
                .newRawUri("note", Uri.parse("note://${PanelManager.PASTER_PAGE_TEMP_FILE_PATH()}"))
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            getPanelManager()!!.getSelectionManager().deleteSelected()

            // The bounds are read before unselectAll, so the padded redraw covers the area the
            // deleted materials used.
            val rect = getPanelManager()!!.getSelectionManager().getSelectedRect()
            getPanelManager()!!.unselectAll()
            getPanelManager()!!.reDrawWidthPadding(rect)
        }
    }

    private fun onCopyClick(view: View) {
        // Same as the cut path, but the selection stays in place.
        Utils.runInNewThread {
            val panelManager = getPanelManager()!!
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

    private fun onEdgeSelectClick(view: View) {
        val panelManager = getPanelManager()!!
        // Moves the selection to the front of the drawing order and clears the highlight on both
        // toolbar buttons.
        panelManager.getSelectionManager().bringSelectedToFront(true)
        mSelectedEdgeLayout!!.isSelected = false
        mSelectedFillLayout!!.isSelected = false
    }

    private fun onFillSelectClick(view: View) {
        val panelManager = getPanelManager()!!
        // Moves the selection to the back of the drawing order and clears the highlight on both
        // toolbar buttons.
        panelManager.getSelectionManager().sendSelectedToBack(true)
        mSelectedEdgeLayout!!.isSelected = false
        mSelectedFillLayout!!.isSelected = false

    }

    /**
     * Rotates the selection as the handle is dragged. Down records the bounds, move previews on
     * the working canvas, and up commits the rotation and records a RotateAction. originRect ends
     * up in screen coordinates, while downOriginRect keeps the page-space bounds used as the
     * rotation rect.
     */
    private fun onRotateTouch(originRect: Rect, downOriginRect: Rect, view: View?, event: MotionEvent): Boolean {
        val panelManager = getPanelManager()!!
        // Returns true even when nothing is done, so the gesture is still consumed. A single
        // locked image (isLocked) is never rotated.
        if (panelManager.selectedMaterials.isEmpty()) {
            return true
        }
        val page = panelManager.selector?.currentPage ?: return true

        val selectedMaterialsCount = panelManager.selectedMaterials.size
        // Only a lone selected Image is checked for a lock; locked images inside a multi-selection
        // still rotate.
        if (selectedMaterialsCount == 1) {
            val m = panelManager.selectedMaterials.firstOrNull()
            if (m is Image && m.isLocked) {
                return true
            }

        }

        if (isDown(event)) {
            downX = event.rawX
            downY = event.rawY
            originRect.setEmpty()
            panelManager.selectedMaterials.forEach {
                // Each material is marked unvalid for the whole drag and made valid again on up.
                it.unvalid()
                originRect.union(it.rect())
            }
            downOriginRect.set(originRect)
            rotationLastRect.setEmpty()
            beforeAngle = 0F

            panelManager.setDrawSelector(false)
            // Converting originRect to screen space lets its centre be compared with the handle's
            // on-screen x and y below.
            panelManager.rectToScreenPos(originRect, page.getScreenMatrix(panelManager))
            panelManager.handleSelectedRelease(null)
            if (selectedMaterialsCount == 1) {
                val m = panelManager.selectedMaterials
                panelManager.reDrawAroundMaterial(m.first())
            } else {
                panelManager.reDrawWidthPadding(downOriginRect)
            }
            rotationViewOffsetY = 0f
            return true
        }
        val pageMatrix = page.getScreenMatrix(panelManager)
        // Hides the given view while the drag is in progress; it is shown again on up.
        view?.visibility = View.GONE
        val matrix = ShapeMatrix()
        val moveX = event.rawX - downX
        val moveY = event.rawY - downY
        downX = event.rawX
        downY = event.rawY
        val dx: Float
        val dy: Float
        if (rotationView != null) {
            rotationView!!.x += moveX
            rotationView!!.y += moveY
            // The handle's offset from the centre of the selection gives the rotation direction.
            dx = rotationView!!.x - originRect.centerX() - rotationViewOffsetX
            dy = rotationView!!.y - originRect.centerY() - rotationViewOffsetY
        } else {
            dx = 0f
            dy = 0f
        }

        // atan returns only -90..90 degrees. Example: dx=10, dy=10 gives 45, and dx=-10, dy=10
        // gives -45.
        var a = (atan((dy / dx).toDouble()) * 180 / 3.141592653589793).toFloat()

        matrix.angle = a

        // Moves left-half-plane results down by 180 degrees, so the angle falls roughly in
        // -270..90. Example: dx=-10, dy=10 gives -45 and then -225; dx=-10, dy=-10 gives 45 and
        // then -135.
        if ((dx <= 0 && dy >= 0) || (dx < 0 && dy < 0))
            matrix.angle -= 180

        val afterAngle: Float
        // Near -90 the sign of dy picks the side. With dx=0 and dy>0, atan(+∞)=90 becomes -90, and
        // this check then turns it into -270.
        if (abs(matrix.angle + 90) < 1) {
            if (dy < 0)
                matrix.angle = -90f
            else
                matrix.angle = -270F
        }

        //吸附到 A 边
        val r = abs(matrix.angle)
        // Snaps to 0, -90, -180 or -270 when within 2 degrees. Example: -88.5 becomes -90 and -3
        // stays -3.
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

        if (isUp(event)) {
            view?.visibility = View.VISIBLE
            val rect = Rect()
            // The union computed here is not used further; the loop matters for calling valid() on
            // each material.
            for (m in panelManager.selectedMaterials) {
                m.valid()
                rect.union(m.rect())
            }
            panelManager.setDrawSelector(true)
            panelManager.releaseWorkingCanvas()
            val annotation = RotateAction(panelManager)
            annotation.rotateRect.set(downOriginRect)
            annotation.beforeAngle = beforeAngle
            annotation.afterAngle = afterAngle
            annotation.materials.addAll(panelManager.selectedMaterials)

            // The committed rotation is afterAngle minus beforeAngle about the page-space rect
            // from the down event. It uses doTransform, while the preview below uses transform.
            val m = ShapeMatrix()
            m.angle = annotation.afterAngle - annotation.beforeAngle
            m.toOrCreateRotateRect().set(downOriginRect)
            for (element in panelManager.selectedMaterials) {
                element.doTransform(m)
            }
            // The selector bounds must be updated before getBoundsCopy is passed to
            // handleSelectedRelease, or the old bounds would be used.
            panelManager.selector!!.updateBounds()
            panelManager.addAction(panelManager.getCurrentPage(), annotation)
            panelManager.reDraw()
            panelManager.handleSelectedRelease(panelManager.selector!!.getBoundsCopy())
        } else {
            val canvas = panelManager.workingCanvas
            // On the first move after a down event, the area under the original bounds is redrawn
            // once before the preview starts.
            if (rotationLastRect.isEmpty)
                panelManager.reDrawWidthPadding(originRect)

            PanelUtils.cleanCanvas(canvas)
            val m = ShapeMatrix()
            m.angle = afterAngle - beforeAngle
            m.toOrCreateRotateRect().set(downOriginRect)
            // Every move redraws the previewed materials onto a cleaned working canvas. Their
            // padded bounds are added to rotationLastRect.
            for (element in panelManager.selectedMaterials) {
                element.transform(m)
                element.draw(canvas, pageMatrix)
                val rectF = element.rect()
                val r = rectF.outset(panelManager.defaultPadding())
                rotationLastRect.union(r)
            }
            panelManager.drawScreen()
        }
        return true
    }


    private fun onEdgeColorPicked(color: Int) {
        // 0 selects the fill path. Any other type, including DRAW_TYPE_EDGE, sets the edge colour
        // and remembers it.
        if (mDrawType == 0) {
            val panelManager = getPanelManager()!!
            panelManager.getSelectionManager().setSelectedFillColor(true, color)
        } else {
            this@PadWhiteBoard.selectedEdgeColor = color
            val panelManager = getPanelManager()!!
            panelManager.getSelectionManager().setSelectedEdgeColor(true, color)
        }
        // Clears the adapter's highlighted swatch after a pick.
        adapter!!.updatePosition(-1)
        adapter!!.notifyDataSetChanged()

        setColorPickerSelect(UNVALID_COLOR)
    }

    // 只消费点击，不做处理
    private fun onNoopClick(view: View) {
    }

    private fun onColorPickerTouch(view: View, event: MotionEvent): Boolean {
        // Hides the picker on down but returns false, so the touch still reaches other handlers.
        if (isDown(event)) {
            mColorPickerLayout!!.hide()
        }
        return false
    }

    private fun onLockClick(view: View) {
        val panelManager = getPanelManager() ?: return
        val selectedTexts = panelManager.selectedMaterials
        val size = selectedTexts.size
        // Locking works only when exactly one AdvanceMaterial is selected; any other selection is
        // ignored.
        if (size == 1) {
            val m = selectedTexts.firstOrNull()
            if (m is AdvanceMaterial) {
                m.isLocked = !m.isLocked
                if (m.isLocked) {
                    SensorsCollection.eventViewClick(view, "锁定图片")
                    // A newly locked material is deselected and everything is re-rendered. A guide
                    // hint stored under "unlock_image" then appears after a 2000 delay, when the
                    // context is an Activity.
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

                // The label is activated and switches between unlock and lock to match the new
                // state, both when locking and when unlocking.
                selectedLockLayout?.let {
                    it.isActivated = m.isLocked
                    if (m.isLocked) {
                        it.setText(R.string.unlock)
                    } else {
                        it.setText(R.string.lock)
                    }
                }
            }
        }
    }


    private fun onStrokeClick(view: View) {
        mColorPickerLayout!!.findViewById<View>(R.id.stroke_layout).show()
        mSelectedEdgeLayout!!.isSelected = true
        mSelectedFillLayout!!.isSelected = false
        // The alpha controls are fill-only, so they are hidden in stroke mode.
        fillAlphaSeekBar?.hide()
        fillAlphaText?.hide()

        currentColor = selectedEdgeColor
        // Toggles the picker when it is closed or already in edge mode. If it is open in the other
        // mode, it stays visible and only switches to edge.
        if (!selectMenuIsShow || mDrawType == DRAW_TYPE_EDGE) {
            mColorPickerLayout!!.visibility = if (mColorPickerLayout!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        selectMenuIsShow = mColorPickerLayout!!.visibility == View.VISIBLE
        mDrawType = DRAW_TYPE_EDGE
        setColorPickerSelect(UNVALID_COLOR)
        // -1 clears the colour panel's current marker, and postInvalidate requests a redraw.
        this@PadWhiteBoard.mColorPickerView!!.currentX = -1
        this@PadWhiteBoard.mColorPickerView!!.currentY = -1
        this@PadWhiteBoard.mColorPickerView!!.postInvalidate()
    }

    companion object {
        private val DRAW_TYPE_EDGE = 1
    }
}
