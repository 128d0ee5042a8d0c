/*
 * Lets the user change their password. The save button is enabled only while both the old and new
 * password fields have text. On save, updatePwd checks the old password against the copy in the
 * "User" preferences and checks the new one's length before calling the server. On success the new
 * password replaces the stored copy and the screen closes. A connectivity receiver lives from
 * onCreate to onDestroy, and analytics page timing follows onResume and onPause.
 */
package com.velnono.decorationgallery.ui;

import android.content.Context;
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

import com.ab.activity.AbActivity;
import com.ab.http.AbStringHttpResponseListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.velnono.decorationgallery.util.SelectEditText;
import com.velnono.decorationgallery.util.SelectEditTexts;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class UpdatePsdActivity extends AbActivity implements OnClickListener {

	private RelativeLayout backLayout;
	private ImageView backImage;
	private SelectEditText oldPwd;
	private SelectEditTexts newPwd;
	private NetBroadcastReceiver myReceiver;
	private Button update;
	private HttpApi api;
	private SharedPreferences sp, imageSp;
	/**
	 * Editor on the "User" store, used only to save the new password after a successful change.
	 */
	private Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_updatepsd);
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
		titleTv.setText("修改密码");
		oldPwd = (SelectEditText) findViewById(R.id.update_old_pwd);
		newPwd = (SelectEditTexts) findViewById(R.id.update_new_pwd);
		update = (Button) findViewById(R.id.updatepwd_save);
		update.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		api = HttpApi.getInstance(this);
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		editor = sp.edit();
		imageSp = getSharedPreferences("Image", Context.MODE_PRIVATE);
		oldPwd.addTextChangedListener(new TextWatcher() {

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
				// Enables the button when both fields have text; if either is empty it is disabled
				// and greyed.
				if (newPwd.getText().toString().length() != 0
						&& oldPwd.getText().toString().length() != 0) {
					update.setEnabled(true);
					update.setBackgroundResource(R.drawable.baocun);
					update.setTextColor(Color.WHITE);
				} else {
					update.setBackgroundResource(R.drawable.hui);
					update.setEnabled(false);
				}
			}
		});
		// Same rule as the old-password watcher, so editing either field re-evaluates the button.
		newPwd.addTextChangedListener(new TextWatcher() {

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
				if (newPwd.getText().toString().length() != 0
						&& oldPwd.getText().toString().length() != 0) {
					update.setEnabled(true);
					update.setBackgroundResource(R.drawable.baocun);
					update.setTextColor(Color.WHITE);
				} else {
					update.setBackgroundResource(R.drawable.hui);
					update.setEnabled(false);
				}
			}
		});
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.updatepwd_save:
			// NO_NET is checked before any validation, so a tap while it is set only shows the
			// network toast.
			if (!CommonUtils.NO_NET) {
				updatePwd();
			} else {
				showToast("本次不能访问网络!");
			}
			break;
		}
	}

	private void updatePwd() {
		// Returns silently if either field is empty, with no toast.
		if (newPwd.getText().toString().length() == 0
				|| oldPwd.getText().toString().length() == 0) {
			return;
		}

		String password = newPwd.getText().toString();
		String uid = sp.getString("uid", null);
		// The typed old password must equal this stored copy exactly. With no stored copy the
		// value is null, so the check always fails.
		String oldpassword = sp.getString("password", null);
		Log.v("TAG", "updatePwd uid=" + uid);
		if (!oldPwd.getText().toString().equals(oldpassword)) {
			showToast("旧密码不正确!");
			return;
		}
		//判断密码长度是否符合规定；
		if (password.length() < 6 || password.length() > 15) {
			// Both bounds are inclusive: 6 and 15 characters pass, while 5 or 16 are rejected.
			showToast("密码长度在6~15之间!");
			return;
		}
		// Sends the raw field texts, so the length rule above applies to the new password as
		// typed, without trimming.
		api.resetpwd(uid, oldPwd.getText().toString(), newPwd.getText()
				.toString(), new AbStringHttpResponseListener() {
			private String str = null;
			private int networkState = 0;

			@Override
			public void onStart() {
				showProgressDialog();
				// A result of 0 closes the dialog at once and shows a warning.
				networkState = api.isNetworkAvailable(UpdatePsdActivity.this);
				if (networkState == 0) {
					removeProgressDialog();
					showToast("网络不可用，请检查或稍后重试。");
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				removeProgressDialog();
				showToast("网络有问题，请检查或稍后重试。");

			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content=" + content);
				str = content;
				if (str == null || str.equals("")) {
					showToast("网络有问题，请检查或稍后重试。");
				} else {
					JSONObject obj = JSON.parseObject(str);
					String status = obj.getString("status");
					String message = obj.getString("message");
					// Updating the stored copy means the next change is checked against the new
					// password; the server's message is shown before closing.
					if ("success".equals(status)) {
						editor.putString("password", newPwd.getText()
								.toString());
						editor.commit();
						showToast(message);
						finish();
						return;
					} else {
						// On failure the server's message is shown and the screen stays open for
						// another try.
						showToast(message);
					}
				}
			}

			@Override
			public void onFinish() {
				// Runs after every request outcome; after a failure it follows onFailure, which
				// has already removed the dialog.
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
		MobclickAgent.onPageStart("UpdatePsdActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdatePsdActivity");
		MobclickAgent.onPause(this);
	}
}
