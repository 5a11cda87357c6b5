package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.core.NoteSyncHelperWebDavTest;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.network.UserServiceImpl;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Toolbar toggles, navigation and view, tabs, tapped in the editor. */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class ToolbarAndNavigationTest {
    private PadActivity pad;
    private PanelManager pm;
    /** An account server whose every account is pro. */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void openEditor() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String body = r.getPath().equals("/login") ? "{\"code\":200,\"result\":{\"token\":\"tk\",\"id\":1}}"
                    : r.getPath().equals("/user/api/isPro") ? "{\"code\":200,\"result\":true}" : "{\"code\":200}";
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void closeEditor() throws Exception {
        if (pm.getPanelUserManager().isLogin()) pm.getPanelUserManager().logout();
        server.shutdown();
        pad.finish();
    }

    private void signInPro() throws Exception {
        for (String name : new String[] {"otherUrl", "userService"}) {
            Field f = UserServiceImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("otherUrl") ? server.url("/").toString() : null);
        }
        pm.getPanelUserManager().login("ann@example.com", "pw", null);
        LaunchApp.settle(1500);
        assertTrue(pm.getPanelUserManager().checkPro());
    }

    /** The settings as the next start of the app reads them. */
    private NoteUserData savedSettings() throws Exception {
        LaunchApp.settle(500); // the editor writes them 100 ms after a change
        String json = new String(Files.readAllBytes(new File(NoteBaseActivity.Companion.getNoteUserDataFile()).toPath()));
        return new Gson().fromJson(json, NoteUserData.class);
    }

    /** Taps the tool with this label in the more window's tools list. */
    private void tapTool(int nameRes) {
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(500);
        RecyclerView sections = pad.findViewById(R.id.more_window).findViewById(R.id.rv_content);
        for (int s = 0; s < sections.getAdapter().getItemCount(); s++) {
            sections.scrollToPosition(s);
            LaunchApp.settle(100);
            RecyclerView tools = sections.findViewHolderForAdapterPosition(s).itemView.findViewById(R.id.rv_actions);
            for (int i = 0; i < tools.getAdapter().getItemCount(); i++) {
                tools.scrollToPosition(i);
                LaunchApp.settle(50);
                View row = tools.findViewHolderForAdapterPosition(i).itemView;
                if (pad.getString(nameRes).contentEquals(((TextView) row.findViewById(R.id.text)).getText())) {
                    row.performClick();
                    LaunchApp.settle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no tool " + pad.getString(nameRes));
    }

    @Test
    public void coverMarkIsKeptForTheNextStart() throws Exception {
        LaunchApp.settle(500);
        tapTool(R.string.mask_markpen);
        assertTrue(pm.getNoteUserData().isCoverMark());
        assertTrue(savedSettings().isCoverMark());
    }

    @Test
    public void discontinuousPagesAreKeptForTheNextStart() throws Exception {
        signInPro();
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(500);
        pad.findViewById(R.id.settings).performClick();
        LaunchApp.settle(800);
        pad.findViewById(R.id.continuous_pages).performClick();
        assertTrue(savedSettings().isContinousPages());
        pad.findViewById(R.id.discontinuous_pages).performClick();
        assertFalse(savedSettings().isContinousPages());
    }

    /** A new page is shown after the one left: Back returns to it, Forward to the new page. */
    @Test
    public void backReturnsToThePageLeftAndForwardToTheNewOne() {
        RecyclerView toolbar = pad.findViewById(R.id.custom_tools);
        toolbar.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick(); // add page
        LaunchApp.settle(800);
        assertEquals(1, pm.getCurrentPageIndex());
        View back = pad.findViewById(R.id.backward);
        assertTrue(back.isShown());
        back.performClick();
        LaunchApp.settle(800);
        assertEquals(0, pm.getCurrentPageIndex());
        pad.findViewById(R.id.forward).performClick();
        LaunchApp.settle(800);
        assertEquals(1, pm.getCurrentPageIndex());
    }

    /** Tabs turned off in the editor's settings stay off at the next start. */
    @Test
    public void hiddenTabsAreKeptForTheNextStart() throws Exception {
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(500);
        pad.findViewById(R.id.settings).performClick();
        LaunchApp.settle(800);
        boolean shown = pm.getNoteUserData().isShowTabs();
        pad.findViewById(R.id.rl_is_show_tabs).performClick();
        assertEquals(!shown, savedSettings().isShowTabs());
        pad.findViewById(R.id.rl_is_show_tabs).performClick();
        assertEquals(shown, savedSettings().isShowTabs());
    }

    /** A pen straight from (x0, y0) to (x1, y1) on the board. */
    private void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 7; i++) {
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.id = 0;
            p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = x0 + (x1 - x0) * Math.min(i, 6) / 6;
            c.y = y0 + (y1 - y0) * Math.min(i, 6) / 6;
            c.pressure = 0.5f;
            c.size = 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        LaunchApp.settle(400);
    }

    /** Insert row space: a drag down from above a stroke moves the stroke down by the drag; undo puts it back. */
    @Test
    public void insertRowSpaceMovesWhatIsBelowDownAndUndoPutsItBack() {
        drag(150, 300, 230, 300); // a stroke
        List<Material> materials = pm.getCurrentPage().getMaterials();
        Material stroke = materials.get(materials.size() - 1);
        int top = stroke.rect().top;
        tapTool(R.string.row_insert);
        assertEquals(7, pm.getMode());
        drag(100, 200, 100, 280);
        assertEquals(top + pm.toImageWidth(80), stroke.rect().top, 2);
        pad.findViewById(R.id.undo_board).performClick();
        LaunchApp.settle(300);
        assertEquals(top, stroke.rect().top);
    }

    /** Hiding the toolbar with the shrink button moves the menu in by the default padding, not off screen. */
    @Test
    public void shrinkButtonKeepsTheMenuOnScreen() {
        boolean hidden = NoteBaseActivity.Companion.getMUserData().isHideToolBar();
        pad.findViewById(R.id.tool_shrink).performClick();
        LaunchApp.settle(300);
        assertEquals(!hidden, NoteBaseActivity.Companion.getMUserData().isHideToolBar());
        int left = ((android.view.ViewGroup.MarginLayoutParams) pad.findViewById(R.id.second_menu).getLayoutParams()).leftMargin;
        assertEquals(hidden ? 0 : pad.getResources().getDimensionPixelSize(R.dimen.default_padding_x4), left);
        pad.findViewById(R.id.tool_shrink).performClick(); // put back for the next tests
    }

    /** The page shown chosen again in the page list, then Back: nothing lies further back, the page stays. */
    @Test
    public void backAfterChoosingTheShownPageStaysOnIt() {
        pad.setPageIndex(0);
        LaunchApp.settle(300);
        pad.findViewById(R.id.backward).performClick();
        LaunchApp.settle(300);
        assertEquals(0, pm.getCurrentPageIndex());
    }
}
