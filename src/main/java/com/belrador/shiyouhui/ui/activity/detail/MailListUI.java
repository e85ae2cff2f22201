/*
 * Shows the "好友" screen: initBarTint titles the bar and reveals its third child with this activity
 * as listener, but onClick does nothing, so no click has an effect here.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class MailListUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	
	@Override
	public int getLayoutId() {
		return R.layout.mail_list_ui;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("好友");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}

}
