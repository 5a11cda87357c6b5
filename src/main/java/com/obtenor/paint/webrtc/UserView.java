/*
 * Shows one call participant as a FrameLayout tile that can switch between an avatar and video,
 * with a row of media controls. init inflates the layout and puts an RtcEngine renderer
 * SurfaceView into the video container. Call setUserInfo before any toggle or tap, because the
 * button handlers and triggerVideo read the UserInfo without null checks. The media toggles reach
 * the engine only if setUserInfo was given one. The visibility of the video container is the
 * single "video showing" state that setColor, triggerVideo and the touch handling read. A short
 * tap toggles the mode, a drag moves the tile by changing its right and top margins, and
 * fullscreen, kick-out and owner checks go through PanelNetManager.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class UserView extends FrameLayout {
    private boolean inited = false;
    private RtcEngine mEngine = null;
    public final static String TAG_SCREEN = "screen";
    public final static String TAG_CAMERA = "camera";

    private View mAvatar = null;

    private SurfaceView mVideo = null;
    private LinearLayout mTools = null;
    private ImageView mIvMic = null;
    private ImageView mIvVideo = null;
    private ImageView mIvSpeaker = null;
    private ImageView mIvMaxmize = null;
    private ImageView mIvReducing = null;
    private ImageView mIvKickout = null;
    private TextView mTvUserName = null;
    private RelativeLayout mViewParent = null;

    public interface OnVisibilityChanged {
        void onVisibilityChanged(int visibility);
    }


    private OnVisibilityChanged mOnVisibilityChanged = null;

    /**
     * Changed only through setFull. triggerVideo reads it to choose the maximize or the reduce
     * button and to leave fullscreen video as it is.
     */
    private boolean mFull = false;
    private UserInfo mUserInfo = null;

    /**
     * True on the local user's tile, which shows the mic, camera and speaker buttons and never
     * shows the kick button.
     */
    private boolean localTracker = false;

    private PanelNetManager mPanelNetManager = null;

    private ViewGroup.MarginLayoutParams mSaveLayoutParams = null;
    /**
     * The three-argument constructor replaces this before init inflates it. Subclasses can
     * override getLayout instead.
     */
    private int layoutRes = R.layout.user_tracks_view;

    public UserView(PanelNetManager panelNetManager, Context context, int layout) {
        super(context);
        this.layoutRes = layout;
        mPanelNetManager = panelNetManager;
        init();
    }

    public UserView(PanelNetManager panelNetManager, Context context) {
        super(context);
        mPanelNetManager = panelNetManager;
        init();
    }

    private int mTextColor = Color.WHITE;

    /**
     * Does nothing until both the avatar view and the UserInfo exist. The color is saved in
     * UserInfo, so getColor, and through it triggerVideo, use it later. The background shows the
     * color only in video mode and stays transparent otherwise.
     */
    public void setColor(int color) {
        if (mAvatar == null || getUserInfo() == null) {
            return;
        }

        getUserInfo().setColor(color);
        mTextColor = Utils.getLColor(color);

        if (mAvatar instanceof UserTitleInterface) {
            UserTitleInterface uti = (UserTitleInterface) mAvatar;
            uti.setNameColor(mTextColor);
            uti.setName(getUserInfo().getUserName());
            uti.setAvatarColor(color);
        }

        if (isVideoShowing()) {
            setBackgroundColor(color);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private int getColor() {
        if (mUserInfo == null) {
            return Color.WHITE;
        }

        return mUserInfo.getColor();
    }

    /**
     * Listeners passed here are dropped, because taps are detected in dispatchTouchEvent.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {

    }

    private void init() {
        if (inited) {
            return;
        }

        inited = true;
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(getLayout(), this, true);

        mAvatar = findViewById(R.id.item_avatar);

        // The renderer is created in code, not found in the layout, and stays GONE until video
        // mode shows it.
        mVideo = RtcEngine.CreateRendererView(getContext());
        mViewParent = findViewById(R.id.item_video_parent);
        mVideo.setVisibility(View.GONE);

        // These flags place the video surface above other surfaces in the window. triggerVideo,
        // showVideo and showVideoDelay set them again each time.
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Index 0 places the surface beneath the container's other children from the layout.
        mViewParent.addView(mVideo, 0, params);

        mTools = findViewById(R.id.tools);
        mIvMic = findViewById(R.id.iv_mic);
        // Each toggle flips the current UserInfo flag, so it throws if setUserInfo has not run
        // yet.
        mIvMic.setOnClickListener(v -> {
            enableMic(!mUserInfo.isMic());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mIvVideo = findViewById(R.id.iv_video);
        mIvVideo.setOnClickListener(v -> {
            enableVideo(!mUserInfo.isVideo());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mIvSpeaker = findViewById(R.id.iv_speaker);
        mIvSpeaker.setOnClickListener(v -> {
            enableSpeaker(!mUserInfo.isSpeaker());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mIvMaxmize = findViewById(R.id.iv_maximize);
        // The manager receives this tile itself, so it can know which user to enlarge or shrink.
        mIvMaxmize.setOnClickListener(v -> {
            if (mPanelNetManager != null) {
                mPanelNetManager.showFullScreenUser(this);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mIvReducing = findViewById(R.id.iv_reducing);
        mIvReducing.setOnClickListener(v -> {
            if (mPanelNetManager != null) {
                mPanelNetManager.hideFullScreenUser(this);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mIvKickout = findViewById(R.id.iv_kick_out);
        // Asks the manager to remove this tile's user by userId.
        mIvKickout.setOnClickListener(v -> {
            mPanelNetManager.kickout(mUserInfo.userId);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        mTvUserName = findViewById(R.id.user_name);

        // The tile starts in avatar mode, which uses a transparent background.
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected int getLayout() {
        return layoutRes;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public View getAvatarView() {
        return mAvatar;
    }

    public SurfaceView getVideoView() {
        return mVideo;
    }

    /**
     * The name is pushed to the avatar at once, so userInfo must not be null when the avatar
     * implements UserTitleInterface. The engine can be null, and then the toggles only update
     * UserInfo.
     */
    public void setUserInfo(RtcEngine engine, UserInfo userInfo) {
        this.mUserInfo = userInfo;
        if (mAvatar instanceof UserTitleInterface) {
            UserTitleInterface uti = (UserTitleInterface) mAvatar;
            uti.setName(getUserInfo().getUserName());
        }

        this.mEngine = engine;
    }

    /**
     * UserInfo is updated whether or not there is an engine. Only with an engine are the local
     * audio stream and the icon changed, and the return value tells which of the two happened.
     */
    public boolean enableMic(boolean enabled) {
        mUserInfo.setMic(enabled);
        if (mEngine != null) {
            if (!enabled) {
                mEngine.muteLocalAudioStream(true);
                mIvMic.setImageResource(R.drawable.ic_close_mic);
            } else {
                mEngine.muteLocalAudioStream(false);
                mIvMic.setImageResource(R.drawable.ic_open_mic);
            }
            return true;
        }
        return false;
    }

    /**
     * Turning the speaker off mutes all remote audio. The local stream is then set again from the
     * saved mic flag, so changing the speaker leaves the mic as the user set it.
     */
    public boolean enableSpeaker(boolean enabled) {
        mUserInfo.setSpeaker(enabled);
        if (mEngine != null) {
            boolean mic = mUserInfo.isMic();
            mEngine.muteAllRemoteAudioStreams(!enabled);
            mEngine.muteLocalAudioStream(!mic);
            if (!enabled) {
                mIvSpeaker.setImageResource(R.drawable.ic_close_speaker);
            } else {
                mIvSpeaker.setImageResource(R.drawable.ic_open_speaker);
            }
            return true;
        }
        return false;
    }

    private void checkVideo() {
    }

    /**
     * Turns local camera capture on or off and shows or hides the renderer, but only when an
     * engine is set.
     */
    public boolean enableVideo(boolean open) {
        mUserInfo.setVideo(open);
        if (mEngine != null) {
            if (!open) {
                mEngine.enableLocalVideo(false);
                mVideo.setVisibility(View.GONE);
                mIvVideo.setImageResource(R.drawable.ic_close_camera);
            } else {
                mEngine.enableLocalVideo(true);
                mVideo.setVisibility(View.VISIBLE);
                mIvVideo.setImageResource(R.drawable.ic_open_camera);
            }
            return true;
        }
        return false;
    }

    public boolean closeVideo() {
        return true;
    }

    public boolean openVideo() {
        return true;
    }

    public boolean isLocalTracker() {
        return localTracker;
    }

    public void setLocalTracker(boolean localTracker) {
        this.localTracker = localTracker;
    }

    public void setPanelNetManager(PanelNetManager panelNetManager) {
        mPanelNetManager = panelNetManager;
    }

    /**
     * Switches between avatar mode and video mode, using the container's visibility as the current
     * state. Fullscreen video is left unchanged. Example from avatar mode (showing false): the
     * container, tools and name become visible, the avatar hides, and the surface appears 20 ms
     * later. From video mode, the surface hides first, then the container and tools, and the
     * avatar returns.
     */
    public void triggerVideo() {
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        boolean showing = isVideoShowing();

        if (showing && isFull()) {
            return;
        }

        if (showing) {
            mVideo.setVisibility(View.GONE);
        }

        int visibility = showing ? View.GONE : View.VISIBLE;

        mViewParent.setVisibility(visibility);
        mIvMaxmize.setVisibility(isFull() ? View.GONE : View.VISIBLE);
        mIvReducing.setVisibility(isFull() ? View.VISIBLE : View.GONE);
        mTools.setVisibility(visibility);

        // The media buttons appear only on the local user's tile.
        mIvMic.setVisibility(localTracker ? View.VISIBLE : View.GONE);
        mIvVideo.setVisibility(localTracker ? View.VISIBLE : View.GONE);
        mIvSpeaker.setVisibility(localTracker ? View.VISIBLE : View.GONE);

        //房主具有踢人的权限，并且不能踢自己
        if (mPanelNetManager.isRoomOwner()) {
            if (isLocalTracker()) {
                mIvKickout.setVisibility(View.GONE);
            } else {
                mIvKickout.setVisibility(View.VISIBLE);
            }
        } else {
            mIvKickout.setVisibility(View.GONE);
        }
        mAvatar.setVisibility(showing ? View.VISIBLE : View.GONE);

        if (!showing) {
            openVideo();
            checkVideo();
            // On this branch visibility is always VISIBLE, so the surface appears after the 20 ms
            // UI-thread delay.
            Utils.runInUIThread(20,o -> mVideo.setVisibility(visibility));
            mTvUserName.setText(mUserInfo.getUserName());

        } else {
            closeVideo();
        }

        // This is read again after the switch, so the background takes the user's color only in
        // video mode.
        if (isVideoShowing()) {
            setBackgroundColor(getColor());
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The container's visibility is the mode. The surface's own visibility can lag behind it by
     * the delayed show in triggerVideo.
     */
    public boolean isVideoShowing() {
        return mViewParent.getVisibility() == View.VISIBLE;
    }

    /**
     * Children such as the tool buttons get each event first. If one of them consumes it, the drag
     * and tap logic is skipped. Otherwise this method returns true, which keeps the rest of the
     * gesture coming to this tile.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        mVideo.getHeight();
        boolean rel = super.dispatchTouchEvent(event);
        if (rel) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showFlag = false;
                mDownX = x;
                mDownY = y;
                lastX = x;
                lastY = y;
                mDownTime = System.currentTimeMillis();
                // The tile counts as already on top when index + 1 equals the child count.
                // Otherwise showVideo(false) removes it and adds it back as the last child.
                if (isVideoShowing() && !isFull()) {
                    //非全屏
                    ViewGroup viewGroup = (ViewGroup) getParent();
                    int index = viewGroup.indexOfChild(this);
                    // bring this view to the top of its parent
                    if (index + 1 != viewGroup.getChildCount()) {
                        showVideo(false);
                    }
                }
                break;

            // If the release is not a tap, there is no break, so control falls into the
            // ACTION_MOVE case and the last drag step is applied.
            case MotionEvent.ACTION_UP:
                long currentTime = System.currentTimeMillis();
                int upx = (int) (x - mDownX);
                int upy = (int) (y - mDownY);

                // A tap is movement under 5 px on both axes within CLICK_INTERVAL. For example,
                // down at (100,100) and up at (102,103) after 150 ms toggles video. Any exception
                // from triggerVideo is logged.
                if (Math.abs(upx) < 5 && Math.abs(upy) < 5 && (currentTime - mDownTime) < CLICK_INTERVAL) {
                    try {
                        triggerVideo();
                    } catch (Exception e) {
                        XLog.dbg("triggerVideo failed: " + e);
                    }

                    break;
                }
            case MotionEvent.ACTION_MOVE:
                long moveTime = System.currentTimeMillis();
                int offsetX = (int) (x - mDownX);
                int offsetY = (int) (y - mDownY);

                // Small movements inside the click window are ignored, so a tap does not nudge the
                // tile.
                if (Math.abs(offsetX) < 5 && Math.abs(offsetY) < 5 && (moveTime - mDownTime) < CLICK_INTERVAL) {
                    break;
                }

                // The tile is anchored by its right and top margins. A positive dx lowers
                // rightMargin, which moves the tile right, and a positive dy raises topMargin,
                // which moves it down.
                int dx = x - lastX;
                int dy = y - lastY;
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) getLayoutParams();
                marginLayoutParams.rightMargin -= dx;
                marginLayoutParams.topMargin += dy;
                int mw = getWidth();
                int mh = getHeight();
                View parent = (View) getParent();
                int pw = parent.getWidth();
                int ph = parent.getHeight();
                // The margins are clamped so the tile stays inside its parent. Example: with a
                // parent 1080 px wide and a tile 300 px wide, a rightMargin of 900 becomes 780,
                // and a negative margin becomes 0.
                if (marginLayoutParams.rightMargin < 0) {
                    marginLayoutParams.rightMargin = 0;
                }
                if (marginLayoutParams.topMargin < 0) {
                    marginLayoutParams.topMargin = 0;
                }
                if (marginLayoutParams.rightMargin + mw > pw) {
                    marginLayoutParams.rightMargin = pw - mw;
                }
                if (marginLayoutParams.topMargin + mh > ph) {
                    marginLayoutParams.topMargin = ph - mh;
                }
                setLayoutParams(marginLayoutParams);
                break;
        }

        return true;
    }

    /**
     * Set on ACTION_DOWN as the reference point for the margin deltas.
     */
    private int lastX;
    private int lastY;
    /**
     * Down position that decides whether a gesture is a tap or a drag.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Time of the last ACTION_DOWN in milliseconds. A tap has to end less than CLICK_INTERVAL
     * after it.
     */
    private long mDownTime = 0;
    private boolean showFlag = false;
    private final static long CLICK_INTERVAL = 200;  // 短按时间间隔

    /**
     * Sets the three icons from the UserInfo flags without calling the engine. showVideo and
     * showVideoDelay call it after adding the tile back.
     */
    public void updateInfo() {
        if (mUserInfo.isMic()) {
            mIvMic.setImageResource(R.drawable.ic_open_mic);
        } else {
            mIvMic.setImageResource(R.drawable.ic_close_mic);
        }

        if (mUserInfo.isVideo()) {
            mIvVideo.setImageResource(R.drawable.ic_open_camera);
        } else {
            mIvVideo.setImageResource(R.drawable.ic_close_camera);
        }

        if (mUserInfo.isSpeaker()) {
            mIvSpeaker.setImageResource(R.drawable.ic_open_speaker);
        } else {
            mIvSpeaker.setImageResource(R.drawable.ic_close_speaker);
        }
    }

    /**
     * Removes the tile and adds it back to the same parent 10 ms later on the UI thread, as the
     * last child. The tile must have a parent when this is called.
     */
    public void showVideoDelay() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        viewGroup.removeView(this);
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        Utils.runInUIThread(10, o -> {
            viewGroup.addView(UserView.this);
            updateInfo();
            checkVideo();
        });
    }

    /**
     * Does the same remove and add-back without a delay. The open flag only decides whether
     * checkVideo runs.
     */
    public void showVideo(boolean open) {

        ViewGroup viewGroup = (ViewGroup) getParent();
        viewGroup.removeView(this);
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        if (open) {
            checkVideo();
        }
        viewGroup.addView(this);
        updateInfo();
    }

    public void showVideo() {
        showVideo(true);
    }

    public boolean isFull() {
        return mFull;
    }

    public void setFull(boolean full) {
        this.mFull = full;
    }

    public void setOnVisibilityChanged(OnVisibilityChanged onVisibilityChanged) {
        this.mOnVisibilityChanged = onVisibilityChanged;
    }

    /**
     * Hides only the surface, and the tile stays visible.
     */
    public void free() {
        mVideo.setVisibility(View.GONE);
    }

    /**
     * Hides both the surface and the whole tile.
     */
    public void hideView() {
        mVideo.setVisibility(View.GONE);
        setVisibility(GONE);
    }

    /**
     * Binds the VideoCanvas stored as the UserInfo tag to the engine again. The local tile binds
     * it as local video, and a remote tile binds it only when rtcId > 0. The tag must be a
     * VideoCanvas and mEngine must be set. The tile is then shown and added back on top.
     */
    public void reducing() {
        if (isLocalTracker()) {
            XLog.dbg("reducing: setup local");
            mEngine.setupLocalVideo((VideoCanvas) mUserInfo.getTag());
        } else {
            if (mUserInfo.rtcId > 0) {
                XLog.dbg("reducing: setup remote");
                mEngine.setupRemoteVideo((VideoCanvas) mUserInfo.getTag());
            }
        }

        mVideo.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        showVideo();
    }
}
