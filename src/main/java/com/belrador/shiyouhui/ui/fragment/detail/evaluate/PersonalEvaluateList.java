/*
 * Shows the current user's lessons that can be evaluated, filtered by evaluation state, on top of
 * a paging base fragment that owns the list view, the current page, the raw result and the reload
 * logic. addOtherSearchCondition hides the text search and file-order controls and turns the order
 * spinner into a state filter; each selection sets type and calls reLoad. getParams and getUrl
 * shape the request, and showListView parses the response into the shared list. Each row's button
 * either opens the viewer activity for the resource or, for an unclaimed lesson, asks the server
 * for evaluation rights through getChance.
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

public class PersonalEvaluateList extends BasePagerFragment {
	/**
	 * Holds the most recently parsed response and is replaced on every successful showListView.
	 */
	private EvaluateInfo info;
	/**
	 * Created on the first non-empty page; later pages only notify it.
	 */
	private MyAdapter adapter;
	/**
	 * Read from the hosting activity's "id" extra, or 0 if it is absent, and sent as the request's
	 * "id".
	 */
	private int group_id;
	/**
	 * The state filter sent as "type". It stays null until the spinner reports a selection.
	 */
	private String type;
	@Override
	protected void addOtherSearchCondition() {
		group_id = getActivity().getIntent().getIntExtra("id", 0);
		
		// The field is hidden, but its text is still sent as page.defaultString in getParams.
		et.setVisibility(View.GONE);
		((View)order_file.getParent()).setVisibility(View.GONE);
		// The positions of these labels are mapped to server values in onItemSelected, so the two
		// must stay in the same order.
		String[] state_types = {"全部", "已评", "未评", "待评"};
		order_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, state_types));
		LinearLayout ll = (LinearLayout) order_type.getParent();
		// The cast needs the spinner's parent layout to sit inside a LinearLayout; otherwise it
		// throws ClassCastException.
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ll.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.setMargins(0, Utils.dip2px(getActivity(), 8), Utils.dip2px(getActivity(), 8), Utils.dip2px(getActivity(), 8));
		ll.setLayoutParams(lp);
		order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// map the spinner position to the server's evaluate type filter
				switch (position) {
				// Position 1 ("已评") sends "2" and position 3 ("待评") sends "0". These match the
				// evaluate_type values that getView switches on. Position 0 sends an empty type.
				case 0:
					type = "";
					break;
				case 1:
					type = "2";
					break;
				case 2:
					type = "1";
					break;
				case 3:
					type = "0";
					break;

				// The default case keeps the previous type, but the adapter has only four items,
				// so it is never reached.
				default:
					break;
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		search.setVisibility(View.GONE);
	}

	@Override
	protected com.loopj.android.http.RequestParams getParams() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// currentPage is kept by the base fragment's paging.
		params.put("page.currentPage", currentPage);
		params.put("id", group_id);
		params.put("type", type);
		params.put("page.defaultString", et.getText().toString());
		
		return params;
	}
	/**
	 * Action name returned by getUrl; the base fragment resolves it into a request.
	 */
	private String path = "selectEvaluateInfoOfmy";
	@Override
	protected String getUrl() {
		return path;
	}
	@Override
	protected void showListView() {
		// The refresh indicator is stopped before parsing, so it ends even when the parse fails.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaluateInfo.class);
		} catch (Exception e) {
			ToastUtils.show("加载数据失败");
			return;
		}
		// A fresh load replaces the rows, while a load-more appends to them.
		if (!isLoadMore) {
			list.clear();
		}
		// A total of zero swaps the list for the empty view.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前您没有课可评");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Records the server total so the base fragment can tell whether more pages exist.
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessons);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				// isLoadMore is reset only on this branch, after an existing adapter has been
				// notified.
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

/**
 * Inner class, so its click handlers can call the fragment's startActivityForResult and getChance.
 */
class MyAdapter extends ListViewBaseAdapter{

