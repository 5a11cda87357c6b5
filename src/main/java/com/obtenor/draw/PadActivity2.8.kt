package com.obtenor.draw

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import java.io.File

/**
 * Aligns the activated border with the board of the activated panel manager;
 * hidden while only one panel is open.
 */
fun PadActivity.setupActivatedBoader() {
    val activatedBorder = findViewById<View>(R.id.activate_boarder)
    // With zero or one panel there is no other board to tell apart, so the border is hidden.
    if (BaseActivity.getPanelManagers().size <= 1) {
        activatedBorder.hide()
    } else {
        activatedBorder.show()
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            val activatedPanel = activatedPanelManager.board
            if (activatedPanel != null) {
                val lineLayoutParams = activatedBorder.layoutParams as RelativeLayout.LayoutParams?
                if (lineLayoutParams != null) {
                    if (isLandscape) {
                        lineLayoutParams.width = MATCH_PARENT
                        lineLayoutParams.height = MATCH_PARENT
                        // Old alignment rules are cleared before new ones are added, so repeated
                        // calls do not stack rules.
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT)
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                        lineLayoutParams.leftMargin = 0
                        lineLayoutParams.rightMargin = 0
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, activatedPanel.id)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, activatedPanel.id)

                    } else {
                        lineLayoutParams.height = MATCH_PARENT
                        lineLayoutParams.width = MATCH_PARENT
                        lineLayoutParams.topMargin = 0
                        lineLayoutParams.bottomMargin = 0
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_TOP)
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_TOP, activatedPanel.id)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, activatedPanel.id)
                    }
                    // Assigning the params back requests a new layout. Mutating them alone does
                    // not trigger one.
                    activatedBorder.layoutParams = lineLayoutParams
                }
            }
        }
    }
}

/**
 * Lays out the draw boards: side by side in landscape, stacked in portrait.
 * With a single panel only drawBoard0 is shown.
 */
fun PadActivity.setupBoardParams() {
    val splitLine = findViewById<View>(R.id.split_line)
    val switchButton = findViewById<View>(R.id.exchange_board)

    if (isLandscape) {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            switchButton.show()

            drawBoard0.show()
            splitLine.show()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {

                // Rules left from the single-panel layout are removed first, because RIGHT_OF and
                // ALIGN_PARENT_RIGHT would conflict with the split arrangement.
                drawBoard0LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
                drawBoard0LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.leftMargin = 0
                // The right margin equals the split line width, so board 0 ends that many pixels
                // before the line's right edge and does not cover the line.
                drawBoard0LayoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {
                drawBoard1LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // Board 1 starts right of the split line and stretches to the parent's right edge.
                drawBoard1LayoutParams.addRule(RelativeLayout.RIGHT_OF, splitLine.id)
                drawBoard1LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.leftMargin = 0
                drawBoard1LayoutParams.rightMargin = 0
                drawBoard1.layoutParams = drawBoard1LayoutParams
                drawBoard1.show()
            }

        } else {
            val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
            val activatedBorder = findViewById<View>(R.id.activate_boarder)
            val splitWindowLineWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
            val padParams = splitLine.layoutParams as RelativeLayout.LayoutParams
            // Pushes the hidden split line past the container's right edge. For example, a width
            // of 1000 px and a line width of 8 px give a left margin of 1008. Before the first
            // layout the width is 0, so the margin is only the line width.
            var left = splitWindowLineWidth
            left += outerContainer.width
            padParams.leftMargin = left
            splitLine.layoutParams = padParams
            splitLine.hide()
            switchButton.hide()
            activatedBorder.hide()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {
                drawBoard0LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard0LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.leftMargin = 0
                drawBoard0LayoutParams.rightMargin = 0
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {
                drawBoard1LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard1.layoutParams = drawBoard1LayoutParams
            }
            // Board 1's params are reset before it is hidden, so showing it later does not start
            // from the split rules.
            drawBoard1.hide()
        }
    } else {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            drawBoard0.show()
            splitLine.show()
            switchButton.show()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {
                drawBoard0LayoutParams.removeRule(RelativeLayout.BELOW)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.rightMargin = 0
                drawBoard0LayoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                // In zoom writing mode the ABOVE-zoom rule moves from board 0 to board 1, so board
                // 0 may extend over the zoom area.
                if (!isZoomWritingMode) {
                    drawBoard0LayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)
                } else {
                    drawBoard0LayoutParams.removeRule(RelativeLayout.ABOVE)
                }
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {

                drawBoard1LayoutParams.removeRule(RelativeLayout.BELOW)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.addRule(RelativeLayout.BELOW, splitLine.id)
                if (isZoomWritingMode) {
                    drawBoard1LayoutParams.addRule(
                        RelativeLayout.ABOVE,
                        findViewById<View>(R.id.zoom_layout).id
                    )
                }
                drawBoard1.layoutParams = drawBoard1LayoutParams
                drawBoard1LayoutParams.rightMargin = 0
                drawBoard1LayoutParams.bottomMargin = 0
                drawBoard1.show()
            }
        } else {
            val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
            val activatedBorder = findViewById<View>(R.id.activate_boarder)
            val splitWindowLineWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
            val padParams = splitLine.layoutParams as RelativeLayout.LayoutParams
            var left = splitWindowLineWidth
            left += outerContainer.width
            padParams.leftMargin = left
            splitLine.layoutParams = padParams
            splitLine.hide()
            switchButton.hide()
            activatedBorder.hide()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            drawBoard0LayoutParams?.run {
                removeRule(RelativeLayout.BELOW)
                removeRule(RelativeLayout.ALIGN_BOTTOM)
                // Aligning to both parent top and bottom stretches board 0 over the full height
                // when it is alone.
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                topMargin = 0
                bottomMargin = 0
                drawBoard0.layoutParams = this
                drawBoard0.show()
            }
            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            drawBoard1LayoutParams?.run {
                removeRule(RelativeLayout.BELOW)
                removeRule(RelativeLayout.ALIGN_BOTTOM)
                removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard1.layoutParams = this
            }
            drawBoard1.hide()
        }
    }
}

