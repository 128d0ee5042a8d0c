/*
 * Shows a splash screen that fades in, starts the push and analytics agents, and after a
 * one-second delay opens either the main screen or the guide screen, then finishes itself. The
 * choice depends on two stored preferences: a saved version string and a guide flag. onCreate
 * works out the app's short version before initView reads the preferences and posts the delayed
 * message. The handler then dispatches to goHome or goGuide. onDestroy clears pending messages so
 * no navigation fires after the activity is gone.
 */
package com.velnono.decorationgallery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.AlphaAnimation;

import com.velnono.decorationgallery.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 
 * @category 启动页
 */
public class StartActivity extends Activity {
	/**
	 * Value read from key "isFirstIn" in the first_pref store; an empty string means no version
	 * has been saved there.
	 */
	String savedVersion;
	private SharedPreferences imageSp;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	String versionName;
	/**
	 * First three characters of versionName, e.g. "2.1.4" becomes "2.1"; stays null if reading or
	 * cutting the version fails.
	 */
	private String shortVersion;

	private static final long SPLASH_DELAY_MILLIS = 1000;
	private static final String GUIDE_NAME = "yindao_jiemian";

	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private static final int GO_XINXI = 1002;
	private Editor imageEditor;
	private SharedPreferences userSp;
	private Editor userEditor;

	boolean isFirstIn = false;

	/**
	 * Only GO_HOME and GO_GUIDE are handled; any other what value just passes to the superclass.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		MobclickAgent.updateOnlineConfig(this);// 更新友盟在线参数
		MobclickAgent.setDebugMode(true);
		setContentView(R.layout.start);
		// Fades the root from 30% to full opacity over two seconds, which is longer than the
		// one-second delay before leaving.
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(2000);
		findViewById(R.id.rl_splash_root).startAnimation(aa);
		// substring(0, 3) throws when versionName has fewer than three characters. The catch then
		// leaves shortVersion null, and initView treats any non-empty saved version as not
		// matching.
		try {
			versionName = getVersionName();
			shortVersion = versionName.substring(0, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initView();

	}

	private void initView() {
		SharedPreferences sharedPre = this.getSharedPreferences(SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE);
		userSp = getSharedPreferences("User", Context.MODE_PRIVATE);
		userEditor = userSp.edit();
		imageSp = getSharedPreferences("Image", Context.MODE_PRIVATE);
		imageEditor = imageSp.edit();
		savedVersion = sharedPre.getString("isFirstIn", "");
		SharedPreferences preferences = getSharedPreferences(GUIDE_NAME,
				MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isGuide", true);
		// These two writes run on every launch, resetting the side menu selection to
		// "fitmentResult" and the no-network flag to false.
		userEditor.putString("leftMenu", "fitmentResult");
		userEditor.commit();
		imageEditor.putBoolean("noNet", false);
		imageEditor.commit();
		// With no saved version the guide flag decides, and its default of true sends a fresh
		// install to the guide. With a saved version, a match with shortVersion goes home: saved
		// "2.1" against "2.1.4" cut to "2.1" matches. Anything else shows the guide.
		if (savedVersion.equals("")) {
			if (!isFirstIn) {
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			} else {
				mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
			}
		} else {
			if (savedVersion.equals(shortVersion)) {
				mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
			} else {
				mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending message and callback, so the delayed navigation
		// cannot open a screen after this one is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void goHome() {
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(intent);
		// finish takes the splash off the back stack so Back from the next screen does not return
		// here.
		finish();
	}

	private void goGuide() {
		Intent intent = new Intent(StartActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

}
