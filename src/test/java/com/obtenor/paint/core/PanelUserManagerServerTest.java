package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import com.britefen.user.mobile.activity.MobileLoginActivity;
import com.britefen.user.mobile.activity.MobileRegisterActivity;
import com.britefen.user.mobile.activity.UserInfoSettingActivity;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.LaunchApp;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.PayProActivity;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.utils.PanelUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens as a new user runs them against the stand-in account server (stubs/server): register
 * with the captcha it prints, a wrong password, log in, the profile, the upgrade screen unpaid, log
 * out. And the pro rule against answers the stand-in never gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelUserManagerServerTest {

    private MockWebServer server;
    private PanelUserManager user;

    /** Points the account client at url and drops the kept client and account, as a new process would. */
    private void pointAt(String url) throws Exception {
        // The setting is read when UserServiceImpl loads and the client is kept per process.
        System.setProperty("account.service.url", url);
        setStatic(UserServiceImpl.class, "otherUrl", url);
        setStatic(UserServiceImpl.class, "userService", null);
        setStatic(PanelUserManager.class, "instance", null);
        ProStateTracker.reset();
        user = PanelUserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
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

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the screen's requests run until it closes, for at most ten seconds. */
    private static void settleUntilFinishing(Activity a) {
        for (int i = 0; i < 50 && !a.isFinishing(); i++) LaunchApp.settle(200);
    }

    @Test
    public void newUserRegistersLogsInSeesProfileAndStaysUnpaid() throws Exception {
        Process standIn = new ProcessBuilder("python3", "stubs/server/server.py", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            BlockingQueue<String> console = new LinkedBlockingQueue<>();
            BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
            new Thread(() -> out.lines().forEach(console::add)).start();
            pointAt(console.poll(10, TimeUnit.SECONDS).replace("listening on ", ""));
            Context ctx = RuntimeEnvironment.getApplication();
            ctx.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("privacy", true).commit();
            PanelManager pm = new PanelManager().create(ctx, true);
            BaseActivity.getPanelManagers().add(pm);
            BaseActivity.setActivatedPanelManager(pm, true);

            Activity register = Robolectric.buildActivity(MobileRegisterActivity.class).setup().get();
            type(register, R.id.phone_or_email, "ann@example.com");
            register.findViewById(R.id.get_captcha).performClick();
            String captcha = console.poll(10, TimeUnit.SECONDS); // "captcha for ann@example.com: 123456"
            type(register, R.id.register_password, "secret12");
            type(register, R.id.register_password2, "secret12");
            register.findViewById(R.id.agree).performClick();
            type(register, R.id.captcha, "x"); // the server's refusal is shown
            register.findViewById(R.id.register_confirm).performClick();
            LaunchApp.settle(1000);
            assertEquals("wrong captcha", text(register, R.id.send_state));
            type(register, R.id.captcha, captcha.substring(captcha.lastIndexOf(' ') + 1));
            register.findViewById(R.id.register_confirm).performClick();
            settleUntilFinishing(register);
            assertTrue(register.isFinishing());

            Activity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
            type(login, R.id.account, "ann@example.com");
            type(login, R.id.password, "wrong123");
            login.findViewById(R.id.confirm).performClick();
            LaunchApp.settle(1500);
            // the first failure of a fresh install, counted in the app's own note folder
            assertEquals(ctx.getString(R.string.change_error, 1, 2), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(PanelManager.NOTE_DIR, "ac").isFile());
            type(login, R.id.password, "secret12");
            login.findViewById(R.id.confirm).performClick();
            settleUntilFinishing(login);
            assertTrue(user.isLogin());

            Activity profile = Robolectric.buildActivity(UserInfoSettingActivity.class).setup().get();
            LaunchApp.settle(1000);
            assertEquals("ann@example.com", text(profile, R.id.bind_email));
            assertEquals(ctx.getString(R.string.normal_user_hint), text(profile, R.id.pro_tv));

            ActivityController<PayProActivity> pay = Robolectric.buildActivity(PayProActivity.class).setup();
            LaunchApp.settle(2500); // the WeChat order is placed, then its payment polled
            assertTrue(text(pay.get(), R.id.price).startsWith("39.0"));
            assertFalse(pay.get().isFinishing());
            assertFalse(user.isPro());
            assertFalse(pm.canUseProFeature());
            pay.pause().stop().destroy();

            profile.findViewById(R.id.login_out).performClick();
            settleUntilFinishing(profile);
            LaunchApp.settle(500);
            assertFalse(user.isLogin());
            assertFalse(user.hasLoginSaved());
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void proOnlyWhenServerSaysPro() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        pointAt(server.url("/").toString());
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

    /** Outside China the account requests, with their access-token cookie, go to the international server over https. */
    @Test
    public void internationalAccountRequestsUseHttps() throws Exception {
        setStatic(UserServiceImpl.class, "otherUrl", null);
        setStatic(UserServiceImpl.class, "userService", null);
        PanelUtils.isChinese = false;
        try {
            assertEquals("https", UserServiceImpl.getUserService(RuntimeEnvironment.getApplication(), "")
                .check().request().url().scheme());
        } finally {
            PanelUtils.isChinese = true;
            setStatic(UserServiceImpl.class, "userService", null);
        }
    }
}
