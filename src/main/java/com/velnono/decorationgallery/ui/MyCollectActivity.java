/*
 * Shows the user's saved items in two sliding tabs, effect images and inspiration atlases, with a
 * left drawer menu toggled from a header button. The isOpen flag is shared by the button handler,
 * the drawer listener and the Back handler, and keeps the menu icon matching the drawer. Back
 * closes an open drawer. Otherwise, two presses within 2000 ms write exit flags to the "User" and
 * "Image" preferences and end the process. A connectivity receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.velnono.decorationgallery.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.view.sliding.AbSlidingTabView;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.fragment.CollectAtlasFragment;
import com.velnono.decorationgallery.fragment.CollectEffectFragment;
import com.velnono.decorationgallery.fragment.MainLeftMenuFragment;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class MyCollectActivity extends AbActivity {
	
	/**
	 * Time of the last first Back press; starting at 0 makes the first press always show the exit
	 * toast.
	 */
	private long exitTime;
	private TextView titsle;
	private ImageView imageMenu;
	private RelativeLayout top_rl, rl, top_rl1;
	private RelativeLayout sorting;
	FragmentManager fragmentManager;
	private AbSlidingTabView mAbSlidingTabView;
	private DrawerLayout mDrawerLayout;
	/**
	 * True while the left drawer is open, whether it was opened by the button or by a swipe.
	 */
	private boolean isOpen = false;
	private SharedPreferences sp;//保存用户信息
	private SharedPreferences imageSP;
	/**
	 * The editors are created once in iniView and committed only on the double-Back exit.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor imagePathEditor;
	private List<Fragment> mFragments;
	private List<String> tabTexts;
	private NetBroadcastReceiver myReceiver;
	private TextView tv_one, tv_two;
	private View v1, v2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_collect);
		PushAgent.getInstance(this).onAppStart();
		registerReceiver();
		iniView();
		iniData();
		Listener();
	}

	private void Listener() {
		sorting.setVisibility(View.GONE);
		// The button decides from isOpen. The drawer listener also updates isOpen after swipes, so
		// a click always does the opposite of the drawer's current state.
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isOpen) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
					imageMenu.setBackgroundResource(R.drawable.dd);
					isOpen = false;
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
					imageMenu.setBackgroundResource(R.drawable.dd_2);
					isOpen = true;
				}
			}
		});
	}

	private void iniView() {
		fragmentManager = getSupportFragmentManager();
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		editor = sp.edit();
		imageSP = getSharedPreferences("Image", Context.MODE_PRIVATE);
		imagePathEditor = imageSP.edit();
		// A CollectEffectFragment is placed in the main container at start; it is a separate
		// instance from the one added to the tab list below.
		fragmentManager.beginTransaction().replace(R.id.main_conent, new CollectEffectFragment()).commit();
		mAbSlidingTabView = (AbSlidingTabView) findViewById(R.id.mAbSlidingTabView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout1);
		top_rl1 = (RelativeLayout) findViewById(R.id.main_top_rl1);
		sorting = (RelativeLayout) findViewById(R.id.sorting);
		top_rl = (RelativeLayout) findViewById(R.id.main_top_rl);
		rl = (RelativeLayout) findViewById(R.id.rl);
		titsle = (TextView) findViewById(R.id.insp_titsle);
		imageMenu = (ImageView) findViewById(R.id.insp_menu);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Only the drawer with id main_left updates the flag and icon.
				if (drawerView.getId() == R.id.main_left) {
					isOpen = true;
					imageMenu.setBackgroundResource(R.drawable.dd_2);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView.getId() == R.id.main_left) {
					isOpen = false;
					imageMenu.setBackgroundResource(R.drawable.dd);
				}
			}
		});
		// Tab titles and fragments are matched by position, so both lists must keep the same order
		// and length for addItemViews.
		tabTexts = new ArrayList<String>();
		tabTexts.add("效果图");
		tabTexts.add("灵感图集");
		mFragments = new ArrayList<Fragment>();
		CollectEffectFragment effect = new CollectEffectFragment();
		CollectAtlasFragment atlas = new CollectAtlasFragment();
		mFragments.add(effect);
		mFragments.add(atlas);
	}

	private void iniData() {
		titsle.setText("我的收藏");
		mAbSlidingTabView.setTabPadding(20, 5, 20, 5);
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		mAbSlidingTabView.setTabTextSize(16);
		mAbSlidingTabView.setTabSelectColor(Color.rgb(153, 199, 0));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.addItemViews(tabTexts, mFragments);
	}
	
	/**
     * 注册广播
     */
    private void registerReceiver() {
    	IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    	if (myReceiver == null) {
    		Log.v("TEST", "registerReceiver");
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
	protected void onStart() {
		super.onStart();
		// The left menu fragment is replaced each time the activity becomes visible, so returning
		// to this screen rebuilds the menu.
		fragmentManager.beginTransaction().replace(R.id.main_left, new MainLeftMenuFragment()).commit();
	}
	
	@Override
	public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyCollectActivity");
	    MobclickAgent.onResume(this);
    }

	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyCollectActivity");
        MobclickAgent.onPause(this);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isOpen) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				// For example, a press at time t followed by another at t+1500 exits, while a
				// second press at t+2500 shows the toast again and resets the timer.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					// Both editors are committed and the receiver is removed before
					// System.exit(0), because the process ends at once and onDestroy may never
					// run.
					imagePathEditor.putBoolean("ShowDialog", false);
					editor.putString("leftMenu", "fitmentResult");
					editor.putInt("isClear", 0);
					editor.commit();
					imagePathEditor.commit();
					unregisterReceiver();
					finish();
					System.exit(0);
				}
			}
			// Both Back branches consume the key-down; other keys and actions fall through to
			// super.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
}
