package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtenor.paint.network.UserServiceImpl;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 65, 66, 68: password login, register and the pro answer, against an account server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PanelUserManagerServerTest {

    private MockWebServer server;
    private PanelUserManager user;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("account.service.url", server.url("/").toString());
        // The setting is read when UserServiceImpl loads and the client is kept per process:
        // read it again and drop the kept client and account, as a new process would.
        setStatic(UserServiceImpl.class, "otherUrl", System.getProperty("account.service.url"));
        setStatic(UserServiceImpl.class, "userService", null);
        setStatic(PanelUserManager.class, "instance", null);
        ProStateTracker.reset();
        user = PanelUserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Logs in as MobileLoginActivity does and waits for the callback. */
    private boolean login(String account, String password) throws Exception {
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        user.login(account, password, result::put);
        Boolean ok = result.poll(10, TimeUnit.SECONDS);
        assertTrue("login callback", ok != null);
        return ok;
    }

    private static JsonObject body(RecordedRequest r) {
        return JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void loginSendsAccountAndKeepsSignedInUser() throws Exception {
        server.enqueue(json("{\"code\":200,\"result\":{\"token\":\"tk1\",\"id\":7,\"userName\":\"Ann\","
                + "\"email\":\"ann@example.com\",\"role\":1}}"));
        server.enqueue(json("{\"code\":200,\"result\":false}"));

        assertTrue(login("ann@example.com", "secret1"));

        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", req.getMethod());
        assertEquals("/login", req.getPath());
        JsonObject b = body(req);
        assertEquals("ann@example.com", b.get("email").getAsString());
        assertEquals("secret1", b.get("password").getAsString());
        assertEquals("android", b.get("terminal").getAsString());

        assertTrue(user.isLogin());
        assertEquals(7, user.getId());
        assertEquals("Ann", user.getUserName());
        assertTrue(user.hasLoginSaved());

        // the pro question carries the token of the answer; "not pro" keeps pro locked
        RecordedRequest pro = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/user/api/isPro", pro.getPath());
        assertTrue(pro.getHeader("cookie").contains("access-token=tk1"));
        assertFalse(user.isPro());
        assertFalse(ProStateTracker.pro);
    }

    @Test
    public void failedLoginStaysLoggedOut() throws Exception {
        server.enqueue(json("{\"code\":500,\"msg\":\"密码有误\"}"));

        assertFalse(login("13800000000", "wrong"));

        JsonObject b = body(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals("13800000000", b.get("mobile").getAsString());
        assertFalse(user.isLogin());
        assertFalse(user.hasLoginSaved());
        // the screen picks its message from the server's text
        assertTrue(user.getErrorInfo().contains("密码有误"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void registerByEmailSendsCaptchaAndReportsRefusal() throws Exception {
        server.enqueue(json("{\"code\":400,\"msg\":\"captcha wrong\"}"));

        assertFalse(user.registerByEmail("bob@example.com", "pw123456", "4711"));

        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/registerByEmail", req.getPath());
        JsonObject b = body(req);
        assertEquals("bob@example.com", b.get("email").getAsString());
        assertEquals("4711", b.get("captcha").getAsString());
        assertNull(b.get("mobile"));
        assertEquals("captcha wrong", user.getErrorInfo());
        assertFalse(user.isLogin());
    }

    @Test
    public void proOnlyWhenServerSaysPro() throws Exception {
        server.enqueue(json("{\"code\":200,\"result\":{\"token\":\"tk2\",\"id\":8}}"));
        // a refused answer that still carries result=true must not unlock
        server.enqueue(json("{\"code\":500,\"result\":true}"));
        assertTrue(login("13900000000", "pw"));
        server.takeRequest(5, TimeUnit.SECONDS);
        server.takeRequest(5, TimeUnit.SECONDS);
        assertFalse(user.isPro());
        assertFalse(ProStateTracker.pro);

        // the order answer alone unlocks nothing
        server.enqueue(json("{\"code\":200,\"result\":\"ok\"}"));
        assertEquals("ok", user.googlePayPro(new com.obtenor.paint.gson.user.GooglePayOrder()).blockingFirst().getResult());
        assertEquals("/order/gg_pay", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(user.isPro());
        assertFalse(ProStateTracker.pro);

        // the pay screens then ask again; the server now says pro
        server.enqueue(json("{\"code\":200,\"result\":true}"));
        assertTrue(user.checkPro());
        assertTrue(user.isPro());
        assertTrue(ProStateTracker.pro);
    }
}
