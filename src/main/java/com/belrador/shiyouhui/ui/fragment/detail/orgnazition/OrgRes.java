/*
 * Shows the resources shared by the organization open in the hosting OrgIndexUI as one page of the
 * base pager fragment's list. The base class fetches from the URL and params given here, then
 * calls showListView. showListView parses the reply into SourceInfo and replaces the list. It then
 * either shows a no-data message or binds a single SourceListAdapter whose rows open
 * SourcesDetailUI.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgIndexUI;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.adapter.SourceListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;

/**
 * 机构首页 里面的所拥有的资源
 */
public class OrgRes extends BasePagerFragment{

	private SourceListAdapter adapter;
	private SourceInfo info;
	@Override
	protected String getUrl() {
		// Hiding the sort control is a side effect of the URL lookup, so it happens whenever the
		// base class asks for the URL.
		sort.setVisibility(View.GONE);
		return "selectOrgShareResourceByOrgId.html";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The cast requires the host activity to be OrgIndexUI, and page 1 with 8 items is always
		// requested, so this list has no paging.
		params.put("page.org_id",((OrgIndexUI)getActivity()).info.id);
		params.put("page.currentPage", 1);
		params.put("page.perPageCount", 8);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure the error view is shown and the previous list is left untouched.
			info = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}

		// The list is rebuilt from scratch on every response rather than appended to.
		list.clear();
		setTotal_nums(info.nums);
		list.addAll(info.resourceList);
		
		// no data
		if(list.size()==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("该机构暂无资源");
		}else{
			
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			if (adapter == null) {
				adapter = new SourceListAdapter(list,getActivity());
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
						// The click position is one more than the list index, so row position 1
						// maps to list.get(0).
						if(position<=list.size()){
							Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
							intent.putExtra("itemInfo", (ResourceList) list.get(position-1));
							startActivityForResult(intent, 1);
						}
					}
				});
				
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		
	}
}
