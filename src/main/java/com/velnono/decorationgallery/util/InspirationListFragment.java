/*
 * Shows a list of photo sets for one category. The items are fetched as JSON over HTTP, and when
 * the sort order is empty they are also cached in a local ORMLite table tagged with num. On view
 * creation, rows cached for num are read into mLists. If any exist they are shown at once;
 * otherwise refreshTask fetches page 0 into mList. The adapter and the click handler read mLists
 * when it is non-empty and mList otherwise, and pull-up paging appends to that same list. Touches
 * on the list shift the top margin of an activity-level layout to hide or reveal the sliding play
 * view, with SlideTask animating the margin and SharedPreferences flags remembering the state.
 */
package com.velnono.decorationgallery.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.ab.view.sliding.AbSlidingPlayView;
import com.ab.view.sliding.AbSlidingTabView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.PhotosListing;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.InspirationDetailsActivity;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图集列表：下拉刷新、上拉加载，并把列表缓存到数据库
 *
 */
public class InspirationListFragment extends Fragment {
    
    /**
     * Status strings compared with equals in the touch handler to pick between hiding and
     * revealing the play view.
     */
    private final static String PULL_STUATS = "PULL_STUATS";
    private final static String UP_STUATS = "UP_STUATS";
    private final static String INIT_STUATS = "INIT_STUATS";
    private final static String PULLING_STUATS = "PULLING_STUATS";
    /**
     * Static, so every instance of this fragment shares one value; onResume and every moving
     * ACTION_UP reset it to INIT_STUATS before it is set to PULL or UP.
     */
    private static String CURRENTSTUATS = INIT_STUATS;
    /**
     * type and order are sent with each request; num tags cached rows and selects them in
     * queryDataBase. order can later be replaced by a broadcast.
     */
    private String type;
    private String order;
    private String num;
    private AbSlidingTabView mAbSlidingTabView = null;
    private AbSlidingPlayView mSlidingPlayView;
    private RelativeLayout mRelativeLayout;
    private MarginLayoutParams mRelMarginLayoutParams;
    private RelativeLayout parentRelativeLayout;
    private MarginLayoutParams mParentMarginLayoutParams;
    private MarginLayoutParams mTabMarginLayoutParams;
    private MarginLayoutParams mPlayMarginLayoutParams;
    private Activity mActivity = null;
    private List<Map<String,Object>> list = null;
    private List<Map<String,Object>> newList = null;
    private AbPullToRefreshView mAbPullToRefreshView = null;
    private ListView mListView=null;
    /**
     * Read only by loadMoreTask, which adds one before requesting, so from the initial 1 its first
     * request is page 2; refreshTask always asks for page 0.
     */
    private int currentPage = 1;
    private ArrayList<String> mPhotoList = new ArrayList<String>();
    private int total = 50;
    private int pageSize = 5;
    private AbTaskPool mAbTaskPool = null;
    private AbImageDownloader mAbImageDownloader = null;
    /**
     * Items from the last refreshTask response, shown only while mLists is empty.
     */
    private  List<PhotosListing> mList = new ArrayList<PhotosListing>();//集合
    /**
     * Cached rows for num; when non-empty the adapter, the click handler and loadMoreTask use it
     * instead of mList.
     */
    private List<PhotosListing> mLists = new ArrayList<PhotosListing>();//数据库返回集合
    ListAdapter adapter;//适配器
    /**
     * One page from loadMoreTask. An "error" status or a failed request clears it, so onFinish
     * then appends nothing.
     */
    private List<PhotosListing> mList2 = new ArrayList<PhotosListing>();//集合
    /**
     * Raw touch Y values; UP and MOVE distances are measured from downY, not from the previous
     * event.
     */
    private float downY;
    private float moveY;
    private float upY;
    private float lastY;
    /**
     * Height of the play view from its layout params, and the lowest value the parent's top margin
     * may take: a margin of -mPlayHeight hides the play view fully.
     */
    private int mPlayHeight;
    /**
     * The "User" file holds uid and the isPlayHide/isTop flags that the touch handler re-reads on
     * every event; editor writes those flags.
     */
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor editor;
    private SharedPreferences imageSP;
    private String uid;
    /**
     * First visible position, kept by the scroll listener and used to restore the selection after
     * a reveal.
     */
    private int showItme;
    private LayoutInflater inflater;
    private boolean isPlayHide;
    private boolean isTop;
    /**
     * Created from dataHelper in onCreateView, then replaced by the helper's DAO on each
     * queryDataBase call.
     */
    private Dao<PhotosListing, Integer> photosListingDao;
    private RelativeLayout loadingLayout;  
    private RelativeLayout emptyLayout;  
    private ImageView progressImage;
    
    private String page;
    /**
     * Action this fragment listens for; a sender must use exactly this string with a "compositor"
     * extra.
     */
    private final String ACTION_NAME = "发送广播";

