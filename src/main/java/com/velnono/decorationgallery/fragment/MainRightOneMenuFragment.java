/*
 * Shows, as a right-drawer list, the sub-brands stored locally for the brand id in the fragment
 * arguments, with a fixed "all" row first. onCreateView wires the views; initView then attaches
 * the adapter and item listener, initListener registers click handlers, and initData fills
 * imageType from the Brand table through the ORMLite helper. A tap stores the selection in the
 * "Image" preferences with an empty "imageType", broadcasts the chosen id and closes the drawer.
 * The drawer itself is looked up only in onActivityCreated. onDestroy closes the directly created
 * helper and releases the managed one.
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.MainRightListAdapter;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.Brand;
import com.velnono.decorationgallery.entity.JsonBrand;
import com.velnono.decorationgallery.net.HttpApi;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainRightOneMenuFragment extends Fragment implements
		OnClickListener {
	private ListView spaceList;
	private ImageView spaceExit;
	private DrawerLayout drawerLayout;
	private List<String> imageType = new ArrayList<String>();
	private MainRightListAdapter adapter;
	private HttpApi api;
	private Dao<Brand, Integer> brandDao;
	private DataHelper databaseHelper = null;
	private DataHelper dataHelper;
	private List<Brand> brandList = new ArrayList<Brand>();
	private SharedPreferences sp;
	private Bundle bundle;
	/**
	 * Taken once in initView and reused for every tap; each commit writes the values put since the
	 * last one.
	 */
	private SharedPreferences.Editor editor;
	private TextView brandName;
	/**
	 * Holds the sub-brands found by the query, in the same order as list rows 1 onward.
	 */
	private JsonBrand jsonBrand;
	private RelativeLayout topMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View spaceView = inflater.inflate(R.layout.layout_main_rightonemenu,
				container, false);
		spaceExit = (ImageView) spaceView.findViewById(R.id.fragment_one_exit);
		spaceList = (ListView) spaceView.findViewById(R.id.fragment_one_list);
		topMenu = (RelativeLayout) spaceView
				.findViewById(R.id.rightment_one_top);
		brandName = (TextView) spaceView.findViewById(R.id.main_right_brandname);
		dataHelper = new DataHelper(getActivity());
		ConnectionSource connectionSource = new AndroidConnectionSource(
				dataHelper);
		try {
			brandDao = DaoManager.createDao(connectionSource, Brand.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		initView();
		initListener();
		// initData runs after the adapter is attached and adds rows into the same imageType list
		// instance that was passed to it.
		initData();

		return spaceView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// drawerLayout is set only here, once the activity's views exist, so the close calls
		// depend on this having run.
		drawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.drawerlayout1);
	}

	/* 实例化界面变量 */
	public void initView() {
		api = HttpApi.getInstance(getActivity());
		sp = getActivity().getSharedPreferences("Image", Context.MODE_PRIVATE);
		bundle = getArguments();

		editor = sp.edit();

		jsonBrand = new JsonBrand();

		// brandId is read from the arguments each time it is needed instead of being kept in a
		// field; getArguments must return a bundle.
		adapter = new MainRightListAdapter(getActivity(), imageType, false,
				false, true, bundle.getInt("brandId"));
		spaceList.setAdapter(adapter);

		spaceList.setOnItemClickListener(itemClickListener);
	}

	/* 初始化界面监听事件 */
	private void initListener() {
		spaceExit.setOnClickListener(this);
		topMenu.setOnClickListener(this);
		// topMenu and brandName reach onClick too, but they have no case there, so tapping them
		// does nothing.
		brandName.setOnClickListener(this);
	}

	/* 初始化获取界面数据 */
	private void initData() {
		imageType.add("全部");
		getTagInBrand();
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// An empty label is stored here, unlike in MainRightFiveMenuFragment, and
			// MainRightFourMenuFragment reads it to turn its adapter flag off; no typeIndex is
			// written, so any earlier value stays.
			editor.putString("imageType", "");
			editor.putInt("fiveIndex", position);
			editor.putInt("brandId", bundle.getInt("brandId"));
			editor.commit();

			Intent intent = new Intent("com.tongyang.main");
			// Row 0 is the "all" row and sends the brand id itself; other rows are shifted by one,
			// e.g. row 3 sends the id at data index 2.
			if (position == 0) {
				intent.putExtra("Message", bundle.getInt("brandId") + "");
			} else if (position == imageType.size()) {
				intent.putExtra("Message", jsonBrand.getData().get(position)
						.getId()
						+ "");
			} else {
				intent.putExtra("Message", jsonBrand.getData().get(position - 1)
						.getId()
						+ "");
			}
			getActivity().sendBroadcast(intent);

			drawerLayout.closeDrawer(Gravity.RIGHT);

		}
	};

	private void getTagInBrand() {
		int type = queryBrandDataBase();
		if (type == 1) {
			jsonBrand.setData(brandList);
			// The heading shows "brandStr" only when rows were found; otherwise it keeps its
			// layout text.
			brandName.setText(bundle.getString("brandStr"));
			for (int i = 0; i < brandList.size(); i++) {
				Brand brand = brandList.get(i);
				imageType.add(brand.getName());
			}
		}
	}

	// 获得helper对象
	private DataHelper getHelper() {
		// Acquired once per fragment and released in onDestroy.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DataHelper.class);
		}
		return databaseHelper;
	}

	// 按typeId查询品牌，有数据时返回1
	private int queryBrandDataBase() {
		int type = 0;
		try {
			databaseHelper = getHelper();

			brandDao = databaseHelper.getBrand();

			// The pattern holds no wildcard, so brandId 7 matches typeId 7 but not 17 or 70.
			brandList = brandDao.queryBuilder().where()
					.like("typeId", bundle.getInt("brandId") + "").query();
			if (brandList.size() != 0) {
				type = 1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return type;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_one_exit:
			drawerLayout.closeDrawer(Gravity.RIGHT);
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataHelper.close();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Nulled after release, so the managed helper is released only once.
			databaseHelper = null;
		}
	}
}
