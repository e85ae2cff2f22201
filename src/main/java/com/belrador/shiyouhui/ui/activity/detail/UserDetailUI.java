/*
 * Shows a title bar labelled 设置 over the layout BaseActivity supplies, revealing its third child
 * and routing that child's clicks here.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class UserDetailUI  extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	
	@Override
	public int getLayoutId() {
		return super.getLayoutId();
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout)findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("设置");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
	}

	/**
	 * Empty, so the revealed title bar child accepts taps but nothing happens.
	 */
	@Override
	public void onClick(View v) {
		
	}

}
