/*
 * A RelativeLayout that shows the pages of a PanelManager in a vertical RecyclerView and layers a
 * color picker, a selection menu, an eraser view and a floating text box over them. init must run
 * first: it builds the page list and wires scroll and page-change listeners that keep the
 * manager's current page and the visible list item in step, then schedules a 500 ms timer that
 * inflates the overlays (delayouInit, then initInsertText). In MODE_TEXT_MOVE, dispatchTouchEvent
 * uses each touch-down to either commit the open text box or open a new one. destroy cancels the
 * pending timer, calls destory on the manager and drops the reference.
 */
package com.obtenor.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.obtenor.draw.adapter.PanelGalleryAdapter;
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.ColorPanelView;
import com.obtenor.draw.views.MeetPenWidth;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.views.PanelRecycleView;
import com.richpath.RichPath;
import com.richpath.RichPathView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * None of the constructors build anything; the view stays empty until init(PanelManager) is
 * called, and the overlay fields below stay null until the delayed setup in init has run.
 */
public class MeetWhiteBoard extends RelativeLayout {
    private PanelManager mPanelManager;
    private Context mContext;


    private RelativeLayout mColorPickerLayout;
    private ColorPanelView mColorPickerView;

    private RecyclerView mColorsView;

    private PopupWindow mColorsWindow;
    /**
     * Together with selectmenuIsShow, this decides whether clicking the edge or fill swatch opens
     * and closes the picker or only switches which color the picker targets.
     */
    private int mDrawType = 1; // 1: selected edge 0: selected fill

    /**
     * Holds whether the color picker was left visible by the last edge or fill swatch click.
     */
    private boolean selectmenuIsShow = false;

    private Rect selectRect; //选择的图形的范围

    private MeetPenWidth mSelectedFill; //选中的绘制
    private View mEraser; //橡皮

    private View mSelectedFillLayout;
    private RichPathView mSelectedEdge;
    private View mSelectedEdgeLayout;


    private EditText mEditTextView;
    private View mTextLayout;

    private View mTextTypeLayout;
    private ImageView mTextEdit;

    private ImageView mTextBole;

    private ImageView mTextItalic;

    private ImageView mTextUnderline;


    /**
     * Color of the swatch last clicked; setColorPickerSelect shows it on the free color panel when
     * it matches no preset.
     */
    private int currentColor = -1;

    //点击文本框的文本
    private Text text = null;
    /**
     * Text shape being edited in place. When it is non-null, the next commit updates this shape
     * instead of inserting a new one, and the commit clears it.
     */
    private Text mText = null;
    private LinearLayoutManager mLinearLayoutManager = null;
    PanelRecycleView recyclerView = null;
    PanelGalleryAdapter panelAdapter = null;
    private ViewGroup mSelectMenu = null;
    private RelativeLayout.LayoutParams mSelectMenuParams = null;
    private MeetColorPickerAdapter adapter;
    /**
     * Handle for the 500 ms delayed overlay setup, kept so destroy can cancel it.
     */
    private Disposable mDelayInit = null;

