package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

/**
 * "关于我们" page opened from the Mine tab: the app name and the installed version.
 */
public class AboutUsUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private TextView app_name;
	private TextView version;

	@Override
	public int getLayoutId() {
		return R.layout.about_us_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("关于我们");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		app_name = (TextView) findViewById(R.id.app_name);
		version = (TextView) findViewById(R.id.version);
		app_name.setText(R.string.app_name);
		// getPackageInfo never returns null; an unknown package gives an empty PackageInfo whose
		// versionName is null, which is then left out.
		String versionName = GlobleContext.getInstance().getPackageInfo().versionName;
		version.setText("版本号：" + (versionName == null ? "" : versionName));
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
