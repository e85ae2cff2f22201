/*
 * Shows the "待我直播" screen: getLayoutId supplies the layout, and initBarTint titles the bar,
 * reveals its third child and routes clicks to onClick, which closes the activity for the back id.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class ListenWorkUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	
	@Override
	public int getLayoutId() {
		return R.layout.listen_work_ui;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("待我直播");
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
