/*
 * Lists brand names from the full brand list passed in the arguments, starting at the fourth
 * entry, inside the right drawer. initView reads the "JsonBrand" argument and the "Image"
 * preferences before the adapter is built, and the stored "imageType" label decides one adapter
 * flag. Tapping a row clears the container and replaces it with a MainRightFiveMenuFragment for
 * that brand. The whole list is handed over with it, so the sub-menu can pass it back on exit. The
 * close icon shuts the drawer.
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.MainRightListAdapter;
import com.velnono.decorationgallery.entity.Brand;
import com.velnono.decorationgallery.entity.JsonBrand;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainRightFourMenuFragment extends Fragment implements
		OnClickListener {
	private ListView fourList;
	private ImageView fourExit;
	private DrawerLayout drawerLayout;
	private List<String> imageType;
	private FragmentManager fragmentManager;
	private SharedPreferences sp;
	private JsonBrand jsonBrand;
	private RelativeLayout layout;
	private LinearLayout rootLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fourView = inflater.inflate(R.layout.layout_main_rightfourmenu,
				container, false);
		fourList = (ListView) fourView.findViewById(R.id.fragment_four_list);
		fourExit = (ImageView) fourView.findViewById(R.id.fragment_four_exit);
		drawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.drawerlayout1);
		layout = (RelativeLayout) fourView.findViewById(R.id.four_rl);
		rootLayout = (LinearLayout) fourView.findViewById(R.id.four_root);

		// four_rl and four_root also get this listener, but onClick has no case for them, so
		// tapping them does nothing.
		layout.setOnClickListener(this);
		rootLayout.setOnClickListener(this);

		initView();

		String nowType = sp.getString("imageType", "");
		Log.v("TAG", nowType);
		boolean isShowtv;
		// A non-empty label is stored by a selection in MainRightFiveMenuFragment;
		// MainRightOneMenuFragment stores an empty one, which turns this flag off.
		if (sp.getString("imageType", "").equals("")) {
			isShowtv = false;
		} else {
			isShowtv = true;
		}
		MainRightListAdapter adapter = new MainRightListAdapter(getActivity(),
				imageType, true, isShowtv,false,0);
		fourList.setAdapter(adapter);

		fourExit.setOnClickListener(this);

		fourList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// the list starts at the fourth brand
				int position = index + 3;
				FrameLayout fl = (FrameLayout) getActivity().findViewById(
						R.id.main_right);
				fl.removeAllViews();
				Log.v("TAG", imageType.get(index));
				MainRightFiveMenuFragment fiveFragment = new MainRightFiveMenuFragment();
				Bundle bundle = new Bundle();
				// Row 0 maps to data index 3; e.g. with six brands the rows show indexes 3 to 5,
				// and tapping row 1 opens the brand at index 4.
				bundle.putInt("brandId", jsonBrand.getData().get(position)
						.getId());
				bundle.putString("brandStr", jsonBrand.getData().get(position)
						.getName());
				bundle.putSerializable("bigJsonBrand", jsonBrand);
				// This is the row index, not the data index; MainRightFiveMenuFragment stores it
				// with each selection.
				bundle.putInt("typeIndex", index);
				fiveFragment.setArguments(bundle);

				fragmentManager.beginTransaction()
						.replace(R.id.main_right, fiveFragment).commit();
			}
		});

		return fourView;
	}

	private void initView() {
		imageType = new ArrayList<String>();

		fragmentManager = getFragmentManager();

		sp = getActivity().getSharedPreferences("Image", Context.MODE_PRIVATE);

		Bundle bundle = getArguments();
		// getArguments must return a bundle; without a "JsonBrand" entry the list stays empty, and
		// with fewer than four brands the loop adds nothing.
		jsonBrand = (JsonBrand) bundle.getSerializable("JsonBrand");
		if (jsonBrand != null) {
			List<Brand> listBrands = jsonBrand.getData();
			for (int i = 3; i < listBrands.size(); i++) {
				Brand brand = listBrands.get(i);
				imageType.add(brand.getName());
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_four_exit:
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
}
