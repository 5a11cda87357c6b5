/*
 * A settings row inflated from switch_layout, holding a title, an optional subhead and a
 * SwitchCompat. Title and subhead come from XML attributes. Tapping the row's root toggles the
 * first CompoundButton among the root's direct children, then calls the listener given to
 * setClick, passing this layout. applySkin swaps the switch track for the theme's drawable.
 */
package com.obtenor.draw.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children

import com.obtenor.draw.R
import com.obtenor.draw.skin.SkinManager
import com.obtenor.paint.utils.hide

import skin.support.widget.SkinCompatSupportable

class SwitchLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr),
        SettingLayout,SkinCompatSupportable{

    private var title: String? = null
    private var subhead: String? = null
    private var onClicked : OnClickListener? = null
    private val titleText: TextView
    private val subHeadText: TextView
    private val switchView: SwitchCompat

    init{
        LayoutInflater.from(context).inflate(R.layout.switch_layout, this)
        titleText = findViewById(R.id.title)
        subHeadText = findViewById(R.id.subhead)
        switchView = findViewById(R.id.sc)

        // Must run after the views are found and before the checks below, because it fills title
        // and subhead from the attributes.
        init(attrs)
        // With no subhead attribute the subhead is hidden, and the title gets default_padding_x2
        // above and below, keeping the row's height.
        if (subhead == null) {
            hide(subHeadText)
            val defaultPadding = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x2)
            titleText.setPadding(0,defaultPadding,0,defaultPadding)
        } else {
            subHeadText.text = subhead
        }
        if (title != null) {
            titleText.text = title
        }

        // Only direct children of the root are searched, so a switch nested deeper is not toggled
        // by a row tap.
        findViewById<ViewGroup>(R.id.root).setOnClickListener {
            val viewGroup = it as ViewGroup
            val findSwitch =
                viewGroup.children.firstOrNull { child -> child is CompoundButton }
            findSwitch?.performClick()

            if (onClicked != null) {
                onClicked!!.onClick(this)
            }
        }

        // Applies the theme to the track once at construction. Later theme changes arrive through
        // SkinCompatSupportable.
        applySkin()
    }

    private fun init(attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchLayout)
        if (typedArray.hasValue(R.styleable.SwitchLayout_switch_title)) {
            title = typedArray.getString(R.styleable.SwitchLayout_switch_title)
        }
        if (typedArray.hasValue(R.styleable.SwitchLayout_subhead)) {
            subhead = typedArray.getString(R.styleable.SwitchLayout_subhead)
        }

        typedArray.recycle()
    }

    /**
     * Returns only the value read from attributes, because setTitle changes the TextView and not
     * this field.
     */
    fun getTitle(): String? {
        return title
    }

    override fun setClick(listener : OnClickListener) {
        onClicked = listener
    }

    override fun applySkin() {
        switchView.trackDrawable = SkinManager.getThemeDrawable(context, R.drawable.switch_track)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Only the text changes here. The subhead hidden at construction for lack of an attribute
     * stays hidden.
     */
    override fun setSubHead(subHead: String) {
        subHeadText.text = subHead
    }

    override fun setTitle(title: String) {
        titleText.text = title
    }

    override fun setSubHead(subhead: Int) {
        subHeadText.setText(subhead)
    }

    override fun setTitle(title: Int) {
        titleText.setText(title)
    }

    /**
     * The listener sits on the switch itself, so it fires for row taps and for assignments to
     * isChecked alike.
     */
    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        switchView.setOnCheckedChangeListener(listener)
    }

    var isChecked: Boolean get() = switchView.isChecked
    set(value) {
        switchView.isChecked = value
    }

}
