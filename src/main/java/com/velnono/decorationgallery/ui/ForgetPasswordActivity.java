/*
 * Starts password recovery from a phone number: after a local format check the number is posted
 * through HttpApi.findpwd. On a success status the reply's data.uid, the phone and CheckType
 * "forget" are passed to FillinIdentifyingCodeActivity and this screen closes; otherwise the
 * server's message is shown. A connectivity receiver lives from onCreate to onDestroy, and
 * analytics page tracking runs between onResume and onPause.
 */
package com.velnono.decorationgallery.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbStrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class ForgetPasswordActivity extends AbActivity implements View.OnClickListener {

	private EditText phoneEt;//手机号
	private Button next;//下一步
	private RelativeLayout returns;//返回
	private HttpApi api;
	private NetBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forgetpassword);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		iniView();
	}

	private void iniView() {
		TextView title = (TextView) findViewById(R.id.insp_titsle);
		title.setText("找回密码");
		returns = (RelativeLayout) findViewById(R.id.returns);
		ImageView img1 = (ImageView) findViewById(R.id.fanh_xih);
		ImageView img2 = (ImageView) findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		api = HttpApi.getInstance(this);
		phoneEt = (EditText) findViewById(R.id.forget_phone);
		next = (Button) findViewById(R.id.forget_button);
		phoneEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Styles the next button as active as soon as any character is typed, before any
				// trimming.
				if (s.length() != 0) {
					next.setBackgroundResource(R.drawable.baocun);
					next.setTextColor(Color.WHITE);
				} else {
					next.setBackgroundResource(R.drawable.hui);
					next.setTextColor(Color.parseColor("#666666"));
				}
			}
		});
		next.setOnClickListener(this);
		returns.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.forget_button:
			// Trimmed, so a field of only spaces counts as empty and returns without a message.
			String phone = phoneEt.getText().toString().trim();
			if (phone.length() == 0)
				return;
			// AbStrUtil.isMobileNo decides the accepted format; anything it rejects gets a toast
			// and no request.
			if (!AbStrUtil.isMobileNo(phone)) {
				showToast("手机号格式不正确!");
				return;
			}
			// CommonUtils.NO_NET set means no request and only a toast.
			if (!CommonUtils.NO_NET) {
				findpwd(phone);
			} else {
				showToast("本次不能访问网络!");
			}
			break;
		}
	}

	/**
	 * 找回密码：服务器向手机发送验证码
	 */
	private void findpwd(final String phone) {
		// phone is final so the listener can forward it to the code screen.
		api.findpwd(phone, new AbStringHttpResponseListener() {
			private int networkState = 0;

			@Override
			public void onStart() {
				showProgressDialog();
				// A zero result closes the dialog and warns, but the request already handed to
				// HttpApi goes on.
				networkState = api.isNetworkAvailable(ForgetPasswordActivity.this);
				if (networkState == 0) {
					removeProgressDialog();
					showToast("网络不可用，请检查或稍后重试。");
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				removeProgressDialog();
				showToast("网络有问题，请检查或稍后重试。");
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content=" + content);
				// Empty body: reported as a network problem without parsing.
				if (content == null || content.equals("")) {
					showToast("网络有问题，请检查或稍后重试。");
					return;
				}
				JSONObject obj = JSON.parseObject(content);
				if ("success".equals(obj.getString("status"))) {
					Intent intent = new Intent(ForgetPasswordActivity.this, FillinIdentifyingCodeActivity.class);
					intent.putExtra("CheckType", "forget");
					// data.uid is passed on so the following screen has the account id along with
					// the phone.
					intent.putExtra("uid", obj.getJSONObject("data").getString("uid"));
					intent.putExtra("phone", phone);
					startActivity(intent);
					// finish removes this screen so back does not return to the phone entry.
					finish();
				} else {
					// Any other status shows the server's own message.
					showToast(obj.getString("message"));
				}
			}

			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// Guarded so one activity instance registers at most one receiver.
		if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// Runs from onDestroy, undoing registerReceiver.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for analytics.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);
	}
}
