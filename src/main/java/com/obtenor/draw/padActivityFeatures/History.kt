/*
 * Builds and toggles the history-notes side panel of a PadActivity through static helpers that
 * read and write the activity's fields. initHistoryLayout wires the history RecyclerView to a
 * NotePageAdapater, reuses or creates the activity's ItemHelperCallback and attaches a drag
 * ItemTouchHelper, and routes item clicks to page turns, note restores or navigation.
 * initHistoryNotesButton flips the button's activated state and either refreshes and slides the
 * panel in or calls activity.hideHistoryLayout. The button listener reaches the adapter and touch
 * helper only through safe calls, so it does nothing with them until initHistoryLayout has stored
 * them on the activity.
 */
package com.obtenor.draw.padActivityFeatures

import android.view.View
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.ItemHelperCallback
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.hideSearchInputMethod
import com.obtenor.draw.restoreNote
import com.obtenor.draw.setMarginTop
import com.obtenor.draw.showHistoryNotePopMenu
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

object History {

    @JvmStatic
    fun hideHistoryLayout(activity: PadActivity) {
        // Only a VISIBLE panel is hidden: GONE returns here, and INVISIBLE passes this check but
        // fails the VISIBLE check below, so it is left as it is.
        if (activity.noteHistoryLayout.visibility == View.GONE) {
            return
        }

        val noteHistoryLayout = activity.noteHistoryLayout
        if (noteHistoryLayout.visibility == View.VISIBLE) {
            noteHistoryLayout.visibility = View.GONE
            // The history button is deactivated so its toggle state matches the closed panel.
            activity.historyNotesButton?.setActivated(false)
            val rightToLeftInAnimation =
                AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_right)
            // 150 ms replaces the resource's duration and matches the slide-in started by the
            // history button.
            rightToLeftInAnimation.duration = 150
            noteHistoryLayout.startAnimation(rightToLeftInAnimation)
        }
    }

    @JvmStatic
    fun initHistoryLayout(activity: PadActivity) {
        // 历史笔记列表
        val historyNotesList =
            activity.findViewById<RecyclerView>(R.id.history_list)
        historyNotesList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT)

        val space =
            activity.resources.getDimensionPixelSize(R.dimen.default_padding)

        // 历史笔记适配器

        val boardManager =
            BaseActivity.boardManager
        // Stored on the activity so the history button can refresh this same adapter each time it
        // opens the panel.
        val historyNotesAdapter = NotePageAdapater(activity, boardManager)
        activity.historyNotesAdapter = historyNotesAdapter

        // 笔记列表
        val historyNotesLayoutManager = WrapContentGridLayoutManager(activity, 1)

        // 历史笔记适配器
        historyNotesAdapter.setShowType(5)
        historyNotesAdapter.updateHistoryList()

        // The callback is created only once per activity and then reused, but its view and adapter
        // are pointed at the current list and the new adapter on every call.
        if (activity.historyNotesItemHelperCallback == null) {
            val boardManager = BaseActivity.boardManager
            activity.historyNotesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        activity.historyNotesItemHelperCallback!!.view = historyNotesList
        activity.historyNotesItemHelperCallback!!.adapter = historyNotesAdapter
        activity.historyNotesItemTouchHelper = ItemTouchHelper(activity.historyNotesItemHelperCallback!!)

        activity.historyNotesItemTouchHelper?.attachToRecyclerView(historyNotesList)

        historyNotesList.itemAnimator = DefaultItemAnimator()

        historyNotesAdapter.setOnItemTouchListener(object :
            NotePageAdapater.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                // Any pending manual-turn message is cancelled and posted again, so after several
                // quick clicks only one fires, 1000 ms after the last click; pageIndex takes the
                // clicked position.
                activity.mHandle.removeMessages(PadActivity.MSG_MANUAL_TURN_PAGE)
                activity.mHandle.sendEmptyMessageDelayed(
                    PadActivity.MSG_MANUAL_TURN_PAGE,
                    1000
                )
                activity.manualTurnPage = true
                activity.pageIndex = position
            }

            override fun onDeleteEvent(position: Int) {}

            override fun onSelectClick(page: Page, view: View, position: Int) {}

            override fun onPathClick(filePath: String) {
                // A click is ignored while the active panel manager is busy.
                if (BaseActivity.getActivatedPanelManager().isBusy) {
                    return
                }

                // Done off the UI thread: note paths are restored into the active panel manager,
                // and any other path becomes the activity's navigation path.
                Utils.runInNewThread {
                    if (PanelManager.isNotePath(filePath)) {
                        activity.restoreNote(
                            BaseActivity.getActivatedPanelManager(),
                            filePath
                        )
                    } else {
                        activity.setNavPath(filePath)
                    }
                }
            }

            override fun onPopupMenu(x: Float, y: Float, position: Int, view: View) {
                activity.showHistoryNotePopMenu(position, view)
            }
        })

        activity.historyNotesItemTouchHelper?.attachToRecyclerView(historyNotesList)

        // WrapContentGridLayoutManager with a span count of 1 gives a single column of notes.
        historyNotesList.layoutManager = historyNotesLayoutManager
        historyNotesList.addItemDecoration(SpaceItemDecoration(space))
        historyNotesList.adapter = historyNotesAdapter

        SkinManager.setListViewScrollBarTheme(activity, historyNotesList)

    }

    @JvmStatic
    fun initHistoryNotesButton(activity: PadActivity) {
        activity.historyNotesButton =
            activity.findViewById<SvgView?>(R.id.history_notes)
        // The button's activated state is flipped first, so every check below reads the new state.
        activity.historyNotesButton?.setOnClickListener { view ->
            view.setActivated(!view.isActivated())
            activity.hideSearchInputMethod(activity.searchView)
            activity.hideMoreWindow()
            // The page preview is closed only when its button is active, its layout is visible and
            // the user's data does not fix the preview; previewPageIsOut is set before it is
            // passed to the animation.
            if (activity.previewButton?.isActivated!!) {
                if (activity.notePageLayout.visibility == View.VISIBLE) {
                    if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                        activity.pagePreviewList.stopScroll()
                        activity.notePageLayout.visibility = View.GONE
                        activity.previewButton?.setActivated(false)
                        activity.previewPageIsOut = true
                        activity.previewPageAnimation(activity.previewPageIsOut)
                    }
                }
            }

            //激活RecycleView拖动
            activity.historyNotesItemTouchHelper?.attachToRecyclerView(activity.historyNotesList)

            // True here means the click opened the panel.
            if (view.isActivated()) {
                // The list is reloaded and the adapter notified before the panel becomes visible,
                // so it shows current history.
                activity.historyNotesAdapter?.updateHistoryList()
                activity.historyNotesAdapter?.notifyDataSetChanged()
                activity.historyNotesList.show()
                activity.noteHistoryLayout.show()
                // When the tab bar is visible the panel is pushed down by the tab height;
                // otherwise its top margin is left as it is.
                if (TabManager.instance.tabLayout?.visibility == View.VISIBLE) {
                    val tabHeight =
                        activity.resources.getDimensionPixelSize(R.dimen.tab_height)
                    activity.noteHistoryLayout.setMarginTop(tabHeight)
                }

                val leftToRightInAnimation =
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_right)
                leftToRightInAnimation.duration = 150
                activity.noteHistoryLayout.startAnimation(leftToRightInAnimation)

                // Opening history hides the audio UI.
                activity.audioManager.hideAudio()
            } else {
                activity.hideHistoryLayout()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

}
