/*
 * Builds and drives the side page-list panel of a PadActivity: it finds the panel's views,
 * attaches the RecyclerView with its grid layout manager, adapter, spacing decorations and drag
 * helper, and installs the handlers that switch between the page list, extended list, notes,
 * bookmarks, catalog and search modes. Each mode button writes activity.pageMenuMode and then
 * calls activity.updatePageMenuBar. updatePageMenuBar here maps a mode to bar visibility, list
 * spacing and the adapter's showType. A drag handle resizes the panel and recomputes the span
 * count. updatePreviewPosition mirrors the whole panel to the left or right edge and ends in
 * updatePagePreviewFixed, which docks the main area beside the panel in fixed-preview mode. Almost
 * all state is held on the activity and on the global NoteBaseActivity.mUserData, which must be
 * loaded before initPagePreviewList runs.
 */
package com.obtenor.draw.padActivityFeatures

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.ItemHelperCallback
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.catalog.CatalogManager
import com.obtenor.draw.copyPages
import com.obtenor.draw.deletePage
import com.obtenor.draw.deletePages
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.enterNoteList
import com.obtenor.draw.extendPageListView
import com.obtenor.draw.hideSearchInputMethod
import com.obtenor.draw.initNewNoteList
import com.obtenor.draw.paraseCatalog
import com.obtenor.draw.pastePages
import com.obtenor.draw.restoreNote
import com.obtenor.draw.setMarginLeft
import com.obtenor.draw.setMarginRight
import com.obtenor.draw.showNotePopMenu
import com.obtenor.draw.showPageMenu
import com.obtenor.draw.showPreviewPagesMenu
import com.obtenor.draw.shrinkPageListView
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import kotlin.math.min
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

/**
 * Keeps only the adapter and grid layout manager as its own fields; every other view reference and
 * flag it touches is stored on the activity it is given, so other code reads them from there.
 */
class PagePreview(val activity: PadActivity) {
    /**
     * Stays null until initPagePreviewList runs; the ?. calls elsewhere become no-ops until then.
     */
    var notePageAdapater: NotePageAdapater? = null
    /**
     * Set in initPagePreviewList so the drag handle's touch handler can change its span count
     * while the panel is resized.
     */
    var pagePreviewLayoutManager: WrapContentGridLayoutManager? = null

