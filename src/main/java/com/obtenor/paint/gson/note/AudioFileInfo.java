/*
 * Audio recording entry: name, start time, linked note uuid and a list of flags.
 */
package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

public class AudioFileInfo {
    // 音频名称
    public String name = "";
    // 开始录制时间
    public Long time = 0L;
    // 对应的笔记 uuid
    public String uuid = "";
    public List<AudioFlag> flags = new ArrayList<>();
}
