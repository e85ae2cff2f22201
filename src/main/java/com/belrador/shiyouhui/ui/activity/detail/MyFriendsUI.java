/*
 * Shows the friends screen: a FragmentTabHost with three tabs, for the friends list, friend
 * requests and the blacklist, which fill the realcontent frame. The "flag" intent extra picks both
 * the title text and the starting tab. Fragments register themselves by key through putList.
 * onActivityResult later uses that map to reload the friends list after a new friend has been
 * added.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.friends.BlackList;
import com.belrador.shiyouhui.ui.fragment.detail.friends.MyFriendsFragment;
import com.belrador.shiyouhui.ui.fragment.detail.friends.MyRequest;
import com.belrador.shiyouhui.utils.TLog;

import java.util.HashMap;
import java.util.Map;

public class MyFriendsUI extends BaseActivity implements View.OnClickListener{
	
	private FragmentTabHost host;
	private FrameLayout realContent;
	private RelativeLayout title_bar;
	
	/**
	 * Filled only through putList. onActivityResult reads the "MyFriendsFragment" key, and that
	 * entry stays null until a fragment registers it.
	 */
	private Map<String, BasePagerFragment> lists=new HashMap<String, BasePagerFragment>();
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// The title comes from tabs[flag], so "flag" must be 0 to 2 or the lookup throws. When the
		// extra is absent it defaults to 1, which gives "好友申请".
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText(tabs[getIntent().getIntExtra("flag", 1)]);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// initView runs only after the title bar is set up, so the tabs are built once per
		// initBarTint call.
		initView();
	}
	private String[] tabs = {"我的好友", "好友申请", "黑名单"};

	private Class[] fragments = { MyFriendsFragment.class,
			MyRequest.class, BlackList.class };
	private void initView() {
		host = (FragmentTabHost) findViewById(R.id.tabhost);
		// The tab strip is hidden, so the user switches pages only through the flag chosen at
		// launch.
		host.setVisibility(View.GONE);
		realContent = (FrameLayout) findViewById(R.id.realcontent);
		// setup must come before any addTab. The fragments are placed into the realcontent frame
		// rather than the tab host's own content.
		host.setup(getApplicationContext(),
				getSupportFragmentManager(), R.id.realcontent);
		int count = tabs.length;
		for (int i = 0; i < count; i++) {
			// 给每个Tab按钮设置标签和文字
			TabHost.TabSpec spec = host.newTabSpec(tabs[i]).setIndicator(
					getItemView(i));
			host.addTab(spec, fragments[i], null);
		}
		// Uses the same flag and default as the title, so the title always matches the tab that is
		// shown.
		host.setCurrentTab(getIntent().getIntExtra("flag", 1));
	}

	// 给Tab按钮设置文字
	private View getItemView(int i) {
		View view = View.inflate(getApplicationContext(), R.layout.textview_span, null);
    	TextView tab_title = (TextView) view.findViewById(R.id.tab);
    	tab_title.setText(tabs[i]);
		return view;
    }
	@Override
	public int getLayoutId() {
		return R.layout.myfriends;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_right_button:
			startCallBack(FindFriendsUI.class);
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
		// Result code 1 reloads the registered friends fragment. Every other code is only passed
		// on to the base class.
		if(arg1==1){
			TLog.log("添加新好友时刷新");
			if(lists!=null&&lists.get("MyFriendsFragment")!=null){
				lists.get("MyFriendsFragment").reLoad();
			}
		}
		super.onActivityResult(arg0, arg1, arg2);
	}
	
	/**
	 * A second call with the same key replaces the earlier fragment.
	 */
	public void putList(BasePagerFragment list,String key){
		this.lists.put(key, list);
	}
	
	public BasePagerFragment getFragment(String key){
		return this.lists.get(key);
	}
}
