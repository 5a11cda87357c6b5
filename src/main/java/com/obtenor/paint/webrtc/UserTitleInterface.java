package com.obtenor.paint.webrtc;

/**
 * An avatar view that shows a member's name and colour.
 */
public interface UserTitleInterface {
    void setName(String name);

    void setNameColor(int color);

    void setAvatarColor(int color);
}
