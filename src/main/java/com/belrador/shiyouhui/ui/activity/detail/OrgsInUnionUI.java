/*
 * Shows the union's member organizations from the org_in_union_list layout, setting the title-bar
 * text and showing child 2, whose clicks reach onClick, where the back id finishes the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

/**
 * 联盟成员机构列表
 * */
public class OrgsInUnionUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.org_in_union_list;
	}
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("联盟成员");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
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
