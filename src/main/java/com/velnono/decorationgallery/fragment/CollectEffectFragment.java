/*
 * Shows the logged-in user's collected images in a pull-to-refresh grid, and keeps page 1 of them
 * in a local ORMLite table as a cache. On view creation and on each resume, isLogin reads the uid
 * from the "User" preferences. Without a uid it shows the login and registration prompt. With one
 * it fills the grid from cached rows, or starts a header refresh when the table is empty. A header
 * refresh fetches page 1, replaces the cached rows and redraws the grid; a footer load appends the
 * next page to the grid only. imageUrl feeds every adapter and jsonImage carries the matching
 * ImagePath list to the detail screen, so both are changed together.
 */
package com.velnono.decorationgallery.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnono.decorationgallery.R;
import com.velnono.decorationgallery.adapter.ImageGridAdapter;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.entity.ImagePath;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.ImageDetailsActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.RegistrationActivity;
import com.velnono.decorationgallery.util.CommonUtils;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click listener and both pull-view listeners itself, so onCreateView can pass this
 * instance to each setter.
 */
public class CollectEffectFragment extends Fragment implements
        View.OnClickListener, AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

    private TextView imageNum;
    private ImageView changeImage;
    private GridView mGridView;
    private TextView loginText;
    private TextView registrationText;
    private LinearLayout login;
    private RelativeLayout noLogin;
    /**
     * True while the grid shows two columns; each press of the change icon flips it and rebuilds
     * the adapter to match.
     */
    private boolean isTwoOrThree = true;
    private SharedPreferences sp;
    private SharedPreferences imageSP;
    private RelativeLayout numLayout;
    /**
     * The single list every ImageGridAdapter here is built over. It is cleared and refilled in
     * place and followed by notifyDataSetChanged, so the current adapter sees each change.
     */
    private List<String> imageUrl;
    private HttpApi api;
    /**
     * Null means no user is logged in; refreshTask and loadMoreTask send nothing while it is null.
     */
    private String uid;
    /**
     * Display width in pixels, read once. A width of exactly 1080 selects its own item sizes and
     * spacings in both column modes.
     */
    private int width;
    private RelativeLayout nullLayout;
    /**
     * Total number of collected images, taken from the server's "num" field on each successful
     * refresh.
     */
    private int imageSum;
    /**
     * Obtained lazily through OpenHelperManager in getHelper and released in onDestroy; null means
     * it has not been acquired yet.
     */
    private DataHelper databaseHelper = null;
    /**
     * Built directly in onCreateView to back the first DAO, and closed in onDestroy apart from the
     * managed helper above.
     */
    private DataHelper dataHelper;
    /**
     * First created over dataHelper's connection source, then replaced by the managed helper's DAO
     * each time queryDataBase runs.
     */
    private Dao<CollectImage, Integer> collectDao;
    /**
     * Holds the rows last read from the local table. A successful refresh deletes exactly these
     * rows before caching page 1, so it must reflect what is in the database.
     */
    private List<CollectImage> collectList = new ArrayList<>();
    private ImageGridAdapter mGridAdapter;
    /**
     * Holds status, message, time and the image list of the last response or cache fill. Its list
     * must line up by position with imageUrl, because a grid click sends the whole object plus the
     * clicked index.
     */
    private JsonImage jsonImage;
    private AbPullToRefreshView mAbPullToRefreshView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_collecteffect, container, false);
        // A SQLException while creating the DAO is only printed, leaving collectDao null until
        // queryDataBase assigns the helper's DAO.
        dataHelper = new DataHelper(getActivity());
        ConnectionSource connectionSource = new AndroidConnectionSource(dataHelper);
        try {
            collectDao = DaoManager.createDao(connectionSource, CollectImage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        jsonImage = new JsonImage();
        api = HttpApi.getInstance(getActivity());
        sp = getActivity().getSharedPreferences("User", getActivity().MODE_PRIVATE);
        imageSP = getActivity().getSharedPreferences("Image", getActivity().MODE_PRIVATE);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The deprecated Display size calls return pixels, and only the width is kept for the size
        // choices below.
        width = display.getWidth();
        display.getHeight();
        imageNum = (TextView) view.findViewById(R.id.collect_effect_imagenum);
        loginText = (TextView) view.findViewById(R.id.collect_login);
        nullLayout = (RelativeLayout) view.findViewById(R.id.collect_null_image);
        registrationText = (TextView) view.findViewById(R.id.collect_register);
        changeImage = (ImageView) view.findViewById(R.id.collect_effect_change);
        mGridView = (GridView) view.findViewById(R.id.collect_effect_gridview);
        noLogin = (RelativeLayout) view.findViewById(R.id.collect_effect_nologin);
        login = (LinearLayout) view.findViewById(R.id.collect_effect_login);
        numLayout = (RelativeLayout) view.findViewById(R.id.collect_effect_text);
        mAbPullToRefreshView = (AbPullToRefreshView) view.findViewById(R.id.collect_effect_pull);
        changeImage.setOnClickListener(this);
        loginText.setOnClickListener(this);
        nullLayout.setOnClickListener(this);
        registrationText.setOnClickListener(this);
        mAbPullToRefreshView.setOnHeaderRefreshListener(this);
        mAbPullToRefreshView.setOnFooterLoadListener(this);
        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        // Default layout is two stretched columns with 5px spacing and padding, matching
        // isTwoOrThree starting as true.
        mGridView.setColumnWidth(300);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setHorizontalSpacing(5);
        mGridView.setNumColumns(2);
        mGridView.setPadding(5, 5, 5, 5);
        // A fully transparent selector so a pressed cell shows no highlight.
        mGridView.setSelector(new ColorDrawable(0x00));
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(5);
        imageUrl = new ArrayList<String>();
        // Example: on a 1080px-wide display, two-column cells are 532 by 530 with 10px spacing;
        // any other width gets 352 by 352 with the 5px spacing set above.
        if (width == 1080) {
            mGridView.setHorizontalSpacing(10);
            mGridView.setVerticalSpacing(10);
            mGridAdapter = new ImageGridAdapter(getActivity(), 532, 530,
                    width, 2, imageUrl);
        } else {
            mGridAdapter = new ImageGridAdapter(getActivity(), 352, 352,
                    width, 2, imageUrl);
        }
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(itemClickListener);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // An empty grid leaves the count bar as it is; once the grid holds any item, the
                // bar is hidden.
                if (totalItemCount == 0) {
                    return;
                } else {
                    if (totalItemCount == imageSum) {
                        numLayout.setVisibility(View.GONE);
                    } else {
                        numLayout.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Registered here and unregistered in onDestroy, so the two calls pair up over the
        // fragment's life.
        registerBoradcastReceiver();
        // onResume calls isLogin as well, so on first display the login check and cache fill run
        // twice.
        isLogin();
        return view;
    }

    /**
     * Chooses between the logged-out prompt and the gallery, then fills the gallery from the local
     * cache or falls back to a server refresh.
     */
    private void isLogin() {
        // A missing "uid" key yields null, which this code treats as logged out.
        uid = sp.getString("uid", null);
        if (uid == null) {
            mAbPullToRefreshView.setVisibility(View.GONE);
            changeImage.setVisibility(View.GONE);
            noLogin.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            numLayout.setVisibility(View.GONE);
        } else {
            mAbPullToRefreshView.setVisibility(View.VISIBLE);
            changeImage.setVisibility(View.VISIBLE);
            noLogin.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            // queryDataBase returns 1 only when the table has rows, and it also reloads
            // collectList, which the loop below reads.
            if (queryDataBase() == 1) {
                Log.v("TEST", "1");
                Log.v("TEST", "size=" + collectList.size());
                imageUrl.clear();
                // The old list is dropped before the rebuilt one is set, so jsonImage never holds
                // a mix of old and cached entries.
                jsonImage.setData(null);
                ImagePath mImagePath;
                CollectImage mCollectImage;
                List<ImagePath> mList = new ArrayList<ImagePath>();
                // Example: three cached rows give three paths in imageUrl and three ImagePath
                // objects in mList, in the same order, so grid position i matches jsonImage entry
                // i.
                for (int i = 0; i < collectList.size(); i++) {
                    mCollectImage = collectList.get(i);
                    mImagePath = new ImagePath();
                    imageUrl.add(mCollectImage.getCollectPath());
                    mImagePath.setId(mCollectImage.getCollectId());
                    mImagePath.setPath(mCollectImage.getCollectPath());
                    mImagePath.setCollect(mCollectImage.getIsCollect());
                    mList.add(mImagePath);
                }
                jsonImage.setData(mList);
                mGridAdapter.notifyDataSetChanged();
                // The grid holds page 1 again, so paging starts over from it.
                currentPage = 1;
            } else {
                // An empty cache (or a failed query) leaves the grid as it is and starts the pull
                // view's header refresh, so page 1 has to come from the server.
                mAbPullToRefreshView.headerRefreshing();
            }
        }
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        // CommonUtils.NO_NET is a shared flag; while it is set, no request is made and only a
        // toast is shown.
        if (!CommonUtils.NO_NET) {
            loadMoreTask();
        } else {
            Toast.makeText(getActivity(), "本次不能访问网络!", 1000).show();
        }
    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
        if (!CommonUtils.NO_NET) {
            refreshTask();
        } else {
            Toast.makeText(getActivity(), "本次不能访问网络!", 1000).show();
        }
    }

    /**
     * Last page requested. refreshTask and a refill from the cache reset it to 1; loadMoreTask
     * increments it before each request and takes it back when no page comes.
     */
    private int currentPage = 1;

    /**
     * Reloads page 1 from the server, replaces the cached rows with it and resets paging. The "0"
     * argument is passed unchanged to getcollect.
     */
    private void refreshTask() {
        if (uid != null) {
            currentPage = 1;
            api.getcollect(uid, "0", "1",
                    new AbStringHttpResponseListener() {
                        private String str = null;
                        private int networkstate = 0;
                        private List<ImagePath> imageList = null;

                        @Override
                        public void onStart() {
                            // A result of 0 from the availability check triggers only this toast.
                            networkstate = api.isNetworkAvailable(getActivity());
                            if (networkstate == 0) {
                                Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试。", 1000).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.v("TAG", "content" + content);
                            str = content;
                            if (str != null) {
                                // Expects a JSON object with status, message and time, plus on
                                // success a "data" object holding "num" and a nested "data" array
                                // of images.
                                JSONObject rootObject = JSON.parseObject(str);
                                String status = rootObject.getString("status");
                                String message = rootObject.getString("message");
                                String time = rootObject.getString("time");
                                // These three fields are copied before the status check, so
                                // jsonImage reflects the latest response even when it reports a
                                // failure.
                                jsonImage.setMessage(message);
                                jsonImage.setStatus(status);
                                jsonImage.setTime(time);
                                if ("success".equals(status)) {
                                    JSONObject dataObject = rootObject.getJSONObject("data");
                                    String num = dataObject.getString("num");
                                    imageList = JSON.parseArray(dataObject.getJSONArray("data").toString(), ImagePath.class);
                                    jsonImage.setData(imageList);
                                    noLogin.setVisibility(View.GONE);
                                    login.setVisibility(View.GONE);
                                    // Deletes exactly the rows read by the last queryDataBase
                                    // before new ones are inserted, so the table ends up holding
                                    // only this page 1.
                                    if (collectList.size() != 0) {
                                        try {
                                            collectDao.delete(collectList);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    imageUrl.clear();
                                    Log.v("TEST", "imageList.size=" + imageList.size());
                                    // Each returned image goes to imageUrl, and through
                                    // addDatabase into the table unless a row with the same
                                    // collectId already exists.
                                    for (int i = 0; i < imageList.size(); i++) {
                                        ImagePath mImagePath = imageList.get(i);
                                        CollectImage mCollectImage = new CollectImage();
                                        imageUrl.add(mImagePath.getPath());
                                        mCollectImage.setCollectId(mImagePath.getId());
                                        mCollectImage.setCollectPath(mImagePath.getPath());
                                        mCollectImage.setIsCollect(mImagePath.getCollect());
                                        addDatabase(mCollectImage);
                                    }
                                    // Rereads collectList, so the next refresh deletes these rows.
                                    queryDataBase();
                                    // num must be a decimal string; a value that is not one makes
                                    // parseInt throw inside this callback.
                                    imageSum = Integer.parseInt(num);
                                    mGridAdapter.notifyDataSetChanged();
                                    // Example: num "12" shows the count of 12 in the bar text,
                                    // while "0" hides the bar instead.
                                    if (!"0".equals(num)) {
                                        imageNum.setText("共计 :" + num + "张图片");
                                    } else {
                                        numLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    // A non-success status is handled like a logged-out state: the
                                    // grid and icon are hidden and the login block is shown.
                                    mAbPullToRefreshView.setVisibility(View.GONE);
                                    changeImage.setVisibility(View.GONE);
                                    noLogin.setVisibility(View.INVISIBLE);
                                    login.setVisibility(View.VISIBLE);
                                    numLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String content,
                                              Throwable error) {
                            Log.v("TAG", "onFailure" + error.getMessage());
                            // The empty-state image replaces the grid only when nothing is on
                            // screen; a grid already showing items stays visible after a failed
                            // refresh.
                            if (mGridView.getChildCount() == 0) {
                                mAbPullToRefreshView.setVisibility(View.GONE);
                                changeImage.setVisibility(View.GONE);
                                noLogin.setVisibility(View.GONE);
                                nullLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFinish() {
                            Log.v("TAG", "onFinish");
                            // Runs after success or failure, so the header's refreshing state
                            // always ends.
                            mAbPullToRefreshView.onHeaderRefreshFinish();
                        }
                    });
        }
    }

    /**
     * Fetches the page after currentPage and appends it to the grid and to jsonImage; these rows
     * are not written to the local table.
     */
    private void loadMoreTask() {
        if (uid != null) {
            // The page is incremented before the request and rolled back when the request fails
            // or the page does not exist, so the next pull asks for the same page again.
            currentPage++;
            // Example: after a refresh currentPage is 1, so this pull asks for page "2"; if that
            // page is missing, currentPage goes back to 1.
            api.getcollect(uid, "0", currentPage + "",
                    new AbStringHttpResponseListener() {
                        private String str = null;
                        private int networkstate = 0;
                        private List<ImagePath> imageList = null;

                        @Override
                        public void onStart() {
                            networkstate = api.isNetworkAvailable(getActivity());
                            if (networkstate == 0) {
                                Toast.makeText(getActivity(), "网络不可用，请检查或稍后重试。", 1000).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Log.v("TAG", "content" + content);
                            str = content;
                            if (str != null) {
                                JSONObject rootObject = JSON.parseObject(str);
                                String status = rootObject.getString("status");
                                String message = rootObject.getString("message");
                                String time = rootObject.getString("time");
                                jsonImage.setMessage(message);
                                jsonImage.setStatus(status);
                                jsonImage.setTime(time);
                                if ("success".equals(status)) {
                                    JSONObject dataObject = rootObject.getJSONObject("data");
                                    String num = dataObject.getString("num");
                                    imageList = JSON.parseArray(dataObject.getJSONArray("data").toString(), ImagePath.class);
                                    noLogin.setVisibility(View.GONE);
                                    login.setVisibility(View.GONE);
                                    // Paths and ImagePath objects are appended together so grid
                                    // positions and jsonImage indices keep matching.
                                    for (int i = 0; i < imageList.size(); i++) {
                                        imageUrl.add(imageList.get(i).getPath());
                                        jsonImage.getData().add(imageList.get(i));
                                    }
                                    mGridAdapter.notifyDataSetChanged();
                                    // Unlike refresh, the count text is updated here even when num
                                    // is "0".
                                    imageNum.setText("共计 :" + num + "张图片");
                                } else {
                                    // The "bottom reached" toast appears only for this exact
                                    // server message; any other non-success status rolls the page
                                    // back silently.
                                    if ("该页码不存在".equals(message)) {
                                        Toast.makeText(getActivity(), "已经到底啦", 1000).show();
                                    }
                                    currentPage--;
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String content,
                                              Throwable error) {
                            Log.v("TAG", "onFailure" + error.getMessage());
                            noLogin.setVisibility(View.GONE);
                            // Rolls back the increment made before the request, so the same page
                            // is asked for again on the next pull.
                            currentPage--;
                        }

                        @Override
                        public void onFinish() {
                            // Ends the footer's loading state after success or failure.
                            mAbPullToRefreshView.onFooterLoadFinish();
                            Log.v("TAG", "onFinish");
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the empty-state image, shows the grid again and retries the page 1 load
            // through the header refresh.
            case R.id.collect_null_image://无网络的替换图
                mAbPullToRefreshView.setVisibility(View.VISIBLE);
                nullLayout.setVisibility(View.GONE);
                mAbPullToRefreshView.headerRefreshing();
                break;
            case R.id.collect_login://登录
                // The "logo" extra tells the login screen which screen sent it, and the host
                // activity is finished after the new one starts.
                Intent loginTXT = new Intent(getActivity(),
                        LoginActivity.class);
                loginTXT.putExtra("logo", "collectImage");
                startActivity(loginTXT);
                getActivity().finish();
                break;
            case R.id.collect_register://注册
                Intent registerTXT = new Intent(
                        getActivity(), RegistrationActivity.class);
                registerTXT.putExtra("logo", "collectImage");
                startActivity(registerTXT);
                getActivity().finish();
                break;
            case R.id.collect_effect_change://“icon”图标
                // Switches to three columns. Example: on a 1080px display cells become 352 by 350
                // with 6px spacing, otherwise 234 by 234 with 4px vertical spacing.
                if (isTwoOrThree) {
                    changeImage.setBackgroundResource(R.drawable.shouye_button_2);
                    mGridView.setColumnWidth(234);
                    mGridView.setNumColumns(3);
                    mGridView.setVerticalSpacing(4);
                    if (width == 1080) {
                        mGridView.setHorizontalSpacing(6);
                        mGridView.setVerticalSpacing(6);
                        // A new adapter over the same imageUrl list changes cell size and column
                        // count without reloading any data.
                        mGridAdapter = new ImageGridAdapter(getActivity(), 352, 350,
                                width, 3, imageUrl);
                    } else {
                        mGridAdapter = new ImageGridAdapter(getActivity(), 234, 234,
                                width, 3, imageUrl);
                    }

                    mGridView.setAdapter(mGridAdapter);
                    isTwoOrThree = false;
                } else {
                    // Returns to two columns with the same sizes onCreateView uses: 532 by 530 on
                    // a 1080px display, 352 by 352 otherwise.
                    mGridView.setColumnWidth(300);
                    mGridView.setNumColumns(2);
                    mGridView.setHorizontalSpacing(4);
                    if (width == 1080) {
                        mGridView.setHorizontalSpacing(10);
                        mGridView.setVerticalSpacing(10);
                        mGridAdapter = new ImageGridAdapter(getActivity(), 532, 530,
                                width, 2, imageUrl);
                    } else {
                        mGridAdapter = new ImageGridAdapter(getActivity(), 352, 352,
                                width, 2, imageUrl);
                    }
                    changeImage.setBackgroundResource(R.drawable.shouye_button_1);
                    mGridView.setAdapter(mGridAdapter);
                    isTwoOrThree = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the detail screen at the clicked position, first storing tag "collect" in the "User"
     * preferences with a synchronous commit.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("tag", "collect");
            editor.commit();
            Bundle bundle = new Bundle();
            bundle.putInt("imageIndex", position);
            // The whole jsonImage is serialized into the bundle, so the detail screen reads its
            // list with the same index the grid reports.
            bundle.putSerializable("JsonImage", jsonImage);
            Intent itemImage = new Intent(getActivity(),
                    ImageDetailsActivity.class);
            itemImage.putExtras(bundle);
            startActivity(itemImage);
        }
    };

    /**
     * Listens for the "com.tongyang.collect" action on the host activity's context; onDestroy
     * removes this registration.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.tongyang.collect");
        getActivity().registerReceiver(collectBroadcast, myIntentFilter);
    }

    private BroadcastReceiver collectBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("TY", "onReceive");
        }
    };

    /**
     * Acquires the managed helper once and reuses it until onDestroy releases it and sets the
     * field back to null.
     */
    private DataHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DataHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Returns 1 when the table has rows and 0 when it is empty or the query throws. It replaces
     * collectList and collectDao as a side effect, and on an exception collectList keeps whatever
     * it held before.
     */
    private int queryDataBase() {
        int i = 0;
        try {
            databaseHelper = this.getHelper();
            collectDao = databaseHelper.getCollect();
            collectList = collectDao.queryForAll();
            if (collectList.size() != 0) {
                i = 1;
            } else {
                i = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Inserts the row only when no stored row has the same collectId, so repeated refreshes do not
     * duplicate images.
     */
    private void addDatabase(CollectImage img) {
        try {
            List<CollectImage> mListCa = collectDao.queryBuilder().where().eq("collectId", img.getCollectId()).query();
            if (mListCa.size() == 0) {
                // create returns the number of rows inserted, which is only logged.
                int addI = collectDao.create(img);
                Log.v("TOUCH", addI + "");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreateView and closes the directly built
        // helper.
        getActivity().unregisterReceiver(collectBroadcast);
        dataHelper.close();
        // Releases the managed helper only if getHelper acquired it, and clears the field so a
        // later getHelper call acquires it again.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("TY", "onResume");
        // Rechecks the stored uid each time the fragment returns, so the screen switches between
        // the login prompt and the gallery without being rebuilt.
        isLogin();
        // Page tracking starts here and is ended in onPause under the same "MainScreen" name, so
        // the two calls stay paired.
        MobclickAgent.onPageStart("MainScreen"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }
}
