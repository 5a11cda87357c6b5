/*
 * List of records, each holding only an integer id, defaulting to 0.
 */
package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

public class NoteNewsRecord {

    public static class Record {
        // 消息 id
        public int id = 0;
    }

    public List<Record> recores = new ArrayList<>();
}
