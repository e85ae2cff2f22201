/*
 * Supplies the organization-management tab titles and fragments, filtered by the power codes given
 * to the constructor. getTabs and getPagers apply the same rules, so titles and pages stay matched
 * by index: the first entry always appears, code "5" returns all four, and otherwise at most one
 * more entry is added, chosen by the first of "18", "19" and "17" present.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.AccountManage;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgManageGroups;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.RelateOrg;

import java.util.ArrayList;
import java.util.List;

public class OrgManagerAdapter extends ContentBaseAdapter {

	private String[] tabs = { "成员管理", "账户管理", "关联机构", "备课组管理" };

	/**
	 * Fragments are created once per adapter and reused; with "5" getPagers returns this array
	 * itself.
	 */
	public Fragment[] pagers = { new MemberManager(), new AccountManage(),
			new RelateOrg(), new OrgManageGroups() };
	private List<String> powers;

	public OrgManagerAdapter(FragmentManager fm, List<String> powers) {
		super(fm);
		this.powers = powers;
	}

	@Override
	public String[] getTabs() {
		// For example powers {"19", "17"} gives two tabs, the first and the fourth, because the
		// else-if chain stops at "19".
		List<String> shows = new ArrayList<String>();
		shows.add("成员管理");
		if (powers.contains("5"))
			return tabs;
		if (powers.contains("18"))
			shows.add("账户管理");
		else if (powers.contains("19"))
			shows.add("备课组管理");
		else if (powers.contains("17"))
			shows.add("关联机构");
		String[] shows_tabs = new String[shows.size()];
		for (int i = 0; i < shows_tabs.length; i++) {
			shows_tabs[i] = shows.get(i);
		}
		return shows_tabs;
	}

	@Override
	public Fragment[] getPagers() {
		// Must mirror getTabs in conditions and order; pagers indexes 1, 3 and 2 match the titles
		// added there.
		List<Fragment> shows = new ArrayList<Fragment>();
		shows.add(pagers[0]);
		if (powers.contains("5"))
			return pagers;
		if (powers.contains("18"))
			shows.add(pagers[1]);
		else if (powers.contains("19"))
			shows.add(pagers[3]);
		else if (powers.contains("17"))
			shows.add(pagers[2]);
		Fragment[] shows_pagers = new Fragment[shows.size()];
		for (int i = 0; i < shows_pagers.length; i++) {
			shows_pagers[i] = shows.get(i);
		}
		return shows_pagers;
	}
}
