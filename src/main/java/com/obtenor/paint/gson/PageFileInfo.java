/*
 * Plain record of public fields defaulting to empty strings, zero, and di -2.
 */
package com.obtenor.paint.gson;

public class PageFileInfo {
    // 资源 id
    public String id = "";
    public long usn = 0;
    // 自定义背景图片名称
    public String customPage = "";
    public String res = "";
    // 文档索引
    public int di = -2;
    public String pdf = "";
}
