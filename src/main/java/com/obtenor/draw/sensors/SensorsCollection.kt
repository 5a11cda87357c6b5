/*
 * Sends the app's analytics to the Sensors Data SDK through static-style helpers in a companion
 * object, and passes most of it on to AnalyticsEvent as well. initSensorSDK runs first. It
 * configures the shared saConfigOptions, then on the UI thread starts the SDK and registers the
 * platform super property. Every other helper reaches the SDK through
 * SensorsDataAPI.sharedInstance(). Business events go through customEventTrack, which turns a
 * key-value map into a JSONObject, sends it to the SDK and then to AnalyticsEvent.customEvent,
 * while the profile helpers build JSON property sets and the view helpers control which clicks the
 * SDK captures on its own.
 */
package com.obtenor.draw.sensors

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.analytics.AnalyticsEvent
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.meetingpad.util.text.PinyinUtils
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no instance state; every member lives in the companion object and is called on the class.
 */
class SensorsCollection {
    companion object {
        private const val SA_SERVER_URL =
            "https://analytics.example/sa?project=production&token=YOUR_SA_TOKEN"
        /**
         * Built once, when the companion is initialized, and shared; initSensorSDK changes this
         * same instance before passing it to startWithConfigOptions.
         */
        private val saConfigOptions = SAConfigOptions(SA_SERVER_URL)

        //term enums
        const val NOTE_SORT_MODE = "notes_sort_mode"
        const val REGISTER_TIME = "register_time"
        const val FIRST_ORDER_TIME = "first_order_time"
        /**
         * Holds the same text as the literal "email" key that profileSet(data, context) writes;
         * PHONE likewise matches its literal "phone" key.
         */
        const val EMAIL = "email"
        const val WECHAT_ID = "wechat_id"
        const val PHONE = "phone"
        const val ADDED_FUNCTION = "added_function"
        const val ADDED_FUNCTION_COUNT = "added_function_count"

        //term which event value
        const val EMAIL_REGISTER = "邮箱注册"
        /**
         * PHONE_REGISTER and EMAIL_REGISTER are the two service_type values that getCodeClick
         * chooses between.
         */
        const val PHONE_REGISTER = "手机注册"
        const val EMAIL_LOGIN = "邮箱登录"
        const val PHONE_LOGIN = "手机登录"
        const val WECHAT_LOGIN = "微信登录"
        const val HUAWEI_LOGIN = "华为账号登录"
        const val WECHAT_PAY = "微信支付"
        /**
         * rechargeResult compares paymentType against HUAWEI_PAY to decide whether
         * AnalyticsEvent.payEvent is sent.
         */
        const val HUAWEI_PAY = "华为支付"
        const val EXPORT_AS_IMAGE = "导出为图片"
        const val EXPORT_AS_PDF = "导出为PDF"
        const val SHARE_MODE_PNG = "以图片分享"
        const val SHARE_MODE_PDF = "以PDF分享"
        const val SHARE_MODE_EMAIL = "邮件分享"
        const val SHARE_MODE_NP = "以np文件分享"
        const val SHARE_MODE_SCAN = "扫码分享"
        /**
         * networkLoginResult sends this as fail_reason whenever the login failed, because that
         * method takes no reason of its own.
         */
        const val OTHER_FAIL_REASON = "网络或其他原因"


        /**
         * 初始化
         */
        fun initSensorSDK(context: Context?) {
            // 自动采集事件类型标志位组合
            saConfigOptions
                .setAutoTrackEventType(11)
                .enableLog(false)
            // Heat map and visualized tracking are switched on and screen orientation tracking off
            // here, before the UI-thread block below passes the options to startWithConfigOptions.
            saConfigOptions.enableHeatMap(true)
            saConfigOptions.enableTrackScreenOrientation(false)
            saConfigOptions.enableVisualizedAutoTrack(true)
            saConfigOptions.enableVisualizedProperties(true)
            // Start and super-property registration run together on the UI thread in this order,
            // so registerSuperProperties reaches the instance started just before it; context may
            // be null and is passed through unchanged.
            Utils.runInUIThread {
                SensorsDataAPI.startWithConfigOptions(context, saConfigOptions)
                setPublicProperties()
            }

        }

        /**
         * 公共属性
         */
        private fun setPublicProperties() {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("platform_type", "Android")
                // Super properties are attached by the SDK to every later event, so each tracked
                // event carries platform_type set to Android.
                SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject)
            } catch (ex: JSONException) {
                // A JSON error here only prints the stack trace; the SDK stays started, but
                // without the super property.
                ex.printStackTrace()
            }

        }

        /**
         * 设置神策默认属性
         *
         * @param name  字段名
         * @param value 字段值
         */
        fun profileSet(name: String, value: Any) {
            // Delegates with once set to false, so the value overwrites any existing profile
            // property of that name.
            profileSet(name, value, false)
        }

        /**
         * 设置神策默认属性
         *
         * @param name  字段名
         * @param value 字段值
         * @param once  true则只设置一次属性（如果属性已经存在，则不再修改），false则每次调用都会覆盖原有属性
         */
        fun profileSet(name: String, value: Any, once: Boolean = false) {
            // Wraps the single name/value pair in a JSONObject. When once is true, profileSetOnce
            // keeps an existing value; otherwise profileSet replaces it. A JSONException is only
            // printed.
            try {
                val jsonObject = JSONObject()
                jsonObject.put(name, value)
                if (once) {
                    SensorsDataAPI.sharedInstance().profileSetOnce(jsonObject);
                } else {
                    SensorsDataAPI.sharedInstance().profileSet(jsonObject);
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * 绑定用户
         *
         * @param manager PanelManager 管理类
         */
        fun bindUser(manager: PanelManager?) {
            // Does nothing when the manager or its panelUserManager is null, or when the user is
            // not logged in. For a logged-in user, the id is converted with toString and bound in
            // both the SDK and AnalyticsEvent with the same string.
            manager?.apply {
                panelUserManager?.apply {
                    if (isLogin) {
                        bindUser(id.toString())
                        AnalyticsEvent.bindUser(id.toString())
                    }
                }
            }
        }

        /**
         * 绑定用户
         *
         * @param userId 用户唯一ID
         */
        fun bindUser(userId: String?){
            // login ties later SDK events to userId as the login ID.
            SensorsDataAPI.sharedInstance().login(userId)
        }

        /**
         * 用户信息初始化
         *
         * @param data       NoteUserData 数据保存类
         * @param context    Context
         */
        fun profileSet(data: NoteUserData?, context: Context) {
            // Runs on a new thread, so the caller returns before the profile is sent; when data is
            // null the apply block is skipped and nothing is sent.
            Utils.runInNewThread {
                try {
                    data?.apply {
                        val jsonObject = JSONObject()
                        jsonObject.put("key_autoshape", isAutoShape)
                        jsonObject.put("key_eraser", isPressureErase)
                        jsonObject.put("key_pressure_erase_value", pressureEraseThreshold)
                        jsonObject.put("key_pressure_size", isPressureSize)
                        jsonObject.put("key_pen_long_press_menu", isLongPressMenu)
                        jsonObject.put("key_shape_independent", shapeInfo.isIndependent)
                        jsonObject.put("key_erase_back", isEraseBack)
                        jsonObject.put("key_double_click_for_undo", isDoubleClickForUndo)
                        // Stored as a whole-percent string truncated by toInt: a minZoomPage of
                        // 0.5 gives "50%", and 0.756 gives "75%".
                        jsonObject.put("min_scale_size", "${(minZoomPage * 100).toInt()}%")
                        // The numeric mode fields are replaced by the strings that the
                        // SettingsActivity helpers return for them with this context, so the
                        // profile holds those strings rather than the raw values.
                        jsonObject.put(
                            "pen_pressure_mode",
                            SettingsActivity.getEraseString(penPressureEraseMode, context)
                        )
                        jsonObject.put(
                            "pen_button1_func",
                            SettingsActivity.getEraseString(penButtonEraseMode, context)
                        )
                        jsonObject.put(
                            "pen_button2_func",
                            SettingsActivity.getDoubleClickFunc(secondPenFunction, context)
                        )
                        jsonObject.put(
                            "pen_button_double_click",
                            SettingsActivity.getDoubleClickFunc(doubleClickPenFunction, context)
                        )

                        jsonObject.put("two_tab_func", SettingsActivity.getDoubleClickFunc(fingerTap2, context))
                        jsonObject.put("three_tab_func", SettingsActivity.getDoubleClickFunc(fingerTap3, context))
                        jsonObject.put("four_tab_func", SettingsActivity.getDoubleClickFunc(fingerTap4, context))
                        jsonObject.put("key_dark_mode", SettingsActivity.getDarkModeString(darkMode, context))
                        jsonObject.put("hand_write_mode", SettingsActivity.getWriteHandString(handWriteMode, context))
                        jsonObject.put(
                            "key_disable_guesture",
                            SettingsActivity.getDisableGesture(disableGuestureMode, context)
                        )
                        jsonObject.put("key_keep_screen_on", isKeepScreenOn)
                        jsonObject.put("key_launch_bookshelf", isLaunchBookshelf)
                        jsonObject.put("key_capture_notification", isCaptureNotification)
                        jsonObject.put("key_page_buttons", isShowPageButtons)
                        jsonObject.put("key_show_page_number", isShowPageIndex)
                        jsonObject.put("key_pen_box_stroke", isShowPenBoxWidth)
                        jsonObject.put("key_show_visited_history", isShowVisitedHistory)
                        jsonObject.put("key_page_preview_right", isShowPreviewOnRight)
                        jsonObject.put("key_undo_redo_right", isUndoRedoRight)
                        jsonObject.put("key_continous_pages", isContinousPages)
                        jsonObject.put("key_beyond_the_paper", isBeyondPaper)
                        // Stored as a boolean that is true only when panelSwipeOrientation equals
                        // the ordinal of SwipeOrientation.HORIZONTAL, and false for any other
                        // value.
                        jsonObject.put(
                            "key_panel_swipe_orientation",
                            panelSwipeOrientation == PanelManager.SwipeOrientation.HORIZONTAL.ordinal
                        )
                        jsonObject.put("key_panel_horizontal_continuous", isHorizontalContinue)
                        jsonObject.put("key_auto_center", isAutoCenter)
                        jsonObject.put("key_double_click_zoom", isEnableDoubleClickZoom)
                        jsonObject.put("key_click_for_jump", isClick4Jump)
                        jsonObject.put("key_pen_double_click_for_jump_hyperlink", isPenDoubleClickLink)
                        jsonObject.put("key_add_page_and_set", isAddPageAndSet)
                        jsonObject.put("key_pen_float_menu", isShowPenMenu)
                        jsonObject.put("key_auto_sync_note_latest", isAutoSyncNote)
                        jsonObject.put("key_auto_backup_note_to_local", isAutoBackupToLocal)
                        jsonObject.put("is_hide_toolbar", isHideToolBar)
                        jsonObject.put("is_fixed_preview", isFixedPreview)
                        jsonObject.put("is_stylus_mode", isStylusMode)
                        jsonObject.put("is_show_pen_box", isShowPenBox)
                        jsonObject.put("is_double_page", isDoublePage)
                        jsonObject.put("resistance", lateralMovementResistance)
                        jsonObject.put("is_use_speed_pen", isUseSpeedForPenCurve)
                        jsonObject.put("pressure_sensitivity", pressureSensitivity)
                        jsonObject.put("is_show_bookshelf_menu", isShowBookshelfMoreMenu)
                        jsonObject.put("only_sync_with_wifi", isOnlyAutoSyncWithWifi)
                        jsonObject.put("is_add_template_default", isAddTemplateDefault)
                        // phone and email are added only when an activated panel manager with a
                        // user manager exists; otherwise the profile has neither key.
                        BaseActivity.getActivatedPanelManager()?.panelUserManager?.apply {
                            jsonObject.put("phone", mobile)
                            jsonObject.put("email", email)
                        }

                        // A null or empty preload channel is reported as a fixed default channel
                        // name, so DownloadChannel is never empty; trackAppInstall applies the
                        // same rule.
                        val channel = PanelUtils.getPreloadChannel() ?: ""
                        jsonObject.put("DownloadChannel",  if ("" == channel) "huawei" else channel)
                        // The same JSON object is sent to the SDK profile and to
                        // AnalyticsEvent.setUser, in that order.
                        SensorsDataAPI.sharedInstance().profileSet(jsonObject)
                        AnalyticsEvent.setUser(jsonObject)

                    }
                } catch (e: JSONException) {
                    // Only JSONException is caught here, and it is logged with XLog.
                    XLog.errorCurrent(e)
                }
            }
        }

        /**
         * 自定义事件埋点（客户端主动发起）
         *
         * @param eventName 事件名
         * @param params    追加业务属性
         */
        private fun customEventTrack(eventName: String, params: Map<String, Any?>) {
            // Copies each map entry into the JSONObject; with Android's JSONObject, putting a null
            // value removes the key, so null entries do not reach the SDK as properties.
            try {
                val jsonObject = JSONObject()
                for (key in params.keys) {
                    jsonObject.put(key, params[key])
                }
                // The SDK track call runs before AnalyticsEvent.customEvent, so an exception from
                // it skips the AnalyticsEvent call; AnalyticsEvent receives the original map with
                // any nulls still in it.
                SensorsDataAPI.sharedInstance().track(eventName, jsonObject)
                AnalyticsEvent.customEvent(eventName, params)
            } catch (e: JSONException) {
                // Both catch blocks log through XLog and do not rethrow, so tracking failures do
                // not reach the callers of the public event helpers.
                XLog.errorCurrent(e)
            } catch (e: Exception) {
                XLog.errorCurrent(e)
            }
        }

        /**
         * 追踪app激活
         */
        fun trackAppInstall() {
            // The channel is read outside the try, so the fallback rule applies before any JSON
            // work begins.
            val channel = PanelUtils.getPreloadChannel() ?: ""
            try {
                val jsonObject = JSONObject()
                jsonObject.put("DownloadChannel", if ("" == channel) "huawei" else channel)
                // Sends the install event with the DownloadChannel property; a failure of any
                // Exception type is only printed.
                SensorsDataAPI.sharedInstance().trackAppInstall(jsonObject)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * 自动埋点 Activity Screen
         */
        fun trackActivityScreen(activity: AppCompatActivity) {
            // Reports a screen view for the given activity directly to the SDK; nothing is sent to
            // AnalyticsEvent.
            SensorsDataAPI.sharedInstance().trackViewScreen(activity)
        }

        /**
         * Marks the view as ignored by the SDK's automatic capture and, for a ViewGroup, does the
         * same recursively for every descendant; a null view does nothing, and the recursion is as
         * deep as the view tree.
         */
        fun ignoreView(view: View?) {
            view?.apply {
                SensorsDataAPI.sharedInstance().ignoreView(view)
                if (view is ViewGroup)
                    view.children.forEach { ignoreView(it) }
            }
        }

        /**
         *  自动埋点 View click
         */
        fun eventViewClick(view: View?) {
            // Tracks the click with no extra properties; the AnalyticsEvent step is skipped
            // because both optional values are null.
            eventViewClick(view, null, null)
        }

        /**
         * 自动埋点 View click
         */
        fun eventViewClick(view: View?, elementContent: String?, screenName: String? = null) {
            // The properties use the SDK's reserved $element_content and $screen_name keys, and
            // each is added only when it is not null.
            try {
                val jsonObject = JSONObject()
                elementContent?.apply {
                    jsonObject.put("\$element_content", elementContent)
                }
                screenName?.apply {
                    jsonObject.put("\$screen_name", screenName)
                }
                //忽略SDK自动采集
                SensorsDataAPI.sharedInstance().ignoreView(view)
                SensorsDataAPI.sharedInstance().trackViewAppClick(view, jsonObject)
                // AnalyticsEvent is told only when both elementContent and screenName are
                // non-null, and the event name is the result of PinyinUtils.getPingYin on
                // elementContent. For example, a call with the content "x" and a null screen name
                // reaches the SDK only.
                elementContent?.apply {
                    screenName?.apply {
                        val eventName = PinyinUtils.getPingYin(elementContent)
                        AnalyticsEvent.customEvent(eventName,
                            mapOf(
                                "\$element_content" to elementContent,
                                "\$screen_name" to screenName
                            )

                        )
                    }
                }

            } catch (e: JSONException) {
                // Only JSONException is caught, and its stack trace is printed.
                e.printStackTrace()
            }

        }

        /**
         * 自动埋点 MenuItem click
         */
        fun eventMenuItemClick(elementContent: String) {
            // Builds a manual $AppClick event for menu items that carries only $element_content;
            // because it goes through customEventTrack, AnalyticsEvent also receives it.
            customEventTrack(
                "\$AppClick",
                mapOf(
                    "\$element_content" to elementContent
                )
            )
        }

        /**
         * 点击登录
         *
         * @param loginMethod 登录方式
         * @param origin 打开登录页的入口
         */
        fun loginClick(loginMethod: String, origin: String) {
            customEventTrack(
                "LoginClick",
                mapOf(
                    "login_method" to loginMethod,
                    "origin" to origin
                )
            )
        }

        /**
         * 登录跟踪
         *
         * @param account 账号
         * @param loginMethod 登录方式
         * @param isSuccess Is Success
         * @param failReason 失败原因
         */
        fun loginResult(account: String, loginMethod: String, isSuccess: Boolean, failReason: String) {
            customEventTrack(
                "LoginResult",
                mapOf(
                    "account" to account,
                    "login_method" to loginMethod,
                    "is_success" to isSuccess,
                    "fail_reason" to failReason
                )
            )
        }

        /**
         * 注销账号
         */
        fun closeAccount() {
            // Events with an empty map send only the event name plus the SDK's own properties,
            // including the platform_type super property.
            customEventTrack(
                "CloseAccount",
                emptyMap()
            )
        }

        /**
         * 双击笔记
         */
        fun doubleNote() {
            customEventTrack(
                "DoubleNote",
                emptyMap()
            )
        }

        /**
         * 长按菜单
         */
        fun longPressMenu() {
            customEventTrack(
                "LongPressMenu",
                emptyMap()
            )
        }

        /**
         * 进入支付页面
         *
         * @param pageFrom PageFrom
         */
        fun paymentView(pageFrom: String) {
            customEventTrack(
                "PaymentView",
                mapOf(
                    "page_from" to pageFrom
                )
            )
        }

        /**
         * 充值结果
         *
         * @param pageTitle    PageTitle
         * @param rechargeAmount RechargeAmount
         * @param paymentType  PaymentType
         * @param isSuccess    IsSuccess
         * @param failReason   failReason
         */
        fun rechargeResult(
            pageTitle: String,
            rechargeAmount: Float,
            planType: String,
            paymentType: String,
            isSuccess: Boolean,
            failReason: String
        ) {
            // The event goes to the SDK and to AnalyticsEvent.customEvent first; the extra
            // payEvent below comes after it.
            customEventTrack(
                "RechargeResult",
                mapOf(
                    "page_title" to pageTitle,
                    "recharge_amount" to rechargeAmount,
                    "plan_type" to planType,
                    "payment_type" to paymentType,
                    "is_success" to isSuccess,
                    "fail_reason" to failReason
                )
            )
            // payEvent is skipped when paymentType equals HUAWEI_PAY and sent for any other type.
            // The Float amount is widened to a Double on the way, so 9.9f becomes
            // 9.899999618530273.
            if (HUAWEI_PAY != paymentType) {
                AnalyticsEvent.payEvent(null, rechargeAmount.toDouble())
            }
        }

        /**
         * 网络登录结果
         *
         * @param isSuccess IsSuccess
         */
        fun networkLoginResult(isSuccess: Boolean) {
            // A success sends an empty fail_reason; a failure always sends OTHER_FAIL_REASON.
            val failReason = if(isSuccess) "" else OTHER_FAIL_REASON
            customEventTrack(
                "NetworkLoginResult",
                mapOf(
                    "is_success" to isSuccess,
                    "fail_reason" to failReason
                )
            )

        }

        /**
         * 网络连接类型
         *
         * @param pageTitle    PageTitle
         * @param networkName NetworkName
         */
        fun networkSelect(pageTitle: String, networkName: String) {
            customEventTrack(
                "NetworkSelect",
                mapOf(
                    "page_title" to pageTitle,
                    "network_name" to networkName
                )
            )

        }

        /**
         * 解锁VIP
         *
         * @param buttonName ButtonName
         * @param pageTitle  PageTitle
         */
        fun unlockVIP(buttonName: String, pageTitle: String) {
            customEventTrack(
                "UnlockVIP",
                mapOf(
                    "button_name" to buttonName,
                    "page_title" to pageTitle
                )
            )
        }

        /**
         * 获取验证码
         *
         * @param account 手机号或邮箱
         */
        fun getCodeClick(account: String) {
            // The phone check comes before the email check, so an account that matches both counts
            // as PHONE_REGISTER; an account that matches neither leaves the string empty, and no
            // GetCode event is sent.
            var registerMethod = ""
            when {
                Utils.isPhoneNumber(account) -> registerMethod = PHONE_REGISTER
                Utils.isEmailFormat(account) -> registerMethod = EMAIL_REGISTER
            }
            if ("" != registerMethod)
                customEventTrack(
                    "GetCode",
                    mapOf(
                        "service_type" to registerMethod,
                    )
                )
        }

        /**
         * 结果跟踪
         *
         * @param serviceType  ServiceType
         * @param isSuccess   IsSuccess
         * @param failReason failReason
         */
        fun getCodeResult(serviceType: String, isSuccess: Boolean, failReason: String) {
            // A failReason that contains 成功 is replaced by an empty string; any other text,
            // including an empty one, is sent unchanged.
            var reason = if (failReason.contains("成功")) "" else failReason
            customEventTrack(
                "GetCodeResult",
                mapOf(
                    "service_type" to serviceType,
                    "is_success" to isSuccess,
                    "fail_reason" to reason
                )
            )
        }

        /**
         * 注册结果
         */
        fun registerResult(account: String, isSuccess: Boolean, failReason: String = "") {
            // failReason defaults to an empty string, so calls for a successful registration can
            // leave it out.
            customEventTrack(
                "RegisterResult", mapOf(
                    "account" to account,
                    "is_success" to isSuccess,
                    "fail_reason" to failReason
                )
            )
        }

        /**
         * 点击注册
         */
        fun registerClick(pageFrom: String?) {
            // A null pageFrom sends no event at all.
            pageFrom?.apply {
                customEventTrack(
                    "RegisterClick", mapOf(
                        "page_from" to pageFrom
                    )
                )
            }
        }

        /**
         * 导出笔记
         * @param exportMode 导出文件类型
         */
        fun exportNote(exportMode: String) {
            customEventTrack(
                "ExportNote",
                mapOf("export_mode" to exportMode)
            )

        }

        /**
         * 分享笔记
         */
        fun shareNote(shareMode: String) {
            customEventTrack(
                "ShareNote",
                mapOf("share_mode" to shareMode)
            )
        }

        /**
         * 笔记侧边栏点击事件
         */
        fun sidebarClick(pageTitle: String, buttonName: String) {
            customEventTrack(
                "SidebarClick", mapOf(
                    "page_title" to pageTitle,
                    "button_name" to buttonName
                )
            )
        }

        /**
         * 笔记技能搜索
         */
        fun skillsSearch(content: String) {
            customEventTrack(
                "SkillsSearch", mapOf(
                    "content" to content
                )
            )

        }

        /**
         * 选择封面
         */
        fun coverSelect(cover_type: String, position: Int) {
            // position goes into the map as an Int, so it is sent as a number rather than as text.
            customEventTrack(
                "CoverSelect", mapOf(
                    "cover_type" to cover_type,
                    "position" to position
                )
            )
        }

        /**
         * 点击推送
         */
        fun pushClick(
            pageTitle: String,
            section: String = "",
            pushType: String = "",
            pushId: String = "",
            pushName: String = "",
            pushPosition: String = ""
        ) {
            // The empty-string defaults are sent as empty properties, not left out of the event.
            customEventTrack(
                "PushClick", mapOf(
                    "page_title" to pageTitle,
                    "section" to section,
                    "push_type" to pushType,
                    "push_id" to pushId,
                    "push_name" to pushName,
                    "push_position" to pushPosition
                )
            )
            // AnalyticsEvent receives each push in two forms: the customEvent sent by
            // customEventTrack above, and this pushEvent carrying the same six values.
            AnalyticsEvent.pushEvent(pageTitle, section, pushType, pushId, pushName, pushPosition)
        }

        /**
         * 点击离开
         */
        fun clickLeave(){
            // Sends ClickLeave with no properties of its own, so only the super property and the
            // SDK's own fields go with it.
            customEventTrack(
                "ClickLeave", emptyMap()
            )
        }

    }
}
