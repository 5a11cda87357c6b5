/*
 * A RelativeLayout that hosts a PanelManager-driven board and an inline text editor overlay. While
 * the editor layout is shown and the manager is in mode 6, the text watcher turns typed input into
 * a Text object at the editor's position, finds the page under it, marks that page dirty and
 * reports the change. setText swaps the object being edited: it re-validates the previous one,
 * refreshes the text menu and detaches the editor view once nothing is being edited. Menu views
 * are built lazily, each bound to this board.
 */
package com.obtenor.draw

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.Utils
import java.util.concurrent.atomic.AtomicBoolean

class PadWhiteBoard @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null, defStyleAttr:Int =
    0, defStyleRes: Int=0): RelativeLayout(context, attrs, defStyleAttr, defStyleRes) {


    private var mEditTextView : NoteEditText?= null
    private var mTextLayout: View?= null

    /**
     * This can only be set from inside the class. While it is null, the watcher, setText and the
     * TTS listener all return early or skip their work.
     */
    var panelManager: PanelManager? = null
        private set

    private val showTranslationTime = 3000L
    private val oneWordTime = 50L

    private var selectedEdgeColor = Color.WHITE
    private val UNVALID_COLOR = 0xfffffd


    private var swipeOrientation = PanelManager.SwipeOrientation.VERTICAL

    private var initDelayTime = 500


    private var managerOnTouchListener: PanelManager.OnTouchListener = object : PanelManager.OnTouchListener {}

    /**
     * Two dp converted to pixels on first use, once resources are available. For example, at
     * density 3 this is 6 px.
     */
    private val zoomEdgeWidth by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, resources.displayMetrics)
    }

    private val zoomFrame by lazy { Rect() }

    private val moveTextView by lazy { TextView(context) }

    /**
     * Only the new mode is forwarded; the old mode is ignored.
     */
    private val onModeChangedListener = PanelManager.OnModeChangedListener { oldMode, newMode ->
            triggerActionSelected(newMode)
    }

    private val textWatcher = object : TextWatcher {
        // Edits are ignored unless the editor layout is shown and the manager mode is 6. Edits
        // within 1000 ms of enterEditTextTime are dropped too, as are empty results.
        override fun afterTextChanged(editable: Editable?,) {

            val manager = panelManager?:return

            if (!isEditing
                || manager.mode != 6) return

            if (Utils.currentTime() - enterEditTextTime < 1000) return

            if (editable != null) {
                val value = editable.toString()

                if (value.isNotEmpty()) {
                    var textNew = editorText
                    // No text object yet: create one at the editor's position
                    if (textNew == null && !manager.isSelected) {
                        // The on-screen text size is divided by the board scale to get image
                        // units. For example, 30 px at scale 1.5 gives 20.
                        val text = mEditTextView!!.text.toString()
                        val size = mEditTextView!!.textSize / manager.scale
                        val x = mTextLayout!!.x
                        val y = mTextLayout!!.y
                        textNew = manager.insertText(
                            text,
                            size,
                            x,
                            y,
                            false,
                            true,
                            false
                        )

                        // If insertion yields no object, this edit is dropped and nothing is
                        // marked dirty.
                        textNew ?: return

                        if (textNew is MultiText) {
                            val width = panelManager!!.toImageWidth(mEditTextView!!.width.toFloat())
                            val multiText = textNew as MultiText
                            // The editor width, converted to image units and divided by the text's
                            // own scale, is clamped to at least 1. For example, a result of 0.4
                            // becomes 1.
                            val realWidth = width / multiText.scale
                            multiText.setTextWidth(
                                if (realWidth >= 1F)
                                    realWidth
                                else
                                    1F
                            )
                        }
                        // The new object is marked unvalid while it is edited. setText calls valid
                        // on it again when another text replaces it.
                        textNew.unvalid()

                        // setText sets textPage to the selector's current page. The next statement
                        // must run after it, because it replaces that with the page found at the
                        // editor's position.
                        setText(textNew)

                        val currentPageIndex = manager.currentPageIndex

                        textPage = manager.getPage(
                            manager.findSuitPage(
                                currentPageIndex,
                                mTextLayout!!.x,
                                mTextLayout!!.y
                            )
                        )

                    }
                    // This runs for both a newly created text and one already being edited. Only a
                    // MultiText gets the new content, but the page is dirtied and a change is
                    // triggered either way.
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


    private var _text: Text? = null

    val editorText: Text?
        get() = _text

    private var enterEditTextTime = 0L

    /**
     * This is true only when the editor layout exists and isShown reports it as visible along with
     * its ancestors.
     */
    fun isEditing(): Boolean {
        if (mTextLayout == null) {
            return false
        }
        return mTextLayout!!.isShown
    }

    val isEditing: Boolean
        /**
         * The JvmName keeps this getter from clashing on the JVM with the isEditing() function.
         */
        @JvmName("isEditingText") get() = isEditing()

    /**
     * Passing the object already being edited is a no-op. Otherwise the previous text is
     * re-validated before the field changes, so at most one text is held unvalid by this path.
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

        // When editing ends (null) and the editor view is attached, the view is removed and the
        // area around the previous text is redrawn.
        text?.apply {

        } ?: let {
            if (mTextLayout?.parent != null) {
                removeView(mTextLayout!!)
                mText?.apply {
                    panelManager?.reDrawAroundMaterial(this)
                }
            }
        }
        // Listeners are notified only for a non-null text, never when editing ends.
        text?.let { onTextChanged?.onChanged(it) }
    }

    /**
     * This is an empty body; it moves nothing between the two page indexes.
     */
    private fun moveToPage(from: Int, to: Int) {}

    fun initDone() {}


    private val textLayoutMarging = 2.5F

    private var sliderLastY = -1.0F
    private val sliderReDrawing = AtomicBoolean(false)

    var textPage: Page?=null

    private val lastRootVisibleFrame = Rect()
    private val lastTextVisibleFrame = Rect()

    /**
     * After a successful TTS init, the currently selected text, if any, is spoken. Any other
     * status shows the error toast.
     */
    private val ttsListener = TextToSpeech.OnInitListener { status: Int ->
        if (status == TextToSpeech.SUCCESS) {
            panelManager?.selectedText?.let { speakText(it) }
        } else {
            PopToast.showAuto(context, R.string.error)
        }
    }


    /**
     * Each menu view is constructed with this board on first access and then reused.
     */
    val menuSelectAllView by lazy { ContentSelectAllView(this@PadWhiteBoard) }

    val menuPasteView by lazy { ContentPasteView(this@PadWhiteBoard) }

    val menuInsertImageView by lazy { ContentInsertImageView(this@PadWhiteBoard) }


    val contentMenuView by lazy { ContentMenuInflater(this@PadWhiteBoard) }


    val areaMenuShare by lazy { AreaShareMenuView(this@PadWhiteBoard) }
    val areaMenuSave by lazy { AreaSaveMenuView(this@PadWhiteBoard) }
    val areaMenuCopy by lazy { AreaCopyMenuView(this@PadWhiteBoard) }
    val areaMenuRecognize by lazy { AreaRecognizeMenuView(this@PadWhiteBoard) }

    val areaMenuView by lazy { AreaMenuInflater(this@PadWhiteBoard) }

    val textSelectedMenu by lazy { NoteSelectTextMenuInflater(this@PadWhiteBoard) }
    val textCopyView by lazy { TextCopyView(this@PadWhiteBoard) }
    val textCloseView by lazy { TextSelectedExtraItemView(this@PadWhiteBoard) }
    val textTranslateAutoView by lazy { AutoTranslateView(this@PadWhiteBoard) }
    val textTranslationView by lazy { TextTranslationView(this@PadWhiteBoard) }
    val textSpeakView by lazy { TextSpeakView(this@PadWhiteBoard) }

    /**
     * This is null unless it is assigned; setText skips the callback while it is unset.
     */
    private var onTextChanged: OnTextChanged? = null


    interface OnTextChanged {
        fun onChanged(textNew: Text)
    }



    interface OnSelectListener {
        fun onSelected(useIntersectedWidth: Boolean)
    }
    interface AddPageListener {
        fun onAddFirst(pager: PanelManager)
        fun onLongPressedAddFirst(pager: PanelManager)
        fun onAddLast(pager: PanelManager)
        fun onLongPressedAddLast(pager: PanelManager)
    }

    /**
     * The moving callback posts its handling to the UI thread. It then calls the interface's
     * default onShapeMatrixMoved immediately, without waiting for the posted work.
     */
    private var onNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {

        override fun onShapeMatrixMoving(pager: PanelManager) {
            Utils.runInUIThread {
                handleShapeMatrixMoving(pager)
            }

            super.onShapeMatrixMoved(pager)
        }
    }

    /**
     * Puts a vertical gap of mSpace above every item except adapter position 0, with left, right
     * and bottom set to zero. For example, with mSpace 16, item 0 gets top 0 and items 1 and later
     * get top 16. A view whose adapter position is NO_POSITION also gets the gap.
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

}
