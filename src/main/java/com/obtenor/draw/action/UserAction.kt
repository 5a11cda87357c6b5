/*
 * Defines the catalogue of toolbar actions for the note pad screen. Each UserAction pairs a stable
 * name, label and icon resources, an optional state probe, and a shared OnEventListener that runs
 * when the item is tapped, long-pressed or asked for help. The companion holds one listener object
 * per feature. Most of these act on every PanelManager returned by BaseActivity.getPanelManagers()
 * and then call updateToolbarState so the toolbar reflects the new state. createActionList builds
 * the full ordered list for one PadActivity, and createDefaultActionList stores it in
 * defaultActions, which findUserAction and strings2actions search, so those lookups need
 * createDefaultActionList to have run first. Actions are identified only by name, so a list can be
 * saved as names with actions2Strings and rebuilt with strings2actions.
 */
package com.obtenor.draw.action

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.NotePasswordDialog
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.insertGif
import com.obtenor.draw.insertImage
import com.obtenor.draw.onAddPage
import com.obtenor.draw.onLongAddPage
import com.obtenor.draw.toggleFullScreen
import com.obtenor.draw.toggleLockMove
import com.obtenor.draw.isLockMove
import com.obtenor.paint.core.MaterialRender
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout

/**
 * A plain class, not a data class, so == between two instances compares references; every lookup
 * here therefore matches on name instead.
 */
class UserAction {
    /**
     * Key compared by both indexOfAction methods and findUserAction, and the value written by
     * actions2Strings. Lookups return the first match, so names must stay unique within
     * createActionList.
     */
    val name: String
    val nameRes: Int
    val iconRes: Int
    /**
     * Alternate icon for the active state; createActionList sets it for every action that has an
     * isOff probe and leaves it null for most plain commands.
     */
    val iconOffRes: Int?
    val isOff: (() -> Boolean)?
    val listener: OnEventListener
    /**
     * Expected to be one of the TYPE_* constants; defaults to the empty string when the caller
     * omits it, and is a var so it can be reassigned after construction.
     */
    var actionType: String

    /**
     * Stores every argument as given with no checking, so a duplicate or empty name is accepted
     * here.
     */
    constructor(
        name: String,
        nameRes: Int,
        iconRes: Int,
        iconOffRes: Int?,
        isOff: (() -> Boolean)?,
        listener: OnEventListener,
        actionType: String = ""
    ) {
        this.name = name
        this.nameRes = nameRes
        this.iconRes = iconRes
        this.iconOffRes = iconOffRes
        this.isOff = isOff
        this.listener = listener
        this.actionType = actionType
    }

    fun Grouping() {}

    /**
     * Linear scan for the first element whose name equals this action's name; returns -1 for an
     * empty list or when absent. For example, with [addPage, save] and name "save", i is 2 after
     * the second fetch, so index = 1.
     */
    fun indexOfAction(list: List<UserAction>): Int {
        var index = -1
        val lastIndex = list.size - 1
        if (lastIndex >= 0) {
            var i = 0
            do {
                val action = list[i++]
                if (action.name == name) {
                    index = i - 1
                    break
                }
            } while (i <= lastIndex)
        }
        return index
    }

    /**
     * Callback contract shared by all actions: each handler receives the tapped view, the panel it
     * was invoked from and the hosting activity, so one listener object can serve any panel or
     * activity.
     */
    abstract class OnEventListener {
        abstract fun onClick(view: View, manager: PanelManager, activity: PadActivity)

        abstract fun onLongClick(view: View, manager: PanelManager, activity: PadActivity)

        /**
         * Default does nothing; it is only meant to be reached when hasHelp returns true.
         */
        open fun onHelp(view: View, manager: PanelManager, activity: PadActivity) {

        }

        /**
         * Listeners that supply onHelp also override this to return true; the two must be
         * overridden together or the help entry either never appears or does nothing.
         */
        open fun hasHelp(): Boolean {
            return false
        }
    }

