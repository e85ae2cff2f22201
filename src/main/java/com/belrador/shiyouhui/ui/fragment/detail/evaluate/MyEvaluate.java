/*
 * Shows a paged list of lessons the user can evaluate, filtered by resource type, evaluation state
 * and a keyword. The base fragment sends the request built from getUrl and getParams, then calls
 * showListView with the response text in result. showListView parses that text into EvaluateInfo
 * and fills the shared list. The adapter is created once and later only notified. Spinner
 * selections and the search button call reLoad. Coming back from EvaluateUI with result code 1
 * also reloads.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateUI;
import com.belrador.shiyouhui.ui.adapter.EvaluateAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyEvaluate extends BasePagerFragment {
	/**
	 * Request path returned by getUrl; it is relative, so the base fragment resolves it.
	 */
	private String path = "getEvaluateLessonListInfo";

	private EvaluateInfo info;
	private EvaluateAdapter adapter;
	/**
	 * The spinner position in these two arrays is what getParams sends, so the order of entries
	 * must not change.
	 */
	private String[] res_types = new String[]{"全部","备课", "说课", "听课", "资源","本地上传"};
	private String[] state_types = new String[]{"全部","未评", "已评", "已截止"};

	@Override
	protected void addOtherSearchCondition() {
		et.setHint("标题/评课组");
		// order_file holds the resource type here, not a sort field.
		order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, res_types));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		order_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, state_types));
		order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reLoad();
			}
		});

	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();

		params.put("page.currentPage", currentPage);
		// As in ReleaseEvaluate: type position 0 ("全部") sends no filter, any other its index; the
		// state positions send the codes "" (全部), 1 (未评), 2 (已评) and 5 (已截止).
		params.put("page.type", order_file.getSelectedItemPosition() == 0 ? "" : order_file.getSelectedItemPosition());
		params.put("state", new String[]{"", "1", "2", "5"}[order_type.getSelectedItemPosition()]);
		params.put("page.defaultString", et.getText().toString());
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		// Stops the refresh indicator before parsing, so it stops even when parsing fails.
		listView.onRefreshComplete();
		try {
			// If parsing throws, the method shows a toast and returns, and the list stays as it
			// was.
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {

			ToastUtils.show("加载数据失败");
			return;
		}

		// A fresh load replaces the rows; a load-more appends to them.
		if (!isLoadMore) {
			list.clear();
		}
		// nums is the server's total count, so zero shows the empty view instead of the list.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前您没有课可评");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Gives the base fragment the total it uses for paging.
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessonList);
			// The adapter wraps this same list object, so a notify is enough to show the new rows.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				// Resets the flag so the next request replaces rows unless load-more is set again.
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				// The first non-empty result creates the adapter and the click listener, and this
				// happens only once.
				adapter = new EvaluateAdapter(list, getActivity());
				listView.setAdapter(adapter);
               listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					// Positions count one ahead of list indexes, so position 1 opens list.get(0).
					if (position <= list.size()) {
						Intent intent = new Intent(getActivity(), EvaluateUI.class);
						intent.putExtra("itemInfo", (EvaluateLessonList) list.get(position - 1));
						// Request code 1; onActivityResult checks only the result code.
						startActivityForResult(intent, 1);
					}
				}
			});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {

			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
