/*
 * Resource pager screen whose title bar gets an upload button and a back button that closes the
 * activity. When an upload screen returns, the detail screen opens for the id it sent back.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UploadResourceUI;
import com.belrador.shiyouhui.ui.adapter.SourcePagerAdapter;

public class ResourceFragment extends ContentBaseFragment {
	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new SourcePagerAdapter(getFragmentManager());
	}

	@Override
	protected CharSequence getTitle() {
		return "资源";
	}

	// 初始化标题栏的内容
	@Override
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		((TextView) title_bar.getChildAt(1)).setText("上传");
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到UploadResourceUI
				Intent intent = new Intent(getActivity(), UploadResourceUI.class);
				intent.putExtra("isUpload", true);
				// Request code 1 is not checked when the result comes back.
				startActivityForResult(intent, 1);
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any started screen that returns 1 with data opens
		// ShareDetailUI. A missing id extra is passed on as -1.
		if (resultCode == 1 && data != null) {
			Intent intent = new Intent(getActivity(), ShareDetailUI.class);
			intent.putExtra("id", data.getIntExtra("id", -1));
			startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
