/*
 * Shows the message screen as three tabs: inbox, outbox and trash. It reuses the myfriends layout
 * with its tabhost and realcontent frame. The title bar's second child is labelled "发私信", and
 * clicking bar_right_button opens SendMsgUI with flag 4 for a result.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.msg.DeleteMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.ReceiveMsg;
import com.belrador.shiyouhui.ui.fragment.detail.msg.SendedMsg;

public class MyMessageUI extends BaseActivity implements View.OnClickListener {
	public FragmentTabHost host;
	private RelativeLayout title_bar;
	/**
	 * tabs and fragments are parallel arrays, so index i gives both a tab's label and its fragment
	 * class. They must stay the same length.
	 */
	private String[] tabs = { "收件箱", "发件箱", "垃圾箱" };
	private Class[] fragments = {ReceiveMsg.class,SendedMsg.class,DeleteMsg.class};

	@Override
	public int getLayoutId() {
		return R.layout.myfriends;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Unlike MyFriendsUI, both title bar child 1 and child 2 are shown and sent to onClick.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("我的消息");
		((TextView) title_bar.getChildAt(1)).setText("发私信");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}
	private void initView() {
		host = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before addTab. The fragments are placed in the realcontent frame.
		host.setup(getApplicationContext(),
				getSupportFragmentManager(), R.id.realcontent);
		int count = tabs.length;
		// No current tab is set, so the first tab added, the inbox, is shown first.
		for (int i = 0; i < count; i++) {
			// 给每个Tab按钮设置标签和文字
			TabHost.TabSpec spec = host.newTabSpec(tabs[i]).setIndicator(
					getItemView(i));
			host.addTab(spec, fragments[i], null);
		}
	}
	
	// 给Tab按钮设置文字
	private View getItemView(int i) {
		View view = View.inflate(getApplicationContext(), R.layout.textview_span, null);
    	TextView tab_title = (TextView) view.findViewById(R.id.tab);
    	tab_title.setText(tabs[i]);
		return view;
    }
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.bar_right_button:
			// Request code 1 and flag 4 go to SendMsgUI. No result code is acted on here.
			intent = new Intent(this, SendMsgUI.class);
			intent.putExtra("flag", 4);
			startActivityForResult(intent, 1);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Results are only passed on to the base class. No tab refreshes after a message is sent.
		super.onActivityResult(arg0, arg1, arg2);
	}
}
