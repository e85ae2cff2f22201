/*
 * Shows the score detail screen: it titles the bar 打分详情, makes the third title-bar child visible
 * and closes itself when a view with id back is clicked.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class EvaActPointDetailUI extends BaseActivity  implements OnClickListener{
	private RelativeLayout title_bar;
	@Override
	protected void initBarTint() {
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("打分详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.eva_act_point_detail_ui;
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
