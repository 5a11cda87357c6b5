/*
 * Lazily builds one shared BaiduNetdiskService on a single OkHttpClient. Either synchronized
 * overload creates it on first use, and every later call returns that instance whatever arguments
 * are passed. The client's interceptor adds a User-Agent, an access-token cookie and Connection:
 * close to each request. It also sends the request to the URL in an "xurl" query parameter when
 * one is present. The cookie reads the static token field when each request runs, so assigning
 * token changes the cookie on later requests.
 */
package com.obtenor.draw.baidusync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obtenor.paint.core.PanelManager;

import okhttp3.OkHttpClient;
import okhttp3.ConnectionSpec;

import java.util.Arrays;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaiduNetdiskServiceImpl {
    /**
     * Retrofit requires a base URL that ends in "/" and throws IllegalArgumentException otherwise.
     */
    public static String BASE_URL = "https://pan.baidu.com/";
    /**
     * Both volatile fields are written only inside the class-locked factory methods, and they are
     * set once until the process ends.
     */
    private static volatile BaiduNetdiskService userService;
    private static volatile OkHttpClient client;

    /**
     * Read by the interceptor on every request, not captured when the client is built.
     */
    public static String token = "";
    private static String USER_AGENT = "pan.baidu.com";

    private BaiduNetdiskServiceImpl() {
    }

    /**
     * Returns null when the app's own package info cannot be read, and the shared service stays
     * unset in that case.
     */
    public static synchronized BaiduNetdiskService getUserService(Context context, String token) {
        if (userService == null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(),
                        0
                );
            } catch (PackageManager.NameNotFoundException e) {
                // userService stays null here, so the next call to either overload tries to build
                // it again.
                return null;
            }
            String versionName = packageInfo.versionName;
            // CLEARTEXT is listed alongside the TLS specs, so plain http URLs, including ones
            // supplied through xurl, are allowed to connect.
            client = new OkHttpClient.Builder().connectionSpecs(
                    Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
            ).retryOnConnectionFailure(true).addInterceptor(chain -> {
                // "xurl" query parameter overrides the request url
                String xurl = chain.request().url().queryParameter("xurl");
                if (xurl == null) {
                    // Without xurl the request keeps its original URL and only gains the three
                    // headers.
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .addHeader("User-Agent", USER_AGENT)
                            .addHeader("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .addHeader("Connection", "close")
                            .build());
                } else {
                    // url(xurl) replaces the entire URL, including the other query parameters.
                    // OkHttp throws IllegalArgumentException if xurl is not a valid http or https
                    // URL.
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .addHeader("User-Agent", USER_AGENT)
                            .addHeader("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .addHeader("Connection", "close")
                            .url(xurl)
                            .build());
                }
            }).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build();
            userService = retrofit.create(BaiduNetdiskService.class);
        }
        return userService;
    }

    /**
     * Builds the same client and service as the Context overload, but skips the package lookup, so
     * it cannot return null. Whichever overload runs first creates the shared instance.
     */
    public static synchronized BaiduNetdiskService getUserService(PanelManager panelManager, String token) {
        if (userService == null) {
            client = new OkHttpClient.Builder().connectionSpecs(
                    Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
            ).retryOnConnectionFailure(true).addInterceptor(chain -> {
                // "xurl" query parameter overrides the request url
                String xurl = chain.request().url().queryParameter("xurl");
                if (xurl == null) {
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .addHeader("User-Agent", USER_AGENT)
                            .addHeader("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .addHeader("Connection", "close")
                            .build());
                } else {
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .addHeader("User-Agent", USER_AGENT)
                            .addHeader("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .addHeader("Connection", "close")
                            .url(xurl)
                            .build());
                }
            }).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build();
            userService = retrofit.create(BaiduNetdiskService.class);

        }
        return userService;
    }
}
