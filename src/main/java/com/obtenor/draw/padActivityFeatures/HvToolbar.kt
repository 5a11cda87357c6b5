/*
 * Runs a floating pen toolbar that the user can drag and switch between horizontal and vertical
 * layout. A touch on the hv_exchange handle counts as a tap until it moves 5 dp (via
 * Utils.dpiTopixel); a tap flips orientation, and a drag moves the toolbar and stores its position
 * in NoteBaseActivity.mUserData, kept apart for portrait and landscape. moveHvToolbar clamps the
 * position and snaps the toolbar to a screen edge or beside a pinned note panel, then records the
 * result in activity.hvToolbarMode and the exchange view's margins. updateHVToolbar moves
 * hvLinearLayout into the matching scroll view and turns the inner pen, shape and erase layouts to
 * the same axis. State is shared through PadActivity fields and the static mUserData, so the
 * activity's views must exist before initHVToolbar runs.
 */
package com.obtenor.draw.padActivityFeatures

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import kotlin.math.min

/**
 * 横竖屏切换的工具栏
 */
class HvToolbar(val activity: PadActivity) {

    /**
     * True while the current gesture can still be a tap: set on down, cleared once movement
     * reaches the threshold or a tap has been handled.
     */
    var mMoveClick: Boolean = false

    /**
     * Wires the drag handle, restores the saved orientation and position, lays out the inner
     * views, applies simple mode, and makes nav_tool toggle simple mode.
     */
    fun initHVToolbar() {
        val exchange = activity.findViewById<View>(R.id.hv_exchange)
        exchange.setOnTouchListener { v, event ->
            if (event.isUp() && mMoveClick) {
                // The flip and the simple-tool refresh are handed to Utils.runInUIThread with 100;
                // the flag is reset right away, without waiting for that work.
                Utils.runInUIThread(100) {
                    triggerHVToolbar()
                    activity.setSimpleHvTool()
                }
                mMoveClick = false
                return@setOnTouchListener true
            } else if (event.isDown()) {
                // Raw screen coordinates are kept on the activity, so each later event measures
                // its offset from the last event that was processed.
                activity.mPrevPageMoveX = event.rawX
                activity.mPrevPageMoveY = event.rawY
                mMoveClick = true
            } else {
                // Handles every event that is neither a down nor a tap release. Example: if 5 dp
                // gives 10 px, going from (100,100) to (103,102) is about 3.6 px and nothing
                // moves; (120,100) is 20 px, so dragging starts and the toolbar shifts 20 px in x.
                val offsetX = event.rawX - activity.mPrevPageMoveX
                val offsetY = event.rawY - activity.mPrevPageMoveY
                val maxDistance = Utils.dpiTopixel(activity, 5)
                // Below the threshold the toolbar stays still. Once mMoveClick is false, every
                // later event moves it by any distance.
                if (mMoveClick && Utils.pointDistance(offsetX, offsetY, 0f, 0f) < maxDistance) {
                } else {
                    mMoveClick = false
                    // Resetting the reference point makes later offsets step by step rather than
                    // measured from the first touch.
                    activity.mPrevPageMoveX = event.rawX
                    activity.mPrevPageMoveY = event.rawY
                    val newX = activity.hvToolbar.x + offsetX
                    val newY = activity.hvToolbar.y + offsetY

                    // Saves the position on every move, before moveHvToolbar clamps it, so the
                    // stored value can lie off screen; restoring clamps it again.
                    NoteBaseActivity.mUserData?.let {
                        if (activity.isVerticalScreen) {
                            it.hvVX = newX
                            it.hvVY = newY
                        } else {
                            it.hvX = newX
                            it.hvY = newY
                        }
                        activity.saveNoteUserData()
                    }
                    moveHvToolbar(newX, newY)
                }
            }

            // Runs only on the release of a drag. Ends up aligned with the tools view when the
            // last move snapped right, and free of that alignment otherwise.
            if (event.isUp()) {
                val layoutParams = activity.hvToolbar.layoutParams as RelativeLayout.LayoutParams
                if (activity.hvToolbarMode == PadActivity.HvToolbarMode.right)
                    layoutParams.addRule(RelativeLayout.ALIGN_END, R.id.tools)
                else
                    layoutParams.removeRule(RelativeLayout.ALIGN_END)
                activity.hvToolbar.layoutParams = layoutParams
            }
            // Returning true consumes every touch event on the handle.
            true
        }

        // The saved flags isHvVO (portrait) and isHvO (landscape) mean vertical when true.
        // Orientation is set before moveHvToolbar because its snapping rules read hvLinearLayout's
        // orientation.
        NoteBaseActivity.mUserData?.let {
            var targetX: Float
            var targetY: Float
            val orientation: Int
            if (activity.isVerticalScreen) {
                orientation = if (it.isHvVO) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                targetX = it.hvVX
                targetY = it.hvVY
            } else {
                orientation = if (it.isHvO) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                targetX = it.hvX
                targetY = it.hvY
            }

            activity.hvLinearLayout.orientation = orientation
            activity.hvToolbar.orientation = orientation
            moveHvToolbar(targetX, targetY)
        }

        exchange.setOnClickListener {}
        // Rearranges the inner views for the restored orientation before simple mode hides or
        // shows parts of them.
        updateHVToolbar()
        activity.setSimpleHvTool()
        val tool = activity.findViewById<SvgView>(R.id.nav_tool)
        // Flips simple mode, saves it and redraws; does nothing when no user data is loaded.
        tool.setOnClickListener {
            val mUserData = NoteBaseActivity.mUserData
            if (mUserData != null) {
                mUserData.isSimpleToolbar = !mUserData.isSimpleToolbar
                activity.saveNoteUserData()
                activity.setSimpleHvTool()
            }
        }
    }

