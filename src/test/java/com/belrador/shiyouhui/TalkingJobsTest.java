/*
 * Drives the talking and teaching-file jobs through the app's real activities under Robolectric
 * with a paused main looper: data is set up with backend calls, then the test clicks buttons, list
 * rows and dialog items and checks the rows and files the backend stored. openTalkings signs in,
 * opens the talkings screen and leaves it in the static fields screen and tab. start, page,
 * talkFrom and opens all read those fields, so openTalkings must run before them in each test.
 * Titles carry part of System.nanoTime, so lookups by title find this test's rows.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.bean.PreForTeachFilesInfo;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.activity.SplashActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateTechFileUI;
import com.belrador.shiyouhui.ui.activity.detail.ExclosureUI;
import com.belrador.shiyouhui.ui.activity.detail.TalkingDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.TalkingEditUI;
import com.belrador.shiyouhui.ui.activity.detail.TeachFilesDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.TeachLessonFileListUI;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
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

	/**
	 * Hold whatever the last openTalkings call set; start, talkFrom and page read them.
	 */
	static MainActivity screen;
	static ContentBaseFragment tab;

	/**
	 * Every job here goes through the backend, so it is started before each test.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void j36_startATalkingFromMyResourceWithAVideoFromTheFolder() throws Exception {
		String me = TestEnv.newUser("韩老师", "pass36", TestEnv.newPhone());
		// nanoTime modulo 100000 gives a number from 0 to 99999, appended to titles so lookups by
		// title match this test's rows.
		String tag = "36-" + System.nanoTime() % 100000;
		// The document is uploaded with subject 数学; the talking made from it is later asserted to
		// store that subject.
		int doc = ResourceJobsTest.upload(ResourceJobsTest.login(me, "pass36"), "说课稿.pdf", 1000,
				"resource.alias_name", "说课稿" + tag, "resource.subject", "数学");
		// 3000 bytes, registered as a minute-long video; the size is checked again on the stored
		// resource.
		File video = media("课堂" + tag + ".mp4", 3000);
		openTalkings(me, "pass36");

		// 发起 → 已上传资源 → the document
		AlertDialog source = start(2);
		AlertDialog docs = TestEnv.waitForDialog(source, "请选择要上传的文件");
		// The item is located by its alias name, so the order of the file list does not matter.
		shadowOf(docs).clickOnItem(names(docs).indexOf("说课稿" + tag));
		// the video: 录制视频's recorder records nothing here, so the local file (本地文件)
		Row talking = talkFrom(docs, video, "分数的意义说课" + tag);
		assertEquals(3, talking.num("type"));
		assertEquals(doc, talking.num("preparation_lesson_id"));
		assertEquals("数学", talking.str("subject"));
		// The stored video is reached through the talking's resource_id_flv and that resource's
		// store_path; a length of 3000 shows the whole file arrived.
		assertEquals(3000, BackendServer.get().files.get(TestEnv.first("resources", "id", talking.num("resource_id_flv"))
				.str("store_path")).length);

		// it lists under my talkings
		shadowOf(screen).receiveResult(ResourceJobsTest.request, 2, null);
		BasePagerFragment mine = page(0);
		TestEnv.listed(mine, 1);
		assertEquals("课堂" + tag + ".mp4", ((ExplainLessonList) mine.list.get(0)).video_res_name);
	}

	/**
	 * 确定 on the source's list, then on TalkingEditUI a video from the folder (本地文件) and the title,
	 * 提交; returns the stored talking.
	 */
	static Row talkFrom(AlertDialog list, File video, String title) throws Exception {
		// 确定 starts TalkingEditUI; the next line builds it from the intent that was started.
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TalkingEditUI edit = ResourceJobsTest.build(TalkingEditUI.class, screen);
		edit.findViewById(R.id.get_vedio).performClick();
		// Item 1 of the video chooser is 本地文件, which hands the picker the prepared file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ResourceJobsTest.pick(edit, video);
		((EditText) edit.findViewById(R.id.title)).setText(title);
		edit.findViewById(R.id.commit).performClick();
		// finished is called before the lookup so the commit has been handled; the talking is then
		// found by its title, which must therefore be unique.
		ResourceJobsTest.finished(edit);
		return TestEnv.first("explainLessons", "title", title);
	}

	@Test
	public void j36_startATalkingFromMyCollaborativePreparationOrASecondOne() throws Exception {
		String me = TestEnv.newUser("严老师", "pass36", TestEnv.newPhone());
		String member = TestEnv.newUser("吕老师", "pass36", TestEnv.newPhone());
		String tag = "36p-" + System.nanoTime() % 100000;
		// Both users are put in one preparation group; its id is used to launch preparations in
		// it.
		int group = PreparationJobsTest.groupOfTwo(me, "pass36", member, "pass36");
		String[] mySession = PreparationGroupJobsTest.session(me, "pass36");
		File video = media("课堂" + tag + ".mp4", 2000);
		// 吕老师's preparation, 严老师 its collaborator: submitted, then finished by 吕老师
		TestEnv.signIn(member, "pass36");
		int second = PreparationJobsTest.launched(group, me, "圆的周长" + tag);
		TestEnv.post("commitCoordinaryOperation.html", mySession, "id", String.valueOf(second), "is_public", "0");
		RequestParams finish = new RequestParams("id", second);
		finish.put("is_public", 0);
		TestEnv.call("finishCoordinaryOperation.html", finish);
		openTalkings(me, "pass36");
		// This second preparation stays unfinished; only it is expected under 我的备课 below, while
		// the finished one is expected under 二次备课.
		int preparation = PreparationJobsTest.launched(group, member, "圆柱的体积" + tag);

		// 发起 → 二次备课 → the finished one; 发起 → 我的备课 → my own
		AlertDialog seconds = TestEnv.waitForDialog(start(1), "请选择您的二次备课：");
		// Each source list holds exactly one title, the one the test prepared for it.
		assertEquals("[圆的周长" + tag + "]", names(seconds).toString());
		Row talking = talkFrom(seconds, video, "圆的周长说课" + tag);
		// The stored type is the source item plus one: 二次备课 (item 1) gives 2 here, 我的备课 (item 0)
		// gives 1 below, and the uploaded resource (item 2) gave 3 in the previous test.
		assertEquals(2, talking.num("type"));
		assertEquals(second, talking.num("preparation_lesson_id"));
		AlertDialog mine = TestEnv.waitForDialog(start(0), "请选择您的集体备课：");
		assertEquals("[圆柱的体积" + tag + "]", names(mine).toString());
		talking = talkFrom(mine, video, "圆柱说课" + tag);
		assertEquals(1, talking.num("type"));
		assertEquals(preparation, talking.num("preparation_lesson_id"));
		assertEquals("数学", talking.str("subject"));
	}

	/**
	 * 我的备课 opened again shows its first preparation chosen; confirmed so, the talking starts from
	 * that one, not from the one picked the time before.
	 */
	@Test
	public void j36_myPreparationsOpenedAgainStartFromTheOneShownChosen() throws Exception {
		String me = TestEnv.newUser("戚老师", "pass36", TestEnv.newPhone());
		String member = TestEnv.newUser("卞老师", "pass36", TestEnv.newPhone());
		int group = PreparationJobsTest.groupOfTwo(me, "pass36", member, "pass36");
		openTalkings(me, "pass36");
		// Two preparations give a two-item list; the test does not assume their order.
		int meaning = PreparationJobsTest.launched(group, member, "分数的意义");
		int sum = PreparationJobsTest.launched(group, member, "分数的加法");

		AlertDialog mine = TestEnv.waitForDialog(start(0), "请选择您的集体备课：");
		// Which title comes first decides which id item 1 stands for.
		boolean meaningFirst = "分数的意义".equals(names(mine).get(0));
		shadowOf(mine).clickOnItem(1);
		mine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Picking item 1 and confirming opens TalkingEditUI with the second-listed preparation's
		// id.
		assertEquals(meaningFirst ? sum : meaning, TestEnv.started(TalkingEditUI.class).getIntExtra("id", -1));
		// Opened again and confirmed without a pick, the dialog must use the first-listed id, not
		// the one picked last time. If 分数的意义 is first, the first call yields sum and this one
		// meaning.
		mine = TestEnv.waitForDialog(start(0), "请选择您的集体备课：");
		mine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(meaningFirst ? meaning : sum, TestEnv.started(TalkingEditUI.class).getIntExtra("id", -1));
	}

	@Test
	public void j35_myTalkingsOpenTheirDocumentsAllSharedTalkingsDeleteOneOfMine() throws Exception {
		String me = TestEnv.newUser("曹老师", "pass35", TestEnv.newPhone());
		String viewer = TestEnv.newUser("严老师", "pass35", TestEnv.newPhone());
		String tag = "35-" + System.nanoTime() % 100000;
		int group = PreparationJobsTest.groupOfTwo(me, "pass35", viewer, "pass35");
		// talking makes its calls as the signed-in user, so signing in first makes these talkings
		// belong to this user.
		TestEnv.signIn(me, "pass35");
		// Price 0 shares the video free; -1 skips sharing, so kept is never shared.
		int shared = talking("圆的认识" + tag, 0);
		int kept = talking("角的度量" + tag, -1);
		int preparation = PreparationJobsTest.launched(group, viewer, "圆柱" + tag);
		// A third talking of type 1, made straight from a preparation, so my list holds three
		// rows.
		RequestParams fromPreparation = new RequestParams("id", preparation);
		fromPreparation.put("type", 1);
		fromPreparation.put("title", "圆柱说课" + tag);
		TestEnv.call("commitExplainLesson.html", fromPreparation);

		openTalkings(me, "pass35");
		final BasePagerFragment mine = page(0);
		TestEnv.listed(mine, 3);
		// The adapter's positions run one ahead of the data list (the first item is at position 1,
		// as in j37 and j75), hence row + 1.
		int row = titles(mine).indexOf("角的度量" + tag);
		ListView rows = mine.listView.getRefreshableView();
		rows.getAdapter().getView(row + 1, null, rows).findViewById(R.id.bt).performClick();
		// Item 2 of the row's menu deletes: the list drops to two and the row is gone from
		// explainLessons.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestEnv.listed(mine, 2);
		assertTrue(titles(mine).contains("圆的认识" + tag));
		assertNull(TestEnv.first("explainLessons", "id", kept));

		// the title opens the talking's document: the resource's, the preparation's
		opens(mine, "圆的认识" + tag, TestEnv.first("resources", "id",
				TestEnv.first("explainLessons", "id", shared).num("preparation_lesson_id")).str("store_path"));
		// A talking made from a preparation opens the preparation's stored file instead of a
		// resource's.
		opens(mine, "圆柱说课" + tag, TestEnv.first("coordinaries", "id", preparation).str("store_path"));

		// others see the shared one under 所有说课, with its creator
		openTalkings(viewer, "pass35");
		// Page 1 is 所有说课; idling the main looper lets the page start its first load.
		tab.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment all = page(1);
		// The list may not be filled yet, so the test idles until the shared title appears.
		TestEnv.idleUntil("the shared talking", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return titles(all).contains("圆的认识" + tag);
			}
		});
		ExplainLessonList listed = (ExplainLessonList) all.list.get(titles(all).indexOf("圆的认识" + tag));
		assertEquals(shared, listed.id);
		// The listed row carries its creator's display name, not the viewer's.
		assertEquals("曹老师", listed.display_name);
	}

	@Test
	public void j37_watchAPricedTalkingFromItsLinkAndItsAttachments() throws Exception {
		String owner = TestEnv.newUser("魏老师", "pass37", TestEnv.newPhone());
		String viewer = TestEnv.newUser("蒋老师", "pass37", TestEnv.newPhone());
		String tag = "37-" + System.nanoTime() % 100000;
		openTalkings(owner, "pass37");
		// Shared at 4 tokens, the amount the viewer is charged below.
		int id = talking("clip" + tag, 4);

		// the owner's attachments (附件): two uploaded, one deleted
		BasePagerFragment mine = page(0);
		// initData reloads my talkings so the talking made after the screen opened is listed.
		mine.initData();
		TestEnv.listed(mine, 1);
		ListView rows = mine.listView.getRefreshableView();
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.bt).performClick();
		// Item 3 of the row's menu opens the attachment screen, built from its intent on the next
		// line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ExclosureUI files = Robolectric.buildActivity(ExclosureUI.class, TestEnv.started(ExclosureUI.class)).setup().get();
		String[] names = { "讲义" + tag + ".pdf", "练习" + tag + ".doc" };
		// Each pick uploads one 700-byte file; waiting for i + 1 rows keeps the second add from
		// starting before the first is listed.
		for (int i = 0; i < names.length; i++) {
			files.findViewById(R.id.add).performClick();
			ResourceJobsTest.pick(files, ResourceJobsTest.localFile(names[i], 700));
			attachments(files, i + 1);
		}
		ListView attached = (ListView) files.findViewById(R.id.listview);
		// The delete button of the second row, then confirm, removes 练习, leaving only 讲义 as the
		// check below shows.
		attached.getAdapter().getView(1, null, attached).findViewById(R.id.dele).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attachments(files, 1);
		assertNull(TestEnv.first("explainLessonExclosures", "res_name", "练习" + tag + ".doc"));

		// its link (其他分享 stores the share; the share service itself cancels)
		RequestParams link = new RequestParams();
		link.put("shareMobileInfo.ob_id", id);
		link.put("shareMobileInfo.type", 2);
		// Type 2 with ob_id set to the talking's id stores a share whose hash is what the link
		// carries.
		String hash = new JSONObject(TestEnv.call("insertShareMobile", link)).getString("hash");
		synchronized (BackendServer.get().store) {
			// The viewer gets exactly 10 tokens under the store's monitor, so the charge can be
			// checked as 10 - 4 = 6.
			TestEnv.user("user_stag", viewer).put("tokens", 10);
		}
		// The owner's balance before the play, to check that it rises by exactly 4.
		double before = TestEnv.user("user_stag", owner).dbl("tokens");

		// the viewer opens the link from the launcher: 说课详情 → 播放 → the video's play, 4 tokens
		Application app = RuntimeEnvironment.getApplication();
		// Stored credentials let the splash screen sign in by itself when it is opened from the
		// link.
		SharedUtils.putString(app, "username", viewer);
		SharedUtils.putString(app, "password", "pass37");
		// An ACTION_VIEW intent with type=2 and the hash brings the link into the app. The splash
		// then starts AppCenterUI, which starts TalkingDetailUI, and each is built from the intent
		// recorded for it.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.share-site.example/shareIndex.html?type=2&hash=" + hash))).setup();
		Robolectric.buildActivity(AppCenterUI.class, TestEnv.started(AppCenterUI.class)).setup();
		TalkingDetailUI detail = Robolectric.buildActivity(TalkingDetailUI.class, TestEnv.started(TalkingDetailUI.class))
				.setup().get();
		// The latest dialog before the click, so waitForDialog can tell the new 说课案 dialog apart
		// from it.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn1).performClick();
		AlertDialog parts = TestEnv.waitForDialog(shown, "说课案：");
		parts.findViewById(R.id.video_play).performClick();
		Intent player = TestEnv.started(VedioUI.class);
		// The player's path is the backend URL plus a file path; stripping baseUrl and fetching
		// the rest returns the 2000-byte video that talking made.
		assertEquals(2000, TestEnv.get(player.getStringExtra("vediopath").substring(TestEnv.baseUrl().length())).length);
		// 10 - 4 = 6 for the viewer, while the owner gains the same 4.
		assertEquals(6, TestEnv.user("user_stag", viewer).num("tokens"));
		assertEquals(before + 4, TestEnv.user("user_stag", owner).dbl("tokens"), 0.001);

		// 查看附件: the viewer downloads the attachment
		detail.findViewById(R.id.btn2).performClick();
		files = Robolectric.buildActivity(ExclosureUI.class, TestEnv.started(ExclosureUI.class)).setup().get();
		attachments(files, 1);
		attached = (ListView) files.findViewById(R.id.listview);
		// For the viewer, the same R.id.dele button at position 0 asks to download rather than
		// delete; confirming it starts the download.
		attached.getAdapter().getView(0, null, attached).findViewById(R.id.dele).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitForDialog(ask, "下载完成");
		// The download is saved under DOWNLOAD_ROOTPATH/download with .zip appended to the name,
		// and its 700 bytes match the upload.
		assertEquals(700, new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/", "讲义" + tag + ".pdf.zip").length());
	}

	@Test
	public void j75_teachAPlanOfMyLessonBookOpenTheTeachingFileAndDeleteIt() throws Exception {
		final String me = TestEnv.newUser("孔老师", "pass75", TestEnv.newPhone());
		final String tag = "75-" + System.nanoTime() % 100000;
		// A 数学 lesson book of mine; the plan below is filed in it by incoId, and the teaching file
		// later stores 数学 as its subject.
		int book = PreparationGroupJobsTest.book(ResourceJobsTest.login(me, "pass75"), "数学");
		String member = TestEnv.newUser("季老师", "pass75", TestEnv.newPhone());
		int group = PreparationJobsTest.groupOfTwo(me, "pass75", member, "pass75");
		AppCenterUI main = TestEnv.signIn(me, "pass75");
		PreparationJobsTest.launched(group, me, "集体课" + tag);
		// A picture lesson plan in that book, the kind the spinner's third choice lists.
		RequestParams plan = new RequestParams();
		plan.put("coordinaryIndividualLessonplan.incoId", book);
		plan.put("coordinaryIndividualLessonplan.name", "分数教案" + tag);
		plan.put("uploads", new File(PreparationGroupJobsTest.picture("plan75")));
		TestEnv.call("coordinaryIndividualLessonplan/commitPicLessonplan", plan);
		// A public preparation whose latest_time lies in the future, the kind the spinner's second
		// choice lists.
		RequestParams open = new RequestParams();
		open.put("coordinaryInfoOpen.co_title", "公开课" + tag);
		open.put("coordinaryInfoOpen.latest_time", "2099-01-01T00:00:00");
		open.put("uploadFile", ResourceJobsTest.localFile("公开课" + tag + ".pdf", 300));
		TestEnv.call("insertCoordinaryInfoOpen", open);

		// 发现 → 授课 → 备课列表: 个人备课教案
		((GridView) TestEnv.tab(main, 1).findViewById(R.id.normals)).performItemClick(null, 2, 2);
		TeachLessonFileListUI files = Robolectric.buildActivity(TeachLessonFileListUI.class,
				TestEnv.started(TeachLessonFileListUI.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ContentBaseFragment teach = (ContentBaseFragment) files.getSupportFragmentManager().findFragmentById(R.id.fragment);
		final BasePagerFragment plans = (BasePagerFragment) teach.adapter.getItem(0);
		// The kind spinner is the first child of order_file; selections 0, 1 and 2 show the
		// collaborative preparation, the public one and the lesson plan, as the three waits check.
		Spinner kinds = (Spinner) ((ViewGroup) plans.getView().findViewById(R.id.order_file)).getChildAt(0);
		// the first kind, 集体备课: my collaborative preparation
		TestEnv.idleUntil("my collaborative preparation", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return plans.list.size() == 1 && plans.list.get(0) instanceof PreForTeachFilesInfo.CoordinaryInfoTOs
						&& ("集体课" + tag).equals(((PreForTeachFilesInfo.CoordinaryInfoTOs) plans.list.get(0)).co_title);
			}
		});
		kinds.setSelection(1);
		TestEnv.idleUntil("my public preparation", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return plans.list.size() == 1 && plans.list.get(0) instanceof PreForTeachFilesInfo.CoordinaryInfoOpens
						&& ("公开课" + tag).equals(((PreForTeachFilesInfo.CoordinaryInfoOpens) plans.list.get(0)).co_title);
			}
		});
		kinds.setSelection(2);
		TestEnv.idleUntil("my lesson plan", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return plans.list.size() == 1
						&& plans.list.get(0) instanceof PreForTeachFilesInfo.CoordinaryIndividualLessonplans;
			}
		});
		// Position 1 is the first plan; confirming its dialog starts CreateTechFileUI.
		plans.listView.getRefreshableView().performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the teaching file from it, with a material, finished
		CreateTechFileUI create = Robolectric.buildActivity(CreateTechFileUI.class,
				TestEnv.started(CreateTechFileUI.class)).setup().get();
		create.findViewById(R.id.add_material).performClick();
		ResourceJobsTest.pick(create, ResourceJobsTest.localFile("素材" + tag + ".pdf", 600));
		create.findViewById(R.id.finish).performClick();
		ResourceJobsTest.finished(create);
		// The teaching file is found by its creator. Its title is the plan's name plus .pdf, and
		// coId points at the plan's row in individualLessonplans.
		Row stored = TestEnv.first("professorInfos", "createrUserStag", me);
		assertEquals("分数教案" + tag + ".pdf", stored.str("coTitle"));
		assertEquals("数学", stored.str("subject"));
		assertEquals(TestEnv.first("individualLessonplans", "incoId", book).id(), stored.num("coId"));

		// 授课列表: it lists, opens and is deleted
		teach.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment mine = (BasePagerFragment) teach.adapter.getItem(1);
		mine.initData();
		TestEnv.listed(mine, 1);
		ListView rows = mine.listView.getRefreshableView();
		// The row view is kept so its delete button, button1, can be clicked after the detail
		// screen has opened.
		View row = rows.getAdapter().getView(1, null, rows);
		row.performClick();
		final TeachFilesDetailUI detail = Robolectric.buildActivity(TeachFilesDetailUI.class,
				TestEnv.started(TeachFilesDetailUI.class)).setup().get();
		TestEnv.idleUntil("the teaching file", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ("分数教案" + tag + ".pdf").equals(((TextView) detail.findViewById(R.id.co_title)).getText().toString());
			}
		});
		row.findViewById(R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion counts as done only when both the backend row and the list entry are gone.
		TestEnv.idleUntil("the teaching file gone", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("professorInfos", "createrUserStag", me) == null && mine.list.isEmpty();
			}
		});
	}

	// ---- the steps the jobs share ----

	/**
	 * A media file on the phone that the media framework reads as a minute long.
	 */
	static File media(String name, int size) throws Exception {
		// The shadow retriever is given a duration of 60000 ms for this exact absolute path, so
		// only this file reads as a minute long.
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
		// The document is uploaded first. Its id becomes preparation_lesson_id with type 3, the
		// type an uploaded-resource talking gets.
		int doc = new JSONObject(TestEnv.call("commitUploadResource", upload)).getInt("id");
		RequestParams params = new RequestParams();
		params.put("title", title);
		params.put("type", 3);
		params.put("explainLesson_backup.preparation_lesson_id", doc);
		params.put("uploadFile_flv", media(title + ".mp4", 2000));
		int id = new JSONObject(TestEnv.call("relateResourceAndExplain", params)).getInt("id");
		// Price 0 shares with is_free 0, while any positive price sets is_free 1 and tokens to the
		// price; a negative price leaves the video unshared.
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
	 * Taps the talking's title in my talkings; the PDF viewer gets the stored file.
	 */
	static void opens(BasePagerFragment mine, String title, String stored) throws Exception {
		ListView rows = mine.listView.getRefreshableView();
		// The adapter position is the title's index plus 1. Tapping the title starts PDFPreviewUI,
		// whose path extra must hold the same bytes the backend stored.
		rows.getAdapter().getView(titles(mine).indexOf(title) + 1, null, rows).findViewById(R.id.title).performClick();
		File viewed = new File(TestEnv.started(PDFPreviewUI.class).getStringExtra("path"));
		assertArrayEquals(BackendServer.get().files.get(stored), Files.readAllBytes(viewed.toPath()));
	}

	/**
	 * 发起 on 说课 and that source (0 我的备课, 1 二次备课, 2 已上传资源) chosen; returns the source dialog.
	 */
	static AlertDialog start(int item) throws Exception {
		// The latest dialog is remembered so waitForDialog waits for a new one titled 选择课件来源.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tab.getView().findViewById(R.id.bar_right_button).performClick();
		AlertDialog source = TestEnv.waitForDialog(before, "选择课件来源");
		shadowOf(source).clickOnItem(item);
		source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The source dialog is returned so callers can wait for the next dialog that follows it.
		return source;
	}

	/**
	 * Signs in and opens 说课 from the 发现 tab.
	 */
	static void openTalkings(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		GridView normals = (GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		// Grid item 1 on tab 1 starts MainActivity. It is built from that intent and idled, and
		// its fragment 1 becomes tab.
		normals.performItemClick(null, 1, 1);
		screen = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tab = screen.getFragment(1);
	}

	static BasePagerFragment page(int index) {
		// Pages come from the pager adapter of tab, so openTalkings must have run first.
		return (BasePagerFragment) tab.adapter.getItem(index);
	}

	static List<String> titles(BasePagerFragment list) {
		List<String> titles = new ArrayList<String>();
		for (Object row : list.list) {
			// Every row is cast to ExplainLessonList, so this works only on talking lists.
			titles.add(((ExplainLessonList) row).title);
		}
		return titles;
	}

	/**
	 * Waits until the attachment screen lists that many.
	 */
	static void attachments(ExclosureUI files, final int count) throws Exception {
		final ListView list = (ListView) files.findViewById(R.id.listview);
		TestEnv.idleUntil(count + " attachments", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Compares the adapter's rows, not the backend's, so the wait ends only once the
				// screen itself has refreshed.
				return list.getAdapter().getCount() == count;
			}
		});
	}

	private static List<String> names(AlertDialog dialog) {
		List<String> names = new ArrayList<String>();
		// The items in the order the dialog holds them, so an index found by name can be clicked
		// directly.
		for (CharSequence item : shadowOf(dialog).getItems()) {
			names.add(item.toString());
		}
		return names;
	}
}