/**
 * Places the split line and the exchange button between the two boards:
 * a vertical line in landscape, a horizontal one in portrait.
 */
fun PadActivity.setupSplitLineParams() {
    val splitLine = findViewById<SvgView>(R.id.split_line)
    val splitLineLayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

    val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
    val exchange = findViewById<View>(R.id.exchange_board)

    // Nothing is repositioned with fewer than two panels. Only visibility changes.
    if (BaseActivity.getPanelManagers().size <= 1) {
        exchange.hide()
        splitLine.hide()
        return
    }

    splitLine.show()
    exchange.show()

    val margin = resources.getDimensionPixelOffset(R.dimen.default_padding)

    val exchangeParams = exchange.layoutParams as RelativeLayout.LayoutParams
    if (isLandscape) {
        splitLine.setVectorDrawable(R.drawable.ic_vertical_line)
        splitLineLayoutParams.topMargin = 0
        // Half the container width is 0 before the first layout pass, so calling this too early
        // puts the line at the left edge.
        splitLineLayoutParams.leftMargin = outerContainer.width / 2
        splitLineLayoutParams.width = resources.getDimensionPixelOffset(R.dimen.split_window_line_width)
        splitLineLayoutParams.height = Utils.dpiTopixel(this, 180)
        splitLineLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Removes the centring rule of the other orientation, so only one axis is centred.
        splitLineLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
        splitLineLayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)

        exchangeParams.removeRule(RelativeLayout.ALIGN_TOP)
        exchangeParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
        exchangeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        exchangeParams.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
        // The exchange button sits four default paddings below the top and aligns its right edge
        // with the split line.
        exchange.setMarginTop(margin * 4)
        exchange.setMarginLeft(0)
    } else {
        splitLine.setVectorDrawable(R.drawable.ic_horizontal_line)
        splitLineLayoutParams.leftMargin = 0
        splitLineLayoutParams.height = resources.getDimensionPixelOffset(R.dimen.split_window_line_width)
        splitLineLayoutParams.width = Utils.dpiTopixel(this, 180)
        splitLineLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        splitLineLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        if (isZoomWritingMode) {
            // Centres the line in the height left above the zoom area. For example, a height of
            // 1600 and a zoomHeight of 400 give a top margin of 600. This throws if
            // NoteBaseActivity.mUserData is null.
            splitLineLayoutParams.topMargin = ((outerContainer.height - NoteBaseActivity.mUserData!!.zoomHeight) / 2).toInt()
            splitLineLayoutParams.removeRule(RelativeLayout.ABOVE)
        } else {
            splitLineLayoutParams.topMargin = outerContainer.height / 2
            splitLineLayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)
        }

        exchange.setMarginLeft(margin * 4)
        exchange.setMarginTop(0)

        exchangeParams.addRule(RelativeLayout.ALIGN_TOP, splitLine.id)
        exchangeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        exchangeParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        exchangeParams.removeRule(RelativeLayout.ALIGN_RIGHT)
    }
    splitLine.layoutParams = splitLineLayoutParams
    exchange.layoutParams = exchangeParams
}

