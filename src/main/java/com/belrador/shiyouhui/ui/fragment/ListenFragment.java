/*
 * Listening-lesson screen over ListenAdapter pages, with a three-way filter in the title bar.
 * initBar hides the title text and shows a publish button that starts CreateListenUI with request
 * 1. It also shows a back button that finishes the activity and labels the left, middle and right
 * checked views. onClick keeps one of those three checked and passes the chosen filter and the
 * current page to the adapter. A result code of 1 reloads adapter page 1.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.CreateListenUI;
import com.belrador.shiyouhui.ui.adapter.ListenAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.listen.MyListenFragment;

public class ListenFragment extends ContentBaseFragment implements OnClickListener{
	private CheckedTextView left;
	private CheckedTextView middle;
	private CheckedTextView right;
	/**
	 * Selected filter: 1 is left, 2 is middle, 3 is right. The toggling in onClick requires the
	 * checked states to already match this value, with only the left view checked at the start.
	 */
	public int select_position = 1;

	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new ListenAdapter(getFragmentManager());
	}

	@Override
	protected CharSequence getTitle() {
		return "听课";
	}

	@Override
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(0).setVisibility(View.GONE);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(3).setVisibility(View.VISIBLE);
		((TextView)title_bar.getChildAt(1)).setText("发布");
		
		this.middle = (CheckedTextView) title_bar.findViewById(R.id.middle);
		this.middle.setVisibility(View.VISIBLE);
		this.left = (CheckedTextView) title_bar.findViewById(R.id.left);
		this.right = (CheckedTextView) title_bar.findViewById(R.id.right);
		this.left.setText("全部");
		this.middle.setText("直播");
		this.right.setText("点播");
		this.left.setOnClickListener(this);
		this.middle.setOnClickListener(this);
		this.right.setOnClickListener(this);
		title_bar.getChildAt(1).setOnClickListener(new OnClickListener() {	//发布听课
			@Override
			public void onClick(View v) {
				createListen();
			}
		});
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	//创建听课
	protected void createListen() {
		Intent intent = new Intent(getActivity(),CreateListenUI.class);
		startActivityForResult(intent, 1);
	}
	
	//更新UI
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code 1 triggers the reload whatever the request code, and the cast requires
		// adapter item 1 to be a MyListenFragment.
		if(resultCode==1)
			((MyListenFragment)adapter.getItem(1)).reLoad();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each branch flips the previously checked view off and the tapped one on. For example,
		// going from middle (2) to left flips left and middle, sets select_position to 1, then
		// calls change(current page, 1). Tapping the view already selected does nothing.
		case R.id.left:	 //全部
			if(select_position!=1){
				if(select_position==2){
					this.left.toggle();
					this.middle.toggle();
				}else if(select_position==3){
					this.left.toggle();
					this.right.toggle();
				}
				select_position = 1;
				((ListenAdapter)adapter).change(pager.getCurrentItem(),select_position);
			}
			break;
		case R.id.middle:  //直播
			if(select_position!=2){
				if(select_position==1){
					this.left.toggle();
					this.middle.toggle();
				}else if(select_position==3){
					this.middle.toggle();
					this.right.toggle();
				}
				select_position = 2;
				((ListenAdapter)adapter).change(pager.getCurrentItem(),select_position);
			}
			break;
		case R.id.right:  //点播
			if(select_position!=3){
				if(select_position==1){
					this.left.toggle();
					this.right.toggle();
				}else if(select_position==2){
					this.middle.toggle();
					this.right.toggle();
				}
				select_position = 3;
				((ListenAdapter)adapter).change(pager.getCurrentItem(),select_position);
			}
			break;
		default:
			break;
		}
		
	}

}
