/*
 * A RichPathView that recolors its vector paths for the theme skin, the activated state and the
 * disabled state, and shrinks its paths while pressed to show a click. setActivated and setEnabled
 * save each path's colors into lists, indexed in findAllRichPaths order, before they overwrite
 * them. The reverse transition writes those saved colors back. applySkinColor rewrites both the
 * live path colors and the saved lists, so a later restore keeps the current theme color. Paths
 * named "activated", "unactivated" and "activatedcolor" switch activation to alpha toggling or
 * limit recoloring to the named paths. setVectorDrawable loads new paths, so it re-applies
 * activation and skin.
 */
package com.obtenor.draw.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.obtenor.draw.R
import com.obtenor.draw.skin.SkinManager
import com.obtenor.paint.utils.Utils
import com.richpath.RichPathView

import com.richpath.richpathanimator.RichPathAnimator

import skin.support.widget.SkinCompatSupportable

class SvgView : RichPathView,SkinCompatSupportable {

    /**
     * Lets the first setActivated call, and the first one after setVectorDrawable, run even when
     * the state does not change, so the initial appearance matches the state.
     */
    private var fisrtSetActivated : Boolean = true

    /**
     * Per-path values saved before recoloring, indexed in findAllRichPaths order and null until
     * first saved. Activating replaces these lists, disabling the enabled* ones.
     */
    private var fillColors : MutableList<Int>? = null
    private var strokeColors: MutableList<Int>? = null
    private var strokeWidth: MutableList<Float>? = null
    private var enabledFillColors : MutableList<Int>? = null
    private var enabledStrokeColors: MutableList<Int>? = null


    private var disableColor: Int = 0
    private var activeColor: Int = 0

    // bit 0x2 recolors the fill, bit 0x1 recolors the stroke
    private var validColorPath : Int = 0
    private var clickEffect : Boolean = false

