/*
 * Shows a paged list of preparation groups, using the sort-field spinner and search box supplied
 * by BasePagerFragment. Choosing a sort label stores the matching column key in file. getParams
 * sends that key with the sort order, page and search text, and showListView parses result into
 * list, building the adapter and click handler on the first load with rows. Pressing search
 * switches path to a second endpoint before reloading, and a detail screen that returns result
 * code 1 triggers a reload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationGroupAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.ToastUtils;

public class TotalPreparationGroup extends BasePagerFragment {

	private PreparationGroupAdapter adapter;
	private PreparationGroupInfo myPreparationInfo;
	/**
	 * Index-aligned with files: the label at position i selects column key files[i], so 成员数 at 4
	 * gives w.group_count.
	 */
	private String[] files_name = { "创建时间", "备课组名", "编号", "创建人", "成员数", "所属机构" };
	private String[] files = { "w.create_time", "w.group_name", "w.id",
			"w.display_name", "w.group_count", "o.org_name" };
	private String path = "getAllLessonGroupList.html";
	/**
	 * Null until the spinner reports a selection; sent as page.order_filed.
	 */
	String file ;
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		et.setHint("备课组名/所属机构/创建人/编号");
		order_file.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				file = files[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The endpoint change holds for all later loads, including pull-up paging.
				path = "getMyOrderAllLessonGroup.html";
				reLoad();
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.order_filed",file);
		
		params.put("end_time","");
		params.put("page.currentPage",currentPage);
		params.put("start_time","");
		params.put("page.order_type",sort_type);
		params.put("defaultString", et.getText().toString());
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		Gson gson = new Gson();
		// A parse failure or a null result shows a toast and switches to the error state without
		// touching the list.
		try {
			myPreparationInfo = gson.fromJson(result, PreparationGroupInfo.class);
		} catch (JsonParseException e) {
			myPreparationInfo = null;
		}
		if (myPreparationInfo == null) {
			ToastUtils.show("数据异常");
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}
		// A fresh load drops the old rows; a load-more keeps them and appends.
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
			} else if (adapter == null) {
				adapter = new PreparationGroupAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// Position p opens group p-1. The group is sent as itemInfo, and a result
						// is requested so that onActivityResult can reload.
						if (position <= list.size()) {

							Intent intent = new Intent(getActivity(),
									PreparationGroupDetailUI.class);

							intent.putExtra("itemInfo", (UserGroupTOList) list.get(position - 1));
							startActivityForResult(intent, 1);
						}

					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the detail screen reloads the list.
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
