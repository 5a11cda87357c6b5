package com.obtenor.draw

import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.ScaleAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

private var adapter: SquareColorPickerAdapter? = null

/**
 * 初始化缩放比例提示框
 */
fun PadActivity.initScaleHint() {
    // Runs only once, because later calls find the hint already inflated.
    if (mScaleHint != null)
        return

    inflateViewStub(R.id.vs_scale_info_layout)

    mScaleHint = findViewById<View>(R.id.scale_info_layout) as ViewGroup
    mScaleText = findViewById<View>(R.id.board_scale_hint) as TextView
    mScaleReset = findViewById<View>(R.id.board_scale_reset) as TextView
    mScaleLock = findViewById(R.id.scale_lock)

    mScaleReset!!.setOnClickListener {
        SensorsCollection.eventViewClick(it, "重置位置")
        BaseActivity.activatedPanelManager?.resetBoard(true)
    }

    mScaleSelect = findViewById(R.id.sv_scale_select)
    val scaleSetListener = View.OnClickListener {
        // Hold back pending message 17 while the dialog is open. It is sent again 3200 ms after
        // the dialog closes.
        mHandle.removeMessages(17)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.scale_set_layout, null) as ViewGroup
        val recyclerViewForScales = view.findViewById<RecyclerView>(R.id.scale_list)
        SkinManager.setListViewScrollBarTheme(this, recyclerViewForScales)
        val scales = ArrayList<String>()

        val scaleJson = File(PanelManager.NOTE_DIR, "scalelist.json")
        // Creates an empty file when missing. Creation errors are swallowed, and the readability
        // check below covers that case.
        if (!scaleJson.exists()) {
            try {
                FileUtils.checkAndCreateParent(scaleJson)
                scaleJson.createNewFile()
            } catch (ignored: Exception) {
            }

        }
        if (scaleJson.exists() && scaleJson.canRead()) {
            val gsonStr = Utils.readFromFile(scaleJson.absolutePath)
            // An empty file gives an empty list instead of being parsed.
            if (gsonStr != "") {
                scales.addAll(Utils.stringToGson(gsonStr, ArrayList::class.java) as ArrayList<String>)
            }
        }

        val adapter = ScaleAdapter(this, scales)
        adapter.setOnItemClickedListener(object : ScaleAdapter.OnItemClickedListener {
            override fun onItemClicked(position: Int) {
                recyclerViewForScales?.focusedChild?.clearFocus()
                val scaleStr = scales.getOrNull(position)
                if (scaleStr != null) {
                    try {
                        val scaleFloat = scaleStr.toFloat()
                        val panelManager = BaseActivity.activatedPanelManager
                        if (panelManager != null) {
                            val oldScale = panelManager.scale
                            val oldOffsetX = panelManager.offsetX
                            val oldOffsetY = panelManager.offsetY

                            // 先计算新比例下保持中心点不变的偏移，再恢复原状态并以动画过渡
                            val oldCenterX = panelManager.toImagePosX(panelManager.width / 2f)
                            val oldCenterY = panelManager.toImagePosY(panelManager.height / 2f)
                            // List entries are percentages, so "150" gives a scale of 1.5.
                            panelManager.scale(scaleFloat / 100)
                            panelManager.offset(
                                panelManager.getOffsetX(oldCenterX, panelManager.width / 2f, panelManager.shapeMatrix),
                                panelManager.getOffsetY(oldCenterY, panelManager.height / 2f, panelManager.shapeMatrix)
                            )

                            val newOffsetX = panelManager.offsetX
                            val newOffsetY = panelManager.offsetY
                            val newScale = panelManager.scale

                            // Cancel any running move first, then put back the old scale and
                            // offset so the animation runs from the current view to the computed
                            // target over 300 ms.
                            panelManager.cancelMoveAnimation()
                            panelManager.scale(oldScale)
                            panelManager.offset(oldOffsetX, oldOffsetY)
                            panelManager.moveAnimation(oldOffsetX, oldOffsetY, newOffsetX, newOffsetY, oldScale, newScale, false, 300, true)

                            panelManager.setDirty(true)
                        }
                        Utils.runInUIThread(50) {
                            mHandle.removeMessages(17)
                            mHandle.sendEmptyMessageDelayed(17, 3200L)
                        }
                    } catch (ignored: Exception) {

                    }
                }
            }
        })

        recyclerViewForScales.adapter = adapter

        view.findViewById<View>(R.id.add_scale)?.setOnClickListener { v ->
            SensorsCollection.eventViewClick(v, "添加缩放比例")
            // Stores the value shown without its "%", so "120%" is saved as "120", the same form
            // the click handler parses.
            scales.add(0, mScaleText?.text.toString().removeSuffix("%"))
            adapter.notifyItemInserted(0)
            recyclerViewForScales?.smoothScrollToPosition(0)
            // Inserting at the top shifts every row down one, so a selected index has to follow
            // it. -1 means nothing is selected.
            if (adapter.current != -1) {
                adapter.current += 1
            }
            Utils.writeToFile(scaleJson.absolutePath, Utils.gsonToString(scales))
        }

        view.findViewById<Button>(R.id.edit)?.let { editBtn ->
            editBtn.setOnClickListener {
                adapter.isEditMode = !adapter.isEditMode
                editBtn.setText(if (adapter.isEditMode) R.string.confirm else R.string.edit)

                val scaleCount = scales.size
                if (scaleCount > 0) {
                    for (i in 0 until scaleCount) {
                        (recyclerViewForScales?.findViewHolderForAdapterPosition(i) as ScaleAdapter.ViewHolder?)?.apply {
                            setEditMode(adapter.isEditMode)
                        } ?: let {
                            adapter.notifyItemChanged(i)
                        }
                    }
                }

                recyclerViewForScales?.findViewHolderForLayoutPosition(0)?.itemView?.let {
                    ActivityUtils.showGuidHint(
                        this,
                        getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE),
                        it,
                        R.string.scale_edit_name,
                        1,
                        "scale_edit_name"
                    )
                }
            }
        }

        // Closes a dialog that is still open so that only one scale dialog exists at a time.
        mScaleEditDialog?.dismiss()
        mScaleEditDialog = DialogUtils.showDialog(this, view, mScaleHint!!, false) {
            mScaleEditDialog = null

            mHandle.removeMessages(17)
            mHandle.sendEmptyMessageDelayed(17, 3200L)
        }
    }
    mScaleSelect?.setOnClickListener(scaleSetListener)
    mScaleHint!!.setOnClickListener(scaleSetListener)

    mScaleLock!!.setOnClickListener {
        // Both the panel managers and the "scaleLock" preference receive the state from before the
        // toggle. Unlocking (true to false) therefore enables scaling.
        val originActivated = mScaleLock!!.isActivated
        mScaleLock!!.isActivated = !originActivated
        if (mScaleLock!!.isActivated) {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_locked)
        } else {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_unlocked)
        }

        BaseActivity.panelManagers.forEach {
            it.setEnableScale(originActivated)
        }
        BaseActivity.activatedPanelManager?.let {
            showScaleHint(it.scale)
        }
        sharedPreferences.edit {
            putBoolean("scaleLock", originActivated)
        }
    }

    val showAnimation = AnimationUtils.loadAnimation(this, R.anim.show) as AlphaAnimation
    showAnimation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}
    })

    // Alpha drops 1.0 to 0.9 to 0.0 over 3200 ms, and the accelerate interpolator keeps the hint
    // mostly opaque until near the end.
    mScaleHintHideAnimation = ValueAnimator.ofFloat(1.0f, 0.9f, 0.0f)
    mScaleHintHideAnimation!!.let {
        it.interpolator = AccelerateInterpolator()
        it.duration = 3200L
        it.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            val f = animation.animatedValue as Float
            // Set VISIBLE on every frame so that starting the animation again shows a hint that an
            // earlier run had hidden.
            mScaleHint!!.visibility = View.VISIBLE
            mScaleHint!!.alpha = f

            // Once fully transparent, hide the hint and stop its views from taking clicks, so the
            // invisible overlay does not catch taps.
            if (Utils.isZero(f)) {
                mScaleHint!!.visibility = View.GONE
                mScaleHint!!.isClickable = false
                mScaleReset!!.isClickable = false
                mScaleLock!!.isClickable = false
            }
        })
    }
}

