/*
 * Retrofit interface for two WeChat API calls declared with absolute URLs, so the base URL of the
 * client building it does not affect them; getWxTicket takes an access token as a query parameter.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.gson.user.WXTokenResult;

import retrofit2.http.GET;
import retrofit2.http.Query;
import io.reactivex.Observable;

public interface WxService {
    // 获取access token
    @GET("https://api.weixin.qq.com/cgi-bin/token")
    Observable<WXTokenResult> getWxToken(@Query("grant_type") String grant_type,
                                @Query("appid") String appid,
                                @Query("secret") String secret);

    // 获取微信ticket
    @GET("https://api.weixin.qq.com/cgi-bin/ticket/getticket")
    Observable<WXTicketResult> getWxTicket(@Query("access_token") String access_token,
                                          @Query("type") int type);
}
