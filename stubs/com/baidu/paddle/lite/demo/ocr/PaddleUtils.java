// Stand-in for the PaddleOCR Android demo's com.baidu.paddle.lite.demo.ocr.PaddleUtils (demo source,
// served by no registry): where the OCR model folder and label file sit in the app's assets.
package com.baidu.paddle.lite.demo.ocr;

public class PaddleUtils {
    public static String assetModelDirPath = "models/ocr";
    public static String assetlabelFilePath = "labels/ocr_keys.txt";
}
