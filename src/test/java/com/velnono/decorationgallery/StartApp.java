package com.velnono.decorationgallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnono.decorationgallery.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The app's start under Robolectric (not part of the test run; the README's start command runs it):
 * starts the server replacement, launches the manifest's launcher activity, follows every activity the
 * app starts (passing the first-run guide as a new user would), lets the looper and the network settle,
 * and writes target/screens/&lt;Activity&gt;.png and .txt (the visible texts) for each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServerHelper.start();
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The activity the manifest names as the launcher.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity activity = null;
		while (intent != null) {
			// Only explicit intents can be followed. The class comes from the intent's component.
			Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(next, intent).setup().get();
			// Advances the looper clock by 2 s, so posts delayed up to then run (a timed splash,
			// for example).
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ServerHelper.settle();
			save(activity, dir);
			System.out.println("screen: " + next.getSimpleName());
			// Reading the next started intent consumes it. null ends the walk.
			intent = shadowOf(activity).getNextStartedActivity();
			// The guide starts nothing by itself; it waits for the enter tap.
			if (intent == null && activity instanceof GuideActivity) {
				activity.findViewById(R.id.guide_enter).performClick();
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		System.out.println("ended on " + activity.getClass().getSimpleName());
	}

	private static void save(Activity activity, File dir) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size from setup(); the bitmap is exactly one screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String name = activity.getClass().getSimpleName();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		PrintWriter texts = new PrintWriter(new File(dir, name + ".txt"), "UTF-8");
		collect(root, texts);
		texts.close();
	}

	private static void collect(View view, PrintWriter texts) {
		// isShown() also checks every ancestor, so hidden subtrees add no text.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so each line of the .txt is one visible text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
