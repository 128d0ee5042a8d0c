/*
 * Runs the main gallery flows under Robolectric against the GalleryServer from ServerHelper:
 * splash and guide routing, brand tabs and right-hand tag menus, sorting, columns, paging and the
 * photo details screen. Brands and tags fetched on a first start are cached through the ORMLite
 * DataHelper, and several tests build a second MainActivity that fills from that cache before any
 * reply. Grid content is read back as photo ids taken from image URLs, and network-driven checks
 * wait with waitFor. Some tests swap in an unreachable address or a two-brand server to reach the
 * failure and short-brand paths.
 */
package com.velnono.decorationgallery;

import static com.velnono.decorationgallery.ServerHelper.drag;
import static com.velnono.decorationgallery.ServerHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.http.AbStringHttpResponseListener;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.entity.JsonImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.GuideActivity;
import com.velnono.decorationgallery.ui.ImageDetailsActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import galleryserver.GalleryServer;

/** Splash, guide, browsing, filters and the photo detail screen, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * The text color a top tab takes once a filter under it is chosen, compared with
	 * getCurrentTextColor.
	 */
	private static final int CHECKED = Color.rgb(153, 199, 0);
	private GalleryServer server;
	private Application app;

	@Before
	public void setUp() {
		server = ServerHelper.start();
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity startMain() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Ready means the grid has rows and the total label shows its count ending in "张".
		waitFor("the grid", () -> grid(a).getCount() > 0 && text(a, R.id.main_imagenum).endsWith("张"));
		return a;
	}

	/** The first start: also waits until all brands and their tags are cached. */
	private MainActivity firstMain() throws Exception {
		MainActivity a = startMain();
		Dao<?, Integer> brands = OpenHelperManager.getHelper(app, DataHelper.class).getBrand();
		waitFor("brands and tags", () -> {
			try {
				// Polls the cached brand table until it holds 29 rows; countOf() throws
				// SQLException, a checked exception the lambda cannot pass on, hence the wrapping.
				return brands.countOf() == 29;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return a;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.mGridView);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The image ids the grid shows, in order. */
	private static String shown(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid(a).getCount(); i++) {
			String url = (String) grid(a).getAdapter().getItem(i);
			sb.append(sb.length() == 0 ? "" : ",").append(url.substring(url.lastIndexOf('/') + 1).replace(".png", ""));
		}
		return sb.toString();
	}

	private static ListView rightList(MainActivity a, int listId) {
		// Settles first so the menu opened just before has its list in place.
		ServerHelper.settle();
		return (ListView) a.findViewById(R.id.main_right).findViewById(listId);
	}

	private static void choose(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	private ListView sortList() {
		// The sort choices sit in a popup window, reached as the latest one the app showed.
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
	}

	private static String next(Activity a) {
		// Takes the next recorded start off the queue and returns its class name; with no start it
		// throws NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashShowsTheGuideOnFirstRunAndTheGalleryAfter() {
		Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the main looper's clock two seconds so the splash's delayed hand-off runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(GuideActivity.class.getName(), next(splash));
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.guide_enter).performClick();
		assertEquals(MainActivity.class.getName(), next(guide));
		// A second splash after the guide goes straight to main, so the first pass is remembered.
		splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class.getName(), next(splash));
	}

	@Test
	public void galleryFillsTabsAndGridNewestFirst() throws Exception {
		MainActivity a = firstMain();
		assertEquals("空间", text(a, R.id.main_tv_one));
		assertEquals(8, a.findViewById(R.id.main_tv_three).getTag());
		assertEquals("40张", text(a, R.id.main_imagenum));
		// First page of ten out of 40, in the order the server returns.
		assertEquals("6,36,15,39,21,9,27,12,3,33", shown(a));
	}

	@Test
	public void cachedStartSetsTheTabsFromTheCachedBrands() throws Exception {
		firstMain().finish();
		// Built right after finish with no wait, so tags, total and ten rows all come from what
		// the first start cached.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(7, a.findViewById(R.id.main_tv_two).getTag());
		assertEquals("40张", text(a, R.id.main_imagenum));
		assertEquals(10, grid(a).getCount());
		a.findViewById(R.id.main_top_rl1).performClick();
		ListView list = rightList(a, R.id.fragment_one_list);
		assertEquals("风格", text(a, R.id.main_right_brandname));
		// The second tab's menu lists that brand's tags, with "欧式" at row 2.
		assertEquals("欧式", list.getAdapter().getItem(2));
	}

	@Test
	public void tagOrAllReloadsTheGridFilteredAndMarksRowAndTab() throws Exception {
		MainActivity a = firstMain();
		a.findViewById(R.id.main_top_rl).performClick();
		choose(rightList(a, R.id.fragment_one_list), 1); // 客厅, tag 101 of brand 6
		waitFor("客厅", () -> "8张".equals(text(a, R.id.main_imagenum)));
		assertEquals("6,36,21,16,31,1,26,11", shown(a));
		assertEquals(CHECKED, ((TextView) a.findViewById(R.id.main_tv_one)).getCurrentTextColor());
		a.findViewById(R.id.main_top_rl).performClick();
		ListView list = rightList(a, R.id.fragment_one_list);
		// Row 1, the chosen tag, shows its check mark and row 2 does not.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.menu_right_imageview).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.menu_right_imageview).getVisibility());
		choose(list, 0); // 全部: the whole brand
		waitFor("全部", () -> "40张".equals(text(a, R.id.main_imagenum)));
	}

	@Test
	public void moreMenuLeadsToTheOtherBrandsTags() throws Exception {
		MainActivity a = firstMain();
		a.findViewById(R.id.main_top_rl3).performClick();
		ListView four = rightList(a, R.id.fragment_four_list);
		// The more menu lists three further brands.
		assertEquals(3, four.getCount());
		choose(four, 1); // 色彩, brand 10
		ListView five = rightList(a, R.id.fragment_five_list);
		assertEquals("色彩", text(a, R.id.five_brandname));
		choose(five, 3); // 蓝色, tag 503
		waitFor("蓝色", () -> "2张".equals(text(a, R.id.main_imagenum)));
		assertEquals("27,11", shown(a));
		assertEquals(CHECKED, ((TextView) a.findViewById(R.id.main_tv_more)).getCurrentTextColor());
		a.findViewById(R.id.main_top_rl3).performClick();
		four = rightList(a, R.id.fragment_four_list);
		// The more menu now shows the chosen tag's name in brand 10's row.
		TextView chosen = (TextView) four.getAdapter().getView(1, null, four).findViewById(R.id.menu_right_childtv);
		assertEquals("蓝色", chosen.getText().toString());
		assertEquals(View.VISIBLE, chosen.getVisibility());
	}

	@Test
	public void sortPopupReloadsByTodaysAndThisWeeksViews() throws Exception {
		MainActivity a = startMain();
		a.findViewById(R.id.main_im).performClick();
		choose(sortList(), 2);
		// Row 2 of the popup sorts by this week's views; its label changes at once while the grid
		// reloads.
		assertEquals("本周最热", text(a, R.id.main_goodtate));
		waitFor("week", () -> shown(a).startsWith("35,7,29,"));
		a.findViewById(R.id.main_im).performClick();
		choose(sortList(), 1);
		// Row 1 sorts by today's views.
		waitFor("today", () -> shown(a).startsWith("40,24,11,"));
	}

	@Test
	public void buttonSwitchesTwoAndThreeColumns() throws Exception {
		MainActivity a = startMain();
		a.findViewById(R.id.moreBtn).performClick();
		ServerHelper.settle();
		assertEquals(3, grid(a).getNumColumns());
		// Switching columns keeps the ten rows.
		assertEquals(10, grid(a).getCount());
		a.findViewById(R.id.moreBtn).performClick();
		ServerHelper.settle();
		assertEquals(2, grid(a).getNumColumns());
	}

	@Test
	public void guideOverlaysShowOnlyOnce() throws Exception {
		MainActivity a = startMain();
		Dialog overlay = ShadowDialog.getLatestDialog();
		// The first start shows an overlay that a click on its clickable area closes.
		assertTrue(overlay.isShowing());
		overlay.findViewById(R.id.ivNavigater_clickable).performClick();
		assertFalse(overlay.isShowing());
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) { // frames, so that the left drawer slides open
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			a.getWindow().getDecorView().draw(canvas);
		}
		// Opening the drawer brought up a second overlay in place of the first.
		assertTrue(ShadowDialog.getLatestDialog() != overlay);
		ShadowDialog.getLatestDialog().findViewById(R.id.ivNavigater_clickable).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// Once both are dismissed, "showDrawer" is stored false in the "Image" preferences.
		assertFalse(app.getSharedPreferences("Image", Context.MODE_PRIVATE).getBoolean("showDrawer", true));
		a.finish();
		// Clears recorded dialogs so only the next start's count.
		ShadowDialog.reset();
		startMain();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutNetworkOrCacheThePlaceholderShowsAndATapRetries() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and no server reply, with nothing cached yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		HttpApi.SERVER = "http://127.0.0.1:1/"; // nothing answers
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View placeholder = a.findViewById(R.id.main_null_image);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		waitFor("the failure", () -> "网络不可用，请检查或稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
		// The placeholder stays up after the failure toast.
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		// With the server running again, tapping the placeholder retries; the grid fills, the
		// placeholder hides and the content shows.
		ServerHelper.start();
		placeholder.performClick();
		waitFor("the grid", () -> grid(a).getCount() == 10);
		assertEquals(View.GONE, placeholder.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
	}

	@Test
	public void pullDownRefreshesToTheFirstPage() throws Exception {
		MainActivity a = startMain();
		// The overload below that takes the activity.
		pullUp(a);
		waitFor("page 2", () -> grid(a).getCount() == 20);
		grid(a).setSelection(0);
		ServerHelper.settle();
		drag(a.findViewById(R.id.content), 50, 350);
		waitFor("the refresh", () -> grid(a).getCount() == 10);
		assertEquals("40张", text(a, R.id.main_imagenum));
	}

	@Test
	public void pullUpLoadsPagesUntilTheLast() throws Exception {
		MainActivity a = startMain();
		// Forty photos in pages of ten: pulls bring 20, 30 and 40, and a fourth gets the end
		// toast.
		for (int n = 20; n <= 40; n += 10) {
			final int want = n;
			pullUp(a);
			waitFor(n + " photos", () -> grid(a).getCount() == want);
		}
		pullUp(a);
		waitFor("the last page", () -> "已经到底啦".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void pullUp(MainActivity a) {
		// At the last item, so the upward drag on the content acts as load-more.
		grid(a).setSelection(grid(a).getCount() - 1);
		ServerHelper.settle();
		drag(a.findViewById(R.id.content), 350, 50);
	}

	@Test
	public void photoDetailAsksForALoginBeforeCollecting() throws Exception {
		MainActivity a = startMain();
		grid(a).performItemClick(null, 2, 2);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Opening details from the gallery records "main" as the tag.
		assertEquals("main", app.getSharedPreferences("User", Context.MODE_PRIVATE).getString("tag", null));
		ImageDetailsActivity d = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
		assertEquals(2, ((ViewPager) d.findViewById(R.id.image_details_pager)).getCurrentItem());
		assertEquals("收藏", text(d, R.id.image_details_collect));
		d.findViewById(R.id.image_details_collect).performClick();
		// Peeked before next() takes it off the queue, so its extras stay readable.
		Intent login = shadowOf(d).peekNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next(d));
		assertEquals("imagedetail", login.getStringExtra("logo"));
		assertEquals(2, login.getIntExtra("imageIndex", 0));
		assertTrue(d.isFinishing());
	}

	@Test
	public void photoDetailCollectsAfterLoginAndUncollectsFromTheCollection() throws Exception {
		// Logged in as a fresh account, so no earlier collection of photo 6 counts.
		app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("uid", newUser()).commit();
		MainActivity a = startMain();
		grid(a).performItemClick(null, 0, 0); // image 6
		Intent intent = shadowOf(a).getNextStartedActivity();
		// With "isCollect" set, the details screen collects the photo once opened.
		Activity d = Robolectric.buildActivity(ImageDetailsActivity.class, new Intent(intent).putExtra("isCollect", true)).setup().get();
		waitFor("collected", () -> "已收藏".equals(text(d, R.id.image_details_collect)));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The second-last broadcast carries the updated JsonImage, its first photo marked
		// collected with "1"; the last one goes to the collection.
		Intent toGallery = sent.get(sent.size() - 2);
		assertEquals("com.tongyang.imagedetail", toGallery.getAction());
		assertEquals("1", ((JsonImage) toGallery.getSerializableExtra("imageJsonImage")).getData().get(0).getCollect());
		assertEquals("com.tongyang.collect", sent.get(sent.size() - 1).getAction());

		// As if opened from the collection: tag "collect" plus a local row for photo 6, and the
		// screen shows collected without waiting.
		app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("tag", "collect").commit();
		Dao<CollectImage, Integer> rows = OpenHelperManager.getHelper(app, DataHelper.class).getCollect();
		CollectImage row = new CollectImage();
		row.setCollectId(6);
		rows.create(row);
		Activity fromCollection = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
		assertEquals("已收藏", text(fromCollection, R.id.image_details_collect));
		fromCollection.findViewById(R.id.image_details_collect).performClick();
		waitFor("uncollected", () -> "收藏".equals(text(fromCollection, R.id.image_details_collect)));
		// Uncollecting also deletes the local row.
		assertEquals(0, rows.countOf());
	}

	/** A new account, so that no other test's collections count. */
	private String newUser() {
		// For example a random 0.0421 gives 421, the phone "13900050421" and the name
		// "g13900050421".
		String phone = "1390005" + String.format("%04d", (int) (Math.random() * 10000));
		final String[] uid = {null};
		HttpApi api = HttpApi.getInstance(app);
		api.userRegister("g" + phone, "123456", phone, new AbStringHttpResponseListener());
		// The registration listener is a plain one, so the wait is on the code the server recorded
		// for this phone.
		waitFor("the code", () -> server.codeFor(phone) != null);
		api.checkCode(phone, "g" + phone, "123456", server.codeFor(phone), new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// The uid sits under data.uid of the confirmation reply.
				uid[0] = com.alibaba.fastjson.JSON.parseObject(content).getJSONObject("data").getString("uid");
			}
		});
		waitFor("the account", () -> uid[0] != null);
		return uid[0];
	}

	@Test
	public void fiveMenuBackIconReturnsToTheMoreMenu() throws Exception {
		MainActivity a = firstMain();
		a.findViewById(R.id.main_top_rl3).performClick();
		choose(rightList(a, R.id.fragment_four_list), 1);
		rightList(a, R.id.fragment_five_list);
		a.findViewById(R.id.fragment_five_exit).performClick();
		// The exit icon brings back the more menu with its three brands.
		assertEquals(3, rightList(a, R.id.fragment_four_list).getCount());
	}

	/** A server with just two brands and no photos: the first start and the cached one fill two tabs; the third does nothing. */
	@Test
	public void twoBrandsFillTwoTabsAndTheThirdStaysIdle() throws Exception {
		// Paths ending in getAllBrand get two brands, 6 and 7; every other request gets an error
		// with empty data, so no photos load.
		com.sun.net.httpserver.HttpServer two = ServerHelper.answer(path -> path.endsWith("getAllBrand")
				? "{\"status\":\"success\",\"message\":\"\",\"data\":[{\"id\":6,\"name\":\"空间\"},{\"id\":7,\"name\":\"风格\"}]}"
				: "{\"status\":\"error\",\"message\":\"0\",\"data\":[]}");
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The second tab's tag is set once the brand reply is handled.
			waitFor("the brands", () -> a.findViewById(R.id.main_tv_two).getTag() != null);
			ServerHelper.settle();
			MainActivity cached = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(7, cached.findViewById(R.id.main_tv_two).getTag());
			// A cached start with only two brands tags the second tab with 7 and leaves the third
			// untagged.
			assertEquals(null, cached.findViewById(R.id.main_tv_three).getTag());
			cached.findViewById(R.id.main_top_rl2).performClick();
			// Clicking the idle third tab leaves topMenuIndex unset or at 0.
			assertEquals(0, app.getSharedPreferences("User", Context.MODE_PRIVATE).getInt("topMenuIndex", 0));
		} finally {
			// Stopped in finally so the two-brand server never outlives the test, even when a
			// check fails.
			two.stop(0);
		}
	}
}
