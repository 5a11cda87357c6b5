/*
 * Lets the user browse storage and pick a file, handing the chosen file's path and name back to
 * the host activity as its result. onCreateView builds the views in list mode, and onViewCreated
 * wires the click handlers and then calls showCategory. showCategory lists the storage roots when
 * currentDir equals the root label, and otherwise lists currentDir's contents through update.
 * Clicking a folder-like entry changes currentDir, reloads the list and rebuilds the breadcrumb in
 * dirList; clicking a breadcrumb rebuilds currentDir from the crumb names. fileInfoList is shared
 * by every FileAdapter made here, so refreshes clear and refill it in place and then notify the
 * adapter.
 */
package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.file.adapter.FileAdapter;
import com.obtenor.meetingpad.file.selector.adapter.PathAdapter;
import com.obtenor.meetingpad.data.file.model.FileInfo;
import com.obtenor.meetingpad.common.storage.InnerFileDirs;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper;

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {
    private GridView gridViewNc;
    private ListView listViewNc;
    private FileAdapter adapter;
    private ImageView tile,list;
    private ImageView imageView;
    private FileInfo fileInfoInner;
    //当前数据信息
    private List<FileInfo> fileInfoList = new ArrayList<>();

    //文件地址路由
    private List<PathAdapter.DirItem> dirList = new ArrayList<>();
    private RecyclerView mPathListView;
    private PathAdapter pathAdapter;

    /**
     * Holds either the localized root label set in onCreateView or an absolute directory path that
     * is passed to InnerFileDirs.listFiles.
     */
    private String currentDir = "Local Device";
    /**
     * Absolute inner storage path; breadcrumb code swaps it with the inner_storage label in both
     * directions.
     */
    private String fileInnerPath;
    private String mLocalDevice = "";

    /**
     * Refilled from InnerFileDirs each time the root list is shown.
     */
    private List<FileInfo> fileInfoListUSB = new ArrayList<>();

    //上级地址 用于查询
    private String parentDir = "Local Device";

    //地址路由选择
    private int selectorNum = -1;
    /**
     * Passed to every FileAdapter; showCategory sets it to 0, and nothing else here changes it.
     */
    private int type=0;

    /**
     * Picks which of gridViewNc or listViewNc is shown and which item layout new adapters use.
     */
    private boolean isGrid = true;
    /**
     * 文件选择过滤器
     */
    private FilenameFilter filenameFilter = InnerFileDirs.defaultFilter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.file_selector_fragment, container, false);
        gridViewNc = (GridView) view.findViewById(R.id.grid_file_selector);
        listViewNc = (ListView) view.findViewById(R.id.list_file_selector);
        tile =view.findViewById(R.id.icon_tile);
        list = view.findViewById(R.id.icon_list);
        tile.setActivated(true);
        imageView = view.findViewById(R.id.image_empty);
        gridViewNc.setVisibility(View.VISIBLE);
        View file_close = view.findViewById(R.id.file_description_back);
        //关闭按钮
        file_close.setOnClickListener(v -> {
            getActivity().finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // The fragment opens in list mode; the grid stays hidden until the tile icon is clicked.
        isGrid = false;
        tile.setActivated(false);
        list.setActivated(true);
        adapter=new FileAdapter(getContext(),R.layout.item_file_list,fileInfoList
                ,type,isGrid);
        listViewNc.setAdapter(adapter);

        gridViewNc.setVisibility(View.GONE);
        listViewNc.setVisibility(View.VISIBLE);

        //地址按钮
        View button = view.findViewById(R.id.current_dir_layout);
        button.setActivated(true);
        // Showing the path selector also reloads the list, so the storage roots appear while
        // currentDir is still the root label.
        button.setOnClickListener(v -> {
            view.findViewById(R.id.path_select_layout).setVisibility(View.VISIBLE);
            showCategory();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // showCategory compares currentDir with this same string to decide whether to show storage
        // roots.
        currentDir = getResources().getString(R.string.current_dir);
        mLocalDevice=currentDir;
        fileInnerPath= InnerFileDirs.getInnerStorageDir().getAbsolutePath();
        mPathListView =(RecyclerView)view.findViewById(R.id.category_path_select_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Breadcrumb crumbs are laid out in a single horizontal row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPathListView.setLayoutManager(linearLayoutManager);
        pathAdapter = new PathAdapter(dirList);
        mPathListView.setAdapter(pathAdapter);

        return view;
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //显示样式切换
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                isGrid = true;
                list.setActivated(false);
                tile.setActivated(true);
                // A new adapter is needed because the item layout differs per mode; it wraps the
                // same fileInfoList, so later clear/addAll calls still reach the visible view.
                adapter=new FileAdapter(getContext(),R.layout.mobile_item_file_grid,fileInfoList
                        ,type,isGrid);
                gridViewNc.setAdapter(adapter);
                gridViewNc.setVisibility(View.VISIBLE);
                listViewNc.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        list.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                isGrid = false;
                tile.setActivated(false);
                list.setActivated(true);
                adapter=new FileAdapter(getContext(),R.layout.item_file_list,fileInfoList
                        ,type,isGrid);
                listViewNc.setAdapter(adapter);
                gridViewNc.setVisibility(View.GONE);
                listViewNc.setVisibility(View.VISIBLE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Rebuilds a path by joining crumb names 0..position with "/". For example, crumbs [L,
        // "Music", "Live"] with L the inner_storage label and position 1 give "L/Music", and L is
        // then replaced by fileInnerPath.
        pathAdapter.setOnItemClickListener((view1, position) -> {
            String str = "";
            for (int i = 0; i <= position; i++) {
                if (i == position) {
                    str = str + dirList.get(i).name;
                } else {
                    str = str + dirList.get(i).name + "/";
                }
            }
            currentDir = str;
            selectorNum = position;
            // Only the clicked crumb is marked selected, and selectorNum keeps its index for the
            // next updateDirRecyclerView.
            for (int i = 0; i < dirList.size(); i++) {
                dirList.get(i).selected = i == position ? 1 : 0;
            }
            pathAdapter.notifyDataSetChanged();
            if(currentDir.contains(getResources().getString(R.string.inner_storage))){
                currentDir = str.replace(getResources().getString(R.string.inner_storage),fileInnerPath);
            }
            // If the result is exactly the root label, the list is not reloaded and keeps its
            // current entries.
            if (!currentDir.equals(getResources().getString(R.string.current_dir))) {
                update();
            }

        });

        //item的选择
        listViewNc.setOnItemClickListener((adapterView, view12, i, l) -> {
            // Types 0, 1 and 2 are opened like folders; any other type is returned as the picked
            // file. selectorNum is set to -1 so the rebuilt breadcrumb selects its last crumb.
            FileInfo bean = fileInfoList.get(i);
            if(bean != null){
                if(bean.getType() == 2 || bean.getType() == 0|| bean.getType() == 1){
                    parentDir = bean.getPath();
                    currentDir = bean.getPath();
                    selectorNum = -1;
                    update();
                    updateDirRecyclerView();
                }else {
                    // The result carries "file_path" and "file_name" extras. It is set both as the
                    // activity result and as the activity's intent before the activity finishes.
                    Intent intent = new Intent();
                    intent.putExtra("file_path",fileInfoList.get(i).getPath());
                    intent.putExtra("file_name",fileInfoList.get(i).getName());
                    getActivity().setResult(Activity.RESULT_OK,intent);
                    getActivity().setIntent(intent);
                    getActivity().finish();
                }
            }
            SensorsDataAutoTrackHelper.trackListView(adapterView, view12, i);

        });

        // Grid mode uses the same open-or-return logic as the list handler, reading from the
        // shared fileInfoList by position.
        gridViewNc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FileInfo bean = fileInfoList.get(i);
                if(bean != null){
                    if(bean.getType() == 2 || bean.getType() == 0 || bean.getType() == 1){
                        parentDir = bean.getPath();
                        currentDir = bean.getPath();
                        selectorNum = -1;
                        update();
                        updateDirRecyclerView();
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("file_path",fileInfoList.get(i).getPath());
                        intent.putExtra("file_name",fileInfoList.get(i).getName());
                        getActivity().setResult(Activity.RESULT_OK,intent);
                        getActivity().setIntent(intent);
                        getActivity().finish();
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(adapterView, view, i);
            }
        });
        // The first population runs here, after the views and pathAdapter exist.
        showCategory();
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);

    }

    /**
     * 调用setFilenameFilter来设置文件过滤器
     */
    public FileFragment setFilenameFilter(FilenameFilter filenameFilter){
         // Returns this so calls can be chained; the filter affects listings made afterwards
         // through getFileInfoList.
         this.filenameFilter =filenameFilter;
         return this;
    }
    /**
     * 显示存储设备列表，或当前目录中的文件
     */
    private void showCategory() {
        // The adapter is recreated for the current mode, so a mode switch made before this call is
        // kept.
        type=0;
        fileInfoList.clear();
        gridViewNc.setVisibility(isGrid ? View.VISIBLE :View.GONE);
        listViewNc.setVisibility(!isGrid ? View.VISIBLE :View.GONE);
        fileInfoList.clear();
        if(isGrid){
            adapter=new FileAdapter(getContext(),R.layout.mobile_item_file_grid,fileInfoList
                    ,type,isGrid);
            gridViewNc.setAdapter(adapter);
        }else {
            adapter=new FileAdapter(getContext(),R.layout.item_file_list,fileInfoList
                    ,type,isGrid);
            listViewNc.setAdapter(adapter);
        }
        // At the root, the list is the inner storage entry followed by the storage entries from
        // InnerFileDirs.
        if(currentDir.equals(getResources().getString(R.string.current_dir))){
            fileInfoInner = new FileInfo();
            // The inner entry gets a type, name and path only when fileInnerPath is non-empty; it
            // is added to the list either way.
            if(!fileInnerPath.equals("")){
                fileInfoInner.setType(0);
                fileInfoInner.setName(getResources().getString(R.string.inner_storage));
                fileInfoInner.setPath(fileInnerPath);
            }

            fileInfoList.add(fileInfoInner);
            fileInfoListUSB.clear();
            // Storage entries are fetched fresh on each call rather than cached across calls.
            fileInfoListUSB.addAll(InnerFileDirs.getStorageFileInfos(getContext()));
            fileInfoList.addAll(fileInfoListUSB);
            adapter.notifyDataSetChanged();
            updateDirRecyclerView();
        }else {
            update();
        }



    }

    /**
     * 获取选择器中的文件信息
     */
    private List<FileInfo> getFileInfoList(){
        // Lists currentDir with the active filter; the two boolean flags are passed as false.
        return  InnerFileDirs.listFiles(currentDir, filenameFilter,false,false);

    }
    /**
     * 更新列表
     */
    private void update(){
        // Refills the shared list in place so every adapter built on it sees the new entries. An
        // empty result shows the placeholder image instead.
        fileInfoList.clear();
        fileInfoList.addAll(getFileInfoList());
        if(fileInfoList.size()!=0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * 更新文件地址路由
     */
    private void updateDirRecyclerView() {
        // If parentDir lies below currentDir (parentDir "/a/b/c" and currentDir "/a/b"),
        // currentDir is moved back to the deeper parentDir so the trail is kept. Otherwise
        // parentDir follows currentDir.
        if (parentDir.contains(currentDir + "/")) {
            currentDir = parentDir;
        } else {
            parentDir = currentDir;
        }
        dirList.clear();
        String[] split;
        // Putting the label in place of the inner path makes the first crumb read as the label.
        // Outside it, a path starting with "/" splits into an empty first element, so "/a/b" gives
        // "", "a", "b".
        if(currentDir.contains(fileInnerPath)){
            split = currentDir.replace(fileInnerPath,getResources().getString(R.string.inner_storage)).split("/") ;
        }else {
            split = currentDir.split("/");
        }

        for (int i = 0; i < split.length; i++) {
            PathAdapter.DirItem dirItem = new PathAdapter.DirItem();
            dirItem.name = split[i];
            dirItem.selected = 0;
            //选中状态进行切换
            if (-1 == selectorNum) {
                if (i == split.length - 1) {
                    dirItem.selected = 1;
                    selectorNum = -1;
                }
            } else {
                if (i == selectorNum) {
                    dirItem.selected = 1;
                }
            }
            dirList.add(dirItem);
        }
        // Scrolls so the deepest crumb stays visible once the trail has more than one crumb.
        if (dirList.size() > 1) {
            mPathListView.smoothScrollToPosition(dirList.size() - 1);
        }
        pathAdapter.notifyDataSetChanged();
    }
    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        // Each lifecycle override calls super first and then reports the event to the tracking
        // helper.
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
