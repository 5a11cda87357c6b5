package com.obtenor.draw

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import animation.pathanimator.CloudSyncAnimator
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import kotlin.math.min

fun PadActivity.showShapePenColorPickerAction(view: SvgView, position: Int, color: Int) {
  for (panelManager in BaseActivity.getPanelManagers()) {
    panelManager.setPenColor(color, false)
  }
  setPenWidthColor(this, view, color)

  val userData = NoteBaseActivity.mUserData
  if (userData != null) {
    val shapeColors = userData.getShapeColors()
    // An out-of-range position only skips storing the color; user data is still saved.
    if (shapeColors != null && position >= 0 && position < shapeColors.size) {
      shapeColors[position] = color
    }
  }
  this.saveNoteUserData()
}

fun PadActivity.showSyncNoteSelection(view: View): Boolean {
  val bubbleLayout = BubbleLayout(this)
  bubbleLayout.setBubbleColor(this.resources.getColor(R.color.dialog_background_color))
  val root = LayoutInflater.from(this).inflate(R.layout.sync_note_selection, null)
  val dialog = BubbleDialog(this)
    .setBubbleContentView(root)
    .setClickedView(view)
    .setPosition(BubbleDialog.Position.BOTTOM)
    .setTransParentBackground()
    .setBubbleLayout(bubbleLayout)

  root.findViewById<View?>(R.id.upload_note)?.setOnClickListener {
    dialog.dismiss()
    Utils.runInNewThread {
      val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
      // Unsaved edits are written first so the sync works on the current file.
      if (panelManager.isDirty()) {
        panelManager.getNoteFileManager().save()
      }
      NoteSyncHelper.syncNote(panelManager, this.syncNoteConflictHandle, NoteSyncHelper.SyncMode.upload)
    }
  }

  root.findViewById<View?>(R.id.download_note)?.setOnClickListener {
    dialog.dismiss()
    Utils.runInNewThread {
      val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
      if (panelManager.isDirty()) {
        panelManager.getNoteFileManager().save()
      }
      NoteSyncHelper.syncNote(panelManager, this.syncNoteConflictHandle, NoteSyncHelper.SyncMode.download)
    }
  }
  dialog.show()
  return true
}

fun PadActivity.shrinkPageListView() {
  val pageListContainer = pageListViewLayout ?: return

  findViewById<View?>(R.id.pagelist_move)?.hide()
  setPageListMinWidth(resources.getDimensionPixelSize(R.dimen.min_note_nav_width).toFloat())

  val layoutParams = pageListContainer.layoutParams
  getPagePreviewLayoutManager()?.setSpanCount(1)

  // Already at minimum width: no animator runs, so neither listener fires and noResize and the
  // toolbar stay as they are.
  if (pageListContainer.width == getPageListMinWidth().toInt()) {
    return
  }

  val animator = ValueAnimator.ofInt(pagePreviewList.width, getPageListMinWidth().toInt()).setDuration(200L)
  animator.interpolator = DecelerateInterpolator()
  animator.addListener(object : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
      super.onAnimationStart(animation)
      // When preview is not fixed, the panels are never frozen and the toolbar is not hidden, so
      // both listeners do nothing.
      if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
        return
      }
      for (panelManager in BaseActivity.getPanelManagers()) {
        // Frozen while the list width animates so the panels do not resize on every frame; cleared
        // again in onAnimationEnd.
        panelManager.noResize = true
      }
      if (hvToolbarMode == PadActivity.HvToolbarMode.fixed_right || hvToolbarMode == PadActivity.HvToolbarMode.fixed_left) {
        hvToolbar.hide()
      }
    }

    override fun onAnimationEnd(animation: Animator) {
      super.onAnimationEnd(animation)
      if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
        return
      }
      for (panelManager in BaseActivity.getPanelManagers()) {
        panelManager.noResize = false
      }
      // Runs 50 ms after the animation ends, so the toolbar is placed against the final layout
      // widths.
      Utils.runInUIThread(50) {
        when (hvToolbarMode) {
          PadActivity.HvToolbarMode.fixed_left -> {
            hvToolbar.x = notePageLayout.width.toFloat()
            hvToolbar.show()
          }
          PadActivity.HvToolbarMode.fixed_right -> {
            // The smaller side is taken as the toolbar's thickness, so this works whether the bar
            // is laid out horizontally or vertically.
            hvToolbar.x = notePageLayout.x - min(hvToolbar.width, hvToolbar.height)
            hvToolbar.show()
          }
          else -> Unit
        }
      }
    }
  })

  val verticalBar = findViewById<View>(R.id.pl_bg2)
  val verticalBarParams = verticalBar.layoutParams
  animator.addUpdateListener { animation ->
    layoutParams.width = animation.animatedValue as Int
    var targetWidth = layoutParams.width
    pageListContainer.layoutParams = layoutParams

    verticalBarParams.width = targetWidth + findViewById<ViewGroup>(R.id.pl_bg2).width
    verticalBar.layoutParams = verticalBarParams
  }
  animator.start()
}

fun PadActivity.startCloudSyncAnimation() {
  XLog.dbg("start cloudsyn ani")
  // Only one animator at a time; the builder is cached so later starts reuse it.
  if (this.cloudSyncRichPath == null || cloudSyncAnimator != null) {
    return
  }
  cloudSyncRichPath?.let { path ->
    Utils.runInUIThread {
      path.setFillColor(cloudSyncNormalColor)
      if (cloudAnimationBuilder == null) {
        // 100000 repeats of 1000 ms each is about 27.8 hours of rotation.
        cloudAnimationBuilder = CloudSyncAnimator.animate(path).rotation(360f).duration(1000L).interpolator(LinearInterpolator()).repeatCount(100000)
      }
      cloudSyncAnimator = cloudAnimationBuilder?.start()
    }
  }
}

