/*
 * Drives the "more" side window of a PadActivity. This window is a horizontal, page-snapping
 * RecyclerView of three pages with tools, export and settings tabs kept in step, an edit-tool
 * toggle and a more button whose icon rotates. initMoreFunctionWindow builds these views once,
 * guarded by mMoreLayout, and on every call binds the more button so that it switches between
 * showMoreWindow and hideMoreWindow. showMoreWindow runs a guide the first time, turns the icon to
 * 135 degrees and slides the window in. hideMoreWindow turns the icon back to 0 and hides the
 * window once the slide-out ends. Visibility changes, edit mode and tab selection are tracked
 * through the activity fields lastMoreWindowState, editingToolbar and userDragging.
 */
package com.obtenor.draw.padActivityFeatures

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.recyclerview.widget.PagerSnapHelper

import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import com.richpath.richpathanimator.RichPathAnimator

class MoreSettings(val activity: PadActivity) {

    fun hideMoreWindow() {
        // The early return happens only when the window exists and is not shown; with a null
        // moreWindow the icon is still reset and the window calls do nothing.
        if (activity.moreWindow != null && !activity.moreWindow!!.isShown) {
            return
        }

        val rotatePath = activity.mMoreFunction?.findFirstRichPath()
        if (rotatePath != null) {
            // Rotation 0 undoes the 135-degree turn made in showMoreWindow.
            RichPathAnimator.animate(rotatePath).rotation(0f).start()
        }

        val rightToLeftInAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_right)

