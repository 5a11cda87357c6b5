/*
 * Declares an empty public type with no fields or methods.
 */
package com.obtenor.paint.webrtc;

public class TrackInfo {
}
