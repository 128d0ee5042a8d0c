/*
 * Replacement for the AndBase library's AbListViewHeader, written from the app's callers: the
 * header that AbPullToRefreshView shows above its list, a spinner and a text, built in code.
 */
package com.ab.view.pullview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AbListViewHeader extends LinearLayout {

	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_REFRESHING = 2;

	private ProgressBar mProgressBar;
	private TextView mTextView;

	AbListViewHeader(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		mProgressBar = new ProgressBar(context);
		addView(mProgressBar, new LayoutParams(size, size));
		mTextView = new TextView(context);
		mTextView.setPadding(size / 2, 0, 0, 0);
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setState(STATE_NORMAL);
	}

	public void setHeaderProgressBarDrawable(Drawable drawable) {
		mProgressBar.setIndeterminateDrawable(drawable);
	}

	void setState(int state) {
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_REFRESHING) {
			mTextView.setText("正在刷新...");
		} else if (state == STATE_READY) {
			mTextView.setText("松开刷新");
		} else {
			mTextView.setText("下拉刷新");
		}
	}
}
