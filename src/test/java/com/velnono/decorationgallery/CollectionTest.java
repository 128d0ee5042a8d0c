/*
 * Drives the collection screen end to end under Robolectric, with HttpApi talking to a
 * GalleryServer that ServerHelper starts before each test. Accounts are made through HttpApi
 * itself, by registering and then confirming with the code the server recorded. Their uid is
 * written to the "User" preferences, which is how the screen sees a logged-in user, so clearing
 * those preferences logs out. Helpers reach into the two ViewPager tabs to read the photo grid and
 * the sets list. Most checks poll with waitFor because replies arrive asynchronously, and screens
 * the app starts are built by hand from the captured intents.
 */
package com.velnono.decorationgallery;

import static com.velnono.decorationgallery.ServerHelper.drag;
import static com.velnono.decorationgallery.ServerHelper.pullUp;
import static com.velnono.decorationgallery.ServerHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.http.AbStringHttpResponseListener;
import com.ab.view.pullview.AbPullToRefreshView;
import com.alibaba.fastjson.JSON;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.FillinIdentifyingCodeActivity;
import com.velnono.decorationgallery.ui.ImageDetailsActivity;
import com.velnono.decorationgallery.ui.InspirationDetailsActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.MyCollectActivity;
import com.velnono.decorationgallery.ui.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import galleryserver.GalleryServer;

