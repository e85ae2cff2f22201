/*
 * Provides the lesson preparation screen's four tabs through getTabs and getPagers: my
 * preparations, all preparations, my preparation groups and all preparation groups, each with its
 * fragment in matching order.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyPreparationChoices;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyPreparationGroupChoices;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.TotalPreparation;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.TotalPreparationGroup;

public class PreparationAdapter extends ContentBaseAdapter
{
	private String[] prepareTabs = {"我的备课",  "所有备课","我的备课组","所有备课组"};
	/**
	 * Each index must line up with prepareTabs, so a new tab needs its fragment at the same
	 * position.
	 */
	public Fragment[] preparePagers = {new MyPreparationChoices(),new TotalPreparation(), new MyPreparationGroupChoices(), new TotalPreparationGroup() };
	public PreparationAdapter(FragmentManager fm)
	{
		super(fm);
	}
	@Override
	public String[] getTabs() {
		return prepareTabs;
	}
	@Override
	public Fragment[] getPagers() {
		return preparePagers;
	}
}
