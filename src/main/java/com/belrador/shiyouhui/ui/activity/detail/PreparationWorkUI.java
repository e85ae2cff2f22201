/*
 * Shows one of three pending-work lists, with the title chosen from the "flag" extra. getLayoutId
 * reads flag before initBarTint uses it.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

//待办工作页面，标题按 flag 区分
public class PreparationWorkUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	public int flag;

	@Override
	public int getLayoutId() {
		flag = getIntent().getIntExtra("flag", -1);
		return R.layout.preparation_work_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		String work = "";
		// For example, flag 2 gives "待我协同". Any value other than 1–3, including the default -1,
		// leaves the title empty.
		switch (flag) {
			case 1:
				work = "待我整理";
				break;
			case 2:
				work = "待我协同";
				break;
			case 3:
				work = "待我审稿";
				break;
		}
		((TextView) title_bar.getChildAt(0)).setText(work);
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