    private var setDisableColor = false
    private var setActiveColor = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.changedTouchColor = false
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SvgView)
        // 0x1234 marks an absent attribute: setDisableColor and setActiveColor are false when the
        // resolved color equals it, which disables that state's recoloring.
        disableColor = typedArray.getColor(R.styleable.SvgView_disableColor, 0x1234)
        activeColor = typedArray.getColor(R.styleable.SvgView_activeColor, 0x1234)

        // The default 3 sets both bits, so fill and stroke are both recolored.
        validColorPath = typedArray.getInteger(R.styleable.SvgView_validColorPath, 3)

        clickEffect = typedArray.getBoolean(R.styleable.SvgView_clickEffect, false)

        setDisableColor = disableColor != 0x1234
        setActiveColor = activeColor != 0x1234

        // Assigning isActivated to itself runs setActivated with fisrtSetActivated still true. If
        // an active color was given, this hides the "activated" path and shows "unactivated" from
        // the start.
        val activated = findRichPathByName("activated") != null
        if (activated) {
            isActivated = isActivated
        }

        applySkinColor()
    }

    override fun applySkin() {
        applySkinColor()
    }

    /**
     * Every fill or stroke color found in SkinManager.getThemesColors() becomes the current theme
     * color. This applies to the live paths and to all four saved lists, so restoring after
     * deactivation or re-enabling does not bring back an older theme color.
     */
    private fun applySkinColor() {
        val context = context
        val skinColor = SkinManager.getThemeColor(context)
        val richPaths = findAllRichPaths()
        for (richPath in richPaths) {
            if (SkinManager.getThemesColors().contains(richPath.fillColor)) {
                richPath.fillColor = skinColor
            }
            if (SkinManager.getThemesColors().contains(richPath.strokeColor)) {
                richPath.strokeColor = skinColor
            }
        }

        fillColors?.let { list ->
            val length = list.size
            if (length > 0) {
                for (i in 0 until length) {
                    if (SkinManager.getThemesColors().contains(fillColors!![i])) {
                        fillColors!![i] = skinColor
                    }
                }
            }
        }
        strokeColors?.let { list ->
            val length = list.size
            if (length > 0) {
                for (i in 0 until length) {
                    if (SkinManager.getThemesColors().contains(strokeColors!![i])) {
                        strokeColors!![i] = skinColor
                    }
                }
            }
        }
        for (list in listOf(enabledFillColors, enabledStrokeColors)) {
            list?.let { for (i in it.indices) if (SkinManager.getThemesColors().contains(it[i])) it[i] = skinColor }
        }
    }

    /**
     * Press feedback runs only when the view is enabled and either clickEffect is set or a click
     * listener exists. The event always reaches super, so normal click handling still happens.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled)
            return super.dispatchTouchEvent(event)
        if (!clickEffect && !hasOnClickListeners())
            return super.dispatchTouchEvent(event)
        event?.let {
            val action = it.actionMasked
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // On press, each path shrinks to 80% around its own center over 100 ms.
                    for (richPath in findAllRichPaths()) {
                        richPath.setPivotToCenter(true)
                        RichPathAnimator.animate(richPath).scale(0.8f).duration(100).start()
                    }
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Release or cancel hands the scale back to full size to Utils.runInUIThread.
                    Utils.runInUIThread(100) {
                        for (richPath in findAllRichPaths()) {
                            richPath.setPivotToCenter(true)
                            RichPathAnimator.animate(richPath).scale(1f).duration(100).start()
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Runs only if activeColor was given, and then only on the first call or on a real state
     * change. On activation it saves each path's fill, stroke and stroke width into fresh lists,
     * then recolors. On deactivation it writes those values back by index. The i < size checks
     * skip restoring when nothing was saved, for example when the first call is a deactivation.
     * Example: with three unnamed paths and validColorPath 2, activation saves three fills,
     * strokes and widths and sets every fill to activeColor, leaving strokes alone. Deactivation
     * then puts the three fills back.
     */
    override fun setActivated(activated: Boolean) {
        val wasActivated = isActivated
        super.setActivated(activated)
        if (!setActiveColor)
            return
        if (!(fisrtSetActivated || wasActivated != activated)) {
            return
        }
        fisrtSetActivated = false
        if (activated) {
            fillColors = mutableListOf()
            strokeColors = mutableListOf()
            strokeWidth = mutableListOf()
        }
        val hasActivatedPath = findRichPathByName("activated") != null
        val hasActivatedColorPath = findRichPathByName("activatedcolor") != null
        // When either special name exists, deactivation restores colors only on "activatedcolor"
        // paths, and it never restores stroke widths.
        val is2color = hasActivatedPath || hasActivatedColorPath
        var i = 0
        for (richPath in findAllRichPaths()) {

            if (!activated) {
                if (!is2color) {
                    if (fillColors != null && i < fillColors!!.size) {
                        richPath.fillColor = fillColors!![i]
                    }
                    if (strokeColors != null && i < strokeColors!!.size) {
                        richPath.strokeColor = strokeColors!![i]
                    }
                    if (strokeWidth != null && i < strokeWidth!!.size) {
                        richPath.strokeWidth = strokeWidth!![i]
                    }
                } else {
                    if ("activatedcolor" == richPath.name) {
                        if (fillColors != null && i < fillColors!!.size) {
                            richPath.fillColor = fillColors!![i]
                        }
                        if (strokeColors != null && i < strokeColors!!.size) {
                            richPath.strokeColor = strokeColors!![i]
                        }
                    }
                }
                if ("activated" == richPath.name) {
                    richPath.fillAlpha = 0f
                    richPath.strokeAlpha = 0f
                }
                if ("unactivated" == richPath.name) {
                    richPath.fillAlpha = 1f
                    richPath.strokeAlpha = 1f
                }
            } else {

                fillColors!!.add(richPath.fillColor)
                strokeColors!!.add(richPath.strokeColor)
                strokeWidth!!.add(richPath.strokeWidth)
                // An "activated" path means activation is shown purely by alpha, so no path is
                // recolored.
                if (!hasActivatedPath) {

                    var changeNoColorpath = false
                    // Without an "activatedcolor" path every path is recolored. Otherwise only the
                    // paths with that name are recolored.
                    if (!hasActivatedColorPath) {
                        changeNoColorpath = true
                    } else {
                        val name = richPath.name
                        if (name != null && !name.isBlank() && "activatedcolor" == name) {
                            changeNoColorpath = true
                        }
                    }

                    if (changeNoColorpath) {
                        if (validColorPath.and(0x2)!=0) {
                            richPath.fillColor = activeColor
                        }
                        if (validColorPath.and(0x1)!=0) {
                            richPath.strokeColor = activeColor
                        }
                    }
                }
                if ("activated" == richPath.name) {
                    richPath.fillAlpha = 1f
                    richPath.strokeAlpha = 1f
                }
                if ("unactivated" == richPath.name) {
                    richPath.fillAlpha = 0f
                    richPath.strokeAlpha = 0f
                }
            }
            i++
        }
    }

    /**
     * Runs only if disableColor was given and the enabled state really changes. Disabling saves
     * each path's fill and stroke, then paints both with disableColor whatever validColorPath
     * holds. Enabling writes back fill only when bit 0x2 is set, and stroke only when bit 0x1 is
     * set.
     */
    override fun setEnabled(enabled: Boolean) {
        val wasEnabled = isEnabled
        super.setEnabled(enabled)
        if (!setDisableColor)
            return
        if (wasEnabled != enabled) {
            if (!enabled) {
                enabledFillColors = mutableListOf()
                enabledStrokeColors = mutableListOf()
            }

            var i = 0
            for (richPath in findAllRichPaths()) {
                if (enabled) {

                    if (validColorPath.and(0x2)!=0) {
                        if (i < enabledFillColors!!.size) {
                            richPath.fillColor = enabledFillColors!![i]
                        }
                    }
                    if (validColorPath.and(0x1)!=0) {
                        if (i < enabledStrokeColors!!.size) {
                            richPath.strokeColor = enabledStrokeColors!![i]
                        }
                    }
                } else {

                    enabledStrokeColors!!.add(richPath.strokeColor)
                    enabledFillColors!!.add(richPath.fillColor)
                    richPath.fillColor = disableColor
                    richPath.strokeColor = disableColor
                }
                i++
            }
        }
    }

    /**
     * Loading a drawable replaces the paths. Resetting fisrtSetActivated and reassigning
     * isActivated forces activation to be applied to the new paths, saving their colors afresh
     * when activated. The skin is applied afterwards.
     */
    override fun setVectorDrawable(vectorDrawable: Int) {
        super.setVectorDrawable(vectorDrawable)
        fisrtSetActivated=true
        isActivated = isActivated
        applySkinColor()
    }
}
