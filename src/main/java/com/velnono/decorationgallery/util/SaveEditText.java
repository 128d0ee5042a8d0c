/*
 * An EditText that shows a save icon on its right while it has focus and holds text. When a finger
 * lifts inside that icon's horizontal band, it reads the stored uid and username from the "User"
 * preferences and checks the trimmed text. If the text is 3 to 15 characters and differs from the
 * stored name, it is sent through HttpApi.updateusername. The listener opens a progress dialog in
 * onStart, closes it in onFinish, and on a "success" status writes the new name back to
 * preferences. All three constructors end in the three-argument one, which runs init before
 * mContext and api are set.
 */
package com.velnono.decorationgallery.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Toast;

import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbStrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;

public class SaveEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {
	/**
	 * 保存
	 */
	private Drawable mSaveDrawable;
	/**
	 * 判断焦点
	 */
	private boolean hasFoucs;
	/**
	 * Set on each call to updateUsername; the success callback reads this field when the reply
	 * arrives, not a value captured when the request was sent.
	 */
	String username;
	private Context mContext;
	private HttpApi api;
	/** 进度框 */
	private ProgressDialog mProgressDialog;
	/**
	 * Null until the first icon tap; onTouchEvent assigns it just before calling updateUsername,
	 * which reads it at once.
	 */
	private SharedPreferences sp;

	public SaveEditText(Context context) {
		// By this point the three-argument constructor has already run init and set mContext and
		// api, so these assignments repeat that work.
		this(context, null);
		mContext = context;
		api = HttpApi.getInstance(context);
	}

	public SaveEditText(Context context, AttributeSet attrs) {
		// 这里构造方法也很重要，不加这个很多属性不能再XML里面定义
		this(context, attrs, android.R.attr.editTextStyle);
		mContext = context;
		api = HttpApi.getInstance(context);
	}
	
	

