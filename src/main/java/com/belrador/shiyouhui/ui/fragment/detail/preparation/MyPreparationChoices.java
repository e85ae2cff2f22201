package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewParent;

import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;

/**
 * Tab "我的备课" of PreparationAdapter: the kinds of the user's own preparation work. Each entry
 * opens MyPreparationChoiceUI with its position as "flag" (0 备课本, 1 集体备课, 2 公开备课,
 * 3 我的教材, 4 学情分析).
 */
public class MyPreparationChoices extends MyChoicesFragment {

	/**
	 * The order must stay in step with MyPreparationChoiceUI's titles.
	 */
	public MyPreparationChoices() {
		super(new String[] { "备课本", "集体备课", "公开备课", "我的教材", "学情分析" }, MyPreparationChoiceUI.class);
	}

	/**
	 * Request 1: MyPreparationChoiceUI answers 2 when the user chose to join a preparation group.
	 */
	@Override
	protected void openChoice(Intent intent) {
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// "加入备课组" in MyPreparationChoiceUI: move the tab pager to page 2 (我的备课组), as
		// PreparationFragment does for the same choice. The page view sits directly in the pager.
		if (requestCode == 1 && resultCode == 2 && rootView != null) {
			ViewParent parent = rootView.getParent();
			if (parent instanceof ViewPager) {
				((ViewPager) parent).setCurrentItem(2);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
