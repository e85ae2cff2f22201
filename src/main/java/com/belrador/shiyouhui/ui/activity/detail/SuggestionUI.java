/*
 * Feedback screen that sets its title bar text and makes the title bar's third child visible, with
 * a click on R.id.back closing the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class SuggestionUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout titleBar;
	
	@Override
	public int getLayoutId() {
		return R.layout.suggestion;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		
		// Relies on title_bar child order: index 0 is the title, index 2 the view wired to
		// onClick.
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)titleBar.getChildAt(0)).setText("建议反馈");
		titleBar.getChildAt(2).setVisibility(View.VISIBLE);
		titleBar.getChildAt(2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only R.id.back acts; other ids are ignored.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
}
