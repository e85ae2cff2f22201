/*
 * Shows a textbook-list screen whose only handled action is the back control in the title bar. The
 * title and the back listener are set in the initBarTint override, not in onCreate.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class MaterialListUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("教材列表"); // 标题
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		// 后退按钮添加事件监听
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

	@Override
	public int getLayoutId() {
		return R.layout.material_list_ui;
	}
}
