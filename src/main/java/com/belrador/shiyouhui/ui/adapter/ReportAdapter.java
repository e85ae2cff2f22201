/*
 * Supplies a tabbed pager with four report titles and four report fragments. ContentBaseAdapter
 * reads them through getTabs and getPagers, which pair titles and fragments by index.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.report.ActivityReport;
import com.belrador.shiyouhui.ui.fragment.detail.report.OrgReport;
import com.belrador.shiyouhui.ui.fragment.detail.report.PersonalReport;
import com.belrador.shiyouhui.ui.fragment.detail.report.SavedReport;

public class ReportAdapter extends ContentBaseAdapter {
	/**
	 * The order must match pagers, because index i titles the fragment at pagers[i].
	 */
	private String[] tabs={"机构报表","个人报表","活动报表","保存的报表"};
	/**
	 * The fragments are created once per adapter and reused on every getPagers call.
	 */
	public Fragment[] pagers={new OrgReport(),
			new PersonalReport(),
			new ActivityReport(),new SavedReport()};
	public ReportAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public String[] getTabs() {
		return tabs;
	}


	@Override
	public Fragment[] getPagers() {
		return pagers;
	}

}
