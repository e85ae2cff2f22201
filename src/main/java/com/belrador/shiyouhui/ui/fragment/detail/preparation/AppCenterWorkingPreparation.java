/*
 * Lists the user's own coordinated lesson-preparation work in pages, choosing the endpoint from
 * the flag of its host PreparationWorkUI. getUrl refreshes flag on each call, getParams sends only
 * the page number, and showListView parses result into the shared list. Tapping an item opens a
 * preview when its state is 4 or more and a detail screen otherwise. A returned result code of 1
 * reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationWorkUI;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AppCenterWorkingPreparation extends BasePagerFragment {
	private PreparationInfoAdapter adapter;
	private PreparationInfo myPreparationInfo;// 返回数据的jsonBean类
	private String path = "getMyPreparationList.html";
	/**
	 * Copied from the host activity in getUrl. It also decides whether the detail screen receives
	 * verify.
	 */
	public int flag;

	@Override
	protected String getUrl() {
		// The host must be a PreparationWorkUI or this cast fails. Values other than 1, 2 or 3
		// keep the previous path, which starts as getMyPreparationList.html.
		flag = ((PreparationWorkUI) getActivity()).flag;
		switch (flag) {
		case 1: // 待审核
			path = "getCoordinaryInfoVerifyOfMyself";
			break;
		case 2: // 可操作
			path = "getCoordinaryInfoOperationOfMySelef";
			break;
		case 3:
			path = "getCoordinaryInfoReviewersOfMyself";
			break;
		}
		return path;
	}

	@SuppressLint("NewApi")
	@Override
	protected void addOtherSearchCondition() {
		sort.setVisibility(View.GONE);
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		// Runs before parsing so it still happens when a parse error shows a toast and returns
		// early.
		listView.onRefreshComplete();

		try {
			myPreparationInfo = GsonUtils.fromJson(result, PreparationInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// Only a fresh load clears the list, so load-more pages append to it.
		if (!isLoadMore)
			list.clear();
		if (myPreparationInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何相关工作");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(myPreparationInfo.coordinaryInfoTOList);
			setTotal_nums(myPreparationInfo.nums);
			// The adapter and click listener are made on the first non-empty result; later results
			// only notify the adapter.
			if (adapter != null) {
				TLog.log("List=" + myPreparationInfo.coordinaryInfoTOList.size());
				adapter.notifyDataSetChanged();
			} else {
				adapter = new PreparationInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// position is one past the list index, so position 1 maps to list.get(0).
						if (position <= list.size()) {
							if (((CoordinaryInfoTOList) list.get((position - 1))).state >= 4) { // state >= 4 的备课进入预览界面
								Intent intent = new Intent(getActivity(), CoorPreviewUI.class);
								intent.putExtra("id", ((CoordinaryInfoTOList) list.get((position - 1))).id);
								intent.putExtra("info", (CoordinaryInfoTOList) list.get((position - 1)));
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra("flag", -1);
								intent.putExtra("groupPre", true);
								startActivityForResult(intent, 1);
							} else {// 其余的都进入到详情界面
								// The detail screen always gets flag 1, and it also gets verify
								// true for the reviewer list (flag 3).
								Intent intent = new Intent(getActivity(), PreparationDetailUI.class);
								intent.putExtra("flag", 1);
								if (flag == 3)
									intent.putExtra("verify", true);
								intent.putExtra("itemInfo", (CoordinaryInfoTOList) list.get((position - 1)));
								startActivityForResult(intent, 1);
							}

						}
					}
				});
			}

			// Reset after every non-empty result, whether the adapter was new or reused.
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	/**
	 * Both the preview and the detail screen are started with request code 1, and a result code of
	 * 1 from either reloads the list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
