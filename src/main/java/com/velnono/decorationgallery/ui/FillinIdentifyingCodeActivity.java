/*
 * Drives an SMS verification screen: the code the user types is sent to the server through
 * HttpApi, and on success the flow chosen by the "CheckType" intent extra continues. For
 * "registration" the new account is stored in the "User" preferences and the next screen is picked
 * from the "logo" extra; for "forget" the new-password screen opens with the passed uid; any other
 * type changes the stored mobile number. A one-minute MyCount timer updates the hint text and,
 * once it ends, lets the user ask for a resend, which restarts the timer. iniView must run before
 * iniData and Listener, since both use the views and preferences it creates.
 */
package com.velnono.decorationgallery.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class FillinIdentifyingCodeActivity extends AbActivity implements View.OnClickListener {
	private TextView title,time,phoneText,goodtate;
	private ImageView img1,img2,menu;
	private RelativeLayout returns;
	private Button fib;
	private EditText codeText;
	private HttpApi api;
	private String username;
	private String password;
	private String phone;
	private String forgetUid;
	/**
	 * Started in iniView, restarted after each confirmed resend, and cancelled in onDestroy.
	 */
	private MyCount mc;
	/**
	 * Set from the "logo" intent extra; decides where a successful registration leads.
	 */
	private String logo = null;
	private JsonImage jsonImage;
	private int index;
	/**
	 * Starts true and is set false by the failure paths of the verification callbacks; the
	 * verification methods return its value.
	 */
	private boolean checkCode = true;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Set from the "CheckType" extra; a null or unknown value falls through to the mobile-change
	 * flow in checkCode.
	 */
	private String type = null;
	private NetBroadcastReceiver myReceiver;
	/**
	 * Receiver registration comes first and is undone in onDestroy; the views must exist before
	 * iniData writes the phone number into them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fillin_identifyingcode);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		iniView();
		iniData();
		Listener();
	}
	private void Listener() {
		fib.setOnClickListener(this);
		returns.setOnClickListener(this);
	}
	private void iniView() {
		// 1000*60*1 gives 60000 ms with a 1000 ms interval, so onTick fires about once a second
		// for one minute.
		mc = new MyCount(1000*60*1, 1000);
		mc.start();
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		editor = sp.edit();
		title = (TextView)findViewById(R.id.insp_titsle);
		title.setText("填写验证码");
		returns =(RelativeLayout)findViewById(R.id.returns);
		img1 =(ImageView)findViewById(R.id.fanh_xih);
		img2 =(ImageView)findViewById(R.id.imageView1);
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		api = HttpApi.getInstance(this);
		codeText = (EditText)findViewById(R.id.fillin_e);
		time = (TextView)findViewById(R.id.fillin_t);
		fib =(Button)findViewById(R.id.fillin_b);
		phoneText = (TextView)findViewById(R.id.fillin_number);
		// Only the button background reacts to the length: exactly six characters shows the active
		// drawable, any other length, such as 0 or 7, shows the grey one. The button stays
		// clickable either way.
		codeText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length()== 6) {
					fib.setBackgroundResource(R.drawable.baocun);
				} else {
					fib.setBackgroundResource(R.drawable.hui);
				}
			}
		});
	}
	private void iniData() {
		// Only the extras that the chosen flow needs are read; the others stay null.
		type = getIntent().getStringExtra("CheckType");
		if ("registration".equals(type)) {
			username = getIntent().getStringExtra("username");
			password = getIntent().getStringExtra("password");
		} else if ("forget".equals(type)) {
			forgetUid = getIntent().getStringExtra("uid");
		}
		logo = getIntent().getStringExtra("logo");
		// Keeps the image and its position so a successful registration can reopen the image
		// details screen; index defaults to 0 when the extra is missing.
		if ("imagedetail".equals(logo)) {
			jsonImage = (JsonImage) getIntent().getSerializableExtra("JsonImage");
			index = getIntent().getIntExtra("imageIndex", 0);
		} else if ("linspiration".equals(logo)) {

		}
		// Every request in this screen, the resend ones included, uses this number.
		phone = getIntent().getStringExtra("phone");
		phoneText.setText(phone);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returns:
			finish();
			break;
		case R.id.fillin_b:
			checkCode();
			break;
		default:break;
		}
		
	}
	/**
	 * Rejects only an empty field; text made of spaces passes this test and is sent trimmed. The
	 * rest is dispatched on type.
	 */
	private boolean checkCode() {
		Log.v("TAG", codeText.getText().toString().trim());
		if (codeText.getText().toString().length() == 0)
			return false;
		if ("registration".equals(type)) {
			return registrationMethod();
		} else if ("forget".equals(type)) {
			return forgetPassword();
		} else {
			return updateMobileMethod();
		}
	}
	private boolean forgetPassword() {
		// Sends the phone and the trimmed code for the forgotten-password check.
		api.dofind(phone, codeText.getText().toString().trim(), new AbStringHttpResponseListener() {
			private String str = null;
			private int networkState =0;
			@Override
			public void onStart() {
				showProgressDialog();
				// A result of 0 is treated as no network: the dialog is closed and a toast is
				// shown from onStart.
				networkState = api.isNetworkAvailable(FillinIdentifyingCodeActivity.this);
				if (networkState == 0) {
					removeProgressDialog();
					checkCode = false;
					showToast("网络不可用，请检查或稍后重试。");
				}
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				removeProgressDialog();
				checkCode = false;
				showToast("网络有问题，请检查或稍后重试。");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content="+ content);
				str = content;
				removeProgressDialog();
				if (str != null && !str.equals("")) {
					// A parse error or a missing field throws into the catch below, which is
					// reported the same way as a network failure.
					try {
						JSONObject object = JSON.parseObject(str);
						String status = object.getString("status");
						String message = object.getString("message");
						// Only the status "success" continues; the server's message is shown as
						// the toast.
						if ("success".equals(status)) {
							showToast(message);
							Intent intent = new Intent(FillinIdentifyingCodeActivity.this, ForgetNewPasswordActivity.class);
							// The uid received from the previous screen is passed on unchanged, so
							// it is null if that extra was not supplied.
							intent.putExtra("uid", forgetUid);
							startActivity(intent);
							finish();
						} else {
							checkCode = false;
							showToast("验证码错误!");
						}
					} catch (Exception e) {e.printStackTrace(); checkCode = false; showToast("网络有问题，请检查或稍后重试。");}
				} else {
					checkCode = false;
					showToast("网络有问题，请检查或稍后重试。");
				}
			}
			@Override
			public void onFinish() {
			}
		});
		return checkCode;
	}
	private boolean updateMobileMethod() {
		Log.v("TAG", "updateMobileMethod");
		// Null when the preferences hold no uid; it is sent as is.
		String  uid = sp.getString("uid", null);
		api.changemobile(uid, phone, codeText.getText().toString().trim(), new AbStringHttpResponseListener() {
			private String str = null;
			private int networkState =0;
			@Override
			public void onStart() {
				showProgressDialog();
				networkState = api.isNetworkAvailable(FillinIdentifyingCodeActivity.this);
				if (networkState == 0) {
					removeProgressDialog();
					checkCode = false;
					showToast("网络不可用，请检查或稍后重试。");
				}
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				removeProgressDialog();
				checkCode = false;
				showToast("网络有问题，请检查或稍后重试。");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content="+ content);
				str = content;
				removeProgressDialog();
				if (str != null && !str.equals("")) {
					try {
						JSONObject object = JSON.parseObject(str);
						String status = object.getString("status");
						String message = object.getString("message");
						if ("success".equals(status)) {
							showToast(message);
							// Only the mobile key changes; the other stored account fields stay as
							// they are.
							editor.putString("mobile", phone);
							editor.commit();
							finish();
						} else {
							checkCode = false;
							showToast("验证码错误!");
						}
					} catch (Exception e) {e.printStackTrace(); checkCode = false; showToast("网络有问题，请检查或稍后重试。");}
				} else {
					checkCode = false;
					showToast("网络有问题，请检查或稍后重试。");
				}
			}
			@Override
			public void onFinish() {
			}
		});
		return checkCode;
	}
	private boolean registrationMethod() {
		Log.v("TAG", "registrationMethod"+ logo);
		// Sends phone, username, password and the trimmed code together, so the server checks the
		// code and registers in one request.
		api.checkCode(phone, username, password, codeText.getText().toString().trim(), new AbStringHttpResponseListener() {
			private String str = null;
			private int networkState =0;
			@Override
			public void onStart() {
				showProgressDialog();
				networkState = api.isNetworkAvailable(FillinIdentifyingCodeActivity.this);
				if (networkState == 0) {
					removeProgressDialog();
					checkCode = false;
					showToast("网络不可用，请检查或稍后重试。");
				}
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				removeProgressDialog();
				checkCode = false;
				showToast("网络有问题，请检查或稍后重试。");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess content="+ content);
				str = content;
				removeProgressDialog();
				if (str != null && !str.equals("")) {
					try {
						JSONObject object = JSON.parseObject(str);
						String status = object.getString("status");
						String message = object.getString("message");
						if ("success".equals(status)) {
							showToast(message);
							// A response without a "data" object throws here and ends in the
							// catch, so nothing is saved.
							String uid = object.getJSONObject("data").getString("uid");
							// This local editor hides the field of the same name; both write to
							// the same "User" preferences.
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("uid", uid);
							editor.putString("username", username);
							editor.putString("password", password);
							editor.putString("mobile", phone);
							// The new account starts with a fixed default avatar address.
							editor.putString("photo", "http://bbs.decor-forum.example/uc_server/images/noavatar_small.gif");
							editor.putInt("isClear", 0);
							editor.commit();
							Intent intent = new Intent();
							// imagedetail reopens the image with isCollect true; linspiration and
							// linspirationcollect notify a content URI so its observers refresh,
							// then close; collectImage opens the collection list; any other value,
							// null included, opens the user centre.
							if ("imagedetail".equals(logo)) {
								intent.setClass(FillinIdentifyingCodeActivity.this, ImageDetailsActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("JsonImage",jsonImage);
								bundle.putInt("imageIndex", index);
								bundle.putBoolean("isCollect", true);
								intent.putExtras(bundle);
							} else if ("linspiration".equals(logo)) {
								Uri uri = Uri.parse("content://date");
								getContentResolver().notifyChange(uri, null);
								finish();
							} else if ("collectImage".equals(logo)) {
								intent.setClass(FillinIdentifyingCodeActivity.this, MyCollectActivity.class);
							} else if ("linspirationcollect".equals(logo)) {
								Uri uri = Uri.parse("content://dateChange");
								getContentResolver().notifyChange(uri, null);
								finish();
							} else {
							intent.setClass(FillinIdentifyingCodeActivity.this, UserCenterActivity.class);
							}
							// The intent has a component only when setClass ran, so the two notify
							// branches start nothing and just close.
							if (intent.getComponent() != null)
								startActivity(intent);
							finish();
						} else {
							checkCode = false;
							Log.v("TAG", "失败了");
							showToast(""+ message);
						}
					} catch (Exception e) {e.printStackTrace(); checkCode = false; showToast("网络有问题，请检查或稍后重试。");}
				} else {
					checkCode = false;
					showToast("网络有问题，请检查或稍后重试。");
				}
			}
			@Override
			public void onFinish() {
			}
		});
		return checkCode;
	}
	/**
	 * Resends the registration SMS by calling userRegister with the stored name, password and
	 * phone. Unlike the verification methods, the body is only saved in onSuccess and judged in
	 * onFinish, and a toast appears only when the status is not "success".
	 */
	private void registation() {
		final String name = username;
		final String pwd = password;
		final String tel = phone;
		Log.v("TAG", name+tel);
		api.userRegister(name, pwd, tel, new AbStringHttpResponseListener() {
			int networkState = 0;
			private String str = null;
			@Override
			public void onStart() {
				 showProgressDialog();
				 networkState = api.isNetworkAvailable(FillinIdentifyingCodeActivity.this);
				if (networkState==0) {
					removeProgressDialog();
					showToast("网络不可用，请检查或稍后重试。");
				 }
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.v("TAG", "onFailure"+ error.getMessage());
				removeProgressDialog();
				showToast("网络有问题，请检查或稍后重试。");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onFailure content="+ content);
				str = content;
			}
			@Override
			public void onFinish() {
				 removeProgressDialog();
				 if (str != null) {
					 try {
						 JSONObject object = JSON.parseObject(str);
						 // A missing status makes getString return null and equals throw, which
						 // the catch turns into the generic toast.
						 if (!object.getString("status").equals("success")) {
								showToast("信息有误或网络问题"+ object.getString("message"));
						 }
					 } catch (Exception e) {showToast("信息有误或网络问题");}
				 } else {
					 showToast("信息有误或网络问题");
				 }
			}
		});
	}
	/**
	 * Resends the code for the forgotten-password flow with only the phone number; the response is
	 * handled as in registation.
	 */
	private void registationDoFind() {
		api.findpwd(phone, new AbStringHttpResponseListener() {
			int networkState = 0;
			private String str = null;
			@Override
			public void onStart() {
				 showProgressDialog();
				 networkState = api.isNetworkAvailable(FillinIdentifyingCodeActivity.this);
				if (networkState==0) {
					removeProgressDialog();
					showToast("网络不可用，请检查或稍后重试。");
				 }
			}
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.v("TAG", "onFailure"+ error.getMessage());
				removeProgressDialog();
				showToast("网络有问题，请检查或稍后重试。");
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onFailure content="+ content);
				str = content;
			}
			@Override
			public void onFinish() {
				 removeProgressDialog();
				 if (str != null) {
					 try {
						 JSONObject object = JSON.parseObject(str);
						 if (!object.getString("status").equals("success")) {
								showToast("信息有误或网络问题"+ object.getString("message"));
						 }
					 } catch (Exception e) {showToast("信息有误或网络问题");}
				 } else {
					 showToast("信息有误或网络问题");
				 }
			}
		});
	}
	private void registerReceiver() {
		// The receiver is kept in a field so that onDestroy unregisters the same instance.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		myReceiver = new NetBroadcastReceiver();
		this.registerReceiver(myReceiver, filter);
	}
	private void unregisterReceiver() {
		this.unregisterReceiver(myReceiver);
	}
	// Countdown shown while waiting for the SMS code; afterwards offers to resend it
	class MyCount extends CountDownTimer{
		/**
		 * Millisecond arguments are handed straight to CountDownTimer.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59500 ms shows as 59.
			String second = String.valueOf(millisUntilFinished / 1000);
			time.setText("接收短信大约需要"+ second+ "秒钟");
			if (second.equals("00")) {
				time.setText("接收短信大约需要59秒钟");
			}
			Log.i("PDA", String.valueOf(millisUntilFinished/1000));
		}
		@Override
		public void onFinish() {
			// The text is set just before the check, so the listener is always attached; a later
			// finish replaces it, since a view holds one click listener.
			time.setText("收不到验证码?");
			if ("收不到验证码?".equals(time.getText().toString())) {
				time.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// During a restarted countdown onTick overwrites the text, so taps do
						// nothing until the timer ends again.
						if ("收不到验证码?".equals(time.getText().toString())) {
							showDialog(null, "重新接受短信验证码？", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only registration and forget request a new SMS; the
									// mobile-change flow just restarts the timer.
									if ("registration".equals(type)) {
										registation();
									} else if ("forget".equals(type)){
										registationDoFind();
									}
									// start begins the full minute again from 60 seconds.
									mc.start();
								}
							});
						}
					}
				});
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from writing to the views after the screen is gone.
		mc.cancel();
		// Pairs with the registration in onCreate; the same receiver object is passed back.
		unregisterReceiver();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause, so each visible period is counted once.
		MobclickAgent.onPageStart("FillinIdentifyingCodeActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FillinIdentifyingCodeActivity");
		MobclickAgent.onPause(this);
	}
}
