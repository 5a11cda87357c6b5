package com.obtenor.paint.core;

/**
 * What holds the pages being fitted into the view; a Document2 is one.
 */
public interface PageContainer {
}
