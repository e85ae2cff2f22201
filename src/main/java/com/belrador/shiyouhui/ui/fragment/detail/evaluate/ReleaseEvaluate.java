/*
 * Shows the current user's published lesson evaluations as a paged list, filtered by resource
 * type, evaluation state and a title keyword. BasePagerFragment drives the loading: it asks getUrl
 * and getParams for the request, then calls showListView to parse the shared result into the
 * inherited list. Each spinner change, a search tap and every onResume call reLoad, so the list is
 * always refetched with the filters as they stand. Each row can open the resource in one of two
 * viewers or ask to delete the entry, and a confirmed delete reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的评课：发布的评课
 */
public class ReleaseEvaluate extends BasePagerFragment implements View.OnClickListener {

	private MyAdapter adapter;
	/**
	 * Spinner positions index these labels, and getParams reads only the positions, so reordering
	 * an entry changes what is sent.
	 */
	private String[] res_types = { "全部", "备课", "说课", "听课", "资源", "本地上传" };
	/**
	 * Position 0 means no state filter; positions 1 to 7 are translated to the server's state
	 * codes in getParams, not sent as they are.
	 */
	private String[] state_types = { "全部", "未评", "已评", "已截止", "审核中", "已结算", "已关闭", "被拒绝" };
	private EvaluateInfo info;

	@Override
	protected String getUrl() {
		return "getMyEvaluateLesson.html";
	}

