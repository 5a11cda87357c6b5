package com.obtenor.draw.gson

import com.obtenor.draw.R

/**
 * The cover of a folder (cover.json in the folder): a built-in cover by drawable name, or
 * "/cover.png" for an image in the folder, and a colour (0 for none).
 */
class NoteCover {
    var cover: String = ""
    var color: Int = 0
    var notePath: String = ""
    var isIllustCover: Boolean = false

    companion object {
        /**
         * The drawable resource id (Int) of a built-in cover name, or the name itself (String)
         * when it names an image file; null for an unknown name.
         */
        @JvmStatic
        fun decodeCover(cover: String?): Any? {
            if (cover.isNullOrEmpty()) return null
            if (cover.startsWith("/") || cover.contains(".")) return cover
            return try {
                R.drawable::class.java.getField(cover).getInt(null)
            } catch (e: Exception) {
                null
            }
        }
    }
}
