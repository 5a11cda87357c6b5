/*
 * Drives the whiteboard's side controls: the stroke/fill colour panel and its alpha slider, the
 * tool buttons, the dashed/solid and crop actions, and the context menus for content, selected
 * areas and recognized handwriting. Button handlers read the current selection from panelManager,
 * change materials or tool state, and update labels and swatch highlights. getMenuPositionX/Y and
 * getColorViewPosition map a selection rectangle from page to screen coordinates and place menus
 * beside it, clamped to the board. panelManager must be assigned and delayInit (which calls init
 * first) must run before any control is tapped, because handlers dereference the looked-up views
 * and panelManager with !!. selectMenuIsShow, mDrawType and handWrtingText are shared between
 * handlers and carry state from one tap to the next.
 */
package com.obtenor.draw

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.obtenor.draw.dialog.CropImageDialog
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.zhouyou.view.seekbar.SignSeekBar
import com.zhouyou.view.seekbar.SignSeekBar.OnProgressChangedListener

/**
 * 白板控制类
 */
class PadWhiteBoard : RelativeLayout {

    /**
     * Set by every constructor; it is used to inflate the vertical select menu and, when it is an
     * AppCompatActivity, to show the crop dialog through its fragment manager.
     */
    private var mContext: Context
    /**
     * 绘制组件管理者
     */
    var panelManager: PanelManager? = null

    // 颜色选善区域
    private var mColorPickerView: ColorPanelView? = null
    private var mColorPickerLayout: RelativeLayout? = null
    /**
     * Passed to setColorPickerSelect to clear every swatch highlight; it is compared against the
     * resource colours and Color.TRANSPARENT, so the highlight stays cleared as long as none of
     * them equals it.
     */
    private val UNVALID_COLOR = -10000023

//    用于展示文字输入框
    private var mTextLayout: View? = null

    //    view填充按钮
    private var mSelectedFillLayout: View? = null

    //   view边栏按钮
    private var mSelectedEdgeLayout: View? = null
    /**
     * A value in dp; textLayoutX and textLayoutY convert it to pixels before adding it to the text
     * input layout's position.
     */
    private val textLayoutMarging: Float = 10f

    private val moveTextView: SvgView by lazyFind(R.id.editorTextView)

    private val menuSelectAllView: View by lazyFind(R.id.menu_select_all)

    //页面粘贴图片
    private val menuPasteView: View by lazyFind(R.id.menu_paste)

    /**
     * The slider's progress is treated as a percentage from 0 to 100; the fill button and the
     * slider listener convert between it and an alpha from 0 to 255.
     */
    private var fillAlphaSeekBar: SignSeekBar? = null
    private var fillAlphaText: TextView? = null

    private val menuInsertImageView: View by lazyFind(R.id.menu_insert_image)

    val contentMenuView: ViewGroup by lazyFind(R.id.menu_contain)

    private val areaMenuShare: View by lazyFind(R.id.menu_share)

    private val areaMenuSave: View by lazyFind(R.id.menu_save)
    /**
     * The lookup is limited to the area menu's subtree rather than the whole board.
     */
    private val areaMenuCopy: View by lazy { areaMenuView.findViewById<View>(R.id.menu_copy) }
    val areaMenuView: ViewGroup by lazyFind(R.id.area_contain)

    val textSelectedMenu: ViewGroup by lazyFind(R.id.text_contain)
    private val areaMenuRecognize: View by lazyFind(R.id.menu_recognize)
    /**
     * The lookup is limited to the text menu's subtree rather than the whole board.
     */
    private val textCopyView: View by lazy { textSelectedMenu.findViewById<View>(R.id.text_copy) }
    private val textCloseView: View by lazyFind(R.id.menu_close)
    private val textSpeakView: View by lazyFind(R.id.menu_speak)
    /**
     * Passes straight through to _handWrtingText. initHandWrtingTextMenu sets it, and each button
     * of the text menu sets it back to null after acting, so a second tap does nothing until the
     * menu is set up again.
     */
    var handWrtingText: Text?
        get() = _handWrtingText
        set(value) {
            _handWrtingText = value
        }
    private var text: Text?
        get() = _text
        set(value) {
            _text = value
        }
    private var _handWrtingText: Text? = null
    private var _text: Text? = null

