/*
 * A single list of strings named files, empty by default.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * OCR 识别跳过的文件
 */
public class OcrSkip {
    public List<String> files = new ArrayList<>();
}
