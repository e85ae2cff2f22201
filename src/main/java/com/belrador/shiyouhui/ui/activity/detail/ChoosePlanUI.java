/*
 * Shows the plan list layout under a titled bar whose back control finishes the activity; no other
 * click does anything.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class ChoosePlanUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;

	@Override
	public int getLayoutId() {
		return R.layout.choose_plan_ui;
	}

	@Override
	protected void initBarTint() {
		// Child 0 of the bar takes the title, and child 2 is shown with this activity as its click
		// listener.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("计划列表");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
