package com.obtenor.paint.core;

import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The listeners told about changes of the open notes (path, content, pages, read-only state,
 * work mode, moving, cloud sync). Every callback has an empty default, so a listener implements
 * only what it needs. Listeners are called on the caller's thread.
 */
public class NoteChangeListeners {

    public interface OnNoteChangedListener {
        default void beforeNoteChanged(PanelManager manager, String newNotePath) {}

        default void onNoteChanged(String notePath) {}

        default void onNotePathChanged(PanelManager manager, String notePath) {}

        default void onNoteContentChanged(PanelManager manager) {}

        default void onNewNote(PanelManager manager, String notePath, boolean isPdf) {}

        default void onNotePageInfoChanged(PanelManager manager, Page currentPage, int notePageNum) {}

        default void onPageDeleted(PanelManager manager, int index, Page page) {}

        default void onTempPageChanged(int suggestDirection) {}

        default void onOnlyReadChanged(PanelManager manager) {}

        default void onWorkModeChanged(PanelManager manager, PanelManager.WorkMode workMode) {}

        default void onSizedChanged(PanelManager manager) {}

        default void onShapeMatrixMoving(PanelManager manager) {}

        default void onShapeMatrixMoved(PanelManager manager) {}

        /** A password for the note; null to give up. */
        default String needNotePassword(PanelManager manager, int retryCount) {
            return null;
        }

        /** A password for the note's PDF; null to give up. */
        default String needPdfPassword(PanelManager manager, int retryCount) {
            return null;
        }

        default void onCloudSyncLogin() {}

        default void onCloudSyncLogout() {}

        default void onCloudSyncStart() {}

        default void onCloudProgress(int progress, int max, String noteName) {}

        default void onCloudSyncEnd(boolean uploaded, boolean listCloudUpdated) {}

        default void onCloudAutoUpload(PanelManager manager, String notePath) {}

        default void onAutoUploadNotes() {}
    }

    private static final List<OnNoteChangedListener> listeners = new ArrayList<>();

    public static void addListener(OnNoteChangedListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(OnNoteChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** A copy of the listeners, safe to walk while listeners are added or removed. */
    public static List<OnNoteChangedListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    interface Call {
        void on(OnNoteChangedListener listener);
    }

    static void each(Call call) {
        for (OnNoteChangedListener l : getListeners()) {
            try {
                call.on(l);
            } catch (Exception e) {
                XLog.error("note listener", e);
            }
        }
    }

    /** A question to a listener, told how many tries are left. */
    public interface Ask {
        String on(OnNoteChangedListener listener, int triesLeft);
    }

    /**
     * The password that opens: the given one when it does, else one asked of the listeners (the
     * first answer counts) with the tries left, 3 down to 0; null when none is given or the last
     * try fails.
     */
    public static String askPassword(String given, Predicate<String> opens, Ask ask) {
        String password = given;
        for (int left = 3; !opens.test(password); left--) {
            password = left < 0 ? null : answer(ask, left);
            if (password == null) {
                return null;
            }
        }
        return password;
    }

    private static String answer(Ask ask, int triesLeft) {
        for (OnNoteChangedListener l : getListeners()) {
            String answer = ask.on(l, triesLeft);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    /** The note's content changed. */
    public static void notifyChanged(PanelManager manager) {
        each(l -> l.onNoteContentChanged(manager));
    }

    public static void onReadOnlyChanged(PanelManager manager) {
        each(l -> l.onOnlyReadChanged(manager));
    }

    /** The current page changed. */
    public static void onPageChanged(PanelManager manager) {
        updateNoteIndex(manager);
    }

    /** Tells the current page and its index. */
    public static void updateNoteIndex(PanelManager manager) {
        Page page = manager.getCurrentPage();
        int index = manager.getCurrentPageIndex();
        each(l -> l.onNotePageInfoChanged(manager, page, index));
    }
}
