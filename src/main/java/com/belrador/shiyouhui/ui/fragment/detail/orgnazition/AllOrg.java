/*
 * Pages through all organisations, with a spinner to choose the sort column and a search button
 * that switches to a search endpoint. The base pager fragment calls getUrl and getParams to fetch
 * a page and showListView to render it into list. path decides which endpoint is used, and
 * getParams adds the search fields only for the search endpoint.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.OrginazitionListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AllOrg extends BasePagerFragment{
	public OrginazitionListAdapter adapter;
  private OrgnazitionInfo info;
  public boolean needRefresh = false;
	/**
	 * Parallel to files: the spinner shows these labels and the selected position indexes files,
	 * e.g. position 2 picks "m.org_province".
	 */
	private String[] files_name = new String[]{
			"创建时间","机构名","省份","地级市","县区","创建者"
	};
	private String[] files = new String [] {
			"m.create_time","m.org_name","m.org_province","m.org_city","m.org_town","m.user_stag"
	};
	public AllOrg() {
	}

	@Override
	protected String getUrl() {
		return path;
	}

	/**
	 * Field initialisers run during construction even though this one is declared after getUrl, so
	 * getUrl returns the list endpoint until the first search tap.
	 */
	private String path = "allOrgInfoList.html";
	String file = "m.create_time";
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal,files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				file = files[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				path = "getOrderAllOrg.html";
				// Resetting to page 1 makes a search start from its first page, and showListView
				// then replaces the old rows because no load-more is in progress.
				currentPage =1;
				initData();
			}
		});
	}
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {

			info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// A count of zero shows the no-data view and returns before the total is set or rows are
		// added.
		if(info.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何人创建机构");
			return;
		}
		noDataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		
		setTotal_nums(info.nums);
		
		
		list.addAll(info.orgInfoToList);

		// The adapter and click listener are created once; later pages only notify the adapter,
		// and isLoadMore is cleared once a load-more page is shown.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (isLoadMore) {
				isLoadMore = false;
			}

		} else {
			adapter = new OrginazitionListAdapter(list, getActivity());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position <= list.size()) {
						Intent intent = new Intent(getActivity(), OrgnazitionDetailUI.class);
						// The click position is shifted down by one before indexing list, so
						// position 1 opens list.get(0), and that index is also sent as "position".
						intent.putExtra("itemInfo", (OrgnazitionInfo.OrgInfoToList) list.get(position - 1));
						intent.putExtra("type", 3);
						intent.putExtra("position", position - 1);
						startActivityForResult(intent, 0);
					}
				}
			});
		}
	}
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Search fields are sent with every request once a search tap has switched to the search
		// endpoint, including later pages and refreshes.
		if("getOrderAllOrg.html".equals(path)){
			params.put("page.order_filed", file);
			params.put("end_time", "");
			params.put("start_time", "");
			params.put("page.order_type", sort_type);
			params.put("defaultString", et.getText().toString());
		}
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	public void onStart() {
		super.onStart();
		// When needRefresh is true, the next onStart reloads the list and clears the flag, so each
		// request gives one reload.
		if(needRefresh){
			reLoad();
			needRefresh = false;
		}
	}
}
