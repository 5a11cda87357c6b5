package com.obtenor.draw.crop.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView
import com.obtenor.draw.R

/**
 * A one-button popup ("Insert") placed by the caller next to a long-pressed web image; the click
 * listener runs when the button is tapped.
 */
class InsertDialog(context: Context) : Dialog(context) {
    private var onClickListener: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val button = TextView(context)
        button.setText(R.string.insert)
        button.gravity = Gravity.CENTER
        button.setTextColor(Color.WHITE)
        button.setBackgroundColor(context.getColor(R.color.app_color))
        button.setOnClickListener { v -> onClickListener?.onClick(v) }
        setContentView(button)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(true)
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }
}
