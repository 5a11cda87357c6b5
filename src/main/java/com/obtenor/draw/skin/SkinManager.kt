/*
 * Keeps the app's colours in line with the current skin and night mode through static helpers.
 * Colour reads go through getThemeColor and getThemeDrawable, which use the skin library's
 * resources when SkinCompatManager has an instance and plain Android resources otherwise.
 * setTextColor and setTextButtonColor build user-theme colour states for text_color,
 * text_button_color and text_button_color2 on the UI thread and then apply them; setDarkThemeColor
 * runs both. The remaining setters copy the theme colour into single widgets or into the static
 * paint settings of the selector and eraser drawables, reading it only at call time.
 */
package com.obtenor.draw.skin

import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.CheckBox
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.R
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.EraseMaterial
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.zhouyou.view.seekbar.SignSeekBar

import okhttp3.internal.toHexString

import skin.support.SkinCompatManager
import skin.support.content.res.ColorState
import skin.support.content.res.SkinCompatResources
import skin.support.content.res.SkinCompatUserThemeManager

class SkinManager {
    companion object {

        /**
         * Does nothing when SkinCompatManager.getInstance() is null, so text_color keeps its resource value.
         */
        private fun setTextColor(context: Context) {
            if (SkinCompatManager.getInstance() == null) return
            Utils.runInUIThread {
                context.getColor(R.color.text_color)
                // One colour string for MODE_NIGHT_NO and the other for MODE_NIGHT_YES; any other
                // default mode picks between the same two strings through isSystemNight.
                val saveColor = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                    XLog.dbg("setTextColor3 no")
                    "#ff333333"
                } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                    XLog.dbg("setTextColor3 yes")
                    "#ffe8e8e8"
                } else { //跟随系统
                    if (isSystemNight(context)) "#ffe8e8e8" else "#ff333333"
                }
                // Default and checked states get the same colour, so text_color does not change
                // when a view becomes checked.
                SkinCompatUserThemeManager.get().addColorState(
                    R.color.text_color,
                    ColorState.ColorBuilder().setColorDefault(saveColor).setColorChecked(saveColor).build()
                )
                // apply() is called only after the registration above.
                SkinCompatUserThemeManager.get().apply()
            }
        }

        /**
         * Falls back to the plain resource colour when SkinCompatManager.getInstance() is null or when SkinCompatResources.getColor
         * throws.
         */
        fun getThemeColor(context: Context): Int {
            val color = try {
                if (SkinCompatManager.getInstance() != null) {
                    // Gives the skinned app_color, so after loadSkin this follows the chosen
                    // theme; ThemeColorSelectDialog matches this value against its own colour
                    // list.
                    SkinCompatResources.getColor(context, R.color.app_color)
                } else {
                    context.getColor(R.color.app_color)
                }
            } catch (e: java.lang.Exception) {
                context.getColor(R.color.app_color)
            }
            return color
        }

        /**
         * Returns null only for a null context or when the drawable lookup itself yields null; an
         * exception from SkinCompatResources.getDrawable falls back to ContextCompat.
         */
        fun getThemeDrawable(context: Context?, id: Int): Drawable? {
            val drawable: Drawable? =
                if (context == null) {
                    null
                } else if (SkinCompatManager.getInstance() == null) {
                    ContextCompat.getDrawable(context, id)
                } else {
                    try {
                        SkinCompatResources.getDrawable(context, id)
                    } catch (e: java.lang.Exception) {
                        ContextCompat.getDrawable(context, id)
                    }
                }
            return drawable
        }

        /**
         * Only UiModeManager.MODE_NIGHT_YES counts as night; MODE_NIGHT_AUTO and any other value
         * return false, so an automatic system schedule is treated as day here.
         */
        fun isSystemNight(context: Context): Boolean {
            val uiModeManager: UiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            val currentMode = uiModeManager.nightMode
            return when (currentMode) {
                UiModeManager.MODE_NIGHT_NO -> false
                UiModeManager.MODE_NIGHT_YES -> true
                else -> false
            }
        }

        fun setCheckBoxTheme(context: Context, checkBox: CheckBox?) {
            val themeColor = getThemeColor(context)
            // A ColorStateList uses the first state set that matches, and the colours array is
            // index-aligned with states: unchecked maps to Color.GRAY and checked to the theme
            // colour.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked), //Unchecked
                intArrayOf(android.R.attr.state_checked), //Checked
            )
            val colors = intArrayOf(
                Color.GRAY, themeColor
            )
            checkBox?.buttonTintList = ColorStateList(states, colors)
            // The text uses the same two states, with the resource text_color when unchecked and
            // the theme colour when checked; a null checkBox skips both assignments.
            val textColorId = intArrayOf(
                context.getColor(R.color.text_color), //Unchecked
                themeColor, //Checked
            )
            checkBox?.setTextColor(ColorStateList(states, textColorId))
        }

        /**
         * Both steps return at once when SkinCompatManager.getInstance() is null.
         */
        fun setDarkThemeColor(context: Context) {
            setTextColor(context)
            setTextButtonColor(context)
        }


        fun setListViewScrollBarTheme(context: Context, recyclerView: RecyclerView) {
            // The vertical scrollbar thumb and track drawable setters exist only from API 29, so
            // older devices keep their default scrollbar.
            if (Build.VERSION.SDK_INT < 29) return
            recyclerView.verticalScrollbarThumbDrawable =
                getThemeDrawable(context, R.drawable.scroller_thumb_drawable)
            recyclerView.verticalScrollbarTrackDrawable =
                getThemeDrawable(context, R.drawable.scroller_drawable)
        }

        /**
         * Same tint as setCheckBoxTheme, but the text colour of the radio button is left
         * unchanged.
         */
        fun setRadioButtonTheme(context: Context, radioButton: RadioButton?) {
            val themeColor = getThemeColor(context)
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked), //Unchecked
                intArrayOf(android.R.attr.state_checked), //Checked
            )
            val colors = intArrayOf(
                Color.GRAY, themeColor
            )
            radioButton?.buttonTintList = ColorStateList(states, colors)


        }

        fun setTextButtonColor(context: Context) {
            if (SkinCompatManager.getInstance() == null) return
            Utils.runInUIThread(5) {
                val color = getThemeColor(context)
                // Worked example: an app_color of 0xFF5086FE gives toHexString "ff5086fe" and
                // strColor "#ff5086fe", which becomes the pressed, selected and checked colour of
                // both button colour states.
                val strColor = "#${color.toHexString()}"
                val isNight = isSystemNight(context)
                // first is the default colour of text_button_color and second that of
                // text_button_color2; the FOLLOW_SYSTEM branch and the fallback branch both choose
                // through isSystemNight.
                val disableColor = AppCompatDelegate.getDefaultNightMode().let { mode ->
                    when (mode) {
                        AppCompatDelegate.MODE_NIGHT_NO -> {
                            Pair("#707070", "#333333")
                        }
                        AppCompatDelegate.MODE_NIGHT_YES -> {
                            Pair("#c8c8c8", "#E8E8E8")
                        }
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                            if (isNight) Pair("#c8c8c8", "#E8E8E8") else Pair("#707070", "#333333")
                        }
                        else -> {
                            if (isNight) Pair("#c8c8c8", "#E8E8E8") else Pair("#707070", "#333333")
                        }
                    }
                }

                SkinCompatUserThemeManager.get().addColorState(
                    R.color.text_button_color,
                    ColorState.ColorBuilder().setColorDefault(disableColor.first).setColorPressed(strColor).setColorSelected(strColor).setColorChecked(strColor).build()
                )
                SkinCompatUserThemeManager.get().addColorState(
                    R.color.text_button_color2,
                    ColorState.ColorBuilder().setColorDefault(disableColor.second).setColorPressed(strColor).setColorSelected(strColor).setColorChecked(strColor).build()
                )
                // apply() comes after both registrations, so the two colour states take effect
                // together.
                SkinCompatUserThemeManager.get().apply()
            }
        }

        fun getThemesColors(): List<Int> = themesColors
        /**
         * Same values and order as themesColors in ThemeColorSelectDialog, which is index-aligned
         * with its swatches orange, green, blue, yellow, pink, beige and light blue.
         */
        private val themesColors = arrayListOf<Int>(
            Color.parseColor("#fd6637"), Color.parseColor("#47D494"), Color.parseColor("#5086FE"), Color.parseColor(
                "#FFB64F"
            ),
            Color.parseColor("#FF75AE"), Color.parseColor("#DED1B5"), Color.parseColor("#A7D0F3")
        )


        fun setSignSeekbarTheme(context: Context, signSeekBar: SignSeekBar) {
            val themeColor = SkinManager.getThemeColor(context)
            // Only the second track and the thumb take the theme colour.
            signSeekBar.configBuilder.secondTrackColor(themeColor).thumbColor(themeColor).build()
        }

        fun setSelectorThemeColor(context: Context) {
            // The colour is read inside the UI-thread block, so when ThemeColorSelectDialog calls
            // this after switching the skin on a background thread, the selection, handle, border,
            // area and eraser colours all get the new theme colour.
            Utils.runInUIThread {
                val color = getThemeColor(context)
                Selector.setSelectPaintColor(color)
                Selector.setHandleColor(color)
                Selector.setBorderPaintColor(color)
                DocumentSelector.setAreaColor(color)
                AreaSelector.setAreaColor(color)
                EraseMaterial.setStrokeColor(color)

            }
        }
    }
}
