/*
 * Hosts a file picker in a window sized to a fraction of the screen. onCreate reads intent extras
 * to configure the picture, document and NZ fragments, then adds the fragment of the one content
 * tab that matches the select-items code. Other extras read there decide what finish does: open
 * the FILE_PATH file in a viewer, broadcast it for web sending, or just close. attachBaseContext
 * swaps the base context's resources for a skinned Rs wrapper before onCreate reads any strings,
 * and getResources returns that wrapper once it exists. A media-state receiver is registered at
 * the end of onCreate and unregistered in onDestroy.
 */
package com.obtenor.draw.file.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.R;
import com.obtenor.draw.file.fragment.FileFragment;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.draw.file.fragment.PadDocFragment;
import com.obtenor.draw.skin.Rs;
import com.obtenor.meetingpad.common.model.SelectTab;
import com.obtenor.meetingpad.common.storage.InnerFileDirs;
import com.obtenor.meetingpad.fileselector.fragment.CategoryFragment;
import com.obtenor.meetingpad.fileselector.fragment.MusicFragment;
import com.obtenor.meetingpad.fileselector.fragment.NccFragment;
import com.obtenor.meetingpad.fileselector.fragment.VideoFragment;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import skin.support.content.res.SkinCompatResources;

/**
 * 手机文件查看器
 */
