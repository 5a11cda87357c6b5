/*
 * Shows a full-screen dialog that lets the user pick one of seven theme colours and switches the
 * skin as soon as a swatch is tapped. Each swatch view is tinted from themesBtColors by index, and
 * the swatch whose index in themesColors equals the current app colour starts activated. A tap
 * runs changeTheme on a new thread, which loads the named skin or restores the default for orange,
 * refreshes the button and selector colours through SkinManager, and puts the BookshelfActivity
 * back into normal mode. After that, only the tapped swatch is marked activated on the UI thread.
 */
package com.obtenor.draw.skin

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.obtenor.draw.R
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.Utils

import skin.support.SkinCompatManager

/**
 * activity must be a BookshelfActivity, because changeTheme casts it to call setMode.
 */
class ThemeColorSelectDialog(val activity: Activity) : AlertDialog(activity, R.style.XDialog) {
    companion object {
        /**
         * Skin names passed to loadSkin; ORANGE is never loaded by name but maps to
         * restoreDefaultTheme.
         */
        const val GREEN = "green"
        const val BLUE = "blue"
        const val ORANGE = "orange"
        const val YELLOW = "yellow"
        const val PINK = "pink"
        const val BEIGE = "beige"
        const val LIGHT_BLUE = "light_blue"
    }

    private val themes = arrayListOf<SvgView>()
    /**
     * Fill colours for the swatches, where index i belongs to the i-th view added in initView;
     * themesColors is kept separately and is used only to find the current theme.
     */
    private val themesBtColors = arrayListOf<Int>(
        Color.parseColor("#fd6636"), Color.parseColor("#47D493"), Color.parseColor("#5086FD"), Color.parseColor(
            "#FFB64E"
        ),
        Color.parseColor("#FF75AD"), Color.parseColor("#DED1B4"), Color.parseColor("#A7D0F2")
    )
    private val themesColors = arrayListOf<Int>(
        Color.parseColor("#fd6637"), Color.parseColor("#47D494"), Color.parseColor("#5086FE"), Color.parseColor(
            "#FFB64F"
        ),
        Color.parseColor("#FF75AE"), Color.parseColor("#DED1B5"), Color.parseColor("#A7D0F3")
    )

    private fun changeTheme(v: View) {
        // Identifies the tapped view by comparing it with each swatch looked up by id; a view that
        // matches none falls back to ORANGE.
        val themeName = when (v) {
            findViewById<SvgView>(R.id.theme_orange) -> {
                ORANGE
            }
            findViewById<SvgView>(R.id.theme_green) -> {
                GREEN
            }
            findViewById<SvgView>(R.id.theme_blue) -> {
                BLUE
            }
            findViewById<SvgView>(R.id.theme_yellow) -> {
                YELLOW
            }
            findViewById<SvgView>(R.id.theme_pink) -> {
                PINK
            }
            findViewById<SvgView>(R.id.theme_beige) -> {
                BEIGE
            }
            findViewById<SvgView>(R.id.theme_light_blue) -> {
                LIGHT_BLUE
            }
            else -> {
                ORANGE
            }
        }
        if (themeName != "") when (themeName) {
            // Orange is the default skin, so it restores the default theme instead of loading a
            // named skin.
            ORANGE -> {
                SkinCompatManager.getInstance().restoreDefaultTheme()
            }
            else ->
                SkinCompatManager.getInstance().loadSkin(themeName, 1)
        }


        // Both calls post their work to the UI thread and read the theme colour there, after the
        // skin switch above.
        SkinManager.setTextButtonColor(this.context)
        SkinManager.setSelectorThemeColor(this.context)
        (activity as BookshelfActivity).setMode(NoteBookAdapter.Mode.normal)
    }

    private fun initView() {
        val allThemeView = this.themes
        allThemeView.apply {
            add(findViewById<SvgView>(R.id.theme_orange))
            add(findViewById<SvgView>(R.id.theme_green))
            add(findViewById<SvgView>(R.id.theme_blue))
            add(findViewById<SvgView>(R.id.theme_yellow))
            add(findViewById<SvgView>(R.id.theme_pink))
            add(findViewById<SvgView>(R.id.theme_beige))
            add(findViewById<SvgView>(R.id.theme_light_blue))

        }


        (0..allThemeView.size - 1).forEach { i ->
            val themeView = allThemeView[i]
            themeView.findRichPathByName("path")?.apply {
                fillColor = themesBtColors[i]
            }
            // Tapping the swatch that is already active does nothing.
            themeView.setOnClickListener { clickedView ->
                if (clickedView.isActivated) return@setOnClickListener
                // The skin switch runs on a new thread, and only the activation update is posted
                // back to the UI thread, so the tapped swatch ends up as the only activated one.
                Utils.runInNewThread {
                    changeTheme(clickedView)
                    Utils.runInUIThread(5) {
                        allThemeView.forEach { view ->
                            view.isActivated = if (view == clickedView) true else false
                        }
                    }
                }
            }

        }

        val colors = themesColors
        val themeColor = SkinManager.getThemeColor(this.context)

        // indexOf gives -1 when the current colour is none of the seven, and getOrNull then leaves
        // every swatch inactive; for example, 0xFF47D494 gives index 1, the green swatch.
        val curInd = colors.indexOf(themeColor)

        allThemeView.getOrNull(curInd)?.apply { this.isActivated = true }

        findViewById<Button>(R.id.cancel).setOnClickListener {
            // Tapping the swatch that was active on opening reverts any change; if nothing
            // changed, it is still activated and its listener returns without work.
            allThemeView.getOrNull(curInd)?.performClick()
            dismiss()
        }

        findViewById<Button>(R.id.restore).setOnClickListener {
            // Index 0 is the orange swatch, whose tap restores the default theme.
            allThemeView[0].performClick()
        }

        // Each tap already applies its theme, so Apply only closes the dialog.
        findViewById<Button>(R.id.apply).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.title).setOnClickListener {
            it.isActivated = !it.isActivated
            it.isSelected = !it.isSelected
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which finds every view by id.
        setContentView(R.layout.theme_color_select_dialog_layout)

        //设置屏幕宽高
        window?.let {
            it.attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                // Writing the attributes back to the window makes the MATCH_PARENT size take
                // effect.
                it.attributes = this
            }
        }

        initView()
    }

}
