/*
 * Implements a floating pen box toolbar for the drawing screen. It holds a set-switch button, a
 * scrolling pen list, a split handle, a scrolling tool list and an extend handle. Pens are read
 * from the shared NoteUserData penBoxData. Pen sets and tool sets live in companion state, loaded
 * once from penbox.json and the tools manager, and the two lists are kept index-aligned. A drag
 * first shrinks the box toward a circle in turnToCircle, moves it with the finger, and on release
 * snaps it to the nearest parent edge in turnToSide, switching orientation, padding and pen icon
 * rotation. updateXY rebuilds that placement from the saved edge and fraction. Edits from pen,
 * tool and set dialogs go to every panel manager and are saved through saveNoteUserData. The view
 * must sit in a ViewGroup, and NoteBaseActivity.mUserData must be set before construction, because
 * penBoxData dereferences it with !!.
 */
package com.obtenor.draw.file.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PenBoxAdapter
import com.obtenor.draw.adapter.PenSetAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.penboxtools.PenBoxToolsManager
import com.obtenor.draw.penboxtools.ToolSet
import com.obtenor.draw.penboxtools.ToolsAdapter
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.penboxtools.ToolsInfo.ToolsType
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.VerticalScrollBarDecoration
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.PenType
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.gson.note.PenBoxPenInfo
import com.obtenor.paint.gson.note.PenBoxSet
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

import skin.support.widget.SkinCompatSupportable

import java.io.File

import kotlin.math.abs

/**
 * Floating toolbar view whose LinearLayout orientation follows the docked edge: HORIZONTAL at top
 * or bottom, VERTICAL at left or right. Touch events are handled in onInterceptTouchEvent and
 * onTouchEvent so the whole box can be dragged, while its children still get taps and long-press
 * reordering.
 */
