/*
 * Shows the evaluation groups of the activity given by the intent's "id", and lets a manager set
 * up or open each group. For a creator (intent "manager" true) it adds a two-tab bar above the
 * list and an EvaGroupsOrg child in the other_content container. The tabs swap between that child
 * and this list, and settingsShown records which one is visible. The base pager fragment calls
 * getUrl() and getParams(), then showListView() parses the reply, passes it to EvaGroupsOrg for
 * creators, and fills the list. A row's button either opens the group's details or, after a server
 * rules check, starts ReleaseEvaluate; a returned result code 5 reloads through onActivityResult.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActGroupsInfo;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.activity.detail.ReleaseEvaluate;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaActGroups extends BasePagerFragment implements View.OnClickListener {

	private String path = "activity/evaluate/getGroups";
	private MyAdapter adapter;
	private EvaActGroupsInfo info;
	private boolean is_creater;// 是否是创建者
	private EvaGroupsOrg evaGroupsOrg;
	private TextView point_rank, hot_rank;
	/**
	 * True while the other-settings tab, which shows this list, is selected. onClick checks it so
	 * that tapping the tab already selected does nothing.
	 */
	private boolean settingsShown;
	/**
	 * Container hosting EvaGroupsOrg; it is only looked up for creators, who are the only users
	 * given the tabs that use it.
	 */
	private FrameLayout groups_in_org;

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void addOtherSearchCondition() {
		// showListView relies on this flag to know that evaGroupsOrg was created here.
		is_creater = getActivity().getIntent().getBooleanExtra("manager", false);
		// 评课组
		if (is_creater) {
			LinearLayout otherConditions = (LinearLayout) View.inflate(getActivity(),
					R.layout.rank_choices, null);
			point_rank = (TextView) otherConditions
					.findViewById(R.id.point_rank);
			hot_rank = (TextView) otherConditions.findViewById(R.id.hot_rank);
			point_rank.setText("机构内评课组");
			hot_rank.setText("其他设置");
			point_rank.setOnClickListener(this);
			hot_rank.setOnClickListener(this);
			((LinearLayout) rootView).addView(otherConditions, 0);

			// EvaGroupsOrg is added through the host activity's fragment manager, not a child
			// manager, into other_content inside the success view.
			BaseActivity activity = (BaseActivity) getActivity();
			groups_in_org = (FrameLayout) success
					.findViewById(R.id.other_content);
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			evaGroupsOrg = new EvaGroupsOrg();

			ft.add(R.id.other_content, evaGroupsOrg);
			ft.commit();

			// A creator starts on the in-organisation tab with the list hidden, which matches settingsShown
			// starting false.
			groups_in_org.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		sort.setVisibility(View.GONE);
	

	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// activity.id falls back to 0 when the intent has no "id".
		params.put("activity.id",
				getActivity().getIntent().getIntExtra("id", 0));
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaActGroupsInfo.class);
			// Creators also pass the whole parsed reply to the in-organisation child. If that
			// throws, the error toast shows and the list is not updated.
			if (is_creater) {
				evaGroupsOrg.setSetInfo(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}

		// The total is this page's group count: a reply with 5 groups sets a total of 5.
		setTotal_nums(info.groups.size());
		list.addAll(info.groups);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MyAdapter(list, getActivity());
			listView.setAdapter(adapter);
		}
		if (isLoadMore) {
			isLoadMore = false;
		}

	}

	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.eva_act_group_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.materail = (TextView) convertView
						.findViewById(R.id.materail);
				holder.bt = (TextView) convertView.findViewById(R.id.bt);
				holder.end_time = (TextView) convertView
						.findViewById(R.id.end_time);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final EvaActGroupsInfo.Groups info = (EvaActGroupsInfo.Groups) list.get(position);
			// Visibility is restored on every bind because a recycled row may have hidden the
			// button for an earlier item.
			holder.bt.setVisibility(View.VISIBLE);
			if (info.groupId == 0) {// 表示未设置评课组 设置按钮
				holder.title.setVisibility(View.GONE);
				if (getActivity().getIntent()
						.getBooleanExtra("manager", false)) {
					holder.bt.setText("设置");
				} else {
					holder.bt.setVisibility(View.GONE);
				}

				holder.state.setText("状态：未设置评课组");
				holder.end_time.setVisibility(View.GONE);
			} else {
				// 创建者 显示设置
				// 审核中 显示查看
				holder.title.setVisibility(View.VISIBLE);
				holder.end_time.setVisibility(View.VISIBLE);
				// A refused group can be set up again only by a manager; other users see no
				// button. INVITE, JOIN and COMPLETE all show 查看.
				if ("REFUSE".equals(info.state)) {
					holder.state.setText("状态：拒绝");
					if (getActivity().getIntent().getBooleanExtra("manager",
							false)) {
						holder.bt.setText("设置");
					} else {
						holder.bt.setVisibility(View.GONE);
					}

				} else if ("INVITE".equals(info.state)) {
					holder.bt.setText("查看");
					holder.state.setText("状态：审核中");
				} else if ("JOIN".equals(info.state)) {
					holder.bt.setText("查看");
					holder.state.setText("状态：评课中");
				} else if ("COMPLETE".equals(info.state)) {
					holder.bt.setText("查看");
					holder.state.setText("状态：已完成");
				}
				holder.title.setText(info.groupName);
				holder.end_time.setText("截止时间：" + info.endTimeFormat);
			}
			// Grade and subject are joined with no separator.
			holder.materail.setText(info.grade + info.subject);
			holder.bt.setOnClickListener(new View.OnClickListener() {// 查看/设置

						@Override
						public void onClick(View arg0) {
							// The click branches on the button's current text, so the labels set
							// above also choose the action. 查看 opens details by groupId, and any
							// other text runs the set-up flow for the row's id.
							if ("查看".equals(((TextView) arg0).getText()
									.toString())) {
								Intent intent = new Intent(mContext,
										EvaGroupDetailInfoUI.class);
								intent.putExtra("id", info.groupId);
								mContext.startActivity(intent);
							} else {
								RequestParams params = new RequestParams(
										"activity.id",
										getActivity().getIntent().getIntExtra(
												"id", 0));
								// The server checks the activity's rules first. State "1" allows
								// set-up, "2" means the evaluation items are incomplete and shows
								// a dialog, and anything else counts as bad data.
								SokeApi.loadData("activity/evaluate/checkRules",
										params,
										new AsyncHttpResponseHandler() {

											@Override
											public void onSuccess(
													int statusCode,
													Header[] headers,
													byte[] responseBody) {
												try {
													JSONObject jsonObject = new JSONObject(
															new String(
																	responseBody));
													String state = jsonObject
															.getString("state");
													if ("1".equals(state)) {
														// The context must be an ActivityDetailUI; its
														// activity info supplies the limitType.
														EvaActivityListInfo.Activities actInfo = ((ActivityDetailUI) mContext)
																.getActInfo();
														Intent intent = new Intent(
																mContext,
																ReleaseEvaluate.class);
														intent.putExtra("id",
																info.id);
														intent.putExtra(
																"group_for_act",
																true);
														// limitType maps to limit_type: DOC gives 0, VIDEO
														// gives 1, and anything else gives -1.
														int type = 0;
														if ("DOC"
																.equals(actInfo.limitType)) {
															type = 0;
														} else if ("VIDEO"
																.equals(actInfo.limitType)) {
															type = 1;
														} else {
															type = -1;
														}

														intent.putExtra(
																"limit_type",
																type);
														// Started from the fragment with request code 1, so
														// the result comes back to this fragment's
														// onActivityResult.
														startActivityForResult(
																intent, 1);
													} else if ("2"
															.equals(state)) {
														AlertDialog.Builder builder = new AlertDialog.Builder(
																mContext);
														builder.setTitle("提示");
														builder.setMessage("您的评价项还未完善，请先完善评价项");
														builder.setPositiveButton(
																"确定", null);
														builder.show();

													} else {
														ToastUtils
																.show("数据异常");
													}
												} catch (Exception e) {
													ToastUtils.show("数据异常");
													e.printStackTrace();
												}

											}

											@Override
											public void onFailure(
													int statusCode,
													Header[] headers,
													byte[] responseBody,
													Throwable error) {
												ToastUtils.show("网络异常");
											}
										});

							}
						}
					});
			return convertView;
		}

		class Holder {
			TextView title, materail, bt, end_time, state;
		}

	}

	@Override
	public void onClick(View v) {
		// Each tab acts only when switching from the other tab. It recolours both labels, swaps
		// which of the child container and the list is visible, and reloads.
		switch (v.getId()) {
		case R.id.point_rank: {
			if (settingsShown) {
				settingsShown = false;
				point_rank.setTextColor(Color.WHITE);
				point_rank.setBackgroundColor(Color.parseColor("#56ABE4"));
				hot_rank.setTextColor(Color.BLACK);
				hot_rank.setBackgroundColor(Color.TRANSPARENT);
				groups_in_org.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				reLoad();
			}
			break;
		}
		case R.id.hot_rank: {
			if (!settingsShown) {
				settingsShown = true;
				point_rank.setTextColor(Color.BLACK);
				point_rank.setBackgroundColor(Color.TRANSPARENT);
				hot_rank.setBackgroundColor(Color.parseColor("#56ABE4"));
				hot_rank.setTextColor(Color.WHITE);
				groups_in_org.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				reLoad();
			}
			break;
		}
		default:
			break;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 5 triggers a reload whatever the request code is.
		if (resultCode == 5) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