/** My collection, its collected photos (效果图) and collected photo sets (灵感图集), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	/**
	 * Shared by every test of the class and only incremented, so each fresh() call in a run gets a
	 * new name and phone; the random start varies them from run to run.
	 */
	private static int next = new Random().nextInt(1000000);
	private GalleryServer server;
	private Application app;
	private SharedPreferences user;

	@Before
	public void setUp() {
		server = ServerHelper.start();
		app = RuntimeEnvironment.getApplication();
		// The app's "User" preferences: a stored uid means logged in, and the app writes a "tag"
		// value here when it opens photo details, as the details tests check.
		user = app.getSharedPreferences("User", Context.MODE_PRIVATE);
	}

	/** A fresh name and phone. */
	private static String[] fresh() {
		// Incrementing before use means no two calls share a value; for example next 41 becomes
		// 42, giving "col42" and "13700000042", the number zero-padded to eight digits after 137.
		next++;
		return new String[] { "col" + next, String.format("137%08d", next) };
	}

	/** A new account (name fresh()[0], password 123456) that collects ids of type ("0" photos, "1" sets) in order; logged in. */
	private String[] newUser(String type, int... ids) {
		String[] p = fresh();
		// One-slot array so the anonymous listener and the waitFor lambdas can share the reply,
		// which a captured local could not do since it must be effectively final.
		String[] answer = new String[1];
		AbStringHttpResponseListener l = new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				answer[0] = content;
			}
		};
		HttpApi api = HttpApi.getInstance(app);
		api.userRegister(p[0], "123456", p[1], l);
		// The registration reply only shows that a code was issued; the code itself is read from
		// the server below.
		waitFor("the code", () -> answer[0] != null);
		// Reset so the next wait is satisfied only by the checkCode reply, not by the registration
		// reply still in the slot.
		answer[0] = null;
		api.checkCode(p[1], p[0], "123456", server.codeFor(p[1]), l);
		waitFor("the account", () -> answer[0] != null);
		// The uid sits under data.uid of the JSON reply; it is committed before collecting because
		// collect() reads it back from the preferences.
		String uid = JSON.parseObject(answer[0]).getJSONObject("data").getString("uid");
		user.edit().putString("uid", uid).commit();
		// Collected in the given order, and the tabs list newest first, so ids 1 to 12 show as 12,
		// 11, 10 and so on.
		for (int id : ids) {
			collect(type, id);
		}
		return p;
	}

	/** The logged-in account collects id of type. */
	private void collect(String type, int id) {
		String[] answer = new String[1];
		// Sends whatever uid is stored, so the account must be logged in first; the call toggles,
		// and on an id already collected it uncollects it, as
		// setsPullThatFindsNothingEndsTheRefresh uses.
		HttpApi.getInstance(app).collect(user.getString("uid", null), type, id + "", new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				answer[0] = content;
			}
		});
		// Only onSuccess fills the slot, so a failed request leaves this wait unsatisfied.
		waitFor("collected " + id, () -> answer[0] != null);
	}

	private static MyCollectActivity open() {
		// setup() takes the activity through create, start and resume, so its tabs exist and its
		// first loads have been sent when this returns.
		return Robolectric.buildActivity(MyCollectActivity.class).setup().get();
	}

	private static ViewPager pager(Activity a) {
		// The ViewPager is the second child of the sliding tab view; the cast fails if that layout
		// changes.
		return (ViewPager) ((ViewGroup) a.findViewById(R.id.mAbSlidingTabView)).getChildAt(1);
	}

	/** The view of tab i (0 效果图, 1 灵感图集). */
	private static View tab(MyCollectActivity a, int i) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// so this finds tab i without the adapter; if that page was never created f is null and
		// getView() throws.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager(a).getId() + ":" + i);
		return f.getView();
	}

	private static GridView grid(MyCollectActivity a) {
		return (GridView) tab(a, 0).findViewById(R.id.collect_effect_gridview);
	}

	/** The sets list, its tab shown. */
	private static ListView list(MyCollectActivity a) {
		// Makes the sets tab the current page, without animation, before its list is read, so
		// later pulls and clicks land on it.
		pager(a).setCurrentItem(1, false);
		return (ListView) tab(a, 1).findViewById(R.id.mListView);
	}

	/** The image ids the grid shows, in order. */
	private static String shown(MyCollectActivity a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid(a).getCount(); i++) {
			String url = (String) grid(a).getAdapter().getItem(i);
			// Keeps the file name after the last slash minus ".png": ".../12.png" gives "12", and
			// rows join with commas, such as "12,11,10".
			sb.append(sb.length() == 0 ? "" : ",").append(url.substring(url.lastIndexOf('/') + 1).replace(".png", ""));
		}
		return sb.toString();
	}

	/** Rows of the sets list, without its count footer. */
	private static int sets(MyCollectActivity a) {
		ListView l = list(a);
		// The adapter's last row is the count footer, so 11 adapter rows mean 10 sets; a list with
		// no adapter yet counts as 0.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - 1;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the next screen that a starts, checks that it is c and returns its intent. */
	private static Intent started(Activity a, Class<?> c) {
		Intent[] got = new Intent[1];
		// Each poll takes the next recorded start off the queue, so a start consumed here is gone
		// for later checks; the assignment inside the lambda keeps the one found.
		waitFor(c.getSimpleName(), () -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		// A start of any other screen fails here on the class name instead of timing out.
		assertEquals(c.getName(), got[0].getComponent().getClassName());
		return got[0];
	}

	private static LoginActivity login(Intent intent, String name) {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) l.findViewById(R.id.login_number)).setText(name);
		((EditText) l.findViewById(R.id.login_password)).setText("123456");
		l.findViewById(R.id.Login_button).performClick();
		// The login screen finishing is the sign its reply came back and was handled.
		waitFor("logged in", l::isFinishing);
		return l;
	}

	/** Registers p through RegistrationActivity and the code screen; returns the code screen, done. */
	private Activity register(Intent intent, String[] p) {
		Activity r = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		((EditText) r.findViewById(R.id.registration_username)).setText(p[0]);
		((EditText) r.findViewById(R.id.registration_password)).setText("123456");
		((EditText) r.findViewById(R.id.registration_phone)).setText(p[1]);
		r.findViewById(R.id.registration_button).performClick();
		// The registration screen's next start must be the code screen, built from that intent so
		// it carries the "logo" origin along.
		Activity f = Robolectric.buildActivity(FillinIdentifyingCodeActivity.class, started(r, FillinIdentifyingCodeActivity.class)).setup().get();
		((EditText) f.findViewById(R.id.fillin_e)).setText(server.codeFor(p[1]));
		f.findViewById(R.id.fillin_b).performClick();
		waitFor("registered", f::isFinishing);
		return f;
	}

	@Test
	public void leftMenuOpensTheCollectionWhoseTabsOfferLoginAndRegisterWhenLoggedOut() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_left_five).performClick();
		// Built from the intent main started; the checks then show the logged-out state, with the
		// photo tab's login panel shown and its pull view gone.
		MyCollectActivity a = Robolectric.buildActivity(MyCollectActivity.class, started(main, MyCollectActivity.class)).setup().get();
		assertEquals("我的收藏", text(a.getWindow().getDecorView(), R.id.insp_titsle));
		assertEquals(View.VISIBLE, tab(a, 0).findViewById(R.id.collect_effect_login).getVisibility());
		assertEquals(View.GONE, tab(a, 0).findViewById(R.id.collect_effect_pull).getVisibility());
		list(a);
		View panel = tab(a, 1).findViewById(R.id.weidnegl);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// a pull on the login panel reaches the empty list below it
		drag(a.getWindow().getDecorView(), 400, 100);
		waitFor("the load's answer", () -> "已经到底啦".equals(ShadowToast.getTextOfLatestToast()));
		// The empty answer leaves the login panel up.
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void loginFromEitherTabComesBackToTheCollection() {
		// One photo (5) and, through the extra collect, one set (7), so each tab holds exactly one
		// item after logging back in.
		String[] p = newUser("0", 5);
		collect("1", 7);
		// Clearing the preferences logs out while the account stays on the server.
		user.edit().clear().commit();
		MyCollectActivity b = open();
		list(b);
		tab(b, 1).findViewById(R.id.user_login).performClick();
		Intent intent = started(b, LoginActivity.class);
		// The "logo" extra tells login which tab sent it; from the sets tab login just finishes
		// and the collection still open refreshes itself.
		assertEquals("linspirationcollect", intent.getStringExtra("logo"));
		assertNull(shadowOf(login(intent, p[0])).getNextStartedActivity());
		waitFor("the set tab refreshed", () -> sets(b) == 1 && "共计:1条图集".equals(text(list(b), R.id.numn)));

		user.edit().clear().commit();
		MyCollectActivity a = open();
		tab(a, 0).findViewById(R.id.collect_login).performClick();
		intent = started(a, LoginActivity.class);
		assertEquals("collectImage", intent.getStringExtra("logo"));
		// From the photo tab the collection closes itself, and login opens a new one, built below
		// from login's start.
		assertTrue(a.isFinishing());
		MyCollectActivity back = Robolectric.buildActivity(MyCollectActivity.class, started(login(intent, p[0]), MyCollectActivity.class)).setup().get();
		waitFor("the photo", () -> "5".equals(shown(back)));
	}

	@Test
	public void registrationFromEitherTabComesBackToTheCollection() {
		MyCollectActivity a = open();
		tab(a, 0).findViewById(R.id.collect_register).performClick();
		Intent intent = started(a, RegistrationActivity.class);
		assertEquals("collectImage", intent.getStringExtra("logo"));
		assertTrue(a.isFinishing());
		MyCollectActivity back = Robolectric.buildActivity(MyCollectActivity.class, started(register(intent, fresh()), MyCollectActivity.class)).setup().get();
		// The freshly registered account is logged in, so the login panel is gone.
		assertEquals(View.GONE, tab(back, 0).findViewById(R.id.collect_effect_login).getVisibility());

		user.edit().clear().commit();
		MyCollectActivity b = open();
		list(b);
		tab(b, 1).findViewById(R.id.user_register).performClick();
		intent = started(b, RegistrationActivity.class);
		assertEquals("linspirationcollect", intent.getStringExtra("logo"));
		// From the sets tab the code screen starts nothing after registering.
		assertNull(shadowOf(register(intent, fresh())).getNextStartedActivity());
		// content://dateChange: the tab asks the server again for the new account's (no) sets
		waitFor("the set tab refreshed", () -> "共计:0条图集".equals(text(list(b), R.id.numn)));
	}

	@Test
	public void collectedPhotosShowWithTheirCountAndPageUntilTheLast() {
		// Twelve photos in pages of ten: page 1 runs 12 down to 3, page 2 adds 2 and 1, and a
		// third pull finds nothing.
		newUser("0", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		MyCollectActivity a = open();
		waitFor("page 1", () -> grid(a).getCount() == 10);
		assertEquals("12,11,10,9,8,7,6,5,4,3", shown(a));
		pullUp(grid(a));
		waitFor("page 2", () -> grid(a).getCount() == 12);
		assertEquals("共计 :12张图片", text(tab(a, 0), R.id.collect_effect_imagenum));
		pullUp(grid(a));
		waitFor("the end", () -> "已经到底啦".equals(ShadowToast.getTextOfLatestToast()));
		// Back at the top first, so the downward drag acts as pull-to-refresh rather than a
		// scroll.
		grid(a).setSelection(0);
		ServerHelper.settle();
		drag(tab(a, 0).findViewById(R.id.collect_effect_pull), 50, 350);
		// The refresh replaces all twelve with page 1's ten.
		waitFor("page 1 again", () -> grid(a).getCount() == 10);
	}

	@Test
	public void iconSwitchesTwoAndThreeColumns() {
		newUser("0", 1, 2, 3);
		MyCollectActivity a = open();
		waitFor("the photos", () -> grid(a).getCount() == 3);
		tab(a, 0).findViewById(R.id.collect_effect_change).performClick();
		ServerHelper.settle();
		assertEquals(3, grid(a).getNumColumns());
		// Switching columns leaves the order unchanged.
		assertEquals("3,2,1", shown(a));
		tab(a, 0).findViewById(R.id.collect_effect_change).performClick();
		ServerHelper.settle();
		assertEquals(2, grid(a).getNumColumns());
	}

	@Test
	public void nextVisitFillsFromTheCacheFirst() {
		newUser("0", 20, 21);
		MyCollectActivity first = open();
		waitFor("the photos", () -> grid(first).getCount() == 2);
		first.finish();
		HttpApi.SERVER = "http://127.0.0.1:1/"; // nothing answers
		// No wait before the check and no server to answer, so these ids can only come from what
		// the first visit cached.
		assertEquals("21,20", shown(open()));
	}

	@Test
	public void photoOpensItsDetailsWhereAnUncollectShowsOnReturn() {
		newUser("0", 4, 5, 6);
		ActivityController<MyCollectActivity> c = Robolectric.buildActivity(MyCollectActivity.class).setup();
		MyCollectActivity a = c.get();
		waitFor("the photos", () -> "6,5,4".equals(shown(a)));
		// Position 1 of "6,5,4" is photo 5; the intent carries the whole page as a JsonImage plus
		// that index.
		grid(a).performItemClick(null, 1, 1);
		Intent intent = started(a, ImageDetailsActivity.class);
		assertEquals("collect", user.getString("tag", null));
		assertEquals(1, intent.getIntExtra("imageIndex", 0));
		assertEquals(5, ((JsonImage) intent.getSerializableExtra("JsonImage")).getData().get(1).getId());
		// Stopping the collection as if the details screen covered it, so the later restart runs
		// its return path.
		c.pause().stop();
		Activity d = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
		assertEquals("已收藏", text(d.getWindow().getDecorView(), R.id.image_details_collect));
		d.findViewById(R.id.image_details_collect).performClick();
		waitFor("uncollected", () -> "收藏".equals(text(d.getWindow().getDecorView(), R.id.image_details_collect)));
		d.finish();
		c.restart().start().resume();
		// Checked with no wait, so photo 5 is already gone once resume returns.
		assertEquals("6,4", shown(a));
	}

	@Test
	public void collectedSetsShowWithTheirCountPageAndOpenTheirDetails() {
		newUser("1", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		MyCollectActivity a = open();
		waitFor("page 1", () -> sets(a) == 10);
		// Page 1 holds ten sets while the count label reports all twelve.
		assertEquals("共计:12条图集", text(list(a), R.id.numn));
		pullUp(list(a));
		waitFor("page 2", () -> sets(a) == 12);
		pullUp(list(a));
		waitFor("the end", () -> "已经到底啦".equals(ShadowToast.getTextOfLatestToast()));
		list(a).performItemClick(null, 0, 0);
		Intent intent = started(a, InspirationDetailsActivity.class);
		// Row 0 is the newest set, 12; its id and name go as string extras.
		assertEquals("12", intent.getStringExtra("id"));
		assertEquals("北欧风儿童房", intent.getStringExtra("name"));
	}

	@Test
	public void setUncollectedOnItsDetailsRefreshesTheTabOnReturn() {
		newUser("1", 3, 4);
		ActivityController<MyCollectActivity> c = Robolectric.buildActivity(MyCollectActivity.class).setup();
		MyCollectActivity a = c.get();
		waitFor("the sets", () -> sets(a) == 2);
		list(a).performItemClick(null, 0, 0);
		Intent intent = started(a, InspirationDetailsActivity.class);
		c.pause().stop();
		Activity d = Robolectric.buildActivity(InspirationDetailsActivity.class, intent).setup().get();
		// The details screen loads its collected state itself, so the wait comes before clicking.
		waitFor("the set's state", () -> "已收藏".equals(text(d.getWindow().getDecorView(), R.id.insp_details_collect)));
		d.findViewById(R.id.insp_details_collect).performClick();
		waitFor("uncollected", () -> "收藏".equals(text(d.getWindow().getDecorView(), R.id.insp_details_collect)));
		d.finish();
		c.restart().start().resume();
		// Back on the collection, the sets tab reloads and now counts one set.
		waitFor("the tab refreshed", () -> sets(a) == 1 && "共计:1条图集".equals(text(list(a), R.id.numn)));
	}

	@Test
	public void leavingTheCollectionUnregistersTheSetsTabsObserverAndReceiver() {
		ActivityController<MyCollectActivity> c = Robolectric.buildActivity(MyCollectActivity.class).setup();
		list(c.get());
		// Full teardown of an activity whose sets tab was created.
		c.pause().stop().destroy();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://dateChange")).isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("发送广播2")));
	}

	@Test
	public void setsLoadMoreThatFailsAddsNothingAndTheNextPullAsksForThatPage() {
		// Twenty-five sets, so pages of 10, 10 and 5.
		newUser("1", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25);
		MyCollectActivity a = open();
		waitFor("page 1", () -> sets(a) == 10);
		pullUp(list(a));
		waitFor("page 2", () -> sets(a) == 20);
		HttpApi.SERVER = "http://127.0.0.1:1/"; // nothing answers
		pullUp(list(a));
		View pull = tab(a, 1).findViewById(R.id.mPullRefreshView);
		// The pull view scrolled back to 0 marks the failed load as ended, with nothing added.
		waitFor("the failure", () -> pull.getScrollY() == 0);
		assertEquals(20, sets(a));
		HttpApi.SERVER = server.baseUrl();
		pullUp(list(a));
		// Reaching 25 shows the pull asked for page 3: had the failure advanced the page, page 4
		// would add nothing and leave 20.
		waitFor("page 3", () -> sets(a) == 25);
	}

	@Test
	public void setsPullThatFindsNothingEndsTheRefresh() {
		newUser("1", 7);
		MyCollectActivity a = open();
		waitFor("the set", () -> sets(a) == 1);
		collect("1", 7); // uncollects it
		AbPullToRefreshView pull = (AbPullToRefreshView) tab(a, 1).findViewById(R.id.mPullRefreshView);
		// A pull-down now finds no sets for the account.
		drag(pull, 50, 350);
		waitFor("the empty answer", () -> tab(a, 1).findViewById(R.id.weidnegl).getVisibility() == View.VISIBLE);
		// The empty answer also ends the refresh, so the pull view is back at scroll 0.
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void photosShownFromTheCacheOnReturnPageOnFromPage2() {
		newUser("0", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		ActivityController<MyCollectActivity> c = Robolectric.buildActivity(MyCollectActivity.class).setup();
		MyCollectActivity a = c.get();
		waitFor("page 1", () -> grid(a).getCount() == 10);
		pullUp(grid(a));
		waitFor("page 2", () -> grid(a).getCount() == 12);
		// Pause and resume refill the grid from the cache with page 1's ten, dropping page 2; the
		// next pull asks for page 2 again, giving 12.
		c.pause().resume();
		assertEquals(10, grid(a).getCount());
		pullUp(grid(a));
		waitFor("page 2 again", () -> grid(a).getCount() == 12);
	}
}
