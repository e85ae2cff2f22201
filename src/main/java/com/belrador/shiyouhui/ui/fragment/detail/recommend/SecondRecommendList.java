/*
 * Paged list of second-degree recommended users. getParams sends the current page number.
 * showListView parses each reply, clears the shared list unless more rows are being loaded, and
 * appends the new rows. A count of zero switches to the no-data view. The adapter is created on
 * the first page with data and only notified after that.
 */
package com.belrador.shiyouhui.ui.fragment.detail.recommend;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.RecommendedListInfo;
import com.belrador.shiyouhui.ui.adapter.RecommenderListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * Description:我推荐的二度人脉
 * 
 */
public class SecondRecommendList extends BasePagerFragment {
	private RecommendedListInfo listInfo;
	private RecommenderListAdapter adapter;

	@Override
	protected String getUrl() {
		// Hides the inherited sort control whenever the request name is read.
		sort.setVisibility(View.GONE);
		return "getTwoRecommened";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams("page.currentPage", currentPage);
		return params;
	}
	
	
	@Override
	protected void showListView() {
		// Runs before parsing so the pull indicator stops even when the reply can't be read.
		listView.onRefreshComplete();
		try {
			listInfo = GsonUtils.fromJson(result, RecommendedListInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// A fresh load replaces the rows; a load-more appends to them.
		if (!isLoadMore) {
			list.clear();
		}

		// A total of zero shows the no-data view in place of the list, with its own message.
		if (listInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何推荐的人");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(listInfo.basicUserTwoList);
			setTotal_nums(listInfo.nums);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				// Created once over the shared list, so later pages only need
				// notifyDataSetChanged.
				adapter = new RecommenderListAdapter(list, getActivity(), 2);
				listView.setAdapter(adapter);
			}

			// Cleared after the rows are appended so the next refresh starts from an empty list.
			if (isLoadMore) {
				isLoadMore = false;
			}
		}
	}
}
