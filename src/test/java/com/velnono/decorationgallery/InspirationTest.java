/*
 * Drives the inspiration screens under Robolectric against the in-process gallery server, checking
 * the set lists, banner, sorting, set details, collecting and the promotion web page. setUp points
 * HttpApi.SERVER at that server before each test, so tests that redirect it to a dead port need
 * not restore it. The helpers locate views by layout position: pager, list and banner pick
 * children of the sliding views, rows counts adapter items and name renders a row to read its
 * title. Replies arrive asynchronously, so every check on loaded data goes through waitFor, which
 * idles the main looper until its condition holds.
 */
package com.velnono.decorationgallery;

import static com.velnono.decorationgallery.ServerHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.ab.view.sliding.AbSlidingTabView;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.InspirationDetailsActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.TestActivity;
import com.velnono.decorationgallery.ui.Webview;
import com.velnono.decorationgallery.util.InspirationListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The inspiration photo sets (TestActivity, InspirationListFragment tabs, banner, set details, Webview). */
@RunWith(RobolectricTestRunner.class)
public class InspirationTest {

	/**
	 * start keeps one server per JVM, drops the ORMLite helper left by the previous test and
	 * resets HttpApi.SERVER, undoing any test that pointed it at a dead port.
	 */
	@Before
	public void setUp() {
		ServerHelper.start();
	}