	public SaveEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs before mContext is assigned; it only uses resources and listeners, so it does
		// not depend on mContext.
		init();
		mContext = context;
		api =HttpApi. getInstance(context);

	}

	private void init() {
		// 获取保存图片的引用
		mSaveDrawable = getCompoundDrawables()[2];
		if (mSaveDrawable == null) {
			mSaveDrawable = getResources().getDrawable(R.drawable.et_baocun);
		}
		// setCompoundDrawables draws nothing without bounds, so the intrinsic size is set once
		// here and reused every time the icon is shown.
		mSaveDrawable.setBounds(0, 0, mSaveDrawable.getIntrinsicWidth(),
				mSaveDrawable.getIntrinsicHeight());
		// 默认隐藏保存图标
		setClearIconVisible(false);
		// 设置焦点改变的监听
		setOnFocusChangeListener(this);
		// 设置输入框里面内容发生改变的监听
		addTextChangedListener(this);
	}

	/**
	 * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件 当我们按下的位置 在 EditText的宽度 -
	 * 图标到控件右边的间距 - 图标的宽度 和 EditText的宽度 - 图标到控件右边的间距之间我们就算点击了图标
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-up event is treated as a click on the icon; down and move events go
		// straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The right slot is non-null only while the icon is shown, so taps on that area while
			// it is hidden do nothing extra.
			if (getCompoundDrawables()[2] != null) {

				// The band runs from width minus total right padding (which includes the icon) up
				// to width minus plain right padding. For example, width 300, paddingRight 10 and
				// a 40 px icon give total right padding 50, so x between 250 and 290 counts. The Y
				// position is not checked.
				boolean isInnerWidth = (event.getX() > (getWidth()
						- getTotalPaddingRight()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (isInnerWidth) {
					sp = mContext.getSharedPreferences("User", Context.MODE_PRIVATE);
					updateUsername();
					requestFocus();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 保存用户名
	 */
	private void updateUsername() {
		// Either value is null if it was never stored; a null uid is passed to the API unchanged.
		String oldUsername = sp.getString("username", null);
		String uid = sp.getString("uid", null);
		username = this.getText().toString().trim();

		// Empty text does nothing at all. Otherwise the length must be 3 to 15 inclusive: "ab" (2)
		// gets the length toast, while "abc" (3) goes on to the comparison with the stored name.
		if (username.length() != 0) {
			if (username.length() >= 3 && username.length() <= 15) {
				if (username.equals(oldUsername)) {
					Toast toast = Toast.makeText(mContext, "您没有修改您的用户名!",
							1 * 1000);
					toast.show();
				} else {
					// The request only goes out when the name actually changed; the anonymous
					// listener handles the reply and the progress dialog.
					api.updateusername(uid, username,
							new AbStringHttpResponseListener() {
								// 返回数据的参数
								private String str = null;

								/** 网络状态，0为不可用。 */
								private int networkState = 0;

								// 开始执行前
								@Override
								public void onStart() {
									// 添加请稍等
									showProgressDialog("请稍后....");
									// 添加检测网络是否连通，如果没有网络，弹出如下提示。
									networkState = api.isNetworkAvailable(mContext);

									// A result of 0 only shows a warning here; nothing in onStart
									// stops the request from going on.
									if (networkState == 0) {
										Toast toast = Toast.makeText(mContext,
												"网络不可用，请检查或稍后重试。",
												Toast.LENGTH_LONG);
										toast.show();
									}
								}

								@Override
								public void onFailure(int statusCode,
										String content, Throwable error) {
									Log.v("TEST", "" + error.getMessage());
									Toast toast = Toast.makeText(mContext,
											"网络不可用，请检查或稍后重试。", Toast.LENGTH_LONG);
									toast.show();

								}

								@Override
								public void onSuccess(int statusCode,
										String content) {
									Log.v("TAG", "onSuccess content=" + content);
									str = content;
									// Null or empty replies are ignored; one that is not JSON shows
									// the network message. Only status "success"
									// saves the name locally; any other status shows the server's
									// message instead.
									if (str != null && !str.equals("")) {

										JSONObject curJSONObject;
										try {
											// A reply that is not valid JSON makes parseObject
											// throw; the catch shows the network message and
											// returns before any preference is touched.
											curJSONObject = JSON.parseObject(str);
										} catch (Exception e) {
											Toast.makeText(mContext, "网络不可用，请检查或稍后重试。", Toast.LENGTH_LONG).show();
											return;
										}

										String status = curJSONObject
												.getString("status");
										// fastjson's getString gives null for a missing key, so a
										// reply without "message" shows the text "null" in the
										// toast below.
										String message = curJSONObject
												.getString("message");
										if ("success".equals(status)) {
											SharedPreferences.Editor editor = sp.edit();
											editor.putString("username",
													username);
											// commit writes synchronously, so the next tap already
											// compares against the new name.
											editor.commit();

											Toast toast2 = Toast.makeText(
													mContext, "保存成功!", 1 * 1000);
											toast2.show();
										} else {

											Toast toast2 = Toast.makeText(
													mContext, "" + message, 1 * 1000);
											toast2.show();
										}

									}
								}

								@Override
								public void onFinish() {
									// Closes the dialog that onStart opened with "请稍后....".
									removeProgressDialog();
								}
							});
				}
			} else {
				Toast.makeText(mContext, "用户名位数不正确!提示!", 1 * 1000).show();
			}

		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Stored so that onTextChanged only toggles the icon while this field is focused.
		this.hasFoucs = hasFocus;
		if (hasFocus) {
			// 获取EditText的长度，并且设置光标跟随输入内容
			int text_lenght = getText().toString().length();
			// Moves the caret to the end of the existing text.
			setSelection(text_lenght);
			// 当输入内容小于0的时候隐藏 不等于0的时候显示
			setClearIconVisible(getText().length() > 0);
		} else {
			// 当焦点改变后 保存图标不显示
			setClearIconVisible(false);
		}

	}

	/**
	 * 设置保存图标的显示与隐藏 调用setCompoundDrawables为EditText绘制上去
	 * 
	 * @param visible
	 */
	protected void setClearIconVisible(boolean visible) {
		// Passing null removes the icon, which also turns off the tap check in onTouchEvent, since
		// that check looks at the right slot.
		Drawable right = visible ? mSaveDrawable : null;
		// 保留左、上、下图标，只替换右侧图标
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**
	 * 当用户改变输入框里面的内容的时候
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text changes while unfocused, such as a setText call from code, leave the icon hidden.
		if (hasFoucs) {
			// 设置保存图标的显示与隐藏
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

	/**
	 * 设置晃动动画
	 */
	public void setShakeAnimation() {
		// Attaches a one-second shake with five back-and-forth swings.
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
		// CycleInterpolator follows a sine curve, so the offset swings between -10 and +10 px;
		// with counts 5 over 1000 ms, each swing lasts 200 ms.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}

	/**
	 * 显示进度框
	 * 
	 * @param message
	 */
	public void showProgressDialog(String message) {
		// 为空不执行操作
		if (AbStrUtil.isEmpty(message)) {
			// An empty message means no dialog is created or shown.
			return;
		}
		// The dialog is created lazily and then reused; a tap outside it does not cancel it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * 移除进度框
	 */
	public void removeProgressDialog() {
		// 移除进度框
		mProgressDialog.dismiss();

	}
}
