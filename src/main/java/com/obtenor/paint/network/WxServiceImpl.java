/*
 * Builds and caches one Retrofit WxService on an OkHttpClient that uses the platform's default TLS
 * trust. Its interceptor adds a User-Agent, the access-token cookie and Connection: close to each
 * request, and redirects to the xurl query parameter when one is present. Each getUserService
 * overload builds only while nothing is cached. resetUserService clears the cache and flips
 * BASE_URL between the two hosts, so the next build uses the other one.
 */
package com.obtenor.paint.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtenor.paint.core.PanelManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class WxServiceImpl {
    private static final String SERVICE_APP = "Note/";
    /**
     * Assigned only during a build and read by the interceptor on each request.
     */
    private static String USER_AGENT = "";

    /**
     * Not changed by either getUserService overload; only resetUserService reassigns it.
     */
    public static String BASE_URL = "https://account.service.example:29081";

    /**
     * Starts null and is written only by resetUserService, which copies it into BASE_URL right
     * away.
     */
    private static String otherUrl;

    private WxServiceImpl() {
    }

    /**
     * 获取SSLSocketFactory
     */
    private static SSLSocketFactory getCertificates(Context context, String certFileName) {
        // Puts one asset certificate into an empty key store under alias "0" and returns a TLS
        // factory trusting only it; on any failure it prints the trace and returns null.
        try {
            //获取Assets资源管理
            InputStream caInput = context.getAssets().open(certFileName);
            //通过证书工厂得到自签名证书对象集合
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty in-memory store must be initialised before setCertificateEntry can be
            // called.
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
     * Returns null without caching when the package lookup fails, so a later call retries; the
     * customer argument is not read.
     */
    public synchronized static WxService getUserService(Context context, String customer) {
        if (userService == null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;

            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            // For example "Note/2.1 Android/30 |<model>| <customer>".
            USER_AGENT = SERVICE_APP + pi.versionName + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();

        // 构建OkhttpClient.Builder
            client = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .retryOnConnectionFailure(true)
            .addInterceptor(chain -> {
                // A non-null xurl value replaces the whole request URL, while the added headers
                // stay the same.
                String xurl = chain.request().url().queryParameter("xurl");
                Request request ;
                if (xurl == null) {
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

            // The WxService methods carry absolute URLs, so BASE_URL here only supplies the base
            // that Retrofit requires.
            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(WxService.class);
        }
        return userService;
    }

    private static volatile OkHttpClient client;
    private static volatile WxService userService;
    /**
     * Sent as the access-token cookie on every request made through this client.
     */
    public static String token = "";

    /**
     * Each call toggles the host: from the international host to the account host, and from any
     * other value to the international host; the cached service is dropped so the next
     * getUserService builds against the new BASE_URL.
     */
    public static synchronized void resetUserService() {
        userService = null;
        if ("https://intl.service.example:8125".equals(BASE_URL)) {
            otherUrl = "https://account.service.example:29081";
        } else {
            otherUrl = "https://intl.service.example:8125";
        }
        BASE_URL = otherUrl;
    }



    /**
     * Same client and interceptor as the Context overload, with the version taken from
     * panelManager; this path cannot return null.
     */
    public synchronized static WxService getUserService(PanelManager panelManager, String customer) {
        if (userService == null) {
            USER_AGENT = SERVICE_APP + panelManager.getVersionName() + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();

            client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(chain -> {
                        String xurl = chain.request().url().queryParameter("xurl");
                        Request request ;
                        if (xurl == null) {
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

            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(WxService.class);
        }
        return userService;
    }
}
