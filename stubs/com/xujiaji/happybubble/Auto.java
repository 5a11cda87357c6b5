// Stand-in for HappyBubble's com.xujiaji.happybubble.Auto (com.xujiaji:happybubble, served by no
// registry): the axis along which BubbleDialog picks the side with more room.
package com.xujiaji.happybubble;

public enum Auto {
    UP_AND_DOWN,
    LEFT_AND_RIGHT
}
