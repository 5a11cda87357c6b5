/*
 * Frame layout for one page that lazily finds its child with id panel and marks that child as
 * changed when the page is shown.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.views.PanelGlView;

public class PanelPageLayout extends FrameLayout {
    public PanelManager manager = null;

    public PanelGlView panel = null;
    private Bitmap bitmap = null;

    public int index = 0;

    public PanelPageLayout(Context context) {
        super(context);
        init();
    }

    public PanelPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelPageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PanelPageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Looks up the child only while panel is null. In the constructors, children are usually not
     * added yet, so later calls retry the lookup.
     */
    private void init() {
        if (panel == null) {
            panel = findViewById(R.id.panel);
        }

    }

    public void loadPanel() {
        init();
    }

    public void showImage() {
        init();
        loadPanel();
    }

    public void showPanel() {
        init();
        // The panel child must exist by now, otherwise panel is still null and this call throws.
        panel.setChanged(true);
    }

    public static void removeBitmap() {

    }
}
