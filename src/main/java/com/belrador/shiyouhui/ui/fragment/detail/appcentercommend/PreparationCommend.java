/*
 * Shows a paged list of recommended lesson preparations. The base class builds the request from
 * getUrl and getParams and hands the response text to showListView. showListView parses
 * PreparationInfo, refreshes or appends to the shared list, and shows the no-data view when nums
 * is 0. Tapping a row opens either a preview or a detail screen, depending on the item's state.
 */
package com.belrador.shiyouhui.ui.fragment.detail.appcentercommend;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 推荐备课
 */
public class PreparationCommend extends BasePagerFragment<CoordinaryInfoTOList> {

	public String path = "getRecommandOfCoordinaryInfo.html";
	private PreparationInfo myPreparationInfo;
	public PreparationInfoAdapter adapter;

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// No order_type is sent here, unlike the evaluation, listening and resource lists.
		params.put("page.counts",getActivity().getIntent().getStringExtra("count"));
		return params;
	}

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			myPreparationInfo = GsonUtils.fromJson(result, PreparationInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		if (myPreparationInfo.nums == 0) {
			noDataView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			TextView info = (TextView) noDataView.findViewById(R.id.nodata_info);
			info.setText("您当前没有任何备课");
		} else {
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			setTotal_nums(myPreparationInfo.nums);
			list.addAll(myPreparationInfo.coordinaryInfos);
			// The adapter and click listener are created only on the first non-empty response.
			// Later responses change list in place and notify the adapter.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new PreparationInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// Row positions count from 1, so position 1 reads index 0.
						if(position<=list.size()){
							CoordinaryInfoTOList coordinaryInfoTOList = list
									.get(position - 1);
								// 状态为4及以上时进入预览，否则进入详情
								if (coordinaryInfoTOList.state >=4) {
									// Example: state 4 or 5 opens CoorPreviewUI for a result with
									// flag -1, while state 3 opens PreparationDetailUI with flag 3
									// and expects no result. This class defines no
									// onActivityResult of its own.
									Intent intent = new Intent(getActivity(),CoorPreviewUI.class);
									intent.putExtra("id", coordinaryInfoTOList.id);
									intent.putExtra("info", coordinaryInfoTOList);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra("flag", -1);
									startActivityForResult(intent, 1);

								}else{
									Intent intent = new Intent(getActivity(),
											PreparationDetailUI.class);
									intent.putExtra("flag", 3);
									intent.putExtra("itemInfo", coordinaryInfoTOList);
									startActivity(intent);
								}
						}
					}
				});
			}
		}
	}
}
