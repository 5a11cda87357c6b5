package com.obtenor.meetingpad.fileselector.fragment;

import com.obtenor.meetingpad.data.file.model.FileInfo;

/**
 * Picks a folder: only folders are listed; a long tap returns the folder to the activity as
 * "currentDir".
 */
public class FileSelectorFragment extends CategoryFragment {
    @Override
    protected boolean accepts(FileInfo file) {
        return false;
    }

    @Override
    protected boolean onEntryLongClick(FileInfo info) {
        if (info.getType() != FileInfo.TYPE_FOLDER) return false;
        finishWith("currentDir", info.getPath());
        return true;
    }
}