    /**
     * The constructors only record the context. Child views are looked up later, so the board's
     * children must already be inflated when init or delayInit runs.
     */
    constructor(context: Context) : super(context) {
        mContext=context
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContext=context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mContext=context
    }

    /**
     * Set by a long press on the minus button, so the click that arrives on release does not
     * shrink the stroke a second time. lastDecreaseTime spaces out the repeats while the press
     * lasts.
     */
    private var decreaseLong = false
    private var lastDecreaseTime: Long = 0
    private var increaseLong = false
    private var lastIncreaseTime: Long = 0
    /**
     * Which target the picker is editing: 1 after the stroke button is tapped, 0 after the fill
     * button. It starts at 1.
     */
    private var mDrawType = 1

    private var metric: DisplayMetrics? = null

    private var shapeToolLine: TextView? = null
    private var mEditTextView: NoteEditText? = null

    /**
     * Looks up the colour panel, the text layout and the alpha controls, inflates the vertical
     * select menu and wires the panel's buttons. Later handlers reach these fields through !!, so
     * it must run before any of them fires; delayInit calls it first.
     */
    fun init() {
        metric = this.resources.displayMetrics
        mColorPickerLayout = this.findViewById<RelativeLayout>(R.id.colorPickerLayout)
        mColorPickerView = mColorPickerLayout!!.findViewById<ColorPanelView>(R.id.colorPickerView)
        mTextLayout = this.findViewById(R.id.text_input_layout)
        // Inflated without a parent. Its measured width and height feed getMenuPositionX/Y and
        // getColorViewPosition, and they read 0 until the view has been measured.
        mSelectMenu = LayoutInflater.from(mContext).inflate(R.layout.note_select_menu_vertical, null) as ViewGroup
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
            mColorPickerLayout!!.findViewById<View>(R.id.stroke_layout)?.show()
            selectMenuIsShow = false
        }
        val clearBoard: View = this.findViewById(R.id.panel_clearboard)
        //清屏
        clearBoard.setOnClickListener {
        }
        val mStrokeLayout = mColorPickerLayout!!.findViewById<View>(R.id.stroke_layout)
        //边框
        mStrokeLayout.setOnClickListener {
            mSelectedFillLayout!!.isSelected = false
            mSelectedEdgeLayout!!.isSelected = true
            fillAlphaSeekBar?.show()
            fillAlphaText?.show()
            // When the picker is already open in stroke mode it stays open. Otherwise visibility
            // toggles: a closed picker opens, and a picker that is open in fill mode closes.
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
            // The stroke colour comes from the first selected material that reports isStrokeable;
            // when there is none, the highlight stays cleared by the call above.
            panelManager?.apply {
                val selects = getSelectedMaterials()
                val tmpMaterial = selects?.find { it.isStrokeable() }
                if (tmpMaterial != null) {
                    mColorPickerView!!.setCurrentColor(tmpMaterial!!.getStrokeColor())
                    setColorPickerSelect(tmpMaterial!!.getStrokeColor())
                }
            }
        }

