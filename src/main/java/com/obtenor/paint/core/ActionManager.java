package com.obtenor.paint.core;

/**
 * The undo history of a page, or the one shared by continuous fixed pages.
 */
public class ActionManager extends ActionQueue {
}
