/*
 * Shows the plans of one group, paged from "selectCoordinaryPlanByGroupId.html" with the group id
 * and the current page. getUrl reads the group id and the is_creater flag from the host activity's
 * intent, and getParams sends that id, so getUrl must run first or the request carries 0. Creators
 * get edit and delete actions whose visibility depends on each plan's state. Every user can open a
 * detail screen, and a result code of 1 from it reloads the list. A confirmed delete removes the
 * row locally without reloading.
 */
package com.belrador.shiyouhui.ui.fragment.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryPlan;
import com.belrador.shiyouhui.bean.CoordinaryPlans;
import com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PreGroupPlanFragment extends BasePagerFragment {

	private CoordinaryPlans info;
	private MyAdapter adapter;
	private int id;
	private boolean is_creater;

	/**
	 * Pages by group id and the inherited currentPage; id is only assigned in getUrl.
	 */
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.lesson_group_id", id);
		params.put("page.currentPage", this.currentPage);
		return params;
	}

	protected String getUrl() {
		this.sort.setVisibility(View.GONE);
		// The id falls back to -1 when the extra is missing, and is_creater falls back to false,
		// which hides edit and delete on every row.
		id = getActivity().getIntent().getIntExtra("id", -1);
		is_creater = getActivity().getIntent().getBooleanExtra("is_creater", false);
		return "selectCoordinaryPlanByGroupId.html";
	}

	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, CoordinaryPlans.class);
		} catch (Exception e) {
			switchView(NetState.STATE_ERROR);
			return;
		}

		if (!isLoadMore) {
			list.clear();
		}
		list.addAll(info.coordinaryPlans);
		// The total is the server-reported nums, not the size of this page.
		setTotal_nums(info.nums);
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("该备课组未发布过计划");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			// isLoadMore is cleared only when rows are shown, not on an empty result.
			if (isLoadMore) {
				isLoadMore = false;
			}
		}

	}

	class MyAdapter extends ListViewBaseAdapter<CoordinaryPlan> {

		public MyAdapter(List<CoordinaryPlan> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.planlist_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
				holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
				holder.update = (TextView) convertView.findViewById(R.id.update);
				holder.show = (TextView) convertView.findViewById(R.id.show);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				// update and delete are made visible again only inside the creator branch of
				// binding, so for non-creators hiding them once at inflation keeps them hidden on
				// recycled rows.
				if (!is_creater) {
					holder.delete.setVisibility(View.GONE);
					holder.update.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final CoordinaryPlan info = list.get(position);
			holder.title.setText("标题：" + info.title);
			// Replacing "T" turns a value shaped like yyyy-MM-ddTHH:mm into yyyy-MM-dd HH:mm;
			// replace is called on create_time and latest_time, so both must be non-null.
			holder.create_time.setText("创建时间：" + info.create_time.replace("T", " "));
			holder.end_time.setText("截止时间：" + info.latest_time.replace("T", " "));
			// Only states 0, 1 and 2 set the label, shown as not executed, executed and expired.
			if (info.state == 0) {
				holder.state.setText("状态：未执行");
			} else if (info.state == 1) {
				holder.state.setText("状态：已执行");
			} else if (info.state == 2) {
				holder.state.setText("状态：已过期");
			}
			if (is_creater) {
				// Expired plans (state 2) cannot be edited; editing opens the detail screen with
				// flag 2, the plan id and its group id, without waiting for a result.
				if (info.state == 2) {
					holder.update.setVisibility(View.GONE);
				} else {
					// recycled rows may have been hidden for an expired plan
					holder.update.setVisibility(View.VISIBLE);
					holder.update.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, PreGroupPlanDetailUI.class);
							intent.putExtra("flag", 2);
							intent.putExtra("id", info.id);
							intent.putExtra("group_id", info.lesson_group_id);
							startActivity(intent);
						}
					});
				}
				// Only state 0 plans can be deleted; the button is set visible or gone on every
				// bind because recycled rows keep the previous plan's visibility.
				if (info.state > 0) {
					holder.delete.setVisibility(View.GONE);
				} else {
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("你确定要删除该计划吗？");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The response "state" maps "1" to deleted, "2" to no
									// permission, "3" to already deleted, "4" to already executed,
									// "5" to already expired and anything else to a server error;
									// an unparsable body shows a data error.
									SokeApi.loadData("deleteCoordianryPlan.html",
											new RequestParams("id", Integer.valueOf(info.id)),
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
													try {
														String state = new JSONObject(new String(responseBody)).getString("state");
														if ("1".equals(state)) {
															// Removes the row at the position captured when it
															// was bound, then refreshes the adapter, with no
															// server reload.
															list.remove(position);
															notifyDataSetChanged();
														} else if ("2".equals(state)) {
															ToastUtils.show("没有权限");
														} else if ("3".equals(state)) {
															ToastUtils.show("当前计划已经删除");
														} else if ("4".equals(state)) {
															ToastUtils.show("当前计划已经执行");
														} else if ("5".equals(state)) {
															ToastUtils.show("当前计划已经过期");
														} else {
															ToastUtils.show("服务器异常");
														}
													} catch (Exception e) {
														ToastUtils.show("数据错误");
													}
												}

												@Override
												public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
													ToastUtils.show("网络错误");
												}
											});
								}
							});
							builder.show();
						}
					});
				}
			}
			// Any user can view a plan; flag 3 with request code 1 lets the detail screen ask for
			// a reload through onActivityResult.
			holder.show.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PreGroupPlanDetailUI.class);
					intent.putExtra("flag", 3);
					intent.putExtra("id", info.id);
					startActivityForResult(intent, 1);
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's views in the convertView tag so a recycled row skips findViewById.
		 */
		class Holder {
			TextView title;
			TextView create_time;
			TextView end_time;
			TextView update;
			TextView show;
			TextView state;
			TextView delete;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 triggers a reload, whatever the request code.
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
