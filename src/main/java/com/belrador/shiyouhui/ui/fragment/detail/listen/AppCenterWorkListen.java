/*
 * Lists the current user's own live sessions, page by page, from "getListenLiveInfoOfMyself.html".
 * showListView parses the result into the shared list; a zero total shows the no-data view
 * instead. Tapping a row opens ListenDetailUI for result with the item and its list index.
 * onActivityResult then removes, replaces or reloads rows depending on the result code.
 */
package com.belrador.shiyouhui.ui.fragment.detail.listen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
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

public class AppCenterWorkListen extends BasePagerFragment {

	private ListenInfoAdapter adapter;
	private ListenInfo info;
	private String path = "getListenLiveInfoOfMyself.html";


	@Override
	protected String getUrl() {
		// Hides the sort control each time the base fragment asks for the URL.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected void showListView() {
		
		listView.onRefreshComplete();

		try {
			info = GsonUtils.fromJson(result, ListenInfo.class);

		} catch (Exception e) {
			ToastUtils.show("数据错误 ");
			return;
		}
		if (isLoadMore == false) {
			list.clear();
		}
		// The list was already cleared above on a refresh, so a zero total leaves no rows behind
		// the no-data view.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您没有任何直播");
			return;
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.listenLessons);
			// After the first load the existing adapter is refreshed, and the click listener set
			// below is not attached again.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
				return;
			}

			adapter = new ListenInfoAdapter(list, getActivity());
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position minus one is the list index; it is also passed along so the detail
					// screen can return it.
					if (position <= list.size()) {
						Intent intent = new Intent(getActivity(),
								ListenDetailUI.class);
						intent.putExtra("itemInfo",
								(ListenLessons) list.get(position - 1));
						intent.putExtra("position", position - 1);
						startActivityForResult(intent, 1);
					}

				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 2 removes the row at the returned index, result 1 replaces it with the returned
		// "info", and result 3 reloads everything.
		if (resultCode == 2) {

			TLog.log("position=" + data.getIntExtra("position", -1));
			list.remove(data.getIntExtra("position", -1));
			adapter.notifyDataSetChanged();
		}
		if (resultCode == 1) {
			TLog.log("position=" + data.getIntExtra("position", -1));
			list.set(data.getIntExtra("position", -1),
					(ListenLessons) data.getSerializableExtra("info"));
			adapter.notifyDataSetChanged();
		}
		if (resultCode == 3) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		return params;
	}
}
