/*
 * Gives ContentBaseAdapter a fixed list of three tab titles and three fragments, matched by index
 * and returned on every call without filtering or copying.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferRecorder;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferToOrg;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferToPerson;

public class OrgTransferAdapter extends ContentBaseAdapter {

	private String[] tabs = { "转给个人", "转给机构", "转账记录" };

	/**
	 * Created once per adapter; since the public array is returned as is, changes made to it show
	 * up in getPagers.
	 */
	public Fragment[] pagers = { new TransferToPerson(), new TransferToOrg(),
			new TransferRecorder() };

	public OrgTransferAdapter(FragmentManager fm) {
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
