/*
 * Lists the preparation groups the user has joined, paged and sorted by a column chosen in the
 * inherited order_file spinner. The spinner position picks from two parallel arrays: files_name
 * holds the labels and files the server columns, so position 1 shows the second label and sends
 * "e.group_name". Pressing search switches path to another endpoint before reloading. Because
 * getUrl returns path, every later load uses that endpoint. showListView parses the inherited
 * result, then fills or extends the shared list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationGroupAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyJoinPreparationGroup extends BasePagerFragment {
	private String path = "getMyJoinGroupUser.html";
	/**
	 * The sort column sent as page.order_filed; it is null until the spinner reports a selection.
	 */
	String file;
	
	private PreparationGroupAdapter adapter;
	private PreparationGroupInfo myPreparationInfo;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		et.setHint("备课组名/所属机构/创建人/编号");
		order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				file=files[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				path = "getMyJoinLessonGroup.html";
				reLoad();
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.order_filed", file);
		params.put("end_time", "");
		params.put("page.currentPage", currentPage);
		params.put("start_time", "");
		params.put("page.order_type", sort_type);
		// The search text is read at request time, so it applies to every page load.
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

	/**
	 * Must keep the same length and order as files, since one spinner position indexes both
	 * arrays.
	 */
	private String[] files_name = { "创建时间", "备课组名", "编号",
			"创建人", "成员数", "所属机构" };
	private String[] files = { "e.create_time", "e.group_name", "e.id",
			"e.display_name", "e.group_count", "o.org_name" };

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure the base state switches to error and the list stays as it was.
			myPreparationInfo = GsonUtils.fromJson(result,PreparationGroupInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			currentState=NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}

		// A fresh load replaces the list; a load-more appends to it.
		if (!isLoadMore) {
			list.clear();
		}

		if (myPreparationInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何备课组");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(myPreparationInfo.nums);
			list.addAll(myPreparationInfo.userGroupTOList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new PreparationGroupAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Click positions are one ahead of list indices, hence position - 1.
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(),
									PreparationGroupDetailUI.class);
							intent.putExtra("itemInfo", (UserGroupTOList) list.get(position - 1));
							intent.putExtra("ismine", true);
							// Passes the loginUser user_stag from the most recently parsed
							// response.
							intent.putExtra("creater",myPreparationInfo.loginUser.user_stag);
							startActivityForResult(intent, 1);
						}
					}
				});

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 from the group detail screen triggers a reload.
		if (resultCode == 2) {
			reLoad();
		}
	};
}
