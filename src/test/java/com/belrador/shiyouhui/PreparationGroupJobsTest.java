package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreFirst;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreSecond;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMultiPicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.MyClassManage;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.adapter.PreparationAdapter;
import com.belrador.shiyouhui.ui.fragment.PreparationFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import backend.Row;

/**
 * The lesson preparation jobs J29–J34 (groups and personal lesson books), each through the app's
 * own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationGroupJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Signs in and opens 发现 → 备课 (MainActivity on its PreparationFragment tab).
	 */
	static PreparationFragment openPreparation(String stag, String password) throws Exception {
		AppCenterUI main = TestEnv.signIn(stag, password);
		GridView normals = (GridView) TestEnv.tab(main, 1).findViewById(R.id.normals);
		normals.performItemClick(null, 0, 0);
		MainActivity preparation = Robolectric.buildActivity(MainActivity.class, TestEnv.started(MainActivity.class))
				.setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (PreparationFragment) preparation.getFragment(0);
	}

	/**
	 * On a "我的…" page of 备课, taps the entry at that position and opens the screen it starts.
	 */
	static <T extends Activity> ActivityController<T> openChoice(PreparationFragment preparation, int page,
			int position, Class<T> screen) throws Exception {
		preparation.pager.setCurrentItem(page);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View pageView = ((PreparationAdapter) preparation.adapter).preparePagers[page].getView();
		ListView choices = (ListView) pageView.findViewById(R.id.choices);
		choices.performItemClick(null, position, 0);
		return Robolectric.buildActivity(screen, TestEnv.started(screen)).setup();
	}

	/**
	 * The list fragment a MyPreparationChoiceUI/MyPreparationGroupChoiceUI shows.
	 */
	static BasePagerFragment<?> content(Activity screen) {
		return (BasePagerFragment<?>) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentById(R.id.content);
	}

	/**
	 * A JPEG picture on disk, as the picker hands back.
	 */
	static String picture(String name) throws Exception {
		File file = File.createTempFile(name, ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/**
	 * Answers the picture picker the screen opened (MultiImageSelector) with those pictures.
	 */
	static void pickPictures(Activity screen, String... paths) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		ArrayList<String> list = new ArrayList<String>();
		for (String path : paths) {
			list.add(path);
		}
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", list));
	}

	/**
	 * The timetable cell of that day (1-5) and lesson (1-7), as the screens number them.
	 */
	static CheckBox cell(Activity screen, int day, int lesson) {
		TableLayout timetable = (TableLayout) screen.findViewById(R.id.school_timetable);
		TableLayout half = (TableLayout) ((TableRow) timetable.getChildAt(lesson <= 4 ? 1 : 2)).getChildAt(1);
		return (CheckBox) ((TableRow) half.getChildAt(lesson <= 4 ? lesson - 1 : lesson - 5)).getChildAt(day);
	}

	static void spinner(Activity screen, int id, final String value) throws Exception {
		final Spinner spinner = (Spinner) screen.findViewById(id);
		TestEnv.idleUntil(value + " offered", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (int i = 0; i < spinner.getCount(); i++) {
					if (value.equals(spinner.getItemAtPosition(i))) {
						spinner.setSelection(i);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Creates a personal lesson book from 备课 → 我的备课 → 备课本 → add: the first step, then on the
	 * second a class added in 班级管理 and put into Monday's first lesson; 上一步 back to the first
	 * step to change the subject (edit); then the teaching plan's pictures. Returns the book's row.
	 */
	static Row createBook(PreparationFragment preparation, String subject, String edited) throws Exception {
		ActivityController<MyPreparationChoiceUI> books = openChoice(preparation, 0, 0, MyPreparationChoiceUI.class);
		final BasePagerFragment<?> list = content(books.get());
		books.get().title_bar.findViewById(R.id.friend).performClick();
		ShadowActivity.IntentForResult toFirst = shadowOf(books.get()).getNextStartedActivityForResult();
		CreatePersonalPreFirst first = Robolectric.buildActivity(CreatePersonalPreFirst.class, toFirst.intent).setup()
				.get();
		spinner(first, R.id.subject, subject);
		spinner(first, R.id.grade, "三年级");
		RelativeLayout bar = (RelativeLayout) first.findViewById(R.id.title_bar);
		TestEnv.clickAndWaitForToast(bar.getChildAt(1), "创建成功，请编辑课表");
		Row book = TestEnv.first("individualBooks", "subject", subject);
		assertEquals("三年级", book.str("grade"));
		assertEquals("个人", book.str("orgName"));

		ShadowActivity.IntentForResult toSecond = shadowOf(first).getNextStartedActivityForResult();
		CreatePersonalPreSecond second = Robolectric.buildActivity(CreatePersonalPreSecond.class, toSecond.intent)
				.setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		second.findViewById(R.id.add_clazz).performClick();
		MyClassManage classes = Robolectric.buildActivity(MyClassManage.class, TestEnv.started(MyClassManage.class))
				.setup().get();
		((RelativeLayout) classes.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		AlertDialog add = TestEnv.waitForDialog(null, "添加班级");
		((Spinner) add.findViewById(R.id.clas_num)).setSelection(1);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView classList = (ListView) classes.findViewById(R.id.list);
		TestEnv.idleUntil("the class listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return classList.getAdapter().getCount() == 1;
			}
		});
		final Row clas = TestEnv.first("individualClasses", "bookId", book.id());
		assertEquals("2", clas.str("className"));
		classes.finish();

		CheckBox monday = cell(second, 1, 1);
		monday.performClick();
		TestEnv.waitForToast("修改成功");
		assertEquals("三年级2班", monday.getText().toString());
		assertEquals(clas.id(), TestEnv.first("individualCurriculum", "bookId", book.id(), "dayOfWeek", 1, "lessonOfDay", 1)
				.num("classId"));

		// 上一步 and the first step's 下一步 again: the same book is edited
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(2).performClick();
		assertTrue(second.isFinishing());
		spinner(first, R.id.subject, edited);
		TestEnv.clickAndWaitForToast(bar.getChildAt(1), "基本信息编辑成功，请编辑课表");
		assertEquals(edited, TestEnv.first("individualBooks", "id", book.id()).str("subject"));
		toSecond = shadowOf(first).getNextStartedActivityForResult();
		second = Robolectric.buildActivity(CreatePersonalPreSecond.class, toSecond.intent).setup().get();
		assertEquals("三年级2班", cell(second, 1, 1).getText().toString());

		// 下一步: the teaching plan's pictures, bound into a PDF on the server
		((RelativeLayout) second.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		ShadowActivity.IntentForResult toPics = shadowOf(second).getNextStartedActivityForResult();
		final ChooseMultiPicsForPreparationUI pics = Robolectric
				.buildActivity(ChooseMultiPicsForPreparationUI.class, toPics.intent).setup().get();
		TestEnv.waitForDialog(null, "提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickPictures(pics, picture("plan1"), picture("plan2"));
		((RelativeLayout) pics.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		TestEnv.idleUntil("the plan uploaded", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return pics.isFinishing();
			}
		});
		String pdf = TestEnv.first("individualPlans", "bookId", book.id()).str("pdfFilePath");
		assertTrue(new String(TestEnv.get(pdf), "ISO-8859-1").startsWith("%PDF"));

		// the steps unwind with result 5, the first step answers 1 and the list reloads
		shadowOf(second).receiveResult(toPics.intent, shadowOf(pics).getResultCode(), null);
		assertTrue(second.isFinishing());
		shadowOf(first).receiveResult(toSecond.intent, shadowOf(second).getResultCode(), null);
		assertTrue(first.isFinishing());
		shadowOf(books.get()).receiveResult(toFirst.intent, shadowOf(first).getResultCode(), null);
		TestEnv.idleUntil("the book listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == 1;
			}
		});
		return book;
	}

	@Test
	public void j32_createAPersonalLessonBookAndEditIt() throws Exception {
		String stag = TestEnv.newUser("钱老师", "pass32", TestEnv.newPhone());
		Row book = createBook(openPreparation(stag, "pass32"), "历史", "地理");
		assertEquals(stag, book.str("createUser"));
		assertEquals(1, TestEnv.table("individualBooks").where("createUser", stag).size());
	}
}
