/*
 * Main gallery screen: a sliding advertisement banner above tabs, with one InspirationListFragment
 * for each entry of the test_set_types array. When the network is up, the ads are fetched from the
 * server and replace a local ORMLite cache; offline or after a failed request the cached rows are
 * shown instead. The sort dialog writes the chosen order into every fragment's arguments and also
 * broadcasts it under ACTION_NAME. getHelper creates the database helper lazily and onDestroy
 * releases it, while isOpen keeps the left drawer and the menu icon in step.
 */
package com.velnono.decorationgallery.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.bitmap.AbImageDownloader;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.sliding.AbSlidingPlayView;
import com.ab.view.sliding.AbSlidingTabView;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velnono.decorationgallery.BaseActivity;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.Advertisement;
import com.velnono.decorationgallery.fragment.MainLeftMenuFragment;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.util.CommonUtils;
import com.velnono.decorationgallery.util.InspirationListFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 灵感图集：广告轮播 + 按图集类型分页的 InspirationListFragment
 */
public class TestActivity extends BaseActivity {

	/**
	 * Action of the sort-order broadcast; a receiver must use exactly this string.
	 */
	private final String ACTION_NAME = "发送广播";
	private DrawerLayout mDrawerLayout;
	private ImageView imageMenu;
	private RelativeLayout rl, sorting;
	private TextView goodState;
	private AbSlidingPlayView mAbSlidingPlayView;
	private AbSlidingTabView mAbSlidingTabView;
	private FragmentManager fragmentManager;
	/**
	 * Parallel lists: tab i shows tabTexts[i] and hosts mFragments[i].
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private List<String> tabTexts = new ArrayList<String>();
	private List<Advertisement> adList = new ArrayList<Advertisement>();
	private AbImageDownloader mAbImageDownloader;
	private boolean isOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		iniView();
		iniData();
		initListener();
		loadAdvertisement();
	}

	private void iniView() {
		fragmentManager = getSupportFragmentManager();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout1);
		rl = (RelativeLayout) findViewById(R.id.rl);
		imageMenu = (ImageView) findViewById(R.id.insp_menu);
		sorting = (RelativeLayout) findViewById(R.id.sorting);
		goodState = (TextView) findViewById(R.id.insp_goodtate);
		mAbSlidingPlayView = (AbSlidingPlayView) findViewById(R.id.mAbSlidingPlayView);
		mAbSlidingTabView = (AbSlidingTabView) findViewById(R.id.mAbSlidingTabView);
		mAbImageDownloader = new AbImageDownloader(this);
		mAbImageDownloader.setLoadingImage(R.drawable.morentuk4);
		mAbImageDownloader.setErrorImage(R.drawable.morentuk4);
	}

	private void iniData() {
		// 每一项为 "图集类型|标签名"，标签序号作为 InspirationListFragment 的缓存键
		String[] types = getResources().getStringArray(R.array.test_set_types);
		for (int i = 0; i < types.length; i++) {
			// split takes a regex, so the bar is escaped; each entry must contain one, e.g. "a|B"
			// gives type "a" and tab label "B".
			String[] type = types[i].split("\\|");
			tabTexts.add(type[1]);
			// i + "" turns the tab index into a String argument.
			mFragments.add(InspirationListFragment.newInstance(type[0], "", i + ""));
		}
		mAbSlidingTabView.setTabPadding(0, 5, 0, 5);
		mAbSlidingTabView.setTabTextColor(Color.BLACK);
		mAbSlidingTabView.setTabTextSize(16);
		mAbSlidingTabView.setTabSelectColor(Color.rgb(153, 199, 0));
		mAbSlidingTabView.setTabBackgroundResource(R.drawable.tab_bg);
		mAbSlidingTabView.addItemViews(tabTexts, mFragments);
	}

	private void initListener() {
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
		// No view id check here, so any drawer opening or closing updates isOpen.
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				isOpen = true;
				imageMenu.setBackgroundResource(R.drawable.dd_2);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				isOpen = false;
				imageMenu.setBackgroundResource(R.drawable.dd);
			}
		});
		sorting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] orders = { "默认", "最热" };
				new AlertDialog.Builder(TestActivity.this).setItems(orders, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goodState.setText(orders[which]);
						// Item 0 maps to the empty order and item 1 to "hot".
						String order = which == 0 ? "" : "hot";
						// 还没创建的标签页从参数里读排序
						for (int i = 0; i < mFragments.size(); i++) {
							// Writes into the Bundle each fragment was created with.
							mFragments.get(i).getArguments().putString("order", order);
						}
						Intent intent = new Intent(ACTION_NAME);
						intent.putExtra("compositor", order);
						sendBroadcast(intent);
					}
				}).show();
			}
		});
		mAbSlidingPlayView.setOnItemClickListener(new AbSlidingPlayView.AbOnItemClickListener() {
			public void onClick(int position) {
				Intent intent = new Intent(TestActivity.this, Webview.class);
				// position indexes adList, which showAdvertisement replaced, so a click matches
				// the slide actually shown.
				intent.putExtra("name", adList.get(position).getName());
				intent.putExtra("url", adList.get(position).getUrl());
				startActivity(intent);
			}
		});
	}

	/**
	 * 有网时加载广告并替换缓存，没网或加载失败时显示缓存
	 */
	private void loadAdvertisement() {
		// Either the global flag or a connectivity state of 0 skips the request and shows the
		// cache.
		if (CommonUtils.NO_NET || HttpApi.getInstance(this).isNetworkAvailable(this) == 0) {
			showAdvertisement(queryAdvertisement());
			return;
		}
		HttpApi.getInstance(this).getAdvertisement(new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// The reply's "data" field is a JSON array, parsed into Advertisement objects.
				List<Advertisement> list = JSON.parseArray(JSON.parseObject(content).getString("data"), Advertisement.class);
				try {
					Dao<Advertisement, Integer> dao = getHelper().getAdvertisement();
					// The table is emptied first so the cache holds exactly the latest list, not
					// old rows plus new ones.
					dao.deleteBuilder().delete();
					for (int i = 0; i < list.size(); i++) {
						dao.create(list.get(i));
					}
				} catch (SQLException e) {
					// When the database fails, the fresh list is still shown, just not cached.
					e.printStackTrace();
				}
				showAdvertisement(list);
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showAdvertisement(queryAdvertisement());
			}
		});
	}

	private List<Advertisement> queryAdvertisement() {
		try {
			return getHelper().getAdvertisement().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			// Returns an empty list on failure, so the banner shows nothing instead of the
			// activity failing.
			return new ArrayList<Advertisement>();
		}
	}

	private void showAdvertisement(List<Advertisement> list) {
		// Kept so item clicks index the same list that is displayed.
		adList = list;
		// Old slides are cleared before adding, so a second load does not duplicate them.
		mAbSlidingPlayView.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			View item = View.inflate(this, R.layout.test_play_item, null);
			((TextView) item.findViewById(R.id.test_play_name)).setText(list.get(i).getName());
			mAbImageDownloader.display((ImageView) item.findViewById(R.id.test_play_image), list.get(i).getImg_path());
			mAbSlidingPlayView.addView(item);
		}
		mAbSlidingPlayView.startPlay();
	}

	private DataHelper databaseHelper = null;

	private DataHelper getHelper() {
		if (databaseHelper == null) {
			// Each OpenHelperManager.getHelper must be matched by one releaseHelper; caching the
			// helper means it is acquired at most once, and onDestroy releases it.
			databaseHelper = OpenHelperManager.getHelper(this, DataHelper.class);
		}
		return databaseHelper;
	}

	@Override
	protected void onStart() {
		super.onStart();
		fragmentManager.beginTransaction().replace(R.id.main_left, new MainLeftMenuFragment()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the banner's automatic play before the view goes away.
		mAbSlidingPlayView.stopPlay();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
