// Stand-in for the PaddleOCR Android demo's com.baidu.paddle.lite.demo.ocr.OcrResultModel (demo source,
// served by no registry): one recognised text box: its text, confidence and corner points.
package com.baidu.paddle.lite.demo.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class OcrResultModel {
    private final List<Point> points = new ArrayList<>();
    private String label = "";
    private float confidence;

    public List<Point> getPoints() { return points; }

    public void addPoints(int x, int y) { points.add(new Point(x, y)); }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public float getConfidence() { return confidence; }

    public void setConfidence(float confidence) { this.confidence = confidence; }
}