        //填充
        val mFillLayout = mColorPickerLayout!!.findViewById<View>(R.id.fill_layout)
        mFillLayout.setOnClickListener {
            // Hides the stroke button while in fill mode; the background tap and
            // onMaterialSelected show it again.
            mColorPickerLayout!!.findViewById<TextView?>(R.id.stroke_layout).hide()
            mSelectedEdgeLayout!!.isSelected = false
            mSelectedFillLayout!!.isSelected = true
            // When the picker is open in stroke mode it stays open and switches to fill. Otherwise
            // visibility toggles, so a second tap on fill closes it.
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
                    // Example: alpha 128 gives the label 128*100/255 = 50% and slider progress 50.
                    // coerceAtMost keeps the progress at 100 or below.
                    val percent = (tmpMaterial.getAlpha() * 100 /255).coerceAtMost(100)
                    fillAlphaSeekBar?.setProgress(percent.toFloat())
                }
            }
        }

        //裁剪图片
        findViewById<View>(R.id.menu_crop)?.setOnClickListener {
            val dialog = CropImageDialog()
            dialog.setManager(panelManager)
            // The first selected material must be an Image or null, because the nullable cast
            // throws for any other type. An empty selection passes null.
            dialog.setImage(panelManager?.getSelectedMaterials()?.firstOrNull() as Image?)
            if (mContext is AppCompatActivity) {
                dialog.show((mContext as AppCompatActivity).supportFragmentManager, "crop")
            }
        }

        //虚线/实线切换
        shapeToolLine?.setOnClickListener {
            val lists = panelManager!!.getSelectedMaterials()
            // Acts only when exactly one material is selected, and only when it is a ShapeTool.
            if (lists.size != 1) {
                return@setOnClickListener
            }
            val material = lists.first()
            if (material is ShapeTool) {
                material.dotted = !material.dotted
                // Redraws the shape's rectangle with padding. The label then names the style a
                // further tap would switch to: solid after switching to dotted, dashed after
                // switching back.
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
        mToolsPenSizeMinusImageView.setOnClickListener {
            if (!decreaseLong) {
                decreaseStrokeWidth()
            }
            decreaseLong = false
        }
        // Returns false, so Android still delivers the click on release; decreaseLong makes that
        // click skip its own decrease and then clears the flag.
        mToolsPenSizeMinusImageView.setOnLongClickListener {
            decreaseLong = true
            lastDecreaseTime = Utils.currentTime()
            decreaseStrokeWidth()
            false
        }
        // ACTION_DOWN clears the long-press flag. While it is set, each ACTION_MOVE shrinks the
        // stroke at most once every 330 ms, so repeats are driven only by move events. Returning
        // false lets the click and long-click listeners still receive the event.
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
            PgyCrash.trace("mEditTextView焦点$hasFocus")
        }

        fillAlphaSeekBar?.setOnProgressChangedListener(object :
            OnProgressChangedListener {
            override fun onProgressChanged( seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Converts the percentage to an alpha for the label. Example: progress 50 gives
                // 50*255/100+1 = 128, shown as 50%. Progress 100 gives 256, capped to 255 and
                // shown as 100%.
                showFillAlphaText((progress * 255 / 100 + 1).coerceAtMost(255))
            }

            override fun getProgressOnActionUp( seekBar: SignSeekBar,  progress: Int,
                progressFloat: Float
            ) {
            }

            override fun getProgressOnFinally( seekBar: SignSeekBar,  progress: Int,
                progressFloat: Float, fromUser: Boolean
            ) {
                // onFillAlphaDown runs at once. The material update and onFillAlphaChanged are
                // posted to the seek bar's queue, so they run after this callback returns.
                panelManager?.apply {
                    seekBar.post {
                        val selects = getSelectedMaterials()
                        selects?.forEach {
                            if (it.isFillable()) {
                                // Scales each fillable material's fill-colour alpha by the
                                // percentage. Example: fill alpha 255 at progress 40 gives
                                // 255*40/100 = 102.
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
     * True while the picker is open as left by the last stroke or fill tap; the background tap and
     * onMaterialSelected reset it.
     */
    private var selectMenuIsShow = false

    /**
     * Resets the picker state for a new selection. A null or empty selection hides the alpha
     * controls; when every material is fillable, the label shows the first one's alpha.
     */
    fun onMaterialSelected(materials: MutableList<Material>?) {
        selectMenuIsShow = false
        mColorPickerLayout?.findViewById<View>(R.id.stroke_layout)?.show()
        if (materials.isNullOrEmpty()) {
            fillAlphaSeekBar?.hide()
            fillAlphaText?.hide()
        }
        // all returns true for an empty list, so an empty selection still sets the label, now
        // hidden, to 255, which reads 100%.
        if (materials?.all { it.isFillable() } == true) {
            showFillAlphaText(materials.firstOrNull()?.getAlpha()?:255)
        }
    }

    private fun showFillAlphaText(alpha:Int) {
        // Converts a 0 to 255 alpha to a whole percentage by integer division: 255 gives 100, 128
        // gives 50 and 2 gives 0.
        fillAlphaText?.text = "填充透明度：${alpha * 100 / 255}%"
    }

    /**
     * 初始化页面操作区域，例如选中，粘贴入口
     */
    fun initContentMenu(callback: (View, CollectionInfo) -> Unit) {

        // Plays a 100 ms shrink to 0.8 around the button's centre, then pastes through the
        // callback once the animation ends.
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
                        // The callback receives the menu's own translation, not the tap point, so
                        // the paste lands where the content menu was shown.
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
        // Selects every object in the content area of the current page, if there is one.
        menuSelectAllView.setOnClickListener {
            hide()
            panelManager!!.getCurrentPage()?.also {
                it.selectAllObjectsInContentArea()
            }
        }
        // In continuous fixed-page mode it returns false, leaving the long press unconsumed;
        // otherwise it returns true and consumes it.
        menuSelectAllView.setOnLongClickListener {
            if (panelManager!!.isContinuousFixedPages()) {
                return@setOnLongClickListener false
            }

            true
        }
    }

    /**
     * Reused on every paste to hold the content menu's translation before it is copied into
     * CollectionInfo.
     */
    private var position:PointF=PointF()


    /**
     * 初始化区域操作 分享 翻译 保存 粘贴
     */
    fun initAreaMenu() {
        areaMenuShare.setOnClickListener {
            hide()
            UmengUtils.event(context, UmengUtils.Event.WB_AREA_SHARE)

            // Shares only the image content inside the selected material's rectangle, and nothing
            // when no material is selected.
            val m = panelManager!!.getSelectedMaterial()
            if (m != null) {
                panelManager!!.getCurrentPageView()?.shareImageContent(m.rect())
            }
        }

        areaMenuCopy.setOnClickListener { it ->

            it.tag=1
            hide()
            UmengUtils.event(context, UmengUtils.Event.WB_AREA_COPY)
            panelManager!!.getCurrentPage()?.getPageModel()?.apply {
                buildContentClipBoard(panelManager!!)
            }
        }

        areaMenuSave.setOnClickListener {
            hide()
            UmengUtils.event(context, UmengUtils.Event.WrtingBoard_saveAarea)
            // Saves the selected material's rectangle, passed as left, top, right and bottom, as a
            // local image; without a selection nothing is saved.
            panelManager!!.getSelectedMaterial()?.also {
                WritingBoard.get(panelManager!!)?.apply {
                    val rect = it.rect()
                    saveAreaToLocalImage(rect.left, rect.top, rect.right, rect.bottom)
                }
            }
        }
    }

    /**
     * Shows the text menu, puts the recognized key into handWrtingText and places the menu beside
     * the text's rounded bounds. The stored edges start at 0, so a text whose bounds are all zero
     * also returns early on the first call.
     */
    public fun showTextParsoMenu(key: String) {
        textSelectedMenu.show()
        handWrtingText?.setText(key)
        handWrtingText?.apply {
            var tempRect: RectF? = this.rect()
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

            // Without bounds the menu is shown at its previous position.
            tempRect = tempRect ?: return
            tempRect?.also {
                val menuRect = Rect()
                // Rounds the float bounds to an integer Rect, because the positioning helpers work
                // on Rect.
                it.round(menuRect)
                textSelectedMenu.translationX = getMenuPositionX(menuRect).toFloat()
                textSelectedMenu.translationY = getMenuPositionY(menuRect, false).toFloat()
            }

        }
    }

    public fun onTextParsoFinished(config: PageComponentTextConfig?) {
    }

    /**
     * Stores the given text and wires the copy, delete and speak buttons; each one acts on the
     * stored text and then clears it.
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
                // The tapped view is passed to speak together with the text.
                it.let {
                    baiduTtsPlayer.speak(getText(), it) {
                    }
                }
            }
            handWrtingText = null
        }
    }




    /**
     * These four fields hold the left, top, right and bottom edges seen by the last
     * showTextParsoMenu call.
     */
    private var recognizeTextX: Float = 0f
    private var recognizeTextY: Float = 0f
    private var recognizeTextWidth: Float = 0f
    private var recognizeTextHeight: Float = 0f


    /**
     * Called with the new percentage after the posted alpha update has run.
     */
    var onFillAlphaChanged:((Int)->Unit)?=null

    /**
     * Called with the new percentage as soon as the slider's final value is reported, before the
     * material update.
     */
    var onFillAlphaDown:((Int)->Unit)?=null

    /**
     * On ACTION_UP while the text input layout is visible, it queues a chain that focuses the
     * panel, the layout and then the edit text, and shows the keyboard. The edit text asks for
     * focus again 150 ms later.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val manager = panelManager
        val textLayout = mTextLayout
        val editText = mEditTextView
        // 文字输入框显示时，抬起后让输入框重新获取焦点并唤出键盘
        if (manager != null && textLayout != null && editText != null
            && textLayout.visibility == View.VISIBLE && ev.actionMasked == MotionEvent.ACTION_UP
        ) {
            Utils.runInUIThread(0) {
                manager.getView().requestFocus()
                textLayout.requestFocus()
                editText.requestFocus()
                showIMM(mEditTextView!!)
                Utils.runInUIThread(150) {
                    editText.requestFocus()
                }
            }
        }
        // The event is always passed on to the children, whether or not refocusing was queued.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 颜色选择框的显示位置
     */
    private fun getColorViewPosition(cmr: Rect, isText: Boolean): Point {
        // Places the colour panel beside the selection. Vertically it starts near the select
        // menu's top; horizontally it sits left of the menu, pulled inside the board's right edge,
        // and both coordinates are clamped to 0 or more.
        val menuY = getMenuPositionY(cmr, isText)
        val screenArea = panelManager
        var x: Int
        var y: Int
        val pw = getResources().getDimension(R.dimen.right_menu_icon_size)
        var mw = mColorPickerLayout!!.measuredWidth
        // An unmeasured panel is measured with no constraints, so its measured width and height
        // below are not 0.
        if (mw <= 0) {
            mColorPickerLayout!!.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }
        // h is the selection's bottom on screen plus 10 dp. When it would leave too little room
        // for the panel, it moves above the selection's top.
        var h = (screenArea!!.toScreenPosY(cmr.bottom.toFloat()) + 10 * metric!!.density).toInt()
        var mh = getResources().getDimension(R.dimen.penSettingsLayout_height)
        var offset = mh + pw + getResources().getDimension(R.dimen.pen_icon_size)
        mh = offset + 10 * metric!!.density
        if (h > height - mh.toInt()) {
            h =
                    (screenArea.toScreenPosY(cmr.top.toFloat()) - getResources().getDimension(R.dimen.right_menu_icon_size) - 10 * metric!!.density).toInt()
        }
        // When h has gone to 0 or above the board and the selection is at least as wide as the
        // board, x is simply half the board width.
        if (h <= 0 && cmr.width() >= width) {
            h = height
            x = (width / 2.toFloat()).toInt()
        } else {
            x = getMenuPositionX(cmr)
            offset = mColorPickerLayout!!.measuredWidth.toFloat()
            x -= offset.toInt()
            var spaceWidth = (pw / 2).toInt()
            // Example: a board 1000 wide, a panel 300 wide and a spacing of 20 overflow from x
            // 800, so x becomes 1000-20-300 = 680, or 1000-300 if that came out negative.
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

        // y sits four icon sizes plus 7 dp below the select menu's top. If the panel would run
        // past the panel manager's height, it is lifted by its own height plus the select menu's
        // height.
        y = menuY + 4 * pw.toInt() + Utils.dpiTopixel(screenArea.getContext(), 7)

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
        // Returns the select menu's top in screen pixels, or the rectangle's own top when there is
        // no panel manager.
        val panelManager = this.panelManager ?: return cmr.top
        val h = panelManager.getHeight()
        val dupCmr = Rect(cmr)
        val selector = panelManager.selector
        // In continuous fixed-page mode, a selection on a page other than the current one is
        // converted with that page's offset.
        if (panelManager.isContinuousFixedPages() && selector.currentPage != null && selector.currentPage != panelManager.getCurrentPage()) {
            panelManager.rectToScreenPos(dupCmr, selector.currentPage!!.getOffsetIn(panelManager))
        } else {
            panelManager.rectToScreenPos(dupCmr)
        }
        val cmrTop = dupCmr.top
        val horiginalMargin = getResources().getDimensionPixelOffset(R.dimen.default_padding_x4)
        var margin: Int
        margin = horiginalMargin
        // A selection at least as tall as the panel gets the menu at twice the default margin from
        // the top.
        if (dupCmr.height() >= h) {
            return 2 * margin
        }
        if (cmrTop < 0) {
            margin = 0
        } else margin = cmrTop
        // Example: panel height 1000, menu height 300 and a selection top of 800 overflow, so the
        // menu sits at 1000-300-margin. A negative top is first clamped to 0.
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
        // Tries to put the select menu left of the selection. Example: icon size 48, spacing 32,
        // menu width 60 and a screen left of 100 give 100-92 = 8, which is less than 48, so the
        // menu moves right of the selection.
        if (cmr == null) {
            return 0
        }
        var left = cmr.left;
        val panelManager = this.panelManager ?: return left
        val selector = panelManager.selector
        var cmrLeft = (panelManager.toScreenPosX(cmr.left.toFloat())).toInt()

        if (panelManager.isContinuousFixedPages() && selector.currentPage != null && panelManager.getCurrentPage() != selector.currentPage) {
            cmrLeft = panelManager.toScreenPosX(cmr.left.toFloat(), selector.currentPage!!.getOffsetIn(panelManager))
                    .toInt()
        }
        val sw = getResources().getDimensionPixelSize(R.dimen.tools_icon_size)
        // A selection left of the tool bar is treated as starting at the tool bar's edge.
        if (cmrLeft < sw) {
            cmrLeft = sw
        }
        val space = getResources().getDimensionPixelOffset(R.dimen.default_padding_x4)
        val menuWidth = mSelectMenu!!.measuredWidth
        left = cmrLeft - (space + menuWidth)
        if (left < sw) { // right
            var cmrRight = panelManager.toScreenPosX(cmr.right.toFloat()).toInt()
            if (panelManager.isContinuousFixedPages() && selector.currentPage != null && panelManager.getCurrentPage() != selector.currentPage) {
                cmrRight = panelManager.toScreenPosX(cmr.right.toFloat(), selector.currentPage!!.getOffsetIn(panelManager))
                        .toInt()
            }
            left = cmrRight + space
            // For text, the menu is pushed one more icon width to the right.
            if (isText) {
                left += 1 * sw
            }
            // When even the right side lacks room for the menu plus one icon width, the menu falls
            // back to the spacing value from the left edge.
            if (getWidth() - left < menuWidth + sw) {
                left = space
            }
        }
        return left
    }


    /**
     * The text layout's x plus the margin in pixels, or 0 before the layout is looked up.
     */
    private val textLayoutX: Float
        private get() {
            val margin = Utils.dpiTopixel(getContext(), textLayoutMarging)
            val layout = mTextLayout
            return if (layout == null) {
                0f
            } else layout.x + margin
        }
    /**
     * The text layout's y plus the margin in pixels, or 0 before the layout is looked up.
     */
    private val textLayoutY: Float
        private get() {
            val margin = Utils.dpiTopixel(getContext(), textLayoutMarging)
            val layout = mTextLayout
            return if (layout == null) {
                0f
            } else layout.y + margin
        }


    /**
     * 设置选择区域颜色
     *
     * @param color
     */
    private fun setColorPickerSelect(color: Int) {
        // Highlights the swatch whose resource colour equals the given colour.
        val mColorYellow = mColorPickerLayout!!.findViewById<View>(R.id.yellow)
        val mColorOrange = mColorPickerLayout!!.findViewById<View>(R.id.orange)
        val mColorRed = mColorPickerLayout!!.findViewById<View>(R.id.red)
        val mColorPurple = mColorPickerLayout!!.findViewById<View>(R.id.purple)
        val mColorBlue = mColorPickerLayout!!.findViewById<View>(R.id.blue)
        val mColorGray = mColorPickerLayout!!.findViewById<View>(R.id.gray)
        val mColorBlack = mColorPickerLayout!!.findViewById<View>(R.id.black)
        val mColorGreen = mColorPickerLayout!!.findViewById<View>(R.id.green)
        val mColorTransparent = mColorPickerLayout!!.findViewById<View>(R.id.transparent)
        // All nine swatches are cleared first, so at most one of them is highlighted after the
        // call.
        mColorYellow.setBackgroundResource(R.drawable.shape_transparent)
        mColorOrange.setBackgroundResource(R.drawable.shape_transparent)
        mColorRed.setBackgroundResource(R.drawable.shape_transparent)
        mColorPurple.setBackgroundResource(R.drawable.shape_transparent)
        mColorBlue.setBackgroundResource(R.drawable.shape_transparent)
        mColorGray.setBackgroundResource(R.drawable.shape_transparent)
        mColorBlack.setBackgroundResource(R.drawable.shape_transparent)
        mColorGreen.setBackgroundResource(R.drawable.shape_transparent)
        mColorTransparent.setBackgroundResource(R.drawable.shape_transparent)
        // Only the first matching branch is highlighted; Color.TRANSPARENT selects the transparent
        // swatch.
        if (color == getResources().getColor(R.color.yellow)) {
            mColorYellow.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.orange)) {
            mColorOrange.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.red)) {
            mColorRed.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.purple)) {
            mColorPurple.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.blue)) {
            mColorBlue.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.gray)) {
            mColorGray.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.black)) {
            mColorBlack.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == getResources().getColor(R.color.green)) {
            mColorGreen.setBackgroundResource(R.drawable.shape_point_selector)
        } else if (color == Color.TRANSPARENT) {
            mColorTransparent.setBackgroundResource(R.drawable.shape_point_selector)
        }
    }

    /**
     * Runs init, wires the tool buttons and the text input, then hands the remaining layouts to
     * PadWhiteBoardDelegate. Pen settings and the eraser record are set up only when panelManager
     * is already set.
     */
    fun delayInit() {
        init()
        (this.findViewById<View>(R.id.panel_pen) as ImageButton).setOnClickListener {
            // Each tool button saves its type to preferences and clears the root view's events
            // interceptor. It casts the context to Activity, which throws when the board sits in a
            // non-Activity context.
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_PEN)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
        }
        (this.findViewById<View>(R.id.ink_pen) as ImageButton).setOnClickListener {
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_LEARNING_PEN)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
        }

        (this.findViewById<View>(R.id.marker_pen) as ImageButton).setOnClickListener {
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_MARKER)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
        }

        (this.findViewById<View>(R.id.erase_rect) as ImageButton).setOnClickListener {
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_ERASER_REGION)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
            // The region eraser and the plain eraser also set the current page's selected tool
            // directly.
            panelManager?.also {
                it.getCurrentPage()?.apply {
                    this.selectedToolId = ToolSelector.TYPE_ERASER_REGION
                }
            }
        }
        (this.findViewById<View>(R.id.erase) as ImageButton).setOnClickListener {
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_ERASER)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
            panelManager?.also {
                it.getCurrentPage()?.apply {
                    this.selectedToolId = ToolSelector.TYPE_ERASER
                }
            }
        }
        (this.findViewById<View>(R.id.panel_pointer) as ImageButton).setOnClickListener {
            // The pointer runs changeTool before saving its type; the group gesture button runs
            // only changeTool and saves nothing.
            changeTool(ToolSelector.TYPE_POINTER)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
            //开启laser
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_POINTER)
        }
        (this.findViewById<View>(R.id.ink_pencil) as ImageButton).setOnClickListener {
            ToolsSharedPreferencesUtils.updateToolsType(
                    context,
                    ToolSelector.TYPE_LEARNING_PENCIL
            )
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
        }
        (this.findViewById<View>(R.id.panel_pencil) as ImageButton).setOnClickListener {
            changeTool(ToolSelector.TYPE_PENCIL)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
            ToolsSharedPreferencesUtils.updateToolsType(context, ToolSelector.TYPE_PENCIL)
        }

        (this.findViewById<View>(R.id.group_gesture) as ImageButton).setOnClickListener {
            changeTool(ToolSelector.TYPE_OBJ_SELECTOR_NOT_LOCK)
            val activity = context as Activity
            val rootView = activity.findViewById<DrawContainerView>(R.id.rootView)
            rootView?.setEventsInterceptor(null)
        }

        // dispatchTouchEvent and getEditTextView depend on this assignment.
        mEditTextView = findViewById<View>(R.id.editTextView) as NoteEditText
        mTextLayout!!.setOnClickListener {
            mEditTextView!!.setFocusable(true)
            mEditTextView!!.requestFocus()
        }

        // Back clears the text; returning false leaves the key to normal handling.
        mEditTextView!!.setOnKeyListener(OnKeyListener { view, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mEditTextView!!.setText("")

            }
            return@OnKeyListener false
        })

        // Kept INVISIBLE, not GONE, so the layout still takes up space; dispatchTouchEvent
        // refocuses only while it is VISIBLE.
        mTextLayout!!.visibility = View.INVISIBLE

        //新版左侧栏
        PadWhiteBoardDelegate.initToolsLayout(
                this,
                ToolSelector.TYPE_OBJ_SELECTOR_NOT_LOCK
        )
        // When the current page's tool is one of the two erasers, it is recorded in
        // Settings.lastSavedMoveEraserId.
        panelManager?.also {
            PadWhiteBoardDelegate.initPenSettingsLayout(this, it)
            it.getCurrentPage()?.apply {
                if (this.selectedToolId == ToolSelector.TYPE_ERASER_REGION || this.selectedToolId == ToolSelector.TYPE_ERASER) {
                    //拖动时笔刺显示
                    com.obtenor.paint.utils.Settings.lastSavedMoveEraserId = this.selectedToolId
                }
            }
        }
        // Pastes at the position the content menu passes back, converted from screen to page
        // coordinates.
        PadWhiteBoardDelegate.initContentContextMenu(this) { position, info ->
            panelManager?.also {
                it.getContext().apply {
                    UmengUtils.event(
                            this,
                            UmengUtils.Event.WhiteBoardMenu_itemCopy
                    )
                }
                it.getCurrentPage()?.doPasteFromClipboard(
                        panelManager!!.toPagePosX(info.x.toFloat()),
                        panelManager!!.toPagePosY(info.y.toFloat()), Runnable { })
            }
        }
        PadWhiteBoardDelegate.initTextContextMenu(this)
        PadWhiteBoardDelegate.initAreaContextMenu(this)
        PadWhiteBoardDelegate.initColorPickerLayout(this)
        PadWhiteBoardDelegate.initContentTextSelectedMenu(this)
        PadWhiteBoardDelegate.initTextLayoutMenu(this)

    }


    /**
     * 唤出键盘
     */
    private fun showIMM(view: View) {
        // Waits 130 ms, then shows the soft keyboard for the view through InputMethodManagerImpl.
        view.postDelayed(Runnable {
            val inputMethodManagerImpl = InputMethodManagerImpl(getContext(), 0)
            inputMethodManagerImpl.showSoftKeyboard(view)
        }, 130)
    }

    /**
     * 切换工具
     */
    fun changeTool(id: Int) {
        // Sets the current page's tool and updates tool state around it: the auxiliary translate
        // tool, bringing the selection into view, alpha mode and the spectrum panel. Nothing
        // happens without a panel manager.
        panelManager?.also {
            var page: Page? = it.getCurrentPage()
            if (id == ToolSelector.TYPE_SELECTOR_VIEW) {
                // Choosing the view selector while a selection tool is already active changes
                // nothing.
                if (ToolSelector.isSelect(page?.selectedToolId)) {
                    return
                }
                page?.translate?.apply {
                    setAusiliaryTool(false)
                }
            } else {
                page?.translate?.apply {

                    setAusiliaryTool(false)
                }
            }
            page?.selectedToolId = id
            // Notifies the last selected material and scrolls the page model to its picture id.
            if (id == ToolSelector.TYPE_OBJ_SELECTOR) {
                page?.getPageModel()?.let { pageModel ->
                    pageModel.selector.getSelectedMaterials()?.lastOrNull()?.also {
                        it.onSelected()
                        val i = it.getPictureID()
                        pageModel.bringToView(i)
                    }
                }
            } else if (id == ToolSelector.TYPE_SELECTOR_VIEW) {
                page?.translate?.apply {
                    setAusiliaryTool(true)
                }
            }

            // Alpha mode stays on only for the highlight-box tool.
            if (id != ToolSelector.TYPE_HIGHLIGHTBOX) {
                panelManager!!.setAlphaEnabled(false)
            }
            if (id == ToolSelector.TYPE_SPOT) {
                // The spectrum panel is shown for the spot tool only when the page's default
                // subject matches one of three subject strings; any other tool or subject hides
                // it.
                page?.also { page ->
                    if (!arrayListOf(
                                    context.getString(R.string.page_chemistry),
                                    context.getString(R.string.page_geograph),
                                    context.getString(R.string.page_english)
                            ).contains(page.getDefaultSubject())
                    ) { //化学、地理、英语时显示光谱控制面板
                        WritingBoard.get(panelManager!!)?.spectrumPanel?.hidePanel()
                    } else {
                        WritingBoard.get(panelManager!!)?.spectrumPanel?.showPanel(page.getDefaultSubject())
                    }
                }
            } else {
                WritingBoard.get(panelManager!!)?.spectrumPanel?.hidePanel()
            }

            if (id == ToolSelector.TYPE_ERASER_REGION) {
                page?.selectedToolId = ToolSelector.TYPE_ERASER_REGION
            } else if (id == ToolSelector.TYPE_ERASER) {
                page?.selectedToolId = ToolSelector.TYPE_ERASER
            }
        }
    }


    fun getSelectMenu(): ViewGroup?{return mSelectMenu}

    /**
     * Throws before delayInit has assigned the edit text.
     */
    fun getEditTextView(): NoteEditText{return mEditTextView!!}
}
