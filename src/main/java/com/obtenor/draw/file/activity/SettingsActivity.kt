/*
 * Shows the app's settings screen and binds its switches, list-choice rows, seek bars and storage
 * picker to the NoteUserData taken from mUserData. onResume schedules setupSettings 100 ms later,
 * which loads each stored value into its view and attaches listeners. Switch changes flow through
 * onCheckedListener, which writes a field on the user data and then saves it, broadcasts it
 * through sendSetingsChange, or both. The stoped flag, cleared in onResume and set in onStop,
 * makes that listener ignore callbacks while the screen is stopped. Bounds changes of the root
 * view call updateWindow, which picks a tabbed one-pane or a two-pane layout from the width in dp,
 * and showConfirmStorage switches the note storage path and restarts the process.
 */
package com.obtenor.draw.file.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.ArrayMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.adapter.SettingListAdapater
import com.obtenor.draw.file.adapter.SettingListAdapater.ListSettingInfo
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.setMarginLeft
import com.obtenor.draw.setMarginRight
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.CompomentLayout
import com.obtenor.draw.views.CopyNotesDialog
import com.obtenor.draw.views.SwitchLayout
import com.obtenor.draw.views.adapter.StorageDisplayAdapter
import com.obtenor.paint.core.FontSizeConverter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.DoubleClickAction
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.NotificationUtil
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.StorageManagerUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import com.zhouyou.view.seekbar.SignSeekBar
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.io.File

/**
 * Every handler that needs settings reads mUserData from NoteBaseActivity and returns early when
 * it is null, so with no user data the screen shows its layout with nothing bound.
 */
@SensorsDataIgnoreTrackAppClick
class SettingsActivity : NoteBaseActivity() {
  /**
   * These lookups are lazy because findViewById only finds these views after setContentView in
   * onCreate; line is the divider that updateWindow hides in the one-pane layout.
   */
  val titleInfo: View by lazy { findViewById<View>(R.id.title_info) }
  val otherSettings: View by lazy { findViewById<View>(R.id.other_settings) }
  val line: View by lazy { findViewById<View>(R.id.line) }
  val content: View by lazy { findViewById<View>(R.id.settings_content) }
  /**
   * Looked up once in onResume and then kept, so its text is set only on the first resume of this
   * instance.
   */
  internal var pageMinZoomInfo: TextView? = null
  /**
   * Counts taps on the title bar; ClickResetHandler sets it back to 0 once 1.5 s pass without a
   * tap.
   */
  private var clickBarCount = 0
  private var rootView: View? = null
  /**
   * Copy of mUserData taken in onCreate; onResume reads this copy, while the switch listener reads
   * mUserData directly.
   */
  private var userData: NoteUserData? = null
  /**
   * Fetched again on every onResume; the pressure_erase switch enables or disables it and
   * recolours its second track.
   */
  private var erasePressureValueView : SignSeekBar? = null
  private var pageMinZoomBar: SignSeekBar? = null
  /**
   * True from onStop until the next onResume.
   */
  private var stoped = false

  /**
   * One listener serves every SwitchLayout registered in setupSettings, and the setting is chosen
   * from the layout's id, not the button's.
   */
  private val onCheckedListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->
    // 在启动时也会发生变化, 等onResume检查以后, 再操作!
    if (stoped) {
      return@OnCheckedChangeListener
    }
    val data = mUserData ?: return@OnCheckedChangeListener

    // The compound button sits two levels below the SwitchLayout, so its grandparent carries the
    // id used as the key in setupSettings; a button without that nesting ends the callback at the
    // id check.
    val par = compoundButton?.parent?.parent as ViewGroup?

    XLog.dbg("parent: $par")

    val id = par?.id ?: return@OnCheckedChangeListener
    XLog.dbg("id" + "=" + id + ", " + R.id.pressure_size)

