/*
 * Builds and shows popup dialogs that wrap a content view in a BubbleLayout inside a WindowDialog,
 * optionally anchored to a clicked view. Most showDialog and showSearchDialog overloads fill in
 * defaults and pass through to a full-parameter version, turning a horizontal flag into an Auto
 * axis. Each show path first detaches the content view from any parent. On dismiss it removes the
 * view from the bubble again before calling the caller's listener, so the same view can be passed
 * to a later call. The message dialogs inflate message_dialog and fill in its text and up to two
 * buttons, hiding separators to match the visible buttons. Every dialog is already showing when it
 * is returned.
 */
package com.obtenor.draw.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.obtenor.draw.R
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xujiaji.happybubble.Auto
import com.xujiaji.happybubble.BubbleDialog

/**
 * Holds only companion functions and keeps no state of its own, so every call builds a new bubble
 * layout and dialog.
 */
class DialogUtils {
    companion object {

        /**
         * Anchors to clickView and lets the bubble place itself on one axis: horizontal=true gives
         * Auto.LEFT_AND_RIGHT, false gives Auto.UP_AND_DOWN. It has no fixed position, can be
         * cancelled both by touching outside and by the back key, and keeps the bubble's default
         * padding.
         */
        fun showDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            horizontal: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showDialog(
                context,
                contentView,
                clickView,
                null,
                if (horizontal) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN,
                true,
                true,
                null,
                dismissListener
            )
        }

        @JvmStatic
        fun showDialogs(
            context: Activity,
            contentView: View,
            clickView: View,
            horizontal: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showDialog(
                context,
                contentView,
                clickView,
                null,
                if (horizontal) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN,
                true,
                true,
                null,
                dismissListener
            )
        }