        activity.moreWindow?.startAnimation(rightToLeftInAnimation)
        // The window is hidden only in onAnimationEnd, so the slide-out stays visible while it
        // plays.
        rightToLeftInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                activity.moreWindow?.hide()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
    }

    fun initMoreFunctionWindow() {
        // One-time setup: once mMoreLayout is set, later calls skip straight to binding the more
        // button.
        if (activity.mMoreLayout == null) {
            val moreWindow = activity.findViewById<ViewGroup>(R.id.more_window)
            activity.mMoreLayout = moreWindow

            activity.mMoreFunction =
                activity. findViewById<SvgView>(R.id.more_function)

            val settingsMenuAdapter = activity.settingsMenuAdapter
            val addTool = activity.findViewById<SvgView>(R.id.custom_tool)
            activity.editView = addTool

            // Starting from GONE makes the first layout pass that finds the window visible count
            // as an opening.
            activity.lastMoreWindowState = View.GONE
            moreWindow.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    // Global layout fires on every layout pass, so the stored state filters for
                    // changes. A switch from GONE to visible shows the add-tool button with a
                    // scale animation, and a switch from VISIBLE to not visible hides it and
                    // leaves edit mode.
                    override fun onGlobalLayout() {
                        if (moreWindow.visible() && activity.lastMoreWindowState == View.GONE) {
                            activity.lastMoreWindowState = moreWindow.visibility

                            addTool?.apply {
                                show()
                                startAnimation(
                                    AnimationUtils.loadAnimation(
                                        activity.applicationContext,
                                        R.anim.scale_show
                                    )
                                )
                            }
                        } else if (!moreWindow.visible() && activity.lastMoreWindowState == View.VISIBLE) {
                            activity.lastMoreWindowState = moreWindow.visibility
                            addTool?.hide()

                            // Closing the window leaves edit mode, so the activity flag and the
                            // adapter do not stay in edit mode.
                            if (activity.editingToolbar) {
                                activity.setEditingToolbar(false)
                                settingsMenuAdapter.exitEditToolMode()
                            }
                        }
                    }

                })

            val contentView = moreWindow.findViewById<RecyclerView>(R.id.content)

            // The add-tool button toggles edit mode and changes the activity flag and the
            // adapter's mode together.
            addTool.setOnClickListener(View.OnClickListener {
                if (activity.editingToolbar) {
                    activity.setEditingToolbar(false)
                    settingsMenuAdapter.exitEditToolMode()
                } else {
                    activity.setEditingToolbar(true)
                    settingsMenuAdapter.enterEditToolMode()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            })

            val layoutManager =
                LinearLayoutManager(activity.applicationContext, RecyclerView.HORIZONTAL, false)

            contentView.layoutManager = layoutManager
            contentView.adapter = settingsMenuAdapter

            // PagerSnapHelper settles each fling on a single page. onFlingListener is cleared
            // first because attachToRecyclerView throws IllegalStateException if another fling
            // listener is already set.
            val snapHelper: SnapHelper = PagerSnapHelper()
            contentView.onFlingListener = null
            snapHelper.attachToRecyclerView(contentView)

            contentView.scrollToPosition(0)

            val toolsTab = moreWindow.findViewById<View>(R.id.tools)
            val fileTab = moreWindow.findViewById<View>(R.id.export)
            val settingsTab = moreWindow.findViewById<View>(R.id.settings)
            // Tools starts active to match the initial scroll to page 0.
            toolsTab.isActivated = true

            // Each tab scrolls to its own page (tools 0, export 1, settings 2) and activates only
            // itself.
            toolsTab.setOnClickListener {
                contentView.smoothScrollToPosition(0)

                toolsTab.isActivated = true
                fileTab.isActivated = false
                settingsTab.isActivated = false

                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
            fileTab.setOnClickListener {
                contentView.smoothScrollToPosition(1)

                toolsTab.isActivated = false
                fileTab.isActivated = true
                settingsTab.isActivated = false

                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
            settingsTab.setOnClickListener {
                contentView.smoothScrollToPosition(2)

                toolsTab.isActivated = false
                fileTab.isActivated = false
                settingsTab.isActivated = true

                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }

            contentView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // When scrolling stops after dragging, the first visible page picks the tab.
                    // For example, settling on page 2 activates settings; position 0, or any other
                    // value, activates tools.
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            if (activity.userDragging) {
                                when (layoutManager.findFirstVisibleItemPosition()) {
                                    1 -> {
                                        toolsTab.isActivated = false
                                        fileTab.isActivated = true
                                        settingsTab.isActivated = false
                                    }

                                    2 -> {
                                        toolsTab.isActivated = false
                                        fileTab.isActivated = false
                                        settingsTab.isActivated = true
                                    }

                                    else -> {
                                        toolsTab.isActivated = true
                                        fileTab.isActivated = false
                                        settingsTab.isActivated = false
                                    }
                                }
                            }
                            activity.userDragging = true
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            activity.userDragging = true
                        }
                    }
                }
            })
        }

        // Bound on every call. The click opens or closes the window depending on its visibility,
        // and does nothing while moreWindow is null.
        activity.mMoreFunction!!.setOnClickListener {
            activity.moreWindow?.let { window ->
                if (window.visible()) {
                    activity.hideMoreWindow()
                } else {
                    activity.showMoreWindow()
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    fun showMoreWindow() {
        // Posted to the root view so it runs after pending layout; any exception is logged instead
        // of thrown.
        activity.rootView!!.post(Runnable {
            try {
                val sp: SharedPreferences = activity.sharedPreferences
                run {
                    // The guide runs only while the stored count is below 1. The count defaults to
                    // 0 and is incremented right after the guide is shown, so it appears once.
                    val time = sp.getInt("guide_more_edit", 0)
                    if (time < 1) {
                        ActivityUtils.showGuidHint(
                            activity,
                            sp,
                            activity.editView,
                            R.string.guid_toolbar_edit,
                            1,
                            "custom_tools",
                            300
                        ) { dialogInterface ->
                            activity.editView!!.performClick()
                            // When the first hint is dismissed, the edit view is clicked to enter
                            // edit mode. 400 ms later a second hint points at the adapter's guide
                            // view, or nothing happens if there is none.
                            Utils.runInUIThread(400) label@{
                                val view =
                                    activity.settingsMenuAdapter.getGuidView()
                                        ?: return@label

                                ActivityUtils.showGuidHint(
                                    activity,
                                    sp,
                                    view,
                                    R.string.guid_toolbar_edit_add,
                                    1,
                                    "add_guid_time"
                                ) { view.performClick() }
                            }
                        }

                        val editor = sp.edit()
                        editor.putInt("guide_more_edit", time + 1)
                        editor.apply()
                    }
                }

                activity.mMoreFunction?.let {
                    val rotatePath = it.findFirstRichPath()!!
                    // Turns the more icon to 135 degrees; hideMoreWindow turns it back to 0.
                    RichPathAnimator.animate(rotatePath).rotation(135f).start()
                }

                // The history panel is closed and the settings menu refreshed before the window is
                // shown, so it opens with current items.
                activity.hideHistoryLayout()
                activity.refreshSettingsMenu()
                activity.moreWindow?.show()

                val leftToRightInAnimation =
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right)

                activity.moreWindow?.startAnimation(leftToRightInAnimation)

                activity.hideHistoryLayout()
                if (activity.audioManager.audioListLayout?.visible() == true
                ) {
                    activity.audioManager.setAudioListLayout(true)
                }
            } catch (e: Exception) {
                XLog.error("showMoreWindow failed", e)
            }
        })

    }

}