    companion object {
        /**
         * Group tags that createActionList assigns to each action, in the order page, add, write,
         * mode, other.
         */
        const val TYPE_PAGE = "page"
        const val TYPE_WRITE = "write"
        const val TYPE_MODE = "mode"
        const val TYPE_ADD = "add"
        const val TYPE_OTHER = "other"

        /**
         * Tap and long press both delegate to top-level page functions and pass the view along
         * with the activity.
         */
        val addPageListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                onAddPage(activity, view)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
                onLongAddPage(activity, view)
            }
        }

        /**
         * Only a tap inserts a GIF; the long-press handler is empty.
         */
        val addGifListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                insertGif(activity)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
            }
        }

        val addImageListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                insertImage(activity)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
            }
        }

        /**
         * The sticker dialog opens only if checkVipFeature returns true; otherwise the click
         * returns with no effect.
         */
        val addStickerListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(
                        activity,
                        R.string.sticker_add,
                        false
                    )
                ) return
                StickerManager.instance.showStickerDialog(manager, true)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
            }
        }

        /**
         * Same feature gate as stickers, then hands off to the activity to enter zoom write mode.
         */
        val zoomWriteModeListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(
                        activity,
                        R.string.zoom_write_mode,
                        false
                    )
                ) return
                activity.enterZoomWriteMode()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
            }
        }


        /**
         * Opens the layer panel; its toolbar state comes from activity.isShowLayers() in
         * createActionList.
         */
        val layersListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                activity.showLayers()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }


        /**
         * Toggles mode 7 on every panel at once, and only for notes that are not in fixed-page
         * mode; fixed-page notes just get a toast and no state changes.
         */
        val insertSpaceModeListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (manager.isFixedPageMode) {
                    activity.showToast(R.string.only_support_infinite_note)
                    return
                } else {
                    // Only the clicked panel's mode decides the direction. If it is 7, all panels
                    // return to 0; otherwise all become 7, even a panel that was in another mode
                    // such as 8.
                    if (manager.mode == 7) {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.mode = 0
                        }
                    } else {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.mode = 7
                        }
                    }
                    activity.updateToolbarState()
                }
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Same scheme as insertSpaceModeListener but with mode 8. Because the two write the same
         * field, switching from row to column insert replaces mode 7 with 8 directly instead of
         * passing through 0.
         */
        val columnInsertSpaceModeListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (manager.isFixedPageMode) {
                    activity.showToast(R.string.only_support_infinite_note)
                    return
                } else {
                    if (manager.mode == 8) {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.mode = 0
                        }
                    } else {
                        for (panelManager in BaseActivity.getPanelManagers()) {
                            panelManager.mode = 8
                        }
                    }
                    activity.updateToolbarState()
                }
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val modifyBackgroundListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {

                activity.showBackgroundSettingsDialog()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Pen remembered before a laser pointer takes over, shared by both laser listeners and
         * starting as the steel pen; it survives across clicks because it lives in the companion.
         */
        var lastPenType = PanelManager.PenType.TYPE_STEEL_PEN

        /**
         * Each panel is reset to mode 0 and then flips on its own pen type: a panel already on the
         * laser gets lastPenType back, and any other panel is switched to the laser. For example,
         * with both panels on the steel pen, one click makes both lasers and the next click
         * restores both to the steel pen.
         */
        val laserPenListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(activity, R.string.laser_pointer, false)) return
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.mode = 0
                    if (panelManager.penType === PanelManager.PenType.TYPE_LASER) {
                        panelManager.setMainPenType(lastPenType)
                    } else {
                        // Only the clicked panel's current pen is remembered; for other panels the
                        // stored value is kept as is.
                        lastPenType =
                            if (panelManager == manager) {
                                manager.penType
                            } else {
                                lastPenType
                            }

                        panelManager.setMainPenType(PanelManager.PenType.TYPE_LASER)
                    }
                }
                activity.updateToolbarState()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Mirrors laserPenListener with the line laser and shares lastPenType. So going straight
         * from the laser to the line laser stores TYPE_LASER in lastPenType, and a second
         * line-laser click brings back the laser rather than the original pen.
         */
        val laserPenLineListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(activity, R.string.line_laser_pointer, false)) return
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.mode = 0
                    if (panelManager.penType === PanelManager.PenType.TYPE_LASER_LINE) {
                        panelManager.setMainPenType(lastPenType)
                    } else {
                        lastPenType =
                            if (panelManager == manager) {
                                manager.penType
                            } else {
                                lastPenType
                            }
                        panelManager.setMainPenType(PanelManager.PenType.TYPE_LASER_LINE)
                    }
                }
                activity.updateToolbarState()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val webSearchListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                activity.webSearch()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val saveNoteListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                activity.saveNote()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val transferListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                Export.shareByWifiDirect(activity)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}

            // Opens the transfer help page with a generic ACTION_VIEW intent, leaving the choice
            // of handler to the system.
            override fun onHelp(view: View, manager: PanelManager, activity: PadActivity) {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val helpUrl: Uri =
                        Uri.parse("http://paint.app.example/user_manual/index.html#/skillDetail?info=eyJhcnIiOiJuczEiLCJpZCI6MX0%3D")
                    intent.data = helpUrl
                    activity.startActivity(intent)
                } catch (e: Exception) {

                }
            }

            override fun hasHelp(): Boolean {
                return true
            }
        }

        /**
         * Starts the floating capture tool; createActionList only offers this action on API 23 and
         * above.
         */
        val captureListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                activity.createFloatingCapture()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val fullscreenListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                toggleFullScreen(activity)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val lockMoveListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                toggleLockMove(activity)
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Gated by the same feature check, then flips material visibility and repaints.
         */
        val hideMaterialsListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(activity, R.string.hide_materials, false)) return
                // Only the clicked panel's flag is flipped; the other panel is repainted below
                // without its flag changing.
                manager.isShowMaterials = !manager.isShowMaterials;
                // Repainting runs through Utils.runInNewThread; for each panel reDraw comes before
                // drawScreen so the screen shows the updated content.
                Utils.runInNewThread { _ ->
                    manager.reDraw()
                    manager.drawScreen()
                    manager.otherPanelManager?.let {
                        it.reDraw()
                        it.drawScreen()
                    }
                };
                activity.updateToolbarState()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        val passwordListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(activity, R.string.set_note_password, false)) return
                NotePasswordDialog(activity, manager).show()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * The new value is the negation of the clicked panel's flag, written to every panel so all
         * panels end up in agreement even if they differed before.
         */
        val autoShapeListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                val isAutoShape = !manager.isAutoShape
                for (panelManager in BaseActivity.getPanelManagers()) {
                    panelManager.isAutoShape = isAutoShape
                }
                activity.updateToolbarState()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Flips the note's cover-mark flag, saves it through saveNoteUserData, and repaints.
         */
        val coverMarkListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                val noteUserData = manager.noteUserData
                noteUserData.isCoverMark = !noteUserData.isCoverMark
                activity.saveNoteUserData()
                // Every cached material is marked coverable again before the shared
                // MaterialRender.materials list is emptied, so no material is left carrying a
                // stale isCanCover value when reDraw runs.
                for (material in MaterialRender.materials) {
                    material.isCanCover = true
                }
                MaterialRender.materials.clear()
                manager.reDraw()
                activity.updateToolbarState()
                // The hint appears only when the flag was just turned on. Its x is the view's
                // horizontal centre and its y is 1.5 view heights below the view's top; for a
                // 48×48 view at (100, 40) this gives (124, 112).
                if (noteUserData.isCoverMark) {
                    val pos = IntArray(2)
                    view.getLocationOnScreen(pos)
                    ActivityUtils.showGuidHintPositoin(
                        activity, activity.sharedPreferences,
                        pos[0] + view.width / 2, pos[1] + (view.height * 1.5).toInt(),
                        R.string.cover_single_hint, 3, "hint_mark_pen_uncover", 200
                    )
                }
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Shows the audio UI through Utils.runInUIThread, so the call goes to the UI thread
         * whatever thread the click arrives on.
         */
        val addAudioListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                val audioManager = AudioManager.instance
                Utils.runInUIThread { _ ->
                    audioManager.showAudio()
                }
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Private, so it is reachable only through the mergePdf entry built in createActionList.
         */
        private val mergePDFListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                // Merging is refused for infinite notes with a toast; the merge dialog opens for
                // every other note type.
                if (manager.getNoteInfo().type == NoteInfo.NoteType.infinite) {
                    PopToast.showAuto(activity, R.string.pdf_merge_disable)
                    return
                }
                Utils.runInUIThread { _ -> PDFMergeManager.instance.showDialog() }
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}
        }

        /**
         * Behind the feature gate, a tap calls disableAutoCovertText on the activity. The toolbar
         * state for this action comes from any panel's isAutoConvertText.
         */
        val convertToTextListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                if (!NoteBaseActivity.checkVipFeature(activity, R.string.convert_to_text, false)) return
                activity.disableAutoCovertText()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {}

            // Builds a bubble popup above the tapped view from the convert_to_text_help layout,
            // with the bubble tinted by dialog_background_color.
            override fun onHelp(view: View, manager: PanelManager, activity: PadActivity) {
                val resources = activity.resources
                val inflater =
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val bubbleView = inflater.inflate(R.layout.convert_to_text_help, null) as ViewGroup
                val bl = BubbleLayout(activity)
                bl.setBubbleColor(resources.getColor(R.color.dialog_background_color))
                val bubbleDialog = BubbleDialog(activity)
                    .setBubbleContentView(bubbleView)
                    .setBubbleLayout(bl)
                    .setClickedView(view)
                bubbleDialog.setPosition(BubbleDialog.Position.TOP)
                val link = bubbleView.findViewById<TextView>(R.id.link_to_demo)
                // OR-ing with 0xFF000000 forces full alpha, so the %x format always prints eight
                // hex digits. For example, a resource value of 0x00333333 becomes "#ff333333".
                val textColor = 0xFF000000.toInt() or resources.getColor(R.color.text_color)
                val strColor = String.format("#%x", textColor)
                val bgColor = 0xFF000000.toInt() or resources.getColor(R.color.line_color)
                val strBg = String.format("#%x", bgColor)
                // The HTML sets the outer font colour from text_color and the link colour from
                // line_color; Html.fromHtml turns the string into styled text for the TextView.
                val s = ("<font color='$strColor'><a " +
                        "href='https://note.app.example/hw_demo' " +
                        "style='text-decoration:none; color:$strBg'>" +
                        resources.getString(R.string.convert_text_demo) + "</a>")
                link.setText(Html.fromHtml(s))
                // The click handler opens the same address as the anchor with an ACTION_VIEW
                // intent. Unlike the transfer help, it has no try/catch around startActivity.
                link.setOnClickListener {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val uri: Uri = Uri.parse("https://note.app.example/hw_demo")
                    intent.data = uri
                    activity.startActivity(intent)
                }
                bubbleDialog.show()
            }

            override fun hasHelp(): Boolean {
                return true
            }
        }

        /**
         * Each panel flips independently on its own mode: 4 becomes 0 and anything else becomes 4.
         * So panels in modes 4 and 0 swap to 0 and 4 rather than ending up in agreement. The
         * toolbar state only reads BaseActivity.getPanelManager().
         */
        val penMoveListener: OnEventListener = object : OnEventListener() {
            override fun onClick(view: View, manager: PanelManager, activity: PadActivity) {
                for (panelManager in BaseActivity.getPanelManagers()) {
                    if (panelManager.mode == 4) {
                        panelManager.mode = 0
                    } else {
                        panelManager.mode = 4
                    }
                }
                activity.updateToolbarState()
            }

            override fun onLongClick(view: View, manager: PanelManager, activity: PadActivity) {
            }
        }

        /**
         * Global list set by createDefaultActionList and read by findUserAction. It stays empty
         * until createDefaultActionList runs, and then every lookup returns null.
         */
        var defaultActions: MutableList<UserAction> = ArrayList()
        /**
         * Builds a fresh list on each call, grouped by type in a fixed order that becomes the
         * default toolbar order. Listeners are the shared companion objects, while the isOff
         * lambdas for layers, fullscreen and lock capture this activity instance.
         */
        fun createActionList(activity: PadActivity): MutableList<UserAction> {
            val actions: MutableList<UserAction> = ArrayList()
            actions.add(
                UserAction(
                    "addPage",
                    R.string.add_page,
                    R.drawable.ic_tool_add_page,
                    null,
                    null,
                    addPageListener,
                    TYPE_PAGE
                )
            )
            actions.add(
                UserAction(
                    "modifyBackground",
                    R.string.change_background,
                    R.drawable.ic_change_background,
                    null,
                    null,
                    modifyBackgroundListener,
                    TYPE_PAGE
                )
            )
            actions.add(
                UserAction(
                    "mergePdf",
                    R.string.pdf_merge,
                    R.drawable.ic_merge_pdf,
                    null,
                    null,
                    mergePDFListener,
                    TYPE_PAGE
                )
            )
            actions.add(
                UserAction(
                    "insertSpace",
                    R.string.row_insert,
                    R.drawable.ic_row_insert,
                    R.drawable.ic_row_insert_enable,
                    { BaseActivity.getPanelManagers().any { it.mode == 7 } },
                    insertSpaceModeListener,
                    TYPE_PAGE
                )
            )
            actions.add(
                UserAction(
                    "insertColumnSpace",
                    R.string.column_insert,
                    R.drawable.ic_column_insert,
                    R.drawable.ic_column_insert_enable,
                    { BaseActivity.getPanelManagers().any { it.mode == 8 } },
                    columnInsertSpaceModeListener,
                    TYPE_PAGE
                )
            )

            actions.add(
                UserAction(
                    "addImage",
                    R.string.insert_image,
                    R.drawable.ic_insert_image,
                    null,
                    null,
                    addImageListener,
                    TYPE_ADD
                )
            )
            actions.add(
                UserAction(
                    "addSticker",
                    R.string.sticker,
                    R.drawable.ic_sticker,
                    null,
                    null,
                    addStickerListener,
                    TYPE_ADD
                )
            )
            actions.add(
                UserAction(
                    "addAudio",
                    R.string.add_audio,
                    R.drawable.ic_add_recorder,
                    null,
                    null,
                    addAudioListener,
                    TYPE_ADD
                )
            )
            // The capture entry is added only on API level 23 and above, so list length and later
            // indices differ between devices.
            if (Build.VERSION.SDK_INT >= 23) {
                actions.add(
                    UserAction(
                        "capture",
                        R.string.insert_capture,
                        R.drawable.ic_capture,
                        null,
                        null,
                        captureListener,
                        TYPE_ADD
                    )
                )
            }

            actions.add(
                UserAction(
                    "zoomWrite",
                    R.string.zoom_write_mode,
                    R.drawable.ic_zoom_write_mode,
                    null,
                    null,
                    zoomWriteModeListener,
                    TYPE_WRITE
                )
            )
            actions.add(
                UserAction(
                    "autoShape",
                    R.string.auto_recognition_immediately,
                    R.drawable.ic_auto_shape,
                    R.drawable.ic_auto_shape_enable,
                    { BaseActivity.getPanelManager().isAutoShape },
                    autoShapeListener,
                    TYPE_WRITE
                )
            )
            actions.add(
                UserAction(
                    "laserPen",
                    R.string.laser_pointer,
                    R.drawable.ic_laser_pen,
                    R.drawable.ic_laser_pen_enabled,
                    { BaseActivity.getPanelManagers().any { it.penType == PanelManager.PenType.TYPE_LASER } },
                    laserPenListener,
                    TYPE_WRITE
                )
            )
            actions.add(
                UserAction(
                    "laserPenLine",
                    R.string.line_laser_pointer,
                    R.drawable.ic_line_laser,
                    R.drawable.ic_line_laser_enabled,
                    { BaseActivity.getPanelManagers().any { it.penType == PanelManager.PenType.TYPE_LASER_LINE } },
                    laserPenLineListener,
                    TYPE_WRITE
                )
            )
            // The convert2text entry is present only when Utils.isZh(activity) returns true;
            // otherwise findUserAction returns null for that name and strings2actions drops it.
            if (Utils.isZh(activity))
                actions.add(
                    UserAction(
                        "convert2text",
                        R.string.convert_to_text,
                        R.drawable.ic_auto_convert_to_text,
                        R.drawable.ic_auto_convert_to_text_enabled,
                        { BaseActivity.getPanelManagers().any { it.isAutoConvertText } },
                        convertToTextListener,
                        TYPE_WRITE
                    )
                )
            actions.add(
                UserAction(
                    "layers", R.string.layer,
                    R.drawable.ic_layer_action, R.drawable.ic_layer_enable,
                    { activity.isShowLayers() },
                    layersListener, TYPE_WRITE
                )
            )

            actions.add(
                UserAction(
                    "fullscreen",
                    R.string.full_screen,
                    R.drawable.ic_full_screen_expand,
                    R.drawable.ic_full_screen_shrink,
                    { activity.isFullScreen },
                    fullscreenListener,
                    TYPE_MODE
                )
            )
            actions.add(
                UserAction(
                    "lock",
                    R.string.lock_movement,
                    R.drawable.ic_lock_unlocked,
                    R.drawable.ic_lock_locked,
                    { activity.isLockMove() },
                    lockMoveListener,
                    TYPE_MODE
                )
            )

            // The same drawable is passed for both icons and isOff is null, so this entry has no
            // on/off state.
            actions.add(
                UserAction(
                    "notePassword",
                    R.string.set_note_password,
                    R.drawable.ic_note_password,
                    R.drawable.ic_note_password,
                    null,
                    passwordListener,
                    TYPE_MODE
                )
            )
            // Reads the flag from BaseActivity.getPanelManager() alone, unlike the probes above
            // that check every panel with any.
            actions.add(
                UserAction(
                    "coverMark",
                    R.string.mask_markpen,
                    R.drawable.ic_cover_mark,
                    R.drawable.ic_cover_mark_enable,
                    { BaseActivity.getPanelManager().noteUserData.isCoverMark },
                    coverMarkListener,
                    TYPE_MODE
                )
            )
            // Reports on when any panel hides its materials, which matches the per-panel flag
            // flipped by hideMaterialsListener.
            actions.add(
                UserAction(
                    "hideMaterials",
                    R.string.hide_materials,
                    R.drawable.ic_hide_materials,
                    R.drawable.ic_hide_materials_enabled,
                    { BaseActivity.getPanelManagers().any { !it.isShowMaterials } },
                    hideMaterialsListener,
                    TYPE_MODE
                )
            )
            actions.add(
                UserAction(
                    "penMove",
                    R.string.pen_move,
                    R.drawable.ic_pen_move,
                    R.drawable.ic_pen_move_enable,
                    { BaseActivity.getPanelManager().mode == 4 },
                    penMoveListener,
                    TYPE_MODE
                )
            )
            actions.add(
                UserAction(
                    "wifiDirect",
                    R.string.transfers_title,
                    R.drawable.ic_transfer,
                    null,
                    null,
                    transferListener,
                    TYPE_OTHER
                )
            )

            actions.add(
                UserAction(
                    "webSearch",
                    R.string.web_search,
                    R.drawable.ic_web_search,
                    null,
                    null,
                    webSearchListener,
                    TYPE_OTHER
                )
            )
            actions.add(
                UserAction(
                    "save",
                    R.string.save,
                    R.drawable.ic_save_note,
                    null,
                    null,
                    saveNoteListener,
                    TYPE_OTHER
                )
            )
            return actions
        }

        /**
         * Replaces defaultActions with a new list tied to this activity; it must run before
         * findUserAction or strings2actions can return anything.
         */
        fun createDefaultActionList(activity: PadActivity) {
            defaultActions = createActionList(activity)
        }

        /**
         * Linear search of defaultActions returning the first action with a matching name, or
         * null.
         */
        fun findUserAction(name: String): UserAction? {
            for (action in defaultActions) {
                if (action.name == name) return action
            }
            return null
        }

        /**
         * Same first-match scan as the instance method but with an explicit name. For example, an
         * empty list yields lastIndex = -1, so the loop is skipped and -1 is returned.
         */
        fun indexOfAction(list: List<UserAction>, name: String): Int {
            var index = -1
            val lastIndex = list.size - 1
            if (lastIndex >= 0) {
                var i = 0
                do {
                    val action = list[i++]
                    if (action.name == name) {
                        index = i - 1
                        break
                    }
                } while (i <= lastIndex)
            }
            return index
        }

        /**
         * Maps actions to their names in order, keeping duplicates; the result can be turned back
         * into actions with strings2actions.
         */
        fun actions2Strings(actions: List<UserAction>): List<String> {
            val list: MutableList<String> = ArrayList()
            for (action in actions) {
                list.add(action.name)
            }
            return list
        }

        /**
         * Rebuilds actions from names through findUserAction, keeping order and duplicates. For
         * example, ["save", "foo", "lock"] becomes [save, lock] once the defaults are built.
         */
        fun strings2actions(strings: List<String>): List<UserAction> {
            val actions: MutableList<UserAction> = ArrayList()
            for (name in strings) {
                val action = findUserAction(name)
                // Names with no match are skipped silently, which covers entries left out by the
                // API-level or isZh checks.
                if (action == null) continue
                actions.add(action)
            }
            return actions
        }
    }
}