    /**
     * Clamps negatives to 0. With isAutoAdjust it also keeps the toolbar's short side on screen:
     * with root width 1600 and border 120, x = 1550 becomes 1480. It then picks the first matching
     * snap mode in this order: left, right, bottom, beside a left panel, beside a right panel,
     * else free.
     */
    fun moveHvToolbar(x: Float, y: Float, isAutoAdjust: Boolean = true) {
        var dx = if (x < 0) 0f else x
        var dy = if (y < 0) 0f else y

        val exchange = activity.findViewById<View>(R.id.hv_exchange)
        val rootView = activity.rootView!!
        val rootWidth = rootView.width
        val rootHeight = rootView.height

        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        activity.hvToolbar.measure(widthSpec, heightSpec)
        // border is the toolbar's thickness, the smaller of its current width and height.
        val border = min(activity.hvToolbar.width, activity.hvToolbar.height)

        if (isAutoAdjust) {
            // 最大不能超出边界
            if (dx > rootWidth - border) {
                dx = (rootWidth - border).toFloat()
            }
            if (dy > rootHeight - border) {
                dy = (rootHeight - border).toFloat()
            }
        }

        activity.hvToolbar.x = dx
        activity.hvToolbar.y = dy

        // A tolerance of 2 dp. Only the snap test below sees dx zeroed; the view keeps the x
        // already set above.
        val checkBorder = Utils.dpiTopixel(activity, 2f)
        if (dx < checkBorder) {
            dx = 0f
        }

        // 菜单栏的高度（标签栏可见时加上标签栏的高度）
        val resources = activity.resources
        val horizontal = (activity.hvLinearLayout.orientation == LinearLayout.HORIZONTAL)
        // Smallest y allowed for the vertical modes that snap to an edge: the menu bar height,
        // plus the tab bar height when the tab bar is visible.
        var menuHeight = resources.getDimensionPixelSize(R.dimen.mobile_menu_height)
        val tabHeight = resources.getDimensionPixelSize(R.dimen.tab_height)
        if (TabManager.instance.tabLayout?.visibility == View.VISIBLE) {
            menuHeight += tabHeight
        }
        val layoutParams = exchange.layoutParams as RelativeLayout.LayoutParams
        // Left-edge snap, only for vertical orientation. It raises the toolbar below the menu bar
        // and sets the handle's left margin.
        if (dx.toInt() == 0 && !horizontal) {
            if (activity.hvToolbar.y < menuHeight) {
                activity.hvToolbar.y = menuHeight.toFloat()
            }
            // Margins and the -10 elevation are applied only when the left margin changes. If the
            // note panel is pinned left and visible, the margin becomes 0, so this block runs
            // again on every call.
            if (layoutParams.leftMargin != border) {
                layoutParams.leftMargin = if (NoteBaseActivity.mUserData!!.isFixedPreview &&
                        !NoteBaseActivity.mUserData!!.isShowPreviewOnRight &&
                        visible(activity.notePageLayout)) {
                    0 // 如果笔记本固定在左侧，工具栏就不与左侧空出border
                } else {
                    border
                }
                layoutParams.bottomMargin = 0
                layoutParams.rightMargin = 0
                activity.hvToolbar.elevation = -10f
            }
            exchange.layoutParams = layoutParams
            activity.hvToolbarMode = PadActivity.HvToolbarMode.left
            return
        } else if (dx.toInt() + border + checkBorder >= rootWidth && !horizontal) {
            if (activity.hvToolbar.y < menuHeight) {
                // 最小是menuBar的高度
                activity.hvToolbar.y = menuHeight.toFloat()
            }
            if (layoutParams.rightMargin != border) {
                layoutParams.rightMargin = if (NoteBaseActivity.mUserData!!.isFixedPreview &&
                        NoteBaseActivity.mUserData!!.isShowPreviewOnRight &&
                        visible(activity.notePageLayout)) {
                    0
                } else {
                    border
                }
                layoutParams.leftMargin = 0
                layoutParams.bottomMargin = 0
                activity.hvToolbar.elevation = -10f
            }
            exchange.layoutParams = layoutParams
            activity.hvToolbarMode = PadActivity.HvToolbarMode.right
            return
        } else if (horizontal && dy.toInt() + border + checkBorder >= rootHeight) {
            if (layoutParams.bottomMargin != border) {
                layoutParams.rightMargin = 0
                layoutParams.leftMargin = 0
                layoutParams.bottomMargin = border
                activity.hvToolbar.elevation = -10f
            }
            exchange.layoutParams = layoutParams
            activity.hvToolbarMode = PadActivity.HvToolbarMode.bottom
            return
        } else if (NoteBaseActivity.mUserData!!.isFixedPreview && !NoteBaseActivity.mUserData!!.isShowPreviewOnRight &&
                visible(activity.notePageLayout)) {
            val left = (activity.notePageLayout.width - 5).toFloat()
            val right = (activity.notePageLayout.width + 5).toFloat()
            if (dx in left..right && !horizontal) {
                if (activity.hvToolbar.y < menuHeight) {
                    // 最小是menuBar的高度
                    activity.hvToolbar.y = menuHeight.toFloat()
                }
                if (layoutParams.leftMargin != border) {
                    layoutParams.leftMargin = border
                    layoutParams.bottomMargin = 0
                    layoutParams.rightMargin = 0
                    activity.hvToolbar.elevation = -10f
                }
                exchange.layoutParams = layoutParams
                // Places the toolbar exactly on the panel's right edge, overriding the x set
                // earlier.
                activity.hvToolbar.x = activity.notePageLayout.width.toFloat()
                activity.hvToolbarMode = PadActivity.HvToolbarMode.fixed_left
                return
            }
        } else if (NoteBaseActivity.mUserData!!.isFixedPreview && NoteBaseActivity.mUserData!!.isShowPreviewOnRight &&
                visible(activity.notePageLayout)) {
            // The note panel is pinned on the right. Snaps when the toolbar's right edge (dx +
            // border) is within 5 px of the panel's x.
            val left = activity.notePageLayout.x - 5
            val right = activity.notePageLayout.x + 5
            if (left <= dx + border && right >= dx + border && !horizontal) {
                if (activity.hvToolbar.y < menuHeight) {
                    // 最小是menuBar的高度
                    activity.hvToolbar.y = menuHeight.toFloat()
                }
                if (layoutParams.rightMargin != border) {
                    layoutParams.rightMargin = border
                    layoutParams.leftMargin = 0
                    layoutParams.bottomMargin = 0
                    activity.hvToolbar.elevation = -10f
                }
                exchange.layoutParams = layoutParams
                // Moves the toolbar so its right edge touches the panel.
                activity.hvToolbar.x = activity.notePageLayout.x - border
                activity.hvToolbarMode = PadActivity.HvToolbarMode.fixed_right
                return
            }
        }

        // Free mode: no snap matched, so all margins are cleared.
        layoutParams.leftMargin = 0
        layoutParams.rightMargin = 0
        layoutParams.bottomMargin = 0
        activity.hvToolbarMode = PadActivity.HvToolbarMode.free
        exchange.layoutParams = layoutParams
        // Flat (elevation 0) only when horizontal, at the top (dy ≤ 1) and the toolbar is not
        // hidden; any other free position gets the standard elevation.
        if (dy.toInt() <= 1 && !NoteBaseActivity.mUserData!!.isHideToolBar && horizontal) {
            activity.hvToolbar.elevation = 0f
        } else {
            activity.hvToolbar.elevation = resources.getDimensionPixelSize(R.dimen.elevation).toFloat()
        }
    }

