package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import com.belrador.shiyouhui.ui.activity.detail.MyPreparationGroupChoiceUI;

/**
 * Tab "我的备课组" of PreparationAdapter: the groups the user manages and the groups the user
 * joined, each opening MyPreparationGroupChoiceUI with its position as "flag" (0 managed,
 * 1 joined).
 */
public class MyPreparationGroupChoices extends MyChoicesFragment {

	public MyPreparationGroupChoices() {
		super(new String[] { "管理的备课组", "加入的备课组" }, MyPreparationGroupChoiceUI.class);
	}
}
