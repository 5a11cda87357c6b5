package com.obtenor.draw;

/** Names and defaults shared by the screens. */
public class NoteConstants {
    /** The app's main SharedPreferences file. */
    public static final String SHARED_PREFERENCES_NAME = "note_preferences";
    /** Intent action that opens a note in the editor (PadActivity); the note is in NOTE_PATH. */
    public static final String INTENT_ACTION_OPEN_NOTE = "com.britefen.open_note";
    /** Intent extra: path of a note file. */
    public static final String NOTE_PATH = "notePath";
    /** Default pen widths, as stroke scales (a width of 2.5 draws 2.5 dp). */
    public static final float PEN_SMALL = 1.5f;
    public static final float PEN_MEDIUM = 2.5f;
    public static final float PEN_LARGE = 4.0f;
    public static final float DEFAULT_PEN_WIDTH = PEN_MEDIUM;
}
