package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;

import com.obtenor.meetingpad.data.file.model.FileInfo;
import com.obtenor.meetingpad.fileselector.fragment.FileSelectorFragment;

/**
 * Folder picker of DirectionSelectorActivity: browses folders from setDir; a long tap on a folder
 * returns it as "currentDir" together with the folder being browsed as "dir" (remembered by the
 * callers as the last directory).
 */
public class DirectionSelectorFragment extends FileSelectorFragment {
    @Override
    protected boolean onEntryLongClick(FileInfo info) {
        if (info.getType() != FileInfo.TYPE_FOLDER) return false;
        Activity activity = getActivity();
        if (activity == null) return true;
        activity.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("currentDir", info.getPath())
                .putExtra("dir", getDir()));
        activity.finish();
        return true;
    }
}
