/*
 * Shows the recommendation list screen: it sets the title bar text, shows the bar's third child as
 * a back control, and closes the screen when a view with the back id is clicked.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class RecommendListUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.recommends_list;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("推荐列表");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		super.initBarTint();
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
