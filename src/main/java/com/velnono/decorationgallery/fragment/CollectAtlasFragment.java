/*
 * Shows the signed-in user's collected photo albums in a pull-to-refresh list, fetched page by
 * page through HttpApi.getcollect and parsed from JSON into PhotosListing items. If a "uid" is
 * stored in the "User" preferences, onCreateView builds the views and loads page one; otherwise it
 * shows the login/register panel. Header pulls call refreshTask, which replaces mList and builds a
 * new adapter, while footer pulls call loadMoreTask, which appends the next page to mList; the two
 * share currentPage. A broadcast sets mun, which onResume uses to start one header refresh, and a
 * content observer reloads when a uid is present; both are unregistered in onDestroyView.
 */
package com.velnono.decorationgallery.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.bitmap.AbImageDownloader;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.task.AbTaskPool;
import com.ab.util.AbAppUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.pullview.AbPullToRefreshView.OnFooterLoadListener;
import com.ab.view.pullview.AbPullToRefreshView.OnHeaderRefreshListener;
import com.ab.view.sample.AbScaleImageView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.entity.PhotosListing;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.InspirationDetailsActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.RegistrationActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CollectAtlasFragment extends Fragment implements OnClickListener {
	private View view;
	private ListView mListView = null;
	private AbImageDownloader mAbImageDownloader = null;
	/**
	 * Holds only the page most recently fetched by loadMoreTask until its onFinish appends it to
	 * mList.
	 */
	private List<PhotosListing> mList2 = new ArrayList<PhotosListing>();
	/**
	 * Backs the adapter and the item clicks by position; refreshTask replaces the whole list and
	 * loadMoreTask appends to it.
	 */
	private List<PhotosListing> mList = new ArrayList<PhotosListing>();
	private ListAdapter adapter;
	private int currentPage = 1;// 页数
	private AbPullToRefreshView mAbPullToRefreshView = null;
	private AbTaskPool mAbTaskPool = null;
	private SharedPreferences userPrefs;
	/**
	 * Only the "noNet" boolean is read from these preferences; when it is true, refreshTask shows
	 * a toast instead of contacting the server.
	 */
	private SharedPreferences imagePrefs;
	private ImageView jind;
	private String uid;
	private TextView login, register, nums;
	/**
	 * Starts as an empty string so onResume can call equals on it before any broadcast has
	 * arrived.
	 */
	private String mun = "";
	/**
	 * yin2 becomes the tap-to-retry view when the network is off or blocked; dl is shown whenever
	 * there is no uid or the refresh yields no items.
	 */
	private RelativeLayout yin, yin2, dl,yin3;
	private View views;
	/**
	 * The receiver matches this action with equals, so the sender must use exactly the same
	 * string.
	 */
	private final String ACTION_NAMESS = "发送广播2";
	/**
	 * Kept as a field so onDestroyView can unregister the same observer instance that was
	 * registered here.
	 */
	private ContentObserver dateObserver;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.pull_to_refresh_list, container, false);
		initView();
		Listener();
		// Positions index mList directly; the footer was added as not selectable, so clicks land
		// only on album rows.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						InspirationDetailsActivity.class);
				// The id becomes a string by concatenation with an empty string before it is put
				// into the intent.
				intent.putExtra("id", mList.get(position).getId() + "");
				intent.putExtra("name", mList.get(position).getName());
				intent.putExtra("time", mList.get(position).getTime());
				intent.putExtra("username", mList.get(position).getUsername());
				intent.putExtra("desc", mList.get(position).getDesc());
				startActivity(intent);
			}
		});
		// notifyForDescendants is true, so changes under this URI also trigger onChange. The
		// Handler is created on the calling UI thread, so onChange can touch views.
		Uri uri = Uri.parse("content://dateChange");
		this.getActivity()
				.getContentResolver()
				.registerContentObserver(uri, true,
						dateObserver = new ContentObserver(new Handler()) {
							public void onChange(boolean selfChange) {
								super.onChange(selfChange);
								// Rereads uid because it may have been stored after initView ran;
								// with a uid the panel is hidden and page one is reloaded.
								uid = userPrefs.getString("uid", null);
								if (uid != null) {
									dl.setVisibility(View.GONE);
									refreshTask();
								} else {
									Toast.makeText(getActivity(),
											"网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT)
											.show();
								}
							};
						});
		return view;
	}

	private void Listener() {
		login.setOnClickListener(this);
		register.setOnClickListener(this);
	}

	/**
	 * Registers on the host activity each time the view is created; onDestroyView removes it, so
	 * registrations never pile up.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAMESS);
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private void initView() {
		// Both preference files are loaded before refreshTask can run below, because it reads
		// imagePrefs and uses uid.
		imagePrefs = getActivity().getSharedPreferences("Image",
				getActivity().MODE_PRIVATE);
		registerBoradcastReceiver();
		userPrefs = getActivity().getSharedPreferences("User",
				getActivity().MODE_PRIVATE);
		uid = userPrefs.getString("uid", null);
		mListView = (ListView) view.findViewById(R.id.mListView);
		views = View.inflate(getActivity(), R.layout.collect_num, null);
		// Added before any adapter is set, which older ListView versions require; it holds the
		// total-count text and is not selectable.
		mListView.addFooterView(views, "", false);
		nums = (TextView) views.findViewById(R.id.numn);
		login = (TextView) view.findViewById(R.id.user_login);
		register = (TextView) view.findViewById(R.id.user_register);
		yin = (RelativeLayout) view.findViewById(R.id.loa);
		yin3 = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		yin2 = (RelativeLayout) view.findViewById(R.id.loa2);
		dl = (RelativeLayout) view.findViewById(R.id.weidnegl);
		jind = (ImageView) view.findViewById(R.id.jindu);
		// A null uid means no signed-in user, so the panel is shown and both status views are
		// hidden instead of requesting data.
		if (uid != null) {
			dl.setVisibility(View.GONE);
			refreshTask();
		} else {
			dl.setVisibility(View.VISIBLE);
			yin2.setVisibility(View.GONE);
			yin.setVisibility(View.GONE);
		}

		mAbPullToRefreshView = (AbPullToRefreshView) view
				.findViewById(R.id.mPullRefreshView);
		mAbTaskPool = AbTaskPool.getInstance();
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.tip);
		// A linear interpolator keeps the loading animation at a constant speed.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			jind.startAnimation(operatingAnim);
		}

		// 刷新监听
		mAbPullToRefreshView
				.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(AbPullToRefreshView view) {
						// When offline no request runs, so no onFinish will end the refresh; the
						// header must be finished here or it stays in the refreshing state.
						if (AbAppUtil.isNetworkAvailable(getActivity())) {
							refreshTask();
						} else {
							Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试",
									Toast.LENGTH_SHORT).show();
							mAbPullToRefreshView.onHeaderRefreshFinish();
						}

					}
				});
		// 加载监听
		mAbPullToRefreshView
				.setOnFooterLoadListener(new OnFooterLoadListener() {
					@Override
					public void onFooterLoad(AbPullToRefreshView view) {
						// Offline, loadMoreTask is not called, so currentPage is unchanged and the
						// footer is finished here directly.
						if (AbAppUtil.isNetworkAvailable(getActivity())) {
							loadMoreTask();
						} else {

							Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试",
									Toast.LENGTH_SHORT).show();
							mAbPullToRefreshView.onFooterLoadFinish();
						}

					}
				});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));

	}

	// 刷新
	private void refreshTask() {
		// There are three paths: no network hides the list and arms a retry, a set "noNet" flag
		// shows a toast and arms a retry, and otherwise page one is requested. The third argument
		// is the page number, the same slot loadMoreTask fills with currentPage.
		if (AbAppUtil.isNetworkAvailable(getActivity())) {
			boolean noNet = imagePrefs.getBoolean("noNet", false);
			if (!noNet) {
				HttpApi.getInstance(getActivity()).getcollect(uid, "1", "1",
						new AbStringHttpResponseListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(int statusCode, String content) {
								super.onSuccess(statusCode, content);
								System.out.println("---->SHOUC" + content);
								// The response is expected to have a top-level "status" and a
								// "data" object that holds "num", the total, and a nested "data"
								// array of albums.
								JSONObject object = JSON.parseObject(content);
								String ok = object.getString("status");
								JSONObject objects = object
										.getJSONObject("data");
								if ("success".equals(ok)) {
									String num = objects.getString("num");
									JSONArray jsonArray = objects
											.getJSONArray("data");
									// Reassigns the mList field rather than filling the old list;
									// the adapter reads the field, so the new adapter built in
									// onFinish sees this page.
									mList = JSON
											.parseArray(
													jsonArray.toString(),
													PhotosListing.class);
									// 第一页已重新加载，后续分页从这里继续
									currentPage = 1;
									nums.setText("共计:" + num+"条图集");
								} else {
									// Clearing mList here makes onFinish take its empty branch as
									// well, so the panel stays shown.
									dl.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.GONE);
									yin3.setVisibility(View.GONE);
									yin2.setVisibility(View.GONE);
									yin.setVisibility(View.GONE);
									mList.clear();
									mAbPullToRefreshView.onHeaderRefreshFinish();
								}

							}

							@Override
							public void onFailure(int statusCode,
									String content, Throwable error) {
								super.onFailure(statusCode, content, error);
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// Runs after success and failure alike, so the layout is chosen
								// only from mList size. An empty list shows the panel and keeps
								// yin3's space with INVISIBLE; otherwise a fresh adapter is
								// attached.
								if (mList.size() == 0) {
									dl.setVisibility(View.VISIBLE);
									yin3.setVisibility(View.INVISIBLE);
									yin2.setVisibility(View.GONE);
									yin.setVisibility(View.GONE);
									mAbPullToRefreshView.onHeaderRefreshFinish();
								} else {
									yin.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
									adapter = new ListAdapter();
									mListView.setAdapter(adapter);
									mAbPullToRefreshView
									.onHeaderRefreshFinish();
								}

							}
						});
			} else {
				Toast.makeText(getActivity(), "本次不能访问网络!",
						Toast.LENGTH_SHORT).show();
				yin.setVisibility(View.GONE);
				yin2.setVisibility(View.VISIBLE);
				// A retry tap goes through refreshTask again, so both the network state and the
				// "noNet" flag are checked again.
				yin2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshTask();
					}
				});
			}

		} else {

			yin.setVisibility(View.GONE);
			yin2.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			yin2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTask();
				}
			});
		}
	}

	public void loadMoreTask() {
		// The page number is advanced before the request and goes back when the page does not
		// come. A refresh resets it to 1, so after a refresh the first footer load asks for page 2.
		currentPage++;
		// Only the page argument differs from refreshTask's request. For example, after a refresh
		// the first footer load sends "2".
		HttpApi.getInstance(getActivity()).getcollect(uid, "1",
				currentPage + "", new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						JSONObject object = JSON.parseObject(content);
						String ok = object.getString("status");
						JSONObject objects = object.getJSONObject("data");
						if ("success".equals(ok)) {
							String num = objects.getString("num");
							JSONArray jsonArray = objects.getJSONArray("data");
							// mList2 now holds just this page, and the footer total is updated
							// from the latest "num".
							mList2 = JSON.parseArray(jsonArray.toString(),
									PhotosListing.class);
							nums.setText("共计:" + num+"条图集");
						} else {
							mList2.clear();
							currentPage--;
							Toast.makeText(getActivity(), "已经到底啦",
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						mList2.clear();
						currentPage--;
					}

					@Override
					public void onFinish() {
						// onFinish runs after both success and failure, so mList2 must already
						// hold only the page to append. It is cleared when status is not
						// "success" or the request fails, so nothing is appended then.
						mList.addAll(mList2);
						// adapter is still null if no refresh has produced items yet; mList grows
						// anyway, and the next refresh replaces it.
						if (adapter != null)
							adapter.notifyDataSetChanged();
						mAbPullToRefreshView.onFooterLoadFinish();
					}
				});
	}

	/**
	 * Every method reads the mList field when called, so the adapter follows the list after a
	 * refresh reassigns it or a footer load appends to it.
	 */
	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index boxed as an Integer, not the listing; callers read mList
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Display mDisplay = getActivity().getWindowManager()
					.getDefaultDisplay();
			// Compared exactly against 480, 540, 720 and 1080 below; any other width, say 800,
			// keeps the sizes from item_list.
			int screenWidth = mDisplay.getWidth();
			// A new downloader is created and configured on every getView call and stored in the
			// field; one drawable is used for loading, error and missing images.
			mAbImageDownloader = new AbImageDownloader(getActivity());
			mAbImageDownloader.setType(2);
			mAbImageDownloader.setLoadingImage(R.drawable.morentuk4);
			mAbImageDownloader.setErrorImage(R.drawable.morentuk4);
			mAbImageDownloader.setNoImage(R.drawable.morentuk4);
			ViewHolder viewHolder;
			// Views are looked up once per inflated row and cached in its tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.item_list, null);
				viewHolder.im_num = (TextView) convertView
						.findViewById(R.id.im_num);
				viewHolder.itemsIcon = (AbScaleImageView) convertView
						.findViewById(R.id.itemsIcon);
				viewHolder.itemsText = (TextView) convertView
						.findViewById(R.id.itemsText);
				viewHolder.itemsTitle = (TextView) convertView
						.findViewById(R.id.itemsTitle);
				viewHolder.usernames = (TextView) convertView
						.findViewById(R.id.username);
				viewHolder.li = (LinearLayout) convertView
						.findViewById(R.id.l1);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Settings made here stay on recycled rows, but the width is the same for every row,
			// so each row gets identical values. For example, at 480 the image is 248 by 160.
			if (screenWidth == 480) {
				viewHolder.itemsTitle.setTextSize(16);
				MarginLayoutParams mp_title = (MarginLayoutParams) viewHolder.itemsTitle
						.getLayoutParams();
				mp_title.setMargins(0, 5, 0, 0);
				viewHolder.itemsText.setTextSize(13);
				MarginLayoutParams mp_num = (MarginLayoutParams) viewHolder.itemsText
						.getLayoutParams();
				mp_num.setMargins(0, 5, 0, 0);
				MarginLayoutParams mp_num2 = (MarginLayoutParams) viewHolder.li
						.getLayoutParams();
				mp_num2.setMargins(0, 8, 0, 0);
				viewHolder.usernames.setTextSize(13);
				viewHolder.usernames.setWidth(50);
				viewHolder.im_num.setTextSize(13);
				viewHolder.itemsIcon.setImageWidth(248);
				viewHolder.itemsIcon.setImageHeight(160);
				
			} else if (screenWidth == 540) {
				viewHolder.itemsIcon.setImageWidth(280);
				viewHolder.itemsIcon.setImageHeight(180);
				MarginLayoutParams mp_num = (MarginLayoutParams) viewHolder.itemsText
						.getLayoutParams();
				mp_num.setMargins(0, 5, 0, 0);
			} else if (screenWidth == 720) {
				LayoutParams lp = viewHolder.usernames
						.getLayoutParams();
				lp.width = 120;
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				viewHolder.usernames.setLayoutParams(lp);
				viewHolder.itemsIcon.setImageWidth(378);
				viewHolder.itemsIcon.setImageHeight(251);
				MarginLayoutParams mp_nums = (MarginLayoutParams) viewHolder.im_num
						.getLayoutParams();
				mp_nums.setMargins(10, 0, 10, 5);

			} else if (screenWidth == 1080) {
				viewHolder.itemsIcon.setImageWidth(560);
				viewHolder.itemsIcon.setImageHeight(360);
				MarginLayoutParams mp_num = (MarginLayoutParams) viewHolder.itemsText
						.getLayoutParams();
				mp_num.setMargins(0, 5, 0, 0);
			}

			viewHolder.usernames.setText(mList.get(position).getUsername());
			viewHolder.itemsText.setText(mList.get(position).getDesc());
			viewHolder.itemsTitle.setText(mList.get(position).getName());
			viewHolder.im_num.setText(mList.get(position).getPic_num());
			// Uses this row's progress bar as the loading indicator, then displays the image path
			// with a fixed suffix appended.
			mAbImageDownloader.setLoadingView(convertView
					.findViewById(R.id.progressBar));// 不设置则没有加载动画
			mAbImageDownloader.display(viewHolder.itemsIcon, mList.get(position)
					.getImg_path() + "!w300xh300");

			return convertView;
		}

		class ViewHolder {
			TextView usernames;
			TextView itemsText;
			TextView itemsTitle;
			TextView im_num;
			AbScaleImageView itemsIcon;
			LinearLayout li;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("logo", "linspirationcollect");
			startActivity(intent);
			break;
		case R.id.user_register:
			Intent intents = new Intent(getActivity(),
					RegistrationActivity.class);
			intents.putExtra("logo", "linspirationcollect");
			startActivity(intents);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Only with a uid does anything happen. Online, a pending "1" in mun starts one header
		// refresh and is then cleared; offline, yin2 becomes a retry button.
		uid = userPrefs.getString("uid", null);
		if (uid != null) {
			if (AbAppUtil.isNetworkAvailable(getActivity())) {
				if (mun.equals("1")) {
					mAbPullToRefreshView.headerRefreshing();
					mun = "";
				}
			} else {
				yin2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshTask();
					}
				});
			}
		}
		super.onResume();
		// Page tracking starts here and ends under the same name in onPause, so the two must stay
		// paired.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both were registered during onCreateView, so releasing them here lets a recreated view
		// register fresh ones without duplicates.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		getActivity().getContentResolver().unregisterContentObserver(dateObserver);
	}

	/**
	 * Only the one action is handled, and its "num" extra is stored for onResume to act on later.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAMESS)) {
				mun = intent.getStringExtra("num");
			}
		}
	};
}
