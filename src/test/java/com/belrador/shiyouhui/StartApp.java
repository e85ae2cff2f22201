package com.belrador.shiyouhui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): boots the app as a phone would, with the backend stand-in on
 * 127.0.0.1, follows the screens it opens from the launcher and writes a screenshot of each to
 * target/screenshots/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestEnv.start();
		System.out.println("backend stand-in: " + TestEnv.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).setClass(app, SplashActivity.class);
		// -Dlogin=ACCOUNT:PASSWORD signs in on the login screen, as a user would (seed accounts: stubs/server)
		String login = System.getProperty("login");
		for (int shown = 1; intent != null && shown <= 10; shown++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			File png = screenshot(activity, shown + "-" + screen.getSimpleName());
			System.out.println("screen " + shown + ": " + screen.getName() + " -> " + png.getAbsolutePath());
			intent = next(app);
			if (intent == null && activity instanceof LoginActiviy && login != null && login.contains(":")) {
				((EditText) activity.findViewById(R.id.user)).setText(login.substring(0, login.indexOf(':')));
				((EditText) activity.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
				activity.findViewById(R.id.login).performClick();
				login = null;
				intent = next(app);
			}
		}
	}

	/** The next screen the app opens within a few seconds, or null. */
	private static Intent next(Application app) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		return null;
	}

	private static File screenshot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screenshots/" + name + ".png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		return out;
	}
}
