/*
 * Shows the setting records for one organization in a list fragment declared in the layout. The
 * organization id and name arrive as intent extras and are passed on unchanged when the right
 * button opens OrgAcountSetForPersonUI with request code 1. A result code of 1 makes the list
 * fragment reload so it picks up changes; back finishes the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgAcountSetForPersonRecorderFragment;

public class OrgAcountSetForPersonRecorderUI extends BaseActivity implements View.OnClickListener{

	private OrgAcountSetForPersonRecorderFragment list;
	private RelativeLayout title_bar;
	private int org_id;
	private String org_name;
	@Override
	public int getLayoutId() {
		// org_id falls back to -1 and org_name to null when the extras are absent; onClick
		// forwards both as they are.
		org_id = getIntent().getIntExtra("org_id", -1);
		org_name = getIntent().getStringExtra("org_name");
		return R.layout.org_acount_set_recorder_for_person_ui;
	}
	@Override
	protected void initBarTint() {
		// Runs the base bar setup first, then relabels the title bar's children.
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) ((title_bar).getChildAt(0))).setText("设置记录");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) (title_bar).getChildAt(1)).setText("新增");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		// Taken from the layout by R.id.list rather than added by a transaction, so it exists once
		// the layout is inflated.
		list = (OrgAcountSetForPersonRecorderFragment) getSupportFragmentManager().findFragmentById(R.id.list);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent(OrgAcountSetForPersonRecorderUI.this,OrgAcountSetForPersonUI.class);
			intent.putExtra("org_id", org_id);
			intent.putExtra("org_name", org_name);
			startActivityForResult(intent, 1);
			break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code returning result 1 reloads the list fragment; other results only reach
		// super.
		if(resultCode == 1){
			list.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
