/*
 * Pages through the members of one organisation, whose id comes from the host intent's "orgid"
 * extra, with a keyword search. path starts at the member list endpoint, and a search tap switches
 * it to the search endpoint and reloads from page 1. getParams always sends the keyword, a
 * descending sort on m.create_time and the id.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgMemberInfo;
import com.belrador.shiyouhui.ui.adapter.MemberAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MemberManager extends BasePagerFragment {

	private OrgMemberInfo memberInfo;
	public MemberAdapter adapter;
	private int org_id;
	public int nums;
	public boolean needRefresh = false;
	public MemberManager() {
	}

	@Override
	protected String getUrl() {
		// org_id is refreshed here whenever the URL is requested, and is later passed to a newly
		// created MemberAdapter.
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		return path;
	}

	private String path = "findOrgMembersNew.html";

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
		rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
		et.setHint("尚课号/昵称/性别");
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				path = "searchOrgMembers.html";
				currentPage=1;
				initData();
			}
		});
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {

			memberInfo = GsonUtils.fromJson(result, OrgMemberInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// No empty check is made here: the total is set and the first inner list appended even
		// when nums is 0.
		if (!isLoadMore) {
			list.clear();
		}
		setTotal_nums(memberInfo.nums);
		list.addAll(memberInfo.data.get(0));
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (isLoadMore) {
				isLoadMore = false;
			}
			// The adapter is given this fragment on both paths, so it always holds the current
			// instance.
			adapter.setFragment(this);
		} else {
			adapter = new MemberAdapter(list, getActivity(),org_id);
			adapter.setFragment(this);
			listView.setAdapter(adapter);
		}
	}
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("defaultString", et.getText());
		params.put("page.order_filed", "m.create_time");
		params.put("page.order_type", "desc");
		// The id is read from the intent again here rather than taken from org_id, and is -1 when
		// the extra is absent.
		int id = getActivity().getIntent().getIntExtra("orgid", -1);
		params.put("id", id);
		return params;
	}
}
