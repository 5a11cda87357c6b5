/*
 * Hosts a drawing panel with a floating text editor on top of it, and routes touches between the
 * two. On a down event, dispatchTouchEvent activates this board's panel manager and drops the
 * current text when nothing is selected. In mode 6 it hit-tests text items so that a touch either
 * selects another one, keeps the current one, or opens an empty editor at the touch point.
 * enterEditorMode opens the editor over an existing or handwriting-converted text. finishEdit
 * commits the edit as an undoable action or inserts new text, then closes the editor. destroy
 * detaches listeners, views and speech, and nulls panelManager, so later touches fall back to
 * default dispatch.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.NoteEditText
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.action.UpdateTextAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelNetManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.obtenor.paint.utils.ToastUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.views.PanelGlView
import com.xujiaji.happybubble.BubbleDialog

class PadWhiteBoard : RelativeLayout {

    var addPageListener: AddPageListener? = null
        private set

    /**
     * Edit field inside mTextLayout. finishEdit returns early while it is null, and new text is
     * only started from a touch when it exists.
     */
    private var mEditTextView: NoteEditText? = null
    private var mColorPickerLayout: RelativeLayout? = null
    private var onNotePageChanged: PanelManager.OnNotePageChanged? = null
    var onSelectListener: OnSelectListener? = null
        private set
    private var rotationView: SvgView? = null
    private var mSelectMenu: ViewGroup? = null
    /**
     * Container moved over the canvas to host the editor. Its visibility and parent are checked
     * throughout to tell whether an edit is open.
     */
    private var mTextLayout: View? = null
    var panelView: PanelGlView? = null
        private set
    var panelManager: PanelManager? = null
        private set
    /**
     * Used by destroy to decide whether menus are torn down, and by getChildAt as the context for
     * its placeholder view.
     */
    var mContext: Context? = null
    var recyclerViewParams: RelativeLayout.LayoutParams? = null
        private set
    var sliderHideAnimation: ValueAnimator? = null
        private set
    private var mEraser: View? = null

    private var onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener? = null
    var onTextChanged: OnTextChanged? = null
        private set
    private lateinit var textWatcher: TextWatcher

    lateinit var onModeChangedListener: PanelManager.OnModeChangedListener
        private set
    var disabledSlider = false
        private set

    private var initedContentMenu = false
    private var initedTextMenu = false

    private var _linkScale = false
    private var tts: TextToSpeech? = null
    private var initedAreaMenu = false
    /**
     * Top-left of the editor layout in this view's coordinates, or (0,0) while no layout exists.
     */
    val textPosition: PointF
        get() {
            if (mTextLayout == null) {
                return PointF()
            }
            return PointF(mTextLayout!!.x, mTextLayout!!.y)
        }
    /**
     * Page whose matrix placed the editor, set by enterEditorMode only while a selection is
     * active.
     */
    var textPage: Page? = null
        private set
    val editorText: Text?
        get() = text
    private var enterEditTextTime: Long = 0

    var initDelayTime = 0
        private set

    val linkScale: Boolean
        get() = _linkScale

    /**
     * Requires panelManager to be set; the !! throws otherwise.
     */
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
     * Callback carrying a Text whose content changed.
     */
    interface OnTextChanged {
        fun onChanged(text: Text)
    }

    interface OnSelectListener {
        fun onSelected(isSelected: Boolean)
    }

    /**
     * Callbacks for adding a page at either end, each with a normal and a long-press variant.
     */
    interface AddPageListener {
        fun onAddFirst(panelManager: PanelManager)
        fun onAddLast(panelManager: PanelManager)

        fun onLongPressedAddFirst(panelManager: PanelManager)

        fun onLongPressedAddLast(panelManager: PanelManager)
    }


    /**
     * Can be called with parts never initialised: every step is guarded by a null or parent check
     * except the plain removeView calls.
     */
    fun destroy() {
        if (tts != null) {
            // The engine is stopped before shutdown and the field cleared, so a second destroy
            // skips this block.
            tts!!.stop()
            tts!!.shutdown()
            tts = null
        }
        // Clearing these flags lets the menus be built again if the board is reused.
        initedContentMenu = false
        initedTextMenu = false
        initedAreaMenu = false
        if (panelView != null) {
            removeView(panelView)
        }
        removeView(mEraser)
        removeView(rotationView)
        removeView(mSelectMenu)
        if (mContext != null) {
            // Menus are hidden and removed only while attached, so an unattached menu is left
            // alone.
            if (contentMenuView.parent != null) {
                hide(contentMenuView)
                removeView(contentMenuView)
            }
            if (areaMenuView.parent != null) {
                hide(areaMenuView)
                removeView(areaMenuView)
            }
            if (textSelectedMenu.parent != null) {
                hide(textSelectedMenu)
                removeView(textSelectedMenu)
            }
        }

        if (mColorPickerLayout != null) {
            hide(mColorPickerLayout!!)
        }

        if (mSelectMenu != null) {
            hide(mSelectMenu!!)
        }

        // Listeners are removed while panelManager is still set. After it is nulled,
        // dispatchTouchEvent takes its default path.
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
        if (onNoteChangedListener != null) {
            PanelManager.removeOnNoteChangedListener(onNoteChangedListener!!)
        }
        // Pairs with the unvalid() call in enterEditorMode, so a text being edited at teardown is
        // restored.
        if (text != null) {
            text!!.valid()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Without a panel manager the board behaves like a plain RelativeLayout.
        val activated = panelManager ?: return super.dispatchTouchEvent(ev)

        // A side panel whose main panel has linked zoom skips all text handling here.
        if (activated.isSidePanelManager) {
            val mainPanelManager = activated.otherPanelManager
            if (mainPanelManager != null && mainPanelManager.isLinkZoom) {
                return super.dispatchTouchEvent(ev)
            }
        }

        // Snapshot of the current text before this event may clear it, used below to tell a re-hit
        // from a hit on another text.
        val markup_text = text

        if (ev.isDown()) {
            PopToast.dismissText()
            if (BaseActivity.panelManagers.contains(activated)) {
                BaseActivity.setActivatedPanelManager(activated, false)
            }

            // With no selection and no visible editor, a new touch starts without a current text.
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

        // Text hit-testing and creation happen only in mode 6; any other mode dispatches normally.
        if (activated.mode == 6) {

            // Touches inside an open editor go straight to its children, so the caret and keyboard
            // keep working.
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
            val hitMarkup = (activated.isEnableFingerPen || isStylus(ev)).run {
                if (this) {
                    NoteListUtils.findTextAt(activated, ev.x, ev.y)
                } else {
                    null
                }
            }

            // A hit only happens with finger pen enabled or a stylus touch, because otherwise
            // hitMarkup stays null.
            if (hitMarkup != null) {
                // hit another text, select it
                if (hitMarkup != markup_text) {
                    // Selecting a text on a hidden layer is refused with a toast.
                    val curPage = activated.currentPage
                    if (curPage != null) {
                        val layer = curPage.layer
                        if (layer != null && !layer.isShown) {
                            ToastUtils.showToast(context, R.string.layer_hide)
                            return super.dispatchTouchEvent(ev)
                        }
                    }
                    // The open edit is committed without the mode reset (fromTouch false), then
                    // the hit text becomes the current selection.
                    finishEdit(false)
                    hide(mTextLayout!!)
                    text = hitMarkup
                    activated.selectionManager.selectMaterials(listOf(text!!))

                    activated.reDraw()
                    return super.dispatchTouchEvent(ev)
                } else if (markup_text == hitMarkup) {
                    text = hitMarkup
                }
            } else if (mTextLayout!!.isShown) {
                val rect = RectF(mTextLayout!!.x, mTextLayout!!.y, mTextLayout!!.x + mTextLayout!!.width, mTextLayout!!.y + mTextLayout!!.height)
                outset(rect, Utils.dpiTopixel(context, 20f))
                if (rect.contains(ev.x, ev.y)) {
                    return true
                }
            }

            //if is pen mode and touch with finger return by default
            if (activated.isPenModeAndFingerTouch(ev)) {
                // In pen mode a finger touch never creates text. An empty open editor is
                // discarded; a non-empty one only loses focus and its keyboard.
                if (visible(mTextLayout!!) && mEditTextView != null) {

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

            if (mEditTextView != null) {
                // finishEdit removes mTextLayout from this view, so it is attached again before
                // use.
                if (mTextLayout!!.parent == null) {
                    if (mEditTextView != null) {
                        show(mEditTextView!!)
                    }
                    addView(mTextLayout)
                }
                val view = mEditTextView ?: return super.dispatchTouchEvent(ev)

                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    if (mTextLayout!!.visibility == View.VISIBLE) {
                        // A down event while the editor is open commits it with fromTouch true,
                        // which also resets the mode to 0. This happens only with finger pen
                        // enabled.
                        if (activated.isEnableFingerPen) {
                            finishEdit(true)
                        }
                    } else {
                        val curPage = activated.currentPage
                        if (curPage != null) {
                            val layer = curPage.layer
                            // New text is not started on a hidden layer.
                            if (layer != null && !layer.isShown) {
                                ToastUtils.showToast(context, R.string.layer_hide)
                                return super.dispatchTouchEvent(ev)
                            }
                        }
                        view.setTextColor(activated.penColor)

                        if (mTextLayout!!.parent == null) {
                            addView(mTextLayout)
                        }
                        // Clearing text makes finishEdit insert new text instead of updating an
                        // existing one.
                        text = null
                        // The new editor takes a third of the panel's width, e.g. 400 px on a 1200
                        // px panel.
                        view.width = activated.width / 3
                        moveText(ev.x, ev.y)
                        view.setText("")
                        view.typeface = Typeface.DEFAULT
                        mTextLayout!!.visibility = View.VISIBLE
                        val userData = activated.noteUserData
                        val textInfo = userData.textInfo

                        // Styling comes from the user's saved text settings, not from any existing
                        // text.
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
     * Returns without action when linked zoom is on, when already editing, or when there is no
     * text to edit.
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

        // With auto-conversion on, a pending handwriting result becomes the text to edit and is
        // selected.
        if (text == null && activated.isAutoCovertToText && handWrtingText != null) {
            text = handWrtingText
            activated.setSelectMaterial(text!!, false)
        }
        if (text == null) {
            return
        }
        // Records when the current edit began.
        enterEditTextTime = Utils.currentTime()
        val moveView = moveTextView
        if (moveView != null) {
            hide(moveView)
        }

        val clickText = this.text!!
        val view = mEditTextView!!
        show(view)

        setTextViewSize(activated, view, clickText)

        // The text is marked invalid and its area redrawn while the editor shows its content.
        // finishEdit and destroy call valid() again.
        clickText.unvalid()
        activated.reDraw(clickText.rect())
        view.setText(clickText.content)
        view.setTextColor(clickText.color)

        if (mTextLayout!!.parent == null) {
            addView(mTextLayout)
        }

        // Selection bounds are in content coordinates and are mapped to screen positions through a
        // matrix. The selected page's own matrix replaces the panel's matrix when a selection is
        // active.
        val bounds = Rect(activated.selectionManager.selectionBounds())
        val screenMatrix = ShapeMatrix(activated.shapeMatrix)

        if (activated.isSelected) {
            textPage = panelManager?.selector?.currentPage

            if (textPage != null) {
                screenMatrix.set(textPage!!.pageMatrix(activated))
            }
        }

        moveText(activated.toScreenPosX(bounds.left, screenMatrix), activated.toScreenPosY(bounds.top, screenMatrix))
        // A zero pivot makes the scaling below grow from the top-left corner, where moveText
        // placed the editor.
        mTextLayout!!.pivotX = 0f
        mTextLayout!!.pivotY = 0f

        // The editor is stretched on one axis to match the text's aspect ratio. With wScale 1 and
        // hScale 2, scaleY becomes 2 and scaleX 1. With wScale 3 and hScale 1.5, scaleX becomes 2.
        if (clickText.wScale < clickText.hScale) {
            mTextLayout!!.scaleY = clickText.hScale / (clickText.wScale)
            mTextLayout!!.scaleX = 1f
        } else {
            mTextLayout!!.scaleX = clickText.wScale / (clickText.hScale)
            mTextLayout!!.scaleY = 1f
        }


        // The editor stays in mode 6 until a touch-driven finishEdit switches it back to 0.
        activated.setMode(6, false, true)

        mTextLayout!!.visibility = View.VISIBLE
        setupTextView(view, clickText)

        showIMM(mEditTextView!!)
    }

    fun finishEdit(fromTouch: Boolean) {

        // valid() is called and the handwriting result cleared even when the checks below return
        // early.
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
        // The editor's colour goes back to the pen colour, so the next new text starts in it.
        editText.setTextColor(activated.penColor)

        layout.visibility = View.GONE
        hide(editText)

        // The layout is removed only while attached to this view; dispatchTouchEvent re-adds it
        // when needed.
        if (layout.parent == this) {
            removeView(layout)
        }

        activated.isDirty = true
        activated.triggerActionChanged()

        // An existing text is updated through an UpdateTextAction added to the page's history. The
        // action is redone at once to apply the new content.
        if (text != null) {
            val action = UpdateTextAction(text!!, editText.text.toString())
            activated.addAction(activated.currentPage, action)
            action.redo(activated)
            text!!.valid()
            activated.reDrawAroundMaterial(text!!)
            text = null
        } else {
            // Empty new text is dropped. The size is converted from screen pixels to content
            // units, e.g. 48 px at scale 2 gives 24.
            if (editText.text.toString().length > 0) {
                activated.insertText(editText.text.toString(), editText.textSize.toFloat() / activated.scale, textLayoutX, textLayoutY, false, true)

                activated.isOperating = false

                val sharedPreferences = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                // The guide bubble shows only while the stored counter is below 1. Showing it
                // raises the counter, so it appears once.
                val guideEditText = sharedPreferences.getInt("guide_edit_text", 0)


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
                    // commit() writes the counter synchronously before continuing.
                    edit.commit()
                }
            }

        }

        val data = NoteBaseActivity.mUserData
        // The editor size is reset to the saved default in screen pixels, e.g. size 24 at scale 2
        // gives 48 px. It requires mUserData to be non-null.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, data!!.textInfo.size * activated.scale)
        editText.setText("")
        hideIMM()
        // A commit caused by another selection (fromTouch false) keeps the current mode.
        if (activated.mode == 6 && fromTouch) {
            activated.setMode(0, false, true)
        }
        activated.selectionManager.clearSelection()
    }

    /**
     * Never returns null. For an index with no child, a fresh unattached View is returned instead.
     */
    override fun getChildAt(index: Int): View {
        val childAt = super.getChildAt(index)
        if (childAt != null) {
            return childAt
        }
        return View(mContext)
    }


}
