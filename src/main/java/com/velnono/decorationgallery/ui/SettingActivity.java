/*
 * Settings screen with a left drawer menu, a push-message switch and a link to AboutActivity. The
 * switch state is stored as "isMessage" in the "User" preferences, defaulting to true when absent,
 * and each change also enables or disables the push agent. isOpen mirrors the drawer: the header
 * tap toggles it directly, and the drawer listener resynchronises it when the drawer is swiped
 * instead. The menu fragment is put into main_left on every onStart.
 */
package com.velnono.decorationgallery.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.velnono.decorationgallery.BaseActivity;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.fragment.MainLeftMenuFragment;

/**
 * 设置：推送消息开关、关于
 */
public class SettingActivity extends BaseActivity {

	private TextView titsle;
	private ImageView imageMenu;
	private RelativeLayout rl, about;
	private CheckBox message;
	private DrawerLayout mDrawerLayout;
	/**
	 * Keeps the menu icon in step with the drawer: dd when closed, dd_2 when open.
	 */
	private boolean isOpen = false;
	private FragmentManager fragmentManager;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		iniView();
		Listener();
	}

	private void iniView() {
		fragmentManager = getSupportFragmentManager();
		sp = getSharedPreferences("User", MODE_PRIVATE);
		editor = sp.edit();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout1);
		rl = (RelativeLayout) findViewById(R.id.rl);
		titsle = (TextView) findViewById(R.id.insp_titsle);
		imageMenu = (ImageView) findViewById(R.id.insp_menu);
		message = (CheckBox) findViewById(R.id.setting_message);
		about = (RelativeLayout) findViewById(R.id.setting_about);
		titsle.setText("设置");
		// Set before Listener() attaches the change listener, so restoring the saved state does
		// not call enable or disable.
		message.setChecked(sp.getBoolean("isMessage", true));
	}

	private void Listener() {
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
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Only the left menu view counts; events from any other drawer leave isOpen alone.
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
		message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("isMessage", isChecked);
				// commit writes synchronously, so the stored value is saved before the push agent
				// is switched.
				editor.commit();
				if (isChecked) {
					PushAgent.getInstance(SettingActivity.this).enable();
				} else {
					PushAgent.getInstance(SettingActivity.this).disable();
				}
			}
		});
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// replace rather than add, so repeated onStart calls leave a single menu fragment instead
		// of stacking copies.
		fragmentManager.beginTransaction().replace(R.id.main_left, new MainLeftMenuFragment()).commit();
	}
}
