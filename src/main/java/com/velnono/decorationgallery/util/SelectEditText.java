/*
 * A password field whose right-hand eye icon toggles between showing and masking the text. isShow
 * holds the current mode and picks which of the two icons is drawn; a touch released over the icon
 * flips it and swaps the transformation method. As in ClearEditText, the icon appears only while
 * the field has focus and holds text, and the view acts as its own focus and text listener.
 */
package com.velnono.decorationgallery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velnono.decorationgallery.R;

/**
 * Password EditText whose right-hand icon shows or hides the password; the icon shows while it has
 * focus and text.
 */
public class SelectEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {
	/**
	 * 密码隐藏、显示时的图标
	 */
	private Drawable mHideDrawable, mShowDrawable;
	/**
	 * 密码是否可见
	 */
	private boolean isShow;
	/**
	 * 判断焦点
	 */
	private boolean hasFoucs;

	public SelectEditText(Context context) {
		this(context, null);
	}

	public SelectEditText(Context context, AttributeSet attrs) {
		// 这里构造方法也很重要，不加这个很多属性不能再XML里面定义
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public SelectEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Both icons are loaded once and given bounds, because setCompoundDrawables draws with
		// existing bounds.
		mHideDrawable = getResources().getDrawable(R.drawable.et_eye_hide);
		mHideDrawable.setBounds(0, 0, mHideDrawable.getIntrinsicWidth(),
				mHideDrawable.getIntrinsicHeight());
		mShowDrawable = getResources().getDrawable(R.drawable.et_eye_show);
		mShowDrawable.setBounds(0, 0, mShowDrawable.getIntrinsicWidth(),
				mShowDrawable.getIntrinsicHeight());
		// 默认隐藏图标
		setClearIconVisible(false);
		// 设置焦点改变的监听
		setOnFocusChangeListener(this);
		// 设置输入框里面内容发生改变的监听
		addTextChangedListener(this);
	}

	/**
	 * 按下的位置落在右侧图标所在的区域就算点击了图标，切换密码的显示与隐藏
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only reacts while an icon is shown, so taps on an empty or unfocused field do not
			// toggle.
			if (getCompoundDrawables()[2] != null) {
				boolean isInnerWidth = (event.getX() > (getWidth()
						- getTotalPaddingRight()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (isInnerWidth) {
					// The first tap turns false to true and shows plain text; the next tap masks
					// it again.
					isShow = !isShow;
					if (isShow) {
						setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					// 光标留在末尾
					setSelection(getText().length());
					// Redraws the icon for the new isShow; it must have been visible for the tap
					// to land, so true is passed.
					setClearIconVisible(true);
				}
			}
		}
		// Passed on so the normal EditText touch handling still runs.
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
	 * 设置图标的显示与隐藏，显示时按密码是否可见选图标
	 * 
	 * @param visible
	 */
	protected void setClearIconVisible(boolean visible) {
		// isShow false draws et_eye_hide, true draws et_eye_show, and visible false removes the
		// icon.
		Drawable right = visible ? (isShow ? mShowDrawable : mHideDrawable) : null;
		// 保留左、上、下图标，只替换右侧图标
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**
	 * 当用户改变输入框里面的内容的时候
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Without focus, text changes leave the icon hidden.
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