fun PadActivity.switchBoards() {
  val temp = drawBoard1
  drawBoard1 = drawBoard0
  drawBoard0 = temp
}

fun PadActivity.syncCurrentNote(view: View) {
  Utils.runInNewThread {
    // These checks run off the UI thread; the dialog is then created on the UI thread.
    if (BaseActivity.getActivatedPanelManager() != null && NoteSyncHelper.isSyncEnabled() && !NoteSyncHelper.isSyncing()) {
      Utils.runInUIThread {
        this.showSyncNoteSelection(view)
      }
    }
  }
}

fun PadActivity.toggleFullScreen() {
  val enableFullScreen = !this.isFullScreen
  if (!enableFullScreen) {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  } else {
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }
  updateFullScreenState()
  NoteBaseActivity.mUserData?.let {
    it.setFullScreen(enableFullScreen)
    saveNoteUserData()
  }
}

fun PadActivity.toggleLockMove() {
  val panelManager = BaseActivity.getActivatedPanelManager() ?: return
  // The active manager's state decides the toggle, and every manager gets the same new value.
  val enableMove = panelManager.isEnableMoveAndScale()
  for (manager in BaseActivity.getPanelManagers()) {
    manager.enableMoveAndScale(!enableMove)
  }
  sharedPreferences.edit().apply {
    // The stored value is the old state, so true means moving and scaling are now turned off.
    putBoolean("lock", enableMove)
    apply()
  }
  updateToolbarState()
}

fun PadActivity.unactivedPenView(view: SvgView) {
  val richPaths = view.findAllRichPaths<RichPath>()
  val selectedId = resources.getColor(R.color.text_color)
  val unselectedId = resources.getColor(R.color.pen_unactivated)
  for (richPath in richPaths) {
    // The "activated" marker is dimmed to half alpha and the "path" shape takes the unactivated
    // color.
    if ("activated" == richPath.getName()) {
      richPath.setFillAlpha(0.5f)
    } else if ("path" == richPath.getName()) {
      richPath.setFillColor(unselectedId)
    }
  }
}

fun PadActivity.updateFullScreenState() {
  val isFullScreen = this.isFullScreen
  XLog.dbg("updateFullScreen")

  val p4 = resources.getDimensionPixelSize(R.dimen.default_padding_x4)
  val iconSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
  // Default clearance for a side menu, for example 32 + 48 = 80 px.
  var safeLineL = p4 + iconSize
  val leftMenu = findViewById<View>(R.id.left_menu_view)
  val rightMenu = findViewById<View>(R.id.more_function)

  if (isFullScreen) {
    fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_shrink)

    var position = -1
    if (Build.MODEL.contains("MRX-")) {
      position = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    } else if (Build.MODEL.contains("GOT")) {
      position = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Keep the side menus clear of a display cutout along the top edge
      try {
        val cutoutLoc = intArrayOf(0, 0)
        rootView!!.getLocationOnScreen(cutoutLoc)
        // A cutout is only handled when the root view starts at the top of the screen.
        if (cutoutLoc[1] < 1) {
          val cutout = window?.decorView?.rootWindowInsets?.displayCutout
          val rect = cutout?.boundingRects?.firstOrNull()
          // Only a cutout that reaches into the top band, above iconSize, moves the menus.
          if (rect != null && rect.top < iconSize) {
            if (rect.left < safeLineL) {
              position = 1
              safeLineL = rect.bottom + p4
            } else if (rect.right > rootView!!.width - safeLineL) {
              position = 0
              // Example: width 2000, rect.left 1900, p4 40 gives a right margin of 140.
              safeLineL = rootView!!.width - rect.left + p4
            }
          }
        }
      } catch (e: Exception) {
        XLog.error("cutout", e)
      }
    }

    // Any other value, including -1 and rotations 2 and 3, leaves both margins unchanged.
    when (position) {
      0 -> {
        setMarginRight(rightMenu, safeLineL)
        setMarginLeft(leftMenu, p4)
      }
      1 -> {
        setMarginRight(rightMenu, p4)
        setMarginLeft(leftMenu, safeLineL)
      }
    }
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    barHeight = 0
    window?.decorView?.apply {
      // The current flags are kept so that leaving full screen can restore them; -1 means nothing
      // was kept.
      normalSystemUiFlag = systemUiVisibility
      systemUiVisibility = normalSystemUiFlag or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  } else {
    val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
    fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_expand)
    window?.decorView?.apply {
      if (normalSystemUiFlag != -1) {
        systemUiVisibility = normalSystemUiFlag
      }
    }
    if (Build.MODEL.contains("MRX-") || Build.MODEL.contains("MRR")) {
      setMarginRight(rightMenu, p4)
      setMarginLeft(leftMenu, p4)
    } else if (Build.MODEL.contains("GOT")) {
      setMarginRight(rightMenu, p4)
      setMarginLeft(leftMenu, p4)
    }

    window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    barHeight = resources.getDimensionPixelSize(identifier)
  }

  // Delayed 36 ms so the pen box is placed after the margin and flag changes take effect.
  Utils.runInUIThread(36) {
    penBox?.updateXY()
  }
  updateToolbarState()
}
