/*
 * Hosts the drawing pages of a PanelManager as a vertical, snapping RecyclerView and keeps the
 * list and the manager on the same page in both directions. init must run first: it builds the
 * list, adapter, snap helper and spacing, and registers the scroll and page-change listeners. When
 * scrolling settles, findPanelView makes the first visible item the manager's current page and
 * pre-caches the pages either side of it. When the manager reports a page change, the list scrolls
 * to the manager's page and refreshes the adapter if needed. destroy releases the manager.
 */
package com.obtenor.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;

import com.obtenor.draw.adapter.PanelGalleryAdapter;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelNetManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.views.PanelRecycleView;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class WhiteBoard extends RelativeLayout {

	/**
	 * Set by init and cleared by destroy; getPanelNetManager and the listeners read it without a
	 * null check, so they are only usable between those two calls.
	 */
	private PanelManager mPanelManager;

	private PopupWindow mColorsWindow;
	private RecyclerView mColorsView;

	private View mEraser;
	private View mSelectedEdge;
	private View mSelectedFill;

	private int mDrawType = 1;
	private Context mContext;

	/**
	 * Assigned in init and read by findPanelView to find the first visible page.
	 */
	private LinearLayoutManager mLinearLayoutManager = null;
	PanelRecycleView recyclerView = null;
	PanelGalleryAdapter panelAdapter = null;

	public WhiteBoard(Context context) {
		super(context);
	}

	public WhiteBoard(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public WhiteBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public WhiteBoard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public SurfaceHolder getSurfaceHolder() {
	    return null;
    }


	public void initDone() {
	}

	/**
	 * Acts only in fixed-page mode. For example, after scrolling from page 2 to page 4, position
	 * is 4 and index is 2, so the manager moves to page 4 and takes that item's panel as its view,
	 * and pages 3 and 5 are queued for bitmap caching.
	 */
	private void findPanelView() {
		if(!mPanelManager.isFixedPageMode()) return;

		int position = mLinearLayoutManager.findFirstVisibleItemPosition();
		PanelPageLayout view = (PanelPageLayout)mLinearLayoutManager.findViewByPosition(position);
		// findViewByPosition returns null when no child is laid out there, for example position -1
		// on an empty list.
		if(view == null){
			XLog.error("page item is not PanelPageLayout!!");
			return;
		}

		int index = mPanelManager.getCurrentPageIndex();
		XLog.dbg("position=%d, index=%d", position, index);
		// Repeated idle or zero-delta callbacks on the same page fall through here and do nothing.
		if(position != index) {
			mPanelManager.setPageIndexOnly(position);
			mPanelManager.suitFixedPage(position);

			// This is evaluated before setView replaces the manager's view, so the panel is
			// flagged only when the manager was showing another panel.
			view.panel.setChanged(mPanelManager.getView() != view.panel);
			mPanelManager.setView(view.panel);
			view.panel.postInvalidate();

			// Neighbours are taken around the new position. Both cache entries
			// use the same copy of the current shape matrix.
			Page page = mPanelManager.getPage(position - 1);
			ShapeMatrix matrix = new ShapeMatrix(mPanelManager.getShapeMatrix());
			// A null page is skipped; the page after the new position is handled the same way
			// below.
			if(page != null) {
				PanelGlView.Companion.addBitmapCache(mPanelManager, page, position - 1, matrix);
			}

			page = mPanelManager.getPage(position + 1);
			if(page != null) {
				PanelGlView.Companion.addBitmapCache(mPanelManager, page, position + 1, matrix);
			}
		}
	}

	private RelativeLayout.LayoutParams mSelectMenuParams = null;
	private ViewGroup mSelectMenu = null;

	/**
	 * The left edge of the box is clamped into [0, width - menuWidth]. For example, with a width
	 * of 1000 and a menu width of 300, a screen x of 850 becomes 700.
	 */
	private int getMenuPositionX(Rect box) {
		int x = (int) mPanelManager.toScreenPosX(box.left);
		if(x < 0)x = 0;
		int menuWidth = mSelectMenu.findViewById(R.id.selections).getWidth();
		return x > getWidth() - menuWidth ? getWidth() - menuWidth : x;
	}

	private int getMenuPositionY(Rect box) {
		// The menu goes 10px below the box. If that lands within 2.5 edge-button heights of the
		// bottom, it flips above the box. For example, with a button height of 40 and a view
		// height of 800, the limit is 700, so y = 720 becomes top - 50.
		int y = 10 + (int) mPanelManager.toScreenPosY(box.bottom);

		int height = mSelectedEdge.getHeight();
		if(y > getHeight() - height * 2.5f) {
			y = (int) mPanelManager.toScreenPosY(box.top) - 10 - height;
		}

		return y;
	}

	private void hideErase() {
		mEraser.setVisibility(View.GONE);
	}

	public PanelManager getPanelManager() {
		return mPanelManager;
	}

	/**
	 * Repeat calls do nothing, because the field is nulled after the first.
	 */
	public void destroy() {
		if(mPanelManager != null) {
            mPanelManager.destory();
			mPanelManager = null;
		}
	}

	public PanelNetManager getPanelNetManager() {
		return mPanelManager.getPanelNetManager();
	}

	public void init(PanelManager panelManager) {
		this.mPanelManager = panelManager;

		long start = System.currentTimeMillis();
		mContext = getContext();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		recyclerView = new PanelRecycleView(mContext, mPanelManager);

		final WrapContentLinearLayoutManager layoutManager= new WrapContentLinearLayoutManager(
				mContext, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		mLinearLayoutManager = layoutManager;

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);
		panelAdapter = new PanelGalleryAdapter(mPanelManager, mContext);
		recyclerView.setAdapter(panelAdapter);

		// This helper is attached at the end of init, after the adapter and listeners are in
		// place.
		SnapHelper helper = new LinearSnapHelper() {};
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				if(newState == RecyclerView.SCROLL_STATE_IDLE) {
					findPanelView();
				}
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// RecyclerView reports a zero delta after a layout pass without user scrolling, so
				// page sync also runs after layout changes.
				if(dx == 0 && dy == 0) {
					findPanelView();
				}
			}
		});
		mPanelManager.addOnNotePageChanged(new PanelManager.OnNotePageChanged() {
			@Override
			public void onChanged(boolean isChange) {
				// Posts all list and adapter work to the UI thread.
				Utils.runInUIThread(o -> {
					XLog.dbg("Note Change: " + isChange);
					if(mPanelManager.isFixedPageMode()) {
						int index = mPanelManager.getCurrentPageIndex();
						XLog.dbg("index=%d, %d, %d", index, layoutManager.findFirstVisibleItemPosition(),
								layoutManager.findFirstCompletelyVisibleItemPosition());
						int fvpos = layoutManager.findFirstCompletelyVisibleItemPosition();

						// Every panel view currently showing the manager's page is marked for
						// redraw.
						for (PanelGlView view : panelAdapter.getViews()) {
							if(index == view.getPageIndex()) {
								view.setChanged(true);
							}
						}

						// No scroll happens when no item is fully visible (-1) or the list already
						// shows the page.
						if(fvpos < 0 || index == fvpos) {
						} else {
							// For a far jump, for example from visible page 10 to page 2, a gap of
							// 8 exceeds 3. The list smooth-scrolls one page height toward the
							// target, then jumps straight there after 400 ms. Gaps of 3 or less
							// are smooth-scrolled all the way.
							if(Math.abs(fvpos - index) > 3) {
								if(index < fvpos) {
									recyclerView.smoothScrollBy(0, -mPanelManager.getHeight());
								} else {
									recyclerView.smoothScrollBy(0, mPanelManager.getHeight());
								}
								Utils.runInUIThread(400, o2 -> {
									recyclerView.scrollToPosition(index);
								});
							} else {
								recyclerView.smoothScrollToPosition(index);
							}
						}
					}
					XLog.dbg("pageCount=%d, %d", panelManager.pageCount(), panelAdapter.getLastItemCount());
					// Rebinds when the manager says the content changed, or in fixed-page mode
					// when the page count differs from what the adapter last reported.
					if(isChange || (panelManager.pageCount() != panelAdapter.getLastItemCount() && panelManager.isFixedPageMode())) {
						XLog.dbg("notify:");
						panelAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onReset() {
				XLog.dbg("######### stop scroll");
				// Halts any fling in progress so it does not move the list after the reset.
				recyclerView.stopScroll();
			}
		});
		recyclerView.setItemViewCacheSize(3);
		helper.attachToRecyclerView(recyclerView);
		recyclerView.addItemDecoration(new SpacingItemDecoration(Utils.dpiTopixel(mContext, 1)));
		// Together with the change-animation flag below, this lets notifyDataSetChanged redraw
		// pages in place without a cross-fade.
		recyclerView.getItemAnimator().setChangeDuration(0);
		recyclerView.setBackgroundColor(Color.WHITE);

		((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		int currentPageIndex = mPanelManager.getCurrentPageIndex();
        // The initial jump happens only in fixed-page mode and for an index below the page count.
        if(currentPageIndex < mPanelManager.pageCount() && mPanelManager.isFixedPageMode()) {
            mPanelManager.suitFixedPage(currentPageIndex);
            recyclerView.scrollToPosition(currentPageIndex);
        }
		addView(recyclerView, lp);

		// Calls delayouInit on the main thread 500 ms after init.
		Observable.timer(500, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(d->delayouInit());


		long end = System.currentTimeMillis();
		XLog.dbg("WhiteBoard: " + (end - start));
	}

	private void delayouInit() {
	}

	/**
	 * Adds the given spacing above every item except the first, so the pages are separated by a
	 * thin gap. In init, this is 1dp converted to pixels.
	 */
	class SpacingItemDecoration extends RecyclerView.ItemDecoration {
		int spacing;

		public SpacingItemDecoration(int spacing) {
			this.spacing = spacing;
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
}