@SensorsDataIgnoreTrackAppClick
public class MobileFileSelectActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. EXTRA_LAST_DIR seeds the picture fragment's directory
     * and, for PDF selection, the document fragment's directory too.
     */
    public static final String EXTRA_LAST_LIB = "lib";
    public static final String EXTRA_LAST_DIR = "dir";
    public static final String EXTRA_SPLIT_PICTURES = "split_pictures";
    public static final String EXTRA_SPLIT_PICTURES_DIR = "split_pictures_dir";
    public static final String EXTRA_PICTURES_GIF = "gif";

    public static final String SELECT_OPEN = "select_open";
    public static final String SELECT_WEB = "select_send_web";
    public static final String SELECT_TYPE = "select_type";
    public static final int SELECT_TYPE_ALL = 0;
    public static final int SELECT_TYPE_PICTURE = 1;
    public static final int SELECT_TYPE_MUSIC = 2;
    public static final int SELECT_TYPE_VIDEO = 3;
    public static final int SELECT_TYPE_DOC = 4;
    public static final int SELECT_TYPE_NCC = 5;
    /**
     * The SELECT_ITEM_* values are single bits, and SELECT_ITEM_ALL sets all eight of them (255).
     * onCreate compares the extra with ==, though, so only an exact single value picks its tab. A
     * combined mask such as 3 (picture plus music) falls to the default branch and shows pictures.
     */
    public static final String SELECT_ITEMS = "select_items";
    public static final int SELECT_ITEM_ALL = 255;
    public static final int SELECT_ITEM_PICTURE = 1;
    public static final int SELECT_ITEM_MUSIC = 2;
    public static final int SELECT_ITEM_VIDEO = 4;
    public static final int SELECT_ITEM_DOC = 8;
    public static final int SELECT_ITEM_NCC = 16;
    public static final int SELECT_ITEM_PDF = 32;
    public static final int SELECT_ITEM_NZ = 64;
    public static final int SELECT_ITEM_OTHERS = 128;
    public static final String SELECT_DEFAULT_ITEM = "select_default_item";
    public static final String SELECT_DIR = "select_dir";
    public static final String FILE_PATH = "file_path";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_SUFFIXED = "suffixes";
    public static final String WIDGET_IMPORT = "widget_import";
    public static final String MUL_SELECT_MODE = "mul_select_mode";
    public static final String IMPORT_MORE = "import_more";
    public static final int REQUEST_CODE = 2222;

    /**
     * Both flags are set from the SELECT_OPEN and SELECT_WEB extras in onCreate and read in
     * finish. If both are true, only the open-in-viewer branch runs.
     */
    private boolean mActionView = false;
    private boolean mWebView = false;
    /**
     * Target address for the web-send broadcast, taken from the "ip" and "port" extras; the port
     * defaults to 0.
     */
    private String webIp = "";
    private int webPort = 0;
    private int selectType;
    private int selectItems;
    private Fragment lastFragment;

    /**
     * Uses reflection to replace the mResources field of the base ContextImpl with one Rs wrapper
     * built over the skin resources, so lookups through the base context also see skinned values.
     * The wrapper is created only once and then reused. Any reflection failure is only printed. If
     * it happens before the wrapper is built, getResources keeps returning the framework
     * resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        try {
            Class clazz = Class.forName(CONTEXT_IMPL_CLASS_NAME);
            Field f = clazz.getDeclaredField(CONTEXT_IMPL_FIELD_NAME);
            f.setAccessible(true);
            if(mResource == null) {
                mResource = new Rs(newBase, SkinCompatResources.getInstance());
            }
            f.set(newBase, mResource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the hand-off chosen by the intent extras and then closes. Without a FILE_PATH, or
     * with no dot anywhere in the path in the viewer case, it only closes.
     */
    @Override
    public void finish() {

        if(mActionView){
            String pathFilePath = getIntent().getStringExtra(FILE_PATH);
            if(pathFilePath == null || pathFilePath.isEmpty()){
                super.finish();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String extention;
            // The extension is whatever follows the last dot. For example,
            // "/sdcard/Docs/report.PDF" gives "PDF", which is lowercased to "pdf" for the MIME
            // lookup.
            int len = pathFilePath.lastIndexOf(".");
            if (len < 0) {
                super.finish();
                return;
            } else {
                extention = pathFilePath.substring(len + 1);
            }
            Uri file = Uri.parse("file://" + pathFilePath);
            String fileType;

            if(pathFilePath.endsWith(".ncc")) {
                file = Uri.parse(URLEncoder.encode("file://" + pathFilePath));
                fileType = "note/ncc";
                intent.putExtra("encode", true);
            }else {
                fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention.toLowerCase());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }

            intent.setDataAndType(file, fileType);
            // NEW_TASK lets the viewer start in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A missing viewer or any other launch failure is logged and shown to the user, and
            // the activity still finishes.
            try {
                startActivity(intent);

            }catch(Exception e){
                Log.e("paint", "open file failed: " + pathFilePath, e);
                Toast.makeText(getApplicationContext(), R.string.open_file_failed, Toast.LENGTH_SHORT).show();
            }
        }else if(mWebView){
            String pathFilePath = getIntent().getStringExtra(FILE_PATH);
            if(pathFilePath == null || pathFilePath.isEmpty()){
                super.finish();
                return;
            }

            // The file is not opened here. Its path, the ip and the port go out in a broadcast on
            // this custom action, for whichever receiver handles web sending.
            Intent intent = new Intent("obtenor.action.intent.WEB_SEND_FILE");
            Log.d("paint", "file: "+ webIp + ":"+ webPort);
            intent.putExtra("path", pathFilePath);
            intent.putExtra("ip", webIp);
            intent.putExtra("port", webPort);
            sendBroadcast(intent);
        }

        // Reached after the viewer launch or its failure, after the web broadcast, and when
        // neither flag is set.
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_activity_file_select);
        XLog.dbg(getLocalClassName() + " start");

        // Localized labels overwrite the Chinese defaults in the static fields; STRING_NZ keeps
        // "NZ". The fields are static, so every instance shares the last values written.
        Resources res = getResources();
        STRING_CATEGORY = res.getString(R.string.category);
        STRING_PICTURE = res.getString(R.string.picture);
        STRING_MUSIC = res.getString(R.string.music);
        STRING_VIDEO = res.getString(R.string.video);
        STRING_DOC = res.getString(R.string.doc);
        STRING_NCC = res.getString(R.string.ncc);

        Window window = this.getWindow();
        if (window != null) {
            // 获取屏幕尺寸
            Display display = window.getWindowManager().getDefaultDisplay();
            // 设置窗口在屏幕上的布局位置
            WindowManager.LayoutParams params = window.getAttributes();
            int widthPixels;
            int heightPixels;
            Point point = new Point();
            display.getSize(point);
            widthPixels = point.x;
            heightPixels = point.y;
            // For a 1920x1080 landscape screen the window becomes 1344x972 (70% by 90%). For a
            // 1080x1920 portrait screen it becomes 972x1536 (90% by 80%).
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                params.width = (int) (widthPixels * 0.7);
                params.height = (int) (heightPixels * 0.9);
            } else {
                // 竖屏
                params.width = (int) (widthPixels * 0.9);
                params.height = (int) (heightPixels * 0.8);
            }
            window.setAttributes(params);
        }

        // A missing extra gives 0, which matches no case in the switch below, so the picture tab
        // is shown.
        selectItems = getIntent().getIntExtra(SELECT_ITEMS, 0);

        CategoryFragment categoryFragment = new CategoryFragment();
        String selectDir = getIntent().getStringExtra(EXTRA_LAST_DIR);
        MobilePictureFragment pictureFragment = new MobilePictureFragment();
        // At this point selectDir holds the EXTRA_LAST_DIR ("dir") value. The variable is reused
        // later for SELECT_DIR.
        if (selectDir != null) {
            pictureFragment.setDir = selectDir;
        }
        Intent intent = getIntent();
        pictureFragment.isLibDefault = intent.getBooleanExtra(EXTRA_LAST_LIB, false);

        //分割图片
        if (intent.getBooleanExtra(EXTRA_SPLIT_PICTURES, false)){
            pictureFragment.setSplitPictures(true);
            String mSplitPicturesDir = intent.getStringExtra(EXTRA_SPLIT_PICTURES_DIR);
            if (mSplitPicturesDir != null){
                pictureFragment.setImageOutDir(mSplitPicturesDir);
            }
        }

        //gif
        if (intent.getBooleanExtra(EXTRA_PICTURES_GIF, false)){
            pictureFragment.setWithGif(true);
        }

        pictureFragment.setImageFixedRatio(getIntent().getBooleanExtra("select_image_ratio", false));

        SelectTab categoryTab = new SelectTab(STRING_CATEGORY, categoryFragment, R.drawable.ic_file_category, 0, SELECT_ITEM_ALL);
        SelectTab pictureTab = new SelectTab(STRING_PICTURE, pictureFragment, R.drawable.ic_file_note, 1, SELECT_ITEM_PICTURE);
        new SelectTab(STRING_MUSIC, new MusicFragment(), R.drawable.ic_file_note, 2, SELECT_ITEM_MUSIC);
        new SelectTab(STRING_VIDEO, new VideoFragment(), R.drawable.ic_file_note, 3, SELECT_ITEM_VIDEO);
        PadDocFragment docFragment = new PadDocFragment();
        SelectTab docTab;
        XLog.dbg("sele = %x", selectItems);
        // PDF selection gives the document fragment type 6, the multi-select button flag (default
        // shown), the widget-import flag and the start directory. OTHERS gives it type 7 and the
        // suffix list from FILE_SUFFIXED, and its tab still carries SELECT_ITEM_DOC, which is the
        // code the switch below selects. Any other value leaves the fragment at its defaults.
        if (selectItems == SELECT_ITEM_PDF) {
            docFragment.setType(6);
            docFragment.setShowMulModeButton(getIntent().getBooleanExtra(MUL_SELECT_MODE, true));
            docFragment.setWidgetImport(getIntent().getBooleanExtra(WIDGET_IMPORT, false));
            if (selectDir != null) {
                docFragment.setDir = selectDir;
            }
            docTab = new SelectTab(STRING_DOC, docFragment, R.drawable.ic_file_note, 4, SELECT_ITEM_PDF);
        } else if (selectItems == SELECT_ITEM_OTHERS) {
            docFragment.setType(7);
            docFragment.setFileTypes(getIntent().getStringArrayExtra(FILE_SUFFIXED));
            docTab = new SelectTab(STRING_DOC, docFragment, R.drawable.ic_file_note, 4, SELECT_ITEM_DOC);
        } else {
            docTab = new SelectTab(STRING_DOC, docFragment, R.drawable.ic_file_note, 4, SELECT_ITEM_DOC);
        }
        new SelectTab(STRING_NCC, new NccFragment(), R.drawable.ic_file_note, 5, SELECT_ITEM_NCC);

        //nz文件选择
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {

                // A name is accepted when it is a directory, so folders stay browsable, or when it
                // ends with "." plus any NZ suffix, compared without case. With an empty suffix
                // list the loop never runs and even directories are rejected.
                File dirFile = new File(file,filename);
                boolean fileStatue = false;
                for (String filetype : InnerFileDirs.NZ_SUFFIXES) {
                    if (dirFile.isDirectory() ||  filename.toLowerCase().endsWith("." + filetype.toLowerCase())) {
                        fileStatue = true;
                        break;
                    }
                    fileStatue = false;
                }
                return fileStatue;
            }
        };
        SelectTab nzTab = new SelectTab(STRING_NZ, new FileFragment().setFilenameFilter(filenameFilter), R.drawable.ic_file_note, 6, SELECT_ITEM_NZ);

        // selectDir now holds SELECT_DIR. Only a non-empty value is passed to the category
        // fragment.
        selectDir = getIntent().getStringExtra(SELECT_DIR);
        Log.d("paint", "dir = "+ selectDir);
        if (selectDir != null && !selectDir.isEmpty()){
            categoryFragment.setDir(selectDir);
        }

        // The list holds the category tab plus exactly one content tab, chosen by the switch.
        List<SelectTab> tabs = new ArrayList<>();
        tabs.add(categoryTab);
        selectType = getIntent().getIntExtra(SELECT_TYPE, SELECT_TYPE_ALL);
        mActionView = getIntent().getBooleanExtra(SELECT_OPEN, false);
        mWebView = getIntent().getBooleanExtra(SELECT_WEB, false);
        webIp = getIntent().getStringExtra("ip");
        webPort = getIntent().getIntExtra("port", 0);
        getIntent().getIntExtra(SELECT_DEFAULT_ITEM, 0);
        Log.d("paint", String.format("select: type=%d, items=%x", selectType, selectItems));
        // Maps the items code to the tab's item code. PDF stays PDF, DOC and OTHERS both become
        // DOC, NZ stays NZ, and any other value becomes PICTURE.
        int selectTabId = 0;
        switch (selectItems) {
            case SELECT_ITEM_PDF: {
                tabs.add(docTab);
                selectTabId = SELECT_ITEM_PDF;
            } break;
            case SELECT_ITEM_DOC:
            case SELECT_ITEM_OTHERS: {
                tabs.add(docTab);
                selectTabId = SELECT_ITEM_DOC;
            } break;
            case SELECT_ITEM_NZ: {
                tabs.add(nzTab);
                selectTabId = SELECT_ITEM_NZ;
            } break;
            default: {
                tabs.add(pictureTab);
                selectTabId = SELECT_ITEM_PICTURE;
            }break;
        }

        FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();

        // Only a tab whose item code equals selectTabId has its fragment added to
        // layout_file_content, or shown if it is already added. Every branch of the switch sets
        // selectTabId to a non-zero code.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getItem() == selectTabId || ((i == 0)&&(selectTabId==0))) {
                if (!tabs.get(i).getFragment().isAdded()) {
                    ft.add(R.id.layout_file_content, tabs.get(i).getFragment());
                } else {
                    ft.show(tabs.get(i).getFragment());
                }
            }
        }
        ft.commit();

        Log.d("paint",  String.format("after select: type=%d, items=%x, default=%x", selectType, selectItems, selectTabId));

        // 注册USB状态广播
        IntentFilter usbDiskFilter = new IntentFilter();
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        usbDiskFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        usbDiskFilter.addDataScheme("file");
        registerReceiver(usbDiskReceiver, usbDiskFilter);
    }

    /**
     * USB状态改变广播处理
     */
    private BroadcastReceiver usbDiskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            final String action = intent.getAction();
            // Each listed action reaches only a break, so beyond the analytics hook above no work
            // is done for any action.
            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED: // U盘已经被挂载
                    break;
                case Intent.ACTION_MEDIA_REMOVED:  // U盘已经被移除
                    break;
                case Intent.ACTION_MEDIA_SCANNER_FINISHED: // 媒体扫描结束
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(usbDiskReceiver);
    }

    /**
     * These return the values read from the intent in onCreate; both are 0 before that.
     */
    public int getSelectItems() {
        return selectItems;
    }

    public int getSelectType() {
        return selectType;
    }

    private static String STRING_CATEGORY = "目录";
    private static String STRING_PICTURE = "图片";
    private static String STRING_MUSIC = "音乐";
    private static String STRING_VIDEO = "视频";
    private static String STRING_DOC = "文档";
    private static String STRING_NCC = "笔迹";
    private static String STRING_NZ = "NZ";

    /**
     * Class and field that attachBaseContext reaches by reflection to install the Rs wrapper.
     */
    private static final String CONTEXT_IMPL_CLASS_NAME = "android.app.ContextImpl";
    private static final String CONTEXT_IMPL_FIELD_NAME = "mResources";
    private Rs mResource = null;
    /**
     * Once attachBaseContext has built the Rs wrapper this returns it, so the strings read in
     * onCreate come from skinned resources.
     */
    @Override
    public Resources getResources() {
        return mResource == null ? super.getResources() : mResource;
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Each call returns the skin-support delegate for this activity, so AppCompat's delegated
        // work runs through the skin library's implementation.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
