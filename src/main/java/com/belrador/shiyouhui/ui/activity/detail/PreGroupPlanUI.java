/*
 * Hosts the plan list fragment declared in the layout. For group creators it adds a "发起计划" title
 * button that opens PreGroupPlanDetailUI to create a plan. When that screen returns result code 1,
 * the list is reloaded through the fragment's reLoad.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.PreGroupPlanFragment;

public class PreGroupPlanUI extends BaseActivity implements View.OnClickListener {

	private PreGroupPlanFragment fragment;
	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.pregroup_plan_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("计划列表");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		// The fragment is found by its layout id rather than added in code, so pregroup_plan_ui
		// must declare plan_list as a PreGroupPlanFragment.
		fragment = (PreGroupPlanFragment) getSupportFragmentManager().findFragmentById(R.id.plan_list);

		// The "is_creater" extra defaults to false, which leaves the right-hand button hidden and
		// without a listener.
		if (getIntent().getBooleanExtra("is_creater", false)) {
			((TextView) title_bar.getChildAt(1)).setText("发起计划");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.bar_right_button: {
				Intent intent = new Intent(this, PreGroupPlanDetailUI.class);
				// flag 1 is passed to the detail screen along with the group id taken from this
				// activity's "id" extra, which is -1 if absent.
				intent.putExtra("flag", 1);
				intent.putExtra("group_id", getIntent().getIntExtra("id", -1));
				startActivityForResult(intent, 1);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any returning activity that sets result 1 triggers a
		// reload, whatever the request code.
		if (resultCode == 1) {
			fragment.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
