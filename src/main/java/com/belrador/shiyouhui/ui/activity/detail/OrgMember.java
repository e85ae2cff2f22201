/*
 * Shows an organisation's member list by placing a MemberManager fragment into the shared
 * search-result layout, under a title bar whose only action is back.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;

public class OrgMember extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.findfriends;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构成员");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);

		title_bar.getChildAt(2).setOnClickListener(this);

		// The shared layout's area filter and search box are hidden, leaving only the result
		// container that the fragment is put into.
		findViewById(R.id.area).setVisibility(View.GONE);
		findViewById(R.id.searchlayout).setVisibility(View.GONE);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.result, new MemberManager()).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
		
	}

}
