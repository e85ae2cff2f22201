package com.belrador.shiyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * The lesson preparation jobs of #19 (J22–J28) that are done, through the app's own screens
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreparationJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	/**
	 * Picks the entry of the dialog's spinner once its list arrived.
	 */
	static void choose(AlertDialog dialog, int id, final String value) throws Exception {
		final Spinner spinner = (Spinner) dialog.findViewById(id);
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
		TestEnv.idleUntil(value + " chosen", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return value.equals(spinner.getSelectedItem());
			}
		});
	}

	/**
	 * 添加 on 我的教材: the catalogue's dialog, that textbook chosen, 添加.
	 */
	static void addTextbook(MyPreparationChoiceUI screen, String grade) throws Exception {
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((RelativeLayout) screen.findViewById(R.id.title_bar)).getChildAt(1).performClick();
		AlertDialog dialog = TestEnv.waitForDialog(before, "选择信息");
		choose(dialog, R.id.section, "小学");
		choose(dialog, R.id.grade, grade);
		choose(dialog, R.id.subject, "数学");
		choose(dialog, R.id.version, "人教版");
		PreparationGroupJobsTest.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void j23_myTextbooksAddedAndDeleted() throws Exception {
		String stag = TestEnv.newUser("韩老师", "pass23", TestEnv.newPhone());
		MyPreparationChoiceUI screen = PreparationGroupJobsTest.openChoice(
				PreparationGroupJobsTest.openPreparation(stag, "pass23"), 0, 3, MyPreparationChoiceUI.class).get();
		final BasePagerFragment<?> list = PreparationGroupJobsTest.content(screen);
		addTextbook(screen, "二年级");
		TestEnv.idleUntil("the textbook listed", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.size() == 1;
			}
		});
		assertEquals("小学二年级数学人教版",
				((TextView) PreparationGroupJobsTest.row(list, 0).findViewById(R.id.title)).getText().toString());
		Row book = TestEnv.first("userMaterials", "user_stag", stag);
		assertEquals("G02", TestEnv.first("grades", "id", book.num("grade_id")).str("code"));

		// the same textbook again is refused, as the app says
		addTextbook(screen, "二年级");
		TestEnv.waitForToast("已经添加过该教材");

		// 删除 on the row
		AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		PreparationGroupJobsTest.row(list, 0).findViewById(R.id.delete).performClick();
		PreparationGroupJobsTest.press(TestEnv.waitForDialog(before, "提示"), DialogInterface.BUTTON_POSITIVE);
		TestEnv.idleUntil("the list emptied", new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return list.list.isEmpty();
			}
		});
		assertNull(TestEnv.first("userMaterials", "user_stag", stag));
	}
}