	@Override
	protected void addOtherSearchCondition() {
		et.setHint("标题");

        order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, res_types));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        order_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, state_types));
		order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reLoad();
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("page.currentPage", currentPage);
		// Position 0 sends an empty type, meaning no type filter; any other position is sent as
		// the type number itself, so position 2 sends 2.
		requestParams.put("page.type", order_file.getSelectedItemPosition() == 0 ? "" :
			order_file.getSelectedItemPosition());
		String state = "";
		// Spinner order differs from the server's state codes, e.g. position 4 sends "0" and
		// position 5 sends "7", which getView shows again as the same labels.
		switch (order_type.getSelectedItemPosition()) {
		case 0:
			state = "";
			break;
		case 1:
			state = "1";
			break;
		case 2:
			state = "2";
			break;
		case 3:
			state = "5";
			break;
		case 4:
			state = "0";
			break;
		case 5:
			state = "7";
			break;
		case 6:
			state = "6";
			break;
		case 7:
			state = "8";
			break;
		}
		requestParams.put("state", state);
		requestParams.put("page.defaultString", et.getText().toString());
		return requestParams;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// A parse failure returns early and leaves the list and the views as they were.
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {
			ToastUtils.show("加载数据失败");
			return;
		}
		// A fresh load replaces the rows and a load-more appends, because both write into the same
		// inherited list.
		if (!isLoadMore) {
			list.clear();
		}
		// With zero results the list is hidden and a message is shown; during a load-more the old
		// rows stay in the list but are not visible.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您没有发布任何评课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessonList);
			// The adapter is created once around the shared list, so later loads only notify it;
			// isLoadMore is reset only on this path.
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
	public void onClick(View v) {
	}

	class MyAdapter extends ListViewBaseAdapter {
		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View-holder reuse: a recycled row keeps its holder in its tag, so the views are
			// looked up only once per inflated row.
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

			final EvaluateLessonList info = (EvaluateLessonList) list.get(position);
			holder.title.setText(info.title);
			String materail = "";
			// Grade and subject are joined with no separator, and a null part is left out, so both
			// null gives an empty label.
			if (info.resource_grade != null) {
				materail += info.resource_grade;
			}
			if (info.resource_subject != null) {
				materail += info.resource_subject;
			}
			holder.materail.setText(materail);
			// State code 4 clears the label; the other codes match the labels used in the filter
			// spinner.
			switch (info.state) {
			case 0:
				holder.state.setText("审核中");
				break;
			case 1:
				holder.state.setText("未评");
				break;
			case 2:
				holder.state.setText("已评");
				break;
			case 3:
				holder.state.setText("已过期");
				break;
			case 4:
				holder.state.setText("");
				break;
			case 5:
				holder.state.setText("已截止");
				break;
			case 6:
				holder.state.setText("已关闭");
				break;
			case 7:
				holder.state.setText("已结算");
				break;
			case 8:
				holder.state.setText("被拒绝");
				break;
			}
			// Open entries have no group; a closed entry whose group name is null is shown as
			// belonging to a closed group.
			if (info.is_open == 1) {
                holder.group_name.setText("评课组：无");
            } else {
                holder.group_name.setText("评课组："
                        + (info.evaluate_group_name == null ? "所投评课组已关闭" : info.evaluate_group_name));
            }
			// A timestamp with a T between date and time is shown with a space in its place.
			holder.time.setText("发布时间：" + info.create_time.replace("T", " "));

			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					delete(info.id);
				}
			});
			holder.show_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (info.resource_path == null) {
						ToastUtils.show("资源不存在");
					} else {
						// Only paths ending in swf, in any case, go to the document viewer; the
						// viewer is given the same path with its extension replaced, so a/b.swf
						// becomes a/b.pdf.
						if (info.resource_path.toLowerCase().endsWith("swf")) {
							Intent intent = new Intent(mContext, EvaShowFileUI.class);
							intent.putExtra("id", info.id);
							intent.putExtra("eva_doc", true);
							if (info.state == 1) {
								intent.putExtra("no_eva", true);
							}
							intent.setAction("android.intent.action.VIEW");
							// Controls are enabled only for states 1 to 5; state 0 and states 6
							// and above get none.
							intent.putExtra("have_control", (info.state > 0 && info.state < 6) ? true : false);
                            intent.putExtra("creater_preview", true);
                            intent.putExtra("is_open", info.is_open == 1 ? true : false);
                            // The price sent is the open price for open entries and the group
                            // price otherwise.
                            intent.putExtra("per_price", info.is_open == 1 ? info.open_price : info.group_price);
                            intent.putExtra("path",
                                    info.resource_path.substring(0, info.resource_path.lastIndexOf(".")) + ".pdf");
							// Request code 1; this fragment does not handle the result here, but
							// onResume reloads the list when it comes back.
							startActivityForResult(intent, 1);
						} else {
							Intent i = new Intent(getContext(), EvaShowPdfUI.class);
							// Other resources are opened as media from the absolute URL that
							// ApiHttpClient builds from the relative path.
							i.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.resource_path));
							i.putExtra("vedio", true);
							i.putExtra("fromRes", true);
							startActivity(i);
						}
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView group_name;
			TextView title;
			TextView time;
			TextView state;
			TextView materail;
			TextView show_info;
			TextView delete;
		}
	}

	/**
	 * Asks for confirmation, then asks the server to flag the entry by id; "取消" just closes the
	 * dialog.
	 */
	private void delete(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("确认删除？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				RequestParams requestParams = new RequestParams("id", id);
				SokeApi.loadData("updateMyEvaluateLessonFlagById.html", requestParams, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// The response body must be JSON with a string state: "1" means done
							// and reloads, "2" means someone has already evaluated it so it cannot
							// be deleted, and any other value or a parse error counts as failure.
							String state = new JSONObject(new String(arg2)).getString("state");
							if ("1".equals(state)) {
								ToastUtils.show("操作成功");
								reLoad();
							} else if ("2".equals(state)) {
								ToastUtils.show("已有人给您评过，无法删除");
							} else {
								ToastUtils.show("操作失败");
							}

						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("操作失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
			}
		});
		builder.show();

	}

	@Override
	public void onResume() {
		// Reloading on every resume keeps the list current after a delete or after returning from
		// a viewer.
		reLoad();
		super.onResume();
	}
}
