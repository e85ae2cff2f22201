/*
 * Shows the allocation-record screen with a back button and a right-hand "add" button that opens
 * OrgAcountSetUI, passing on the organisation id and name it was started with.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class OrgAcountSetRecorderUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout title_bar;
	private int org_id;
	private String org_name;

	@Override
	public int getLayoutId() {
		org_id = getIntent().getIntExtra("org_id", -1);
		org_name = getIntent().getStringExtra("org_name");
		return R.layout.org_acount_set_recorder_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("设置记录");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("新增");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Started with request code 1 and the same org_id and org_name extras, so the next
			// screen works on the same organisation.
			Intent intent = new Intent(this, OrgAcountSetUI.class);
			intent.putExtra("org_id", org_id);
			intent.putExtra("org_name", org_name);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}
}
