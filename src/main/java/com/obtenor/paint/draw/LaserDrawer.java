package com.obtenor.paint.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.obtenor.paint.core.PanelManager;

/**
 * Draws the laser pointer: a bright dot in the pen colour with a soft glow, at a screen position.
 */
public class LaserDrawer {
    private LaserDrawer() {
    }

    public static void draw(Canvas canvas, PanelManager panelManager, float x, float y, float radius) {
        if (canvas == null || radius <= 0) {
            return;
        }
        int color = panelManager == null ? Color.RED : panelManager.getPenColor();
        int opaque = color | 0xFF000000;
        int clear = color & 0x00FFFFFF;

        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setShader(new RadialGradient(x, y, radius * 2, new int[]{(opaque & 0x00FFFFFF) | 0x99000000, clear},
                new float[]{0.3f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius * 2, glow);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(opaque);
        canvas.drawCircle(x, y, radius, dot);

        Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        core.setColor(Color.WHITE);
        core.setAlpha(200);
        canvas.drawCircle(x, y, radius / 3, core);
    }
}
