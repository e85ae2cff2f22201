package com.belrador.shiyouhui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The Application from the manifest starts, and every layout of the app inflates under its theme. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void globleContextStartsAsTheApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GlobleContext);
		assertSame(RuntimeEnvironment.getApplication(), GlobleContext.getInstance());
		// onCreate ran to its end: the HTTP client and the image loader are set up
		assertNotNull(ApiHttpClient.client);
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
		List<String> failed = new ArrayList<String>();
		for (Field f : R.layout.class.getFields()) {
			// the app's own layouts, not those of the linked libraries
			if (!new File("src/main/res/layout/" + f.getName() + ".xml").exists()) {
				continue;
			}
			ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
			controller.get().setTheme(R.style.AppTheme);
			FragmentActivity activity = controller.create().get();
			FrameLayout parent = new FrameLayout(activity);
			try {
				View v = activity.getLayoutInflater().inflate(f.getInt(null), parent, false);
				assertNotNull(v);
			} catch (Exception e) {
				Throwable cause = e;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				// a fragment declared in the layout that casts getActivity() to its own host screen
				boolean needsHost = cause instanceof ClassCastException
						&& String.valueOf(cause.getMessage()).contains(FragmentActivity.class.getName() + " cannot be cast");
				if (!needsHost) {
					failed.add(f.getName() + ": " + e);
				}
			}
		}
		assertTrue(failed.size() + " layouts fail:\n" + failed, failed.isEmpty());
	}
}
