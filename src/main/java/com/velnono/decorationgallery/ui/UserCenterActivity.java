/*
 * Runs the user centre screen: it shows the stored user name, a masked phone number and an avatar,
 * and hosts a left drawer holding MainLeftMenuFragment. Changing the avatar is a chain of three
 * activity results: camera or gallery, then CropImageActivity, then an upload through
 * HttpApi.upphoto, which on success stores the cropped file path. Logging out clears the "User"
 * preferences and deletes every CollectImage row before returning to MainActivity. The back key
 * closes the drawer, or exits the app on a second press within two seconds. The camera file path
 * survives a recreation through onSaveInstanceState.
 */
package com.velnono.decorationgallery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbFileUtil;
import com.ab.util.AbImageUtil;
import com.ab.util.AbStrUtil;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.fragment.MainLeftMenuFragment;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.SaveEditText;
import com.velnono.decorationgallery.util.UpdateEditText;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 个人中心总界面
 */
public class UserCenterActivity extends AbActivity implements View.OnClickListener {

	/**
	 * The "User" preferences hold username, mobile, photo, path and uid; this one editor is shared
	 * by logout, the upload success handler and the back-key exit.
	 */
	private SharedPreferences sp = null; // 用户数据存储
	private SharedPreferences.Editor editor = null; // 编辑器

	// drawerLayout
	private boolean isOpen = false; // DrawerLayout是否打开
	/**
	 * Starts at 0, so the first back press always shows the hint, because the current time minus 0
	 * is far above 2000 ms.
	 */
	private long exitTime; // 退出时间记录
	private DrawerLayout drawerLayout; // 侧边栏

	// 顶栏控件
	private ImageView imageMenu; // 侧边栏的打开和关闭

	/**
	 * Clicks go to onClick, which toggles the drawer.
	 */
	private RelativeLayout userMenu; // 侧边栏按钮
	private RelativeLayout layout; // 修改密码按钮
	private Button exit_login; // 退出登录按钮
	private FragmentManager fragmentManager; // Fragment管理者
	private UpdateEditText uet; // 手机
	private SaveEditText set = null; // 用户名
	private TextView updatePsd; // 修改密码标题
	private ImageView headImage; // 头像

	// 网络请求
	private HttpApi api;

	// 头像
	private static final int CAMERA_PHOTO = 0x32;
	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart,
	 * so the three values must differ.
	 */
	private static final int PHOTO_VIEW = 0x64;
	private static final int CAMERA_CROP_DATA = 0x96;
	/**
	 * Holds the camera target file first; the crop result later replaces it with the cropped file
	 * before the upload.
	 */
	private File mPhotoFile;
	private String mPhotoPath;

	// 用户数据
	private SharedPreferences imageSP; // 个性化图片存储
	/**
	 * Written only on the back-key exit, which sets ShowDialog to false.
	 */
	private SharedPreferences.Editor imagePathEditor; // 个性化编辑器

