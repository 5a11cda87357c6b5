/*
 * Overlays pop-up controls on a drawing canvas: a menu above a selected area, a text-selection
 * menu, a content menu that can show a progress percentage, a rotation icon, back/forward location
 * tools and a bubble listing saved locations. Menus are inflated lazily on first use and measured
 * with unspecified specs. Each is positioned by margins computed from a selection rectangle that
 * PanelManager converts to screen coordinates, and each is added as a child of this RelativeLayout
 * only once. handleShapeMatrixMoving is the central path: it reads the selector's state, updates
 * the zoom frame, then places or hides the area menu and rotation icon. The area, text and content
 * menu methods do nothing beyond recording coordinates while panelManager is null.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.LocationDisplayAdapter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ZoomState
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.richpath.RichPathView
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout

class PadWhiteBoard : RelativeLayout {
    /**
     * Only the attribute-set constructor exists, so the board is created by layout inflation.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    /**
     * speakText silently does nothing while this is null.
     */
    private var tts: TextToSpeech? = null
    /**
     * Must be non-null before updateTextMenuPosition runs with onlySpeak set, because that branch
     * dereferences it with !! to get an inflater.
     */
    var mContext: Context? = null
    /**
     * The area, text and content menu positioning methods return early while this is null, since
     * they need it to convert canvas rectangles to screen positions.
     */
    private var panelManager: PanelManager? = null

    private fun onLocationsDismissed(di: DialogInterface) {
    }

    private fun showLocations(
        view: View, panelManager: PanelManager
    ) {
        // Builds a bubble dialog anchored above the clicked view, holding a vertical RecyclerView
        // of the panel's saved note locations.
        val layoutInflater = LayoutInflater.from(this.context)
        val bubbleLayout = BubbleLayout(this.context)
        bubbleLayout.setBubbleColor(resources.getColor(R.color.dialog_background_color))
        val vg = layoutInflater.inflate(
            R.layout.location_list_layout, null
        ) as ViewGroup
        val rcListView = vg.findViewById<RecyclerView>(R.id.list)
        val noteLocationStack = panelManager.noteLocations
        // ArrayList(collection) copies the stack, so the adapter works on a snapshot and later
        // pushes or pops do not change the displayed rows.
        val locations = ArrayList(noteLocationStack)
        val adapter = LocationDisplayAdapter(context, locations)
        val layoutManager = LinearLayoutManager(this.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rcListView.layoutManager = layoutManager
        rcListView.adapter = adapter

        adapter.setOnItemClickListener(LocationItemClickListener())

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
        // Progress is shown only while the content menu exists, is visible and the value is below
        // 100; e.g. 42 hides the answer icon and shows "42%", while 100 leaves the view as it was.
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

    private fun speakText(text: String) {
        // QUEUE_FLUSH drops any utterance still queued, and the text itself doubles as the
        // utterance id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    private var areaMenuView: ViewGroup? = null
    private var textSelectedMenu: ViewGroup? = null
    private var contentMenuView: ViewGroup? = null
    private var locationTools: ViewGroup? = null
    private var locationBackward: SvgView? = null
    private var locationForward: SvgView? = null
    private var rotationView: SvgView? = null
    /**
     * Written by updateRotationPosition: X becomes 6 and Y becomes minus half the icon's height.
     */
    private var rotationViewOffsetX: Float = 0.0f
    private var rotationViewOffsetY: Float = 0.0f

    /**
     * Inflates the text menu first if needed, so this works even when only the area menu has been
     * shown.
     */
    private fun getTextTranslateAutoView(): SvgView {
        initTextMenu()
        return textSelectedMenu!!.findViewById<SvgView>(R.id.text_panel_translate_auto)
    }

    private fun updateAutoTranslateView() {

        val unSelectColor = context.resources.getColor(R.color.app_color, null)
        val selectColor = context.resources.getColor(R.color.text_color, null)

        // Throws if user data has not been loaded. When auto-translate is on, every path of the
        // icon is filled with app_color; otherwise with text_color.
        val autoTranslate = NoteBaseActivity.mUserData!!.isAutoTranslate
        if (autoTranslate) {
            val paths: Array<RichPath> =
                getTextTranslateAutoView().findAllRichPaths()
            for (path in paths) {
                path.fillColor = unSelectColor
            }
        } else {
            val paths: Array<RichPath> =
                getTextTranslateAutoView().findAllRichPaths()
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
        // Positions the area menu centered above the selection and outside its top edge.
        val panelManager = this.panelManager ?: return

        initAreaMenu()

        val resources: Resources = this.context.resources

        val srcRect = Rect(areaRect)
        // rectToScreenPos converts the copy, leaving the caller's rect unchanged.
        panelManager.rectToScreenPos(srcRect)

        val marginTop = resources.getDimensionPixelOffset(R.dimen.default_padding_x2)

        val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // Measuring with UNSPECIFIED specs gives the menu's natural size before it is attached or
        // laid out, which the margin math below needs.
        areaMenuView!!.measure(widthSpec, heightSpec);

        val menuWidth = areaMenuView!!.measuredWidth
        val menuHeight = areaMenuView!!.measuredHeight

        // Places the menu's bottom marginTop pixels above the selection; e.g. top 300, menu height
        // 80, padding 32 gives 188, and a top of 50 gives a negative value that is clamped to 0.
        var marginTop1 = srcRect.top - menuHeight - marginTop
        if (marginTop1 < 0) {
            marginTop1 = 0
        }

        // Centers horizontally; e.g. left 100, width 200, menu 300 gives 100 + (-100)/2 = 50. Only
        // the top margin is clamped in this method.
        val marginLeft = srcRect.left + (srcRect.width() - menuWidth) / 2
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        updateAutoTranslateView()

        if (areaMenuView!!.parent == null) {

            // Added invisible on first attach so it does not flash at a default position before
            // its margins are applied below.
            areaMenuView!!.visibility = View.INVISIBLE
            this.addView(areaMenuView, params)
        }

        params.leftMargin = marginLeft
        params.topMargin = marginTop1

        // Reassigning the layout params after changing the margins makes the parent lay the menu
        // out again at the new position.
        areaMenuView!!.layoutParams = params

        areaMenuView!!.show()

        SensorsCollection.longPressMenu()
    }

    private fun hasSpeechTextLang(): Boolean {
        val pm = context.packageManager
        // True when at least one activity on the device answers the TTS data-check intent.
        val services = pm.queryIntentActivities(Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 0)
        return services.size > 0
    }

    private fun initTextMenu() {
        // Inflated once with no parent; every button found in the layout gets the same handler,
        // which receives the clicked view. The safe calls skip ids absent from the layout.
        if (textSelectedMenu == null) {
            textSelectedMenu = LayoutInflater.from(this.context)
                .inflate(R.layout.text_selected_menu, null) as ViewGroup

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_copy)?.setOnClickListener {
                viewOnClick(it)
            }

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_delete)?.setOnClickListener {
                viewOnClick(it)
            }
            textSelectedMenu!!.findViewById<View>(R.id.text_panel_set_color)?.setOnClickListener {
                viewOnClick(it)
            }

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_set_underline)?.setOnClickListener {
                viewOnClick(it)
            }

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_more)?.setOnClickListener {
                viewOnClick(it)
            }

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_share)?.setOnClickListener {
                viewOnClick(it)
            }
            textSelectedMenu!!.findViewById<View>(R.id.text_panel_speak)?.setOnClickListener {
                viewOnClick(it)
            }


            textSelectedMenu!!.findViewById<View>(R.id.text_panel_translate)?.setOnClickListener {
                viewOnClick(it)
            }

            textSelectedMenu!!.findViewById<View>(R.id.text_panel_translate_auto)?.setOnClickListener {
                viewOnClick(it)
            }
        }
    }

    private fun initAreaMenu() {
        if (areaMenuView == null) {
            // Inflated without a root, so the layout's own root params are dropped; callers attach
            // it with WRAP_CONTENT params.
            areaMenuView = LayoutInflater.from(this.context).inflate(R.layout.area_menu, null) as ViewGroup
        }
    }

    private fun initContentMenu() {
        if (contentMenuView == null) {
            contentMenuView = LayoutInflater.from(this.context).inflate(R.layout.content_menu, null) as ViewGroup
        }
    }

    private fun updateLocationTools(stack: ZoomState) {

        var autoShow = false
        // Falls back to false when user data is absent, which hides the tools.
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

            // The guide bubble is shown only while the stored count is below 1; the count is then
            // raised to 1 and committed synchronously, so it appears at most once per stored
            // preference.
            var guideTime = prefs.getInt("guide_visited_history", 0)
            if (guideTime < 1 == true) {
                val tv = TextView(context)
                tv.setTextColor(Color.BLACK)
                tv.setText(R.string.guid_visited_history)

                // Deferred with post so the bubble is anchored to the tools after they have been
                // made visible.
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
     * 更新内容管理弹出提示
     * @param posX 在画布窗口的x坐标
     * @param posY 在画布窗口的y坐标
     */
    private var contentMenuX = 0f
    private var contentMenuY = 0f
    /**
     * Coordinates are recorded before the null check, so the last requested position is kept even
     * when nothing is shown.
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
        // Centers on posX and clamps to the board; e.g. posX 50 with menu width 200 gives -50,
        // clamped to 0; posX 1000 on a 1080-wide board gives 900, and 900 + 200 exceeds 1080, so
        // it becomes 880.
        var marginLeft = posX.toInt() - width / 2
        if (marginLeft < 0) {
            marginLeft = 0
        } else if (marginLeft + width > this@PadWhiteBoard.width) {
            marginLeft = this@PadWhiteBoard.width - width
        }

        // Raises the menu by its height plus a third of it; e.g. posY 400, height 90 gives 400 -
        // 90 - 30 = 280, clamped at 0.
        var marginTop = posY.toInt() - height
        marginTop -= height / 3
        if (marginTop < 0) {
            marginTop = 0
        }

        params.leftMargin = marginLeft
        params.topMargin = marginTop

        // On first attach the params go to addView; afterwards they replace the existing params.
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

        // Positions the text menu above the selected text and, when onlySpeak is set, fills it
        // with apps that accept ACTION_PROCESS_TEXT.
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

        // Same vertical placement as the area menu, but the gap comes from the more_text_size
        // dimension.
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

        // The right-edge clamp runs before the left-edge clamp, so a menu wider than the board
        // ends at 0; e.g. board 500, menu 600 gives -100, then 0.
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
            // Cleared on every call so repeated selections do not stack duplicate app entries.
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
                // Packages whose names contain either listed substring are left out of the list.
                if (ai.packageName.contains("qiyi") || ai.packageName.contains("com.ss.android")) {
                    continue
                }
                XLog.dbg("a: " + resolveInfo.activityInfo.packageName + ",")

                val targetTV =
                    inflater.inflate(R.layout.process_text_view, null) as TextView
                targetTV.setText(resolveInfo.loadLabel(pm))
                targetTV.setOnClickListener {
                    // Copies the shared intent and targets this exact activity, so the click opens
                    // that app with the selected text rather than a chooser.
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

    private fun handleShapeMatrixMoving(panelManager: PanelManager) {

        val selector = panelManager.selector

        // Canvas and image selections go through the zoom-bitmap path; other selections use the
        // zoom-rect path.
        val isZoomedImageSelected =
            selector.selectType == SelectorType.CANVAS || selector.selectType == SelectorType.IMAGE

        val contentRect = selector.selectorRect
        println("contentRect: $contentRect")

        if (isZoomedImageSelected) {
            var displayRotate = panelManager.zoomBitmapRotatedByTouch

            // The start angle is in radians and is subtracted in degrees; e.g. 90 degrees of touch
            // rotation with a start angle of pi/2 gives 0.
            if (ObteNorDrawBoard.startScreenRotateAngle > 0) {
                displayRotate =
                    displayRotate + Math.toDegrees(-ObteNorDrawBoard.startScreenRotateAngle)
            }
            var displayRect: Rect? = null
            // A display rect is computed only when the net rotation is exactly zero; any other
            // angle passes null with the angle. This step assumes a current page exists.
            if (displayRotate == 0.0) {
                displayRect = Utils.rectF2Rect(contentRect)
                val srcRect = Rect(displayRect)
                srcRect.set(panelManager.getCurrentPage()!!.canvasRectToWindowPos(
                    panelManager, srcRect, panelManager.shapeMatrix
                ))
                displayRect = srcRect
            }

            // Casts the parent to a View, so the board must be attached when this branch runs.
            val parent: View = parent as View
            ZoomFrameLayout.updateByZoomBitmap(displayRect, parent.width, parent.height, displayRotate)

            // With the transform handles hidden, the area menu, rotation icon and location tools
            // are all hidden.
            if (panelManager.selector.isTransformVisible) {
                updateAreaMenuPosition(Utils.rectF2Rect(contentRect))
                updateRotationPosition(panelManager, Utils.rectF2Rect(contentRect))
            } else {
                areaMenuView?.hide()
                rotationView?.hide()
                locationTools?.hide()
            }
        } else if (selector.isSelected && panelManager.selector.isTransformVisible) {
            val displayRotate = panelManager.zoomBitmapRotatedByTouch
            ZoomFrameLayout.updateByZoomRect(
                panelManager, contentRect, parent as View?, displayRotate
            )
            // 显示菜单和旋转图标
            updateAreaMenuPosition(Utils.rectF2Rect(contentRect))
            updateRotationPosition(panelManager, Utils.rectF2Rect(contentRect))
        } else {
            // No active selection: resets this view's rotation and hides the selection controls.
            this.setRotation(0f)
            areaMenuView?.hide()
            rotationView?.hide()
        }
    }


    private fun updateZoomFrameInUi(self: PadWhiteBoard, panelManager: PanelManager, ignore: Any?) {
        // Forwards to handleShapeMatrixMoving on the given board.
        self.handleShapeMatrixMoving(panelManager)
    }

    private fun updateRotationPosition(panelManager: PanelManager, r: Rect) {
        val areaRectLocal = Rect(r)

        var matrix = panelManager.shapeMatrix

        // 选中内容不在当前页时，使用其所在页的矩阵
        val selector = panelManager.selector
        // In continuous fixed-page mode a selection on a page other than the current one is mapped
        // with that page's matrix, so the icon follows the selection rather than the current page.
        if (panelManager.isContinuousFixedPages && selector.currentPage != null && selector.currentPage != panelManager.getCurrentPage()) {
            matrix = selector.currentPage!!.shapeMatrixFor(panelManager)
        }
        panelManager.rectToScreenPos(areaRectLocal, matrix)

        if (rotationView != null) {

            // Puts the icon 24 px right of the selection, with its top at the selection's vertical
            // center.
            rotationView!!.x = (areaRectLocal.right + 24).toFloat()
            rotationView!!.y = areaRectLocal.centerY().toFloat()
        }

        // Records the offsets without applying them to x or y; e.g. an icon 48 px tall gives -24,
        // and one that is missing or not yet laid out gives 0.
        rotationViewOffsetY = (-(rotationView?.height ?: 0)).toFloat() / 2
        rotationViewOffsetX = 6F
    }
}
