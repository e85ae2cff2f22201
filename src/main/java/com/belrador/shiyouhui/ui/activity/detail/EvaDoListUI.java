/*
 * Shows one of two evaluation lists under a two-button switch in the title bar: 活动 shows an
 * ActivityEvaluateList and 个人 a PersonalEvaluateList. Both fragments are created once with the
 * activity and swapped into R.id.content by replace. is_left records which one is showing, so a
 * click on the side already shown does nothing.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.ActivityEvaluateList;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.PersonalEvaluateList;

public class EvaDoListUI extends BaseActivity implements OnClickListener{
	private RelativeLayout titlebar;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private CheckedTextView left;
	private CheckedTextView right;
	/**
	 * Kept as fields so that switching back reuses the same fragment instances instead of creating
	 * new ones.
	 */
	private ActivityEvaluateList acts=new ActivityEvaluateList();
	private PersonalEvaluateList personals=new PersonalEvaluateList();
	private boolean is_left=true;
	@Override
	public int getLayoutId() {
		return R.layout.eva_do_list_ui;
	}

	@Override
	protected void initBarTint() {
		fm = getSupportFragmentManager();
		titlebar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)titlebar.getChildAt(0)).setText("");
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		
		left=(CheckedTextView) titlebar.findViewById(R.id.left);
		right=(CheckedTextView) titlebar.findViewById(R.id.right);
		((View) left.getParent()).setVisibility(View.VISIBLE);
		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		left.setText("活动");
		right.setText("个人");
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		
		// The activity list is shown first, which matches is_left starting as true.
		ft=fm.beginTransaction();
		ft.replace(R.id.content, acts);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			if (!is_left) {
				// is_left becomes true; toggling both CheckedTextViews keeps their checked states
				// opposite, provided the layout starts them that way.
				is_left=is_left?false:true;
				left.toggle();
				right.toggle();
				// Each switch needs a fresh transaction, since a committed FragmentTransaction
				// cannot be reused.
				ft=fm.beginTransaction();
				ft.replace(R.id.content, acts);
				ft.commit();
			}
			break;
		case R.id.right:
			if (is_left) {
				is_left=is_left?false:true;
				left.toggle();
				right.toggle();
				ft=fm.beginTransaction();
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
