/*
 * Collects a user name, password and phone, checks them locally, then asks the server to register,
 * which sends a verification code. On success it opens FillinIdentifyingCodeActivity with the
 * three fields and finishes itself. The "logo" extra records where the user came from and is
 * forwarded unchanged; for "imagedetail" the JsonImage and imageIndex extras are carried forward
 * too. A connectivity receiver lives from onCreate to onDestroy, and the register button's look
 * follows whether all three fields are non-blank. Analytics page start and end calls bracket
 * onResume and onPause.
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
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class RegistrationActivity extends AbActivity implements View.OnClickListener {

	private EditText usernameEt;//用户名
	private EditText passwordEt;//密码
	private EditText phoneEt;//手机号
	private Button register;//注册
	private RelativeLayout returns;//返回
	private HttpApi api;
	private NetBroadcastReceiver myReceiver;
	/**
	 * Origin tag from the caller, passed on to the code screen.
	 */
	private String logo;
	private JsonImage jsonImage;
	/**
	 * Filled only when logo is "imagedetail"; otherwise it stays 0 and jsonImage stays null.
	 */
	private int imageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_registration);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		logo = getIntent().getStringExtra("logo");
		if ("imagedetail".equals(logo)) {
			jsonImage = (JsonImage) getIntent().getSerializableExtra("JsonImage");
			imageIndex = getIntent().getIntExtra("imageIndex", 0);
		}
		iniView();
	}

	private void iniView() {
		TextView title = (TextView) findViewById(R.id.insp_titsle);
		title.setText("注册");
		returns = (RelativeLayout) findViewById(R.id.returns);
		ImageView img1 = (ImageView) findViewById(R.id.fanh_xih);
		ImageView img2 = (ImageView) findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		api = HttpApi.getInstance(this);
		usernameEt = (EditText) findViewById(R.id.registration_username);
		passwordEt = (EditText) findViewById(R.id.registration_password);
		phoneEt = (EditText) findViewById(R.id.registration_phone);
		register = (Button) findViewById(R.id.registration_button);
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The same watcher is attached to all three fields and re-tests all of them, so
				// typing in any one updates the button.
				if (isFilled()) {
					register.setBackgroundResource(R.drawable.register_button_lv);
					register.setTextColor(Color.parseColor("#FFFFFF"));
				} else {
					register.setBackgroundResource(R.drawable.hui);
					register.setTextColor(Color.parseColor("#666666"));
				}
			}
		};
		usernameEt.addTextChangedListener(watcher);
		passwordEt.addTextChangedListener(watcher);
		phoneEt.addTextChangedListener(watcher);
		register.setOnClickListener(this);
		returns.setOnClickListener(this);
	}

	private boolean isFilled() {
		// Trimmed, so a field holding only spaces counts as empty.
		return usernameEt.getText().toString().trim().length() != 0
				&& passwordEt.getText().toString().trim().length() != 0
				&& phoneEt.getText().toString().trim().length() != 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.registration_button:
			// Blank fields make the tap do nothing, with no toast; isCheck then shows a toast only
			// for the first rule that fails.
			if (!isFilled() || !isCheck())
				return;
			// Global flag; while it is set no request is made.
			if (!CommonUtils.NO_NET) {
				registration();
			} else {
				showToast("本次不能访问网络!");
			}
			break;
		}
	}

	private boolean isCheck() {
		String name = usernameEt.getText().toString().trim();
		String pwd = passwordEt.getText().toString().trim();
		// Lengths are measured after trimming: "ab" (2) fails, "abc" (3) passes, and 16 characters
		// fail; the password must be 6 to 15, so "12345" fails.
		if (name.length() < 3 || name.length() > 15) {
			showToast("用户名位数不正确!");
			return false;
		}
		if (pwd.length() < 6 || pwd.length() > 15) {
			showToast("密码长度在6~15之间!");
			return false;
		}
		// Format is judged by AbStrUtil.isMobileNo; for example "1234567" is rejected.
		if (!AbStrUtil.isMobileNo(phoneEt.getText().toString().trim())) {
			showToast("手机号格式不正确!");
			return false;
		}
		return true;
	}

	/**
	 * 注册：服务器发送验证码，然后填写验证码
	 */
	private void registration() {
		// Final so the anonymous listener can forward the same trimmed values to the code screen.
		final String username = usernameEt.getText().toString().trim();
		final String password = passwordEt.getText().toString().trim();
		final String phone = phoneEt.getText().toString().trim();
		api.userRegister(username, password, phone, new AbStringHttpResponseListener() {
			private int networkState = 0;

			@Override
			public void onStart() {
				showProgressDialog();
				// A value of 0 means no network; the dialog is removed and a toast shown right
				// away.
				networkState = api.isNetworkAvailable(RegistrationActivity.this);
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
				// An empty body is treated as a network problem before any parsing is tried.
				if (content == null || content.equals("")) {
					showToast("网络有问题，请检查或稍后重试。");
					return;
				}
				JSONObject obj = JSON.parseObject(content);
				// Any other status, such as a name already taken, shows the server's message and
				// keeps this form open.
				if ("success".equals(obj.getString("status"))) {
					Intent intent = new Intent(RegistrationActivity.this, FillinIdentifyingCodeActivity.class);
					intent.putExtra("CheckType", "registration");
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("phone", phone);
					intent.putExtra("logo", logo);
					if ("imagedetail".equals(logo)) {
						intent.putExtra("JsonImage", jsonImage);
						intent.putExtra("imageIndex", imageIndex);
					}
					startActivity(intent);
					// Finished so going back from the code screen does not return to this form.
					finish();
				} else {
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
		// The null check keeps a second call from registering the same receiver twice.
		if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls the private no-argument helper, which skips unregistering when no receiver was
		// ever made.
		unregisterReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegistrationActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegistrationActivity");
		MobclickAgent.onPause(this);
	}
}
