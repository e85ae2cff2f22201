/*
 * Message screen whose inbox, sent and trash tabs come from MessageAdapter. initBar hides the
 * title text, shows the fourth title-bar child, and shows a send button that opens SendMsgUI with
 * flag 4 and request 1. When the host is AppCenterUI it also labels and toggles the left and right
 * checked views. Tapping left then switches the host's first fragment to its conversation view.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.msg.DeleteMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.ReceiveMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.SendedMsg;

public class MessageFragment extends ContentBaseFragment {
	private CheckedTextView left,right;
	@Override
	protected FragmentStatePagerAdapter getAdapter() {
		return new MessageAdapter(getFragmentManager());
	}

	@Override
	protected CharSequence getTitle() {
		return "消息";
	}

	@Override
	protected void initBar() {
		super.initBar();
		title_bar.getChildAt(0).setVisibility(View.GONE);
		title_bar.getChildAt(3).setVisibility(View.VISIBLE);
		((TextView)title_bar.getChildAt(1)).setText("发私信");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent  = new Intent(getActivity(),SendMsgUI.class);
				intent.putExtra("flag", 4);
				startActivityForResult(intent, 1);
			}
		});
		// The left and right views are set up only under AppCenterUI; under any other host both
		// fields stay null.
		if(getActivity() instanceof AppCenterUI){
			this.left = (CheckedTextView) title_bar.findViewById(R.id.left);
			this.right = (CheckedTextView) title_bar.findViewById(R.id.right);
			this.left.setText("消息");
			// Each view is toggled once from its layout state. Only the left view gets a click
			// listener; the right has none.
			this.left.toggle();
			this.right.setText("信箱");
			this.right.toggle();
			this.left.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changFrament();
				}
			});
		}

	}
	
	/**
	 * The cast requires AppCenterUI's fragment 0 to be an AppCenterMessageFragment.
	 */
	protected void changFrament() {
		AppCenterMessageFragment msg_fragment = (AppCenterMessageFragment) ((AppCenterUI)getActivity()).getFragment(0);
		msg_fragment.changeFragment(AppCenterMessageFragment.CONVERSATION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class MessageAdapter extends ContentBaseAdapter{
		private String[] prepareTabs = new String[]{"收件箱","发件箱","垃圾箱"};
		/**
		 * Page order follows the tab names: index 0 is ReceiveMsg, 1 is SendedMsg and 2 is
		 * DeleteMsg.
		 */
		public BasePagerFragment[] preparePagers = new BasePagerFragment[]{
			new ReceiveMsg(),
			new SendedMsg(),
			new DeleteMsg()
		};
		public MessageAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public String[] getTabs() {
			return prepareTabs;
		}

		@Override
		public BasePagerFragment[] getPagers() {
			return preparePagers;
		}
	}

}
