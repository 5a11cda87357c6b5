/*
 * Hosts a floating text editor over a drawing panel and keeps it usable: two drag handles resize
 * the editor and write the change back into the edited MultiText, a cancel button ends editing,
 * and a layout listener pans the panel so the cursor line stays above the soft keyboard. It also
 * adds a back/forward location-history toolbar and a slider whose touch, scroll and fade behaviour
 * is passed to initSliderTouch, initSliderScroll and initSliderAnimationUpdate. The drag handles
 * share state: ACTION_DOWN stores the start position and size, later events read it.
 * initInsertText needs mContext, panelManager and onNoteChangedListener set before it runs,
 * because it asserts them non-null. initSlider reads measuredHeight, so it gives a zero-height
 * track if it runs before this view is measured.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.utils.cursorLine
import com.obtenor.paint.utils.getLineBottom
import com.obtenor.paint.utils.getLineTop
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

class PadWhiteBoard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    var mContext: Context? = null
    private var mEditTextView: NoteEditText? = null

    /**
     * These three fields hold the last layout state the keyboard listener acted on, so it can skip
     * passes where nothing relevant changed.
     */
    private val lastRootVisibleFrame = Rect()
    private val lastTextVisibleFrame = Rect()
    private var lastCursorBottom = 0
    /**
     * These fields hold the raw X and the editor width recorded at ACTION_DOWN on the width
     * handle, and later events measure from them.
     */
    var scaleTextDownWidth = 0f
    var scaleWidthDownX = 0f
    /**
     * These fields hold the touch start point and editor size recorded at ACTION_DOWN on the
     * equal-scale handle.
     */
    private var scaleEqualX = 0f
    private var scaleEqualY = 0f
    private var scaleEqualWidth = 0f
    private var scaleEqualHeight = 0f
    private var scaleEqualView: SvgView? = null
    private var scaleWidthView: SvgView? = null
    private var onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener? = null


    private var panelManager: PanelManager? = null

    /**
     * Inflates the editor layout without a parent and wires its handles, cancel button, typeface
     * reset and keyboard listener. It then registers the mode, text and note listeners, so each
     * call adds another set of registrations.
     */
    private fun initInsertText() {
        val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val editTextView =
            inflater.inflate(R.layout.mobile_edittext_view, null) as ViewGroup
        mTextLayout = editTextView
        //获取输入框控件
        mEditTextView = editTextView.findViewById(R.id.edit_text)

        // Edit requests are ignored while the main panel manager is in link-zoom. Otherwise the
        // text is loaded and editor mode starts.
        panelManager!!.setOnEditTextListener { text, textType ->
            val mainPanelManager = getPanelManager()?.mainPanelManager
            if (mainPanelManager != null && mainPanelManager.isLinkZoom){
                return@setOnEditTextListener
            }
            setText(text)
            enterEditorMode()
        }
        //输入框的拉伸点
        val scaleWidth = editTextView.findViewById<SvgView>(R.id.scale_text_width)
        scaleWidth.setOnClickListener {
        }
        scaleWidthView = scaleWidth
        // Down records the start. Every other non-up action resizes the editor live. Up turns the
        // pixel change into image units with toImageWidth and divides by text.scale before adding
        // it to textWidth. Example: if toImageWidth gives 60 and the scale is 2, a textWidth of
        // 200 becomes 230.
        scaleWidth.setOnTouchListener { v, event ->
            if (event.isDown) {
                scaleWidthDownX = event.rawX
                scaleTextDownWidth = mEditTextView!!.width.toFloat()
            } else if (event.isUp) {
                val text = editorText
                if (text != null && text is MultiText) {
                    val scale = text.textWidth + getPanelManager()!!.toImageWidth(
                        (mEditTextView!!.width - scaleTextDownWidth).toFloat()
                    ) / text.scale
                    // The result is clamped so the text width never drops below 1 image unit, even
                    // after a large shrinking drag.
                    text.textWidth = if (scale >= 1) scale else 1f
                }
            } else {
                // The width is the down-time width plus the raw X travel. Example: down at rawX
                // 300 with width 400, then a move to 350, gives width 450.
                mEditTextView!!.width =
                    (scaleTextDownWidth + (event.rawX - scaleWidthDownX)).toInt()
            }
            // Returning true consumes the gesture, so the move and up events keep reaching this
            // listener.
            true
        }
        //取消按钮
        val editCancel = editTextView.findViewById<ImageView>(R.id.edit_text_cancel)
        // This ends the edit on the board of the currently activated panel manager, which need not
        // be this instance.
        editCancel.setOnClickListener {
            (BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?)?.finishEdit(true)
        }
        //拉伸点
        val scaleEqual = editTextView.findViewById<SvgView>(R.id.scale_equal)
        scaleEqual.setOnClickListener {
        }
        scaleEqualView = scaleEqual
        // Drags both dimensions. On up, the width change goes into textWidth as in the width
        // handle, and the height change goes through toImageWidth and text.scale into textSize.
        // Example: textSize 20, a mapped height change of 6 at scale 2 adds 3, giving 23. Both
        // values are clamped to at least 1.
        scaleEqual.setOnTouchListener { view, event ->
            if (event.isDown) {
                scaleEqualX = event.rawX
                scaleEqualY = event.rawY
                scaleEqualWidth = mEditTextView!!.width.toFloat()
                scaleEqualHeight = mEditTextView!!.height.toFloat()
            } else if (event.isUp) {
                val text = editorText
                if (text != null && text is MultiText) {
                    val scale = text.textWidth + getPanelManager()!!.toImageWidth(
                        (mEditTextView!!.width - scaleEqualWidth).toFloat()
                    ) / text.scale
                    text.textWidth = if (scale >= 1) scale else 1f
                    val fontHeight = text.textSize
                    val height = getPanelManager()!!.toImageWidth(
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
        // The serif typeface is set again on both attach and detach, so the editor goes back to
        // that default font each time it enters or leaves a window.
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

        panelManager!!.addOnModeChangedListener(onModeChangedListener)
        val rootView = this
        val rootHeight = rootView.width
        // screenHeight starts as this view's height and is replaced by the real display height,
        // including system bars, when a WindowManager is available.
        var screenHeight = rootView.height
        //获取真实尺寸
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (windowManager != null) {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(dm)
            screenHeight = dm.heightPixels
        }
        // The icon size is the unit for the margin kept above the keyboard.
        val iconSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
        //监听输入法变动，改变背景偏移量
        editTextView.viewTreeObserver.addOnGlobalLayoutListener {
            val panelManager = getPanelManager()
            // Panning is skipped while the panel itself is moving, so the two offsets do not
            // fight.
            if (panelManager != null && panelManager.isPanelMoveStatus) {
                return@addOnGlobalLayoutListener
            }
            // mode 6: text editing
            if (editTextView.isShown && getPanelManager()!!.mode == 6) {
                //计算rootView在窗口的可视区域
                val rootVisibleFrame = Rect()
                // The visible display frame leaves out the area covered by the soft keyboard, so
                // its bottom is the keyboard top.
                editTextView.getWindowVisibleDisplayFrame(rootVisibleFrame)

                val textView = mEditTextView ?: return@addOnGlobalLayoutListener
                if (getPanelManager()?.isPanelMoveStatus == true && !textView.isFocused()) return@addOnGlobalLayoutListener
                val line = textView.cursorLine
                // No adjustment is made when there is no cursor line or the editor lacks focus.
                if (line < 0 || !textView.isFocused()) return@addOnGlobalLayoutListener
                //计算当前光标位置在窗口中的位置
                val cursorBottom = textView.getLineBottom(line)
                val cursorTop = textView.getLineTop(line)
                val rootViewLocation = IntArray(2)
                editTextView.getLocationInWindow(rootViewLocation)
                // rootViewRect uses window coordinates from getLocationInWindow. textViewRect
                // reuses the array for the parent-relative getX/getY position.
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
                // When the keyboard frame, the editor's top and bottom and the cursor line bottom
                // all match the last handled pass, nothing is recomputed.
                if (lastRootVisibleFrame.top == rootVisibleFrame.top && lastRootVisibleFrame.bottom == rootVisibleFrame.bottom && lastTextVisibleFrame.top == textViewRect.top && lastTextVisibleFrame.bottom == textViewRect.bottom && lastCursorBottom == cursorBottom) return@addOnGlobalLayoutListener
                // The cursor bottom is converted to window coordinates. The cursor top stays
                // relative to the parent, so a negative value means the line is above the top
                // edge.
                val textViewBottom = rootViewRect.top + cursorBottom
                val textViewTop = textViewRect.top + cursorTop
                //输入法的顶部以上2个文字单元格不能被输入框覆盖
                val inputTop = rootVisibleFrame.bottom - 2.2f * iconSize
                // This test passes only when the visible frame ends above the screen bottom, which
                // rules out a frame that reaches the full screen height.
                if (inputTop < screenHeight) {
                    if (textViewBottom > inputTop) {
                        getPanelManager()?.let {
                            val offset = textViewBottom - inputTop
                            // The panel content and the editor move by the same offset, so the
                            // text stays on the same spot of the drawing.
                            it.offsetRelative(0f, offset)
                            it.reDrawBackground()
                            it.reDraw()
                            editTextView.setY(editTextView.getY() - offset)
                        }
                    } else if (textViewTop < 0) {
                        getPanelManager()?.let {
                            val offset = textViewTop.toFloat()
                            it.offsetRelative(0f, offset)
                            it.reDrawBackground()
                            it.reDraw()
                            editTextView.setY(editTextView.getY() - offset)
                        }
                    }
                }
                // The handled state is stored for the duplicate check on the next pass.
                lastRootVisibleFrame.set(rootVisibleFrame)
                lastTextVisibleFrame.set(textViewRect)
                lastCursorBottom = cursorBottom
            }
        }
        // The board is connected to the text watcher and the note-change listener, and it hands
        // itself to the editor.
        mEditTextView?.addTextChangedListener(textWatcher)
        PanelManager.addOnNoteChangedListener(onNoteChangedListener!!)
        mEditTextView?.setBoard(this)
    }

    private var locationTools: ViewGroup? = null
    private var locationForward: SvgView? = null
    private var locationBackward: SvgView? = null

    /**
     * Inflates the location toolbar, places it at the bottom left, and wires back/forward clicks
     * and long clicks to the panel manager's location history.
     */
    private fun initLocationTools() {
        val inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        locationTools = inflater.inflate(R.layout.location_tools, null) as ViewGroup
        // The location refresh runs only when the user data allows visited history. This reads
        // mUserData with a non-null assertion.
        if (!NoteBaseActivity.mUserData!!.isShowVisitedHistory) {
            locationTools?.hide()
        } else {
            panelManager?.updateNoteLocation()
        }
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(ALIGN_PARENT_LEFT)

        params.bottomMargin = resources.getDimensionPixelSize(R.dimen.default_padding_x6)
        // Example: with the dimension at 48, the left margin is 48 / 2 * 3 + 48 = 120. The
        // division is integer, so 49 gives 24 * 3 + 49 = 121.
        params.leftMargin = params.bottomMargin / 2 * 3 + resources.getDimensionPixelSize(
            R.dimen.default_padding_x6
        )
        locationTools?.hide()
        locationBackward = locationTools?.findViewById(R.id.backward)
        // A click steps back through the location history. Long click on either button shows the
        // location list anchored to that button. Each action also logs an analytics event.
        locationBackward?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807")
            getPanelManager()?.backwardLocation()
        }
        locationBackward?.setOnLongClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807(\u957f\u6309)")
            getPanelManager()?.let {
                showLocations(view, it)
            }
            true
        }
        locationForward = locationTools?.findViewById(R.id.forward)
        locationForward?.setOnLongClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807(\u957f\u6309)")
            getPanelManager()?.let {
                showLocations(view, it)
            }
            true
        }
        locationForward?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "\u8df3\u8f6c\u5386\u53f2\u6d6e\u6807")
            getPanelManager()?.forwardLocation()
        }
        addView(locationTools, params)
    }

    private var slider: SvgView? = null
    private var sliderHeight = 0f
    private var sliderStartY = 0f
    private var sliderEndY = 0f
    private var sliderHideAnimation: ValueAnimator? = null
    private var firstShowSliderTime: Long = 0
    /**
     * Builds the fade animator and the slider view, sets the track from the measured height, and
     * forwards touch and panel scroll events to the helper functions.
     */
    private fun initSlider() {
        //慢慢隐藏的动画
        sliderHideAnimation = ValueAnimator.ofFloat(1f, 0.9f, 0f)
        sliderHideAnimation!!.interpolator = AccelerateInterpolator()
        sliderHideAnimation!!.duration = 2200
        sliderHideAnimation!!.addUpdateListener { valueAnimator ->
            initSliderAnimationUpdate(
                this@PadWhiteBoard,
                valueAnimator)
        }
        slider = SvgView(context)

        val rootView = this
        // The track covers the middle 80% of the board. Example: a measured height of 1000 gives
        // start 100, end 900 and length 800.
        sliderHeight = rootView.measuredHeight * 0.8f
        sliderStartY = rootView.measuredHeight * 0.1f
        sliderEndY = rootView.measuredHeight * 0.9f
        // The app colour and the icon colour are passed to the touch handler as its two tint
        // colours.
        val mUpColor = context.resources.getColor(R.color.app_color, null)
        val mNormalColor = context.resources.getColor(R.color.icon_color, null)
        val slider = this.slider
        if (slider != null) {
            val toolsHeight = resources.getDimensionPixelOffset(R.dimen.tools_icon_size)
            slider.setVectorDrawable(R.drawable.ic_slider)
            slider.setOnTouchListener { view, event ->
                initSliderTouch(
                    this@PadWhiteBoard,
                    slider,
                    mUpColor,
                    mNormalColor,
                    view,
                    event
                )
            }
            // The slider is a square of tools_icon_size added to this layout.
            addView(slider, ViewGroup.LayoutParams(toolsHeight, toolsHeight))
        }
        // The slider starts hidden, and firstShowSliderTime is reset to 0.
        this.slider?.hide()
        firstShowSliderTime = 0

        val toolsHeight = resources.getDimensionPixelOffset(R.dimen.tools_icon_size)
        panelManager?.let {
            val rootView = this
            // Each panel pan or zoom passes its offsets, zoom ratios and size to initSliderScroll
            // together with this board and the icon size.
            it.setOnViewScrollListener { offsetX, offsetY, nowRatio, prevRatio, width, height ->
                initSliderScroll(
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
     * Holds the inflated editor root that initInsertText creates.
     */
    private var mTextLayout: View? = null
    /**
     * Registered with panelManager in initInsertText.
     */
    private val onModeChangedListener: PanelManager.OnModeChangedListener

    /**
     * Attached to the editor in initInsertText.
     */
    private val textWatcher: TextWatcher

}