@SuppressLint("ClickableViewAccessibility")
class PenBoxLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // 切换笔组的按钮，点击弹出笔组列表
    private val switchView: SvgView by lazy {
        // Created on first access, which is the addView call in init. A click opens the pen set
        // dialog anchored to this button.
        SvgView(context).also { view ->
            view.setOnClickListener { v -> showPenSets(v) }
        }
    }
    /**
     * Corner radius while the box is shrunk to a circle; it reads the same dimension as iconSize.
     */
    val circleRadius: Float
    /**
     * Corner radius while the box is docked; the animations interpolate between this and
     * circleRadius.
     */
    val normalRadius: Float
    /**
     * These three paddings are in pixels. paddingDefault spaces pen icons, paddingLittle spaces
     * tool icons and the thin sides, and paddingLarge is used for the box ends along its long
     * axis.
     */
    val paddingDefault: Float
    val paddingLittle: Float
    val paddingLarge: Float
    val iconSize: Float
    val toolIconSize: Float
    /**
     * Distance in pixels, from 28dp, that a finger must move before onInterceptTouchEvent treats
     * the gesture as a box drag instead of a child tap.
     */
    val minMoveDistance: Float

    /**
     * Internal so other code in the module can reach it; it shows penBoxData.pens, and its
     * rotation is driven by the docked edge.
     */
    internal val penBoxAdapter: PenBoxAdapter
    private val penListView: RecyclerView
    private val toolsAdapter: ToolsAdapter
    private val toolsListView: RecyclerView
    /**
     * Orientation of both list layout managers is reassigned in turnToSide and updateXY, so the
     * lists scroll along the box's long axis.
     */
    private val layoutManager: LinearLayoutManager
    private val toolsLayoutManager: LinearLayoutManager
    /**
     * splitLine sits between pens and tools, and extend sits after the tools. Each doubles as a
     * resize handle through setExtendTouchListener.
     */
    private val splitLine: SvgView
    private val extend: SvgView

    /**
     * Thickness of a handle, from a dimension. calCurrentWidth adds it once per visible handle.
     */
    private val lineWidth: Int

    /**
     * Pen settings dialog while it is open. The dialog's dismiss callback resets this to null, and
     * isPenInfoWindowShowing reads it.
     */
    private var penInfoWindow: Dialog? = null

    /**
     * Raw screen position of the gesture's down event. It is the origin for the move thresholds
     * and for the slide offsets in turnToCircle.
     */
    var touchDownX: Float = 0f
    var touchDownY: Float = 0f

    /**
     * Box position captured when the shrink animation begins; each frame interpolates from here.
     */
    var startX = 0f
    var startY = 0f

    /**
     * Box size captured when the shrink animation begins; each frame shrinks from it.
     */
    var startWidth = 0f
    var startHeight = 0f

    /**
     * Current background corner radius; the shrink and snap animations move it between
     * normalRadius and circleRadius.
     */
    var roundRadius = 15f

    /**
     * Latest raw touch position. turnToCircle uses it so the shrinking circle drifts under the
     * finger.
     */
    var currentX = 0f
    var currentY = 0f

    /**
     * Raw position of the previous move event, so each move adds only the delta since the last
     * event.
     */
    var lastX = 0f
    var lastY = 0f

    var targetX = 0f
    var targetY = 0f

    var targetRadius = 0f

    var allProcessWidth = 0f

    /**
     * Backing field for draggingItem. The public setter runs start or stop logic only when the
     * value actually changes.
     */
    private var _draggingItem = false

    private var _onItemClickListener: OnItemClickListener? = null

    /**
     * True from turnToCircle until turnToSide. Each animation frame checks it, so a newer gesture
     * halts a stale animation.
     */
    var inCircle: Boolean = false

    /**
     * Index that was active before the latest pen tap changed the selection.
     */
    var lastActivatedPen = -1

    /**
     * Host activity, assigned from outside. Most actions that need preferences, dialogs or mode
     * changes do nothing while it is null.
     */
    var activity: PadActivity? = null
    /**
     * Edge the box is docked to. onTouch and updateXY update it, and layout, dialogs and
     * decorations read it.
     */
    var position = PenBoxData.Position.bottom
        private set

    /**
     * Pen icon rotation in degrees for the target edge. lastRotation lets onTouch start a rotation
     * animation only when the edge actually changes.
     */
    private var targetRotation = 0f
    private var lastRotation = 0f

    private var rotationAnimator: Animator? = null

    /**
     * Gap between the box and its docking edge. It is 0 when the user chose "to edge", otherwise a
     * third of the toolbar height; for example, a 48px toolbar gives 16px.
     */
    private val edgeMargin: Float
        get() {
            val userData = userData
            return if (userData != null && userData.isPenBoxToEdge) {
                0f
            } else {
                lessSide / 3f
            }
        }

    /**
     * How far the shrink animation slid the box along its edge, toward the touch point. turnToSide
     * subtracts it again while snapping back.
     */
    private var startXOffset = 0f
    private var startYOffset = 0f

    /**
     * True while a resize handle is being dragged; onInterceptTouchEvent then leaves the gesture
     * to the handle.
     */
    private var isExtending = false

    /**
     * Largest length the box may take: room for ten tools and ten pen slots plus the switch, two
     * handles and end padding. onMeasure caps both dimensions to it.
     */
    val maxLayoutWidth: Float

    /**
     * Receives down and up events in onInterceptTouchEvent; turnToSide reads its velocities.
     */
    private val velocityTracker = VelocityTracker.obtain()

    /**
     * Pen object that was active when a pen reorder started, so stopDrag can find its new index.
     */
    private var activatedInfo: PenBoxPenInfo? = null

    /**
     * Count of first-use pen guides shown, cached from the "guide_pen_box_edit" preference after
     * the first read.
     */
    private var guidPenTime = 0

    /**
     * Global note user data owned by NoteBaseActivity. It may be null, and many callers guard for
     * that.
     */
    internal val userData: NoteUserData?
        get() = NoteBaseActivity.mUserData

    /**
     * Precondition: userData must be non-null, or the !! throws a NullPointerException. The pens
     * list here is the same object the adapter and the current pen set hold.
     */
    private val penBoxData: PenBoxData
        get() {
            val userData = userData
            return userData!!.penBoxData
        }

    /**
     * Reads a visible-count limit from the app's shared preferences, defaulting to 10 when the key
     * is absent.
     */
    private fun getMaxCount(key: String) =
            context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, 10)

    /**
     * All pens in the box, including those scrolled out of view.
     */
    private val penCount: Int
        get() = penBoxData.pens.size

    private val toolCount: Int
        get() = toolsAdapter.itemCount

    /**
     * Length of the pen list along the box: each visible pen takes its icon plus padding on both
     * sides. For example, 3 pens with a 40px icon and 8px padding give 3*(40+16)=168px.
     */
    private val penListWidth: Float
        get() = visiblePenCount * (iconSize + 2 * paddingDefault)

    /**
     * Same calculation for tools, using the svg icon size and the smaller padding. For example, 2
     * tools of 32px with 4px padding give 2*(32+8)=80px.
     */
    private val toolListWidth: Float
        get() = visibleToolCount * (toolIconSize + 2 * paddingLittle)

    /**
     * Returns the tool count, capped at maxToolCount; the rest are reached by scrolling.
     */
    private val visibleToolCount: Int
        get() {
            val count = toolsAdapter.tools.size
            if (count > maxToolCount) {
                return maxToolCount
            }
            return count
        }

    /**
     * Returns the pen count, capped at maxPenCount. For example, 14 pens with a limit of 10 show
     * 10 at once.
     */
    private val visiblePenCount: Int
        get() {
            val count = penBoxData.pens.size
            if (count > maxPenCount) {
                return maxPenCount
            }
            return count
        }

    /** More pens than the box shows at once (the pen list scrolls). */
    val isMorePens: Boolean
        get() = penCount > visiblePenCount

    /**
     * Thickness of the box across its edge, taken from the toolbar height. It is the height when
     * docked top or bottom, and the width when docked left or right.
     */
    private val lessSide: Float
        get() = resources.getDimensionPixelSize(R.dimen.toolbar_height).toFloat()

    // 离哪条边最近就停靠到哪条边
    private val targetPosition: PenBoxData.Position
        get() {
            // Compares the distance to each parent edge. Ties keep the earlier candidate, in the
            // order bottom, left, top, right, because each comparison is strict. For example,
            // x=10, y=300 with right 500 and bottom 200 picks left.
            val parent = parent as ViewGroup
            val xDiff = this.x
            val yDiff = this.y

            // Right and bottom distances are measured from the box's far edges, so they use the
            // current width and height.
            val rightDistance = parent.width - this.x - width
            val bottomDistance = parent.height - this.y - height

            var position = PenBoxData.Position.bottom
            var distance = bottomDistance

            val leftDistance = xDiff
            if (leftDistance < distance) {
                position = PenBoxData.Position.left
                distance = leftDistance
            }

            val topY = yDiff
            if (topY < distance) {
                position = PenBoxData.Position.top
                distance = topY
            }

            if (rightDistance < distance) {
                position = PenBoxData.Position.right
                distance = rightDistance
            }
            return position
        }

    /**
     * Persists the note data through the activity. It then copies the live pens list into the
     * current pen set and writes both the pen sets and the tool sets.
     */
    fun saveNoteUserData() {
        activity?.saveNoteUserData()
        // Loads the sets first if they are still blank, so an empty companion state is not written
        // over the stored file.
        if (penSets.sets.isEmpty()) {
            val userData = userData
            if (userData != null) {
                restorePenSets(userData)
            }
        }
        // Saves only when the current index points at an existing set. The assignment stores the
        // same list object, so the set and penBoxData stay shared.
        if (penSets.currentIndex in 0 until penSets.sets.size) {
            val userData = userData
            if (userData != null) {
                penSets.sets[penSets.currentIndex].pens = userData.penBoxData.pens
                savePenSets()
            }
        }
    }

    init {
        // Stays invisible until updateXY, run after the first layout, decides placement and
        // visibility.
        visibility = View.INVISIBLE

        circleRadius = resources.getDimensionPixelSize(R.dimen.tools_icon_size).toFloat()
        normalRadius = resources.getDimensionPixelSize(R.dimen.default_radius).toFloat()
        paddingLarge = resources.getDimensionPixelSize(R.dimen.default_padding_x6).toFloat()
        paddingLittle = resources.getDimensionPixelSize(R.dimen.default_padding_x2).toFloat()
        paddingDefault = resources.getDimensionPixelSize(R.dimen.default_padding).toFloat()
        iconSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size).toFloat()
        toolIconSize = resources.getDimensionPixelSize(R.dimen.svg_icon_size).toFloat()

        minMoveDistance = Utils.dpiTopixel(context, 28f)
        // Setting a click listener also makes the layout clickable, so onTouchEvent keeps
        // receiving the move and up events of a drag.
        setOnClickListener { v -> SensorsDataAutoTrackHelper.trackViewOnClick(v) }

        // The limits are stored in the companion, so every instance shares them; saveMaxCount
        // writes them back after a resize.
        maxPenCount = getMaxCount("maxPenCount")
        maxToolCount = getMaxCount("maxToolCount")

        penListView = RecyclerView(context)
        // The adapter is built with penBoxData, so userData must already exist here.
        penBoxAdapter = PenBoxAdapter(context, penBoxData)

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val data = PenBoxPenInfo().also {
            it.type = PanelManager.PenType.TYPE_STEEL_PEN.ordinal
            it.color = Color.RED
            it.width = 3f
        }
        penListView.layoutManager = layoutManager
        penListView.adapter = penBoxAdapter
        // Draws a scroll indicator only when there are more pens than visible slots.
        penListView.addItemDecoration(PenBoxScrollBarDecoration(this))
        // MATCH_PARENT placeholder; updateParams later sets the real lengths for the current
        // orientation.
        val penListParams = LayoutParams(-1, -1)

        // The switch button is a square of 70% of the pen icon size.
        val switchWidth = (iconSize * 0.7f).toInt()
        val switchViewParams = LayoutParams(switchWidth, switchWidth)

        toolsListView = RecyclerView(context)
        toolsLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        toolsListView.layoutManager = toolsLayoutManager
        // Starts empty; updatePenBoxTools and addTool later point it at the current tool set's
        // list.
        toolsAdapter = ToolsAdapter(context, ArrayList<ToolsInfo>())
        toolsListView.adapter = toolsAdapter
        toolsListView.addItemDecoration(PenBoxScrollBarDecoration(this))
        // Adds a gap before each tool, along whichever axis the box currently uses.
        toolsListView.addItemDecoration(ToolItemDecoration())

        // WRAP_CONTENT placeholder; the tool list stays hidden until the current set has tools.
        val toolListParams = LayoutParams(-2, -2)
        toolsListView.hide()

        splitLine = SvgView(context)
        lineWidth = resources.getDimensionPixelSize(R.dimen.pen_box_split_width)
        // Square placeholder of handle thickness; updateParams sizes it again and stretches it
        // across the box.
        val splitLineParams = LayoutParams(lineWidth, lineWidth)
        splitLine.hide()

        extend = SvgView(context)
        extend.hide()
        val splitParams = LayoutParams(lineWidth, lineWidth)

        // Child order fixes the visual order along the axis: switch, pens, split handle, tools,
        // extend handle. calCurrentWidth and the resize logic sum sizes in this arrangement.
        addView(switchView, switchViewParams)
        addView(penListView, penListParams)
        addView(splitLine, splitLineParams)
        addView(toolsListView, toolListParams)
        addView(extend, splitParams)

        maxLayoutWidth = (toolIconSize + paddingLittle * 2) * 10f + iconSize * 0.7f + lineWidth * 2 + 2f * paddingLarge + (iconSize + paddingDefault * 4) * 10f

        // Dragging the split handle resizes the pen list, and dragging the extend handle resizes
        // the tool list.
        setExtendTouchListener(splitLine, penListView)
        setExtendTouchListener(extend, toolsListView)

        setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(v: View, info: PenBoxPenInfo, penIndex: Int) {
                // If the active panel is not in pen mode, every panel is set to mode 0. bDraw is
                // captured first, so a repeat tap only counts as "already drawing" when the panel
                // was in pen mode before this tap.
                val currPM = BaseActivity.getActivatedPanelManager()
                val bDraw = currPM != null && currPM!!.isPenMode()
                if (currPM != null && !currPM!!.isPenMode()) {
                    for (pm in BaseActivity.getPanelManagers()) {
                        pm.setMode(0)
                    }
                }

                // Without an activity to supply preferences, the tap does nothing and the pen is
                // not activated.
                val preferences = activity?.sharedPreferences ?: return
                // The stored counter is read only while the cached value is still 0.
                if (guidPenTime <= 0) {
                    guidPenTime = preferences.getInt("guide_pen_box_edit", 0)
                }

                // canGuide is true only on the very first pen tap ever. The counter is then
                // written as 1 with commit, which saves synchronously.
                val canGuide = guidPenTime == 0
                if (guidPenTime < 1) {
                    ++guidPenTime
                    val editor = preferences.edit()
                    editor.putInt("guide_pen_box_edit", guidPenTime)
                    editor.commit()
                }

                // The settings dialog opens on the first-ever tap, or on a tap on the already
                // active pen while in pen mode. In the second case the tap ends there. On the
                // first-ever tap the pen is also activated below.
                if (canGuide || (bDraw && penIndex == penBoxData.activated)) {
                    if (v is SvgView) {
                        showPenInfoWindow(v, info, penIndex)
                    }
                    if (!canGuide) {
                        return
                    }
                }

                // Clears the tool selection so the pen becomes the active input, then lets the
                // activity switch to the pen and saves the new active index.
                toolsAdapter.current = -1
                lastActivatedPen = penBoxData.activated
                XLog.dbg("set last " + lastActivatedPen)
                penBoxData.activated = penIndex
                activity?.setCollectPen()
                activity?.updateActivatedPen()
                saveNoteUserData()
            }
        })

        // A tool tap selects the tool and switches every panel to that tool's mode. A tap on a
        // view that already reports activated also opens the tool's settings window.
        toolsAdapter.onItemClickedListener = object : ToolsAdapter.OnItemClickedListener {
            override fun onItemClicked(v: View, position: Int) {
                // Positions outside the current list are ignored.
                val info = toolsAdapter.tools!!.getOrNull(position) ?: return
                toolsAdapter.current = position

                when (info.type) {
                    ToolsType.TYPE_ERASER -> {
                        this@PenBoxLayout.activity?.eraseMode = info.eraserMode
                    }
                    ToolsType.TYPE_SELECT -> {
                        this@PenBoxLayout.activity?.setPanelMode(3)
                    }
                    // A shape tool sets the shape mode. Its stored stroke settings go to every
                    // panel manager only when the tool has a penColor.
                    ToolsType.TYPE_SHAPE -> {
                        val shapeData = info.shapeData
                        if (shapeData != null) {
                            this@PenBoxLayout.activity?.setShapeMode(shapeData.shapeType)
                        }
                        val penColor = info.penColor
                        if (penColor != null) {
                            for (pm in BaseActivity.getPanelManagers()) {
                                pm.penColor = penColor
                                pm.setPenWidth(info.penWidth)
                                pm.setFillColor(info.fillColor)
                                pm.setStrokeAlpha(info.alpha)
                            }
                        }
                    }
                    ToolsType.TYPE_TEXT -> {
                        this@PenBoxLayout.activity?.setTextMode()
                    }
                    else -> {
                    }
                }

                if (v.isActivated) {
                    showToolInfoWindows(v, position)
                }
            }
        }

        // Starts at the parent's origin until the first layout lets updateXY place it.
        x = 0f
        y = 0f

        // One-shot listener: it removes itself first, so the placement runs once, after the parent
        // has a real size.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateXY()
            }
        })

        // Long-press reordering: the pen list uses PenBoxItemTouchHandler, and the tool list uses
        // the inner callback below.
        ItemTouchHelper(PenBoxItemTouchHandler(this)).attachToRecyclerView(penListView)
        ItemTouchHelper(ToolItemTouchHelperCallback()).attachToRecyclerView(toolsListView)
    }

    // 拖动分隔线/扩展条来调整可见的笔或工具数量
    private fun setExtendTouchListener(view: SvgView, v: View) {
        // Start coordinates belong to each handle's closure, so the two handles track their
        // gestures separately.
        var startX = .0f
        var startY = .0f
        // Compared by identity to the split handle; true means this handle resizes the pen list,
        // false means the tool list.
        val isPens = view === splitLine

        view.setOnClickListener{ v -> SensorsDataAutoTrackHelper.trackViewOnClick(v) }

        // Always returns true, consuming every event, so the box itself does not start a drag
        // while a handle is pulled.
        view.setOnTouchListener {_, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    isExtending = true
                    val xDiff = event.rawX - startX
                    val yDiff = event.rawY - startY

                    val vParam = v.layoutParams as LayoutParams
                    val layoutParam = layoutParams
                    // The upper bound counts at most 10 items, whatever the stored limit. For
                    // example, 4 tools of 32px with 4px padding allow (32+8)*4=160px.
                    val size = (if (isPens) penCount else toolCount)
                    var count = if (size > 10) 10 else size
                    val iconSize = if (isPens) iconSize else toolIconSize
                    val max = ((iconSize + (if (isPens) paddingDefault else paddingLittle) * 2) * count).toInt()
                    // The lower bound is one pen icon's size for either list, so a list never
                    // shrinks below a single slot.
                    val min = this.iconSize.toInt()
                    when (orientation) {
                        LinearLayout.HORIZONTAL -> {
                            // The list grows by the finger's delta since the last move and is
                            // clamped into [min, max].
                            vParam.width += xDiff.toInt()
                            if (vParam.width > max) {
                                vParam.width = max
                            }
                            if (vParam.width < min) {
                                vParam.width = min
                            }

                            val iconListWidth = iconSize + (if (isPens) paddingDefault else paddingLittle) * 2
                            // Rounds the length to the nearest whole item count. With 56px items,
                            // 150px has remainder 38, which is at least 28, so 150/56+1 truncates
                            // to 3; 120px has remainder 8, so it gives 2.
                            val vChildCount = (if (vParam.width % iconListWidth < iconListWidth / 2) {
                                vParam.width / iconListWidth
                            } else {
                                vParam.width / iconListWidth + 1
                            }).toInt()

                            // The rounded count becomes the new shared visible limit; it is saved
                            // when the finger lifts.
                            if (isPens) {
                                maxPenCount = vChildCount
                            } else {
                                maxToolCount = vChildCount
                            }

                            // The box grows by the same delta so the other children keep their
                            // room.
                            layoutParam.width += xDiff.toInt()

                            // At the maximum, the box length is recomputed from calCurrentWidth,
                            // which already reflects the new visible counts.
                            if (vParam.width == max) {
                                layoutParam.width = calCurrentWidth().toInt()
                            }

                            // Keeps the box inside the parent's right edge. The resized list then
                            // gets the remaining length minus the switch, the handles, the padding
                            // and the other list.
                            if (x + layoutParam.width > (parent as View).width) {
                                layoutParam.width = ((parent as View).width - x).toInt()
                                vParam.width = (layoutParam.width - lineWidth * 2 - this.iconSize - 2 * paddingLittle - paddingDefault * 14).toInt()
                                if (isPens) {
                                    vParam.width = vParam.width - toolsListView.width
                                }
                                else {
                                    vParam.width = vParam.width - penListView.width
                                }
                            }

                            // At the minimum, the box length is the computed full length with this
                            // list's visible length replaced by one icon.
                            if (vParam.width == min) {
                                val iconWidth = if (isPens) {
                                    penListWidth
                                }
                                else {
                                    toolListWidth
                                }
                                layoutParam.width = (calCurrentWidth() - iconWidth + this.iconSize).toInt()
                            }
                        }
                        // Same steps along the vertical axis. calCurrentWidth gives the box length
                        // along its long axis in either orientation.
                        LinearLayout.VERTICAL -> {
                            vParam.height += yDiff.toInt()
                            if (vParam.height > max) {
                                vParam.height = max
                            }

                            if (vParam.height < min) {
                                vParam.height = min
                            }

                            val iconListHeight = iconSize + (if (isPens) paddingDefault else paddingLittle) * 2
                            val vChildCount = (if (vParam.height % iconListHeight < iconListHeight / 2) {
                                vParam.height / iconListHeight
                            }
                            else {
                                vParam.height / iconListHeight + 1
                            }).toInt()

                            if (isPens) {
                                maxPenCount = vChildCount
                            }
                            else {
                                maxToolCount = vChildCount
                            }

                            layoutParam.height += yDiff.toInt()

                            if (vParam.height == max) {
                                layoutParam.height = calCurrentWidth().toInt()
                            }

                            if ((y + layoutParam.height) > (parent as View).height) {
                                layoutParam.height = ((parent as View).height - y).toInt()
                                vParam.height = (layoutParam.height - lineWidth * 2 - this.iconSize - 2 * paddingLittle - paddingDefault * 14).toInt()
                                if (isPens) {
                                    vParam.height = (vParam.height - toolsListView.height)
                                }
                                else {
                                    vParam.height = (vParam.height - penListView.height)
                                }
                            }

                            if (vParam.height == min) {
                                val padding = if (isPens) {
                                    penListWidth
                                }
                                else {
                                    toolListWidth
                                }
                                layoutParam.height = (calCurrentWidth() - padding + this.iconSize).toInt()
                            }
                        }
                    }
                    v.layoutParams = vParam
                    layoutParams = layoutParam

                    // Resets the start point after every move, so each event applies only the
                    // incremental delta.
                    startX = event.rawX
                    startY = event.rawY
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Release clears the resizing flag and persists the visible counts that were
                    // chosen.
                    isExtending = false
                    saveMaxCount()
                }
            }
            true
        }
    }

    /**
     * Writes both limits asynchronously to the activity's preferences; does nothing without an
     * activity.
     */
    private fun saveMaxCount() {
        val preferences = activity?.sharedPreferences ?: return
        val editor = preferences.edit()
        editor.putInt("maxPenCount", maxPenCount)
        editor.putInt("maxToolCount", maxToolCount)
        editor.apply()
    }

    /**
     * Rebinds only that pen's item so its icon redraws from the pen data.
     */
    private fun setIconColor(index: Int, color: Int) {
        penBoxAdapter.notifyItemChanged(index)
    }

    /**
     * Sets the box's length along its edge, with lessSide as its thickness. At top or bottom the
     * length is the width; at left or right it is the height.
     */
    private fun setLayoutWidth(width: Float) {
        val layoutParams = layoutParams
        when (position) {
            PenBoxData.Position.top, PenBoxData.Position.bottom -> {
                layoutParams.width = width.toInt()
                layoutParams.height = lessSide.toInt()
            }
            else -> {
                layoutParams.height = width.toInt()
                layoutParams.width = lessSide.toInt()
            }
        }

        this.layoutParams = layoutParams
    }

    /**
     * The color is applied to every panel manager, not only the active one.
     */
    private fun setPenColor(color: Int) {
        for (pm in BaseActivity.getPanelManagers()) {
            pm!!.penColor = color
        }
    }

    /**
     * Applies a pen width to all panels, scaled by density. The highlighter type gets four times
     * the width first; for example, a width of 2 becomes 8 before scaling.
     */
    fun setPenWidth(width: Float) {
        for (pm in BaseActivity.getPanelManagers()) {
            var width = width
            // Control the width of different types of brush
            if (pm!!.penType == PenType.TYPE_NITE_WRITER) {
                width *= 4f
            }
            pm!!.setPenWidth(width * density)
        }
    }

    /**
     * Clamps x so the box stays fully inside the parent horizontally.
     */
    private fun setToX(x: Float) {
        this.x = adjustX(x)
    }

    /**
     * Clamps y, then sets shadows. The check below uses the requested y, not the clamped one. Away
     * from the top, or while a circle, the box gets elevation; at the top, horizontal, with the
     * toolbar shown, the shadow colors are made transparent.
     */
    private fun setToY(y: Float) {
        this.y = adjustY(y)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outlineSpotShadowColor = context.getColor(R.color.text_color)
            outlineAmbientShadowColor = context.getColor(R.color.text_color)
        }
        if (y.toInt() > 1 || inCircle) {
            elevation = resources.getDimensionPixelSize(R.dimen.elevation).toFloat()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val userData = userData
                if ((userData == null || !userData.isHideToolBar) && orientation == HORIZONTAL) {
                    outlineSpotShadowColor = Color.TRANSPARENT
                    outlineAmbientShadowColor = Color.TRANSPARENT
                }
            }
        }
    }

    /**
     * Clamps x to [0, parent width - box width]. For example, with a 1000px parent and a 300px
     * box, 800 becomes 700 and -5 becomes 0. The parent must be a View.
     */
    private fun adjustX(x: Float): Float {
        val parent = parent as View
        if (x < 0) {
            return 0f
        }
        return if (x + width > parent.width) {
            (parent.width - width).toFloat()
        } else x
    }

    /**
     * Same clamp for y, using the parent height and the box height.
     */
    private fun adjustY(y: Float): Float {
        val parent = parent as View
        if (y < 0) {
            return 0f
        }
        return if (y + height > parent.height) {
            (parent.height - height).toFloat()
        } else y
    }

    /**
     * Runs on the UI thread. It selects the first tool of the given type and scrolls to it; if
     * there is no match, nothing changes.
     */
    fun activatedTool(type: ToolsType) {
        Utils.runInUIThread {
            for (i in 0 until toolsAdapter.tools.size) {
                val info = toolsAdapter.tools!![i]
                if (info.type === type) {
                    toolsListView.stopScroll()
                    toolsListView.smoothScrollToPosition(i)
                    toolsAdapter.current = i
                    return@runInUIThread
                }
            }
        }
    }

    /**
     * Builds and shows the settings dialog for one pen. Each control writes straight into info,
     * which is the pen object inside penBoxData.pens, pushes the change to every panel manager,
     * then saves. Picker views are kept in fields so addCustomColor and customPenColorBack can
     * reach the latest dialog.
     */
    private fun showPenInfoWindow(view: SvgView, info: PenBoxPenInfo, penIndex: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pickerBox = inflater.inflate(R.layout.pen_box_picker, null) as ViewGroup
        val colorList = pickerBox.findViewById<RecyclerView>(R.id.color_picker)

        val markSetting = pickerBox.findViewById<ViewGroup>(R.id.mark_pen_settings)
        // The opacity, square-tip and mark-bottom settings are shown only for the highlighter
        // type.
        if (info.type == PanelManager.PenType.TYPE_NITE_WRITER.ordinal) {
            markSetting.show()
            val seekbar = markSetting.findViewById<SignSeekBar>(R.id.stroke_opacity)
            val opacityText = markSetting.findViewById<TextView>(R.id.opacity_text)

            val checkbox = markSetting.findViewById<CheckBox>(R.id.square)
            // subType 0 means the square option is checked, and 1 means it is not; all panels get
            // the new subtype.
            checkbox.isChecked = info.subType == 0
            checkbox.setOnCheckedChangeListener { v, isChecked ->
                info.subType = if (isChecked) 0 else 1
                for (pm in BaseActivity.getPanelManagers()) {
                    pm!!.setSubPenType(info.subType)
                }
                saveNoteUserData()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }

            val makeBottom = markSetting.findViewById<CheckBox>(R.id.mark_bottom)
            makeBottom.isChecked = info.markBottom
            makeBottom.setOnCheckedChangeListener { v, isChecked ->
                info.markBottom = isChecked
                saveNoteUserData()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }

            // Converts alpha in 0..255 to a percentage using integer division; for example, alpha
            // 128 gives 50.
            val progress = (info.alpha * 100 / 255)
            seekbar.setProgress(progress.toFloat())
            val text = resources.getString(R.string.opacity) + String.format(": %2d%%", progress)
            opacityText.text = text
            seekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
                override fun getProgressOnActionUp(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float) {}
                override fun getProgressOnFinally(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {}
                override fun onProgressChanged(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                    if (fromUser) {
                        // Converts the percentage back to alpha, plus one, capped at 255. For
                        // example, 50 gives 127+1=128, and 100 gives 256, which is capped to 255.
                        info.alpha = (progress * 255 / 100 + 1).coerceAtMost(255)
                        val current = (info.alpha * 100 / 255)
                        val text = resources.getString(R.string.opacity) + String.format(": %2d%%", current)
                        opacityText.text = text
                        for (pm in BaseActivity.getPanelManagers()) {
                            pm!!.setStrokeAlpha(info.alpha)
                        }
                        saveNoteUserData()
                        penBoxAdapter.notifyItemChanged(penIndex)
                    }
                }
            })
        } else {
            markSetting.hide()
        }
        val checkbox = pickerBox.findViewById<CheckBox>(R.id.pen_auto_shape)
        checkbox.isChecked = info.autoShape
        checkbox.setOnCheckedChangeListener { v, isChecked ->
            info.autoShape = isChecked
            saveNoteUserData()
            penBoxAdapter.notifyItemChanged(penIndex)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Color grid with PadActivity's span count; the RecyclerView is kept in colorPicker so
        // Back can scroll it.
        colorList.layoutManager = GridLayoutManager(context, PadActivity.defaultPenColorPickerSpanCount)
        colorList.addItemDecoration(VerticalScrollBarDecoration())
        colorPicker = colorList

        activity?.initPenColorList()

        customColorText = pickerBox.findViewById(R.id.custom_color_text)
        customColorEditView = pickerBox.findViewById(R.id.custom_add_color)
        customColorAddView = pickerBox.findViewById(R.id.color_add)
        customColorBackView = pickerBox.findViewById(R.id.back)
        customColorConfirmView = pickerBox.findViewById(R.id.confirm)
        colorPickerView = pickerBox.findViewById(R.id.pen_color_panel_view)

        // The grid shows userData.customColors directly, so removals and edits below change the
        // stored list itself.
        val pickerAdapter = SquareColorPickerAdapter(context, userData!!.customColors)
        colorPickerAdapter = pickerAdapter
        colorList.adapter = pickerAdapter
        // Pre-selects the grid entry that matches the pen's current color.
        pickerAdapter.updatePositionWithColor(info.color)

        val removeColorView = pickerBox.findViewById<View>(R.id.color_remove)
        // Removes the selected custom color. An out-of-range selection, including -1, is ignored;
        // on success the selection is cleared.
        removeColorView.setOnClickListener { v ->
            val position = pickerAdapter.activePosition
            if (userData!!.customColors.size > position && position >= 0) {
                userData!!.customColors.removeAt(position)
                pickerAdapter.updatePosition(-1)
                pickerAdapter.notifyDataSetChanged()
                saveNoteUserData()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        pickerAdapter.setOnItemClickListener(object : SquareColorPickerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                // Grid taps apply a color only while the default tools panel is visible, that is,
                // not while a custom color is being edited.
                val defaultTools = customDefaultColorTools ?: return
                if (!defaultTools.visible()) return
                val userData = userData
                if (userData != null) {
                    val colorData = userData.customColors.getOrNull(position) ?: return
                    pickerAdapter.updatePosition(position)
                    val color = colorData.toInt()
                    info.color = color
                    setPenColor(color)
                    setIconColor(penIndex, color)
                    saveNoteUserData()
                    pickerAdapter.notifyDataSetChanged()
                }
            }
        })

        //remove from user
        val remove = pickerBox.findViewById<View>(R.id.remove_pen)
        // Removes this pen from the box, clears the active index to -1, closes the dialog, and
        // hides the split handle or the whole box when it becomes empty. suitSize then shrinks the
        // box.
        remove.setOnClickListener { v ->
            if (penIndex in 0 until penBoxData.pens.size) {
                penBoxData.pens.removeAt(penIndex)
                penBoxData.activated = -1
                penBoxAdapter.notifyDataSetChanged()
                saveNoteUserData()
                if (penInfoWindow != null) {
                    penInfoWindow!!.dismiss()
                }
                if (penBoxData.pens.size <= 0) {
                    splitLine.hide()
                }

                if (isEmpty) {
                    hidePenBox()
                }

                suitSize()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // The default tools panel and the custom edit view are mutually exclusive; a hidden
        // default panel means edit mode.
        val defaultColorTools: View? = pickerBox.findViewById(R.id.default_color_tools)
        customDefaultColorTools = defaultColorTools
        customColorText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 输入的十六进制颜色实时更新到当前自定义颜色
                val color = try {
                    Color.parseColor("#$s")
                } catch (e: Exception) {
                    return
                }
                val position = pickerAdapter.activePosition
                val customColors = userData?.customColors ?: return
                if (customColors.size > position && position >= 0) {
                    customColors[position] = color
                    pickerAdapter.notifyItemChanged(position)
                }
            }
        })
        val colorEdit = pickerBox.findViewById<View>(R.id.color_edit)
        // Edits an existing custom color. The original is kept in saveColor so Back can restore
        // it, and the text shows the low 24 bits as six hex digits; for example, 0xFF3366CC shows
        // "3366cc". An active panel manager is required.
        colorEdit?.setOnClickListener { v ->
            val position = pickerAdapter.activePosition
            if (userData!!.customColors.size > position && position >= 0) {
                defaultColorTools?.hide()
                customColorEditView?.show()
                val pm = BaseActivity.getActivatedPanelManager()
                if (pm != null) {
                    val color = userData!!.customColors[position]
                    pickerAdapter.saveColor = color
                    pickerAdapter.addAction = false
                    customColorText!!.setText(String.format("%06x", color.toInt() and 0xffffff))
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Appends the active panel's pen color as a new custom color, remembers the previous
        // selection for Back, selects the new last entry and scrolls to it.
        customColorAddView?.setOnClickListener { v ->
            defaultColorTools?.hide()
            customColorEditView?.show()
            val pm = BaseActivity.getActivatedPanelManager()
            if (pm != null) {
                val color = pm!!.penColor
                val userData = userData!!
                userData.customColors.add(color)
                pickerAdapter.addAction = true
                pickerAdapter.savePosition()
                pickerAdapter.updatePosition(userData.customColors.size - 1)
                pickerAdapter.notifyDataSetChanged()
                // Masking drops the alpha byte, so the text always shows six hex digits.
                customColorText!!.setText(String.format("%06x", color and 0xffffff))
                val position = pickerAdapter.activePosition
                if (pickerAdapter.itemCount > position && position >= 0) {
                    colorList.smoothScrollToPosition(position)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        val colorSnap = pickerBox.findViewById<View>(R.id.color_snap)
        colorSnap?.setOnClickListener { v ->
            activity?.startColorSnap()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        customColorBackView?.setOnClickListener { v ->
            customPenColorBack()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Leaves edit mode and applies the typed hex to the pen. On a parse failure the error is
        // logged and the pen keeps its color.
        customColorConfirmView?.setOnClickListener { v ->
            defaultColorTools?.show()
            customColorEditView?.hide()
            if (customColorText != null) {
                val color = "#" + customColorText!!.text
                try {
                    val colorRes = Color.parseColor(color)
                    info.color = colorRes
                    setIconColor(penIndex, colorRes)
                    setPenColor(colorRes)
                    saveNoteUserData()
                } catch (e: Exception) {
                    XLog.error("parse", e)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // While editing, the color panel updates both the hex text and the selected custom color
        // live. Otherwise it sets the pen color directly and clears the grid selection.
        colorPickerView?.setOnColorChangedListener { value ->
            if (customDefaultColorTools == null) return@setOnColorChangedListener
            if (!customDefaultColorTools!!.visible()) {
                if (customColorText != null) {
                    customColorText!!.setText(String.format("%06x", value and 0xffffff))
                }
                //modify custom color
                val position = pickerAdapter.activePosition
                val userData = userData
                if (userData!!.customColors.size > position && position >= 0) {
                    userData!!.customColors[position] = value
                    pickerAdapter.notifyItemChanged(position)
                }
            } else {
                setPenColor(value)
                info.color = value
                setIconColor(penIndex, value)
                saveNoteUserData()
                pickerAdapter.updatePosition(-1)
            }
        }

        // The slider value is stored unscaled in the pen; setPenWidth applies the density and
        // highlighter scaling.
        val widthSettings = pickerBox.findViewById<SignSeekBar>(R.id.pen_width_seekbar)
        widthSettings.setProgress(info.width)
        widthSettings.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun getProgressOnActionUp(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float) {}
            override fun getProgressOnFinally(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {}
            override fun onProgressChanged(signSeekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                if (fromUser) {
                    info.width = progressFloat
                    setPenWidth(progressFloat)
                    saveNoteUserData()
                    penBoxAdapter.notifyItemChanged(penIndex)
                }
            }
        })

        SkinManager.setCheckBoxTheme(context, pickerBox.findViewById<CheckBox>(R.id.square))
        SkinManager.setCheckBoxTheme(context, pickerBox.findViewById<CheckBox>(R.id.mark_bottom))
        SkinManager.setCheckBoxTheme(context, pickerBox.findViewById<CheckBox>(R.id.pen_auto_shape))
        SkinManager.setSignSeekbarTheme(context, pickerBox.findViewById<SignSeekBar>(R.id.stroke_opacity))
        SkinManager.setSignSeekbarTheme(context, pickerBox.findViewById<SignSeekBar>(R.id.pen_width_seekbar))

        // The dialog is shown only when the context is an Activity. The flag passed is true for
        // left and right docking, and dismissing clears penInfoWindow.
        val c = context
        if (c is Activity) {
            val isRTL = position == PenBoxData.Position.left || position == PenBoxData.Position.right
            penInfoWindow = DialogUtils.showDialog(c, pickerBox, view, isRTL) { d: DialogInterface? -> penInfoWindow = null }
        }
    }


    /**
     * Shows the pen set list. Choosing a set makes its pens list the box's pens and switches to
     * the tool set at the same index. Structural changes are saved when the dialog is dismissed.
     */
    fun showPenSets(v: View) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.pen_set_layout, null) as ViewGroup
        val rv = root.findViewById<RecyclerView>(R.id.set_list)
        var changed = false
        // Loads the stored sets if they were not loaded yet, before the adapter reads them.
        userData?.let { restorePenSets(it) }
        val addSet = root.findViewById<View>(R.id.add_set)
        val penWidth = root.findViewById<CheckBox>(R.id.cb_pen_width)
        SkinManager.setCheckBoxTheme(context, penWidth!!)

        val editMode = root.findViewById<TextView>(R.id.tv_edit)
        val edge = root.findViewById<CheckBox>(R.id.cb_welt)
        SkinManager.setCheckBoxTheme(context, edge!!)

        val sm = penSets
        val adapter = PenSetAdapter(context, sm)
        adapter.toolSet = toolSets
        adapter.onItemClickListener = object : PenSetAdapter.OnItemClickListener {
            override fun onRemoveClick(view: View, pens: List<PenBoxPenInfo>?, position: Int) {
                if (pens == null) {
                    return
                }
                deletePenBox(view, adapter, pens, position)
            }
            // Shares the chosen set's list as the live pens. The first pen becomes active, and its
            // type and subtype go to every panel; an empty set leaves no pen active (-1).
            override fun onItemClick(view: View, position: Int) {
                val userData = userData
                if (userData != null) {
                    userData.penBoxData.pens = penSets.sets[position].pens
                    if (userData.penBoxData.pens.isNotEmpty()) {
                        penBoxData.activated = 0
                        val firstPen = userData.penBoxData.pens.first()
                        val type = firstPen.type
                        val subType = firstPen.subType
                        for (pm in BaseActivity.getPanelManagers()) {
                            pm!!.setMainPenType(PenType.get(type))
                            pm!!.setSubPenType(subType)
                        }
                    } else {
                        penBoxData.activated = -1
                    }
                    // Pen set and tool set indices are kept equal, because the two lists are
                    // parallel.
                    penSets.currentIndex = position

                    penBoxAdapter.notifyDataSetChanged()

                    toolsAdapter.current = -1

                    toolSets.currentIndex = position
                    updatePenBoxTools()

                    changed = true
                    updateXY()
                }
            }
        }
        // Each new pen set gets an empty tool set appended at the same time, so the indices stay
        // aligned.
        addSet!!.setOnClickListener {v ->
            val set = PenBoxSet.Set()
            penSets.sets.add(set)

            val toolSet = ToolSet.Set()
            toolSets.sets.add(toolSet)

            adapter.notifyDataSetChanged()
            changed = true
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        penWidth!!.isChecked = userData?.isShowPenBoxWidth == true
        // The pen width display toggle is stored in userData and broadcast as the
        // "key_pen_box_stroke" setting, then the list redraws.
        penWidth!!.setOnCheckedChangeListener { v, isChecked ->
            userData?.isShowPenBoxWidth = isChecked
            val intent = Intent("com.britefen.settings_set")
            intent.putExtra("key", "key_pen_box_stroke")
            intent.putExtra("value", isChecked)
            context.sendBroadcast(intent)

            adapter.notifyDataSetChanged()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        edge!!.isChecked = userData?.isPenBoxToEdge == true
        // Changing edge docking changes edgeMargin, so the data is saved and the box is placed
        // again.
        edge!!.setOnCheckedChangeListener { v, isChecked ->
            userData?.isPenBoxToEdge = isChecked
            saveNoteUserData()
            updateXY()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // Toggles rename and delete mode and swaps the button text. It also shows a one-time hint
        // on the first row's name, which requires activity to be non-null.
        editMode.setOnClickListener { v ->
            adapter.isEditMode = !adapter.isEditMode
            adapter.notifyDataSetChanged()
            if (adapter.isEditMode) {
                editMode.text = context.getString(R.string.cancel)
            } else {
                editMode.text = context.getString(R.string.edit)
            }
            val holder = rv.findViewHolderForLayoutPosition(0)
            holder?.let {
                (holder as PenSetAdapter.ViewHolder).name?.let {textView -> ActivityUtils.showGuidHint(activity!!, context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE),
                        textView, R.string.click_to_edit_name, 1, "pen_box_edit_name") }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        val lock = root.findViewById<SvgView>(R.id.lock_pen_box)
        // Lock state belongs to the pen sets; while it is on, the touch handlers do not move the
        // box.
        lock!!.isActivated = penSets.lockPosition
        lock.setVectorDrawable(if (penSets.lockPosition) R.drawable.ic_lock_locked else R.drawable.ic_lock_unlocked)

        root.findViewById<View>(R.id.lock_text)?.setOnClickListener {v ->
            toggleLockPenBox(lock)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        lock.setOnClickListener { v ->
            toggleLockPenBox(lock)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        rv.setAdapter(adapter)
        rv.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        val c = context
        if (c is Activity) {
            val isRTL = position == PenBoxData.Position.left || position == PenBoxData.Position.right
            // Dismissing saves only if a set was selected or added during this dialog.
            DialogUtils.showDialog(c, root, v, isRTL) { d: DialogInterface? ->
                if (changed) {
                    saveNoteUserData()
                }
            }
        }
    }

    /**
     * Asks for confirmation, and deletes the set only when the user confirms.
     */
    private fun deletePenBox(view: View, adapter: PenSetAdapter, pens: List<PenBoxPenInfo>, i: Int) {
        val c = context
        if (c is Activity) DialogUtils.showMessageDialog(c, view, R.string.confirm_delete_pen_box,
                null, true, true,
                null, null,
                true, null,
                { confirm: View? ->
                    deletePenLine(adapter, pens, i)
                    SensorsDataAutoTrackHelper.trackViewOnClick(confirm)
                }, false,
                { dialog: DialogInterface? -> })
    }

    /**
     * Finds the set whose pens list is the given one, then keeps both index lists in
     * step. If the current set is deleted, the current index falls back to 0. If a set before it
     * is deleted, the index moves down by one: with sets [A, B, C], current 2, deleting A gives
     * current 1.
     */
    private fun deletePenLine(adapter: PenSetAdapter, pens: List<PenBoxPenInfo>, i: Int) {

        var position = 0
        var set: PenBoxSet.Set? =
                null
        var needUpdate = false
        // The set is matched by list identity, because the adapter passes the set's own pens list.
        for (aSet in penSets.sets) {
            if (aSet.pens === pens) {
                set = aSet
                break
            }
            ++position
        }

        if (set != null) {
            if (penSets.currentIndex == position) {
                needUpdate = true
                penSets.currentIndex = 0
            }

            if (penSets.currentIndex > position) {
                penSets.currentIndex = penSets.currentIndex - 1
            }

            // The tool set is removed at the pen set's index before the pen set itself, so both
            // lists lose the same slot.
            toolSets.sets.removeAt(penSets.sets.indexOf(set))
            toolSets.currentIndex = penSets.currentIndex

            // The tool list then shows the tool set that is now current, with no tool selected.
            val t = toolSets.sets.getOrNull(toolSets.currentIndex)
            t?.let {
                t.tools?.let {
                    toolsAdapter.tools = it
                    toolsAdapter.current = -1
                    toolsAdapter.notifyDataSetChanged()
                }
            }

            penSets.sets.remove(set)

            // When the current set was deleted and others remain, the box switches to the first
            // set's pens.
            if (penSets.sets.isNotEmpty() && needUpdate) {
                userData?.let{
                    it.penBoxData.pens = penSets.sets.first().pens
                    saveNoteUserData()
                    adapter.notifyDataSetChanged()
                    penBoxAdapter.notifyDataSetChanged()
                }
            } else {
                saveNoteUserData()
                adapter.notifyDataSetChanged()
                penBoxAdapter.notifyDataSetChanged()
            }

            updateXY()
        }
    }

    /**
     * A null argument clears the tool selection. Otherwise the selected tool's info is replaced
     * and the tool sets are saved; without a selection (-1) nothing is stored.
     */
    fun updateCurrentToolInfo(toolsInfo: ToolsInfo?) {
        if (toolsInfo == null) {
            toolsAdapter.current = -1
            return
        }

        val current = toolsAdapter.current
        if (current != -1) {
            toolsAdapter.tools!![current] = toolsInfo
            toolsAdapter.notifyItemChanged(current)
            PenBoxToolsManager.saveToolSet(toolSets)
        }
    }

    /**
     * Flips the lock, updates the icon and its activated state, and saves the pen sets.
     */
    private fun toggleLockPenBox(lock: SvgView) {
        penSets.lockPosition = !penSets.lockPosition
        lock.isActivated = penSets.lockPosition
        lock.setVectorDrawable(if (penSets.lockPosition) R.drawable.ic_lock_locked else R.drawable.ic_lock_unlocked)
        savePenSets()
    }

    /**
     * Popup with a single remove button for the tool at the given position. It removes the tool
     * from the current tool set's list, hides the extend handle if no tools remain, and saves.
     */
    private fun showRemoveWindows(v: View, position: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.pen_tool_remove_layout, null) as ViewGroup
        val remove = root.findViewById<ImageView>(R.id.remove)
        var win: Dialog? = null
        remove!!.setOnClickListener { v ->
            toolsAdapter.tools!!.removeAt(position)
            toolsAdapter.current = -1
            if (toolsAdapter.tools.isEmpty()) {
                extend.hide()
            }
            Utils.runInUIThread { toolsAdapter.notifyItemRemoved(position) }
            PenBoxToolsManager.saveToolSet(toolSets)
            win?.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        val c = context
        if (c is Activity) {
            val isRTL = this.position == PenBoxData.Position.left || this.position == PenBoxData.Position.right
            win = DialogUtils.showDialog(c, root, v, isRTL
            ) { d: DialogInterface? -> win = null }
        }
    }

    /**
     * Opens the settings window for the tapped tool's type. A text tool only offers removal; other
     * types open nothing.
     */
    private fun showToolInfoWindows(v: View, position: Int) {
        val info = toolsAdapter.tools!!.getOrNull(position) ?: return
        when (info.type) {
            ToolsType.TYPE_ERASER -> {
                val act = activity ?: return
                act.showEraserSettings(v, true)
            }
            ToolsType.TYPE_SHAPE -> {
                val act = activity ?: return
                act.showShapes(v, true)
            }
            ToolsType.TYPE_SELECT -> {
                val act = activity ?: return
                act.showSelectionMode(v, true)
            }
            ToolsType.TYPE_TEXT -> showRemoveWindows(v, position)
            else -> {
            }
        }
    }

    /**
     * Remembers the active pen object before items are reordered.
     */
    private fun startDrag() {
        activatedInfo = penBoxData.pens.getOrNull(penBoxData.activated)
        penListView.scrollTo(penListView.scrollX + 2, penListView.scrollY + 2 )
    }

    /**
     * Finds the remembered pen's new index, so the same pen stays active after reordering; a pen
     * that is not found gives -1. The refresh runs 200ms later on the UI thread.
     */
    private fun stopDrag() {
        activatedInfo ?: return
        val activated = penBoxData.pens.indexOf(activatedInfo!!)
        penBoxData.activated = activated

        saveNoteUserData()
        Utils.runInUIThread(200) {
            penBoxAdapter.notifyDataSetChanged()
            Utils.runInUIThread(200) { penListView.scrollTo(penListView.scrollX + 2, penListView.scrollY + 2 ) }
        }
    }

    /**
     * Resizes the children for the current orientation, then sets the box length to match them.
     */
    private fun suitSize() {
        updateParams()
        setLayoutWidth(calCurrentWidth())
    }

    /**
     * Box length along its edge: the visible lists, the visible handles, one icon for the switch,
     * two small paddings, and end padding that grows with the number of visible handles. For
     * example, 168px of pens, no tools or handles, a 40px icon and paddings of 8 and 4 give
     * 168+40+8+64=280px.
     */
    private fun calCurrentWidth(): Float {
        var lines = 0
        var toolPadding: Float
        if (splitLine.visible() && extend.visible()) {
            lines += lineWidth * 2
            toolPadding = paddingDefault * 14
        } else if (!splitLine.visible() && !extend.visible()) {
            toolPadding = paddingDefault * 8
        } else {
            lines += lineWidth
            toolPadding = paddingDefault * 12
        }
        return penListWidth + toolListWidth + lines + iconSize + 2 * paddingLittle + toolPadding
    }

    /**
     * True only when there are no pens and the current tool set exists and is empty. A missing
     * tool set counts as not empty.
     */
    private val isEmpty: Boolean
        get() = penBoxData.pens.isEmpty() && toolSets.sets.getOrNull(penSets.currentIndex)?.tools?.isEmpty() == true

    /**
     * Decides visibility. It hides when the user turned the box off, or when there is at most one
     * set and it is empty; otherwise it shows. For example, two sets with the current one empty
     * stay shown.
     */
    fun hidePenBox() {
        if (penSets.sets.isEmpty()) {
            val userData = userData
            if (userData != null) {
                restorePenSets(userData)
            }
        }
        val showPenBox = userData == null || userData!!.isShowPenBox
        if (!showPenBox || (penSets.sets.size <= 1 && isEmpty)) {
            hide()
        } else {
            show()
        }
    }

    /**
     * Re-checks visibility on every draw, so emptying the pens or turning the setting off hides
     * the box on the next frame.
     */
    override fun onDraw(canvas: Canvas) {
        if (penBoxData.pens.size == 0) {
            hidePenBox()
        } else {
            val userData = userData
            if (userData != null && !userData.isShowPenBox) {
                hide()
            }
        }
        super.onDraw(canvas)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // No box drag while a pen is being reordered, the position is locked, or a handle is
        // resizing.
        if (draggingItem || penSets.lockPosition || isExtending) {
            return super.onInterceptTouchEvent(ev)
        }

        when {
            ev?.isDown == true -> {
                velocityTracker.addMovement(ev)
                touchDownX = ev.rawX
                touchDownY = ev.rawY

                lastX = ev.rawX
                lastY = ev.rawY
            }
            ev?.isUp == true -> {
                velocityTracker.addMovement(ev)
            }
            // Move beyond the threshold shrinks the box and returns true, taking the gesture from
            // the children. Along-edge movement needs three times the threshold, and across-edge
            // movement needs one. For example, with a 50px threshold on the bottom edge, 100px
            // sideways keeps the gesture with the child, while 51px vertical starts a drag.
            ev != null -> {
                val moveDistance = Utils.pointDistance(touchDownX, touchDownY, ev.rawX, ev.rawY)

                val distanceX = abs(ev.rawX - touchDownX)
                val distanceY = abs(ev.rawY - touchDownY)

                var time = false
                when (this.position) {
                    PenBoxData.Position.bottom, PenBoxData.Position.top -> {
                        if (distanceX > 3 * minMoveDistance || distanceY > minMoveDistance) {
                            turnToCircle(ev)
                            time = true
                        }
                    }
                    PenBoxData.Position.left, PenBoxData.Position.right -> {
                        if (distanceX > minMoveDistance || distanceY > 3 * minMoveDistance) {
                            turnToCircle(ev)
                            time = true
                        }
                    }
                    else -> {}
                }
                if (time) {
                    return true
                }
                if (this.position == PenBoxData.Position.bottom || this.position == PenBoxData.Position.top) {
                    if (abs(ev.rawY - touchDownY) > minMoveDistance) {
                        turnToCircle(ev)
                        return true
                    }
                } else if (this.position == PenBoxData.Position.left || this.position == PenBoxData.Position.right) {
                    if (abs(ev.rawX - touchDownX) > minMoveDistance) {
                        turnToCircle(ev)
                        return true
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Caps both measure specs at maxLayoutWidth. The cap is built with the incoming mode, so
     * comparing the packed ints compares only sizes; for example, EXACTLY 2000 with a 1500 cap
     * becomes EXACTLY 1500.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val width = View.MeasureSpec.makeMeasureSpec(maxLayoutWidth.toInt(), widthMode)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val height = View.MeasureSpec.makeMeasureSpec(maxLayoutWidth.toInt(), heightMode)

        super.onMeasure(if (widthMeasureSpec > width) width else widthMeasureSpec,
                if (heightMeasureSpec > height) height else heightMeasureSpec)
    }

    /**
     * While unlocked, every event also drives the box movement. The return value comes from super,
     * which keeps the stream because the view is clickable.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (penSets.lockPosition) {
            return super.onTouchEvent(ev)
        }
        if (ev != null) {
            onTouch(ev, this@PenBoxLayout)
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Down records the origin and starts the shrink, move drags the box inside the parent and
     * tracks the nearest edge, and up snaps to that edge. Returns false while a pen is being
     * reordered.
     */
    private fun onTouch(event: MotionEvent, v: View): Boolean {
        if (draggingItem) {
            return false
        }

        when {
            event.isUp -> {
                turnToSide(event)
            }
            event.isDown -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
                lastX = event.rawX
                lastY = event.rawY

                turnToCircle(event)
                return true
            }
            else -> {
                val parent = parent as ViewGroup

                // Delta since the previous event, so the box follows the finger without jumping to
                // it.
                var xOffset = event.rawX - lastX
                var yOffset = event.rawY - lastY

                currentX = event.rawX
                currentY = event.rawY

                val x1 = x + xOffset
                val y1 = y + yOffset

                val main = if (x1 < 0) 0f else x1
                val sub = if (y1 < 0) 0f else y1

                // From here the two variables hold the new absolute position, clamped to the
                // parent bounds.
                xOffset = main
                yOffset = sub

                if (xOffset + width > parent.width) {
                    xOffset = (parent.width - width).toFloat()
                }
                if (yOffset + height > parent.height) {
                    yOffset = (parent.height - height).toFloat()
                }

                setToX(xOffset)
                setToY(yOffset)

                lastX = event.rawX
                lastY = event.rawY

                val targetPosition = targetPosition

                // Pen icon rotation per edge: left 90, right 270, top 180, bottom 0.
                this.targetRotation = when(targetPosition) {
                    PenBoxData.Position.left -> 90f
                    PenBoxData.Position.right -> 270f
                    PenBoxData.Position.top -> 180f
                    else -> 0f
                }

                // Rotation is animated only when pens exist and the target edge changed since the
                // last move.
                if (penCount > 0) {
                    if (!Utils.isFloatEqual(targetRotation, lastRotation)) {
                        rotationChildren(targetRotation)
                    }

                    lastRotation = targetRotation
                }

                // position follows the nearest edge during the drag, so turnToSide and
                // updateParams use the latest edge.
                position = targetPosition
            }
        }
        return false
    }

    /**
     * Animates the adapter's rotation from its current value to the target over 100ms, rebinding
     * every item each frame. A running animation is cancelled first. The value moves numerically,
     * so 0 to 270 passes through 90 and 180.
     */
    private fun rotationChildren(position: Float) {
        if (penCount == 0) {
            return
        }
        if (rotationAnimator != null && rotationAnimator!!.isRunning) {
            rotationAnimator!!.cancel()
        }

        rotationAnimator = ValueAnimator.ofFloat(penBoxAdapter.rotation, position).also {
            it.duration = 100
            it.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Float
                penBoxAdapter.rotation = value

                penBoxAdapter.notifyDataSetChanged()
            }
            it.start()
        }
    }

    // 缩放penbox
    fun turnToCircle(ev: MotionEvent) {
        // Shrinks both lists to one icon square and scrolls them to the start. Over 300ms it then
        // cuts the box length to one tool slot, slides the box along its edge toward the touch
        // point and grows the corner radius. For example, a 400px box with a 40px icon and 4px
        // padding ends at 48px.
        inCircle = true

        val pl = penListView.layoutParams
        val tl = toolsListView.layoutParams
        pl.width = (iconSize + paddingDefault * 0).toInt()
        pl.height = (iconSize + paddingDefault * 0).toInt()
        penListView.layoutParams = pl

        penListView.smoothScrollToPosition(0)

        tl.width = (iconSize + paddingDefault * 0).toInt()
        tl.height = (iconSize + paddingDefault * 0).toInt()
        toolsListView.layoutParams = tl

        toolsListView.smoothScrollToPosition(0)

        targetX = x + ev.x - height / 2       // 缩放后的水平方向的坐标

        targetY = y + ev.y - width / 2        // 缩放后的垂直方向的坐标

        startX = x
        startY = y

        currentX = ev.rawX
        currentY = ev.rawY

        startWidth = width.toFloat()
        startHeight = height.toFloat()

        allProcessWidth = (width - height).toFloat()

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 300

        roundRadius = normalRadius

        // Only the length along the current orientation shrinks; the thickness is left as it is.
        val finalWidth = width - (iconSize + paddingLittle * 2)
        val finalHeight = height - (iconSize + paddingLittle * 2)
        animator.addUpdateListener { value ->
            if (!inCircle) {
                return@addUpdateListener
            }
            val animatedValue = value.animatedValue as Float // animatedValue=[0～1]

            val layoutParams = layoutParams
            if (orientation == HORIZONTAL) {
                layoutParams.width = (startWidth - finalWidth * animatedValue).toInt()
                // 变大过程的时候penbox的坐标，逐步接近触点坐标
                x = startX + (currentX - startX - height / 2) * animatedValue
                this.setPadding(paddingDefault.toInt() * 4,this.paddingTop,paddingDefault.toInt() * 4,this.paddingBottom)
            } else {
                layoutParams.height = (startHeight - finalHeight * animatedValue).toInt()
                // 变大过程的时候penbox的坐标，逐步接近触点坐标
                y = startY + (currentY - startY - width / 2) * animatedValue
                this.setPadding(this.paddingTop,paddingDefault.toInt() * 4,
                        this.paddingBottom,paddingDefault.toInt() * 4)
            }
            setLayoutParams(layoutParams)

            // Radius goes linearly from normalRadius at the start to circleRadius at the end.
            roundRadius = normalRadius + (circleRadius - normalRadius) * animatedValue

            // 更新垂直方向和水平方向的偏移
            when(position) {
                // Only the offset along the docked edge is recorded; turnToSide subtracts it to
                // undo the slide.
                PenBoxData.Position.left, PenBoxData.Position.right -> startYOffset = (touchDownY - width / 2 - startY) * animatedValue
                PenBoxData.Position.top, PenBoxData.Position.bottom -> startXOffset = (touchDownX - height / 2 - startX) * animatedValue
                else -> {}
            }

            // A new rounded background is built each frame with the current radius.
            val color = ResourcesCompat.getColor(resources, R.color.base_background_color, null) // 背景颜色
            val gd = GradientDrawable()
            gd.setColor(color)
            gd.cornerRadius = roundRadius
            background = gd
        }
        animator.start()
    }

    // 缩放过程
    fun turnToSide(ev: MotionEvent) {
        // Snaps the box to the nearest edge over 300ms. Thickness moves to lessSide and length to
        // calCurrentWidth. Movement across the edge goes to the edge position, while movement
        // along it reverses the shrink slide. The fractional position is saved every frame.
        inCircle = false
        val va = ValueAnimator.ofFloat(0f, 1f)
        val parent = parent as ViewGroup

        val xVelocity = velocityTracker.xVelocity
        val yVelocity = velocityTracker.yVelocity

        // Penbox放开后最终停靠的位置，top、bottom、left、right
        val targetPosition = targetPosition

        val targetX: Float
        val targetY: Float
        val isVertical: Boolean
        val finalWidth: Float
        val finalHeight: Float

        val penboxLessSide = lessSide
        val penboxMoreSide = calCurrentWidth()

        when (targetPosition) {
            PenBoxData.Position.right -> {
                isVertical = true
                // finalWidth and finalHeight are deltas from the current size, not target sizes;
                // for example, a 48px circle with a 56px lessSide grows by 8.
                finalWidth = penboxLessSide - width
                finalHeight = penboxMoreSide - height

                targetX = (parent.width - width - edgeMargin.toInt()).toFloat()
                targetY = 0f
            }
            PenBoxData.Position.left -> {
                isVertical = true
                finalWidth = penboxLessSide - width
                finalHeight = penboxMoreSide - height

                targetX = (edgeMargin.toInt() + 0).toFloat()
                targetY = 0f
            }
            PenBoxData.Position.top -> {
                isVertical = false
                finalWidth = penboxMoreSide - width
                finalHeight = penboxLessSide - height

                targetY = 0F
                targetX = 0f
            }
            else -> {
                isVertical = false
                finalWidth = penboxMoreSide - width
                finalHeight = penboxLessSide - height

                targetY = (parent.height - height - edgeMargin.toInt()).toFloat()
                targetX = 0f
            }
        }

        // 目标-现在的x坐标，y坐标
        val fromX = x
        val fromY = y
        val moveX = targetX - fromX
        val moveY = targetY - fromY

        val fromWidth = width
        val fromHeight = height

        va.duration = 300

        // 更改方向
        val newOrientation = if (isVertical) VERTICAL else HORIZONTAL
        // Both list layout managers switch with the box, so the lists scroll along the new long
        // axis.
        if (newOrientation != orientation) {
            layoutManager.orientation = newOrientation
            toolsLayoutManager.orientation = newOrientation
            orientation = newOrientation
        }

        if (isVertical) {
            setPadding(paddingLittle.toInt(), paddingLarge.toInt(), paddingLittle.toInt(), paddingLarge.toInt())
        } else {
            setPadding(paddingLarge.toInt(), paddingLittle.toInt(), paddingLarge.toInt(), paddingLittle.toInt())
        }

        // Children are resized for the new orientation before the animation reads the layout
        // params.
        updateParams()

        // The slide offsets are captured now, so later writes by another animation do not affect
        // this snap.
        val xOffset = startXOffset
        val yOffset = startYOffset

        roundRadius = circleRadius

        va.addUpdateListener { animation ->
            if (inCircle) {
                return@addUpdateListener
            }

            val animatedValue = animation.animatedValue as Float
            val layoutParams = layoutParams
            // penbox的坐标逐步逼近目的地x坐标和y坐标
            val xPlace: Float
            val yPlace: Float
            when(targetPosition) {
                PenBoxData.Position.right, PenBoxData.Position.left -> {
                    xPlace = fromX + moveX * animatedValue
                    yPlace = fromY - yOffset * animatedValue
                }
                else -> {
                    yPlace = fromY + moveY * animatedValue
                    xPlace = fromX - xOffset * animatedValue
                }
            }
            setToX(xPlace)
            setToY(yPlace)

            layoutParams.height = (fromHeight + finalHeight * animatedValue).toInt()  //根据缩放因子来更新penbox的高度
            layoutParams.width = (fromWidth + finalWidth * animatedValue).toInt()  //根据缩放因子来更新penbox的宽度

            this@PenBoxLayout.layoutParams = layoutParams

            roundRadius = circleRadius - animatedValue * (circleRadius - normalRadius)

            val color = ResourcesCompat.getColor(resources, R.color.base_background_color, null) // 背景颜色
            val gd = GradientDrawable()
            gd.setColor(color)
            gd.cornerRadius = roundRadius
            background = gd

            // Stores the position along the edge as a fraction of the parent size. For example,
            // y=300 in a 1200px-high parent stores 0.25. updateXY reads it back.
            if (position == PenBoxData.Position.left || position == PenBoxData.Position.right) {
                penBoxData.xy = y / parent.height
            } else {
                penBoxData.xy = x / parent.width
            }

            saveNoteUserData()
        }

        va.start()
        // The edge ordinal is saved at once, from the edge found during the move.
        penBoxData.position = position.ordinal
    }

    // 切换方向更新params
    private fun updateParams() {
        val toolsLp = toolsListView.layoutParams as LayoutParams
        val penLp = penListView.layoutParams as LayoutParams
        val switchLp = switchView.layoutParams as LayoutParams

        val switchHeight = (4 * paddingDefault).toInt()

        val finalHeightMargin = splitLine.layoutParams as LayoutParams

        val w = lineWidth + 2 * paddingDefault
        finalHeightMargin.width = w.toInt()
        val h = lineWidth + 2 * paddingDefault
        finalHeightMargin.height = h.toInt()

        val finalWidthMargin = extend.layoutParams as LayoutParams

        val ww = lineWidth + 2 * paddingDefault
        finalWidthMargin.width = ww.toInt()
        val hh = lineWidth + 2 * paddingDefault
        finalWidthMargin.height = hh.toInt()

        splitLine.setPadding(paddingDefault.toInt(), paddingDefault.toInt(),paddingDefault.toInt(),paddingDefault.toInt())
        extend.setPadding(paddingDefault.toInt(), paddingDefault.toInt(),paddingDefault.toInt(),paddingDefault.toInt())

        switchLp.rightMargin = 0
        switchLp.bottomMargin = 0

        when (orientation) {
            HORIZONTAL -> {
                toolsLp.height = -2
                toolsLp.width = toolListWidth.toInt()

                penLp.height = -1
                penLp.width = penListWidth.toInt()

                switchLp.rightMargin = switchHeight

                finalHeightMargin.height = -1
                finalWidthMargin.height = -1
                finalWidthMargin.leftMargin = switchHeight
                finalWidthMargin.topMargin = 0

                // The handle drawables are swapped on the UI thread to a vertical bar for
                // horizontal boxes and a horizontal bar for vertical ones.
                Utils.runInUIThread {
                    splitLine.setVectorDrawable(R.drawable.ic_vertical_line)
                    extend.setVectorDrawable(R.drawable.ic_vertical_line)
                }

                gravity = Gravity.CENTER_VERTICAL
            }
            VERTICAL -> {
                toolsLp.height = toolListWidth.toInt()
                toolsLp.width = -2

                penLp.height = penListWidth.toInt()
                penLp.width = -1

                switchLp.bottomMargin = switchHeight

                finalHeightMargin.width = -1
                finalWidthMargin.width = -1
                finalWidthMargin.topMargin = switchHeight
                finalWidthMargin.leftMargin = 0

                Utils.runInUIThread {
                    splitLine.setVectorDrawable(R.drawable.ic_horizontal_line)
                    extend.setVectorDrawable(R.drawable.ic_horizontal_line)
                }

                gravity = Gravity.CENTER_HORIZONTAL
            }
            else -> {
            }
        }

        toolsListView.layoutParams = toolsLp
        penListView.layoutParams = penLp
        switchView.layoutParams = switchLp

        splitLine.layoutParams = finalHeightMargin
        // Tells the tool adapter which edge is in use, then redraws all tools on the UI thread.
        toolsAdapter.pos = position
        Utils.runInUIThread {
            toolsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds placement from the saved edge ordinal and the fraction along that edge, then sets
     * rotation, orientation and padding. It clamps the box inside the parent, using lessSide as
     * thickness and calCurrentWidth as length. Finally it decides visibility: hidden for a
     * read-only panel, otherwise resized and shown when enabled and not empty.
     */
    fun updateXY() {
        val lessSide = lessSide
        val moreSide = calCurrentWidth()

        val parent = parent as View

        var x = 0f
        var y = 0f

        var isVertical = true

        when(penBoxData.position) {
            PenBoxData.Position.right.ordinal -> {
                x = parent.width - lessSide - edgeMargin
                y = parent.height * penBoxData.xy
                penBoxAdapter.rotation = 270f
                position = PenBoxData.Position.right
            }
            PenBoxData.Position.left.ordinal -> {
                x = 0f + edgeMargin
                y = parent.height * penBoxData.xy
                penBoxAdapter.rotation = 90f
                position = PenBoxData.Position.left
            }
            PenBoxData.Position.top.ordinal -> {
                x = parent.width * penBoxData.xy
                y = 0f
                isVertical = false
                penBoxAdapter.rotation = 180f
                position = PenBoxData.Position.top
            }
            else -> {
                // For example, at the bottom of a 1000x800 parent with fraction 0.3, lessSide 56
                // and an edge margin of 18, this gives x=300 and y=726.
                x = parent.width * penBoxData.xy
                y = parent.height - lessSide - edgeMargin.toInt()
                isVertical = false
                penBoxAdapter.rotation = 0f
                position = PenBoxData.Position.bottom
            }
        }

        layoutManager.orientation = if (isVertical) VERTICAL else HORIZONTAL
        toolsLayoutManager.orientation = if (isVertical) VERTICAL else HORIZONTAL
        orientation = if (isVertical) VERTICAL else HORIZONTAL
        if (isVertical) {
            setPadding(paddingLittle.toInt(), paddingLarge.toInt(), paddingLittle.toInt(), paddingLarge.toInt())
        } else {
            setPadding(paddingLarge.toInt(), paddingLittle.toInt(), paddingLarge.toInt(), paddingLittle.toInt())
        }

        penBoxAdapter.notifyDataSetChanged()

        // A negative saved fraction is treated as 0.
        if (penBoxData.xy <= 0f) {
            penBoxData.xy = 0f
        }

        if (penBoxData.xy >= 0f) {
            if (x < 0) {
                x = 0f
            }
            if (y < 0) {
                y = 0f
            }

            if (penBoxData.position == PenBoxData.Position.right.ordinal || penBoxData.position == PenBoxData.Position.left.ordinal) {
                if (x + lessSide > parent.width) {
                    x = (parent.width - lessSide).toFloat()
                }

                if (y + moreSide > parent.height) {
                    y = (parent.height - moreSide).toFloat()
                }
            } else {
                if (x + moreSide > parent.width) {
                    x = (parent.width - moreSide).toFloat()
                }

                if (y + lessSide > parent.height) {
                    y = (parent.height - lessSide).toFloat()
                }
            }

            // The position is applied on the UI thread, and setToX and setToY clamp it again
            // against the current size.
            Utils.runInUIThread {
                setToX(x)
                setToY(y)
            }
        }

        val currPM = BaseActivity.getActivatedPanelManager()
        if (currPM == null || !currPM.isOnlyRead) {
            suitSize()
            // Requires userData to be non-null. restorePenSets reads the files only on its first
            // call.
            if (userData!!.isShowPenBox && !isEmpty) {
                restorePenSets(userData!!)
                show()
            } else {
                hidePenBox()
            }
        } else {
            hide()
        }
    }

    /**
     * Long-press drag for tools, along the box axis, with swiping off. The selected tool is
     * remembered before the drag, and its new index is restored after the drop.
     */
    inner class ToolItemTouchHelperCallback : ItemTouchHelper.Callback() {
        var currentInfo: ToolsInfo? = null

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Top and bottom boxes drag tools left and right; left and right boxes drag them up
            // and down.
            return makeMovementFlags(if (position != PenBoxData.Position.left && position != PenBoxData.Position.right) ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT else ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(recyclerView: RecyclerView, fromHolder: RecyclerView.ViewHolder, toHolder: RecyclerView.ViewHolder): Boolean {
            val fromPosition = fromHolder.adapterPosition // 得到拖动 ViewHolder 的 position
            val toPosition = toHolder.adapterPosition // 目标 ViewHolder 的 position

            // Each step moves the item in the backing list right away, so the list always matches
            // the screen.
            moveToolIndex(fromPosition, toPosition)
            return true // 返回 true 表示执行拖动
        }

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                currentInfo = currentToolInfo
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (currentInfo != null) {
                // The remembered tool's index in the new order becomes the selection; a tool that
                // is not found gives -1.
                val index = toolsAdapter.tools!!.indexOf(currentInfo!!)
                toolsAdapter.current = index
                currentInfo = null
            }

            // The tool sets are saved after every drag, whether or not the order changed.
            PenBoxToolsManager.saveToolSet(toolSets)
        }
    }

    /**
     * Puts one default padding before each tool, on the left when horizontal and on the top when
     * vertical.
     */
    inner class ToolItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            if (orientation == HORIZONTAL) {
                outRect.left = paddingDefault.toInt()
                outRect.top = 0
            } else {
                outRect.top = paddingDefault.toInt()
                outRect.left = 0
            }
        }
    }

    /**
     * Adds a tool to the current tool set. Each non-shape type may appear only once, while shape
     * tools may repeat. If there is no current set, nothing happens.
     */
    fun addTool(toolsInfo: ToolsInfo) {
        val currentIndex = toolSets.currentIndex
        val set = toolSets.sets.getOrNull(currentIndex)
        set ?: return

        var alreadyExists = false
        if (toolsInfo.type != ToolsType.TYPE_SHAPE) {
            set.tools?.forEach { toolsInfoAdded ->
                if (toolsInfoAdded.type == toolsInfo.type) {
                    alreadyExists = true
                }
            }
        }

        if (alreadyExists) {
            PopToast.showAuto(context, R.string.tool_already_exists)
            return
        }

        // The adapter is pointed at the set's own list, so later edits through the adapter change
        // the stored set.
        set.tools.add(toolsInfo)
        toolsAdapter.tools = set.tools
        Utils.runInUIThread {
            toolsListView.show()
            extend.show()
            if (toolsListView.visible()) {
                splitLine.show()
            }
            toolsAdapter.notifyItemInserted(set.tools.size - 1)
            toolsListView.smoothScrollToPosition(set.tools.size - 1)
            updatePenBoxTools()
            suitSize()
        }
        // Saves through saveNoteUserData, which also writes the tool sets when the current pen set
        // index is valid.
        saveNoteUserData()
    }

    /**
     * Removes the selected tool. Without a selection, such as -1, nothing happens.
     */
    fun removeTool() {
        val position = toolsAdapter.current
        val last = toolsAdapter.tools.size - 1
        if (position !in 0..last) {
            return
        }

        toolsAdapter.tools!!.removeAt(position)
        toolsAdapter.current = -1
        if (toolsAdapter.tools.isEmpty()) {
            extend.hide()
        }

        Utils.runInUIThread {
            toolsAdapter.notifyItemRemoved(position)
            suitSize()
        }
        PenBoxToolsManager.saveToolSet(toolSets)
    }

    /**
     * Removes and then inserts, so toPosition is an index in the final list; for example, [A, B,
     * C] moving 0 to 2 gives [B, C, A].
     */
    fun movePenIndex(fromPosition: Int, toPosition: Int) {
        val pen = penBoxData.pens.removeAt(fromPosition)
        penBoxData.pens.add(toPosition, pen)

        penBoxAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Same remove-then-insert move for the current tool list.
     */
    fun moveToolIndex(fromPosition: Int, toPosition: Int) {
        val tool = toolsAdapter.tools!!.removeAt(fromPosition)
        toolsAdapter.tools!!.add(toPosition, tool)
        toolsAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Full refresh. It hides when turned off or empty, and hides for a read-only panel. Otherwise
     * it reloads tools, places the box and redraws.
     */
    fun updatePenBox() {
        var showPenBox = userData == null || userData!!.isShowPenBox
        if (!showPenBox) {
            hidePenBox()
            return
        }

        val currPM = BaseActivity.getActivatedPanelManager()
        if (currPM == null || !currPM.isOnlyRead) {
            val showPenBox = userData!!.isShowPenBox
            if (showPenBox && !isEmpty) {
                updatePenBoxTools()
                updateXY()
                show()
                penBoxAdapter.notifyDataSetChanged()
                postInvalidate()
            } else {
                hidePenBox()
            }
        } else {
            hide()
        }
    }

    /**
     * Shows the pen list and split handle only when pens exist. It then makes the current tool
     * set's list the adapter's list and sizes the tool list along the box axis.
     */
    fun updatePenBoxTools() {
        if (penBoxData.pens.size <= 0) {
            splitLine.hide()
            penListView.hide()
        } else {
            splitLine.show()
            penListView.show()
        }
        val set = toolSets.sets.getOrNull(toolSets.currentIndex)
        set?.let {
            toolsAdapter.tools = set.tools
            if (set.tools.size == 0) {
                toolsListView.hide()
                extend.hide()
            } else {
                toolsListView.show()
                extend.show()
                if (penListView.visible()) {
                    splitLine.show()
                }

                val toolsLP = toolsListView.layoutParams as LayoutParams
                toolsLP.height = -2
                toolsLP.width = -2
                when (orientation) {
                    LinearLayout.HORIZONTAL -> toolsLP.width = toolListWidth.toInt()
                    LinearLayout.VERTICAL -> toolsLP.height = toolListWidth.toInt()
                }
                toolsListView.layoutParams = toolsLP
            }
            Utils.runInUIThread { toolsAdapter.notifyDataSetChanged() }
        }
    }

    /**
     * Called after a pen is appended to the end of the pens list. It shows the list and scrolls to
     * the new pen. The first pen triggers full placement; later pens only resize the box.
     */
    fun updatePenBoxAfterAdd() {
        if (!penListView.visible()) {
            penListView.show()
            if (toolsListView.visible()) {
                splitLine.show()
            }
        }

        val penSize = penBoxData.pens.size
        penBoxAdapter.notifyItemInserted(penSize - 1)
        penListView.smoothScrollToPosition(penSize - 1)
        show()

        if (penBoxData.pens.size == 1) {
            updateXY()
        } else {
            suitSize()
        }
        postInvalidate()

        saveNoteUserData()
    }

    /**
     * Appends a color to the user's custom colors and inserts it into the grid if a dialog has
     * created one.
     */
    fun addCustomColor(color:Int) {
        val currentData = userData
        currentData?.let {
            currentData.customColors.add(color)
            val item = ColorItem()
            item.setType(0)
            item.setColor(color)
            saveNoteUserData()
            colorPickerAdapter?.let {
                colorPickerAdapter!!.notifyItemInserted(currentData.customColors.size - 1)
            }
        }
    }

    /**
     * Leaves custom color edit mode. After an add, it drops the appended last color and restores
     * the earlier selection. After an edit, it puts back the color saved before editing.
     */
    private fun customPenColorBack() {
        customDefaultColorTools?.show()
        customColorEditView?.hide()
        colorPickerAdapter?.let {
            if (it.addAction) {
                val customLast = userData!!.customColors.size - 1
                userData!!.customColors.removeAt(customLast)
                it.notifyItemRemoved(it.itemCount)
                it.restorePosition()

                val position = it.activePosition
                if (it.itemCount > position && position >= 0) {
                    colorPicker!!.smoothScrollToPosition(position)
                    it.notifyItemChanged(position)
                }
            } else {
                // Restore save color
                val position = it.activePosition
                if (userData!!.customColors.size > position && position >= 0) {
                    userData!!.customColors[position] = it.saveColor
                    it.notifyItemChanged(position)
                }
            }
        }
        saveNoteUserData()
    }

    /**
     * Draws a small scroll indicator on the outer side of a list, only when it has more items than
     * visible slots. The indicator is skipped while the box is a circle. It draws a track and a
     * thumb positioned by scroll offset.
     */
    inner class PenBoxScrollBarDecoration(val layout: PenBoxLayout) : RecyclerView.ItemDecoration(), SkinCompatSupportable {

        var listView: RecyclerView? = null
        var alwaysShow = true
        var leftSide = true

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(c, parent, state)
            if (layout.inCircle)
                return
            listView = parent

            // No indicator when every item fits.
            if (parent == penListView && visiblePenCount >= parent.adapter?.itemCount ?: 0)
                return
            if (parent == toolsListView && visibleToolCount >= parent.adapter?.itemCount ?: 0)
                return

            when (layout.position) {
                PenBoxData.Position.top, PenBoxData.Position.bottom -> {
                    drawUpDown(c, parent, state)
                }
                else -> {
                    drawLeftRight(c, parent, state)
                }
            }
        }

        /**
         * Horizontal 20dp track centered on the list, at the top edge when docked top and at the
         * bottom otherwise. The 6dp thumb moves by (20-6)dp times offset/(range-extent); for
         * example, range 1000, extent 400 and offset 300 give 7dp.
         */
        private fun drawUpDown(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val scrollBarWidth = Utils.dpiTopixel(parent.context, 2f)
            val scrollBarHeight = Utils.dpiTopixel(parent.context, 20f)
            val scrollBubbleHeight = Utils.dpiTopixel(parent.context, 6f)

            val left = (parent.width / 2).toFloat() - scrollBarHeight / 2
            val right = left + scrollBarHeight
            val y = if (layout.position == PenBoxData.Position.top)
                scrollBarWidth / 2
            else
                parent.height + 0f - scrollBarWidth / 2

            val p = Paint()
            p.isAntiAlias = true
            p.color = Color.parseColor("#ffeaf1fe")
            p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = scrollBarWidth
            c.drawLine(left, y, right, y, p)

            val extent = parent.computeHorizontalScrollExtent()
            val range = parent.computeHorizontalScrollRange()
            val offset = parent.computeHorizontalScrollOffset()
            val scrollbarXOffset = (range - extent).toFloat()

            if (scrollbarXOffset > 0) {
                val xOffset = scrollBarHeight - scrollBubbleHeight
                val bubbleX = xOffset * (offset / scrollbarXOffset)
                p.color = context.getColor(R.color.app_color)
                c.drawLine(left + bubbleX, y, left + scrollBubbleHeight + bubbleX, y, p)
            } else {
                p.color = context.getColor(R.color.app_color)
                c.drawLine(left, y, right, y, p)
            }
        }

        /**
         * Vertical 30dp track centered on the list, on the left edge when docked left, otherwise
         * on the right edge inset by 1dp. The thumb math matches drawUpDown.
         */
        private fun drawLeftRight(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val scrollBarWidth = Utils.dpiTopixel(parent.context, 2f)
            val scrollBarHeight = Utils.dpiTopixel(parent.context, 30f)
            val scrollBubbleHeight = Utils.dpiTopixel(parent.context, 6f)
            val scrollBottomMargin = Utils.dpiTopixel(parent.context, 1f)

            var x = scrollBarWidth / 2

            leftSide = layout.position == PenBoxData.Position.left

            if (!leftSide) {
                x = parent.width - scrollBottomMargin - x
            }

            val top = (parent.height - scrollBarHeight) / 2f
            val bottom = top + scrollBarHeight

            val y1 = top

            val p = Paint()
            p.isAntiAlias = true
            p.color = Color.parseColor("#ffeaf1fe")
            p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = scrollBarWidth
            c.drawLine(x, y1, x, bottom, p)

            val extent = parent.computeVerticalScrollExtent()
            val range = parent.computeVerticalScrollRange()
            val offset = parent.computeVerticalScrollOffset()
            val scrollbarYOffset = (range - extent).toFloat()

            if (scrollbarYOffset > 0) {
                val yOffset = scrollBarHeight - scrollBubbleHeight
                val bubbleY = yOffset * (offset / scrollbarYOffset)
                p.color = context.getColor(R.color.app_color)
                c.drawLine(x, y1 + bubbleY, x, y1 + scrollBubbleHeight + bubbleY, p)
            } else {
                if (alwaysShow) {
                    p.color = context.getColor(R.color.app_color)
                    c.drawLine(x, y1, x, bottom, p)
                }
            }
        }

        /**
         * Redraws the last decorated list so it picks up the new skin colors.
         */
        override fun applySkin() {
            listView?.invalidate()
        }
    }

    /**
     * Views from the most recent pen settings dialog. They are null until one is shown and are
     * used by addCustomColor and customPenColorBack.
     */
    private var customDefaultColorTools: View? = null
    private var customColorEditView: View? = null
    private var customColorAddView: View? = null
    private var customColorBackView: View? = null
    private var customColorConfirmView: View? = null
    private var customColorText: EditText? = null
    private var colorPicker: RecyclerView? = null
    private var colorPickerView: ColorPanelView? = null
    private var colorPickerAdapter: SquareColorPickerAdapter? = null

    /**
     * Scale factor for pen widths, from the display density. It requires activity, because the !!
     * throws otherwise.
     */
    val density: Float
        get() {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            return (dm.density) / 1.7f
        }

    fun isPenInfoWindowShowing(): Boolean {
        return penInfoWindow != null && penInfoWindow!!.isShowing()
    }

    val onItemClickListener: OnItemClickListener?
        get() = _onItemClickListener

    /**
     * Stores the listener and hands it to the pen adapter, which receives pen taps.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        _onItemClickListener = listener
        penBoxAdapter.onItemClickListener = listener
    }

    /**
     * Only real transitions act: true remembers the active pen, and false restores its index.
     * While true, the touch handlers do not move the box.
     */
    var draggingItem: Boolean
        get() = _draggingItem
        set(dragging) {
            if (dragging == _draggingItem) {
                return
            }
            _draggingItem = dragging
            if (_draggingItem) {
                startDrag()
            } else {
                stopDrag()
            }
        }

    /**
     * The selected tool, or null when nothing is selected.
     */
    val currentToolInfo: ToolsInfo?
        get() {
            val position = toolsAdapter.current
            return toolsAdapter.tools!!.getOrNull(position)
        }

    interface OnItemClickListener {
        fun onItemClick(view: View, info: PenBoxPenInfo, position: Int)
    }

    /**
     * Pen sets, tool sets and visible limits are static, so all instances in the process share
     * them. The restored flag makes the files load only once.
     */
    companion object {
        private var restored = false

        // Pen count
        private var maxPenCount = 10
        private var maxToolCount = 10

        private var penSets: PenBoxSet = PenBoxSet()
        private var toolSets: ToolSet = ToolSet()

        /**
         * Pen sets are stored as JSON in the note directory.
         */
        private fun boxPath(): String = PanelManager.NOTE_DIR + "/penbox.json"

        /**
         * Loads pen sets from the file and ignores read or parse errors. If none exist, it creates
         * one set sharing the current pens list. It then loads tool sets; if there are none, it
         * creates one empty tool set per pen set and saves them.
         */
        private fun restorePenSets(userData: NoteUserData, first: Boolean = false) {
            if (first || !restored) {
                try {
                    val path = boxPath()
                    if (File(path).exists()) {
                        val content = Utils.readFromFile(path)
                        val set = Utils.stringToGson(content, PenBoxSet::class.java)
                        if (set != null && set is PenBoxSet) {
                            penSets = set
                        }
                    }
                } catch (ex: Exception) {
                }

                restored = true

                if (penSets.sets.isEmpty()) {
                    val set = PenBoxSet.Set()
                    set.pens = userData.penBoxData.pens
                    penSets.currentIndex = 0
                    penSets.sets.add(set)
                }

                val sets = PenBoxToolsManager.getToolsFromFile()
                if (sets != null) {
                    toolSets = sets
                }

                if (toolSets.sets.isEmpty()) {
                    // One tool set per pen set keeps the two lists index-aligned.
                    for (i in 1..penSets.sets.size) {
                        val set = ToolSet.Set()
                        toolSets.sets.add(set)
                        toolSets.currentIndex = penSets.currentIndex
                    }
                    PenBoxToolsManager.saveToolSet(toolSets)
                }
            }
        }

        /**
         * Creates the parent directory, then writes the pen sets, swallowing any errors. The tool
         * sets are written afterwards in every case.
         */
        private fun savePenSets() {
            try {
                val path = boxPath()
                val file = File(path)
                FileUtils.checkAndCreateParent(file)
                Utils.writeToFile(path, Utils.gsonToString(penSets))
            } catch (ex: Exception) {
            }
            PenBoxToolsManager.saveToolSet(toolSets)
        }
    }
}
