package com.obtenor.paint.core;

/**
 * Tells the note listeners (NoteChangeListeners) about panel events: work mode, scale and
 * offset changes, and an opened note.
 */
public class NoteChangeNotifier {

    public static void notifyWorkModeChanged(PanelManager manager) {
        PanelManager.WorkMode mode = manager.getWorkMode();
        NoteChangeListeners.each(l -> l.onWorkModeChanged(manager, mode));
    }

    public static void notifyScaleChanged(PanelManager manager) {
        NoteChangeListeners.each(l -> l.onShapeMatrixMoved(manager));
    }

    public static void onOffsetChanged(PanelManager manager) {
        NoteChangeListeners.each(l -> l.onShapeMatrixMoving(manager));
    }

    public static void onNoteOpened(PanelManager manager, String notePath) {
        NoteChangeListeners.each(l -> l.onNotePathChanged(manager, notePath));
    }

    public static void clearListeners() {
        NoteChangeListeners.clearListeners();
    }
}
