/*
 * Shows one of two preparation-group fragments, picked by the "flag" intent extra, inside
 * R.id.content, and puts the matching title on the title bar. The bar's back button closes the
 * screen and its right button opens CreatePreperationGroupUI with request code 3. When that screen
 * comes back with result code 2, the attached fragment is told to reload. The fragment field is
 * set only when a valid flag arrives, so the reload depends on that setup having run.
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
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyJoinPreparationGroup;
import com.belrador.shiyouhui.ui.fragment.detail.preparation.MyPreparationGroup;

public class MyPreparationGroupChoiceUI extends BaseActivity implements View.OnClickListener{

	/**
	 * Indexes both contents and titles, so 0 and 1 pick the same position in each; -1 means the
	 * extra was absent.
	 */
	private int flag;
	/**
	 * Both fragments are built with the activity, but only contents[flag] is attached, and it must
	 * extend BasePagerFragment for the cast below.
	 */
	private Fragment[] contents = {new  MyPreparationGroup(), new  MyJoinPreparationGroup()};
	private String[] titles = new String[]{
			"管理的备课组","加入的备课组"
	};
	private RelativeLayout title_bar;
	private BasePagerFragment fragment;
	@Override
	public int getLayoutId() {
		return R.layout.mypreparation_choice_ui;
	}
	@Override
	protected void initBarTint() {
		// With the default -1, no fragment is added and the bar buttons keep their layout
		// visibility.
		flag = getIntent().getIntExtra("flag", -1);
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if(flag != -1){
			((TextView) ((title_bar).getChildAt(0))).setText(titles[flag]);
			title_bar.getChildAt(2).setVisibility(View.VISIBLE);
			title_bar.getChildAt(2).setOnClickListener(this);
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// Kept so onActivityResult can call reLoad on the fragment actually on screen.
			fragment = (BasePagerFragment) contents[flag];
			trans.add(R.id.content,fragment);	
			trans.commit();
		}
		((TextView) ((title_bar).getChildAt(1))).setText("创建");
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent  = new Intent(MyPreparationGroupChoiceUI.this,CreatePreperationGroupUI.class);
			startActivityForResult(intent, 3);
			break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match, e.g. request 3 with result 2 reloads contents[flag]; any other
		// pair only reaches super.
		if(requestCode  == 3  && resultCode == 2){
			fragment.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
