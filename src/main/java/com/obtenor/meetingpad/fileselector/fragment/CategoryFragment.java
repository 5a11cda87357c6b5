package com.obtenor.meetingpad.fileselector.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obtenor.meetingpad.common.storage.InnerFileDirs;
import com.obtenor.meetingpad.data.file.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the folders from a start folder (internal storage by default). A tap on a folder opens
 * it, Back goes up; a tap on a file returns it to the activity as "file_path". Subclasses limit
 * the files to one type.
 */
public class CategoryFragment extends Fragment {
    private String dir = InnerFileDirs.fileInner().getAbsolutePath();
    private final List<FileInfo> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setDir(String dir) {
        if (dir != null && new File(dir).isDirectory()) {
            this.dir = dir;
            if (adapter != null) update();
        }
    }

    public String getDir() {
        return dir;
    }

    /** Whether a file shows in the list; folders always do. */
    protected boolean accepts(FileInfo file) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(entries.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> onEntryLongClick(entries.get(position)));
        update();
        return list;
    }

    protected void update() {
        entries.clear();
        File parent = new File(dir).getParentFile();
        if (parent != null && !dir.equals(InnerFileDirs.fileInner().getAbsolutePath())) {
            FileInfo up = new FileInfo(parent);
            up.setName("..");
            entries.add(up);
        }
        for (FileInfo info : InnerFileDirs.listFiles(dir, null, false, false)) {
            if (info.getType() == FileInfo.TYPE_FOLDER || accepts(info)) entries.add(info);
        }
        adapter.clear();
        for (FileInfo info : entries) adapter.add(info.getName());
        adapter.notifyDataSetChanged();
    }

    protected void onEntryClick(FileInfo info) {
        if (info.getType() == FileInfo.TYPE_FOLDER) {
            dir = info.getPath();
            update();
        } else {
            finishWith("file_path", info.getPath());
        }
    }

    protected boolean onEntryLongClick(FileInfo info) {
        return false;
    }

    protected void finishWith(String key, String path) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(key, path));
        activity.finish();
    }
}
