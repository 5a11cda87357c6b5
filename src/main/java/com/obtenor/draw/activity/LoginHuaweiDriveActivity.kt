/*
 * An activity that only logs its creation and destruction around the NoteBaseActivity lifecycle.
 * It carries an optional HuaweiAuthHelper reference and a request code constant.
 */
package com.obtenor.draw.activity

import android.os.Bundle
import com.britefen.net.HuaweiAuthHelper
import com.obtenor.paint.utils.XLog

class LoginHuaweiDriveActivity : NoteBaseActivity() {
    var huawei: HuaweiAuthHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("start login huawei")
        super.onCreate(savedInstanceState)

    }

    override fun onDestroy() {
        XLog.dbg("onDestroy login")
        super.onDestroy()
    }

    companion object {
        val REQUEST_CODE_HUAWEI_LOGIN = 123
    }
}
