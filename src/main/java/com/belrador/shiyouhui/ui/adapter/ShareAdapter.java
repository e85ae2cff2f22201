/*
 * Supplies ContentBaseAdapter with three tab titles and their fragments, paired by index:
 * personal, organization and everyone sharing.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belrador.shiyouhui.ui.fragment.detail.share.ShareToAll;
import com.belrador.shiyouhui.ui.fragment.detail.share.ShareToOrg;
import com.belrador.shiyouhui.ui.fragment.detail.share.ShareToPersonal;

public class ShareAdapter extends ContentBaseAdapter {
    private String tabs[] = { "个人", "机构", "所有人" };
    /**
     * Public so that other code can reach a tab's fragment by its index.
     */
    public Fragment pagers[] = { new ShareToPersonal(), new ShareToOrg(), new ShareToAll() };

    public ShareAdapter(FragmentManager fm) {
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