    /**
     * Simple mode hides the pen group and pen settings, but only while the active panel manager's
     * mode is 0. toolbar_line1 follows simple mode in every case. The nav_tool icon is chosen from
     * the four combinations of simple and horizontal.
     */
    fun setSimpleHvTool() {
        val isSimple = NoteBaseActivity.mUserData?.isSimpleToolbar ?: false
        val horizontal = (activity.hvLinearLayout.orientation == LinearLayout.HORIZONTAL)
        val par = BaseActivity.getActivatedPanelManager()
        if (par != null && par.mode == 0) {
            activity.penViewGroup?.visibility = if (isSimple) View.GONE else View.VISIBLE
            activity.mPenSettingsView?.visibility = if (isSimple) View.GONE else View.VISIBLE
        }

        val line1 = activity.findViewById<View>(R.id.toolbar_line1)
        line1.visibility = if (isSimple) View.GONE else View.VISIBLE
        
        activity.findViewById<SvgView>(R.id.nav_tool).setVectorDrawable(when {
            isSimple && horizontal -> R.drawable.ic_hv_right
            isSimple && !horizontal -> R.drawable.ic_hv_down
            !isSimple && horizontal -> R.drawable.ic_hv_left
            else -> R.drawable.ic_hv_up
        })
    }

    /**
     * Swaps orientation on both layouts and stores the new flag for the current screen orientation
     * (mUserData must not be null). The inner views are then rearranged before the activity
     * repositions the toolbar.
     */
    fun triggerHVToolbar() {
        val ll = activity.hvLinearLayout
        val hvToolbar = activity.hvToolbar
        if (ll.orientation == LinearLayout.VERTICAL) {
            ll.orientation = LinearLayout.HORIZONTAL
            hvToolbar.orientation = LinearLayout.HORIZONTAL
            if (activity.isVerticalScreen) {
                NoteBaseActivity.mUserData!!.isHvVO = false
            } else {
                NoteBaseActivity.mUserData!!.isHvO = false
            }
        } else {
            ll.orientation = LinearLayout.VERTICAL
            hvToolbar.orientation = LinearLayout.VERTICAL
            if (activity.isVerticalScreen) {
                NoteBaseActivity.mUserData!!.isHvVO = true
            } else {
                NoteBaseActivity.mUserData!!.isHvO = true
            }
        }

        activity.saveNoteUserData()
        updateHVToolbar()
        activity.updateHvToolbarPosition()
    }

