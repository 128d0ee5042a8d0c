/*
 * Runs the gallery's home screen. It shows a pull-to-refresh grid of images with two or three
 * columns, a left drawer menu and a right drawer that holds brand fragments. On creation it reads
 * cached images and brands through ORMLite DAOs, then either shows the cache or starts a header
 * refresh. A successful refresh calls HttpApi for page one, replaces the ImagePath table with that
 * page and refills imageUrl, the list every grid adapter is built with. Footer loads append later
 * pages to the same list. The fields tag and type and the sort label feed each image request, and
 * broadcasts from other screens change that filter or hand back the image list.
 */
package com.velnono.decorationgallery.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.bitmap.AbImageCache;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.ImageGridAdapter;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.Brand;
import com.velnono.decorationgallery.entity.ImagePath;
import com.velnono.decorationgallery.entity.JsonBrand;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.fragment.MainLeftMenuFragment;
import com.velnono.decorationgallery.fragment.MainRightFourMenuFragment;
import com.velnono.decorationgallery.fragment.MainRightOneMenuFragment;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.receiver.MyBroadCastReceiver;
import com.velnono.decorationgallery.receiver.NetBroadcastReceiver;
import com.velnono.decorationgallery.util.CommonUtils;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for its own views and both pull-to-refresh callbacks. The fields below are shared
 * between initView, the HTTP listeners, the drawer listener and the broadcast receivers.
 */
@SuppressLint("NewApi")
public class MainActivity extends AbActivity implements OnClickListener,AbPullToRefreshView.OnHeaderRefreshListener,AbPullToRefreshView.OnFooterLoadListener{
	
	private TextView newtv,hottv,weekhottv;
	private Animation operatingAnim;
	/**
	 * Action that mBroadcastReceiver listens for; the sender puts the new tag in the "Message"
	 * extra.
	 */
	private static final String ACTION_NAME ="com.tongyang.main";
	/**
	 * Preferences file that setGuideds writes isHome=false into on every creation.
	 */
	private static final String HOMEPAGE_NAME = "shouye_jiemian";// 设置首页的属性名
	/**
	 * Preferences file where setGuided stores the first three characters of the version name under
	 * isFirstIn.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";// 保存软件版本号
	
	/**
	 * Filled lazily by getHelper through OpenHelperManager and released in onDestroy; dataHelper
	 * below is a separate instance built in onCreate and closed directly.
	 */
	private DataHelper databaseHelper = null;
	private DataHelper dataHelper;
	private RelativeLayout main_im;
	private RelativeLayout textLayoutOne,textLayoutTwo,textLayoutThree,textLayoutFour;
	private TextView tvOne,tvTwo,tvThree,tvFour,imageNum;
	private TextView goodsState;
	private RelativeLayout mainTop,fristNullRl;
	private ImageView mainMenu;
	private ImageView nullImage;
	private ImageView roateimage;
	private ListView listView;
	private AbPullToRefreshView mAbPullToRefreshView;
	private GridView mGridView = null ;
	private Button moreBtn;
	
	private DrawerLayout mDrawerLayout;
	
	private ArrayList<Integer> imageId;
	private JsonImage jsonImage;
	
	private PopupWindow popupWindow;
	int width;
	/**
	 * True while the grid shows two columns; the moreBtn branch of onClick flips it each time it
	 * swaps layouts.
	 */
	private boolean isTwoOrThree = true;
	private View inPop;
	/**
	 * Mirrors the left drawer state. The drawer listener, the guide dismiss, the top bar click and
	 * the back key all read or write it.
	 */
	private boolean lefMenuIsOpen = false;
	/**
	 * Set at the start of refreshTask and cleared in its onFinish; the failure branch checks it
	 * before showing the offline placeholder.
	 */
	private boolean isPull = false;
	/**
	 * Page last requested. refreshTask resets it to 1, loadMoreTask raises it before each request
	 * and lowers it again on failure.
	 */
	private int currentPage = 1;
	private FragmentManager fragmentManager;
	private SharedPreferences sp;
	private Editor editor;
	private RelativeLayout roateRl;
	private SharedPreferences imageSP;
	private Editor imagePathEditor;
	private ImageGridAdapter mGridAdapter = null;
	private List<ImagePath> mList = new ArrayList<ImagePath>();
	private List<Brand> brandList = new ArrayList<Brand>();
	/**
	 * Grid data source. It is mutated in place rather than replaced, because every
	 * ImageGridAdapter built in this class receives this same list.
	 */
	private List<String> imageUrl;
	private static HttpApi api = null;
	
	private Dao<ImagePath, Integer> imagepathDao;
	private Dao<Brand, Integer> brandDao;
	
