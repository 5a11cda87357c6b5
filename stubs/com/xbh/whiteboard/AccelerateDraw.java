// Stand-in for XBH's com.xbh.whiteboard.AccelerateDraw (vendor whiteboard acceleration, served by
// no registry): the acceleration exists only on that vendor's boards, so here it is not enabled;
// setSurfacePost only records whether surface posting is on.
package com.xbh.whiteboard;

public class AccelerateDraw {

    /** Whether the board offers accelerated drawing; not on this device. */
    public static boolean enabled = false;

    private static final AccelerateDraw INSTANCE = new AccelerateDraw();
    private boolean surfacePost = true;

    public static AccelerateDraw getInstance() {
        return INSTANCE;
    }

    public void setSurfacePost(boolean post) {
        surfacePost = post;
    }
}
