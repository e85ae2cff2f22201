/*
 * Shows a paged list of the evaluation groups the user has joined, searched by keyword only. The
 * two spinner rows are hidden. Search resets the page to 1 and calls initData. onResume calls
 * reLoad each time the fragment resumes, so the list refreshes after the group detail screen
 * closes. showListView parses EvaluateGroupInfo into the shared list. Tapping a row opens
 * EvaGroupDetailInfoUI with only the group id.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.adapter.EvaluateGroupAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyEvaluateGroup extends BasePagerFragment implements View.OnClickListener {
	private String path = "selectMyEvaluateGroup.html";
	private EvaluateGroupInfo info;
	private EvaluateGroupAdapter adapter;
	private Button bottom_btn;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The hint lists the fields the keyword is matched against.
		et.setHint("标题/所属机构/创建人/编号");
		((View) order_file.getParent()).setVisibility(View.GONE);
		((View) order_type.getParent()).setVisibility(View.GONE);
        search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                path = "selectMyEvaluateGroup.html";
				// Searching always starts again from page 1 before the request is sent.
				currentPage = 1;
				initData();
			}
		});
		
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// This key has no "page." prefix, unlike the keyword key in the other list fragments.
		params.put("defaultString", et.getText().toString());
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

    @Override
    public void initData() {
        super.initData();
    }

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaluateGroupInfo.class);
		} catch (Exception e) {

			ToastUtils.show("加载数据失败");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// A total of zero shows the empty view with a "no groups joined" message.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您还没有加入任何评课组");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			// Groups come from evaluateLessonTOList, and the rows are cast back to that type on
			// click.
			list.addAll(info.evaluateLessonTOList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new EvaluateGroupAdapter(list, getActivity());
				// Passes this fragment to the adapter as its click listener; onClick here handles
				// no ids.
				adapter.setMine(this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
						// Positions count one ahead of list indexes, so position 1 opens
						// list.get(0).
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(), EvaGroupDetailInfoUI.class);
							intent.putExtra("id", ((EvaluateGroupInfo.EvaluateLessonTOList) list.get(position - 1)).id);
							startActivity(intent);
						}
					}
				});
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		}

	}

	@Override
	public void onResume() {
		// Reloads on every resume, including the first one, before calling the base onResume.
		reLoad();
		super.onResume();
	}
}
