/*
 * Hosts a WebView inside an inflated browser panel that is added to a root ViewGroup. The panel
 * has back, forward, home, refresh and close buttons, a popup for editing the home address, a
 * screenshot-and-crop flow, long-press image insertion and a text-selection action menu. Selected
 * text goes from the action menu through getSelectedData into page JavaScript, then back through
 * JsBridge.callback to the ActionSelectListener, which either inserts the text into the
 * PanelManager or runs a search. Cropped screenshots and downloaded images are written by
 * saveBitmap and handed to insertImageToNote. setPanelManager must be called before any insert
 * path, because those paths dereference mPanelManager with !!. Hiding the panel schedules
 * destruction after fifteen minutes unless it is shown or hidden again.
 */
package com.obtenor.draw.crop.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.edge.Edge
import com.obtenor.draw.crop.util.ActionSelectListener
import com.obtenor.draw.views.SvgView
import com.obtenor.meetingpad.common.storage.InnerFileDirs
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.Observable
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Every constructor takes the root ViewGroup, because init adds the browser panel, the crop action
 * bar and the two animation views directly into it.
 */
class SearchWebView : WebView {
    private var mContext: Context? = null
    /**
     * Set once by destroyWebView and never reset, so a second destroy call returns early.
     */
    var isDestroyed = false
        private set
    /**
     * Absolute path of the inner file directory, filled in init and used by saveBitmap as the root
     * for saved images.
     */
    private var fileInnerPath = ""
    /**
     * The inflated browser panel that holds this view. It is null until initLayout runs, and it is
     * the view that is shown, hidden and removed from mRoot.
     */
    private var webParentLayout: View? = null
    private var webSearchLayout: FrameLayout? = null
    private var cropImageView: CropImageView? = null
    /**
     * Crop toolbar inflated separately and added to mRoot, not to the panel. It is shown only
     * while a screenshot is being cropped.
     */
    private var cropViewAtionLayout: ViewGroup? = null
    private var mRoot: ViewGroup? = null
    private var mPanelManager: PanelManager? = null
    /**
     * Floating views used only for the fly-in animations after an image or a piece of text is
     * inserted. They are hidden at all other times.
     */
    private var imageView: ImageView? = null
    private var textView: TextView? = null
    private var animationSetImage: AnimatorSet? = null
    private var animationSetText: AnimatorSet? = null
    /**
     * Position of the most recent touch, in this view's coordinates. It places the insert dialog
     * and the animations, and it sets the y position of inserted text.
     */
    private var downX = 0
    private var downY = 0
    /**
     * Screen position of this view, filled by getLocationOnScreen before each animation.
     * setImageAnimation does nothing while it is null.
     */
    private var location: IntArray? = null
    /**
     * Written by destroyWebView: the page URL at destroy time, or the shared home address when no
     * page was loaded.
     */
    var lastUrl = ""
        private set

    private var mActionMode: ActionMode? = null
    private var mActionSelectListener: ActionSelectListener? = null
    /**
     * Incremented on every hide. The delayed destroy check compares its captured value with this
     * counter, so only the most recent hide can destroy the view.
     */
    private var hideToken = 0
    /**
     * Title of the menu action that is waiting for a JavaScript reply. It is written on the UI
     * thread and read from the JavaScript bridge callback, which is why it is volatile.
     */
    @Volatile
    private var pendingSelectType: String? = null

    /**
     * Constructors never pass homeUrl to init, so the start page comes from the locale default or
     * the saved user setting.
     */
    constructor(context: Context, mRoot: ViewGroup?) : super(context) {
        init(context, mRoot)
    }

