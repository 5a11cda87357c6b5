/*
 * Builds and caches one Retrofit XService on an OkHttpClient with a 30-second read timeout. Its
 * interceptor adds a User-Agent and Connection: close and redirects to the xurl query parameter
 * when present. BASE_URL is recomputed on each call, using the international host when not Chinese
 * and otherUrl when set, but it is applied only at the first build. Nothing here clears the cache,
 * so the host and User-Agent stay fixed afterwards.
 */
package com.obtenor.paint.network;

import android.os.Build;

import com.obtenor.paint.utils.PanelUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class XServiceImpl {
    public static final String SERVICE_APP = "Note/";
    public static String BASE_URL = "https://app.service.example";
    private static String USER_AGENT = "";

    // The setting "app.service.url" points the client at another app server.
    private static String otherUrl = System.getProperty("app.service.url");

    private XServiceImpl() {
    }

    /**
     * Passing null makes the first build use the default User-Agent.
     */
    public synchronized static XService getXService() {
        return getXService(null);
    }

    public synchronized static XService getXService(String userAgent) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.service.example:8126";
        }
        if (otherUrl != null) {
            BASE_URL = otherUrl;
        }

        // userAgent matters only on the first build; a later call with another value returns the
        // existing instance unchanged.
        if (XService == null) {
            if (userAgent == null) {
                // Produces "Note/100 Android/<sdk> |<model>| example".
                USER_AGENT = SERVICE_APP + "100" + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| example";
            } else {
                USER_AGENT = userAgent;
            }
            client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // When present, the xurl value replaces the whole request URL; unlike
                            // the account clients, no cookie is added.
                            String xurl = chain.request().url().queryParameter("xurl");
                            Request request ;
                            if (xurl == null) {
                                request = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("Connection", "close").build();
                            } else {
                                request = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("Connection", "close")
                                        .url(xurl)
                                        .build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();

            XService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(XService.class);
        }
        return XService;
    }


    private static volatile OkHttpClient client;
    /**
     * The field shares the interface's name: as an expression XService means this field, while
     * XService.class still names the interface type.
     */
    private static volatile XService XService;
}
