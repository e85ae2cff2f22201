/*
 * Screen that shows the user's own recommender, or lets them search for and set one when none is
 * recorded. showListView builds and caches the layout once, then parses the loaded result. An
 * empty recommender id shows the search panel; otherwise it shows the recommender's details. A
 * search by id (getUserInfo) fills the same detail views and stores the first match in userinfo.
 * The confirm button, hidden until a search succeeds, leads through two dialogs to setRecommender,
 * which on success also sends a friend request and reloads the page.
 */
package com.belrador.shiyouhui.ui.fragment.detail.recommend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.bean.RecommendInfo;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Description:我的推荐人
 * 
 */
public class MyReferee extends BasePagerFragment implements View.OnClickListener {

	/**
	 * Inflated once and reused; its child views below are looked up only on that first inflation.
	 */
	private View infoView;
	private TextView soke_id;
	private TextView to_search;
	private TextView nick;
	private TextView real_name;
	private TextView sex;
	private LinearLayout search;
	private LinearLayout recommmend_info;
	private TextView birth_day;
	private TextView local;
	private TextView sure;
	private EditText searche_sokeid;
	/**
	 * Parsed page data for the current recommender; replaced on every showListView call.
	 */
	private RecommendInfo recommendInfo;
	/**
	 * First match of the last successful search; the confirm dialogs and both update requests read
	 * it, so they depend on a search having filled it.
	 */
	private FriendsInfo.UserInfos userinfo;

	@Override
	protected String getUrl() {
		// Hides the inherited sort control as a side effect each time the request name is asked
		// for.
		sort.setVisibility(View.GONE);
		return "getMyRecommendInfo";

	}

