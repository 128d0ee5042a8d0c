/*
 * Sets a new password during recovery: the user types it twice, and after local checks it is
 * posted with the uid from the launching Intent through HttpApi.newpwd. On a success status the
 * login screen opens and this one closes; otherwise the server's message is shown. A
 * NetBroadcastReceiver for connectivity changes is registered in onCreate and unregistered in
 * onDestroy, and analytics page tracking is paired across onResume and onPause.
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
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class ForgetNewPasswordActivity extends AbActivity implements View.OnClickListener {

	private EditText newPwd;//新密码
	private EditText againPwd;//确认新密码
	private Button save;//保存
	private RelativeLayout returns;//返回
	private HttpApi api;
	private NetBroadcastReceiver myReceiver;
	/**
	 * Taken from the uid extra; a missing value is posted as an empty field by HttpApi.
	 */
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forgetnewpassword);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		uid = getIntent().getStringExtra("uid");
		iniView();
	}

	private void iniView() {
		TextView title = (TextView) findViewById(R.id.insp_titsle);
		title.setText("设置新密码");
		returns = (RelativeLayout) findViewById(R.id.returns);
		ImageView img1 = (ImageView) findViewById(R.id.fanh_xih);
		ImageView img2 = (ImageView) findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		api = HttpApi.getInstance(this);
		newPwd = (EditText) findViewById(R.id.forget_new_pwd);
		againPwd = (EditText) findViewById(R.id.forget_new_pwd_again);
		save = (Button) findViewById(R.id.forget_new_save);
		// One watcher serves both fields, so the button's look always reflects the pair together.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only changes how the save button looks; onClick repeats the empty check itself.
				if (newPwd.getText().toString().length() != 0
						&& againPwd.getText().toString().length() != 0) {
					save.setBackgroundResource(R.drawable.baocun);
					save.setTextColor(Color.WHITE);
				} else {
					save.setBackgroundResource(R.drawable.hui);
					save.setTextColor(Color.parseColor("#666666"));
				}
			}
		};
		newPwd.addTextChangedListener(watcher);
		againPwd.addTextChangedListener(watcher);
		save.setOnClickListener(this);
		returns.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.forget_new_save:
			String password = newPwd.getText().toString();
			// Either field empty: return silently, matching the greyed button.
			if (password.length() == 0 || againPwd.getText().toString().length() == 0)
				return;
			//判断密码长度是否符合规定；
			if (password.length() < 6 || password.length() > 15) {
				// Example: a 5-character or a 16-character password stops here; 6 through 15
				// characters pass.
				showToast("密码长度在6~15之间!");
				return;
			}
			// Compared after the length check, so a short mismatched pair gets the length message.
			if (!password.equals(againPwd.getText().toString())) {
				showToast("两次输入的密码不一致!");
				return;
			}
			// When CommonUtils.NO_NET is set, no request is made and only a toast appears.
			if (!CommonUtils.NO_NET) {
				newpwd(password);
			} else {
				showToast("本次不能访问网络!");
			}
			break;
		}
	}

	private void newpwd(String password) {
		api.newpwd(uid, password, new AbStringHttpResponseListener() {
			private int networkState = 0;

			@Override
			public void onStart() {
				showProgressDialog();
				// A zero result only closes the dialog and warns the user; the request was already
				// handed to HttpApi.
				networkState = api.isNetworkAvailable(ForgetNewPasswordActivity.this);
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
				// An empty body is treated like a network error.
				if (content == null || content.equals("")) {
					showToast("网络有问题，请检查或稍后重试。");
					return;
				}
				JSONObject obj = JSON.parseObject(content);
				// The server's message is shown on success and failure alike.
				showToast(obj.getString("message"));
				// Only the status field decides whether to move on to login.
				if ("success".equals(obj.getString("status"))) {
					startActivity(new Intent(ForgetNewPasswordActivity.this, LoginActivity.class));
					finish();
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
		// The null guard keeps the receiver from being registered twice.
		if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// Paired with registerReceiver; onDestroy calls it so the receiver does not outlive the
		// activity.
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
		// Page start and end are paired across onResume and onPause for the analytics page timing.
		MobclickAgent.onPageStart("ForgetNewPasswordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetNewPasswordActivity");
		MobclickAgent.onPause(this);
	}
}
