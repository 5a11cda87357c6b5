// Stand-in for RichPath's com.richpath.util.XmlParser (com.github.tarek360:richpath, served by no
// registry): reads a compiled <vector> drawable (size, viewport, groups and paths) into a Vector.
package com.richpath.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

import com.richpath.RichPath;
import com.richpath.model.Vector;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.Deque;

public class XmlParser {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void parseVector(Vector vector, XmlResourceParser xpp, Context context) {
        Deque<Matrix> groups = new ArrayDeque<>();
        groups.push(new Matrix());
        try {
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("vector".equals(tag)) {
                        vector.setSize(dimension(xpp, context, "width"), dimension(xpp, context, "height"),
                                number(xpp, "viewportWidth", 0f), number(xpp, "viewportHeight", 0f));
                    } else if ("group".equals(tag)) {
                        float px = number(xpp, "pivotX", 0f), py = number(xpp, "pivotY", 0f);
                        Matrix m = new Matrix();
                        m.postScale(number(xpp, "scaleX", 1f), number(xpp, "scaleY", 1f), px, py);
                        m.postRotate(number(xpp, "rotation", 0f), px, py);
                        m.postTranslate(number(xpp, "translateX", 0f), number(xpp, "translateY", 0f));
                        m.postConcat(groups.peek());
                        groups.push(m);
                    } else if ("path".equals(tag)) {
                        String data = xpp.getAttributeValue(ANDROID, "pathData");
                        Path parsed = data == null ? new Path() : PathParser.createPathFromPathData(data);
                        parsed.transform(groups.peek());
                        RichPath path = new RichPath(parsed);
                        path.setName(xpp.getAttributeValue(ANDROID, "name"));
                        path.setFillColor(color(xpp, context, "fillColor"));
                        path.setStrokeColor(color(xpp, context, "strokeColor"));
                        path.setFillAlpha(number(xpp, "fillAlpha", 1f));
                        path.setStrokeAlpha(number(xpp, "strokeAlpha", 1f));
                        path.setStrokeWidth(number(xpp, "strokeWidth", 0f));
                        String fillType = xpp.getAttributeValue(ANDROID, "fillType");
                        if ("evenOdd".equals(fillType) || "1".equals(fillType)) {
                            path.setFillType(Path.FillType.EVEN_ODD);
                        }
                        vector.paths.add(path);
                    }
                } else if (event == XmlPullParser.END_TAG && "group".equals(xpp.getName())) {
                    groups.pop();
                }
                event = xpp.next();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad vector drawable", e);
        }
    }

    private static float number(XmlResourceParser xpp, String name, float def) {
        String v = xpp.getAttributeValue(ANDROID, name);
        if (v == null || v.isEmpty()) return def;
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return xpp.getAttributeFloatValue(ANDROID, name, def);
        }
    }

    /** "24dp" style sizes, or a @dimen reference; the number is kept in dp. */
    private static float dimension(XmlResourceParser xpp, Context context, String name) {
        int res = xpp.getAttributeResourceValue(ANDROID, name, 0);
        if (res != 0) {
            return context.getResources().getDimension(res) / context.getResources().getDisplayMetrics().density;
        }
        String v = xpp.getAttributeValue(ANDROID, name);
        if (v == null) return 0f;
        String num = v.replaceAll("[^0-9.+-]", "");
        try {
            return num.isEmpty() ? 0f : Float.parseFloat(num);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static int color(XmlResourceParser xpp, Context context, String name) {
        int res = xpp.getAttributeResourceValue(ANDROID, name, 0);
        if (res != 0) {
            return context.getColor(res);
        }
        String v = xpp.getAttributeValue(ANDROID, name);
        if (v == null || v.isEmpty()) return Color.TRANSPARENT;
        try {
            return Color.parseColor(expand(v));
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    /** Turns #RGB and #ARGB into #RRGGBB and #AARRGGBB for Color.parseColor. */
    private static String expand(String v) {
        if (v.startsWith("#") && (v.length() == 4 || v.length() == 5)) {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < v.length(); i++) sb.append(v.charAt(i)).append(v.charAt(i));
            return sb.toString();
        }
        return v;
    }
}