	private Dialog dialog;
	/**
	 * Sort labels shown in the popup; geteGoodsState turns the chosen label into the request
	 * value.
	 */
	private String[] title = new String[]{"最新","今日最热","本周最热"};
	private String versionName = "";
	/**
	 * Filter arguments passed to getImagesByJson. tag comes from mBroadcastReceiver; type is the
	 * stored brandId as text.
	 */
	private String tag = "";
	private String type = "";
	/**
	 * Number of cached image rows found at startup.
	 */
	private int sqlHave = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: update check, home flag, network receiver, version save, DAO creation, then
		// initView. initView reassigns imagepathDao and brandDao through queryDataBase and
		// queryBrandDataBase, so the grid works with the DAOs from getHelper.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		UmengUpdateAgent.update(this);
		setGuideds();
		registerReceiver();
		try {
			// The version is cut to its first three characters, e.g. "2.1.4" becomes "2.1". A
			// shorter name makes substring throw; the catch logs it and nothing is saved.
			versionName = this.getVersionName();
			this.setGuided(versionName.substring(0,3));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dataHelper = new DataHelper(this);
		ConnectionSource connectionSource = new AndroidConnectionSource(dataHelper);
		try {
			imagepathDao = DaoManager.createDao(connectionSource, ImagePath.class);
			brandDao = DaoManager.createDao(connectionSource, Brand.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.initView();
	}

	private void initView() {
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		// 1 when the ImagePath table has rows, 0 when it is empty or the query failed. This value
		// picks the startup spinner and the offline placeholder below.
		int i =queryDataBase();
		
		sqlHave = mList.size();
		api = HttpApi.getInstance(this);
		jsonImage = new JsonImage();
		// jsonBrand must exist before the brand branch below, because both loadAllBrand and the
		// cached path call setData on it.
		jsonBrand = new JsonBrand();
		
		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel width; exactly 1080 selects the larger cell sizes and spacing further down.
		width = display.getWidth();
		display.getHeight();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout1);
		
		initTitleView();
		
		registerBoradcastReceiver();
		
		mAbPullToRefreshView = (AbPullToRefreshView)findViewById(R.id.content);
		fristNullRl = (RelativeLayout) findViewById(R.id.main_null_image);
		nullImage = (ImageView) findViewById(R.id.main_content_image);
		mGridView = (GridView)findViewById(R.id.mGridView);
		moreBtn =(Button) findViewById(R.id.moreBtn);
		
		textLayoutOne= (RelativeLayout) findViewById(R.id.main_top_rl);
		textLayoutTwo = (RelativeLayout) findViewById(R.id.main_top_rl1);
		textLayoutThree = (RelativeLayout) findViewById(R.id.main_top_rl2);
		textLayoutFour =(RelativeLayout) findViewById(R.id.main_top_rl3);
		
		tvOne = (TextView) findViewById(R.id.main_tv_one);
		tvTwo = (TextView) findViewById(R.id.main_tv_two);
		tvThree = (TextView) findViewById(R.id.main_tv_three);
		tvFour = (TextView) findViewById(R.id.main_tv_more);
		imageNum = (TextView) findViewById(R.id.main_imagenum);
		mainMenu = (ImageView) findViewById(R.id.main_menu);
		roateimage = (ImageView) findViewById(R.id.roateimage);
		roateRl = (RelativeLayout) findViewById(R.id.roateRl);
		// "User" holds uid, imageSum, isClear, topMenuIndex and isMessage; "Image" holds brandId
		// and the guide flags.
		sp = getSharedPreferences("User",MODE_PRIVATE);
		imageSP = getSharedPreferences("Image",MODE_PRIVATE);
		editor = sp.edit();
		imagePathEditor = imageSP.edit();
		
		// With no cached images the grid is hidden and roateimage spins at a constant rate. It
		// stays until refreshTask's onFinish hides roateRl.
		if(i ==0){
			roateRl.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			roateimage.startAnimation(operatingAnim);
		}
		// The first-use guide shows while showDrawing is true, which is the default. Closing it by
		// any means stores false and opens the left drawer.
		isGuide = imageSP.getBoolean("showDrawing", true);
		if(isGuide){
			final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
			dialog.setContentView(R.layout.guide_details);
			ImageView iv = (ImageView) dialog.findViewById(R.id.ivNavigater_clickable);
			iv.setBackgroundResource(R.drawable.drawing_guide);
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// A tap writes the flag here, and the dismiss listener writes it again, so a
					// back-key dismissal also counts as seen.
					imagePathEditor.putBoolean("showDrawing", false);
					imagePathEditor.commit();
				}
			});
			dialog.show();
			// The listener is attached after show(), which still works because the dialog only
			// fires it on a later dismissal.
			dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					imagePathEditor.putBoolean("showDrawing", false);
					imagePathEditor.commit();
					mDrawerLayout.openDrawer(Gravity.LEFT);
					lefMenuIsOpen = true;
				}
			});
		}
		
		// Keeps lefMenuIsOpen and the menu icon in step when the user swipes the drawers. It also
		// shows a second guide the first time the left drawer opens.
		mDrawerLayout.setDrawerListener(new DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				if(drawerView.getId() ==R.id.main_left){
					lefMenuIsOpen = true;
					mainMenu.setBackgroundResource(R.drawable.dd_2);
					// Reuses the isGuide field. showDrawer is written only when that second dialog
					// is dismissed.
					isGuide = imageSP.getBoolean("showDrawer", true);
					if(isGuide){
						final Dialog dialog = new Dialog(MainActivity.this, R.style.Dialog_Fullscreen);
						dialog.setContentView(R.layout.guide_details);
						ImageView iv = (ImageView) dialog.findViewById(R.id.ivNavigater_clickable);
						iv.setBackgroundResource(R.drawable.drawer_guide);
						iv.setOnClickListener(new OnClickListener() {
						@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						dialog.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								imagePathEditor.putBoolean("showDrawer", false);
								imagePathEditor.commit();
							}
						});
					}
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				if(drawerView.getId()==R.id.main_left){
					lefMenuIsOpen = false;
					mainMenu.setBackgroundResource(R.drawable.dd);
				}
			}
			});
		
		// A non-zero isClear forces a network refresh even when rows are cached; the double-back
		// exit resets it to 0.
		int isClear = sp.getInt("isClear", 0);
		// A brandId of 0, the default, becomes an empty type, meaning no brand filter; for example
		// 7 becomes "7".
		type = imageSP.getInt("brandId", 0)+"";
		if(("0").equals(type)){
			type = "";
		}
		Log.v("TY","isClear"+isClear);
		Log.v("TY","mList"+mList.size());
		
		// Push is enabled only while isMessage is true (default true), but onAppStart is called
		// either way.
		if(sp.getBoolean("isMessage", true)){
			PushAgent mPushAgent = PushAgent.getInstance(this);
			
			mPushAgent.enable();
			String device_token = UmengRegistrar.getRegistrationId(this);
			Log.v("TEST",device_token+"=device_token");
		}
		PushAgent.getInstance(this).onAppStart();
		
		// Only status 0 acts here. With an empty cache it swaps the grid for the fristNullRl
		// placeholder, and tapping that placeholder retries.
		int netstaut = api.isNetworkAvailable(this);
		if(netstaut == 2||netstaut == 3){
			
		}else if(netstaut == 0){
			if(i == 0){
				mAbPullToRefreshView.setVisibility(View.GONE);
				fristNullRl.setVisibility(View.VISIBLE);
			}
		}
		
		textLayoutOne.setOnClickListener(this);
		textLayoutTwo.setOnClickListener(this);
		textLayoutThree.setOnClickListener(this);
		textLayoutFour.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		fristNullRl.setOnClickListener(this);
		
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setOnFooterLoadListener(this);
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		
		// Base two-column layout; STRETCH_COLUMN_WIDTH widens the columns to fill the row.
		mGridView.setColumnWidth(300);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setHorizontalSpacing(4);
		mGridView.setNumColumns(2);
		
		mGridView.setPadding(5, 5,5,5);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(4);
		
		// With no cached brands they are fetched, and the fetch also fills the labels. Otherwise
		// the labels come from rows with typeId "0", which loadAllBrand gives to top-level brands.
		// Each label's tag holds the brand id that onClick reads back.
		if(queryBrandDataBase()==0){
			this.loadAllBrand();
		}else{
			try {
				brandList=brandDao.queryBuilder().where().like("typeId", "0").query();
				jsonBrand.setData(brandList);
				TextView[] tvs = {tvOne, tvTwo, tvThree};
				// The bound covers lists with fewer than three brands. Labels left unset keep a
				// null tag, so their clicks do nothing.
				for(int j=0;j<3&&j<brandList.size();j++){
					tvs[j].setText(brandList.get(j).getName());
					tvs[j].setTag(brandList.get(j).getId());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The left menu fragment is installed here and again in onStart.
		fragmentManager = getSupportFragmentManager();
		MainLeftMenuFragment menu = new MainLeftMenuFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.main_left,menu).commit();
		
		
		imageUrl = new ArrayList<String>();
		// The cache is shown only when it is non-empty and isClear is 0. Otherwise
		// headerRefreshing starts the pull view's refresh, which reaches refreshTask through
		// onHeaderRefresh.
		if(mList.size()!=0&&isClear ==0){
			for(int j=0;j<mList.size();j++){
				imageUrl.add(mList.get(j).getPath());
			}
			jsonImage.setData(mList);
			imageNum.setText(sp.getString("imageSum","")+"张");
		}else{
			
			mAbPullToRefreshView.headerRefreshing();
		}
		
		// Screens 1080 pixels wide get 532x530 cells with 10px spacing; all others get 352x352.
		if(width == 1080){
			mGridView.setHorizontalSpacing(10);
			mGridView.setVerticalSpacing(10);
			mGridAdapter = new ImageGridAdapter(this, 532, 530, width, 2, imageUrl);
			
		}else{
			mGridAdapter = new ImageGridAdapter(this, 352, 352, width, 2, imageUrl);
		}
		mGridView.setAdapter(mGridAdapter);
		
		mGridView.setOnItemClickListener(itemClickListener);
		// Defaults to the first label and is forced to 0 when type is empty, so no label is
		// highlighted. The active label is green (153,199,0); the others are grey (102,102,102).
		int menuIndex = sp.getInt("topMenuIndex", 1);
		if("".equals(type))menuIndex=0;
		if(menuIndex ==1){
			tvOne.setTextColor(Color.rgb(153, 199, 0));
			tvTwo.setTextColor(Color.rgb(102,102,102));
			tvThree.setTextColor(Color.rgb(102,102,102));
			tvFour.setTextColor(Color.rgb(102,102,102));
		}else if(menuIndex ==2){
			tvTwo.setTextColor(Color.rgb(153, 199, 0));
			tvOne.setTextColor(Color.rgb(102,102,102));
			tvThree.setTextColor(Color.rgb(102,102,102));
			tvFour.setTextColor(Color.rgb(102,102,102));
		}else if(menuIndex ==3){
			tvThree.setTextColor(Color.rgb(153, 199, 0));
			tvTwo.setTextColor(Color.rgb(102,102,102));
			tvOne.setTextColor(Color.rgb(102,102,102));
			tvFour.setTextColor(Color.rgb(102,102,102));
		}else if(menuIndex==4){
			tvFour.setTextColor(Color.rgb(153, 199, 0));
			tvTwo.setTextColor(Color.rgb(102,102,102));
			tvOne.setTextColor(Color.rgb(102,102,102));
			tvThree.setTextColor(Color.rgb(102,102,102));
		}
		// The right drawer starts with a fixed brand id 6 and label "空间", whatever the loaded
		// labels hold. loadAllBrand replaces it with the first fetched brand.
		MainRightOneMenuFragment mromf = new MainRightOneMenuFragment();
		Bundle bundle=new Bundle();
		Log.v("TAG", "activity"+tvOne.getTag());
		bundle.putInt("brandId", 6);
		bundle.putString("brandStr", "空间");
		mromf.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.main_right,mromf).commit();
	}
	
	/**
	 * The top bar toggles the left drawer, main_im opens the sort popup, and goodsState is the
	 * label that geteGoodsState reads.
	 */
	private void initTitleView() {
		mainTop = (RelativeLayout) findViewById(R.id.mian_top_content);
		main_im = (RelativeLayout) findViewById(R.id.main_im);
		goodsState = (TextView) findViewById(R.id.main_goodtate);
		mainTop.setOnClickListener(this);
		main_im.setOnClickListener(this);
	}

	/**
	 * Binds the three popup text fields from an already inflated popup view.
	 */
	private void initPopView(View view) {
		newtv = (TextView) view.findViewById(R.id.pop_new);
		hottv = (TextView) view.findViewById(R.id.pop_hot);
		weekhottv = (TextView) view.findViewById(R.id.pop_week_hot);
	}


	
	
	
	/**
	 * When CommonUtils.NO_NET is set no request is made, so onFooterLoadFinish must be called here
	 * to end the footer animation.
	 */
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		if(CommonUtils.NO_NET==false){
			loadMoreTask();
		}else{
			showToast("本次不能访问网络!");
			mAbPullToRefreshView.onFooterLoadFinish();
		}
	}

	/**
	 * Same rule as onFooterLoad: with no network the header animation is finished directly instead
	 * of by refreshTask's onFinish.
	 */
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		if(CommonUtils.NO_NET==false){
			refreshTask();
		}else{
			showToast("本次不能访问网络!");
			mAbPullToRefreshView.onHeaderRefreshFinish();
		}
	}
	
	
	/**
	 * Top-level brand list. Non-null data lets the top labels open the right drawer, and the
	 * fourth label passes the whole object on.
	 */
	private JsonBrand jsonBrand;
	/**
	 * On success each top-level brand is saved with typeId "0". One getTagInBrand request is
	 * started per brand to save its children. The first three brands are written into the labels,
	 * and the first one is shown in the right drawer.
	 */
	private void loadAllBrand() {
		api.getAllBrand(new AbStringHttpResponseListener() {
			private String str = null;
			private int netWorkState = 0;
			// This brandList belongs to the listener and hides the activity field of the same
			// name.
			private List<Brand> brandList = null;
			@Override
			public void onStart() {
				// 获取当前网络连接类型、可用性
				netWorkState = api.isNetworkAvailable(MainActivity.this);
	
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "loadAllBrand onSuccess" + content);
				str = content;
				// A null or empty body is ignored without a message.
				if(str!=null&&!str.equals("")){
					JSONObject rootObject = JSONObject.parseObject(str);
					String status = rootObject.getString("status");
					String message = rootObject.getString("message");
					if ("success".equals(status)) {
						JSONArray jsonArray = rootObject.getJSONArray("data");
						brandList = JSON.parseArray(jsonArray.toString(), Brand.class);
						jsonBrand.setData(brandList);
						for(int i=0;i<brandList.size();i++){
							Brand brand = brandList.get(i);
							brand.setTypeId("0");
							addBrandDatabase(brand);
							getTagInBrand(brand.getId());
						}
						
						for(int i=0;i<3&&i<brandList.size();i++){
							Brand brand = brandList.get(i);
							switch (i) {
							case 0:
								try{
									tvOne.setText(brand.getName());
									tvOne.setTag(brand.getId());
									MainRightOneMenuFragment mromf = new MainRightOneMenuFragment();
									Bundle bundle=new Bundle();
									Log.v("TAG", "activity"+tvOne.getTag());
									// Reads back the id just stored as the tag so the fragment and
									// the label always agree.
									bundle.putInt("brandId", (Integer) tvOne.getTag());
									bundle.putString("brandStr", tvOne.getText().toString());
									mromf.setArguments(bundle);
									fragmentManager.beginTransaction().replace(R.id.main_right,mromf).commit();
								}catch (Exception e) {
									e.printStackTrace();
								}
							
								break;
							case 1:
								tvTwo.setText(brand.getName());
								tvTwo.setTag(brand.getId());
								break;	
							case 2:
								tvThree.setText(brand.getName());
								tvThree.setTag(brand.getId());
								break;

							default:
								break;
							}
						}
					}else{
						showToast("网络不可用，请检查或稍后重试。"+message);
						
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.v("TAG", "onFailure"+error.getMessage());
				showToast("网络不可用，请检查或稍后重试。");
			}
			@Override
			public void onFinish() {
				Log.v("TAG", "onFinish");
			}
		});
	}
	/**
	 * The page is raised before the request and lowered on failure, so a retry asks again for the
	 * same page. For example, page 3 requests "4", and a failure puts it back to 3.
	 */
	private void loadMoreTask() {
		
		currentPage++;
		
		String goodstateStr = geteGoodsState();
		
		String uid = sp.getString("uid", "");
		Log.v("TY","loadMoreTask type="+type);
		Log.v("TY","loadMoreTask tag="+tag);
		api.getImagesByJson(tag,goodstateStr,currentPage+"",uid,type, new AbStringHttpResponseListener() {
			private String str = null;
			private int networkstate = 0;
			private List<ImagePath> loadList = null;
			@Override
			public void onStart() {
				networkstate = api.isNetworkAvailable(MainActivity.this);
				imageNum.setText("加载中....");
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess");
				Log.v("TAG", "content" + content);
				str = content;
				if(str!=null&&!str.equals("")){
					JSONObject rootObject = JSONObject.parseObject(str);
					String status = rootObject.getString("status");
					String message = rootObject.getString("message");
					// The saved total replaces the loading text before the status is checked.
					imageNum.setText(sp.getString("imageSum","")+"张");
					if ("success".equals(status)) {
						JSONArray jsonArray = rootObject.getJSONArray("data");
						loadList = JSON.parseArray(jsonArray.toString(), ImagePath.class);
						for(int i=0;i<loadList.size();i++){
							ImagePath mImage = loadList.get(i);
							imageUrl.add(mImage.getPath());
							// Each new row goes to both imageUrl and jsonImage's data, keeping
							// grid positions equal to the detail screen's indices. Later pages are
							// not written to the database.
							jsonImage.getData().add(mImage); 
						}
						mGridAdapter.notifyDataSetChanged();
					}else{
						// A non-success status is taken as the end of the list.
						showToast("已经到底啦");
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.v("TAG", "onFailure");
				Log.v("TAG", "onFailure" + error.getMessage());
				currentPage--;
				imageNum.setText(sp.getString("imageSum","")+"张");
				showToast("网络不可用，请检查或稍后重试。");
			}
			@Override
			public void onFinish() {
				Log.v("TAG", "onFinish");
				
				// Runs after success or failure, so the footer animation always ends.
				mAbPullToRefreshView.onFooterLoadFinish();
			}
		});
	}

	
	
	
	/**
	 * Reloads page one with the current filter, sort label and uid, and replaces both the
	 * on-screen list and the cached table.
	 */
	public void refreshTask() {
		
		isPull = true;
		
		String goodstateStr = geteGoodsState();
		
		String uid = sp.getString("uid", "");
		// A tag equal to the brand type is dropped so the request carries only the type. For
		// example, tag "7" with type "7" sends tag "".
		if(tag.equals(type)){
			tag="";
		}
		Log.v("TEST","tag"+tag);
		Log.v("TEST","type"+type);
		Log.v("TEST","goodstateStr"+goodstateStr);
		Log.v("TEST","uid"+uid);
		// Reset before the request so the next footer load asks for page 2.
		currentPage = 1;
		api.getImagesByJson(tag,goodstateStr,1+"",uid,type,new AbStringHttpResponseListener() {
			private String str = null;
			private int networkstate = 0;
			@Override
			public void onStart() {
				networkstate = api.isNetworkAvailable(MainActivity.this);
				imageNum.setText("刷新中....");
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "content" + content);
				str = content;
				if(str!=null&&!str.equals("")){
					// Any non-empty body swaps the offline placeholder back for the grid.
					mAbPullToRefreshView.setVisibility(View.VISIBLE);
					fristNullRl.setVisibility(View.GONE);
					JSONObject rootObject = JSONObject.parseObject(str);
					String status = rootObject.getString("status");
					String message = rootObject.getString("message");
					// Both lists are cleared before the status check. The server's message field
					// is shown and stored as the image total, e.g. "120" shows as "120张".
					imageUrl.clear();
					mList.clear();
					imageNum.setText(message+"张");
					editor.putString("imageSum", message);
					editor.commit();
					if ("success".equals(status)) {
						try {
							// The table is wiped before inserting so the cache holds only this
							// page. A failed delete is logged and the inserts still run.
							imagepathDao.deleteBuilder().delete();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						JSONArray jsonArray = rootObject.getJSONArray("data");
						// mList becomes a new list, while imageUrl stays the same object and is
						// refilled in the same order, so grid index i matches jsonImage index i.
						mList = JSON.parseArray(jsonArray.toString(), ImagePath.class);
						for(int i=0;i<mList.size();i++){
							ImagePath mImage = mList.get(i);
							imageUrl.add(mImage.getPath());
							addDatabase(mImage);
						}
						jsonImage.setData(mList);
					} else {
						showToast("网络不可用，请检查或稍后重试。"+message);
					}
					
				}
				// Runs even for an empty body, so the grid redraws from whatever imageUrl holds.
				mGridAdapter.notifyDataSetChanged();
				mGridView.setVisibility(View.VISIBLE);
				
			
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.v("TAG", "onFailure" + error.getMessage());
				// The placeholder replaces the grid only when the grid has no child views, so an
				// already filled screen keeps its images.
				if(isPull==true){
					if(mGridView.getChildCount()==0){
						mAbPullToRefreshView.setVisibility(View.GONE);
						fristNullRl.setVisibility(View.VISIBLE);
					}

				}
				showToast("网络不可用，请检查或稍后重试。");
			}
			@Override
			public void onFinish() {
				Log.v("TAG", "onFinish");
				// Clears the pull flag, ends the header animation and hides the startup spinner
				// after success or failure.
				isPull = false;
				mAbPullToRefreshView.onHeaderRefreshFinish();
				roateRl.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Child brands are saved with typeId set to the parent id as text, e.g. parent 12 gives "12".
	 * Nothing on screen changes.
	 */
	private void getTagInBrand(final int brandId) {
		api.getTagInBrand(brandId, new AbStringHttpResponseListener() {
			private String str = null;
			private List<Brand> chileBrandList = null;
			private int networkstate = 0;
			@Override
			public void onStart() {
				Log.v("TAG", "onStart");
				networkstate = api.isNetworkAvailable(MainActivity.this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				Log.v("TAG", "onSuccess");
				Log.v("TAG", "getTagInBrand" + content);
				str = content;
				if(str!=null){
					JSONObject rootObject = JSON.parseObject(str);
					String status = rootObject.getString("status");
					if ("success".equals(status)) {
						JSONArray jsonArray = rootObject.getJSONArray("data");
						chileBrandList = JSON.parseArray(jsonArray.toString(),Brand.class);
						for(int i=0;i<chileBrandList.size();i++){
							Brand brand = chileBrandList.get(i);
							brand.setTypeId(brandId+"");
							addBrandDatabase(brand);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				
				Toast.makeText(MainActivity.this, "网络不可用，请检查或稍后重试。", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFinish() {
				Log.v("TAG", "onFinish  ");
			}
		});
	}
	
	/**
	 * Maps the label to the request value: "最新" to "new", "今日最热" to an empty string, "本周最热" to
	 * "week". Any other text is returned unchanged.
	 */
	private String geteGoodsState() {
		String goodstateStr = (String) goodsState.getText();
		if(goodstateStr.equals("最新")){
			goodstateStr = "new";
		}else if(goodstateStr.equals("今日最热")){
			goodstateStr = "";
		}else if(goodstateStr.equals("本周最热")){
			goodstateStr = "week";
		}
		return goodstateStr;
	}

	/**
	 * Set by label clicks and persisted under topMenuIndex. mBroadcastReceiver reads it, and it
	 * starts at 0 on each launch, so no label is recolored until one is clicked.
	 */
	private int topMenuIndex=0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mian_top_content:
			// Opening the left drawer also closes the right one.
			if(!lefMenuIsOpen){
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
				mainMenu.setBackgroundResource(R.drawable.dd_2);
				lefMenuIsOpen = true;
			}else{
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				mainMenu.setBackgroundResource(R.drawable.dd);
				lefMenuIsOpen = false;
			}
			break;
		case R.id.main_im:
			// x is a quarter of the screen width, e.g. 180 on a 720-pixel screen, and is used as
			// the popup's horizontal offset.
			int y = v.getBottom()*3/2;
			int x = getWindowManager().getDefaultDisplay().getWidth()/4;
			showPopupWindow(x, y);
			break;
		// topMenuIndex changes even when the guard fails, but it is persisted only when the brand
		// list and the label's tag are both present.
		case R.id.main_top_rl:
			topMenuIndex=1;
			if(jsonBrand.getData() !=null&&tvOne.getTag()!=null){
				MainRightOneMenuFragment mromf = new MainRightOneMenuFragment();
				Bundle bundle=new Bundle();
				// Turns the boxed tag into text and parses it, so an Integer tag of 12 gives 12.
				int id = Integer.parseInt(tvOne.getTag()+"");
				bundle.putInt("brandId", id);
				bundle.putString("brandStr", tvOne.getText().toString());
				mromf.setArguments(bundle);
				fragmentManager.beginTransaction().replace(R.id.main_right,mromf).commit();
				mDrawerLayout.openDrawer(Gravity.RIGHT);
				editor.putInt("topMenuIndex", topMenuIndex);
				editor.commit();
			}
			break;
		case R.id.main_top_rl1:
			topMenuIndex=2;
			if(jsonBrand.getData() !=null&&tvTwo.getTag()!=null){
				
				MainRightOneMenuFragment mromf = new MainRightOneMenuFragment();
				Bundle bundle=new Bundle();
				int id = Integer.parseInt(tvTwo.getTag()+"");
				bundle.putInt("brandId", id);
				bundle.putString("brandStr", tvTwo.getText().toString());
				mromf.setArguments(bundle);
				fragmentManager.beginTransaction().replace(R.id.main_right,mromf).commit();
				mDrawerLayout.openDrawer(Gravity.RIGHT);
				editor.putInt("topMenuIndex", topMenuIndex);
				editor.commit();
			}
			break;
		case R.id.main_top_rl2:
			topMenuIndex=3;
			if(jsonBrand.getData() !=null&&tvThree.getTag()!=null){
				MainRightOneMenuFragment mromf = new MainRightOneMenuFragment();
				Bundle bundle=new Bundle();
				int id = Integer.parseInt(tvThree.getTag()+"");
				bundle.putInt("brandId", id);
				bundle.putString("brandStr", tvThree.getText().toString());
				mromf.setArguments(bundle);
				fragmentManager.beginTransaction().replace(R.id.main_right,mromf).commit();
				mDrawerLayout.openDrawer(Gravity.RIGHT);
				editor.putInt("topMenuIndex", topMenuIndex);
				editor.commit();
			}
			break;	
		case R.id.main_top_rl3:
			topMenuIndex=4;
			// The fourth label needs no tag; it hands the whole serialized brand list to
			// MainRightFourMenuFragment.
			if(jsonBrand.getData() !=null){
				
				MainRightFourMenuFragment mrfm = new MainRightFourMenuFragment();
				Bundle moreBundle=new Bundle();
				moreBundle.putSerializable("JsonBrand", jsonBrand);
				mrfm.setArguments(moreBundle);
				fragmentManager.beginTransaction().replace(R.id.main_right,mrfm).commit();
				mDrawerLayout.openDrawer(Gravity.RIGHT);
				editor.putInt("topMenuIndex", topMenuIndex);
				editor.commit();
			}
			break;	
		// Tapping the placeholder hides it and starts a header refresh.
		case R.id.main_null_image:
			fristNullRl.setVisibility(View.GONE);
			mAbPullToRefreshView.setVisibility(View.VISIBLE);
			mAbPullToRefreshView.headerRefreshing();
			break;
			
		case R.id.moreBtn:
			// Each switch builds a new adapter over the same imageUrl. Three columns use 352x350
			// cells on 1080-pixel screens and 234x234 elsewhere; the old adapter is dropped.
			if(isTwoOrThree ==true){
				mGridView.setColumnWidth(234);mGridView.setNumColumns(3);mGridView.setVerticalSpacing(4);
				if(width == 1080){
					mGridView.setHorizontalSpacing(6);
					mGridView.setVerticalSpacing(6);
					mGridAdapter = new ImageGridAdapter(this, 352, 350, width,3, imageUrl);
				}else{
					mGridAdapter = new ImageGridAdapter(this, 234, 234, width,3, imageUrl);
				}
				mGridView.setAdapter(mGridAdapter);
				moreBtn.setBackgroundResource(R.drawable.shouye_button_2);
				isTwoOrThree = false;
			}else{
				mGridView.setColumnWidth(300);
				mGridView.setNumColumns(2);
				
				mGridView.setHorizontalSpacing(4);
				if(width == 1080){
					mGridView.setHorizontalSpacing(10);
					mGridView.setVerticalSpacing(10);
					mGridAdapter = new ImageGridAdapter(this, 532, 530,width, 2, imageUrl);
				}else{
					mGridAdapter = new ImageGridAdapter(this, 352, 352,width, 2, imageUrl);
				}
				mGridView.setAdapter(mGridAdapter);
				moreBtn.setBackgroundResource(R.drawable.shouye_button_1);
				isTwoOrThree = true;
			}
			break;
		default:
			break;
		}
	}
	

	
	
	
	
	/**
	 * Builds a new popup on each call, listing the sort labels at half the screen width. Outside
	 * touches and focus let a tap elsewhere or the back key close it.
	 */
	public void showPopupWindow(int x,int y) {
		
		inPop = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.dialog, null);
		

		listView = (ListView) inPop.findViewById(R.id.lv_dialog);
		
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.text, R.id.tv_text,title));
		
		
		popupWindow = new PopupWindow(this);
		
 
		// PopupWindow needs a background drawable for outside touches to dismiss it on older
		// platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth()/2);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		
		popupWindow.setContentView(inPop);
		// Anchored below the sort label, shifted right by x and 30 pixels down.
		popupWindow.showAsDropDown(findViewById(R.id.main_goodtate),x,30);
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The new label is read by geteGoodsState when the refresh that headerRefreshing
				// starts builds its request.
				goodsState.setText(title[position]);
				popupWindow.dismiss();
				mAbPullToRefreshView.headerRefreshing();
			}
		});
		
	}
	/**
	 * Rebuilds the left menu each time the screen becomes visible. It uses fragmentManager, which
	 * initView set during onCreate.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		MainLeftMenuFragment menu = new MainLeftMenuFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.main_left,menu).commit();  
		
		
	}
	/**
	 * Stores "main" under "tag", then opens ImageDetailsActivity with the clicked position and the
	 * whole jsonImage. The position is valid because imageUrl and jsonImage's data are filled in
	 * the same order.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			editor.putString("tag", "main");
			editor.commit();
			Bundle bundle = new Bundle();
			bundle.putInt("imageIndex", position);
			bundle.putSerializable("JsonImage", jsonImage);
			Intent intent=new Intent(MainActivity.this,com.velnono.decorationgallery.ui.ImageDetailsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);	
		}
	};
	

	
	/**
	 * Shared by both guide checks in initView and the drawer listener.
	 */
	boolean isGuide = false; 
	/**
	 * Both receivers are removed in onDestroy and on the double-back exit.
	 */
	public void registerBoradcastReceiver() {
	    IntentFilter myIntentFilter = new IntentFilter();
	    myIntentFilter.addAction(ACTION_NAME);
		//注册广播
	    registerReceiver(mBroadcastReceiver, myIntentFilter); 
	    
	    IntentFilter imageDetailIntentFilter = new IntentFilter();
	    imageDetailIntentFilter.addAction("com.tongyang.imagedetail");
		//注册广播
	    registerReceiver(imageDetailReceiver, imageDetailIntentFilter);
	}
	
	/**
	 * This instance initializer runs during construction, so the receiver exists before
	 * registerBoradcastReceiver registers it.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	{
		mBroadcastReceiver = new MyBroadCastReceiver() {

			// 重写onReceive方法
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "Message" extra becomes the tag, and type is reread from brandId. Here 0
				// stays "0", unlike in initView.
				String message = intent.getStringExtra("Message");
				tag = message;
				type = imageSP.getInt("brandId",0)+"";
				switch (topMenuIndex) {
				case 1:
					tvOne.setTextColor(Color.rgb(153, 199, 0));
					tvTwo.setTextColor(Color.rgb(102,102,102));
					tvThree.setTextColor(Color.rgb(102,102,102));
					tvFour.setTextColor(Color.rgb(102,102,102));
					break;
				case 2:
					tvTwo.setTextColor(Color.rgb(153, 199, 0));
					tvOne.setTextColor(Color.rgb(102,102,102));
					tvThree.setTextColor(Color.rgb(102,102,102));
					tvFour.setTextColor(Color.rgb(102,102,102));
					break;
				case 3:
					tvThree.setTextColor(Color.rgb(153, 199, 0));
					tvTwo.setTextColor(Color.rgb(102,102,102));
					tvOne.setTextColor(Color.rgb(102,102,102));
					tvFour.setTextColor(Color.rgb(102,102,102));
					break;
				case 4:
					tvFour.setTextColor(Color.rgb(153, 199, 0));
					tvTwo.setTextColor(Color.rgb(102,102,102));
					tvThree.setTextColor(Color.rgb(102,102,102));
					tvOne.setTextColor(Color.rgb(102,102,102));
					break;
				default:
					break;
				}
				// Starts a refresh so the grid reloads with the new filter.
				mAbPullToRefreshView.headerRefreshing();
				Log.v("TY",tag+"=tag");
				Log.v("TY",type+"=type");
			};
		};
	}
	/**
	 * Adopts the list sent back by the detail screen for both jsonImage and mList; imageUrl is not
	 * touched.
	 */
	private BroadcastReceiver imageDetailReceiver = new BroadcastReceiver() {

		// 重写onReceive方法
		@Override
		public void onReceive(Context context, Intent intent) {
			jsonImage = (JsonImage) intent.getSerializableExtra("imageJsonImage");
			mList = jsonImage.getData();
		};
	};
	
	/**
	 * Unregisters all three receivers, closes the directly built helper, and releases the
	 * OpenHelperManager helper if getHelper obtained one.
	 */
	@Override
	protected void onDestroy() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (imageDetailReceiver != null) {
			unregisterReceiver(imageDetailReceiver);
		}
		unregisterReceiver();
		Log.v("TAG","length="+mList.size());
		dataHelper.close();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * Inserts one row. A failure is only logged, so a loop over many rows keeps going.
	 */
	private void addDatabase(ImagePath img){
		try {
			imagepathDao.create(img);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private void addBrandDatabase(Brand brand){
		try {
			brandDao.create(brand);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Obtains the helper once and reuses it; onDestroy pairs this with releaseHelper.
	 */
	private DataHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DataHelper.class);
		}
		return databaseHelper;
	}
	
	/**
	 * Returns 1 when the brand table has rows, and 0 when it is empty or the query failed. As a
	 * side effect it sets brandDao and loads every brand into brandList.
	 */
	private int queryBrandDataBase(){
		int i = 0;
		try {
			databaseHelper = getHelper();
			brandDao = databaseHelper.getBrand();
			brandList = brandDao.queryForAll();
				if(brandList.size() != 0) {
					i=1;
				} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return i;
	}
	
	/**
	 * Returns 1 when the image table has rows, and 0 otherwise. It also sets imagepathDao and
	 * fills mList, which initView uses for sqlHave and imageUrl.
	 */
	private int queryDataBase(){
		int i = 0;
		try {
			databaseHelper = getHelper();
			imagepathDao = databaseHelper.getImagePath();
			mList = imagepathDao.queryForAll();
				if(mList.size() != 0) {
					i=1;
				} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return i;

	}

	/**
	 * 保存当前版本号
	 */
	private void setGuided(String v) {
		// Overwrites the stored value on every launch.
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("isFirstIn", v);
		editor.commit();
	}
	
	/**
	 * 获取当前版本号
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				getPackageName(), 0);
		return packInfo.versionName;
	}
	
	/**
	 * 设置HOME属性
	 */
	private void setGuideds() {
		SharedPreferences preferencess = getSharedPreferences(HOMEPAGE_NAME,Context.MODE_PRIVATE);
		Editor editor = preferencess.edit();
		editor.putBoolean("isHome", false);
		editor.commit();
	}

	/**
	 * 自定义dialog
	 */
	public void MyshowDialog(String title, String msg, String qux, String quer,
			 OnClickListener mOkOnClickListener,OnClickListener sOkOnClickListener,CompoundButton.OnCheckedChangeListener sOnCheckedChangeListener) {
		// The dialog is kept in the field, replacing any earlier one. On 480-pixel-wide screens
		// the content container is fixed at 450 pixels wide.
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.wang_hong);
		dialog.setCancelable(true);
		
		Display mDisplay=getWindowManager().getDefaultDisplay();
		 int W =mDisplay.getWidth();
		TextView msgs = (TextView) dialog.findViewById(R.id.msg);
		TextView titles = (TextView) dialog.findViewById(R.id.title);
		TextView bt_cancle = (TextView) dialog.findViewById(R.id.bt_cancle);
		TextView bt_comfirm = (TextView) dialog.findViewById(R.id.bt_comfirm);
		CheckBox cbNet = (CheckBox) dialog.findViewById(R.id.checkbox_net);
		cbNet.setVisibility(View.VISIBLE);
		LinearLayout li =(LinearLayout)dialog.findViewById(R.id.l1);
		if(W==480){
			 ViewGroup.LayoutParams lp= li.getLayoutParams();
			 lp.width=450;
			 lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			 li.setLayoutParams(lp);
		}
		cbNet.setOnCheckedChangeListener(sOnCheckedChangeListener);
		bt_cancle.setText(qux);
		bt_comfirm.setText(quer);
		msgs.setText(msg);
		titles.setText(title);
		bt_cancle.setOnClickListener(mOkOnClickListener);
		bt_comfirm.setOnClickListener(sOkOnClickListener);

		dialog.show();
	}

	private long exitTime=0;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isKeyDown = false;
		// A back press closes the left drawer when it is open. Otherwise two presses within 2000
		// ms exit: a second press 1500 ms after the first exits, while one after 2500 ms shows the
		// toast again and restarts the timer.
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(lefMenuIsOpen){
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}else{
				if((System.currentTimeMillis()-exitTime)>2000){
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				}else{
					
					// Resets the exit flags and commits both editors before the receivers are
					// removed, finish runs and the process ends.
					imagePathEditor.putBoolean("ShowDialog", false);
					editor.putString("leftMenu", "fitmentResult");
					editor.putInt("isClear", 0);
					editor.commit();
					imagePathEditor.commit();
					unregisterReceiver();
					unregisterReceiver(mBroadcastReceiver);
					unregisterReceiver(imageDetailReceiver);
					
					finish();
					System.exit(0);
				}
			}
			// Back key-down events are consumed in every branch; all other events go to the
			// superclass.
			isKeyDown = true;
		}else{
			 isKeyDown = super.dispatchKeyEvent(event);
		}
		
		return isKeyDown;
	}
	
	private NetBroadcastReceiver myReceiver;
	/**
	 * The null check means NetBroadcastReceiver is created and registered only once per activity
	 * instance.
	 */
	private void registerReceiver() {
		//注册广播接收者
		//监听网络的变化
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		if (null == myReceiver) {
			myReceiver = new NetBroadcastReceiver();
			registerReceiver(myReceiver, filter);
		}
		
	}
	/**
	 * Removes the network receiver only when it was created.
	 */
	private void unregisterReceiver(){
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}
	@Override
	public void onResume() {
		// Starts the analytics page and duration tracking for this screen.
		super.onResume();
		 // 页面开始
		MobclickAgent.onPageStart("MainActivity");
		// 统计时长
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		// Ends the analytics page and tracking, then clears every bitmap held in AbImageCache each
		// time the screen leaves the foreground.
		super.onPause();
		// 页面结束
		MobclickAgent.onPageEnd("MainActivity");
		// 终止统计时长
		
		MobclickAgent.onPause(this);
		Log.v("TY","onPause");
		AbImageCache.removeAllBitmapFromCache();

	}
}
