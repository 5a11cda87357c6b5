package com.obtenor.draw

import com.obtenor.paint.utils.Utils

object SystemUtils {
    /**
     * The PC mode flag the device firmware publishes as system property "hw_pc_mode"; 0 when the
     * firmware has none (PadActivity then suggests a firmware update on those devices).
     */
    @JvmStatic
    fun readHwPcMode(): Int {
        return Utils.getSystemProperty("hw_pc_mode", "0").trim().toIntOrNull() ?: 0
    }
}
