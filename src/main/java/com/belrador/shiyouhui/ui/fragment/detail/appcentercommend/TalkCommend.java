/*
 * Shows a paged list of shared lesson explanations, with no sort control and no row clicks.
 * showListView parses TalkingInfo, refreshes or appends to the shared list, and creates the
 * adapter on the first response that yields rows.
 */
package com.belrador.shiyouhui.ui.fragment.detail.appcentercommend;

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
 * 推荐说课
 */
public class TalkCommend extends BasePagerFragment{

	private TalkingInfo info;
	private TalkingOtherShareAdapter adapter;

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "selectShareExplainLessonList.html";
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.counts",
				getActivity().getIntent().getStringExtra("count"));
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

		if (!isLoadMore) {
			list.clear();
		}

		// Emptiness is judged by the returned page size together with list. A refresh clears list
		// first, so an empty page shows the no-data view, while an empty load-more page keeps the
		// rows already shown.
		if (info.explainLessonList.size() == 0 && list.isEmpty()) {
			// 没有数据要显示的页面
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView info = (TextView) noDataView.findViewById(R.id.nodata_info);
			info.setText("当前没有任何说课");
		} else {
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			setTotal_nums(info.nums);
			list.addAll(info.explainLessonList);

			if (adapter != null) {
				// 已经设置了adapter刷新数据
				adapter.notifyDataSetChanged();
			} else {
				adapter = new TalkingOtherShareAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

}