        fun showDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            horizontal: Boolean,
            padding: Int? = null,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showDialog(
                context,
                contentView,
                clickView,
                null,
                if (horizontal) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN,
                true,
                true,
                padding,
                dismissListener
            )
        }

        /**
         * Lets the caller set the two cancel flags separately; padding stays null, so the bubble
         * defaults are kept.
         */
        fun showDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            horizontal: Boolean,
            cancelOnTouchOutside: Boolean,
            cancelable: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showDialog(
                context,
                contentView,
                clickView,
                null,
                if (horizontal) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN,
                cancelOnTouchOutside,
                cancelable,
                null,
                dismissListener
            )
        }

        /**
         * Passes a null padding, which keeps the padding and shadow radius that createBubbleLayout
         * leaves on the bubble.
         */
        fun showDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            position: BubbleDialog.Position?,
            direction: Auto?,
            cancelOnTouchOutside: Boolean,
            cancelable: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showDialog(context, contentView, clickView, position, direction, cancelOnTouchOutside, cancelable, null, dismissListener)
        }

        /**
         * Full version that every anchored showDialog overload ends in; direction and position are
         * each applied only when non-null.
         */
        @SuppressLint("NewApi")
        fun showDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            position: BubbleDialog.Position?,
            direction: Auto?,
            cancelOnTouchOutside: Boolean,
            cancelable: Boolean,
            padding: Int?,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            val bubbleLayout = createBubbleLayout(context)
            // A null padding keeps the bubble's defaults. Any value replaces the bubble padding,
            // and 0 also sets the shadow radius to 0, so padding=0 gives a flush bubble with no
            // shadow while padding=8 keeps the shadow.
            if (padding != null) {
                bubbleLayout.bubblePadding = padding
                if (padding == 0) {
                    bubbleLayout.shadowRadius = 0
                }
            }
            // Adding a view that still has a parent to another ViewGroup throws
            // IllegalStateException, so a view left in an old layout or in a dialog that was never
            // dismissed is detached first.
            if (contentView.parent != null) {
                val vp = contentView.parent as ViewGroup?
                vp?.removeView(contentView)
            }
            // If default_padding_x4 resolves to 16 px, a 100×40 clicked rect grows to 132×72
            // below, making the dialog treat a larger area around clickView as the anchor.
            val radius = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
                .setClickedView(clickView)
            // Expand the clicked area by the padding on every side
            dialog.clickedRect.left -= radius
            dialog.clickedRect.right += radius
            dialog.clickedRect.top -= radius
            dialog.clickedRect.bottom += radius
            // The same negative shift as the rect's left and top edges is passed for the stored
            // view location, so both describe the enlarged area.
            dialog.offsetClickedViewLocation(-radius, -radius)
            // autoPosition runs before setPosition, so when a caller passes both, the fixed
            // position is the one set last.
            if (direction != null) {
                dialog.autoPosition(direction)
            }
            if (position != null) {
                dialog.setPosition(position)
            }
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
            // setCancelable(false) would stop the touch-outside cancel too, so only the back key is held.
            if (!cancelable) dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            // Removing the content view here clears its parent, so the next show call can attach
            // it again; the caller's listener then gets this dialog as the DialogInterface.
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            // The dialog is shown before it is returned, so callers receive a dialog that is
            // already visible and can dismiss it directly.
            dialog.show()
            return dialog
        }


        /**
         * Builds an unanchored bubble with no clicked view. The single cancelable flag drives both
         * back-key and touch-outside cancelling; because its default comes before dismissListener,
         * Kotlin callers who omit it must name the listener.
         */
        @SuppressLint("NewApi")
        fun showDialog(
            context: Activity,
            contentView: View,
            cancelable: Boolean = true,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            val bubbleLayout = createBubbleLayout(context)
            if (contentView.parent != null) {
                val vp = contentView.parent as ViewGroup?
                vp?.removeView(contentView)
            }
            context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            // With cancelable=false, setCancelable(false) turns off both the back key and touching
            // outside, matching the value passed to setCanceledOnTouchOutside on the next line.
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            dialog.show()
            return dialog
        }

        /**
         * Places an unanchored bubble at a fixed vertical offset. Overload resolution tells this
         * one apart from the cancelable variant by the Int y against a Boolean.
         */
        fun showDialog(
            context: Activity,
            contentView: View,
            y: Int,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            val bubbleLayout = createBubbleLayout(context)
            context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            if (contentView.parent != null) {
                val vp = contentView.parent as ViewGroup?
                vp?.removeView(contentView)
            }
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            // With Gravity.TOP, lp.y counts pixels down from the top of the window area, so y=200
            // puts the dialog 200 px below the top.
            window.setGravity(Gravity.TOP)
            val lp = window.attributes

            lp.y = y
            // Assigning attributes back is what makes the window apply the changed y; editing lp
            // alone would not update the dialog.
            window.attributes = lp
            // Touching outside always cancels, and there is no call that disables the back key.
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            dialog.show()
            return dialog
        }

        /**
         * Sets the corner radius, shadow color and bubble color from resources. Setting lookLength
         * to 0 is the only difference from createBubbleLayoutArrow.
         */
        fun createBubbleLayout(context: Context): BubbleLayout {
            val bubbleLayout = BubbleLayout(context)
            bubbleLayout.bubbleRadius = context.resources.getDimensionPixelOffset(R.dimen.default_radius)
            val shadowColor = ResourcesCompat.getColor(context.resources, R.color.def_dia_shadow_color, null)
            bubbleLayout.shadowColor = shadowColor
            bubbleLayout.bubbleColor = ResourcesCompat.getColor(context.resources, R.color.dialog_background_color, null)
            bubbleLayout.lookLength = 0
            return bubbleLayout
        }

        /**
         * Same radius and colors as createBubbleLayout, but leaves lookLength at BubbleLayout's
         * own value.
         */
        @SuppressLint("NewApi")
        fun createBubbleLayoutArrow(context: Context): BubbleLayout {

            val bubbleLayout = BubbleLayout(context)
            bubbleLayout.bubbleRadius = context.resources.getDimensionPixelOffset(R.dimen.default_radius)
            val shadowColor = ResourcesCompat.getColor(context.resources, R.color.def_dia_shadow_color, null)
            bubbleLayout.shadowColor = shadowColor
            bubbleLayout.bubbleColor = ResourcesCompat.getColor(context.resources, R.color.dialog_background_color, null)
            return bubbleLayout
        }

        /**
         * Same defaults as the five-argument showDialog: the horizontal flag picks the axis, there
         * is no fixed position, and both cancel paths are on.
         */
        fun showSearchDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            horizontal: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {
            return showSearchDialog(
                context,
                contentView,
                clickView,
                null,
                if (horizontal) Auto.LEFT_AND_RIGHT else Auto.UP_AND_DOWN,
                true,
                true,
                dismissListener
            )
        }

        /**
         * Unlike showDialog, this does not enlarge the clicked rect or shift the anchor location,
         * and it has no padding parameter.
         */
        @SuppressLint("NewApi")
        fun showSearchDialog(
            context: Activity,
            contentView: View,
            clickView: View,
            position: BubbleDialog.Position?,
            direction: Auto?,
            cancelOnTouchOutside: Boolean,
            cancelable: Boolean,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            val bubbleLayout = createBubbleLayout(context)
            bubbleLayout.setBubbleRadius(context.resources.getDimensionPixelOffset(R.dimen.default_radius))
            // Offsets the shadow by x 1 and y -1 and takes its radius from the elevation
            // dimension.
            bubbleLayout.setShadowY(-1)
            bubbleLayout.setShadowX(1)
            // Here padding 0 keeps the shadow, unlike showDialog, where padding 0 also zeroes the
            // shadow radius; the bubble and shadow both use shadow_color.
            bubbleLayout.bubblePadding = 0
            bubbleLayout.shadowRadius = context.resources.getDimensionPixelOffset(R.dimen.elevation)
            val shadowColor = ResourcesCompat.getColor(context.resources, R.color.shadow_color, null)
            bubbleLayout.shadowColor = shadowColor
            bubbleLayout.bubbleColor = ResourcesCompat.getColor(context.resources, R.color.shadow_color, null)
            if (contentView.parent != null) {
                val vp = contentView.parent as ViewGroup?
                vp?.removeView(contentView)
            }

            context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setLayout(0, 0, -1)
                .setTransParentBackground()
                .setClickedView(clickView)
            // direction and position follow the same order and null rules as in showDialog.
            if (direction != null) {
                dialog.autoPosition(direction)
            }
            if (position != null) {
                dialog.setPosition(position)
            }
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
            // setCancelable(false) would stop the touch-outside cancel too, so only the back key is held.
            if (!cancelable) dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            dialog.show()
            return dialog
        }

        /**
         * Calls the string-resource showMessageDialog with no anchor and no left button. The right
         * button keeps its layout text and dismisses on click, and line2 is hidden because only
         * one button is visible. The dismiss listener does nothing.
         */
        @SuppressLint("NewApi")
        fun showMessage(activity: Activity, @StringRes messageRes: Int): Dialog {
            return showMessageDialog(
                activity,
                null,
                messageRes,
                showLeft = false,
                dismissListener = DialogInterface.OnDismissListener { }
            )
        }

        /**
         * Text-message variant. Unlike the resource variant, the right button always dismisses,
         * and line2 stays visible when only one button is shown.
         */
        @SuppressLint("NewApi")
        fun showMessageDialog(
            context: Activity,
            view: View? = null,
            message: String,
            position: BubbleDialog.Position? = null,
            arrow: Boolean = false,
            showLeft: Boolean = true,
            leftText: Int? = null,
            leftClickListener: View.OnClickListener? = null,
            showRight: Boolean = true,
            rightText: Int? = null,
            rightClickListener: View.OnClickListener? = null,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            // arrow=true picks createBubbleLayoutArrow; otherwise the bubble gets lookLength 0.
            val bubbleLayout = if (arrow == false)
                createBubbleLayout(context)
            else
                createBubbleLayoutArrow(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null root drops the root layout params from the XML, which is what
            // the lint suppression covers.
            @SuppressLint("InflateParams") val contentView = inflater.inflate(R.layout.message_dialog, null) as ViewGroup
            context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
            // Without a view the dialog has no clicked view to anchor to; position applies only
            // when given.
            if (position != null)
                dialog.setPosition(position)
            if (view != null)
                dialog.setClickedView(view)
            // Each lookup uses ?. so an id missing from the layout is skipped instead of throwing.
            contentView.findViewById<TextView>(R.id.message)?.let {
                it.text = message
            }
            contentView.findViewById<Button>(R.id.button_left)?.let { buttonLeft ->
                if (showLeft) {
                    if(leftText != null)
                        buttonLeft.setText(leftText)
                    // Order on click: the caller's listener runs first, then dismiss, which fires
                    // the dismiss listener, then the click is recorded with the SensorsData
                    // analytics helper.
                    buttonLeft.setOnClickListener { view0: View ->
                        leftClickListener?.onClick(view0)
                        dialog.dismiss()
                        SensorsDataAutoTrackHelper.trackViewOnClick(view0)
                    }
                } else {
                    // Hiding the left button also hides the line1 separator next to it.
                    contentView.findViewById<View>(R.id.line1)?.hide()
                    buttonLeft.hide()
                }
            }
            // A hidden right button still gets its text and click listener; only its visibility
            // changes.
            val buttonRight = contentView.findViewById<Button>(R.id.button_right)
            if (!showRight && buttonRight != null) {
                buttonRight.hide()
            }
            buttonRight?.let {
                if (rightText != null)
                    it.setText(rightText)
                it.setOnClickListener { view0: View ->
                    rightClickListener?.onClick(view0)
                    dialog.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view0)
                }
            }
            // With both buttons hidden, line1 and the whole buttons container are hidden, leaving
            // only the message.
            if (!showRight && showLeft == false) {
                contentView.findViewById<View>(R.id.line1)?.hide()
                contentView.findViewById<View>(R.id.buttons)?.hide()
            }

            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            dialog.show()
            return dialog
        }

        /**
         * String-resource variant. It adds dismissOnRightClick and hides line2 when exactly one
         * button is visible.
         */
        @SuppressLint("NewApi")
        fun showMessageDialog(
            context: Activity,
            view: View? = null,
            @StringRes message: Int,
            position: BubbleDialog.Position? = null,
            arrow: Boolean = false,
            showLeft: Boolean = true,
            leftText: Int? = null,
            leftClickListener: View.OnClickListener? = null,
            showRight: Boolean = true,
            rightText: Int? = null,
            rightClickListener: View.OnClickListener? = null,
            dismissOnRightClick: Boolean = true,
            dismissListener: DialogInterface.OnDismissListener
        ): Dialog {

            val bubbleLayout = if (arrow == false)
                createBubbleLayout(context)
            else
                createBubbleLayoutArrow(context)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            @SuppressLint("InflateParams") val contentView = inflater.inflate(R.layout.message_dialog, null) as ViewGroup
            context.resources.getDimensionPixelOffset(R.dimen.default_padding_x4)
            val dialog = WindowDialog(context)
                .setBubbleContentView(contentView)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
            if (position != null)
                dialog.setPosition(position)
            if (view != null)
                dialog.setClickedView(view)
            contentView.findViewById<TextView>(R.id.message)?.let {
                // setText with an Int resolves it as a string resource id.
                it.setText(message)
            }
            contentView.findViewById<Button>(R.id.button_left)?.let { buttonLeft ->
                if (showLeft) {
                    if(leftText != null)
                        buttonLeft.setText(leftText)
                    buttonLeft.setOnClickListener { view0: View ->
                        XLog.dbg("click cancel $leftClickListener")
                        leftClickListener?.onClick(view0)
                        dialog.dismiss()
                        SensorsDataAutoTrackHelper.trackViewOnClick(view0)
                    }
                } else {
                    contentView.findViewById<View>(R.id.line1)?.hide()
                    buttonLeft.hide()
                }
            }
            val buttonRight = contentView.findViewById<Button>(R.id.button_right)
            if (!showRight && buttonRight != null) {
                buttonRight.hide()
            }
            buttonRight?.let {
                if (rightText != null)
                    it.setText(rightText)
                it.setOnClickListener { view0: View ->
                    rightClickListener?.onClick(view0)
                    // With dismissOnRightClick=false the dialog stays open after the right
                    // listener runs, and the caller must dismiss it.
                    if (dismissOnRightClick)
                        dialog.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view0)
                }
            }
            // Both hidden: line1 and the buttons row go. Exactly one hidden: line2 goes. For
            // example, showLeft=false and showRight=true hides line1 and the left button earlier,
            // then line2 here. Both shown: nothing is hidden.
            if (!showRight && showLeft == false) {
                contentView.findViewById<View>(R.id.line1)?.hide()
                contentView.findViewById<View>(R.id.buttons)?.hide()
            } else if (showLeft == false || showRight == false){
                contentView.findViewById<View>(R.id.line2)?.hide()
            }

            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogShow)
            // Touching outside always cancels this dialog, and there is no cancelable parameter.
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnDismissListener {
                bubbleLayout.removeView(contentView)
                dismissListener.onDismiss(dialog)
            }
            dialog.show()
            return dialog
        }

        /**
         * The view of the dialog's window, to post work (hiding the keyboard) behind the dialog's
         * pending input events; null when the dialog has no window.
         */
        fun getKeyboardHandler(dialog: Dialog?): View? {
            return dialog?.window?.decorView
        }

    }
}
