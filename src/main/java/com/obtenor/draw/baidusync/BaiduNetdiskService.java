/*
 * Retrofit interface for the Baidu Netdisk HTTP endpoints: file management, storage quota, user
 * info, directory listing, search, and a chunked upload split across preCreate, upload and create.
 * Every method returns Call<ResponseBody>, so callers run the call and parse the raw body
 * themselves. upload and create both take an uploadid, and block_list is sent to both preCreate
 * and create, which ties the three upload calls together. Paths without a leading slash resolve
 * against the Retrofit base URL, paths with one against its host root, and the absolute URL on
 * upload replaces the host.
 */
package com.obtenor.draw.baidusync;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface BaiduNetdiskService {
    /**
     * Multipart POST: method, token and opera go in the query string, while async, filelist and
     * ondup are sent as form parts.
     */
    @Multipart
    @POST("/rest/2.0/xpan/file")
    Call<ResponseBody> manager(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Query("opera") String opera,
            @Part("async") RequestBody async,
            @Part("filelist") RequestBody filelist,
            @Part("ondup") RequestBody ondup
    );

    @GET("/api/quota")
    Call<ResponseBody> quota(
            @Query("checkfree") int checkfree,
            @Query("checkexpire") int checkexpire,
            @Query("access_token") String accessToken
    );

    @GET("/rest/2.0/xpan/nas")
    Call<ResponseBody> getUserInfo(
            @Query("method") String method,
            @Query("access_token") String accessToken
    );

    /**
     * Without a leading slash this path is appended to the base URL's path; with the base URL set
     * to the site root, it reaches the same endpoint as the slash-prefixed paths.
     */
    @GET("rest/2.0/xpan/file")
    Call<ResponseBody> list(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Query("dir") String dir,
            @Query("order") String order,
            @Query("start") int start,
            @Query("limit") int limit,
            @Query("web") String web,
            @Query("folder") int folder,
            @Query("showempty") int showempty
    );

    @GET("rest/2.0/xpan/file")
    Call<ResponseBody> search(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Query("dir") String dir,
            @Query("key") String key
    );

    /**
     * The parts are RequestBody values that the caller builds, so any encoding of block_list, such
     * as a JSON array string, must already be done.
     */
    @Multipart
    @POST("rest/2.0/xpan/file")
    Call<ResponseBody> preCreate(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Part("path") RequestBody path,
            @Part("size") RequestBody filesize,
            @Part("isdir") RequestBody isdir,
            @Part("autoinit") RequestBody autoinit,
            @Part("block_list") RequestBody block_list,
            @Part("rtype") RequestBody rtype
    );

    /**
     * A full URL in the annotation overrides the base URL, so this call goes to a different host
     * than the others.
     */
    @Multipart
    @POST("https://d.pcs.baidu.com/rest/2.0/pcs/superfile2")
    Call<ResponseBody> upload(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Query("type") String type,
            @Query("path") String path,
            @Query("uploadid") String uploadid,
            @Query("partseq") int partseq,
            @Part() MultipartBody.Part file
    );

    @Multipart
    @POST("/rest/2.0/xpan/file")
    Call<ResponseBody> create(
            @Query("method") String method,
            @Query("access_token") String accessToken,
            @Part("path") RequestBody path,
            @Part("size") RequestBody filesize,
            @Part("isdir") RequestBody isdir,
            @Part("uploadid") RequestBody uploadid,
            @Part("rtype") RequestBody rtype,
            @Part("block_list") RequestBody block_list
    );
}
