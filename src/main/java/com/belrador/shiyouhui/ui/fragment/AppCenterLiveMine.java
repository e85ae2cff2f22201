/*
 * Lists the current user's own live listening lessons as one page of the shared pager-list base
 * fragment. The base class requests the relative path from getUrl with the paging values from
 * getParams. It then calls showListView, which parses the stored response into ListenInfo, refills
 * or appends to the inherited list, and switches between the list and the no-data view. Tapping a
 * row opens ListenDetailUI for a result, and onActivityResult edits the list by the returned index
 * or reloads it.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.ui.activity.detail.ListenDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListenInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AppCenterLiveMine extends BasePagerFragment{
	private String path;
	private ListenInfo info;
	private ListenInfoAdapter adapter;
	

	public AppCenterLiveMine() {
		super();
		path = "getListenLiveInfoOfMyself.html";
	}

	@Override
	protected String getUrl() {
		// Hiding the sort control is a side effect of building the URL, yet sort_type is still
		// sent with every request in getParams.
		sort.setVisibility(View.GONE);
		return path;
	}
	@Override
	protected View initView() {
		return super.initView();
	}
	
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try{
			// On a parse failure the method shows a toast and returns, leaving list and isLoadMore
			// untouched; the refresh indicator was already cleared above.
			info = GsonUtils.fromJson(result, ListenInfo.class);
		}catch(Exception e){
			ToastUtils.show("数据错误 ");
			return;
		}
		if (!isLoadMore){	//不是加载更多时,清空列表重新开始
			list.clear();
		}
		setTotal_nums(info.nums);
		// A count of zero shows the no-data view and adds nothing, so a refresh that returns zero
		// leaves the just-cleared list empty.
		if (info.nums == 0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("您还没有发布任何听课");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.listenLessons);
			// The adapter and click listener are created once, on the first non-empty response,
			// and later responses only notify it. isLoadMore is reset only in this branch.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore = false;
				}
			}else{
				adapter = new ListenInfoAdapter(list,getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row positions run one above list indexes: position 3 opens list.get(2),
						// and index 2 goes along as "position" so the detail screen can hand it
						// back.
						if(position<=list.size()){
							Intent intent = new Intent(getActivity(),ListenDetailUI.class);
							intent.putExtra("itemInfo", (ListenLessons) list.get(position-1));
							intent.putExtra("position", position-1);
							startActivityForResult(intent, 1);
						}

					}
				});
			}

		}
	}

	//刷新列表
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Detail results: code 2 removes the item at the returned index, code 1 replaces it with
		// the returned "info" lesson, and code 3 reloads the whole list.
		if(resultCode==2){   //删除条目
			
			TLog.log("position=" + data.getIntExtra("position", -1));
			list.remove(data.getIntExtra("position", -1));
			adapter.notifyDataSetChanged();
		}
		if(resultCode==1){   //当有更新时

			TLog.log("position=" + data.getIntExtra("position", -1));
			list.set(data.getIntExtra("position", -1), (ListenLessons) data.getSerializableExtra("info"));
			adapter.notifyDataSetChanged();
		}
		if(resultCode==3){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams(); 
		params.put("page.currentPage", currentPage);
		params.put("page.order_type", sort_type);
		return params;
	}

}
