/*
 * Drives a floating text toolbar: init wires its buttons, and each change to font, size, color,
 * bold, italic, underline or line spacing goes to the selected text objects, to the text being
 * handwritten, or to the default settings in NoteUserData.textInfo, which are saved after most
 * changes. Most actions find their panel through currentPanelManager, and when its board is a
 * PadWhiteBoard they also push the updated defaults into that board's text editor. showTextMenu
 * shows the toolbar and registers textOnGlobalLayoutListener, which keeps the toolbar at the
 * bottom of the visible window frame. hideTextEditor hides the toolbar unless exactly one text
 * stays selected, and it unregisters the listener. Popups for colors, fonts, line spacing and
 * handwriting options are built each time they open and are anchored to the tapped view.
 */
package com.obtenor.draw.tools

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.SwitchLayout
import com.obtenor.draw.views.adapter.FontDisplayAdapter
import com.obtenor.paint.core.FontSizeConverter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.KeyUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import com.zhouyou.view.seekbar.SignSeekBar
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class TextMenuTool(val layout: ViewGroup, val activity: NoteBaseActivity) {
    companion object {
        private const val HIDE_HINT_FONTS = "hide_hint_fonts"

        /**
         * Copies the file into PanelManager.NOTE_FONT_DIR under its own file name, so a font
         * directory path must end with a separator for this concatenation to work. Any exception
         * during the copy is logged and turned into false, and true means the copy finished.
         */
        fun importTtfToDir(path: String): Boolean {
            val srcFile = File(path)
            try {
                FileUtils.copyFile(srcFile, File(PanelManager.NOTE_FONT_DIR + srcFile.name))
            } catch (e: Exception) {
                XLog.error("copy font")
                return false
            }
            return true
        }

        /**
         * Copies the style of an existing text into the default text settings, so that the next
         * new text looks like this one. A null panel is a no-op. The size is truncated to an int
         * (a textSize of 24.7 becomes 24). Underline is not copied here, and spacingAdd is copied
         * only when the text is a MultiText.
         */
        fun updateInfoFromText(panelManager: PanelManager?, text: Text) {
            panelManager ?: return
            val textInfo = panelManager.noteUserData.textInfo
            textInfo.color = text.color
            textInfo.textUnderColor = text.fillColor
            textInfo.isBold = text.isTextBold
            textInfo.isItalic = text.isTextItalic
            textInfo.font = text.textFont
            textInfo.size = text.textSize.toInt()
            (text as? MultiText)?.let {
                textInfo.spacingAdd = it.spacingAdd
            }
        }
    }

    // Prefers the linked panel when zoom is linked and that panel is editing text
    internal val currentPanelManager: PanelManager?
        get() {
            var panel = BaseActivity.getActivatedPanelManager() ?: return null
            if (panel.isLinkZoom) {
                val other = panel.otherPanelManager
                if (other != null && other.isInText) {
                    panel = other
                }
            }
            return panel
        }

    /**
     * The `!!` makes every access throw when NoteBaseActivity.mUserData has not been set, so the
     * members below that use it need the user data to be loaded first.
     */
    private val noteUserData: NoteUserData
        get() = NoteBaseActivity.mUserData!!

    /**
     * The font size field's value at the moment it gained focus. The focus-lost handler falls back
     * to it when the typed value is empty or not positive.
     */
    private var beforeFontSize = 0
    /**
     * Set by a long press on the increase button so that the click which follows the press does
     * not add one more step. The touch listener uses it to keep stepping while the finger moves.
     */
    private var increaseLong = false
    /**
     * Time of the last size step made by the held increase button; it sets the pace of repeated
     * steps during a long press.
     */
    private var lastIncreaseTime = 0L
    private var decreaseLong = false
    private var lastDecreaseTime = 0L
    private val spacingAddView by lazy {
        layout.findViewById<SvgView>(R.id.spacing_add)
    }
    private val updateLineSpacing = AtomicInteger(0)
    private var setLineSpacingvalue = 0f
    /**
     * Needs layout to be attached to a ViewGroup parent at construction time, because the cast
     * fails otherwise. This parent supplies the visible-frame and on-screen-location readings used
     * to place the toolbar.
     */
    private val rootView = layout.parent as ViewGroup
    /**
     * The visible window frame from the last reposition. In init it starts as the root view's full
     * size, and showTextMenu uses it to place the toolbar before any layout pass has reported a
     * new frame.
     */
    private var lastRootVisibleFrame = Rect()
    private var textFontView: TextView? = null
    private var textMenuEdit: SvgView? = null
    private var handEdit: SvgView? = null
    private var inputWay: TextView? = null
    private val dpadLayout: ViewGroup by lazy { layout.findViewById<ViewGroup>(R.id.dpad) }
    private val textOperationLayout: ViewGroup by lazy {
        layout.findViewById<ViewGroup>(R.id.text_operation)
    }
    private var textBoldView: View? = null
    private var textItalicView: View? = null
    private var textUnderlineView: View? = null
    private var fontSizeView: TextView? = null
    private val textFontColor: SvgView
    private val textFontUnderColor: SvgView
    private val resources = activity.resources

    /**
     * Repositions the toolbar only when the top or bottom of the window's visible frame has
     * changed, such as when a soft keyboard opens or closes. Width changes alone are ignored, and
     * comparing with the stored frame avoids setting layout params on every layout pass.
     */
    val textOnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val visibleRect = Rect()
            rootView.getWindowVisibleDisplayFrame(visibleRect)
            if (layout == null) {
                return
            }

            if (lastRootVisibleFrame.top != visibleRect.top ||
                lastRootVisibleFrame.bottom != visibleRect.bottom
            ) {
                updateTextMenuPosition(visibleRect)
                lastRootVisibleFrame.set(visibleRect)
            }
        }
    }

    /**
     * Steps the font size down by 2 for every selected MultiText, clamped at 2. A textSize of 10.5
     * becomes (8.5).toInt() = 8, and a size of 3 gives 1, which is raised to 2. The last text in
     * the loop decides the value that is shown and stored as the default.
     */
    private fun decreaseFontSize() {
        val dialog = currentPanelManager ?: return
        val materials = dialog.selectedMaterials
        // Fallback used when the size field does not hold an integer; otherwise the displayed
        // number is converted back to an internal size.
        var size = 38

        try {
            val displaySize = fontSizeView!!.text.toString().toInt()
            size = FontSizeConverter.fromDisplaySize(displaySize)
        } catch (e: Exception) {

        }

        // Starts empty and collects each text's area from before the change. It is joined with the
        // selection bounds afterwards, so one redraw covers both the old and the new extent.
        val rect = Rect()
        for (material in materials) {
            if (material is MultiText) {
                val textLocal = material
                rect.union(textLocal.rect())

                val textLocalSize = (textLocal.textSize - 2).toInt()
                size = if (textLocalSize < 2) {
                    2
                } else {
                    textLocalSize
                }
                textLocal.textSize = size.toFloat()
            }
        }

        // With nothing selected, only the default size steps down by 2 from the displayed value,
        // and never below 2, as for selected texts.
        if (materials.isEmpty()) {
            size = maxOf(size - 2, 2)
        }

        fontSizeView?.text = FontSizeConverter.toDisplaySize(size).toString()
        noteUserData.textInfo.size = size
        val board = dialog.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(noteUserData.textInfo)
        }
        saveNoteUserData()
        // The selection frame is refreshed before its bounds are added to the redraw area, so the
        // frame drawn around a shrunken text is up to date.
        val selector = dialog.selector
        selector.updateBounds()
        rect.union(selector.boundsCopy)
        dialog.reDrawWidthPadding(rect)
    }

    /**
     * Steps every selected MultiText up by 2 with no upper limit. A textSize of 20.5 becomes 22.5
     * and is stored as 22. The size and font of the last selected MultiText become the defaults,
     * and with nothing selected only the default size from the field grows by 2.
     */
    private fun increaseFontSize() {
        val dialog = currentPanelManager ?: return
        val materials = dialog.selectedMaterials
        var size = 38

        try {
            val displaySize = fontSizeView!!.text.toString().toInt()
            size = FontSizeConverter.fromDisplaySize(displaySize)
        } catch (e: Exception) {

        }
        val rect = Rect()
        // Starts from the current default font and is replaced by the font of each selected
        // MultiText, so the default font follows the selection after a size change.
        var textFont = noteUserData.textInfo.font
        for (material in materials) {
            if (material is MultiText) {
                val textLocal = material
                rect.union(textLocal.rect())

                val newSize = textLocal.textSize + 2
                textLocal.textSize = newSize
                size = newSize.toInt()
                textFont = textLocal.textFont
            }
        }
        if (materials.isEmpty()) {
            size += 2
        }

        noteUserData.textInfo.font = textFont
        noteUserData.textInfo.size = size
        val board = dialog.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(noteUserData.textInfo)
        }
        saveNoteUserData()
        fontSizeView?.text = FontSizeConverter.toDisplaySize(size).toString()

        val selector = dialog.selector
        selector.updateBounds()
        rect.union(selector.boundsCopy)
        dialog.reDrawWidthPadding(rect)
    }

    internal fun saveNoteUserData() {
        activity.saveNoteUserData()
    }

    /**
     * Recolors the path named "path" in the color button's SVG and stores the color as the
     * default. The setting is saved even when no panel is active; the board's text editor is
     * updated only when a panel exists.
     */
    internal fun setTextFontColor(curTextColor: Int) {
        val textColor = textFontColor.findRichPathByName("path")
        textColor?.fillColor = curTextColor
        noteUserData.textInfo.color = curTextColor
        saveNoteUserData()
        val dialog = currentPanelManager ?: return
        val board = dialog.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(noteUserData.textInfo)
        }
    }

    /**
     * Works like setTextFontColor but for the color under the text. In the picker, 0 is the "no
     * color" entry.
     */
    internal fun setTextFontUnderColor(curTextColor: Int) {
        val textColor = textFontUnderColor.findRichPathByName("path")
        textColor?.fillColor = curTextColor
        noteUserData.textInfo.textUnderColor = curTextColor
        saveNoteUserData()
        val dialog = currentPanelManager ?: return
        val board = dialog.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(noteUserData.textInfo)
        }
    }

    /**
     * Stores the spacing as the default, then applies it to the first selected MultiText or,
     * failing that, to the text being handwritten. The area from before the change is joined with
     * the area after it, so the redraw also clears the region a text leaves when its lines move
     * closer.
     */
    private fun setTextLineSpacing(value: Float) {
        noteUserData.textInfo.spacingAdd = value
        saveNoteUserData()

        val dialog = currentPanelManager ?: return
        val board = dialog.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(noteUserData.textInfo)
        }

        val material = dialog.selectedMaterials.firstOrNull()
        val textInner = when {
            material is MultiText -> material
            else -> dialog.handWriteAi.getCurrentText()
        }
        if (textInner != null) {
            val rect = Rect(textInner.rect())
            textInner.spacingAdd = value
            rect.union(textInner.rect())
            dialog.reDrawWidthPadding(rect)
            dialog.drawScreen()
        }
    }

    /**
     * Builds a 7-column grid of preset colors plus a free color panel. Picking a color through the
     * panel updates the selection through selectionManager, with true as the first argument, and
     * also updates the default color. Grid clicks go to ColorItemClickListener, which receives the
     * same list, mode flag and panel.
     */
    private fun showColorPicker(anchor: View, isTextFill: Boolean) {
        val dialog = currentPanelManager ?: return
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.font_color_layout, null) as RelativeLayout
        val colorRecyclerView = contentView.findViewById<RecyclerView>(R.id.color_picker)
        colorRecyclerView.layoutManager = GridLayoutManager(activity, 7)
        val presetColors = NoteBaseActivity.mUserData!!.customColors
        // The under color picker offers "no color" (0) as its first entry
        if (!isTextFill) {
            // Inserts 0 at the front unless it is already there: [red, blue] becomes [0, red,
            // blue], [0, red] stays the same and [] becomes [0].
            if (presetColors.isEmpty()) {
                presetColors.add(0)
            } else if (presetColors[0] != 0) {
                presetColors.add(0, 0)
            }
        }
        val penColorAdapter =
            SquareColorPickerAdapter(
                activity,
                presetColors
            )
        val colorPanelView = contentView.findViewById<ColorPanelView>(R.id.pen_color_panel_view)
        penColorAdapter.setOnItemClickListener(
            ColorItemClickListener(
                penColorAdapter, presetColors,
                isTextFill, this, dialog
            )
        )

        colorRecyclerView.adapter = penColorAdapter
        colorPanelView.setOnColorChangedListener { color ->
            if (!isTextFill) {
                dialog.selectionManager.updateUnderColor(true, color)
                setTextFontUnderColor(color)
            } else {
                dialog.selectionManager.updateTextColor(true, color)
                setTextFontColor(color)
            }
            // Clears the highlight first and then highlights the grid entry that matches the
            // chosen color, if there is one, so a stale highlight does not stay on a swatch.
            penColorAdapter.updatePosition(-1)
            penColorAdapter.notifyDataSetChanged()
            penColorAdapter.updatePositionWithColor(color)
            colorPanelView.currentColor = color
            penColorAdapter.notifyDataSetChanged()
        }

        DialogUtils.showDialog(activity, contentView, anchor, false) {
        }
    }

    private var fontsAdapter: FontDisplayAdapter? = null
    private var fontsListView: RecyclerView? = null

    /**
     * Uses the activated panel directly rather than currentPanelManager. Both switches start from
     * that panel's hwAi settings, and their changes go to the listener classes attached to them.
     */
    private fun showHandWriteSettings(anchor: View) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        val hwAi = panelManager.noteUserData.hwAi
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.handwrite_settings, null) as RelativeLayout
        val bubbleLayout = BubbleLayout(activity)
        bubbleLayout.setBubbleColor(activity.resources.getColor(R.color.dialog_background_color))

        val compactLines = contentView.findViewById<SwitchLayout>(R.id.compact_lines)
        compactLines.isChecked = hwAi.compactLines
        compactLines.setOnCheckedChangeListener(CompactLinesCheckedListener())

        val colorSplit = contentView.findViewById<SwitchLayout>(R.id.color_split)
        colorSplit.isChecked = hwAi.colorSplit
        colorSplit.setOnCheckedChangeListener(ColorSplitCheckedListener())

        BubbleDialog(activity)
            .setBubbleContentView(contentView)
            .setBubbleLayout(bubbleLayout)
            .setTransParentBackground()
            .setClickedView(anchor)
            .apply { setPosition(BubbleDialog.Position.TOP) }
            .show()
    }

    /**
     * The seek bar starts from the first selected MultiText's spacing, or from the default spacing
     * when no MultiText is first in the selection.
     */
    private fun showSpacingAdd(anchor: View) {
        val panelManager = currentPanelManager ?: return

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.text_spacing_add_settings, null) as RelativeLayout
        val bubbleLayout = BubbleLayout(activity)
        val resources = activity.resources
        bubbleLayout.setBubbleColor(resources.getColor(R.color.dialog_background_color))

        val bubbleDialog =
            BubbleDialog(activity)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
                .setClickedView(anchor)

        val seekbarSpacingAdd = contentView.findViewById<SignSeekBar>(R.id.sb_spacing_add)
        seekbarSpacingAdd.configBuilder.secondTrackColor(activity.getColor(R.color.app_color)).build()

        var progress = panelManager.noteUserData.textInfo.spacingAdd
        val material = panelManager.selectedMaterials.firstOrNull()
        if (material != null) {
            if (material is MultiText) {
                progress = material.spacingAdd
            }
        }
        seekbarSpacingAdd.setProgress(progress)

        val lsText = contentView.findViewById<TextView>(R.id.spacing_add_text)
        // Truncates for display and pads to width 2 with %2d: a spacing of 3.7 is shown as " 3".
        lsText.text = resources.getString(R.string.line_spacing) + String.format(": %2d", progress.toInt())

        seekbarSpacingAdd.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
                seekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // Only changes made by the user are applied, so the setProgress call above does
                // not write the initial value back into the text.
                if (fromUser) {
                    setTextLineSpacing(progressFloat)
                    lsText.text = resources.getString(R.string.line_spacing) + String.format(": %2d", progress)
                }
            }

            override fun getProgressOnActionUp(
                seekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
            }

            override fun getProgressOnFinally(
                seekBar: SignSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }
        })

        bubbleDialog.setPosition(BubbleDialog.Position.TOP)
        bubbleDialog.show()
    }

    /**
     * Does nothing unless the font list popup is open, because fontsAdapter is set when that popup
     * opens and cleared when it closes. The file name is lowercased with Locale.ENGLISH, so
     * "Font.TTF" passes the "ttf" suffix test. The copy runs off the UI thread, and the adapter
     * update and scroll run back on it.
     */
    fun importTTF(path: String) {
        // Captured into a local so that closing the popup during the background copy does not null
        // the adapter used by the UI-thread callback.
        val fontsAdapter = fontsAdapter ?: return
        val lowerPath = FileUtils.getFileName(path).lowercase(Locale.ENGLISH)
        if (lowerPath.endsWith("ttf")) {
            Utils.runInNewThread {
                val srcFile = File(path)
                if (importTtfToDir(path)) {
                    Utils.runInUIThread {
                        fontsAdapter.addFont("font/" + srcFile.name)
                        fontsListView?.smoothScrollToPosition(0)
                    }
                }
            }
        }
    }

    /**
     * Opens the file picker limited to ".ttf" files. The result comes back through the activity's
     * onActivityResult under request code 259, which the handler must match. Failures to start it
     * are logged and otherwise ignored.
     */
    private fun showTTFFontSelector() {
        try {
            val intent = Intent()
            intent.component = ComponentName(activity, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 128)
            intent.putExtra("suffixes", arrayOf(".ttf"))
            activity.startActivityForResult(intent, 259)
            activity.startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    /**
     * Converts the visible frame's bottom from screen coordinates to coordinates inside the root
     * view. With bottom 1500, a toolbar height of 120 and the root view's top at 60, y becomes
     * 1500 - 120 - 60 = 1320. addRule replaces any earlier rule of the same kind, so repeated
     * calls do not pile up rules.
     */
    private fun updateTextMenuPosition(visibleRect: Rect) {
        if (layout == null) {
            return
        }

        val location = IntArray(2)
        rootView.getLocationOnScreen(location)
        val params = layout.layoutParams as RelativeLayout.LayoutParams

        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.y =
            (
                visibleRect.bottom -
                    layout.height - location[1] + 0
                ).toFloat()
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layout.layoutParams = params
    }

    /**
     * Returns at once when the toolbar is already hidden. Otherwise the check is posted through
     * Utils.runInUIThread with 1 as its argument, so it reads the selection as it is at that later
     * point. The toolbar stays up only when exactly one selected material is a Text; the layout
     * listener is removed in every case.
     */
    fun hideTextEditor() {
        if (!layout.visible()) {
            return
        }

        Utils.runInUIThread(1) {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager == null) {
                layout.hide()
            } else if (!panelManager.isSelected) {
                layout.hide()
            } else {
                val materials = panelManager.selectedMaterials
                val size = materials.size
                // This condition holds only for a size of exactly 1.
                if (size > 0 && size <= 1) {
                    if (materials.first() !is Text) {
                        layout.hide()
                    }
                } else {
                    layout.hide()
                }
            }

            try {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(
                    textOnGlobalLayoutListener
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * When deselected in mode 6, or while auto conversion to text is on, the toolbar is kept. When
     * selected with a single MultiText, the toolbar's bold, italic and underline states are synced
     * to that text and its edit button is shown.
     */
    fun onSelected(selected: Boolean) {
        if (!selected) {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null) {
                if (panelManager.mode == 6) {
                    return
                } else if (panelManager.isAutoCovertToText) {
                    return
                }
            }
            hideTextEditor()
            return
        }

        // This branch returns after a single MultiText has been handled. For any other selection
        // it leaves textMenuEdit hidden and falls through to the handEdit branch below, which
        // repeats the same checks.
        val textMenuEdit = this.textMenuEdit
        if (textMenuEdit != null) {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null && panelManager.isSelected) {
                if (panelManager.selectionManager.hasText()) {
                    showTextMenu()
                }

                textMenuEdit.hide()

                val materials = panelManager.selectedMaterials
                if (materials.size == 1) {
                    val text = materials.first()
                    if (text is MultiText) {
                        textMenuEdit.show()
                        textUnderlineView?.isActivated = text.isTextUnderline
                        textBoldView?.isActivated = text.isTextBold
                        textItalicView?.isActivated = text.isTextItalic
                        return
                    }
                }
            }
        }

        val handEdit = handEdit
        handEdit ?: return
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null && panelManager.isSelected) {
            if (panelManager.selectionManager.hasText()) {
                showTextMenu()
            }

            handEdit.hide()

            val materials = panelManager.selectedMaterials
            if (materials.size == 1) {
                val text = materials.first()
                if (text is MultiText) {
                    handEdit.show()
                    textUnderlineView?.isActivated = text.isTextUnderline
                    textBoldView?.isActivated = text.isTextBold
                    textItalicView?.isActivated = text.isTextItalic
                }
            }
        }
    }

    /**
     * With isDefault false, the selected text, or the board's editor text while the board is
     * editing, is first copied into the defaults through updateInfoFromText. In both cases the
     * toggles, color swatches, font label and edit buttons are then redrawn from the defaults, and
     * the editor receives them.
     */
    fun refreshFontStatus(isDefault: Boolean) {
        val dialog = currentPanelManager ?: return
        val textInfo = noteUserData.textInfo
        val board = dialog.board
        if (!isDefault) {
            var text: Text? = dialog.selectionManager.getSelectedText()
            if (board is PadWhiteBoard || text != null) {
                (board as? PadWhiteBoard)?.let {
                    if (it.isEditing) {
                        // The editor's text takes priority over the selection while the board is
                        // editing.
                        val textEditor = (board as PadWhiteBoard).editorText
                        if (textEditor != null) {
                            text = textEditor
                        }
                    }
                }

                if (text != null) {
                    updateInfoFromText(dialog, text!!)
                }
            }
        }

        textUnderlineView?.isActivated = textInfo.isUnderline
        textBoldView?.isActivated = textInfo.isBold
        textItalicView?.isActivated = textInfo.isItalic
        val textColor = textFontColor.findRichPathByName("path")
        textColor?.fillColor = textInfo.color
        val textFontColor = textFontUnderColor.findRichPathByName("path")
        textFontColor?.fillColor = textInfo.textUnderColor

        // An empty name, "Default" or MultiText.builtInFont is shown as the localized default font
        // label. Unlike the label set in init, this one does not check that the font file exists.
        textFontView?.let {
            val fontName = noteUserData.textInfo.font
            it.text =
                if (fontName.isEmpty() || fontName == "Default" || MultiText.builtInFont == fontName
                    ) {
                    activity.resources.getString(R.string.default_font)
                } else {
                    FileUtils.getFileNameWithoutSuffix(fontName)
                }
        }
        // The keyboard edit button is shown only while auto conversion is on and the panel is
        // painting; otherwise the handwriting edit button is shown. Both are changed only when the
        // keyboard edit button exists.
        textMenuEdit?.let {
            if (dialog.isAutoCovertToText && dialog.isPainting) {
                it.show()
                handEdit?.hide()
            } else {
                it.hide()
                handEdit?.show()
            }
        }

        if (board is PadWhiteBoard) {
            board.updateTextEditor(textInfo)
        }
    }

    /**
     * Starts from the handwriting layout (handEdit, direction pad, input_way2). It switches to the
     * keyboard layout (textMenuEdit, text operations, input_way1) only in mode 0 with auto
     * conversion on. The size and colors shown come from a single selected text when there is one,
     * and from the defaults otherwise.
     */
    fun showTextMenu() {
        val view = layout
        // Uses the last stored frame so the toolbar is placed before the layout listener is
        // registered at the end of this method.
        updateTextMenuPosition(lastRootVisibleFrame)
        this.textMenuEdit?.hide()
        this.handEdit?.show()
        this.inputWay?.setText(R.string.input_way2)
        view.show()
        dpadLayout.show()
        textOperationLayout.hide()

        val panelManager = currentPanelManager
        if (panelManager != null) {
            if (panelManager.mode == 0 && panelManager.isAutoCovertToText) {
                this.textMenuEdit?.show()
                this.handEdit?.hide()
                this.inputWay?.setText(R.string.input_way1)
                dpadLayout.hide()
                textOperationLayout.show()
            } else if (panelManager.mode == 6) {
                this.textMenuEdit?.hide()
                this.handEdit?.show()
                this.inputWay?.setText(R.string.input_way2)
                dpadLayout.show()
                textOperationLayout.hide()
            }
        }

        view.startAnimation(
            AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom)
        )

        var textSize = noteUserData.textInfo.size
        val fontSize = view.findViewById<TextView>(R.id.font_size)
        var foreColor = noteUserData.textInfo.color
        var underColor = noteUserData.textInfo.textUnderColor
        currentPanelManager?.let {
            val panelManager = it
            val materials = panelManager.selectedMaterials
            if (materials.size == 1) {
                val textTarget = materials.first()
                if (PanelUtils.isText(textTarget)) {
                    val text = textTarget as Text
                    textSize = text.textSize.toInt()
                    foreColor = text.color
                    underColor = text.fillColor
                }
            }
        }

        fontSize.text = FontSizeConverter.toDisplaySize(textSize).toString()
        // Copies the shown size into the defaults without saving, so the size buttons step from
        // the size of the selected text.
        noteUserData.textInfo.size = textSize

        var textColor = this.textFontColor.findRichPathByName("path")
        textColor?.fillColor = foreColor

        textColor = textFontUnderColor.findRichPathByName("path")
        textColor?.fillColor = underColor

        rootView.viewTreeObserver.addOnGlobalLayoutListener(textOnGlobalLayoutListener)
    }

    init {
        textFontView = layout.findViewById(R.id.font)

        textMenuEdit = layout.findViewById(R.id.edit)
        handEdit = layout.findViewById(R.id.edit_Hand)
        inputWay = layout.findViewById(R.id.keyboard_input)
        // All font, style and size controls are wired only when the layout contains the font label
        // view; the size buttons and color buttons further down are wired in every case.
        textFontView?.let {
            layout.findViewById<View>(R.id.edit).setOnClickListener {
                BaseActivity.getActivatedPanelManager()?.let { manager ->
                    val board = manager.board
                    if (board is PadWhiteBoard) {
                        board.enterEditorMode()
                    }
                }
            }

            layout.findViewById<View>(R.id.edit_Hand).setOnClickListener {
                BaseActivity.getActivatedPanelManager()?.let { manager ->
                    manager.mode = 0
                    manager.isAutoCovertToText()
                }
            }

            textBoldView = layout.findViewById(R.id.bold)
            // There are three targets. With a selection, the selection's bold state is flipped.
            // While handwriting text, the current text is flipped and redrawn in this panel and in
            // its linked panel. Otherwise only the default is flipped, saved and shown. The
            // button's active state follows the target in each case.
            textBoldView?.setOnClickListener {
                val dialog = currentPanelManager
                if (dialog != null) {
                    if (dialog.isSelected) {
                        dialog.selectionManager.setTextBold(
                            !dialog.selectionManager.isTextBold()
                        )
                        it.setActivated(dialog.selectionManager.isTextBold())
                    } else if (dialog.isInText) {
                        val text = dialog.handWriteAi.getCurrentText()
                        if (text != null) {
                            text.isTextBold = !text.isTextBold
                            dialog.reDrawAroundMaterial(text)

                            val otherNoteContainerPanel =
                                dialog.otherPanelManager
                            if (otherNoteContainerPanel != null) {
                                val refreshPanel = otherNoteContainerPanel
                                refreshPanel.reDrawAroundMaterial(text)
                            }
                            it.setActivated(text.isTextBold)
                        }
                    } else {
                        val isBold = !it.isActivated
                        it.setActivated(isBold)
                        noteUserData.textInfo.isBold = isBold
                        saveNoteUserData()
                        refreshFontStatus(true)
                    }
                }
            }

            textItalicView = layout.findViewById(R.id.italic)
            // Uses the same three-way routing as bold. The default is changed only when mUserData
            // is present, which here is read without `!!`.
            textItalicView?.setOnClickListener {
                val panel = currentPanelManager
                if (panel != null) {
                    if (panel.isSelected) {
                        panel.selectionManager.setTextItalic(
                            !panel.selectionManager.isTextItalic()
                        )
                        it.setActivated(panel.selectionManager.isTextItalic())
                    } else if (panel.isInText) {
                        val text = panel.handWriteAi.getCurrentText()
                        if (text != null) {
                            text.isTextItalic = !text.isTextItalic
                            panel.reDrawAroundMaterial(text)
                            val otherNoteContainerPanel =
                                panel.otherPanelManager
                            if (otherNoteContainerPanel != null) {
                                val refreshPanel = otherNoteContainerPanel
                                refreshPanel.reDrawAroundMaterial(text)
                            }
                            it.setActivated(text.isTextItalic)
                        }
                    } else {
                        val isItalic = !it.isActivated
                        it.setActivated(isItalic)
                        val userData = NoteBaseActivity.mUserData
                        if (userData != null) {
                            userData.textInfo.isItalic = isItalic
                            saveNoteUserData()
                            refreshFontStatus(true)
                        }
                    }
                }
            }

            textUnderlineView = layout.findViewById(R.id.underline)
            // Uses the same three-way routing as bold and italic, applied to underline.
            textUnderlineView?.setOnClickListener {
                val panel = currentPanelManager
                if (panel != null) {
                    if (panel.isSelected) {
                        panel.selectionManager.setTextUnderline(
                            !panel.selectionManager.isTextUnderline()
                        )
                        it.setActivated(panel.selectionManager.isTextUnderline())
                    } else if (panel.isInText) {
                        val text = panel.handWriteAi.getCurrentText()
                        if (text != null) {
                            text.isTextUnderline = !text.isTextUnderline
                            panel.reDrawAroundMaterial(text)
                            val otherNoteContainerPanel =
                                panel.otherPanelManager
                            if (otherNoteContainerPanel != null) {
                                val refreshPanel = otherNoteContainerPanel
                                refreshPanel.reDrawAroundMaterial(text)
                            }
                            it.setActivated(text.isTextUnderline)
                        }
                    } else {
                        val isUnderline = !it.isActivated
                        it.setActivated(isUnderline)
                        val userData = NoteBaseActivity.mUserData
                        if (userData != null) {
                            userData.textInfo.isUnderline = isUnderline
                            saveNoteUserData()
                            refreshFontStatus(true)
                        }
                    }
                }
            }

            // The label falls back to the default font text when the name is empty or no file
            // exists at NOTE_DIR + "/" + name. "Default" is shown as the localized default label
            // only when such a file exists.
            val fontName = noteUserData.textInfo.font
            val file = File(PanelManager.NOTE_DIR + "/" + fontName)

            it.text =
                if (fontName.isNotEmpty() && file.exists()) {
                    if (fontName == "Default") {
                        resources.getString(
                            R.string.default_font
                        )
                    } else {
                        FileUtils.getFileNameWithoutSuffix(fontName)
                    }
                } else {
                    resources.getString(
                        R.string.default_font
                    )
                }

            val fontSize = layout.findViewById<TextView>(R.id.font_size)
            fontSizeView = fontSize
            fontSize.text = FontSizeConverter.toDisplaySize(NoteBaseActivity.mUserData!!.textInfo.size).toString()
            fontSize.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
            // On gaining focus, the shown value is remembered. On losing focus, the typed value is
            // applied. A value of 0 or less is replaced by the remembered one, and a non-number
            // keeps the current default size. An empty field is restored to the remembered value
            // and nothing is applied. The default size is stored before the selection check, so it
            // changes even when the selection is not a single MultiText.
            fontSize.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    var size = noteUserData.textInfo.size
                    try {
                        var displaySize = fontSize.text.toString().toInt()
                        if (displaySize <= 0) {
                            displaySize = beforeFontSize
                        }
                        size = FontSizeConverter.fromDisplaySize(displaySize)
                    } catch (e: Exception) {
                    }
                    if (fontSize.text.toString().isEmpty()) {
                        fontSize.text = beforeFontSize.toString()
                        return@setOnFocusChangeListener
                    }

                    val dialog = currentPanelManager ?: return@setOnFocusChangeListener
                    noteUserData.textInfo.size = size
                    if (dialog.isSelected) {
                        val materials = dialog.selectedMaterials
                        if (materials.size == 1) {
                            val textTarget = materials.first()
                            if (textTarget is MultiText) {
                                // The rect from before resizing is joined with the new one, so the
                                // redraw covers whichever of the two is larger.
                                val rect = textTarget.rect()
                                textTarget.textSize = size.toFloat()

                                val targetRect = textTarget.rect()
                                rect.union(targetRect)

                                noteUserData.textInfo.size = size
                                dialog.selectionManager.updateSelectedRect(targetRect)
                                dialog.reDrawWidthPadding(rect)
                                dialog.handleSelectedRelease(targetRect)
                            }
                        }
                    } else {
                        refreshFontStatus(true)
                    }
                    saveNoteUserData()
                } else {
                    try {
                        beforeFontSize = fontSize.text.toString().toInt()
                    } catch (e: Exception) {
                    }
                }
            }

            // Enter or the IME Done action clears focus, which triggers the focus-lost handler
            // above to commit the size. Returning false leaves the rest of the key handling to the
            // system.
            fontSize.setOnEditorActionListener { v, actionId, event ->
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && v != null) {
                    v.clearFocus()
                }
                if (actionId == EditorInfo.IME_ACTION_DONE && v != null) {
                    v.clearFocus()
                }
                false
            }
            // Returns early when checkProFeature fails. The hint row stays hidden for good once
            // its hide button has been tapped, because that choice is committed to shared
            // preferences. The font list marks the selected text's font when there is a selection,
            // and the default font otherwise.
            it.setOnClickListener { v ->
                if (!activity.checkProFeature(R.string.text_font)) {
                    return@setOnClickListener
                }

                val inflater = LayoutInflater.from(activity)
                val bubbleLayout = BubbleLayout(activity)
                bubbleLayout.setBubbleColor(
                    resources
                        .getColor(R.color.dialog_background_color)
                )

                val listLayout =
                    inflater.inflate(R.layout.font_list_layout, null) as ViewGroup
                val hintFont = listLayout.findViewById<View>(R.id.hint_font)
                val hideHint = listLayout.findViewById<View>(R.id.hide_hint)
                val fontSharedPreferences =
                    activity.getSharedPreferences(
                        NoteConstants.SHARED_PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                    )
                val hintHidden = fontSharedPreferences.getBoolean(HIDE_HINT_FONTS, false)
                if (hintHidden) {
                    hintFont?.hide()
                    hideHint?.hide()
                }
                hideHint?.setOnClickListener {
                    val editor = fontSharedPreferences.edit()
                    editor.putBoolean(HIDE_HINT_FONTS, true)
                    editor.commit()
                    hintFont?.hide()
                    hideHint.hide()
                }
                val recyclerView = listLayout.findViewById<RecyclerView>(R.id.list)

                val panel = currentPanelManager ?: return@setOnClickListener
                val currentFont =
                    if (panel.isSelected) {
                        panel.selectionManager.getSelectedText()?.textFont
                    } else {
                        noteUserData.textInfo.font
                    }
                val adapter =
                    FontDisplayAdapter(
                        activity, PanelUtils.getFonts(), currentFont
                    )
                // Publishing the adapter and list lets importTTF add newly imported fonts while
                // this popup is open. The dismiss listener below clears both so importTTF stops
                // updating them.
                fontsAdapter = adapter
                fontsListView = recyclerView
                val linearLayoutManager =
                    LinearLayoutManager(activity)
                val fontHead = listLayout.findViewById<View>(R.id.font_head)
                fontHead.setOnClickListener {
                    showTTFFontSelector()
                }
                linearLayoutManager.orientation = LinearLayout.VERTICAL
                recyclerView.layoutManager = linearLayoutManager
                recyclerView.adapter = adapter
                adapter.onItemClickListener = FontItemClickListener(this, adapter, it, v)
                val bubbleDialog =
                    BubbleDialog(activity)
                        .setBubbleContentView(listLayout)
                        .setBubbleLayout(bubbleLayout)
                        .setTransParentBackground()
                        .setClickedView(v)
                bubbleDialog.setPosition(BubbleDialog.Position.TOP)
                bubbleDialog.setOnDismissListener {
                    fontsAdapter = null
                    fontsListView = null
                }
                bubbleDialog.show()
            }
        }

        // A tap steps once. A long press steps once and sets increaseLong, so the click that
        // follows it is swallowed. While the press is held, each ACTION_MOVE more than 330
        // Utils.currentTime() units after the last step adds another step; holding still without
        // moving does not repeat. A new ACTION_DOWN clears the flag.
        layout.findViewById<View>(R.id.font_width_increase)?.apply {
            setOnClickListener {
                if (!increaseLong) {
                    increaseFontSize()
                }
                increaseLong = false
            }

            setOnLongClickListener {
                increaseLong = true
                lastIncreaseTime = Utils.currentTime()
                increaseFontSize()
                false
            }

            // Keeps increasing while the long-pressed finger moves
            setOnTouchListener { v, event ->
                if (event.isDown()) {
                    increaseLong = false
                }

                if (increaseLong && event.actionMasked == MotionEvent.ACTION_MOVE) {
                    val currentTime = Utils.currentTime()
                    if (currentTime - lastIncreaseTime > 330) {
                        increaseFontSize()
                        lastIncreaseTime = currentTime
                    }
                }
                // Returning false leaves click and long-click detection running alongside this
                // listener.
                false
            }
        }

        // Mirrors the increase button with decreaseLong and lastDecreaseTime, using the same 330
        // threshold.
        layout.findViewById<View>(R.id.font_width_decrease)?.apply {
            setOnClickListener {
                if (!decreaseLong) {
                    decreaseFontSize()
                }
                decreaseLong = false
            }

            setOnLongClickListener { v ->
                decreaseLong = true
                lastDecreaseTime = Utils.currentTime()
                decreaseFontSize()
                false
            }

            setOnTouchListener { v, event ->
                if (event.isDown()) {
                    decreaseLong = false
                }

                if (decreaseLong && event.actionMasked == MotionEvent.ACTION_MOVE) {
                    val currentTime = Utils.currentTime()
                    if (currentTime - lastDecreaseTime > 330) {
                        decreaseFontSize()
                        lastDecreaseTime = currentTime
                    }
                }
                false
            }
        }

        textFontColor = layout.findViewById<View>(R.id.font_color) as SvgView
        textFontColor.setOnClickListener { v ->
            showColorPicker(v, true)
        }
        textFontUnderColor = layout.findViewById<View>(R.id.font_under_color) as SvgView
        textFontUnderColor.setOnClickListener { v ->
            showColorPicker(v, false)
        }

        layout.findViewById<View>(R.id.text_blank).setOnClickListener {
            currentPanelManager?.handWriteAi?.insertBlank(true)
        }

        layout.findViewById<View>(R.id.text_delete).setOnClickListener {
            currentPanelManager?.handWriteAi?.deleteText(true)
        }

        layout.findViewById<View>(R.id.text_return).setOnClickListener {
            currentPanelManager?.handWriteAi?.insertReturn(true)
        }

        layout.findViewById<View>(R.id.hwai_settings).setOnClickListener { v ->
            showHandWriteSettings(v)
        }

        // The board must be a PadWhiteBoard or null, because the cast throws for any other type.
        // While the board is editing, its edit text is focused first so the sent key goes to it.
        layout.findViewById<View>(R.id.dpad_left).setOnClickListener {
            val board = BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?
            if (board != null && board.isEditing) {
                board.editText?.requestFocus()
            }
            KeyUtils.sendKey(KeyEvent.KEYCODE_DPAD_LEFT)
        }

        layout.findViewById<View>(R.id.dpad_right).setOnClickListener {
            val board = BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?
            if (board != null && board.isEditing) {
                board.editText?.requestFocus()
            }
            KeyUtils.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        }

        layout.findViewById<View>(R.id.dpad_top).setOnClickListener {
            val board = BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?
            if (board != null && board.isEditing) {
                board.editText?.requestFocus()
            }
            KeyUtils.sendKey(KeyEvent.KEYCODE_DPAD_UP)
        }

        layout.findViewById<View>(R.id.dpad_bottom).setOnClickListener {
            val board = BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?
            if (board != null && board.isEditing) {
                board.editText?.requestFocus()
            }
            KeyUtils.sendKey(KeyEvent.KEYCODE_DPAD_DOWN)
        }

        layout.findViewById<View>(R.id.key_paste).setOnClickListener {
            KeyUtils.sendKey(279)
        }

        // While the board is editing, the edit is finished. Otherwise the selection is cleared and
        // redrawn when there is one, auto conversion is turned off while painting with it on, or
        // the panel is put back to mode 0 in any other case.
        layout.findViewById<View>(R.id.done).setOnClickListener {
            val board = BaseActivity.getActivatedPanelManager()?.board as PadWhiteBoard?
            if (board != null) {
                if (!board.isEditing) {
                    BaseActivity.getActivatedPanelManager()?.let {
                        if (it.isSelected) {
                            it.unselectAll()
                            it.reDraw()
                        } else if (it.isPainting && it.isAutoCovertToText
                        ) {
                            if (activity is PadActivity) {
                                (activity as PadActivity).disableAutoCovertText()
                            }
                        } else {
                            it.mode = 0
                        }
                    }
                } else {
                    board.finishEdit(false)
                }
            }
        }

        // Seeds the stored frame with the root view's current size, which is the frame
        // showTextMenu uses until the layout listener records a real one.
        lastRootVisibleFrame.set(0, 0, rootView.width, rootView.height)
        spacingAddView.setOnClickListener {
            showSpacingAdd(it)
        }
    }
}
