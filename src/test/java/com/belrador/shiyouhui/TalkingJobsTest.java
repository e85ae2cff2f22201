package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.TalkingEditUI;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Row;

/**
 * The talking (说课) and teaching-file (授课) jobs J35–J37 and J75, each through the app's own
 * screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TalkingJobsTest {

	static MainActivity screen;
	static ContentBaseFragment tab;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j36_startATalkingFromMyResourceWithAVideoFromTheFolder() throws Exception {
		String me = TestEnv.newUser("韩老师", "pass36", TestEnv.newPhone());
		String tag = "36-" + System.nanoTime() % 100000;
		int doc = ResourceJobsTest.upload(ResourceJobsTest.login(me, "pass36"), "说课稿.pdf", 1000,
				"resource.alias_name", "说课稿" + tag, "resource.subject", "数学");
		File video = media("课堂" + tag + ".mp4", 3000);
		openTalkings(me, "pass36");

		// 发起 → 已上传资源 → the document
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tab.getView().findViewById(R.id.bar_right_button).performClick();
		AlertDialog source = TestEnv.waitForDialog(before, "选择课件来源");
		shadowOf(source).clickOnItem(2);
		source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog docs = TestEnv.waitForDialog(source, "请选择要上传的文件");
		shadowOf(docs).clickOnItem(names(docs).indexOf("说课稿" + tag));
		docs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TalkingEditUI edit = ResourceJobsTest.build(TalkingEditUI.class, screen);

		// the video: 录制视频's recorder records nothing here, so the local file (本地文件)
		edit.findViewById(R.id.get_vedio).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ResourceJobsTest.pick(edit, video);
		((EditText) edit.findViewById(R.id.title)).setText("分数的意义说课" + tag);
		edit.findViewById(R.id.commit).performClick();
		ResourceJobsTest.finished(edit);
		Row talking = TestEnv.first("explainLessons", "title", "分数的意义说课" + tag);
		assertEquals(3, talking.num("type"));
		assertEquals(doc, talking.num("preparation_lesson_id"));
		assertEquals("数学", talking.str("subject"));
		assertEquals(3000, BackendServer.get().files.get(TestEnv.first("resources", "id", talking.num("resource_id_flv"))
				.str("store_path")).length);

		// it lists under my talkings
		shadowOf(screen).receiveResult(ResourceJobsTest.request, 2, null);
		BasePagerFragment mine = page(0);
		ResourceJobsTest.listed(mine, 1);
		assertEquals("课堂" + tag + ".mp4", ((ExplainLessonList) mine.list.get(0)).video_res_name);
	}

	@Test
	public void j35_myTalkingsAndAllSharedTalkingsDeleteOneOfMine() throws Exception {
		String me = TestEnv.newUser("曹老师", "pass35", TestEnv.newPhone());
		String viewer = TestEnv.newUser("严老师", "pass35", TestEnv.newPhone());
		String tag = "35-" + System.nanoTime() % 100000;
		TestEnv.signIn(me, "pass35");
		int shared = talking("圆的认识" + tag, 0);
		int kept = talking("角的度量" + tag, -1);

		openTalkings(me, "pass35");
		final BasePagerFragment mine = page(0);
		ResourceJobsTest.listed(mine, 2);
		int row = titles(mine).indexOf("角的度量" + tag);
		ListView rows = mine.listView.getRefreshableView();
		rows.getAdapter().getView(row + 1, null, rows).findViewById(R.id.bt).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ResourceJobsTest.listed(mine, 1);
		assertEquals("圆的认识" + tag, titles(mine).get(0));
		assertNull(TestEnv.first("explainLessons", "id", kept));

		// others see the shared one under 所有说课, with its creator
		openTalkings(viewer, "pass35");
		tab.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment all = page(1);
		TestEnv.idleUntil("the shared talking", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return titles(all).contains("圆的认识" + tag);
			}
		});
		ExplainLessonList listed = (ExplainLessonList) all.list.get(titles(all).indexOf("圆的认识" + tag));
		assertEquals(shared, listed.id);
		assertEquals("曹老师", listed.display_name);
	}

	// ---- the steps the jobs share ----

	/**
	 * A media file on the phone that the media framework reads as a minute long.
	 */
	static File media(String name, int size) throws Exception {
		File file = ResourceJobsTest.localFile(name, size);
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
				"60000");
		return file;
	}

	/**
	 * Makes a talking of the signed-in user as TalkingEditUI sends it (a resource they upload and a
	 * video) and, when price is not negative, shares its video to everyone at that price; its id.
	 */
	static int talking(String title, int price) throws Exception {
		RequestParams upload = new RequestParams();
		upload.put("uploadFile", ResourceJobsTest.localFile(title + ".pdf", 500));
		int doc = new JSONObject(TestEnv.call("commitUploadResource", upload)).getInt("id");
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("type", 3);
		params.put("explainLesson_backup.preparation_lesson_id", doc);
		params.put("uploadFile_flv", media(title + ".mp4", 2000));
		int id = new JSONObject(TestEnv.call("relateResourceAndExplain", params)).getInt("id");
		if (price >= 0) {
			int video = TestEnv.first("explainLessons", "id", id).num("resource_id_flv");
			RequestParams share = new RequestParams();
			share.put("shareResource.resource_id", video);
			share.put("shareResource.share_type", 3);
			share.put("shareResource.is_free", price > 0 ? 1 : 0);
			share.put("shareResource.tokens", "" + price);
			TestEnv.call("toSetShareResource.html", share);
		}
		return id;
	}

	/**
	 * Signs in and opens 说课 from the 发现 tab.
	 */
	static void openTalkings(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		GridView normals = (GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		normals.performItemClick(null, 1, 1);
		screen = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tab = screen.getFragment(1);
	}

	static BasePagerFragment page(int index) {
		return (BasePagerFragment) tab.adapter.getItem(index);
	}

	static List<String> titles(BasePagerFragment list) {
		List<String> titles = new ArrayList<String>();
		for (Object row : list.list) {
			titles.add(((ExplainLessonList) row).title);
		}
		return titles;
	}

	private static List<String> names(AlertDialog dialog) {
		List<String> names = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			names.add(item.toString());
		}
		return names;
	}
}
