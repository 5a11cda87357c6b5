package com.obtenor.paint.core;

/**
 * Per-panel state holder named by the panel; it carries no state of its own yet.
 */
public class BackgroundLoader {
}