	/**
	 * Builds TestActivity through its full lifecycle, then waits for the first pages of tab 0 (7
	 * sets) and tab 1 (6 sets). Later assertions on ordering, paging and cache all start from this
	 * known state.
	 */
	private static TestActivity open() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		waitFor("sets of tab 0 and 1", () -> rows(list(activity, 0)) == 7 && rows(list(activity, 1)) == 6);
		return activity;
	}

	/** The ListView of tab i, null while its InspirationListFragment has no view. */
	private static ListView list(FragmentActivity activity, int i) {
		// This tag format is the one FragmentPagerAdapter gives its pages. A page the pager has
		// not created yet has no fragment, so the method returns null rather than throwing.
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager(activity).getId() + ":" + i);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.mListView);
	}

	private static ViewPager pager(Activity activity) {
		// Assumes the pager is child 1 of the sliding tab view; a change to that widget's layout
		// breaks every tab lookup.
		return (ViewPager) ((ViewGroup) activity.findViewById(R.id.mAbSlidingTabView)).getChildAt(1);
	}

	private static int rows(ListView list) {
		// A null list or adapter counts as 0, so waitFor conditions can poll before a tab or its
		// data exist.
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The set name in row i of tab. */
	private static String name(FragmentActivity activity, int tab, int i) {
		ListView list = list(activity, tab);
		// Renders row i into a fresh view rather than reading on-screen children, so rows that are
		// scrolled away still work. A missing row gives null, which makes the equals checks in
		// waitFor simply false.
		return rows(list) <= i ? null : text(list.getAdapter().getView(i, null, list), R.id.itemsTitle);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static ViewPager banner(Activity activity) {
		return (ViewPager) ((ViewGroup) activity.findViewById(R.id.mAbSlidingPlayView)).getChildAt(0);
	}

	/**
	 * parent_rl's top margin is how the banner slide shows: 0 when shown, minus the banner height
	 * when hidden.
	 */
	private static int topMargin(Activity activity) {
		return ((MarginLayoutParams) activity.findViewById(R.id.parent_rl).getLayoutParams()).topMargin;
	}

	/** A finger from y1 to y2 on view, slowly (no fling). */
	private static void drag(View view, float y1, float y2) {
		// Unlike ServerHelper.drag's four steps, the whole distance arrives in one MOVE with every
		// event time at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, y2, 0));
	}

	private static void sort(Activity activity, int item) {
		// Item indexes follow the dialog's order: 1 selects the 最热 ordering, 0 goes back to newest
		// first.
		activity.findViewById(R.id.sorting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Taps the set "黑白灰的三口之家" (row 1 of 现代简约, set 2) and opens its details. */
	private static InspirationDetailsActivity details() {
		TestActivity activity = open();
		// Position 1 is the second row. In newest-first order that is set 2, which the "id" extra
		// must carry, not the row position.
		list(activity, 0).performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("id"));
		InspirationDetailsActivity details = Robolectric.buildActivity(InspirationDetailsActivity.class, next).setup().get();
		waitFor("the set's photos", () -> ((ViewGroup) details.findViewById(R.id.insp_details_photos)).getChildCount() == 2);
		return details;
	}

	@Test
	public void leftMenuOpensBannerOverTabsOfSets() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_left_two).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
		TestActivity activity = Robolectric.buildActivity(TestActivity.class, next).setup().get();
		// The activity is built from the intent MainActivity started, so any extras it passes
		// reach TestActivity.
		waitFor("banner and sets", () -> banner(activity).getAdapter().getCount() == 3 && rows(list(activity, 0)) == 7);
		// 现代简约, newest first: set 6
		View row = list(activity, 0).getAdapter().getView(0, null, list(activity, 0));
		assertEquals("120平现代三居", text(row, R.id.itemsTitle));
		assertEquals("120平现代三居，采光好，动线合理", text(row, R.id.itemsText));
		assertEquals("木子装饰", text(row, R.id.username));
		assertEquals("5", text(row, R.id.im_num));
		ImageView cover = (ImageView) row.findViewById(R.id.itemsIcon);
		// The cover is fetched after the row renders, so its bitmap is awaited rather than
		// asserted.
		waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void pullDownRefreshesAndPullUpEndsAtTheLastPage() {
		TestActivity activity = open();
		ListView list = list(activity, 0);
		AbPullToRefreshView pull = (AbPullToRefreshView) list.getParent();
		Object adapter = list.getAdapter();
		// A new adapter instance shows the refresh really reloaded, and scrollY back at 0 shows
		// the header has closed.
		pull.headerRefreshing();
		waitFor("a new first page", () -> list.getAdapter() != adapter && pull.getScrollY() == 0);
		assertEquals(7, rows(list));
		// 30 × 100 px is more than 7 rows need, so the list rests at its end before the footer
		// drag.
		for (int i = 0; i < 30; i++) {
			list.scrollListBy(100);
		}
		drag(pull, 200, 20);
		waitFor("the last page", () -> "已经到底啦".equals(ShadowToast.getTextOfLatestToast()) && pull.getScrollY() == 0);
		// Still 7 rows: tab 0 has a single page, so the pull only brings the end-of-list toast.
		assertEquals(7, rows(list));
	}

	@Test
	public void eachTabAndTheBannerShowTheirCacheWhenTheServerFails() {
		TestActivity first = open();
		waitFor("banner", () -> banner(first).getAdapter().getCount() == 3);
		// Port 1 on loopback has no listener, so every call fails and the screen must fall back to
		// what the first activity cached.
		HttpApi.SERVER = "http://127.0.0.1:1/";
		TestActivity second = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Checked right after setup without waiting, so the cached rows are shown during setup
		// itself; only the banner is awaited.
		assertEquals(7, rows(list(second, 0)));
		assertEquals("120平现代三居", name(second, 0, 0));
		assertEquals(6, rows(list(second, 1)));
		assertEquals("北欧风儿童房", name(second, 1, 0));
		waitFor("banner from the cache", () -> banner(second).getAdapter().getCount() == 3);
	}

	@Test
	public void scrollingUpSlidesTheBannerAwayAndDownBringsItBack() {
		TestActivity activity = open();
		int height = activity.findViewById(R.id.mAbSlidingPlayView).getHeight();
		ListView list = list(activity, 0);
		// An upward drag of 210 px on the list should hide the banner completely.
		drag(list, 250, 40);
		// the slide runs off the UI thread
		ServerHelper.settle();
		assertEquals(-height, topMargin(activity));
		drag(list, 40, 250);
		waitFor("banner shown", () -> topMargin(activity) == 0);
	}

	@Test
	public void sortReloadsEveryTab() {
		TestActivity activity = open();
		sort(activity, 1);
		assertEquals("最热", text(activity.getWindow().getDecorView(), R.id.insp_goodtate));
		waitFor("most viewed first", () -> "简约loft公寓".equals(name(activity, 0, 0)) && "北欧蓝调卧室".equals(name(activity, 1, 0)));
		// a tab made after the choice reads it too
		pager(activity).setCurrentItem(3);
		waitFor("小户型, most viewed first", () -> "45平一居变两居".equals(name(activity, 3, 0)));
		sort(activity, 0);
		waitFor("小户型, newest first", () -> "loft 挑高小户型".equals(name(activity, 3, 0)));
	}

	@Test
	public void setOpensItsDetailsAndPhotos() {
		InspirationDetailsActivity details = details();
		View root = details.getWindow().getDecorView();
		assertEquals("黑白灰的三口之家", text(root, R.id.insp_details_name));
		assertEquals("木子装饰", text(root, R.id.insp_details_username));
		assertEquals("2026-12-06", text(root, R.id.insp_details_time));
		assertEquals("黑白灰的三口之家，预算不高效果出众", text(root, R.id.insp_details_desc));
		assertEquals("收藏", text(root, R.id.insp_details_collect));
		// The back button finishes the details screen rather than starting another activity.
		details.findViewById(R.id.returns).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void collectAsksForALoginThenToggles() {
		InspirationDetailsActivity details = details();
		View collect = details.findViewById(R.id.insp_details_collect);
		// Not logged in yet, so collecting starts LoginActivity instead of toggling.
		collect.performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("linspiration", next.getStringExtra("logo"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText("demo");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		// demo/123456 is a server-side account; the login must finish and the details screen
		// reload its collected state.
		login.findViewById(R.id.Login_button).performClick();
		// demo has collected set 2: the reload after the login shows it
		waitFor("reloaded after the login", () -> login.isFinishing() && "已收藏".equals(text(collect, R.id.insp_details_collect)));
		collect.performClick();
		waitFor("uncollected", () -> "收藏".equals(text(collect, R.id.insp_details_collect)));
		// Uncollecting sends an app broadcast; only the latest one is checked, so earlier
		// broadcasts do not matter.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("发送广播2", last.getAction());
		assertEquals("1", last.getStringExtra("num"));
		collect.performClick();
		waitFor("collected again", () -> "已收藏".equals(text(collect, R.id.insp_details_collect)));
	}

	@Test
	public void bannerItemOpensItsPromotionPage() {
		TestActivity activity = open();
		waitFor("banner", () -> banner(activity).getAdapter().getCount() == 3);
		// Child 0 is the first banner page; its caption must become the Webview title.
		View item = banner(activity).getChildAt(0);
		item.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Webview.class.getName(), next.getComponent().getClassName());
		String name = next.getStringExtra("name");
		assertEquals(text(item, R.id.test_play_name), name);
		// The URL must end in promotion/ and one digit, e.g. promotion/2.html.
		assertTrue(next.getStringExtra("url").matches(".*/promotion/\\d\\.html"));
		Webview web = Robolectric.buildActivity(Webview.class, next).setup().get();
		assertEquals(name, text(web.getWindow().getDecorView(), R.id.insp_titsle));
		assertEquals(next.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// Back in Webview does not just finish: it starts MainActivity.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadLinkIsHandedToTheSystem() {
		String page = HttpApi.SERVER + "promotion/1.html", file = HttpApi.SERVER + "images/1.png";
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Webview.class).putExtra("name", "活动").putExtra("url", page);
		Webview web = Robolectric.buildActivity(Webview.class, start).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		// Feeds the download listener the file URL directly; it must go out as an ACTION_VIEW
		// intent while the WebView stays on the page.
		shadowOf(view).getDownloadListener().onDownloadStart(file, "", "attachment", "image/png", 100);
		Intent next = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(file, next.getDataString());
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void loadMoreThatFailsAddsNothingAndTheNextPullAsksForThatPage() {
		TestActivity activity = open();
		// a tab of every type, so that there are three pages
		((AbSlidingTabView) activity.findViewById(R.id.mAbSlidingTabView)).addItemViews(Arrays.asList("全部"),
				Arrays.<Fragment>asList(InspirationListFragment.newInstance("", "", "4")));
		// Index 4 is the tab just added after the four fixed ones; false skips the page animation.
		pager(activity).setCurrentItem(4, false);
		waitFor("page 1", () -> rows(list(activity, 4)) == 10);
		ListView list = list(activity, 4);
		AbPullToRefreshView pull = (AbPullToRefreshView) list.getParent();
		ServerHelper.pullUp(list);
		// Pages hold 10 sets, so one pull-up takes the list from 10 to 20 rows.
		waitFor("page 2", () -> rows(list) == 20 && pull.getScrollY() == 0);
		String server = HttpApi.SERVER;
		HttpApi.SERVER = "http://127.0.0.1:1/"; // nothing answers
		ServerHelper.pullUp(list);
		// scrollY 0 means the footer closed after the failed call; the row count must stay 20.
		waitFor("the failure", () -> pull.getScrollY() == 0);
		assertEquals(20, rows(list));
		HttpApi.SERVER = server;
		ServerHelper.pullUp(list);
		// The third page brings the last 5 of 25 sets. Reaching 25 rather than staying at 20 shows
		// the failed pull did not advance the page number.
		waitFor("page 3", () -> rows(list) == 25);
	}
}
