/*
 * Shows one of four resource-list fragments, picked by the "flag" intent extra, and puts the title
 * at the same index on the bar. The right button, labelled for uploading, opens UploadResourceUI
 * with "isUpload" set to true under request code 1. Any result that comes back with code 1 and
 * data opens ShareDetailUI for the returned "id". The back button finishes the activity.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.CollectionSouceFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.FocesOrgSourceFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.FriendsSourceFragment;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MySourceFragment;

public class MyRescourcesChoiceUI extends BaseActivity implements View.OnClickListener {

	private int flag;
	/**
	 * Parallel to titles: e.g. flag 2 attaches FriendsSourceFragment and shows the third title.
	 */
	private Fragment[] contents = {new MySourceFragment(),new CollectionSouceFragment(),new FriendsSourceFragment(),new FocesOrgSourceFragment()};
	private String[] titles = new String[] { "上传的资源", "收藏的资源", "好友资源", "关注机构资源" };
	private RelativeLayout title_bar;
	private BasePagerFragment fragment;

	@Override
	public int getLayoutId() {
		return R.layout.mypreparation_choice_ui;
	}

	@Override
	protected void initBarTint() {
		// Used directly as an array index below, so callers are expected to pass a value from 0 to
		// 3.
		flag = getIntent().getIntExtra("flag", -1);
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
			((TextView) ((title_bar).getChildAt(0))).setText(titles[flag]);
			title_bar.getChildAt(2).setVisibility(View.VISIBLE);
			title_bar.getChildAt(2).setOnClickListener(this);
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			((TextView) title_bar.getChildAt(1)).setText("上传");
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// The cast requires every entry in contents to extend BasePagerFragment.
			fragment = (BasePagerFragment) contents[flag];
			trans.add(R.id.content, fragment);
			trans.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent(MyRescourcesChoiceUI.this,UploadResourceUI.class);
			intent.putExtra("isUpload", true);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code and a non-null data are checked, not the request code; a missing
		// "id" extra is forwarded as -1.
		if(resultCode == 1 && data != null){
			Intent intent = new Intent(MyRescourcesChoiceUI.this,ShareDetailUI.class);
			intent.putExtra("id", data.getIntExtra("id", -1));
			startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
