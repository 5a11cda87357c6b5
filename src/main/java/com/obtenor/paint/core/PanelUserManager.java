package com.obtenor.paint.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obtenor.paint.gson.NoteNews;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.GetOrderListParam;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.GooglePayOrder;
import com.obtenor.paint.gson.user.HuaweiPayOrder;
import com.obtenor.paint.gson.user.InvoiceParam;
import com.obtenor.paint.gson.user.LoginResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.OrderParam;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.gson.user.RegisterResult;
import com.obtenor.paint.gson.user.ResetPasswordParam;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UpdatePasswordParam;
import com.obtenor.paint.gson.user.UpdateRoomTimeParam;
import com.obtenor.paint.gson.user.UpdateUserParam;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.UserRequest;
import com.obtenor.paint.gson.user.UserSetEmailParam;
import com.obtenor.paint.gson.user.UserSetMobileParam;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.network.UserService;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.network.WxServiceImpl;
import com.obtenor.paint.user.User;
import com.obtenor.paint.utils.AES_ECB_Cipher;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The signed-in account of the app, kept once per process. Every account, captcha, binding, order
 * and package request goes to the account server through UserService. Requests that callers chain
 * are returned as Observables that run on the io scheduler; the others block and must be called
 * off the UI thread.
 *
 * The pro flag is set only from the server's isPro answer (checkPro); it starts false and is
 * cleared on logout.
 */
public class PanelUserManager {

    /**
     * Told when an account signs in or out, and of the other account events the user screens send.
     */
    public interface UserLoginListener {
        void onLogin(User user);

        void onLogout(User user);

        default void onRegister(User user) {
        }

        default void onPayDone(User user) {
        }

        /** The user screens are asked to close, for example after a binding changed. */
        default void onUserDismiss() {
        }
    }

    /** Sent as "terminal" with logins, so the server knows the kind of client. */
    private static final String TERMINAL = "android";
    private static final int MAX_PASSWORD_LENGTH = 20;
    private static final int ORDER_PAGE_SIZE = 20;
    private static final String PREFS = "panel_user";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";

    /**
     * WeChat open platform app id used for WeChat login and pay; it comes from the setting
     * "wechat.app.id" and is empty when none is set, in which case WeChat requests are not sent.
     */
    public static String wxAppId = System.getProperty("wechat.app.id", "");

    /** Whether the Huawei device check is still in force; SplashActivity turns it off. */
    public static boolean checkHw = true;
    /** Set by the login screens when the account signed in with a Huawei ID. */
    public static boolean huaweiLogin = false;
    /** Set by the login screens when the account signed in with an Honor ID. */
    public static boolean honorLogin = false;

    private static volatile PanelUserManager instance;

    private final Context context;
    private final List<UserLoginListener> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean login = false;
    private volatile boolean pro = false;
    private long id = 0;
    private String userName = "";
    private String mobile = "";
    private String email = "";
    private int role = 0;
    private String channel = "";
    private String errorInfo = "";

    /** Account and password of the last password login, kept until saveAccount stores them. */
    private String account = "";
    private String password = "";

    private IDiffDevOAuth diffDevOAuth;
    private String wxSdkTicket;

