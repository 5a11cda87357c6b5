/*
 * Builds and caches one Retrofit UserService for the account server. Its OkHttpClient accepts a
 * server whose leaf certificate carries one of three stored RSA public keys. getUserService picks
 * the base URL on every call: the international host when PanelUtils.isChinese is false,
 * overridden by otherUrl when set. It builds the client only while no instance is cached, and
 * resetUserService clears the cache and flips otherUrl to the other host. checkServer probes the
 * server off-thread and triggers that reset and rebuild. An unknown key on the Chinese path makes
 * the trust manager start updateUserPk, which may replace PK for later handshakes.
 */
package com.obtenor.paint.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserServiceImpl {
    /**
     * Leading part of USER_AGENT; the app's version name follows it directly, e.g. "Note/2.1".
     */
    private static final String SERVICE_APP = "Note/";
    /**
     * Set only while a service is being built; the interceptor reads it on every request, so a
     * rebuild after a reset picks up a fresh value.
     */
    private static String USER_AGENT = "";

    public static String BASE_URL = "https://account.service.example:29081";

    /**
     * OLD_PK, NEW_PK and PK are lowercase hex strings compared character for character in
     * isKnownServerKey; a certificate passes if its key matches any of the three.
     */
    private static String OLD_PK = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100dabcd5d9ed50b07feb92d6e7d2650958525a36d6613f1c6cf5633bd8e32a236102810e92113eec27ac5b5d0fde8c57c0f1a8a5bc665d15cc2de06f096a0da2c2da14e90a27b6e8bd75975de22258c9399263759a31a6a004379fda31e42ded91970050ce46a6de4cd5ab049f4b47f03b6f7e2cc8730988bcef232cc3a8e92ca447fbf2b6beb06776848516b78bba145fc27df22a29bfd61b878b35cacd221ca33cf0fc8a6076ed0bf551f664badc1b3991eb66822c14ef9efb803563d9289c517323243f6128536d9141bde29c09acb19691852c949ed8c72ac771254305c09a2b71a441d3dc58cf3cce22b5ca158b77ebd227724769c4633df50d97f2b8ae9d0203010001";
    private static String NEW_PK = "30820122300d06092a864886f70d01010105000382010f003082010a02820101009dd7736a7a36f8520fbcf300999dec8120d964eea4533a79f5650bbf46e78813e7166472317caa43fed2c5e55efa4c16f2631f328eaaa0256661182b293df393e30631767d1ad16685d75930d766bf61f97f5d17bff8201149db5e50741ab016de8ec4b08eec9445307b5824e18d3782baff3010ac549170c799fa10998b8aa3155a3a07c8a727a9bc09aac34248e7589b29afbd74c296915fe377b6e7a88b6093652f42f8903e0b82e3512dbd0cbf4f2470c8fb26897f21f547e33b7c35f5a41aac4854eca93b0b287d6c864b41ee8b49d0e64befdbbdab3086c5f62649824b5c0563a09361c4cac18fd24616b653a2d21831fab893b3e5ba45c4a12f128a0b0203010001";
    /**
     * Of the three keys, only PK is replaced at runtime, by updateUserPk when the server returns a
     * non-empty body.
     */
    private static String PK = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100dabcd5d9ed50b07feb92d6e7d2650958525a36d6613f1c6cf5633bd8e32a236102810e92113eec27ac5b5d0fde8c57c0f1a8a5bc665d15cc2de06f096a0da2c2da14e90a27b6e8bd75975de22258c9399263759a31a6a004379fda31e42ded91970050ce46a6de4cd5ab049f4b47f03b6f7e2cc8730988bcef232cc3a8e92ca447fbf2b6beb06776848516b78bba145fc27df22a29bfd61b878b35cacd221ca33cf0fc8a6076ed0bf551f664badc1b3991eb66822c14ef9efb803563d9289c517323243f6128536d9141bde29c09acb19691852c949ed8c72ac771254305c09a2b71a441d3dc58cf3cce22b5ca158b77ebd227724769c4633df50d97f2b8ae9d0203010001";
    /**
     * Starts at 0, so the first unknown key seen on the Chinese path always triggers updateUserPk
     * unless the current time is 5000 or less.
     */
    private static long lastPkTime;

    // The setting "account.service.url" points the client at another account server.
    private static String otherUrl = System.getProperty("account.service.url");


    private UserServiceImpl() {
    }

    // 检查服务器是否可用，不可用时切换服务器地址
    public static void checkServer(Activity activity) {
        // service.check().execute() blocks on the network, so the probe runs on a new thread
        // rather than the caller's.
        Utils.runInNewThread(ignore -> {
            // res means "switch hosts"; it starts true, so an exception, a null body or any text
            // other than exactly "welcome" (for example "welcome " with a trailing space) leads to
            // a switch.
            boolean res = true;
            try {
                // Builds the service on first use with the current BASE_URL; the customer argument
                // is not read by getUserService.
                UserService service = UserServiceImpl.getUserService(activity, "");
                ResponseBody result = (ResponseBody) service.check().execute().body();
                if (result != null) {
                    String str = result.string();
                    if (str != null && str.equals("welcome")) {
                        res = false;
                    }
                }
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }

            if (res) {
                // resetUserService must run first: it empties the cache and sets otherUrl, and the
                // following getUserService then takes otherUrl as BASE_URL and builds a client for
                // it.
                resetUserService();
                getUserService(activity, "");
            }
        });
    }

    /**
     * 获取SSLSocketFactory
     */
    private static SSLSocketFactory getCertificates(Context context, String certFileName) {
        // Loads one certificate from the app's assets into an empty key store under alias "0" and
        // returns a TLS socket factory that trusts only that certificate; any failure prints the
        // trace and yields null.
        try {
            //获取Assets资源管理
            InputStream caInput = context.getAssets().open(certFileName);
            //通过证书工厂得到自签名证书对象集合
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty in-memory store; setCertificateEntry would throw on
            // an uninitialised key store.
            keyStore.load(null);
            //通过证书工厂得到自签名证书对象
            Certificate certificate = certificateFactory.generateCertificate(caInput);
            keyStore.setCertificateEntry("0", certificate);
            //通过默认信任的TrustManagerFactory、密钥管理器、实例化安全套接字协议的SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            // 返回构建好的SSLSocketFactory工厂
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Non-RSA keys are rejected outright. For RSA, the encoded key bytes are read as a positive
     * integer and printed in lowercase hex, e.g. bytes 0x30 0x82 give "3082". A leading zero byte
     * would be dropped, but the stored strings start with "30".
     */
    private static boolean isKnownServerKey(Certificate cert) {
        if (!(cert.getPublicKey() instanceof RSAPublicKey)) {
            return false;
        }
        String encode = new BigInteger(1 /* positive */, cert.getPublicKey().getEncoded()).toString(16);
        return encode.equals(PK) || encode.equals(OLD_PK) || encode.equals(NEW_PK);
    }

    // 国内版只接受已知公钥的服务器证书
    private static OkHttpClient.Builder getUnSaveBuilder() {
        // Finds the platform's first X509TrustManager to use as the fallback validator; failing to
        // find one aborts the whole builder.
        try {
            TrustManagerFactory platformTmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted CA store.
            platformTmf.init((KeyStore) null);
            X509TrustManager defaultTm = null;
            for (TrustManager tm : platformTmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTm = (X509TrustManager) tm;
                    break;
                }
            }
            if (defaultTm == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            final X509TrustManager platformTrustManager = defaultTm;
            // The single manager in this array is used both for the SSLContext and as the trust
            // manager handed to OkHttp, so both see the same checks.
            final TrustManager[] trustAllCerts = {
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                                throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // An empty or missing chain leaves no leaf key to compare, so the
                            // handshake is refused.
                            if (chain == null || chain.length <= 0) {
                                throw new CertificateException("checkServerTrusted: Expected public key: user got public key length");
                            }
                            // Only the leaf certificate chain[0] is compared; a match returns at
                            // once, so no platform chain validation runs for a pinned key.
                            if (isKnownServerKey(chain[0])) {
                                return;
                            }
                            // On the non-Chinese path, unknown keys go to the platform trust
                            // manager, whose CertificateException ends the handshake if the chain
                            // is not trusted.
                            if (!PanelUtils.isChinese) {
                                platformTrustManager.checkServerTrusted(chain, authType);
                                return;
                            }
                            // 检查时间，不要频繁更新
                            long nowTime = Utils.currentTime();
                            // Throttles key refreshes: with lastPkTime 12000, a failure at 15000
                            // (gap 3000) starts no update, while one at 17001 (gap 5001) does and
                            // stores 17001.
                            if (nowTime - lastPkTime > 5000) {
                                updateUserPk();
                                lastPkTime = nowTime;
                            }
                            // The current handshake fails even when an update starts; a newly
                            // fetched PK can only let a later connection through.
                            throw new CertificateException("checkServerTrusted: Expected public key: user got public key");
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            // The context is initialised with the custom manager array, so the platform defaults
            // are consulted only through the fallback call in checkServerTrusted.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0])
                    .hostnameVerifier((hostname, session) -> {
                        try {
                            Certificate[] peerCerts = session.getPeerCertificates();
                            if (peerCerts.length > 0 && isKnownServerKey(peerCerts[0])) {
                                return true;
                            }
                        } catch (SSLPeerUnverifiedException e) {
                            return false;
                        }
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    });
        } catch (Exception e) {
            // Setup failures surface as unchecked exceptions from getUserService rather than as a
            // null result.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized on the class together with resetUserService. BASE_URL is recomputed on every
     * call but read only during a build, so a change reaches the service only after a reset. The
     * customer argument is not read.
     */
    public synchronized static UserService getUserService(Context context, String customer) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.service.example:8125";
        }
        if (otherUrl != null) {
            BASE_URL = otherUrl;
        }

        if (userService == null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;

            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Returns null without caching anything, so the next call tries the package lookup
                // again.
                return null;
            }
            // Produces, for example, "Note/2.1 Android/30 |<model>| <customer>".
            USER_AGENT = SERVICE_APP + pi.versionName + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();

            client = getUnSaveBuilder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(chain -> {
                        // When a request carries an xurl query parameter, its value replaces the
                        // entire request URL, so Retrofit methods can reach hosts outside
                        // BASE_URL.
                        String xurl = chain.request().url().queryParameter("xurl");
                        Request request ;
                        if (xurl == null) {
                            // The token is read at request time, so assigning
                            // UserServiceImpl.token takes effect without rebuilding the client.
                            request = chain.request().newBuilder()
                                    .addHeader("User-Agent", USER_AGENT)
                                    .addHeader("cookie", "access-token=" + token)
                                    .addHeader("Connection", "close").build();
                        } else {
                            request = chain.request().newBuilder()
                                    .addHeader("User-Agent", USER_AGENT)
                                    .addHeader("cookie", "access-token=" + token)
                                    .addHeader("Connection", "close")
                                    .url(xurl)
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();

            // The Gson and RxJava2 factories let UserService methods return parsed objects and Rx
            // types; baseUrl fixes the host until the next reset.
            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(UserService.class);
        }
        return userService;
    }

    /**
     * Both are replaced only inside synchronized builders; volatile lets updateUserPk read
     * userService without taking the lock.
     */
    private static volatile OkHttpClient client;
    private static volatile UserService userService;
    /**
     * Sent as the access-token cookie on every request; an empty string still sends
     * "access-token=".
     */
    public static String token = "";

    /**
     * Flips the target host: with BASE_URL on the international host, otherUrl becomes the account
     * host, and any other value, including one from the system property, yields the international
     * host. BASE_URL itself changes only on the next getUserService call.
     */
    public static synchronized void resetUserService() {
        userService = null;
        if ("https://intl.service.example:8125".equals(BASE_URL)) {
            otherUrl = "https://account.service.example:29081";
        } else {
            otherUrl = "https://intl.service.example:8125";
        }
    }

    /**
     * Needs a built service and an https base URL, otherwise it does nothing. It fetches the key
     * on a new thread via the cached service, and the network work is moved to the IO scheduler by
     * subscribeOn.
     */
    public static void updateUserPk() {
        UserService service = userService;
        XLog.dbg("updateUserPk: " + service);
        if (service == null || !BASE_URL.startsWith("https://")) {
            return ;
        }
        Utils.runInNewThread(ignore ->
                service.userPk().toObservable()
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<ResponseBody>() {
                            @Override
                            public void onSubscribe(Disposable d) { }

                            @Override
                            public void onNext(ResponseBody tResponse) {
                                try {
                                    String pk = tResponse.string();
                                    // An empty body keeps the current PK. A non-empty one must be
                                    // lowercase hex of the encoded key to ever match in
                                    // isKnownServerKey.
                                    if (!pk.isEmpty()) {
                                        PK = pk;
                                    }
                                } catch (IOException e) {
                                    XLog.error("user pk", e);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("user pk", e);
                            }

                            @Override
                            public void onComplete() { }
                        })
        );
    }

    /**
     * Same host selection, client and interceptor as the Context overload, but the version comes
     * from panelManager, so there is no package lookup and no null return; the debug lines tell
     * the two interceptor branches apart in logs.
     */
    public synchronized static UserService getUserService(PanelManager panelManager, String customer) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.service.example:8125";
        }
        if (otherUrl != null) {
            BASE_URL = otherUrl;
        }

        if (userService == null) {
            USER_AGENT = SERVICE_APP + panelManager.getVersionName() + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();
            client = getUnSaveBuilder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(chain -> {
                        String xurl = chain.request().url().queryParameter("xurl");
                        Request request ;
                        if (xurl == null) {
                            XLog.dbg("获取token111");
                            request = chain.request().newBuilder()
                                    .addHeader("User-Agent", USER_AGENT)
                                    .addHeader("cookie", "access-token=" + token)
                                    .addHeader("Connection", "close").build();
                        } else {
                            XLog.dbg("获取token222");
                            request = chain.request().newBuilder()
                                    .addHeader("User-Agent", USER_AGENT)
                                    .addHeader("cookie", "access-token=" + token)
                                    .addHeader("Connection", "close")
                                    .url(xurl)
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();

            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(UserService.class);
        }
        return userService;
    }
}
