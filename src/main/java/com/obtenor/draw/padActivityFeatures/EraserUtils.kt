/*
 * Builds and wires the eraser controls for the drawing screen: a hidden size/mode strip kept on
 * the activity, and a settings dialog rebuilt on each opening. initEraseWindow inflates the strip
 * once, attaches its listeners and restores the saved eraser size. It must run before
 * showEraserSettings, because the dialog copies its size and mode buttons from that strip and
 * forwards clicks to it with performClick. Eraser size and flags live in
 * NoteBaseActivity.mUserData. The erase scope lives in PanelGlobalSettings. The pen box tool info
 * holds a per-tool eraser mode.
 */
package com.obtenor.draw.padActivityFeatures

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.clearTimer
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.setPanelMode
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.SwitchLayout
import com.obtenor.paint.gson.note.EraserMode
import com.obtenor.paint.gson.note.PanelGlobalSettings
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

/**
 * Holds no UI of its own. Every view it touches is stored on or looked up through the given
 * activity, so it must live no longer than that activity.
 */
class  EraserUtils( val activity : PadActivity ) {
    /**
     * Number of times the settings dialog has been shown; -1 means the stored count has not been
     * read yet.
     */
    private var eraserGuideTime = -1

    /**
     * Removes the highlight from all three size buttons and then colours the border of
     * selectedEraser with app_color. Stroke colour 0 is fully transparent, so only one border
     * shows. A null selectedEraser leaves all three borders cleared.
     */
    private fun setSelectedEraser(it: EraserUtils, selectedEraser: SvgView?) {
        val eraseSmall = it.activity.findViewById<SvgView?>(R.id.erase_small)
        eraseSmall?.findRichPathByName("border")?.setStrokeColor(0);

        val eraseMedium = it.activity.findViewById<SvgView?>(R.id.erase_medium)
        eraseMedium?.findRichPathByName("border")?.setStrokeColor(0);

        val eraseLarge= it.activity.findViewById<SvgView?>(R.id.erase_large)
        eraseLarge?.findRichPathByName("border")?.setStrokeColor(0);

        selectedEraser?.findRichPathByName("border")?.setStrokeColor(it.activity.getColor(R.color.app_color));
    }



