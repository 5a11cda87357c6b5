/*
 * Runs a paste on the activated panel's selection manager on a background thread when clicked. If
 * either is null, nothing happens.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.paint.utils.Utils

internal class PadActivityPasteListener : View.OnClickListener {

    override fun onClick(view: View?) {
        Utils.runInNewThread {
            BaseActivity.getActivatedPanelManager()?.selectionManager?.paste(true, true)
        }
    }

}
