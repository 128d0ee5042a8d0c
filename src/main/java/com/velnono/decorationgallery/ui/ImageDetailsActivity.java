/*
 * Shows effect images full screen in a ViewPager and toggles the collection of the one on screen.
 * The image list comes from the JsonImage extra and stays shared with it, so a new collect flag
 * from the server lands in both, and the whole JsonImage is then broadcast on
 * com.tongyang.imagedetail alongside com.tongyang.collect. Without a uid in the User preferences,
 * collecting hands the JsonImage and position to LoginActivity instead; an isCollect extra makes
 * onCreate collect right away.
 */
package com.velnono.decorationgallery.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.bitmap.AbImageDownloader;
import com.ab.http.AbStringHttpResponseListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.entity.ImagePath;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.sql.SQLException;
import java.util.List;

/**
 * 
 * @category 效果图大图
 */
public class ImageDetailsActivity extends AbActivity implements OnClickListener {
	private ViewPager viewPager;
	private TextView back, collectTv;
	private JsonImage jsonImage;
	private List<ImagePath> imageList;
	private AbImageDownloader imageDownloader;
	private HttpApi api;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_details);
		PushAgent.getInstance(this).onAppStart();
		api = HttpApi.getInstance(this);
		sp = getSharedPreferences("User", MODE_PRIVATE);
		Intent intent = getIntent();
		// Requires the JsonImage extra; its getData list is the pager's list.
		jsonImage = (JsonImage) intent.getSerializableExtra("JsonImage");
		imageList = jsonImage.getData();

		imageDownloader = new AbImageDownloader(this);
		// One placeholder icon serves the loading, error and missing-path cases.
		imageDownloader.setLoadingImage(R.drawable.icon);
		imageDownloader.setErrorImage(R.drawable.icon);
		imageDownloader.setNoImage(R.drawable.icon);

		viewPager = (ViewPager) findViewById(R.id.image_details_pager);
		back = (TextView) findViewById(R.id.image_details_back);
		collectTv = (TextView) findViewById(R.id.image_details_collect);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return imageList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is a fresh ImageView loaded from the image's path; destroyItem removes
				// it from the container again.
				ImageView iv = new ImageView(ImageDetailsActivity.this);
				imageDownloader.display(iv, imageList.get(position).getPath());
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the collect label matched to the newly shown image.
				showCollect();
			}
		});
		viewPager.setCurrentItem(intent.getIntExtra("imageIndex", 0));
		// Called directly because setCurrentItem with the current index, such as 0, fires no page
		// change callback.
		showCollect();
		back.setOnClickListener(this);
		collectTv.setOnClickListener(this);
		// 登录或注册后回到这里：直接收藏当前图片
		if (intent.getBooleanExtra("isCollect", false)) {
			// Done after setCurrentItem so collect acts on the image at imageIndex.
			collect();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_details_back:
			finish();
			break;
		case R.id.image_details_collect:
			collect();
			break;
		}
	}

	/** 收藏按钮显示当前图片的收藏状态 */
	private void showCollect() {
		// Only "1" shows as collected; null or any other value shows the plain label.
		if ("1".equals(imageList.get(viewPager.getCurrentItem()).getCollect())) {
			collectTv.setText("已收藏");
			collectTv.setTextColor(Color.rgb(153, 199, 0));
		} else {
			collectTv.setText("收藏");
			collectTv.setTextColor(Color.WHITE);
		}
	}

	private void collect() {
		// The index and image are captured now, so the reply updates this image even if the user
		// pages on meanwhile.
		final int index = viewPager.getCurrentItem();
		final ImagePath image = imageList.get(index);
		// A null uid sends the user to login, and this screen finishes instead of waiting.
		String uid = sp.getString("uid", null);
		if (uid == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("logo", "imagedetail");
			intent.putExtra("JsonImage", jsonImage);
			intent.putExtra("imageIndex", index);
			startActivity(intent);
			finish();
			return;
		}
		// Type "0" marks an image; the server's id is sent as text.
		api.collect(uid, "0", image.getId() + "", new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "collect " + content);
				JSONObject rootObject = JSON.parseObject(content);
				if ("success".equals(rootObject.getString("status"))) {
					// The flag comes from the reply, not a local flip, so the screen shows the
					// server's state.
					image.setCollect(rootObject.getJSONObject("data").getString("collect"));
					// 从收藏列表打开时，取消收藏的图片也从本地收藏中删除
					if ("collect".equals(sp.getString("tag", "")) && "0".equals(image.getCollect())) {
						// Only when the tag preference is collect and the image is now
						// uncollected; e.g. a reply collect of "0" deletes the local rows with
						// this collectId.
						deleteCollect(image.getId());
					}
					showCollect();
					// The edited jsonImage rides along as the imageJsonImage extra.
					Intent intent = new Intent("com.tongyang.imagedetail");
					intent.putExtra("imageJsonImage", jsonImage);
					sendBroadcast(intent);
					sendBroadcast(new Intent("com.tongyang.collect"));
				}
				// The message is shown whatever the status.
				showToast(rootObject.getString("message"));
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showToast("网络不可用，请检查或稍后重试。");
			}

			@Override
			public void onFinish() {
			}
		});
	}

	private void deleteCollect(int id) {
		try {
			// The helper is fetched per call and released in finally, keeping OpenHelperManager's
			// use count balanced.
			Dao<CollectImage, Integer> collectDao = OpenHelperManager.getHelper(this, DataHelper.class).getCollect();
			// Queries every CollectImage row whose collectId equals the id, then deletes them all;
			// no match deletes nothing.
			collectDao.delete(collectDao.queryBuilder().where().eq("collectId", id).query());
		} catch (SQLException e) {
			// A database error is only printed; the collect state already changed on the server
			// stays.
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ImageDetailsActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ImageDetailsActivity");
		MobclickAgent.onPause(this);
	}
}
