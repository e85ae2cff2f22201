/*
 * Loads an activity's evaluation rule tree, flattens it into a single list for an expandable
 * three-level adapter, and lets the user add top-level evaluation items. The rules are fetched
 * from "activity/evaluate/getRule" each time the view is created and again after every successful
 * edit. The add button, or the public addRulse, opens a name and description dialog whose values
 * go to "activity/evaluate/editRule". The fragment registers itself with an EvaShowFileUI host and
 * passes itself to the adapter through setFragment.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityEvaluateRule;
import com.belrador.shiyouhui.bean.EvaRulesInfo;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.adapter.EvaRulesThreeExpanableAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ActivityEvaRuleFragment extends Fragment implements View.OnClickListener {

	public ExpandableListView rules_list;
	protected View rootView;
	private EvaRulesInfo info;
	private TextView add;
	private EvaRulesThreeExpanableAdapter adpter;
	/**
	 * Flat rule list handed to the adapter at construction. It is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<ActivityEvaluateRule> infos = new ArrayList<ActivityEvaluateRule>();
	public Map<String, String> actions = new HashMap<>();
	public int deal_position = -1;
	public int parentId = -1;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		TLog.log("onCreateView");
		// The root view is built once and reused across onCreateView calls. Registration with an
		// EvaShowFileUI host happens only on that first build.
		if (rootView == null) {
			if (getActivity() instanceof EvaShowFileUI) {
				((EvaShowFileUI) getActivity()).setRule_fragment(this);
			}
			rootView = initView();
		}
		// A cached view may still be attached to its old container, and adding a view that already
		// has a parent throws, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Rules are fetched again every time the view is created.
		getRulse();
		return rootView;
	}

	public void getRulse() {
		RequestParams params = new RequestParams();
		// Under EvaShowFileUI the activity id is read from "activityId", otherwise from "id", and
		// both default to 0.
		params.put("activity.id", (getActivity() instanceof EvaShowFileUI
				? getActivity().getIntent().getIntExtra("activityId", 0) : getActivity().getIntent().getIntExtra("id", 0)));
		SokeApi.loadData("activity/evaluate/getRule", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						info = GsonUtils.fromJson(responseBody, EvaRulesInfo.class);

						// Clearing first stops a reload from duplicating entries.
						infos.clear();
						// flatten the three rule levels into one list
						for (ActivityEvaluateRule zero : info.rule.children) {
							// The order is depth-first: each item comes just before its children.
							// For example, root children A and D, where A has child B and B has
							// child C, give A, B, C, D. Only three levels below the root are read.
							infos.add(zero);
							if (zero.children.size() > 0)
								for (ActivityEvaluateRule first : zero.children) {
									infos.add(first);
									if (first.children.size() > 0)
										for (ActivityEvaluateRule second : first.children) {
											infos.add(second);
										}
								}
						}
						TLog.log("infos.size()" + infos.size());
						// The adapter is refreshed only after the whole list has been rebuilt.
						adpter.refresh();
					} else {
						ToastUtils.show("获取信息失败");
					}
				} catch (Exception e) {
					ToastUtils.show("获取信息失败");
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");

			}
		});
	}

	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.eva_act_rules_fragment, null);
		rules_list = (ExpandableListView) rootView.findViewById(R.id.list);
		add = (TextView) rootView.findViewById(R.id.add);
		add.setOnClickListener(this);
		if (getActivity() instanceof EvaShowFileUI
				|| getActivity().getIntent().getBooleanExtra("point_detail", false))
			add.setVisibility(View.GONE);
		rules_list.setGroupIndicator(null);// 去掉原先添加的图标
		adpter = new EvaRulesThreeExpanableAdapter(getActivity(), infos, rules_list);
		adpter.setFragment(this);
		rules_list.setAdapter(adpter);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// A null info means no successful load yet, and a top-level item needs the root rule
			// id.
			if (info == null) {
				ToastUtils.show("信息获取失败，无法进行操作");
				break;
			}
			// Point 0 and id 0 mean neither value is set, and the root id is used as the parent.
			addRulse(0, info.rule.id, 0);
			break;

		default:
			break;
		}

	}

	/**
	 * The dialog collects only a name and a description. The point, parentId and id arguments are
	 * passed on to editRule unchanged.
	 */
	public void addRulse(final int point, final int parentId, final int id) {
		View view = View.inflate(getActivity(), R.layout.dialog_input, null);
		final EditText et = (EditText) view.findViewById(R.id.et);
		final EditText desc = (EditText) view.findViewById(R.id.desc);
		desc.setVisibility(View.VISIBLE);
		et.setHint("输入评价项名称");
		desc.setHint("输入评价项描述");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("添加评价项");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name is rejected with a toast, and an empty description is sent as an
				// empty string.
				if (TextUtils.isEmpty(et.getText()))
					ToastUtils.show("评价项名称不可为空");
				else
					editRule(et.getText().toString(), point, parentId, id,
							TextUtils.isEmpty(desc.getText()) ? "" : desc.getText().toString());
			}
		});
		builder.show();
	}

	private void editRule(String title, int point, int parentId, int id, String desc) {
		RequestParams params = new RequestParams();
		params.put("rule.evaluateTitle", title);
		params.put("rule.desc", desc);
		// Zero means unset and is sent as an empty string, while a non-zero value is sent as a
		// number, for example point 5 sends 5. The Object cast makes the ternary pick put(String,
		// Object).
		params.put("rule.markStandard", point == 0 ? "" : (Object) Integer.valueOf(point));
		params.put("rule.parentId", parentId == 0 ? "" : (Object) Integer.valueOf(parentId));
		params.put("rule.id", id == 0 ? "" : (Object) Integer.valueOf(id));
		SokeApi.loadData("activity/evaluate/editRule", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {

						// On success the full rule tree is fetched again rather than patched
						// locally.
						getRulse();

					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");

			}
		});
	}

}