	/**
	 * Null until registerReceiver runs; the null check there keeps the receiver from being
	 * registered twice.
	 */
	private NetBroadcastReceiver myReceiver; // 网络监听

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_usercenter);
		// 友盟消息推送
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// 相机返回前界面被重建时，恢复拍照文件的路径
		if (savedInstanceState != null && savedInstanceState.getString("mPhotoPath") != null) {
			// Restores the file the camera was told to write to, so the CAMERA_PHOTO result can
			// still find it after a recreation.
			mPhotoPath = savedInstanceState.getString("mPhotoPath");
			mPhotoFile = new File(mPhotoPath);
		}
		
		// Builds the CollectImage DAO directly from this helper; if that throws, collectDao stays
		// null until queryDataBase replaces it with the helper's DAO.
		dataHelper = new DataHelper(this);
		// 新建一个connectionsourse对象
		ConnectionSource connectionSource = new AndroidConnectionSource(dataHelper);
		// 创建sqlite数据库
		try {
			this.collectDao = DaoManager.createDao(connectionSource, CollectImage.class);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		// initView must run before initListener, because the listeners are attached to views that
		// initView looks up.
		registerReceiver();
		initView();
		initListener();
	}

	/**
	 * 初始化视图和变量，更改UI，初始化数据
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void initView() {

		// 初始化变量
		api = HttpApi.getInstance(this);
		sp = getSharedPreferences("User", Activity.MODE_PRIVATE);
		editor = sp.edit();
		// 个人化
		imageSP = getSharedPreferences("Image", Activity.MODE_PRIVATE);
		imagePathEditor = imageSP.edit();
		// 初始化控件
		TextView userTitle = (TextView) this.findViewById(R.id.insp_titsle);
		updatePsd = (TextView) this.findViewById(R.id.insp_goodtate);
		userMenu = (RelativeLayout) this.findViewById(R.id.rl);
		drawerLayout = (DrawerLayout) this.findViewById(R.id.drawerlayout1);
		set = (SaveEditText) this.findViewById(R.id.usercont_save);
		uet = (UpdateEditText) this.findViewById(R.id.usercont_update);
		headImage = (ImageView) this.findViewById(R.id.usercent_headimage);
		layout = (RelativeLayout) this.findViewById(R.id.sorting);
		exit_login = (Button) this.findViewById(R.id.exit_login);
		imageMenu = (ImageView) this.findViewById(R.id.insp_menu);

		// Keeps isOpen and the menu icon in step when the drawer is opened or closed by a swipe
		// rather than by the button; only the view with id main_left counts.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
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

		set.setText("");
		uet.setText("");

		// 获取Fragment管理者
		fragmentManager = this.getSupportFragmentManager();

		uet.setContext(this);
		// 更改UI
		userTitle.setText("个人中心");
		updatePsd.setText("修改密码");

		// 初始化数据
		String username = sp.getString("username", null);
		// A missing key gives null, which selects the hint branch below.
		String phone = sp.getString("mobile", null);
		String photo = sp.getString("photo", null);

		if (username != null) {
			set.setText(username);
		}
		if (phone != null) {
			// Masks the middle digits for display, e.g. "13812345678" becomes "138****5678"; a
			// stored value shorter than 7 characters is shown as it is.
			phone = phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
			uet.setText(phone);
		} else {
			uet.setHint("您尚未设置手机号!");
		}
		// 手机号不可直接编辑
		uet.setKeyListener(null);
		// With the key listener removed, a click only sets a TYPE_NULL input type and focus, so
		// the number can't be typed over.
		uet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uet.setInputType(InputType.TYPE_NULL);
				uet.setFocusable(true);
			}
		});
		// 初始化头像
		String path = sp.getString("path", null);
		// A local path, written only after a successful upload, takes priority over the remote
		// photo URL; otherwise loadHeadImage downloads the photo, which may itself be null.
		if (path != null) {
			Log.v("TY", "left=" + path);
			Log.v("TY", "left=" + sp.getString("photo", null));
			headImage.setImageBitmap(AbImageUtil.toRoundBitmap(BitmapFactory.decodeFile(path)));
		} else {
			new loadHeadImage().execute(photo);
		}

		// 初始化侧边栏
		fragmentManager.beginTransaction().replace(R.id.user_left, new MainLeftMenuFragment()).commit();
	}

	/**
	 * 初始化监听器
	 * 
	 */
	private void initListener() {
		// 顶栏
		userMenu.setOnClickListener(this);
		// 文字
		layout.setOnClickListener(this);
		exit_login.setOnClickListener(this);
		headImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl:
			// Sets isOpen and the icon here as well, so the state is right even before the drawer
			// listener fires.
			if (isOpen) {
				drawerLayout.closeDrawer(Gravity.LEFT);
				imageMenu.setBackgroundResource(R.drawable.dd);
				isOpen = false;
			} else {
				// 打开侧边栏
				drawerLayout.openDrawer(Gravity.LEFT);
				imageMenu.setBackgroundResource(R.drawable.dd_2);
				// Hides the soft keyboard as the drawer opens.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				isOpen = true;
			}
			break;
		case R.id.sorting:
			// 修改密码
			Intent intent = new Intent(this, UpdatePsdActivity.class);
			startActivity(intent);
			break;
		case R.id.usercent_headimage:
			// Item index 0 starts the camera; any other index opens the gallery.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setItems(new String[] { "拍摄新头像", "从图库中选择头像" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						cameraPhoto();
					} else {
						photoList();
					}
				}
			}).show();
			break;
		case R.id.exit_login:
			// The listener given here performs the logout.
			showDialogs("提示", "是否退出登录?", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After the clear, isClear = 1 is the only key left in the User preferences;
					// the back-key exit writes 0 instead.
					editor.clear();
					editor.commit();
					editor.putInt("isClear", 1);
					editor.commit();
					try {
						// collectList still holds the previous query result here (an empty list on
						// first use); queryDataBase reloads it on the next line.
						Log.v("TEST", collectList.size() + "=collectList.size()");
						// queryDataBase fills collectList with every row and returns 1 when there
						// is at least one, so delete removes exactly those rows and returns how
						// many went.
						if (queryDataBase() != 0) {
							int i = collectDao.delete(collectList);
							Log.v("TEST", i + "=i");
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Intent mainIntent = new Intent(UserCenterActivity.this, MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			});
			break;
		}
	}

	/**
	 * 拍摄照片生成临时图片裁剪
	 */
	private void cameraPhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name comes from getPhotoFileName, so it changes once per second.
			mPhotoPath = "mnt/sdcard/DCIM/Camera/" + getPhotoFileName();
			mPhotoFile = new File(mPhotoPath);
			if (!mPhotoFile.exists()) {
				// Creates the empty target file before the camera writes to it.
				mPhotoFile.createNewFile();
			}
			// The camera writes into mPhotoFile; onActivityResult reads mPhotoFile back, so this
			// field must still hold the same file when the result arrives (onSaveInstanceState keeps
			// its path across a recreation).
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
			startActivityForResult(intent, CAMERA_PHOTO);
		} catch (Exception e) {
			// Any exception here, such as a failure to create the file, ends in this toast and the
			// camera is not started.
			showToast("无法拍照，请检查存储卡后重试。");
		}
	}

	/**
	 * 从图库选择照片
	 */
	private void photoList() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chosen image comes back under PHOTO_VIEW as a content Uri, which getPath resolves.
		startActivityForResult(intent, PHOTO_VIEW);
	}

	/**
	 * 函数取动态名称（系统时间）
	 * 
	 * @return
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// 'IMG' is a quoted literal, so names look like IMG_ followed by the date and the time to
		// the second, then .jpg; two shots in the same second share a name, and the exists check
		// then reuses that file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 接收从Activity返回来的数据
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.v("TAG", "onActivityResult");
		Log.v("TAG", "onActivityResult" + resultCode);
		Log.v("TAG", "onActivityResult" + requestCode);
		// The uid identifies the user to the upload call; it is null if never stored.
		final String uid = sp.getString("uid", null);
		// Only RESULT_OK is handled; cancelled or failed results do nothing.
		switch (resultCode) {
		case RESULT_OK: {
			if (requestCode == CAMERA_PHOTO) {
				// The camera result's Intent is not read, because the photo was written to
				// mPhotoFile through EXTRA_OUTPUT.
				Log.d("TAG", "将要进行裁剪的图片的路径是 = " + mPhotoFile.getPath());
				String currentFilePath2 = mPhotoFile.getPath();
				Intent intent2 = new Intent(this, CropImageActivity.class);
				intent2.putExtra("PATH", currentFilePath2);
				startActivityForResult(intent2, CAMERA_CROP_DATA);
			} else if (requestCode == PHOTO_VIEW) {
				Uri uri = data.getData();
				String currentFilePath = getPath(uri);
				// An empty or null path, from getPath's null cases, ends the chain with a toast
				// instead of opening the cropper.
				if (!AbStrUtil.isEmpty(currentFilePath)) {
					Intent intent1 = new Intent(this, CropImageActivity.class);
					intent1.putExtra("PATH", currentFilePath);
					startActivityForResult(intent1, CAMERA_CROP_DATA);
				} else {
					showToast("未在存储卡中找到这个文件");
				}
			} else if (requestCode == CAMERA_CROP_DATA) {
				// CropImageActivity returns the cropped file path in the "PATH" extra.
				final String path = data.getStringExtra("PATH");
				Log.d("TY", "裁剪后得到的图片的路径是 = " + path);
				mPhotoFile = new File(path);
				api.upphoto(uid, mPhotoFile, new AbStringHttpResponseListener() {
					private String str = null;
					private int networkState = 0;

					@Override
					public void onStart() {
						showProgressDialog();
						// A result of 0 means no network; the dialog is then removed and a toast
						// is shown.
						networkState = api.isNetworkAvailable(UserCenterActivity.this);
						if (networkState == 0) {
							removeProgressDialog();
							showToast("网络不可用，请检查或稍后重试。");
						}
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error) {
						removeProgressDialog();
						Log.v("TAG", "" + error.getMessage());
						showToast("网络有问题，请检查或稍后重试。");
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						Log.v("TAG", "onSuccess content=" + content);
						str = content;
						removeProgressDialog();
						// Only a non-empty response counts as success; the stored path makes
						// initView show this local file on later visits, and the menu fragment is
						// rebuilt so the drawer reflects the new avatar.
						if (str != null && !str.equals("")) {
							editor.putString("path", path);
							editor.commit();
							// 设置头像
							headImage.setImageBitmap(AbImageUtil.toRoundBitmap(BitmapFactory.decodeFile(path)));
							// 刷新侧边栏
							fragmentManager.beginTransaction().replace(R.id.user_left, new MainLeftMenuFragment()).commit();
						} else {
							showToast("网络有问题，请检查或稍后重试。");
						}
					}
				});
			}
		}
			break;
		}
	}

	/***
	 * 获取图片路径
	 * 
	 * @param uri
	 * @return
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String path = null;
		// A Uri with no authority, no cursor, no data column or no row yields null, which the
		// caller reports as file not found.
		if (!AbStrUtil.isEmpty(uri.getAuthority())) {
			// managedQuery ties the cursor's lifetime to this activity, so it is not closed here.
			Cursor cursor = this.managedQuery(uri, projection, null, null, null);
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index != -1 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}
		return path;
	}

	// 删除所有
	private Dao<CollectImage, Integer> collectDao;
	// 删除所有
	private DataHelper databaseHelper = null;
	// onCreate中新建的数据库助手，销毁时关闭
	private DataHelper dataHelper;
	// collect
	private List<CollectImage> collectList = new ArrayList<CollectImage>();

	// 获取DataHelper 对象
	private DataHelper getHelper() {
		// Obtained lazily through OpenHelperManager and released in onDestroy; it is a separate
		// helper from dataHelper, which onCreate creates.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DataHelper.class);
		}
		return databaseHelper;
	}

	// 查询表中是否有数据
	@SuppressWarnings("null")
	private int queryDataBase() {
		// 0 means no rows or a failed query; 1 means at least one row.
		int state = 0;
		try {
			databaseHelper = getHelper();
			// Replaces the DAO built in onCreate with the helper's own CollectImage DAO.
			collectDao = databaseHelper.getCollect();
			collectList = collectDao.queryForAll();
			if(collectList.size() != 0){
				state = 1;}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return state;
	}

	/**
	 * 注册网络监听
	 * 
	 */
	private void registerReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// 注册网络连接监听
		if (myReceiver == null) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, myIntentFilter);
		}
	}

	/**
	 * 移除网络监听
	 * 
	 */
	private void unregisterReceiver() {
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null; onCreate checks for null before restoring.
		outState.putString("mPhotoPath", mPhotoPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
		// Closes the helper created in onCreate; the OpenHelperManager helper is released only if
		// getHelper ever obtained it.
		dataHelper.close();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the number on every return, so a change made on another screen shows here,
		// masked the same way as in initView.
		String phone = sp.getString("mobile", null);

		if (phone != null) {
			phone = phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
			uet.setText(phone);
		} else {
			uet.setHint("您尚未设置手机号!");
		}
		// 友盟统计
		MobclickAgent.onPageStart("UserCenterActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("UserCenterActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// With the drawer open, back only closes it; the drawer listener then resets isOpen.
			if (isOpen) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				// 两次间隔超过2秒不处理
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				// Example: a press at time t records t; another press at t + 1500 gives 1500,
				// which is not above 2000, so the next press takes the exit branch.
				exitTime = System.currentTimeMillis();
			} else {
				// Before the process ends through System.exit, ShowDialog is set to false in the
				// Image preferences, and leftMenu and isClear = 0 are written to the User
				// preferences.
				imagePathEditor.putBoolean("ShowDialog", false);
				editor.putString("leftMenu", "fitmentResult");
				editor.putInt("isClear", 0);
				editor.commit();
				imagePathEditor.commit();
				unregisterReceiver();
				finish();
				System.exit(0);
			}
			// Back is consumed in all three cases, so the default finish never runs.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Downloads the avatar off the main thread into the library's image download folder, decodes
	 * it, and rounds it on the main thread; a null URL or failed decode leaves the current image
	 * unchanged.
	 */
	class loadHeadImage extends android.os.AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String headUrl = params[0];
			if (headUrl != null) {
				String pathSDCrad = AbFileUtil.downFileToSD(headUrl, AbFileUtil.getDownPathImageDir());
				bitmap = BitmapFactory.decodeFile(pathSDCrad);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				Log.v("TAG", "in");
				headImage.setImageBitmap(AbImageUtil.toRoundBitmap(result));
			}
		}
	}
}