/**
 * Wraps the single file path in a list. The return value is whatever NoteBaseActivity.shareFile
 * reports.
 */
fun PadActivity.shareFile(file: File): Boolean {
    return NoteBaseActivity.shareFile(this, listOf(file.absolutePath))
}

/**
 * Shows the password popup for QR sharing; the window is marked secure while the popup is open.
 */
fun PadActivity.shareQr() {
    hideMoreWindow()
    // The connectivity service is looked up once and cached for later calls.
    if (mConnectivityManager == null) {
        mConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    // Without a network the popup is never built or shown.
    if (!Utils.isNetworkAvailed(mConnectivityManager)) {
        showToast(R.string.unaviled_network)
        return
    }
    // The popup is built once and reused. The listeners, focus and text below are set again on
    // every call.
    if (mQrSetPasswordWindow == null) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupViewGroup = layoutInflater.inflate(R.layout.mobile_qr_setting_layout, null) as ViewGroup
        mQrSetPasswordWindow = XPopupWindow(popupViewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        mQrPasswordLayout = popupViewGroup
        mQrSetPasswordWindow!!.isOutsideTouchable = true
        mQrSetPasswordWindow!!.isFocusable = true
        mQrSetPasswordWindow!!.isTouchable = true
        mQrSetPasswordWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        BaseActivity.setPopupWindowTouchModal(mQrSetPasswordWindow, false)
        // Pairs with the FLAG_SECURE added at the end of shareQr, so the window is secure only
        // while the popup is up.
        mQrSetPasswordWindow!!.setOnDismissListener { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    // Showing is posted to the root view's queue, so the field setup below runs before the popup
    // appears. Exceptions from showAtLocation are ignored.
    rootView!!.post {
        try {
            mQrSetPasswordWindow!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
        }
    }
    mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_title_layout).visibility = View.VISIBLE
    mQrPasswordEditor = mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_editor) as EditText
    mQrPasswordEditor!!.requestFocus()
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED opens the soft keyboard even though the popup is not shown yet.
    imm.showSoftInput(mQrPasswordEditor, InputMethodManager.SHOW_FORCED)
    mQrShowPassword = mQrPasswordLayout!!.findViewById<View>(R.id.qr_show_password) as ImageView
    // Resets the show-password toggle so each opening starts with the password masked.
    mQrShowPassword?.isActivated = false
    val confirmButton = mQrPasswordLayout!!.findViewById<View>(R.id.qr_confirm_password) as Button
    val mPageGroup = mQrPasswordLayout!!.findViewById<RadioGroup>(R.id.page_group)
    val pageRange = mQrPasswordLayout!!.findViewById<EditText>(R.id.page_range_tv)
    // The page range field is editable only when custom pages are chosen.
    mPageGroup?.setOnCheckedChangeListener { group, checkedId ->
        when (checkedId) {
            R.id.all -> {
                pageRange?.isEnabled = false
            }
            R.id.current_page -> {
                pageRange?.isEnabled = false
            }
            R.id.custom_page -> {
                pageRange?.isEnabled = true
                pageRange?.requestFocus()
            }
        }
        // Reports the checked change to the analytics SDK from inside the listener.
        SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
    }

    confirmButton.setOnClickListener { shareQrConfirmClick(this, mPageGroup, pageRange, it) }
    mQrPasswordLayout!!.findViewById<View>(R.id.set_password_back).setOnClickListener { shareQrBackClick(this, it) }
    // Masking is set again because the show-password toggle may have changed it during a previous
    // opening.
    mQrPasswordEditor!!.transformationMethod = PasswordTransformationMethod.getInstance()
    mQrShowPassword!!.setOnClickListener { shareQrShowPasswordClick(this, it) }
    // Clears any password typed during a previous opening of the reused popup.
    mQrPasswordEditor!!.setText("")
    // Blocks screenshots and screen recording of the window while the password popup is open. The
    // dismiss listener set when the popup is built is the only place that clears the flag again.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
