/*
 * Drives the app's lesson-preparation screens under Robolectric and then checks the rows the
 * backend stored, which TestEnv.first reads back by table and column. Every test that needs an
 * account creates fresh users, opens a screen through the PreparationGroupJobsTest helpers, and
 * clicks through it as a user would. Screens the app starts are not launched by Robolectric, so
 * the test builds each one from the intent the previous screen started (TestEnv.started or
 * nextForResult) and hands pickers' answers back with receiveResult. With the looper paused, any
 * work that finishes later is awaited with TestEnv.idleUntil polling a Condition. The static
 * helpers (choose, fill, pick, records, commitRecords, launched and others) chain these steps and
 * are also reached from the other job tests.
 */
package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backend.Row;

/**
 * The lesson preparation jobs J22–J28, each through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationJobsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from whatever TestEnv.start sets up and
		// builds the users and groups it needs on top of that.
		TestEnv.start();
	}

	/**
	 * Picks the entries of the dialog's spinners (by id, value pairs) once their lists arrived,
	 * again when a list reloads (a section's grades, a grade's subjects), until they stay chosen.
	 */
	static void choose(final AlertDialog dialog, final Object... choices) throws Exception {
		// A one-element array, because the anonymous Condition can only capture effectively final
		// locals yet must count across polls.
		final int[] steady = new int[1];
		// The condition is polled repeatedly. Each poll re-selects any spinner whose value was
		// lost, so a grade chosen before its section's list reloaded is chosen again once the new
		// list is in.
		TestEnv.idleUntil("the textbook chosen", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				boolean all = true;
				// The choices come in pairs: an Integer view id at each even index, then the value
				// to select. A non-Integer id fails on the cast.
				for (int c = 0; c < choices.length; c += 2) {
					Spinner spinner = (Spinner) dialog.findViewById((Integer) choices[c]);
					// Items are compared with equals, so the value must have the same type and
					// content as the adapter's entries, strings here.
					if (!choices[c + 1].equals(spinner.getSelectedItem())) {
						all = false;
						// This scans the whole list. If the value is not there yet, because the
						// list has not arrived, nothing is selected and a later poll tries again.
						// If the value appears twice, the last match wins.
						for (int i = 0; i < spinner.getCount(); i++) {
							if (choices[c + 1].equals(spinner.getItemAtPosition(i))) {
								spinner.setSelection(i);
							}
						}
					}
				}
				// The count of consecutive polls in which every pair held. Any miss resets it to
				// zero. For example, 19 good polls and then a reload that clears the grade starts
				// the count over.
				steady[0] = all ? steady[0] + 1 : 0;
				// Twenty steady polls in a row are required, so a late reload of a dependent list
				// cannot undo a choice after the wait has returned.
				return steady[0] >= 20;
			}
		});
	}

	/**
	 * 添加 on 我的教材: the catalogue's dialog, that textbook chosen, 添加.
	 */
	static void addTextbook(MyPreparationChoiceUI screen, String grade) throws Exception {
		// The latest dialog is captured before the click so that waitForDialog waits for a newer
		// one rather than returning a dialog left over from earlier.
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((RelativeLayout) screen.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Waits for the catalogue dialog titled 选择信息 that the title bar's second child opens.
		AlertDialog dialog = TestEnv.waitForDialog(before, "选择信息");
		// Section first, then grade, subject and version. Choosing a section reloads the grades,
		// and choose keeps re-selecting until all four stay put.
		choose(dialog, R.id.section, "小学", R.id.grade, grade, R.id.subject, "数学", R.id.version, "人教版");
		// The positive button submits the chosen textbook.
		PreparationGroupJobsTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void j23_myTextbooksAddedAndDeleted() throws Exception {
		// Each test signs up its own teacher with a new phone number.
		String stag = TestEnv.newUser("韩老师", "pass23", TestEnv.newPhone());
		// The choice screen reached with the indices 0 and 3 is the one this test drives as the
		// textbook list.
		MyPreparationChoiceUI screen = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(stag, "pass23"), 0, 3, MyPreparationChoiceUI.class).get();
		// The screen's list fragment, whose list field holds the loaded rows.
		final BasePagerFragment<?> list = PreparationGroupJobsTest.content(screen);
		addTextbook(screen, "二年级");
		// Waits until the fragment shows exactly one row.
		TestEnv.listed(list, 1);
		// The row title is the section, grade, subject and version joined with no separators.
		assertEquals("小学二年级数学人教版",
				((TextView) PreparationGroupJobsTest.row(list, 0).findViewById(R.id.title)).getText().toString());
		// The stored textbook for this user. Its grade is a foreign key, resolved on the next
		// line.
		Row book = TestEnv.first("userMaterials", "user_stag", stag);
		// The grade id points into the grades table, and the second grade chosen in the dialog
		// maps to code G02.
		assertEquals("G02", TestEnv.first("grades", "id", book.num("grade_id")).str("code"));

		// the same textbook again is refused, as the app says
		addTextbook(screen, "二年级");
		// Only the toast is checked here. Row 0 is deleted next, which relies on the duplicate not
		// having been listed.
		TestEnv.waitForToast("已经添加过该教材");

		// 删除 on the row
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		PreparationGroupJobsTest.row(list, 0).findViewById(R.id.delete).performClick();
		// Confirming the deletion sends the request, whose answer arrives later.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// The list empties only after the backend answers, so this polls instead of asserting at
		// once.
		TestEnv.idleUntil("the list emptied", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.isEmpty();
			}
		});
		// TestEnv.first returns null when no row matches, so this proves the backend row is gone
		// as well.
		assertNull(TestEnv.first("userMaterials", "user_stag", stag));
	}

	/**
	 * 上传 on 学情分析 and the file picker's answer (FolderActivity) with that file.
	 */
	static void upload(MyPreparationChoiceUI screen, String name) throws Exception {
		// The file goes in the app's cache directory, so the screen can read it by path as it
		// would a file the picker returned.
		java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		// The content embeds the name, so the stored copy can later be compared byte for byte with
		// what was written.
		out.write(("学情分析 " + name).getBytes("UTF-8"));
		// The stream is closed before the picker answers, so the bytes are on disk when the screen
		// reads the file.
		out.close();
		((RelativeLayout) screen.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The title bar's second child starts FolderActivity for a result. nextForResult returns
		// that started intent, so the answer can be matched to it.
		android.content.Intent pick = PreparationGroupJobsTest.nextForResult(screen,
				com.belrador.shiyouhui.utils.folder.FolderActivity.class);
		// Answers as the file picker does: RESULT_OK with the path under the filepath extra.
		org.robolectric.Shadows.shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK,
				new android.content.Intent().putExtra("filepath", file.getPath()));
	}

	@Test
	public void j23_learningSituationFilesUploadedListedDeleted() throws Exception {
		// Uses the same opening route as the textbook test, with the indices 0 and 4.
		String stag = TestEnv.newUser("唐老师", "pass23", TestEnv.newPhone());
		MyPreparationChoiceUI screen = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(stag, "pass23"), 0, 4, MyPreparationChoiceUI.class).get();
		final BasePagerFragment<?> list = PreparationGroupJobsTest.content(screen);
		upload(screen, "三年级学情.doc");
		TestEnv.listed(list, 1);
		// The row shows the file name behind the 标题： prefix.
		assertEquals("标题：三年级学情.doc",
				((TextView) PreparationGroupJobsTest.row(list, 0).findViewById(R.id.title)).getText().toString());
		// The uploaded file's row. Its store_path is the key under which TestEnv.get returns the
		// stored bytes.
		Row file = TestEnv.first("analysisResources", "user_stag", stag);
		// Decoding the stored bytes as UTF-8 must give back exactly what upload wrote, which shows
		// the file was stored unchanged.
		assertEquals("学情分析 三年级学情.doc", new String(TestEnv.get(file.str("store_path")), "UTF-8"));

		// a picture is no learning-situation document
		upload(screen, "照片.png");
		// The .png upload is turned away with this toast, so row 0 below is still the .doc file.
		TestEnv.waitForToast("文件不符合要求");

		// The confirmation dialog is found here with a null title, unlike the textbook deletion,
		// which matched 提示.
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		PreparationGroupJobsTest.row(list, 0).findViewById(R.id.delete).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, null), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("the list emptied", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.isEmpty();
			}
		});
		// The stored row is gone along with the listed one.
		assertNull(TestEnv.first("analysisResources", "user_stag", stag));
	}

	@Test
	public void j26_j28_publishAPublicPreparationSortItDeleteIt() throws Exception {
		// The creator starts from the choice screen reached with 0 and 2, the list that receives
		// the new public preparation.
		String creator = TestEnv.newUser("曹老师", "pass26", TestEnv.newPhone());
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(creator, "pass26"), 0, 2, MyPreparationChoiceUI.class).get();
		// Kept so the new preparation can be checked in the list once the form returns.
		final BasePagerFragment<?> list = PreparationGroupJobsTest.content(mine);
		((RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The title bar's second child starts CreatePublicPreparation for a result. That intent is
		// kept so its result can be fed back below.
		android.content.Intent toCreate = PreparationGroupJobsTest.nextForResult(mine,
				com.belrador.shiyouhui.ui.activity.CreatePublicPreparation.class);
		// The form is built from the started intent, so any extras the list screen put in reach
		// it.
		final com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CreatePublicPreparation.class, toCreate).setup().get();

		// the title is required, as the screen says
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "请设置备课标题");
		((android.widget.EditText) create.findViewById(R.id.title)).setText("分数的初步认识");
		((TextView) create.findViewById(R.id.last_time)).setText("2099-06-30 18:00:00");
		// 选择文件 opens the 选择上传类型 dialog. Its first item leads to the picture chooser.
		create.findViewById(R.id.choosefile).performClick();
		org.robolectric.Shadows.shadowOf(TestEnv.waitForDialog(null, "选择上传类型")).clickOnItem(0);
		// The click's follow-up work runs only when the paused main looper is idled, and that work
		// is what starts the picture screen.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		android.content.Intent toPictures = PreparationGroupJobsTest.nextForResult(create,
				com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class);
		// Answers with result code 2 and a one-element filePaths array, as the picture screen does
		// when it is done.
		org.robolectric.Shadows.shadowOf(create).receiveResult(toPictures, 2, new android.content.Intent()
				.putExtra("filePaths", new String[] { PreparationGroupJobsTest.picture("open1") }));
		// The label counts the pictures given back: one path gives (1张).
		assertEquals("图片发起备课(1张)", ((TextView) create.findViewById(R.id.filename)).getText().toString());
		final Spinner subject = (Spinner) create.findViewById(R.id.subject);
		// The form is sent only once the catalogue's spinners have entries and selections. The
		// test that sends it before the grades arrive covers the other case.
		TestEnv.idleUntil("the catalogue loaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return subject.getCount() > 1 && chosen(create, R.id.school_type) && chosen(create, R.id.grade)
						&& chosen(create, R.id.material);
			}
		});
		// The success toast is the signal that the server accepted the form.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "成功发起备课");
		// Looked up by title, which this test made unique.
		Row open = TestEnv.first("coordinaryInfoOpens", "co_title", "分数的初步认识");
		assertEquals(creator, open.str("create_user_stag"));
		// A picture-based public preparation is stored with type 0.
		assertEquals("0", open.str("type"));
		// ISO-8859-1 maps each byte to one character, so the first four characters are the first
		// four bytes. They must read %PDF, which means the picture was stored as a PDF.
		assertEquals("%PDF", new String(TestEnv.get(open.str("file_path")), "ISO-8859-1").substring(0, 4));

		// listed under 我的备课 → 公开备课
		org.robolectric.Shadows.shadowOf(mine).receiveResult(toCreate,
				org.robolectric.Shadows.shadowOf(create).getResultCode(), null);
		TestEnv.listed(list, 1);

		// J28: its detail; 进入整理 closes it to the others' part, 删除 removes it
		org.robolectric.Shadows.shadowOf(list.listView.getRefreshableView()).performItemClick(1);
		// The detail screen the tap started, built from that intent.
		com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class))
				.setup().get();
		// For the creator of an open preparation, btn2 reads 进入整理.
		assertEquals("进入整理", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		detail.findViewById(R.id.btn2).performClick();
		// Kept in a final local so the anonymous Condition can use it.
		final int id = open.id();
		// The state changes on the server only after the answer comes back, so this polls the
		// stored row for state 1.
		TestEnv.idleUntil("the preparation being sorted", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.first("coordinaryInfoOpens", "id", id).is("state", 1);
			}
		});
		// btn4 is the delete action, the one hidden from other teachers in the j22 public test.
		detail.findViewById(R.id.btn4).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(null, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.waitForToast("删除成功");
		// The preparation's row is gone after 删除成功.
		assertNull(TestEnv.first("coordinaryInfoOpens", "id", id));
	}

	@Test
	public void j22_aPublicPreparationIsListedForTheTeachersItsRangeReaches() throws Exception {
		// Two teachers: the creator publishes, and the other must see it.
		String creator = TestEnv.newUser("金老师", "pass22", TestEnv.newPhone());
		String other = TestEnv.newUser("魏老师", "pass22", TestEnv.newPhone());
		// The form is filled and its catalogue loaded, but not sent. It is sent on the next line.
		com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create = publicForm(creator, "pass22", "圆的面积", "open2");
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "成功发起备课");

		// another teacher: 所有备课, the title bar's 公开, the preparation listed and opened
		com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation = PreparationGroupJobsTest
				.openPreparation(other, "pass22");
		// The pager's second page, which the comment above names 所有备课.
		preparation.pager.setCurrentItem(1);
		// Lets the paused looper carry out the page change before the title bar is clicked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The middle title-bar item switches this page to public preparations.
		preparation.getView().findViewById(R.id.middle).performClick();
		// The fragment behind the pager's second page, read straight from the adapter so its list
		// can be searched.
		final BasePagerFragment<?> all = (BasePagerFragment<?>) ((com.belrador.shiyouhui.ui.adapter.PreparationAdapter)
				preparation.adapter).preparePagers[1];
		// Holds the found index across polls. It stays -1 until the title appears.
		final int[] row = { -1 };
		TestEnv.idleUntil("the public preparation listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Rescans the whole list on each poll. If the title appears more than once, the
				// last index is kept.
				for (int i = 0; i < all.list.size(); i++) {
					if ("圆的面积".equals(((com.belrador.shiyouhui.bean.CoordinaryInfoTOList) all.list.get(i)).co_title)) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		// One is added to the data index to get the list view's item position, as in
		// tapPreparation.
		org.robolectric.Shadows.shadowOf(all.listView.getRefreshableView()).performItemClick(row[0] + 1);
		com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class))
				.setup().get();
		// The second child of join_time shows the preparation's status.
		assertEquals("备课进行中", ((TextView) ((android.widget.LinearLayout) detail.findViewById(R.id.join_time))
				.getChildAt(1)).getText().toString());
		// The delete action is hidden for a teacher who did not create the preparation.
		assertEquals(View.GONE, detail.findViewById(R.id.btn4).getVisibility());
	}

	/**
	 * 公开备课's form filled with a title, a deadline and a picture, once its catalogue loaded.
	 */
	static com.belrador.shiyouhui.ui.activity.CreatePublicPreparation publicForm(String stag, String password,
			String title, String picture)
			throws Exception {
		// Opens the public list as this user, then opens the form from its title bar.
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(stag, password), 0, 2, MyPreparationChoiceUI.class).get();
		((RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The form is built from the intent the list started, so the result it sets later belongs
		// to that intent.
		final com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CreatePublicPreparation.class,
						PreparationGroupJobsTest.nextForResult(mine,
								com.belrador.shiyouhui.ui.activity.CreatePublicPreparation.class))
				.setup().get();
		// Gives the form a title, deadline and one picture.
		fill(create, title, picture);
		final Spinner subject = (Spinner) create.findViewById(R.id.subject);
		// Waits for the same catalogue readiness as the publishing test, so the form can be sent
		// straight away.
		TestEnv.idleUntil("the catalogue loaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return subject.getCount() > 1 && chosen(create, R.id.school_type) && chosen(create, R.id.grade)
						&& chosen(create, R.id.material);
			}
		});
		// Returns the form unsent. Each caller decides when, and under what conditions, to press
		// commit.
		return create;
	}

	@Test
	public void j26_aPublicPreparationTheServerRefusesIsReportedAsFailed() throws Exception {
		String creator = TestEnv.newUser("韦老师", "pass26", TestEnv.newPhone());
		// The form is fully ready before the session is ended, so only the ended session can
		// explain a failure.
		com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create = publicForm(creator, "pass26", "角的度量", "open3");
		// the session ended meanwhile: the server answers state 0
		TestEnv.call("loginOut.html", null);
		// The form must report the refusal with this toast rather than claim success.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "发起备课失败");
		// Nothing was stored under this title.
		assertNull(TestEnv.first("coordinaryInfoOpens", "co_title", "角的度量"));
	}

	@Test
	public void j26_aPublicPreparationSentBeforeTheGradesArriveIsPublished() throws Exception {
		// Signs in directly because the form below is built without a starting intent from the
		// list.
		TestEnv.signIn(TestEnv.newUser("邓老师", "pass26", TestEnv.newPhone()), "pass26");
		// the app's calls wait, so the form is sent before the section's grades have arrived
		java.util.concurrent.CountDownLatch held = PreparationGroupRulesTest.hold();
		// Built with no intent, so the form starts loading its catalogue on its own while the
		// calls are held.
		com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CreatePublicPreparation.class).setup().get();
		fill(create, "长方形的周长", "open4");
		// The success toast comes before the latch is released, while the section's grades are
		// still held back.
		TestEnv.clickAndWaitForToast(create.findViewById(R.id.commit_button), "成功发起备课");
		// Releases the held calls. The answers that were held back arrive afterwards.
		held.countDown();
		// Waits until every outstanding call has been answered, so no late answer changes state
		// after the assert.
		TestEnv.idleUntilAnswered();
		// The grade is stored as an empty string because no grade had been chosen when the form
		// was sent.
		assertEquals("", TestEnv.first("coordinaryInfoOpens", "co_title", "长方形的周长").str("grade"));
	}

	/**
	 * The 公开备课 form given a title, a deadline and a picture (选择文件 → 图片, its pages answered).
	 */
	static void fill(com.belrador.shiyouhui.ui.activity.CreatePublicPreparation create, String title, String picture)
			throws Exception {
		((android.widget.EditText) create.findViewById(R.id.title)).setText(title);
		((TextView) create.findViewById(R.id.last_time)).setText("2099-06-30 18:00:00");
		// Same picture route as in the publishing test: 选择文件, then the first item of 选择上传类型.
		create.findViewById(R.id.choosefile).performClick();
		org.robolectric.Shadows.shadowOf(TestEnv.waitForDialog(null, "选择上传类型")).clickOnItem(0);
		// Idling the paused looper lets the dialog click start the picture screen, which
		// nextForResult then finds.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Answers with result code 2 and the one picture path under filePaths, as the picture
		// screen does.
		org.robolectric.Shadows.shadowOf(create).receiveResult(PreparationGroupJobsTest.nextForResult(create,
				com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class), 2,
				new android.content.Intent().putExtra("filePaths", new String[] { PreparationGroupJobsTest.picture(picture) }));
	}

	/**
	 * 相册 on the add tile, the gallery answering with a picture; once it is shown.
	 */
	static void pick(com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI screen, String name)
			throws Exception {
		// The grid's last tile is the add tile. The pictures come before it.
		final android.widget.GridView grid = (android.widget.GridView) screen.findViewById(R.id.pics);
		// The tile count before picking, including the add tile. For example, 1 tile on an empty
		// screen becomes 2 after a pick.
		final int tiles = grid.getAdapter().getCount();
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the last tile, the add tile.
		grid.performItemClick(null, tiles - 1, 0);
		// The second item of the 请选择 dialog is 相册, the gallery.
		org.robolectric.Shadows.shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(1);
		// Idling lets the dialog click start the gallery intent.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The gallery intent is found by its ACTION_GET_CONTENT action and answered with a file
		// URI to the picture.
		org.robolectric.Shadows.shadowOf(screen).receiveResult(
				TestEnv.nextForResult(screen, android.content.Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(
						new java.io.File(PreparationGroupJobsTest.picture(name)))));
		// The screen handles the picture after the answer arrives, so this waits until the grid
		// has grown by exactly one tile.
		TestEnv.idleUntil("the picture shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return grid.getAdapter().getCount() == tiles + 1;
			}
		});
	}

	@Test
	public void j26_aPictureRemovedThenAnotherPickedKeepsLabelsAndFilesApart() throws Exception {
		// The picture screen is built on its own, with no starting intent.
		com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI screen = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class).setup().get();
		android.widget.GridView grid = (android.widget.GridView) screen.findViewById(R.id.pics);
		// After two picks the grid holds the two pictures and the add tile.
		pick(screen, "page1");
		pick(screen, "page2");
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// getView builds a fresh row from the adapter, and clicking its delete button asks to
		// remove the first picture.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).performClick();
		// Confirming removes the first picture. The remaining one moves to the first slot.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// The grid now holds two pictures and the add tile.
		pick(screen, "page3");
		// Labels follow the position, not the order of picking. The second tile reads 第2页 even
		// though its picture was the third picked.
		assertEquals("第2页", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_text))
				.getText().toString());
		// The add tile stays last and keeps its 添加 label.
		assertEquals("添加", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.item_text))
				.getText().toString());

		// 选择完毕: two pictures, each its own file
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((RelativeLayout) screen.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// Confirming sets the screen's result.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// The result intent carries the chosen pictures under filePaths.
		String[] paths = org.robolectric.Shadows.shadowOf(screen).getResultIntent().getStringArrayExtra("filePaths");
		assertEquals(2, paths.length);
		// The paths differ and both files exist, so the removed picture's file was not reused for
		// the new one.
		assertTrue(!paths[0].equals(paths[1]) && new java.io.File(paths[0]).exists() && new java.io.File(paths[1]).exists());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void j26_aCancelledCameraOrAFileThatIsNoPictureAddsNoPage() throws Exception {
		// Runs with native graphics, so bitmaps are decoded as on a device.
		com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI screen = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class).setup().get();
		android.widget.GridView grid = (android.widget.GridView) screen.findViewById(R.id.pics);
		// the camera (its intent needs a phone's media store to start) cancelled on the first slot,
		// whose file holds an earlier photo
		java.nio.file.Files.copy(new java.io.File(PreparationGroupJobsTest.picture("old")).toPath(),
				new java.io.File(com.belrador.shiyouhui.utils.DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/1.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Delivers a cancelled result for request code 2, the camera, as the comment above says.
		org.robolectric.Shadows.shadowOf(screen).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
		// Waits for the screen's processing dialog, if any, to close.
		settled();
		// Only the add tile remains: the cancel did not turn the earlier photo on disk into a
		// page.
		assertEquals(1, grid.getAdapter().getCount());

		// 相册 answering with a document
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// With no pages, tile 0 is the add tile.
		grid.performItemClick(null, 0, 0);
		org.robolectric.Shadows.shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The gallery's answer points at a file whose content is not an image.
		org.robolectric.Shadows.shadowOf(screen).receiveResult(
				TestEnv.nextForResult(screen, android.content.Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(document("教案26.pdf"))));
		settled();
		// The grid is unchanged: the document added no page.
		assertEquals(1, grid.getAdapter().getCount());
	}

	/**
	 * Once the dialog shown last (the screen's 正在处理图片 while it works) is closed.
	 */
	static void settled() throws Exception {
		// Captured once at call time. If no dialog has been shown, the wait ends at the first
		// poll.
		final android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TestEnv.idleUntil("the picture handled", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The wait ends when the captured dialog stops showing.
				return shown == null || !shown.isShowing();
			}
		});
	}

	@Test
	public void j26_theOlderGalleryAddsAStorePictureAndNoPageWhenTheStoreHasNoAnswer() throws Exception {
		// Registers the Pictures provider under the authority media, so the screen's lookups for
		// media store URIs reach it.
		org.robolectric.Robolectric.buildContentProvider(VerificationJobsTest.Pictures.class).create("media");
		com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI screen = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class).setup().get();
		android.widget.GridView grid = (android.widget.GridView) screen.findViewById(R.id.pics);
		// the gallery of a phone before KitKat (request 1) answers with a media store row
		org.robolectric.Shadows.shadowOf(screen).callOnActivityResult(1, Activity.RESULT_OK,
				new android.content.Intent().setData(VerificationJobsTest.Pictures.add("page.png")));
		settled();
		// Two tiles: the picture from the store and the add tile.
		assertEquals(2, grid.getAdapter().getCount());
		// then with a picture whose store gives no answer
		org.robolectric.Shadows.shadowOf(screen).callOnActivityResult(1, Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.parse("content://gallery/pictures/1")));
		settled();
		// Still two tiles: the unanswered picture added no page.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void j26_aPicturePickedWhileTheScreenWasRecreatedJoinsTheEarlierPages() throws Exception {
		// The controller is kept so the screen can be recreated later. The test reads the current
		// instance through controller.get() afterwards.
		org.robolectric.android.controller.ActivityController<com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI> controller = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.ChoosePicsForPreparationUI.class).setup();
		// One page and the add tile.
		pick(controller.get(), "page1");
		// 相册 again; the system recreates the screen meanwhile, and the gallery answers the new one
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.GridView) controller.get().findViewById(R.id.pics)).performItemClick(null, 1, 0);
		org.robolectric.Shadows.shadowOf(TestEnv.waitForDialog(before, "请选择")).clickOnItem(1);
		// Idling lets the dialog click start the gallery.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Replaces the activity with a new instance. Everything after this goes through
		// controller.get().
		controller.recreate();
		// The result goes to the new instance under request code 6, with callOnActivityResult,
		// because that instance did not start the gallery itself.
		org.robolectric.Shadows.shadowOf(controller.get()).callOnActivityResult(6, Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(
						new java.io.File(PreparationGroupJobsTest.picture("page2")))));
		// The grid is looked up again on the recreated instance. The old view belongs to the
		// destroyed one.
		final android.widget.GridView grid = (android.widget.GridView) controller.get().findViewById(R.id.pics);
		TestEnv.idleUntil("the picture shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Three tiles: the page from before the recreation, the new picture and the add
				// tile.
				return grid.getAdapter().getCount() == 3;
			}
		});
		// The new picture follows the earlier page as page 2.
		assertEquals("第2页", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_text))
				.getText().toString());

		// 选择完毕: both pages, each its own file
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((RelativeLayout) controller.get().findViewById(R.id.title_bar)).getChildAt(1).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// The earlier page and the new one come back in the result, each with its own file.
		String[] paths = org.robolectric.Shadows.shadowOf(controller.get()).getResultIntent().getStringArrayExtra("filePaths");
		assertEquals(2, paths.length);
		assertTrue(!paths[0].equals(paths[1]) && new java.io.File(paths[0]).exists() && new java.io.File(paths[1]).exists());
	}

	/**
	 * A preparation group of the first user's (anyone may join) that the second one joined;
	 * returns its id.
	 */
	static int groupOfTwo(String creator, String password, String member, String memberPassword) throws Exception {
		// The group's name is derived from the creator's stag, so each test can find its own group
		// by that name.
		int id = PreparationGroupJobsTest.group(PreparationGroupJobsTest.session(creator, password), "集备组" + creator, 2);
		// The member joins through the joinGroup.html route with their own session, posting the
		// group's id.
		TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(member, memberPassword), "lessonGroup.id",
				String.valueOf(id), "id", "-1");
		// Callers pass this id to launched and compare it with stored foreign keys.
		return id;
	}

	/**
	 * A document on disk, as the file picker (FolderActivity) hands it back.
	 */
	static java.io.File document(String name) throws Exception {
		// Written to the cache directory and replaced on every call, so an earlier file of the
		// same name is overwritten.
		java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		// The bytes begin with a PDF header. Tests that compare served files with this exact
		// string rely on it.
		out.write("%PDF-1.4 教案".getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * The row of that title in a preparation list, once listed, tapped.
	 */
	static void tapPreparation(final BasePagerFragment<?> list, final String title) throws Exception {
		// Holds the index found across polls. It stays -1 until the title is listed.
		final int[] row = { -1 };
		TestEnv.idleUntil(title + " listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The list must hold CoordinaryInfoTOList entries, or the cast fails. If the title
				// appears twice, the last match wins.
				for (int i = 0; i < list.list.size(); i++) {
					if (title.equals(((com.belrador.shiyouhui.bean.CoordinaryInfoTOList) list.list.get(i)).co_title)) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		// One is added because item positions are one past data indices, as in the other taps on
		// these lists.
		org.robolectric.Shadows.shadowOf(list.listView.getRefreshableView()).performItemClick(row[0] + 1);
	}

	/**
	 * A text record added on the records screen (添加 → 文字), once it is listed.
	 */
	static void addTextRecord(final com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI records, String text)
			throws Exception {
		// The record count before adding. The wait below expects exactly one more.
		final android.widget.ListView rows = (android.widget.ListView) records.findViewById(R.id.listview);
		final int before = rows.getAdapter().getCount();
		records.findViewById(R.id.add).performClick();
		// 添加 opens a chooser titled 添加协同记录, and its first item is 文字.
		AlertDialog types = TestEnv.waitForDialog(null, "添加协同记录");
		org.robolectric.Shadows.shadowOf(types).clickOnItem(0);
		// The old chooser is passed so that the dialog returned is the new text-record dialog.
		AlertDialog dialog = TestEnv.waitForDialog(types, "文字协同");
		((android.widget.EditText) dialog.findViewById(R.id.content)).setText(text);
		((android.widget.EditText) dialog.findViewById(R.id.page)).setText("2");
		PreparationGroupJobsTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The record is listed only after the backend answers, so this waits for the count to grow
		// by one.
		TestEnv.idleUntil("the record listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return rows.getAdapter().getCount() == before + 1;
			}
		});
	}

	/**
	 * The preparation wizard's last step the previous one started, with that document chosen in
	 * the file picker.
	 */
	static com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep lastStep(String name) throws Exception {
		// Built from the intent that the second step's title-bar click started.
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep last = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep.class))
				.setup().get();
		// 选择文件 starts the file picker (FolderActivity).
		last.findViewById(R.id.choosefile).performClick();
		// Answered with result code 1 and the filepath of a freshly written document, as the
		// picker does.
		org.robolectric.Shadows.shadowOf(last).receiveResult(
				PreparationGroupJobsTest.nextForResult(last, com.belrador.shiyouhui.utils.folder.FolderActivity.class), 1,
				new android.content.Intent().putExtra("filepath", document(name).getPath()));
		// Returned unsent. The caller checks the file label and presses the title bar's submit.
		return last;
	}

	/**
	 * The records screen (CoordinatorRecoderUI) the last tap started, once it lists that many.
	 */
	static com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI records(final int count) throws Exception {
		// Built from the intent the last tap started, since the records screen is not launched by
		// Robolectric.
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI records = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI.class))
				.setup().get();
		final android.widget.ListView rows = (android.widget.ListView) records.findViewById(R.id.listview);
		// Waits until the adapter holds exactly count rows. With a count of 0, the first poll
		// already succeeds if the adapter starts empty.
		TestEnv.idleUntil(count + " records listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return rows.getAdapter().getCount() == count;
			}
		});
		return records;
	}

	/**
	 * 采纳 on the first record while sorting; returns its row.
	 */
	static View accept(com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI records) throws Exception {
		android.widget.ListView rows = (android.widget.ListView) records.findViewById(R.id.listview);
		// getView builds row 0 from the adapter. Its buttons work because the adapter wires them
		// when it builds the view.
		View row = rows.getAdapter().getView(0, null, rows);
		android.widget.LinearLayout control = (android.widget.LinearLayout) row.findViewById(R.id.control);
		// The second child of the control strip must read 采纳 before it is pressed.
		assertEquals("采纳", ((TextView) control.getChildAt(1)).getText().toString());
		// The 操作成功 toast shows the backend answered the accept.
		TestEnv.clickAndWaitForToast(control.getChildAt(1), "操作成功");
		// The row is returned so the caller can read the record's text from it.
		return row;
	}

	/**
	 * 提交协同 / 发布 / 完成整理 on the records screen and its 确定, until the screen closes.
	 */
	static void commitRecords(final Activity records) throws Exception {
		// Captured so that the 提示 found next is the new confirmation.
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The commit button is labelled 提交协同, 发布 or 完成整理 depending on the user and stage.
		records.findViewById(R.id.commit).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// The screen finishes only after the backend answers the commit.
		TestEnv.idleUntil("the records screen done", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return records.isFinishing();
			}
		});
	}

	@Test
	public void j24_launchACollaborativePreparationTheCollaboratorWorksOnIt() throws Exception {
		// The creator and one member, who later becomes the collaborator.
		String creator = TestEnv.newUser("邓老师", "pass24", TestEnv.newPhone());
		String member = TestEnv.newUser("许老师", "pass24", TestEnv.newPhone());
		// The group's id, which is compared with the stored preparation's lesson_group_id below.
		int group = groupOfTwo(creator, "pass24", member, "pass24");
		// The choice screen reached with 0 and 1, named 集体备课 in the comment further down.
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(creator, "pass24"), 0, 1, MyPreparationChoiceUI.class).get();
		// a learning-situation file of the creator's (J23's upload route)
		com.loopj.android.http.RequestParams analysis = new com.loopj.android.http.RequestParams();
		analysis.put("analysisFile", document("二年级学情.pdf"));
		analysis.put("analysisFileFileName", "二年级学情.pdf");
		// Goes out with the current session, which is the creator's since openPreparation signed
		// in as them.
		TestEnv.call("uploadAnalysisFile", analysis);
		((RelativeLayout) mine.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The title bar's second child starts the first wizard step for a result.
		android.content.Intent toFirst = PreparationGroupJobsTest.nextForResult(mine,
				com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class);
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep first = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class, toFirst)
				.setup().get();
		// The title bar's second child is 下一步 on the first step.
		View next = ((RelativeLayout) first.findViewById(R.id.title_bar)).getChildAt(1);
		// the title is required, as the first step says
		TestEnv.clickAndWaitForToast(next, "请先填写标题");
		((android.widget.EditText) first.findViewById(R.id.title)).setText("认识图形");
		// With a title, 下一步 starts the second step.
		next.performClick();
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep early = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class))
				.setup().get();
		// 学情分析 switched on offers the files once the step is shown again: 上一步, 下一步
		((android.widget.CompoundButton) early.findViewById(R.id.edu_env_check)).setChecked(true);
		((RelativeLayout) early.findViewById(R.id.title_bar)).getChildAt(2).performClick();
		// The first step built again from the intent that the second step's 上一步 started.
		first = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class))
				.setup().get();
		// The title typed earlier survives the round trip.
		assertEquals("认识图形", ((TextView) first.findViewById(R.id.title)).getText().toString());
		((RelativeLayout) first.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		final com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep second = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class))
				.setup().get();
		// Lets the second step's loads, including the learning-situation files, be answered before
		// choosing.
		TestEnv.idleUntilAnswered();
		// Chooses the uploaded learning-situation file by its name.
		PreparationGroupJobsTest.spinner(second, R.id.edu_files, "二年级学情.pdf");
		final Spinner general = (Spinner) second.findViewById(R.id.general);
		TestEnv.idleUntil("the group's members offered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Two entries in general means both group members are offered. The grade list must
				// also be loaded before continuing.
				return general.getCount() == 2 && ((Spinner) second.findViewById(R.id.grade)).getCount() > 0;
			}
		});
		// The creator's only group is selected without any choice by the test.
		assertEquals("集备组" + creator, ((Spinner) second.findViewById(R.id.group)).getSelectedItem());
		// The critic is chosen by the member's display name.
		PreparationGroupJobsTest.spinner(second, R.id.general, "许老师");
		PreparationGroupJobsTest.spinner(second, R.id.subject, "数学");
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		// The last step, with the preparation's own document attached.
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep last = lastStep("认识图形教案.pdf");
		assertEquals("认识图形教案.pdf", ((TextView) last.findViewById(R.id.filename)).getText().toString());
		// Captured before submitting, because the 提示 dialog shown after success must be told
		// apart.
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The title bar's second child submits. The success toast shows the backend accepted it.
		TestEnv.clickAndWaitForToast(((RelativeLayout) last.findViewById(R.id.title_bar)).getChildAt(1), "成功发起备课");
		Row co = TestEnv.first("coordinaries", "co_title", "认识图形");
		assertEquals(creator, co.str("create_user_stag"));
		// Stored in the creator's group, with the member as critic and the subject chosen in the
		// second step.
		assertEquals(group, co.num("lesson_group_id"));
		assertEquals(member, co.str("master_critic_userstag"));
		assertEquals("数学", co.str("subject"));
		// The stored document is byte for byte the one written by document.
		assertEquals("%PDF-1.4 教案", new String(TestEnv.get(co.str("store_path")), "UTF-8"));
		// The member gets a collaborator row whose co_state is 1.
		assertEquals(1, TestEnv.first("coordinaryUsers", "co_id", co.id(), "user_stag", member).num("co_state"));
		// The preparation refers to the learning-situation file uploaded at the start.
		assertEquals(TestEnv.first("analysisResources", "user_stag", creator).id(), co.num("r_resource_id"));

		// 下一步: the records screen publishes it to the collaborators
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		// A new preparation has no records yet.
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI publish = records(0);
		// For the creator of a fresh preparation, the commit button reads 发布.
		assertEquals("发布", ((TextView) publish.findViewById(R.id.commit)).getText().toString());
		commitRecords(publish);
		// Publishing sets the preparation's state to 1.
		assertEquals(1, TestEnv.first("coordinaries", "id", co.id()).num("state"));

		// the collaborator sees it under 我的备课 → 集体备课, opens it and collaborates
		MyPreparationChoiceUI theirs = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(member, "pass24"), 0, 1, MyPreparationChoiceUI.class).get();
		tapPreparation(PreparationGroupJobsTest.content(theirs), "认识图形");
		com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class))
				.setup().get();
		// For a collaborator, btn2 reads 协同.
		assertEquals("协同", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		// 学情: the learning-situation file fetched and previewed
		detail.findViewById(R.id.btn7).performClick();
		android.content.Intent situation = TestEnv.started(com.belrador.shiyouhui.ui.activity.CoorPreviewUI.class);
		// The fetched copy holds the uploaded content.
		assertEquals("%PDF-1.4 教案", new String(TestEnv.read(new java.io.FileInputStream(situation.getStringExtra("path"))),
				"UTF-8"));
		// 协同 opens the records screen with no records yet.
		detail.findViewById(R.id.btn2).performClick();
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI records = records(0);
		addTextRecord(records, "第二页的例题换成生活中的图形");
		// The record is stored under this preparation and the member.
		assertEquals("第二页的例题换成生活中的图形",
				TestEnv.first("coordinaryOperations", "co_id", co.id(), "user_stag", member).str("content"));
		commitRecords(records);
		// Submitting moves the member's co_state to 2.
		assertEquals(2, TestEnv.first("coordinaryUsers", "co_id", co.id(), "user_stag", member).num("co_state"));
		// the only collaborator submitted: the creator sorts now
		assertEquals(2, TestEnv.first("coordinaries", "id", co.id()).num("state"));
	}

	@Test
	public void j24_thePlanToggleTappedBeforeTheGroupsArriveHidesTheirMembers() throws Exception {
		String creator = TestEnv.newUser("汤老师", "pass24", TestEnv.newPhone());
		groupOfTwo(creator, "pass24", TestEnv.newUser("罗老师", "pass24", TestEnv.newPhone()), "pass24");
		TestEnv.signIn(creator, "pass24");
		// the app's calls wait, so 协同计划 is tapped before the groups have arrived
		java.util.concurrent.CountDownLatch held = PreparationGroupRulesTest.hold();
		com.belrador.shiyouhui.ui.activity.CreatePreparation create = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CreatePreparation.class).setup().get();
		create.title.getRootView().findViewById(R.id.need_plan).performClick();
		held.countDown();
		TestEnv.idleUntilAnswered();
		// the form's head alone: the plan names the collaborators
		assertEquals(1, ((android.widget.ListView) create.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/**
	 * A collaborative preparation launched in that group by the signed-in user through the route
	 * the wizard's last step posts (pictures, bound into a PDF) and published; returns its id.
	 */
	static int launched(int group, String critic, String title) throws Exception {
		return launched(group, critic, title, 0);
	}

	/**
	 * The same open to that range (0 the group, 1 everyone, 2 the group's org).
	 */
	static int launched(int group, String critic, String title, int range) throws Exception {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("coordinaryInfo.co_title", title);
		params.put("coordinaryInfo.is_allpeople", String.valueOf(range));
		params.put("coordinaryInfo.latest_time", "2099-06-30 18:00:00");
		params.put("coordinaryInfo.subject", "数学");
		params.put("groupId", String.valueOf(group));
		params.put("masterCritic", critic);
		params.put("type", "1");
		params.put("uploads", new java.io.File(PreparationGroupJobsTest.picture("coordinary")));
		int id = new org.json.JSONObject(TestEnv.call("commitPicPreparationLessonNew.html", params)).getInt("id");
		TestEnv.call("sendPreparationLesson.html", new com.loopj.android.http.RequestParams("id", id));
		return id;
	}

	/**
	 * The collaborative preparation's detail opened from 我的备课 → 集体备课 of the signed-in user.
	 */
	static com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI openMine(
			com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation, String title) throws Exception {
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(preparation, 0, 1, MyPreparationChoiceUI.class)
				.get();
		tapPreparation(PreparationGroupJobsTest.content(mine), title);
		return org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class))
				.setup().get();
	}

	@Test
	public void j27_theCreatorSortsTheRecordsFinishesAndPreviews() throws Exception {
		// Creator and member of one group. The creator is also the critic in launched.
		String creator = TestEnv.newUser("杜老师", "pass27", TestEnv.newPhone());
		String member = TestEnv.newUser("范老师", "pass27", TestEnv.newPhone());
		int group = groupOfTwo(creator, "pass27", member, "pass27");
		com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation = PreparationGroupJobsTest
				.openPreparation(creator, "pass27");
		// Launched with the creator's session, which openPreparation just signed in.
		int id = launched(group, creator, "分数的加法");
		// the collaborator's part, from their phone
		String[] theirs = PreparationGroupJobsTest.session(member, "pass27");
		// A text record (operation type 01) on page 1, not public.
		TestEnv.post("insertCoordinaryOperation.html", theirs, "coordinaryOperation.co_id", String.valueOf(id),
				"coordinaryOperation.operation_type", "01", "coordinaryOperation.content", "先复习同分母分数",
				"coordinaryOperation.page", "1", "is_public", "0");
		// The member submits their part.
		TestEnv.post("commitCoordinaryOperation.html", theirs, "id", String.valueOf(id), "is_public", "0");

		com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI detail = openMine(preparation, "分数的加法");
		// For the creator, btn6 reads 删除 and btn2 reads 整理.
		assertEquals("删除", ((TextView) detail.findViewById(R.id.btn6)).getText().toString());
		assertEquals("整理", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		detail.findViewById(R.id.btn2).performClick();
		// The sorting screen lists the member's single record.
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI sort = records(1);
		// The accepted row shows the member's text.
		assertEquals("先复习同分母分数", ((TextView) accept(sort).findViewById(R.id.recode)).getText().toString());
		// Accepting sets is_accept on the stored record.
		assertEquals(1, TestEnv.first("coordinaryOperations", "co_id", id).num("is_accept"));
		// Finishing the sorting closes the records screen.
		commitRecords(sort);
		// After sorting is finished the stored state is 4.
		assertEquals(4, TestEnv.first("coordinaries", "id", id).num("state"));

		// finished: the list opens its preview, the document fetched from the server
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(preparation, 0, 1, MyPreparationChoiceUI.class)
				.get();
		tapPreparation(PreparationGroupJobsTest.content(mine), "分数的加法");
		final com.belrador.shiyouhui.ui.activity.CoorPreviewUI preview = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.CoorPreviewUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.CoorPreviewUI.class))
				.setup().get();
		final String path = TestEnv.first("coordinaries", "id", id).str("store_path");
		// The preview keeps its copy under PREVIEW, named after the store path with every slash
		// replaced by an underscore, so a/b.pdf becomes a_b.pdf.
		final java.io.File fetched = new java.io.File(com.belrador.shiyouhui.utils.DownloadUtils.PREVIEW,
				path.replace("/", "_"));
		// The served document's size, which the local copy must reach.
		final int size = TestEnv.get(path).length;
		TestEnv.idleUntil("the document fetched", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The download fills the file over time. Equal lengths mean it has finished.
				return fetched.length() == size;
			}
		});
		// The preview's title bar shows the preparation's title in its first child.
		assertEquals("分数的加法", ((TextView) ((RelativeLayout) preview.findViewById(R.id.title_bar)).getChildAt(0))
				.getText().toString());
	}

	@Test
	public void j25_aGroupsPlanMadeCommentedStartedEditedDeleted() throws Exception {
		// Creator and member of one group. Plans are made through that group.
		String creator = TestEnv.newUser("郝老师", "pass25", TestEnv.newPhone());
		String member = TestEnv.newUser("孔老师", "pass25", TestEnv.newPhone());
		groupOfTwo(creator, "pass25", member, "pass25");
		// The group list is reached with 2 and 0, a MyPreparationGroupChoiceUI this time.
		org.robolectric.android.controller.ActivityController<com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI> groups = PreparationGroupJobsTest
				.openChoice(PreparationGroupJobsTest.openPreparation(creator, "pass25"), 2, 0,
						com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI.class);
		// Opens the group found by the name groupOfTwo gave it.
		com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI group = PreparationGroupJobsTest
				.openGroup(PreparationGroupJobsTest.content(groups.get()), "集备组" + creator);
		// btn5 on the group detail reads 计划.
		assertEquals("计划", ((TextView) group.findViewById(R.id.btn5)).getText().toString());
		group.findViewById(R.id.btn5).performClick();
		com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanUI plans = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanUI.class))
				.setup().get();
		// The plans screen's list fragment, looked up by its container id.
		final BasePagerFragment<?> list = (BasePagerFragment<?>) plans.getSupportFragmentManager()
				.findFragmentById(R.id.plan_list);

		// 发起计划: title, content, deadline, the member chosen besides the one in charge
		((RelativeLayout) plans.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		android.content.Intent toPlan = PreparationGroupJobsTest.nextForResult(plans,
				com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class);
		final com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI plan = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class, toPlan).setup()
				.get();
		// The person-in-charge spinner lists both members once the group has loaded.
		TestEnv.idleUntil("the members offered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ((Spinner) plan.findViewById(R.id.charger)).getCount() == 2;
			}
		});
		((android.widget.EditText) plan.findViewById(R.id.title)).setText("第三单元集体备课");
		((android.widget.EditText) plan.findViewById(R.id.content)).setText("每人一课时");
		((TextView) plan.findViewById(R.id.endtime)).setText("2099-06-30 18:00:00");
		// Captured so the 选择参与人 dialog found next is the new one.
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		plan.findViewById(R.id.members).performClick();
		AlertDialog choose = TestEnv.waitForDialog(before, "选择参与人");
		// The first entry is checked, then the positive button confirms.
		org.robolectric.Shadows.shadowOf(choose).clickOnItem(0);
		PreparationGroupJobsTest.press(choose, DialogInterface.BUTTON_POSITIVE);
		// The label lists the one in charge and the chosen member, joined by a comma with no
		// space.
		assertEquals("郝老师,孔老师", ((TextView) plan.findViewById(R.id.members)).getText().toString());
		// btn1 submits the plan. The form finishes when the backend answers.
		plan.findViewById(R.id.btn1).performClick();
		TestEnv.idleUntil("the plan made", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return plan.isFinishing();
			}
		});
		Row made = TestEnv.first("coordinaryPlans", "title", "第三单元集体备课");
		// The one in charge gets state 1 in the plan's member rows, and the other member gets 0.
		assertEquals(1, TestEnv.first("coordinaryPlanUsers", "coordinary_plan_id", made.id(), "user_stag", creator)
				.num("state"));
		assertEquals(0, TestEnv.first("coordinaryPlanUsers", "coordinary_plan_id", made.id(), "user_stag", member)
				.num("state"));
		// Passes the form's result code back to the plans screen under its starting intent, which
		// lets the list load the new plan.
		org.robolectric.Shadows.shadowOf(plans).receiveResult(toPlan, org.robolectric.Shadows.shadowOf(plan).getResultCode(),
				null);
		TestEnv.listed(list, 1);

		// 查看: a comment (建议), then 执行 starts the preparation wizard with the plan
		PreparationGroupJobsTest.row(list, 0).findViewById(R.id.show).performClick();
		final com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI shown = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class,
						PreparationGroupJobsTest.nextForResult(plans,
								com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class))
				.setup().get();
		// Waits until the plan's title has been filled in from the backend.
		TestEnv.idleUntil("the plan shown", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "第三单元集体备课".equals(((TextView) shown.findViewById(R.id.title)).getText().toString());
			}
		});
		// Lets the form's other loads finish before the comment is added.
		TestEnv.idleUntilAnswered();
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		shown.findViewById(R.id.btn4).performClick();
		// btn4 opens the 建议 dialog, and its et field takes the comment.
		AlertDialog advice = TestEnv.waitForDialog(before, "建议");
		((android.widget.EditText) advice.findViewById(R.id.et)).setText("先统一教学目标");
		PreparationGroupJobsTest.press(advice, DialogInterface.BUTTON_POSITIVE);
		// The comment list's adapter is set only after loading, hence the null check below.
		final android.widget.ListView comments = (android.widget.ListView) shown.findViewById(R.id.listview);
		TestEnv.idleUntil("the comment listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Two entries once the comment is in. The comment is stored under this plan.
				return comments.getAdapter() != null && comments.getAdapter().getCount() == 2;
			}
		});
		assertEquals("先统一教学目标", TestEnv.first("coordinaryPlanComments", "coordinary_plan_id", made.id()).str("content"));
		// btn3, 执行, starts the wizard's first step for a result.
		shown.findViewById(R.id.btn3).performClick();
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep first = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class,
						PreparationGroupJobsTest.nextForResult(shown,
								com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep.class))
				.setup().get();
		((android.widget.EditText) first.findViewById(R.id.title)).setText("三角形的面积");
		((RelativeLayout) first.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		final com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep second = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreSecondStep.class))
				.setup().get();
		// The collaborator spinner lists both members.
		TestEnv.idleUntil("the group's members offered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ((Spinner) second.findViewById(R.id.general)).getCount() == 2;
			}
		});
		// Lets the second step finish loading before 下一步.
		TestEnv.idleUntilAnswered();
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreLastStep last = lastStep("三角形的面积.pdf");
		TestEnv.clickAndWaitForToast(((RelativeLayout) last.findViewById(R.id.title_bar)).getChildAt(1), "成功发起备课");
		// The preparation made through 执行 refers back to the plan.
		assertEquals(made.id(), TestEnv.first("coordinaries", "co_title", "三角形的面积").num("coordinary_plan_id"));
		// a second plan, made through the route 发起计划 calls, for 删除
		com.loopj.android.http.RequestParams other = new com.loopj.android.http.RequestParams();
		other.put("coordinaryPlan.lesson_group_id", made.num("lesson_group_id"));
		other.put("coordinaryPlan.title", "第四单元集体备课");
		other.put("coordinaryPlan.recommend", "每人一课时");
		other.put("coordinaryPlan.latest_time", "2099-06-30 18:00:00");
		// Only the creator takes part in this plan.
		other.put("coordinaryPlan.user_stags", creator);
		// Goes out under the creator's session, the last one signed in.
		TestEnv.call("insertCoordinaryPlan.html", other);

		// 计划 again: the plan carried out reads 已执行 and can't be deleted
		group.findViewById(R.id.btn5).performClick();
		// The plans screen started from the group detail again, so it loads both plans.
		plans = org.robolectric.Robolectric.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanUI.class,
				TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanUI.class)).setup().get();
		final BasePagerFragment<?> again = (BasePagerFragment<?>) plans.getSupportFragmentManager()
				.findFragmentById(R.id.plan_list);
		// Both plans are listed.
		TestEnv.listed(again, 2);
		// The list order is not assumed: done is the index of the executed plan. It is 0 when the
		// first entry's id matches, else 1.
		final int done = made.id() == ((com.belrador.shiyouhui.bean.CoordinaryPlan) again.list.get(0)).id ? 0 : 1;
		View carried = PreparationGroupJobsTest.row(again, done);
		// The executed plan reads 已执行 and offers no delete.
		assertEquals("状态：已执行", ((TextView) carried.findViewById(R.id.state)).getText().toString());
		assertEquals(View.GONE, carried.findViewById(R.id.delete).getVisibility());

		// 修改: a new title; 删除 the other plan
		carried.findViewById(R.id.update).performClick();
		final com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI edit = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI.class))
				.setup().get();
		// Waits until the stored plan has been filled in and the person-in-charge spinner has both
		// members.
		TestEnv.idleUntil("the plan loaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "第三单元集体备课".equals(((TextView) edit.findViewById(R.id.title)).getText().toString())
						&& ((Spinner) edit.findViewById(R.id.charger)).getCount() == 2;
			}
		});
		// Lets the remaining loads finish before the form is edited, so no late answer overwrites
		// the edits.
		TestEnv.idleUntilAnswered();
		((android.widget.EditText) edit.findViewById(R.id.title)).setText("第三单元备课");
		// the participants chosen again (the one in charge's spinner settling may clear them)
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The participants are chosen again, because the comment above notes that the
		// person-in-charge spinner settling may clear them.
		edit.findViewById(R.id.members).performClick();
		choose = TestEnv.waitForDialog(before, "选择参与人");
		org.robolectric.Shadows.shadowOf(choose).clickOnItem(0);
		PreparationGroupJobsTest.press(choose, DialogInterface.BUTTON_POSITIVE);
		// btn2 saves the edit. The form finishes when the backend answers.
		edit.findViewById(R.id.btn2).performClick();
		TestEnv.idleUntil("the plan changed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return edit.isFinishing();
			}
		});
		// The stored plan has the new title.
		assertEquals("第三单元备课", TestEnv.first("coordinaryPlans", "id", made.id()).str("title"));
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The other plan's row: for example, done 1 gives row 0.
		PreparationGroupJobsTest.row(again, 1 - done).findViewById(R.id.delete).performClick();
		// The confirmation dialog is found here with a null title.
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, null), DialogInterface.BUTTON_POSITIVE);
		// Waits until only the executed plan is left.
		TestEnv.listed(again, 1);
		assertNull(TestEnv.first("coordinaryPlans", "title", "第四单元集体备课"));
	}

	/**
	 * The row of that name in the collaborator manager's list (its header first).
	 */
	static View collaborator(android.widget.ListView list, String name) {
		// Index 0 is the header and the last entry is the add row, so only the rows between are
		// searched. With four entries, indices 1 and 2 are checked. Returns null when no row has
		// that name.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows are matched on the text of their name view.
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void j27_theCreatorAssignsCollaborators() throws Exception {
		// Three teachers. Both others join the creator's group.
		String creator = TestEnv.newUser("车老师", "pass27", TestEnv.newPhone());
		String one = TestEnv.newUser("方老师", "pass27", TestEnv.newPhone());
		String two = TestEnv.newUser("任老师", "pass27", TestEnv.newPhone());
		int group = groupOfTwo(creator, "pass27", one, "pass27");
		TestEnv.post("joinGroup.html", PreparationGroupJobsTest.session(two, "pass27"), "lessonGroup.id",
				String.valueOf(group), "id", "-1");
		com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation = PreparationGroupJobsTest
				.openPreparation(creator, "pass27");
		// Launched with the creator as critic, under the creator's session from openPreparation.
		final int id = launched(group, creator, "长方体的认识");
		com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI detail = openMine(preparation, "长方体的认识");

		// 管理 → 管理指定协同人: both members are collaborators
		assertEquals("管理", ((TextView) detail.findViewById(R.id.btn5)).getText().toString());
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.btn5).performClick();
		// The management choice dialog is titled 标题. Its second item is 管理指定协同人, confirmed with
		// the positive button.
		AlertDialog manage = TestEnv.waitForDialog(before, "标题");
		org.robolectric.Shadows.shadowOf(manage).clickOnItem(1);
		PreparationGroupJobsTest.press(manage, DialogInterface.BUTTON_POSITIVE);
		// The old dialog is passed so that the collaborators dialog returned is the new one.
		AlertDialog collaborators = TestEnv.waitForDialog(manage, "管理指定协同人");
		// The dialog's content view is the list of collaborators.
		final android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(collaborators)
				.getView();
		// Four entries: the header, the two collaborators and the add row.
		assertEquals(4, list.getAdapter().getCount());

		// one taken off; the last one can't be
		collaborator(list, "任老师").findViewById(R.id.todo).performClick();
		TestEnv.idleUntil("任老师 taken off", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// Their collaborator row is gone from the backend.
		assertNull(TestEnv.first("coordinaryUsers", "co_id", id, "user_stag", two));
		// The one collaborator left cannot be taken off: the toast says at least one must remain.
		TestEnv.clickAndWaitForToast(collaborator(list, "方老师").findViewById(R.id.todo), "指定协同人不得少于1人");
		// The remaining collaborator's row is still stored.
		assertNotNull(TestEnv.first("coordinaryUsers", "co_id", id, "user_stag", one));

		// 添加指定协同人 offers the member who is not one, and adds them again
		before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The list's last entry is the add row. Clicking it opens 添加指定协同人.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AlertDialog add = TestEnv.waitForDialog(before, "添加指定协同人");
		// The only member not already a collaborator is offered first, and is chosen and
		// confirmed.
		org.robolectric.Shadows.shadowOf(add).clickOnItem(0);
		PreparationGroupJobsTest.press(add, DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("任老师 added", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Polls the backend until the collaborator row exists again.
				return TestEnv.first("coordinaryUsers", "co_id", id, "user_stag", two) != null;
			}
		});
		// Confirming the collaborators dialog closes the detail screen as well.
		PreparationGroupJobsTest.press(collaborators, DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void j22_aCollaborativePreparationOpenToEveryoneIsWatchedByAnotherTeacher() throws Exception {
		// The creator and member share a group. The third teacher belongs to no group.
		String creator = TestEnv.newUser("田老师", "pass22", TestEnv.newPhone());
		String member = TestEnv.newUser("余老师", "pass22", TestEnv.newPhone());
		String other = TestEnv.newUser("潘老师", "pass22", TestEnv.newPhone());
		int group = groupOfTwo(creator, "pass22", member, "pass22");
		// Signs in as the creator, whose session launched uses.
		PreparationGroupJobsTest.openPreparation(creator, "pass22");
		// The member is the critic, and range 1 opens the preparation to everyone.
		int id = launched(group, member, "平行四边形的面积", 1);
		// The member adds a text record without submitting it.
		TestEnv.post("insertCoordinaryOperation.html", PreparationGroupJobsTest.session(member, "pass22"),
				"coordinaryOperation.co_id", String.valueOf(id), "coordinaryOperation.operation_type", "01",
				"coordinaryOperation.content", "用剪拼的方法引入", "is_public", "0");

		// another teacher: 所有备课 (集体) lists it; the range 我的备课组 does not
		com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation = PreparationGroupJobsTest
				.openPreparation(other, "pass22");
		// The 所有备课 page. Idling lets the page change happen.
		preparation.pager.setCurrentItem(1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The fragment behind the second page, so its list and controls can be reached.
		final BasePagerFragment<?> all = (BasePagerFragment<?>) ((com.belrador.shiyouhui.ui.adapter.PreparationAdapter) preparation.adapter).preparePagers[1];
		tapPreparation(all, "平行四边形的面积");
		com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI.class))
				.setup().get();
		assertEquals("备课进行中", ((TextView) ((android.widget.LinearLayout) detail.findViewById(R.id.join_time))
				.getChildAt(1)).getText().toString());
		// For a teacher outside the preparation, btn2 reads 观摩.
		assertEquals("观摩", ((TextView) detail.findViewById(R.id.btn2)).getText().toString());
		detail.findViewById(R.id.btn2).performClick();
		// Watching shows the member's one record.
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI watch = records(1);
		// A watcher can neither add records nor commit.
		assertEquals(View.GONE, watch.findViewById(R.id.add).getVisibility());
		assertEquals(View.GONE, watch.findViewById(R.id.commit).getVisibility());

		((Spinner) all.getView().findViewById(R.id.range)).setSelection(2);
		all.getView().findViewById(R.id.reload).performClick();
		TestEnv.idleUntil("the list emptied for 我的备课组", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The watching teacher belongs to no group, so this range lists nothing.
				return all.list.isEmpty();
			}
		});
	}

	@Test
	public void j28_aFinishedPublicPreparationIsDownloaded() throws Exception {
		String creator = TestEnv.newUser("汪老师", "pass28", TestEnv.newPhone());
		String other = TestEnv.newUser("祁老师", "pass28", TestEnv.newPhone());
		com.belrador.shiyouhui.ui.fragment.PreparationFragment preparation = PreparationGroupJobsTest
				.openPreparation(creator, "pass28");
		// published as CreatePublicPreparation posts it (J26), open to everyone
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("coordinaryInfoOpen.co_title", "找规律");
		params.put("coordinaryInfoOpen.type", "0");
		// is_allpeople 1 opens it to everyone, so the other teacher may take part.
		params.put("coordinaryInfoOpen.is_allpeople", "1");
		params.put("coordinaryInfoOpen.latest_time", "2099-06-30 18:00:00");
		params.put("uploads", new java.io.File(PreparationGroupJobsTest.picture("open28")));
		// The response is JSON, and its id field identifies the new preparation.
		final int id = new org.json.JSONObject(TestEnv.call("insertPicCoordinaryInfoOpen.html", params)).getInt("id");
		// another teacher takes part from their phone
		String[] theirs = PreparationGroupJobsTest.session(other, "pass28");
		TestEnv.post("insertCoordinaryOperation.html", theirs, "coordinaryOperation.co_id", String.valueOf(id),
				"coordinaryOperation.operation_type", "01", "coordinaryOperation.content", "加一道图形规律题",
				"is_public", "1");
		TestEnv.post("commitCoordinaryOperation.html", theirs, "id", String.valueOf(id), "is_public", "1");

		// the creator: 进入整理 → 整理 (采纳, 完成整理)
		MyPreparationChoiceUI mine = PreparationGroupJobsTest.openChoice(preparation, 0, 2, MyPreparationChoiceUI.class)
				.get();
		tapPreparation(PreparationGroupJobsTest.content(mine), "找规律");
		com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class))
				.setup().get();
		// btn2 opens the records screen with the other teacher's submitted record.
		detail.findViewById(R.id.btn2).performClick();
		com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI sort = records(1);
		accept(sort);
		// Finishing the sorting closes the records screen.
		commitRecords(sort);
		// The finished public preparation is stored with state 2.
		assertEquals(2, TestEnv.first("coordinaryInfoOpens", "id", id).num("state"));

		// finished: 查看详情 downloads the document and opens it in the viewer
		tapPreparation(PreparationGroupJobsTest.content(
				PreparationGroupJobsTest.openChoice(preparation, 0, 2, MyPreparationChoiceUI.class).get()), "找规律");
		detail = org.robolectric.Robolectric
				.buildActivity(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class,
						TestEnv.started(com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI.class))
				.setup().get();
		// For a finished preparation, btn1 reads 查看详情.
		assertEquals("查看详情", ((TextView) detail.findViewById(R.id.btn1)).getText().toString());
		// The viewer's copy goes under PREVIEW, named after the title with a .pdf suffix.
		java.io.File local = new java.io.File(com.belrador.shiyouhui.utils.DownloadUtils.PREVIEW, "找规律.pdf");
		// Any earlier copy is removed so the length check below measures this download.
		local.delete();
		detail.findViewById(R.id.btn1).performClick();
		// The viewer is started with the downloaded copy's path.
		android.content.Intent viewer = TestEnv.started(com.artifex.mupdflib.MuPDFActivity.class);
		assertEquals(local.getPath(), viewer.getStringExtra("path"));
		byte[] served = TestEnv.get(TestEnv.first("coordinaryInfoOpens", "id", id).str("file_path"));
		// The local copy is as long as the file the backend serves under the stored file_path.
		assertEquals(served.length, local.length());
	}

	/**
	 * The catalogue's spinner has an entry chosen (its answer came and was laid out).
	 */
	private static boolean chosen(Activity screen, int spinner) {
		// A Spinner reports -1 when nothing is selected, for example while its adapter is still
		// empty, so any position from 0 up means the answer came and was applied.
		return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition() >= 0;
	}
}