    constructor(context: Context, attrs: AttributeSet?, mRoot: ViewGroup?) : super(
            context,
            attrs
    ) {
        init(context, mRoot)
    }

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            mRoot: ViewGroup?
    ) : super(
            context,
            attrs,
            defStyleAttr) {
        init(context, mRoot)
    }

    /**
     * Builds the home-address popup once and binds it to btn, so the same popup is reused for
     * every click. Confirm saves the address into the user data, updates the shared homeUrl and
     * loads it, but only when NoteBaseActivity.mUserData is not null; otherwise the popup just
     * closes.
     */
    private fun changeHome(context: Context, btn: View) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pop = li.inflate(R.layout.change_home, null) as ViewGroup
        val mPop = PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        mPop.isOutsideTouchable = true
        mPop.isFocusable = true
        mPop.isTouchable = true
        // Gives the popup a fully transparent background, so only the inflated layout is visible.
        mPop.setBackgroundDrawable(ColorDrawable(0))
        BaseActivity.setPopupWindowTouchModal(mPop, false)

        val url = pop.findViewById<EditText>(R.id.home_url)
        url.setTextIsSelectable(true)
        val tips = pop.findViewById<View>(R.id.tips_text) as TextView
        btn.setOnClickListener {
            // Shows the popup in a post to mRoot, so it appears after the current click has
            // finished. Any exception while showing it is swallowed.
            mRoot!!.post {
                try {
                    // Prefills the field with the current shared home address and puts the cursor
                    // at the end.
                    url.setText(homeUrl)
                    url.requestFocus()
                    url.setSelection(url.text.toString().length)
                    mPop.showAsDropDown(btn)
                    val anim = AnimationUtils.loadAnimation(
                            context,
                            R.anim.dialog_show
                    )
                    pop.startAnimation(anim)
                } catch (e: Exception) {
                }
            }
        }

        val confirm = pop.findViewById<View>(R.id.confirm) as Button
        // Confirm starts disabled. Each edit hides the tips text and enables confirm only while
        // the field is non-empty.
        confirm.isEnabled = false
        url.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                tips.visibility = View.GONE
                confirm.isEnabled = false
                val text = url.text.toString()
                if (text.isNotEmpty() && text != "") {
                    confirm.isEnabled = true
                }
            }
        })
        confirm.setOnClickListener {
            // The popup is dismissed only when the hide animation ends, so the animation can be
            // seen. The save below runs whether or not the popup was showing.
            if (mPop.isShowing) {
                val hideAnim = AnimationUtils.loadAnimation(
                        context,
                        R.anim.dialog_hide
                )
                pop.startAnimation(hideAnim)
                hideAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        mPop.dismiss()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            // This local homeUrl shadows the companion field, which is why the shared value is
            // assigned through the class name.
            val homeUrl = url.text.toString()
            val mUserData = NoteBaseActivity.mUserData
            if (mUserData != null) {
                mUserData.setSearchHome(homeUrl)
                SearchWebView.homeUrl = homeUrl
                this@SearchWebView.loadUrl(homeUrl)
                NoteBaseActivity.saveUserData()
            }
        }

        val cancel = pop.findViewById<View>(R.id.cancel)
        cancel.setOnClickListener {
            if (mPop.isShowing) {
                val hideAnim = AnimationUtils.loadAnimation(
                        context,
                        R.anim.dialog_hide
                )
                pop.startAnimation(hideAnim)
                hideAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        mPop.dismiss()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            tips.visibility = View.GONE
        }
    }

    /**
     * Tears the view down once. It marks itself destroyed right away, then on the UI thread hides
     * the panel, stops loading, turns off JavaScript, clears history and cache, records lastUrl,
     * blanks the page and destroys the WebView.
     */
    fun destroyWebView() {
        if (isDestroyed) {
            return
        }
        XLog.dbg("destroy webview")
        // Set before the UI-thread work is posted, so a second call returns even if that work has
        // not run yet.
        isDestroyed = true
        Utils.runInUIThread {
            webParentLayout!!.visibility = GONE
            // The panel is removed from its parent 100 ms after it is hidden, not in the same
            // frame.
            Utils.runInUIThread(100) {
                if (null != webParentLayout!!.parent) {
                    val parent = webParentLayout!!.parent as ViewGroup
                    parent.removeView(webParentLayout)
                }
            }
            stopLoading()
            settings.javaScriptEnabled = false
            clearHistory()
            // url is null when nothing has loaded. In that case lastUrl falls back to the shared
            // home address.
            val url = url
            lastUrl = url ?: homeUrl
            clearCache(true)
            loadUrl("about:blank")
            destroy()
        }
    }

    /**
     * Plays the hide animation; when it ends, hides the panel, resets any crop in progress and
     * starts the delayed destroy check. The WebView itself stays alive and can be shown again with
     * addWebView.
     */
    private fun hideWebView() {
        val anim = AnimationUtils.loadAnimation(context, R.anim.dialog_hide)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                webParentLayout!!.visibility = View.GONE
                if (cropImageView!!.visibility == View.VISIBLE) {
                    cropImageView!!.setImageBitmap(null)
                    cropImageView!!.visibility = View.GONE
                    cropViewAtionLayout!!.visibility = View.GONE
                    webParentLayout!!.findViewById<View>(R.id.web_screenshot).isEnabled = true
                }
                // 15 分钟后仍未显示则销毁
                val token = ++hideToken
                // 900000 ms is 15 × 60 × 1000. Example: a hide captures token 3. If addWebView
                // shows the panel, or a second hide raises hideToken to 4 before the delay ends,
                // the check fails and the view survives.
                Utils.runInUIThread(900000) {
                    if (token == hideToken && !isShowing()) {
                        destroyWebView()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        webParentLayout!!.startAnimation(anim)
    }

    /**
     * Runs a script that reads the page's current selection and sends it back with title through
     * JSInterface.callback. title is the menu item's title, placed inside a double-quoted
     * JavaScript string with String.format.
     */
    private fun getSelectedData(title: String) {
        val text = String.format(
                Locale.getDefault(),
                "(function getSelectedText() {" +
                        "var txt;" +
                        "var title = \"%s\";" +
                        "if (window.getSelection) {" +
                        "txt = window.getSelection().toString();" +
                        "} else if (window.document.getSelection) {" +
                        "txt = window.document.getSelection().toString();" +
                        "} else if (window.document.selection) {" +
                        "txt = window.document.selection.createRange().text;" +
                        "}" +
                        "JSInterface.callback(txt,title);" +
                        "})()",
                title
        )
        // Recorded before the script runs, so JsBridge can match the reply to this request.
        pendingSelectType = title
        // evaluateJavascript exists from API 19. Older releases run the same script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("javascript:$text", null)
        } else {
            loadUrl("javascript:$text")
        }
    }

    /**
     * Exposed to page scripts as JSInterface by linkJSInterface. Only the annotated callback can
     * be called from JavaScript.
     */
    private inner class JsBridge(private val context: SearchWebView) {
        @JavascriptInterface
        fun callback(text: String?, type: String?) {
            // Drops replies whose type is null or does not match the pending request. The first
            // matching reply clears the request, so each menu action is answered at most once.
            if (type == null || type != pendingSelectType) {
                return
            }
            pendingSelectType = null
            // Runs on the bridge callback thread. The listener set in setTextOnLongClickListener
            // moves its work to the UI thread itself.
            if (mActionSelectListener != null) {
                mActionSelectListener!!.onClick(type, text)
            }
        }
    }

    /**
     * The name "JSInterface" must match the object that the getSelectedData script calls. This is
     * called once from setTextOnLongClickListener during init.
     */
    fun linkJSInterface() {
        addJavascriptInterface(JsBridge(this), "JSInterface")
    }

    /**
     * Clips drawing to a rounded rectangle the size of the view. The rectangle is offset by
     * scrollX and scrollY because the canvas is in scrolled content coordinates. Example: an
     * 800×600 view scrolled 500 px down clips to (0,500,800,1100), which keeps the rounded corners
     * on screen.
     */
    override fun onDraw(canvas: Canvas?) {
        val clipPath = Path()
        val canvasRect = Rect(
                scrollX,
                scrollY,
                scrollX + measuredWidth,
                scrollY + measuredHeight
        )
        val radius = context.resources.getDimensionPixelOffset(R.dimen.default_radius).toFloat()
        clipPath.addRoundRect(rect2RectF(canvasRect), radius, radius, Path.Direction.CW)
        canvas!!.clipPath(clipPath)
        super.onDraw(canvas)
    }

    /**
     * Applies the WebView settings and picks the home address by precedence: the locale default,
     * then the saved user home, then the explicit homeUrl argument, each one overriding the one
     * before. Example: a non-Chinese locale with a saved home and a null argument loads the saved
     * home. The choice is stored in the shared companion field.
     */
    @JvmOverloads
    fun init(mContext: Context?, mRoot: ViewGroup?, homeUrl: String? = null) {
        this.mContext = mContext
        this.mRoot = mRoot
        fileInnerPath = InnerFileDirs.fileInner().absolutePath
        settings.displayZoomControls = false
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true

        if (!Utils.isZh(mContext)) {
            SearchWebView.homeUrl = "https://www.google.com/"
        }
        val mUserData = NoteBaseActivity.mUserData
        if (mUserData != null
                && mUserData.searchHome != null
                && mUserData.searchHome.isNotEmpty()) {
            SearchWebView.homeUrl = mUserData.searchHome
        }
        if (homeUrl != null) {
            SearchWebView.homeUrl = homeUrl
        }
        // Starts loading before initLayout attaches this view to the panel.
        loadUrl(SearchWebView.homeUrl)

        initLayout()
        setTextOnLongClickListener()

        // The image and text views are added to mRoot after the panel, so in the default child
        // order they are drawn on top of it. They start hidden.
        imageView = ImageView(this.mContext)
        val imageParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        this.mRoot!!.addView(imageView, imageParams)
        imageView!!.visibility = View.GONE

        textView = TextView(this.mContext)
        textView!!.setTextColor(this.resources.getColor(R.color.text_color))
        val textParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        this.mRoot!!.addView(textView, textParams)
        textView!!.visibility = View.GONE
        textView!!.setTextColor(resources.getColor(R.color.text_color))
        textView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.more_text_size))
    }

    /**
     * The inflate-and-wire block runs only while webParentLayout is null. The steps after it,
     * which show the panel, attach this view and bind the screenshot, crop, client and long-press
     * handlers, run on every call.
     */
    private fun initLayout() {
        if (webParentLayout == null) {
            val li = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val web = li.inflate(R.layout.web_view_layout, null) as ViewGroup
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            mRoot!!.addView(web, layoutParams)
            // The show animation starts 20 ms later, after the panel has been added to mRoot.
            Utils.runInUIThread(20) { this@SearchWebView.showAnimation() }
            webParentLayout = web
            val frame = web.findViewById<View>(R.id.frame)
            // An empty listener makes the frame clickable, so it consumes its own clicks.
            frame.setOnClickListener { }
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val frameParams = frame.layoutParams as LinearLayout.LayoutParams
                // In landscape the frame is set to 5/7 of mRoot's width at this moment. For
                // example, a 1400 px root gives 1000 px. A root that has not been laid out yet has
                // width 0.
                frameParams.width = mRoot!!.width * 5 / 7
                frame.layoutParams = frameParams
                val layout = web.findViewById<View>(R.id.layout)
                val mLayoutParams = layout.layoutParams as LinearLayout.LayoutParams
                mLayoutParams.weight = 8f
                layout.layoutParams = mLayoutParams
            }
            cropImageView = web.findViewById(R.id.cropImageView)
            val cropLayout = (mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                    R.layout.corp_view_action_layout,
                    null
            ) as ViewGroup
            val mLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            cropViewAtionLayout = cropLayout
            mRoot!!.addView(cropLayout, mLayoutParams)
            // The crop view receives its toolbar so it can position and control it.
            cropImageView!!.setActionLayout(cropLayout)

            val undo = web.findViewById<View>(R.id.web_undo)
            undo.setOnClickListener { goBack() }
            // 重做
            val redo = web.findViewById<View>(R.id.web_redo)
            redo.setOnClickListener { goForward() }
            // 主页
            val home = web.findViewById<View>(R.id.web_home)
            home.setOnClickListener { loadUrl(homeUrl) }

            // 刷新
            val refresh = web.findViewById<View>(R.id.web_refresh)
            refresh.setOnClickListener { reload() }

            val parent = web.findViewById<View>(R.id.web_parent_layout)
            // Tapping the surrounding area and pressing close both hide the crop bar and the
            // panel. Neither one destroys the WebView.
            parent.setOnClickListener {
                cropViewAtionLayout!!.visibility = View.GONE
                hideWebView()
            }
            // 关闭浏览器
            val close = web.findViewById<View>(R.id.webview_close)
            close.setOnClickListener {
                cropViewAtionLayout!!.visibility = View.GONE
                hideWebView()
            }

            // 设置
            val menuSetting = web.findViewById<View>(R.id.web_settings)
            // The settings button is optional in the layout. The home popup is built only when the
            // button exists.
            if (menuSetting != null) {
                changeHome(context, menuSetting)
            }
        }
        webParentLayout!!.visibility = View.VISIBLE

        webSearchLayout = webParentLayout!!.findViewById(R.id.webView)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // addView throws IllegalStateException if this view already has a parent, so this line
        // depends on the WebView being unattached when initLayout runs.
        webSearchLayout!!.addView(this, layoutParams)

        cropImageView!!.visibility = View.GONE
        webParentLayout!!.findViewById<View>(R.id.web_screenshot).isEnabled = true
        // Screenshot flow: disables its own button until the crop is inserted or cancelled, shows
        // the crop view and rebuilds the drawing cache. The cache is copied into a mutable
        // ARGB_8888 bitmap because the cache bitmap belongs to the view and is replaced on the
        // next rebuild.
        webParentLayout!!.findViewById<View>(R.id.web_screenshot).setOnClickListener {
            // 截屏裁剪
            webParentLayout!!.findViewById<View>(R.id.web_screenshot).isEnabled = false
            cropImageView!!.visibility = View.VISIBLE
            cropViewAtionLayout!!.visibility = View.VISIBLE
            cropImageView!!.setClear(false)
            destroyDrawingCache()
            buildDrawingCache()
            val webBitmap = drawingCache
            // If the cache could not be built, the crop view stays visible with no image.
            if (webBitmap != null) {
                XLog.dbg("has draw")
                val bitmap2 = webBitmap.copy(Bitmap.Config.ARGB_8888, true)
                cropImageView!!.setImageBitmap(bitmap2)
            }
        }
        cropViewAtionLayout!!.findViewById<View>(R.id.ic_fullscreen).setOnClickListener {
            // Expands the crop window to the whole image and redraws it.
            cropImageView!!.setFullscreen(true)
            cropImageView!!.initCropWindow()
            cropImageView!!.invalidate()
        }
        val mIc = cropViewAtionLayout!!.findViewById<View>(R.id.ic_corner) as SvgView
        mIc.setOnClickListener {
            // Toggles rounded-corner cropping and swaps the icon to match the new state.
            cropImageView!!.isRoundCorner = !cropImageView!!.isRoundCorner
            if (cropImageView!!.isRoundCorner) {
                mIc.setVectorDrawable(R.drawable.ic_corner_right)
            } else {
                mIc.setVectorDrawable(R.drawable.ic_round)
            }
        }

        // Inserts the crop: hides the toolbar, reads the cropped bitmap, switches the panel
        // manager's mode, saves and inserts the image, then plays the fly animation.
        cropViewAtionLayout!!.findViewById<View>(R.id.insert_to_note).setOnClickListener {
            cropViewAtionLayout!!.visibility = View.GONE
            cropImageView!!.setClear(true)
            webParentLayout!!.findViewById<View>(R.id.web_screenshot).isEnabled = true
            val corBitmap = cropImageView!!.croppedImage
            mPanelManager!!.setMode(3, false, true)
            insertScreenshotToNote(corBitmap)
            if (cropImageView != null) {
                cropImageView!!.visibility = View.GONE
            }
        }

        cropViewAtionLayout!!.findViewById<View>(R.id.cancel).setOnClickListener {
            cropImageView!!.setImageBitmap(null)
            cropImageView!!.visibility = View.GONE
            cropViewAtionLayout!!.visibility = View.GONE
            webParentLayout!!.findViewById<View>(R.id.web_screenshot).isEnabled = true
        }

        // After each page finishes, the back and forward buttons are enabled only when the history
        // allows that move.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Utils.runInUIThread {
                    webParentLayout!!.findViewById<View>(R.id.web_undo).isEnabled = view.canGoBack()
                    webParentLayout!!.findViewById<View>(R.id.web_redo).isEnabled = view.canGoForward()
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // The toast appends the WebView's error description to the localized failure text.
                Toast.makeText(
                        mContext,
                        resources.getString(R.string.failed_to_open_web_page) + description,
                        Toast.LENGTH_SHORT
                ).show()
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return super.shouldInterceptRequest(view, request)
            }

            // Links with any scheme other than http or https are swallowed by returning true, so
            // they neither load nor open elsewhere. http and https fall through to the default,
            // which loads them in this view.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // Long-press is handled only on images, which opens the insert dialog. Returning false for
        // anything else lets the default handling, such as text selection, go ahead.
        setOnLongClickListener {
            val result = hitTestResult
            val type = result.type
            when (type) {
                HitTestResult.IMAGE_TYPE, HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    getUrlBitmap(result.extra)
                    return@setOnLongClickListener true
                }
            }
            return@setOnLongClickListener false
        }
    }

    /**
     * Shows InsertDialog at the last touch point. Its click downloads url on a background thread,
     * decodes it, saves it, inserts it and plays the fly animation. Any exception ends in a
     * failure toast.
     */
    fun getUrlBitmap(url: String?) {
        val insertDialog = InsertDialog(mContext!!)
        insertDialog.show()
        val dialogWindow = insertDialog.window
        insertDialog.window!!.setLayout(
                resources.getDimension(R.dimen.register_dialog_height).toInt(),
                resources.getDimension(R.dimen.right_menu_icon_size).toInt()
        )

        val wm = dialogWindow!!.attributes
        location = IntArray(2)
        getLocationOnScreen(location!!)
        // Centers the dialog horizontally on the touch point in screen coordinates, using the
        // register_dialog_height dimension as its width. Example: touch x 300, view x 100,
        // dimension 400 gives 300 + 100 − 200 = 200.
        wm.x =
                (downX + location!![0] - resources.getDimension(R.dimen.register_dialog_height) / 2).toInt()
        // Places the dialog's top one right_menu_icon_size height above the touch point, so the
        // dialog sits above the finger.
        wm.y =
                (downY + location!![1] - resources.getDimension(R.dimen.right_menu_icon_size)).toInt()
        dialogWindow.attributes = wm
        dialogWindow.setGravity(Gravity.TOP or Gravity.LEFT)

        insertDialog.setOnClickListener {
            insertDialog.dismiss()
            Utils.runInNewThread {
                try {
                    val mURL = URL(url)
                    val conn = mURL.openConnection()
                    // The HttpURLConnection cast throws for URLs that are not HTTP, and the catch
                    // below handles that. contentLength is −1 when the server does not send a
                    // length.
                    val lenght = (conn as HttpURLConnection).contentLength
                    conn.connect()
                    val `is` = conn.getInputStream()
                    // 长度未知时使用默认缓冲区大小
                    val bs = if (lenght > 0) BufferedInputStream(`is`, lenght) else BufferedInputStream(`is`)
                    // decodeStream returns null when the data is not an image. In that case
                    // nothing is saved or inserted, and no toast is shown.
                    val bitmap = BitmapFactory.decodeStream(bs)
                    bs.close()
                    `is`.close()
                    if (bitmap != null) {
                        val path = saveBitmap(bitmap)
                        insertImageToNote(path)
                        Utils.runInUIThread {
                            // The animation starts at the touch point in screen coordinates, using
                            // the location recorded when the dialog was opened.
                            imageView!!.x = (downX + location!![0]).toFloat()
                            imageView!!.y = (downY + location!![1]).toFloat()
                            setImageAnimation(bitmap)
                        }
                    }
                } catch (e: Exception) {
                    insertDialog.dismiss()
                    e.printStackTrace()
                    Utils.runInUIThread {
                        Toast.makeText(mContext, R.string.get_image_path_failed, Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
        }
    }

    /**
     * Checks that the file exists and inserts it through the panel manager on a background thread,
     * then reports failure on the main thread through Observable. A missing file counts as a
     * failure. A null path shows the toast right away on the caller's thread.
     */
    fun insertImageToNote(path: String?) {
        if (path != null) {
            Utils.runInNewThread {
                var imageExist = false
                if (File(path).exists()) {
                    imageExist = mPanelManager!!.insertImage(path, true, true)
                    mPanelManager!!.setOperating(false)
                }
                Observable.just(imageExist).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (!it) {
                        Toast.makeText(mContext, R.string.get_image_path_failed, Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
        } else {
            Toast.makeText(mContext, R.string.get_image_path_failed, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * Saves and inserts a cropped screenshot, then starts its fly animation from Edge.TOP's
     * coordinate, used for both axes, offset by this view's screen position.
     */
    fun insertScreenshotToNote(screenshot: Bitmap?) {
        val path = saveBitmap(screenshot)
        insertImageToNote(path)
        location = IntArray(2)
        this.getLocationOnScreen(location!!)
        imageView!!.x = Edge.TOP.coordinate + location!![0]
        imageView!!.y = Edge.TOP.coordinate + location!![1]
        setImageAnimation(screenshot)
    }

    /**
     * Writes the bitmap under the inner directory in PICTURE_DIR plus "screenshot/", named from
     * the current time down to the second, where k is hour 1–24. It returns the path, or null on a
     * file error. Two saves in the same second get the same name, and the later write replaces the
     * file. A null bitmap throws a NullPointerException, which is not caught here.
     */
    fun saveBitmap(bitmap: Bitmap?): String? {
        val time = System.currentTimeMillis()
        val date = Date(time)
        val name = SimpleDateFormat("yyyy-MM-dd-k-mm-s").format(date)
        val path = fileInnerPath + "/" + BaseActivity.PICTURE_DIR + "screenshot/" + name + ".jpg"
        val file = File(path)
        try {
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.createNewFile()
            }
            val out = FileOutputStream(file)
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            return path
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Requires initLayout to have run, because the panel is dereferenced with !!.
     */
    fun isShowing(): Boolean {
        return webParentLayout!!.visibility == View.VISIBLE
    }

    fun setActionSelectListener(mActionSelectListener: ActionSelectListener?) {
        this.mActionSelectListener = mActionSelectListener
    }

    fun setPanelManager(mPanelManager: PanelManager?) {
        this.mPanelManager = mPanelManager
    }

    companion object {
        /**
         * Shared by every instance and kept for the life of the process. It is changed by init and
         * by the home popup.
         */
        private var homeUrl = "https://www.baidu.com"
    }

    /**
     * Records every event, including moves and lifts, so downX and downY hold the last touch
     * position, not only the press.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        downX = ev.x.toInt()
        downY = ev.y.toInt()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Shows the panel again after a hide. It first detaches the panel from any parent so that
     * addView does not throw. Making it visible also stops a pending delayed destroy, because
     * isShowing becomes true.
     */
    fun addWebView() {
        webParentLayout!!.visibility = View.VISIBLE
        if (null != webParentLayout!!.parent) {
            val parent = webParentLayout!!.parent as ViewGroup
            parent.removeView(webParentLayout)
        }
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mRoot!!.addView(webParentLayout, layoutParams)
        showAnimation()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
    }

    /**
     * Both startActionMode overloads route the selection toolbar through resolveActionMode, so the
     * extra menu item appears on every API level.
     */
    override fun startActionMode(callback: ActionMode.Callback): ActionMode? {
        val actionMode = super.startActionMode(callback)
        return resolveActionMode(actionMode)
    }

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        val actionMode = super.startActionMode(callback, type)
        return resolveActionMode(actionMode)
    }

    /**
     * Adds an insert item to the selection menu and a listener to every item. Items whose title
     * contains the insert or search string fetch the selection through getSelectedData and close
     * the mode. Other items return false, so their default action runs.
     */
    private fun resolveActionMode(actionMode: ActionMode): ActionMode {
        if (actionMode != null) {
            val menu = actionMode.menu
            mActionMode = actionMode
            menu.add(resources.getString(R.string.insert))
            val size = menu.size()
            if (size > 0) {
                for (i in 0 until size) {
                    menu.getItem(i).setOnMenuItemClickListener { item ->
                        val title = item.title as String
                        if (title.contains(resources.getString(R.string.insert)) || title.contains(
                                        resources.getString(R.string.search)
                                )
                        ) {
                            getSelectedData(item.title as String)
                            releaseAction()
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        }
        mActionMode = actionMode
        return actionMode
    }

    /**
     * Finishes the current selection toolbar and forgets it. It does nothing when no toolbar is
     * active.
     */
    private fun releaseAction() {
        if (mActionMode != null) {
            mActionMode!!.finish()
            mActionMode = null
        }
    }

    /**
     * Shows the bitmap at the start point. Over 1 s it moves the image toward the center of this
     * view while fading it to 0.2 and scaling it to half, then hides it. Example: view at screen x
     * 100, width 1000, bitmap width 200 gives a translationX target of 100 + 500 − 100 = 500.
     */
    private fun setImageAnimation(bitmap: Bitmap?) {
        if (location == null) {
            return
        }
        imageView!!.visibility = View.VISIBLE
        imageView!!.setImageBitmap(bitmap)
        val params = imageView!!.layoutParams as RelativeLayout.LayoutParams
        params.width = bitmap!!.width
        params.height = bitmap.height
        imageView!!.layoutParams = params
        animationSetImage = AnimatorSet()
        val animator1 = ObjectAnimator.ofFloat(
                imageView,
                TRANSLATION_X,
                (location!![0] + width / 2 - bitmap.width / 2).toFloat()
        )
        val animator2 = ObjectAnimator.ofFloat(
                imageView,
                TRANSLATION_Y,
                (location!![1] + height / 2 - bitmap.height / 2).toFloat()
        )
        val animator3 = ObjectAnimator.ofFloat(imageView, ALPHA, 1.0f, 0.2f)
        val animator4 = ObjectAnimator.ofFloat(imageView, SCALE_X, 1.0f, 0.5f)
        val animator5 = ObjectAnimator.ofFloat(imageView, SCALE_Y, 1.0f, 0.5f)
        animationSetImage!!.playTogether(animator1, animator2, animator3, animator4, animator5)
        animationSetImage!!.duration = 1000
        animationSetImage!!.start()
        animationSetImage!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                imageView!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Shows the text at the touch point and, over 1 s, animates translationX to 0 and translationY
     * to downY while fading it to 0.2. The scale animators run from 1 to 1, so the size stays the
     * same. The text is hidden at the end.
     */
    private fun setTextAnimation(text: String) {
        location = IntArray(2)
        this.getLocationOnScreen(location!!)
        textView!!.x = (downX + location!![0]).toFloat()
        textView!!.y = (downY + location!![1]).toFloat()
        textView!!.visibility = View.VISIBLE
        textView!!.text = text
        animationSetText = AnimatorSet()
        val animator1 = ObjectAnimator.ofFloat(textView, TRANSLATION_X, 0f)
        val animator2 = ObjectAnimator.ofFloat(textView, TRANSLATION_Y, downY.toFloat())
        val animator3 = ObjectAnimator.ofFloat(textView, ALPHA, 1.0f, 0.2f)
        val animator4 = ObjectAnimator.ofFloat(textView, SCALE_X, 1.0f, 1.0f)
        val animator5 = ObjectAnimator.ofFloat(textView, SCALE_Y, 1.0f, 1.0f)
        animationSetText!!.playTogether(animator1, animator2, animator3, animator4, animator5)
        animationSetText!!.duration = 1000
        animationSetText!!.start()
        animationSetText!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                textView!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    private fun rect2RectF(r: Rect): RectF {
        return RectF(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
    }

    /**
     * Installs the JavaScript bridge and the listener that acts on selected text. Null or empty
     * selections are ignored. Insert is checked before search, so a title that contains both
     * strings inserts.
     */
    private fun setTextOnLongClickListener() {
        linkJSInterface()
        setActionSelectListener(ActionSelectListener { type, data ->
            if (data != null && data != "") {
                Utils.runInUIThread {
                    if (type.contains(resources.getString(R.string.insert))) {
                        setTextAnimation(data)
                        // The text is inserted at x 0 and at the touch y, using the more_text_size
                        // dimension as its size.
                        mPanelManager!!.insertText(
                                data,
                                resources.getDimension(R.dimen.more_text_size),
                                0f,
                                downY.toFloat(),
                                false, true
                        )
                        mPanelManager!!.setOperating(false)
                    } else if (type.contains(resources.getString(R.string.search))) {
                            // The query is URL-encoded as UTF-8 and added to a fixed search
                            // address, whatever the home address is set to.
                            loadUrl("https://www.baidu.com/s?wd=" + URLEncoder.encode(data, "UTF-8"))
                    }
                }
            }
        })
    }

    /**
     * Plays the show animation on the panel. It does nothing if the panel has not been inflated
     * yet.
     */
    private fun showAnimation() {
        val anim = AnimationUtils.loadAnimation(context, R.anim.dialog_show)
        if (webParentLayout != null) {
            webParentLayout!!.startAnimation(anim)
        }
    }
}
