/*
 * Supplies the tabbed organization screen with six tab titles and six fragments through the
 * getTabs and getPagers overrides. The two arrays are paired by index: joined, managed, followed,
 * all, points and alliance each map to the fragment at the same position.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.AllOrg;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyFoucsOrg;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MyOrgnazition;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgManager;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgUnion;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgnazitionPoint;

public class OrgnazitionAdapter extends ContentBaseAdapter
{
	private String[] tabs = {"我加入的机构", "我管理的机构", "我关注的机构", "所有机构", "机构积分", "机构联盟"};
	/**
	 * The fragments are created once with the adapter, so each tab keeps the same instance for the
	 * adapter's lifetime.
	 */
	public Fragment[] pagers = {new MyOrgnazition(), new OrgManager(), new MyFoucsOrg(), new AllOrg(), new OrgnazitionPoint(), new OrgUnion()};
	public OrgnazitionAdapter(FragmentManager fm)
	{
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
