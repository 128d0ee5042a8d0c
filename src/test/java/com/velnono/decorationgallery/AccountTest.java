/*
 * Robolectric tests that drive the account screens end to end against a GalleryServer that
 * ServerHelper starts before each test. The helpers check that an intent targets the expected
 * activity before starting it, type into fields, click and drain the main looper, and poll with
 * waitFor for started activities or toasts, because HTTP replies arrive asynchronously. Covered
 * are login, registration with a verification code (a wrong code, a resend after 61 seconds, then
 * the right code) and the forgotten-password flow. The tests check which screens start and what is
 * saved in the "User" preferences. Two tests swap in fixed replies through ServerHelper.answer.
 */
package com.velnono.decorationgallery;

import static com.velnono.decorationgallery.ServerHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.http.AbStringHttpResponseListener;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.FillinIdentifyingCodeActivity;
import com.velnono.decorationgallery.ui.ForgetNewPasswordActivity;
import com.velnono.decorationgallery.ui.ForgetPasswordActivity;
import com.velnono.decorationgallery.ui.ImageDetailsActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

import galleryserver.GalleryServer;

/** Log in, register with a code, forgotten password, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Random starting point, so names and numbers made in one run are unlikely to match another
	 * run's.
	 */
	private static int next = new Random().nextInt(1000000);
	private GalleryServer server;
	private SharedPreferences user;

	@Before
	public void setUp() {
		server = ServerHelper.start();
		user = RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE);
	}

	/** A fresh phone number and user name. */
	private static String[] fresh() {
		next++;
		// With next at 42 this gives "13600000042" and "acc42"; %08d pads the number part to eight
		// digits.
		return new String[] { String.format("136%08d", next), "acc" + next };
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// Fails early if the screen under test started a different activity than expected.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the work the click posted to the main thread; network replies still need
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent waitStarted(final Activity a) {
		final Intent[] got = new Intent[1];
		waitFor("an activity started by " + a.getClass().getSimpleName(),
				() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		return got[0];
	}

	private static void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private LoginActivity login(Intent intent, String name, String pwd) {
		LoginActivity a = start(LoginActivity.class, intent);
		type(a, R.id.login_number, name);
		type(a, R.id.login_password, pwd);
		click(a, R.id.Login_button);
		return a;
	}

	/** Creates an account through the api, as a finished registration would. */
	private void register(String name, String pwd, String phone) {
		// One listener serves both calls; the answer is reset in between so the second wait sees
		// only the checkCode reply.
		final String[] answer = new String[1];
		AbStringHttpResponseListener l = new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				answer[0] = content;
			}
		};
		HttpApi api = HttpApi.getInstance(RuntimeEnvironment.getApplication());
		api.userRegister(name, pwd, phone, l);
		waitFor("code sent", () -> answer[0] != null);
		answer[0] = null;
		// codeFor returns the code the server issued to that phone.
		api.checkCode(phone, name, pwd, server.codeFor(phone), l);
		waitFor("account made", () -> answer[0] != null && answer[0].contains("success"));
	}

	@Test
	public void loginFromLeftMenuShowsNameAndAvatar() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Drains the activities MainActivity started during setup, so the next read returns the
		// login intent.
		while (shadowOf(main.get()).getNextStartedActivity() != null) {
		}
		click(main.get(), R.id.user_login);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("login", intent.getStringExtra("logo"));
		int toasts = ShadowToast.shownToastCount();
		// Empty fields must send nothing, show no toast and leave the screen open.
		LoginActivity a = login(intent, "", "");
		ServerHelper.settle();
		assertFalse("empty fields do nothing", a.isFinishing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		type(a, R.id.login_number, "demo");
		type(a, R.id.login_password, "123456");
		click(a, R.id.Login_button);
		waitFor("logged in", a::isFinishing);
		assertEquals("demo", user.getString("username", null));

		// Running stop, restart and start again makes MainActivity re-read the stored login.
		main.pause().stop().restart().start().resume();
		assertEquals("demo", ((TextView) main.get().findViewById(R.id.user_sucess_login)).getText().toString());
		final ImageView head = (ImageView) main.get().findViewById(R.id.user_sucess_head);
		// The avatar loads asynchronously, so the test waits until the drawable is no longer the
		// default icon resource.
		waitFor("the avatar", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.icon);
	}

	@Test
	public void loginRefusesWrongLengthsAndWrongPassword() {
		// A two-character name and a two-character password are each rejected locally with their
		// own toast.
		login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "de", "123456");
		assertEquals("用户名位数不正确!", ShadowToast.getTextOfLatestToast());
		login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "demo", "12");
		assertEquals("密码长度不正确!", ShadowToast.getTextOfLatestToast());
		LoginActivity a = login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "demo", "654321");
		// Lengths are valid but the password is wrong, so the server refuses; the screen stays
		// open and no uid is stored.
		waitToast("用户名或密码错误");
		assertFalse(a.isFinishing());
		assertNull(user.getString("uid", null));
	}

	@Test
	public void loginReturnsWhereTheUserCameFrom() {
		String[] logos = { "collectImage", "imagedetail", "linspirationcollect", "linspiration" };
		// Matches logos by index: collectImage opens MyCollectActivity, imagedetail opens
		// ImageDetailsActivity, and the two linspiration origins just finish.
		Class<?>[] targets = { MyCollectActivity.class, ImageDetailsActivity.class, null, null };
		for (int i = 0; i < logos.length; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
			intent.putExtra("logo", logos[i]).putExtra("imageIndex", 4);
			LoginActivity a = login(intent, "demo", "123456");
			waitFor("logged in from " + logos[i], a::isFinishing);
			Intent started = shadowOf(a).getNextStartedActivity();
			if (targets[i] == null) {
				assertNull(logos[i], started);
			} else {
				assertEquals(logos[i], targets[i].getName(), started.getComponent().getClassName());
			}
		}
	}

	@Test
	public void registrationSendsCodeChecksItAndLogsIn() {
		String[] p = fresh();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class);
		RegistrationActivity r = start(RegistrationActivity.class, intent.putExtra("logo", "linspirationcollect"));
		type(r, R.id.registration_username, p[1]);
		type(r, R.id.registration_password, "secret1");
		type(r, R.id.registration_phone, p[0]);
		click(r, R.id.registration_button);
		Intent code = waitStarted(r);
		assertEquals("registration", code.getStringExtra("CheckType"));
		assertEquals("linspirationcollect", code.getStringExtra("logo"));
		String first = server.codeFor(p[0]);

		FillinIdentifyingCodeActivity f = start(FillinIdentifyingCodeActivity.class, code);
		// Picks a code certain to differ from the issued one.
		type(f, R.id.fillin_e, first.equals("000000") ? "000001" : "000000");
		click(f, R.id.fillin_b);
		waitToast("验证码错误");

		TextView time = (TextView) f.findViewById(R.id.fillin_t);
		// Advances the clock 61 seconds so the resend countdown has ended and the label offers a
		// resend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("收不到验证码?", time.getText().toString());
		time.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog's positive button requests a new code, which the server must
		// issue.
		waitFor("a second code", () -> !first.equals(server.codeFor(p[0])));
		assertTrue(time.getText().toString().startsWith("接收短信大约需要"));

		type(f, R.id.fillin_e, server.codeFor(p[0]));
		click(f, R.id.fillin_b);
		waitFor("registered", f::isFinishing);
		// From the linspirationcollect origin, the code screen finishes without opening another
		// screen.
		assertNull("back to the collection, no other screen", shadowOf(f).getNextStartedActivity());
		assertEquals(p[1], user.getString("username", null));
		assertTrue(user.getString("uid", null) != null);
	}

	@Test
	public void registrationRefusesBadFieldsAndTakenName() {
		String[] p = fresh();
		RegistrationActivity r = start(RegistrationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
		// Each row holds a name, password, phone and expected toast; each row breaks one rule
		// while the other fields pass.
		String[][] cases = { { "ab", "secret1", p[0], "用户名位数不正确!" }, { p[1], "12345", p[0], "密码长度在6~15之间!" },
				{ p[1], "secret1", "1234567", "手机号格式不正确!" } };
		for (String[] c : cases) {
			type(r, R.id.registration_username, c[0]);
			type(r, R.id.registration_password, c[1]);
			type(r, R.id.registration_phone, c[2]);
			click(r, R.id.registration_button);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// The password still holds "secret1" from the last row; "demo" already exists, so the
		// server refuses the name.
		type(r, R.id.registration_username, "demo");
		type(r, R.id.registration_phone, p[0]);
		click(r, R.id.registration_button);
		waitToast("用户名已存在");
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordSetsANewOneThatLogsIn() {
		String[] p = fresh();
		// Creates the account through the api directly, without the registration screens.
		register(p[1], "oldpass", p[0]);
		LoginActivity l = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		click(l, R.id.login_forget);
		ForgetPasswordActivity fp = start(ForgetPasswordActivity.class, shadowOf(l).getNextStartedActivity());
		type(fp, R.id.forget_phone, p[0]);
		click(fp, R.id.forget_button);
		Intent code = waitStarted(fp);
		assertEquals("forget", code.getStringExtra("CheckType"));

		FillinIdentifyingCodeActivity f = start(FillinIdentifyingCodeActivity.class, code);
		type(f, R.id.fillin_e, server.codeFor(p[0]));
		click(f, R.id.fillin_b);
		ForgetNewPasswordActivity n = start(ForgetNewPasswordActivity.class, waitStarted(f));
		type(n, R.id.forget_new_pwd, "newpass1");
		// Mismatched passwords are rejected locally before any request.
		type(n, R.id.forget_new_pwd_again, "newpass2");
		click(n, R.id.forget_new_save);
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		type(n, R.id.forget_new_pwd_again, "newpass1");
		click(n, R.id.forget_new_save);

		// After saving, the new-password screen opens the login screen, which then logs in with
		// the new password.
		LoginActivity again = login(waitStarted(n), p[1], "newpass1");
		waitFor("logged in with the new password", again::isFinishing);
		// The mobile number from the login reply is stored in preferences.
		assertEquals(p[0], user.getString("mobile", null));
	}

	@Test
	public void loginKeepsAPhotoLinkWithoutAmpersandOrNone() throws Exception {
		// Two login replies: one whose photo link has no ampersand and one with no photo field;
		// both must store uid "7".
		for (String photo : new String[] { ",\"photo\":\"http://127.0.0.1/head.png\"", "" }) {
			// Cleared so the uid check can only see the value from this login.
			user.edit().clear().commit();
			HttpServer s = ServerHelper.answer(path -> "{\"status\":\"success\",\"message\":\"登录成功\",\"data\":"
					+ "{\"uid\":\"7\",\"username\":\"demo\",\"mobile\":\"13812345678\"" + photo + "}}");
			LoginActivity a = login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "demo", "123456");
			waitFor("logged in", a::isFinishing);
			// Stops the fixed-answer server so it no longer answers after this iteration.
			s.stop(0);
			assertEquals("7", user.getString("uid", null));
		}
	}

	@Test
	public void resendAnsweredWithoutJsonShowsAMessage() throws Exception {
		for (String type : new String[] { "registration", "forget" }) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), FillinIdentifyingCodeActivity.class);
			FillinIdentifyingCodeActivity f = start(FillinIdentifyingCodeActivity.class,
					intent.putExtra("CheckType", type).putExtra("phone", fresh()[0]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			// A non-JSON body for the resend request; both check types must answer it with the
			// error toast.
			HttpServer s = ServerHelper.answer(path -> "<html>502 Bad Gateway</html>");
			// Reset so waitToast cannot match a toast left from earlier.
			ShadowToast.reset();
			f.findViewById(R.id.fillin_t).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitToast("信息有误或网络问题");
			s.stop(0);
		}
	}
}
