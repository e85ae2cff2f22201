/*
 * Shows a paged list of evaluations the user has already made, with a sort field, a resource-type
 * filter and a keyword. The sort field spinner only stores its choice, which is sent on the next
 * search. The type spinner is inflated from eva_kind, inserted at the top of the root layout, and
 * reloads as soon as it changes. showListView parses EvaluateInfo into the shared list. A tapped
 * row opens EvaluateUI in read mode through the flag extra, not for a result.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class MyEvaluated extends BasePagerFragment {
	private Spinner res_type;
	/**
	 * Parallel to files: the label at index i sends files[i], so choosing "标题" at index 1 sends
	 * "title".
	 */
	private String[] files_name = new String[]{"评课时间", "标题", "类型", "评课组", "发布人", "年级", "学科"};
	private String path = "selectMyEvaluateRecord.html";
	/**
	 * The sort field sent before any sort spinner selection is made.
	 */
	String file = "create_time";
	private EvaluateInfo info;
	private EvaluateAdapter adapter;
	private String[] files = new String[]{"create_time", "title", "type", "evaluate_group_name", "create_display_name", "grade", "subject"};
	/**
	 * The selected index is sent as the type, except index 0, which sends an empty string; for
	 * example index 3 sends "3".
	 */
	private String[] res_types = new String[]{"所有类型", "集体备课", "二次备课", "说课案", "资源", "听课案"};
	private String type = "";

	@Override
	protected void addOtherSearchCondition() {
		et.setHint("标题/发布人/评课组");
		order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, files_name));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Does not reload; the new field takes effect at the next search or reload.
				file = files[i];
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
		View kind = View.inflate(getActivity(), R.layout.eva_kind, null);
		// Expects the Spinner to be the first child of the res_type LinearLayout in eva_kind.
		res_type = (Spinner) ((LinearLayout) kind.findViewById(R.id.res_type)).getChildAt(0);
		res_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, res_types));
		res_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i == 0) {
					type = "";
				} else {
					type = i + "";
				}
				reLoad();
			}


			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		((LinearLayout) rootView).addView(kind, 0);
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The key is spelled "order_filed" as the request expects.
		params.put("page.order_filed", file);
		// Both date bounds are sent empty, so results are never limited by date.
		params.put("page.create_time_end", "");
		params.put("page.currentPage", currentPage);
		params.put("page.create_time_start", "");
		// sort_type comes from the base fragment's sort control.
		params.put("page.order_type", sort_type);
		params.put("page.type", type);
		params.put("page.defaultString", et.getText().toString());
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {

			e.printStackTrace();
			ToastUtils.show("加载数据失败");
			return;
		}

		// Replaces rows on a fresh load and appends them on a load-more.
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您还没有评过任何课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Passes the server total to the base fragment for paging.
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessonList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new EvaluateAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
						// Positions count one ahead of list indexes, so position 1 opens
						// list.get(0).
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(), EvaluateUI.class);
							intent.putExtra("itemInfo", (EvaluateLessonList) list.get(position - 1));
							// flag true is passed to EvaluateUI; because startActivity is used,
							// returning does not trigger a reload.
							intent.putExtra("flag", true);
							startActivity(intent);
						}
					}
				});
			}
		}
	}
}
