/*
 * Declares the app's account, captcha, room, order, package, invoice and account-binding HTTP
 * calls as a Retrofit interface; Retrofit generates the implementation, and each method builds one
 * request from its annotations and arguments. Methods returning Call are one-shot requests the
 * caller runs with execute or enqueue, while Flowable methods issue the request only when
 * subscribed and need an RxJava call adapter on the Retrofit instance. Paths resolve three ways:
 * full URLs ignore the base URL, paths starting with a slash replace the base URL's path, and all
 * others append to it.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.user.ApplyInvoiceResult;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.CreateRoomParam;
import com.obtenor.paint.gson.user.GetMonthPackageResult;
import com.obtenor.paint.gson.user.GetOrderListParam;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.GetTimePackageResult;
import com.obtenor.paint.gson.user.GooglePayOrder;
import com.obtenor.paint.gson.user.GvPlaceOrderParam;
import com.obtenor.paint.gson.user.HuaweiPayOrder;
import com.obtenor.paint.gson.user.InvoiceParam;
import com.obtenor.paint.gson.user.LoginResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.OrderParam;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.gson.user.RegisterResult;
import com.obtenor.paint.gson.user.ResetPasswordParam;
import com.obtenor.paint.gson.user.RoomMembersParam;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.gson.user.SumbitInvoiceParam;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UpdatePasswordParam;
import com.obtenor.paint.gson.user.UpdateRoomTimeParam;
import com.obtenor.paint.gson.user.UpdateUserParam;
import com.obtenor.paint.gson.user.UserInfo;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.UserPackageInfoResult;
import com.obtenor.paint.gson.user.UserRequest;
import com.obtenor.paint.gson.user.UserSetEmailParam;
import com.obtenor.paint.gson.user.UserSetMobileParam;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;

import io.reactivex.Flowable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserService {

    /**
     * Full URL, so the request skips the base URL entirely. No converter parses ResponseBody, so
     * the subscriber must read and close it.
     */
    @GET("http://note.vendor.example/user_pk")
    Flowable<ResponseBody> userPk();

    @GET("http://note.vendor.example/new_wx")
    Flowable<ResponseBody> newWx();

    @GET("http://note.vendor.example/news")
    Flowable<ResponseBody> news();

    @GET("http://note.vendor.example/shop")
    Flowable<ResponseBody> shopLink();

    @GET("http://note.vendor.example/hw_c")
    Flowable<ResponseBody> hw_c();

    @GET("http://note.vendor.example/wx_ac")
    Flowable<ResponseBody> wxAc();

    @GET("http://note.vendor.example/getip")
    Flowable<ResponseBody> getIp();

    //获取服务器时间
    @GET("http://note.vendor.example/time_")
    Flowable<ResponseBody> time();

    //用户信息
    @GET("principal/getCurUser")
    Call<UserInfo> getUserInfo();

    /**
     * Same host as the raw Flowable endpoints above, but returned as a Call, so it can run
     * synchronously through execute.
     */
    @GET("http://note.vendor.example/wx_clear")
    Call<ResponseBody> wxClear();

    /**
     * A path of "/" resolves to the root of the base URL's host, dropping any path the base URL
     * has; the body stays raw.
     */
    @GET("/")
    Call<ResponseBody> check();

    /**
     * loginSync and login post the same UserRequest to one path. The first parses a LoginResult
     * for blocking use, while the second leaves the body raw. Retrofit throws before sending if
     * the body argument is null.
     */
    @POST("login")
    Call<LoginResult> loginSync(@Body UserRequest userRequest);

    @POST("login")
    Flowable<ResponseBody> login(@Body UserRequest userRequest);

    @POST("logout")
    Call<BaseResult> logout();

    /**
     * Query values are URL-encoded into the query string even on this POST. A null phone drops the
     * parameter instead of sending it empty.
     */
    @POST("messageCode/api/getSmsCaptcha")
    Call<BooleanResult> getSmsCaptcha(@Query("phone") String phone);

    @POST("messageCode/api/sendSmsCaptcha")
    Flowable<BooleanResult> sendSmsCaptcha(@Query("phone") String phone);

    @POST("messageCode/api/checkSmsCaptcha")
    Flowable<BooleanResult> checkSmsCaptcha(@Query("phone") String phone,
                                            @Query("captcha") String captcha);

    @POST("messageCode/api/sendEmailCaptcha")
    Flowable<BooleanResult> sendEmailCaptcha(@Query("email") String email);

    /**
     * Differs from sendEmailCaptcha only by the extra en path segment; the parameter and result
     * type are the same.
     */
    @POST("messageCode/api/en/sendEmailCaptcha")
    Flowable<BooleanResult> sendEmailCaptchaEn(@Query("email") String email);

    @POST("messageCode/api/sendEmailCaptchaNo")
    Flowable<BooleanResult> sendEmailCaptchaNo(@Query("email") String email);

    @POST("messageCode/api/getEmailCaptcha")
    Call<BooleanResult> getEmailCaptcha(@Query("email") String email);

    @POST("messageCode/api/checkEmailCaptcha")
    Flowable<BooleanResult> checkEmailCaptcha(@Query("email") String email,
                                              @Query("captcha") String captcha);

    @POST("messageCode/api/checkEmailCaptchaNo")
    Flowable<BooleanResult> checkEmailCaptchaNo(@Query("email") String email,
                                                @Query("captcha") String captcha);

    @POST("messageCode/api/checkEmail")
    Flowable<BooleanResult> checkEmail(@Query("email") String email);

    @POST("messageCode/api/checkMobile")
    Flowable<BooleanResult> checkMobile(@Query("mobile") String mobile);

    /**
     * register and registerAsync target one endpoint, as do registerByEmail and
     * registerByEmailAsync. Choose Call for blocking or enqueued use and Flowable for a reactive
     * chain.
     */
    @POST("register")
    Call<RegisterResult> register(@Body UserRequest userRequest);

    @POST("register")
    Flowable<RegisterResult> registerAsync(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Call<RegisterResult> registerByEmail(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Flowable<RegisterResult> registerByEmailAsync(@Body UserRequest userRequest);

    @POST("update-pwd")
    Flowable<BaseResult> updatePassword(@Body UpdatePasswordParam param);

    @POST("reset-pwd")
    Flowable<BaseResult> resetPassword(@Body ResetPasswordParam param);

    //房间
    @POST("room/api/insertRoom")
    Call<LongResult> createRoom(@Body CreateRoomParam param);

    @POST("room_members/api/joinRoom")
    Call<BooleanResult> joinRoom(@Body RoomMembersParam param);

    @POST("room_members/api/leaveRoom")
    Call<BooleanResult> leaveRoom(@Body RoomMembersParam param);

    @POST("room/api/updateTimeConsum")
    Call<LongResult> updateRoomTime(@Body UpdateRoomTimeParam param);

    //更改用户信息
    @POST("user/api/updateApiUserMess")
    Call<BooleanResult> updateInfo(@Body UpdateUserParam param);

    //时间套餐
    @POST("order/api/getOrderList")
    Flowable<GetOrderListResult> getOrderList(@Body GetOrderListParam param);

    /**
     * getOrderSync and getOrder both post an OrderParam to beginOrder. placeOrder and
     * getPayInfoByWechat likewise share sponsorOrderPayment and WXPlaceOrderResult.
     */
    @POST("order/api/beginOrder")
    Call<GetOrderResult> getOrderSync(@Body OrderParam param);

    @POST("order/api/beginOrder")
    Flowable<GetOrderResult> getOrder(@Body OrderParam param);

    @POST("order/api/sponsorOrderPayment")
    Call<WXPlaceOrderResult> placeOrder(@Body OrderParam param);

    /**
     * The order number travels as the orderNo query; gvGetOrderStatus sends the same parameter to
     * the gv path.
     */
    @GET("order/api/checkOrderStatus")
    Call<StringResult> getOrderStatus(@Query("orderNo") String orderNo);

    /**
     * An empty POST with no body and no query, so nothing from the caller shapes the request.
     */
    @POST("order/api/notifyOrders")
    Call<StringResult> notifyOrders();

    @POST("order/api/sponsorOrderPayment")
    Flowable<WXPlaceOrderResult> getPayInfoByWechat(@Body OrderParam param);

    @GET("packageMonth/api/getPackageMonthInfo")
    Flowable<BooleanResult> getMonthPackageInfo();

    /**
     * All three values go into the query string, so sn=A1, mac=M, device=D gives
     * ?sn=A1&mac=M&device=D. Any null value is left out.
     */
    @POST("user_package/api/buy/packageKey")
    Flowable<LongResult> buyBySn(@Query("sn") String sn,
                                 @Query("mac") String mac,
                                 @Query("device") String device);

    /**
     * getMonthPackageList and getMonthPackages hit different paths and parse different result
     * types, so they can't be swapped; the time-package methods pair the same way.
     */
    @GET("packageMonth/api/getApiPackageMonthList")
    Flowable<GetMonthPackageResult> getMonthPackageList();

    /**
     * 获取套餐版本（月)
     */
    @GET("packageMonth/api/getPackageMonthList")
    Flowable<MonthPackageListResult> getMonthPackages();

    @GET("packageTime/api/getPackageTimeInfo")
    Flowable<BooleanResult> getTimePackageInfo();

    @GET("packageTime/api/getApiPackageTimeList")
    Flowable<GetTimePackageResult> getTimePackageList();

    /**
     * 获取套餐版本（年）
     */
    @GET("packageTime/api/getPackageTimeList")
    Flowable<TimePackageListResult> getTimePackages();

    @GET("room/user/getRoomName")
    Call<BooleanResult> getRoomName();

    /**
     * getRoomName sends nothing, while closeRoom passes the room name as the name query.
     */
    @GET("room/user/close")
    Call<BooleanResult> closeRoom(@Query("name") String name);


    /**
     * The leading slash makes this path replace the base URL's path rather than append to it,
     * unlike the relative order paths above.
     */
    @POST("/order/api/payPro")
    Flowable<PayProResult> payPro();

    /**
     * The String body is encoded by whichever converter the Retrofit instance picks for String, so
     * its wire form depends on that setup.
     */
    @POST("/order/api/payPro2")
    Flowable<PayProResult> payPro2(@Body String body);

    /**
     * Serializes the order through the configured converter, so fields never set are sent with
     * their defaults, such as price 39.0.
     */
    @POST("/order/gg_pay")
    Flowable<StringResult> googlePay(@Body GooglePayOrder order);

    @POST("/order/huawei_pay")
    Flowable<StringResult> huaweiPay(@Body HuaweiPayOrder order);

    @POST("user_package/api/getUserPackageInfo")
    Flowable<UserPackageInfo> getUserPakgeInfo();

    @POST("invoice/api/submitInvoice")
    Flowable<BooleanResult> submitInvoice(@Body SumbitInvoiceParam param);

    /**
     * The Java parameter no is sent under the query name orderSns.
     */
    @POST("invoice/api/applyInvoice")
    Flowable<ApplyInvoiceResult> applyInvoice(@Query("orderSns") String no);

    @POST("messageCode/api/sendValidCode")
    Flowable<BooleanResult> sendValidCode(@Query("phone") String phone);

    @POST("messageCode/api/sendValidCodeNull")
    Flowable<BooleanResult> sendValidCodeNull(@Query("phone") String phone);

    /**
     * getRoomAbility and roomAbility share one path and differ in HTTP method. GET with a mac
     * query returns a LongResult, and POST with nothing returns a BooleanResult.
     */
    @GET("/user/ability/room")
    Call<LongResult> getRoomAbility(@Query("mac") String mac);

    @POST("/user/ability/room")
    Call<BooleanResult> roomAbility();

    @POST("user_package/api/getApiUserPackageList")
    Call<UserPackageInfoResult> getUserPakgeList();

    @POST("/user/api/getWechatUnionId")
    Flowable<BooleanResult> getWechatUnionId();

    @POST("/user/api/unregister")
    Call<BooleanResult> unregister();

    @GET("serial")
    Flowable<StringResult> testSerial(@Query("bizCode") String bizCode);

    /**
     * id is a primitive long, so it is always present in the URL, whereas null String queries
     * elsewhere are omitted.
     */
    @GET("/getMobile")
    Flowable<StringResult> userMobile(@Query("id") long id);

    @POST("/user/api/isPro")
    Call<BooleanResult> isPro();

    /**
     * 判断用户绑定情况
     */
    @POST("user/api/isBindHuawei")
    Flowable<BooleanResult> isBindHuaWei();

    @POST("user/api/isBindWechat")
    Flowable<BooleanResult> isBindWechat();


    /**
     * 绑定华为账号
     */
    @GET("hwBind")
    Flowable<BooleanResult> bindHuaWei(@Query("code") String code);

    /**
     * 绑定微信账号
     *
     * @param code 微信code
     */
    @GET("bindWechat")
    Flowable<BooleanResult> bindWechat(@Query("code") String code);

    /**
     * Each gv method differs from its counterpart by the gv path segment. Several of them take a
     * mac query where the plain version takes none.
     */
    @POST("invoice/gv/api/applyInvoices")
    Flowable<BooleanResult> gvApplyInvoices(@Body InvoiceParam param);

    @POST("invoice/api/applyInvoices")
    Flowable<BooleanResult> applyInvoices(@Body InvoiceParam param);

    @POST("order/gv/api/getOrderList")
    Flowable<GetOrderListResult> gvGetOrderList(@Body GetOrderListParam param);

    @GET("order/gv/api/checkOrderStatus")
    Call<StringResult> gvGetOrderStatus(@Query("orderNo") String orderNo);

    @GET("room/gv/mac/getRoomName")
    Call<BooleanResult> gvGetRoomName(@Query("mac") String mac);

    @POST("order/gv/api/placeOrder")
    Flowable<BooleanResult> gvPlaceOrder(@Body GvPlaceOrderParam param);

    @POST("user_package/gv/api/getUserPackageInfo")
    Flowable<UserPackageInfo> gvGetUserPakgeInfo(@Query("mac") String mac);

    @POST("user_package/gv/api/freeRecord")
    Flowable<BooleanResult> gvFreeRecord(@Query("mac") String mac);

    /**
     * Follows the same shape as bindHuaWei and bindWechat: a GET that carries the code as its only
     * query parameter.
     */
    @GET("honorBind")
    Flowable<BooleanResult> bindHonor(@Query("code") String code);

    @POST("user/api/isBindHonor")
    Flowable<BooleanResult> isBindHonor();

    @POST("user/api/isBindMobile")
    Flowable<BooleanResult> isBindMobile();

    /**
     * The parameter object becomes the JSON-free request body as the converter renders it; a null
     * argument fails in Retrofit before sending.
     */
    @POST("user/api/setMobile")
    Flowable<BooleanResult> setMobile(@Body UserSetMobileParam param);

    @POST("user/api/isBindEmail")
    Flowable<BooleanResult> isBindEmail();

    @POST("user/api/setEmail")
    Flowable<BooleanResult> setEmail(@Body UserSetEmailParam param);

    /**
     * Another full URL, on a different host from the earlier absolute ones, so it also ignores the
     * base URL and returns a raw body.
     */
    @GET("http://paint.vendor.example/qr/shop_infos")
    Flowable<ResponseBody> shopInfos();

    /**
     * 通过微信授权码登录
     */
    @GET("wxLogin")
    Call<LoginResult> wxLogin(@Query("code") String code, @Query("terminal") String terminal);

    /**
     * hwLogin and HonorLogin add a name query beside code and terminal. Every login variant here
     * returns LoginResult as a Call.
     */
    @GET("hwLogin")
    Call<LoginResult> hwLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    @GET("honorLogin")
    Call<LoginResult> HonorLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    /**
     * 通过微信登录
     */
    @GET("wechatLogin")
    Call<LoginResult> wechatLogin(@Query("unionid") String unionid, @Query("terminal") String terminal);

}
