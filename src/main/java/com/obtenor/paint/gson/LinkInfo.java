/*
 * Holds a material id, content, an x/y point, a flag and note/page ids.
 */
package com.obtenor.paint.gson;

public class LinkInfo {

    public int materialId = 0;
    public String content = "";
    public float x,y;
    public boolean position;
    public String noteId = "";
    public String pageId = "";

}
