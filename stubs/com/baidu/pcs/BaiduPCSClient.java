// Stand-in for the Baidu PCS SDK's com.baidu.pcs.BaiduPCSClient (vendor jar, served by no registry):
// downloads a file of the user's Baidu netdisk through the PCS REST "download" method with the
// access token. The service address comes from the system property baidu.pcs.url.
package com.baidu.pcs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class BaiduPCSClient {

    private String accessToken = "";

    public void setAccessToken(String token) {
        this.accessToken = token == null ? "" : token;
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String source, String target,
                                                                           BaiduPCSStatusListener listener) {
        BaiduPCSActionInfo.PCSSimplefiedResponse res = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        HttpURLConnection conn = null;
        try {
            String base = System.getProperty("baidu.pcs.url", "https://d.pcs.baidu.com");
            URL url = new URL(base + "/rest/2.0/pcs/file?method=download&access_token="
                    + URLEncoder.encode(accessToken, "UTF-8") + "&path=" + URLEncoder.encode(source, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream err = conn.getErrorStream();
                String body = err == null ? "" : readAll(err);
                res.errorCode = code;
                res.message = body;
                try {
                    JSONObject json = new JSONObject(body);
                    res.errorCode = json.optInt("error_code", code);
                    res.message = json.optString("error_msg", body);
                } catch (Exception ignored) {
                }
                return res;
            }
            long total = conn.getContentLengthLong();
            long done = 0, last = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - last >= listener.progressInterval()) {
                        listener.onProgress(done, total);
                        last = now;
                    }
                }
            }
            if (listener != null) listener.onProgress(done, total);
            res.errorCode = 0;
        } catch (Exception e) {
            res.errorCode = -1;
            res.message = String.valueOf(e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return res;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }
}
