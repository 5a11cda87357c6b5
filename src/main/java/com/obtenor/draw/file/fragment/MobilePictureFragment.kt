/*
 * Lets the user pick an image from the media gallery, a browsed storage directory, the system
 * picker or the camera, then crop it and return the result to the hosting activity. Every pick
 * goes through handlePath, which decodes the file off the UI thread. It then opens either the
 * rectangle crop view or, for split mode or large images, a freehand path board driven by a
 * PanelManager. The insert_to_note button turns the crop into the companion's resultBitmap or, in
 * split mode, into sticker PNG files under imageOutDir, then finishes the activity with lib and
 * dir extras. Browsing state lives in currentDir, allPath and dirList, which showHome, showFiles
 * and updateDirRecyclerView rebuild together.
 */
package com.obtenor.draw.file.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.adapter.LinearLayoutManagerWrap
import com.obtenor.draw.crop.view.CropImageView
import com.obtenor.draw.file.adapter.FileItemAdapter
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.meetingpad.file.selector.adapter.PathAdapter
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.meetingpad.common.storage.InnerFileDirs
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.toRectF

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.co.namee.permissiongen.PermissionGen
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MobilePictureFragment : Fragment() {
    /**
     * Backing list handed to FileItemAdapter; it is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same instance.
     */
    private val fileInfoList: MutableList<FileInfo> = ArrayList()
    /**
     * Breadcrumb items for pathAdapter, rebuilt by updateDirRecyclerView; index 0 is the home
     * crumb.
     */
    private val dirList: MutableList<PathAdapter.DirItem> = ArrayList()
    private var mPathListView: RecyclerView? = null
    private var mMainView: RelativeLayout? = null
    /**
     * Directory being listed: the home label, a filesystem path, or, after updateDirRecyclerView,
     * the absolute form of either, which is why home is also matched as "/$home".
     */
    private var currentDir = "Local Device"
    private var mLocalDevice = ""
    private val fileInfoListUSB: MutableList<FileInfo> = ArrayList()
    private var fileInfoInner: FileInfo? = null
    /**
     * Deepest path opened from the file list; breadcrumbs are built from it, so clicking a
     * shallower crumb changes currentDir but keeps the deeper crumbs visible.
     */
    private var allPath = "Local Device"
    private var fullView: View? = null
    private var cropTypeView: SvgView? = null
    private var penEraser: SvgView? = null
    private var home = "Home"
    private var fileInnerPath: String? = null
    /**
     * -1 selects the last breadcrumb; any other value selects the crumb at that index.
     */
    private var selectorNum = -1
    @JvmField
    var setDir: String? = null
    /**
     * 1 while the media gallery is shown, 0 while browsing directories; sent back as the lib extra
     * (type == 1).
     */
    private var type = 1
    private var isGrid = true
    /**
     * Orientation captured just before launching the system picker or the camera; onActivityResult
     * requests it back.
     */
    private var portrait = true
    /**
     * Parent directory of the last picked image, returned as the dir extra.
     */
    private var selectedDir = ""
    /**
     * Image currently in the crop view; enterCropPath inserts it into the board and the rectangle
     * crop re-decodes it for large images.
     */
    private var currentImagePath = ""
    private var pathAdapter: PathAdapter? = null

    private var mContentLayout: ViewGroup? = null
    private var mediaFileTool: MediaFileTool? = null
    internal var adapter: FileItemAdapter? = null
    internal var itemListView: RecyclerView? = null

    private var tile: ImageView? = null
    private var list: ImageView? = null
    private var imageView: ImageView? = null

    private var cropImageLayout: ViewGroup? = null
    internal var cropImageView: CropImageView? = null
    internal var cropViewAtionLayout: ViewGroup? = null
    private var cropPathBoard: PadWhiteBoard? = null
    private var cropPanelManager: PanelManager? = null

    /**
     * True when the decoded image has more pixels than Image.thumbnailMaxSize squared; forces
     * freehand path cropping and changes what the rectangle crop returns.
     */
    private var bigBitmap = false

    internal var mBitmap: Bitmap? = null

    private var rootView: View? = null
    private val isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    /**
     * Real file path behind the camera's MediaStore uri on Android Q and later, deleted in
     * onDestroy.
     */
    private var mediaImagePath: String? = null
    /**
     * Capture file used before Android Q, deleted in onDestroy.
     */
    private var mCameraImagePath: String? = null
    /**
     * Uri handed to the camera as EXTRA_OUTPUT; on Android Q and later it is a MediaStore row that
     * onDestroy deletes.
     */
    private var mCameraUri: Uri? = null

    /**
     * Read in onViewCreated to lock the crop aspect ratio and to show or hide the crop-type and
     * corner buttons, so it must be set before the view is created.
     */
    var imageFixedRatio = false

    /**
     * When true, an existing setDir still opens the media gallery instead of the directory tab.
     */
    @JvmField
    var isLibDefault = false

    var withGif = false

    /**
     * Opens the camera at once when CAMERA is granted; otherwise requests it, and the answer
     * arrives in onRequestPermissionsResult under PERMISSION_CAMERA_REQUEST_CODE.
     */
    private fun checkPermissionAndCamera() {
        val hasCameraPermission =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {//没有权限，申请权限。
            PermissionGen.with(this)
                .addRequestCode(
                    PERMISSION_CAMERA_REQUEST_CODE
                )
                .permissions(Manifest.permission.CAMERA)
                .request()
        }
    }

    /**
     * Builds the pre-Q capture target in the app's external Pictures directory. It is named by a
     * yyyyMMdd_HHmmss timestamp with no extension, so two shots in the same second share a name.
     * Returns null when that storage is not mounted; the file itself is not created here.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!storageDir.exists()) {
            storageDir.mkdir()
        }
        val tempFile = File(storageDir, timeStamp)
        return if (Environment.MEDIA_MOUNTED != EnvironmentCompat.getStorageState(tempFile)) {
            null
        } else {
            tempFile
        }
    }

    /**
     * Inserts an empty MediaStore image row and returns its uri for the camera to write into, or
     * null if the insert fails; onDestroy deletes the row again.
     */
    private fun createImageUri(): Uri? {
        Environment.getExternalStorageState()
        return requireContext().contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
    }

    /**
     * Switches the crop screen to freehand path mode. It hides the fullscreen button, puts the
     * crop view in clip-path mode and builds a fresh PanelManager on cropPathBoard holding the
     * current image, on which the user draws pen strokes. Returns early when the board, fullscreen
     * or eraser views are not yet bound; the cropTypeView check comes after the fullscreen button
     * is already hidden. The manager is kept in cropPanelManager, which insert_to_note reads and
     * freeCropPathPanelManager releases.
     */
    private fun enterCropPath() {
        val mBoard = cropPathBoard ?: return
        val mFullView = fullView ?: return
        val effectPen = penEraser ?: return
        mFullView.visibility = View.GONE
        val mCropTypeView = cropTypeView ?: return
        cropImageView!!.isClipPath = true
        mCropTypeView.setVectorDrawable(R.drawable.ic_crop_rect)
        val mPanelManager = PanelManager()
            .setDefaultBackgroundColor(-0x1)
            .setDefaultBackgroundMovable(true)
            .setDefaultBackgroundMode(BackgroundType.empty.ordinal)
            .setPhone(true)
            .setSignelVersion(true)
            .setShowFullOffice(false)
            .setEnableOffice(false)
            .create(context, true)
        // The manager is sized from the board's current width and height, so the board must
        // already be laid out; before layout a view reports 0 for both.
        mBoard.setInitDelayTime(0)
        mBoard.init(mPanelManager)
        val w = mBoard.width
        val h = mBoard.height
        effectPen.show()
        mPanelManager.init(mBoard.surfaceHolder, w, h)
        mPanelManager.setLongSelectedFillable(false)
        mPanelManager.setSupportLongPressedSelected(false)
        mPanelManager.setSupportMultiFingerMoveImage(false)
        // Mode 0 goes with the eraser icon set below; the pen_eraser button toggles between 0 and
        // 2.
        mPanelManager.mode = 0
        mPanelManager.noteUserData.setAutoShape(false)
        mPanelManager.setDisableAutoShape(true)
        effectPen.setVectorDrawable(R.drawable.ic_erase2material)
        mPanelManager.setMainPenType(PanelManager.PenType.TYPE_BRUSH)
        // While drawing, a touch outside a dialog-styled activity must not close it; leaving path
        // mode in the crop-type listener turns this back on.
        val activity: Activity? = activity
        if (activity != null) {
            activity.setFinishOnTouchOutside(false)
        }

        // A temporary note is opened and cleared before the image is inserted at the centre (0.5,
        // 0.5); the offset below and insert_to_note read the first material as that image.
        mPanelManager.newNoteTemp()
        cropPanelManager = mPanelManager
        mPanelManager.noteUserData.setOnlyEraseStroke(true)
        mPanelManager.penWidth = Utils.dpiTopixel(context, 1.5f)
        mPanelManager.resetBoard()
        mPanelManager.insertImage(currentImagePath, false, 0.5f, 0.5f)
        // In split mode every Pen material later becomes its own sticker, so several pens are
        // allowed and a hint text is added after the image; otherwise isOnlyOnePen is set.
        if (splitPictures) {
            mPanelManager.isOnlyOnePen = false
            val hint = mPanelManager.context.resources.getString(R.string.hint_cut_sticker)
            val text: Text? = mPanelManager.insertText(hint, 18f, 0f, 0f, false, false)
            if (text != null) {
                text.color = -0x1000000
                text.textSize = Utils.dpiTopixel(mPanelManager.context, 15f)
            }
        } else {
            mPanelManager.isOnlyOnePen = true
        }
        val mPan = BaseActivity.getActivatedPanelManager()
        // Finger drawing is turned off here when the activated main board has it off; it is never
        // turned on from here.
        if (mPan != null && !mPan.isEnableFingerPen) {
            mPanelManager.isEnableFingerPen = false
        }
        // If the image is narrower than the panel, the view is shifted left by a quarter of the
        // gap; e.g. a panel 1000 wide and an image 600 wide give an offset of -100.
        val material: Material? = mPanelManager.materials.firstOrNull()
        if (material != null) {
            val r = material.rect()
            mPanelManager.rectToScreenPos(r)
            if (r.width() < mPanelManager.width) {
                mPanelManager.offset((-(mPanelManager.width - r.width()) / 4).toFloat(), 0f)
            }
        }
        // The redraw and the board reveal are delayed 100 ms, after all insertions and settings
        // above have been applied.
        Utils.runInUIThread(100) {
            mPanelManager.reDraw()
            mPanelManager.drawScreen()
            mBoard.show()
        }
        mPanelManager.setPenColor(mPanelManager.context.resources.getColor(R.color.app_color, null), false)
    }

    /**
     * Releases path-crop state: the manager is destroyed and cleared at once, while the board's
     * destroy is posted to the UI thread. A second call with no manager only posts the board
     * destroy again.
     */
    private fun freeCropPathPanelManager() {
        if (cropPanelManager != null) {
            cropPanelManager!!.destory()
            cropPanelManager = null
        }
        Utils.runInUIThread {
            cropPathBoard?.apply {
                destroy()
            }
        }
    }

    /**
     * Lists currentDir through InnerFileDirs; the type argument is forwarded unchanged and the
     * last flag is always false here.
     */
    private fun getFileInfoList(type: Int): List<FileInfo> {
        return InnerFileDirs.getFileList(currentDir, type, false)
    }

    /**
     * Fits as many file_item_width columns as the list is wide; e.g. 1000 px with 320 px columns
     * gives 3. Before layout the width is 0, so at least one column is used; callers run it after
     * a global layout for that reason.
     */
    internal fun gridLayoutManager(mListview: View?): GridLayoutManager {
        val columWidth = resources.getDimensionPixelOffset(R.dimen.file_item_width)
        var spanCount = mListview!!.width / columWidth
        if (spanCount <= 0) {
            spanCount = 1
        }
        return WrapContentGridLayoutManager(requireContext(), spanCount)
    }

    /**
     * Entry point for every picked image; null paths are ignored. GIFs skip cropping and are
     * returned as file_path with lib and dir. Other files are decoded on a new thread with
     * Image.maxDecodeSize as bounds, then the UI thread opens path cropping for split mode or
     * large images, or rectangle cropping otherwise, tearing down any earlier path board first.
     */
    private fun handlePath(path: String?) {
        if (path == null) return
        val str = path.lowercase()
        if (str.endsWith(".gif")) {
            val activity = requireActivity() ?: return
            val data = Intent()
            data.putExtra("lib", type == 1)
            data.putExtra("dir", selectedDir)
            data.putExtra("file_path", path)
            activity.setResult(Activity.RESULT_OK, data)
            activity.intent = data
            activity.finish()
            return
        }
        Utils.runInNewThread {
            val b = BitmapUtils.getBitmapFromFile(
                path, Image.maxDecodeSize,
                Image.maxDecodeSize, 0f
            )
            // Pixel counts are compared, not sides: with limit L, an image 2L by L/4 has half of L
            // squared pixels and still counts as small.
            bigBitmap = (b.width * b.height) > (Image.thumbnailMaxSize * Image.thumbnailMaxSize)
            currentImagePath = path
            Utils.runInUIThread {
                if (splitPictures || bigBitmap) {
                    cropTypeView?.hide()
                    cropViewAtionLayout?.findViewById<View>(R.id.ic_corner)?.hide()
                    enterCropPath()
                } else {
                    // A board left from an earlier path crop is hidden and freed before rectangle
                    // mode is shown.
                    if (cropPanelManager != null) {
                        val penEraser = cropViewAtionLayout!!.findViewById<SvgView>(R.id.pen_eraser)
                        penEraser.hide()
                        cropImageView!!.isClipPath = false
                        cropPathBoard?.hide()
                        freeCropPathPanelManager()
                    }
                    cropTypeView?.show()
                    cropViewAtionLayout?.findViewById<View>(R.id.ic_corner)?.show()
                }
                cropViewAtionLayout!!.visibility = View.VISIBLE
                mContentLayout!!.visibility = View.GONE
                cropImageLayout!!.visibility = View.VISIBLE

                val file = File(path)
                selectedDir = file.parent
                cropImageView!!.setImageBitmap(b)
                // Sizing waits for the next layout pass, when the crop view has its real size; the
                // listener removes itself so it runs once.
                cropViewAtionLayout!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        cropViewAtionLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        mBitmap = b
                        if (b != null) {
                            val params = cropImageView!!.layoutParams as RelativeLayout.LayoutParams
                            // Scales the bitmap to fit the view on its tighter side: a 2000x1000
                            // bitmap in a 1000x800 view gives ratios 2.0 and 1.25, so the view
                            // becomes 1000 wide and 500 high.
                            val aspectRatio = b.width.toFloat() / cropImageView!!.width
                            val bAspectRatio = b.height.toFloat() / cropImageView!!.height
                            if (aspectRatio > bAspectRatio) {
                                params.width = cropImageView!!.width
                                params.height = (b.height / aspectRatio).toInt()
                            } else {
                                params.width = (b.width / bAspectRatio).toInt()
                                params.height = cropImageView!!.height
                            }
                            cropImageView!!.layoutParams = params
                        }
                    }
                })
            }
        }
    }

    /**
     * Used by the list toggle; the grid toggle uses gridLayoutManager.
     */
    private fun linearLayoutManager(): LinearLayoutManager {
        return LinearLayoutManagerWrap(requireContext(), RecyclerView.VERTICAL, false)
    }

    /**
     * Launches the camera only if some app handles ACTION_IMAGE_CAPTURE. On Android Q and later
     * the photo goes to a new MediaStore row; earlier it goes to a file in app storage, exposed
     * through FileProvider from Android N on, where file uris cannot be passed to other apps. No
     * intent is sent when no target uri could be made.
     */
    private fun openCamera() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (captureIntent.resolveActivity(requireContext().packageManager) != null) {
            XLog.dbg("anQ: $isAndroidQ")
            var photoUri: Uri? = null
            if (isAndroidQ) {
                photoUri = createImageUri()
            } else {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (photoFile != null) {
                    mCameraImagePath = photoFile.absolutePath
                    photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority must equal the FileProvider declared for this package, its
                        // package name plus .fileprovider.
                        FileProvider.getUriForFile(
                            requireContext(),
                            requireContext().packageName + ".fileprovider",
                            photoFile
                        )
                    } else {
                        Uri.fromFile(photoFile)
                    }
                }
            }
            // Kept so onActivityResult can resolve the Q photo path and onDestroy can delete the
            // row.
            mCameraUri = photoUri
            XLog.dbg("uri: $photoUri")
            if (photoUri != null) {
                XLog.dbg("start")
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Lets the camera app write into the content uri it is given.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(captureIntent, ACTIVITY_REQUEST_CAMERA)
            }
        }
    }

    /**
     * Switches to directory browsing (type 0, non-gallery adapter) and shows the home list when
     * currentDir is the home label, plain or in its absolute form.
     */
    private fun showCategory() {
        type = 0
        adapter?.galleryMode = false
        fileInfoList.clear()
        if (currentDir == home || currentDir == "/$home") {
            showHome()
        } else {
            showFiles()
        }
    }

    /**
     * Refills the list with currentDir's entries and shows the empty image only when there are
     * none; both the file and breadcrumb adapters are refreshed.
     */
    private fun showFiles() {
        fileInfoList.clear()
        fileInfoList.addAll(getFileInfoList(1))
        if (fileInfoList.size != 0) {
            imageView!!.visibility = View.GONE
        } else {
            imageView!!.visibility = View.VISIBLE
        }
        adapter!!.notifyDataSetChanged()
        pathAdapter!!.notifyDataSetChanged()
    }

    /**
     * Builds the home level: one inner-storage entry (type 0, path fileInnerPath) followed by the
     * USB devices InnerFileDirs reports, then rebuilds the breadcrumbs. When fileInnerPath is
     * empty the entry is still added, with FileInfo's default fields.
     */
    private fun showHome() {
        fileInfoList.clear()
        fileInfoInner = FileInfo()
        if (fileInnerPath != "") {
            fileInfoInner!!.type = 0
            fileInfoInner!!.name = resources.getString(R.string.inner_storage)
            fileInfoInner!!.filePath = fileInnerPath
        }
        fileInfoList.add(fileInfoInner!!)
        fileInfoListUSB.clear()
        val listUSB = InnerFileDirs.getUSBDevicesL(
            context
        )
        fileInfoListUSB.addAll(listUSB)
        fileInfoList.addAll(fileInfoListUSB)
        imageView?.setVisibility(if (fileInfoList.size < 0) View.VISIBLE else View.GONE)
        adapter!!.notifyDataSetChanged()
        updateDirRecyclerView()
    }

    /**
     * Switches to gallery mode (type 1) and reloads media asynchronously through updateMedia.
     */
    private fun showPictureGallery() {
        fileInfoList.clear()
        adapter?.galleryMode = true
        type = 1
        updateMedia()
    }

    /**
     * Reloads the current level; unlike showCategory it matches only the plain home label.
     */
    private fun update() {
        if (currentDir == home) {
            showHome()
        } else {
            showFiles()
        }
    }

    /**
     * Rebuilds breadcrumbs from allPath under a leading home crumb and marks the crumb whose
     * rebuilt path equals currentDir. Inside inner storage its label replaces the real prefix:
     * with fileInnerPath "/inner" and allPath "/inner/Pics", "Home//inner/Pics" becomes
     * "Home/<label>/Pics", three crumbs, and dirPath starting at "/inner" gets only crumb 2
     * appended, giving "/inner/Pics".
     */
    private fun updateDirRecyclerView() {
        dirList.clear()
        var dirPath = fileInnerPath
        var path = allPath
        // At the home level allPath equals home, so no prefix is added and the trail is just the
        // home crumb.
        if (path != home) path = "$home/$allPath"
        val dirs: Array<String>
        var index = 0
        if (allPath.contains(fileInnerPath!!)) {
            index = 1
            val innerStr = resources.getString(R.string.inner_storage)
            val newPath = path.replace(fileInnerPath!!, innerStr, false)
            dirs = newPath.split("/").toTypedArray()
        } else {
            dirs = path.split("/").toTypedArray()
            dirPath = "/"
        }
        // Normalised so it compares with File(dirPath).absolutePath below; this is how the home
        // label turns into "/$home" when the working directory is the root.
        currentDir = File(currentDir).absolutePath
        pathAdapter!!.selectedPosition = -1
        for (i in 0 until dirs.size) {
            val dirItem = PathAdapter.DirItem()
            dirItem.name = dirs[i]
            // In the inner-storage case crumbs 0 and 1 are already covered by the starting
            // dirPath, so appending starts at index 2.
            if (i > 1 || index == 0) {
                dirPath = dirPath + "/" + dirItem.name
            }
            if (File(dirPath).absolutePath == currentDir) {
                pathAdapter!!.selectedPosition = i
            }
            // With selectorNum at -1 only the last crumb gets selected = 1; otherwise only the
            // crumb at selectorNum does.
            if (-1 == selectorNum) {
                if (i == dirs.size - 1) {
                    dirItem.selected = 1
                    selectorNum = -1
                } else {
                    dirItem.selected = 0
                }
            } else {
                if (i == selectorNum) {
                    dirItem.selected = 1
                } else {
                    dirItem.selected = 0
                }
            }
            dirList.add(dirItem)
        }
        // At home the trail scrolls to its start and the first crumb is marked; deeper trails
        // scroll to the last crumb.
        if (currentDir == "/$home" && dirList.isNotEmpty()) {
            mPathListView!!.smoothScrollToPosition(0)
            pathAdapter!!.selectedPosition = 0
        } else if (dirList.size > 1) {
            mPathListView!!.smoothScrollToPosition(dirList.size - 1)
        }
        pathAdapter!!.notifyDataSetChanged()
    }

    /**
     * Handles picker and camera returns. Each first restores the orientation captured at launch:
     * opened in portrait and returned in landscape, portrait is requested again, and the reverse.
     * The chosen uri or photo path then goes through handlePath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == ACTIVITY_REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            val currentActivity = activity
            if (currentActivity != null) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (!portrait) {
                        currentActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                } else {
                    if (portrait) {
                        currentActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
            val uri = intent!!.data
            try {
                // A uri that cannot be turned into a file path opens nothing: the exception is
                // swallowed.
                val path = Utils.getContentPath(context, uri)
                handlePath(path)
            } catch (ignored: Exception) {
            }
        } else if (requestCode == ACTIVITY_REQUEST_CAMERA) {
            // Orientation is restored for the camera whatever the result code, including a
            // cancelled shot.
            val currentActivity = activity
            if (currentActivity != null) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (!portrait) {
                        currentActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                } else {
                    if (portrait) {
                        currentActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
            if (resultCode == Activity.RESULT_OK) {

                // On Q and later the MediaStore uri is resolved to a path, which is also kept so
                // onDestroy can delete the photo; earlier the known capture file path is used.
                if (isAndroidQ && mCameraUri != null) {
                    val path = Utils.getContentPath(context, mCameraUri)
                    if (path == null) return
                    handlePath(path)
                    mediaImagePath = path
                } else {
                    handlePath(mCameraImagePath)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated once and cached; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mobile_fragment_picture, container, false)
        }
        return rootView
    }

    /**
     * Frees what this screen created: the decoded bitmap, the path board, the capture file and the
     * resolved Q photo. Any file or resolver failure here is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mBitmap != null) {
            if (!mBitmap!!.isRecycled) {
                mBitmap!!.recycle()
            }
        }
        mBitmap = null
        freeCropPathPanelManager()
        try {
            if (mCameraImagePath != null) {
                File(mCameraImagePath!!).delete()
            }
            if (mediaImagePath != null) {
                File(mediaImagePath!!).delete()

                // The media index is told about the deleted file.
                Utils.updateMediaContents(context, mediaImagePath)
            }
            // The inserted MediaStore row is removed whether or not a photo was kept.
            if (isAndroidQ && mCameraUri != null) {
                val resolver = requireContext().contentResolver
                resolver.delete(mCameraUri!!, null, null)
            }
            if (cropPanelManager != null) {
                val material: Material? = cropPanelManager!!.materials.firstOrNull()
                if (material != null && material is Image) {
                    val mi = material
                    mi.free()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Opens the camera only when the first result is a grant and a fresh check agrees; a denial
     * shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val hasCameraPermission = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                )
                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                }

            } else {
                Toast.makeText(context, R.string.no_camera_permission, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Binds the gallery and directory tabs, the grid and list toggles, breadcrumb and item clicks,
     * and the crop action bar, which is inflated here and added to the activity's content view
     * rather than this fragment's layout. The closing block picks the first screen: an existing
     * setDir opens the directory tab unless isLibDefault is set; every other case loads the media
     * gallery.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (context != null) {
            home = context!!.getString(R.string.home)
        }
        mMainView = view.findViewById(R.id.main_view)
        itemListView = view.findViewById(R.id.list)
        tile = view.findViewById<View>(R.id.pic_icon_tile) as ImageView
        list = view.findViewById<View>(R.id.pic_icon_list) as ImageView
        // Grid is the starting layout, matching isGrid.
        tile!!.isActivated = true

        imageView = view.findViewById<View>(R.id.pic_image_empty) as ImageView

        view.findViewById<View>(R.id.back).setOnClickListener {
            requireActivity()?.finish()
        }
        view.findViewById<View>(R.id.use_system).setOnClickListener {
            portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            XLog.dbg("portait::: $portrait")
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE)
        }

        view.findViewById<View>(R.id.use_camera).setOnClickListener { v: View? ->
            SensorsCollection.eventViewClick(v)
            portrait =
                resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            XLog.dbg("portait::: $portrait")
            checkPermissionAndCamera()
        }
        // The adapter and layout manager are attached only after the list's first layout, because
        // gridLayoutManager needs the list's measured width.
        adapter = context?.let { FileItemAdapter(it, fileInfoList) }
        itemListView?.let {
            it.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val mViewTreeObserver = it.viewTreeObserver
                    mViewTreeObserver?.removeOnGlobalLayoutListener(this)
                    it.layoutManager = gridLayoutManager(itemListView!!)
                    it.adapter = adapter
                }
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.verticalScrollbarThumbDrawable =
                    context?.getDrawable(R.drawable.scroller_thumb_drawable)
                it.verticalScrollbarTrackDrawable =
                    context?.getDrawable(R.drawable.scroller_drawable)
            }
        }
        // The library tab starts active; each tab click swaps the activated state, the path bar
        // visibility and which underline gets the app color.
        val libView = view.findViewById<View>(R.id.picture_library_layout)
        val currentDirView = view.findViewById<View>(R.id.current_dir_layout)

        libView.isActivated = true
        if (context != null) {
            getView()?.findViewById<View>(R.id.pic_underline)!!
                .setBackgroundColor(context!!.getColor(R.color.app_color))
        }
        currentDirView.isActivated = false
        currentDirView.setOnClickListener {
            libView.isActivated = false
            currentDirView.isActivated = true
            view.findViewById<View>(R.id.path_select_layout).visibility = View.VISIBLE
            showCategory()
            updateDirRecyclerView()
            if (context != null) {
                getView()?.findViewById<View>(R.id.pic_underline)!!
                    .setBackgroundColor(context!!.getColor(R.color.transparent))
                getView()?.findViewById<View>(R.id.dir_underline)!!
                    .setBackgroundColor(context!!.getColor(R.color.app_color))
            }
        }
        libView.setOnClickListener {
            libView.isActivated = true
            currentDirView.isActivated = false
            view.findViewById<View>(R.id.path_select_layout).visibility = View.GONE
            showPictureGallery()
            if (context != null) {
                getView()?.findViewById<View>(R.id.pic_underline)!!
                    .setBackgroundColor(context!!.getColor(R.color.app_color))
                getView()?.findViewById<View>(R.id.dir_underline)!!
                    .setBackgroundColor(context!!.getColor(R.color.transparent))
            }
        }
        // Browsing starts at the home label; fileInnerPath is the real inner-storage root that
        // breadcrumbs display under its label.
        mLocalDevice = home
        currentDir = home
        fileInnerPath = InnerFileDirs.getInnerDir(context).absolutePath
        mPathListView = view.findViewById<View>(R.id.category_path_select_view) as RecyclerView
        val pathLayoutManager = LinearLayoutManager(context)
        pathLayoutManager.orientation = RecyclerView.HORIZONTAL
        mPathListView!!.layoutManager = pathLayoutManager
        pathAdapter = PathAdapter(dirList)
        mPathListView!!.adapter = pathAdapter
        mediaFileTool = MediaFileTool(context, 0)
        tile!!.setOnClickListener {
            isGrid = true
            list!!.isActivated = false
            tile!!.isActivated = true
            adapter?.showType = FileItemAdapter.ShowType.grid
            val manager = gridLayoutManager(itemListView!!)
            itemListView?.layoutManager = manager
            adapter?.notifyDataSetChanged()
        }
        list!!.setOnClickListener {
            isGrid = false
            tile!!.isActivated = false
            list!!.isActivated = true
            adapter?.showType = FileItemAdapter.ShowType.list
            itemListView?.layoutManager = linearLayoutManager()
            adapter?.notifyDataSetChanged()
        }
        pathAdapter!!.setOnItemClickListener { _, position ->
            // Rebuild the directory path from the breadcrumb items up to the clicked one
            var dir = ""
            // Crumb 0 is home and is skipped; e.g. crumbs Home, <label>, Pics, Raw with position 2
            // give "<label>/Pics", which the label replacement below turns into fileInnerPath +
            // "/Pics".
            if (position > 0) {
                for (i in 1..position) {
                    if (i == position) {
                        dir += dirList[i].name
                    } else {
                        dir = dir + dirList[i].name + "/"
                    }
                }
                currentDir = dir
            } else {
                currentDir = home
            }
            val innerStr = resources.getString(R.string.inner_storage)
            if (currentDir.contains(innerStr)) {
                fileInnerPath?.let {
                    currentDir = dir.replace(resources.getString(R.string.inner_storage), it, false)
                }
            }
            // allPath is left unchanged, so deeper crumbs stay and updateDirRecyclerView
            // highlights the one now matching currentDir.
            update()
            updateDirRecyclerView()
        }
        allPath = home
        adapter?.setOnItemClickListener(object : FileItemAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int, v: View, item: FileInfo) {
                // Types 0, 1 and 2 are navigated into, 0 being the inner-storage entry from
                // showHome; anything else is treated as an image and opened for cropping.
                if (item.type == 2 || item.type == 0 || item.type == 1) {
                    currentDir = item.filePath
                    allPath = currentDir
                    selectorNum = -1
                    update()
                    updateDirRecyclerView()
                } else {
                    handlePath(item.filePath)
                }
            }
        })

        mContentLayout = view.findViewById(R.id.pic_content)
        cropImageLayout = view.findViewById(R.id.cropImage_layout)
        cropImageView = view.findViewById<View>(R.id.cropImageView) as CropImageView
        val board = view.findViewById<PadWhiteBoard>(R.id.board)
        cropPathBoard = board
        // Read once here, so imageFixedRatio must be set before the view is created.
        cropImageView!!.imageFixedRatio = imageFixedRatio

        // The crop view's parentHeight comes from the main view's first layout.
        mMainView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mMainView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                cropImageView!!.parentHeight = mMainView!!.height
            }
        })
        val inflate =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent and added on top of the activity's content, so it is shown and
        // hidden apart from this fragment's layout.
        val actionLayout = inflate.inflate(R.layout.corp_view_action_layout, null) as ViewGroup
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        cropViewAtionLayout = actionLayout
        requireActivity().addContentView(cropViewAtionLayout, params)
        cropImageView?.let {
            it.setFullscreen(true)
            it.setActionLayout(cropViewAtionLayout)
            it.initBorderLineColor(context?.getColor(R.color.app_color))
        }

        val mFullView = cropViewAtionLayout!!.findViewById<View>(R.id.ic_fullscreen)
        // Resets the crop window to cover the full image.
        mFullView.setOnClickListener {
            cropImageView?.let {
                it.setFullscreen(true)
                it.initCropWindow()
                it.invalidate()
            }
        }
        val mCropTypeView = cropViewAtionLayout!!.findViewById<SvgView>(R.id.crop_type)
        if (!imageFixedRatio) {
            mCropTypeView.visibility = View.VISIBLE
        }
        val mPenEraser = cropViewAtionLayout!!.findViewById<SvgView>(R.id.pen_eraser)
        penEraser = mPenEraser
        // Acts only in path mode: toggles the panel mode between 0 and 2 and swaps the icon; in
        // mode 2 the icon's path is tinted with the app color.
        mPenEraser.setOnClickListener {
            if (cropPanelManager != null) {
                if (cropPanelManager!!.mode == 0) {
                    cropPanelManager!!.mode = 2
                    mPenEraser.setVectorDrawable(R.drawable.ic_pen_normal)
                    val rich = mPenEraser.findRichPathByName("path")
                    if (rich != null) {
                        rich.fillColor = context?.getColor(R.color.app_color)!!
                    }
                } else {
                    cropPanelManager!!.mode = 0
                    mPenEraser.setVectorDrawable(R.drawable.ic_erase2material)
                }
            }
        }
        // Toggles between path and rectangle cropping; leaving path mode hides and frees the board
        // and restores the fullscreen button and tap-outside finishing.
        mCropTypeView.setOnClickListener { v: View? ->
            val clipPath = cropImageView!!.isClipPath
            cropImageView!!.isClipPath = !clipPath
            if (cropImageView!!.isClipPath) {
                SensorsCollection.eventViewClick(v, "任意裁剪")
                enterCropPath()
            } else {
                SensorsCollection.eventViewClick(v, "矩形裁剪")
                mPenEraser.hide()
                board.hide()
                freeCropPathPanelManager()
                board.destroy()
                mCropTypeView.setVectorDrawable(R.drawable.ic_crop_path)
                mFullView.visibility = View.VISIBLE
                activity?.setFinishOnTouchOutside(true)
            }
        }
        fullView = mFullView
        cropTypeView = mCropTypeView
        val mCorner: SvgView = cropViewAtionLayout!!.findViewById(R.id.ic_corner)
        if (imageFixedRatio) {
            mCorner.visibility = View.GONE
        }
        // Toggles round corners on the crop view and swaps the icon to match.
        mCorner.setOnClickListener {
            cropImageView!!.isRoundCorner = !cropImageView!!.isRoundCorner
            if (cropImageView!!.isRoundCorner) {
                mCorner.setVectorDrawable(R.drawable.ic_corner_right)
            } else {
                mCorner.setVectorDrawable(R.drawable.ic_round)
            }
        }
        // With a path board, each Pen after the first material (the image) is filled as a mask,
        // the image is kept only inside it, and the pen's bounds are cut out. Outside split mode
        // the first Pen sets resultBitmap and finishes the activity; in split mode every cut is
        // saved as a sticker PNG in imageOutDir. Without a path board, or when no Pen returned,
        // the rectangle crop below runs.
        cropViewAtionLayout!!.findViewById<View>(R.id.insert_to_note).setOnClickListener {
            val mPanelManager = cropPanelManager
            if (mPanelManager != null) {
                val material: Material = mPanelManager.materials.firstOrNull() ?: return@setOnClickListener
                if (material is Image) {
                    val mi = material
                    val bm = mi.bitmap
                    var splitSaved = false
                    for (i in 1 until mPanelManager.materials.size) {
                        val m = mPanelManager.materials.getOrNull(i) ?: continue
                        if (m is Pen) {
                            val pen = m as Pen?
                            val path = pen!!.getPath(ShapeMatrix())
                            path.close()
                            // Same size as the image, so mask and image line up at 0,0.
                            val tempBitmap = Bitmap.createBitmap(
                                bm!!.width, bm.height,
                                Bitmap.Config.ARGB_8888
                            )
                            val mCanvas = Canvas()
                            mCanvas.setBitmap(tempBitmap)
                            val fillPath = Path(path)
                            //填充裁剪路径
                            val mPaint = Paint()
                            PenAction.initPaint(mPaint)
                            mPaint.style = Paint.Style.FILL
                            mCanvas.drawPath(fillPath, mPaint)
                            //取两层绘制交集。显示上层
                            mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                            //加入图片
                            mCanvas.drawBitmap(bm, 0f, 0f, mPaint)
                            val r = m.rect()
                            val rectF = r.toRectF()
                            // Bounds are clamped to the bitmap: left -20 and width 300 on a
                            // 250-wide bitmap give offsetX 0 and width 250.
                            var offsetX = rectF.left.toInt()
                            if (offsetX < 0) offsetX = 0
                            var offsetY = rectF.top.toInt()
                            if (offsetY < 0) offsetY = 0
                            var rectWidth = rectF.width().toInt()
                            if (rectWidth + offsetX > tempBitmap.width) {
                                rectWidth = tempBitmap.width - offsetX
                            }
                            var rectHeight = rectF.height().toInt()
                            if (rectHeight + offsetY > tempBitmap.height) {
                                rectHeight = tempBitmap.height - offsetY
                            }
                            // Any earlier result is recycled before being replaced.
                            if (resultBitmap != null) {
                                if (!resultBitmap!!.isRecycled) {
                                    resultBitmap!!.recycle()
                                }
                            }
                            resultBitmap = null
                            var cropBitmap: Bitmap? = null
                            // A stroke whose clamped bounds are empty yields no bitmap, leaving
                            // resultBitmap null.
                            if (rectWidth > 0 && rectHeight > 0) {
                                cropBitmap = Bitmap.createBitmap(
                                    tempBitmap, offsetX, offsetY,
                                    rectWidth, rectHeight
                                )
                                resultBitmap = cropBitmap
                            }
                            Utils.runInUIThread {
                                cropImageView!!.setImageDrawable(null)
                            }
                            if (!splitPictures) {
                                val data = Intent()
                                data.putExtra("lib", type == 1)
                                data.putExtra("dir", selectedDir)
                                val mActivity = requireActivity() ?: return@setOnClickListener
                                mActivity.setResult(Activity.RESULT_OK, data)
                                mActivity.intent = data
                                mActivity.finish()
                                return@setOnClickListener
                            }
                            // Stickers are written only when imageOutDir is set and the folder
                            // exists or could be made, each under a name built from
                            // Utils.getUUID(8).
                            if (imageOutDir.isNotEmpty()) {
                                if (cropBitmap != null) {
                                    val dir = File(imageOutDir)
                                    if (!dir.exists()) {
                                        dir.mkdirs()
                                    }
                                    if (dir.exists()) {
                                        BitmapUtils.saveBitmapToPngFile(
                                            cropBitmap,
                                            "$imageOutDir/sticker_" + Utils.getUUID(8) + ".png"
                                        )
                                        splitSaved = true
                                    }
                                }
                            }
                        }
                    }
                    // If no stroke produced a sticker, the whole image is stored as one: the
                    // material's file, else the picked file, else the decoded bitmap as PNG.
                    if (splitPictures) {
                        if (!splitSaved) {
                            val srcFile = File(mi.filePath)
                            val dir = File(imageOutDir)
                            if (!dir.exists()) dir.mkdirs()
                            val destFile = File("$imageOutDir/sticker_" + Utils.getUUID(8) + ".png")
                            val cropInput = File(currentImagePath)
                            if (srcFile.exists()) {
                                FileUtils.copyFile(srcFile, destFile)
                            } else if (cropInput.exists()) {
                                FileUtils.copyFile(cropInput, destFile)
                            } else {
                                BitmapUtils.saveBitmapToPngFile(bm!!, destFile.absolutePath)
                            }
                        }
                        activity?.finish()
                    }
                }
            }
            // Rectangle crop: the cropped image is read on a new thread and stored in resultBitmap
            // before the activity finishes with lib and dir.
            cropImageView!!.visibility = View.GONE
            Utils.runInNewThread {
                val bm = cropImageView!!.croppedImage
                Utils.runInUIThread {
                    cropImageView!!.setImageDrawable(null)
                }
                if (resultBitmap != null) {
                    if (!resultBitmap!!.isRecycled) {
                        resultBitmap!!.recycle()
                    }
                }
                // For a large image with no drawn path the whole file is re-decoded and returned
                // instead of the crop view's bitmap.
                if (bigBitmap && !cropImageView!!.hasPath) {
                    resultBitmap = BitmapUtils.getBitmapFromFile(
                        currentImagePath, Image.maxDecodeSize,
                        Image.maxDecodeSize, 0f
                    )
                } else {
                    resultBitmap = bm
                }

                val data = Intent()
                data.putExtra("lib", type == 1)
                data.putExtra("dir", selectedDir)
                val mActivity = requireActivity() ?: return@runInNewThread
                mActivity.setResult(Activity.RESULT_OK, data)
                mActivity.intent = data
                mActivity.finish()
            }
        }
        // Returns from cropping to the picker and undoes the fit-to-bitmap size set in handlePath.
        cropViewAtionLayout!!.findViewById<View>(R.id.back).setOnClickListener {
            cropViewAtionLayout!!.hide()
            cropImageLayout!!.hide()
            mContentLayout!!.show()

            // 将值更改回之前值
            val params1 = cropImageView!!.layoutParams
            params1.height = ViewGroup.LayoutParams.MATCH_PARENT
            params1.width = ViewGroup.LayoutParams.MATCH_PARENT
            cropImageView!!.layoutParams = params1
        }
        if (setDir != null) {
            val dirFile = File(setDir!!)
            if (dirFile.exists()) {
                currentDir = dirFile.absolutePath
                allPath = currentDir
                if (!isLibDefault) {
                    libView.isActivated = false
                    currentDirView.isActivated = true
                    view.findViewById<View>(R.id.path_select_layout).visibility = View.VISIBLE
                    showCategory()
                    updateDirRecyclerView()
                } else {
                    updateMedia()
                }
            } else {
                updateMedia()
            }
        } else {
            updateMedia()
        }
    }

    /**
     * Writes the bitmap as a PNG in Image's temp directory, named by time down to the second, and
     * returns the path, or null on an I/O failure; two calls in the same second write the same
     * file.
     */
    fun saveBitmap(b: Bitmap): String? {
        val c = System.currentTimeMillis()
        val d = Date(c)
        val df = SimpleDateFormat("yyyy-MM-dd-k-mm-s")
        val date = df.format(d)
        val path = Image.getTmpImageDir() + "/" + date + ".png"
        val jpegName = path
        try {
            val fout = File(jpegName)
            if (!fout.exists()) {
                fout.parentFile.mkdirs()
                fout.createNewFile()
            }
            val fOut = FileOutputStream(fout)
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.flush()
            fOut.close()
            return path
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Folder for split-mode stickers; while empty, per-stroke stickers are not saved.
     */
    var imageOutDir = ""
    /**
     * When true, path cropping is forced and each drawn stroke becomes a separate sticker file
     * instead of one result bitmap.
     */
    var splitPictures = false

    /**
     * Loads the gallery list on a new thread and applies it on the main thread, replacing
     * fileInfoList and toggling the empty image; does nothing before onViewCreated creates
     * mediaFileTool.
     */
    fun updateMedia() {
        if (mediaFileTool == null) {
            return
        }
        Observable.create { e: ObservableEmitter<List<FileInfo>> ->
            e.onNext(
                mediaFileTool!!.mediaFileList
            )
            e.onComplete()
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fileInfos ->
                fileInfoList.clear()
                if (fileInfos.isEmpty()) {
                    imageView!!.setVisibility(View.VISIBLE)
                } else {
                    fileInfoList.addAll(fileInfos)
                    imageView!!.setVisibility(View.GONE)
                }
                Log.d("paint", "update media")
                adapter?.notifyDataSetChanged()
            })
    }

    companion object {
        /**
         * onActivityResult and onRequestPermissionsResult dispatch on these codes, so they must
         * stay distinct.
         */
        private const val ACTIVITY_REQUEST_IMAGE = 1
        private const val ACTIVITY_REQUEST_CAMERA = 2
        private const val PERMISSION_CAMERA_REQUEST_CODE = 18
        /**
         * Shared result of the last crop, written only inside this class; the previous value is
         * recycled before each new result.
         */
        var resultBitmap: Bitmap? = null
            private set

        /**
         * Drops the reference without recycling the bitmap.
         */
        fun setResultBitmapNull() {
            if (resultBitmap != null) resultBitmap = null
        }
    }
}
