/*
 * Login screen that takes a phone number and password, checks their lengths and sends them through
 * HttpApi.userLogin. On a "success" reply it saves the returned user fields in the "User"
 * preferences, then chooses its next screen from the "logo" extra read in onCreate. That caller
 * tag is shared state. When it is "imagedetail", the JsonImage and imageIndex extras are also
 * kept, and both the login callback and the Back-key handler use them to reopen
 * ImageDetailsActivity. A connectivity receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.velnono.decorationgallery.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.titlebar.AbTitleBar;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Set;

public class LoginActivity extends AbActivity implements View.OnClickListener {
	
	private EditText number;//手机号
	private EditText passwordEt;//密码
	private Button login_button;//登录
	private TextView forget;//忘记密码
	private TextView entry;//免费注册
	private RelativeLayout returns;//返回
	private HttpApi api;
	private SharedPreferences sp;//保存用户信息
	private SharedPreferences imageSp;
	/**
	 * Image handed over by the image-detail caller; it stays null for every other caller.
	 */
	private JsonImage jsonImage;
	/**
	 * Position passed along with jsonImage; it defaults to 0 when the extra is absent.
	 */
	private int imageIndex;
	private TextView names;
	private NetBroadcastReceiver myReceiver;
	private ImageView img1, img2;
	private AbTitleBar mAbTitleBar = null;
	private boolean is = false;
	/**
	 * Caller tag from the "logo" extra, compared against fixed strings after login and on Back;
	 * when the extra is missing it is null, and only the plain finish branches apply.
	 */
	String logo;
	private final String ACTION_NAMES = "发送广播啊";
	private Set<String> userSet = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		Intent intent=getIntent();
		logo = intent.getStringExtra("logo");
		// Only the image-detail caller supplies an image and index, so they are read just for that
		// tag.
		if("imagedetail".equals(logo)) {
			jsonImage = (JsonImage) intent.getSerializableExtra("JsonImage");
			imageIndex = intent.getIntExtra("imageIndex", 0);
		}
		// iniView must run first, because iniData and Listener attach watchers and click listeners
		// to the views it looks up.
		iniView();
		iniData();
		Listener();
	}

	private void Listener() {
		entry.setOnClickListener(this);
		forget.setOnClickListener(this);
		returns.setOnClickListener(this);
	}

	private void iniView() {
		names = (TextView)findViewById(R.id.insp_titsle);
		names.setText("登录");
		returns = (RelativeLayout) findViewById(R.id.returns);
		img1 = (ImageView) findViewById(R.id.fanh_xih);
		img2 = (ImageView) findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		api = HttpApi.getInstance(this);
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		imageSp = getSharedPreferences("Image", Context.MODE_PRIVATE);
		number = (EditText) findViewById(R.id.login_number);
		passwordEt = (EditText) findViewById(R.id.login_password);
		login_button = (Button) findViewById(R.id.Login_button);
		entry = (TextView) findViewById(R.id.login_entry);
		forget = (TextView) findViewById(R.id.login_forget);
		login_button.setOnClickListener(this);
	}
	
	private void iniData() {
		// Both watchers read both fields, so the button style always reflects the pair whichever
		// field changed; typing a number while the password is blank keeps the grey style.
		number.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String vUserName = number.getText().toString().trim();
				String vPassword = passwordEt.getText().toString().trim();
				isInput(vUserName, vPassword);
			}
		});
		passwordEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String vUserName = number.getText().toString().trim();
				String vPassword = passwordEt.getText().toString().trim();
				isInput(vUserName, vPassword);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returns:
			finish();
			break;
		case R.id.Login_button:
			String username = number.getText().toString();
			String pwd = passwordEt.getText().toString();
			// When both fields are empty the click is ignored with no toast; when only one is
			// empty, isCheck reports the length error instead.
			if (username.length() == 0 && pwd.length() == 0)
				return;
			if (!isCheck())
				return;
			// The request is sent only while the shared CommonUtils.NO_NET flag is false;
			// otherwise only a toast is shown.
			if (!CommonUtils.NO_NET) {
				login(username, pwd);
			} else {
				showToast("本次不能访问网络!");
			}
			break;
		case R.id.login_entry:
			Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
			startActivity(intent);
			// The login screen is closed, so Back from registration does not return here.
			finish();
			break;
		case R.id.login_forget:
			Intent intent2 = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
			startActivity(intent2);
			finish();
			break;
		}
	}
	
	/**
	 * 登录
	 */
	private void login(String username, String password) {
		// The listener's onStart shows the progress dialog and checks the network; onSuccess or
		// onFailure dismisses it.
		api.userLogin(username, password, new AbStringHttpResponseListener() {
			private int networkState = 0;
			private String str = null;
			
			// 获取数据成功会调用这里
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess" + content);
				str = content;
				if (str != null && !"".equals(str)) {
					removeProgressDialog();
					JSONObject jsonObject = JSON.parseObject(str);
					// Appending "" turns a missing key into the string "null", so the status
					// comparison fails instead of throwing, and a missing message is shown as
					// "null".
					String status = jsonObject.getString("status") + "";
					String message = jsonObject.getString("message") + "";
					if ("success".equals(status)) {
						jsonObject = jsonObject.getJSONObject("data");
						String uid = jsonObject.getString("uid");
						String username = jsonObject.getString("username");
						String mobile = jsonObject.getString("mobile");
						String photo = jsonObject.getString("photo");
						// The cut at the last "&" is used only for logging; for example, "a.jpg&x"
						// logs "a.jpg".
						int i = photo == null ? -1 : photo.lastIndexOf("&");
						Log.v("TY", i == -1 ? "" + photo : photo.substring(0, i));
						Log.v("TAG", uid + " " + username + " " + photo);
						sp.getString("uid", "");
						// The profile is stored only when uid is not the empty string; the
						// password saved is the untrimmed field text.
						if (!"".equals(uid)) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("uid", uid);
							editor.putString("username", username);
							editor.putString("password", passwordEt.getText().toString());
							editor.putString("mobile", mobile);
							editor.putString("photo", photo);
							editor.putInt("isClear", 0);
							// commit writes synchronously, so the screens started or notified next
							// see the new uid.
							editor.commit();
							if("linspiration".equals(logo)) {//灵感图集
								// notifyChange only tells observers registered on this URI to
								// reload; it needs no provider behind the URI.
								Uri uris = Uri.parse("content://date");
								ContentResolver resolver = getContentResolver();
								resolver.notifyChange(uris, null);
								finish();
							} else if("imagedetail".equals(logo)) {
								// The extras are read again from the launching intent, which gives
								// the same values onCreate stored.
								Intent intent = getIntent();
								jsonImage = (JsonImage) intent.getSerializableExtra("JsonImage");
								imageIndex = intent.getIntExtra("imageIndex", 0);
								Intent imagedIntent = new Intent(LoginActivity.this, ImageDetailsActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("imageIndex", imageIndex);
								bundle.putSerializable("JsonImage", jsonImage);
								// The detail screen is reopened with the same image and position,
								// now flagged for collecting.
								bundle.putBoolean("isCollect", true);
								imagedIntent.putExtras(bundle);
								startActivity(imagedIntent);
								finish();
							} else if("collectImage".equals(logo)) {
								Uri uris = Uri.parse("content://dateChange");
								ContentResolver resolver = getContentResolver();
								resolver.notifyChange(uris, null);
								Intent intent2 = new Intent(LoginActivity.this, MyCollectActivity.class);
								startActivity(intent2);
								finish();
							} else if("linspirationcollect".equals(logo)) {
								Uri uris = Uri.parse("content://dateChange");
								ContentResolver resolver = getContentResolver();
								resolver.notifyChange(uris, null);
								finish();
							} else {
								finish();
							}
						}
					} else {
						showToast(message);
					}
				}
			}
			
			// 开始执行前
			@Override
			public void onStart() {
				Log.v("TAG", "onStart");
				showProgressDialog();
				// A result of 0 only triggers a warning toast; the request itself still goes
				// ahead.
				networkState = api.isNetworkAvailable(LoginActivity.this);
				if (networkState == 0) {
					showToast("网络不可用，请检查或稍后重试。");
				}
			}
			
			// 失败，调用
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				removeProgressDialog();
				Log.v("TAG", "onFailure" + error.getMessage());
				showToast("网络有问题，请检查或稍后重试。");
			}
			
			@Override
			public void onFinish() {
			}
		});
	}

	/*
	 * 重写Activity的dispatchKeyEvent方法 (non-Javadoc)
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-down. For the image-detail caller it restarts
        // ImageDetailsActivity with the same image; every case then finishes and returns true, so
        // the default Back handling is skipped.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
        	if ("imagedetail".equals(logo)) {
        		 Intent intent = new Intent(this, ImageDetailsActivity.class);
        		 intent.putExtra("logo", "imagedetail");
        		 intent.putExtra("JsonImage", jsonImage);
        		 intent.putExtra("imageIndex", imageIndex);
        		 startActivity(intent);
			}
            finish();
            return true;
        }
       return super.dispatchKeyEvent(event);
    }
	
	/**
	 * This only restyles the button: green with white text when both trimmed fields are non-empty,
	 * grey otherwise. It never disables clicks.
	 */
	protected void isInput(String vUserName, String vPassword) {
		if (!TextUtils.isEmpty(vUserName) && !TextUtils.isEmpty(vPassword)) {
			
			login_button.setBackgroundResource(R.drawable.register_button_lv);
			login_button.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			
			login_button.setBackgroundResource(R.drawable.hui);
			login_button.setTextColor(Color.parseColor("#666666"));
		}
	}

	/**
	 * Trimmed lengths must be 3–15 for the number and 3–16 for the password, inclusive. For
	 * example, "12" fails with the username toast, and an 11-digit number with "ab" fails with the
	 * password toast. login itself still receives the untrimmed text.
	 */
	private boolean isCheck() {
		String mNumber = number.getText().toString().trim();
		String mPassword = passwordEt.getText().toString().trim();
		if (3 <= mNumber.length() && mNumber.length() <= 15) {
			if (3 <= mPassword.length() && mPassword.length() <= 16) {
				return true;
			} else {
				showToast("密码长度不正确!");
			}
		} else {
			showToast("用户名位数不正确!");
		}
		return false;
	}
	 /**
     * 注册广播
     */
    private void registerReceiver() {
    	IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    	// The null check keeps the same receiver from being registered twice.
    	if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
    }
    
    /**
     * 注销广播
     */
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
	
	@Override
	public void onResume() {
        super.onResume();
        // Umeng page timing begins here and is closed by the matching calls in onPause.
        MobclickAgent.onPageStart("LoginActivity");
	    MobclickAgent.onResume(this); 
    }

	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginActivity");
        MobclickAgent.onPause(this);
    }
}
