/*
 * Replacement for the AndBase library's AbPullToRefreshView, written from the app's callers: a
 * vertical layout around the list or grid that its XML gives it, with a header above and a footer
 * below, both made in code and kept out of sight. Dragging down while the list is at its top
 * shows the header, and releasing past the header's height starts a refresh; dragging up at the
 * bottom does the same with the footer and a load. The view scrolls itself to show them: the
 * list child should fill its height (match_parent).
 */
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class AbPullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private AbListViewHeader mHeaderView;
	private AbListViewFooter mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderHeight;
	private int mFooterHeight;
	private int mTouchSlop;
	private float mDownY;
	private int mPullState = PULL_NONE;
	private boolean mHeaderRefreshing = false;
	private boolean mFooterLoading = false;
	private boolean mPullRefreshEnable = true;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterLoadListener mOnFooterLoadListener;

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (60 * density);
		mFooterHeight = (int) (60 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = new AbListViewHeader(context);
		mFooterView = new AbListViewFooter(context);
		// The header sits just above the top edge; the children from XML follow it.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		params.topMargin = -mHeaderHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
				break;
			}
		}
		// The footer follows the list, below the bottom edge.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	public AbListViewHeader getHeaderView() {
		return mHeaderView;
	}

	public AbListViewFooter getFooterView() {
		return mFooterView;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		mOnFooterLoadListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	/** Shows the refreshing header and fires the header listener. */
	public void headerRefreshing() {
		mHeaderRefreshing = true;
		mHeaderView.setState(AbListViewHeader.STATE_REFRESHING);
		scrollTo(0, -mHeaderHeight);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	public void onHeaderRefreshFinish() {
		mHeaderRefreshing = false;
		mHeaderView.setState(AbListViewHeader.STATE_NORMAL);
		if (getScrollY() < 0) {
			scrollTo(0, 0);
		}
	}

	public void onFooterLoadFinish() {
		mFooterLoading = false;
		mFooterView.setState(AbListViewFooter.STATE_NORMAL);
		if (getScrollY() > 0) {
			scrollTo(0, 0);
		}
	}

	private void footerLoading() {
		mFooterLoading = true;
		mFooterView.setState(AbListViewFooter.STATE_LOADING);
		scrollTo(0, mFooterHeight);
		if (mOnFooterLoadListener != null) {
			mOnFooterLoadListener.onFooterLoad(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a pull starts, the following events come to onTouchEvent.
			if (startPull(ev.getY() - mDownY)) {
				pullTo(ev.getY() - mDownY);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float deltaY = event.getY() - mDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: follow it here.
			mDownY = event.getY();
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPullState != PULL_NONE || startPull(deltaY)) {
				pullTo(deltaY);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean released = event.getAction() == MotionEvent.ACTION_UP;
			if (mPullState == PULL_DOWN) {
				if (released && deltaY / 2 >= mHeaderHeight) {
					headerRefreshing();
				} else {
					onHeaderRefreshFinish();
				}
			} else if (mPullState == PULL_UP) {
				if (released && -deltaY / 2 >= mFooterHeight) {
					footerLoading();
				} else {
					onFooterLoadFinish();
				}
			}
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Whether a drag of deltaY starts a pull, and which. */
	private boolean startPull(float deltaY) {
		if (mHeaderRefreshing || mFooterLoading || Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0 && mPullRefreshEnable && isAtTop()) {
			mPullState = PULL_DOWN;
			return true;
		}
		if (deltaY < 0 && isAtBottom()) {
			mPullState = PULL_UP;
			return true;
		}
		return false;
	}

	/** Shows the header or footer by half the drag. */
	private void pullTo(float deltaY) {
		int offset = (int) (deltaY / 2);
		if (mPullState == PULL_DOWN) {
			offset = Math.max(offset, 0);
			scrollTo(0, -offset);
			mHeaderView.setState(offset >= mHeaderHeight ? AbListViewHeader.STATE_READY
					: AbListViewHeader.STATE_NORMAL);
		} else if (mPullState == PULL_UP) {
			offset = Math.max(-offset, 0);
			scrollTo(0, offset);
			mFooterView.setState(offset >= mFooterHeight ? AbListViewFooter.STATE_READY
					: AbListViewFooter.STATE_NORMAL);
		}
	}

	private boolean isAtTop() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View first = mAdapterView.getChildAt(0);
		return mAdapterView.getFirstVisiblePosition() == 0
				&& first.getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		if (mAdapterView == null || mAdapterView.getCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return last != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight();
	}
}
