/*
 * Shows the "直播记录" screen with the shared title-bar setup and closes the activity when the view
 * with id back is clicked.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class LiveListenRecorderInfo extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	public int id;
	@Override
	public int getLayoutId() {
		// Reads the intent's "id" extra as a side effect of supplying the layout, falling back to
		// -1 when it is absent.
		id = getIntent().getIntExtra("id", -1);
		return R.layout.live_listen_recordor_info_ui;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("直播记录");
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
