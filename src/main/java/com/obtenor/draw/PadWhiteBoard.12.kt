/*
 * A RelativeLayout that lays overlay controls over a PanelManager canvas: a floating NoteEditText
 * for typing text, context menus, a zoom frame and a text-to-speech hook. The text watcher turns
 * what is typed in the editor, while the manager is in mode 6, into a text element on a page and
 * keeps that element in step. updateTextEditor copies style info into the editor view, or into the
 * handwriting text when auto conversion applies. updateZoomFrame shows or hides the zoom frame and
 * moves the text layout for the current mode. panelManager, mTextLayout and mEditTextView are
 * shared by all of these, and each method returns early or does nothing while they are null.
 */
package com.obtenor.draw

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import java.util.concurrent.atomic.AtomicBoolean

class PadWhiteBoard : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var swipeOrientation = PanelManager.SwipeOrientation.VERTICAL
    var panelManager: PanelManager? = null
        private set
    var initDelayTime: Int = 500
    private var mTextLayout: View? = null
    var textPage: Page? = null
    private var mEditTextView: NoteEditText? = null
    /**
     * Start time of the current edit; the watcher ignores changes that arrive less than 1000
     * Utils.currentTime() units after it.
     */
    private var enterEditTextTime: Long = 0
    private var onTextChanged: OnTextChanged? = null

    private val showTranslationTime = 3000L
    private val oneWordTime = 50L

    /**
     * -1 means no edge colour; updateZoomFrame sets it from the moved text's underlay colour and
     * resets it in any mode other than text move or 6.
     */
    private var selectedEdgeColor = -1
    private val UNVALID_COLOR = 0x00FFFFFD

    /**
     * On successful engine start, speaks the manager's selected text, if any; any other status
     * shows the error toast.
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
     * Each lookup runs on first access and lazy keeps that result, so reading one before the child
     * views exist would keep null.
     */
    private val menuSelectAllView by lazy { findViewById<View>(R.id.menu_select_all) }
    private val menuPasteView by lazy { findViewById<View>(R.id.menu_paste) }
    private val menuInsertImageView by lazy { findViewById<View>(R.id.menu_insert_image) }
    private val contentMenuView by lazy { findViewById<View>(R.id.content_menu) }
    private val areaMenuShare by lazy { findViewById<View>(R.id.area_menu_share) }
    private val areaMenuSave by lazy { findViewById<View>(R.id.area_menu_save) }
    private val areaMenuCopy by lazy { findViewById<View>(R.id.area_menu_copy) }
    private val areaMenuRecognize by lazy { findViewById<View>(R.id.area_menu_recognize) }
    private val areaMenuView by lazy { findViewById<View>(R.id.area_menu) }
    private val textSelectedMenu by lazy { findViewById<View>(R.id.text_selected_menu) }
    private val textCopyView by lazy { findViewById<View>(R.id.text_copy) }
    private val textCloseView by lazy { findViewById<View>(R.id.text_close) }
    private val textTranslateAutoView by lazy { findViewById<View>(R.id.text_translate_auto) }
    private val textTranslationView by lazy { findViewById<View>(R.id.text_translation) }
    private val textSpeakView by lazy { findViewById<View>(R.id.text_speak) }

    /**
     * An empty object, so every callback uses the interface's default body.
     */
    private var managerOnTouchListener: PanelManager.OnTouchListener = object : PanelManager.OnTouchListener {}

    /**
     * Edge width is converted from 39 once, then turned into screen height per update by
     * updateZoomFrame.
     */
    private val zoomEdgeWidth by lazy {
        Utils.toDeviceWidth(context, 39f)
    }
    private val zoomFrame
        get() = panelManager?.zoomFrame
    private val textLayoutMarging = 2.5f
    /**
     * -1 marks no previous slider position; updateZoomFrame resets it on every call.
     */
    private var sliderLastY = -1f
    private val sliderReDrawing = AtomicBoolean(false)
    /**
     * Lazily resolves to this layout itself.
     */
    val moveTextView by lazy { this@PadWhiteBoard }


    private val onModeChangedListener =
        PanelManager.OnModeChangedListener { mode, lastMode ->
            handleModeChanged(mode, lastMode)
        }

    private val textWatcher =
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val manager = panelManager ?: return
                // Edits only count while editing and in mode 6; any other state leaves the page
                // untouched.
                if (isEditing && manager.mode == 6) {
                    val duration = Utils.currentTime() - enterEditTextTime
                    if (duration < 1000) return
                    if (s == null) return
                    val stringText = s.toString()
                    // An empty string returns early, so clearing the editor does not update the
                    // element.
                    if (stringText.isEmpty()) return
                    var mText = editorText
                    // first input without a selection creates a new text element at the editor's position
                    if (mText == null && !manager.isSelected) {
                        val textView = mEditTextView!!
                        val message = textView.text.toString()
                        // Converts the editor's pixel size to page units, e.g. 48 px at scale 2
                        // gives 24.
                        val textSize = textView.textSize / manager.scale
                        mText =
                            manager.insertText(message, textSize, mTextLayout!!.x, mTextLayout!!.y, false, true, false)
                        if (mText == null) return
                        if (mText is MultiText) {
                            // The editor width is turned into image units and divided by the
                            // text's own scale, with a floor of 1.
                            val width = manager.toImageWidth(textView.width) / mText.scale
                            mText.setTextWidth(if (width >= 1) width else 1f)
                        }
                        mText.unvalid()
                        text = mText
                        // The page is picked from the current page index and the editor's x/y, so
                        // the change is marked on the page holding the new text.
                        textPage = manager.getPage(manager.findSuitPage(manager.currentPageIndex, mTextLayout!!.x, mTextLayout!!.y))
                    }
                    // This branch is still reached when nothing was created because a selection
                    // exists.
                    if (mText == null) return
                    mText?.let {
                        if(it is MultiText){
                            // Only a MultiText receives the typed string.
                            it.updateTextInfo(stringText)
                        }
                    }
                    textPage?.apply {
                        markChanged(true)
                    }
                    // After the page is marked changed, the manager is told an action happened.
                    manager.triggerActionChanged()
                }
            }
        }


    private val lastRootVisibleFrame: Rect = Rect()
    private val lastTextVisibleFrame: Rect = Rect()

    fun updateTextEditor(info: NoteUserData.TextInfo) {
        val textLayout: View = mTextLayout ?: return
        val manager = panelManager ?: return
        //handle auto covert handwriting to text
        if (handWrtingText != null && manager.mode == 0 && manager.isAutoCovertToText) {
            // The old bounds are taken before the update and joined with the new ones, so a text
            // shrinking from 150 to 100 wide still redraws the 50 it left.
            val rect: Rect = handWrtingText!!.rect()
            updateMultiTextInfo(handWrtingText!!, info)
            rect.union(handWrtingText!!.rect())
            manager.reDrawWidthPadding(rect)
        } else {
            // A hidden editor means there is nothing to restyle.
            if (!textLayout.isShown) return
            mEditTextView?.apply {
                val mText = this@PadWhiteBoard.text
                var anyWidth = false
                // With a current text, size comes from that element; without one, info.size is
                // converted to screen pixels.
                mText?.let {
                    anyWidth = updateMultiTextInfo(it, info)
                    setTextViewSize(manager, this, it)
                } ?: setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.toScreenWidth(info.size))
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
                // A null typeface stays null; otherwise a styled copy is made to match the bold
                // flag.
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
                // OR with -0x1000000 sets the alpha byte to full, so the editor text is always
                // opaque.
                setTextColor(info.color or -0x1000000)
                setBackgroundColor(info.textUnderColor)
                // setText moves the cursor, so the selection is saved first and restored when it
                // was valid.
                val editSelect = selectionStart
                // Text is re-set only when updateMultiTextInfo returned true.
                if (anyWidth) setText(text.toString())
                if (editSelect >= 0) setSelection(editSelect)
                postInvalidate()
            }
            // When auto conversion is on, the handwriting text gets the same style.
            if (panelManager?.isAutoCovertToText == true) {
                updateHandWritingText(info)
            }
        }
    }


    fun updateZoomFrame(manager: PanelManager) {
        // All view changes here run on the UI thread.
        Utils.runInUIThread {
            // The zoom frame shows only in area-action mode with a selection, framing zoomRect
            // with the converted edge width.
            if (manager?.mode == PanelManager.MODE_AREA_ACTION && manager.isSelected) {
                val dm: Float = manager.toScreenHeight(zoomEdgeWidth)
                manager.zoomFrame?.apply {
                    rect(manager.zoomRect, dm)
                    show()
                }
            } else {
                manager.zoomFrame?.hide()
            }

            if (manager?.mode == PanelManager.MODE_TEXT_MOVE) {
                val text: Text? = editorText
                if (text != null) {
                    val rect2: RectF = manager.toScreenRectF(
                        text.rect()
                    )
                    // Centres the text layout on the text's screen rect: centre (300,200) with a
                    // 100x40 layout gives x 250, y 180.
                    val x: Float =
                        rect2.centerX() - mTextLayout!!.measuredWidth / 2
                    val y: Float =
                        rect2.centerY() - mTextLayout!!.measuredHeight / 2
                    mTextLayout?.apply {
                        this.x = x
                        this.y = y

                    }
                    selectedEdgeColor = text.textUnderColor
                    invalidate()
                }
            } else {
                // Mode 6 keeps the edge colour so it survives editing.
                if (manager?.mode != 6) {
                    selectedEdgeColor=-1
                }
            }
            sliderLastY = -1f
        }
    }

    /**
     * Gives outside code the editor as a plain EditText, or null before it is set.
     */
    val editText:EditText? get() = mEditTextView
    private var onNoteChangedListener =
        object : NoteChangeListeners.OnNoteChangedListener {
            override fun onShapeMatrixMoving(manager: PanelManager) {
                // Handling of the moving shape is posted to the UI thread.
                Utils.runInUIThread {
                    handleShapeMatrixMoving(manager)
                }
                super.onShapeMatrixMoved(manager)
            }
        }

}
