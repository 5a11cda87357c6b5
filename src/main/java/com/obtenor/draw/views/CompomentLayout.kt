/*
 * Builds a settings row from button_layout with a title and an optional subhead. These come from
 * the title and subhead XML attributes or are set later through the SettingLayout setters. A click
 * on the inflated root is forwarded to the listener given to setClick, with this layout passed as
 * the view, and is then recorded by the analytics helper.
 */
package com.obtenor.draw.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.R
import com.obtenor.paint.utils.hide
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CompomentLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), SettingLayout {
    private val titleText: TextView
    private val subHeadText: TextView

    /**
     * These must stay declared above the init block. Kotlin runs property initializers and init
     * blocks in source order, so moving them below would reset the values that init(attrs) just
     * read back to null.
     */
    private var subhead: String? = null
    private var title: String? = null
    private var onClicked: View.OnClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.button_layout, this)
        titleText = findViewById(R.id.title)
        subHeadText = findViewById(R.id.subhead)

        // Runs after the text views are found and before the subhead check, because that check
        // depends on what it reads.
        init(attrs)

        // With no subhead attribute, the subhead view is hidden and the title gets vertical
        // padding from default_padding_x2 instead.
        if (subhead == null) {
            subHeadText.hide()
            val padding = context.resources.getDimensionPixelOffset(R.dimen.default_padding_x2)
            titleText.setPadding(0, padding, 0, padding)
        } else {
            subHeadText.text = subhead
        }

        title?.let {
            titleText.text = it
        }

        val root: ViewGroup = findViewById(R.id.root)

        root.setOnClickListener {
            // onClicked is read at click time, so setClick may be called at any point after
            // construction.
            onClicked?.onClick(this@CompomentLayout)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }
    private fun init(attrs: AttributeSet?) {
        // Without attributes, as in construction from code, title and subhead stay null and the
        // subhead view is hidden.
        attrs ?: return
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.CompomentLayout
        )
        if (attributes.hasValue(R.styleable.CompomentLayout_title)) {
            title = attributes.getString(R.styleable.CompomentLayout_title)
        }

        if (attributes.hasValue(R.styleable.CompomentLayout_subhead)) {
            subhead = attributes.getString(R.styleable.CompomentLayout_subhead)
        }
        attributes.recycle()
    }

    override fun setClick(listener: OnClickListener) {
        onClicked = listener
    }

    override fun setSubHead(subHead: String) {
        subHeadText.text = subHead
    }

    override fun setTitle(title: String) {
        titleText.text = title
    }

    override fun setSubHead(resId: Int) {
        subHeadText.setText(resId)
    }

    override fun setTitle(resId: Int) {
        titleText.setText(resId)
    }

}
