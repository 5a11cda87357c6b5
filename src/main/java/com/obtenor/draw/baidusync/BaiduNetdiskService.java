package com.obtenor.draw.baidusync;

import h.d0;
import h.f0;
import h.z;

import m.b_2;
import m.z.f_2;
import m.z.l_2;
import m.z.o;
import m.z.q_2;
import m.z.t;

/**
 * Each call takes the token as the "access_token" query value; the client built in
 * BaiduNetdiskServiceImpl also sends BaiduNetdiskServiceImpl.token as a cookie, which is a
 * separate value.
 */
public interface BaiduNetdiskService {
    @l_2
    @o("/rest/2.0/xpan/file")
    b_2<f0> manager(
            @t("method") String method,
            @t("access_token") String accessToken,
            @t("opera") String opera,
            @q_2("async") d0 async,
            @q_2("filelist") d0 filelist,
            @q_2("ondup") d0 ondup
    );

    @f_2("/api/quota")
    b_2<f0> quota(
            @t("checkfree") int checkfree,
            @t("checkexpire") int checkexpire,
            @t("access_token") String accessToken
    );

    @f_2("/rest/2.0/xpan/nas")
    b_2<f0> getUserInfo(
            @t("method") String method,
            @t("access_token") String accessToken
    );

    /**
     * The base URL ends right after the host, so relative paths with or without a leading "/"
     * resolve to the same address.
     */
    @f_2("rest/2.0/xpan/file")
    b_2<f0> list(
            @t("method") String method,
            @t("access_token") String accessToken,
            @t("dir") String dir,
            @t("order") String order,
            @t("start") int start,
            @t("limit") int limit,
            @t("web") String web,
            @t("folder") int folder,
            @t("showempty") int showempty
    );

    @f_2("rest/2.0/xpan/file")
    b_2<f0> search(
            @t("method") String method,
            @t("access_token") String accessToken,
            @t("dir") String dir,
            @t("key") String key
    );

    @l_2
    @o("rest/2.0/xpan/file")
    b_2<f0> preCreate(
            @t("method") String method,
            @t("access_token") String accessToken,
            @q_2("path") d0 path,
            @q_2("size") d0 filesize,
            @q_2("isdir") d0 isdir,
            @q_2("autoinit") d0 autoinit,
            @q_2("block_list") d0 block_list,
            @q_2("rtype") d0 rtype
    );

    /**
     * Unlike the other endpoints, this names a full URL on a different host rather than a path
     * relative to the base URL.
     */
    @l_2
    @o("https://d.pcs.baidu.com/rest/2.0/pcs/superfile2")
    b_2<f0> upload(
            @t("method") String method,
            @t("access_token") String accessToken,
            @t("type") String type,
            @t("path") String path,
            @t("uploadid") String uploadid,
            @t("partseq") int partseq,
            @q_2() z.c_2 file
    );

    /**
     * upload and create both take an uploadid, and no parameter of preCreate supplies one, so the
     * id has to be known before either is called.
     */
    @l_2
    @o("/rest/2.0/xpan/file")
    b_2<f0> create(
            @t("method") String method,
            @t("access_token") String accessToken,
            @q_2("path") d0 path,
            @q_2("size") d0 filesize,
            @q_2("isdir") d0 isdir,
            @q_2("uploadid") d0 uploadid,
            @q_2("rtype") d0 rtype,
            @q_2("block_list") d0 block_list
    );
}
