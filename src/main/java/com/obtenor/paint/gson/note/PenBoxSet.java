package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

/** The pen sets of the pen box (penbox.json): each set is a list of pens; one is current. */
public class PenBoxSet {
    public static class Set {
        public String name = "";
        public List<PenBoxPenInfo> pens = new ArrayList<>();
    }

    public List<Set> sets = new ArrayList<>();
    public int currentIndex = 0;
    /** The pen box stays where it is put. */
    public boolean lockPosition = false;
}
