package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.MyRescourcesChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UploadResourceUI;
import com.belrador.shiyouhui.ui.adapter.SourcePagerAdapter;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import backend.Row;

/**
 * The resource and file jobs J69–J74 and J114, each through the app's own screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ResourceJobsTest {

	private AppCenterUI main;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j73_uploadAResourceThroughTheChunkedSocketListItOpenItAndEditIt() throws Exception {
		String stag = TestEnv.newUser("郑老师", "pass73", TestEnv.newPhone());
		File pdf = localFile("教案73.pdf", 150000);
		MyRescourcesChoiceUI mine = openMyResources(stag, "pass73", 0);

		mine.findViewById(R.id.bar_right_button).performClick();
		UploadResourceUI upload = build(UploadResourceUI.class, mine);
		upload.findViewById(R.id.choosefile).performClick();
		pick(upload, pdf);
		((EditText) upload.findViewById(R.id.resname)).setText("分数的意义");
		((EditText) upload.findViewById(R.id.chapter)).setText("第四单元");
		upload.findViewById(R.id.bar_right_button).performClick();
		finished(upload);
		final Row stored = TestEnv.first("resources", "user_stag", stag);
		assertEquals("分数的意义", stored.str("alias_name"));
		assertEquals("pdf文档", stored.str("resource_type"));
		assertEquals(150000, BackendServer.get().files.get(stored.str("store_path")).length);

		// it lists under my uploads and opens; its owner edits it
		final BasePagerFragment list = (BasePagerFragment) mine.getSupportFragmentManager().findFragmentById(R.id.content);
		list.initData();
		listed(list, 1);
		clickRow(list, 0);
		SourcesDetailUI detail = build(SourcesDetailUI.class, mine);
		detail.findViewById(R.id.btn4).performClick();
		UploadResourceUI edit = build(UploadResourceUI.class, detail);
		((EditText) edit.findViewById(R.id.resname)).setText("分数的初步认识");
		edit.findViewById(R.id.bar_right_button).performClick();
		finished(edit);
		assertEquals("分数的初步认识", TestEnv.first("resources", "id", stored.id()).str("alias_name"));
	}

	// ---- the steps the jobs share ----

	/**
	 * A file the user keeps in the app's folder on the phone.
	 */
	static File localFile(String name, int size) throws Exception {
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH, name);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) ('a' + i % 26);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Signs in, opens 资源 from the 发现 tab and the 我的资源 page's entry of that index.
	 */
	private MyRescourcesChoiceUI openMyResources(String stag, String password, int entry) throws Exception {
		SourcePagerAdapter pages = openResources(stag, password);
		ListView choices = (ListView) pages.preparePagers[1].getView().findViewById(R.id.choices);
		choices.performItemClick(null, entry, entry);
		return Robolectric.buildActivity(MyRescourcesChoiceUI.class, TestEnv.started(MyRescourcesChoiceUI.class))
				.setup().get();
	}

	private SourcePagerAdapter openResources(String stag, String password) throws Exception {
		main = TestEnv.signIn(stag, password);
		TestEnv.idleUntil("the textbook catalogue", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return main.grades != null;
			}
		});
		GridView circle = (GridView) TestEnv.tab(main, 1).findViewById(R.id.circle);
		circle.performItemClick(null, 3, 3);
		final MainActivity resources = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ContentBaseFragment tab = resources.getFragment(4);
		return (SourcePagerAdapter) tab.adapter;
	}

	/**
	 * The activity of that class the one given started last (for a result or not), built.
	 */
	private static <T extends Activity> T build(Class<T> type, Activity from) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next;
		Intent intent = null;
		while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (type.getName().equals(next.intent.getComponent().getClassName())) {
				intent = next.intent;
			}
		}
		if (intent == null) {
			intent = TestEnv.started(type);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Picks the file in FolderActivity, which the activity opened for a result, and hands the
	 * result back.
	 */
	private static void pick(Activity from, File file) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, request.intent).setup().get();
		ListView files = (ListView) folder.findViewById(R.id.files);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(folder.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
	}

	private static void finished(final Activity activity) throws Exception {
		TestEnv.idleUntil(activity.getClass().getSimpleName() + " to finish", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Waits until the list fragment shows that many rows.
	 */
	private static void listed(final BasePagerFragment list, final int rows) throws Exception {
		TestEnv.idleUntil(rows + " rows", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == rows;
			}
		});
	}

	/**
	 * Clicks the list's row of that index (the pull-to-refresh list counts its header first).
	 */
	private static void clickRow(BasePagerFragment list, int index) {
		ListView rows = list.listView.getRefreshableView();
		rows.performItemClick(null, index + 1, index + 1);
	}
}
