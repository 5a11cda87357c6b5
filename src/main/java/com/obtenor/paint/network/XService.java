/*
 * Retrofit interface for the app server's signing and activation checks, version lookups,
 * downloads and note upload. Every annotated path starts with "/", so Retrofit resolves it from
 * the host root of the base URL and drops any path the base URL carries.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.ApkVersionInfo;
import com.obtenor.paint.gson.CheckInfo;
import com.obtenor.paint.gson.RegisterInfo;
import com.obtenor.paint.gson.SignInfo;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import io.reactivex.Observable;

public interface XService {
    // 服务器是否绑定签名
    @GET("/v1/check/")
    Observable<CheckInfo> checkSigned(@Query("mac") String mac);

    // 检查签名是否被启用
    @GET("/v1/check_sign/")
    Observable<SignInfo> checkAndSignInfo(@Query("code") String code, @Query("mac") String mac, @Query("mac2") String mac2);

    // 激活码是否有效 非阻塞
    @GET("/v1/cdkey/")
    Observable<RegisterInfo> register(@Query("code") String code,
                                    @Query("mac") String mac,
                                    @Query("magic") String magic);

    // 测试是否签名
    @GET("/v1/sign/")
    Observable<SignInfo> signInfo(@Query("code") String code, @Query("mac") String mac);

    // 版本更新
    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String packageName);
    /**
     * Same endpoint with an added flag parameter; Retrofit leaves a null query value out of the
     * URL.
     */
    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String packageName, @Query("flag") String flag);

    // 下载apk文件
    @GET
    @Streaming
    Observable<ResponseBody> downloadApk(@Url String url);

    // Office 更新
    @GET("/v1/office_so")
    Observable<ApkVersionInfo> officeSo();

    // 华为更新
    @GET("/v1/kt")
    Observable<ApkVersionInfo> hwkt();
    @GET("/v1/huawei")
    Observable<String> huaweiSplash();

    // 获取导览触摸笔记下载URL
    @GET("/v1/touchnotes")
    Observable<ResponseBody> getTouchNotesUrl();

    // 上传笔记
    @POST("/v1/note")
    Observable<ResponseBody> uploadNote(@Body RequestBody fileBody);

    // gv_check
    @GET("/v1/gv_check/")
    Observable<CheckInfo> gvCheckSigned(@Query("mac") String mac);
}
