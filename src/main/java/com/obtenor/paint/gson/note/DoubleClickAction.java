/*
 * Integer codes for double-click actions; every value is distinct, covering 0 through 8 plus NONE
 * at 99.
 */
package com.obtenor.paint.gson.note;

public class DoubleClickAction {
    public static int CAPTURE_NOTE = 6;
    /**
     * Written as shifts, but these are just the plain values 2 and 1.
     */
    public static int ERASE_MATERIAL = (1 << 1);
    public static int ERASE_SIZE = (1 << 0);
    public static int PEN_BOX_FIRST_PEN = 4;
    public static int REDO = 8;
    public static int SELECTION = 0;
    public static int NEXT_COLOR = 3;
    public static int NONE = 99;
    public static int SHOW_HISTORY_TABS = 7;
    public static int UNDO = 5;
}