    // Branches end in one of three ways: saveNoteUserData only stores the field, sendSetingsChange
    // broadcasts the key and value, and pressure_size does both.
    when (id) {
      R.id.show_page_preview_side -> {
        data.isShowPreviewOnRight = b
        sendSetingsChange(KEY_PAGE_PREVIEW_RIGHT, b)
      }

      R.id.pen_double_click_for_jump_hyperlink -> {
        data.isPenDoubleClickLink = b
        saveNoteUserData()
      }
      // The switch is inverted against the field: checked means push is off, so b = true stores
      // isTurnOnPush = false, and setupSettings reads it back with the same negation.
      R.id.turn_off_push -> {
        data.isTurnOnPush = !b
        saveNoteUserData()
      }
      R.id.show_undo_redo_right -> {
        data.isUndoRedoRight = b
        sendSetingsChange(KEY_UNDO_REDO_RIGHT, b)
      }
      R.id.show_pen_float_menu -> {
        data.isShowPenMenu = b
        sendSetingsChange(KEY_PEN_FLOAT_MENU, b)
      }
      R.id.double_click_zoom -> {
        data.isEnableDoubleClickZoom = b
        sendSetingsChange(KEY_DOUBLE_CLICK_ZOOM, b)
      }
      R.id.shape_independent -> {
        data.shapeInfo.isIndependent = b
        saveNoteUserData()
      }
      R.id.click_for_jump_hyperlink -> {
        data.isClick4Jump = b
        sendSetingsChange(KEY_CLICK_JUMP_LINK, b)
      }

      // Turning capture on while app notifications are disabled stores the field, asks the user to
      // enable notifications, opens the system settings and returns before broadcasting;
      // checkNotificationPermission makes onResume send the broadcast after the user comes back.
      R.id.capture_notification -> {
        data.isCaptureNotification = b
        if (data.isCaptureNotification && !NotificationUtil.isNotifyEnabled(applicationContext)) {
          checkNotificationPermission = true
          BaseActivity.showToast(this, R.string.please_enable_notifications)
          NotificationUtil.gotoSettings(applicationContext)
          return@OnCheckedChangeListener
        }
        sendSetingsChange(KEY_CAPTURE_NOTIFICATION, b)
      }
      R.id.pressure_size -> {
        data.isPressureSize = b
        saveNoteUserData()
        sendSetingsChange(KEY_PRESSURE_SIZE, b)
      }
      // The stored field is the negation of the switch, yet the broadcast carries b itself, so
      // receivers get true when page switching on the edge is on and isMoveAnyWhere is false.
      R.id.switch_page_on_edge -> {
        data.isMoveAnyWhere = !b
        sendSetingsChange(KEY_SWITCH_PAGE_ON_EDGE, b)
      }
      R.id.show_page_buttons -> {
        data.isShowPageButtons = b
        sendSetingsChange(KEY_PAGE_BUTTONS, b)
      }
      // Stored as an int: checked becomes 0 and unchecked 1, and setupSettings maps it back by
      // comparing with 0.
      R.id.selected_click -> {
        data.selectedClick = if (b) 0 else 1
        saveNoteUserData()
      }
      R.id.long_press_menu -> {
        data.isLongPressMenu = b
        saveNoteUserData()

        sendSetingsChange("", b)
      }
      R.id.volume_for_page -> {
        data.isVolumeForPage = b
        saveNoteUserData()

        sendSetingsChange("", b)
      }
      R.id.launch_on -> {
        data.isLaunchBookshelf = b
        sendSetingsChange(KEY_LAUNCH_BOOTSHELF, b)
      }
      R.id.keep_screen_on -> {
        data.isKeepScreenOn = b
        sendSetingsChange(KEY_KEEP_SCREEN_ON, b)
      }
      R.id.auto_recognition -> {
        data.isAutoShape = b
        sendSetingsChange(KEY_AUTOSHAPE, b)
      }
      R.id.show_page_number -> {
        data.isShowPageIndex = b
        saveNoteUserData()
      }
      R.id.show_visited_history -> {
        data.isShowVisitedHistory = b
        sendSetingsChange(KEY_SHOW_VISITED_HISTORY, b)
      }

      R.id.double_click_for_undo -> {
        data.isDoubleClickForUndo = b
        sendSetingsChange(KEY_DOUBLE_CLICK_FOR_UNDO, b)
      }
      R.id.auto_sync_note_latest -> {
        data.isAutoSyncNote = b
        sendSetingsChange(KEY_AUTO_SYNC_NOTE_LATEST, b)
      }
      R.id.auto_backup_note_to_local -> {
        data.isAutoBackupToLocal = b
        saveNoteUserData()
        // 不需要通知
      }
      R.id.writing_beyond_the_paper -> {
        data.isBeyondPaper = b
        sendSetingsChange(KEY_BEYOND_THE_PAPER, b)
      }
      R.id.auto_center -> {
        data.isAutoCenter = b
        sendSetingsChange(KEY_AUTO_CENTER, b)
      }
      R.id.add_page_and_set -> {
        data.isAddPageAndSet = b
        sendSetingsChange(KEY_ADD_PAGE_AND_SET, b)
      }
      R.id.pen_box_stroke -> {
        data.isShowPenBoxWidth = b
        sendSetingsChange(KEY_PEN_BOX_STROKE, b)
      }
      R.id.erase_back -> {
        data.isEraseBack = b
        sendSetingsChange(KEY_ERASE_BACK, b)
      }

      R.id.panel_horizontal_continuous -> {
        data.isHorizontalContinue = !data.isHorizontalContinue
      }
      // The threshold seek bar follows this switch: enabled with the app colour when on, disabled
      // with the inner icon colour when off.
      R.id.pressure_erase -> {
        data.isPressureErase = b
        erasePressureValueView?.run {
          this.isEnabled = b
          this.configBuilder
              .secondTrackColor(getColor(if (this.isEnabled) R.color.app_color else R.color.icon_color_inner))
              .build()
        }
        sendSetingsChange(KEY_ERASER, b)
      }
      else -> sendSetingsChange("", b)
    }
  }

  private var onClickListener = SettingsActivityClickListener()

  /**
   * Runs 100 ms after each onResume, so switches and list rows are rebuilt from the user data on
   * every return to the screen.
   */
  private fun setupSettings() {
    val data = mUserData ?: return

    // Maps each SwitchLayout id to its checked state; the same ids are the branch keys in
    // onCheckedListener, so a new switch needs an entry here and a branch there.
    val switches = ArrayMap<Int, Boolean>()
    switches[R.id.auto_recognition] = data.isAutoShape
    switches[R.id.pressure_erase] = data.isPressureErase
    switches[R.id.erase_back] = data.isEraseBack
    switches[R.id.selected_click] = (data.selectedClick == 0)
    switches[R.id.shape_independent] = data.shapeInfo.isIndependent
    switches[R.id.show_visited_history] = data.isShowVisitedHistory
    switches[R.id.auto_sync_note_latest] = data.isAutoSyncNote
    switches[R.id.auto_backup_note_to_local] = data.isAutoBackupToLocal
    switches[R.id.turn_off_push] = !data.isTurnOnPush
    switches[R.id.add_page_and_set] = data.isAddPageAndSet
    switches[R.id.double_click_for_undo] = data.isDoubleClickForUndo
    switches[R.id.volume_for_page] = data.isVolumeForPage
    switches[R.id.writing_beyond_the_paper] = data.isBeyondPaper
    switches[R.id.double_click_zoom] = data.isEnableDoubleClickZoom
    switches[R.id.auto_center] = data.isAutoCenter
    switches[R.id.pen_box_stroke] = data.isShowPenBoxWidth
    switches[R.id.click_for_jump_hyperlink] = data.isClick4Jump
    switches[R.id.pen_double_click_for_jump_hyperlink] = data.isPenDoubleClickLink
    switches[R.id.launch_on] = data.isLaunchBookshelf
    switches[R.id.keep_screen_on] = data.isKeepScreenOn

    val panelManager = getActivatedPanelManager()
    if (panelManager != null) {
      if (!panelManager.isVipUser) {
        panelManager.canUseProFeature()
      }
    }

    switches[R.id.panel_horizontal_continuous] = data.isHorizontalContinue
    switches[R.id.switch_page_on_edge] = !data.isMoveAnyWhere
    switches[R.id.capture_notification] = data.isCaptureNotification
    switches[R.id.show_page_buttons] = data.isShowPageButtons
    switches[R.id.show_page_number] = data.isShowPageIndex
    switches[R.id.show_page_preview_side] = data.isShowPreviewOnRight
    switches[R.id.show_undo_redo_right] = data.isUndoRedoRight
    switches[R.id.show_pen_float_menu] = data.isShowPenMenu
    switches[R.id.pressure_size] = data.isPressureSize
    switches[R.id.long_press_menu] = data.isLongPressMenu

    val v = findViewById<SwitchLayout>(R.id.auto_recognition)
    // findViewById is used without a null check, so every id in the map must exist in the settings
    // layout or this loop throws.
    switches.forEach {
      val sw = findViewById<SwitchLayout>(it.key)
      sw.isChecked = it.value
      sw.setOnCheckedChangeListener(onCheckedListener)
    }

    // Twelve slots hold exactly the twelve rows below; adding a row without growing the array
    // makes settingInfos[i++] throw ArrayIndexOutOfBoundsException.
    val settingInfos = arrayOfNulls<ListSettingInfo<*>>(12)
    var i = 0

    // 同样的设置不应该定义两个, 参照SmartMode里面的定义
    val erasemodes = arrayOf(
      R.string.erase_auto,
      R.string.erase_size,
      R.string.erase_material,
      R.string.erase_inverse)
    // Holds SmartMode ordinals in the same order as the labels in erasemodes, since each
    // ListSettingInfo pairs strings[k] with values[k].
    val erasemodeOrder = arrayOf(
        PanelManager.SmartMode.auto.ordinal, PanelManager.SmartMode.size.ordinal,
        PanelManager.SmartMode.material.ordinal,
        PanelManager.SmartMode.inverse.ordinal)
    // Each ListSettingInfo takes the row's view id, the labels, the parallel values, the stored
    // value that picks the subhead, and a listener that gets the user data and this activity.
    settingInfos[i++] = ListSettingInfo(
        R.id.pen_pressure_erase_mode,
        erasemodes,
        erasemodeOrder,
        data.penPressureEraseMode,
        PenPressureEraseModeListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.pen_button_funtion,
        arrayOf(R.string.none, R.string.erase_auto, R.string.erase_size,
            R.string.erase_material, R.string.erase_inverse, R.string.selection),
        arrayOf(PanelManager.SmartMode.none.ordinal, PanelManager.SmartMode.auto.ordinal,
            PanelManager.SmartMode.size.ordinal, PanelManager.SmartMode.material.ordinal,
            PanelManager.SmartMode.inverse.ordinal,
            PanelManager.SmartMode.selection.ordinal),
        data.penButtonEraseMode, PenButtonEraseModeListener(data, this))

    // The same label and value arrays serve the three pen-button rows below, so a change here
    // applies to all three.
    val act = arrayOf(R.string.none, R.string.selection, R.string.erase_size, R.string.erase_material,
        R.string.pen_next_color, R.string.pen_box_first_pen, R.string.undo, R.string.capture_note)
    val actVal = arrayOf(DoubleClickAction.NONE, DoubleClickAction.SELECTION, DoubleClickAction.ERASE_SIZE,
        DoubleClickAction.ERASE_MATERIAL, DoubleClickAction.NEXT_COLOR,
        DoubleClickAction.PEN_BOX_FIRST_PEN, DoubleClickAction.UNDO, DoubleClickAction.CAPTURE_NOTE)

    settingInfos[i++] = ListSettingInfo(
        R.id.double_pen_button_function,
        act,
        actVal,
        data.doubleClickPenFunction, DoublePenFunctionListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.pen_button2_function,
        act,
        actVal,
        data.secondPenFunction, SecondPenFunctionListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.double_click_mpen2_function,
        act,
        actVal,
        data.doubleClickHuaweiPen, DoubleClickHuaweiPenListener(data, this))

    // The finger-tap rows share a list that drops the two erase actions and adds redo and the
    // history tabs.
    val actTab2 = arrayOf(R.string.none, R.string.selection,
        R.string.pen_next_color, R.string.pen_box_first_pen,
        R.string.undo, R.string.redo, R.string.show_history_tab, R.string.capture_note)
    val actTab2Val = arrayOf(DoubleClickAction.NONE, DoubleClickAction.SELECTION,
        DoubleClickAction.NEXT_COLOR,
        DoubleClickAction.PEN_BOX_FIRST_PEN, DoubleClickAction.UNDO, DoubleClickAction.REDO,
        DoubleClickAction.SHOW_HISTORY_TABS, DoubleClickAction.CAPTURE_NOTE)

    settingInfos[i++] = ListSettingInfo(
        R.id.two_tab_function,
        actTab2,
        actTab2Val,
        data.fingerTap2, TwoTabFunctionListener(data, this))
    settingInfos[i++] = ListSettingInfo(
        R.id.three_tab_function,
        actTab2,
        actTab2Val, data.fingerTap3, ThreeTabFunctionListener(data, this))
    settingInfos[i++] = ListSettingInfo(
        R.id.four_tab_function,
        actTab2,
        actTab2Val, data.fingerTap4, FourTabFunctionListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.writing_strength,
        arrayOf(R.string.write_light, R.string.write_normal, R.string.write_strength),
        arrayOf(0, 1, 2),
        data.penCurveLevel, PenCurveLevelListener(data, this))
    // The values are not in label order: follow_system is -1, enabled 2, disabled 1 and auto_time
    // 0, matching getDarkModeString; a stored 1, for example, is found at index 2 and shows
    // dark_mode_disabled.
    settingInfos[i++] = ListSettingInfo(
        R.id.dark_mode,
        arrayOf(R.string.follow_system, R.string.dark_mode_enable,
            R.string.dark_mode_disabled, R.string.auto_time),
        arrayOf(-1, 2, 1, 0),
        data.darkMode, DarkModeListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.writing_posture,
        arrayOf(R.string.right_hand, R.string.left_hand),
        arrayOf(0, 1),
        data.handWriteMode, HandWriteModeListener(data, this))

    settingInfos[i++] = ListSettingInfo(
        R.id.disable_back_gesture,
        arrayOf(R.string.enable, R.string.left, R.string.right, R.string.both),
        arrayOf(0, 1, 2, 3),
        data.disableGuestureMode, DisableGestureModeListener(data, this))


    XLog.dbg("buttons: $i")
    // For each filled row the stored value is looked up among the values; darkMode 0, for example,
    // is at index 3 and sets the subhead to auto_time, while a value not in the list gives -1 and
    // leaves the subhead unchanged.
    for (j in 0 until i) {
      val info = settingInfos[j]!!
      val com = findViewById<CompomentLayout>(info.id)
      val vIndex = info.values.indexOf(info.default)
      if (vIndex >= 0) {
        com.setSubHead(info.strings[vIndex])
      }
      // A click opens a list dialog anchored at the clicked row for that row's choices.
      com.setClick(View.OnClickListener { view ->
        if (view == null) {
          return@OnClickListener
        }
        XLog.dbg("click")
        showListSelection(view, info)
      })
    }

    // Opens the system application details page for this package, where the user can manage its
    // permissions.
    findViewById<CompomentLayout>(R.id.permission)
      .setClick(View.OnClickListener {
        SensorsCollection.eventViewClick(it, "权限管理")

        val intent = Intent().apply {
          action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
          this.data = Uri.parse("package:$packageName")
        }

        startActivity(intent)
      })
    findViewById<CompomentLayout>(R.id.storage_list)
      .setClick(View.OnClickListener { btn ->
        SensorsCollection.eventViewClick(btn, "笔记存储位置")

        // Both paths are made absolute so the string comparison with each volume path below can
        // match.
        val currentPath = File(PanelManager.getStorageDirectory()).absolutePath
        val notePath = File(PanelManager.NOTE_DIR).absolutePath

        val paths = ArrayList<String>()
        var currentIndex = 0

        XLog.dbg("notePath: $notePath")
        // currentIndex becomes the position of the volume whose path equals the current storage
        // directory, and stays 0 when none matches.
        for (sv in StorageManagerUtils.getVolumeList(this)) {
          val path = StorageManagerUtils.getPath(sv)
          if (path == currentPath) currentIndex = paths.size
          paths.add(path)
        }

        val inflater = LayoutInflater.from(this)
        val pop = BubbleLayout(this)
        pop.setBubbleColor(resources.getColor(R.color.dialog_background_color))
        val view = inflater.inflate(R.layout.storage_list_layout, null) as ViewGroup
        val t = view.findViewById<TextView>(butterknife.R.id.title)

        // With a single volume there is nowhere to move notes, so the title says so and the copy
        // button is hidden below.
        if (paths.size == 1) {
          t.setText(R.string.no_storage)
        } else {
          t.setText(R.string.storage_move_hint)
        }

        val list = view.findViewById<RecyclerView>(R.id.list)
        val adpater = StorageDisplayAdapter(this, paths)

        val ll = LinearLayoutManager(this)
        ll.orientation = LinearLayoutManager.VERTICAL

        list.layoutManager = ll
        list.adapter = adpater

        val bubbleDialog = BubbleDialog(this).setBubbleContentView(view)
            .setBubbleLayout(pop).setTransParentBackground().setClickedView(btn)
        adpater.onItemClickListener = StorageItemClickListener(bubbleDialog, this)

        val copyView = view.findViewById<View>(R.id.copy_storage)
        if (paths.size == 1) {
          hide(copyView)
        } else {
          copyView.setOnClickListener { view1 ->
            XLog.dbg("crrent storage: $currentIndex")
            var src: String
            var dest: String

            // Copying goes between the first two volumes: with two volumes and current storage on
            // index 0, notes go from paths[0] to paths[1], otherwise from paths[1] to paths[0].
            if (currentIndex == 0) {
              src = paths[0]
              dest = paths[1]
              XLog.dbg("copy# ${paths[0]} -> ${paths[1]}")
            } else {
              src = paths[1]
              dest = paths[0]
              XLog.dbg("copy@ ${paths[1]} -> ${paths[0]}")
            }

            // Both roots get the app's note folder appended, so the copy works on note folders
            // rather than whole volumes.
            src = src + "/" + PanelManager.APP_NOTE_NAME + "/note"
            dest = dest + "/" + PanelManager.APP_NOTE_NAME + "/note"

            CopyNotesDialog(
                this@SettingsActivity,
                getActivatedPanelManager(),
                src,
                dest).show()
          }
        }

        // The bubble is positioned above the storage row before it is shown.
        bubbleDialog.setPosition(BubbleDialog.Position.TOP)
        bubbleDialog.show()
      })
  }

  /**
   * Set when the capture switch is turned on while notifications are disabled; onResume then
   * broadcasts the capture setting again.
   */
  var checkNotificationPermission = false

  /**
   * Builds a vertical list of the row's choices with SettingListAdapater, shows it in a dialog
   * anchored at the row, and hands that dialog to the item click listener.
   */
  private fun showListSelection(view: View, info: ListSettingInfo<*>) {
    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val root = inflater.inflate(R.layout.list_settings_layout, null) as ViewGroup
    val list = root.findViewById<RecyclerView>(R.id.list)
    val layoutm = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

    list.layoutManager = layoutm

    val adapter = SettingListAdapater(this, info)
    list.adapter = adapter

    val dialog = DialogUtils.showDialog(this, root, view, false) { view1 -> view1.dismiss() }

    adapter.setOnItemClickListener(ListSelectionClickListener(dialog))
  }

  /**
   * Called on each bounds change of the root; root.width divided by the pixels per dp gives the
   * width in dp, for example 1600 px at 2 px per dp is 800 dp.
   */
  internal fun updateWindow() {
    val root = rootView
    root ?: return

    var w = 1f * root.width / Utils.dpiTopixel(applicationContext, 1f)

    val write = findViewById<ScrollView>(R.id.write_settings)
    val mains = findViewById<ScrollView>(R.id.other_settings)
    val writeTab = findViewById<View>(R.id.write_settings_tab)
    val otherTab = findViewById<View>(R.id.other_settings_tab)

    OverScrollDecoratorHelper.setUpOverScroll(write)
    OverScrollDecoratorHelper.setUpOverScroll(mains)

    // Below 880 dp only one pane shows at a time and the tabs switch panes; 800 dp, for instance,
    // gets margins of (800 - 550) / 2 = 125 on each side, and at 550 dp or less the margins are
    // not set.
    if (w < 880) {
      hide(mains)
      hide(line)

      if (w > 550) {
        val margin = ((w - 550) / 2).toInt()
        setMarginRight(content, margin)
        setMarginLeft(content, margin)
      }

      // The write pane starts as the active tab in one-pane mode.
      writeTab.isActivated = true
      otherTab.setOnClickListener {
        show(mains)
        hide(write)
        writeTab.isActivated = false
        otherTab.isActivated = true
      }

      writeTab.setOnClickListener {
        writeTab.isActivated = true
        otherTab.isActivated = false
        show(write)
        hide(mains)
      }

    } else {
      // Two-pane mode clears the margins and tab clicks, since the one-pane branch may have set
      // them on an earlier, narrower layout.
      setMarginLeft(content, 0)
      setMarginRight(content, 0)
      show(write)
      show(mains)
      show(line)

      writeTab.setOnClickListener(null)
      otherTab.setOnClickListener(null)

      writeTab.isActivated = false
      otherTab.isActivated = false
    }

    // The root is made visible only here; onCreate hides it so the layout is not shown before this
    // sizing is applied.
    show(root)
    root.requestLayout()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    var now = Utils.currentTime()
    setContentView(R.layout.settings)
    findViewById<View>(R.id.back)?.setOnClickListener {
      finish()
    }
    XLog.dbg("on Settings " + (Utils.currentTime() - now))

    rootView = findViewById(R.id.root)
    val root = rootView
    // Kept invisible until updateWindow has sized the panes.
    root!!.visibility = View.INVISIBLE

    // updateWindow ends with requestLayout, so calling it only when the bounds change keeps a
    // relayout with the same bounds from calling it again in a loop.
    root.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
        updateWindow()
    }

    val observer = root.viewTreeObserver
    observer.addOnGlobalLayoutListener(SettingsActivityGlobalLayoutListener(root, this))

    userData = mUserData

    // Every tap on the title bar cancels the pending reset and posts a new one 1500 ms later; five
    // taps with gaps under 1.5 s show the preload channel and restart the count.
    val clean = ClickResetHandler(this)
    findViewById<View>(R.id.title_bar).setOnClickListener { v ->
      clickBarCount++
      if (clickBarCount >= 5) {
        showToast("channel: " + PanelUtils.getPreloadChannel())
        clickBarCount = 0
      }

      clean.removeMessages(0)
      clean.sendEmptyMessageDelayed(0, 1500)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    when (keyCode) {
      // Back on this screen starts the pad activity when currentIsNoteActivity is set, then the
      // key still goes to the normal handling.
      KeyEvent.KEYCODE_BACK -> if (currentIsNoteActivity) {
        startPadActivity()
      }
    }

    return super.onKeyUp(keyCode, event)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    if (id == android.R.id.home) {
      finish()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    // Cleared first so switch callbacks are handled again; setupSettings runs 100 ms later on the
    // UI thread.
    stoped = false

    Utils.runInUIThread(100) {
      setupSettings()
    }

    erasePressureValueView = findViewById(R.id.pressure_erase_value)

    val data = userData
    if (data != null) {
      // minZoomPage is a fraction shown as a percentage, for example 0.3 becomes 30.
      val valInt = (data.minZoomPage * 100).toInt()
      // The bar is configured once per activity; its progress is the percentage minus 5, the same
      // offset MinZoomSeekListener receives, so 30% shows as progress 25 on a bar whose max is 45.
      if (pageMinZoomBar == null) {
        pageMinZoomBar = findViewById(R.id.min_scale_size_bar)
        pageMinZoomBar?.run {
          configBuilder
              .max(45f)
              .progress(valInt - 5f)
              .secondTrackColor(SkinManager.getThemeColor(this@SettingsActivity))
              .touchToSeek()
              .build()

          setOnProgressChangedListener(MinZoomSeekListener(5f, data, this@SettingsActivity))
        }
      }

      if (pageMinZoomInfo == null) {
        pageMinZoomInfo = findViewById(R.id.min_scale_size_info)
        pageMinZoomInfo?.run {
          val readableSize = this@SettingsActivity.resources.getString(R.string.minimal_zoom_of_infinite_page)
          text = "$readableSize: $valInt%"
        }
      }

      // The erase threshold fraction is shown on a 0 to 100 scale, for example 0.4 becomes 40,
      // with the theme colour only while pressure erase is on.
      erasePressureValueView?.run {
        configBuilder
            .max(100f)
            .progress(data.pressureEraseThreshold * 100)
            .touchToSeek()
            .secondTrackColor(if (data.isPressureErase) SkinManager.getThemeColor(this@SettingsActivity) else getColor(R.color.icon_color_inner))
            .build()

        setOnProgressChangedListener(PressureSeekListener(data, this@SettingsActivity))
      }
    }

    // 重新设置状态
    if (checkNotificationPermission) {
      // Sends the capture setting again after the user may have enabled notifications, because the
      // switch branch returned without broadcasting.
      val current = userData
      if (current != null && current.isCaptureNotification) {
        sendSetingsChange(KEY_CAPTURE_NOTIFICATION, current.isCaptureNotification)
      }
    }

    super.onResume()
  }

  override fun onStop() {
    super.onStop()

    // The user data is reported through SensorsCollection before stoped is set, and from then on
    // switch callbacks are ignored.
    SensorsCollection.profileSet(mUserData, this)

    stoped = true
  }

  /**
   * All three overloads broadcast the action "com.britefen.settings_set" with the setting name in
   * "key" and the new value in "value". Only the type of "value" differs.
   */
  fun sendSetingsChange(key: String, value: Boolean) {
    val intent = Intent("com.britefen.settings_set")
    intent.putExtra("key", key)
    intent.putExtra("value", value)
    sendBroadcast(intent)
  }

  fun sendSetingsChange(key: String, value: Int) {
    val intent = Intent("com.britefen.settings_set")
    intent.putExtra("key", key)
    intent.putExtra("value", value)
    sendBroadcast(intent)
  }

  internal fun sendSetingsChange(key: String, value: Float) {
    val intent = Intent("com.britefen.settings_set")
    intent.putExtra("key", key)
    intent.putExtra("value", value)
    sendBroadcast(intent)
  }

  /**
   * The no-argument Handler binds to the looper of the thread that creates it, here the main
   * thread in onCreate, and any message it gets resets the tap count.
   */
  private class ClickResetHandler(private val activity: SettingsActivity) : Handler() {
    override fun handleMessage(msg: Message) {
      activity.clickBarCount = 0
    }

  }

  /**
   * Asks the user to confirm a new storage path and adds a warning when the path cannot be
   * written.
   */
  fun showConfirmStorage(path: String) {
    var confrim = resources.getString(R.string.confirm_change_storage) + " " + path + "?"
    if (!File(path).canWrite()) {
      val no_write = resources.getString(R.string.no_right_to_write_storage)
      confrim += "\n\n" + no_write
    }

    DialogUtils.showMessageDialog(this, null, confrim, null, false, true, null,
        { view ->
        },
        true, null,
        { view ->
          val current = File(PanelManager.getStorageDirectory()).absolutePath
          // The chosen path is written to the storage path file even when it is the current one.
          Utils.writeToFile(FontSizeConverter.getStoragePathFile(), path)
          val file = File(path)

          showToast(R.string.rebooting)

          // 写入路径配置项目
          // 重启
          if (file.exists() && (!file.absolutePath.equals(current))) {
            // A marker file holding the path is also written for the chosen path.
            Utils.writeToFile(FontSizeConverter.getStorageMarkerFile(path), path)

            val intent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!
            intent.putExtra("REBOOT", "reboot")
            // FLAG_ONE_SHOT lets the pending intent be used only once, so the relaunch with the
            // REBOOT extra fires a single time.
            val restartIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            //退出程序
            val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires 1600 ms from now, 100 ms after the process is killed at 1500 ms, so
            // the app starts again in a new process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1600,
                restartIntent)
            Utils.runInNewThread(1500) {
              android.os.Process.killProcess(android.os.Process.myPid())
            }
          }
        },
        { dialog ->
        })
  }

  companion object {

    // 存在用户本地数据, 因此不要去修改
    const val KEY_PAGE_PREVIEW_RIGHT = "key_page_preview_right"
    const val KEY_CAPTURE_NOTIFICATION = "key_capture_notification"
    const val KEY_DOUBLE_CLICK_ZOOM = "key_double_click_zoom"
    const val KEY_ADD_PAGE_AND_SET = "key_add_page_and_set"
    const val KEY_PEN_BOX_STROKE = "key_pen_box_stroke"
    const val KEY_BEYOND_THE_PAPER = "key_beyond_the_paper"
    const val KEY_AUTO_CENTER = "key_auto_center"
    const val KEY_CLICK_JUMP_LINK = "key_click_for_jump"
    const val KEY_KEEP_SCREEN_ON = "key_keep_screen_on"
    const val KEY_LAUNCH_BOOTSHELF = "key_launch_bookshelf"
    const val KEY_PEN_FLOAT_MENU = "key_pen_float_menu"
    const val KEY_UNDO_REDO_RIGHT = "key_undo_redo_right"
    const val KEY_SWITCH_PAGE_ON_EDGE = "key_switch_page_on_edge"
    const val KEY_DOUBLE_CLICK_FOR_UNDO = "key_double_click_for_undo"
    const val KEY_PEN_DOUBLE_CLICK_FOR_JUMP_HYPERLINK = "key_pen_double_click_for_jump_hyperlink"
    const val KEY_PAGE_BUTTONS = "key_page_buttons";
    const val KEY_ERASER = "key_eraser"
    const val KEY_AUTOSHAPE = "key_autoshape"
    const val KEY_AUTO_SYNC_NOTE_LATEST = "key_auto_sync_note_latest"
    const val KEY_AUTO_BACKUP_NOTE_TO_LOCAL = "key_auto_backup_note_to_local"
    const val KEY_DARK_MODE = "key_dark_mode"
    const val KEY_DISABLE_BACK_GUESTURE = "key_disable_guesture"
    const val KEY_SHOW_VISITED_HISTORY = "key_show_visited_history"
    const val KEY_SHOW_PAGE_NUMBER = "key_show_page_number"
    const val KEY_SHAPE_INDEPENDENT = "key_shape_independent"
    const val KEY_PEN_CURVE = "key_pen_curve"
    const val KEY_PEN_BUTTON_MODE = "pen_button_mode"
    const val KEY_ERASE_BACK = "key_erase_back"
    const val KEY_ERASER_VALUE = "key_pressure_erase_value"
    const val KEY_HAND_WRITE_MODE = "hand_write_mode"
    const val KEY_PRESSURE_SIZE = "key_pressure_size"
    const val KEY_PEN_PRESSURE_MODE = "pen_pressure_mode"
    const val KEY_PEN_LONG_PRESS_MENU = "key_pen_long_press_menu"
    const val KEY_CONTINOUS_PAGES = "key_continous_pages"
    const val PEN_BUTTON1_FUNC = "pen_button1_func"
    const val PEN_BUTTON2_FUNC = "pen_button2_func"
    const val PEN_BUTTON_DOUBLE_CLICK = "pen_button_double_click"
    const val KEY_PANEL_HORIZONTAL_CONTINUOUS = "key_panel_horizontal_continuous"
    const val KEY_PANEL_SWIPE_ORIENTATION = "key_panel_swipe_orientation"

    const val TWO_TAB_FUNC = "two_tab_func"
    const val THREE_TAB_FUNC = "three_tab_func"
    const val FOUR_TAB_FUNC = "four_tab_func"


    const val MIN_SCALE_SIZE = "min_scale_size"

    /**
     * Turns a stored dark mode into its label with the same value mapping as the dark_mode row;
     * unknown values fall back to follow_system, like -1.
     */
    fun getDarkModeString(darkMode: Int, context: Context): String {
      return when (darkMode) {
        -1 -> context.getString(R.string.follow_system)
        0 -> context.getString(R.string.auto_time)
        1 -> context.getString(R.string.dark_mode_disabled)
        2 -> context.getString(R.string.dark_mode_enable)
        else -> context.getString(R.string.follow_system)
      }
    }

    /**
     * Labels for the back gesture modes 0 to 3, falling back to enable for any other value.
     */
    fun getDisableGesture(mode: Int, context: Context): String {
      return when (mode) {
        0 -> context.getString(R.string.enable)
        1 -> context.getString(R.string.left)
        2 -> context.getString(R.string.right)
        3 -> context.getString(R.string.both)
        else -> context.getString(R.string.enable)
      }
    }

    /**
     * Labels for SmartMode ordinals; an unknown ordinal shows erase_size, not none.
     */
    fun getEraseString(mode: Int, context: Context): String {
      return when (mode) {
        PanelManager.SmartMode.none.ordinal -> context.getString(R.string.none)
        PanelManager.SmartMode.auto.ordinal -> context.getString(R.string.erase_auto)
        PanelManager.SmartMode.size.ordinal -> context.getString(R.string.erase_size)
        PanelManager.SmartMode.material.ordinal -> context.getString(R.string.erase_material)
        PanelManager.SmartMode.inverse.ordinal -> context.getString(R.string.erase_inverse)
        PanelManager.SmartMode.selection.ordinal -> context.getString(R.string.selection)
        else -> context.getString(R.string.erase_size)
      }
    }

    /**
     * Any value other than 1 is shown as right hand.
     */
    fun getWriteHandString(mode: Int, context: Context): String {
      return when (mode) {
        0 -> context.getString(R.string.right_hand)
        1 -> context.getString(R.string.left_hand)
        else -> context.getString(R.string.right_hand)
      }
    }

    /**
     * Covers every DoubleClickAction used by the pen-button and finger-tap rows; any other value
     * shows none.
     */
    fun getDoubleClickFunc(value: Int, context: Context): String {
      return when (value) {
        DoubleClickAction.NONE -> context.getString(R.string.none)
        DoubleClickAction.ERASE_SIZE -> context.getString(R.string.erase_size)
        DoubleClickAction.SELECTION -> context.getString(R.string.selection)
        DoubleClickAction.ERASE_MATERIAL -> context.getString(R.string.erase_material)
        DoubleClickAction.NEXT_COLOR -> context.getString(R.string.pen_next_color)
        DoubleClickAction.PEN_BOX_FIRST_PEN -> context.getString(R.string.pen_box_first_pen)
        DoubleClickAction.UNDO -> context.getString(R.string.undo)
        DoubleClickAction.REDO -> context.getString(R.string.redo)
        DoubleClickAction.SHOW_HISTORY_TABS -> context.getString(R.string.show_history_tab)
        DoubleClickAction.CAPTURE_NOTE -> context.getString(R.string.capture_note)
        else -> context.getString(R.string.none)
      }
    }
  }
}
