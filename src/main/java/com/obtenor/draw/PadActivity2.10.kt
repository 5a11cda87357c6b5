package com.obtenor.draw

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.PaintView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.zhouyou.view.seekbar.SignSeekBar

/**显示笔记纸比例窗口*/
fun PadActivity.showPageSaleWindows(view: View) {
    val scaleLayout = inflaterLayout(R.layout.note_scale_layout)
    val seekbar: SignSeekBar = scaleLayout.findViewById(R.id.note_scale_seekbar)
    scaleLayout.findViewById<TextView>(R.id.tv_size).setText(R.string.preview_size_scale)
    // The bar starts at the stored page scale. NoteBaseActivity.mUserData must already be set,
    // because the `!!` throws if it is null.
    seekbar.setProgress(NoteBaseActivity.mUserData?.pageScale!!)
    SkinManager.setSignSeekbarTheme(this, seekbar)
    seekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
        override fun onProgressChanged(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean
        ) {
            // Only drags by the user are applied. Programmatic setProgress calls, like the ones at
            // open and on release, do not rewrite or save the scale.
            if (fromUser) {
                // The scale is saved only when it really changed, so small moves within float
                // tolerance cause no refresh or write.
                if (!Utils.isFloatEqual(NoteBaseActivity.mUserData?.pageScale!!, progressFloat)) {
                    NoteBaseActivity.mUserData?.pageScale = progressFloat
                    updatePageScale(this@showPageSaleWindows)
                    saveNoteUserData()
                }
            }
        }

        override fun getProgressOnActionUp(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float
        ) {
            //最小值的处理
            if (NoteBaseActivity.mUserData?.pageScale!! > notePageAdapater?.scale!!) {
                NoteBaseActivity.mUserData?.pageScale = notePageAdapater?.scale!!
                seekbar.setProgress(NoteBaseActivity.mUserData?.pageScale!!)
                saveNoteUserData()
            }
            val width = resources.getDimensionPixelSize(R.dimen.min_note_nav_width)
            // The minimum nav width grows with scale above 1 and never drops below the base
            // dimension. For example, base 200px at scale 1.5 gives 300, and at scale 0.8 it stays
            // 200.
            pageScaleMin = if (NoteBaseActivity.mUserData?.pageScale!! > 1f) {
                (width * NoteBaseActivity.mUserData?.pageScale!!).toInt()
            } else {
                width
            }
        }

        override fun getProgressOnFinally(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean
        ) {
        }
    })
    DialogUtils.showDialog(this, scaleLayout, view, false) { dialog ->
    }
}

/**页标题操作菜单*/
fun PadActivity.showPagesOperation(view: View) {
    val pop = PopupMenu(this, view)
    val inflater: MenuInflater = pop.getMenuInflater()
    inflater.inflate(R.menu.pages, pop.getMenu())
    // The scale item only exists in complex mode. Renaming titles only exists in the page list.
    // The display-mode switch is hidden in search.
    if (!showPageDisplayComplex) {
        pop.menu.removeItem(R.id.pages_scale);
    }
    if (pageMenuMode != PadActivity.PageMenuMode.pageList) {
        pop.menu.removeItem(R.id.pages_name_flush);
    }
    if (pageMenuMode == PadActivity.PageMenuMode.search) {
        pop.menu.removeItem(R.id.pages_display_mode);
    }
    //页面固定menu
    val fixedMenu = pop.menu.findItem(R.id.pages_fixed)
    // The title shows the action the click will take, which is the opposite of the current fixed
    // state.
    fixedMenu.setTitle(
        if (NoteBaseActivity.mUserData!!.isFixedPreview)
            resources.getString(R.string.pages_fixed_cancel) else resources.getString(R.string.pages_fixed)
    )
    pop.setOnMenuItemClickListener { item ->
        val adapater = notePageAdapater ?: run {
            SensorsDataAutoTrackHelper.trackMenuItem(item)
            return@setOnMenuItemClickListener true
        }
        when (item.itemId) {
            R.id.pages_selection -> {
                pagesSelection()
            }
            R.id.pages_fixed -> {
                NoteBaseActivity.mUserData?.let {
                    it.isFixedPreview = !it.isFixedPreview
                    NoteBaseActivity.saveUserData()
                    updatePagePreviewFixed()
                }
            }
            R.id.pages_name_flush -> {
                SensorsCollection.eventMenuItemClick("刷新页标题")
                // Renaming all page titles needs a confirmation first. Cancel leaves the titles
                // unchanged.
                Utils.runInUIThread {
                    MessageDialog(this).let { dialog ->
                        dialog.setMessage(resources.getString(R.string.pages_refresh_confirm))
                        dialog.setButtonLeftOnClickListener(R.string.cancel) {
                            dialog.dismiss()
                        }
                        dialog.setButtonRightOnClickListener(R.string.confirm) {
                            dialog.dismiss()
                            adapater.updatePageName()
                        }
                        dialog.show()
                    }
                }
            }
            R.id.pages_scale -> {
                showPageSaleWindows(view)
            }
            R.id.pages_display_mode -> {
                SensorsCollection.eventMenuItemClick("简易/复杂缩略图")
                showPageDisplayComplex = !showPageDisplayComplex
                adapater.pageDisplayComplex = showPageDisplayComplex
                // Simple mode forces scale 1 and keeps the previous value in preScale. Switching
                // back to complex restores it, so the scale set in complex mode survives the
                // toggle.
                if (!showPageDisplayComplex) {
                    preScale = NoteBaseActivity.mUserData?.pageScale!!
                    NoteBaseActivity.mUserData?.pageScale = 1f
                } else {
                    NoteBaseActivity.mUserData?.pageScale = preScale
                }
                val padding = resources.getDimensionPixelSize(R.dimen.default_padding);
                val sideMargin =
                    (resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * NoteBaseActivity.mUserData?.pageScale!! * 2).toInt()
                sideSpaceItemDecoration.mTop = sideMargin
                sideSpaceItemDecoration.mBottom = sideMargin

                val itemWidth = (padding * 5 + resources.getDimensionPixelOffset(R.dimen.page_preview_width)) * NoteBaseActivity.mUserData?.pageScale!!
                // The column count is the list width, minus 8 paddings, divided by the scaled item
                // width. For example, with width 1000, padding 10, preview 150 and scale 1, (1000
                // - 80) / 200 = 4.
                var spanCount = (pagePreviewList.width - padding * 8) / itemWidth.toInt()
                // A list narrower than one item still gets one column.
                if (spanCount < 1) spanCount = 1
                pageListSpanCount = spanCount;
                pagePreviewLayoutManager?.setSpanCount(spanCount)
            }
        }
        SensorsDataAutoTrackHelper.trackMenuItem(item);
        return@setOnMenuItemClickListener true
    }
    pop.show()
}

