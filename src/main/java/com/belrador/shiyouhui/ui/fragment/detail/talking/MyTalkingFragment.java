/*
 * Lists the current user's own lesson talks with a chosen sort column, sort direction and search
 * text, paged through the inherited pager fragment. getUrl also wires the order_file spinner,
 * whose choice is stored in file and read by getParams on the next request. showListView parses
 * the reply and fills or extends the shared list, and onActivityResult reloads when a child screen
 * reports a change.
 */
package com.belrador.shiyouhui.ui.fragment.detail.talking;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.TalkingInfo;
import com.belrador.shiyouhui.ui.adapter.TalkingInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyTalkingFragment extends BasePagerFragment {

	private TalkingInfo info;
	private TalkingInfoAdapter adapter;

	/**
	 * files_name and files are parallel arrays: the spinner label at index n maps to the column
	 * name at the same index, so both must keep the same length and order.
	 */
	private String[] files_name = { "创建时间", "标题", "音频", "视频" };
	private String[] files = { "create_time", "title", "audio_res_name", "video_res_name" };
	private String file = files[0];

	@Override
	protected String getUrl() {
		order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a column only updates file and does not reload, so the new order
				// applies from the next request; for example, picking index 1 sends
				// order_filed=title.
				file = files[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return "getExplainLessonTOListByUserStag.html";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.order_filed", file);
		// Both creation-time bounds are always sent empty, because this screen offers no date
		// range.
		params.put("page.create_time_end", "");
		params.put("page.currentPage", currentPage);
		params.put("page.create_time_start", "");
		params.put("page.order_type", sort_type);
		params.put("page.defaultString", et.getText().toString());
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
		if (info.explainLessonList.size() == 0 && list.isEmpty()) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您没有发布任何说课");
		} else {// 有数据 进行刷新 累加数据
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.explainLessonList);
			setTotal_nums(info.nums);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new TalkingInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 1 and 2 trigger a reload whatever the request code was; any other result
		// leaves the list as it is.
		if (resultCode == 1 || resultCode == 2) {
			reLoad();
		}
	}
}
