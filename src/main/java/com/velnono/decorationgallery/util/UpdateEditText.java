/*
 * An EditText that shows an edit icon on its right whenever it has focus, whatever its text. When
 * a finger lifts inside that icon's horizontal band, it opens UpdatePhoneActivity. Constructors
 * end in the three-argument one, init hooks the focus and text listeners, and setClearIconVisible
 * swaps only the right drawable. mContext is assigned only by setContext, so that call must come
 * before the first icon tap, because onTouchEvent starts the activity with it.
 */
package com.velnono.decorationgallery.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.UpdatePhoneActivity;

public class UpdateEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {
	private String oldPhone;
	private String newPhone;

	/**
	 * 修改图标
	 */
	private Drawable mUpdateDrawable;
	/**
	 * 判断焦点
	 */
	private boolean hasFoucs;
	private Context mContext;
	private SharedPreferences sp;
	private HttpApi api;

	public UpdateEditText(Context context) {
		// The chained constructors have already set api, so this assignment repeats it.
		this(context, null);
		api = HttpApi.getInstance(context);

	}

	public UpdateEditText(Context context, AttributeSet attrs) {
		// 这里构造方法也很重要，不加这个很多属性不能再XML里面定义
		this(context, attrs, android.R.attr.editTextStyle);
		api = HttpApi.getInstance(context);

	}

	public UpdateEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		api = HttpApi.getInstance(context);
		init();
	}

	private void init() {
		// 获取修改图片的引用
		mUpdateDrawable = getCompoundDrawables()[2];
		if (mUpdateDrawable == null) {
			// Falls back to the et_xiugai resource when no right icon was set in XML.
			mUpdateDrawable = getResources().getDrawable(R.drawable.et_xiugai);
		}
		mUpdateDrawable.setBounds(0, 0, mUpdateDrawable.getIntrinsicWidth(),
				mUpdateDrawable.getIntrinsicHeight());
		// 默认隐藏修改图标
		setClearIconVisible(false);
		// 设置焦点改变的监听
		setOnFocusChangeListener(this);
		// 设置输入框里面内容发生改变的监听
		addTextChangedListener(this);
	}

	/**
	 * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件 当我们按下的位置 在 EditText的宽度 -
	 * 图标到控件右边的间距 - 图标的宽度 和 EditText的宽度 - 图标到控件右边的间距之间我们就算点击了图标，竖直方向就没有考虑
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {

				// Same horizontal band test as the save field: between width minus total right
				// padding and width minus plain right padding, with Y ignored.
				boolean isInnerWidth = (event.getX() > (getWidth()
						- getTotalPaddingRight()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (isInnerWidth) {
					// Uses the context given to setContext; super.onTouchEvent still runs
					// afterwards, so normal touch handling continues.
					Intent intent = new Intent(mContext,
							UpdatePhoneActivity.class);
					mContext.startActivity(intent);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFoucs = hasFocus;
		if (hasFocus) {

			// The icon appears on focus even when the field is empty, unlike the save field, which
			// needs text.
			setClearIconVisible(true);
		} else {
			// 当焦点改变后 取消修改图标的显示
			setClearIconVisible(false);
		}

	}

	/**
	 * 设置修改图标的显示与隐藏 调用setCompoundDrawables为EditText绘制上去
	 * 
	 * @param visible
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mUpdateDrawable : null;
		// 保留左、上、下图标，只替换右侧图标
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**
	 * 当用户改变输入框里面的内容的时候
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Focus already shows the icon, so edits while focused only set the same drawable again.
		if (hasFoucs) {
			// 设置修改图标的显示与隐藏
			setClearIconVisible(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Must be called before the icon can be tapped, since no constructor sets mContext.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * 设置晃动动画
	 */
	public void setShakeAnimation() {
		this.setAnimation(shakeAnimation(5));
	}

	/**
	 * 晃动动画
	 * 
	 * @param counts
	 *            1秒钟晃动多少下
	 * @return
	 */
	public static Animation shakeAnimation(int counts) {
		// Same shake as the save field: a sine swing of up to 10 px each way, counts times over
		// one second.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}

}
