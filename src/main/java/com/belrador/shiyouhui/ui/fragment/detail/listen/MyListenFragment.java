/*
 * Shows the user's own listen lessons as a paged list on top of BasePagerFragment, which supplies
 * the response in result and the shared list. showListView parses each response into ListenInfo
 * and merges it into list. getParams builds each request from the sort spinner, the search text
 * and select. select follows the selection of the fragment at index 2 of MainActivity and is
 * checked on each resume. Detail screens report edits, deletions or reload requests through
 * onActivityResult.
 */
package com.belrador.shiyouhui.ui.fragment.detail.listen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.ListenDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListenInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.ListenFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyListenFragment extends BasePagerFragment {

	private ListenInfoAdapter adapter;
	private ListenInfo info;
	private String[] files_name = new String[] { "发布时间", "标题", "年级", "学科",
			"听课类型", "价格", "资源类型", "直播时间" };
	/**
	 * Sort field names sent as page.order_filed, matched by index to the labels in files_name.
	 */
	private String[] files = new String[] { "create_time", "title", "grade",
			"subject", "type", "tokens", "resource_type",
			"time" };
	private String path = "selectMyListenLessonList.html";
	String file = "create_time";
	/**
	 * Type selection last copied from the parent listen fragment; the starting value 1 sends no
	 * type filter in getParams.
	 */
	public int select = 1;

	@Override
	protected String getUrl() {
		et.setHint("标题");
		return path;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A pager page may already be resumed when it is swiped into view, so onResume is run
		// again to recheck the type selection.
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

	@Override
	public void onResume() {
		// Reloads only on change: with select 1 and a parent selection of 3, select becomes 3 and
		// the refetch sends page.type 1.
		if (((ListenFragment) ((MainActivity) getActivity()).getFragment(2)).select_position != select) {
			select = ((ListenFragment) ((MainActivity) getActivity())
					.getFragment(2)).select_position;
			reLoad();
		}
		super.onResume();
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {

			info = GsonUtils
					.fromJson(result, ListenInfo.class);
		} catch (Exception e) {
			// On bad JSON the existing rows stay as they were.
			ToastUtils.show("数据错误 ");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// A total of zero swaps the list for the empty-state view.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您还没有发布任何听课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.listenLessons);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new ListenInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pStartDeec, long id) {
						// List view positions run one ahead of list indexes, so position 1 opens
						// item 0; the index travels with the intent so the detail screen can send
						// it back.
						if (pStartDeec <= list.size()) {
							Intent intent = new Intent(getActivity(),
									ListenDetailUI.class);
							intent.putExtra("itemInfo",
									(ListenLessons) list.get(pStartDeec - 1));
							intent.putExtra("position", pStartDeec - 1);
							startActivityForResult(intent, 1);
						}
					}
				});

			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 2 removes by index, since an int argument selects List.remove(int); result 1
		// below instead replaces that row with the returned info.
		if (resultCode == 2) {
			TLog.log("position=" + data.getIntExtra("position", -1));
			list.remove(data.getIntExtra("position", -1));
			adapter.notifyDataSetChanged();
		}
		if (resultCode == 1) {
			TLog.log("position=" + data.getIntExtra("position", -1));
			list.set(data.getIntExtra("position", -1),
					(ListenLessons) data.getSerializableExtra("info"));
			adapter.notifyDataSetChanged();
		}
		if (resultCode == 3) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		order_file.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, files_name));
		order_file
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Only stores the field; the new order applies on the next request.
						file = files[position];
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Searching restarts at page 1 so the new text and order start from the top.
				currentPage = 1;
				initData();
			}
		});
	}

	@Override
	protected RequestParams getParams() {

		RequestParams params = new RequestParams();
		params.put("page.order_filed", file);
		params.put("page.create_time_start", "");
		params.put("page.currentPage", currentPage);
		// select 2 sends type 2, select 3 sends type 1, and any other value omits page.type.
		if (select == 2)
			params.put("page.type", 2);
		else if (select == 3) {
			params.put("page.type", 1);
		}
		params.put("page.create_time_end", "");
		params.put("page.order_type", sort_type);
		params.put("page.defaultString", et.getText().toString());
		return params;
	}
}
