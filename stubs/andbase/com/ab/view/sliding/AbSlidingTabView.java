/*
 * Replacement for the AndBase library's AbSlidingTabView, written from the app's callers: a strip
 * of tab texts above a ViewPager of support Fragments. Tapping a tab or swiping the pager selects
 * the tab, coloured with the select colour; the others take the text colour.
 */
package com.ab.view.sliding;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AbSlidingTabView extends LinearLayout {

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private List<TextView> mTabs = new ArrayList<TextView>();
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private int mSelected = 0;
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	private int mTextColor = Color.BLACK;
	private int mSelectColor = Color.BLACK;
	private int mTextSize = 16;
	private int mBackgroundResource = 0;

	public AbSlidingTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mViewPager = new ViewPager(context);
		// FragmentPagerAdapter names its fragments after the pager's id.
		mViewPager.setId(View.generateViewId());
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mSelected = position;
				applyTabStyle();
			}
		});
	}

	public void setTabPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
		applyTabStyle();
	}

	public void setTabTextColor(int color) {
		mTextColor = color;
		applyTabStyle();
	}

	/** In sp. */
	public void setTabTextSize(int size) {
		mTextSize = size;
		applyTabStyle();
	}

	public void setTabSelectColor(int color) {
		mSelectColor = color;
		applyTabStyle();
	}

	public void setTabBackgroundResource(int resId) {
		mBackgroundResource = resId;
		applyTabStyle();
	}

	/** One tab per title, over the fragment at the same index; the hosting screen is a FragmentActivity. */
	public void addItemViews(List<String> titles, List<Fragment> fragments) {
		for (int i = 0; i < titles.size(); i++) {
			final int position = mTabs.size();
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			mTabLayout.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			mTabs.add(tab);
		}
		mFragments.addAll(fragments);
		FragmentActivity activity = (FragmentActivity) getContext();
		mViewPager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
		});
		applyTabStyle();
	}

	private void applyTabStyle() {
		for (int i = 0; i < mTabs.size(); i++) {
			TextView tab = mTabs.get(i);
			tab.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			tab.setTextSize(mTextSize);
			tab.setTextColor(i == mSelected ? mSelectColor : mTextColor);
			if (mBackgroundResource != 0) {
				tab.setBackgroundResource(mBackgroundResource);
			}
		}
	}
}
