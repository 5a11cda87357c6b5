/*
 * Keeps the pen box tool set as JSON in one file under the note directory. Loading creates an
 * empty file if none exists and returns null on any failure, and saving overwrites the whole file.
 */
package com.obtenor.draw.penboxtools

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import java.io.File

class PenBoxToolsManager {
    companion object {
        /**
         * Computed once, when the companion object is first used, from the note directory at that
         * moment.
         */
        val toolsPath = PanelManager.NOTE_DIR + "/penboxtools.json"

        /**
         * Returns null instead of throwing when the file can't be created, read or parsed.
         */
        fun getToolsFromFile(): ToolSet? {
            try {
                val file = File(toolsPath)
                // Creating the file first means later reads find an existing file, even before
                // anything has been saved.
                if (!file.exists()) {
                    FileUtils.checkAndCreateParent(file)
                    file.createNewFile()
                }
                // The parsed value is checked against ToolSet, so a result of any other type falls
                // through to the null return.
                val style = Utils.stringToGson(Utils.readFromFile(toolsPath), ToolSet::class.java)
                if (style is ToolSet) {
                    return style
                }
            } catch (e: Exception) {
            }
            return null
        }


        /**
         * Serializes the whole set and replaces the file's content; errors are swallowed, so the
         * caller can't tell whether the write succeeded.
         */
        fun saveToolSet(toolSet: ToolSet) {
            try {
                val file = File(toolsPath)
                FileUtils.checkAndCreateParent(file)
                Utils.writeToFile(toolsPath, Utils.gsonToString(toolSet))
            } catch (e: Exception) {

            }
        }
    }
}
