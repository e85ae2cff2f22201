/*
 * Shows a screen titled "设置评价项" whose title bar has a back button; it reads an "id" intent extra
 * and handles only the back click.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class EvaRulesUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private int id;

	@Override
	public int getLayoutId() {
		id = getIntent().getIntExtra("id", 0);
		return R.layout.eva_rules_ui;
	}

	@Override
	protected void initBarTint() {
		// The base setup runs first, and then the title text is set and the back control at child
		// 2 is shown and wired to this listener.
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("设置评价项");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back id is handled; it closes the screen.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
