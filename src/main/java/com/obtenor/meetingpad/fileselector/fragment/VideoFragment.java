package com.obtenor.meetingpad.fileselector.fragment;

import com.obtenor.meetingpad.data.file.model.FileInfo;

/**
 * Browses the folders for video files.
 */
public class VideoFragment extends CategoryFragment {
    @Override
    protected boolean accepts(FileInfo file) {
        return file.getType() == FileInfo.TYPE_VIDEO;
    }
}
