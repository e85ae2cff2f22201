/*
 * Lists the evaluation submissions waiting for review for the item whose id arrives in the hosting
 * activity's intent. getParams sends only that id, with no page or keyword. MyAdapter draws each
 * submission with its resource, state and deadline. Each row offers a review dialog and a preview.
 * Accept or reject posts to passEvaluateCheck with code 1 or 8, and a success reloads the list.
 * Previews open EvaShowPdfUI for a result, and onActivityResult reloads when it returns result
 * code 2 or 5.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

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
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class PersonalEvaReview extends BasePagerFragment implements View.OnClickListener {
	private MyAdapter adapter;

	@Override
	protected String getUrl() {
		return "selectEvaluateNeedCheck";
	}

	private EvaluateInfo info;

	@Override
	protected void addOtherSearchCondition() {
		// Hides the sort control and adds no filters, because this list depends only on the id.
		sort.setVisibility(View.GONE);

	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Reads the id from the hosting activity's intent, using 0 when it is missing; dealReview
		// sends the same id.
		params.put("id", getActivity().getIntent().getIntExtra("id", 0));
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();

		try {
			info = GsonUtils.fromJson(result, EvaluateInfo.class);

		} catch (Exception e) {

			ToastUtils.show("加载数据失败");
			return;
		}

		if (!isLoadMore) {
			list.clear();
		}
		// Emptiness is judged by the size of the returned list, not by nums.
		if (info.evaluateLessonList.size() == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何评课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.evaluateLessonList);
			// The total is the number of rows loaded so far, not a count from the server.
			setTotal_nums(list.size());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 2 and 5 from the preview screen both reload the list.
		if (resultCode == 2) {

			reLoad();
		}
		if (resultCode == 5) {

			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	/**
	 * Inner adapter that uses the fragment's list, reLoad and startActivityForResult, so the
	 * fragment receives the results from previews.
	 */
	class MyAdapter extends ListViewBaseAdapter<EvaluateLessonList> {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.eva_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.materail = (TextView) convertView.findViewById(R.id.materail);
				holder.show_info = (TextView) convertView.findViewById(R.id.show_info);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Held in a final local so the click listeners below act on this row's item.
			final EvaluateLessonList info = list.get(position);
			holder.title.setText(info.resource_title);
			// Grade and subject are joined with no separator and nulls are skipped; for example, a
			// grade with a null subject shows the grade alone.
			String materail = "";
			if (info.resource_grade != null) {
				materail += info.resource_grade;
			}
			if (info.resource_subject != null) {
				materail += info.resource_subject;
			}
			holder.materail.setText(materail);
			// Codes 1 and 8 match the decisions that dealReview sends; code 0 shows as not
			// reviewed yet.
			switch (info.state) {
				case 0:
					holder.state.setText("未审核");
					break;
				case 1:
					holder.state.setText("已通过");
					break;
				case 8:
					holder.state.setText("已拒绝");
					break;
				default:
					holder.state.setText("");
			}
			holder.group_name.setText("昵称："+info.displayName);
			// A null end time shows "不限"; otherwise the "T" between the date and the time becomes
			// a space.
			holder.time.setText("截止时间：" + (info.end_time == null ? "不限" : info.end_time.replace("T", " ")));
			// The delete view is reused as the review button.
			holder.delete.setText("审核");
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					dialog.setTitle("审核");
					dialog.setMessage("是否接受该评课投稿");
					dialog.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Reject sends decision code 8, and accept below sends 1.
							dealReview(info.id, 8);
						}
					});
					dialog.setPositiveButton("接受", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dealReview(info.id, 1);
						}
					});
					dialog.show();
				}
			});

			holder.show_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (info.resource_path == null) {
						ToastUtils.show("资源不存在");
					} else if (info.resource_path.toLowerCase().endsWith("swf")) {
						Intent intent = new Intent(mContext, EvaShowPdfUI.class);
						intent.putExtra("id", info.id);
						intent.putExtra("eva_doc", true);
						intent.setAction(Intent.ACTION_VIEW);
						// Playback controls are enabled only for states 1 to 5.
						intent.putExtra("have_control", info.state > 0 && info.state < 6);
						intent.putExtra("creater_preview",true);
						intent.putExtra("path", info.resource_path.substring(0, info.resource_path.lastIndexOf(".")) + ".pdf");
						// Request code 1; the reload depends on the result code that the preview
						// returns.
						startActivityForResult(intent,1);
                    } else {
						Intent intent = new Intent(mContext, EvaShowPdfUI.class);
						intent.putExtra("id", info.id);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("eva_video", true);
						intent.putExtra("have_control", info.state > 0 && info.state < 6 ? true : false);
						intent.putExtra("creater_preview",true);
						intent.putExtra("path", info.resource_path);
						startActivityForResult(intent,1);
                    }
				}
			});

			return convertView;
		}

		/**
		 * 处理按钮 接受还是拒绝
		 */
		private void dealReview(int id, int nums) {

			RequestParams params = new RequestParams();
			// The same hosting id as the list request, alongside the submission id and the
			// decision.
			params.put("id", getActivity().getIntent().getIntExtra("id", 0));
			params.put("nums", nums);
			params.put("evaluate_lesson_id", id);
			SokeApi.loadData("passEvaluateCheck", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					try {
						// Utils.isOK decides from the body, and a parse error is treated as a
						// failed operation.
						if (Utils.isOK(responseBody)) {
							reLoad();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					// Reached on transport or HTTP errors, and the list is left unchanged.
					ToastUtils.show("网络异常");
				}
			});
		}


		/**
		 * Caches the row's views in the tag of the recycled row, so findViewById runs only when a
		 * row is inflated.
		 */
		class ViewHolder {
			TextView title;
			TextView time;
			TextView group_name;
			TextView state;
			TextView materail;
			TextView show_info;
			TextView delete;
		}
	}

}
