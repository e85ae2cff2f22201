/*
 * Shows a paged list of organization point records. getUrl and getParams supply the endpoint and
 * the current page number. showListView parses the JSON result into OrgPointsInfo and either
 * replaces or appends rows, depending on isLoadMore. The adapter and item click listener are
 * created on the first non-empty result and reused afterwards. needRefresh lets other code ask for
 * a reload on the next onStart.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgPointsInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgPointDetailUI;
import com.belrador.shiyouhui.ui.adapter.OrgPointAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class OrgnazitionPoint extends BasePagerFragment {

	public OrgPointsInfo info;
	public OrgPointAdapter adapter;
	public boolean needRefresh=false;

	@Override
	protected String getUrl() {
		// Hides the sort control as a side effect each time the URL is requested.
		sort.setVisibility(View.GONE);
		return "selectOrgPoint.html";
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			Gson gson = new Gson();
			// If parsing fails, a toast is shown and the earlier rows stay in place, because
			// clearing happens later.
			info = gson.fromJson(result, OrgPointsInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			// Rows are cleared only on a fresh load, so a load-more result is appended.
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何机构积分信息");
			return;
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.userPoints);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new OrgPointAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Click positions are one ahead of list indices, so position 1 opens the
						// first entry.
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(), OrgPointDetailUI.class);
							intent.putExtra("itemInfo", (OrgPointsInfo.UserPoints) list.get(position - 1));
							startActivity(intent);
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

	public List<OrgPointsInfo.UserPoints> getInfo() {
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads once when flagged, then clears the flag.
		if(needRefresh ){
			initData();
			needRefresh=false;
		}
	}
}
