/*
 * Shows a paged list of public lesson evaluations that the user can filter by evaluation state,
 * then claim, carry out or review. The base pager fragment drives loading: it gets the endpoint
 * from getUrl and the query from getParams, then calls showListView once the response text is in
 * result. showListView parses that text and fills the shared list behind MyAdapter. Changing the
 * state filter, resuming the fragment and a successful claim all call reLoad to fetch again. Each
 * row's button either claims the lesson through getChance or opens EvaShowFileUI with the document
 * or video for evaluation or viewing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 公开评课
 */
public class PublicEvaluate extends BasePagerFragment implements
		View.OnClickListener {

	/**
	 * Endpoint name handed to the base fragment through getUrl.
	 */
	private String path = "selectOpenEvaluate";
	/**
	 * Filter labels (all, not evaluated, evaluated, pending); their positions map to type codes in
	 * the spinner listener below.
	 */
	private String[] state_types = new String[] { "全部", "未评", "已评", "待评" };
	/**
	 * State filter sent as the "type" parameter; it is null until the spinner first reports a
	 * selection, then "" for all or a code string.
	 */
	private String type;
	/**
	 * Last parsed page response, replaced on each successful parse in showListView.
	 */
	private EvaluateInfo info;
	/**
	 * Created on the first non-empty page and reused afterwards, so later pages only call
	 * notifyDataSetChanged.
	 */
	private MyAdapter adapter;
	private int group_id;

	@Override
	protected void addOtherSearchCondition() {
		// The keyword input, the file-order selector and the search button are hidden, which
		// leaves the state spinner as the only filter.
		et.setVisibility(View.GONE);
		((View) order_file.getParent()).setVisibility(View.GONE);
		order_type.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, state_types));
		LinearLayout ll = (LinearLayout) order_type.getParent();
		// The cast assumes the spinner's parent sits inside a LinearLayout; the container gets
		// full width with 8dp top, right and bottom margins and no left margin.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.setMargins(0, Utils.dip2px(getActivity(), 8),
				Utils.dip2px(getActivity(), 8), Utils.dip2px(getActivity(), 8));
		ll.setLayoutParams(lp);

		order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps spinner position to the server's type code: 0 (all) gives "", 1 (not
				// evaluated) gives "1", 2 (evaluated) gives "2", 3 (pending) gives "0". Any other
				// position keeps the previous type.
				switch (position) {
				case 0:
					type = "";
					break;
				case 1:
					type = "1";
					break;
				case 2:
					type = "2";
					break;
				case 3:
					type = "0";
					break;

				default:
					break;
				}
				// Every selection, including the one the spinner reports when first laid out,
				// starts a fresh load with the new type.
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		search.setVisibility(View.GONE);
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// currentPage is kept by the base fragment; type may still be null before the spinner's
		// first selection.
		params.put("page.currentPage", currentPage);
		params.put("type", type);
		// et is hidden here, so this sends whatever text it still holds as the keyword.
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
		// Parses the raw response text held in result; on failure a toast is shown and the current
		// list and views stay untouched.
		try {
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {
			ToastUtils.show("加载数据失败");
			return;
		}
		// A fresh load replaces the rows; a load-more appends to them.
		if (!isLoadMore)
			list.clear();
		// nums is the total count; zero swaps the list for the no-data view with the text "none".
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessons2);
			// isLoadMore is reset here only when an adapter already exists; the first page instead
			// creates the adapter and binds it to listView.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore)
					isLoadMore = false;
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Binds EvaluateLessonList rows, derives each row's state label and button text from
	 * is_evaluate, and wires the button to claim, evaluate or view.
	 */
	class MyAdapter extends ListViewBaseAdapter<EvaluateLessonList> {
		class ViewHolder {
			TextView title, button, materail, icon_name, price, state;
			ImageView icon;
		}

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// View holder pattern: child views are inflated and looked up once, then reused from
			// the tag on recycled rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext,
						R.layout.eva_open_do_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.button = (TextView) convertView
						.findViewById(R.id.button);
				holder.materail = (TextView) convertView
						.findViewById(R.id.materail);
				holder.icon_name = (TextView) convertView
						.findViewById(R.id.icon_name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final EvaluateLessonList info = list.get(position);
			holder.title.setText(info.resource_title);
			holder.price.setText("报酬：" + info.open_price + "元/人");
			holder.icon_name.setText(info.displayName);
			// picPath is turned into a full URL before the image loader fetches it.
			ImageLoader.getInstance().displayImage(
					ApiHttpClient.getAbsoluteApiUrl(info.picPath), holder.icon,
					ImageLoaderOptionUtils.options);
			String state;
			// null gives "not evaluated" with a "grab evaluation" button, 0 gives "pending" with
			// "evaluate now", and any other value gives "evaluated" with "view".
			if (info.is_evaluate == null) {
				state = "未评";
				holder.button.setText("抢评");
			} else if (info.is_evaluate.intValue() == 0) {
				state = "待评";
				holder.button.setText("马上评课");
			} else {
				state = "已评";
				holder.button.setText("查看");
			}
			// Grade and subject are joined with no separator and null parts are skipped; for
			// example, grade "Grade 3" and subject "Math" give "Grade 3Math".
			String mat = "";
			if (info.resource_grade != null)
				mat += info.resource_grade;
			if (info.resource_subject != null)
				mat += info.resource_subject;
			holder.materail.setText(mat);
			holder.state.setText("状态：" + state);
			holder.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null title is treated as a deleted resource and blocks every
							// action.
							if (info.resource_title == null) {
								ToastUtils.show("资源已不存在");
							} else if (info.is_evaluate == null) {
								getChance(info,mContext);
							} else if (info.is_evaluate.intValue() == 0) {
								// The check is case-insensitive, so ".SWF" also matches; swf
								// documents are opened as a PDF at the same path. This branch
								// needs a non-null resource_path.
								if (info.resource_path.toLowerCase().endsWith(
										"swf")) {
									Intent intent = new Intent(mContext,
											EvaShowFileUI.class);
									intent.putExtra("id", info.id);
									intent.putExtra("eva_doc", true);
									intent.putExtra("do_personal_eva", true);
									intent.setAction(Intent.ACTION_VIEW);
									// Replaces everything after the last dot with ".pdf", so
									// "docs/lesson.swf" becomes "docs/lesson.pdf".
									intent.putExtra(
											"path",
											info.resource_path.substring(0,
													info.resource_path
															.lastIndexOf("."))
													+ ".pdf");
									// Uses request code 1; on return, onResume reloads the list so
									// the row shows its updated state.
									startActivityForResult(intent, 1);
								} else {
									Intent intent = new Intent(mContext,
											EvaShowFileUI.class);
									intent.putExtra("id", info.id);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra("eva_video", true);
									intent.putExtra("do_personal_eva", true);
									intent.putExtra("media_path", ApiHttpClient
											.getAbsoluteApiUrl(info.resource_path));
									startActivityForResult(intent, 1);
								}
							} else {
								// Evaluated rows open in record mode and also pass the item's
								// state as end_state.
								if (info.resource_path.toLowerCase().endsWith(
										"swf")) {
									Intent intent = new Intent(mContext,
											EvaShowFileUI.class);
									intent.putExtra("id", info.id);
									intent.putExtra("eva_doc", true);
									intent.putExtra("personal_recorde", true);
									intent.putExtra("end_state", info.state);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra(
											"path",
											info.resource_path.substring(0,
													info.resource_path
															.lastIndexOf("."))
													+ ".pdf");
									startActivityForResult(intent, 1);
								} else {
									Intent intent = new Intent(mContext,
											EvaShowFileUI.class);
									intent.putExtra("id", info.id);
									intent.putExtra("eva_video", true);
									intent.putExtra("end_state", info.state);
									intent.setAction(Intent.ACTION_VIEW);
									intent.putExtra("personal_recorde", true);
									// The video path is passed as stored here, without
									// getAbsoluteApiUrl as in the pending branch.
									intent.putExtra("media_path",
											info.resource_path);
									startActivityForResult(intent, 1);
								}
							}
						}
					});
			return convertView;
		}
	}

	/**
	 * Asks the server for the right to evaluate the item and reacts to the returned state code.
	 */
	private void getChance(EvaluateLessonList info, final Context newContext) {
		//is_evaluate：null未评 0待评 其他已评
		final EvaluateLessonList newInfo=info;
		RequestParams params = new RequestParams();
		params.put("id", info.id);
		SokeApi.loadData("getRightOfEvaluate", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// The body must be a JSON object with a string "state"; any parse
							// error falls to the catch and shows the generic data-error toast.
							String state = new JSONObject(new String(responseBody))
									.getString("state");
							// "1" grants the claim: the list reloads so the row turns pending, and
							// a dialog warns that the evaluation must be done within two hours.
							// "3" means the seats are full, and "4" means the evaluation is closed
							// or past its deadline.
							if ("1".equals(state)) {
								reLoad();
								AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
							
								builder.setTitle("提示");
								builder.setMessage("恭喜您获得评课资格，请在2小时内完成评课，否则将被取消评课资格");
								// The dialog's only button opens the item exactly as a pending row
								// would.
								builder.setNegativeButton("去评课", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (newInfo.resource_path.toLowerCase().endsWith(
												"swf")) {
											Intent intent = new Intent(newContext,
													EvaShowFileUI.class);
											intent.putExtra("id", newInfo.id);
											intent.putExtra("eva_doc", true);
											intent.putExtra("do_personal_eva", true);
											intent.setAction(Intent.ACTION_VIEW);
											intent.putExtra(
													"path",
													newInfo.resource_path.substring(0,
															newInfo.resource_path
																	.lastIndexOf("."))
															+ ".pdf");
											startActivityForResult(intent, 1);
										} else {
											Intent intent = new Intent(newContext,
													EvaShowFileUI.class);
											intent.putExtra("id", newInfo.id);
											intent.setAction(Intent.ACTION_VIEW);
											intent.putExtra("eva_video", true);
											intent.putExtra("do_personal_eva", true);
											intent.putExtra("media_path", ApiHttpClient
													.getAbsoluteApiUrl(newInfo.resource_path));
											startActivityForResult(intent, 1);
										}
									}
								});
								builder.show();
							} else if ("3".equals(state)) {
								ToastUtils.show("评课人数已满");
							} else if ("4".equals(state)) {
								ToastUtils.show("该评课已截止或者已关闭");
							} else {
								ToastUtils.show("数据异常");
							}
						} catch (Exception e) {
							ToastUtils.show("数据异常");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A network or HTTP failure only shows a toast; the list is left as it
						// was.
						ToastUtils.show("网络异常");
					}
				});
	}

	@Override
	public void onResume() {
		// Reloads on each resume, which refreshes the rows after returning from EvaShowFileUI.
		reLoad();
		super.onResume();
	}

}
