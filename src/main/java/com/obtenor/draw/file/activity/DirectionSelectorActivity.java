/*
 * Shows a DirectionSelectorFragment in this activity's fragment container. Before showing it, the
 * fragment is pointed at the directory named in the "dir" extra, but only when that path exists on
 * disk.
 */
package com.obtenor.draw.file.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.R;
import com.obtenor.draw.file.fragment.DirectionSelectorFragment;
import com.obtenor.paint.utils.XLog;

import java.io.File;

/**
 * 路径选择器
 */

public class DirectionSelectorActivity extends AppCompatActivity {

    private DirectionSelectorFragment pathSelectorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测IntentExtra参数

        setContentView(R.layout.activity_path_select);

        // 创建Fragment
        pathSelectorFragment = new DirectionSelectorFragment();
        Intent intent = getIntent();
        // The extra is optional. With no intent, no "dir" extra or a path that does not exist, the
        // fragment keeps its own starting directory. An existing path is always handed over in
        // absolute form.
        if(intent != null) {
            if(intent.hasExtra("dir")) {
                String extraDir = intent.getStringExtra("dir");
                XLog.dbg("dir: " + extraDir);
                File dir = new File(extraDir);
                if(dir.exists()){
                    pathSelectorFragment.setDir(dir.getAbsolutePath());
                }
            }
        }

        // show
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container already holds, so a recreated activity
        // ends up with this new fragment instead of two stacked ones.
        ft.replace(R.id.fragment, pathSelectorFragment);
        ft.commit();

        findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.finish();
    }
}
