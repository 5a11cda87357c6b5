/*
 * Injects a key press and release via Instrumentation inside Utils.runInNewThread.
 */
package com.obtenor.paint.utils

import android.app.Instrumentation

class KeyUtils {
    companion object {

        fun sendKey(keyCode: Int) {
            Utils.runInNewThread {
                Instrumentation().sendKeyDownUpSync(keyCode)
            }
        }
    }

}
