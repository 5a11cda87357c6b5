package com.britefen.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Notes on Huawei Drive. The account signs in with a Huawei ID (request code 1902 for a renewed
 * sign-in); the drive is then used through the Drive REST API with the account's access token.
 * Entries are kept flat, each named rootFolderPath() + "/" + its relative path; folders are
 * entries of the folder type. The API address comes from the setting "huawei.drive.url".
 */
public class HuaweiAuthHelper extends NetSyncManager implements CloudAuthProvider {

    public static final int REQUEST_CODE_SIGN_IN = 1902;
    private static final String SERVER_NAME = "hwDrive";
    private static final String DRIVE_SCOPE = "https://www.huawei.com/auth/drive.file";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String driveUrl = System.getProperty("huawei.drive.url", "https://driveapis.cloud.huawei.com.cn");

    /** Set once a Huawei ID sign-in came back to the app. */
    public static boolean isLoggedIn = false;
    private static volatile boolean signInReturned = false;
    private static volatile boolean authResultArrived = false;

    private final OkHttpClient http = new OkHttpClient();
    private final Gson gson = new Gson();

    private Activity activity;
    private Activity resultListener;
    private String unionId = "";
    private String accessToken = "";
    private List<NetItem> cloudItems;

    public HuaweiAuthHelper() {
    }

    // ---------------------------------------------------------------- names and sign-in

    public static String rootFolderPath() {
        return WebDavServers.ROOT_PATH.substring(1);
    }

    public static boolean isHuaweiServer(String server) {
        return SERVER_NAME.equals(server);
    }

    public static boolean isHuawei(String server) {
        return isHuaweiServer(server);
    }

    public static void setSignInReturned(boolean returned) {
        signInReturned = returned;
    }

    public static void setAuthResultArrived(boolean arrived) {
        authResultArrived = arrived;
    }

    @Override
    public String serverName() {
        return SERVER_NAME;
    }

    /** Opens the Huawei ID sign-in with Drive access; the result comes back under requestCode. */
    public static void signIn(Activity activity, int requestCode) {
        List<Scope> scopes = new ArrayList<>();
        scopes.add(new Scope(DRIVE_SCOPE));
        HuaweiIdAuthParams params = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAccessToken()
                .setIdToken()
                .setScopeList(scopes)
                .createParams();
        Intent intent = HuaweiIdAuthManager.getService(activity, params).getSignInIntent();
        signInReturned = false;
        authResultArrived = false;
        activity.startActivityForResult(intent, requestCode);
    }

    /** Signs the helper's account in again from the activity; the result is request 1902. */
    public static void connect(Activity activity, HuaweiAuthHelper helper) {
        helper.attachActivity(activity);
        signIn(activity, REQUEST_CODE_SIGN_IN);
    }

    public static void login(Activity activity, HuaweiAuthHelper helper) {
        connect(activity, helper);
    }

    /** Takes over a returned sign-in and opens the drive with it; blocking. */
    public boolean signIn(AuthHuaweiId account, Activity activity) {
        bindActivity(activity);
        saveUnionId(account.getUnionId());
        saveAccessToken(account.getAccessToken());
        boolean ok = initDrive(activity) == 0;
        isLoggedIn = ok;
        return ok;
    }

    public void init(Activity activity) {
        attachActivity(activity);
        setContext(activity.getApplicationContext());
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
        this.resultListener = activity;
    }

    public void bindActivity(Activity activity) {
        attachActivity(activity);
        setContext(activity.getApplicationContext());
    }