    public MeetWhiteBoard(Context context) {
        super(context);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Disposes the timer before releasing the manager so the delayed setup cannot run against a
     * released manager; both references are nulled, so a second call does nothing.
     */
    public void destroy() {
        if (mDelayInit != null) {
            mDelayInit.dispose();
            mDelayInit = null;
        }
        if (mPanelManager != null) {
            mPanelManager.destory();
            mPanelManager = null;
        }
    }

    public PanelManager getPanelManager() {
        return this.mPanelManager;
    }

    /**
     * Needs init to have run and destroy not yet called, because mPanelManager is null outside
     * that window.
     */
    public PanelNetManager getPanelNetManager() {
        return this.mPanelManager.getPanelNetManager();
    }

    /**
     * Runs after a scroll settles and makes the first visible list item the manager's current
     * page; in free (non-fixed) page mode nothing is synced.
     */
    private void findPanelView() {
        if (!mPanelManager.isFixedPageMode()) {
            return;
        }

        int position = mLinearLayoutManager.findFirstVisibleItemPosition();
        // findViewByPosition returns null when the position is -1 (no visible item) or that item
        // is not laid out, so the null check covers an empty list.
        PanelPageLayout item = (PanelPageLayout) mLinearLayoutManager.findViewByPosition(position);
        if (item == null) {
            XLog.error("page item is not PanelPageLayout!!");
            return;
        }

        int index = mPanelManager.getCurrentPageIndex();

        XLog.dbg("position=%d, index=%d", position, index);

        // Example: the user scrolls from page 2 to page 3, so position is 3 and index is 2; the
        // manager moves to page 3, fits it, and takes that item's panel as its view.
        if (position != index) {
            mPanelManager.setPageIndexOnly(position);
            mPanelManager.suitFixedPage(position);

            // Compared before setView, so the flag is true exactly when the current view is being
            // switched to a different panel, which forces that panel to redraw.
            item.panel.setChanged(mPanelManager.getView() != item.panel);
            mPanelManager.setView(item.panel);

            item.panel.postInvalidate();

            // The pages on either side of the new position get bitmap caches. They use a copy of
            // the shape matrix taken after suitFixedPage, and pages off either end come back null
            // and are skipped.
            Page page = mPanelManager.getPage(position - 1);
            ShapeMatrix m = new ShapeMatrix(mPanelManager.getShapeMatrix());
            if (page != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, page, position - 1, m);
            }
            page = mPanelManager.getPage(position + 1);
            if (page != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, page, position + 1, m);
            }

        }
    }

    /**
     * Display metrics, read in init and again in delayouInit; the menu placement code uses density
     * to turn 10 dp into pixels.
     */
    private DisplayMetrics metric;

    public void initDone() {
    }

    /**
     * Must be called once before the board is used. The list is fully wired and scrolled to the
     * current page before it is added as a child, and overlay creation is deferred to the timer at
     * the end.
     */
    public void init(PanelManager manager) {
        metric = getResources().getDisplayMetrics();

        mPanelManager = manager;
        long start = System.currentTimeMillis();
        mContext = this.getContext();

        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        recyclerView = new PanelRecycleView(mContext, mPanelManager);
        // Vertical and not reversed, so list position N is page N.
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        mLinearLayoutManager = layoutManager;

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);
        //设置适配器
        panelAdapter = new PanelGalleryAdapter(mPanelManager, mContext);
        recyclerView.setAdapter(panelAdapter);
        // Anonymous subclass that overrides nothing; it is attached further down and snaps the
        // nearest page into place after a fling.
        SnapHelper helper = new LinearSnapHelper() {
        };
        //设置滚动监听，来捕获滚动状态
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //重写滑动状态
            @Override
            public void onScrollStateChanged(
                    RecyclerView recyclerView,
                    int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Syncing only when scrolling stops avoids switching the manager's page for every
                // page that passes by during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    findPanelView();
                }
            }

            /**
             * 滚动监听的滚动事件
             * @param recyclerView
             * @param dx    不为0，水平滚动
             * @param dy    不为0，竖直方向滚动
             */
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also reports a 0,0 scroll after a layout pass, such as after
                // scrollToPosition, so the page is synced then too.
                if (dx == 0 && dy == 0) {
                    findPanelView();
                }
            }
        });


        // The manager reports page changes here. A reset stops any running scroll, and every
        // change is handled on the UI thread.
        mPanelManager.addOnNotePageChanged(new PanelManager.OnNotePageChanged() {
            @Override
            public void onReset() {
                XLog.dbg("######### stop scroll");
                recyclerView.stopScroll();
            }

            // Marks the GL view for the current page as changed, scrolls the list to the manager's
            // page when it differs from the first fully visible item, and then refreshes the
            // adapter if needed.
            private void handleChanged(boolean reset, WrapContentLinearLayoutManager pageLayoutManager, PanelManager panelManager, Object o) throws Exception {
                XLog.dbg("Note Change: " + reset);
                if (mPanelManager.isFixedPageMode()) {

                    int index = mPanelManager.getCurrentPageIndex();

                    XLog.dbg("index=%d, %d, %d", index, pageLayoutManager.findFirstVisibleItemPosition(), pageLayoutManager.findFirstCompletelyVisibleItemPosition());

                    // This is -1 when no item is fully visible; the pos >= 0 test then skips
                    // scrolling.
                    int pos = pageLayoutManager.findFirstCompletelyVisibleItemPosition();
                    for (PanelGlView s : panelAdapter.getViews()) {
                        if (index == s.getPageIndex()) {
                            s.setChanged(true);
                        }
                    }
                    if (pos >= 0 && index != pos) {
                        // Far jumps are not animated page by page. Example: index 10 and pos 2
                        // differ by 8 > 3, and index > pos, so the list first nudges one page
                        // height down, and 400 ms later scrollToPosition(10) jumps straight there.
                        // When index < pos, the nudge is upward.
                        if (Math.abs(pos - index) > 3) {
                            if (index < pos) {
                                recyclerView.smoothScrollBy(0, -mPanelManager.getHeight());
                            } else {
                                recyclerView.smoothScrollBy(0, mPanelManager.getHeight());
                            }
                            Utils.runInUIThread(400, (O) -> {
                                recyclerView.scrollToPosition(index);
                            });
                        } else {
                            recyclerView.smoothScrollToPosition(index);
                        }
                    }
                }

                XLog.dbg("pageCount=%d, %d", panelManager.pageCount(), panelAdapter.getLastItemCount());
                // Rebinds every page on a reset, or in fixed mode when the manager's page count no
                // longer matches the count the adapter last reported, for example after a page is
                // added.
                if (reset || (panelManager.pageCount() != panelAdapter.getLastItemCount() && panelManager.isFixedPageMode())) {
                    XLog.dbg("notify:");
                    panelAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChanged(boolean reset) {
                // handleChanged touches the RecyclerView, so it is posted through
                // Utils.runInUIThread. It uses the layout manager and manager captured from init.
                Utils.runInUIThread((O) -> {
                    handleChanged(reset, layoutManager, manager, O);
                });
            }
        });

        // Keeps three off-screen page views bound so pages next to the current one can be shown
        // again without rebinding.
        recyclerView.setItemViewCacheSize(3);
        helper.attachToRecyclerView(recyclerView);
        // Puts a 1 dp gap between pages (see SpacingItemDecoration).
        recyclerView.addItemDecoration(new SpacingItemDecoration(Utils.dpiTopixel(mContext, 1)));

        // A zero change duration, together with the disabled change animations below, makes
        // rebinds swap pages at once instead of cross-fading them.
        recyclerView.getItemAnimator().setChangeDuration(0);


        recyclerView.setBackgroundColor(0xFFFFFFFF);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Starts the list at the manager's current page, but only in fixed mode and only when that
        // index is a valid page.
        int index = mPanelManager.getCurrentPageIndex();
        if (index < mPanelManager.pageCount()) {
            if (mPanelManager.isFixedPageMode()) {
                mPanelManager.suitFixedPage(index);
                recyclerView.scrollToPosition(index);
            }
        }

        // add panel glview
        addView(recyclerView, params);

        // Overlays are created 500 ms later on the main thread. delayouInit must run before
        // initInsertText because it looks up mTextEdit, which initInsertText attaches a listener
        // to.
        mDelayInit = Observable.timer(500, TimeUnit.MILLISECONDS).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe((l) -> {
                    MeetWhiteBoard.this.delayouInit();
                    MeetWhiteBoard.this.initInsertText();
                });

        XLog.dbg("WhiteBoard: " + (System.currentTimeMillis() - start));
    }

    /**
     * Adds spacing above every page except the first, and no left, right or bottom offset, so
     * pages are separated by exactly one gap.
     */
    class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public SpacingItemDecoration(int space) {
            this.spacing = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }

    /**
     * Highlights the preset that equals color; if several presets are equal, the last match wins.
     * With no match, the active position becomes colors.length (one past the presets), and the
     * free color panel is set to currentColor, which is what callers pass in.
     */
    private void setColorPickerSelect(int color) {
        int[] colors = getResources().getIntArray(R.array.pen_colors);
        int selectIndex = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selectIndex = i;
            }
        }
        if (selectIndex != -1) {
            adapter.setActivePosition(selectIndex);
        } else {
            adapter.setActivePosition(colors.length);
            // 设置颜色控件颜色
            mColorPickerView.setCurrentColor(currentColor);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * The edge swatch is a RichPathView icon whose path named "path" is tinted with the edge
     * color, so that fill color is the edge color.
     */
    private int getSelectedEdgeColor() {
        return mSelectedEdge.findRichPathByName("path").getFillColor();
    }

    /**
     * Does nothing if the icon has no path named "path".
     */
    private void setSelectedEdgeColor(int color) {
        RichPath path = null;
        path = mSelectedEdge.findRichPathByName("path");
        if (path != null) {
            path.setFillColor(color);
        }
    }

    /**
     * Always returns null, so callers must handle a null holder.
     */
    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    /**
     * Converts the shape's left edge to screen x and clamps it to the range [0, width -
     * menuWidth]. Example: view width 1080, menu width 400, shape at x 900 gives 680.
     */
    private int getMenuPositionX(Rect rect) {
        int x = (int) mPanelManager.toScreenPosX(rect.left);
        if (x < 0) {
            x = 0;
        }
        View item = mSelectMenu.findViewById(R.id.selections);
        int menuWidth = item.getWidth();

        if (x > getWidth() - menuWidth) {
            x = getWidth() - menuWidth;
        }

        return x;
    }


    /**
     * Places the menu 10 dp below the shape's bottom. If fewer than btnHeight pixels would remain
     * below it, the menu goes above the shape's top instead, raised by one menu icon plus 10 dp.
     * Example: at density 3 the gap is 30 px.
     */
    private int getMenuPositionY(Rect rect) {

        int y = (int) (mPanelManager.toScreenPosY(rect.bottom) + 10 * metric.density);

        int btnHeight = (int) (getResources().getDimension(R.dimen.penSettingsLayout_height) + getResources().getDimension(R.dimen.right_menu_icon_size) + getResources().getDimension(R.dimen.pen_icon_size) + 10 * metric.density);
        if (y > getHeight() - btnHeight) {
            y = (int) (mPanelManager.toScreenPosY(rect.top) - getResources().getDimension(R.dimen.right_menu_icon_size) - 10 * metric.density);
        }

        return y;
    }

    /**
     * Uses the same below-or-above rule as getMenuPositionY. If the result is still at or above
     * the top and the shape spans the whole width, the picker goes to the bottom, horizontally
     * centered. The picker is then shifted one menu row down, or by its own height up when it
     * would not fit below.
     */
    private Point getColorViewPosition(Rect rcRej) {
        //to screen position
        int y = (int) (mPanelManager.toScreenPosY(rcRej.bottom) + 10 * metric.density);
        int x;
        int btnHeight = (int) (getResources().getDimension(R.dimen.penSettingsLayout_height) + getResources().getDimension(R.dimen.right_menu_icon_size) + getResources().getDimension(R.dimen.pen_icon_size) + 10 * metric.density);
        if (y > getHeight() - btnHeight) {
            y = (int) (mPanelManager.toScreenPosY(rcRej.top) - getResources().getDimension(R.dimen.right_menu_icon_size) - 10 * metric.density);
        }

        if (y <= 0 && rcRej.width() >= getWidth()) {
            y = getHeight() - btnHeight;
            x = getWidth() / 2;
        } else {
            x = getMenuPositionX(rcRej);
        }

        int menuHeight = (int) getResources().getDimension(R.dimen.right_menu_icon_size);

        if (mColorPickerLayout != null) {
            btnHeight = mColorPickerLayout.getHeight();
            // Example: view height 1000, y 700, picker height 300, menu row 60: 700 + 300 + 60 =
            // 1060 ≥ 1000, so y becomes 400.
            if (getHeight() <= y + btnHeight + menuHeight) {
                y = y - btnHeight;
            } else {
                y = y + menuHeight;
            }
        } else {
            y = y + menuHeight;
        }


        return new Point(x, y);
    }

    private void hideErase() {
        mEraser.setVisibility(View.GONE);
    }

    /**
     * Inflates the color picker, the hidden selection menu and the hidden eraser, adds them above
     * the page list, and wires the picker and the edge and fill swatches.
     */
    private void delayouInit() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // color picker view
        mColorPickerLayout = (RelativeLayout) inflater.inflate(R.layout.meet_pen_settings_layout, null);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        metric = metrics;
        int left = metrics.widthPixels;
        int top = metrics.heightPixels;
        // The picker starts at the middle of the display and is later moved by the code that shows
        // it.
        mColorPickerLayout.setX(left / 2);
        mColorPickerLayout.setY(top / 2);
        // The pen size control is hidden, so this picker only chooses colors.
        mColorPickerLayout.findViewById(R.id.pen_size).setVisibility(GONE);

        addView(mColorPickerLayout, params);

        // full screen, for selection
        LayoutParams fullParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        mSelectMenu = (ViewGroup) inflater.inflate(R.layout.meet_select_menu, null);
        mSelectMenuParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mSelectMenuParams.addRule(ALIGN_PARENT_LEFT);
        mSelectMenuParams.addRule(ALIGN_PARENT_TOP);
        mPanelManager.setOldSelect(false);
        addView(mSelectMenu, mSelectMenuParams);
        // Added as a child but hidden until a selection needs it.
        mSelectMenu.setVisibility(View.GONE);

        // The eraser is a full-size view with the eraser drawable, added hidden.
        mEraser = new View(mContext);
        mEraser.setBackgroundResource(R.drawable.eraser);
        hideErase();
        addView(mEraser, fullParams);


        // Clickable so that taps on the picker's background are consumed instead of reaching the
        // pages underneath.
        mColorPickerLayout.setClickable(true);
        mColorsView = mColorPickerLayout.findViewById(R.id.color_picker);


        // The preset colors are laid out four per row, in the order of R.array.pen_colors.
        mColorsView.setLayoutManager(new GridLayoutManager(mContext, 4));

        int[] colors = getResources().getIntArray(R.array.pen_colors);
        List<ColorItem> dataSource = new ArrayList<>();
        for (int color : colors) {
            ColorItem item = new ColorItem();
            item.setType(0);
            item.setColor(color);
            dataSource.add(item);
        }
        adapter = new MeetColorPickerAdapter(mContext, R.layout.meet_pen_color_item, dataSource);

        mColorPickerView = mColorPickerLayout.findViewById(R.id.pen_color_panel_view);

        mColorsView.setAdapter(adapter);

        // Maps the touch point to HSV. Hue goes from 0 to 360 across the width. In the top half,
        // saturation rises from 0 to 1 toward the middle at full value. In the bottom half,
        // saturation is full and value falls from 1 at the middle to 0 at the bottom. Example on a
        // 360x200 panel: (90, 50) gives hue 90, saturation 0.5, value 1; (90, 150) gives hue 90,
        // saturation 1, value 0.5.
        mColorPickerView.setOnTouchListener((view, event) -> {
            float[] hsv = new float[3];
            // 当前x,y坐标
            int cx = (int) event.getX();
            int cy = (int) event.getY();
            float x;
            float y;
            int color;
            // 判断点的位置，控制赋值
            if (cy < mColorPickerView.getHeight() / 2) {
                x = cx * 360.0f / mColorPickerView.getWidth();
                y = 1f / (mColorPickerView.getHeight() / 2) * cy;
                hsv[0] = x;
                hsv[1] = y;
                hsv[2] = 1.0f;
            } else {
                x = cx * 360.0f / mColorPickerView.getWidth();
                y = 1f / (mColorPickerView.getHeight() / 2) * (mColorPickerView.getHeight() - cy);
                hsv[0] = x;
                hsv[1] = 1.0f;
                hsv[2] = y;
            }
            // x,y坐标点的颜色值
            color = Color.HSVToColor(hsv);
            mColorPickerView.setCurrentColor(color);
            mColorPickerView.setCurrentX(cx);
            mColorPickerView.setCurrentY(cy);
            mColorPickerView.postInvalidate();
            // -1 clears the preset highlight, since a free color now applies.
            adapter.setActivePosition(-1);
            adapter.notifyDataSetChanged();
            return true;
        });

        mSelectedEdge = mSelectMenu.findViewById(R.id.selected_edge);
        mSelectedEdgeLayout = mSelectMenu.findViewById(R.id.selected_edge_layout);

        mSelectedFill = mSelectMenu.findViewById(R.id.selected_fille);
        mSelectedFillLayout = mSelectMenu.findViewById(R.id.selected_fille_layout);

        // -1 is the color int 0xFFFFFFFF, so both swatches start white.
        setSelectedEdgeColor(-1);

        mSelectedFill.setPenColor(-1);

        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);


        // The picker is toggled if it was not shown or edge was already the target. If it is open
        // for fill, clicking edge keeps it open and only retargets it to the edge color.
        mSelectedEdgeLayout.setOnClickListener(v -> {
            mSelectedEdgeLayout.setSelected(true);
            mSelectedFillLayout.setSelected(false);
            currentColor = getSelectedEdgeColor();
            if (!selectmenuIsShow || mDrawType == 1) {
                mColorPickerLayout.setVisibility(mColorPickerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            if (mColorPickerLayout.getVisibility() == View.VISIBLE) {
                selectmenuIsShow = true;
            } else {
                selectmenuIsShow = false;
            }
            mDrawType = 1;
            setColorPickerSelect(currentColor);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // Mirror of the edge handler: the picker is toggled if it was closed or fill was already
        // the target. Otherwise it stays open and only switches to the fill color.
        mSelectedFillLayout.setOnClickListener(v -> {
            mSelectedEdgeLayout.setSelected(false);
            mSelectedFillLayout.setSelected(true);
            currentColor = mSelectedFill.getPenColor();
            if (!selectmenuIsShow || mDrawType == 0) {
                mColorPickerLayout.setVisibility(mColorPickerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            if (mColorPickerLayout.getVisibility() == View.VISIBLE) {
                selectmenuIsShow = true;
            } else {
                selectmenuIsShow = false;
            }
            mDrawType = 0;
            setColorPickerSelect(currentColor);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });


        mTextTypeLayout = mSelectMenu.findViewById(R.id.text_type_layout);
        mTextBole = mSelectMenu.findViewById(R.id.text_bole);
        mTextItalic = mSelectMenu.findViewById(R.id.text_italic);
        mTextUnderline = mSelectMenu.findViewById(R.id.text_underline);
        mTextEdit = mSelectMenu.findViewById(R.id.text_edit);
    }

    /**
     * Adds the floating text box and makes the selection menu's edit button load the selected text
     * shape into it for editing in place.
     */
    private void initInsertText() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextLayout = (ViewGroup) inflater.inflate(R.layout.mobile_edittext_view, null);
        addView(mTextLayout);
        mEditTextView = mTextLayout.findViewById(R.id.edit_text);
        mTextEdit.setOnClickListener(new OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Requires a selected text shape; the shape is remembered in mText so the commit
                // in dispatchTouchEvent updates it.
                text = mPanelManager.getSelectionManager().getSelectedText();
                mText = text;
                // Hides the shape and redraws its area so that only the edit box shows the text.
                // dispatchTouchEvent calls valid() on commit to show it again.
                mText.unvalid();
                mPanelManager.reDraw(mText.rect());
                mEditTextView.setText(mText.getEditableText());
                mEditTextView.setTextColor(mText.getColor());
                Rect rcRect = new Rect((int) mText.rect().left, (int) mText.rect().top, (int) mText.rect().right, (int) mText.rect().bottom);
                mEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mText.getScaleTextSize());
                // Converts page coordinates to screen coordinates as coordinate × scale − offset.
                // Example: scale 2, offset 100, left 300 gives 500.
                mTextLayout.setX(rcRect.left * mPanelManager.getScale() - mPanelManager.getOffsetX());
                mTextLayout.setY(rcRect.top * mPanelManager.getScale() - mPanelManager.getOffsetY());
                mTextLayout.setPivotX(0);
                mTextLayout.setPivotY(0);
                // Stretches the box along the axis with the larger scale by the ratio of the two
                // scales. Example: wScale 1 and hScale 2 give scaleY 2 and scaleX 1. Pivot 0,0
                // keeps the top-left corner in place.
                if (mText.getwScale() < mText.gethScale()) {
                    mTextLayout.setScaleY(mText.gethScale() / mText.getwScale());
                    mTextLayout.setScaleX(1.0f);
                } else {
                    mTextLayout.setScaleX(mText.getwScale() / mText.gethScale());
                    mTextLayout.setScaleY(1.0f);
                }
                // In MODE_TEXT_MOVE, the next touch-down in dispatchTouchEvent commits this edit.
                mPanelManager.setMode(PanelManager.MODE_TEXT_MOVE, false, true);
                mTextLayout.setVisibility(View.VISIBLE);
                mEditTextView.setFocusable(true);
                mEditTextView.setFocusableInTouchMode(true);
                mEditTextView.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditTextView, 0);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }


    /**
     * Only acts in MODE_TEXT_MOVE once the text box exists. A touch-down commits the box if it is
     * visible, or otherwise opens an empty box at the touch point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //控制键盘
        if (mTextLayout != null && mPanelManager.getMode() == PanelManager.MODE_TEXT_MOVE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (mTextLayout.getVisibility() == View.VISIBLE) {
                    mTextLayout.setVisibility(View.GONE);
                    // When editing an existing shape, the shape is shown again with the new text.
                    // Otherwise a new text is inserted only if the box is non-empty, at the box's
                    // screen position and current text size.
                    if (mText != null) {
                        mText.valid();
                        mText.updateText(mEditTextView.getText().toString());
                        mText = null;
                    } else {
                        if (mEditTextView.getText().toString() != null && !mEditTextView.getText().toString().isEmpty()) {
                            mPanelManager.insertText(mEditTextView.getText().toString(), mEditTextView.getTextSize(),
                                    mTextLayout.getX(), mTextLayout.getY(), false, true);
                            mPanelManager.setOperating(false);
                        }

                    }
                    mEditTextView.setText("");
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard through the application window token, then leaves text
                    // mode by setting mode 0.
                    imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0); //强制隐藏键盘

                    if (mPanelManager.getMode() == PanelManager.MODE_TEXT_MOVE) {
                        mPanelManager.setMode(0, false, true);
                    }

                } else {
                    // The new box opens at the touch point with the default color and size. Its
                    // scale is reset to 1 to undo any stretch left from editing a shape.
                    mTextLayout.setX(ev.getX());
                    mTextLayout.setY(ev.getY());
                    mEditTextView.setText("");
                    mEditTextView.setTextColor(getResources().getColor(R.color.text_color));
                    mEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.more_text_size));
                    mTextLayout.setScaleX(1.0f);
                    mTextLayout.setScaleY(1.0f);
                    mTextLayout.setVisibility(View.VISIBLE);
                    mEditTextView.setFocusable(true);
                    mEditTextView.setFocusableInTouchMode(true);
                    mEditTextView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditTextView, 0);
                }
            }
        }
        // Every event is still passed on, so child views receive the touch-down even after it has
        // committed or opened a box.
        return super.dispatchTouchEvent(ev);
    }

}
