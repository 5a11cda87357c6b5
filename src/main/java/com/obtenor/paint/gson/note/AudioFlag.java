/*
 * A named marker with its audio start time and a LinkInfo created up front.
 */
package com.obtenor.paint.gson.note;

import com.obtenor.paint.gson.LinkInfo;

public class AudioFlag {
    // 标记名称
    public String name = "";
    // 创建标记时的音频时间
    public long startTime = 0L;
    // 笔记的链接
    public LinkInfo linkInfo = new LinkInfo();
}