    /**
     * Needs the activity's layout already inflated and NoteBaseActivity.mUserData loaded, because
     * both are dereferenced with !! and findViewById results are used directly; the adapter is
     * built first so every listener below can capture it.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initPagePreviewList() {
        // Local of the same name as the field; it is copied into the field right after creation so
        // the touch handler can reach it later.
        val pagePreviewLayoutManager: WrapContentGridLayoutManager
        val previewList =
            activity.findViewById<RecyclerView>(R.id.preview_list)
        val userData = NoteBaseActivity.mUserData!!
        val defaultPadding = activity.resources.getDimensionPixelSize(R.dimen.default_padding)
        activity.previewList = previewList
        notePageAdapater = NotePageAdapater(activity, BaseActivity.boardManager)
        // Starts with a single column; the drag handler recomputes the span count from the panel
        // width each time the panel is resized.
        pagePreviewLayoutManager = WrapContentGridLayoutManager(activity, 1)
        this.pagePreviewLayoutManager = pagePreviewLayoutManager
        previewList.layoutManager = pagePreviewLayoutManager
        // The same sideSpaceItemDecoration instance is added here whose mTop and mBottom
        // updatePageMenuBar later rewrites, so those changes take effect on this list.
        previewList.addItemDecoration(activity.sideSpaceItemDecoration)
        activity.pageListViewLayout = activity.findViewById(R.id.page_list_layout)
        val scale = userData.pageScale
        notePageAdapater?.setScale(scale)
        val resources = activity.resources
        val width = resources.getDimensionPixelSize(R.dimen.min_note_nav_width)
        // A scale above 1 widens the minimum panel width; e.g. a 200 px min_note_nav_width at
        // scale 1.5 gives pageScaleMin 300, and the panel is set to 300 px at once. Scales at or
        // below 1 keep the unscaled width, so the minimum never drops below the dimension.
        if (scale > 1.0f) {
            activity.pageScaleMin = (width * scale).toInt()
            if (activity.pageListViewLayout != null) {
                activity.pageListViewLayout!!.layoutParams?.width = activity.pageScaleMin
            }
        } else {
            activity.pageScaleMin = width
        }

        // The adapter is attached 100 ms later on the UI thread, so until then the list has a
        // layout manager but no items to show or scroll to.
        Utils.runInUIThread(100) {
            previewList.adapter = notePageAdapater
            OverScrollDecoratorHelper.setUpStaticOverScroll(activity.pageListViewLayout, 0)
        }

        // These lookups must come before updatePageMenuBar below, which sets their activated state
        // through ?.; a view missing from the layout is simply skipped.
        activity.pageMenuPageList = activity.findViewById(R.id.page_menu_list)
        activity.pageMenuPageExtend = activity.findViewById(R.id.page_menu_extend)
        activity.pageMenuPageNotes = activity.findViewById(R.id.page_menu_notes)
        activity.pageBookmarks = activity.findViewById(R.id.page_bookmark)
        activity.pageNoteCatalog = activity.findViewById(R.id.note_catalog)
        activity.pageMenuPageSearch = activity.findViewById(R.id.page_menu_search)
        activity.pageMenuSecondBar = activity.findViewById(R.id.page_menu_second_bar)
        activity.pageMenuPathView = activity.findViewById(R.id.tv_note_path)

        activity.updatePageMenuBar()

        val pathAdd: View? = activity.findViewById(R.id.path_add)
        pathAdd?.setOnClickListener {
            SensorsCollection.eventViewClick(it, "新建笔记")
            val newFileView = LayoutInflater.from(activity).inflate(R.layout.new_note_list, null) as ViewGroup
            newFileView.findViewById<View>(R.id.new_file_layout)
            // The !! throws if DialogUtils.showDialog returns null; the dialog is anchored on the
            // tapped view and filled by initNewNoteList before it is shown.
            val dialog = DialogUtils.showDialog(
                activity, newFileView, it,
                true) { }!!
            initNewNoteList(activity, dialog, newFileView)
            dialog.show()
        }

        // Moves the note browser one folder up. If the adapter's path is missing or lies outside
        // NOTE_FILE_DIR, it starts from the panel's note path instead. It stops at the root itself
        // and climbs only to a parent that exists and is still under the root. E.g. with root /n,
        // /n/a/b becomes /n/a and then /n, after which further taps do nothing.
        activity.pageMenuPathLayout.setOnClickListener {
            val currentPath = notePageAdapater!!.currentPath
            val notePathDir = File(PanelManager.NOTE_FILE_DIR).absolutePath
            var noteBookPath = File(currentPath)
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager == null) {
                return@setOnClickListener
            }
            if (!noteBookPath.exists() || !currentPath.startsWith(notePathDir)) {
                noteBookPath = File(panelManager.notePath)
            }
            var path = noteBookPath.absolutePath
            if (path == notePathDir) {
                return@setOnClickListener
            }
            val parentFile = noteBookPath.parentFile
            if (parentFile != null && parentFile.exists()) {
                val parentPath = parentFile.absolutePath
                if (parentPath.startsWith(notePathDir)) {
                    path = parentPath
                }
            }
            // The adapter's path is updated before the list is shrunk and the activity navigates,
            // so the new folder is the one that gets listed.
            notePageAdapater?.currentPath = path
            shrinkPageListView(activity)
            activity.setNavPath(path)
        }

        // Returns early when bookmark mode is already active, so repeated taps do not extend the
        // list again. The mode is set before updatePageMenuBar so the bar reflects it, and the
        // search keyboard is dismissed.
        activity.pageBookmarks?.setOnClickListener {
            if (activity.pageMenuMode == PadActivity.PageMenuMode.bookmark) {
                return@setOnClickListener
            }
            extendPageListView(activity)
            activity.pageMenuMode = PadActivity.PageMenuMode.bookmark
            activity.updatePageMenuBar()
            hideSearchInputMethod(activity, activity.searchView)
        }

        activity.pageMenuPageList?.setOnClickListener {
            if (activity.pageMenuMode == PadActivity.PageMenuMode.pageList) {
                return@setOnClickListener
            }
            extendPageListView(activity)
            // The scroll to the current page index plus one is posted 10 ms later, after
            // extendPageListView has had a chance to change the list.
            Utils.runInUIThread(10) {
                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null) {
                    activity.pagePreviewList.scrollToPosition(panelManager.currentPageIndex + 1)
                }
            }
            activity.pageMenuMode = PadActivity.PageMenuMode.pageList
            activity.updatePageMenuBar()
            hideSearchInputMethod(activity, activity.searchView)
        }

        activity.pagesOperation = activity.findViewById(R.id.page_selection)
        // Acts as a toggle. In selection mode it leaves selection: it clears the selected pages,
        // refreshes the toolbar, restores the icon, refreshes each holder's select mark, slides
        // the selection bar out and shows the normal bar. Otherwise it opens the preview pages
        // menu anchored on this button.
        activity.pagesOperation?.setOnClickListener {
            if (notePageAdapater?.isSelectionMode == true) {
                activity.selectPages.clear()
                activity.setToolbarEnable()
                val previewBar = activity.findViewById<View>(R.id.ll_page_bar)
                val selectionBar = activity.findViewById<View>(R.id.ll_page_selection_bar)
                activity.pagesOperation?.setVectorDrawable(R.drawable.ic_selection)
                notePageAdapater?.isSelectionMode = false
                notePageAdapater?.showHolderSelect()
                selectionBar?.hide()
                selectionBar?.startAnimation(activity.slideOutAnimator)
                previewBar?.show()
            } else if (notePageAdapater != null) {
                activity.showPreviewPagesMenu(it)
            }
        }

        activity.pageCopy = activity.findViewById(R.id.page_copy)
        activity.pageCopy?.setOnClickListener {
            copyPages(activity)
        }

        activity.pagePaste = activity.findViewById(R.id.page_paste)
        // Paste starts disabled; after each paste it stays enabled only while the active panel
        // still reports pages to paste.
        activity.pagePaste?.isEnabled = false
        activity.pagePaste?.setOnClickListener {
            pastePages(activity)
            activity.pagePaste?.isEnabled =  BaseActivity.getActivatedPanelManager().hasPastePage()
        }

        activity.pageDelete = activity.findViewById(R.id.page_delete)
        activity.pageDelete?.setOnClickListener {
            deletePages(activity)
        }

        // Same pattern as the bookmark button: ignored when already in the extended mode,
        // otherwise extend, switch mode, refresh the bar and hide the keyboard.
        activity.pageMenuPageExtend?.setOnClickListener {
            if (activity.pageMenuMode == PadActivity.PageMenuMode.pageExtend) {
                return@setOnClickListener
            }
            extendPageListView(activity)
            activity.pageMenuMode = PadActivity.PageMenuMode.pageExtend
            activity.updatePageMenuBar()
            hideSearchInputMethod(activity, activity.searchView)
        }

        // Unlike the other mode buttons this one has no early return, so every tap shrinks the
        // list and re-enters the note list, even when notes mode is already active.
        activity.pageMenuPageNotes?.setOnClickListener {
            shrinkPageListView(activity)
            enterNoteList(activity, PadActivity.PageMenuMode.notes)
            activity.pageMenuMode = PadActivity.PageMenuMode.notes
            activity.updatePageMenuBar()
            hideSearchInputMethod(activity, activity.searchView)
        }

        val defaultPaddingX2 =
            activity.resources.getDimensionPixelOffset(R.dimen.default_padding_x2)
        // A second, fixed decoration adds default_padding_x2 spacing on top of the side
        // decoration.
        previewList.addItemDecoration(SpaceItemDecoration(defaultPaddingX2))

        // The callback is created once and reused across calls; each time it is pointed at the
        // current list and adapter, and a new ItemTouchHelper is attached to the list.
        if (activity.notePagesItemHelperCallback == null) {
            activity.notePagesItemHelperCallback = ItemHelperCallback(BaseActivity.boardManager)
        }
        activity.notePagesItemHelperCallback?.let { callback ->
            callback.view = previewList
            callback.adapter = notePageAdapater
            activity.pagePreviewItemTouchHelper = ItemTouchHelper(callback)
            activity.pagePreviewItemTouchHelper?.attachToRecyclerView(previewList)
        }
        previewList.setItemAnimator(DefaultItemAnimator())
        notePageAdapater?.setOnItemTouchListener(object : NotePageAdapater.OnItemClickListener {
            // Removes any pending MSG_MANUAL_TURN_PAGE before re-posting it 1000 ms later, so
            // rapid taps leave only one pending message; manualTurnPage is raised and the tapped
            // position becomes the page index.
            override fun onItemClick(view: View, position: Int) {
                activity.mHandle.removeMessages(PadActivity.MSG_MANUAL_TURN_PAGE)
                activity.mHandle.sendEmptyMessageDelayed(PadActivity.MSG_MANUAL_TURN_PAGE, 1000)
                activity.manualTurnPage = true
                activity.pageIndex = position
            }

            // Ignored while the active panel is busy. The work runs on a new thread: a path that
            // PanelManager recognises as a note is restored into the active panel, and any other
            // path is opened as a folder.
            override fun onPathClick(path: String) {
                if (BaseActivity.getActivatedPanelManager().isBusy()) {
                    return
                }

                Utils.runInNewThread {
                    if (PanelManager.isNotePath(path)) {
                        XLog.dbg("# restoreNote")
                        activity.restoreNote(BaseActivity.getActivatedPanelManager(), path)
                    } else {
                        activity.setNavPath(path)
                    }
                }
            }

            // In notes mode the note menu gets the touch coordinates; in every other mode the page
            // menu is anchored on the item view.
            override fun onPopupMenu(x: Float, y: Float, position: Int, view: View) {
                if (activity.pageMenuMode == PadActivity.PageMenuMode.notes) {
                    showNotePopMenu(activity, x, y, position, view)
                } else {
                    showPageMenu(activity, view, position)
                }
            }

            override fun onDeleteEvent(position: Int) {
                deletePage(activity, position)
            }

            // Toggles the page's membership in selectPages, with new picks inserted at index 0, so
            // the list runs from the most recent pick to the oldest. The item's select mark
            // follows membership, and the toolbar is refreshed after each toggle.
            override fun onSelectClick(page: Page, view: View, position: Int) {
                val select = view.findViewById<SvgView>(R.id.select)
                if (activity.selectPages.contains(page)) {
                    activity.selectPages.remove(page)
                    select.setActivated(false)
                } else {
                    activity.selectPages.add(0, page)
                    select.setActivated(true)
                }
                activity.setToolbarEnable()
            }
        })

        activity.searchView = activity.findViewById(R.id.search_view)
        val closeView = activity.findViewById<View>(R.id.close_search)
        activity.searchView!!.addTextChangedListener(object : TextWatcher {
            // Shows the clear button only while the search field holds text.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 0) {
                    closeView.hide()
                } else {
                    closeView.show()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Clearing the text also hides the clear button through the watcher above. Every panel
        // then drops its search hint and pattern and redraws its background, and the adapter
        // leaves search results.
        closeView.setOnClickListener {
            activity.searchView!!.setText("")
            for (panelManager in BaseActivity.getPanelManagers()) {
                panelManager.setShowSearchHint(false)
                panelManager.setSearchPattern("")
                panelManager.reDrawBackground()
            }
            notePageAdapater?.outSearch()
        }

        // Switches to catalog mode and extends the panel before any check, so the catalog area
        // opens even when there is no note. The container is cleared and an empty placeholder is
        // added first; the placeholder is replaced by the tree only when the catalog has entries.
        activity.pageNoteCatalog?.setOnClickListener {
            SensorsCollection.eventViewClick(it, "PDF目录")
            activity.pageMenuMode = PadActivity.PageMenuMode.catalog
            extendPageListView(activity)
            val panelManager = BaseActivity.getActivatedPanelManager()
            val noteBook = panelManager?.getNote()

            if (noteBook == null) {
                return@setOnClickListener
            }

            // The tree view and its container are looked up or created once and reused on later
            // opens.
            if (activity.noteCatalogTree == null) {
                activity.noteCatalogTree = AndroidTreeView(activity.applicationContext, TreeNode.root())
            }
            val mCatalogTree = activity.noteCatalogTree!!

            if (activity.noteCatalogView == null) {
                activity.noteCatalogView =
                    activity.findViewById<ViewGroup>(R.id.catagory)
            }
            activity.noteCatalogView?.removeAllViews()
            activity.updatePageMenuBar()

            val emptyView =
                LayoutInflater.from(activity).inflate(R.layout.empty_pdf_catalogue, null) as ViewGroup
            activity.noteCatalogView?.addView(emptyView)

            if (BaseActivity.getActivatedPanelManager() == null) {
                return@setOnClickListener
            }

            // Creates a catalog titled with the catalog_create string and refreshes the panel only
            // when CatalogManager reports success.
            emptyView.findViewById<View>(R.id.tv_create_catalogue).setOnClickListener {
                SensorsCollection.eventViewClick(it, "新建目录")
                val catalogTitle = resources.getString(R.string.catalog_create)
                if (CatalogManager.createCatalog(noteBook, catalogTitle)) {
                    activity.catalogRefresh()
                }
            }

            // The catalog is loaded lazily: the note's cached one is used if set, otherwise JSON
            // is read from userData.pdfCatalog. A missing file or the literal text "null" leaves
            // the placeholder showing; a parsed catalog is cached on the note so the next open
            // skips the file.
            var cataLog = noteBook.catalog
            val filePath = noteBook.userData.pdfCatalog
            if (cataLog == null) {
                val temp = File(filePath)
                if (!temp.exists()) {
                    return@setOnClickListener
                }

                val jsonCatalog = Utils.readFromFile(filePath)
                if (jsonCatalog == "null") {
                    return@setOnClickListener
                }

                cataLog = Utils.stringToGson(jsonCatalog, PdfCatalog::class.java) as PdfCatalog
                noteBook.catalog = cataLog
            }
            // Records which note's catalog is now shown.
            activity.lastCatalogNote = noteBook

            // The new root is set before the empty check, so a catalog without entries does not
            // leave the previous note's nodes in the tree.
            val root = TreeNode(cataLog).root
            mCatalogTree.setRoot(root)
            if (cataLog.kids.isEmpty()) {
                return@setOnClickListener
            }
            // The placeholder is removed only once entries exist; paraseCatalog fills the tree
            // under root before its view is added.
            activity.noteCatalogView?.removeAllViews()
            activity.paraseCatalog(cataLog, mCatalogTree, root)
            activity.noteCatalogView?.addView(mCatalogTree.getView())
            mCatalogTree.setDefaultAnimation(true)
            mCatalogTree.setUseAutoToggle(false)

            // Resolves the target page off the UI thread. A page found by the entry's pageId is
            // located with pageIndexOf; otherwise the entry's PDF page number is mapped through
            // getPdfPageIndex. The jump itself runs back on the UI thread, with addLocation and
            // cancelMoveAnimation called before gotoPage.
            val catalogClickListener = TreeNode.TreeNodeClickListener { _, value ->
                val pdfCatalog = value as PdfCatalog?
                if (pdfCatalog == null) {
                    return@TreeNodeClickListener
                }

                val panelManager = BaseActivity.getActivatedPanelManager()
                if (panelManager != null) {
                    Utils.runInNewThread {
                        val pageIndex: Int
                        val page = panelManager.pageManager.getPageById(pdfCatalog.pageId)
                        if (page != null) {
                            pageIndex = panelManager.pageIndexOf(page)
                            XLog.dbg("noteIndex = $pageIndex")
                        } else {
                            pageIndex = panelManager.pageManager.getPdfPageIndex(pdfCatalog.page)
                            XLog.dbg("pdfIndex = $pageIndex")
                        }

                        Utils.runInUIThread {
                            panelManager.addLocation()
                            panelManager.cancelMoveAnimation()
                            panelManager.pageManager.gotoPage(pageIndex)
                        }
                    }
                }
            }
            mCatalogTree.setDefaultNodeClickListener(catalogClickListener)

            // Starts a drag with no data and the node's own view as shadow, only on API 24 and
            // above where startDragAndDrop exists. It returns true, so the long press is consumed
            // on every release, even where no drag starts.
            val mLongClickListener = TreeNode.TreeNodeLongClickListener{ node: TreeNode, value: Any? ->
                // Start the drag
                val item = node.viewHolder.view
                val shadow = View.DragShadowBuilder(item)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    item.startDragAndDrop(null, shadow, null, 0)
                }
                true
            }
            mCatalogTree.setDefaultNodeLongClickListener(mLongClickListener)
        }

        // showType is set to 3 before updatePageMenuBar, so that method's search branch finds it
        // already 3 and skips its notifyDataSetChanged calls. The field is focused first, and the
        // keyboard is forced open 300 ms later.
        activity.pageMenuPageSearch?.setOnClickListener {
            SensorsCollection.eventViewClick(it, "搜索笔记")
            extendPageListView(activity)
            activity.pageMenuMode = PadActivity.PageMenuMode.search
            notePageAdapater?.showType = 3
            activity.updatePageMenuBar()
            activity.searchView?.visibility = View.VISIBLE
            activity.searchView?.requestFocus()
            Utils.runInUIThread(300) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(activity.searchView!!, InputMethodManager.SHOW_FORCED)
            }
        }

        // Searches on the IME Done action or on an Enter key-down. Returning true consumes every
        // editor action, including those that trigger no search.
        activity.searchView?.setOnEditorActionListener(TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            //搜索功能
            if ((actionId == EditorInfo.IME_ACTION_DONE
                    || (event?.getKeyCode() == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN))
            ) {
                activity.searchPages()
            }
            true
        })

        // These click listeners only report the click to the tracking SDK.
        activity.pageListViewLayout?.setOnClickListener {
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        val pageListMove = activity.findViewById<View>(R.id.pagelist_move)
        pageListMove.setOnClickListener {
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        // Resize handle. A down event records the raw touch point and the current panel width; in
        // fixed mode it also stops every panel from resizing during the drag. Every other event,
        // up and cancel included, recomputes the width from that start.
        pageListMove.setOnTouchListener { v, event ->
            if (activity.pageListViewLayout != null) {
                if (event.isDown()) {
                    activity.pageListMoveDownX = event.rawX
                    activity.pageListMoveDownY = event.rawY
                    activity.pageListMoveDownWidth = activity.pageListViewLayout!!.width.toFloat()

                    val userData = NoteBaseActivity.mUserData!!
                    if (userData.isFixedPreview) {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.noResize = true
                        }
                    }
                } else {
                    val params: ViewGroup.LayoutParams = activity.pageListViewLayout!!.layoutParams

                    var dx: Float
                    // The sign flips when the panel is on the right, because dragging left widens
                    // it there. E.g. a left panel 300 px wide with the finger moving from x=500 to
                    // x=560 gets dx 60 and a width of 360.
                    if (NoteBaseActivity.mUserData!!.isShowPreviewOnRight) {
                        dx = activity.pageListMoveDownX - event.rawX
                    } else {
                        dx = event.rawX - activity.pageListMoveDownX
                    }
                    var width = (activity.pageListMoveDownWidth + dx).toInt()

                    // Clamped below by pageScaleMin and above by the root width minus 20 default
                    // paddings; fixed mode also caps it at 60% of the root. E.g. a 2000 px root
                    // with 10 px padding allows at most 1800, or 1200 when fixed.
                    if (width < activity.pageScaleMin) {
                        width = activity.pageScaleMin
                    }
                    // 临时最大值
                    if (width > activity.rootView!!.width - defaultPadding * 20) {
                        width = activity.rootView!!.width - defaultPadding * 20
                    }
                    if (NoteBaseActivity.mUserData!!.isFixedPreview) {
                        if (width > activity.rootView!!.width * 0.6) {
                            width = (activity.rootView!!.width * 0.6).toInt()
                        }
                    }
                    params.width = width
                    activity.pageListViewLayout!!.layoutParams = params

                    // The outer frame is widened to the list width plus the width of pl_bg2, so
                    // the strip beside the list stays inside the frame.
                    val pageListFrame = activity.findViewById<View>(R.id.page_list_frame)
                    val frameParam = pageListFrame.layoutParams
                    frameParam.width =
                        params.width + activity.findViewById<ViewGroup>(R.id.pl_bg2).width
                    pageListFrame.layoutParams = frameParam

                    // Each column needs (page_preview_width + 5 paddings) × pageScale, and the
                    // span count is the list width less 8 paddings divided by that, never below 1.
                    // E.g. 150 px previews, 10 px padding, scale 1 and a 680 px list give (680 −
                    // 80) / 200 = 3. The width read is from the last layout pass, not the width
                    // just assigned.
                    val pageWidth = 
                        ((resources.getDimensionPixelOffset(R.dimen.page_preview_width) + 5 * defaultPadding) * userData.pageScale)
                    val previewListWidth = activity.pagePreviewList.width
                    // 求商
                    var spanCount = (previewListWidth - 4 * defaultPadding * 2) / pageWidth.toInt()
                    if (spanCount < 1) {
                        spanCount = 1
                    }
                    activity.pageListSpanCount = spanCount
                    activity.pageListWidth = activity.pagePreviewList.width.toFloat()
                    if (this.pagePreviewLayoutManager != null) {
                        this.pagePreviewLayoutManager!!.setSpanCount(spanCount)
                    }

                    // When the pen toolbar is not hidden, a non-fixed preview keeps the toolbar
                    // visible unless the cover is showing. A fixed preview hides a toolbar in
                    // fixed_left or fixed_right mode while the drag runs.
                    val noBar = userData.isHidePenToolbar
                    if (!noBar) {
                        when (userData.isFixedPreview) {
                            false -> activity.hvToolbar.visibility = if (activity.isCover) View.GONE else View.VISIBLE
                            true -> {
                                when (activity.hvToolbarMode) {
                                    PadActivity.HvToolbarMode.fixed_left -> activity.hvToolbar.hide()
                                    PadActivity.HvToolbarMode.fixed_right -> activity.hvToolbar.hide()
                                    else ->  {}
                                }
                            }
                        }
                    }
                }

                // Runs only in fixed mode: panels may resize again, and the frame width is nudged
                // down by one pixel now and back up 50 ms later. The handle icon is reset for its
                // side in the same posted block.
                if (event.isUp()) {
                    if (NoteBaseActivity.mUserData!!.isFixedPreview) {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.noResize = false
                        }
                        // Shrink the frame by one pixel and restore it shortly after to force a re-layout
                        val pageFrame = activity.findViewById<View>(R.id.page_list_frame)
                        val params = pageFrame.layoutParams
                        params.width = params.width - 1
                        pageFrame.layoutParams = params

                        Utils.runInUIThread(50) {
                            val pageFrame = activity.findViewById<View>(R.id.page_list_frame)
                            val params = pageFrame.layoutParams
                            params.width = params.width + 1
                            pageFrame.layoutParams = params
                            (v as SvgView).setVectorDrawable(if (userData.isShowPreviewOnRight)
                                R.drawable.ic_page_width_left_slider
                            else
                                R.drawable.ic_page_width_right_slider)
                        }

                        if (userData.isFixedPreview) {
                            // params here is the frame's layout params from just above, so a
                            // fixed_left toolbar lands at the frame's right edge. A fixed_right
                            // toolbar sits its smaller dimension to the left of the page layout.
                            Utils.runInUIThread(50) {
                                when (activity.hvToolbarMode) {
                                    PadActivity.HvToolbarMode.fixed_left -> activity.hvToolbar.setX(params.width.toFloat())
                                    PadActivity.HvToolbarMode.fixed_right -> activity.hvToolbar.setX(
                                        activity.notePageLayout.x - min(activity.hvToolbar.width, activity.hvToolbar.height))
                                    else -> {}
                                }
                                activity.updateHvToolbarPosition()
                            }
                        }
                    }
                }
            }
            // Returns true, so the handle consumes every touch event it receives.
            true
        }
        // 根据偏好设置, 更新翻页在左侧或者右侧
        activity.updatePreviewPosition(previewList)

        // The minimum and current list widths both start at pageScaleMin.
        activity.pageListMinWidth = activity.pageScaleMin.toFloat()
        activity.pageListWidth = activity.pageScaleMin.toFloat()

        val sear_ico = activity.findViewById<View>(R.id.ic_search_ani)
        // Runs the same search as the keyboard action, then reports the click.
        sear_ico?.setOnClickListener {
            activity.searchPages()
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
    }

    /**
     * Slides notePageLayout over 150 ms by animating its left margin, or its right margin when the
     * preview is on the right. isOut moves the margin from 0 to −width to hide it; otherwise it
     * moves from −width to 0. The width falls back to 500 when the layout has not been measured
     * yet.
     */
    fun previewPageAnimation(isOut: Boolean) {
        val pageWidth =
            if (activity.notePageLayout.width == 0) 500 else activity.notePageLayout.width
        val params = activity.notePageLayout.layoutParams as RelativeLayout.LayoutParams

        val userData = NoteBaseActivity.mUserData!!
        val previewOnRight = userData.isShowPreviewOnRight

        val start = if (isOut) pageWidth else 0
        val end = if (isOut) 0 else pageWidth
        val ani = ValueAnimator.ofInt(start, end).setDuration(150)

        val resources = activity.resources
        ani.addUpdateListener {
            val value = ani.getAnimatedValue() as Int

            // value − pageWidth runs from 0 down to −pageWidth when hiding, and from −pageWidth up
            // to 0 when showing.
            if (previewOnRight) {
                params.rightMargin = value - pageWidth
            } else {
                params.leftMargin = value - pageWidth
            }

            // The final frame of a hide zeroes both margins and hides the view, so the next show
            // starts from a clean layout.
            if (value == end && isOut) { // 隐藏的过程中动画左侧内容区域
                params.leftMargin = 0
                params.rightMargin = 0
                activity.notePageLayout.hide()
            }

            // The top margin is recomputed on every frame: toolbar plus tab height while the tab
            // bar is visible, 0 when the toolbar is hidden, and the toolbar height otherwise.
            val toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)
            val tabHeight = resources.getDimensionPixelSize(R.dimen.tab_height)
            val tabLayout = TabManager.instance.tabLayout
            if (tabLayout != null
                && tabLayout.visibility == View.VISIBLE
            ) {
                params.topMargin = toolbarHeight + tabHeight
            } else {
                val userData = NoteBaseActivity.mUserData
                if (userData != null && userData.isHideToolBar) {
                    params.topMargin = 0
                } else {
                    params.topMargin = toolbarHeight
                }
            }

            activity.notePageLayout.setLayoutParams(params)
        }

