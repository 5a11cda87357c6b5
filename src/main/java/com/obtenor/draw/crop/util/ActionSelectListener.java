package com.obtenor.draw.crop.util;

/**
 * Called by SearchWebView's page script with the action picked for the selected text (type) and
 * the text itself.
 */
public interface ActionSelectListener {
    void onClick(String type, String data);
}
