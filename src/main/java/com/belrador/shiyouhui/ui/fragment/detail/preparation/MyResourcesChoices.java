package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import com.belrador.shiyouhui.ui.activity.detail.MyRescourcesChoiceUI;

/**
 * Tab "我的资源" of SourcePagerAdapter: the user's resource lists (uploaded, collected, friends',
 * followed organisations'), each opening MyRescourcesChoiceUI with its position as "flag". The
 * order must stay in step with MyRescourcesChoiceUI's titles.
 */
public class MyResourcesChoices extends MyChoicesFragment {

	public MyResourcesChoices() {
		super(new String[] { "上传的资源", "收藏的资源", "好友资源", "关注机构资源" }, MyRescourcesChoiceUI.class);
	}
}