        // In fixed mode all panels stop resizing. When hiding, it reserves room for the toolbar,
        // using its smaller dimension as a margin for left or right modes, and pins fixed modes to
        // the root's edges. It then returns without scheduling updatePagePreviewFixed. In every
        // other case that update is posted for 160 ms, just after the 150 ms animation.
        ani.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                val userData = NoteBaseActivity.mUserData!!
                if (userData.isFixedPreview) {
                    for (panelManager in BaseActivity.getPanelManagers()) {
                        panelManager.noResize = true
                    }

                    if (isOut) {
                        val relativeLayout = activity.findViewById<View>(R.id.main_area)
                        val minSize = min(activity.hvToolbar.width, activity.hvToolbar.height)
                        when (activity.hvToolbarMode) {
                            PadActivity.HvToolbarMode.left -> setMarginLeft(relativeLayout, minSize)
                            PadActivity.HvToolbarMode.right -> setMarginRight(
                                relativeLayout,
                                minSize
                            )
                            PadActivity.HvToolbarMode.fixed_left -> activity.hvToolbar.setX(0f)
                            PadActivity.HvToolbarMode.fixed_right -> activity.hvToolbar.setX(
                                activity.rootView!!.width.toFloat() - minSize
                            )
                            else -> {}
                        }
                        return
                    }
                }
                val animaitonTime = ani.duration.toInt() + 10
                Utils.runInUIThread(animaitonTime) { activity.updatePagePreviewFixed() }
            }

            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Resizing is re-enabled on every panel whether or not fixed mode was on.
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.noResize = false
                }

                if (!isOut) {
                    // The drag hint bubble appears at most twice, counted in the
                    // guide_drag_page_list preference; commit writes the count synchronously.
                    val sharedPreferences = activity.sharedPreferences
                    val count = sharedPreferences.getInt("guide_drag_page_list", 0)
                    if (count < 2) {
                        val textView = TextView(activity)
                        textView.setTextColor(Color.BLACK)
                        textView.setText(R.string.long_pressed_for_drag_page_list)
                        BubbleDialog(activity)
                            .setBubbleContentView(textView)
                            .setClickedView(activity.notePageLayout)
                            .setPosition(BubbleDialog.Position.RIGHT)
                            .show()

                        val editor = sharedPreferences.edit()
                        editor.putInt("guide_drag_page_list", count + 1)
                        editor.commit()
                    }

                    // After a show in either list mode, the current page is scrolled to the top of
                    // the list; the !! throws if the list has no layout manager.
                    when (activity.pageMenuMode) {
                        PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.pageExtend -> {
                            val layoutManager =
                                activity.pagePreviewList.layoutManager as LinearLayoutManager?
                            layoutManager!!.scrollToPositionWithOffset(activity.pageIndex, 0)
                        }
                        else -> {}
                    }

                }
            }

            override fun onAnimationCancel(animation: Animator) {}
        })
        ani.start()
    }

    /**
     * Marks exactly the active mode's button and applies that mode's layout. The second bar
     * appears only for search, showing the search field, and for notes, showing the path. Page
     * operations are enabled only in page list, search and bookmark modes. The catalog hides the
     * page list and shows the catalog area. Finally every panel's search hint is turned on only in
     * search mode.
     */
    fun updatePageMenuBar() {
        activity.pageMenuPageList?.setActivated(activity.pageMenuMode === PadActivity.PageMenuMode.pageList)
        activity.pageMenuPageExtend?.setActivated(activity.pageMenuMode === PadActivity.PageMenuMode.pageExtend)
        activity.pageMenuPageNotes?.setActivated(activity.pageMenuMode === PadActivity.PageMenuMode.notes)
        activity.pageMenuPageSearch?.setActivated(activity.pageMenuMode === PadActivity.PageMenuMode.search)
        activity.pageBookmarks?.setActivated(activity.pageMenuMode == PadActivity.PageMenuMode.bookmark)
        activity.pageNoteCatalog?.setActivated(activity.pageMenuMode == PadActivity.PageMenuMode.catalog)

        when (activity.pageMenuMode) {
            PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.pageExtend, PadActivity.PageMenuMode.bookmark, PadActivity.PageMenuMode.catalog -> {
                activity.pageMenuSecondBar?.hide()
            }
            PadActivity.PageMenuMode.search, PadActivity.PageMenuMode.notes -> run {
                activity.pageMenuSecondBar?.show()
                if (activity.pageMenuMode === PadActivity.PageMenuMode.search) {
                    activity.pageMenuSearchLayout.show()
                    activity.pageMenuPathLayout.hide()
                } else {
                    activity.pageMenuSearchLayout.hide()
                    activity.pageMenuPathLayout.show()
                }
            }
            else -> {}
        }

        when (activity.pageMenuMode) {
            PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.search, PadActivity.PageMenuMode.bookmark -> {
                activity.pagesOperation?.isEnabled = true
                // The list's top and bottom spacing is 2 × default_padding_x4 × pageScale; e.g. 16
                // px at scale 1.5 gives 48 px.
                val defaultPadding = activity.resources.getDimensionPixelOffset(R.dimen.default_padding_x4).toFloat()
                val size = defaultPadding * NoteBaseActivity.mUserData!!.pageScale
                val margin: Int = (size * 2) .toInt()
                activity.sideSpaceItemDecoration.mBottom = margin
                activity.sideSpaceItemDecoration.mTop = margin
                activity.previewList?.show()
            }
            PadActivity.PageMenuMode.pageExtend, PadActivity.PageMenuMode.notes -> {
                activity.pagesOperation?.isEnabled = false
                activity.previewList?.show()
                activity.sideSpaceItemDecoration.mBottom = 0
                activity.sideSpaceItemDecoration.mTop = 0
            }
            PadActivity.PageMenuMode.catalog -> {
                activity.previewList?.hide()
                activity.pagesOperation?.isEnabled = false
            }
            else -> {}
        }

        if (activity.pageMenuMode === PadActivity.PageMenuMode.catalog) {
            activity.noteCatalogView?.show()
        } else {
            activity.noteCatalogView?.hide()
        }

        // showType is 1 for both list modes, 3 for search, 4 for bookmarks and 2 for notes. Only
        // the notes branch refreshes even when the type is unchanged, and bookmarks are filtered
        // before the refresh. Each refresh notifies once now and again after
        // changePageListAdapterTime.
        when (activity.pageMenuMode) {
            PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.pageExtend -> run {
                // Before initPagePreviewList has built the adapter these branches do nothing.
                val mAdapter = notePageAdapater ?: return@run
                if (mAdapter.showType != 1) {
                    mAdapter.showType = 1
                    mAdapter.notifyDataSetChanged()
                    Utils.runInUIThread(activity.changePageListAdapterTime) { mAdapter.notifyDataSetChanged() }
                }
            }
            PadActivity.PageMenuMode.search -> run {
                val mAdapter = notePageAdapater ?: return@run
                if (mAdapter.showType != 3) {
                    mAdapter.showType = 3
                    mAdapter.notifyDataSetChanged()
                    Utils.runInUIThread(activity.changePageListAdapterTime) { mAdapter.notifyDataSetChanged() }
                }
            }
            PadActivity.PageMenuMode.bookmark -> run {
                val mAdapter = notePageAdapater ?: return@run
                if (mAdapter.showType != 4) {
                    mAdapter.showType = 4
                    mAdapter.filterBookmarks()
                    mAdapter.notifyDataSetChanged()
                    Utils.runInUIThread(activity.changePageListAdapterTime) { mAdapter.notifyDataSetChanged() }
                }
            }
            PadActivity.PageMenuMode.notes -> run {
                val mAdapter = notePageAdapater ?: return@run
                mAdapter.showType = 2
                mAdapter.notifyDataSetChanged()
                Utils.runInUIThread(activity.changePageListAdapterTime) { mAdapter.notifyDataSetChanged() }
            }
            else -> {}
        }

        for (panelManager in BaseActivity.getPanelManagers()) {
            panelManager.setShowSearchHint(activity.pageMenuMode === PadActivity.PageMenuMode.search)
        }
    }

    /**
     * Returns when user data is absent. In fixed mode main_area is laid out beside
     * page_list_frame: START_OF when the preview is on the right, END_OF when on the left, with
     * the opposite rule removed so both are never set. Otherwise both rules are dropped. The rules
     * take effect when the params are reassigned at the end.
     */
    fun updatePagePreviewFixed() {
        val userData = NoteBaseActivity.mUserData ?: return
        val fixed = userData.isFixedPreview
        val onRight = userData.isShowPreviewOnRight

        val boardLayout = activity.findViewById<View>(R.id.main_area)
        val boardLayoutLp = boardLayout.layoutParams
        val pageListLp = boardLayoutLp as RelativeLayout.LayoutParams


        if (fixed) {
            if (onRight) {
                pageListLp.removeRule(RelativeLayout.END_OF)
                pageListLp.addRule(RelativeLayout.START_OF, R.id.page_list_frame)
                if (activity.hvToolbarMode == PadActivity.HvToolbarMode.right
                    || activity.hvToolbarMode == PadActivity.HvToolbarMode.fixed_right
                ) {
                    // Toolbar x = page layout x minus the toolbar's smaller dimension, which
                    // places it against the page panel's left edge.
                    activity.hvToolbar.setX(activity.notePageLayout.x - Math.min(activity.hvToolbar.width, activity.hvToolbar.height))
                }
            } else {
                pageListLp.removeRule(RelativeLayout.START_OF)
                pageListLp.addRule(RelativeLayout.END_OF, R.id.page_list_frame)

                if (activity.hvToolbarMode == PadActivity.HvToolbarMode.left
                    || activity.hvToolbarMode == PadActivity.HvToolbarMode.fixed_left
                ) {
                    // Places a left-side toolbar at x equal to the page panel's width.
                    activity.hvToolbar.setX(activity.notePageLayout.width.toFloat())
                }
            }
            activity.updateHvToolbarPosition()
        } else {
            pageListLp.removeRule(RelativeLayout.END_OF)
            pageListLp.removeRule(RelativeLayout.START_OF)
            activity.updateHvToolbarPosition()
            // Outside fixed mode the toolbar shows unless the user hides it or the cover is up.
            activity.hvToolbar.isVisible =  !userData.isHidePenToolbar && !activity.isCover

            // While the preview is open, a pen box on the same side as the preview is hidden 20 ms
            // later; with the preview closed, the pen box is updated instead.
            if (activity.previewButton != null && activity.previewButton!!.isActivated) {
                val penbox = userData.penBoxData
                if (penbox.position == PenBoxData.Position.left.ordinal && !onRight
                    || penbox.position == PenBoxData.Position.right.ordinal && onRight
                ) {
                    Utils.runInUIThread(20) { activity.penBox?.hide() }
                }
            } else {
                activity.penBox?.updatePenBox()
            }
        }

        boardLayout.layoutParams = pageListLp
    }

    /**
     * Mirrors the panel to the side chosen in user data and returns when user data is absent. The
     * activated state of the previous open button is read before the button is swapped, so the new
     * button keeps it, or false when there was none. The scrollbar goes on the list edge away from
     * the screen edge.
     */
    fun updatePreviewPosition(previewList: RecyclerView) {
        val userData = NoteBaseActivity.mUserData ?: return
        val previewOnRight = userData.isShowPreviewOnRight
        val previewActivated = activity.previewButton?.isActivated

        if (previewOnRight) {
            activity.previewButton = activity.findViewById<View>(R.id.open_preview_right)
            activity.findViewById<View>(R.id.open_preview_left).hide()
            previewList.verticalScrollbarPosition = View.SCROLLBAR_POSITION_LEFT
        } else {
            activity.previewButton = activity.findViewById<View>(R.id.open_preview_left)
            previewList.verticalScrollbarPosition = View.SCROLLBAR_POSITION_RIGHT
            activity.findViewById<View>(R.id.open_preview_right).hide()
        }

        activity.previewButton?.show()
        activity.previewButton?.setActivated(previewActivated ?: false)

        val pageListFrame = activity.findViewById<RelativeLayout>(R.id.page_list_frame)
        // Each frame child pinned to a parent edge is re-pinned to the panel's side; children with
        // neither rule keep their rules, and path_add is left untouched.
        for (child in pageListFrame.children) {
            val lp = child.layoutParams as RelativeLayout.LayoutParams

            if (child.id == R.id.path_add) {
                continue
            }

            if (lp.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) == RelativeLayout.TRUE
                || lp.getRule(RelativeLayout.ALIGN_PARENT_LEFT) == RelativeLayout.TRUE
            ) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                if (previewOnRight) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }
            child.layoutParams = lp
        }

        val plBg = activity.findViewById<View>(R.id.pl_bg)
        val plBg2 = activity.findViewById<View>(R.id.pl_bg2)
        val line = activity.findViewById<View>(R.id.pl_line)
        // pl_bg2 goes beside pl_bg, away from the screen edge, and pl_line aligns with pl_bg2's
        // outer edge; each branch removes the opposite rule first so the two never conflict.
        if (!previewOnRight) {
            var lp = plBg2.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.LEFT_OF)
            lp.addRule(RelativeLayout.RIGHT_OF, plBg.id)
            plBg2.layoutParams = lp

            lp = line.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ALIGN_LEFT)
            lp.addRule(RelativeLayout.ALIGN_RIGHT, plBg2.id)
            line.layoutParams = lp
        } else {
            var lp = plBg2.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.RIGHT_OF)
            lp.addRule(RelativeLayout.LEFT_OF, plBg.id)
            plBg2.layoutParams = lp

            lp = line.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ALIGN_RIGHT)
            lp.addRule(RelativeLayout.ALIGN_LEFT, plBg2.id)
            line.layoutParams = lp
        }

        val plMove = activity.findViewById<SvgView>(R.id.pagelist_move)
        var plMoveLp = plMove.layoutParams as RelativeLayout.LayoutParams
        val pageListView = activity.findViewById<View>(R.id.page_list_layout)
        // The resize handle is moved to the list's inner side, with the icon set to match.
        if (previewOnRight) {
            plMove.setVectorDrawable(R.drawable.ic_page_width_left_slider)
            plMoveLp.removeRule(RelativeLayout.RIGHT_OF)
            plMoveLp.addRule(RelativeLayout.LEFT_OF, pageListView.id)
        } else {
            plMove.setVectorDrawable(R.drawable.ic_page_width_right_slider)
            plMoveLp.removeRule(RelativeLayout.LEFT_OF)
            plMoveLp.addRule(RelativeLayout.RIGHT_OF, pageListView.id)
        }
        plMove.layoutParams = plMoveLp

        val frameLp = pageListFrame.layoutParams as RelativeLayout.LayoutParams
        if (previewOnRight) {
            frameLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            frameLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        } else {
            frameLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            frameLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        // The frame is the list width plus pl_bg2's width. When both are 0 because nothing is laid
        // out yet, it falls back to min_note_nav_width + default_padding_x12, scaled up only when
        // pageScale > 1; e.g. 200 + 120 = 320 becomes 480 at scale 1.5.
        val width = (pageListView?.width ?: activity.pagePreviewList.width) + plBg2.width
        frameLp.width = if (width == 0) {
            val pageScale = userData.pageScale
            var pageWidth = activity.resources.getDimensionPixelSize(R.dimen.min_note_nav_width) +
                activity.resources.getDimensionPixelSize(R.dimen.default_padding_x12)
            if (pageScale > 1.0f) {
                pageWidth = (pageWidth * pageScale).toInt()
            }
            pageWidth
        } else {
            width
        }
        pageListFrame.layoutParams = frameLp

        // A toolbar in a fixed mode is switched to free and repositioned before docking is
        // reapplied.
        if (activity.hvToolbarMode == PadActivity.HvToolbarMode.fixed_left
            || activity.hvToolbarMode == PadActivity.HvToolbarMode.fixed_right) {
            activity.hvToolbarMode = PadActivity.HvToolbarMode.free
            activity.updateHvToolbarPosition()
        }

        // Re-applies fixed docking for the new side; this is also how the initial setup docks the
        // main area.
        activity.updatePagePreviewFixed()
    }
}
