/*
 * Lists lesson-preparation groups for approval, sending search text, sort field and sort direction
 * with each request. onViewCreated wires the sort spinner and the search button, and both feed
 * getParams through shared fields. reLoad runs the inherited request again with those values.
 * showListView parses the response, fills the shared list, and opens the group detail screen in
 * verify mode when a row is tapped.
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

/**
 * 审批备课组页面
 */
public class VrifyGroup extends BasePagerFragment{
	/**
	 * These two arrays are parallel: files_name[i] is the label shown in the spinner and files[i]
	 * is the column sent for it. Both must keep the same length and order.
	 */
	private String[] files_name={"创建时间","备课组名","编号","创建人","成员数","所属机构"};
	private String[] files={"e.create_time","e.group_name","e.id","e.display_name","e.group_count","o.org_name"};
	private PreparationGroupInfo info;
	/**
	 * Stays null until onItemSelected first runs; it is sent as page.order_filed.
	 */
	String file;
	private PreparationGroupAdapter adapter;
	@Override
	protected String getUrl() {
		return "peerReviewingofLessongroup";
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		et.setHint("备课组名/所属机构/创建人/编号");
		//设置排序相关
		order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, selecting position 1 sets file to "e.group_name".
				file=files[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search only reloads. The text, sort field and sort type are read later, in
				// getParams.
				reLoad();
			}
		});
	}
	
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info=GsonUtils.fromJson(result, PreparationGroupInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			return;
		} 
		if(!isLoadMore){
			list.clear();
		}
		if(info.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView nodata_info=(TextView) noDataView.findViewById(R.id.nodata_info);
			nodata_info.setText("您当前没有任何备课组");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.lessonGroupList);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore=false;
				}
			}else{
				adapter=new PreparationGroupAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						//跳转到详情页面
						if(position<=list.size()){
							Intent it=new Intent(getActivity(),PreparationGroupDetailUI.class);
							it.putExtra("itemInfo", (UserGroupTOList) list.get(position-1));
							it.putExtra("verify", true);
							startActivityForResult(it, 1);
						}
					}
				});
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params=new RequestParams();
		params.put("page.order_filed", file);
		// Both time bounds are sent empty, and defaultString carries the search box text as typed.
		params.put("end_time", "");
		params.put("page.currentPage", currentPage);
		params.put("start_time", "");
		params.put("page.order_type", sort_type);
		params.put("defaultString", et.getText().toString());
		return params;
	}
	
}
