package com.obtenor.paint.core;

/**
 * What a page is drawn with besides its own data; a Document2 (the note's PDF) is one.
 */
public interface RenderContext {
}
