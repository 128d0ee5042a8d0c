package com.velnono.decorationgallery.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.bitmap.AbImageDownloader;
import com.ab.http.AbStringHttpResponseListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.net.HttpApi;

/**
 * 图集详情：图集信息、图片列表和收藏
 */
public class InspirationDetailsActivity extends AbActivity {

	/**
	 * Action string of the broadcast sent after a successful collect; a receiver must register
	 * exactly this string to hear it.
	 */
	private final String ACTION_NAMESS = "发送广播2";
	/**
	 * Set id taken from the "id" extra and sent with both requests.
	 */
	private String id;
	/**
	 * Re-read from preferences before each request; it is null while no user is logged in.
	 */
	private String uid;
	private SharedPreferences sp;
	private TextView collect;
	private LinearLayout photos;
	private AbImageDownloader mAbImageDownloader;
	private ContentObserver loginObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspiration_details);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		((TextView) findViewById(R.id.insp_details_name)).setText(intent.getStringExtra("name"));
		((TextView) findViewById(R.id.insp_details_time)).setText(intent.getStringExtra("time"));
		((TextView) findViewById(R.id.insp_details_username)).setText(intent.getStringExtra("username"));
		((TextView) findViewById(R.id.insp_details_desc)).setText(intent.getStringExtra("desc"));
		photos = (LinearLayout) findViewById(R.id.insp_details_photos);
		collect = (TextView) findViewById(R.id.insp_details_collect);
		sp = getSharedPreferences("User", Context.MODE_PRIVATE);
		mAbImageDownloader = new AbImageDownloader(this);
		mAbImageDownloader.setLoadingImage(R.drawable.morentuk4);
		mAbImageDownloader.setErrorImage(R.drawable.morentuk4);
		findViewById(R.id.returns).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		collect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read on every tap, not once in onCreate, so a login completed after this screen
				// opened is picked up.
				uid = sp.getString("uid", null);
				if (uid == null) {
					Intent intent = new Intent(InspirationDetailsActivity.this, LoginActivity.class);
					// Tells LoginActivity where the request came from; for "linspiration" login
					// just finishes, which brings the user back here.
					intent.putExtra("logo", "linspiration");
					startActivity(intent);
				} else {
					collect();
				}
			}
		});
		// 登录成功后 LoginActivity 通知 content://date，重新加载收藏状态
		loginObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				loadPhotos();
			}
		};
		getContentResolver().registerContentObserver(Uri.parse("content://date"), true, loginObserver);
		loadPhotos();
	}

	private void loadPhotos() {
		// Re-read so the reload triggered by a login sends the new uid.
		uid = sp.getString("uid", null);
		HttpApi.getInstance(this).getPhotoDetail(id, uid, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject data = data(content);
				if (data == null) {
					return;
				}
				showCollect(data.getString("collect"));
				JSONArray list = data.getJSONArray("data");
				// Cleared first so a reload replaces the photos instead of appending a second
				// copy.
				photos.removeAllViews();
				for (int i = 0; i < list.size(); i++) {
					// Passing the parent with attachToRoot false keeps the item layout's params;
					// addView attaches the item on the next line.
					ImageView image = (ImageView) getLayoutInflater().inflate(R.layout.inspiration_details_photo, photos, false);
					photos.addView(image);
					mAbImageDownloader.display(image, list.getJSONObject(i).getString("path"));
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showToast("网络不可用，请检查或稍后重试");
			}
		});
	}

	private void collect() {
		// Reached only from the click listener after uid was checked as non-null.
		HttpApi.getInstance(this).collect(uid, "1", id, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject data = data(content);
				if (data == null) {
					return;
				}
				showCollect(data.getString("collect"));
				// 通知我的收藏刷新图集列表
				Intent intent = new Intent(ACTION_NAMESS);
				intent.putExtra("num", "1");
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showToast("网络不可用，请检查或稍后重试");
			}
		});
	}

	/**
	 * 返回结果的 data，失败时提示 message 并返回 null
	 */
	private JSONObject data(String content) {
		// A status of "success" yields the "data" object; any other status, including a missing
		// one, shows "message" and returns null so callers stop.
		JSONObject jsonObject = JSON.parseObject(content);
		if ("success".equals(jsonObject.getString("status"))) {
			return jsonObject.getJSONObject("data");
		}
		showToast(jsonObject.getString("message"));
		return null;
	}

	private void showCollect(String value) {
		// Only the exact string "1" counts as collected; null or any other value shows the plain
		// label.
		collect.setText("1".equals(value) ? "已收藏" : "收藏");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the observer so it stops calling loadPhotos on this activity once it is
		// destroyed.
		getContentResolver().unregisterContentObserver(loginObserver);
	}
}
