package com.belrador.shiyouhui.ui.activity.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.AgentApplicationInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ContentBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.agent.OrgAddMemberFragment;
import com.belrador.shiyouhui.ui.fragment.detail.agent.OrgAgentFragment;
import com.belrador.shiyouhui.ui.fragment.detail.agent.PersonalAgentFragment;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;

/**
 * 加盟 hub opened from the Mine tab with the user's "agentApplicationInfo" (getAgentStatus). Tabs:
 * personal application, organization application, and the member-supplement requests an agent
 * reviews.
 */
public class AgentManageUI extends BaseActivity implements View.OnClickListener {

	/**
	 * Read by PersonalAgentFragment when its view is built, so it is set in getLayoutId, before
	 * any page exists.
	 */
	public AgentApplicationInfo agentApplicationInfo;
	private RelativeLayout title_bar;
	private PagerSlidingTab indicator;
	private ViewPager pager;
	private MyAdapter adapter;

	@Override
	public int getLayoutId() {
		agentApplicationInfo = (AgentApplicationInfo) getIntent().getSerializableExtra("agentApplicationInfo");
		return R.layout.content_viewpager;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("加盟管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		if (adapter == null) {
			adapter = new MyAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	class MyAdapter extends ContentBaseAdapter {
		/**
		 * Titles and pages are matched by index.
		 */
		private String[] tabs = { "个人加盟", "机构加盟", "成员审核" };
		private Fragment[] pagers = { new PersonalAgentFragment(), new OrgAgentFragment(),
				new OrgAddMemberFragment() };

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public String[] getTabs() {
			return tabs;
		}

		@Override
		public Fragment[] getPagers() {
			return pagers;
		}
	}
}
