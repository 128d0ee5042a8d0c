/*
 * Shows a grid of image URLs inside a pull-to-refresh container, and opens a detail screen when an
 * image is tapped. A header pull runs refreshTask, which clears and refills the list. A footer
 * pull runs loadMoreTask, which appends to it. In both tasks get() waits one second, then update()
 * changes imageUrl, notifies the adapter and ends the pull indicator. One list instance backs the
 * adapter, both tasks and the item click, so it is changed in place and never reassigned. Four top
 * bars each load a menu fragment into the right drawer and open it, and a button switches the grid
 * between two and three columns.
 */
package com.velnono.decorationgallery.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.ImageGridAdapter;
import com.velnono.decorationgallery.ui.ImageDetailsActivity;
import com.velnono.decorationgallery.util.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainEffectDrawFragment extends Fragment implements
		AbPullToRefreshView.OnHeaderRefreshListener,
		AbPullToRefreshView.OnFooterLoadListener, View.OnClickListener {
	private DrawerLayout mDrawerLayout;
	private RelativeLayout textLayoutOne;
	private RelativeLayout textLayoutTwo;
	private RelativeLayout textLayoutThree;
	private RelativeLayout textLayoutFour;
	private TextView tvThree;
	private TextView tvTwo;
	private TextView tvOne;
	private Button moreBtn;
	private FragmentManager fragmentManager;
	private View mianView;
	private GridView mGridView = null;
	private ImageGridAdapter mGridAdapter = null;
	/**
	 * True while the grid is in its two-column layout; moreBtn flips it on each tap.
	 */
	private boolean isTwoOrThree = true;
	private boolean isFirst = true;
	private AbPullToRefreshView mAbPullToRefreshView = null;
	private CommonUtils commonUtils;
	/**
	 * The one list shared by the adapter, both tasks and the item click; assigning a new list here
	 * would leave the adapter showing the old one.
	 */
	private List<String> imageUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView reads every widget, the drawer included, from mianView.
		mianView = inflater.inflate(R.layout.activity_main, container, false);
		initView();
		return mianView;
	}

	private void initView() {
		mDrawerLayout = (DrawerLayout) mianView
				.findViewById(R.id.drawerlayout1);
		mAbPullToRefreshView = (AbPullToRefreshView) mianView.findViewById(R.id.content);
		mGridView = (GridView) mianView.findViewById(R.id.mGridView);
		moreBtn = (Button) mianView.findViewById(R.id.moreBtn);
		textLayoutOne = (RelativeLayout) mianView.findViewById(R.id.main_top_rl);
		textLayoutTwo = (RelativeLayout) mianView.findViewById(R.id.main_top_rl1);
		textLayoutThree = (RelativeLayout) mianView.findViewById(R.id.main_top_rl2);
		textLayoutFour = (RelativeLayout) mianView.findViewById(R.id.main_top_rl3);
		tvOne = (TextView) mianView.findViewById(R.id.main_tv_one);
		tvTwo = (TextView) mianView.findViewById(R.id.main_tv_two);
		tvThree = (TextView) mianView.findViewById(R.id.main_tv_three);
		fragmentManager = getFragmentManager();
		textLayoutOne.setOnClickListener(this);
		textLayoutTwo.setOnClickListener(this);
		textLayoutThree.setOnClickListener(this);
		textLayoutFour.setOnClickListener(this);
		moreBtn.setOnClickListener(this);

		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setOnFooterLoadListener(this);
		
		// Header and footer share the same circular progress drawable.
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		
		
		// 300 and 2 columns must match the adapter arguments below and the else branch of the
		// moreBtn toggle, which restores exactly these values.
		mGridView.setColumnWidth(300);
		mGridView.setGravity(android.view.Gravity.CENTER);
		// 水平间距
		mGridView.setHorizontalSpacing(5);
		mGridView.setNumColumns(2);

		mGridView.setPadding(5, 5, 5, 5);
		// With STRETCH_COLUMN_WIDTH, spare row width is shared among the columns, so 300 is
		// widened to fill the screen.
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(5);

		imageUrl = new ArrayList<String>();

		// The adapter receives the same list object, so later additions show up after
		// notifyDataSetChanged without passing a new list.
		mGridAdapter = new ImageGridAdapter(getActivity(), 300, 300, 300, 2,
				imageUrl);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(itemClickListener);

		// The first load runs straight away, without a pull. Its update still calls
		// onHeaderRefreshFinish.
		refreshTask();
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		loadMoreTask();
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		refreshTask();
	}

	/**
	 * Appends URLs 0 to 20 again, so each footer pull adds 21 entries that repeat the same images.
	 * For example, after the initial refresh and two footer loads the list holds 63 URLs.
	 */
	private void loadMoreTask() {
		AbTask abTask = new AbTask();
		AbTaskItem abTaskItem = new AbTaskItem();
		abTaskItem.setListener(new AbTaskListener() {
			public void update() {
				for (int i = 0; i < 21; i++) {
					imageUrl.add("http://www.amsoft.cn/content/templates/amsoft/images/rand/"+ i + ".jpg");
				}
				mGridAdapter.notifyDataSetChanged();
				// Without this call the footer would stay in its loading state and could not be
				// pulled again.
				mAbPullToRefreshView.onFooterLoadFinish();
			}

			public void get() {
				try {
					Thread.sleep(1*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		abTask.execute(abTaskItem);
	}
	
	/**
	 * Refresh replaces the list with the same 21 URLs (0.jpg to 20.jpg).
	 */
	private void refreshTask() {
		AbTask abTask = new AbTask();
		AbTaskItem abTaskItem = new AbTaskItem();
		abTaskItem.setListener(new AbTaskListener() {
			public void update() {
				// Clearing first keeps the list at 21 entries no matter how many refreshes run.
				imageUrl.clear();
				for (int i = 0; i < 21; i++) {
					imageUrl.add("http://www.amsoft.cn/content/templates/amsoft/images/rand/"+ i + ".jpg");
				}
				mGridAdapter.notifyDataSetChanged();
				mAbPullToRefreshView.onHeaderRefreshFinish();
			}

			public void get() {
				try {
					Thread.sleep(1*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		abTask.execute(abTaskItem);
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The cast holds because imageUrl is created as an ArrayList in initView. position
			// indexes the same list the grid displays.
			bundle.putStringArrayList("imageUrl",(ArrayList<String>) imageUrl);
			bundle.putInt("imageIndex", position);
			Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		// Each top bar replaces whatever is in main_right with a new menu fragment, then opens the
		// right drawer to show it.
		switch (v.getId()) {
		case R.id.main_top_rl:
			fragmentManager
					.beginTransaction()
					.replace(R.id.main_right, new MainRightOneMenuFragment())
					.commit();
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			break;
		case R.id.main_top_rl1:
			fragmentManager
					.beginTransaction()
					.replace(R.id.main_right, new MainRightTwoMenuFragment())
					.commit();
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			break;
		case R.id.main_top_rl2:
			fragmentManager
					.beginTransaction()
					.replace(R.id.main_right, new MainRightThreeMenuFragment())
					.commit();
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			break;
		case R.id.main_top_rl3:
			fragmentManager
					.beginTransaction()
					.replace(R.id.main_right, new MainRightFourMenuFragment())
					.commit();
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			break;
		case R.id.moreBtn:
			// From two columns at width 300 to three at 234, or back. notifyDataSetInvalidated
			// makes the grid rebuild its cells at the new image size. The button background shows
			// which mode is active.
			if (isTwoOrThree) {
				mGridView.setColumnWidth(234);
				mGridView.setNumColumns(3);
				mGridAdapter.setImageSize(234, 234, 3);
				mGridAdapter.notifyDataSetInvalidated();
				moreBtn.setBackgroundResource(R.drawable.app_f);
				isTwoOrThree = false;
			} else {
				mGridView.setColumnWidth(300);
				mGridView.setNumColumns(2);
				mGridAdapter.setImageSize(300, 300, 2);
				mGridAdapter.notifyDataSetInvalidated();
				moreBtn.setBackgroundResource(R.drawable.app_n);
				isTwoOrThree = true;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking is started here and ended in onPause under the same "MainScreen"
		// name, so each visible period is recorded once.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