    private PanelUserManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PanelUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PanelUserManager.class) {
                if (instance == null) {
                    instance = new PanelUserManager(context);
                }
            }
        }
        return instance;
    }

    public static int getMAxPassword_length() {
        return MAX_PASSWORD_LENGTH;
    }

    public static String gsonToString(Object o) {
        return new Gson().toJson(o);
    }

    private UserService service() throws IOException {
        UserService s = UserServiceImpl.getUserService(context, "");
        if (s == null) {
            throw new IOException("no user service");
        }
        return s;
    }

    /** Runs the request on the io scheduler; a missing service ends it with an error. */
    private <T> Observable<T> async(java.util.concurrent.Callable<io.reactivex.Flowable<T>> request) {
        return Observable.defer(() -> request.call().toObservable()).subscribeOn(Schedulers.io());
    }

    // ---------------------------------------------------------------- state

    public boolean isLogin() {
        return login;
    }

    public boolean isPro() {
        return pro;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getRole() {
        return role;
    }

    /** The message of the last failed request, or "" when none failed. */
    public String getErrorInfo() {
        return errorInfo;
    }

    public void setLocalEmail(String email) {
        this.email = email == null ? "" : email;
    }

    private User currentUser() {
        return new User(id, channel, role);
    }

    private void setError(String msg) {
        errorInfo = msg == null ? "" : msg;
    }

    /**
     * Takes over a login answer: the access token goes to the service client, the account fields
     * are kept, and the pro state is asked for. Returns whether the answer was a success.
     */
    private boolean applyLogin(Response<LoginResult> response) {
        LoginResult r = response.body();
        if (!response.isSuccessful() || r == null) {
            setError(response.message());
            return false;
        }
        if (!r.isSuccess() || r.getResult() == null) {
            setError(r.getMsg());
            return false;
        }
        LoginResult.ResultBean b = r.getResult();
        UserServiceImpl.token = b.getToken() == null ? "" : b.getToken();
        id = b.getId();
        userName = b.getUserName() == null ? "" : b.getUserName();
        mobile = b.getMobile() == null ? "" : b.getMobile();
        email = b.getEmail() == null ? "" : b.getEmail();
        role = b.getRole();
        channel = b.getChannel() == null ? "" : b.getChannel();
        login = true;
        setError("");
        checkPro();
        return true;
    }

    private void clearLocal() {
        login = false;
        pro = false;
        ProStateTracker.pro = false;
        UserServiceImpl.token = "";
        id = 0;
        userName = "";
        mobile = "";
        email = "";
        role = 0;
        channel = "";
    }

    private UserRequest accountRequest(String account, String password, String captcha) {
        UserRequest request = new UserRequest();
        if (Utils.isEmailFormat(account)) {
            request.setEmail(account);
        } else {
            request.setMobile(account);
        }
        request.setPassword(password);
        request.setCaptcha(captcha);
        request.setTerminal(TERMINAL);
        return request;
    }

    // ---------------------------------------------------------------- login

    /**
     * Signs in with a mobile number or email and a password on a new thread; the result is handed
     * to the callback there. A success keeps the account for saveAccount and auto login.
     */
    public void login(String account, String password, Consumer<Boolean> callback) {
        Utils.runInNewThread(ignore -> {
            boolean ok = loginSync(account, password);
            if (callback != null) {
                callback.accept(ok);
            }
        });
    }

    private boolean loginSync(String account, String password) {
        try {
            boolean ok = applyLogin(service().loginSync(accountRequest(account, password, "")).execute());
            if (ok) {
                this.account = account;
                this.password = password;
                saveAccount();
            }
            return ok;
        } catch (Exception e) {
            XLog.error("login", e);
            setError(e.getMessage());
            return false;
        }
    }

    public boolean wechatLogin(String code) throws IOException {
        return applyLogin(service().wxLogin(code, TERMINAL).execute());
    }

    public boolean hwLogin(String openId, String name) throws IOException {
        return applyLogin(service().hwLogin(openId, name, TERMINAL).execute());
    }

    public boolean HonorLogin(String openId, String name) throws IOException {
        return applyLogin(service().HonorLogin(openId, name, TERMINAL).execute());
    }

    /** Signs out on the server and forgets the account here, whatever the server answers. */
    public BaseResult logout() throws IOException {
        try {
            BaseResult r = service().logout().execute().body();
            return r != null ? r : new BaseResult();
        } finally {
            clearLocal();
            clearAutoLogin();
        }
    }

    /** Deletes the account on the server; a success also signs out here. */
    public BooleanResult unregister() throws IOException {
        BooleanResult r = service().unregister().execute().body();
        if (r != null && r.isSuccess() && r.isResult()) {
            clearLocal();
            clearAutoLogin();
        } else if (r != null) {
            setError(r.getMsg());
        }
        return r;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the account and password of the last password login for auto login. */
    public void saveAccount() {
        if (account.isEmpty() || password.isEmpty()) {
            return;
        }
        prefs().edit()
                .putString(KEY_ACCOUNT, account)
                .putString(KEY_PASSWORD, AES_ECB_Cipher.INSTANCE.encrypt(context, password))
                .apply();
    }

    public boolean hasLoginSaved() {
        SharedPreferences p = prefs();
        return !p.getString(KEY_ACCOUNT, "").isEmpty() && !p.getString(KEY_PASSWORD, "").isEmpty();
    }

    public void clearAutoLogin() {
        account = "";
        password = "";
        prefs().edit().remove(KEY_ACCOUNT).remove(KEY_PASSWORD).apply();
    }

    /** Signs in with the stored account, blocking; returns whether that worked. */
    public boolean autoLogin() {
        if (login || !hasLoginSaved()) {
            return login;
        }
        SharedPreferences p = prefs();
        try {
            String savedPassword = AES_ECB_Cipher.INSTANCE.decrypt(context, p.getString(KEY_PASSWORD, ""));
            boolean ok = loginSync(p.getString(KEY_ACCOUNT, ""), savedPassword);
            if (ok) {
                sendLoginEvent();
            }
            return ok;
        } catch (Exception e) {
            XLog.error("auto login", e);
            return false;
        }
    }

    /**
     * Asks the server whether the account is pro, blocking. Only this answer sets the pro state;
     * a failed request leaves it as it was and returns false.
     */
    public boolean checkPro() {
        if (!login) {
            pro = false;
            ProStateTracker.pro = false;
            return false;
        }
        try {
            BooleanResult r = service().isPro().execute().body();
            if (r == null) {
                return false;
            }
            pro = r.isSuccess() && r.isResult();
            ProStateTracker.pro = pro;
            return pro;
        } catch (Exception e) {
            XLog.error("check pro", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- register and passwords

    public boolean register(String mobile, String password, String captcha) throws IOException {
        return registered(service().register(accountRequest(mobile, password, captcha)).execute());
    }

    public boolean registerByEmail(String email, String password, String captcha) throws IOException {
        UserRequest request = accountRequest(email, password, captcha);
        request.setEmail(email);
        request.setMobile(null);
        return registered(service().registerByEmail(request).execute());
    }

    private boolean registered(Response<RegisterResult> response) {
        RegisterResult r = response.body();
        if (r == null) {
            setError(response.message());
            return false;
        }
        if (!r.isSuccess()) {
            setError(r.getMsg());
            return false;
        }
        setError("");
        return true;
    }

    /** Changes the password; the new one is what saveAccount stores afterwards. */
    public Observable<BaseResult> updatePassword(String oldPassword, String newPassword) {
        return async(() -> service().updatePassword(new UpdatePasswordParam(oldPassword, newPassword)))
                .doOnNext(r -> {
                    if (r.isSuccess() && !account.isEmpty()) {
                        password = newPassword;
                    }
                });
    }

    public Observable<BaseResult> resetPassword(String account, String newPassword, String captcha) {
        ResetPasswordParam param = Utils.isEmailFormat(account)
                ? new ResetPasswordParam(null, account, newPassword, captcha)
                : new ResetPasswordParam(account, null, newPassword, captcha);
        return async(() -> service().resetPassword(param));
    }

    public boolean updateInfo(String userName, String nickName) {
        try {
            BooleanResult r = service().updateInfo(new UpdateUserParam(userName, nickName)).execute().body();
            if (r != null && r.isSuccess() && r.isResult()) {
                this.userName = userName;
                return true;
            }
            setError(r == null ? "" : r.getMsg());
        } catch (Exception e) {
            XLog.error("update info", e);
        }
        return false;
    }

    // ---------------------------------------------------------------- captchas and checks

    public Observable<BooleanResult> sendSmsCaptcha(String phone) {
        return async(() -> service().sendSmsCaptcha(phone));
    }

    /** Sends a code to a number whether or not an account uses it (password reset, binding). */
    public Observable<BooleanResult> sendSmsCaptchaNoCheck(String phone) {
        return async(() -> service().sendValidCode(phone));
    }

    public Observable<BooleanResult> checkSmsCaptcha(String phone, String captcha) {
        return async(() -> service().checkSmsCaptcha(phone, captcha));
    }

    /** Sends a register code by email, in English outside China. */
    public Observable<BooleanResult> sendEmailCapthca(String email) {
        if (PanelUtils.isChinese) {
            return async(() -> service().sendEmailCaptcha(email));
        }
        return async(() -> service().sendEmailCaptchaEn(email));
    }

    public Observable<BooleanResult> sendEmailCapthcaNo(String email) {
        return async(() -> service().sendEmailCaptchaNo(email));
    }

    /** As sendEmailCapthcaNo, but the English mail is sent when the context is not Chinese. */
    public Observable<BooleanResult> sendEmailCapthcaNo(Context context, String email) {
        if (Utils.isZh(context)) {
            return sendEmailCapthcaNo(email);
        }
        return async(() -> service().sendEmailCaptchaEn(email));
    }

    public Observable<BooleanResult> checkEmailCaptcha(String email, String captcha) {
        return async(() -> service().checkEmailCaptcha(email, captcha));
    }

    public Observable<BooleanResult> checkEmailCaptchaNo(String email, String captcha) {
        return async(() -> service().checkEmailCaptchaNo(email, captcha));
    }

    /** The result is true while no account uses the email. */
    public Observable<BooleanResult> checkEmail(String email) {
        return async(() -> service().checkEmail(email));
    }

    /** The same question as checkEmail, asked by the screens of an existing account. */
    public Observable<BooleanResult> checkEmailAccount(String email) {
        return checkEmail(email);
    }

    /** The result is true while no account uses the mobile number. */
    public Observable<BooleanResult> checkMobileAccount(String mobile) {
        return async(() -> service().checkMobile(mobile));
    }

    public Observable<StringResult> getUserMobile(long id) {
        return async(() -> service().userMobile(id));
    }

    // ---------------------------------------------------------------- bindings

    public Observable<BooleanResult> isBindMobile() {
        return async(() -> service().isBindMobile());
    }

    public Observable<BooleanResult> isBindEmail() {
        return async(() -> service().isBindEmail());
    }

    public Observable<BooleanResult> isBindWechat() {
        return async(() -> service().isBindWechat());
    }

    public Observable<BooleanResult> isBindHuaWei() {
        return async(() -> service().isBindHuaWei());
    }

    public Observable<BooleanResult> isBindHonor() {
        return async(() -> service().isBindHonor());
    }

    public Observable<BooleanResult> bindWechat(String code) {
        return async(() -> service().bindWechat(code));
    }

    public Observable<BooleanResult> bindHuaWei(String code) {
        return async(() -> service().bindHuaWei(code));
    }

    public Observable<BooleanResult> bindHonor(String code) {
        return async(() -> service().bindHonor(code));
    }

    public Observable<BooleanResult> setMobile(String mobile, String captcha) {
        return async(() -> service().setMobile(new UserSetMobileParam(mobile, captcha)))
                .doOnNext(r -> {
                    if (r.isSuccess() && r.isResult()) {
                        this.mobile = mobile;
                    }
                });
    }

    public Observable<BooleanResult> setEmail(String email, String captcha) {
        return async(() -> service().setEmail(new UserSetEmailParam(email, captcha)))
                .doOnNext(r -> {
                    if (r.isSuccess() && r.isResult()) {
                        this.email = email;
                    }
                });
    }

    // ---------------------------------------------------------------- WeChat

    private IWXAPI wxApi() {
        if (wxAppId == null || wxAppId.isEmpty()) {
            return null;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        if (!api.isWXAppInstalled()) {
            return null;
        }
        api.registerApp(wxAppId);
        return api;
    }

    /** Asks the WeChat app for a login code; false when WeChat cannot be reached. */
    public boolean sendWechatLoginReq() {
        IWXAPI api = wxApi();
        if (api == null) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "note_login";
        return api.sendReq(req);
    }

    /** Opens WeChat pay for an order placed on the server; false when WeChat cannot be reached. */
    public static boolean sendWechatPay(String partnerId, String prepayId) {
        PanelUserManager m = instance;
        if (m == null) {
            return false;
        }
        IWXAPI api = m.wxApi();
        if (api == null) {
            return false;
        }
        PayReq req = new PayReq();
        req.appId = wxAppId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        return api.sendReq(req);
    }

    /**
     * Fetches the WeChat SDK ticket the QR login is signed with: the account server hands out the
     * access token, WeChat the ticket. With a listener the QR login starts as well.
     */
    public void preloadWechatLoginQr(OAuthListener listener) {
        Utils.runInNewThread(ignore -> {
            String ticket = loadWxSdkTicket();
            if (listener != null) {
                startQrAuth(ticket, listener);
            }
        });
    }

    /** Starts a WeChat QR login; the QR image and the result come to the listener. */
    public void getWechatLoginQr(OAuthListener listener) {
        preloadWechatLoginQr(listener);
    }

    private synchronized String loadWxSdkTicket() {
        if (wxSdkTicket != null) {
            return wxSdkTicket;
        }
        try {
            ResponseBody body = service().wxAc().blockingFirst();
            String accessToken = body.string().trim();
            WXTicketResult r = WxServiceImpl.getUserService(context, "").getWxTicket(accessToken, 2).blockingFirst();
            if (r != null && r.getErrcode() == 0 && r.getTicket() != null) {
                wxSdkTicket = r.getTicket();
            } else if (r != null) {
                setError(r.getErrmsg());
            }
        } catch (Exception e) {
            XLog.error("wechat ticket", e);
        }
        return wxSdkTicket;
    }

    private void startQrAuth(String ticket, OAuthListener listener) {
        if (ticket == null || wxAppId == null || wxAppId.isEmpty()) {
            listener.onAuthFinish(com.tencent.mm.opensdk.diffdev.OAuthErrCode.WechatAuth_Err_NormalErr, null);
            return;
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = sha1("appid=" + wxAppId + "&noncestr=" + nonce + "&sdk_ticket=" + ticket
                + "&timestamp=" + timestamp);
        synchronized (this) {
            if (diffDevOAuth == null) {
                diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
            }
            diffDevOAuth.stopAuth();
            diffDevOAuth.auth(wxAppId, "snsapi_userinfo", nonce, timestamp, signature, listener);
        }
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Ends a running QR login and drops its listeners. */
    public synchronized void clearWechatQr() {
        if (diffDevOAuth != null) {
            diffDevOAuth.stopAuth();
            diffDevOAuth.removeAllListeners();
        }
    }

    // ---------------------------------------------------------------- purchase

    public Observable<PayProResult> payPro() {
        return async(() -> service().payPro());
    }

    /** Places the pro order for this device (its description is the body). */
    public Observable<PayProResult> payPro2(String device) {
        return async(() -> service().payPro2(device));
    }

    public Observable<StringResult> googlePayPro(GooglePayOrder order) {
        return async(() -> service().googlePay(order));
    }

    public Observable<StringResult> huaweiPayPro(HuaweiPayOrder order) {
        return async(() -> service().huaweiPay(order));
    }

    public Observable<UserPackageInfo> getUserPackageInfo() {
        return async(() -> service().getUserPakgeInfo());
    }

    public Observable<UserPackageInfo> gvGetUserPackageInfo(String mac) {
        return async(() -> service().gvGetUserPakgeInfo(mac));
    }

    public Observable<MonthPackageListResult> getMonthPackages() {
        return async(() -> service().getMonthPackages());
    }

    public Observable<TimePackageListResult> getTimePackages() {
        return async(() -> service().getTimePackages());
    }

    public Observable<GetOrderResult> placeOrder(String packageType, int packageId) {
        return async(() -> service().getOrder(new OrderParam(packageType, packageId, "")));
    }

    public Observable<WXPlaceOrderResult> getPayInfoByWechat(String packageType, int packageId) {
        return async(() -> service().getPayInfoByWechat(new OrderParam(packageType, packageId, "")));
    }

    /** Blocking; the result text is "success" once the order is paid. */
    public StringResult getOrderStatus(String orderNo) throws IOException {
        StringResult r = service().getOrderStatus(orderNo).execute().body();
        return r != null ? r : new StringResult();
    }

    public Observable<GetOrderListResult> getOrderInofs(int page) {
        return async(() -> service().getOrderList(new GetOrderListParam(page, ORDER_PAGE_SIZE)));
    }

    public Observable<GetOrderListResult> gvGetOrderInofs(int page) {
        return async(() -> service().gvGetOrderList(new GetOrderListParam(page, ORDER_PAGE_SIZE)));
    }

    public Observable<LongResult> buyBySn(String sn, String mac, String device) {
        return async(() -> service().buyBySn(sn, mac, device));
    }

    public Observable<BooleanResult> applyInvoices(String invoiceTitle, String taxNumber, String consignee,
                                                   String shippingAddress, String shippingMobile, String orderSns) {
        InvoiceParam param = new InvoiceParam(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile, orderSns);
        return async(() -> service().applyInvoices(param));
    }

    public Observable<BooleanResult> gvApplyInvoices(String invoiceTitle, String taxNumber, String consignee,
                                                     String shippingAddress, String shippingMobile, String orderSns) {
        InvoiceParam param = new InvoiceParam(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile, orderSns);
        return async(() -> service().gvApplyInvoices(param));
    }

    // ---------------------------------------------------------------- rooms and news

    /** Reports minutes spent in a room, blocking. */
    public LongResult updateRoomTime(String roomName, int minutes) throws IOException {
        return service().updateRoomTime(new UpdateRoomTimeParam(roomName, minutes)).execute().body();
    }

    /** Fetches the news list, blocking, and hands it to the callback (null when it failed). */
    public void getNews(Consumer<NoteNews> callback) {
        NoteNews news = null;
        try {
            String s = service().news().blockingFirst().string();
            news = new Gson().fromJson(s, NoteNews.class);
        } catch (Exception e) {
            XLog.error("news", e);
        }
        try {
            callback.accept(news);
        } catch (Exception e) {
            XLog.error("news", e);
        }
    }

    // ---------------------------------------------------------------- events

    public void addOnUserLoginListener(UserLoginListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnUserLoginListener(UserLoginListener listener) {
        listeners.remove(listener);
    }

    public void sendLoginEvent() {
        User user = currentUser();
        for (UserLoginListener l : listeners) {
            l.onLogin(user);
        }
    }

    public void sendLogoutEvent() {
        User user = currentUser();
        for (UserLoginListener l : listeners) {
            l.onLogout(user);
        }
    }

    public void sendRegisterEvent() {
        User user = currentUser();
        for (UserLoginListener l : listeners) {
            l.onRegister(user);
        }
    }

    public void sendPayDoneEvent() {
        User user = currentUser();
        for (UserLoginListener l : listeners) {
            l.onPayDone(user);
        }
    }

    public void sendUserDismissEvent() {
        for (UserLoginListener l : listeners) {
            l.onUserDismiss();
        }
    }
}
