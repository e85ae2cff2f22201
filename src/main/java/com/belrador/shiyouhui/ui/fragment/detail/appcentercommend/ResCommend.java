/*
 * Shows a paged list of recommended resources. showListView parses the response into SourceInfo,
 * clears the shared list on a refresh, appends on load-more, and switches to the no-data view when
 * nums is 0. A tap opens SourcesDetailUI for a result with needCollect set, and a returned result
 * code of 1 triggers reLoad.
 */
package com.belrador.shiyouhui.ui.fragment.detail.appcentercommend;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.adapter.SourceListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 推荐资源
 */
public class ResCommend extends BasePagerFragment {

	private String path = "getRecommandOfResource.html";
	private SourceInfo soueceInfo;
	private SourceListAdapter adapter;
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_type", sort_type);
		params.put("page.counts",
				getActivity().getIntent().getStringExtra("count"));
		return params;
	}

	@Override
	protected String getUrl() {
		// Hides the sort control, though getParams still sends sort_type.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			soueceInfo = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A refresh empties the list before adding the new page. On load-more, the new page is
		// appended and isLoadMore is reset once the adapter has been notified.
		if (!isLoadMore) {
			list.clear();
		}

		if (soueceInfo.nums == 0) {
			// 没有数据要显示的页面
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView info = (TextView) noDataView.findViewById(R.id.nodata_info);
			info.setText("当前没有任何资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(soueceInfo.nums);
			list.addAll(soueceInfo.resources);
			
			if (adapter != null) {
				// 已经设置了adapter刷新数据
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new SourceListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(position <=list.size()){
							Intent intent = new Intent(getActivity(),
									SourcesDetailUI.class);
							// The raw base type makes list items Object, hence the cast. Position
							// 1 maps to index 0.
							intent.putExtra("itemInfo", (ResourceList) list.get(position-1));
							intent.putExtra("needCollect", true);
							startActivityForResult(intent,1);
						}
						
					}
				});
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 reloads; the request code is not checked.
		if(resultCode ==1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
