/*
 * Lists the organizations the user manages, paged through the inherited fragment, and opens the
 * detail screen for a tapped one. The list is fetched again in two cases: the detail screen
 * returns result code 5, or another component sets needRefresh before this fragment starts.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.OrginazitionListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 机构详情 -- 我的机构 -- 管理机构
 *
 */
public class OrgManager extends BasePagerFragment {
	
	private OrginazitionListAdapter adapter;
	private OrgnazitionInfo info;
	/**
	 * Public so other code can request a reload; onStart consumes it once.
	 */
	public boolean needRefresh=false;

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "mymanageOrgInfoList.html";
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		
		try {
			info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		if(!isLoadMore){
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何可管理的机构");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.orgInfoToList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore=false;
				}
			} else {
				adapter = new OrginazitionListAdapter(list, getActivity());
				// The manage flag is set before the adapter is attached to the list.
				adapter.manage=true;
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions are one ahead of list indexes, so position 1 opens list item
						// 0.
						if(position<=list.size()){
						Intent itnt=new Intent(getActivity(),
								OrgnazitionDetailUI.class);
						itnt.putExtra("itemInfo", (OrgnazitionInfo.OrgInfoToList) list.get(position-1));
						itnt.putExtra("type", 2);
						// Opens the detail screen in mode 2 with request code 2; its result comes
						// back to onActivityResult.
						startActivityForResult(itnt, 2);
						}
					}
				});
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
	
		return params;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 5 reloads; the request code is not checked.
		if(resultCode==5){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onStart() {
		super.onStart();
		if(needRefresh){
			reLoad();
			// Cleared after reloading so one request causes one reload.
			needRefresh=false;
		}
	}
}
