package com.belrador.shiyouhui.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;

/**
 * Full-screen picture viewer. "uri" is the picture's absolute address (a resource or a
 * collaboration record picture); a tap on the picture closes the viewer.
 */
public class PhotoViewUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private ImageView img;

	@Override
	public int getLayoutId() {
		return R.layout.photo_view_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("查看图片");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(this);
		String uri = getIntent().getStringExtra("uri");
		ImageLoader.getInstance().displayImage(uri, img, ImageLoaderOptionUtils.img_options);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.img:
			finish();
			break;
		}
	}
}