@SuppressLint("InflateParams")
fun PadActivity.showPreviewPagesMenu(view: View) {
    // This is the view-based version of the same menu, with the same hide rules as the popup. The
    // dialog is created first so that each handler can dismiss it.
    val menu = LayoutInflater.from(PaintView.context).inflate(R.layout.preview_pages_menu, null) as ViewGroup
    val dialog = DialogUtils.showDialog(this, menu, view, false) {
    }
    BaseActivity.getActivatedPanelManager()
    if (!showPageDisplayComplex) {
        menu.findViewById<View>(R.id.pages_scale).hide()
    }
    if (pageMenuMode != PadActivity.PageMenuMode.pageList) {
        menu.findViewById<View>(R.id.pages_name_flush).hide()
    }
    if (pageMenuMode == PadActivity.PageMenuMode.search) {
        menu.findViewById<View>(R.id.pages_display_mode).hide()
    }
    // 选择功能
    menu.findViewById<View>(R.id.pages_selection).setOnClickListener {
        dialog.dismiss()
        pagesSelection()
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //简易/复杂缩略图
    menu.findViewById<View>(R.id.pages_display_mode).setOnClickListener {
        dialog.dismiss()
        SensorsCollection.eventMenuItemClick("简易/复杂缩略图")
        showPageDisplayComplex = !showPageDisplayComplex
        notePageAdapater?.pageDisplayComplex = showPageDisplayComplex
        if (!showPageDisplayComplex) {
            preScale = NoteBaseActivity.mUserData?.pageScale!!
            NoteBaseActivity.mUserData?.pageScale = 1f
        } else {
            NoteBaseActivity.mUserData?.pageScale = preScale
        }
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding);
        val sideMargin = (resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * NoteBaseActivity.mUserData?.pageScale!! * 2).toInt()
        sideSpaceItemDecoration.mTop = sideMargin
        sideSpaceItemDecoration.mBottom = sideMargin

        val itemWidth = (padding * 5 + resources.getDimensionPixelOffset(R.dimen.page_preview_width)) * NoteBaseActivity.mUserData?.pageScale!!
        var spanCount = (pagePreviewList.width - padding * 8) / itemWidth.toInt()
        if (spanCount < 1) spanCount = 1
        pageListSpanCount = spanCount;
        pagePreviewLayoutManager?.setSpanCount(spanCount)
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //页面比例
    menu.findViewById<View>(R.id.pages_scale).setOnClickListener {
        dialog.dismiss()
        showPageSaleWindows(view)
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //刷新页标题
    menu.findViewById<View>(R.id.pages_name_flush).setOnClickListener {
        dialog.dismiss();
        // The menu closes even when there is no adapter. In that case only the click is tracked.
        val adapater = notePageAdapater ?: run {
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            return@setOnClickListener
        }
        SensorsCollection.eventMenuItemClick("刷新页标题")
        Utils.runInUIThread {
            MessageDialog(this).let { confirmDialog ->
                confirmDialog.setMessage(resources.getString(R.string.pages_refresh_confirm))
                confirmDialog.setButtonLeftOnClickListener(R.string.cancel) {
                    confirmDialog.dismiss()
                }
                confirmDialog.setButtonRightOnClickListener(R.string.confirm) {
                    confirmDialog.dismiss()
                    adapater.updatePageName()
                }
                confirmDialog.show()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //页面固定选项
    menu.findViewById<TextView>(R.id.pages_fixed).let{
        // The label is read once when the menu opens. Each click closes the menu, so the label
        // never goes stale.
        val fixedPreview = NoteBaseActivity.mUserData!!.isFixedPreview
        it.text = resources.getString(if(fixedPreview) R.string.pages_fixed_cancel else R.string.pages_fixed)
        it.setOnClickListener {
            dialog.dismiss()
            NoteBaseActivity.mUserData?.let {
                it.isFixedPreview = !it.isFixedPreview
                NoteBaseActivity.saveUserData()
                updatePagePreviewFixed()
            }
        }
    }

}
