/*
 * Supplies ContentBaseAdapter with the tab titles for personal, organisation and teacher
 * certification and the matching fragments, paired by index.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.auth.OrgAuth;
import com.belrador.shiyouhui.ui.fragment.detail.auth.PersonalAuth;
import com.belrador.shiyouhui.ui.fragment.detail.auth.TeacherAuth;

public class AuthAdapter extends ContentBaseAdapter{
	
	public AuthAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Field initialisers run after super(fm) returns, so these arrays are still null while the
	 * base constructor runs.
	 */
	private String[] prepareTabs={"个人认证","机构认证","名师认证"} ;
	public Fragment[] preparePagers={new PersonalAuth(),new OrgAuth(),new TeacherAuth()} ;

	@Override
	public String[] getTabs() {
		return prepareTabs;
	}

	@Override
	public Fragment[] getPagers() {
		return preparePagers;
	}
	
}
