package com.obtenor.paint.core;

/** A back/forward history of places; tells whether a step back or forward is possible. */
public abstract class ZoomState {
    public abstract boolean canGoBack();

    public abstract boolean canGoForward();
}
