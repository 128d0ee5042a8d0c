/*
 * Replacement for the AndBase library's AbSlidingPlayView, written from the app's callers: a
 * banner paging through the views added to it, turning to the next page every few seconds while
 * playing, and reporting the position of a tapped page.
 */
package com.ab.view.sliding;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AbSlidingPlayView extends LinearLayout {

	public interface AbOnItemClickListener {
		void onClick(int position);
	}

	private static final long PLAY_DELAY = 3000;

	private ViewPager mViewPager;
	private List<View> mViews = new ArrayList<View>();
	private AbOnItemClickListener mOnItemClickListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mPlayRunnable = new Runnable() {

		@Override
		public void run() {
			if (mViews.size() > 0) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mViews.size());
			}
			mHandler.postDelayed(this, PLAY_DELAY);
		}
	};

	private PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages may be removed, so the pager asks again for every page.
			return POSITION_NONE;
		}
	};

	public AbSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new ViewPager(context);
		super.addView(mViewPager, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewPager.setAdapter(mAdapter);
	}

	/** Adds a page (not a child of this layout). */
	@Override
	public void addView(View view) {
		mViews.add(view);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onClick(mViews.indexOf(v));
				}
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	/** Removes every page. */
	@Override
	public void removeAllViews() {
		mViews.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AbOnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void startPlay() {
		mHandler.removeCallbacks(mPlayRunnable);
		mHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
	}

	public void stopPlay() {
		mHandler.removeCallbacks(mPlayRunnable);
	}
}
