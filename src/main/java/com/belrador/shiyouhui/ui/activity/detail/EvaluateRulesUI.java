/*
 * Edits the scoring items of one evaluation group, identified by the int extra "id". initBarTint
 * wires the title, add and submit buttons and calls initData, which fetches the items from
 * selectEvaluateRules.html and passes a state number to switchView. On success, showSuccessView
 * parses the JSON into list and binds MyAdapter. Items are added or edited through the addRules
 * dialog and removed with each row's delete button, all in the shared in-memory list. commit sends
 * the whole list as JSON to editEvaluateRules.html only when the scores total exactly 100.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateRulesInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateRulesUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;

	protected FrameLayout error;
	protected ListView success;
	protected FrameLayout loading;
	private String path = "selectEvaluateRules.html";
	private String result;
	private int state = 0;// loading状态
	/**
	 * Shared by the adapter, the dialog and commit; every change stays local until commit sends
	 * it.
	 */
	private List<EvaluateRulesInfo.EvaluateRules> list = new ArrayList<EvaluateRulesInfo.EvaluateRules>();
	private MyAdapter adapter;
	private Button sure;
	private Button add;
	/**
	 * Group id, or -1 when the extra is absent; it is sent as evaluate_group_id and stored on each
	 * new item.
	 */
	private int id;

	@Override
	public int getLayoutId() {
		return R.layout.set_eva_rules;
	}

	protected void initBarTint() {

		id = getIntent().getIntExtra("id", -1);

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("设置评价项");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		sure.setVisibility(View.VISIBLE);
		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);
		add.setVisibility(View.VISIBLE);
		error = (FrameLayout) findViewById(R.id.error);
		success = (ListView) findViewById(R.id.success);
		loading = (FrameLayout) findViewById(R.id.loading);
		initData();
	}

	public void initData() {
		state = 0;
		switchView(state);
		// Same three-state flow as the member screen: 0 loading, 1 success, 2 error.
		SokeApi.loadData(path, getParams_2(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// An empty body is treated as an error and shows the error panel.
				if (arg2.length == 0) {
					ToastUtils.show("无数据返回");
					state = 2;
					switchView(state);
				} else {
					if (arg0 == 200) {
						result = new String(arg2);
						state = 1;
					} else {
						state = 2;
					}
					switchView(state);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				state = 2;
				switchView(state);
			}
		});
	}

	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.put("evaluate_group_id", id);
		return params;
	}

	protected void switchView(int state2) {// 根据state切换视图
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state2) {
		case 0:
			loading.setVisibility(View.VISIBLE);
			break;
		case 1:
			success.setVisibility(View.VISIBLE);
			if ("Error!".equals(result)) {
				ToastUtils.show("数据异常");
			} else {
				showSuccessView();
			}
			break;
		case 2:
			error.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void showSuccessView() {
		Gson gson = new Gson();
		EvaluateRulesInfo fromJson = gson.fromJson(result,
				EvaluateRulesInfo.class);
		// A null or empty evaluateRules leaves the list unchanged, but the adapter is still
		// created below, so an empty list is shown and items can be added.
		if(fromJson.evaluateRules!=null&&fromJson.evaluateRules.size()>0){
			list.addAll(fromJson.evaluateRules);
		}
		// The first successful load creates the adapter and the row-click listener; tapping a row
		// opens the dialog filled with that item.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MyAdapter(list, this);
			success.setAdapter(adapter);
			success.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the list element itself, so the dialog edits it in place rather than
					// adding a copy.
					addRules(list.get(position));
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			addRules(null);
			break;
		case R.id.sure:
			commit();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void commit() {
		// mark is a double like mark_standard, so fractional scores are summed without truncation.
		double mark = 0;
		// For example, scores of 30, 30 and 40 total 100 and are submitted; 30, 30 and 30 total
		// 90, show the toast and send nothing.
		for (int i = 0; i < list.size(); i++) {
			mark += list.get(i).mark_standard;
		}
		if (mark != 100) {
			ToastUtils.show("总分值必须为100分");
		} else {
			Gson gson = new Gson();
			// The whole list is serialized, including evaluate_group_id on each item, and sent as
			// the single parameter jsonStr.
			String json = gson.toJson(list);
			TLog.log(json);
			RequestParams params = new RequestParams("jsonStr", json);
			SokeApi.loadData("editEvaluateRules.html", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1,
								byte[] arg2) {
							String string = new String(arg2);
							try {
								// Server state 1 means success and closes the screen, 2 means the
								// user is not an admin, and any other value or unparseable body
								// shows the failure toast.
								int state = new JSONObject(string)
										.getInt("state");
								if (state == 1) {
									ToastUtils.show("提交成功");
									finish();
								} else if (state == 2) {
									ToastUtils.show("您不是管理员,无法修改评价项");
								} else {
									ToastUtils.show("设定评价项失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.show("设定评价项失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtils.show("设定评价项失败");
						}
					});
		}
	}

	/**
	 * A null rules argument adds a new item; otherwise the given item is edited.
	 */
	private void addRules(final EvaluateRulesInfo.EvaluateRules rules) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("添加评价项");
		LinearLayout inflate = (LinearLayout) View
				.inflate(this, R.layout.add_rule, null);
		final EditText index = (EditText) inflate.findViewById(R.id.index);
		final EditText desc = (EditText) inflate.findViewById(R.id.desc);
		final EditText limit = (EditText) inflate.findViewById(R.id.limit);
		if (rules != null) {
			index.setText(rules.evaluate_index);
			desc.setText(rules.evaluate_description);
			// Whole scores are shown without a fraction; other scores are shown in full.
			limit.setText(rules.mark_standard == (int) rules.mark_standard ? (int) rules.mark_standard + "" : rules.mark_standard + "");
		}
		builder.setView(inflate);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Fields are checked in order and only the first empty one is reported; the
				// positive button closes the dialog either way, so rejected input must be typed
				// again.
				if (TextUtils.isEmpty(index.getText())) {
					ToastUtils.show("您未填写评价指标");
				} else if (TextUtils.isEmpty(desc.getText())) {
					ToastUtils.show("您未填写评价说明");
				} else if (TextUtils.isEmpty(limit.getText())) {
					ToastUtils.show("您未填写分值");
				} else if (Double.valueOf(limit.getText().toString()) == 0) {
					ToastUtils.show("分值需要设定在1-100范围");
				} else {
					// Editing writes straight into the object held in list, so refreshing the
					// adapter is enough to show the change.
					if (rules != null) {
						rules.evaluate_index = index.getText().toString();
						rules.evaluate_description = desc.getText().toString();
						rules.mark_standard = Double.valueOf(limit.getText()
								.toString());
					} else {
						EvaluateRulesInfo evaluateRulesInfo = new EvaluateRulesInfo();
						// EvaluateRules is a non-static inner class, so it is created through an
						// EvaluateRulesInfo instance.
						EvaluateRulesInfo.EvaluateRules addRules = evaluateRulesInfo.new EvaluateRules();
						addRules.evaluate_index = index.getText().toString();
						addRules.evaluate_description = desc.getText()
								.toString();
						addRules.evaluate_group_id = id;
						addRules.mark_standard = Double.valueOf(limit.getText()
								.toString());
						list.add(addRules);
					}
					// The adapter is null if no load has succeeded yet; the new item stays in list
					// and appears once showSuccessView creates the adapter.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Row adapter for the scoring items; each row shows the index, description and score, plus a
	 * delete control.
	 */
	class MyAdapter extends ListViewBaseAdapter<EvaluateRulesInfo.EvaluateRules> {
		public MyAdapter(List<EvaluateRulesInfo.EvaluateRules> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Builds the row view and holder only on first use; recycled views reuse the holder
			// stored in the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.evaluate_rules_item, null);
				holder.index = (TextView) convertView.findViewById(R.id.index);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.standard = (TextView) convertView
						.findViewById(R.id.standard);
				holder.delete = (TextView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			EvaluateRulesInfo.EvaluateRules ruleInfo = list.get(position);
			holder.index.setText("评价指标：" + ruleInfo.evaluate_index);
			holder.desc.setText("评价说明：" + ruleInfo.evaluate_description);
			// The score is concatenated as a double, so a score of 40 shows as "40.0", unlike the
			// whole-number form used in the dialog.
			holder.standard.setText("分值：" + ruleInfo.mark_standard);
			// The listener is set again on every bind because a recycled view may now show a
			// different position; it removes that position and refreshes the list.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					list.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		class Holder {
			TextView index;
			TextView desc;
			TextView standard;
			TextView delete;
		}
	}
}
