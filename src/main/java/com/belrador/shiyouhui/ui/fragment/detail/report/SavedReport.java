/*
 * Shows a paged list of saved reports sorted by create_time, newest first, using the list, paging
 * fields and raw result of BasePagerFragment. The class supplies the base hooks: the URL, the
 * column titles, the request parameters, and showListView, which parses result and replaces or
 * appends rows.
 */
package com.belrador.shiyouhui.ui.fragment.detail.report;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.SavedReportInfo;
import com.belrador.shiyouhui.ui.adapter.SavedReportAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class SavedReport extends BasePagerFragment {
	private SavedReportInfo info;
	private SavedReportAdapter adapter;

	@Override
	protected String getUrl() {
		// The sort control is hidden here as a side effect of supplying the URL.
		sort.setVisibility(View.GONE);
		return "selectOrgReportByUserStag.html";
	}

	@Override
	protected void showTabs() {
		LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id._tabs);
		tabs.setVisibility(View.VISIBLE);
		((TextView) tabs.getChildAt(0)).setText("名称");
		((TextView) tabs.getChildAt(1)).setText("类型");
		((TextView) tabs.getChildAt(2)).setText("生成时间");
		((TextView) tabs.getChildAt(3)).setText("操作");
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// currentPage comes from the base class and selects which page the server returns.
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "create_time");
		params.put("page.order_type", "desc");
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result,
					SavedReportInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load clears the rows; a load-more call appends to them.
		if (!isLoadMore) {
			list.clear();
		}
		// A null result or zero nums shows the empty view with its message instead of the list.
		if (info == null || info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何保存报表");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.orgReports);
			setTotal_nums(info.nums);
			if (adapter == null) {
				adapter = new SavedReportAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
				// isLoadMore is cleared only on this branch, when the adapter already exists.
				if (isLoadMore) {
					isLoadMore = false;
				}
			}
		}
	}
}
