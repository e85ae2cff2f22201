/*
 * Lists the users the current user has blacklisted, using BasePagerFragment's paging and the
 * shared friend-list endpoint with status "-1". showListView parses the result into MyFriendInfo,
 * fills the inherited list and, on first data, creates a swipe adapter in blacklist mode and
 * registers itself with the hosting MyFriendsUI. The public ifNeed flag decides whether onStart
 * refetches.
 */
package com.belrador.shiyouhui.ui.fragment.detail.friends;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.detail.MyFriendsUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.view.SwipeAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class BlackList extends BasePagerFragment {

	public SwipeAdapter adapter;
	/**
	 * Set from outside this class; when true, each onStart reloads the list.
	 */
	public boolean ifNeed;
	private MyFriendInfo info;

	@Override
	protected String getUrl() {
		// Hides the sort control as a side effect whenever the base class asks for the URL.
		sort.setVisibility(View.GONE);
		return "selectFriendInfo.html";
	}

	@Override
	public void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MyFriendInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据错误");
			return;
		}
		// A fresh load replaces the rows; a load-more appends to them.
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您没有添加任何人在黑名单");
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.friendInfos);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				((MyFriendsUI) getActivity()).putList(this, "BlackList");
				adapter = new SwipeAdapter(list, getActivity(), SwipeAdapter.State.BLACKLIST);
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("page.currentPage", currentPage);
		requestParams.put("page.order_filed", "");
		requestParams.put("page.order_type", "");
		// Status "-1" picks blacklisted entries from the same endpoint that MyRequest queries with
		// "0".
		requestParams.put("page.status", "-1");
		return requestParams;
	}
	@Override
	public void onStart() {
		super.onStart();
		if(ifNeed){
			reLoad();
		}
	}
}
