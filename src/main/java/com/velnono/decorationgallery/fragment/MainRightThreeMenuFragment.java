/*
 * Shows ten numbered floor-plan labels in the right drawer, built locally with no data source. The
 * rows have no tap handler, and the close icon shuts the drawer. Umeng analytics page timing
 * starts in onResume and ends in onPause under "MainScreen".
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.MainRightListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainRightThreeMenuFragment extends Fragment implements
		OnClickListener {
	private ListView threeList;
	private ImageView threeExit;
	private DrawerLayout drawerLayout;
	private List<String> imageType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View threeView = inflater.inflate(
				R.layout.layout_main_rightthreemenu, container, false);
		threeList = (ListView) threeView.findViewById(R.id.fragment_three_list);
		threeExit = (ImageView) threeView.findViewById(R.id.fragment_three_exit);
		drawerLayout = (DrawerLayout) getActivity().findViewById(
				R.id.drawerlayout1);

		// imageType must be filled before the adapter is built from it.
		initView();

		MainRightListAdapter adapter = new MainRightListAdapter(getActivity(),
				imageType,false,false,false,0);
		threeList.setAdapter(adapter);

		threeExit.setOnClickListener(this);

		return threeView;
	}

	private void initView() {
		imageType = new ArrayList<String>();
		for(int i = 0;i<10;i++){
			// Labels are numbered from 1 to 10, e.g. i = 0 gives the label ending in 1 and i = 9
			// the one ending in 10.
			imageType.add("户型" + (i+1));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_three_exit:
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
		// Pairs with the onPageStart in onResume, so each period the page is shown is recorded.
		MobclickAgent.onPageEnd("MainScreen");
	}
}
