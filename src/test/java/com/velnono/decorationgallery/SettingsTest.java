/*
 * Tests the settings and about screens, the back-press warning, the push switch and the
 * mobile-network prompt under Robolectric. net rewires the shadow ConnectivityManager's mobile and
 * Wi-Fi info and active network, sends CONNECTIVITY_ACTION and settles so receivers run. prompt
 * and noPrompt compare the latest dialog before and after a switch to mobile to tell whether a new
 * prompt appeared. CommonUtils.NO_NET is static and outlives a test, so resetNet clears it after
 * each one.
 */
package com.velnono.decorationgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ab.view.pullview.AbPullToRefreshView;
import com.umeng.message.PushAgent;
import com.velnono.decorationgallery.ui.AboutActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.SettingActivity;
import com.velnono.decorationgallery.util.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings, about, the mobile-network prompt and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void resetNet() {
		// Without this a test that cancelled the prompt would leave the network stopped for later
		// tests.
		CommonUtils.NO_NET = false;
	}

	private SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private MainActivity main() {
		// MainActivity loads from the server, so it is started first; settle lets the first loads
		// finish before assertions.
		ServerHelper.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerHelper.settle();
		return main;
	}

	@Test
	public void pushSwitchIsKeptAndRuledByMainActivity() {
		PushAgent push = PushAgent.getInstance(RuntimeEnvironment.getApplication());
		// Disabled first so that enabled afterwards can only come from MainActivity.
		push.disable();
		main();
		assertTrue("on by default, MainActivity enables push", push.isEnabled());

		SettingActivity settings = settings();
		assertEquals("设置", ((TextView) settings.findViewById(R.id.insp_titsle)).getText().toString());
		CheckBox box = (CheckBox) settings.findViewById(R.id.setting_message);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(push.isEnabled());

		// A new SettingActivity reads the stored choice. The box used below belongs to this second
		// screen.
		box = (CheckBox) settings().findViewById(R.id.setting_message);
		assertFalse("kept across starts", box.isChecked());
		main();
		assertFalse("MainActivity leaves push off", push.isEnabled());
		box.performClick();
		assertTrue(push.isEnabled());
	}

	@Test
	public void aboutShowsVersionAndBackReturns() {
		SettingActivity settings = settings();
		settings.findViewById(R.id.setting_about).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertEquals("版本:1.0.0", ((TextView) about.findViewById(R.id.myversion)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.wangzhi)).getText().toString().startsWith("www."));
		about.findViewById(R.id.returns).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void firstBackPressOnlyWarns() {
		SettingActivity settings = settings();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
	}

	// ---- the mobile-network prompt ----

	private static void net(boolean mobile) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Exactly one of the two types is connected: mobile for true, Wi-Fi for false. The active
		// network is the connected one.
		NetworkInfo m = info(ConnectivityManager.TYPE_MOBILE, mobile);
		NetworkInfo w = info(ConnectivityManager.TYPE_WIFI, !mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setActiveNetworkInfo(mobile ? m : w);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServerHelper.settle();
	}

	private static NetworkInfo info(int type, boolean connected) {
		// Arguments are state, type, subtype 0, available and connected.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
	}

	/** Mobile comes up: the prompt must show now. */
	private static Dialog prompt() {
		Dialog before = ShadowDialog.getLatestDialog();
		net(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A prompt is detected as a new Dialog object, so a switch that re-shows an old dialog
		// would not count.
		assertNotSame("prompt shown", before, dialog);
		assertTrue(dialog.isShowing());
		assertEquals("当前网络为移动网络，是否继续？",
				((TextView) dialog.findViewById(R.id.msg)).getText().toString());
		assertTrue("box starts ticked", ((CheckBox) dialog.findViewById(R.id.checkbox_net)).isChecked());
		return dialog;
	}

	/** Mobile comes up: no prompt this time. */
	private static void noPrompt() {
		Dialog before = ShadowDialog.getLatestDialog();
		net(true);
		assertSame("no prompt", before, ShadowDialog.getLatestDialog());
	}

	/**
	 * Settling lets the dismissal and any receiver work run before the check that the dialog
	 * closed.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		ServerHelper.settle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelledPromptStopsTheNetworkUntilWifi() {
		MainActivity main = main();
		click(prompt(), R.id.bt_cancle);
		assertTrue(CommonUtils.NO_NET);
		((AbPullToRefreshView) main.findViewById(R.id.content)).headerRefreshing();
		assertEquals("本次不能访问网络!", ShadowToast.getTextOfLatestToast());
		// While stopped, another switch to mobile does not ask again.
		noPrompt();
		// Wi-Fi clears NO_NET and re-arms the prompt for the next switch to mobile.
		net(false);
		assertFalse("Wi-Fi gives the network back", CommonUtils.NO_NET);
		click(prompt(), R.id.bt_cancle);
		assertTrue(CommonUtils.NO_NET);
	}

	@Test
	public void continueWithBoxTickedNeverAsksAgain() {
		settings();
		// Continuing with the box ticked keeps the network and remembers the answer, so neither
		// the next mobile switch nor one after Wi-Fi asks again.
		click(prompt(), R.id.bt_comfirm);
		assertFalse(CommonUtils.NO_NET);
		noPrompt();
		net(false);
		noPrompt();
	}

	@Test
	public void continueUntickedAsksAgainAfterWifi() {
		settings();
		Dialog dialog = prompt();
		// Clicking the box unticks it, so the answer holds only until Wi-Fi comes back.
		dialog.findViewById(R.id.checkbox_net).performClick();
		click(dialog, R.id.bt_comfirm);
		assertFalse(CommonUtils.NO_NET);
		noPrompt();
		net(false);
		// the re-armed prompt starts afresh: its box is ticked and 取消 still stops the network
		click(prompt(), R.id.bt_cancle);
		assertTrue(CommonUtils.NO_NET);
	}
}
