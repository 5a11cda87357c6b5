package com.obtenor.paint.core;

import com.obtenor.paint.gson.NoteLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The places visited in the notes, for going back and forward like a browser. Adding a place
 * after going back drops the places ahead; a place equal to the current one is not added again.
 */
public class NoteLocation2 extends ZoomState {
    /** At most this many places are kept; the oldest go first. */
    private static final int MAX_LOCATIONS = 50;

    private final List<NoteLocation> locations = new ArrayList<>();
    /** Index of the current place, -1 when there is none. */
    private int current = -1;
    /** The place shown is past the current one (it was left by a jump): a step back keeps it first. */
    private boolean away;

    public NoteLocation2(PanelManager manager) {
    }

    public synchronized void add(NoteLocation location) {
        if (location == null) {
            return;
        }
        away = true;
        if (current >= 0 && current < locations.size() && locations.get(current).equals(location)) {
            return;
        }
        while (locations.size() > current + 1) {
            locations.remove(locations.size() - 1);
        }
        locations.add(location);
        while (locations.size() > MAX_LOCATIONS) {
            locations.remove(0);
        }
        current = locations.size() - 1;
    }

    public synchronized boolean canBack() {
        return current > 0 || away && current >= 0;
    }

    public synchronized boolean canForward() {
        return !away && current >= 0 && current < locations.size() - 1;
    }

    @Override
    public boolean canGoBack() {
        return canBack();
    }

    @Override
    public boolean canGoForward() {
        return canForward();
    }

    /** Steps back from here, the place shown, and returns that place; null when there is none. */
    public synchronized NoteLocation back(NoteLocation here) {
        if (!canBack()) {
            return null;
        }
        if (away) {
            add(here);
            away = false;
            if (current <= 0) {
                return null;
            }
        }
        current--;
        return locations.get(current);
    }

    public synchronized NoteLocation forward() {
        if (!canForward()) {
            return null;
        }
        current++;
        return locations.get(current);
    }

    public synchronized List<NoteLocation> getAll() {
        return new ArrayList<>(locations);
    }

    /** The place at index; it becomes the current one. Null for an index out of range. */
    public synchronized NoteLocation getLocation(int index) {
        if (index < 0 || index >= locations.size()) {
            return null;
        }
        current = index;
        return locations.get(index);
    }
}
