/*
 * Lists incoming friend requests, using BasePagerFragment's paging against the shared friend-list
 * endpoint with status "0". showListView parses MyFriendInfo, shows a no-data message when there
 * are none, and otherwise fills the inherited list. On first data it creates a swipe adapter in
 * request mode and registers this fragment with MyFriendsUI. Unlike the other friend lists, it
 * reloads on every start.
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

public class MyRequest extends BasePagerFragment {
	private MyFriendInfo info;
	private SwipeAdapter adapter;

	@Override
	protected String getUrl() {
		// The sort control is hidden each time the URL is requested.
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
		// A load-more appends to the current rows; any other load starts from an empty list.
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何好友申请");
			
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
				((MyFriendsUI) getActivity()).putList(this, "MyRequest");
				adapter = new SwipeAdapter(list, getActivity(), SwipeAdapter.State.REQUEST);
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
		// Status "0" selects pending requests; BlackList queries the same endpoint with "-1".
		requestParams.put("page.status", "0");
		return requestParams;
	}
	@Override
	public void onStart() {
		super.onStart();
		// No flag guards this, so each time the fragment starts its data is loaded again.
		initData();
	}
}
