/*
 * Wraps the HiAnalytics SDK in static helpers that turn app events, purchases and user profile
 * data into named events with Bundle parameters. A shared hiAnalytics instance is created by init
 * or by eventAction. customEvent, pushEvent, bindUser, setUser and the login and logout events do
 * nothing while that instance is null. eventPayDone, eventShowPay and payEvent fetch their own
 * instance on each call, and payEvent also needs panelManager, which only eventAction sets.
 * Helpers catch NoSuchMethodError and Exception, some logging through XLog, so SDK failures stay
 * inside these methods.
 */
package com.obtenor.draw.analytics

import android.content.Context
import android.os.Bundle
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsInstance
import com.obtenor.draw.BaseActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.user.User
import com.obtenor.paint.utils.XLog
import org.json.JSONObject

class AnalyticsEvent {

    companion object {
        private var panelManager: PanelManager? = null
        private var hiAnalytics: HiAnalyticsInstance? = null

        /**
         * A failure leaves hiAnalytics null, so the null-guarded helpers stay no-ops until
         * eventAction creates an instance.
         */
        fun init(context: Context) {
            try {
                hiAnalytics = HiAnalytics.getInstance(context)
            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }
        }

        /**
         * Only Int, Long, String, Float, Double and Boolean values are copied, and null or other
         * types are dropped; for {"count": 2, "tags": listOf("a")} only count is sent.
         */
        fun customEvent(eventName: String, propertiesMap: Map<String, Any?>) {
            if (hiAnalytics == null) return

            try {
                val bundle = Bundle()
                for (key in propertiesMap.keys) {
                    val value = propertiesMap[key]
                    if (value is Int) {
                        bundle.putInt(key, value)
                    } else if (value is Long) {
                        bundle.putLong(key, value)
                    } else if (value is String) {
                        bundle.putString(key, value)
                    } else if (value is Float) {
                        bundle.putFloat(key, value)
                    } else if (value is Double) {
                        bundle.putDouble(key, value)
                    } else if (value is Boolean) {
                        bundle.putBoolean(key, value)
                    }
                }
                hiAnalytics!!.onEvent(eventName, bundle)
            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }

        }

        /**
         * Every parameter defaults to an empty string, so all six keys are present in each
         * PushClick bundle.
         */
        fun pushEvent(page_title: String, section: String = "", push_type: String = "", push_id: String = "", push_name: String = "", push_position: String = "") {
            if (hiAnalytics == null) return

            try {
                val bundle = Bundle()
                hiAnalytics?.run {
                    bundle.putString("page_title", page_title)
                    bundle.putString("section", section)
                    bundle.putString("push_type", push_type)
                    bundle.putString("push_id", push_id)
                    bundle.putString("push_name", push_name)
                    bundle.putString("push_position", push_position)
                    onEvent("PushClick", bundle)
                }
            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }

        }

        /**
         * Sends an event named by the action string with an empty bundle. It also stores manager
         * for payEvent's check and replaces hiAnalytics with an instance from manager.context.
         */
        fun eventAction(manager: PanelManager, action: String) {
            try {
                panelManager = manager
                val bundle = Bundle()

                hiAnalytics = HiAnalytics.getInstance(manager.context)
                hiAnalytics!!.onEvent(action, bundle)

            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }
        }

        /**
         * Fetches its own instance on each call instead of reading hiAnalytics, so it does not
         * depend on init having run.
         */
        fun eventPayDone(context: Context) {
            try {
                val bundle = Bundle()
                val mFirebaseAnalytics = HiAnalytics.getInstance(context)
                mFirebaseAnalytics.onEvent("payDone", bundle)

            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }

        }

        fun eventShowPay(context: Context) {
            try {
                val bundle = Bundle()
                val mFirebaseAnalytics = HiAnalytics.getInstance(context)
                mFirebaseAnalytics.onEvent("showPay", bundle)

            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }

        }

        /**
         * Returns early unless eventAction has run at least once, since only eventAction sets
         * panelManager; quantity is fixed at 1 and revenue is payCount.
         */
        fun payEvent(manager: PanelManager?, payCount: Double) {
            if (manager == null || panelManager == null) return

            try {
                val bundle = Bundle()
                val mFirebaseAnalytics = HiAnalytics.getInstance(manager.context)
                bundle.putString("\$PRODUCTID", "0")
                bundle.putString("\$PRODUCTNAME", "vip")
                bundle.putLong("\$QUANTITY", 1)
                bundle.putDouble("\$REVENUE", payCount)
                mFirebaseAnalytics.onEvent("\$CompletePurchase", bundle)

            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
            }

        }

        /**
         * A null hiAnalytics makes this a no-op; otherwise userId is passed on as given, including
         * null.
         */
        fun bindUser(userId: String?) {
            hiAnalytics?.run {
                try {
                    setUserId(userId)
                } catch (e: NoSuchMethodError) {
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Does nothing unless a panel manager is active and hiAnalytics exists.
         */
        fun setUser(properties: JSONObject) {

            val pm = BaseActivity.getActivatedPanelManager()

            if (pm != null && hiAnalytics != null) {

                try {
                    val iterator = properties.keys()
                    hiAnalytics?.run {

                        // The user id is set only for logged-in users, while the role is written
                        // under two profile keys whether or not the user is logged in.
                        if (pm.panelUserManager.isLogin) {
                            setUserId("${pm.panelUserManager.getId()}")
                        }

                        setUserProfile( "\$USERLEVEL", "${pm.panelUserManager.getRole()}")
                        setUserProfile( "role", "${pm.panelUserManager.getRole()}")

                        while (iterator.hasNext()) {
                            val pKey = iterator.next()
                            // Only keys in userProperties are copied, as strings via getString;
                            // for {"is_double_page": true, "theme": "dark"} only is_double_page is
                            // set, with the value "true".
                            if (userProperties.contains(pKey)) {
                                setUserProfile(pKey, properties.getString(pKey))
                            }
                        }


                    }
                } catch (e: NoSuchMethodError) {
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                }

            }

        }

        /**
         * The login and logout events carry the same two parameters, channel and role as text, and
         * differ only in event name.
         */
        fun loginEvent(user: User) {
            if (hiAnalytics == null) return

            try {
                val bundle = Bundle()
                user.run {
                    bundle.putString("channel", channel)
                    bundle.putString("role", "${this.role}")
                }

                hiAnalytics?.onEvent("Login", bundle)
            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }
        }

        fun logoutEvent(user: User) {
            if (hiAnalytics == null) return

            try {
                val bundle = Bundle()
                user.run {
                    bundle.putString("channel", channel)
                    bundle.putString("role", "${this.role}")
                }
                hiAnalytics?.onEvent("logout", bundle)
            } catch (e: NoSuchMethodError) {
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }
        }

        /**
         * Allow-list of the property keys setUser forwards to the user profile; any other key in
         * its JSON is ignored.
         */
        val userProperties = arrayListOf(
                "key_launch_bookshelf",
                "key_page_preview_right",
                "key_continous_pages",
                "key_auto_center",
                "is_fixed_preview",
                "is_double_page",
                "key_beyond_the_paper"
        )
    }


}
