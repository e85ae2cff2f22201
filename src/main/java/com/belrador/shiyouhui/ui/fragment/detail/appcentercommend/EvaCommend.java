/*
 * Shows a paged list of recommended lessons to evaluate, built on the inherited list machinery of
 * BasePagerFragment. The base class builds the request from getUrl and getParams, then hands the
 * response text in result to showListView. showListView parses the text, clears or appends to the
 * shared list, and switches between the list and the no-data view. Tapping a row opens EvaluateUI
 * for a result, and a returned result code of 1 triggers reLoad.
 */
package com.belrador.shiyouhui.ui.fragment.detail.appcentercommend;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateUI;
import com.belrador.shiyouhui.ui.adapter.EvaluateAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 推荐测评
 */
public class EvaCommend extends BasePagerFragment {

	private String path = "getRecommandOfEvaluateLesson.html";
	private EvaluateInfo info;
	private EvaluateAdapter adapter;

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_type", sort_type);
		// page.counts is forwarded on every request from the host activity's intent extra "count",
		// read as a string.
		params.put("page.counts",
				getActivity().getIntent().getStringExtra("count"));
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		// The refresh indicator is stopped before parsing, so it ends even when parsing fails and
		// the method returns early.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {
			ToastUtils.show("加载数据失败");
			return;
		}
		
		if (!isLoadMore) {
			list.clear();
		}

		if (info.nums == 0) {
			// 没有数据要显示的页面
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView info = (TextView) noDataView.findViewById(R.id.nodata_info);
			info.setText("当前您没有课可评");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessonList);

			if (adapter != null) {
				// 已经设置了adapter刷新数据
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new EvaluateAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						//把数据传送到详情页面
						if(position<=list.size()){
							Intent intent = new Intent(getActivity(),EvaluateUI.class);
							// The class extends the raw BasePagerFragment, so list items are
							// Object and must be cast. Row positions count from 1, so position 1
							// reads index 0.
							intent.putExtra("itemInfo", (EvaluateLessonList) list.get(position-1));
							intent.putExtra("allEva", true);
							startActivityForResult(intent,1);
						}
					}
				});
			}
		}

	}

	//监听是否需要刷新
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		if(resultCode == 1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
