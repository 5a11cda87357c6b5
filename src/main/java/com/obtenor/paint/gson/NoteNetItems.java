/*
 * Groups a list of NetItem objects with a note string and a usn number.
 */
package com.obtenor.paint.gson;

import com.britefen.net.NetItem;

import java.util.ArrayList;
import java.util.List;

public class NoteNetItems {
    public List<NetItem> items = new ArrayList<>();
    public String note = "";
    public long usn = 0L;
}
