/*
 * Runs a screen color picker as a service. onStartCommand stores the MediaProjection result code
 * and data from its intent, then adds a full-screen overlay holding a screenshot image, a
 * magnifier and three zoom buttons. After the overlay's first layout, the display is mirrored into
 * an ImageReader and one frame becomes the bitmap under the magnifier. The magnifier reports its
 * position, which moves the floating panel, and its color, which fills the hex label. Confirm
 * broadcasts the chosen color, and both confirm and exit remove the overlay and stop the service;
 * resultCode and resultData must be set before the layout callback reads them.
 */
package com.obtenor.draw.capture

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obtenor.draw.R
import com.obtenor.draw.service.ColorSnapService
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

class ColorSnap : Service() {

    private val TAG = "paint"
    private lateinit var wm: WindowManager
    private var mImageReader: ImageReader? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    private var screenDensity: Int = 0
    private var mMediaProjection: MediaProjection? = null
    /**
     * Passed to getMediaProjection, and also sent back in the confirm broadcast under
     * SNAP_CODE_INTENT.
     */
    private var resultCode: Int = 0
    val EXTRA_CMD = "cmd"
    val CMD_INIT = "init"
    val CMD_CAPTURE = "capture"
    /**
     * Set true only after a captured frame is shown, and cleared when the overlay is removed;
     * together with isInit it decides whether onStartCommand builds a new overlay.
     */
    var isShow = false
    private var mCaptureLl: LinearLayout? = null
    private var mCaptureIv: ImageView? = null
    private lateinit var mMediaProjectionManager: MediaProjectionManager

    // capture
    private var resultData: Intent = Intent()
    /**
     * Stays -1 until onStartCommand reads "width"/"height"; the overlay's laid-out size later
     * overwrites both, so the ImageReader and virtual display use the overlay's dimensions.
     */
    private var captureFullWidth: Int = -1
    private var captureFullHeight: Int = -1

    private lateinit var glassView: View
    private lateinit var contentView: View
    private lateinit var functionView: View
    private lateinit var exitView: View
    private lateinit var oneView: View
    private var arrowView: View? = null
    private lateinit var twoView: View
    private lateinit var threeView: View
    private var colorValueView: TextView? = null
    private lateinit var screenShotIv: ImageView
    private lateinit var mMagnifyingView: MagnifyingView
    /**
     * The global layout callback can fire on every layout pass; this flag lets the projection
     * setup run only on the first pass.
     */
    private var inited = false
    /**
     * Set before the overlay is built and cleared only by stopVirtual.
     */
    var isInit = false
    /**
     * Refreshed from the "activity" extra on every start command; when true, the confirm broadcast
     * also carries a "cover" extra.
     */
    private var isBs = false

