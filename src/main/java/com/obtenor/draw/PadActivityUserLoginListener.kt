/*
 * Sends user login and logout events to analytics, and writes a debug log line on login.
 */
package com.obtenor.draw

import com.obtenor.draw.analytics.AnalyticsEvent
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.user.User
import com.obtenor.paint.utils.XLog

internal class PadActivityUserLoginListener : PanelUserManager.UserLoginListener {

    override fun onLogin(user: User) {
        XLog.dbg("login >>>>>>>>>>>>.")
        AnalyticsEvent.loginEvent(user)
    }

    override fun onLogout(user: User) {
        AnalyticsEvent.logoutEvent(user)
    }
}
