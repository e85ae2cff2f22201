/*
 * Gives ContentBaseAdapter a fixed list of three tab titles and three fragments, matched by index
 * and returned on every call without filtering or copying.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.AllUnion;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyManageOrgUnion;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyOrgUnion;

public class OrgUnionAdapter extends ContentBaseAdapter {

	private String[] tabs = { "我加入的联盟", "我管理的联盟", "所有联盟" };

	/**
	 * Created once per adapter; getPagers returns this public array itself, so changes made to it
	 * show up there.
	 */
	public Fragment[] pagers = { new MyOrgUnion(), new MyManageOrgUnion(), new AllUnion() };

	public OrgUnionAdapter(FragmentManager fm) {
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
