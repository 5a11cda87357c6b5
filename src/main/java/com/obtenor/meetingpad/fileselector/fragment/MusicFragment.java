package com.obtenor.meetingpad.fileselector.fragment;

import com.obtenor.meetingpad.data.file.model.FileInfo;

/**
 * Browses the folders for music files.
 */
public class MusicFragment extends CategoryFragment {
    @Override
    protected boolean accepts(FileInfo file) {
        return file.getType() == FileInfo.TYPE_MUSIC;
    }
}
