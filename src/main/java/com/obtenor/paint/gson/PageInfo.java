/*
 * Describes one page through public fields: size, type, orientation, background settings, document
 * link, bookmark flag, version data and a list of layers. The constructor, parse (when the id is
 * null or empty) and clone each assign a fresh id from generalId, which is "note_page" plus
 * Utils.getUUID32(). parse and clone both build the object with Gson, and toString returns the
 * string from Utils.gsonToString. Edge locks are packed into lockEdge as the bit flags LOCK_LEFT
 * and LOCK_TOP.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PageInfo {
    /** 判断 lockEdge 中目标边是否锁定 */
    public static final int LOCK_LEFT = 0b1;
    public static final int LOCK_TOP = 0b10;

    // 页面宽度
    public float width = -1;
    // 页面高度
    public float height = -1;
    // 页面类型
    public NoteInfo.PageType type = NoteInfo.PageType.paper;
    @SerializedName("backgroundAssist")
    public BackgroundAssist backgroundAssist = BackgroundAssist.nothing;
    @SerializedName("orientation")
    public NoteInfo.PageOrientation orientation = NoteInfo.PageOrientation.portrait;
    /**
     * Bit set of LOCK_LEFT (1) and LOCK_TOP (2); 0 means no edge is locked and 3 means both are
     * locked.
     */
    public int lockEdge = 0;
    public boolean limited = false;
    // 背景的颜色
    public int backgroundColor;
    // 背景的模式
    public int backgroundMode;
    // 背景网格颜色
    public int backgroundGridColor;
    // 背景网格间隔
    public int backgroundGridInterval;
    // 文档颜色
    public int documentColor;
    // 页面名称
    public String name = "";
    // 页面 id
    public String id = "";
    // 自定义背景 id
    public String customBackgroundId = "";
    // 是否原始页面
    public boolean origin = true;
    // 关联的文档索引
    public Integer docIndex = null;
    // 背景网格是否可移动
    public boolean backgroundGridMovable = true;
    // 本页是否被标记过
    public boolean bookmark = false;
    public int noteVersion;
    public long usn = 0;
    public long date = 0;
    public String document = "";
    public int materialSize = 0;
    // 保留字段
    public String reserve = "";
    // 图层信息
    public List<LayerInfo> layerInfos = new ArrayList<>();

    /**
     * Gson's fromJson also runs this no-arg constructor, so a parsed page keeps this generated id
     * unless the JSON supplies one.
     */
    public PageInfo() {
        id = generalId();
    }

    public static String generalId() {
        return "note_page" + Utils.getUUID32();
    }

    /**
     * One layer: a start/end pair, parallel starts/ends index lists, a visibility flag and a name.
     */
    public static class LayerInfo {
        public int start = 0;
        public int end = 0;
        // 起始索引列表
        public List<Integer> starts = new ArrayList<>();
        // 结束索引列表
        public List<Integer> ends = new ArrayList<>();
        public boolean show = true;
        // 图层名称
        public String name = "";
    }

    /**
     * Returns null when Gson yields null, as it does for empty input.
     */
    public static PageInfo parse(String json) {
        PageInfo page = new Gson().fromJson(json, PageInfo.class);
        if (page == null)
            return null;
        // 缺少 backgroundAssist 时使用默认值
        if (page.backgroundAssist == null) {
            page.backgroundAssist = BackgroundAssist.nothing;
        }
        // An empty id counts as missing, the same as null.
        if (page.id == null || page.id.isEmpty()) {
            // id 缺失时重新生成新的 id
            page.id = generalId();
        }
        return page;
    }

    public int getDocumentColor() {
        return documentColor;
    }

    /**
     * 左边和上边是否都已锁定
     */
    public boolean isLockedLeftTop() {
        // True only when both bits are set and no others; a value of 1, 2 or 7 returns false.
        return lockEdge == (LOCK_LEFT | LOCK_TOP);
    }

    public void setDocumentColor(int color) {
        documentColor = color;
    }

    public void setLockedLeftTop(boolean lock) {
        // true sets lockEdge to 3 and false sets it to 0, overwriting any other bits either way.
        if (lock) {
            lockEdge = LOCK_LEFT | LOCK_TOP;
        } else {
            lockEdge = 0;
        }
    }

    @Override
    public String toString() {
        return Utils.gsonToString(this);
    }

    @Override
    public PageInfo clone() {
        // A JSON round trip produces new objects, so layerInfos and its index lists are not shared
        // with this page.
        String json = Utils.gsonToString(this);
        PageInfo page = new Gson().fromJson(json, PageInfo.class);
        // Gives the copy its own id so it never duplicates the source page's id.
        page.id = generalId();
        return page;
    }
}
