/*
 * Hosts two review fragments, one for activities and one for personal reviews, under the
 * CheckedTextView tabs in the title bar and swaps them into R.id.content. Both fragments are
 * created once as fields and reused on each swap, and is_left records which one is shown so a
 * repeated tap on the current tab does nothing.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActEvaReview;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.PersonalEvaReview;

public class EvaGroupReviewUI extends BaseActivity implements View.OnClickListener {
	private CheckedTextView left;
	private CheckedTextView right;
	private RelativeLayout titlebar;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private ActEvaReview acts = new ActEvaReview();
	private PersonalEvaReview personals = new PersonalEvaReview();
	private boolean is_left = true;// 当前是否显示左侧（活动）页

	@Override
	public int getLayoutId() {
		return R.layout.eva_do_list_ui;
	}

	@Override
	protected void initBarTint() {
		fm = getSupportFragmentManager();
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) titlebar.getChildAt(0)).setText("");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		left = (CheckedTextView) titlebar.findViewById(R.id.left);
		right = (CheckedTextView) titlebar.findViewById(R.id.right);
		((View) left.getParent()).setVisibility(View.VISIBLE);
		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		left.setText("活动");
		right.setText("个人");
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		// 只加载第一个
		ft = fm.beginTransaction();
		ft.replace(R.id.content, acts);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// The state flag and both tabs' checked states change together, so one tab stays
			// checked as long as both start out in opposite states.
			if (!is_left) {
				is_left = !is_left;
				left.toggle();
				right.toggle();
				// Each swap needs a new transaction; a committed FragmentTransaction cannot be
				// committed again.
				ft = fm.beginTransaction();
				ft.replace(R.id.content, acts);
				ft.commit();
			}
			break;
		case R.id.right:
			if (is_left) {
				is_left = !is_left;
				left.toggle();
				right.toggle();
				ft = fm.beginTransaction();
				ft.replace(R.id.content, personals);
				ft.commit();
			}
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
