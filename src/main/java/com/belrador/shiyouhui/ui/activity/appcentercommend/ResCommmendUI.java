/*
 * Shows a screen built from the res_commend_ui layout with a fixed caption in its title bar. Its
 * only behaviour beyond that is closing itself when a view with id R.id.back is clicked.
 */
package com.belrador.shiyouhui.ui.activity.appcentercommend;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class ResCommmendUI extends BaseActivity implements OnClickListener{

	private RelativeLayout title_bar;
	
	@Override
	public int getLayoutId() {
		
		return R.layout.res_commend_ui;
	}

	@Override
	protected void initBarTint() {
		
		// Title bar children are used by position. Child 0 must be a TextView holding the caption,
		// and child 2 is made visible and wired to onClick.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("资源推荐");
		
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Only R.id.back finishes the screen; other ids fall through to no action.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

}