    /**
     * Stores the three strings as arguments so they survive recreation; onCreateView reads them
     * back.
     */
    public static InspirationListFragment newInstance(String type,String order,String num) {
    	InspirationListFragment f = new InspirationListFragment();

        // Supply type, order and num as arguments.
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("order", order);
        args.putString("num", num);
        f.setArguments(args);

        return f;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		mActivity = this.getActivity();		
        Bundle args = getArguments();
        type = "";
        order = "";
        num = "";
        // Arguments must have been set through newInstance; these reads overwrite the empty
        // defaults above.
        type = args.getString("type");
        order = args.getString("order");
        num = args.getString("num");
        // Registered on the host activity; onDestroy unregisters it.
        registerBoradcastReceiver();
        @SuppressWarnings("unused")
		int screenWidth,screenHeight;
        // This helper backs the DAO created just below and is closed in onDestroyView, separately
        // from the helper that queryDataBase obtains.
        dataHelper = new DataHelper(getActivity());//数据库助手类
        ConnectionSource connectionSource = new AndroidConnectionSource(
				dataHelper);//数据库连接池
		try {
			photosListingDao = DaoManager
					.createDao(connectionSource, PhotosListing.class);//创建DAO对象
		} catch (SQLException e) {
			e.printStackTrace();
		}
		userPrefs = getActivity().getSharedPreferences("User",
				Context.MODE_PRIVATE);
		imageSP = getActivity().getSharedPreferences("Image",
				Context.MODE_PRIVATE);
		editor = userPrefs.edit();
		// uid may be null when no user is stored; it is passed with every request.
		uid = userPrefs.getString("uid",null);
		Display mDisplay = getActivity().getWindowManager().getDefaultDisplay(); //获取当前屏幕的大小
		screenWidth = mDisplay.getWidth(); //获取屏幕的宽
		screenHeight = mDisplay.getHeight(); //获取屏幕的高
		View view = inflater.inflate(R.layout.pull_to_refresh_list,null);//加载布局文件
		RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.Li);
		// Hides two parts of the shared pull-to-refresh layout that this list does not use.
		relativeLayout.setVisibility(View.GONE);
		linearLayout.setVisibility(View.GONE);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.loa);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.loa2);
        progressImage = (ImageView)view.findViewById(R.id.jindu);
		mListView = (ListView)view.findViewById(R.id.mListView); 
		// Spinning progress image, shown while loadingLayout is visible.
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip);
	    LinearInterpolator lin = new LinearInterpolator();
	    operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			progressImage.startAnimation(operatingAnim);  
        }
        //获取到大布局View
        mAbSlidingTabView = (AbSlidingTabView) getActivity().findViewById(R.id.mAbSlidingTabView);
        mSlidingPlayView = (AbSlidingPlayView) getActivity().findViewById(R.id.mAbSlidingPlayView);
        mRelativeLayout = (RelativeLayout) getActivity().findViewById(R.id.tab_relativelayout);
        mRelMarginLayoutParams = (MarginLayoutParams) mRelativeLayout.getLayoutParams();
        parentRelativeLayout = (RelativeLayout) getActivity().findViewById(R.id.parent_rl);
        mParentMarginLayoutParams = (MarginLayoutParams) parentRelativeLayout.getLayoutParams();
        mTabMarginLayoutParams = (MarginLayoutParams) mAbSlidingTabView.getLayoutParams();
        mPlayMarginLayoutParams = (MarginLayoutParams) mSlidingPlayView.getLayoutParams();
        mPlayHeight = mPlayMarginLayoutParams.height;  
        Log.v("TY", mPlayHeight+"=mPlayHeight");
		// If rows are cached for num, they are shown without any network call; otherwise
		// refreshTask loads from the server.
		int j = queryDataBase();
		if(j != 0){
			mListView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter = new ListAdapter();
			mListView.setAdapter(adapter);
		}else{
			refreshTask();
		}
        // Only onScroll does anything, recording the first visible item for the reveal path.
        mListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				default:
					break;
				}		
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				showItme = firstVisibleItem;
			}
		});
        // Moves the parent layout's top margin with the finger, then on release may start an
        // animated hide or reveal. Flags are re-read from preferences on every event.
        mListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isPlayHide = userPrefs.getBoolean("isPlayHide", false);
				isTop = userPrefs.getBoolean("isTop", false);
				boolean isStart = true;
				boolean isTouch = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The header refresh is disabled here and re-enabled at the end of this same
					// call, which happens for every action.
					mAbPullToRefreshView.setPullRefreshEnable(false);
					downY = event.getY();
					Log.v("TOUCH", downY+"=downY");
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					upY = event.getY();

					// Negative means the finger moved up; for example, down at 500 and up at 380
					// gives -120, which sets PULL_STUATS.
					int slideDistance = (int) (upY - downY);
					// A tap with no movement changes no status or flag.
					if (upY == downY) {
						break;
					}
					CURRENTSTUATS = INIT_STUATS;

					// An upward swipe sets PULL_STUATS; any other swipe, including a downward one,
					// sets UP_STUATS.
					if (slideDistance < 0 && !CURRENTSTUATS.equals(PULLING_STUATS)) {
						CURRENTSTUATS = PULL_STUATS;
					} else {
						CURRENTSTUATS = UP_STUATS;
					}
					// Hide path: an upward swipe while the play view is not already hidden and the
					// list is past its first item. It slides in -60 steps, stores both flags as
					// true, and sets isTouch so this event is consumed.
					if (slideDistance < 0 && isPlayHide != true && isTop !=true && mListView.getFirstVisiblePosition() != 0&&CURRENTSTUATS.equals(PULL_STUATS)&&isStart==true) {
						Log.v("TOUCH", "上拉"+isStart);
						new SlideTask().execute(-60);
						CURRENTSTUATS = PULLING_STUATS;
						if (CURRENTSTUATS.equals(PULLING_STUATS)) {
							editor.putBoolean("isPlayHide", true);
							editor.putBoolean("isTop", true);
							editor.commit();
							isTouch = true;
						}
					}
					// Reveal path: a downward swipe while hidden and with exactly position 1 first
					// visible. It slides in +40 steps toward 0 and clears both flags; the event is
					// not consumed.
					if (slideDistance > 0 && isPlayHide == true && isTop ==true&&mListView.getFirstVisiblePosition() == 1&&CURRENTSTUATS.equals(UP_STUATS)&&isStart==true) {
						new SlideTask().execute(40);
						Log.v("TOUCH", "下拉"+isStart);
						CURRENTSTUATS = PULLING_STUATS;
						if (CURRENTSTUATS.equals(PULLING_STUATS)) {
							editor.putBoolean("isPlayHide", false);
							editor.putBoolean("isTop", false);
							editor.commit();
						}
						// mParentMarginLayoutParams is shared with SlideTask, which is still running
						// here, so this usually sees the margin before the slide ends.
						if (mParentMarginLayoutParams.topMargin == 0) {
							mListView.setSelection(showItme);
						}
					}

					break;
				case MotionEvent.ACTION_MOVE:
					moveY = event.getY();
					lastY = moveY;
					// Distance since ACTION_DOWN, so each MOVE adds the whole distance again: down
					// at 500, then moves at 490 and 480, add -10 then -20, for a margin of -30.
					int dy = (int) (moveY - downY);

					// Clamped at -mPlayHeight: with a height of 300, a margin of -280 and dy of
					// -30 gives -310, which becomes -300.
					if (dy < 0 && mParentMarginLayoutParams.topMargin != -mPlayHeight) {
						mParentMarginLayoutParams.topMargin = mParentMarginLayoutParams.topMargin + dy; 
						if (mParentMarginLayoutParams.topMargin < -mPlayHeight) {
							mParentMarginLayoutParams.topMargin = -mPlayHeight;
						}
					} else if (dy > 0 && mParentMarginLayoutParams.topMargin < 0 && mListView.getFirstVisiblePosition() <= 2) {
						if (mParentMarginLayoutParams.topMargin < 0) {
							mParentMarginLayoutParams.topMargin = mParentMarginLayoutParams.topMargin + dy;      
	                        if (mParentMarginLayoutParams.topMargin > 0) {
	                        	mParentMarginLayoutParams.topMargin = 0;
	                        }      
		                }
					}

					parentRelativeLayout.setLayoutParams(mParentMarginLayoutParams);

					break;
				default:
					break;
				}
				mAbPullToRefreshView.setPullRefreshEnable(true);
				// True only right after a hide slide starts, so the list does not also handle that
				// release.
				return isTouch;
			}
		});
        mAbPullToRefreshView = (AbPullToRefreshView)view.findViewById(R.id.mPullRefreshView);
        mAbTaskPool = AbTaskPool.getInstance();//实例化线程池
        //设置监听器
        mAbPullToRefreshView.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {
    		
            //下拉刷新
			@Override
			public void onHeaderRefresh(AbPullToRefreshView view) {
				// CommonUtils.NO_NET is a global offline flag. When it is set, the empty layout is
				// shown with tap-to-retry and the header spinner is closed without a request.
				if (CommonUtils.NO_NET) {
					// 提示内容
					Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
					emptyLayout.setVisibility(View.VISIBLE);
					emptyLayout.setOnClickListener(new OnClickListener() {
		     			public void onClick(View v) {
		     				loadingLayout.setVisibility(View.VISIBLE);
		     				refreshTask();
		     			}
		     		});
					mAbPullToRefreshView.onHeaderRefreshFinish();
				} else {
					// 网络判断Action 表明网络正常，继续逻辑代码...
					// 有则继续处理
						if(AbAppUtil.isNetworkAvailable(getActivity())){
							 // 下拉
					    	if(!isTop){
					    		new SlideTask().execute(60);
					    	}
							currentPage = 1;
		            		refreshTask();
					    }else{
					    	Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
					    	emptyLayout.setVisibility(View.VISIBLE);
							emptyLayout.setOnClickListener(new OnClickListener() {
				     			public void onClick(View v) {
				     				loadingLayout.setVisibility(View.VISIBLE);
				     				refreshTask();
				     			}
				     		});
				    		mAbPullToRefreshView.onHeaderRefreshFinish();
						}   
				}
			}
		});
        mAbPullToRefreshView.setOnFooterLoadListener(new OnFooterLoadListener() {
        	//上拉刷新
			@Override
			public void onFooterLoad(AbPullToRefreshView view) {
				// Same offline checks as the header; only a connected device calls loadMoreTask,
				// and otherwise the footer spinner is closed here.
				if (CommonUtils.NO_NET) {
					// 提示内容
					Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
					mAbPullToRefreshView.onFooterLoadFinish();
				} else {
					// 网络判断Action 表明网络正常，继续逻辑代码...
					if(AbAppUtil.isNetworkAvailable(getActivity())){
        	        	loadMoreTask();
					}else{
						 Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
				    	 mAbPullToRefreshView.onFooterLoadFinish();
					}  
    	       }
			}
		});
		// Both the header and footer spinners use the same circular drawable.
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
		// Picks the item from the same list the adapter shows, by position.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), InspirationDetailsActivity.class);
				// Cached rows carry the server id in mid; a row without one falls back to its
				// local database id.
				if(mLists.size() != 0){
					if(mLists.get(position).getMid() != null){
						intent.putExtra("id",mLists.get(position).getMid());
					}else{
						intent.putExtra("id",mLists.get(position).getId()+"");
					}
					intent.putExtra("name",mLists.get(position).getName());
					intent.putExtra("time",mLists.get(position).getTime());
					intent.putExtra("username",mLists.get(position).getUsername());
					intent.putExtra("desc",mLists.get(position).getDesc());
					startActivity(intent);
				}else{	
					intent.putExtra("id",mList.get(position).getId()+"");
					intent.putExtra("name",mList.get(position).getName());
					intent.putExtra("time",mList.get(position).getTime());
					intent.putExtra("username",mList.get(position).getUsername());
					intent.putExtra("desc",mList.get(position).getDesc());
					startActivity(intent);
				}
			}
		});
        return view;
    }
	 
	    /**
	     * Paces SlideTask's background loop; an interruption is only printed and the loop goes on.
	     */
	    private void sleep(long mms) {
			try {
				Thread.sleep(mms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	    
	/**
	 * Fetches page 0 for type and order. onSuccess replaces mList only when the body contains
	 * "status" and a data array, and onFinish then shows the empty layout if mList is empty.
	 * Otherwise it clears the cache for num, rebuilds the adapter over mList, and, for the default
	 * order, writes each item back as a cached row. With NO_NET set, no request is made and the
	 * same display branch runs on whatever mList already holds.
	 */
	public void refreshTask(){
		
			 // The test holds for any non-zero height, so the downward slide starts unless
			 // mPlayHeight is 0.
			 if(mPlayHeight != -mPlayHeight){
				 new SlideTask().execute(40);
			 }
			 if(!CommonUtils.NO_NET){
				 HttpApi.getInstance(getActivity()).GetPhotoListingPosty(type,order,0,uid,new AbStringHttpResponseListener() {
					    //开始执行前
						@Override
						public void onStart() {
							// 显示列表
							mListView.setVisibility(View.VISIBLE);
						}
						//当一个http请求成功响应时调用       
						@Override
		              public void onSuccess(int statusCode, String content){
							// A plain text search for "status", not a parsed check; when data is
							// absent, mList keeps its earlier items.
							if(content.contains("status")){
								System.out.println("tuji"+content);
						JSONArray data = JSON.parseObject(content).getJSONArray("data");
						if(data!=null)
							 mList = JSON.parseArray(data.toString(), PhotosListing.class);
						}else{
							Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
						}
						}
							//在一个http请求失败时调用
						@Override
							public void onFailure(int statusCode, String content,Throwable error) {
								Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试", Toast.LENGTH_SHORT).show();
								// Closes the header here; onFinish still runs afterwards and
								// decides what to show from the current mList.
								mAbPullToRefreshView.onHeaderRefreshFinish();
							
		             }
						//当一个http请求被完成时调用
						@Override
		             public void onFinish(){
							 // Runs after both success and failure, so after a failed request the
							 // previous mList, if any, is shown again.
							 if(mList.size() == 0){
								 loadingLayout.setVisibility(View.GONE); 
								 emptyLayout.setVisibility(View.VISIBLE); 
								 mListView.setVisibility(View.GONE); 
								 emptyLayout.setOnClickListener(new OnClickListener() {
						     			public void onClick(View v) {
						     				loadingLayout.setVisibility(View.VISIBLE);
						     				refreshTask();
						     			}
						     		});
								 mAbPullToRefreshView.onHeaderRefreshFinish();
							 }else{
								 // Reloads mLists; if cached rows exist they are deleted and
								 // mLists is cleared, so the new adapter falls back to mList.
								 int i = queryDataBase();
						    	 if(i != 0){
						    		 try {
										photosListingDao.delete(mLists);//删除当前分类的缓存记录
										mLists.clear();
									} catch (SQLException e) {
										e.printStackTrace();
									}
						    		 mListView.setVisibility(View.VISIBLE);  
						    		 loadingLayout.setVisibility(View.GONE);
						    		 // A new adapter is built on every refresh rather than
						    		 // notifying the old one.
						    		 adapter = new ListAdapter();
					    			 mListView.setAdapter(adapter);
					    			 mAbPullToRefreshView.onHeaderRefreshFinish();
						    		 // Only default-order results are cached, so lists in another
						    		 // order never overwrite the category's cache.
						    		 if(order.equals("")){
				    					 for (int i1 = 0; i1 < mList.size(); i1++) {
				    						 // The single cachedPhoto object is refilled for each
				    						 // item and passed to addDatabase; the server id goes
				    						 // into mid and num tags the category.
				    						 cachedPhoto.setDesc(mList.get(i1).getDesc());
				    						 cachedPhoto.setMid(mList.get(i1).getId()+"");
				    						 cachedPhoto.setImg_id(mList.get(i1).getImg_id());
				    						 cachedPhoto.setImg_path(mList.get(i1).getImg_path());
											 cachedPhoto.setName(mList.get(i1).getName());
											 cachedPhoto.setPic_num(mList.get(i1).getPic_num());
											 cachedPhoto.setTime(mList.get(i1).getTime());
											 cachedPhoto.setUid(mList.get(i1).getUid());
											 cachedPhoto.setUsername(mList.get(i1).getUsername());
											 cachedPhoto.setNum(num);
											 addDatabase();
				    					 }
				    				 }
						    	 }else{
						    		 // No cached rows to remove: display and cache exactly as in
						    		 // the branch above.
						    		 mListView.setVisibility(View.VISIBLE);  
						    		 loadingLayout.setVisibility(View.GONE);
						    		 adapter = new ListAdapter();
					    			 mListView.setAdapter(adapter);
					    			 mAbPullToRefreshView.onHeaderRefreshFinish();
						    		 if(order.equals("")){
				    					 for (int i1 = 0; i1 < mList.size(); i1++) {
				    						 cachedPhoto.setDesc(mList.get(i1).getDesc());
				    						 cachedPhoto.setMid(mList.get(i1).getId()+"");
				    						 cachedPhoto.setImg_id(mList.get(i1).getImg_id());
				    						 cachedPhoto.setImg_path(mList.get(i1).getImg_path());
											 cachedPhoto.setName(mList.get(i1).getName());
											 cachedPhoto.setPic_num(mList.get(i1).getPic_num());
											 cachedPhoto.setTime(mList.get(i1).getTime());
											 cachedPhoto.setUid(mList.get(i1).getUid());
											 cachedPhoto.setUsername(mList.get(i1).getUsername());
											 cachedPhoto.setNum(num);
											 addDatabase();
				    					 }
				    				 }
						    	 }
							}
		              }
		          });
			 }else{
				 // Offline: no request is made, and the decision uses the mList already in memory.
				 if(mList.size() == 0){
					 loadingLayout.setVisibility(View.GONE); 
					 emptyLayout.setVisibility(View.VISIBLE); 
					 mListView.setVisibility(View.GONE); 
					 emptyLayout.setOnClickListener(new OnClickListener() {
			     			public void onClick(View v) {
			     				loadingLayout.setVisibility(View.VISIBLE);
			     				refreshTask();
			     			}
			     		});
				 }else{	
					 int i = queryDataBase();
			    	 if(i != 0){
			    		 
			    		 try {
								photosListingDao.delete(mLists);//删除当前分类的缓存记录
								mLists.clear();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						 
			    		 mListView.setVisibility(View.VISIBLE);  
			    		 loadingLayout.setVisibility(View.GONE);
			    		 adapter = new ListAdapter();
		    			 mListView.setAdapter(adapter);
		    			 mAbPullToRefreshView.onHeaderRefreshFinish();
			    		 if(order.equals("")){
	    					 for (int i1 = 0; i1 < mList.size(); i1++) {
	    						 cachedPhoto.setDesc(mList.get(i1).getDesc());
	    						 cachedPhoto.setMid(mList.get(i1).getId()+"");
	    						 cachedPhoto.setImg_id(mList.get(i1).getImg_id());
	    						 cachedPhoto.setImg_path(mList.get(i1).getImg_path());
								 cachedPhoto.setName(mList.get(i1).getName());
								 cachedPhoto.setPic_num(mList.get(i1).getPic_num());
								 cachedPhoto.setTime(mList.get(i1).getTime());
								 cachedPhoto.setUid(mList.get(i1).getUid());
								 cachedPhoto.setUsername(mList.get(i1).getUsername());
								 cachedPhoto.setNum(num);
								 addDatabase();
	    					 }
	    				 }
			    	 }else{
			    		 mListView.setVisibility(View.VISIBLE);  
			    		 loadingLayout.setVisibility(View.GONE);
			    		 adapter = new ListAdapter();
		    			 mListView.setAdapter(adapter);
		    			 mAbPullToRefreshView.onHeaderRefreshFinish();
			    		 if(order.equals("")){
	    					 for (int i1 = 0; i1 < mList.size(); i1++) {
	    						 cachedPhoto.setDesc(mList.get(i1).getDesc());
	    						 cachedPhoto.setMid(mList.get(i1).getId()+"");
	    						 cachedPhoto.setImg_id(mList.get(i1).getImg_id());
	    						 cachedPhoto.setImg_path(mList.get(i1).getImg_path());
								 cachedPhoto.setName(mList.get(i1).getName());
								 cachedPhoto.setPic_num(mList.get(i1).getPic_num());
								 cachedPhoto.setTime(mList.get(i1).getTime());
								 cachedPhoto.setUid(mList.get(i1).getUid());
								 cachedPhoto.setUsername(mList.get(i1).getUsername());
								 cachedPhoto.setNum(num);
								 addDatabase();
	    					 }
	    				 }
			    	 }
				 }
			 }  
		} 
		/**
		 * Requests the next page. currentPage goes up before the call and goes back when the
		 * request fails or the page does not exist, so the next pull asks for it again.
		 */
		public void loadMoreTask(){
	    	// Incremented before the request; onFailure and an "error" status undo it.
	    	currentPage = currentPage + 1;
			HttpApi.getInstance(getActivity()).GetPhotoListingPosty(type,order,currentPage,uid,new AbStringHttpResponseListener() {
				    //开始执行前
					@Override
					public void onStart() {}
					//当一个http请求成功响应时调用       
					@Override
	              public void onSuccess(int statusCode, String content){
						System.out.println("---->"+content);
						// An empty or null body changes nothing here.
						if (content != null && !"".equals(content)) {
							JSONObject jasonObject = JSONObject.parseObject(content);
							String status = jasonObject.getString("status");
							// The server reports a page past the end with status "error", shown to
							// the user as having reached the bottom.
							if ("error".equals(status)) {
								mList2.clear();
								currentPage = currentPage - 1;
								Toast.makeText(getActivity(), "已经到底啦", Toast.LENGTH_SHORT).show();
							} else {
							JSONArray data = jasonObject.getJSONArray("data");
							mList2 = JSON.parseArray(data.toString(), PhotosListing.class);
							}
						}
		          }
					//在一个http请求失败时调用
					@Override
	              public void onFailure(int statusCode, String content, Throwable error){
						mList2.clear();
						currentPage = currentPage - 1;
		             }
					//当一个http请求被完成时调用
					@Override
	              public void onFinish(){
						// Appends to whichever list the adapter is currently showing; adapter must
						// already exist from onCreateView or refreshTask.
						if(mLists.size() != 0){
							mLists.addAll(mList2);//加载新增数据，放入集合中
							adapter.notifyDataSetChanged();//通知listview加载新数据
							mAbPullToRefreshView.onFooterLoadFinish();//加载完毕关闭加载页面
						}else{
							mList.addAll(mList2);//加载新增数据，放入集合中
							adapter.notifyDataSetChanged();//通知listview加载新数据
							mAbPullToRefreshView.onFooterLoadFinish();//加载完毕关闭加载页面
						}
	              }
	          });
	 }
	/**
	 * Listens on the activity for ACTION_NAME; the receiver must be unregistered in onDestroy, as
	 * it is there.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	/**
	 * Animates the parent layout's top margin: a negative step moves from 0 down to -mPlayHeight,
	 * and a positive step moves from the current margin up to 0. Each step is published to the UI
	 * thread and followed by a 20 ms sleep, and onPostExecute applies the clamped final value.
	 */
	class SlideTask extends AsyncTask<Integer, Integer, Integer> {

		int slideDistance;

		@Override
		protected Integer doInBackground(Integer... params) {
			slideDistance = params[0];

			int topMargin = 0;

			while (true) {

				// 如果是上拉，则向上偏移
				if (slideDistance < 0) {

					// The upward slide starts from 0, not from the current margin. With a height
					// of 300 and a step of -60, it publishes -60, -120, -180 and -240, then
					// reaches -300, clamps and stops.
					topMargin = topMargin + slideDistance;
					if (topMargin <= -mPlayHeight) {
						topMargin = -mPlayHeight;
						break;
					}
				}

				// 如果是下拉，则向下偏移
				if (slideDistance > 0) {

					// Re-reads the shared params each pass, so each step builds on the value
					// onProgressUpdate last applied. From -300 with a step of 40, applied steps
					// give -260, -220 … -20, then 20, which is clamped to 0.
					topMargin = mParentMarginLayoutParams.topMargin + slideDistance;
					Log.v("TEST",topMargin+"=height");
					if (topMargin >= 0) {
						topMargin = 0;
						break;
					}
				}
				publishProgress(topMargin);
				sleep(20);
			}

			return topMargin;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.v("TOUCH", result+"=result");
			// Sets the final margin on the UI thread and clamps it to the range for the direction.
			mParentMarginLayoutParams.topMargin = result;
			if (slideDistance < 0) {
				if (mParentMarginLayoutParams.topMargin  < -mPlayHeight) {
					mParentMarginLayoutParams.topMargin = -mPlayHeight;
				}
			} else {
				if (mParentMarginLayoutParams.topMargin > 0) {
					mParentMarginLayoutParams.topMargin = 0;
				}
			}
			parentRelativeLayout.setLayoutParams(mParentMarginLayoutParams);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and applies each intermediate margin so the layout moves.
			mParentMarginLayoutParams.topMargin = values[0];
			parentRelativeLayout.setLayoutParams(mParentMarginLayoutParams);
		}
	}
    /**
     * Rows come from mLists when it is non-empty and from mList otherwise; getItem returns only
     * the position.
     */
    class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if(mLists.size() != 0){
				return mLists.size();
			}else{
				return mList.size();
			}
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int screenWidth;
			// The screen width is read for every row; only widths of exactly 480, 540, 720 or 1080
			// get size or margin changes, and any other width keeps the layout defaults.
			Display mDisplay = getActivity().getWindowManager().getDefaultDisplay(); //获取当前屏幕的大小
			screenWidth = mDisplay.getWidth(); //获取屏幕的宽
			ViewHolder holder=null;
			// A new downloader is made for every row, using the same placeholder image for the
			// loading, error and missing cases.
			mAbImageDownloader = new AbImageDownloader(getActivity());
			mAbImageDownloader.setType(2);//设置图片处理优化类型
			mAbImageDownloader.setLoadingImage(R.drawable.morentuk4);
			mAbImageDownloader.setErrorImage(R.drawable.morentuk4);
			mAbImageDownloader.setNoImage(R.drawable.morentuk4);
			// The holder is stored in the tag, so a recycled row skips the inflate and lookups.
			if(convertView==null){
				holder = new ViewHolder();
				//获得主布局
				convertView=View.inflate(getActivity(), R.layout.item_list, null);
				holder.im_num = (TextView) convertView.findViewById(R.id.im_num);
				holder.itemsIcon = (AbScaleImageView) convertView.findViewById(R.id.itemsIcon);
				holder.itemsText = (TextView) convertView.findViewById(R.id.itemsText);
				holder.itemsTitle = (TextView) convertView.findViewById(R.id.itemsTitle);
				holder.usernames = (TextView) convertView.findViewById(R.id.username);
				holder.li = (LinearLayout) convertView.findViewById(R.id.l1);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
	    	if(mLists.size() != 0){
				// Margins are set on the params objects in place, so changes stay on recycled
				// rows.
				if(screenWidth == 480){
					//适配屏幕宽度480
					holder.itemsTitle.setTextSize(16);  
					MarginLayoutParams mLayoutParams = (MarginLayoutParams) holder.itemsTitle
							.getLayoutParams();
					mLayoutParams.setMargins(0, 5,0, 0);

					holder.itemsText.setTextSize(13);
					MarginLayoutParams itemsTextMarginLayoutParams = (MarginLayoutParams) holder.itemsText
							.getLayoutParams();
					itemsTextMarginLayoutParams.setMargins(0, 5,0, 0);
					MarginLayoutParams linearLayoutParams = (MarginLayoutParams) 
							holder.li.getLayoutParams();
					linearLayoutParams.setMargins(0, 8,0, 0);
					holder.usernames.setTextSize(13);
					holder.usernames.setWidth(50);
					holder.im_num.setTextSize(13);
					holder.itemsIcon.setImageWidth(248);
					holder.itemsIcon.setImageHeight(160);
				}else if(screenWidth == 540){
					holder.itemsIcon.setImageWidth(280);
					holder.itemsIcon.setImageHeight(180);
					MarginLayoutParams itemsTextMarginLayoutParams = (MarginLayoutParams) holder.itemsText
							.getLayoutParams();
					itemsTextMarginLayoutParams.setMargins(0, 5,0, 0);
				}else if(screenWidth == 720){
					LayoutParams linearParams = holder.usernames.getLayoutParams(); //取控件username当前的布局参数
					linearParams.width = 120;// 控件的宽强制设成120
					linearParams.height = LayoutParams.WRAP_CONTENT;// 控件的高随内容自适应
					holder.usernames.setLayoutParams(linearParams);
					holder.itemsIcon.setImageWidth(378);
					holder.itemsIcon.setImageHeight(251);
					MarginLayoutParams imnumMarginLayoutParams = (MarginLayoutParams) holder.im_num
							.getLayoutParams();
					imnumMarginLayoutParams.setMargins(10, 0,10, 5);
				}else if(screenWidth == 1080){
					holder.itemsIcon.setImageWidth(560);
					holder.itemsIcon.setImageHeight(360);
					MarginLayoutParams itemsTextMarginLayoutParams = (MarginLayoutParams) holder.itemsText
							.getLayoutParams();
					itemsTextMarginLayoutParams.setMargins(0, 5,0, 0);
				}
				holder.usernames.setText(mLists.get(position).getUsername());
				holder.itemsText.setText(mLists.get(position).getDesc());
				holder.itemsTitle.setText(mLists.get(position).getName());
				holder.im_num.setText(mLists.get(position).getPic_num());
				mAbImageDownloader.setLoadingView(convertView
						.findViewById(R.id.progressBar));
				// A fixed suffix is added to the image path before download, and the row's
				// progressBar serves as the loading view.
				mAbImageDownloader.display(holder.itemsIcon,mLists.get(position).getImg_path()+"!w300xh300");
			}else{
				if(screenWidth == 480){
					holder.itemsIcon.setImageWidth(248);
					holder.itemsIcon.setImageHeight(160);
				}else if(screenWidth == 540){
					holder.itemsIcon.setImageWidth(280);
					holder.itemsIcon.setImageHeight(180);
					MarginLayoutParams itemsTextMarginLayoutParams = (MarginLayoutParams) holder.itemsText
							.getLayoutParams();
					itemsTextMarginLayoutParams.setMargins(0, 5,0, 0);
				}else if(screenWidth == 720){
					holder.itemsIcon.setImageWidth(378);
					holder.itemsIcon.setImageHeight(251);
				}else if(screenWidth == 1080){
					holder.itemsIcon.setImageWidth(560);
					holder.itemsIcon.setImageHeight(360);
					MarginLayoutParams itemsTextMarginLayoutParams = (MarginLayoutParams) holder.itemsText
							.getLayoutParams();
					itemsTextMarginLayoutParams.setMargins(0, 5,0, 0);
				}
				holder.usernames.setText(mList.get(position).getUsername());
				holder.itemsText.setText(mList.get(position).getDesc());
				holder.itemsTitle.setText(mList.get(position).getName());
				holder.im_num.setText(mList.get(position).getPic_num());
				mAbImageDownloader.setLoadingView(convertView
						.findViewById(R.id.progressBar));
				mAbImageDownloader.display(holder.itemsIcon,mList.get(position).getImg_path()+"!w300xh300");
			}
			
			return convertView;
		}
		/**
		 * Holds the row's child views, which are looked up once per inflated row.
		 */
		class ViewHolder{
			TextView im_num;
			TextView usernames;
			AbScaleImageView itemsIcon;
			TextView itemsText,itemsTitle;
			LinearLayout li;
		}
	}
	/**
	 * A single reusable row that refreshTask fills before each addDatabase call.
	 */
	PhotosListing cachedPhoto = new PhotosListing();
	/**
	 * Inserts the current contents of cachedPhoto; on SQLException the row is skipped and the
	 * error printed.
	 */
	private void addDatabase(){
		try {
			photosListingDao.create(cachedPhoto);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * databaseHelper comes from OpenHelperManager and is released in onDestroy; dataHelper is a
	 * separate instance made directly and closed in onDestroyView.
	 */
	private DataHelper databaseHelper = null;
	private DataHelper dataHelper;
    /**
     * Obtains the managed helper on first use and reuses it afterwards.
     */
    private DataHelper getHelper() {  
      if (databaseHelper == null) {  
        databaseHelper = OpenHelperManager.getHelper(getActivity(), DataHelper.class);  
      }  
      return databaseHelper;  
    }
    /**
     * The "compositor" extra becomes the new order. For the default order the category's cache is
     * cleared first, so the refresh below re-caches fresh rows, and paging restarts.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				order = intent.getStringExtra("compositor");
				if(order.equals("")){
		    		int k = queryDataBase();
		    		if(k != 0){
		    			try {
		    				photosListingDao.delete(mLists);
		    				mLists.clear();
						} catch (SQLException e) {
							e.printStackTrace();
						}
		    		}
		    	}
			    currentPage = 1;
			    refreshTask();
			}
		}
	};
	/**
	 * Replaces mLists with every row whose num matches through LIKE, so num is used as a pattern.
	 * Returns 1 when any row is found and 0 otherwise, including after an SQLException. It also
	 * swaps photosListingDao for the helper's DAO.
	 */
	private int queryDataBase() {
		int j = 0;
		try {
			databaseHelper = getHelper();
			photosListingDao = databaseHelper.getPhotosListing();
			// Both branches run the same query; the clear first empties the old list object before
			// it is replaced.
			if (mLists.size() != 0) {
				mLists.clear();
				mLists = photosListingDao.queryBuilder()
						.where().like("num", num).query();
			} else {
				mLists = photosListingDao.queryBuilder()
						.where().like("num", num).query();
			}
			if (mLists.size() != 0) {
				j = 1;
			} else {
				j = 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return j;
	}
    @Override
	public void onDestroy() {
		// Undoes the registration made in onCreateView and releases the managed helper only if
		// queryDataBase obtained it.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}
    @Override
	public void onDestroyView() {
		// Closes the helper that onCreateView created for its own DAO.
		dataHelper.close();
		super.onDestroyView();
	}
    @Override
    public void onResume() {
    	super.onResume();
    	// Resets the shared touch status so a resumed screen starts a new decision; analytics page
    	// tracking begins under "MainScreen".
    	CURRENTSTUATS = INIT_STUATS;
    	MobclickAgent.onPageStart("MainScreen"); 
    }
    @Override
    public void onPause() {
    	super.onPause();
    	// Ends the analytics page started in onResume.
    	MobclickAgent.onPageEnd("MainScreen");
    }
}
