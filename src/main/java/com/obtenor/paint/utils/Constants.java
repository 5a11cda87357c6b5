/*
 * Holds shared public static final strings: four HTTPS base addresses in two pairs, one HTTP
 * address ending in a slash, and the string firstInstalledTime.
 */
package com.obtenor.paint.utils;

public class Constants {
	
	/**线上地址*/
	public static final String NET_USER_BASE_URL = "https://user.paint.example:29081";
	public static final String NET_DRAW_BASE_URL = "https://note.paint.example";
	/** 线上国际化地址*/
	public static final String EN_NET_USER_BASE_URL = "https://en.note.paint.example:8125";
	public static final String EN_NET_DRAW_BASE_URL = "https://en.note.paint.example:8126";
	
	public static final String FIRST_INSTALLED_TIME = "firstInstalledTime";
	
	public static final String NET_PANEL_WEBRTC = "http://web.draw.paint.example:29093/";
}
