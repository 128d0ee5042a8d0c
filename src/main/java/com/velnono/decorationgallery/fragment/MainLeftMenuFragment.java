/*
 * Drives the left drawer menu from the "User" shared preferences. It shows either a login/register
 * prompt or a logged-in header with the user name and a round avatar. It highlights the row whose
 * key is stored under "leftMenu". A tap on a row writes that row's key back to the same
 * preferences, then starts its screen and finishes the current activity. The key is state shared
 * across activities: the next screen's menu reads it in isLogin to pick its highlight. The avatar
 * comes from a saved local file or, failing that, is downloaded by loadHeadImage.
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.util.AbFileUtil;
import com.ab.util.AbImageUtil;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.MyCollectActivity;
import com.velnono.decorationgallery.ui.RegistrationActivity;
import com.velnono.decorationgallery.ui.SettingActivity;
import com.velnono.decorationgallery.ui.TestActivity;
import com.velnono.decorationgallery.ui.UserCenterActivity;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("NewApi")
public class MainLeftMenuFragment extends Fragment implements View.OnClickListener {
	private LinearLayout layout_one;
	private LinearLayout layout_two;
	private LinearLayout layout_three;
	private LinearLayout layout_four;
	private LinearLayout layout_five;
	private LinearLayout loginState;
	private LinearLayout successLogin;
	private RelativeLayout emptyLayout;
	/**
	 * Taken from the host activity, not from this fragment's view. Several clicks close it.
	 */
	private DrawerLayout drawerLayout;
	private TextView fitmentResult;
	private TextView inspirationAtlas;
	private TextView freeApps;
	private TextView appSetting;
	private TextView myCollect;
	private TextView username;
	private TextView userLogin;
	private TextView userRegister;
	private ImageView userHead;
	private ImageView fitmentResultIco;
	private ImageView inspirationAtlasIco;
	private ImageView appIco;
	private ImageView settingIco;
	private ImageView myCollectIco;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private FragmentManager fragmentManager;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_main_leftmenu, container, false);
		initView();
		initListener();
		return view;
	}

	// 初始化
	private void initView() {
		layout_one = (LinearLayout) view.findViewById(R.id.menu_left_one);
		layout_two = (LinearLayout) view.findViewById(R.id.menu_left_two);
		layout_three = (LinearLayout) view.findViewById(R.id.menu_left_three);
		layout_four = (LinearLayout) view.findViewById(R.id.menu_left_four);
		layout_five = (LinearLayout) view.findViewById(R.id.menu_left_five);
		loginState = (LinearLayout) view.findViewById(R.id.top_login_state);
		successLogin = (LinearLayout) view.findViewById(R.id.login_sucess_layout);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.menu_empty);

		// Works only once the fragment is attached to an activity whose layout contains
		// drawerlayout1; otherwise drawerLayout is null and closeDrawer in onClick would fail.
		drawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.drawerlayout1);
		fitmentResult = (TextView) view.findViewById(R.id.fitment_result_img);
		inspirationAtlas = (TextView) view.findViewById(R.id.inspiration_atlas);
		freeApps = (TextView) view.findViewById(R.id.free_apps);
		appSetting = (TextView) view.findViewById(R.id.app_setting);
		myCollect = (TextView) view.findViewById(R.id.menu_my_collect);
		username = (TextView) view.findViewById(R.id.user_sucess_login);
		userLogin = (TextView) view.findViewById(R.id.user_login);
		userRegister = (TextView) view.findViewById(R.id.user_register);
		userHead = (ImageView) view.findViewById(R.id.user_sucess_head);
		fitmentResultIco = (ImageView) view.findViewById(R.id.ico);
		inspirationAtlasIco = (ImageView) view.findViewById(R.id.ico1);
		settingIco = (ImageView) view.findViewById(R.id.ico3);
		myCollectIco = (ImageView) view.findViewById(R.id.ico4);

		// Must follow the findViewById calls above it. It also assigns sp and editor, which
		// onClick writes through, so it has to run before any tap.
		isLogin();

		fragmentManager = getFragmentManager();
	}

	// 判断是否已登陆
	public void isLogin() {
		// Keys read from this file: uid, username, path, photo and leftMenu.
		sp = getActivity().getSharedPreferences("User", Activity.MODE_PRIVATE);
		editor = sp.edit();
		String uid = sp.getString("uid", null);
		// Only the absence of uid decides the logged-out state; the other keys are not checked
		// here.
		if (uid == null) {
			loginState.setVisibility(View.VISIBLE);
			successLogin.setVisibility(View.GONE);
		} else {
			successLogin.setVisibility(View.VISIBLE);
			loginState.setVisibility(View.GONE);
			username.setText(sp.getString("username", null));
			String path = sp.getString("path", null);
			String photo = sp.getString("photo", null);
			// A saved local path wins and is decoded right here. Otherwise the photo URL is handed
			// to the background task.
			if (path != null) {
				Log.v("TY", "left=" + path);
				Log.v("TY", "left=" + sp.getString("photo", null));
				userHead.setImageBitmap(AbImageUtil.toRoundBitmap(BitmapFactory.decodeFile(path)));
			}else {
				// photo may be null; the task then returns null and the avatar keeps its layout
				// default.
				new loadHeadImage().execute(photo);
			}
		}
		// A missing key defaults to the first row. An empty value, written when opening the user
		// centre, matches no branch, so no row is highlighted. No branch handles layout_three.
		String leftmenu = sp.getString("leftMenu", "fitmentResult");
		if ("fitmentResult".equals(leftmenu)) {
			fitmentResult.setTextColor(Color.WHITE);
			// A highlighted row gets white text, this green background and its alternate icon.
			layout_one.setBackgroundColor(Color.parseColor("#98c700"));
			fitmentResultIco.setImageResource(R.drawable.icon01);
		} else if ("inspirationAtlas".equals(leftmenu)) {
			inspirationAtlas.setTextColor(Color.WHITE);
			layout_two.setBackgroundColor(Color.parseColor("#98c700"));
			inspirationAtlasIco.setImageResource(R.drawable.icon02);
		} else if ("appSetting".equals(leftmenu)) {
			appSetting.setTextColor(Color.WHITE);
			layout_four.setBackgroundColor(Color.parseColor("#98c700"));
			settingIco.setImageResource(R.drawable.icon05);
		} else if ("myCollect".equals(leftmenu)) {
			myCollect.setTextColor(Color.WHITE);
			layout_five.setBackgroundColor(Color.parseColor("#98c700"));
			myCollectIco.setImageResource(R.drawable.icon03);
		}
	}

	// 监听器
	private void initListener() {
		layout_one.setOnClickListener(this);
		layout_two.setOnClickListener(this);
		layout_three.setOnClickListener(this);
		layout_four.setOnClickListener(this);
		layout_five.setOnClickListener(this);
		loginState.setOnClickListener(this);
		successLogin.setOnClickListener(this);
		emptyLayout.setOnClickListener(this);
		userLogin.setOnClickListener(this);
		userRegister.setOnClickListener(this);
	}

	/**
	 * Row cases commit the new leftMenu before starting the next activity, so that screen's menu
	 * reads the updated value. They then finish the current activity. Only some cases close the
	 * drawer first. Views with a listener but no case here do nothing when tapped.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:
			Intent userIntent = new Intent(getActivity(), LoginActivity.class);
			// The two entry points pass different "logo" values: "login" here and "left" for
			// registration.
			userIntent.putExtra("logo", "login");
			startActivity(userIntent);
			// Passing 0 for both animations switches off the activity transition.
			getActivity().overridePendingTransition(0, 0);
			drawerLayout.closeDrawer(Gravity.LEFT);
			break;
		case R.id.user_register:
			Intent registrationIntent = new Intent(getActivity(),
					RegistrationActivity.class);
			registrationIntent.putExtra("logo", "left");
			startActivity(registrationIntent);
			getActivity().overridePendingTransition(0, 0);
			drawerLayout.closeDrawer(Gravity.LEFT);
			break;
		case R.id.login_sucess_layout:
			// An empty value means no menu row is highlighted on the next screen.
			editor.putString("leftMenu", "");
			editor.commit();
			Intent userCenterIntent = new Intent(getActivity(), UserCenterActivity.class);
			startActivity(userCenterIntent);
			getActivity().overridePendingTransition(0, 0);
			getActivity().finish();
			break;
		case R.id.menu_left_one:
			editor.putString("leftMenu", "fitmentResult");
			editor.commit();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(0, 0);
			drawerLayout.closeDrawer(Gravity.LEFT);
			getActivity().finish();
			break;
		case R.id.menu_left_two:
			editor.putString("leftMenu", "inspirationAtlas");
			editor.commit();
			Intent intent1 = new Intent(getActivity(), TestActivity.class);
			startActivity(intent1);
			getActivity().overridePendingTransition(0, 0);
			drawerLayout.closeDrawer(Gravity.LEFT);
			getActivity().finish();
			break;
		case R.id.menu_left_five:
			editor.putString("leftMenu", "myCollect");
			editor.commit();
			Intent collectIntent = new Intent(getActivity(), MyCollectActivity.class);
			startActivity(collectIntent);
			getActivity().overridePendingTransition(0, 0);
			getActivity().finish();
			break;
		case R.id.menu_left_four:
			editor.putString("leftMenu", "appSetting");
			editor.commit();
			Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
			startActivity(settingIntent);
			getActivity().overridePendingTransition(0, 0);
			getActivity().finish();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	/**
	 * Re-checks the saved path first and downloads only when none is set. doInBackground returns
	 * null if both the path and the URL are missing.
	 */
	class loadHeadImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			String headUrl = params[0];
			Bitmap bitmap = null;
			String path = sp.getString("path", null);
			if (path != null) {
				bitmap = BitmapFactory.decodeFile(path);
			}else if (headUrl != null) {
				// Downloads into the library's image directory and decodes the file at the
				// returned path. A null from decodeFile is passed through to onPostExecute.
				String pathSDCrad = AbFileUtil.downFileToSD(headUrl, AbFileUtil.getDownPathImageDir());
				bitmap = BitmapFactory.decodeFile(pathSDCrad);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Skipping null leaves the existing avatar in place when nothing could be loaded.
			if (result != null) {
				// Same round crop as the local-path branch in isLogin, so both sources look alike.
				userHead.setImageBitmap(AbImageUtil.toRoundBitmap(result));
			}
		}
	}
}