    // for eraser group
    fun initEraseWindow() {
        // The strip is inflated and added to contentView only once. On later calls only the code
        // below this block runs again, so eraseSizeList never receives the three layouts twice.
        if (activity.eraseBox == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            activity.eraseBox = inflater.inflate( R.layout.eraser_layout, null) as LinearLayout
            activity.eraseBox!!.apply {
                activity.mEraseLargeLayout = findViewById( R.id.erase_large_layout)
                activity.mEraseMediumLayout = findViewById( R.id.erase_medium_layout)
                activity.mEraseSmallLayout = findViewById( R.id.erase_small_layout)
                activity. eraseSizeList.add(activity.mEraseLargeLayout!!)
                activity.eraseSizeList.add(activity.mEraseMediumLayout!!)
                activity.eraseSizeList.add(activity.mEraseSmallLayout!!)
                // The strip stays in the layout but starts GONE; something else must make it
                // visible.
                activity.contentView!!.addView(this)
                visibility = View.GONE
                activity.mEraseSizeView = findViewById( R.id.erase_size_view)
            }
        }
        // These lookups and the listeners below run on every call. setOnClickListener replaces the
        // earlier handler, so repeated calls do not stack handlers.
        activity. modeEraseSize = activity.eraseBox!!.findViewById( R.id.mode_erase_size)
        activity.modeEraseMaterial =
            activity.eraseBox!!.findViewById( R.id.mode_erase_material)
        // Tapping the eraser tool while it is already active opens the settings at once. Otherwise
        // the tool is switched to after a 50 ms delay.
        activity.eraseView!!.setOnClickListener {
            // 清空打开笔袋的记录，重新选择笔袋工具
            activity.penBox?.updateCurrentToolInfo(null)
            // A second tap on the current tool only opens the settings; it does not switch tools
            // again.
            if (it.isActivated) {
                activity.showEraserSettings(it)
                return@setOnClickListener
            }
            // After the delay, the strip shows only the mode button the user can switch to. In
            // mode 1 the material button is visible; in any other mode the size button is visible.
            // The panel mode is then set to the current eraseMode.
            Utils.runInUIThread( 50) { _ ->
                activity.showEraserSettings(it)
                activity.showEraseGroup()
                activity.eraseBox?.findViewById<ViewGroup>(R.id.buttons)?.hide()
                val mode = activity.eraseMode
                if (mode == 1) {
                    activity.modeEraseMaterial?.visibility = View.VISIBLE
                    activity.modeEraseSize?.visibility = View.GONE
                } else {
                    activity.modeEraseMaterial?.visibility = View.GONE
                    activity.modeEraseSize?.visibility = View.VISIBLE
                }
                setPanelMode(activity, activity.eraseMode)
            }
        }
        // erase mode 1: by size, 2: by material
        activity.modeEraseSize?.setOnClickListener {
            // Both mode buttons only update activity.eraseMode after 50 ms. The dialog's mode
            // buttons reach these handlers through performClick.
            Utils.runInUIThread( 50) {
                activity.eraseMode = 1
            }
        }
        activity.modeEraseMaterial?.setOnClickListener {
            Utils.runInUIThread( 50) {
                activity.eraseMode = 2
            }
        }

        // Restores the last saved erase mode. This fails if mUserData has not been loaded before
        // this call.
        activity.eraseMode = NoteBaseActivity.mUserData!!.eraseMode;

        val eraserSmall = activity.findViewById<SvgView?>(R.id.erase_small)
        // The icons forward to their surrounding layouts, so a tap on either one runs the same
        // size handler.
        eraserSmall?.setOnClickListener {
            activity.mEraseSmallLayout?.performClick()
        }

        val eraserMedium = activity.findViewById<SvgView?>(R.id.erase_medium)
        eraserMedium?.setOnClickListener {
            activity.mEraseMediumLayout?.performClick()
        }

        val eraserLarge= activity.findViewById<SvgView?>(R.id.erase_large)
        eraserLarge?.setOnClickListener {
            activity.mEraseLargeLayout?.performClick()
        }

        // Each size handler applies the size to the activity, stores it in mUserData, saves the
        // user data and then highlights the matching icon. Sizes are 13 small, 23 medium and 33
        // large.
        activity.mEraseMediumLayout!!.setOnClickListener {
            activity.setEraserSize(23)
            NoteBaseActivity.mUserData!!.eraseSize = 23
            activity.saveNoteUserData()
            val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_medium)

            setSelectedEraser(this, selectedEraser);
        }

        activity.mEraseSmallLayout!!.setOnClickListener {
            activity.setEraserSize(13)
            NoteBaseActivity.mUserData!!.eraseSize = 13
            activity.saveNoteUserData()
            val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_small)