/**
 * 折叠工具的处理
 */
fun PadActivity.initShrinkTool() {
    findViewById<SvgView>(R.id.tool_shrink)?.let {
        it.setOnClickListener {
            NoteBaseActivity.mUserData?.let {
                it.isHideToolBar = !it.isHideToolBar
                saveNoteUserData()
                updateShrinkTools()
            }
        }
    }
}

/*
 * 初始化侧边白板
 * */
fun PadActivity.initSidePanelManager(manager: PanelManager, board: PadWhiteBoard) {
    board.sideInit(manager)
    board.panelManager?.let { panelManager ->
        panelManager.setSupportMutltiPen(false)
        panelManager.setSupportMultiFingerMoveImage(false)
        // Long press on the side board needs 900 ms.
        panelManager.setLongPressedTime(900)
        NoteBaseActivity.mUserData?.let {
            panelManager.setMinZoomOfInfinite(it.minZoomPage)
        }
        initPanelManagerListener(panelManager, board)
    }
}

fun PadActivity.insertGif() {
    hideMoreWindow()
    try {
        val intent = Intent()
        intent.component = ComponentName(this, MobileFileSelectActivity::class.java)
        intent.putExtra("select_items", 128)
        intent.putExtra("suffixes", arrayOf(".gif"))
        // The selection result comes back with request code 14.
        startActivityForResult(intent, 14)
        startActivityDialogTransition()
    } catch (e: Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }

}

fun PadActivity.insertImage() {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    hideMoreWindow()
    try {
        val i = Intent()
        i.component = ComponentName(this, MobileFileSelectActivity::class.java)
        i.putExtra("select_type", 1)
        i.putExtra("dir", NoteBaseActivity.mUserData!!.lastImageDir)
        i.putExtra("gif", true)
        i.putExtra("lib", NoteBaseActivity.mUserData!!.isLastImageLib)
        // The selection result comes back with request code 1. Both extras read mUserData with !!,
        // which throws if it is null.
        startActivityForResult(i, 1)
        startActivityDialogTransition()
    } catch (e: java.lang.Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }

}
