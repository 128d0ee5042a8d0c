package com.velnono.decorationgallery;

import static com.velnono.decorationgallery.ServerHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ab.http.AbStringHttpResponseListener;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velnono.decorationgallery.db.DataHelper;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.net.HttpApi;
import com.velnono.decorationgallery.ui.CropImageActivity;
import com.velnono.decorationgallery.ui.LoginActivity;
import com.velnono.decorationgallery.ui.MainActivity;
import com.velnono.decorationgallery.ui.UpdatePhoneActivity;
import com.velnono.decorationgallery.ui.UpdatePsdActivity;
import com.velnono.decorationgallery.ui.UserCenterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import galleryserver.GalleryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user centre (name, phone, password, avatar, log out). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCenterTest {

	/** Numbers the fresh accounts, so the seeded demo account is never changed. */
	private static int accounts = 0;
	private GalleryServer server;
	private Context context;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// The server lives for the whole JVM, so each test makes new accounts instead of reusing
		// names.
		server = ServerHelper.start();
		context = RuntimeEnvironment.getApplication();
		// The preferences LoginActivity writes and the user centre reads.
		sp = context.getSharedPreferences("User", Context.MODE_PRIVATE);
	}

	@Test
	public void leftMenuNameOpensUserCentreWithMaskedPhoneAndRoundAvatar() throws Exception {
		// The seeded demo account is only read here, never changed.
		login("demo", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServerHelper.settle();
		main.findViewById(R.id.login_sucess_layout).performClick();
		UserCenterActivity uc = (UserCenterActivity) open(shadowOf(main).getNextStartedActivity());
		assertEquals("demo", text(uc, R.id.usercont_save));
		// Only the first 3 and last 4 digits show: 13812345678 → 138****5678.
		assertEquals("138****5678", text(uc, R.id.usercont_update));
		// The avatar loads off the main thread, so the test waits for it.
		waitFor("round avatar", () -> isRound(uc, R.id.usercent_headimage));
	}

	@Test
	public void renameRefusesUnchangedOrShortNameAndSavesNewOne() {
		String name = newAccount();
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		EditText set = (EditText) uc.findViewById(R.id.usercont_save);
		tapIcon(set, name);
		// Order of cases: unchanged name, then "ab" (too short), then a valid new name.
		assertEquals("您没有修改您的用户名!", ShadowToast.getTextOfLatestToast());
		tapIcon(set, "ab");
		assertEquals("用户名位数不正确!提示!", ShadowToast.getTextOfLatestToast());
		tapIcon(set, name + "x");
		// The save is asynchronous. The preference changing marks its end, and the toast is read
		// after that.
		waitFor("name saved", () -> (name + "x").equals(sp.getString("username", null)));
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		// Logging in with the new name shows the server stored it, not only the preferences.
		assertEquals("success", status(l -> HttpApi.getInstance(context).userLogin(name + "x", "123456", l)));
	}

	@Test
	public void phoneChangesWithTheCodeSentToTheNewNumber() throws Exception {
		newAccount();
		String oldPhone = sp.getString("mobile", null);
		// Eleven digits only while accounts is 1 to 9; for example, 3 gives 15900000003.
		String newPhone = "1590000000" + accounts;
		ActivityController<UserCenterActivity> ucc = Robolectric.buildActivity(UserCenterActivity.class).setup();
		// null: nothing is typed; only the icon is tapped, which opens the phone screen.
		tapIcon((EditText) ucc.get().findViewById(R.id.usercont_update), null);
		Activity up = open(shadowOf(ucc.get()).getNextStartedActivity());
		assertTrue(up instanceof UpdatePhoneActivity);
		// Cases in order: a wrong old number, then a 7-digit new number, then valid numbers.
		submitPhones(up, "13999999999", newPhone);
		assertEquals("旧手机号码不正确!", ShadowToast.getTextOfLatestToast());
		submitPhones(up, oldPhone, "1590000");
		assertEquals("新手机格式不正确!", ShadowToast.getTextOfLatestToast());
		submitPhones(up, oldPhone, newPhone);
		waitFor("code sent", up::isFinishing);
		Intent next = shadowOf(up).getNextStartedActivity();
		assertEquals(newPhone, next.getStringExtra("phone"));
		Activity fill = open(next);
		((EditText) fill.findViewById(R.id.fillin_e)).setText(server.codeFor(newPhone));
		fill.findViewById(R.id.fillin_b).performClick();
		waitFor("phone changed", () -> newPhone.equals(sp.getString("mobile", null)));
		// The pause and resume refresh the screen, so it shows the changed phone.
		ucc.pause().resume();
		// Masked as 3 + **** + last 4: 1590000000N → 159****000N.
		assertEquals("159****000" + accounts, text(ucc.get(), R.id.usercont_update));
		assertEquals("success", status(l -> HttpApi.getInstance(context).userLogin(newPhone, "123456", l)));
	}

	@Test
	public void passwordChangeRefusesWrongOldAndBadLengthThenNewOneLogsIn() throws Exception {
		String name = newAccount();
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.sorting).performClick();
		Activity psd = open(shadowOf(uc).getNextStartedActivity());
		assertTrue(psd instanceof UpdatePsdActivity);
		submitPasswords(psd, "654321", "abcdef12");
		assertEquals("旧密码不正确!", ShadowToast.getTextOfLatestToast());
		submitPasswords(psd, "123456", "12345");
		assertEquals("密码长度在6~15之间!", ShadowToast.getTextOfLatestToast());
		submitPasswords(psd, "123456", "abcdef12");
		waitFor("password changed", psd::isFinishing);
		// Clearing the preferences means the username read next can only come from this login with
		// the new password.
		sp.edit().clear().commit();
		login(name, "abcdef12");
		assertEquals(name, sp.getString("username", null));
	}

	@Test
	public void galleryPictureIsCroppedUploadedAndShownRound() throws Exception {
		newAccount();
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.usercent_headimage).performClick();
		// Item 1 is the gallery and item 0 the camera, as the intent actions checked below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(uc).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The cursor's DATA column tells the app the file path behind the uri.
		Uri uri = Uri.parse("content://gallery/picture/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { picture(800, 500) } });
		shadowOf(uc.getContentResolver()).setCursor(uri, cursor);
		shadowOf(uc).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		IntentForResult crop = shadowOf(uc).getNextStartedActivityForResult();
		Activity cropper = open(crop.intent);
		cropper.findViewById(R.id.crop_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		String path = shadowOf(cropper).getResultIntent().getStringExtra("PATH");
		Bitmap head = BitmapFactory.decodeFile(path);
		// Whatever the source size (800 × 500 here), the crop writes a 300 × 300 JPEG.
		assertTrue(path.endsWith(".jpg") && head.getWidth() == 300 && head.getHeight() == 300);
		shadowOf(uc).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// The path stored in the preferences marks the upload as done. settle() lets both avatars
		// load.
		waitFor("uploaded", () -> path.equals(sp.getString("path", null)));
		ServerHelper.settle();
		assertTrue(isRound(uc, R.id.usercent_headimage));
		assertTrue(isRound(uc, R.id.user_sucess_head));
	}

	@Test
	public void backOnCropReturnsCanceled() throws Exception {
		Intent intent = new Intent(context, CropImageActivity.class).putExtra("PATH", picture(200, 300));
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		cropper.onBackPressed();
		assertTrue(cropper.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
	}

	@Test
	public void logOutClearsUserAndCollectionCacheAndOpensGalleryLoggedOut() throws Exception {
		login("demo", "123456");
		// start() cleared the shared helper, so this is the helper of this test's app.
		Dao<CollectImage, Integer> dao = OpenHelperManager.getHelper(context, DataHelper.class).getCollect();
		// One cached row, so a count of 0 afterwards shows that logging out emptied the table.
		dao.create(new CollectImage());
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.exit_login).performClick();
		// The confirm button of the library's own dialog layout, hence com.ab.R.
		ShadowDialog.getLatestDialog().findViewById(com.ab.R.id.bt_comfirm).performClick();
		assertNull(sp.getString("uid", null));
		assertEquals(0, dao.countOf());
		Activity main = open(shadowOf(uc).getNextStartedActivity());
		assertTrue(main instanceof MainActivity);
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_login_state).getVisibility());
	}

	/** Starts the activity an intent names, as the system would. */
	private static Activity open(Intent intent) throws Exception {
		// Only explicit intents work here. The class comes from the intent's component.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Registers a fresh account (password 123456) and logs in with it; returns its name. */
	private String newAccount() {
		accounts++;
		String name = "ucenter" + accounts;
		String phone = "1360000000" + accounts;
		HttpApi api = HttpApi.getInstance(context);
		assertEquals("success", status(l -> api.userRegister(name, "123456", phone, l)));
		// Sending the code the server issued for the phone completes the registration.
		assertEquals("success", status(l -> api.checkCode(phone, name, "123456", server.codeFor(phone), l)));
		login(name, "123456");
		return name;
	}

	/** Logs in through LoginActivity, which writes the User preferences. */
	private void login(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.Login_button).performClick();
		waitFor("login " + name, login::isFinishing);
	}

	private String status(Consumer<AbStringHttpResponseListener> call) {
		// An array lets the anonymous listener hand back the body. Only onSuccess fills it, so a
		// failed call ends in waitFor's timeout.
		final String[] body = new String[1];
		call.accept(new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				body[0] = content;
			}
		});
		waitFor("answer", () -> body[0] != null);
		// Every answer checked here is JSON with a status field.
		return JSON.parseObject(body[0]).getString("status");
	}

	/** Focuses the field, types text (unless null) and taps its right-hand icon. */
	private static void tapIcon(EditText field, String text) {
		field.requestFocus();
		if (text != null) {
			field.setText(text);
		}
		long t = SystemClock.uptimeMillis();
		// x is one pixel inside the right padding edge, which lands on the icon. Only an ACTION_UP
		// is sent; the tap is taken from it alone.
		field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
				field.getWidth() - field.getPaddingRight() - 1, field.getHeight() / 2, 0));
	}

	private static void submitPhones(Activity up, String oldPhone, String newPhone) {
		((EditText) up.findViewById(R.id.update_old_phone)).setText(oldPhone);
		((EditText) up.findViewById(R.id.update_new_phone)).setText(newPhone);
		up.findViewById(R.id.updatephone_save).performClick();
	}

	private static void submitPasswords(Activity psd, String oldPwd, String newPwd) {
		((EditText) psd.findViewById(R.id.update_old_pwd)).setText(oldPwd);
		((EditText) psd.findViewById(R.id.update_new_pwd)).setText(newPwd);
		psd.findViewById(R.id.updatepwd_save).performClick();
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** A round avatar: a bitmap with a transparent corner and an opaque centre. */
	private static boolean isRound(Activity a, int id) {
		ImageView view = (ImageView) a.findViewById(id);
		if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Corner (0, 0) fully transparent and centre alpha 255, as a circle cut from a square
		// leaves.
		return Color.alpha(b.getPixel(0, 0)) == 0 && Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) == 255;
	}

	/** A w x h picture file, as the gallery would hold. */
	private String picture(int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		// The file name is always the same, so each call overwrites the previous picture.
		File file = new File(context.getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	@Test
	public void pickedPictureWithoutAFilePathShowsNotFound() throws Exception {
		UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		uc.findViewById(R.id.usercent_headimage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(uc).getNextStartedActivityForResult();
		Uri document = Uri.parse("content://documents/picture/8");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
		cursor.setResults(new Object[][] { { "picture.png" } });
		shadowOf(uc.getContentResolver()).setCursor(document, cursor);
		// a provider without the data column, then one that gives no cursor
		for (Uri uri : new Uri[] { document, Uri.parse("content://cloud/picture/9") }) {
			// Reset so the toast read below comes from this uri, not the previous one.
			ShadowToast.reset();
			shadowOf(uc).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
			assertEquals("未在存储卡中找到这个文件", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void cameraPictureIsCroppedAfterTheScreenWasRecreated() throws Exception {
		// the app's camera folder, named from the device's root: here under the working folder
		File dir = new File("mnt/sdcard/DCIM/Camera");
		dir.mkdirs();
		try {
			ActivityController<UserCenterActivity> ucc = Robolectric.buildActivity(UserCenterActivity.class).setup();
			ucc.get().findViewById(R.id.usercent_headimage).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			IntentForResult camera = shadowOf(ucc.get()).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// The result goes to the recreated activity, which must still know where the camera
			// was told to write.
			ucc.recreate();
			shadowOf(ucc.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
			String path = shadowOf(ucc.get()).getNextStartedActivityForResult().intent.getStringExtra("PATH");
			Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The crop gets the very file the camera was told to write.
			assertEquals(out.getPath(), new File(path).getAbsolutePath());
		} finally {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			// Deletes the folder, then each parent up to mnt. A folder that is not empty fails to
			// delete and stays.
			for (File f = dir; f != null; f = f.getParentFile()) {
				f.delete();
			}
		}
	}
}