	public MyAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row reuses the holder stored in its tag instead of looking up the views
		// again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.eva_do_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.button = (TextView) convertView.findViewById(R.id.button);
			holder.materail = (TextView) convertView.findViewById(R.id.materail);
			holder.icon_name = (TextView) convertView.findViewById(R.id.icon_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so that the click listener acts on this row's item.
		final EvaluateLessonList info = (EvaluateLessonList) list.get(position);
		holder.title.setText(info.resource_title);
		holder.icon_name.setText(info.displayName);
		ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(info.picPath), holder.icon,ImageLoaderOptionUtils.options);
		String state = "";
		// Type 2 shows "view", type 1 shows "grab" and type 0 shows "evaluate now". Any other
		// value leaves the state text empty.
		switch (info.evaluate_type) {
		case 2:
			holder.button.setText("查看");
			state = "已评";
			break;
		case 1:
			state = "未评";
			holder.button.setText("抢评");
			break;
		case 0:
			state = "待评";
			holder.button.setText("马上评课");
			break;

		default:
			break;
		}
		// Grade and subject are joined with no separator and null parts are skipped. For example,
		// grade "G" with a null subject gives "G".
		String mat = "";
		if (info.resource_grade != null) {
			mat+=info.resource_grade;
		}
		if (info.resource_subject != null) {
			mat+=info.resource_subject;
		}
		holder.materail.setText(mat);
		holder.state.setText("状态：" + state);
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A null title is treated as a removed resource: a toast is shown and nothing is
				// opened.
				if (info.resource_title == null) {
					ToastUtils.show("资源已不存在");
					return;
				}
				switch (info.evaluate_type) {
				case 0:
					// An .swf path (checked case-insensitively) is opened as a document, with its
					// last extension replaced, so "a/b.swf" becomes "a/b.pdf". Any other path is
					// played as media from its absolute URL.
					if(info.resource_path.toLowerCase().endsWith("swf")){
						Intent intent = new Intent(mContext,EvaShowFileUI.class);
						intent.putExtra("id", info.id);
						intent.putExtra("eva_doc", true);
						intent.putExtra("do_personal_eva", true);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("path", info.resource_path.substring(0, info.resource_path.lastIndexOf("."))+".pdf");	
						// Uses request code 1. onActivityResult checks only the result code.
						startActivityForResult(intent, 1);
					}else{
						Intent intent = new Intent(mContext,EvaShowFileUI.class);
						intent.putExtra("id", info.id);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("eva_video", true);
						intent.putExtra("do_personal_eva", true);
						intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.resource_path));
						startActivityForResult(intent, 1);
					}
					break;
				// An unclaimed lesson must first gain the right to evaluate from the server.
				case 1:
					getChance(info, mContext);
					break;
				// An evaluated lesson opens the same viewer, but with personal_recorde in place of
				// do_personal_eva.
				case 2:
					if(info.resource_path.toLowerCase().endsWith("swf")){
						Intent intent = new Intent(mContext,EvaShowFileUI.class);
						intent.putExtra("id", info.id);
						intent.putExtra("eva_doc", true);
						intent.putExtra("personal_recorde", true);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("path", info.resource_path.substring(0, info.resource_path.lastIndexOf("."))+".pdf");	
						startActivityForResult(intent, 1);
					}else{
						Intent intent = new Intent(mContext,EvaShowFileUI.class);
						intent.putExtra("id", info.id);
						intent.putExtra("eva_video", true);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("personal_recorde", true);
						intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.resource_path));
						startActivityForResult(intent, 1);
					}
					
					break;

				default:
					break;
				}
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		TextView title,button,materail,icon_name,state;
		ImageView icon;
	}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Result codes 1 and 5 both reload the list, whatever the request code was.
	if (resultCode==1) {
		reLoad();
	}
	if (resultCode==5) {
		reLoad();
	}
	super.onActivityResult(requestCode, resultCode, data);
}
/**
 * Posts the lesson id to getRightOfEvaluate and branches on the "state" string in the JSON body.
 */
private void getChance(final EvaluateLessonList info,final Context newContext) {
	final EvaluateLessonList newInfo = info;
	RequestParams params = new RequestParams();
	params.put("id", info.id);
	SokeApi.loadData("getRightOfEvaluate", params, new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String state = new JSONObject(new String(responseBody)).getString("state");
				// State "1" reloads the list, then shows a dialog. Its button opens the same
				// do_personal_eva viewer as a type 0 row, using the item captured before the
				// reload.
				if ("1".equals(state)) {
                    reLoad();
                    AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
                    builder.setTitle("提示");
                    builder.setMessage("恭喜您获得评课资格，请在2小时内完成评课，否则将被取消评课资格");
                    builder.setNegativeButton("去评课", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (newInfo.resource_path.toLowerCase().endsWith("swf")) {
                                Intent intent = new Intent(newContext, EvaShowFileUI.class);
                                intent.putExtra("id", newInfo.id);
                                intent.putExtra("eva_doc", true);
                                intent.putExtra("do_personal_eva", true);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.putExtra("path", newInfo.resource_path.substring(0, newInfo.resource_path.lastIndexOf(".")) + ".pdf");
                                startActivityForResult(intent, 1);
                            } else {
                                Intent intent = new Intent(newContext, EvaShowFileUI.class);
                                intent.putExtra("id", newInfo.id);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.putExtra("eva_video", true);
                                intent.putExtra("do_personal_eva", true);
                                intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(newInfo.resource_path));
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
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			ToastUtils.show("网络异常");
		}
	});
}
}
