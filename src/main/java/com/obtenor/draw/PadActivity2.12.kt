package com.obtenor.draw

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.ocr.OcrHelper
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.RSA
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import h.d0
import h.f0
import h.y
import java.io.File
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun updateMediaContents(pad: PadActivity, file: String) {
    Utils.updateMediaContents(pad, file)
}
fun setTimer(activity: PadActivity) {}
fun updatePageScale(activity: PadActivity) {
    val rlPreview = activity.previewList
    val conf = NoteBaseActivity.mUserData?.pageScale!!
    // 1. layout
    val itemWidth = activity.resources.getDimensionPixelOffset(R.dimen.page_preview_width) * conf
    val pad = activity.resources.getDimensionPixelOffset(R.dimen.default_padding) // max left and right padding = pad * 12
    var hPadding = activity.resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * conf
    val width = activity.findViewById<View>(R.id.page_list_layout).width.toFloat()
    val count = ((width - itemWidth) / (itemWidth + 2 * hPadding)).toInt() + 1
    var gap = (width - count * itemWidth) / count
    if (gap > 2 * hPadding) {
        gap -= 2 * hPadding
    } else {
        gap = hPadding
    }
    if (gap > pad * 12) { // prevent too big left and right padding
        gap = pad * 12f
    }
    activity.pagePreviewLayoutManager?.spanCount = count
    if (count * (itemWidth + gap) < activity.getPageListWidth()) {
        activity.notePageAdapater?.setScale(conf)
        activity.sideSpaceItemDecoration.mLeft = gap.toInt()
        activity.sideSpaceItemDecoration.mTop = (2 * hPadding).toInt()
        activity.sideSpaceItemDecoration.mRight = gap.toInt()
        activity.sideSpaceItemDecoration.mBottom = (2 * hPadding).toInt()
        // 2. margin left
        if (hPadding > pad * 6) {
            hPadding = pad * 6f
        }
        if (rlPreview != null) {
            setMarginLeft(rlPreview, hPadding.toInt())
        }
        Utils.runInUIThread(10) { _ ->
            activity.notePageAdapater?.notifyDataSetChanged()
        }
    }
}
fun setPanelMode(activity: PadActivity, mode: Int, vertScroll: Boolean) {
    setPanelMode(activity, mode, vertScroll, true)
}
fun setPanelMode(activity: PadActivity, mode: Int, vertScroll: Boolean, execAll: Boolean) {
    for (pm in BaseActivity.getPanelManagers()) {
        pm.setMode(mode, vertScroll, true)
    }
}
fun updatePdfOcr(activity: PadActivity) {
    if (!activity.mReadFilePermission || BaseActivity.initPanelManagerOcr) {
        return
    }

    FileUtils.checkDirTimeAndDelete(File(BaseActivity.OPEN_FILE), 3600000)
    BaseActivity.initPanelManagerOcr = true
    Utils.runInNewThreadLow(60000) { _ ->
        val pm = BaseActivity.getActivatedPanelManager()
        if (pm != null) {
            OcrHelper.startPdfOcr(activity, pm)
        }
    }
}
fun updateShrinkTools(activity: PadActivity) {
    val conf = NoteBaseActivity.mUserData ?: return
    val resources = activity.resources
    activity.findViewById<View>(R.id.second_menu)
    val toolbarLayout = activity.findViewById<View>(2131296441)
    val shrinkBtn = activity.findViewById<SvgView>(R.id.tool_shrink) ?: return
    val layoutParams = toolbarLayout.layoutParams as RelativeLayout.LayoutParams?
    if (layoutParams != null) {
        if (conf.isHideToolBar) {
            val lm = layoutParams
            lm.topMargin = 0
        }
        toolbarLayout.layoutParams = layoutParams
    }
    val toolbarBackgroundColor = ResourcesCompat.getColor(resources, R.color.panel_toolbar, null)

    if (conf.isHideToolBar) {
        setMarginLeft(activity.findViewById(R.id.second_menu), R.dimen.default_padding_x4)
        activity.findViewById<View>(R.id.left_buttons).alpha = 0.6f
        activity.findViewById<View>(R.id.second_menu).alpha = 0.6f
        activity.findViewById<View>(R.id.note_name).hide()
        activity.findViewById<View>(R.id.name_et).hide()
        val layoutLeftButtons = activity.findViewById<View>(R.id.left_buttons)
        if (layoutLeftButtons != null) {
            layoutLeftButtons.setBackgroundResource(R.drawable.toolbar_background_left)
            val lm = layoutLeftButtons.layoutParams as RelativeLayout.LayoutParams
            lm.removeRule(RelativeLayout.LEFT_OF)
            layoutLeftButtons.layoutParams = lm
        }
        activity.findViewById<View>(R.id.second_menu)?.setBackgroundResource(R.drawable.toolbar_background_right)
    } else {
        setMarginLeft(activity.findViewById(R.id.second_menu), 0)
        activity.findViewById<View>(R.id.left_buttons).alpha = 1f
        activity.findViewById<View>(R.id.second_menu).alpha = 1f
        activity.findViewById<View>(R.id.note_name).show()
        activity.findViewById<View>(R.id.name_et).show()
        val secondMenu = activity.findViewById<View>(R.id.second_menu)
        if (secondMenu != null) {
            secondMenu.setBackgroundColor(toolbarBackgroundColor)
            val layoutLeftButtons = activity.findViewById<View>(R.id.left_buttons)
            if (layoutLeftButtons != null) {
                layoutLeftButtons.setBackgroundColor(toolbarBackgroundColor)
                val lm = layoutLeftButtons.layoutParams as RelativeLayout.LayoutParams
                lm.addRule(RelativeLayout.LEFT_OF, secondMenu.id)
                layoutLeftButtons.layoutParams = lm
            }
        }
    }
    updateUndoRedoButtons(activity)
    if (conf.isHideToolBar) {
        shrinkBtn.setVectorDrawable(R.drawable.ic_tool_expand)
        val color = resources.getColor(R.color.base_background_color)
        var richPath = shrinkBtn.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)
    } else {
        shrinkBtn.setVectorDrawable(R.drawable.ic_tool_shrink)
        var richPath = shrinkBtn.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)

        richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)
    }
    // set layout to fullscreen
    var lm = activity.notePageLayout?.layoutParams as RelativeLayout.LayoutParams?
    if (lm != null) {
        if (conf.isHideToolBar) {
            lm.topMargin = 0
            activity.notePageLayout!!.setPadding(0, resources.getDimensionPixelSize(R.dimen.toolbar_height), 0, 0)
        } else {
            lm.topMargin = resources.getDimensionPixelSize(R.dimen.toolbar_height)
            activity.notePageLayout!!.setPadding(0, 0, 0, 0)
        }
        activity.notePageLayout!!.layoutParams = lm
        activity.rootView?.requestLayout()
    }
    if (activity.initedView) {
        activity.updateHvToolbarPosition()
    }
    activity.penBox?.updateXY()
    TabManager.getInstance().showTabLayout()
}
fun updateUndoRedoButtons(activity: PadActivity) {
    val pm = BaseActivity.getActivatedPanelManager() ?: return
    activity.mUndoView?.isEnabled = pm.canUndo()

    val redoView = activity.mRedoView
    if (redoView != null) {
        if (pm.mode == 6 || pm.canRedo()) {
            redoView.isEnabled = true
        } else {
            redoView.isEnabled = false
        }
        if (redoView.isEnabled) {
            redoView.show()
        } else {
            if (!NoteBaseActivity.mUserData!!.isUndoRedoRight) {
                activity.mHandle.removeMessages(13)
                activity.mHandle.sendEmptyMessageDelayed(13, 5000)
            }
        }
    }

    if (NoteBaseActivity.mUserData!!.isHideToolBar) {
        val color = activity.resources.getColor(R.color.base_background_color)
        var richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)
    } else {
        activity.mRedoView?.findRichPathByName("path")?.setStrokeWidth(0f)
        activity.mUndoView?.findRichPathByName("path")?.setStrokeWidth(0f)
    }
}
fun updateViewsInfo(activity: PadActivity) {
    activity.updateCornellButton()
    activity.updateNoteName(false)
    activity.updatePageButtonState()
    updateUndoRedoButtons(activity)
    activity.updatePageMenuBar()
}
@Throws(JSONException::class, NoSuchAlgorithmException::class)
fun uploadImages(activity: PadActivity, pwd: String?, images: List<Int>?, subscriber: f.a.j_2<f0>): String? {
    val pm = BaseActivity.getActivatedPanelManager() ?: return null
    val jsonObject = JSONObject()
    val shit = URLEncoder.encode("234")
    val noteTime = System.currentTimeMillis()
    val imageNameArray = JSONArray()
    val date1 = Date(noteTime)
    val sdf1 = SimpleDateFormat("yyyy/MM/dd-k_mm")
    val noteName = activity.resources.getString(R.string.note_record) + "-" + Build.MODEL + "-" + sdf1.format(date1)
    jsonObject.put("title", URLEncoder.encode(noteName))
    val count = pm.pageCount()
    val list = images ?: ArrayList<Int>().apply {
        if (count > 0) {
            var i = 0
            while (true) {
                add(i)
                i++
                if (i >= count) {
                    break
                }
            }
        }
    }
    for (i in list) {
        if (i in 0..(count - 1)) {
            val bitmap = getPageBitmap(activity, i) ?: run {
                f.a.f_2.p(1).q(f.a.m.b.a.a()).u { _ -> activity.showToast(R.string.no_more_memory) }
                return null
            }
            val key = System.currentTimeMillis().toString() + ""
            val qiniuKey = createQiniuKey(activity, key)
            if (!Utils.isZh(activity)) {
                PadActivity.mBucket = "noteforeign"
                imageNameArray.put("http://noteforeign.files.example/$qiniuKey")
            } else {
                PadActivity.mBucket = "paint"
                imageNameArray.put(qiniuKey)
            }
            activity.mToken = activity.mAuth!!.h(PadActivity.mBucket)
            XLog.dbg("sync put")
            val info = activity.mUploadManager!!.d(NoteHelp.bitmapToBytes(bitmap), qiniuKey, activity.mToken, null)
            XLog.dbg("status=${info.a_4}; error=${info.e_4}")
            bitmap.recycle()
            if (info.a_4 != 200) {
                f.a.f_2.p(info.a_4).q(f.a.m.b.a.a()).u { _ -> activity.showToast(R.string.upload_image_failed) }
                return null
            }
            val qiniuKeyNote = createNoteQiniuKey(activity, key)
            val page = pm.getPage(i)
            page?.apply {
                activity.mUploadManager!!.c(exportNoteData(), qiniuKeyNote, activity.mToken, null)
            }

            XLog.dbg("key=$qiniuKey,info=$info" + "res=${info.p}")
        }
    }
    jsonObject.put("images", imageNameArray)
    jsonObject.put("name", Build.MODEL)
    jsonObject.put("time", noteTime)
    if (pwd != null && pwd.isNotEmpty()) {
        jsonObject.put("psw", Utils.getMD5(pwd))
    } else {
        jsonObject.put("psw", URLEncoder.encode(RSA.encryptByPublic(noteName)))
    }
    val body = d0.Companion.b(jsonObject.toString(), y.c.a("application/json"))
    NoteBaseActivity.mService.uploadNote(body)
            .x(f.a.s.a.b())
            .q(f.a.m.b.a.a())
            .a(subscriber)
    return ""
}
fun openNoteInSplitWindow(pad: PadActivity, info: LinkInfo, backgroundLinkData: Boolean): Boolean {
    if (!pad.checkProFeature(R.string.note_split)) {
        return false
    }
    val lineView = pad.findViewById<View>(R.id.split_line)
    val toolbarLayout = pad.findViewById<ViewGroup>(2131296441)
    val activateBoarder = pad.findViewById<View>(R.id.activate_boarder)

    if (BaseActivity.getPanelManagers().size <= 1) {
        Utils.runInUIThread { _ ->
            openNoteInSplitWindowUiTask(pad, info, lineView, toolbarLayout, activateBoarder, backgroundLinkData)
        }
    } else {
        Utils.runInNewThread { _ ->
            openNoteInSplitWindowBgTask(backgroundLinkData, pad, info)
        }
    }
    return true
}
fun addPage(activity: PadActivity, manager: PanelManager, pageId: Int, selectPage: Int, page: Page?) {
    if (page?.hasPdfBackground() == true && NoteBaseActivity.mUserData!!.isAddTemplateDefault) {
        if (manager.addPdfBackgroundPage(pageId, selectPage, NoteBaseActivity.mUserData!!.isAddPageAndSet)) {
            activity.notePageAdapater?.notifyItemInserted(selectPage)
        }
    } else {
        addPage(activity, manager, selectPage)
    }
}
