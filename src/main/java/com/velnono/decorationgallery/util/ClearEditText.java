/*
 * Keeps a right-hand clear icon in step with focus and text. init takes the icon from the right
 * drawable set in XML, or falls back to et_clear, and then hides it. Focus and text changes toggle
 * the icon, and a touch released over its area empties the field. The view registers itself as its
 * own focus and text listener, so a later outside setOnFocusChangeListener call replaces that one.
 */
package com.velnono.decorationgallery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velnono.decorationgallery.R;

/**
 * EditText whose right-hand icon empties it; the icon shows while it has focus and text.
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {
	/**
	 * 清除图标
	 */
	private Drawable mClearDrawable;
	/**
	 * 判断焦点
	 */
	private boolean hasFoucs;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		// 这里构造方法也很重要，不加这个很多属性不能再XML里面定义
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 获取清除图片的引用
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.et_clear);
		}
		// setCompoundDrawables draws with the drawable's existing bounds, so they must be set here
		// or the icon has no size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		// 默认隐藏清除图标
		setClearIconVisible(false);
		// 设置焦点改变的监听
		setOnFocusChangeListener(this);
		// 设置输入框里面内容发生改变的监听
		addTextChangedListener(this);
	}

	/**
	 * 按下的位置落在右侧图标所在的区域就算点击了清除图标
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Tests the drawable currently shown, so a hidden icon (null) cannot be tapped.
			if (getCompoundDrawables()[2] != null) {
				// Hit area lies between the icon's left edge and the right padding: with width
				// 300, paddingRight 10 and a 40-pixel icon, totalPaddingRight is 50 and x must lie
				// between 250 and 290.
				boolean isInnerWidth = (event.getX() > (getWidth()
						- getTotalPaddingRight()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (isInnerWidth) {
					this.setText("");
				}
			}
		}
		// Still passed to super so normal cursor and focus handling run even after clearing.
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFoucs = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}

	/**
	 * 设置清除图标的显示与隐藏 调用setCompoundDrawables为EditText绘制上去
	 * 
	 * @param visible
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		// 保留左、上、下图标，只替换右侧图标
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**
	 * 当用户改变输入框里面的内容的时候
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Without focus the icon stays hidden, even when text is set from code.
		if (hasFoucs) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
