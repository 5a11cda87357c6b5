package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.EraserUtils
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.padActivityFeatures.MoreSettings
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.xujiaji.happybubble.BubbleDialog
import com.zhouyou.view.seekbar.SignSeekBar

@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    companion object {
        var showTextCollection: Boolean = true
        var mBucket: String = RESOURCE_ROOT + "assets"

        val defaultPenColorPickerSpanCount: Int = 6

        /**
         * Read from PanelManager on every access, not cached.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    var url: String? = null
    var userDragging = false
    private var historyNotesAdapter: NotePageAdapater? = null
    private var textMenuTool: TextMenuTool? = null

    val pageButtons: PageButtons = PageButtons(this)
    val moreSettings: MoreSettings = MoreSettings(this)
    val eraser = EraserUtils(this)
    val penSettings: PenSettings = PenSettings(this)
    val penBoxUtils: PenBox = PenBox(this)

    var penWidthDialog: Dialog? = null

    private var penWidth = 0f

    var mPenWidthSeekBarLayout: View? = null
    var mPenWidthSeekBar: SignSeekBar? = null
    var mPenWidthDes: SvgView? = null
    var mPenWidthIns: SvgView? = null

    var historyNotesButton: SvgView? = null

    var tvNoteName: TextView? = null
    var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    var eraseBox: LinearLayout? = null

    var isVerticalScreen = true

    var penBox: PenBoxLayout? = null

    /**
     * Toasts go through runInUIThread so these can be called from background threads.
     */
    fun showPasswordEmptyHint() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.password_hint))
        }
    }

    fun showOpenNoteFailed() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.open_note_failed))
        }
    }

    fun showOpenNotePasswordFailed() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.message_password_error))
        }
    }

    fun showHistoryNotes() {
        val historyNotesButton = this.historyNotesButton
        historyNotesButton!!.setActivated(true)
        // When the history layout is already visible, only the button state changes.
        if (getNoteHistoryLayout().visible()) {
            return
        }
        getNoteHistoryLayout().show()
        val tabLayout = TabManager.getInstance().getTabLayout()
        // The layout is pushed below the tab bar only while the bar is visible.
        if (tabLayout != null && tabLayout.visibility == View.VISIBLE) {
            setMarginTop(getNoteHistoryLayout(), resources.getDimensionPixelSize(R.dimen.tab_height))
        }

        val adapter = this.historyNotesAdapter
        if (adapter != null) {
            adapter.updateHistoryList()
            adapter.notifyDataSetChanged()
        }

        getHistoryNotesList().show()
    }

    fun showExportImageDialog() {
        Export.showExportImageDialog(this)
    }

    fun showExportPdfDialog() {
        Export.showExportPdfDialog(this)
    }

    /**
     * Without an active manager nothing happens and no loading indicator is shown.
     */
    fun shareNote() {
        val manager = getActivatedPanelManager() ?: return

        showLoading()

        // The PDF is written off the UI thread into the cache directory, named by document index,
        // e.g. index 3 gives "3.pdf"; user data is saved afterwards on the same thread.
        Utils.runInNewThread { handle ->
            manager.saveScreenToPdf(getDocumentCacheFile(this).getAbsolutePath(),
                getDocumentIndex().toString() + ".pdf", handle)
            manager.saveUserData()
        }
    }

    fun showBackgroundSettingsDialog() {
        // Only one background settings dialog is opened at a time.
        if (backgroundSettingsDialog != null) {
            return
        }

        val manager = getActivatedPanelManager()
        if (manager == null) {
            return
        }
        // Nothing is shown without an active manager and a current page.
        val page = manager.getCurrentPage()
        if (page == null) {
            return
        }

        var isDoublePage = if (manager.isFixedPageMode) manager.getNoteUserData().isDoublePage else false
        showBackgroundSettingsDialog(page)
    }

    fun showLayers() {
        pageButtons.showLayers()
    }

    fun undo(manager: PanelManager?) {
        Panel.undo(manager, this)
    }

    fun showMoreWindow() {
        moreSettings.showMoreWindow()
    }

    /**
     * 设置笔粗细
     */
    fun showPenWidthSeekBar(view: SvgView) {
        // Inflated once and reused on later calls.
        if (mPenWidthSeekBarLayout == null) {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mPenWidthSeekBarLayout =
                inflater.inflate(R.layout.pen_width_seekbar_layout, null) as ViewGroup
            mPenWidthSeekBar = mPenWidthSeekBarLayout!!.findViewById(R.id.pen_width_seekbar)
            mPenWidthDes = mPenWidthSeekBarLayout!!.findViewById(R.id.width_des)
            mPenWidthIns = mPenWidthSeekBarLayout!!.findViewById(R.id.width_ins)
        }

        if (mPenWidthSeekBar != null) {
            SkinManager.setSignSeekbarTheme(this, mPenWidthSeekBar!!)
            // The layout is inflated once and shared by all pen buttons, so the listeners are
            // replaced on every call to bind them to the current view.
            mPenWidthSeekBar!!.onProgressChangedListener =
                object : SignSeekBar.OnProgressChangedListener {
                    override fun onProgressChanged(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                        b: Boolean,
                    ) {
                        // Width changes are applied only when the flag is set;
                        // getProgressOnFinally below saves whatever value the drag ended on.
                        if (b) {
                            penWidth = v

                            setPenWidthStrokeWidth(view, v)
                            view.invalidate()
                            setPenWidth(v)
                            clearAndResetTimer()
                        }
                    }

                    override fun getProgressOnActionUp(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                    ) {
                    }

                    override fun getProgressOnFinally(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                        b: Boolean,
                    ) {
                        savePenWidthViewSize(view, v)
                    }
                }
        }

        // Steps by 1 and only when the current width is above 1, so the result stays above 0: 2
        // becomes 1, and at 1 nothing changes.
        if (mPenWidthDes != null) {
            mPenWidthDes!!.setOnClickListener { v ->
                var width = penWidth(view)
                if (width > 1) {
                    penWidth = width - 1
                    setPenSizeSeekBarPosition(this, view, penWidth)
                    setPenWidth(penWidth)
                    savePenWidthViewSize(view, penWidth)
                }
            }
        }
        // Increments only below 20: 19 becomes 20, and at 20 nothing changes.
        if (mPenWidthIns != null) {
            mPenWidthIns!!.setOnClickListener { v ->
                var width = penWidth(view)
                if (width < 20) {
                    penWidth = width + 1
                    setPenSizeSeekBarPosition(this, view, penWidth)
                    setPenWidth(penWidth)
                    savePenWidthViewSize(view, penWidth)
                }
            }
        }

        // An activated pen with its dialog already open returns here and leaves that dialog as it
        // is; an activated pen always shows the dialog otherwise.
        val activated = view.isActivated
        if (activated && penWidthDialog != null) {
            return
        }
        // An inactive pen only opens the width menu when the user has not turned it off
        var showPenDialog = true
        if (!activated) {
            if (NoteBaseActivity.mUserData != null) {
                showPenDialog = NoteBaseActivity.mUserData!!.isShowPenMenu
            }
        }

        mPenWidthSeekBar!!.setProgress(penWidth(view))

        // The one-time guide bubble also turns off the pen menu, so after it a tap on an inactive
        // pen no longer opens the width dialog (see the check above) and a second tap on the
        // active pen is needed.
        if (NoteBaseActivity.mUserData!!.isShowPenMenu) {
            val prefs = getSharedPreferences()
            val guideMenuTime = prefs.getInt("guide_show_pen_color", 0)
            // The stored count starts at 0 and is raised once, so the bubble appears at most once.
            if (guideMenuTime < 1) {
                val tipView = TextView(this)
                tipView.setTextColor(-0x1000000)
                tipView.setText(R.string.show_color_window_for_click_again)
                (((BubbleDialog(this)
                    .setBubbleContentView(tipView) as BubbleDialog)
                    .setClickedView(view) as BubbleDialog)
                    .setPosition(BubbleDialog.Position.RIGHT) as BubbleDialog)
                    .show()

                // commit writes synchronously, so the count is stored before the method continues.
                val editor = prefs.edit()
                NoteBaseActivity.mUserData!!.setShowPenMenu(false)
                saveNoteUserData()
                editor.putInt("guide_show_pen_color", guideMenuTime + 1)
                editor.commit()
            }
        }

        // The width of the pen being opened is applied immediately, before any slider change.
        setPenWidth(penWidth(view))
        val location = IntArray(2)
        val resources = this.resources
        view.getLocationOnScreen(location)
        // Only one width dialog is kept: the previous one is dismissed, and the dismiss callback
        // clears the field so the check above sees no open dialog.
        if (penWidthDialog != null) {
            penWidthDialog!!.dismiss()
        }
        if (showPenDialog) {
            penWidthDialog = DialogUtils.showDialog(
                this,
                mPenWidthSeekBarLayout!!,
                view,
                isHVToolbarVertical
            ) { penWidthDialog = null }
        }
    }

    fun showEditNoteNameDialog(view: View) {
        val contentView = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.change_note_name, null as ViewGroup?) as ViewGroup
        val dialog = DialogUtils.showDialog(this, contentView, view, BubbleDialog.Position.BOTTOM, null, true, false, 1) {
            KeyboardUtils.hideKeyboard(it)
        }

        val urlInput = contentView.findViewById<EditText>(R.id.home_url)
        val mTipsText = contentView.findViewById<View>(R.id.tips_text) as TextView
        val btnConfirm = contentView.findViewById<View>(R.id.confirm) as Button

        val manager = getActivatedPanelManager()
        if (manager != null) {
            val noteName = "" + manager.getNoteName()
            tvNoteName!!.text = noteName
            urlInput.setText(noteName)
        }

        // Confirm stays disabled until the text is edited, then follows whether the field is
        // empty.
        btnConfirm.isEnabled = false
        urlInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                mTipsText.hide()
                btnConfirm.isEnabled = !TextUtils.isEmpty(urlInput.text)
            }
        })
        btnConfirm.setOnClickListener { v ->
            val session = DialogUtils.getKeyboardHandler(dialog)
            if (session != null) {
                session.post {
                    hideInputMethod(v)
                }
            } else {
                hideInputMethod(v)
            }

            val name = urlInput.getText().toString()
            if (TextUtils.isEmpty(name)) {
                ToastUtil.show(this, getString(R.string.empty_notename))
            } else {
                // The duplicate lookup is skipped when the name equals the shown name, so
                // confirming an unchanged name is not rejected as a duplicate.
                val isDuplicate = !TextUtils.equals(name, tvNoteName!!.getText().toString()) && NoteUtils.isDuplicateNoteName(this, name)
                if (!isDuplicate) {
                    // The verified name, not the typed text, is what gets stored, shown and passed
                    // to setUrl.
                    val noteName = PanelManager.verifyNoteName(name)
                    setNoteName(this, noteName)
                    tvNoteName!!.setText(noteName)
                    setUrl(noteName)
                } else {
                    mTipsText.text = this.getString(R.string.duplicate_note_name) ?: ""
                    mTipsText.visibility = 0
                    val context = mTipsText.context
                    val color = SkinManager.getEditDisableFocusBackgroundDrawable(context)!!.color!!.getColor(intArrayOf(-16842910), 0)
                    mTipsText.setTextColor(color)
                }
            }
        }
        contentView.findViewById<View>(R.id.duplicate).setOnClickListener {
            mTipsText.hide()
            dialog?.dismiss()
        }
    }

    fun showEraseGroup() {
        eraseBox?.show()
    }

    @SuppressLint("WrongViewCast")
    fun showPenColorPicker(currentView: SvgView, type: Int) {
        penSettings.showPenColorPicker(currentView, type)
    }

    fun showEraserSettings(v: View, bshowText: Boolean) {
        eraser.showEraserSettings(v, bshowText)
    }

    fun showShapes(v: View, first: Boolean, textSettings: Boolean) {
        ShapeFeatures.showShapes(this, v, first, textSettings)
    }

    fun updateActivatedPen() {
        penBoxUtils.updateActivatedPen()
    }

    fun showCollectPenBox(v: View, penType: PanelManager.PenType) {
        penBoxUtils.showCollectPenBox(v, penType)
    }

    @SuppressLint("SuspiciousIndentation")
    fun showSelectionMode(v: View, textSelected: Boolean) {
        val shared = getSharedPreferences()
        if (this.textSelectedGuideTime < 2) {
            this.textSelectedGuideTime = shared.getInt("guide_selection", 0)
            if (this.textSelectedGuideTime <= 2) {
                val editor = shared.edit()
                editor.putInt("guide_selection", this.textSelectedGuideTime + 1)
                editor.commit()
            }
        }

        // The counter advances on every call, but the stored guide count is only read while the
        // field is below 2 and only written while the stored value is at most 2, so it stops at 3.
        // On a fresh install the first two calls open the dialog even for an inactive button (1,
        // then 2); from the third call, or any later launch, only an activated button opens it.
        if (++this.textSelectedGuideTime > 2 && !v.isActivated) {
            return
        }
        val layout = inflaterLayout(R.layout.select_mode_settings)
        val mSelectMode = layout.findViewById<CheckBox>(R.id.text_select)
        val guidTime = shared.getInt("guide_long_pressed_selection", 0)
        var mSelectSeat = layout.findViewById<ImageView>(R.id.guid)

        // The animated guide is shown on the first three opens (stored 0, 1, 2), then the image is
        // hidden.
        if (guidTime < 3) {
            val glide = Glide.with(this)
            val request = glide.load("file:///android_asset/area_select.gif")
            request.asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mSelectSeat);
            val editor = shared.edit()
            editor.putInt("guide_long_pressed_selection", guidTime + 1)
            editor.commit()
        } else {
            mSelectSeat.hide()
        }

        var mSelectInfo = layout.findViewById<TextView>(R.id.info);
        // From API 24 the flag form of fromHtml is used; older versions only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            mSelectInfo.setText(Html.fromHtml(resources.getString(R.string.guide_long_pressed_area), 0))
        } else {
            mSelectInfo.setText(Html.fromHtml(resources.getString(R.string.guide_long_pressed_area)))
        }

        mSelectMode.setChecked(NoteBaseActivity.mUserData!!.isTextSelectedMode)
        mSelectMode.setOnCheckedChangeListener { buttonView, isChecked ->
            NoteBaseActivity.mUserData!!.isTextSelectedMode = isChecked;
            this.getMCanvasView().setTextSelectedMode(isChecked);
            updateActivatedTools();
        }
        var mOnlySelectPen = layout.findViewById<CheckBox>(R.id.only_select_pen);
        mOnlySelectPen.setChecked(NoteBaseActivity.mUserData!!.getSelectType() == 1);
        mOnlySelectPen.setOnCheckedChangeListener { buttonView, isChecked -> NoteBaseActivity.mUserData!!.setSelectType(if (isChecked) 1 else 0); }
        SkinManager.setCheckBoxTheme(this, mSelectMode)
        SkinManager.setCheckBoxTheme(this, mOnlySelectPen)

        var mAddSeat = layout.findViewById<SvgView>(R.id.add_to_penbox);
        var mRemove = layout.findViewById<SvgView>(R.id.remove);

        var mAddInfo = layout.findViewById<View>(R.id.ll_collection);
        var removeLayout = layout.findViewById<View>(R.id.rl_remove);
        var position = false;
        if (textSelected) {
            mSelectInfo.hide();
            mSelectSeat.hide();
            mAddInfo.hide();
            removeLayout.show();
        } else {
            mSelectInfo.show();
            mAddInfo.show();
            removeLayout.hide();
        }

        // Declared before the listeners so the remove action can dismiss the dialog once it is
        // assigned below; the add action leaves it open.
        var selectionDialog: Dialog? = null

        mAddSeat.setOnClickListener { view ->
            val manager = getActivatedPanelManager()
            if (manager != null) {
                manager.discardSelectedItems()
            }

            updateActivatedTools()
            updatePenSettings(manager)
            updateSelectedSettings()
            updateRemoveItem()
        }
        mRemove.setOnClickListener { view ->
            val manager = getActivatedPanelManager()
            if (manager != null) {
                manager.deleteSelectedItems()
            }

            updateActivatedTools()
            updatePenSettings(manager)
            updateSelectedSettings()
            updateRemoveItem()
            selectionDialog?.dismiss()
        }
        // For text selection the dialog flag is true when the pen box sits left or right and false
        // for any other or no position; otherwise it follows the toolbar orientation.
        if (textSelected) {
            if (this.penBox?.position != PenBoxData.Position.left) {
                if ((this.penBox?.position ?: null) == PenBoxData.Position.right) {
                    position = true
                } else {
                    position = false
                }
            } else {
                position = true
            }
        } else {
            position = this.isHVToolbarVertical
        }

        selectionDialog =
            DialogUtils.showDialog(this, layout, v, position) { }
    }

    var textSelectedGuideTime = 0

    fun showTextMenu() {
        textMenuTool?.showTextMenu()
    }

    private val mCaptureRect = Rect()
    var viewCapture: View? = null

    /**
     * Rect.set copies the coordinates, so later changes to the caller's rect do not alter the
     * stored capture area.
     */
    fun startCapture(rect: Rect) {
        mCaptureRect.set(rect)
        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        startActivityForResult(mediaProjectionManager!!.createScreenCaptureIntent(), 1011)
    }

    /**
     * Watches the system auto-rotate setting; descendant URIs are not observed.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        //获取contentR
        private var resolver: ContentResolver = contentResolver

        /**
         * 注册监听
         */
        fun register() {
            //获取系统发生改变的Uri
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
        }

        /**
         * 取消注册监听
         */
        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Any change re-applies the orientation sensor setting, without checking which URI
         * changed.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            //值发生改变，不管改变的Uri是否是需要监听的Uri
            enableOrientationSensor(this@PadActivity)
        }
    }

}
