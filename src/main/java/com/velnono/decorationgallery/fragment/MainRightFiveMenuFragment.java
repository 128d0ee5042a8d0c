/*
 * Shows, in the right drawer, a list of sub-brands stored locally under one parent brand, and
 * sends out the row the user taps. onCreateView looks up the views and calls initView, which reads
 * the fragment arguments and queries the Brand table through the ORMLite helper; only after that
 * is the adapter built over the resulting labels. A tap saves the choice to the "Image"
 * preferences, broadcasts the chosen id and closes the drawer. The exit controls swap a
 * MainRightFourMenuFragment back into the same container, together with the brand data this
 * fragment was given. onDestroy closes the directly created helper and releases the managed one.
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
public class MainRightFiveMenuFragment extends Fragment implements
		OnClickListener {
	private ListView fiveList;
	private ImageView fiveExit;
	private List<String> imageType;
	private MainRightListAdapter adapter;
	private DrawerLayout drawerLayout;
	private HttpApi api;
	private FragmentManager fragmentManager;
	private SharedPreferences sp;
	/**
	 * bigJsonBrand is the full brand list received from MainRightFourMenuFragment, kept only to
	 * hand back on exit; jsonBrand holds the sub-brands found in the database, in the same order
	 * as list rows 1 onward.
	 */
	private JsonBrand jsonBrand, bigJsonBrand;
	private Dao<Brand, Integer> brandDao;
	private DataHelper databaseHelper = null;
	private DataHelper dataHelper;
	private List<Brand> brandList = new ArrayList<Brand>();
	private Bundle bundle;
	/**
	 * typeIndex is the row tapped in the previous menu and brandId the parent brand; both come
	 * from the arguments in getTagInBrand and are stored with each selection.
	 */
	private int typeIndex, brandId;
	private TextView brandName;
	private RelativeLayout relativeLayout, exitLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fiveView = inflater.inflate(R.layout.layout_main_rightfivemenu,
				container, false);
		drawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.drawerlayout1);
		fiveList = (ListView) fiveView.findViewById(R.id.fragment_five_list);
		fiveExit = (ImageView) fiveView.findViewById(R.id.fragment_five_exit);
		brandName = (TextView) fiveView.findViewById(R.id.five_brandname);

		relativeLayout = (RelativeLayout) fiveView.findViewById(R.id.five_rl);
		exitLayout = (RelativeLayout) fiveView.findViewById(R.id.five_exit_rl);

		dataHelper = new DataHelper(getActivity());
		ConnectionSource connectionSource = new AndroidConnectionSource(
				dataHelper);
		try {
			brandDao = DaoManager.createDao(connectionSource, Brand.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// initView must run before the adapter is built, because it creates imageType and sets
		// brandId and sp, which the adapter and the item listener use.
		initView();

		adapter = new MainRightListAdapter(getActivity(), imageType, false,
				false, true, brandId);
		fiveList.setAdapter(adapter);

		fiveExit.setOnClickListener(this);
		relativeLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);

		fiveList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// commit writes synchronously, so the values are already stored when the broadcast
				// below goes out.
				Editor editor = sp.edit();
				editor.putString("imageType", imageType.get(position));
				editor.putInt("fiveIndex", position);
				editor.putInt("typeIndex", typeIndex);
				editor.putInt("brandId", brandId);
				editor.commit();

				Intent intent = new Intent("com.tongyang.main");
				// Row 0 is the fixed first entry and sends the parent brandId; other rows are
				// offset by one from jsonBrand's data, e.g. with sub-brands A and B, row 2 sends
				// B's id from data index 1.
				if (position == 0) {
					intent.putExtra("Message", brandId + "");
				} else if (position == imageType.size()) {
					intent.putExtra("Message", jsonBrand.getData().get(position)
							.getId()
							+ "");
				} else {
					intent.putExtra("Message", jsonBrand.getData()
							.get(position - 1).getId()
							+ "");
				}
				getActivity().sendBroadcast(intent);

				drawerLayout.closeDrawer(Gravity.RIGHT);
			}
		});

		return fiveView;
	}

	private void initView() {
		api = HttpApi.getInstance(getActivity());
		jsonBrand = new JsonBrand();

		bundle = getArguments();

		imageType = new ArrayList<String>();
		// The fixed first row; database names are appended after it, which is why list rows sit
		// one ahead of jsonBrand's data.
		imageType.add("全部");

		fragmentManager = getFragmentManager();

		sp = getActivity().getSharedPreferences("Image", Context.MODE_PRIVATE);

		initData();
	}

	private void initData() {
		api.isNetworkAvailable(getActivity());
		getTagInBrand();
	}

	private void getTagInBrand() {
		// Reads the arguments set by MainRightFourMenuFragment; getArguments must return a bundle
		// here or this call throws.
		brandName.setText(bundle.getString("brandStr"));
		bigJsonBrand = (JsonBrand) bundle.getSerializable("bigJsonBrand");
		typeIndex = bundle.getInt("typeIndex");
		brandId = bundle.getInt("brandId");
		// Names are appended only when the query found rows; with none, the list holds just the
		// first entry and jsonBrand is left as created.
		int type = queryBrandDataBase();
		if (type == 1) {
			jsonBrand.setData(brandList);
			for (int i = 0; i < brandList.size(); i++) {
				Brand brand = brandList.get(i);
				imageType.add(brand.getName());
			}
		}
	}

	// 获得helper对象
	private DataHelper getHelper() {
		// Caches the managed helper so it is acquired once per fragment, matching the single
		// release in onDestroy.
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

			// The pattern holds no wildcard, so for brandId 12 it matches typeId 12 and not 120 or
			// 112.
			brandList = brandDao.queryBuilder().where()
					.like("typeId", brandId + "").query();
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
		case R.id.fragment_five_exit:
		// The icon and its surrounding row both go back to the fourth menu; five_rl also reaches
		// onClick but falls to default and does nothing.
		case R.id.five_exit_rl:
			MainRightFourMenuFragment fourFragment = new MainRightFourMenuFragment();
			Bundle bundle = new Bundle();
			// "JsonBrand" is the key MainRightFourMenuFragment's initView reads, so the full list
			// is restored when that menu is rebuilt.
			bundle.putSerializable("JsonBrand", bigJsonBrand);
			fourFragment.setArguments(bundle);
			fragmentManager.beginTransaction()
					.replace(R.id.main_right, fourFragment).commit();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same "MainScreen" page name is used by all five drawer menus; onPause ends the
		// timing.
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
		// Closes the helper opened in onCreateView; the managed helper is released separately and
		// nulled so it is not released twice.
		dataHelper.close();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
