package com.obtenor.draw.file.activity

import android.animation.AnimatorSet
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import br.com.mauker.materialsearchview.MaterialSearchView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.dialog.NoteInfoDialog
import com.obtenor.draw.dialog.SortDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.meetingpad.file.data.model.FileInfo
import com.obtenor.paint.core.NoteChangeListeners.OnNoteChangedListener
import com.obtenor.paint.core.PanelManager
import com.richpath.RichPath
import com.richpath.RichPathView
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import e.j.c_2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Marks this activity so the Sensors Data SDK leaves out its automatic click events.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    /**
     * Sort codes run from 0 to 4, and currentMode starts at SORT_BY_DEFAULT.
     */
    companion object {
        const val SORT_BY_DEFAULT = 0
        const val SORT_BY_NAME = 1
        const val SORT_BY_DATE = 2
        const val SORT_BY_SIZE = 3
        const val SORT_BY_TYPE = 4

        /**
         * Note-type codes run from 0 to 3 and overlap the SORT_BY values, so the same number means
         * different things in each set.
         */
        const val SORT_NOTE_TYPE_DIR = 0
        const val SORT_NOTE_TYPE_DOCUMENT = 1
        const val SORT_NOTE_TYPE_LIMITED = 2
        const val SORT_NOTE_TYPE_INFINITE = 3

        /**
         * This shares the value 1 with SORT_BY_NAME and SORT_NOTE_TYPE_DOCUMENT, so read it only
         * in its own context.
         */
        const val SORT_NOTE_NAME_CHINESE = 1
        const val NOTE_SPLIT = "noteSplit"
        const val NOTE_NAME = "noteName"
        const val NOTE_PATH = "notePath"
        const val SORT_TYPE = "SORT_TYPE"
        const val SORT_UP = "UP"
        /**
         * The event codes form one range, 1 to 4, together with the three export codes below, so a
         * new code must not reuse any of them.
         */
        const val EVENT_TYPE_IMPORT_NZ = 4
        const val SPLIT_START = "start"
        const val SPLIT_END = "end"

        /**
         * The export codes are private, while the import code above is public.
         */
        private const val EVENT_TYPE_EXPORT_JPG = 1
        private const val EVENT_TYPE_EXPORT_PDF = 2
        private const val EVENT_TYPE_EXPORT_NZ = 3

        const val CHANGE_THEME = "change_theme"
        const val ACTIVITY_RESULT_PICTURE = 5

        /**
         * Companion members exist once per process, so this count and the list below are shared by
         * every BookshelfActivity instance and survive activity recreation.
         */
        var downloadingNetNoteCount = 0
        /**
         * This is a plain mutable list with no locking of its own, shared across all instances.
         */
        val downloadingNotes = mutableListOf<String>()
        /**
         * Because this lives in the companion, setting it affects every instance until it is
         * reset.
         */
        var forceShowMoreAction = false

        /**
         * This forwards to NoteBaseActivity.getMimeType and passes through a null result.
         */
        private fun getMimeType(url: String): String? {
            return NoteBaseActivity.getMimeType(url)
        }
    }

    /**
     * This stays null until a mode is assigned, so readers must handle the unset case.
     */
    private var _mode: BookshelfMode? = null

    private enum class BookshelfMode {
        normal,
        search,
        favor,
        histories,
        recycled,
    }

    /**
     * Once a Lazy reports its value as initialized, that value does not change, so repeated reads
     * return the same result.
     */
    private val normalBackgroundColorDelegate: Lazy<Int>
    private val warningBackgroundColorDelegate: Lazy<Int>
    private var currentDir = "Local Device"


    val selectedNotes = arrayListOf<String>()
    private val pasteNotes = arrayListOf<String>()
    private var searchEnd = false
    private var ns: ArrayList<String>? = null


    /**
     * Being atomic, this flag can be read and set from more than one thread without a lock; it
     * starts false.
     */
    private val listingFavor = AtomicBoolean(false)


    private val navControllerDelegate: Lazy<NavController>
    private val navMenuViewDelegate: Lazy<View>
    private var pathList: List<PathNavigationAdapter.PathData> = ArrayList()
    private var pathAdapter: PathNavigationAdapter? = null
    private var rightMenu: View? = null
    private var navExtend = true
    private var lastViewWidth: Int = 0

    private var isDragToNode = false
    private var hasLastDir = false

    private var asMain = false


    var floatButton: RichPathView? = null
    private var floatMenuLayout: View? = null
    private var floatBackgroundView: View? = null
    private var keyBackCount = 0
    private val searchResultListener: PanelManager.OnSearchNoteListener
    private var actionMore = false

    private val slideInAnimatorDelegate: Lazy<AnimatorSet>
    private val slideOutAnimatorDelegate: Lazy<AnimatorSet>



    private val sideSpaceItemDecoration: SideSpaceItemDecoration



    private var toNode: TreeNode? = null
    private var fileOperationCopy = true
    private var cloudSyncRichPath: RichPath? = null
    private var cloudAnimationBuilder: e.j.a? = null
    private var searchRichPath: RichPath? = null
    private var searchAnimationBuilder: e.j.a? = null


    // 默认按照时间排序
    private var mOrderByDate = true
    private var noteImport: LinearLayout? = null
    private var importA4: LinearLayout? = null
    private var exportNotesLayout: ViewGroup? = null

    private var searchBox: View? = null
    private var preNode: TreeNode? = null
    private var rootNode: TreeNode? = null
    private var noteTreeView: AndroidTreeView? = null
    private var mTitle: TextView? = null
    private var mTipsText:TextView?=null
    private var searchView: MaterialSearchView? = null
    private var mainView: RelativeLayout? = null
    private var mNewFolder: View? = null
    private var mNewNote: View? = null
    private var allNoteItem: View? = null
    private var favorItem: View? = null
    private var noteMove: View? = null
    private var noteMoveLayout: View? = null
    private var noteShareLayout: View? = null
    private var searchContents: String? = null
    private var searchAni: SvgView? = null
    private var searchAnima: SvgView? = null
    private var stopSearch = false

    private var recycledItem: View? = null
    private var historiesItem: View? = null
    private var searchIcon: SvgView? = null
    private var cleanAllIcon: SvgView? = null
    var mNzName: EditText? = null
    private var noteExportLayout: View? = null
    private var noteDeleteLayout: View? = null
    private var noteDetailLayout: LinearLayout? = null
    private var noteDetail: Button? = null
    private var noteCopyLayout: View? = null
    private var noteCover: View? = null
    private var mConfirm: Button? = null
    private var setNewFileLayout: View? = null
    private var searchResult: View? = null
    private var horizontalOpen: View? = null
    private var mHorizontalOpen: PopupWindow? = null
    private var OpenInLeft: TextView? = null
    private var OpenInRight: TextView? = null
    private var setSplitOpen: View? = null
    private var splitNote: View? = null

    private val mNzPathDelegate: Lazy<String>
    private var nzPath: String? = null
    var nzName: String? = null

    private var mFileName: EditText? = null

    private val notes = arrayListOf<String>()

    private var sortDialog: SortDialog? = null
    private var noteInfoDialog: NoteInfoDialog? = null
    private val onNoteChangedListener: OnNoteChangedListener
    private var noteDetails: View? = null
    private var noteExport: View? = null
    private var noteDelete: View? = null

    private var noteBookAdapter: NoteBookAdapter? = null
    private var noteCopy: View? = null
    private var notePaste: View? = null
    private var pasteTv:TextView?=null
    private var pasteOrMove : View? = null
    private var noteRestore: View? = null
    private var noteShare: View? = null
    private var noteActionLayout: LinearLayout? = null
    private var searchAnimator: c_2? = null

    private var cloudView:ImageView? = null
    private var cloudTextView: TextView? = null
    
    private var cloudStatusView: SvgView? = null
    private var cloudSyncAnimator: c_2? = null

    private val searchListenter: MaterialSearchView.k_2

    private var coverSelectDialog: CoverSelectDialog? = null

    /**
     * Starts at SORT_BY_DEFAULT, which is 0.
     */
    private var currentMode = SORT_BY_DEFAULT

    private var dialog: Dialog? = null
    private var listView: RecyclerView? = null
    private var selectedPath: String? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var pathListView: RecyclerView? = null

    // 此变量记录选中的Item位置
    private var selectedPos = 0


    private var noteSort: SvgView? = null
    private var pasteSvg: SvgView? = null
    private var noteSelect: SvgView? = null
    private var layoutManager: GridLayoutManager? = null
    private var pasteOrMoveCancel: View? = null

    private var itemsView: View? = null

    private val EnterListenter: TextView.OnEditorActionListener

    private var downX = 0f
    private var downY = 0f

    private var moveX = 0f
    private var moveY = 0f


    private var lastVisibilityPosition = 0

    // RecycleItem 正在被拖动
    private var dragingItem = false
    private var dragDirViewHolder: NoteBookAdapter.ViewHolder? = null
    private var dragToDir = false
    private var dragToTime: Long = 0

    // 移动目标目录选中item位置
    private var targetDirPos = 0

    private var animationSetIn: AnimatorSet? = null
    private var animationSetOut: AnimatorSet? = null

    private var noteName: String? = null

    private val removeItemArray = arrayListOf<String>()
    private val removeFileInfoList: List<FileInfo> = arrayListOf()
    private var mediaFileTool: MediaFileTool? = null

    private val animationDuration: Long
    private var firstLoad = false

    //华为 Restore 下笔记
    private var checkHuaweiRestoreNote = false

    private val mNoteBroadcastReceiver: NoteBroadcastReceiver

    private val layoutNoteManagerDelegate: Lazy<RecyclerView.LayoutManager>


}