    @SuppressLint("WrongConstant")
    private fun createGlassView(bitmap: Bitmap?) {
        XLog.dbg("createClassView")
        mMediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mMagnifyingView = MagnifyingView(this)

        val params = WindowManager.LayoutParams()
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use TYPE_SYSTEM_ALERT.
        params.type =  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        params.flags = params.flags or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_FULLSCREEN

        params.format = 1;

        val inflater = LayoutInflater.from(applicationContext)
        glassView = inflater.inflate(R.layout.float_glass, null)

        contentView = glassView.findViewById(R.id.content_layout)
        // Giving the panel a click listener makes it clickable, so taps on it are consumed there.
        contentView.setOnClickListener {
        }
        functionView = glassView.findViewById(R.id.function_layout)
        functionView.visibility = View.VISIBLE
        exitView = glassView.findViewById(R.id.exit_view)
        exitView.setOnClickListener {
            functionView.visibility = View.GONE
            wm.removeView(glassView)
            isShow = false
            exitApp()
        }

        // Each zoom button deactivates all three, activates itself, sets scale and lens radius
        // (2x/50, 3x/80, 4x/110), then re-magnifies at the current position so the lens redraws at
        // the new size.
        oneView = glassView.findViewById(R.id.one_view)
        oneView.setOnClickListener {
            oneView.isActivated = false
            twoView.isActivated = false
            threeView.isActivated = false
            it.isActivated = true
            mMagnifyingView.setScale(2f)
            mMagnifyingView.setCircleRadius(50)
            mMagnifyingView.magnifyRegion(mMagnifyingView.getPosX(), mMagnifyingView.getPosY())
        }
        oneView.isActivated = true

        twoView = glassView.findViewById(R.id.two_view)
        twoView.setOnClickListener {
            oneView.isActivated = false
            twoView.isActivated = false
            threeView.isActivated = false
            it.isActivated = true
            mMagnifyingView.setScale(3f)
            mMagnifyingView.setCircleRadius(80)
            mMagnifyingView.magnifyRegion(mMagnifyingView.getPosX(), mMagnifyingView.getPosY())
        }

        threeView = glassView.findViewById(R.id.three_view)
        threeView.setOnClickListener {
            oneView.isActivated = false
            twoView.isActivated = false
            threeView.isActivated = false
            it.isActivated = true
            mMagnifyingView.setScale(4f)
            mMagnifyingView.setCircleRadius(110)
            mMagnifyingView.magnifyRegion(mMagnifyingView.getPosX(), mMagnifyingView.getPosY())
        }

        colorValueView = glassView.findViewById(R.id.color_value)

        screenShotIv = glassView.findViewById(R.id.btn_screen_short_iv)
        screenShotIv.setImageBitmap(bitmap)

        // The bitmap is null when called from onStartCommand, so the image view stays empty until
        // startCapture sets the captured frame.
        mMagnifyingView.attach(screenShotIv)

        glassView.findViewById<View>(R.id.confirm).setOnClickListener {
            functionView.visibility = View.GONE
            wm.removeView(glassView)
            isShow = false
            var intent = Intent(SNAP_COLOR_SELECTED)
            intent.putExtra(SNAP_COLOR_INTENT, mMagnifyingView.getSnapColor())
            intent.putExtra(SNAP_CODE_INTENT, resultCode)
            if (isBs) {
                intent.putExtra("cover", "cover")
            }
            applicationContext.sendBroadcast(intent)
            exitApp()
        }

        // The panel and magnifier stay hidden until the delayed step that shows them and calls
        // startCapture.
        hide(contentView)
        hide(mMagnifyingView)

        mMagnifyingView.setPositionChangedListener(object : MagnifyingView.MagnifyingListener {

            override fun onPositionChanged(x: Int, y: Int) {
                // Puts the panel above the lens, shifted left by the radius. For example, radius
                // 50 and x=40 give -2, which is clamped to 0 below.
                var posX = (x - mMagnifyingView.getCircleRadius() + 8).toFloat()
                var posY = (y - mMagnifyingView.getCircleRadius() - mMagnifyingView.getBorderHeight() - contentView.height).toFloat()

                if (posX < 0) {
                    posX = 0f
                }

                // If the lens is too close to the top, the panel moves below it: with radius 50,
                // border 10 and y=60, 60-50-20 is negative, so posY becomes 60+50+10=120.
                if (y - mMagnifyingView.getCircleRadius() - mMagnifyingView.getBorderHeight() * 2 < 0) {
                    posY = (y + mMagnifyingView.getCircleRadius() + mMagnifyingView.getBorderHeight()).toFloat()
                }

                if (posX + contentView.width > glassView.width) {
                    posX = (glassView.width - contentView.width).toFloat()
                }
                // When the panel would run past the bottom edge, it is pulled up by a further lens
                // radius.
                if (posY + contentView.height > glassView.height) {
                    posY = (glassView.height - contentView.height - mMagnifyingView.getCircleRadius()).toFloat()
                }

                contentView.x = posX
                contentView.y = posY

                contentView.requestLayout()

            }

            override fun onColorChanged(color: Int) {
                colorValueView?.setTextColor(color)
                // Masking drops the alpha byte and %06x pads to six digits; for example 0xFF00AB0C
                // shows as "#00AB0C".
                colorValueView?.text = String.format("#%06x", (0xFFFFFF and color)).uppercase()
            }
        })
        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(displayMetrics)
        // Starts near the screen centre; the radius is subtracted before halving, so width 1080
        // with radius 50 gives x=515.
        mMagnifyingView.magnifyRegion((displayMetrics.widthPixels - mMagnifyingView.getCircleRadius()) / 2, (displayMetrics.heightPixels - mMagnifyingView.getCircleRadius()) / 2)

        wm.addView(glassView, params)

        glassView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (inited) {
                    return
                }
                inited = true
                glassView.getViewTreeObserver().removeOnGlobalLayoutListener {}

                // The overlay's measured size replaces the width and height taken from the intent.
                captureFullWidth = glassView.width
                captureFullHeight = glassView.height
                Utils.runInUIThread {
                    // Uses the code and data stored by onStartCommand; the !! below throws if this
                    // call returns null.
                    mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, resultData)

                    val metrics = DisplayMetrics()
                    wm.defaultDisplay.getMetrics(metrics)
                    screenDensity = metrics.densityDpi

                    // maxImages is 1, so only the newest frame is held for acquireLatestImage.
                    mImageReader = ImageReader.newInstance(
                            captureFullWidth, captureFullHeight,
                            PixelFormat.RGBA_8888, 1)

                    mVirtualDisplay = mMediaProjection!!.createVirtualDisplay("capture_screen",
                            captureFullWidth, captureFullHeight,
                            screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mImageReader!!.surface, null, null)
                    // let the overlay settle before capturing the screen
                    Utils.runInUIThread(700) {
                        // After the delay the panel and magnifier appear and one frame is grabbed;
                        // if no frame has arrived yet, startCapture returns without showing
                        // anything.
                        show(contentView)
                        show(mMagnifyingView)
                        startCapture()
                    }
                }
            }
        })
    }

    /**
     * Broadcasts STOP_SERVICE for ColorSnapService, then stops this service; onDestroy then stops
     * the projection and closes the reader.
     */
    private fun exitApp() {
        sendBroadcast(Intent(ColorSnapService.STOP_SERVICE))
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun startCapture() {
        // acquireLatestImage returns null when no frame is ready; the early return leaves the
        // virtual display running and isShow false.
        var image: android.media.Image? = mImageReader!!.acquireLatestImage()
        if (image == null) {
            return
        }

        var width = image.width
        var height = image.height
        XLog.dbg("image: %d, %d", width, height)
        XLog.dbg("screen: %d, %d", captureFullWidth, captureFullHeight)

        val planes = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // Rows may hold padding bytes after the pixels. For example, width 1080, pixelStride 4 and
        // rowStride 4352 give padding 32, so the bitmap is 1088 pixels wide to match the buffer
        // layout.
        val rowPadding = rowStride - pixelStride * width

        val bitmap = Bitmap.createBitmap(
                rowPadding / pixelStride + width, height, Bitmap.Config.ARGB_8888)

        XLog.dbg("bitmap: %d, %d", bitmap.width, bitmap.height)

        var bitmap2 : Bitmap? = bitmap
        try {
            // The crop rect starts at the capture size and is clamped to the bitmap, so
            // createBitmap stays within bounds.
            val rect = Rect(0, 0, captureFullWidth, captureFullHeight)
            bitmap.copyPixelsFromBuffer(buffer)

            if (rect.left < 0) {
                rect.left = 0
            }
            if (rect.right > bitmap.width) {
                rect.right = bitmap.width
            }

            if (rect.top < 0) {
                rect.top = 0
            }
            if (rect.bottom > bitmap.height) {
                rect.bottom = bitmap.height
            }

            val bitmap1 = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)
            // Once the cropped copy exists, the padded source is recycled.
            bitmap.recycle()
            bitmap2 = bitmap1
        } catch (e: Exception) {
            XLog.error("Capturer", e)
        } finally {
            // Releasing the display here makes each capture a single frame; mVirtualDisplay itself
            // is not nulled.
            mVirtualDisplay?.release()
            image?.close()
        }
        // bitmap2 starts as the padded bitmap, so if copying or cropping throws, that uncropped
        // bitmap is what gets shown.
        if (bitmap2 != null) {
            isShow = true
            screenShotIv.setImageBitmap(bitmap2)
        }
    }



    private fun createEnvironment() {
    }

    private fun virtualDisplay() {
    }

    private fun startVirtual() {
        virtualDisplay()
    }

    /**
     * Releases and nulls the display and clears isInit, which lets a later start command build the
     * overlay again.
     */
    private fun stopVirtual() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay!!.release()
            mVirtualDisplay = null
        }
        isInit = false
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mCaptureLl != null) {
            wm.removeView(mCaptureLl)
        }
        mMediaProjection?.stop()
        mMediaProjection = null
        mImageReader?.close()
    }

    /**
     * Extras are read on every start, but the overlay is built only when it is neither shown nor
     * initialised.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand isSHow:" + isShow)
        if (intent != null) {
            resultCode = intent.getIntExtra("code", 0)
            val tmpData = intent.getParcelableExtra<Intent>("data")
            if (tmpData != null) {
                resultData = tmpData
            }
            captureFullWidth = intent.getIntExtra("width", -1)
            captureFullHeight = intent.getIntExtra("height", -1)
            XLog.dbg("capture: %d, %d", captureFullWidth, captureFullHeight)

            Log.i(TAG, "CMD:" + intent.getStringExtra(EXTRA_CMD))
        }

        if (!isShow && !isInit) {
            isInit = true
            createGlassView(null)
        }
        // Updated after the overlay is created; it is read only when confirm is tapped.
        isBs = intent?.getBooleanExtra("activity", false) ?: false
        XLog.dbg("activity = " + isBs)

        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        /**
         * Broadcast action and extra keys used by the confirm handler.
         */
        val SNAP_COLOR_SELECTED = "com.britefen.snap_color_selected"
        val SNAP_COLOR_INTENT = "color"
        val SNAP_CODE_INTENT = "code"
    }

}