    /**
     * Makes ll_background a line_width square, then stretches it to MATCH_PARENT (-1) across the
     * toolbar's axis. Moves hvLinearLayout into the scroll view for the current orientation and
     * turns the pen box, color list, custom group, divider, shape list and erase views to match.
     */
    fun updateHVToolbar() {
        val resources = activity.resources
        val width = resources.getDimensionPixelSize(R.dimen.line_width)

        // 调整编辑本身的工具栏（ll_background）的大小
        val ll = activity.findViewById<View>(R.id.ll_background)
        val params = ll.layoutParams
        params.width = width
        params.height = width
        ll.layoutParams = params

        // A fresh LinearLayoutManager is built on each call and given to mShapeList below.
        val layoutManager = LinearLayoutManager(activity)

        val orientation = activity.hvLinearLayout.orientation
        val penSettings = activity.mPenSettingsView!!
        val group = penSettings.findViewById<LinearLayout>(R.id.custom_group)
        val hvLine = penSettings.findViewById<View>(R.id.hv_line)

        // 水平排版 （上）
        if (orientation != LinearLayout.VERTICAL) {
            // hvLinearLayout 放入横向滚动视图
            if (activity.hvLinearLayout.parent != activity.hvHorizontalScrollView) {
                // A view can be added only after leaving its old parent. Here every child of the
                // old parent is removed, not only hvLinearLayout.
                if (activity.hvLinearLayout.parent != null) {
                    (activity.hvLinearLayout.parent as ViewGroup).removeAllViews()
                }
                activity.hvHorizontalScrollView.removeAllViews()
                activity.hvHorizontalScrollView.addView(activity.hvLinearLayout)
            }

            // Both scroll views are shown in either orientation.
            show(activity.hvHorizontalScrollView)
            show(activity.hvScrollView)

            params.height = -1

            val penBoxBase = activity.penBoxBase!!
            penBoxBase.orientation = LinearLayout.HORIZONTAL
            val penColorList = activity.customPenColorList
            // Only turns the color list when it already has a layout manager, which must be a
            // LinearLayoutManager.
            penColorList?.layoutManager?.let { (it as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL }

            // custom_group 放到笔盒右侧
            val groupParams = group.layoutParams as RelativeLayout.LayoutParams
            // BELOW is removed before RIGHT_OF is added, so the group sits only to the right of
            // the pen box.
            groupParams.removeRule(RelativeLayout.BELOW)
            groupParams.addRule(RelativeLayout.RIGHT_OF, R.id.base_pen_box)
            group.layoutParams = groupParams

            group.orientation = orientation

            val hvLineParams = hvLine.layoutParams
            // The divider fills the height and is c_line wide, so it runs across the horizontal
            // strip.
            hvLineParams.height = -1
            hvLineParams.width = resources.getDimensionPixelOffset(R.dimen.c_line)
            hvLine.layoutParams = hvLineParams

            ll.layoutParams = params
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            activity.mShapeList?.layoutManager = layoutManager
            // The shape list goes right of shape_color1, with shape_layout_length as its fixed
            // length along the width.
            val shapeParams = activity.mShapeList!!.layoutParams as RelativeLayout.LayoutParams
            shapeParams.removeRule(RelativeLayout.BELOW)
            shapeParams.addRule(RelativeLayout.RIGHT_OF, R.id.shape_color1)
            shapeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            shapeParams.width = resources.getDimensionPixelOffset(R.dimen.shape_layout_length)
            activity.mShapeList!!.layoutParams = shapeParams
            val eraseBox = activity.eraseBox!!
            eraseBox.orientation = orientation
            val eraseSize = activity.mEraseSizeView!!
            // The erase size view turns together with the erase box.
            eraseSize.orientation = orientation
        }
        // orientation == 1 即 LinearLayout.VERTICAL  垂直模式（左侧）
        else {
            // hvLinearLayout 放入竖向滚动视图
            if (activity.hvLinearLayout.parent != activity.hvScrollView) {
                // Same reparenting as the horizontal branch, here into the vertical scroll view.
                if (activity.hvLinearLayout.parent != null) {
                    (activity.hvLinearLayout.parent as ViewGroup).removeAllViews()
                }
                activity.hvScrollView.removeAllViews()
                activity.hvScrollView.addView(activity.hvLinearLayout)
            }

            show(activity.hvHorizontalScrollView)
            show(activity.hvScrollView)

            val penBoxBase = activity.penBoxBase!!
            penBoxBase.orientation = LinearLayout.VERTICAL

            // In vertical mode the background fills the width instead of the height.
            params.width = -1
            ll.layoutParams = params

            val penColorList = activity.customPenColorList
            penColorList?.layoutManager?.let { (it as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL }

            // custom_group 放到笔盒下方
            val forwardGroupParams = group.layoutParams as RelativeLayout.LayoutParams
            // The reverse of the horizontal branch: RIGHT_OF is removed and the group is placed
            // below the pen box.
            forwardGroupParams.removeRule(RelativeLayout.RIGHT_OF)
            forwardGroupParams.addRule(RelativeLayout.BELOW, R.id.base_pen_box)
            group.layoutParams = forwardGroupParams

            group.orientation = orientation
            val hvLineParams = hvLine.layoutParams
            // The divider fills the width and is c_line tall.
            hvLineParams.width = -1
            hvLineParams.height = resources.getDimensionPixelOffset(R.dimen.c_line)
            hvLine.layoutParams = hvLineParams

            layoutManager.orientation = LinearLayoutManager.VERTICAL

            activity.mShapeList?.let { it.layoutManager = layoutManager }
            // Shape list below shape_color1, with its fixed length now applied to height.
            val shapeParams = activity.mShapeList!!.layoutParams as RelativeLayout.LayoutParams
            shapeParams.removeRule(RelativeLayout.RIGHT_OF)
            shapeParams.addRule(RelativeLayout.BELOW, R.id.shape_color1)
            shapeParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            shapeParams.height = resources.getDimensionPixelOffset(R.dimen.shape_layout_length)
            activity.mShapeList!!.layoutParams = shapeParams
            val eraseBox = activity.eraseBox!!
            eraseBox.orientation = orientation
            val eraseSize = activity.mEraseSizeView!!
            // The erase views take the vertical orientation, the same as in the horizontal branch.
            eraseSize.orientation = orientation
        }
    }
}
