package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.draw.R;
import com.obtenor.meetingpad.data.file.model.FileInfo;

import java.util.List;

/**
 * ListView/GridView adapter of the file browser (FileFragment): one row per FileInfo of the list it
 * is given (kept by reference; refill it and call notifyDataSetChanged), with an icon by file type,
 * the name and, in the list layout, the path.
 */
public class FileAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    private final List<FileInfo> list;
    private final int type;
    private final boolean isGrid;

    public FileAdapter(Context context, int layoutId, List<FileInfo> list, int type, boolean isGrid) {
        this.context = context;
        this.layoutId = layoutId;
        this.list = list;
        this.type = type;
        this.isGrid = isGrid;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        FileInfo info = list.get(position);
        ImageView image = view.findViewById(R.id.image_file_image);
        TextView name = view.findViewById(R.id.text_file_name);
        TextView path = view.findViewById(R.id.text_file_path);
        if (image != null) {
            image.setImageResource(iconOf(info.getType()));
        }
        if (name != null) {
            name.setText(info.getName());
        }
        if (path != null) {
            path.setText(info.getPath());
            path.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    // Types as in FileInfo: 0 storage, 1 USB disk, 2 folder, 3 picture, 4 music, 5 video, 6 PDF,
    // 7 note, 8 document, 9 note package.
    private static int iconOf(int fileType) {
        switch (fileType) {
            case FileInfo.TYPE_STORAGE:
                return R.drawable.ic_device;
            case FileInfo.TYPE_USB:
                return R.drawable.ic_udisk;
            case FileInfo.TYPE_FOLDER:
                return R.drawable.ic_folder;
            case FileInfo.TYPE_MUSIC:
                return R.mipmap.ic_file_tab_music;
            case FileInfo.TYPE_PDF:
            case FileInfo.TYPE_DOCUMENT:
                return R.drawable.ic_pdf_file;
            case FileInfo.TYPE_NOTE:
                return R.mipmap.ic_file_tab_ncc;
            case FileInfo.TYPE_PACKAGE:
                return R.drawable.ic_note_package;
            default:
                return R.drawable.ic_file_note;
        }
    }
}
