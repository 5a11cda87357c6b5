package com.obtenor.draw.baidusync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obtenor.paint.core.PanelManager;

import h.a0;
import h.l_2;

import java.util.Arrays;

import m.s;
import m.x.a.h_2;
import m.y.a.a;

/**
 * Holds one shared service and client; the first getUserService call builds them and later calls
 * return that instance whatever context or token they pass.
 */
public class BaiduNetdiskServiceImpl {
    public static String BASE_URL = "https://pan.baidu.com/";
    private static volatile BaiduNetdiskService userService;
    private static volatile a0 client;

    /**
     * The interceptor reads this on every request, so a new value applies to later requests
     * without rebuilding the client.
     */
    public static String token = "";
    private static String USER_AGENT = "pan.baidu.com";

    private BaiduNetdiskServiceImpl() {
    }

    /**
     * Returns null only when the package lookup fails; userService then stays unset, so a later
     * call tries again.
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
                return null;
            }
            String versionName = packageInfo.versionName;
            client = new a0.a().f(
                    Arrays.asList(l_2.d, l_2.e, l_2.f)
            ).R(true).a(chain -> {
                // "xurl" query parameter overrides the request url
                String xurl = chain.T().k().q("xurl");
                // Both branches add the same three headers; only the second also replaces the
                // request URL with the xurl value. "Connection: close" asks the server to close
                // the connection after each response.
                if (xurl == null) {
                    return chain.a(chain.T()
                            .h()
                            .a("User-Agent", USER_AGENT)
                            .a("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .a("Connection", "close")
                            .b());
                } else {
                    return chain.a(chain.T()
                            .h()
                            .a("User-Agent", USER_AGENT)
                            .a("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .a("Connection", "close")
                            .o(xurl)
                            .b());
                }
            }).d();
            s retrofit = new s.b_2()
                    .c(BASE_URL)
                    .b(a.f())
                    .a(h_2.d())
                    .g(client)
                    .e();
            userService = retrofit.b(BaiduNetdiskService.class);
        }
        return userService;
    }

    /**
     * Builds the same client as the Context overload but without the package lookup, so it never
     * returns null; whichever overload runs first creates the shared instance.
     */
    public static synchronized BaiduNetdiskService getUserService(PanelManager panelManager, String token) {
        if (userService == null) {
            client = new a0.a().f(
                    Arrays.asList(l_2.d, l_2.e, l_2.f)
            ).R(true).a(chain -> {
                // "xurl" query parameter overrides the request url
                String xurl = chain.T().k().q("xurl");
                if (xurl == null) {
                    return chain.a(chain.T()
                            .h()
                            .a("User-Agent", USER_AGENT)
                            .a("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .a("Connection", "close")
                            .b());
                } else {
                    return chain.a(chain.T()
                            .h()
                            .a("User-Agent", USER_AGENT)
                            .a("cookie", "access-token=" + BaiduNetdiskServiceImpl.token)
                            .a("Connection", "close")
                            .o(xurl)
                            .b());
                }
            }).d();
            s retrofit = new s.b_2()
                    .c(BASE_URL)
                    .b(a.f())
                    .a(h_2.d())
                    .g(client)
                    .e();
            userService = retrofit.b(BaiduNetdiskService.class);

        }
        return userService;
    }
}
