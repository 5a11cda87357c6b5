/*
 * Hosts the whiteboard overlay that sits on top of a PanelManager. It provides a draggable
 * vertical slider that scrolls the pages, a menu that acts on the manager's selected text, and the
 * state of the text being edited. Slider drags go through handleSliderTouch, which turns finger
 * movement into a new manager offset and schedules redraws. updateSliderPosition moves the slider
 * to follow ordinary scrolling, and updateSliderAlpha fades it out. All of these share the slider
 * bounds, the drag fields and the panelManager reference. Menu actions read panelManager's
 * selectedText at click time, so they do nothing when nothing is selected.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.service.TranslationService
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import e.j.c_2
import java.util.concurrent.atomic.AtomicBoolean

class PadWhiteBoard @JvmOverloads constructor(mContext: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RelativeLayout(mContext, attrs, defStyle) {

    /**
     * Called from setText whenever the edited text is replaced, with null when editing ends.
     */
    interface OnTextChanged {
        fun onChanged(text: Text?)
    }

    private var panelManager: PanelManager? = null

    var mContext: Context? = null
    /**
     * Text currently being edited; setText ignores a repeated assignment of the same object and
     * validates the previous one when it is replaced.
     */
    private var _text: Text? = null
    /**
     * Tracked separately from _text; only a new non-null value refreshes the text menu from it.
     */
    private var _handWrtingText: Text? = null
    /**
     * -0x1 is 0xFFFFFFFF, which as an Android ARGB int is opaque white.
     */
    private var currentColor = -0x1
    /**
     * Page that was current in the selector when the last text was set.
     */
    private var textPage: Page? = null
    private var mTextLayout: View? = null


    private var mColorPickerView: ColorPanelView? = null
    private var adapter: SquareColorPickerAdapter? = null


    private var fillAlphaText: TextView? = null

    private var onTextChanged: OnTextChanged? = null

    /**
     * Time of the scroll that started the show delay for a hidden slider; 0 means none is pending,
     * and the fade-out resets it to 0.
     */
    private var firstShowSliderTime: Long = 0

    /**
     * Lets at most one background reDraw run during a drag: compareAndSet claims it and the job
     * clears it.
     */
    private val sliderReDrawing = AtomicBoolean()

    /**
     * Created lazily on the first speak click and shut down when the view detaches.
     */
    private var tts: TextToSpeech? = null
    /**
     * Speaks the selection as soon as the engine reports success, so the click that created the
     * engine still reads the text aloud.
     */
    private val ttsListener = object : TextToSpeech.OnInitListener {
        override fun onInit(status: Int) {
            if (status == TextToSpeech.SUCCESS) {
                panelManager?.selectedText?.let { speakText(it) }
            }
        }
    }

    /**
     * A translation toast stays 3000 ms plus 50 ms per character; a 20-character result stays 3000
     * + 20 × 50 = 4000 ms.
     */
    private val showTranslationTime = 3000L
    private val oneWordTime = 50L


    private var initedTextMenu = false


    private var slider: SvgView? = null
    private var sliderHideAnimation: ValueAnimator? = null
    /**
     * sliderStartY and sliderEndY clamp the slider's y, and sliderHeight maps that travel onto the
     * note's full height.
     */
    private var sliderStartY = 0f
    private var sliderEndY = 0f
    private var sliderHeight = 0f
    /**
     * The values below are captured on ACTION_DOWN (finger rawY, slider y and the manager's
     * offsetY), and every move is measured relative to them.
     */
    private var sliderTouchDownY = 0f
    private var sliderDownY = 0f
    private var sliderNoteDownY = 0f
    /**
     * rawY of the last move that changed the offset; it is the reference for the 2dp threshold.
     */
    private var sliderLastY = 0f
    /**
     * True from touch-down until up or cancel; it stops updateSliderPosition from moving the
     * slider under the finger.
     */
    private var sliderDragging = false

    companion object {


        /**
         * Drives page scrolling from the slider. Down highlights the slider, snapshots positions
         * and stops animations. Move maps the slider's travel to a manager offset. Up or cancel
         * restores the default colour, restarts the fade and rebuilds the fixed bitmaps and the
         * screen. It returns true for every event, so the slider keeps receiving the whole
         * gesture.
         */
        private fun handleSliderTouch(whiteBoard: PadWhiteBoard, it: SvgView, highlightColor: Int, defaultColor: Int, view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops a running fade so the slider stays visible while it is held.
                    whiteBoard.sliderHideAnimation?.cancel()
                    whiteBoard.sliderDragging = true
                    it.findFirstRichPath()?.run {
                        setFillColor(highlightColor)
                        c_2.e(this).i(.9f).b(100).l()
                    }
                    whiteBoard.sliderTouchDownY = event.rawY
                    Utils.currentTime()
                    whiteBoard.sliderDownY = it.y
                    whiteBoard.sliderLastY = event.rawY
                    // Stops any scroll animation and records the page offset at touch-down as the
                    // base for every later move.
                    whiteBoard.panelManager?.run {
                        cancelMoveAnimation()
                        status = 4
                        initFixedDraw()
                        whiteBoard.sliderNoteDownY = offsetY
                    }
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    it.findFirstRichPath()?.run {
                        setFillColor(defaultColor)
                        c_2.e(this).i(1f).b(100).l()
                    }
                    // Starts the fade that hides the slider after release.
                    whiteBoard.sliderHideAnimation?.start()
                    whiteBoard.panelManager?.run {
                        status = 5
                        clearHasFixedBitmap()
                        clearFixedBitmap()
                        reDrawBackground()
                        // The full reDraw runs on a new thread while drawScreen repaints at once.
                        Utils.runInNewThread {
                            reDraw()
                        }
                        drawScreen()
                    }
                    whiteBoard.sliderDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    whiteBoard.panelManager?.initFixedDraw()
                    val dy = event.rawY - whiteBoard.sliderTouchDownY
                    var y = whiteBoard.sliderDownY + dy
                    var disabled = false
                    // Clamps to the track; reaching the lower end sets disabled, which forces the
                    // offset update below even for a tiny move.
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

                    // Progress is the slider's displacement as a fraction of the track. With
                    // sliderHeight 500 and the slider 50 px below its down position, progress is
                    // 0.1, so the offset becomes the touch-down offset plus 0.1 × allHeight ×
                    // scale.
                    val progress = (y - whiteBoard.sliderDownY) / whiteBoard.sliderHeight

                    val manager = whiteBoard.panelManager ?: return true
                    val deltaY = progress * manager.allHeight * manager.scale
                    val offsetX = manager.offsetX
                    val newOffsetY = whiteBoard.sliderNoteDownY + deltaY
                    manager.offset(offsetX, newOffsetY)

                    // Only one background reDraw runs at a time; moves that arrive meanwhile only
                    // update the offset.
                    if (whiteBoard.sliderReDrawing.compareAndSet(false, true)) {
                        Utils.runInComputationThread {
                            manager.reDraw()
                            // The flag is cleared before drawScreen, so the next move can queue
                            // another redraw while this one paints.
                            whiteBoard.sliderReDrawing.set(false)
                            manager.drawScreen()
                        }
                    }
                }
            }
            return true
        }

        /**
         * Moves the slider to match the manager's offset during ordinary scrolling and shows it.
         * It returns early while the slider is disabled or being dragged, when there is at most
         * one page, or unless the manager is in fixed-page, vertically continuous mode. A hidden
         * slider appears only when updates keep coming: the first call stamps the time, and only a
         * call 300 to 500 ms later shows it. A gap over 500 ms restamps the time.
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
                    // Places y at offsetY / totalHeight of the track: offsetY 1000 of totalHeight
                    // 4000 puts it a quarter of sliderHeight below sliderStartY. x is 99% of this
                    // view's width, moved left by offsetX.
                    val percent = offsetY / totalHeight
                    it.y = whiteBoard.sliderStartY + whiteBoard.sliderHeight * percent
                    it.x = whiteBoard.measuredWidth * .99f - offsetX
                    Utils.runInUIThread { _ ->
                        it.show()
                    }
                    // Restarting the fade on every update keeps the slider visible while scrolling
                    // continues and lets it fade once updates stop.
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
         * Applies the fade's current value as the slider alpha. At zero it hides the slider and
         * resets firstShowSliderTime, so the next scroll goes through the show delay again.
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
         * If the text edit layout is visible, ends editing without committing and redraws, all
         * posted to the UI thread. mTextLayout must already be set.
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
     * Binds the selection menu's click handlers; initedTextMenu makes every later call a no-op.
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
        textSpeakView.setOnClickListener {
            SensorsCollection.eventViewClick(it, "朗读")
            // The first click only creates the engine, and ttsListener speaks once initialisation
            // succeeds; later clicks speak directly.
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
                    val pair = TranslationService.translate(text)
                    val out = pair.getOrNull(0)
                    if (out == null) {
                        XApplication.postErrorMessage("translate", "translate: $text, @ ${pair.getOrNull(1)}")
                        // Chinese locales get a translation-specific network message.
                        if (Utils.isZh(context)) {
                            PopToast.showAuto(context, R.string.translation_network_unavailable)
                        } else {
                            PopToast.showAuto(context, R.string.network_unavailable)
                        }
                    } else {
                        Utils.runInUIThread {
                            PopToast.showAutoByView(context, out, showTranslationTime + out.length * oneWordTime)
                        }
                    }
                }
            }
        }


        textCloseView.setOnClickListener {
            panelManager?.run {
                // Clears the selection, redraws, and reports a release with no selected item.
                unselectAll()
                reDraw()
                handleSelectedRelease(null)
            }

        }
        textTranslateAutoView.setOnClickListener {
            // Flips the auto-translate flag and saves it on a new thread. When the flag is now on,
            // it also translates the current selection at once. The toggle view is refreshed
            // immediately, without waiting for the save.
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
     * Syncs the adapter's selected position and the panel's colour to color, then refreshes the
     * adapter so the highlighted swatch changes. adapter and mColorPickerView must be set first.
     */
    private fun setColorPickerSelect(color: Int) {
        adapter!!.updatePositionWithColor(color)
        mColorPickerView!!.currentColor = color
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Ignores the same object; a new non-null text refreshes the menu info and, when hosted in
     * PadActivity, shows the text menu.
     */
    private fun setHandWrtingText(text: Text?) {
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
     * Replaces the edited text. It validates the previous text, records the current page and
     * refreshes the menu info. When cleared to null, it removes the edit layout if attached and
     * redraws around the old text. The listener is told the new value, null included.
     */
    private fun setText(text: Text?) {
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
     * Sizes the edit field in screen pixels. MultiText uses its final text size and its width
     * times its scale. Other text uses the scaled size plus 20 px of extra width.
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
     * Focuses the field, copies bold, italic and underline onto its paint, and puts the cursor at
     * the end of the text.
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
     * Converts 0–255 alpha to a percentage with integer division: 128 gives 128 × 100 / 255 = 50,
     * shown after the opacity label as ": 50%".
     */
    private fun showFillAlphaText(alpha: Int) {
        val a = alpha * 100 / 0xff
        fillAlphaText?.run {
            text = resources.getString(R.string.opacity) + String.format(": %2d%%", a)
        }
    }

    /**
     * Requests the soft keyboard for view; mContext must be non-null.
     */
    private fun showIMM(view: View) {
        val inputMethodManager = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, 0)
    }

    /**
     * Releases the speech engine; clearing tts makes the next speak click create a fresh one.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        tts?.shutdown()
        tts = null
    }


}
