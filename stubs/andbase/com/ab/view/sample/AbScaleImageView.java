/*
 * Replacement for the AndBase library's AbScaleImageView, written from the app's callers: an
 * ImageView whose height follows its measured width in the ratio of setImageWidth to
 * setImageHeight.
 */
package com.ab.view.sample;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AbScaleImageView extends ImageView {

	private int mImageWidth;
	private int mImageHeight;

	public AbScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int width) {
		mImageWidth = width;
		requestLayout();
	}

	public void setImageHeight(int height) {
		mImageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mImageWidth > 0 && mImageHeight > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, width * mImageHeight / mImageWidth);
		}
	}
}
