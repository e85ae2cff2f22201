/*
 * Drives the resource screens (upload, list, search, detail, download, share, union resources and
 * the file manager), with fixtures made over HTTP from "another phone". Most tests first call
 * openResources, which signs in and stores the main screen, the resources activity and its tab in
 * the instance fields. open, openFirst and download then rely on those fields, so openResources
 * must run before them. build turns the intent a screen started into a built activity and leaves
 * any for-result intent in the static request, which a test later uses to hand a result back with
 * receiveResult. Tags from System.nanoTime keep names from different tests apart in searches.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.ViewGroup;

import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.PhotoViewUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.artifex.mupdflib.MuPDFActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belrador.shiyouhui.ui.activity.detail.MyRescourcesChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgsInUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.PaySetChoicesUI;
import com.belrador.shiyouhui.ui.activity.detail.ResOfOrgInUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareOrgSearchUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UnionSourcesDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UploadResourceUI;
import com.belrador.shiyouhui.bean.OrgsInUnionInfo;
import com.belrador.shiyouhui.bean.ResInOrgOfUnionInfo;
import com.belrador.shiyouhui.ui.adapter.SourcePagerAdapter;
import com.belrador.shiyouhui.ui.fragment.ContentBaseFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import backend.BackendServer;
import backend.OrgRoutes;
import backend.Row;
import backend.WalletRoutes;

/**
 * The resource and file jobs J69–J74 and J114, each through the app's own screens against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ResourceJobsTest {

	/**
	 * The intent the last screen built was started for a result with.
	 */
	static Intent request;
	/**
	 * Set by openResources; later steps use it to reach the main screen's tabs.
	 */
	private AppCenterUI main;
	/**
	 * The resources activity from openResources; open and openFirst build detail screens from its
	 * started intents.
	 */
	private MainActivity resources;
	/**
	 * The resources fragment, whose pager the tests switch between pages.
	 */
	private ContentBaseFragment tab;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() throws Exception {
		JournalJobsTest.settle();
	}

	@Test
	public void j73_uploadAResourceThroughTheChunkedSocketListItOpenItAndEditIt() throws Exception {
		String stag = TestEnv.newUser("郑老师", "pass73", TestEnv.newPhone());
		// 150000 bytes, so the upload has to send the file in more than one piece and the stored
		// length proves it all arrived.
		File pdf = localFile("教案73.pdf", 150000);
		// Entry 0 of 我的资源 is 上传的资源.
		MyRescourcesChoiceUI mine = openMyResources(stag, "pass73", 0);

		mine.findViewById(R.id.bar_right_button).performClick();
		UploadResourceUI upload = build(UploadResourceUI.class, mine);
		upload.findViewById(R.id.choosefile).performClick();
		// Picking the file goes through FolderActivity and its result; see pick.
		pick(upload, pdf);
		((EditText) upload.findViewById(R.id.resname)).setText("分数的意义");
		((EditText) upload.findViewById(R.id.chapter)).setText("第四单元");
		upload.findViewById(R.id.bar_right_button).performClick();
		finished(upload);
		final Row stored = TestEnv.first("resources", "user_stag", stag);
		assertEquals("分数的意义", stored.str("alias_name"));
		assertEquals("pdf文档", stored.str("resource_type"));
		// The server's file map is keyed by the stored path, and its byte count must match the
		// local file.
		assertEquals(150000, BackendServer.get().files.get(stored.str("store_path")).length);

		// it lists under my uploads and opens; its owner edits it
		final BasePagerFragment list = (BasePagerFragment) mine.getSupportFragmentManager().findFragmentById(R.id.content);
		// The list loaded before the upload, so it is reloaded to show the new row.
		list.initData();
		TestEnv.listed(list, 1);
		clickRow(list, 0);
		SourcesDetailUI detail = build(SourcesDetailUI.class, mine);
		assertEquals(150000, download(detail, "教案73.pdf").length());
		// btn4 on the detail is the owner's edit button; it reopens UploadResourceUI filled with
		// the resource.
		detail.findViewById(R.id.btn4).performClick();
		UploadResourceUI edit = build(UploadResourceUI.class, detail);
		((EditText) edit.findViewById(R.id.resname)).setText("分数的初步认识");
		edit.findViewById(R.id.bar_right_button).performClick();
		finished(edit);
		assertEquals("分数的初步认识", TestEnv.first("resources", "id", stored.id()).str("alias_name"));
	}

	@Test
	public void j69_browseAndSearchAllResourcesAndTheSchoolsResources() throws Exception {
		String viewer = TestEnv.newUser("冯老师", "pass69", TestEnv.newPhone());
		String owner = TestEnv.newUser("陈老师", "pass69", TestEnv.newPhone());
		// The tag is appended to every alias so the search matches only this test's resources,
		// even when other tests' rows are stored.
		final String tag = "69-" + System.nanoTime() % 100000;
		String[] by = login(owner, "pass69");
		// share_type "3" shares with everyone; "0" with the listed stags; "1" (below) with the
		// listed orgs. Each list ends with a comma.
		TestEnv.post("toSetShareResource.html", by, "shareResource.resource_id", "" + upload(by, "三角形.pdf", 2000,
				"resource.alias_name", "三角形面积" + tag, "resource.subject", "数学"), "shareResource.share_type", "3");
		TestEnv.post("toSetShareResource.html", by, "shareResource.resource_id", "" + upload(by, "古诗.pdf", 2000,
				"resource.alias_name", "古诗两首" + tag, "resource.subject", "语文"), "shareResource.share_type", "0",
				"shareResource.share_obj_id", viewer + ",");
		int school = upload(by, "校本.pdf", 2000, "resource.alias_name", "校本课程" + tag);
		int org = createOrg(login(viewer, "pass69"), "实验小学" + tag);
		TestEnv.post("toSetShareOrgResource.html", by, "shareResource.resource_id", "" + school,
				"shareResource.share_type", "1", "share_obj_orgs", org + ",");

		SourcePagerAdapter pages = openResources(viewer, "pass69");
		final BasePagerFragment all = pages.preparePagers[0];
		((EditText) all.getView().findViewById(R.id.groupName)).setText(tag);
		searchUntil(all, "the two found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The search must find exactly the two resources shared with everyone or with the
				// viewer.
				return aliases(all).size() == 2
						&& aliases(all).containsAll(Arrays.asList("三角形面积" + tag, "古诗两首" + tag));
			}
		});
		// the catalogue's subject filter: 数学 is the second subject
		((Spinner) all.getView().findViewById(R.id.subject)).setSelection(2);
		TestEnv.idleUntil("the maths resources", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return aliases(all).contains("三角形面积" + tag) && !aliases(all).contains("古诗两首" + tag);
			}
		});
		// The resource shared only with the viewer's org is not among all resources.
		assertTrue(!aliases(all).contains("校本课程" + tag));

		// 校本资源: what is shared to the viewer's org
		tab.pager.setCurrentItem(3);
		BasePagerFragment schools = pages.preparePagers[3];
		// Page 3 lists what is shared with the user's org, so only the 校本 resource appears.
		TestEnv.listed(schools, 1);
		assertEquals(Arrays.asList("校本课程" + tag), aliases(schools));
		clickRow(schools, 0);
		assertEquals(2000, download(build(SourcesDetailUI.class, resources), "校本.pdf").length());
	}

	@Test
	public void j72_openAResourcePreviewFavouriteAndDownloadItFreeAndPaid() throws Exception {
		String viewer = TestEnv.newUser("褚老师", "pass72", TestEnv.newPhone());
		String owner = TestEnv.newUser("卫老师", "pass72", TestEnv.newPhone());
		String tag = "72-" + System.nanoTime() % 100000;
		String[] by = login(owner, "pass72");
		// Free share to everyone; its id is used later to check the download count.
		int free = shared(by, "free" + tag + ".pdf", 3000, "免费" + tag, "shareResource.share_type", "3");
		// A paid share carries is_free "1" and a token price of 5 and goes to the viewer alone.
		shared(by, "paid" + tag + ".pdf", 4000, "付费" + tag, "shareResource.share_type", "0",
				"shareResource.share_obj_id", viewer + ",", "shareResource.is_free", "1", "shareResource.tokens", "5");
		for (String name : new String[] { "photo" + tag + ".png", "clip" + tag + ".mp4" }) {
			shared(by, name, 500, name, "shareResource.share_type", "3");
		}
		// The store is locked while editing, since the server thread may be using it at the same
		// time.
		synchronized (BackendServer.get().store) {
			// The viewer starts with 8 tokens, enough for the price of 5.
			TestEnv.user("user_stag", viewer).put("tokens", 8);
		}

		// Four rows: the free, the paid, the picture and the video.
		BasePagerFragment all = search(viewer, "pass72", tag, 4);
		// a picture previews in the photo viewer, a video in the player
		open(all, "photo" + tag + ".png").findViewById(R.id.btn3).performClick();
		assertTrue(TestEnv.started(PhotoViewUI.class).getStringExtra("uri").endsWith("photo" + tag + ".png"));
		open(all, "clip" + tag + ".mp4").findViewById(R.id.btn3).performClick();
		Intent video = TestEnv.started(EvaShowPdfUI.class);
		assertTrue(video.getBooleanExtra("vedio", false) && video.getStringExtra("media_path").endsWith(".mp4"));
		SourcesDetailUI detail = open(all, "免费" + tag);
		// favourite
		final Button collect = (Button) detail.findViewById(R.id.btn5);
		collect.performClick();
		// Confirms the favourite in the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the favourite", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "已收藏".equals(collect.getText().toString());
			}
		});
		assertNotNull(TestEnv.first("favoriteResources", "user_stag", viewer, "resource_id", free));
		// preview: the PDF is fetched and handed to the PDF viewer
		detail.findViewById(R.id.btn3).performClick();
		Intent viewer72 = TestEnv.started(MuPDFActivity.class);
		assertEquals(3000, new File(viewer72.getStringExtra("path")).length());
		// free download
		File kept = download(detail, "free" + tag + ".pdf");
		assertEquals(3000, kept.length());
		// One free download raises down_count from 0 to 1.
		assertEquals(1, TestEnv.first("resources", "id", free).num("down_count"));

		// paid: the price goes by the payment order from the viewer to the owner
		detail = open(all, "付费" + tag);
		// Kept before paying so downloaded can wait for the 下载完成 dialog that appears after the
		// payment.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn1).performClick();
		PaySetChoicesUI pay = build(PaySetChoicesUI.class, detail);
		pay.findViewById(R.id.commit).performClick();
		finished(pay);
		// Hands PaySetChoicesUI's result code back to the detail with the intent build captured,
		// which starts the paid download.
		shadowOf(detail).receiveResult(request, shadowOf(pay).getResultCode(), null);
		File bought = downloaded(before, "paid" + tag + ".pdf");
		assertEquals(4000, bought.length());
		// The viewer goes from 8 to 3 tokens and the owner gains the 5.
		assertEquals(3, TestEnv.user("user_stag", viewer).num("tokens"));
		assertEquals(5, TestEnv.user("user_stag", owner).num("tokens"));
	}

	@Test
	public void j72_aMemberOfTheOrgDownloadsAFreeUnionResource() throws Exception {
		String owner = TestEnv.newUser("韦老师", "pass72", TestEnv.newPhone());
		int union = UnionJobsTest.newUnion(owner, "pass72", OrgJobsTest.newOrg(owner, "pass72", "韦庄中学", 0), "韦庄联盟", 2);
		String stag = TestEnv.newUser("柳老师", "pass72", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "pass72", "柳州小学", 0);
		String[] session = OrgJobsTest.session(stag, "pass72");
		// The member's org joins the union with join_type 2, so its shares count as union
		// resources.
		TestEnv.post("requestForJoinOrgAllianceStates.html", session, "id", "" + union, "org_id", "" + org);
		String name = "union" + System.nanoTime() % 100000 + ".ppt";
		// Shared to the member's own org with share_type "1", which is what the union view lists.
		shared(session, name, 10, "古诗课件", "shareResource.share_type", "1", "shareResource.share_obj_org", "" + org);

		// 资源 → 联盟资源 → the union → 柳州小学 → the resource → 下载
		BasePagerFragment<?>[] pages = openResources(stag, "pass72").preparePagers;
		tab.pager.setCurrentItem(2);
		TestEnv.listed(pages[2], 1);
		clickRow(pages[2], 0);
		OrgsInUnionUI orgs = Robolectric.buildActivity(OrgsInUnionUI.class, TestEnv.started(OrgsInUnionUI.class))
				.setup().get();
		BasePagerFragment<?> members = (BasePagerFragment<?>) orgs.getSupportFragmentManager()
				.findFragmentById(R.id.orgs_in_union);
		// Two member orgs: the union's founding org and the one that joined; index 1 is the joined
		// one.
		TestEnv.listed(members, 2);
		clickRow(members, 1);
		ResOfOrgInUnionUI shelf = build(ResOfOrgInUnionUI.class, orgs);
		BasePagerFragment<?> list = (BasePagerFragment<?>) shelf.getSupportFragmentManager()
				.findFragmentById(R.id.res_in_org_of_union);
		TestEnv.listed(list, 1);
		clickRow(list, 0);
		UnionSourcesDetailUI detail = build(UnionSourcesDetailUI.class, shelf);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn1).performClick();
		assertEquals(10, downloaded(before, name).length());
	}

	@Test
	public void j114_mineFilesListsOpensAndDeletesDownloadedAndLocalFiles() throws Exception {
		String viewer = TestEnv.newUser("蒋老师", "pass14", TestEnv.newPhone());
		String owner = TestEnv.newUser("沈老师", "pass14", TestEnv.newPhone());
		String tag = "114-" + System.nanoTime() % 100000;
		String[] by = login(owner, "pass14");
		shared(by, "课件" + tag + ".pdf", 2500, "课件" + tag, "shareResource.share_type", "3");
		File local = localFile("笔记" + tag + ".txt", 100);
		File kept = download(open(search(viewer, "pass14", tag, 1), "课件" + tag), "课件" + tag + ".pdf");

		// The file manager entry is on the main screen's tab 2.
		TestEnv.tab(main, 2).findViewById(R.id.file_manage).performClick();
		FolderActivity files = Robolectric.buildActivity(FolderActivity.class, TestEnv.started(FolderActivity.class))
				.setup().get();
		ListView list = (ListView) files.findViewById(R.id.files);
		// The file made in the app's root folder shows among the root's items.
		assertTrue(items(list).contains(local));
		// The download lies two folders below the root, so the test goes into each folder by
		// clicking it.
		list.performItemClick(null, items(list).indexOf(kept.getParentFile().getParentFile()), 0);
		list.performItemClick(null, items(list).indexOf(kept.getParentFile()), 0);
		int row = items(list).indexOf(kept);
		list.performItemClick(null, row, row);
		// Clicking a file asks another app to view it with an ACTION_VIEW intent.
		Intent opened = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// A long click asks to delete; the positive button confirms it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs on the main looper, so it is drained before checking the file and the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!kept.exists() && !items(list).contains(kept));
	}

	@Test
	public void j70_myUploadsInOrderDeleteOneFavouritesAndFollowedOrgsResources() throws Exception {
		String me = TestEnv.newUser("杨老师", "pass70", TestEnv.newPhone());
		String other = TestEnv.newUser("朱老师", "pass70", TestEnv.newPhone());
		final String tag = "70-" + System.nanoTime() % 100000;
		String[] mine = login(me, "pass70");
		final Row first = TestEnv.first("resources", "id", upload(mine, "甲.pdf", 1000, "resource.alias_name", "甲" + tag));
		// Waits until the server clock's second changes, so the two uploads get different
		// create_time values and their order is fixed.
		TestEnv.idleUntil("the next second", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !BackendServer.now().equals(first.str("create_time"));
			}
		});
		upload(mine, "乙.pdf", 1000, "resource.alias_name", "乙" + tag);
		String[] by = login(other, "pass70");
		int liked = shared(by, "丙.pdf", 1000, "丙" + tag, "shareResource.share_type", "3");
		// The first user favourites the other user's shared resource.
		TestEnv.post("insertFavoriteResource", mine, "resource_id", "" + liked);
		int org = createOrg(by, "教研中心" + tag);
		int orgs = upload(by, "丁.pdf", 1000, "resource.alias_name", "丁" + tag);
		TestEnv.post("toSetShareOrgResource.html", by, "shareResource.resource_id", "" + orgs,
				"shareResource.share_type", "1", "shareResource.share_obj_org", "" + org);
		// The user follows the org that the other user shared 丁 with.
		TestEnv.post("focusOnOrg.html", mine, "orgId", "" + org);
		String friend = TestEnv.newUser("许老师", "pass70", TestEnv.newPhone());
		String[] from = login(friend, "pass70");
		shared(from, "戊.pdf", 1000, "戊" + tag, "shareResource.share_type", "3");
		// After this the friend's shared resource shows under 好友资源.
		befriend(from, mine, me);

		// 上传的资源: in upload order, newest first after the ordered search, then one deleted
		SourcePagerAdapter pages = openResources(me, "pass70");
		MyRescourcesChoiceUI uploads = choose(pages, 0);
		final BasePagerFragment list = (BasePagerFragment) uploads.getSupportFragmentManager().findFragmentById(R.id.content);
		TestEnv.listed(list, 2);
		// Before the search the list shows oldest first.
		assertEquals(Arrays.asList("甲" + tag, "乙" + tag), aliases(list));
		searchUntil(list, "the newest first", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return aliases(list).equals(Arrays.asList("乙" + tag, "甲" + tag));
			}
		});
		// tick 甲 and 删除; a reload still on its way (the spinners' first selection) clears the ticks,
		// and then the user ticks again
		final long[] tried = { 0 };
		TestEnv.idleUntil("甲 deleted", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Once the row is gone from the store, the test waits for the 删除成功 toast.
				if (TestEnv.first("resources", "id", first.id()) == null) {
					return "删除成功".equals(ShadowToast.getTextOfLatestToast());
				}
				// Retries only while 甲 is still listed, because a reload can clear the tick before
				// the delete is sent.
				if (System.currentTimeMillis() - tried[0] > 2000 && aliases(list).indexOf("甲" + tag) >= 0) {
					ListView shown = list.listView.getRefreshableView();
					// getView with a null convertView builds the row anew, and its choose box is
					// clicked to tick 甲.
					rows(shown).getView(aliases(list).indexOf("甲" + tag), null, shown).findViewById(R.id.choose)
							.performClick();
					// btn3 on the list page is 删除, which sends the ticked rows.
					list.getView().findViewById(R.id.btn3).performClick();
					tried[0] = System.currentTimeMillis();
				}
				return false;
			}
		});
		// After the delete a new search must show only 乙.
		searchUntil(list, "乙 alone", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return aliases(list).equals(Arrays.asList("乙" + tag));
			}
		});

		// 收藏的资源, 好友资源 and 关注机构资源
		BasePagerFragment favourites = (BasePagerFragment) choose(pages, 1).getSupportFragmentManager()
				.findFragmentById(R.id.content);
		TestEnv.listed(favourites, 1);
		assertEquals(Arrays.asList("丙" + tag), aliases(favourites));
		BasePagerFragment ofFriends = (BasePagerFragment) choose(pages, 2).getSupportFragmentManager()
				.findFragmentById(R.id.content);
		TestEnv.listed(ofFriends, 1);
		assertEquals(Arrays.asList("戊" + tag), aliases(ofFriends));
		BasePagerFragment followed = (BasePagerFragment) choose(pages, 3).getSupportFragmentManager()
				.findFragmentById(R.id.content);
		TestEnv.listed(followed, 1);
		assertEquals(Arrays.asList("丁" + tag), aliases(followed));
	}

	@Test
	public void j74_shareToEveryoneForAPriceAndToAnOrgThenUnshare() throws Exception {
		String me = TestEnv.newUser("秦老师", "pass74", TestEnv.newPhone());
		String other = TestEnv.newUser("尤老师", "pass74", TestEnv.newPhone());
		String tag = "74-" + System.nanoTime() % 100000;
		final int id = upload(login(me, "pass74"), "说课稿.pdf", 1000, "resource.alias_name", "说课稿" + tag);
		String[] by = login(other, "pass74");
		final int org = createOrg(by, "第一中学" + tag);
		// The other user asks and the uploader accepts, so the friend list offers exactly one
		// friend.
		befriend(by, login(me, "pass74"), me);

		ShareDetailUI share = openShare(me, "pass74");

		// 个人: a friend from the friend list, free
		TestEnv.chooseFriends(share.findViewById(R.id.bar_right_button), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the share to the friend", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("shareResources", "resource_id", id, "share_type", 0) != null;
			}
		});
		// The share to a person stores that person's stag in share_obj_id.
		assertEquals(other, TestEnv.first("shareResources", "resource_id", id, "share_type", 0).str("share_obj_id"));

		// 所有人: paid, 3 tokens; others find it among all resources at that price
		share.pager.setCurrentItem(2);
		// Draining the looper lets the newly shown page create its view before it is used.
		shadowOf(Looper.getMainLooper()).idle();
		final BasePagerFragment toAll = (BasePagerFragment) share.adapter.pagers[2];
		toAll.getView().findViewById(R.id.bottom_btn).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) settings.findViewById(R.id.rg2)).check(R.id.unfree);
		((EditText) settings.findViewById(R.id.setprice)).setText("3");
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the share row", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				TextView price = (TextView) ((ViewGroup) toAll.getView()).findViewById(R.id.updata);
				// Waits for both the page's row, shown by its R.id.updata view, and the stored
				// share.
				return price != null && TestEnv.first("shareResources", "resource_id", id, "share_type", 3) != null;
			}
		});
		// The paid share records is_free 1, the same value j72 used for a paid share.
		assertEquals(1, TestEnv.first("shareResources", "resource_id", id, "share_type", 3).num("is_free"));
		String third = TestEnv.newUser("何老师", "pass74", TestEnv.newPhone());
		// A third user's search over all resources sees the share at its price of 3.
		JSONObject found = new JSONObject(TestEnv.post("getSearchAllResource.html", login(third, "pass74"),
				"defaultString", tag)).getJSONArray("resourceList").getJSONObject(0);
		assertEquals(3, found.getInt("tokens"));

		// 机构: found by name, shared free
		share.pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		BasePagerFragment toOrg = (BasePagerFragment) share.adapter.pagers[1];
		((EditText) toOrg.getView().findViewById(R.id.et)).setText("第一中学" + tag);
		toOrg.getView().findViewById(R.id.search).performClick();
		ShareOrgSearchUI search = build(ShareOrgSearchUI.class, share);
		final ListView orgs = ((PullToRefreshListView) search.findViewById(R.id.listview)).getRefreshableView();
		TestEnv.idleUntil("the org found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return rows(orgs) != null && rows(orgs).getCount() == 1;
			}
		});
		// R.id.set on the found org's row shares the resource with that org, after a confirmation.
		rows(orgs).getView(0, null, orgs).findViewById(R.id.set).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finished(search);
		assertNotNull(TestEnv.first("shareResources", "resource_id", id, "share_type", 1, "share_obj_org", org));

		// unshare from everyone
		share.pager.setCurrentItem(2);
		// Deleting from the 所有人 page removes the everyone share.
		TestEnv.clickAndWaitForToast(toAll.getView().findViewById(R.id.delete), "删除成功");
		assertEquals(null, TestEnv.first("shareResources", "resource_id", id, "share_type", 3));
	}

	@Test
	public void j74_anEditCancelledThenTheShareToEveryoneDeletedAndSetAgain() throws Exception {
		String me = TestEnv.newUser("施老师", "pass74", TestEnv.newPhone());
		// A free share to everyone already exists, so the 所有人 page opens on its row.
		final int id = shared(login(me, "pass74"), "教案.pdf", 1000, "教案74", "shareResource.share_type", "3",
				"shareResource.is_free", "0", "shareResource.tokens", "0");
		ShareDetailUI share = openShare(me, "pass74");
		share.pager.setCurrentItem(2);
		final BasePagerFragment toAll = (BasePagerFragment) share.adapter.pagers[2];
		TestEnv.idleUntil("the share row", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return toAll.getView() != null && toAll.getView().findViewById(R.id.updata) != null;
			}
		});

		// 修改 → 取消, 删除, then 设置分享 → free
		toAll.getView().findViewById(R.id.updata).performClick();
		// The negative button cancels the edit, and the delete that follows must still work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestEnv.clickAndWaitForToast(toAll.getView().findViewById(R.id.delete), "删除成功");
		toAll.getView().findViewById(R.id.bottom_btn).performClick();
		// The settings dialog is confirmed with its defaults, which share for free again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil("the share made again", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("shareResources", "resource_id", id, "share_type", 3) != null;
			}
		});
	}

	@Test
	public void j74_aRowScrolledIntoViewUnsharesItsOwnOrg() throws Exception {
		String me = TestEnv.newUser("孔老师", "pass74", TestEnv.newPhone());
		String orgs = "";
		for (int i = 0; i < 10; i++) {
			String head = TestEnv.newUser("校长" + i, "pass74", TestEnv.newPhone());
			// Ten orgs, each from a different head, joined by commas with none at the end. The
			// resource is shared with all of them.
			orgs += (i == 0 ? "" : ",") + createOrg(login(head, "pass74"), "第" + i + "中学74");
		}
		final int id = shared(login(me, "pass74"), "学案.pdf", 1000, "学案74", "shareResource.share_type", "1",
				"share_obj_orgs", orgs);
		ShareDetailUI share = openShare(me, "pass74");
		share.pager.setCurrentItem(1);
		BasePagerFragment toOrg = (BasePagerFragment) share.adapter.pagers[1];
		TestEnv.listed(toOrg, 10);

		// scrolled to the end, the last row shown is a reused one
		ListView rows = toOrg.listView.getRefreshableView();
		for (int i = 0; i < 10; i++) {
			// Scrolls a quarter of the list's height at a time and drains the looper so rows are
			// laid out and reused.
			rows.scrollListBy(rows.getHeight() / 4);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View last = null;
		// Keeps the last child that has a delete button, which after the scroll is a row whose
		// view was reused.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).findViewById(R.id.delete) != null) {
				last = rows.getChildAt(i);
			}
		}
		// The org named in that row is the one whose share must be gone after its delete.
		String name = ((TextView) last.findViewById(R.id.name)).getText().toString();
		TestEnv.clickAndWaitForToast(last.findViewById(R.id.delete), "删除成功");
		int org = TestEnv.first("orgs", "org_name", name).id();
		assertEquals(null, TestEnv.first("shareResources", "resource_id", id, "share_type", 1, "share_obj_org", org));
	}

	@Test
	public void j71_unionResourcesByOrgTheAdminRewardsOneWithOrgTokensAndRemovesIt() throws Exception {
		String owner = TestEnv.newUser("蓝老师", "pass71", TestEnv.newPhone());
		int ownOrg = OrgJobsTest.newOrg(owner, "pass71", "蓝田中学", 0);
		int union = UnionJobsTest.newUnion(owner, "pass71", ownOrg, "蓝田资源联盟", 2);
		String stag = TestEnv.newUser("桂老师", "pass71", TestEnv.newPhone());
		int org = OrgJobsTest.newOrg(stag, "pass71", "桂林小学", 0);
		String[] session = OrgJobsTest.session(stag, "pass71");
		TestEnv.post("requestForJoinOrgAllianceStates.html", session, "id", String.valueOf(union), "org_id",
				String.valueOf(org));
		shared(session, "教案.doc", 10, "分数教案", "shareResource.share_type", "1", "shareResource.share_obj_org", "" + org);
		int id = shared(session, "课件.ppt", 10, "古诗课件", "shareResource.share_type", "1",
				"shareResource.share_obj_org", "" + org);
		synchronized (BackendServer.get().store) {
			// The union owner's org gets 20 tokens in its account and an available balance of
			// 20.0, so a reward of 5 can be paid.
			WalletJobsTest.giveOrg(ownOrg, 20);
			OrgRoutes.org(BackendServer.get().store, ownOrg).put("available_balance", 20.0);
		}
		double before = TestEnv.user("user_stag", stag).dbl("tokens");

		// the union's admin: 发现 → 资源 → 联盟资源 → the union → its member orgs → 桂林小学's resources
		BasePagerFragment<?>[] pages = openResources(owner, "pass71").preparePagers;
		((android.support.v4.view.ViewPager) pages[0].getView().getParent()).setCurrentItem(2);
		TestEnv.listed(pages[2], 1);
		View row = OrgJobsTest.row(pages[2].listView.getRefreshableView(), 0);
		// The member org shared two resources, so the union row counts 2.
		assertEquals("资源数：2", ((TextView) row.findViewById(R.id.res_nums)).getText().toString());
		clickRow(pages[2], 0);
		OrgsInUnionUI orgs = Robolectric.buildActivity(OrgsInUnionUI.class, TestEnv.started(OrgsInUnionUI.class))
				.setup().get();
		BasePagerFragment<?> members = (BasePagerFragment<?>) orgs.getSupportFragmentManager()
				.findFragmentById(R.id.orgs_in_union);
		TestEnv.listed(members, 2);
		assertEquals("桂林小学", ((OrgsInUnionInfo.OrgAllianceTo) members.list.get(1)).org_name);
		assertEquals(2, ((OrgsInUnionInfo.OrgAllianceTo) members.list.get(1)).resource_nums);
		clickRow(members, 1);
		ResOfOrgInUnionUI shelf = build(ResOfOrgInUnionUI.class, orgs);
		final BasePagerFragment<?> list = (BasePagerFragment<?>) shelf.getSupportFragmentManager()
				.findFragmentById(R.id.res_in_org_of_union);
		TestEnv.listed(list, 2);
		// Lets pending answers arrive before the row is picked by its alias.
		TestEnv.idleUntilAnswered();
		clickRow(list, aliases(list).indexOf("古诗课件"));
		UnionSourcesDetailUI detail = build(UnionSourcesDetailUI.class, shelf);
		LinearLayout buttons = (LinearLayout) detail.findViewById(R.id.controler);

		// 打赏 5 tokens from the org's account (mymanageOrgInfoList, insertOrgTokenTransfer)
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// Child 1 of the button bar is 打赏, child 3 is 移除.
		buttons.getChildAt(1).performClick();
		AlertDialog reward = TestEnv.waitForDialog(none, "打赏");
		((EditText) reward.findViewById(R.id.spare_token)).setText("5");
		reward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OrgJobsTest.confirm(reward, "提示");
		TestEnv.waitForToast("打赏成功");
		// The org's account drops from 20 to 15 and the member gains 5.
		assertEquals(15, WalletRoutes.orgAccount(BackendServer.get().store, ownOrg).dbl("tokens"), 0.001);
		assertEquals(before + 5, TestEnv.user("user_stag", stag).dbl("tokens"), 0.001);

		// 移除 → 确定 (adminRemoveOrgResource): the org's share goes, the list reloads without it
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		buttons.getChildAt(3).performClick();
		OrgJobsTest.confirm(last, "提示");
		finished(detail);
		// Removing deletes the org share of that resource, and the list reloads with only the
		// other one.
		assertEquals(null, TestEnv.first("shareResources", "resource_id", id, "share_type", 1));
		searchUntil(list, "the other one left", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return aliases(list).equals(Arrays.asList("分数教案"));
			}
		});
	}

	// ---- the steps the jobs share ----

	/**
	 * Logs in from another phone; the session for TestEnv.post.
	 */
	static String[] login(String stag, String password) throws Exception {
		// TestEnv.post fills the single slot with the session id, which later requests send as the
		// JSESSIONID cookie.
		String[] session = new String[1];
		TestEnv.post("userLogin.html", session, "userDefault", stag, "pass_word", password);
		return session;
	}

	/**
	 * Uploads a resource from another phone in the multipart form the app's upload screens send
	 * (fields in pairs); its id.
	 */
	static int upload(String[] session, String name, int size, String... fields) throws Exception {
		// The nanoTime suffix makes a fresh boundary. The file body holds only letters a to z, so
		// it can never contain the boundary's dashes.
		String boundary = "----resource" + System.nanoTime();
		HttpURLConnection connection = (HttpURLConnection) new URL(TestEnv.baseUrl() + "commitUploadResource.html")
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Cookie", "JSESSIONID=" + session[0]);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder body = new StringBuilder();
		// fields are taken two at a time as name and value; an odd last entry is skipped.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"")
				.append(name).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.write(bytes(size));
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes next() return the whole answer, whose JSON holds the new id.
		Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(answer.next()).getInt("id");
	}

	/**
	 * Uploads a resource from another phone with that name and shares it (the share's fields in
	 * pairs); its id.
	 */
	static int shared(String[] session, String file, int size, String alias, String... share) throws Exception {
		int id = upload(session, file, size, "resource.alias_name", alias);
		// The share fields are copied with two slots added at the end for the new resource id.
		String[] params = Arrays.copyOf(share, share.length + 2);
		params[share.length] = "shareResource.resource_id";
		params[share.length + 1] = "" + id;
		TestEnv.post("toSetShareResource.html", session, params);
		return id;
	}

	/**
	 * Creates an org from another phone as CreateOrgUI does (an open one); its id.
	 */
	static int createOrg(String[] session, String name) throws Exception {
		// Every org made here gets the same fixed province, city and town, and join_type "2".
		return new JSONObject(TestEnv.post("createOrg.html", session, "orgInfo.org_name", name, "orgInfo.join_type", "2",
				"orgInfo.org_province", "北京市", "orgInfo.org_city", "北京市", "orgInfo.org_town", "海淀区"))
				.getInt("id");
	}

	/**
	 * The user of the first session asks the one of the second to be friends, who accepts.
	 */
	static void befriend(String[] asking, String[] asked, String askedStag) throws Exception {
		// The asking user's stag is read from its own session, because only the asked user's stag
		// is passed in.
		String asker = new JSONObject(TestEnv.post("getLoginUserInfo.html", asking)).getJSONObject("basicUserTo")
				.getString("user_stag");
		TestEnv.post("insertFriendInfo.html", asking, "friendInfo.friend_stag", askedStag);
		// Status "1" is the accepted answer the asked user sends back.
		TestEnv.post("updateFriendInfo.html", asked, "friendInfo.friend_stag", asker, "friendInfo.status", "1");
	}

	static byte[] bytes(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Fills with a to z in turn. For example, size 28 gives a through z followed by "ab".
			data[i] = (byte) ('a' + i % 26);
		}
		return data;
	}

	/**
	 * Opens 资源 and searches all resources for the text, until that many rows show.
	 */
	private BasePagerFragment search(String stag, String password, final String text, final int rows)
			throws Exception {
		final BasePagerFragment all = openResources(stag, password).preparePagers[0];
		((EditText) all.getView().findViewById(R.id.groupName)).setText(text);
		searchUntil(all, rows + " found", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Rows from before the search that lack the text make the condition fail, so only
				// a finished search passes.
				for (String alias : aliases(all)) {
					if (!alias.contains(text)) {
						return false;
					}
				}
				return aliases(all).size() == rows;
			}
		});
		return all;
	}

	/**
	 * Presses the list's search button until the list shows what the condition wants. The filter
	 * spinners report their first selection once the catalogue arrives, and that reloads the list
	 * without the search; a press made before it is overtaken, and is made again as a user would.
	 */
	static void searchUntil(BasePagerFragment list, String what, final TestEnv.Condition shown) throws Exception {
		// R.id.reload is the list page's search button.
		final View button = list.getView().findViewById(R.id.reload);
		final long[] pressed = { 0 };
		TestEnv.idleUntil(what, new TestEnv.Condition() {
			@Override
			public boolean holds() throws Exception {
				// The condition is accepted only after at least one press, so a list that matched
				// before searching does not count.
				if (pressed[0] > 0 && shown.holds()) {
					return true;
				}
				// pressed starts at 0, so the first poll presses at once; after that the button is
				// pressed again every 3 seconds until the list matches.
				if (System.currentTimeMillis() - pressed[0] > 3000) {
					button.performClick();
					pressed[0] = System.currentTimeMillis();
				}
				return false;
			}
		});
	}

	/**
	 * Opens 资源 and the one resource that the search for the text finds.
	 */
	SourcesDetailUI openFirst(String stag, String password, String text) throws Exception {
		clickRow(search(stag, password, text, 1), 0);
		// Depends on openResources having set the resources field during search.
		return build(SourcesDetailUI.class, resources);
	}

	/**
	 * Opens the row of that name in the resources screen's list.
	 */
	private SourcesDetailUI open(BasePagerFragment list, String alias) throws Exception {
		// An alias not in the list gives index -1, which clickRow turns into the header row.
		clickRow(list, aliases(list).indexOf(alias));
		return build(SourcesDetailUI.class, resources);
	}

	/**
	 * Downloads on the detail screen and returns the file once it is kept.
	 */
	private static File download(SourcesDetailUI detail, String name) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// btn1 on the detail screen is 下载.
		detail.findViewById(R.id.btn1).performClick();
		return downloaded(before, name);
	}

	private static File downloaded(AlertDialog before, String name) throws Exception {
		// Downloads are kept under download/doc below the app's root folder, named as the
		// resource's file.
		TestEnv.waitForDialog(before, "下载完成");
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", name);
		assertTrue(file.exists());
		return file;
	}

	/**
	 * The list's own adapter, without the pull-to-refresh header.
	 */
	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The pull-to-refresh list wraps its adapter to add the header, so the wrapped adapter is
		// returned to index rows from 0.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are read through the adapter as shown, header included if there is one.
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	static List<String> aliases(BasePagerFragment list) {
		List<String> names = new ArrayList<String>();
		for (Object row : list.list) {
			// Rows are either plain resources or a union org's resources; a row of any other type
			// throws ClassCastException.
			names.add(row instanceof ResourceList ? ((ResourceList) row).alias_name
					: ((ResInOrgOfUnionInfo.OrgResourceList) row).alias_name);
		}
		return names;
	}

	/**
	 * A file the user keeps in the app's folder on the phone.
	 */
	static File localFile(String name, int size) throws Exception {
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH, name);
		// Creates the app's folder if it is missing, so the write does not fail.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes(size));
		out.close();
		return file;
	}

	/**
	 * 上传的资源 (one resource): its row, then 分享 on its detail.
	 */
	private ShareDetailUI openShare(String stag, String password) throws Exception {
		// The user must have exactly one upload, since listed waits for one row.
		MyRescourcesChoiceUI uploads = openMyResources(stag, password, 0);
		BasePagerFragment list = (BasePagerFragment) uploads.getSupportFragmentManager().findFragmentById(R.id.content);
		TestEnv.listed(list, 1);
		clickRow(list, 0);
		// btn2 on the owner's detail is 分享.
		build(SourcesDetailUI.class, uploads).findViewById(R.id.btn2).performClick();
		return Robolectric.buildActivity(ShareDetailUI.class, TestEnv.started(ShareDetailUI.class)).setup().get();
	}

	/**
	 * Signs in, opens 资源 from the 发现 tab and the 我的资源 page's entry of that index.
	 */
	MyRescourcesChoiceUI openMyResources(String stag, String password, int entry) throws Exception {
		return choose(openResources(stag, password), entry);
	}

	private MyRescourcesChoiceUI choose(SourcePagerAdapter pages, int entry) throws Exception {
		// Page 1 of the resources pager is 我的资源, whose list opens MyRescourcesChoiceUI with the
		// entry index.
		ListView choices = (ListView) pages.preparePagers[1].getView().findViewById(R.id.choices);
		choices.performItemClick(null, entry, entry);
		return Robolectric.buildActivity(MyRescourcesChoiceUI.class, TestEnv.started(MyRescourcesChoiceUI.class))
				.setup().get();
	}

	SourcePagerAdapter openResources(String stag, String password) throws Exception {
		main = TestEnv.signIn(stag, password);
		// The main screen loads the textbook catalogue after sign-in; the resources screen is
		// opened only once grades is set.
		TestEnv.idleUntil("the textbook catalogue", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return main.grades != null;
			}
		});
		GridView circle = (GridView) TestEnv.tab(main, 1).findViewById(R.id.circle);
		// Item 3 of the 发现 grid opens the resources activity.
		circle.performItemClick(null, 3, 3);
		resources = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 4 of the built activity's fragments is the resources tab whose adapter holds the
		// pages.
		tab = resources.getFragment(4);
		return (SourcePagerAdapter) tab.adapter;
	}

	/**
	 * The activity of that class the one given started last (for a result or not), built, its first
	 * answers handled.
	 */
	static <T extends Activity> T build(Class<T> type, Activity from) throws Exception {
		Intent intent = TestEnv.started(type);
		ShadowActivity.IntentForResult next;
		// Cleared first, so request stays null when the screen was not started for a result.
		request = null;
		// Drains every for-result start of the given activity and keeps the last one aimed at
		// type, so older requests cannot be taken by a later call.
		while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (type.getName().equals(next.intent.getComponent().getClassName())) {
				request = next.intent;
			}
		}
		// Built from the intent TestEnv.started finds, which is the same whether or not a result
		// was asked for.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		TestEnv.idleUntilAnswered();
		return screen;
	}

	/**
	 * Picks the file in FolderActivity, which the activity opened for a result, and hands the
	 * result back.
	 */
	static void pick(Activity from, File file) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The activity must have started FolderActivity for a result; otherwise request is null
		// and the next line throws.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, request.intent).setup().get();
		ListView files = (ListView) folder.findViewById(R.id.files);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Clicks each row whose item equals the file; one that is not listed is never clicked.
			if (file.equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		// Confirms the choice in the dialog the click opens; the folder screen then finishes with
		// its result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(folder.isFinishing());
		// Robolectric does not deliver results by itself, so the folder's code and intent are
		// handed to the opener.
		shadowOf(from).receiveResult(request.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
	}

	static void finished(final Activity activity) throws Exception {
		TestEnv.idleUntil(activity.getClass().getSimpleName() + " to finish", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Polled until the activity has called finish.
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Clicks the list's row of that index (the pull-to-refresh list counts its header first).
	 */
	private static void clickRow(BasePagerFragment list, int index) {
		ListView rows = list.listView.getRefreshableView();
		// Positions shift by one because the refresh header takes position 0.
		rows.performItemClick(null, index + 1, index + 1);
	}
}
