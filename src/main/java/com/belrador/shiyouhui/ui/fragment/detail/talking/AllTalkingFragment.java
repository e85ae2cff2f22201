/*
 * Loads the site-wide list of shared lesson talks page by page through the inherited pager
 * fragment and shows them newest first. getUrl names the endpoint, getParams builds each page
 * request, and showListView turns the JSON reply in the inherited result field into rows of the
 * shared list, replacing or appending them according to isLoadMore.
 */
package com.belrador.shiyouhui.ui.fragment.detail.talking;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.TalkingInfo;
import com.belrador.shiyouhui.ui.adapter.TalkingOtherShareAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 全站说课
 */
public class AllTalkingFragment extends BasePagerFragment {

	private TalkingInfo info;
	private TalkingOtherShareAdapter adapter;

	@Override
	protected String getUrl() {
		// The sort control is hidden because getParams always asks for create_time in descending
		// order, so a user choice would have no effect.
		sort.setVisibility(View.GONE);
		return "selectShareExplainLessonList.html";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "create_time");
		params.put("page.order_type", "desc");
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, TalkingInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// 如果不是加载更多则清空原有的数据
		if (!isLoadMore) {
			list.clear();
		}
		// The empty view appears only when both the reply and the existing rows are empty, so an
		// empty later page keeps the rows already shown.
		if (info.explainLessonList.size() == 0 && list.isEmpty()) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何说课");
		} else {// 有数据 进行刷新 累加数据
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			list.addAll(info.explainLessonList);
			setTotal_nums(info.nums);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new TalkingOtherShareAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}
}
