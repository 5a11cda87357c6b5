/*
 * Runs the bookshelf screen: it lists notes and folders, orders them by a stored sort choice, and
 * drives a floating new-file menu, a split-open popup and repeating icon animations. sortNoteList
 * gets paths from the source that the current mode picks, or reuses the search results already in
 * notes. It turns each path into a SortInfo, sorts folders and files apart, and writes folders
 * first and then files back into notes. The menu, the popup and the search and cloud icons keep
 * their state in activity fields, which their methods check before building new objects. showSplit
 * reads selectedNotes when it is called, so the selection must be set before the popup opens.
 */
package com.obtenor.draw.file.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.skin.ThemeColorSelectDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.richpath.RichPathView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import e.j.c_2
import java.io.File
import java.util.Date

/**
 * Each click listener in the split popup reports its click itself through
 * SensorsDataAutoTrackHelper.trackViewOnClick.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    /**
     * Duration in milliseconds, shared by the open and close sets of the new-file menu.
     */
    private val animationDuration = 250L

    /**
     * Passed to NoteFileHelper.listNotes in normal mode, both when sorting and when the list is
     * reloaded in stored order.
     */
    private var currentDir = "Local Device"
    /**
     * showSplit opens only the first entry of this list; when the list is empty its buttons just
     * close the popup.
     */
    val selectedNotes = ArrayList<String>()
    /**
     * Paths in display order, rewritten by sortNoteList; in search mode it is also the input that
     * gets sorted.
     */
    private val notes = ArrayList<String>()

    /**
     * Holds the sort type read from preferences on each sortNoteList call, not a BookshelfMode.
     */
    private var currentMode = 0
    private var searchRichPath: RichPath? = null
    /**
     * Built once and reused, so later calls only call l() on the stored builder again.
     */
    private var searchAnimationBuilder: e.j.a? = null
    private var searchAnimator: c_2? = null
    private var cloudStatusView: SvgView? = null
    private var cloudSyncAnimator: c_2? = null
    private var cloudAnimationBuilder: e.j.a? = null
    private var animationSetOut: AnimatorSet? = null
    private var animationSetIn: AnimatorSet? = null
    /**
     * 悬浮操作按钮
     */
    var floatButton: RichPathView? = null
    private var floatBackgroundView: View? = null
    private var floatMenuLayout: View? = null
    private var mNewFolder: View? = null
    private var mNewNote: View? = null
    private var mHorizontalOpen: PopupWindow? = null
    private var horizontalOpen: View? = null
    /**
     * The search value has no branch in sortNoteList; for it the else branch adds no paths.
     */
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    /**
     * Hides any popup already open, then builds a new one for the note that is first in
     * selectedNotes at this moment.
     */
    private fun showSplit() {
        splitWindow()
        val openFile: String? = selectedNotes.firstOrNull()
        val mLayoutInflater =
            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = mLayoutInflater.inflate(R.layout.split_layout, null)
        view.show()
        horizontalOpen = view
        // -2 is WRAP_CONTENT for both width and height.
        mHorizontalOpen = XPopupWindow(view, -2, -2, false)
        mHorizontalOpen!!.isOutsideTouchable = true
        mHorizontalOpen!!.isFocusable = true
        mHorizontalOpen!!.isTouchable = true
        // A transparent background lets the popup close on outside touches, since
        // isOutsideTouchable is set.
        mHorizontalOpen!!.setBackgroundDrawable(ColorDrawable(0))
        setPopupWindowTouchModal(mHorizontalOpen, false)

        val openLeft = horizontalOpen!!.findViewById<View>(R.id.open_on_left)
        val openRight = horizontalOpen!!.findViewById<View>(R.id.open_on_right)

        // Both buttons close the popup with its hide animation before opening the note, one on the
        // left and one on the right.
        openLeft.setOnClickListener { v: View? ->
            splitWindow()
            openFile?.let { openNoteInSplit(it, true) }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        openRight.setOnClickListener { v: View? ->
            splitWindow()
            openFile?.let { openNoteInSplit(it, false) }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    /**
     * Leaves selection mode first so no selection stays active behind the theme dialog.
     */
    private fun showThemeDialog() {
        if (isSelectionMode) {
            setMode(NoteBookAdapter.Mode.normal)
        }

        ThemeColorSelectDialog(this).show()
    }

    /**
     * With isSearch the existing notes list is re-sorted in place of reading a mode source, so
     * search results are never swapped for a full listing.
     */
    private fun sortNoteList(isSearch: Boolean = false) {
        val notesDir: MutableList<SortInfo> = ArrayList()
        val noteFiles: MutableList<SortInfo> = ArrayList()
        val fileList: MutableList<String> = ArrayList()
        if (isSearch) {
            fileList.addAll(notes)
        } else {
            getMode().let { mode ->
                when (mode) {
                    BookshelfMode.favor -> {
                        fileList.addAll(NoteFileHelper.getFavoriteNotes(PanelManager.NOTE_FILE_DIR))
                    }

                    BookshelfMode.recycled -> {
                        fileList.addAll(NoteFileHelper.getRecycledNotes())
                    }

                    BookshelfMode.normal -> {
                        fileList.addAll(NoteFileHelper.listNotes(currentDir))
                    }
                    BookshelfMode.histories -> {
                        fileList.addAll(NoteFileHelper.getHistoryNotes())
                    }
                    else -> {}
                }
            }
        }

        for (path in fileList) {
            val file = File(path)
            // Folders get size 0 and a null type, which is why the size and type sorts handle
            // folders apart.
            if (file.isDirectory) {
                val date = Date(file.lastModified())
                notesDir.add(SortInfo(path, date, file.name, null, 0))
            } else {
                // Files whose note info cannot be read are dropped from the list.
                val noteInfo = NoteFileHelper.readNoteInfo(path) ?: continue
                val date = Date(noteInfo.date)
                val size = file.length()
                val panelManager = getActivatedPanelManager()
                // A note that the active panel manager counts as a document is filed under the
                // document type, whatever its stored type is.
                val sortInfo = if (panelManager?.isDocumentNote(
                        noteInfo
                    ) == true
                ) {
                    SortInfo(path, date, noteInfo.getName(path), NoteInfo.NoteType.document, size)
                } else {
                    SortInfo(path, date, noteInfo.getName(path), noteInfo.type, size)
                }
                noteFiles.add(sortInfo)
            }
        }


        // Defaults are date order and ascending. A stored value that matches no branch, such as 3,
        // leaves both lists as built, so folders still come first in read order.
        currentMode = sharedPreferences.getInt(SORT_TYPE, SORT_BY_DATE)
        val sortUp = sharedPreferences.getBoolean(SORT_UP, true)
        when (currentMode) {
            SORT_BY_NAME -> if (sortUp) {
                notesDir.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
                noteFiles.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
            } else {
                // Only the name is reversed: the nameHasChinese groups keep their ascending order.
                // For example, names b, a in one group become b, a, and that group still comes
                // before the other.
                val cpr = Comparator { o1: SortInfo, o2: SortInfo ->
                    if (o1.nameHasChinese != o2.nameHasChinese) {
                        return@Comparator o1.nameHasChinese.compareTo(o2.nameHasChinese)
                    }
                    -o1.name!!.compareTo(o2.name!!)
                }
                notesDir.sortWith(cpr)
                noteFiles.sortWith(cpr)
            }

            // With size sorting, folders are ordered by name, because a folder's size is always 0.
            SORT_BY_SIZE -> if (sortUp) {
                if (notesDir.size > 1) {
                    notesDir.sortBy { it.name }
                }
                if (noteFiles.size > 1) {
                    noteFiles.sortBy { it.size }
                }
            } else {
                if (notesDir.size > 1) {
                    notesDir.sortByDescending { it.name }
                }
                if (noteFiles.size > 1) {
                    noteFiles.sortByDescending { it.size }
                }
            }

            // Date order is the order the helper returns, so the list is read again and nothing is
            // sorted. In search mode the method returns and leaves notes as it was.
            SORT_BY_DATE -> {
                // No sorting here: reload the list in the order it is stored
                if (!isSearch) {
                    val records: MutableList<String> = ArrayList()
                    when (getMode()) {
                        BookshelfMode.favor -> {
                            records.addAll(NoteFileHelper.getFavoriteNotes(PanelManager.NOTE_FILE_DIR))
                        }

                        BookshelfMode.recycled -> {
                            records.addAll(NoteFileHelper.getRecycledNotes())
                        }

                        BookshelfMode.normal -> {
                            records.addAll(NoteFileHelper.listNotes(currentDir))
                        }
                        BookshelfMode.histories -> {
                            records.addAll(NoteFileHelper.getHistoryNotes())
                        }
                        else -> {}
                    }
                    notes.clear()
                    notes.addAll(records)
                }
                // This return skips the folders-first merge below, so in date order folders and
                // files stay mixed as stored.
                return
            }

            SORT_BY_TYPE -> {
                if (sortUp) {
                    noteFiles.sortWith(
                        compareBy<SortInfo>(
                            { it.noteType },
                            { it.nameHasChinese },
                            { it.name })
                    )
                } else {
                    // Descending reverses only the note type. Names within a type stay ascending,
                    // and folders below are always ascending.
                    noteFiles.sortWith { o1: SortInfo, o2: SortInfo ->
                        if (o1.noteType != o2.noteType) {
                            return@sortWith -o1.noteType.compareTo(o2.noteType)
                        }
                        if (o1.nameHasChinese != o2.nameHasChinese) {
                            return@sortWith o1.nameHasChinese.compareTo(o2.nameHasChinese)
                        }
                        o1.name!!.compareTo(o2.name!!)
                    }
                }

                notesDir.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
            }
        }


        // Folders come first, then files. Records without a path are skipped.
        val records: MutableList<String> = ArrayList()
        for (info in notesDir) {
            val path = info.path ?: continue
            records.add(path)
        }

        for (info in noteFiles) {
            val path = info.path ?: continue
            records.add(path)
        }
        notes.clear()
        notes.addAll(records)
    }

    // Plays the hide animation on the split popup, then dismisses it
    private fun splitWindow() {
        if (mHorizontalOpen != null && mHorizontalOpen!!.isShowing) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
            horizontalOpen!!.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    mHorizontalOpen!!.dismiss()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }
    }

    private fun showCloudStatusView(
        activity: BookshelfActivity,
        arg: Any?
    ) {
        // Only makes the view visible and does nothing when cloudStatusView is null.
        activity.cloudStatusView?.apply {
            show()
        }
    }

    private fun startCloudRotation(
        activity: BookshelfActivity,
        richPath: RichPath,
        arg: Any?
    ) {
        // The builder is made on the first call only. Each call after that stores a new result of
        // l() in cloudSyncAnimator.
        if (activity.cloudAnimationBuilder == null) {
            activity.cloudAnimationBuilder =
                c_2.e(richPath).h(360f).b(1000L)
                    .d(LinearInterpolator()).f(100000)
        }
        activity.cloudSyncAnimator = activity.cloudAnimationBuilder?.l()
    }

    private fun startSearchAni(svgView: SvgView?) {
        svgView?.let {
            it.show()
        }
        // The rich path named "path" is looked up once and cached. Without that view or path the
        // method returns after showing the view.
        if (searchRichPath == null) {
            searchRichPath = svgView?.findRichPathByName("path")
        }
        val richPath = searchRichPath ?: return
        // An existing animator stops the method here, so repeated calls never build a second one.
        if (searchAnimator != null) {
            return
        }
        // Runs on the UI thread, which also lets this method be called from other threads.
        Utils.runInUIThread {
            if (searchAnimationBuilder == null) {
                searchAnimationBuilder =
                    c_2.e(richPath)
                        .h(360f)
                        .b(1000)
                        .d(LinearInterpolator())
                        .f(100000)
            }
            searchAnimator = searchAnimationBuilder?.l()
        }
    }

    /**
     * Toggles the new-file menu: it opens when GONE and closes otherwise. The float button is
     * disabled here so a tap cannot restart the animation halfway. The open animation's end
     * listener enables it again; without animation it is enabled at once.
     */
    private fun triggerNewFileLyout(animate: Boolean = true) {

        // Both animator sets are rebuilt on every call, so they use the current sizes of the menu
        // and the button.
        floatButton!!.isEnabled = false
        animationSetOut = AnimatorSet()
        // The close target moves the menu by half its width plus half the button width. For
        // example, a 200 px menu and a 56 px button give 100 + 28 = 128.
        val animatorMoveOutX = ObjectAnimator.ofFloat(
            floatMenuLayout, View.TRANSLATION_X,
            floatMenuLayout!!.width / 2 + floatButton!!.width / 2f
        )
        val animatorMoveOutY = ObjectAnimator.ofFloat(
            floatMenuLayout, View.TRANSLATION_Y,
            (floatMenuLayout!!.height / 2 + floatButton!!.height / 2).toFloat()
        )
        val animatorAlphaOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.ALPHA,
            1f, 0f
        )
        val animatorScaleXOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.SCALE_X,
            1f, 0f
        )
        val animatorScaleYOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.SCALE_Y,
            1f, 0f
        )
        animationSetOut!!.playTogether(
            animatorMoveOutX,
            animatorMoveOutY,
            animatorAlphaOut,
            animatorScaleXOut,
            animatorScaleYOut
        )
        animationSetOut!!.duration = animationDuration
        animationSetIn = AnimatorSet()
        val animatorMoveInX = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_X, 0f)
        val animatorMoveInY = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_Y, 0f)
        val animatorAlphaIn = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 0f, 1f)
        val animatorScaleXIn = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_X, 0f, 1f)
        val animatorScaleYIn = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_Y, 0f, 1f)
        animationSetIn!!.playTogether(
            animatorMoveInX,
            animatorMoveInY,
            animatorAlphaIn,
            animatorScaleXIn,
            animatorScaleYIn
        )
        animationSetIn!!.duration = animationDuration
        // GONE means the menu is closed, so this branch opens it; any other visibility closes it.
        if (floatMenuLayout!!.visibility == View.GONE) {
            val path = floatButton?.findRichPathByName("content")
            if (path != null) {
                c_2.e(path).h(135f).l()
            }
            floatMenuLayout!!.visibility = View.VISIBLE
            floatBackgroundView?.visibility = View.VISIBLE
            if (animate) {
                // Width and height are only known after layout, so the start offset is set in the
                // first global layout pass and the listener is then removed so it runs once.
                floatMenuLayout!!.viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            floatMenuLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // Starts half a width and half a height away, then the in set moves it
                            // to 0 while scaling and fading it in.
                            floatMenuLayout!!.translationX = (floatMenuLayout!!.width / 2).toFloat()
                            floatMenuLayout!!.translationY = (floatMenuLayout!!.height / 2).toFloat()
                            animationSetIn!!.start()
                            // The listener is added after start(), and it still runs when this run
                            // of the set ends.
                            animationSetIn!!.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    floatButton?.isEnabled = true
                                }
                            })
                        }
                    })
            } else {
                floatButton?.isEnabled = true
            }
        } else {
            floatButton?.findRichPathByName("content")?.let {
                c_2.e(it).h(0f).l()
            }
            // Closing with animation is handed to hideFloatMenu. Without animation, the menu and
            // backdrop hide and the button is enabled at once.
            if (animate) {
                hideFloatMenu()
            } else {
                floatMenuLayout!!.visibility = View.GONE
                floatBackgroundView?.visibility = View.GONE
                floatButton?.isEnabled = true
            }
        }
        val activity = this
        // The listeners are set again on every toggle; each one passes this activity to its
        // handler.
        mNewNote!!.setOnClickListener { view -> onNewNoteClick(activity, view) }
        mNewFolder!!.setOnClickListener { view -> onNewFolderClick(activity, view) }
    }

    companion object {
        /**
         * SORT_BY_DATE is 0, SORT_BY_NAME is 1, SORT_BY_SIZE is 2 and SORT_BY_TYPE is 4, as stored
         * under SORT_TYPE; 3 matches no branch in sortNoteList.
         */
        private const val SORT_BY_DATE = 0
        private const val SORT_BY_NAME = 1 //按名称
        private const val SORT_BY_TYPE = 4 //按类型
        private const val SORT_BY_SIZE = 2
        /**
         * Preference keys: SORT_UP holds the ascending flag and SORT_TYPE holds the sort type.
         */
        private const val SORT_UP = "UP"
        private const val SORT_TYPE = "SORT_TYPE"
    }
}