            setSelectedEraser(this, selectedEraser);
        }

        activity.mEraseLargeLayout!!.setOnClickListener {
            activity.setEraserSize(33)
            NoteBaseActivity.mUserData!!.eraseSize = 33
            activity.saveNoteUserData()
            val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_large)

            setSelectedEraser(this, selectedEraser);
        }

        // All three layouts are deactivated first, so exactly one ends up activated by the when
        // below.
        activity.mEraseLargeLayout!!.setActivated(false)
        activity.mEraseMediumLayout!!.setActivated(false)
        activity.mEraseSmallLayout!!.setActivated(false)
        // Restores the saved size. A value other than 23 or 33, such as 0 for new data, falls to
        // the small size 13. The saved value itself is not rewritten here.
        when (NoteBaseActivity.mUserData!!.eraseSize) {
            23 -> {
                activity.setEraserSize(23)
                activity.mEraseMediumLayout!!.setActivated(true)

                val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_medium)
                setSelectedEraser(this, selectedEraser);
            }
            33 -> {
                activity.setEraserSize(33)
                activity.mEraseLargeLayout!!.setActivated(true)

                val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_large)
                setSelectedEraser(this, selectedEraser);
            }
            else -> {
                // Fallback case: for example, a stored 20 becomes 13 on the pen, but mUserData
                // still holds 20 until the user picks a size.
                activity.setEraserSize(13)
                activity.mEraseSmallLayout!!.setActivated(true)

                val selectedEraser = activity.findViewById<SvgView?>(R.id.erase_small)
                setSelectedEraser(this, selectedEraser);
            }
        }
    }

    fun showEraserSettings(v: View, forceNewGuide: Boolean = false) {
        // The stored count is read once per instance and increased in storage only while it is 0
        // or 1. Trace: the first session stores 1 and the in-memory count becomes 1 after showing.
        // A later call in the same session shows again and reaches 2. From then on the early
        // return below applies.
        if (eraserGuideTime < 0) {
            val sp = activity.sharedPreferences
            eraserGuideTime = sp.getInt("guide_eraser", 0)
            if (eraserGuideTime <= 1) {
                val editor = sp.edit()
                editor.putInt("guide_eraser", eraserGuideTime + 1)
                editor.commit()
            }
        }
        // 用户可以自己打开看三次，再之后非第一次点工具就不显示了
        if (eraserGuideTime > 1 && !v.isActivated) {
            // Once the count passes 1, the dialog opens only when the tapped tool view is already
            // activated.
            return
        }
        // Counts this showing in memory only; storage was updated at most once above.
        eraserGuideTime++
        val settings = activity.inflaterLayout(R.layout.eraser_settings_layout)
        val cleanPage = settings.findViewById<View>(R.id.clean_page)
        val cleanDoublePage = settings.findViewById<ViewGroup>(R.id.clean_double_page)
        val eraseOnlyPen = settings.findViewById<SwitchLayout>(R.id.erase_only_pen)
        val eraseOnlyMark = settings.findViewById<SwitchLayout>(R.id.erase_only_mark)
        val revertToEraseAll = settings.findViewById<SwitchLayout>(R.id.revert_to_erase_all)
        val onlyEraseStroke = settings.findViewById<SwitchLayout>(R.id.only_erase_stroke)
        val pressureErase = settings.findViewById<SwitchLayout>(R.id.pressure_erase)
        val pressureEraseValue = settings.findViewById<SignSeekBar>(R.id.pressure_erase_value)
        val add2PenBox = settings.findViewById<SvgView>(R.id.add_to_penbox)
        val remove = settings.findViewById<SvgView>(R.id.remove)
        val llCollection = settings.findViewById<View>(R.id.ll_collection)
        val rlRemove = settings.findViewById<View>(R.id.rl_remove)
        // forceNewGuide swaps the add-to-pen-box row for the remove row, and it also changes how
        // the dialog's orientation is chosen at the end.
        if (forceNewGuide) {
            rlRemove.show()
            llCollection.hide()
        } else {
            rlRemove.hide()
            llCollection.show()
        }
        val llEraserLayout = settings.findViewById<LinearLayout>(R.id.ll_eraser_layout)
        // The dialog always lays the eraser row and size row out horizontally, whatever
        // orientation the layout file sets.
        llEraserLayout.orientation = LinearLayout.HORIZONTAL
        llEraserLayout.gravity = Gravity.CENTER_VERTICAL
        val mEraseSizeView = settings.findViewById<LinearLayout>(R.id.erase_size_view)
        mEraseSizeView.orientation = LinearLayout.HORIZONTAL
        val modeEraseSize = settings.findViewById<SvgView>(R.id.mode_erase_size)
        val modeEraseMaterial = settings.findViewById<SvgView>(R.id.mode_erase_material)
        val mEraseLargeLayout = settings.findViewById<View>(R.id.erase_large_layout)
        val mEraseMediumLayout = settings.findViewById<View>(R.id.erase_medium_layout)
        val mEraseSmallLayout = settings.findViewById<View>(R.id.erase_small_layout)
        // Tool info of the pen box entry in use. It is null when there is no pen box or when the
        // eraser was chosen from the toolbar, since the eraser click clears it first.
        val info = (if (activity.penBox == null) null else activity.penBox!!.currentToolInfo)
        if (info != null) {
            // Per-tool mode 1 shows the size row and offers a switch to material mode. Mode 2
            // hides the size row. Null info or any other value keeps the layout's defaults.
            if (info.eraserMode == 1) {
                modeEraseSize.hide()
                modeEraseMaterial.show()
                mEraseSizeView.show()
            } else if (info.eraserMode == 2) {
                modeEraseSize.show()
                modeEraseMaterial.hide()
                mEraseSizeView.hide()
            }
        }
        // Besides toggling the local buttons, this forwards to the strip's button so
        // activity.eraseMode changes too. When the dialog was opened from a pen box tool, the new
        // mode is also written back to that tool.
        modeEraseSize.setOnClickListener {
            it.hide()
            modeEraseMaterial.show()
            mEraseSizeView.show()
            activity.modeEraseSize?.performClick()
            if (info != null) {
                info.eraserMode = 1
                activity.penBox?.updateCurrentToolInfo(info)
            }
        }
        modeEraseMaterial.setOnClickListener {
            it.hide()
            modeEraseSize.show()
            mEraseSizeView.hide()
            activity.modeEraseMaterial?.performClick()
            if (info != null) {
                info.eraserMode = 2
                activity.penBox?.updateCurrentToolInfo(info)
            }
        }
        // Same mapping as in initEraseWindow: 23 marks medium, 33 marks large, anything else marks
        // small.
        val eraserSize = NoteBaseActivity.mUserData!!.eraseSize
        when (eraserSize) {
            23 -> mEraseMediumLayout.isActivated = true
            33 -> mEraseLargeLayout.isActivated = true
            else -> mEraseSmallLayout.isActivated = true
        }

        // Each size button keeps the three local buttons mutually exclusive. It then clicks the
        // matching strip layout, which applies and saves the size and moves the highlight.
        mEraseLargeLayout.setOnClickListener {
            it.isActivated = true
            mEraseMediumLayout.isActivated = false
            mEraseSmallLayout.isActivated = false
            activity.mEraseLargeLayout?.performClick()
        }

        mEraseMediumLayout.setOnClickListener {
            it.isActivated = true
            mEraseSmallLayout.isActivated = false
            mEraseLargeLayout.isActivated = false
            activity.mEraseMediumLayout?.performClick()
        }

        mEraseSmallLayout.setOnClickListener {
            it.isActivated = true
            mEraseMediumLayout.isActivated = false
            mEraseLargeLayout.isActivated = false
            activity.mEraseSmallLayout?.performClick()
        }
        // Declared before the listeners and assigned at the end of this method. The lambdas
        // capture the variable itself, so a tap after the dialog is shown dismisses that dialog.
        var eraserDialog: Dialog? = null
        // Adds the current eraser settings to the pen box as an eraser tool.
        add2PenBox.setOnClickListener {
            activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_ERASER)
        }
        remove.setOnClickListener {
            activity.penBox?.removeTool()
            eraserDialog?.dismiss()
        }
        // The switches below are only preset when user data exists; otherwise they keep their
        // layout defaults.
        val userData = NoteBaseActivity.mUserData
        if (userData != null) {
            revertToEraseAll.isChecked = userData.isRevertToEraseAllAfterWriting
            onlyEraseStroke.isChecked = userData.isOnlyEraseStroke
            if (pressureEraseValue != null) {
                pressureEraseValue.isEnabled = userData.isPressureErase
                // The threshold is stored from 0 to 1 and shown on a 0 to 100 bar. For example,
                // 0.35 is shown as 35. The second track uses the theme colour only while pressure
                // erase is on.
                pressureEraseValue.configBuilder
                    .max(100f).progress(userData.pressureEraseThreshold * 100).secondTrackColor(if (pressureEraseValue.isEnabled)
                        SkinManager.getThemeColor(activity) else activity.getColor(R.color.icon_color_inner))
                    .build()
                // Only changes made by the user are saved and sent on. Progress 42 becomes a
                // threshold of 0.42 under key_pressure_erase_value.
                pressureEraseValue.onProgressChangedListener = object :
                    SignSeekBar.OnProgressChangedListener {
                    override fun onProgressChanged(
                        signSeekBar: SignSeekBar,
                        progress: Int,
                        progressFloat: Float,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            userData.pressureEraseThreshold = progress.toFloat() / 100
                            activity.sendSettingsChange(
                                "key_pressure_erase_value",
                                userData.pressureEraseThreshold
                            )
                        }
                    }

                    // Release and final progress callbacks are not used; saving happens in
                    // onProgressChanged.
                    override fun getProgressOnActionUp(
                        bubbleSeekBar: SignSeekBar,
                        progress: Int,
                        progressFloat: Float
                    ) {
                    }

                    override fun getProgressOnFinally(
                        bubbleSeekBar: SignSeekBar,
                        progress: Int,
                        progressFloat: Float,
                        fromUser: Boolean
                    ) {
                    }
                }
            }
            pressureErase.isChecked = userData.isPressureErase
        }

        // The two scope switches are preset before their listeners are attached, so setting them
        // here writes nothing back. The mode all leaves both switches unchecked.
        when (PanelGlobalSettings.getInstance().eraserMode) {
            EraserMode.onlyPen ->
                eraseOnlyPen.isChecked = true
            EraserMode.onlyMark ->
                eraseOnlyMark.isChecked = true
            else -> {}
        }

        eraseOnlyPen.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                //清除标注/注释勾选
                eraseOnlyMark.isChecked = false
                // The scope is written after the other switch is unchecked. Any value that
                // switch's own listener writes in response is overwritten with onlyPen.
                PanelGlobalSettings.getInstance().eraserMode =
                    EraserMode.onlyPen
            } else {
                if (!eraseOnlyPen.isChecked) {
                    PanelGlobalSettings.getInstance().eraserMode =
                        EraserMode.all
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }
        eraseOnlyMark.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Mirror of the pen-only switch. Checking one clears the other, and unchecking the
                // last checked switch returns the scope to all.
                eraseOnlyPen.isChecked = false
                PanelGlobalSettings.getInstance().eraserMode =
                    EraserMode.onlyMark
            } else {
                if (!eraseOnlyMark.isChecked) {
                    PanelGlobalSettings.getInstance().eraserMode =
                        EraserMode.all
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }

        // These two flags are only stored in mUserData here; nothing in this method saves them or
        // sends them on.
        revertToEraseAll.setOnCheckedChangeListener { buttonView, isChecked ->
            val userData = NoteBaseActivity.mUserData
            userData?.isRevertToEraseAllAfterWriting = isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }
        onlyEraseStroke.setOnCheckedChangeListener { buttonView, isChecked ->
            val userData = NoteBaseActivity.mUserData
            userData?.isOnlyEraseStroke = isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }
        // Turning pressure erase on or off also enables the threshold bar and recolours its track.
        // The new state is then broadcast with key key_eraser and the boolean value. Without user
        // data, nothing changes apart from the tracking call.
        pressureErase.setOnCheckedChangeListener { buttonView, isChecked ->
            val userData = NoteBaseActivity.mUserData
            if (userData != null) {
                val seekBar = pressureEraseValue
                userData.isPressureErase = isChecked
                seekBar.isEnabled = isChecked
                val builder = seekBar.configBuilder
                if (builder != null) {
                    builder.secondTrackColor(if (isChecked)
                        SkinManager.getThemeColor(activity) else activity.getColor(R.color.icon_color_inner))
                        ?.build()
                }
                val intent = Intent("com.britefen.settings_set")
                intent.putExtra("key", "key_eraser")
                intent.putExtra("value", isChecked)
                activity.sendBroadcast(intent)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }

        // The row forwards to its icon, so both run the single clear-page handler.
        settings.findViewById<View>(R.id.clean_page).setOnClickListener {
            settings.findViewById<View>(R.id.sv_clean_page)?.performClick()
        }

        // The settings dialog is closed before the confirmation opens. With no activated panel
        // manager, nothing else happens.
        settings.findViewById<SvgView?>(R.id.sv_clean_page)?.setOnClickListener {
            eraserDialog?.dismiss()

            val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener

            val customView = LayoutInflater.from(activity).inflate(R.layout.clean_dialog, null) as ViewGroup
            val tvMessage = customView.findViewById<TextView>(R.id.message)
            // When the current layer is hidden, the hide label is added to the message in
            // parentheses, so the user knows the clear affects content they cannot see.
            val isCurrentPageHidden = panelManager.getCurrentPage()?.getCurrentLayer()?.visible == false
            if (isCurrentPageHidden) {
                tvMessage.text = tvMessage.text.toString() + "(" + activity.getString(R.string.hide) + ")"
            }

            val tempEraserDialog = DialogUtils
                .showDialog(activity, customView, v, activity.isHVToolbarVertical, true, false) { }

            customView.findViewById<View>(R.id.cancel).setOnClickListener { tempEraserDialog.dismiss() }
            customView.findViewById<View>(R.id.confirm).setOnClickListener{ v ->
                tempEraserDialog.dismiss()
                // On confirm, the board is cleared. Outside fixed page mode it is also reset. Then
                // the timer is cleared and the panel returns to mode 0.
                panelManager.cleanBoardAction(true)
                if (!panelManager.isFixedPageMode) {
                    panelManager.resetBoard()
                }

                clearTimer(activity)
                setPanelMode(activity, 0)
            }
        }

        val cleanPageLeft: View = settings.findViewById(R.id.clean_left_page);
        val cleanPageRight: View = settings.findViewById(R.id.clean_right_page)

        // Clears the left page of the current spread after the user confirms. Unlike the
        // single-page clear, it does not reset the board, clear the timer or change the panel
        // mode.
        cleanPageLeft.setOnClickListener {
            eraserDialog?.dismiss()

            val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener

            val dialogCustomView = LayoutInflater.from(activity).inflate(R.layout.clean_dialog, null) as ViewGroup
            val tvMessage = dialogCustomView.findViewById<TextView>(R.id.message)
            tvMessage.setText(R.string.layer_clear_left)
            val isCurrentPageHidden = panelManager.getCurrentPage()?.getCurrentLayer()?.visible == false
            if (isCurrentPageHidden) {
                tvMessage.text = tvMessage.text.toString() + "(" + activity.getString(R.string.hide) + ")"
            }
            val tempEraserDialog: Dialog = DialogUtils
                .showDialog(activity, dialogCustomView, v, activity.isHVToolbarVertical, true, false) { }

            dialogCustomView.findViewById<View>(R.id.cancel).setOnClickListener { tempEraserDialog.dismiss() }
            dialogCustomView.findViewById<View>(R.id.confirm).setOnClickListener {
                tempEraserDialog.dismiss()

                val currentPageIndex = panelManager.getCurrentPageIndex();
                // Index to clear: if the current page is not a left page, the one before it is
                // used. For example, current index 5 on a right page clears page 4.
                panelManager.cleanBoardAction(if (!panelManager.isLeftPage(currentPageIndex)) currentPageIndex - 1 else currentPageIndex);
            }
        }

        // Mirror of the left-page clear for the right page of the spread.
        cleanPageRight.setOnClickListener {
            Utils.dumpLine()
            eraserDialog?.dismiss()

            val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener

            val dialogCustomView = LayoutInflater.from(activity).inflate(R.layout.clean_dialog, null) as ViewGroup
            val tvMessage = dialogCustomView.findViewById<TextView>(R.id.message)
            tvMessage.setText(R.string.layer_clear_right)
            // True when the current layer is hidden; only then is the hide label appended.
            val canClean = panelManager.getCurrentPage()?.getCurrentLayer()?.visible == false
            if (canClean) {
                tvMessage.text = tvMessage.text.toString() + "(" + activity.getString(R.string.hide) + ")"
            }
            val tempEraserDialog: Dialog = DialogUtils
                .showDialog(activity, dialogCustomView, v, activity.isHVToolbarVertical, true, false) { }

            dialogCustomView.findViewById<View>(R.id.cancel).setOnClickListener { tempEraserDialog.dismiss() }
            dialogCustomView.findViewById<View>(R.id.confirm).setOnClickListener {
                tempEraserDialog.dismiss()

                val currentPageIndex = panelManager.getCurrentPageIndex();
                // If the current page is a left page, the next index is cleared. For example,
                // current index 4 on a left page clears page 5.
                panelManager.cleanBoardAction( if (panelManager.isLeftPage(currentPageIndex)) currentPageIndex + 1 else currentPageIndex);
            }
        }

        val userData2 = NoteBaseActivity.mUserData
        if (userData2 != null) {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if( panelManager != null) {
                // The left/right clear buttons replace the single clear button only in fixed page
                // mode with double pages. Without user data or a panel manager, both keep their
                // layout visibility.
                if (panelManager.isFixedPageMode && userData2.isDoublePage) {
                    cleanPage.hide()
                    cleanDoublePage.show()
                } else {
                    cleanPage.show()
                    cleanDoublePage.hide()
                }
            }
        }

        // With forceNewGuide, the side-docked case is when the pen box sits on the left or right
        // edge. Otherwise the toolbar's vertical setting decides.
        val isToolboxRight = if (forceNewGuide)
        (activity.penBox?.position == PenBoxData.Position.left || activity.penBox?.position == PenBoxData.Position.right)
        else  activity.isHVToolbarVertical

        // The dialog is shown next to the tapped view v. Its result is kept so the remove and
        // clear handlers above can dismiss it.
        eraserDialog = DialogUtils.showDialog(activity, settings, v, isToolboxRight) { }
    }
}
