/*
 * Lists the user's uploaded analysis documents, page by page, from "selectAnalysisResource.html".
 * Each row shows the title and upload time. Its choose action returns the item's id and name to
 * the host activity with result code 1. Its delete action asks for confirmation, calls
 * "deleteAnalysisResource.html" and reloads on success. Passing true to the constructor hides the
 * choose action. Parsing, clearing and appending follow the inherited list and load-more state.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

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
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

public class EduEnvironment extends BasePagerFragment {

	private EduEnvironmentAdapter adapter;
	/**
	 * When true, rows hide the choose action; this is read only when a row view is first inflated.
	 */
	public boolean notCreate = false;
	private SourceInfo info;
	private String edufile_path;
	private File edu_file;

	public EduEnvironment(boolean notCreate) {
		this.notCreate = notCreate;
	}

	public EduEnvironment() {
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Only the page number is sent; this list has no filters.
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected String getUrl() {
		// Hides the inherited sort control as a side effect each time the URL is requested.
		sort.setVisibility(View.GONE);
		return "selectAnalysisResource.html";
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void showListView() {
		// Ends the refresh indicator before parsing so an early return on bad data still stops it.
		listView.onRefreshComplete();

		/*
		 * 数据过渡
		 */
		try {
			info = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据错误");
			return;
		}
		// A fresh load replaces the rows; a load-more appends the next page.
		if (!isLoadMore) {// 不是加载则清空数据
			list.clear();
		}
		// Zero documents shows the empty view and its message instead of the list.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您没有上传过任何学情分析");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Rows come from resourceList in the parsed reply.
			list.addAll(info.resourceList);
			setTotal_nums(info.nums);
			// The adapter is built once; later loads notify it and clear the load-more flag.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new EduEnvironmentAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

	class EduEnvironmentAdapter extends ListViewBaseAdapter<ResourceList> {

		public EduEnvironmentAdapter(List<ResourceList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Recycled rows reuse their holder, so findViewById runs only on first inflation.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.edu_file_item,
						null);
				holder.choose = (TextView) convertView.findViewById(R.id.choose);
				if (notCreate) {
					holder.choose.setVisibility(View.GONE);
				}
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.delete = (TextView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Listeners are reattached on every bind so a recycled row acts on the item now at
			// this position.
			final ResourceList info = list.get(position);
			holder.choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the chosen document's id and name with result code 1, then closes
					// the host activity.
					Intent data = new Intent();
					data.putExtra("id", info.id);
					data.putExtra("name", info.alias_name);
					getActivity().setResult(1, data);
					getActivity().finish();
				}
			});
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("提示");
					builder.setMessage("确定删除该学情文档吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes by resource.id; only a reply that Utils.isOK accepts
									// reloads the list, and every other outcome shows a failure
									// toast.
									SokeApi.loadData(
											"deleteAnalysisResource.html",
											new RequestParams("resource.id",
													info.id),
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													try {
														if (Utils
																.isOK(responseBody)) {
															reLoad();
														} else {
															ToastUtils
																	.show("删除失败");
														}
													} catch (Exception e) {
														e.printStackTrace();
														ToastUtils
																.show("删除失败");
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
													ToastUtils.show("删除失败");
												}
											});
								}
							});
					builder.show();
				}
			});
			holder.title.setText("标题：" + info.alias_name);
			// Any "T" in the stored timestamp is shown as a space.
			holder.time.setText("上传时间：" + info.create_time.replace("T", " "));

			return convertView;
		}

		class Holder {
			TextView choose;
			TextView title;
			TextView time;
			TextView delete;
		}
	}
}
