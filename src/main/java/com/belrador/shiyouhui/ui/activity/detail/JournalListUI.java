package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.FragmentTransaction;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.journal.JournalsList;

/**
 * Journal hub ("日志") opened from Discover, Mine and after a shared journal. The page is
 * JournalsList, which draws its own title bar with the label tabs and the 操作 menu, and shows
 * the back button when the intent carries "needback".
 */
public class JournalListUI extends BaseActivity {

	private JournalsList journalsList;

	@Override
	public int getLayoutId() {
		return R.layout.journal_list_ui;
	}

	@Override
	protected void initBarTint() {
		if (journalsList == null) {
			journalsList = (JournalsList) getSupportFragmentManager().findFragmentById(R.id.content);
		}
		if (journalsList == null) {
			journalsList = new JournalsList();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, journalsList);
			transaction.commit();
		}
	}
}
