package com.obtenor.paint.core;

import android.graphics.RectF;

import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.CreateRoomParam;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.gson.user.RoomMembersParam;
import com.obtenor.paint.network.UserService;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.webrtc.UserView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The meeting room a panel takes part in. Rooms are made, joined and left through the account
 * server's room API; while in a room the panel's drawing events go to the room's event channel,
 * a WebSocket whose address comes from the setting "room.server.url".
 */
public class PanelNetManager {

    /** Answer of a room request: a JSONObject with "result" (0 = done) and "room". */
    public interface RoomCallback {
        void call(Object... args);
    }

    /** One pen of the panel that a network event refers to. */
    public static class NetPenActionData {
        public final Object object;
        public final int action;

        public NetPenActionData(Object object, int action) {
            this.object = object;
            this.action = action;
        }
    }

    /** The room's event channel. */
    public static class Client {
        private final WebSocket socket;

        Client(WebSocket socket) {
            this.socket = socket;
        }

        /** Sends one event, as {"event": name, "data": json}. */
        public boolean emit(String event, JSONObject data) {
            try {
                JSONObject message = new JSONObject();
                message.put("event", event);
                message.put("data", data);
                return socket.send(message.toString());
            } catch (JSONException e) {
                XLog.error("room emit", e);
                return false;
            }
        }

        void close() {
            socket.close(1000, "leave");
        }
    }

    public static String roomServerUrl = System.getProperty("room.server.url", "");

    private final PanelManager panelManager;
    private final NetEventListener eventListener;
    private final List<RectF> netEraseRects = new CopyOnWriteArrayList<>();

    public String roomName = "";
    public String id = "";
    public volatile Client client = null;
    public Disposable mRoomTimeDisposable = null;

    private volatile boolean inRoom = false;
    private volatile boolean roomOwner = false;
    private volatile boolean roomLocked = false;
    private volatile boolean locker = false;
    private int roleIndex = 0;
    /** The pen colour of this member, as the room shows it. */
    private int penColor = 0;
    private boolean roomAbility = false;
    private UserView fullScreenUser = null;

    public PanelNetManager(PanelManager panelManager) {
        this.panelManager = panelManager;
        this.eventListener = new NetEventListener(panelManager, this);
    }

    private UserService service() throws IOException {
        UserService s = UserServiceImpl.getUserService(panelManager.getContext(), "");
        if (s == null) throw new IOException("no user service");
        return s;
    }

    private static void answer(RoomCallback callback, int result, String room) {
        if (callback == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("result", result);
            o.put("room", room);
            callback.call(o);
        } catch (JSONException e) {
            XLog.error("room answer", e);
        }
    }

    private void openChannel() {
        if (roomServerUrl == null || roomServerUrl.isEmpty()) {
            return;
        }
        Request request = new Request.Builder().url(roomServerUrl + "/room/" + roomName + "?id=" + id).build();
        client = new Client(new OkHttpClient().newWebSocket(request, new WebSocketListener() {
        }));
    }

    private void closeChannel() {
        Client c = client;
        client = null;
        if (c != null) {
            c.close();
        }
        if (mRoomTimeDisposable != null && !mRoomTimeDisposable.isDisposed()) {
            mRoomTimeDisposable.dispose();
        }
        mRoomTimeDisposable = null;
    }

    /** Makes a room with the password and enters it as owner; blocking. */
    public boolean createRoom(String password, RoomCallback callback, String mac) throws IOException {
        LongResult r = service().createRoom(new CreateRoomParam(mac == null ? "" : mac, password)).execute().body();
        if (r == null || !r.isSuccess() || r.getResult() <= 0) {
            return false;
        }
        roomName = String.valueOf(r.getResult());
        id = String.valueOf(panelManager.getPanelUserManager().getId());
        roomOwner = true;
        locker = true;
        roleIndex = 0;
        inRoom = true;
        openChannel();
        answer(callback, 0, roomName);
        return true;
    }

    /** Enters a room; blocking. The callback gets result 0 when that worked. */
    public boolean joinRoom(String room, String password, RoomCallback callback) throws IOException {
        BooleanResult r = service().joinRoom(new RoomMembersParam(room, password)).execute().body();
        boolean ok = r != null && r.isSuccess() && r.isResult();
        if (ok) {
            roomName = room;
            id = String.valueOf(panelManager.getPanelUserManager().getId());
            roomOwner = false;
            locker = false;
            roleIndex = 1;
            inRoom = true;
            openChannel();
        }
        answer(callback, ok ? 0 : -1, room);
        return ok;
    }

    /** Leaves the room on a new thread. */
    public void leaveRoom(RoomCallback callback) {
        String room = roomName;
        new Thread(() -> {
            int result = -1;
            try {
                BooleanResult r = service().leaveRoom(new RoomMembersParam(room, "")).execute().body();
                result = r != null && r.isSuccess() ? 0 : -1;
            } catch (IOException e) {
                XLog.error("leave room", e);
            }
            reset();
            answer(callback, result, room);
        }).start();
    }

    private void reset() {
        closeChannel();
        inRoom = false;
        roomOwner = false;
        roomLocked = false;
        locker = false;
        roleIndex = 0;
        roomName = "";
        netEraseRects.clear();
    }

    /** Asks whether this account may open rooms; blocking. */
    public boolean getRoomAbility() {
        try {
            BooleanResult r = service().roomAbility().execute().body();
            roomAbility = r != null && r.isSuccess() && r.isResult();
        } catch (IOException e) {
            XLog.error("room ability", e);
        }
        return roomAbility;
    }

    public void destroy() {
        reset();
    }

    /** Sends a drawing event of the panel to the room. */
    public void handleEventListener(int action, List<? extends ObjectSerializable> objects, Object source) {
        if (!inRoom) return;
        // the listener takes no null payload; JSON null stands for none
        eventListener.onEvent(action, new ArrayList<>(objects), source != null ? source : JSONObject.NULL);
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public boolean isRoomOwner() {
        return roomOwner;
    }

    public boolean isRoomLocked() {
        return roomLocked;
    }

    /** Whether this member holds the lock of a locked room (the owner does). */
    public boolean isLocker() {
        return locker;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public List<RectF> getNetEraseRects() {
        return netEraseRects;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void showFullScreenUser(UserView view) {
        fullScreenUser = view;
    }

    public void hideFullScreenUser(UserView view) {
        if (fullScreenUser == view) fullScreenUser = null;
    }

    /** Asks the room to put a member out; only the owner may. */
    public boolean kickout(Object userId) {
        Client c = client;
        if (!roomOwner || c == null) return false;
        try {
            JSONObject json = new JSONObject();
            json.put("room", roomName);
            json.put("user", String.valueOf(userId));
            return c.emit("kickout", json);
        } catch (JSONException e) {
            XLog.error("kickout", e);
            return false;
        }
    }
}