    /** Opens the drive again with the token the helper holds; blocking. */
    public boolean refreshLogin(Activity activity) {
        bindActivity(activity);
        boolean ok = initDrive(activity) == 0;
        isLoggedIn = ok;
        return ok;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getResultListener() {
        return resultListener;
    }

    public void setResultListener(Activity resultListener) {
        this.resultListener = resultListener;
    }

    public String unionId() {
        return unionId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId == null ? "" : unionId;
    }

    public String accessToken() {
        return accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public String getAuthToken() {
        return accessToken;
    }

    /** Keeps the union id of a new sign-in. */
    public void saveUnionId(String unionId) {
        setUnionId(unionId);
    }

    /** Keeps the token of a new sign-in; the listing of the old one is dropped. */
    public void saveAccessToken(String token) {
        setAccessToken(token);
        cloudItems = null;
    }

    /** A renewed token, kept until the next drive request. */
    public void refreshAccessToken(String token) {
        saveAccessToken(token);
    }

    // ---------------------------------------------------------------- REST

    private static class DriveFile {
        String id;
        String fileName;
        String mimeType;
        String size;
        String createdTime;
        String editedTime;
        boolean recycled;
    }

    private static class FileList {
        List<DriveFile> files;
        String nextCursor;
    }

    private static class ErrorBody {
        @SerializedName("error")
        ErrorInfo error;
    }

    private static class ErrorInfo {
        List<Map<String, String>> errorDetail;
    }

    private Request.Builder request(String pathAndQuery) {
        return new Request.Builder()
                .url(driveUrl + pathAndQuery)
                .header("Authorization", "Bearer " + accessToken);
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private String fullName(String relativePath) {
        String p = relativePath == null ? "" : relativePath;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? rootFolderPath() : rootFolderPath() + "/" + p;
    }

    private NetItem toItem(DriveFile f) {
        NetItem item = new NetItem(f.fileName.replace(rootFolderPath() + "/", ""));
        item.setId(f.id);
        item.setDirectory(DriveHelper.isFolder(f.mimeType));
        item.setContentType(f.mimeType == null ? "" : f.mimeType);
        item.setRecycled(f.recycled);
        try {
            item.setLength(f.size == null ? 0 : Long.parseLong(f.size));
        } catch (NumberFormatException ignored) {
        }
        Date edited = parseDate(f.editedTime);
        item.setModified(edited);
        item.setCreation(parseDate(f.createdTime));
        return item;
    }

    private static Date parseDate(String s) {
        if (s == null) return null;
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return format.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Huawei error code of a failed answer when it has one, else the HTTP status.
     */
    private int errorCode(Response response) {
        try {
            ResponseBody body = response.body();
            ErrorBody e = body == null ? null : gson.fromJson(body.string(), ErrorBody.class);
            if (e != null && e.error != null && e.error.errorDetail != null && !e.error.errorDetail.isEmpty()) {
                String code = e.error.errorDetail.get(0).get("errorCode");
                if (code != null) return Integer.parseInt(code);
            }
        } catch (Exception ignored) {
        }
        return response.code();
    }

    /** Every entry below the root folder that is not in the recycle bin. */
    private List<DriveFile> listAll() throws IOException {
        List<DriveFile> all = new ArrayList<>();
        String cursor = null;
        String query = urlEncode("fileName contains '" + rootFolderPath() + "' and recycled = false");
        do {
            String q = "/drive/v1/files?fields=*&pageSize=100&queryParam=" + query
                    + (cursor == null ? "" : "&cursor=" + urlEncode(cursor));
            try (Response response = http.newCall(request(q).get().build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("list " + errorCode(response));
                }
                FileList list = gson.fromJson(response.body().string(), FileList.class);
                if (list == null) break;
                if (list.files != null) {
                    for (DriveFile f : list.files) {
                        if (f.fileName != null && (f.fileName.equals(rootFolderPath())
                                || f.fileName.startsWith(rootFolderPath() + "/"))) {
                            all.add(f);
                        }
                    }
                }
                cursor = list.nextCursor;
            }
        } while (cursor != null && !cursor.isEmpty());
        return all;
    }

    private DriveFile find(String relativePath) throws IOException {
        String name = fullName(relativePath);
        for (DriveFile f : listAll()) {
            if (name.equals(f.fileName)) return f;
        }
        return null;
    }

    /** 0 when the drive answers for the token (the root folder is made when missing), else an error code. */
    public int initDrive(Context context) {
        setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        if (accessToken.isEmpty()) {
            return -1;
        }
        try (Response response = http.newCall(request("/drive/v1/about?fields=*").get().build()).execute()) {
            if (!response.isSuccessful()) {
                return errorCode(response);
            }
        } catch (IOException e) {
            XLog.error("huawei drive", e);
            return -1;
        }
        return createDirectory("") ? 0 : -1;
    }

    @Override
    public boolean isConnected(Context context) {
        return initDrive(context) == 0;
    }

    private boolean createEntry(String fileName, String mimeType, File content) throws IOException {
        String metadata = gson.toJson(Collections.singletonMap("fileName", fileName));
        if (content == null) {
            Map<String, String> folder = new HashMap<>();
            folder.put("fileName", fileName);
            folder.put("mimeType", mimeType);
            Request r = request("/drive/v1/files?fields=*").post(RequestBody.create(gson.toJson(folder), JSON)).build();
            try (Response response = http.newCall(r).execute()) {
                return response.isSuccessful();
            }
        }
        MultipartBody body = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/related"))
                .addPart(RequestBody.create(metadata, JSON))
                .addPart(RequestBody.create(content, MediaType.parse(mimeType)))
                .build();
        Request r = request("/upload/drive/v1/files?uploadType=multipart&fields=*").post(body).build();
        try (Response response = http.newCall(r).execute()) {
            return response.isSuccessful();
        }
    }

    @Override
    public boolean createDirectory(String relativePath) {
        try {
            String path = "";
            List<DriveFile> all = listAll();
            String[] segments = relativePath.split("/");
            List<String> names = new ArrayList<>();
            names.add(rootFolderPath());
            for (String segment : segments) {
                if (segment.isEmpty()) continue;
                path = path.isEmpty() ? segment : path + "/" + segment;
                names.add(fullName(path));
            }
            for (String name : names) {
                boolean exists = false;
                for (DriveFile f : all) {
                    if (name.equals(f.fileName)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists && !createEntry(name, DriveHelper.FOLDER_MIME_TYPE, null)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            XLog.error("huawei mkdir", e);
            return false;
        }
    }

    @Override
    public boolean uploadFile(String relativePath, File srcFile) {
        if (srcFile.isDirectory()) return createDirectory(relativePath);
        try {
            DriveFile old = find(relativePath);
            if (!createEntry(fullName(relativePath), "application/octet-stream", srcFile)) {
                return false;
            }
            return old == null || delete(old.id);
        } catch (IOException e) {
            XLog.error("huawei upload", e);
            return false;
        }
    }

    @Override
    public boolean downloadFile(String relativePath, File destinationFile) {
        try {
            DriveFile f = find(relativePath);
            if (f == null) return false;
            Request r = request("/drive/v1/files/" + f.id + "?form=content").get().build();
            try (Response response = http.newCall(r).execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;
                File parent = destinationFile.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(destinationFile)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
                return true;
            }
        } catch (IOException e) {
            XLog.error("huawei download", e);
            return false;
        }
    }

    private boolean delete(String id) throws IOException {
        try (Response response = http.newCall(request("/drive/v1/files/" + id).delete().build()).execute()) {
            return response.isSuccessful();
        }
    }

    /** Deletes the entry and, for a folder, every entry below it. */
    @Override
    public boolean deleteFile(String relativePath) {
        try {
            String name = fullName(relativePath);
            boolean ok = true;
            for (DriveFile f : listAll()) {
                if (name.equals(f.fileName) || f.fileName.startsWith(name + "/")) {
                    ok &= delete(f.id);
                }
            }
            return ok;
        } catch (IOException e) {
            XLog.error("huawei delete", e);
            return false;
        }
    }

    private boolean rename(DriveFile f, String newName) throws IOException {
        Request r = request("/drive/v1/files/" + f.id + "?fields=*")
                .patch(RequestBody.create(gson.toJson(Collections.singletonMap("fileName", newName)), JSON)).build();
        try (Response response = http.newCall(r).execute()) {
            return response.isSuccessful();
        }
    }

    private boolean copyEntry(DriveFile f, String newName) throws IOException {
        Request r = request("/drive/v1/files/" + f.id + "/copy?fields=*")
                .post(RequestBody.create(gson.toJson(Collections.singletonMap("fileName", newName)), JSON)).build();
        try (Response response = http.newCall(r).execute()) {
            return response.isSuccessful();
        }
    }

    @Override
    public boolean copy(String relativePath, String toPath) {
        try {
            String from = fullName(relativePath);
            String to = fullName(toPath);
            boolean ok = true;
            for (DriveFile f : listAll()) {
                if (from.equals(f.fileName) || f.fileName.startsWith(from + "/")) {
                    String newName = to + f.fileName.substring(from.length());
                    ok &= DriveHelper.isFolder(f.mimeType)
                            ? createEntry(newName, DriveHelper.FOLDER_MIME_TYPE, null)
                            : copyEntry(f, newName);
                }
            }
            return ok;
        } catch (IOException e) {
            XLog.error("huawei copy", e);
            return false;
        }
    }

    @Override
    public boolean move(String relativePath, String toPath) {
        try {
            String from = fullName(relativePath);
            String to = fullName(toPath);
            boolean ok = true;
            for (DriveFile f : listAll()) {
                if (from.equals(f.fileName) || f.fileName.startsWith(from + "/")) {
                    ok &= rename(f, to + f.fileName.substring(from.length()));
                }
            }
            return ok;
        } catch (IOException e) {
            XLog.error("huawei move", e);
            return false;
        }
    }

    @Override
    public boolean existFile(String relativePath) {
        return getItemFromNet(relativePath) != null;
    }

    @Override
    public boolean existFile(String relativePath, List<NetItem> items) {
        if (items != null) {
            String p = fullName(relativePath);
            for (NetItem item : items) {
                if (p.equals(fullName(item.getPath()))) return true;
            }
        }
        return existFile(relativePath);
    }

    @Override
    public NetItem getItemFromNet(String relativePath) {
        try {
            DriveFile f = find(relativePath);
            return f == null ? null : toItem(f);
        } catch (IOException e) {
            XLog.error("huawei get", e);
            return null;
        }
    }

    private List<NetItem> listBelow(String relativePath, boolean filesOnly, boolean skipRes) {
        List<NetItem> result = new ArrayList<>();
        try {
            String prefix = fullName(relativePath) + "/";
            for (DriveFile f : listAll()) {
                if (!f.fileName.startsWith(prefix)) continue;
                String rest = f.fileName.substring(prefix.length());
                if (skipRes) {
                    // entries inside a note resource folder below the listed folder are left out
                    int res = rest.indexOf("__res__/");
                    if (res >= 0) continue;
                }
                NetItem item = toItem(f);
                if (filesOnly && item.isDirectory()) continue;
                result.add(item);
            }
        } catch (IOException e) {
            XLog.error("huawei list", e);
        }
        return result;
    }

    @Override
    public List<NetItem> listItemsFromNet(String relativePath) {
        return listBelow(relativePath, false, true);
    }

    @Override
    public List<NetItem> listItemsDeep(String relativePath) {
        cloudItems = listBelow(relativePath, true, false);
        return cloudItems;
    }

    @Override
    public List<NetItem> listNotesDeep(String relativePath) {
        return listBelow(relativePath, false, true);
    }

    @Override
    public List<NetItem> getItems() {
        return cloudItems;
    }

    @Override
    public String getUserUUID() {
        try {
            return Utils.getMD5("huawei:" + unionId);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
