/*
 * Lists the current user's friends, using BasePagerFragment's paging against its own endpoint with
 * no status filter. showListView parses MyFriendInfo, shows a no-data message when the count is
 * zero, and otherwise appends or replaces rows. On first data it creates a swipe adapter in "mine"
 * mode and registers this fragment with the hosting MyFriendsUI under its own key. Sort and order
 * parameters are sent empty.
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

public class MyFriendsFragment extends BasePagerFragment {

	public SwipeAdapter adapter;
	private MyFriendInfo info;
	private boolean ifNeed=false;
	
	@Override
	protected String getUrl() {
		// Hides the sort control whenever the base class asks for the URL.
		sort.setVisibility(View.GONE);
		return "selectMyFriendInfo.html";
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
		// Rows are cleared only on a fresh load, so a load-more keeps earlier pages.
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您还没有添加任何人为好友");

			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.friendInfos);
			// After the first load only notifyDataSetChanged is needed, since the adapter holds
			// the same list that addAll just filled.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				((MyFriendsUI) getActivity()).putList(this, "MyFriendsFragment");
				adapter = new SwipeAdapter(list, getActivity(), SwipeAdapter.State.MINE);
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
		return requestParams;
	}
	@Override
	public void onStart() {
		super.onStart();
		if(ifNeed){
			initData();
		}
	}
}
