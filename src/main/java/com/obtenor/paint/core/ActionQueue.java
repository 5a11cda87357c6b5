package com.obtenor.paint.core;

import com.obtenor.paint.action.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * An undo history: the recorded actions in order and index, the number of them currently
 * applied. Actions past index are the ones that can be redone.
 */
public class ActionQueue {
    public final List<Action> actions = new ArrayList<>();
    /** The same list as actions. */
    public final List<Action> items = actions;
    /** Number of applied actions; undo steps back, redo steps forward. */
    public int index = 0;

    /** Set while a run of taps is waiting to be merged (see PanelManager.addAction). */
    private boolean pending = false;

    public synchronized void add(Action action) {
        if (index < 0) {
            index = 0;
        }
        if (index > actions.size()) {
            index = actions.size();
        }
        actions.add(index, action);
        index++;
    }

    /** Drops the actions that could be redone. */
    public synchronized void clearRedo() {
        while (actions.size() > index && index >= 0) {
            Action removed = actions.remove(actions.size() - 1);
            removed.free();
        }
    }

    public synchronized boolean canUndo() {
        return index > 0 && index <= actions.size();
    }

    public synchronized boolean canRedo() {
        return index >= 0 && index < actions.size();
    }

    /** The action to undo, stepping back; null when there is none. */
    public synchronized Action undoAction() {
        if (!canUndo()) {
            return null;
        }
        index--;
        return actions.get(index);
    }

    /** The action to redo, stepping forward; null when there is none. */
    public synchronized Action redoAction() {
        if (!canRedo()) {
            return null;
        }
        return actions.get(index++);
    }

    /** The last applied action, or null. */
    public synchronized Action getLastAction() {
        if (index <= 0 || index > actions.size()) {
            return null;
        }
        return actions.get(index - 1);
    }

    public synchronized int getCurrentIndex() {
        return index;
    }

    public synchronized int size() {
        return actions.size();
    }

    public boolean isPending() {
        return pending;
    }

    public void markPending() {
        pending = true;
    }

    public void clearPending() {
        pending = false;
    }

    public synchronized void clear() {
        for (Action action : actions) {
            action.free();
        }
        actions.clear();
        index = 0;
        pending = false;
    }
}
