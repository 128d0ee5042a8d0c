/*
 * Base activity that, on creation, registers a receiver for connectivity-change broadcasts and
 * opens the private "User" and "Image" preference files, keeping one editor for each. It
 * intercepts the back key so that a first press shows a toast and a second press within two
 * seconds writes reset flags, unregisters the receiver and ends the process. onDestroy also
 * unregisters the receiver and clears further "User" flags, so activities that extend this class
 * get all of this behaviour.
 */
package com.velnono.decorationgallery;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;

/**
 * [封装网络广播、存储本地数据、返回键监听，需要用到的activity继承这个activity就可以了。]
 */
public class BaseActivity extends AbActivity {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private SharedPreferences imageSp;
	private SharedPreferences.Editor imageEditor;

	// 网络广播
	private NetBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		// 声明存储对象
		sp = this.getSharedPreferences("User", Context.MODE_PRIVATE);
		imageSp = this.getSharedPreferences("Image", Context.MODE_PRIVATE);

		// Each editor is created once and reused, and values put into it are written only when
		// commit is called.
		editor = sp.edit();
		imageEditor = imageSp.edit();
	}

	// 拦截物理返回键，两秒内再按一次退出程序
	private long exitTime = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// exitTime starts at 0, so the first press always takes the toast branch; a second
			// press at t+1500 ms gives 1500, which is not above 2000, so it exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				Log.v("TOUCH", "jinlai l e");
				imageEditor.putBoolean("ShowDialog", false);
				editor.putString("leftMenu", "fitmentResult");
				editor.putInt("isClear", 0);
				// Both editors are committed before System.exit, because exit ends the process and
				// would drop uncommitted values.
				editor.commit();
				imageEditor.commit();

				unregisterReceiver();

				finish();
				System.exit(0);
			}
			// Consuming both down branches keeps the default back handling from finishing the
			// activity on the first press; key-up events fall through to super.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
		editor.putInt("isClear", 0);
		editor.putBoolean("isPlayHide", false);
		editor.putBoolean("isTop", false);
		editor.commit();
	}

	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		myReceiver = new NetBroadcastReceiver();
		registerReceiver(myReceiver, filter);
	}

	/**
	 * 注销广播
	 */
	private void unregisterReceiver() {
		unregisterReceiver(myReceiver);
	}

}