	@Override
	protected void showListView() {
		// Clears the container first so that repeated loads never add the cached view twice.
		success.removeAllViews();
		if (infoView == null) {
			infoView = View.inflate(getActivity(),
					R.layout.my_recommender_info, null);
			search = (LinearLayout) infoView.findViewById(R.id.search);
			recommmend_info = (LinearLayout) infoView
					.findViewById(R.id.recommmend_info);
			to_search = (TextView) infoView.findViewById(R.id.to_search);
			to_search.setOnClickListener(this);

			soke_id = (TextView) infoView.findViewById(R.id.soke_id);
			nick = (TextView) infoView.findViewById(R.id.nick);
			real_name = (TextView) infoView.findViewById(R.id.real_name);
			sex = (TextView) infoView.findViewById(R.id.sex);
			birth_day = (TextView) infoView.findViewById(R.id.birth_day);
			local = (TextView) infoView.findViewById(R.id.local);
			sure = (TextView) infoView.findViewById(R.id.sure);
			// Kept hidden until getUserInfo finds a user, so setRecommender can't run with
			// userinfo still null.
			sure.setVisibility(View.GONE);
			sure.setOnClickListener(this);
			searche_sokeid = (EditText) infoView
					.findViewById(R.id.searche_sokeid);
		}

		try {
			recommendInfo = GsonUtils.fromJson(result, RecommendInfo.class);
			// Any parse problem, including a missing recommender object, throws and falls into the
			// error branch below.
			if (TextUtils.isEmpty(recommendInfo.recommendor.recommendor_id)) {
				search.setVisibility(View.VISIBLE);
				recommmend_info.setVisibility(View.GONE);
			} else {
				search.setVisibility(View.GONE);
				recommmend_info.setVisibility(View.VISIBLE);
				soke_id.setText("尚课号："
						+ recommendInfo.recommendor.recommendor_id);
				nick.setText("昵称：" + recommendInfo.recommendor.display_name);
				real_name
						.setText("姓名："
								+ (recommendInfo.recommendor.real_name == null ? ""
										: recommendInfo.recommendor.real_name));
				sex.setText("性别："
						+ (recommendInfo.recommendor.sex == null ? ""
								: recommendInfo.recommendor.sex));
				// Keeps only the part before the first "T", e.g. "1990-05-01T08:00:00" shows as
				// "1990-05-01".
				birth_day
						.setText("出生年月："
								+ (recommendInfo.recommendor.birth_date == null ? ""
										: (recommendInfo.recommendor.birth_date
												.split("T"))[0]));

				String location = "";
				// Each level is appended only if the level above it is non-empty, e.g. province
				// "A", empty city, town "C" gives "A".
				if (!TextUtils.isEmpty(recommendInfo.recommendor.location_province)) {
					location += recommendInfo.recommendor.location_province;
					if (!TextUtils
							.isEmpty(recommendInfo.recommendor.location_city)) {
						location += recommendInfo.recommendor.location_city;

						if (!TextUtils
								.isEmpty(recommendInfo.recommendor.location_town)) {
							location += recommendInfo.recommendor.location_town;
						}
					}
				}
				local.setText("所在地点：" + location);
			}
		} catch (Exception e) {
			// Returns without adding the view, so the error state is what the user sees.
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}
		success.addView(infoView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("推荐人填写后不能更改，请认真核对您填写的推荐人信息。");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Second confirmation, naming the chosen user; only its positive button calls
					// setRecommender.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示");
					builder.setMessage("您确认将" + userinfo.display_name + "(尚课号："
							+ userinfo.user_stag + ")设为您的推荐人吗？");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setRecommender();
						}
					});
					builder.show();
				}
			});
			builder.show();
			break;
		case R.id.to_search:

			// An empty search box only shows a hint; no request is sent.
			if (TextUtils.isEmpty(searche_sokeid.getText())) {
				ToastUtils.show("请先填写推荐人尚课号");
			} else {
				getUserInfo();
			}
			break;
		}
	}

	// 设置推荐人
	private void setRecommender() {
		// Sends the searched user's id; the outcome is read from the "state" field of the JSON
		// reply.
		RequestParams params = new RequestParams("user_stag", userinfo.user_stag);
		SokeApi.loadData("updateRecommendor", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					// State "1" is success: hide the button, send the friend request, then reload
					// so showListView shows the saved recommender. State "2" and any other value
					// only show a message.
					if ("1".equals(state)) {
						sure.setVisibility(View.GONE);
						toBeFriends();
						reLoad();
					} else if ("2".equals(state)) {
						ToastUtils.show("用户不存在");
					} else {
						ToastUtils.show("设置失败");
					}
				} catch (Exception e) {
					ToastUtils.show("设置失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 自动成为好友
	 */
	protected void toBeFriends() {
		// Uses the searched user's id as the friend and their display name as the remark.
		RequestParams params = new RequestParams();
		params.put("friendInfo.friend_stag", userinfo.user_stag);
		params.put("friendInfo.remark", userinfo.display_name);
		// The request is sent without waiting: both handlers are empty, so its outcome is never
		// reported to the user.
		SokeApi.loadData("recommendFriend", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * 根据尚课号搜索用户信息
	 */
	private void getUserInfo() {
		RequestParams params = new RequestParams();
		// Sends the raw text of the search box as the search term.
		params.put("page.defaultString", searche_sokeid.getText());

		SokeApi.loadData("findFriendInfo", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						FriendsInfo friendInfo = GsonUtils.fromJson(responseBody,
								FriendsInfo.class);
						TLog.log("friendInfo.userInfos=" + friendInfo.userInfos);
						// Only the first result is used when there are several.
						if (friendInfo.userInfos.size() == 0) {
							ToastUtils.show("未搜索到符合要求的用户");
						} else {
							userinfo = friendInfo.userInfos.get(0);

							// Writes into the same views as showListView, so the search result
							// replaces any details shown there.
							soke_id.setText("尚课号：" + userinfo.user_stag);
							nick.setText("昵称：" + userinfo.display_name);
							real_name
									.setText("姓名："
											+ (userinfo.real_name == null ? ""
													: userinfo.real_name));
							sex.setText("性别："
									+ (userinfo.sex == null ? "" : userinfo.sex));
							birth_day
									.setText("出生年月："
											+ (userinfo.birth_date == null ? ""
													: (userinfo.birth_date.split("T"))[0]));

							String location = "";
							if (!TextUtils.isEmpty(userinfo.location_province)) {
								location += userinfo.location_province;
								if (!TextUtils.isEmpty(userinfo.location_city)) {
									location += userinfo.location_city;

									if (!TextUtils
											.isEmpty(userinfo.location_town)) {
										location += userinfo.location_town;
									}
								}
							}
							local.setText("所在地点：" + location);
							recommmend_info.setVisibility(View.VISIBLE);
							// Showing the button here is the only path to the confirm dialogs.
							sure.setVisibility(View.VISIBLE);
						}
					} else {
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});

	}
}
