/*
 * Lets the user change the phone number bound to the account. The current number comes from the
 * "User" preferences under "mobile"; when it is empty, the old-number row is hidden and only a new
 * number is needed. Two text watchers enable the save button only when the needed fields have
 * text, and onClick checks the input locally. resetmobile then sends the change and, on success,
 * opens the verification-code screen with the new number. A connectivity receiver lives from
 * onCreate to onDestroy, and analytics page timing follows onResume and onPause.
 */
package com.velnono.decorationgallery.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbStrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.ClearEditText;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class UpdatePhoneActivity extends AbActivity implements
		OnClickListener {

	private RelativeLayout backLayout;
	private ImageView backImage;
	private ClearEditText oldPhone, newPhone;
	private NetBroadcastReceiver myReceiver;
	private Button updateBtn;
	private HttpApi api;
	private SharedPreferences sp, imageSp;
	private Editor editor;
	/**
	 * phoneSp is the stored number, empty when none; newEditPhone is the trimmed new number set in
	 * onClick and read later by the success callback.
	 */
	private String phoneSp, newEditPhone;
	private TextView oldText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_updatephone);
		/********** 友盟 **********/
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		registerReceiver();
		initView();

	}

	private void initView() {
		backImage = (ImageView) findViewById(R.id.insp_menu);
		backLayout = (RelativeLayout) findViewById(R.id.returns);
		TextView titleTv = (TextView) findViewById(R.id.insp_titsle);
		ImageView fanView = (ImageView) findViewById(R.id.fanh_xih);
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		fanView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		titleTv.setText("修改手机号");
		api = HttpApi.getInstance(this);
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		editor = sp.edit();
		imageSp = getSharedPreferences("Image", Context.MODE_PRIVATE);
		// An empty result switches the screen into the no-old-number mode that both watchers and
		// onClick check.
		phoneSp = sp.getString("mobile", "");
		oldPhone = (ClearEditText) findViewById(R.id.update_old_phone);
		newPhone = (ClearEditText) findViewById(R.id.update_new_phone);
		updateBtn = (Button) findViewById(R.id.updatephone_save);
		oldText = (TextView) findViewById(R.id.psd_bu_name);
		backLayout.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		if ("".equals(phoneSp)) {
			oldText.setVisibility(View.GONE);
			oldPhone.setVisibility(View.GONE);
		}
		oldPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields non-empty enables the button with the active background; otherwise
				// it is disabled and greyed.
				if (oldPhone.getText().toString().length() != 0
						&& newPhone.getText().toString().length() != 0) {
					updateBtn.setEnabled(true);
					updateBtn.setBackgroundResource(R.drawable.baocun);
					updateBtn.setTextColor(Color.WHITE);
				} else {
					updateBtn.setBackgroundResource(R.drawable.hui);
					updateBtn.setEnabled(false);
				}
				// With no stored number the old field is hidden and may stay empty, so this
				// overrides the branch above and enables the button once the new field alone has
				// text.
				if ("".equals(phoneSp)
						&& newPhone.getText().toString().length() != 0) {
					updateBtn.setEnabled(true);
					updateBtn.setBackgroundResource(R.drawable.baocun);
					updateBtn.setTextColor(Color.WHITE);
				}
			}
		});
		// Same rule as the old-number watcher, so editing either field re-evaluates the button.
		newPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (oldPhone.getText().toString().length() != 0
						&& newPhone.getText().toString().length() != 0) {
					updateBtn.setEnabled(true);
					updateBtn.setBackgroundResource(R.drawable.baocun);
					updateBtn.setTextColor(Color.WHITE);
				} else {
					updateBtn.setBackgroundResource(R.drawable.hui);
					updateBtn.setEnabled(false);
				}
				if ("".equals(phoneSp)
						&& newPhone.getText().toString().length() != 0) {
					updateBtn.setEnabled(true);
					updateBtn.setBackgroundResource(R.drawable.baocun);
					updateBtn.setTextColor(Color.WHITE);
				}
			}
		});
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.updatephone_save:
			String oldEditPhone = oldPhone.getText().toString().trim();
			newEditPhone = newPhone.getText().toString().trim();
			// The old number is checked only when one is stored. It must pass AbStrUtil.isMobileNo
			// and equal the stored value exactly after trimming.
			if (!"".equals(phoneSp)) {
				if (!AbStrUtil.isMobileNo(oldEditPhone)) {
					Toast.makeText(UpdatePhoneActivity.this, "旧手机格式不正确!",
							1000).show();
					return;
				}
				if (!phoneSp.equals(oldEditPhone)) {
					Toast.makeText(UpdatePhoneActivity.this, "旧手机号码不正确!",
							1000).show();
					return;
				}
			}
			if (!AbStrUtil.isMobileNo(newEditPhone)) {
				Toast.makeText(UpdatePhoneActivity.this, "新手机格式不正确!",
						1000).show();
				return;
			}
			// CommonUtils.NO_NET is a shared flag; when it is set, no request is made and a toast
			// is shown instead.
			if (!CommonUtils.NO_NET) {
				resetmobile();
			} else {
				showToast("本次不能访问网络!");
			}
		}
	}

	private void resetmobile() {
		String uid = sp.getString("uid", "");
		// The untrimmed field texts are sent, while onClick validated trimmed copies. With no
		// stored number, the old value is whatever the hidden field holds.
		api.resetmobile(uid, oldPhone.getText().toString(), newPhone.getText()
				.toString(), new AbStringHttpResponseListener() {
			private String str = null;
			private int networkState = 0;

			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				Toast.makeText(UpdatePhoneActivity.this, "网络不可用，请检查或稍后重试。",
						1000).show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content=" + content);
				str = content;
				// A null or empty body gets the same message as a network failure.
				if (str == null || str.equals("")) {
					Toast.makeText(UpdatePhoneActivity.this, "网络不可用，请检查或稍后重试。",
							1000).show();
				} else {
					// The body is read as a JSON object with "status" and "message", and only
					// status "success" counts as success.
					JSONObject obj = JSON.parseObject(str);
					String status = obj.getString("status");
					String message = obj.getString("message");
					if ("success".equals(status)) {
						Intent intent = new Intent();
						intent.setClass(UpdatePhoneActivity.this,
								FillinIdentifyingCodeActivity.class);
						// Passes the trimmed new number saved in onClick, not the raw field text,
						// to the code entry screen.
						intent.putExtra("phone", newEditPhone);
						startActivity(intent);
						finish();
						return;
					} else {
						// A failure with no message shows nothing, so the screen stays open
						// without feedback.
						if (message != null) {
							Toast.makeText(UpdatePhoneActivity.this,
									"" + message, 1000).show();
							return;
						}
					}
				}
			}

			@Override
			public void onFinish() {
				// Dismisses the dialog opened in onStart after both success and failure.
				removeProgressDialog();
			}
		});
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		// The null check keeps repeated calls from registering the receiver more than once.
		if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// Unregisters only if a receiver was created and registered in onCreate.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}
	
	/********** 友盟统计分析 **********/
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UpdatePhoneActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdatePhoneActivity");
		MobclickAgent.onPause(this);
	}
}
