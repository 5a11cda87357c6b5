/*
 * Drives the draggable divider between drawBoard0 and drawBoard1 and re-syncs the UI when the
 * activated panel manager changes. The touch handler keeps the last raw pointer coordinate in
 * activity.splitLineDown. On down it sets noResize on every panel manager and shrinks the divider.
 * Each later event moves the divider's margin by the pointer delta, clamps it and dims any board
 * that has become too small. On up it re-enables resizing, restores the divider, closes one board
 * if it is too small, then re-checks both boards' panel sizes. onActivatedPanelManagerChanged runs
 * on the UI thread and updates the page menu, the board layout, zoom, border, audio, layers and
 * the current tab for the new manager.
 */
package com.obtenor.draw.padActivityFeatures

import android.annotation.SuppressLint
import android.view.View
import android.widget.RelativeLayout
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.checkBoardPanelManagerSize
import com.obtenor.draw.closeEndWindow
import com.obtenor.draw.closeStartWindow
import com.obtenor.draw.isZoomWritingMode
import com.obtenor.draw.setupActivatedBoader
import com.obtenor.draw.updateViewsInfo
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.richpath.richpathanimator.RichPathAnimator

/**
 * Holds no state of its own; every value it reads or writes lives on the activity.
 */
class SplitPanelManager(val activity: PadActivity) {
    /**
     * 初始化拉伸控制
     * @param splitLine
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initSplitLineTouchEvent(splitLine: SvgView) {
        // The listener returns true for every event, so it consumes the down event and goes on
        // receiving the move and up events of the drag.
        splitLine.setOnTouchListener { _, motionEvent ->
            val parentView = activity.findViewById<View>(R.id.draw_board_box)

            // An up event runs this block and then the margin code in the else branch below, so
            // the final pointer position is still applied.
            if (motionEvent.isUp) { // 恢复画布尺寸调整
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.noResize = false
                }
                // 添加中间线动画效果
                Utils.runInUIThread(100) {
                    val svgRichPathList = splitLine.findAllRichPaths()
                    for (richPath in svgRichPathList) {
                        richPath.setPivotToCenter(true)
                        RichPathAnimator.animate(richPath)
                            .scale(1.0f)
                            .duration(100L)
                            .start()
                    }
                }
            }
            if (motionEvent.isDown) { // 暂停画布尺寸调整
                // In landscape the divider moves along x, in portrait along y; the raw screen
                // coordinate is the reference for the next delta.
                activity.splitLineDown = if (activity.isLandscape) {
                    motionEvent.rawX
                } else {
                    motionEvent.rawY
                }

                // Stays true for the whole drag and is cleared again by the up branch above.
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.noResize = true
                }

                // 添加中间线动画效果
                val svgRichPathList = splitLine.findAllRichPaths()
                for (richPath in svgRichPathList) {
                    richPath.setPivotToCenter(true)
                    RichPathAnimator.animate(richPath)
                        .scale(0.8f)
                        .duration(100L)
                        .start()
                }
            } else {
                val layoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

                if (activity.isLandscape) {
                    // The delta is measured from the previous event, not from the down point,
                    // because the reference is replaced each time. Example: reference 500.0, rawX
                    // 512.7 gives moved 12 and leftMargin grows by 12.
                    var moved = (motionEvent.rawX - activity.splitLineDown).toInt()
                    activity.splitLineDown = motionEvent.rawX
                    // An up with zero movement still shifts the line by one pixel.
                    if (motionEvent.isUp && moved == 0) {
                        moved = 1
                    }

                    layoutParams.leftMargin += moved

                    // leftMargin is kept between 1 and parent width − 2; with a 1200 px parent the
                    // largest value is 1198.
                    if (layoutParams.leftMargin < 1) {
                        layoutParams.leftMargin = 1
                    }
                    if (layoutParams.leftMargin > parentView.width - 2) {
                        layoutParams.leftMargin = parentView.width - 2
                    }
                } else {
                    var moved = (motionEvent.rawY - activity.splitLineDown).toInt()
                    activity.splitLineDown = motionEvent.rawY
                    if (motionEvent.isUp && moved == 0) {
                        moved = 1
                    }

                    layoutParams.topMargin += moved

                    if (layoutParams.topMargin < 1) {
                        layoutParams.topMargin = 1
                    }

                    // In zoom writing mode the lowest position leaves room for the zoom area plus
                    // the divider. Example: parent 1600, zoomHeight 400.6 truncated to 400,
                    // divider 20 gives a limit of 1600 − 420 − 4 = 1176.
                    if (isZoomWritingMode(activity)) {
                        var zoomH = activity.zoomService.zoomHeight.toInt()
                        zoomH += splitLine.height
                        if (layoutParams.topMargin > parentView.height - zoomH - 4) {
                            layoutParams.topMargin = parentView.height - zoomH - 4
                        }
                    } else {
                        if (layoutParams.topMargin > parentView.height - 4) {
                            layoutParams.topMargin = parentView.height - 4
                        }
                    }
                }


                if (motionEvent.isUp) { // 抬起时恢复透明度，并关闭过窄的画板
                    activity.drawBoard1.alpha = 1f
                    activity.drawBoard0.alpha = 1f

                    // The limit is 30 times default_padding in pixels (10 px padding gives 300
                    // px), compared with each board's size along the drag axis.
                    val dpWidth =
                        30 * activity.resources.getDimensionPixelSize(R.dimen.default_padding)

                    val minWidth0 =
                        if (activity.isLandscape) activity.drawBoard0.width else activity.drawBoard0.height
                    // At most one board closes per release; drawBoard1 is checked only when
                    // drawBoard0 is large enough.
                    if (minWidth0 < dpWidth) { // 画板0太窄
                        closeStartWindow(activity)
                    } else {
                        val minWidth1 =
                            if (activity.isLandscape) activity.drawBoard1.width else activity.drawBoard1.height

                        if (minWidth1 < dpWidth) { // 画板1太窄
                            closeEndWindow(activity)
                        }
                    }

                    // 延迟检测各画板PanelManager的尺寸
                    Utils.runInUIThread(30) {
                        checkBoardPanelManagerSize(activity, activity.drawBoard0)
                        checkBoardPanelManagerSize(activity, activity.drawBoard1)
                    }

                } else {
                    // 拖动中，过窄的画板置为半透明
                    val dpWidth =
                        30 * activity.resources.getDimensionPixelSize(R.dimen.default_padding)

                    val minWidth0 =
                        if (activity.isLandscape) activity.drawBoard0.width else activity.drawBoard0.height
                    // These sizes come from the last layout pass, before this event's new margin
                    // takes effect.
                    if (minWidth0 < dpWidth) { // 宽度不足，置为半透明
                        activity.drawBoard0.alpha = 0.3f
                    } else {
                        activity.drawBoard0.alpha = 1f
                    }

                    val minWidth1 =
                        if (activity.isLandscape) activity.drawBoard1.width else activity.drawBoard1.height
                    if (minWidth1 < dpWidth) {// 宽度不足，置为半透明
                        activity.drawBoard1.alpha = 0.3f
                    } else {
                        activity.drawBoard1.alpha = 1f
                    }
                }
                // apply change
                splitLine.layoutParams = layoutParams
            }

            true
        }

    }

    /**
     * Every step is posted to the UI thread, so this can be called from any thread.
     */
    fun onActivatedPanelManagerChanged(panelManager: PanelManager) {
        Utils.runInUIThread {
            val splitLine = activity.findViewById<SvgView>(R.id.split_line)
            val borderLayer = activity.findViewById<View>(R.id.activate_boarder)
            val splitLineWidth =
                activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width)

            // In notes mode the adapter and nav path follow the parent folder of the new note; in
            // catalog mode the catalog is refreshed; in any other mode only the page is
            // re-notified.
            if (activity.pageMenuMode == PadActivity.PageMenuMode.notes) {
                val npa = activity.notePageAdapater
                if (npa != null) {
                    // 同步页面菜单路径
                    val parentPath = FileUtils.getParentPath(panelManager.notePath)
                    npa.currentPath = parentPath
                    npa.updateNoteFiles()

                    val path = FileUtils.getParentPath(panelManager.notePath)
                    activity.setNavPath(path)
                }
            } else if (activity.pageMenuMode == PadActivity.PageMenuMode.catalog) {
                activity.catalogRefresh()
            } else {
                val npa = activity.notePageAdapater
                npa?.notifyPageChanged()
            }

            updateViewsInfo(activity)

            // With one panel manager drawBoard0 drops its alignment to the divider and its
            // margins, so it is no longer bound to the divider's position.
            if (BaseActivity.getPanelManagers().size <= 1) { // 只有一个画布
                // 设置画板0的布局
                val layoutParams = activity.drawBoard0.layoutParams as RelativeLayout.LayoutParams
                layoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                layoutParams.rightMargin = 0
                layoutParams.bottomMargin = 0
                activity.drawBoard0.layoutParams = layoutParams
            } else {
                splitLine.show()

                // 设置画板0的布局
                val layoutParams = activity.drawBoard0.layoutParams as RelativeLayout.LayoutParams
                // With two or more, drawBoard0's right (landscape) or bottom (portrait) edge is
                // aligned to the divider and inset by the divider width.
                if (activity.isLandscape) {
                    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
                    layoutParams.rightMargin = splitLineWidth
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
                    layoutParams.bottomMargin = splitLineWidth
                }
                activity.drawBoard0.layoutParams = layoutParams
                // The border background is set only in the multi-panel case.
                borderLayer.setBackgroundResource(R.drawable.rect_border)
            }

            // The zoom view follows the new manager only while it is shown.
            if (activity.zoomService.isShown()) {
                activity.zoomService.switchToManager(panelManager)
            }

            setupActivatedBoader(activity)

            // update page menu bar
            activity.updatePageMenuBar()

            // 刷新画页音频列表
            activity.audioManager.refreshAudioList(panelManager)

            activity.notifyLayers()

            val notePath = panelManager.notePath
            // The tab is switched only for a non-null, non-empty note path.
            if (notePath != null && notePath != "") {
                TabManager.instance.setCurrent(notePath)
            }
        }
    }
}
