/*
 * An empty public class with no fields and no declared methods.
 */
package com.obtenor.draw.net.gson;

public class BaiduMd5s {
}
