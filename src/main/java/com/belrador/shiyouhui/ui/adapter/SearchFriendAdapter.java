/*
 * Renders user search results and handles sending a friend request. Each row shows an avatar, a
 * verification badge when it applies, the user number, location and sex. The state label shows the
 * relation to the user: applied, already a friend, or an add button. Tapping add asks for
 * confirmation, then insertFriends posts the request. On success the user is dropped from the
 * list, and FindFriendsUI gets result 1.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.ui.activity.detail.FindFriendsUI;
import com.belrador.shiyouhui.ui.view.SwipeLayout;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchFriendAdapter extends
		ListViewBaseAdapter<FriendsInfo.UserInfos> {
	/**
	 * closeAll iterates this list and calls close(true) on each SwipeLayout in it.
	 */
	private ArrayList<SwipeLayout> listOpen = new ArrayList<SwipeLayout>();

	public SearchFriendAdapter(List<FriendsInfo.UserInfos> list,
			Context context) {
		super(list, context);
	}

	/**
	 * The holder is a field but is reset at the start of every getView call, so it refers only to
	 * the row being bound.
	 */
	private SwipeHolder holder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item, null);
			holder = new SwipeHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.local = (TextView) convertView.findViewById(R.id.local);
			holder.sokeid = (TextView) convertView.findViewById(R.id.sokeid);
			// The state label is made visible once, at inflation; its text and style are set per
			// item below.
			holder.state.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (SwipeHolder) convertView.getTag();
		}
		FriendsInfo.UserInfos info = list.get(position);
		ImageLoader.getInstance().displayImage(
				Utils.getHeaderUri(info.file_path, info.user_stag,
						info.personPic), holder.iv);
		// A user is treated as verified when org_states is 1 or states is "a", "b" or "f".
		if (info.org_states == 1 || "b".equals(info.states)
				|| "a".equals(info.states) || "f".equals(info.states)) {
			// The two spaces are placeholders. The ImageSpan over indices 0 to 2 draws the badge
			// in their place, and the name is appended after it.
			SpannableStringBuilder spb = new SpannableStringBuilder("  ");
			ImageSpan imageSpan = new ImageSpan(mContext,
					R.drawable.authed_personal);
			spb.setSpan(imageSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spb.append(info.display_name);
			holder.name.setText(spb);
		} else {
			holder.name.setText(info.display_name);
		}
		holder.sokeid.setText("尚课号：" + info.user_stag);
		// Same rule as elsewhere: the location stops at the first level that is null or "不限".
		if ("不限".equals(info.location_province) || info.location_province == null) {
			holder.local.setText("所在地："+"未知");
		} else {
			if ("不限".equals(info.location_city) || info.location_city == null) {
				holder.local.setText("所在地："
						+ info.location_province);
			} else {
				if ("不限".equals(info.location_town) | info.location_town == null) {
					holder.local.setText("所在地："
							+ info.location_province + info.location_city);
				} else {
					holder.local.setText("所在地："
							+ info.location_province + info.location_city
							+ info.location_town);
				}
			}
		}

		if ("女".equals(info.sex)) {
			holder.sex.setBackgroundResource(R.drawable.women);
			holder.sex.setVisibility(View.VISIBLE);
		} else if ("男".equals(info.sex)) {
			holder.sex.setBackgroundResource(R.drawable.man);
			holder.sex.setVisibility(View.VISIBLE);
		} else {
			holder.sex.setVisibility(View.INVISIBLE);
		}

		TLog.log("position:" + position + "=====status=" + info.status);

		// a recycled row must not keep the add-friend listener of another item
		holder.state.setOnClickListener(null);
		// Status 0 and 1 show plain black text. Status 2 shows a blue button that carries the
		// add-friend listener.
		switch (info.status) {
		case 0:
			holder.state.setText("已申请");
			holder.state.setTextColor(Color.parseColor("#000000"));
			holder.state.setGravity(Gravity.CENTER);
			holder.state.setBackgroundColor(Color.TRANSPARENT);
			break;

		case 1:
			holder.state.setText("已是好友");
			holder.state.setTextColor(Color.parseColor("#000000"));
			holder.state.setGravity(Gravity.CENTER);
			holder.state.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			holder.state.setText("加好友");
			holder.state.setTextColor(Color.parseColor("#ffffff"));
			holder.state.setGravity(Gravity.CENTER);
			holder.state.setBackgroundResource(R.drawable.button_blue);
			holder.state.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The dialog calls insertFriends only on the positive button; cancelling does
					// nothing.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确认加为好友吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									insertFriends(position);
								}
							});
					builder.setNegativeButton("取消", null);
					builder.show();
				}
			});
			break;
		default:
			break;
		}
		return convertView;
	}

	class SwipeHolder {
		ImageView iv;
		ImageView sex;
		TextView name;
		TextView state;
		TextView sokeid;
		TextView local;
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}

	public void closeAll() {
		for (SwipeLayout layout : listOpen) {
			layout.close(true);
		}
	}

	/**
	 * Sends the user's display name as remark, their user number as friend_stag, and a fixed
	 * status of "1".
	 */
	private void insertFriends(final int position) {
		RequestParams params = new RequestParams();
		// The item is captured before the request, so the removal targets this object even if
		// positions shift while the request is pending.
		final FriendsInfo.UserInfos item = list.get(position);
		params.put("friendInfo.remark", list.get(position).display_name);
		params.put("friendInfo.friend_stag", list.get(position).user_stag);
		params.put("friendInfo.status", "1");
		SokeApi.loadData("insertFriendInfo.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only HTTP 200 is processed. A state other than 1 leaves the list
						// unchanged and shows no message.
						if (statusCode == 200) {
							String result = new String(responseBody);
							JSONObject obj;
							try {
								obj = new JSONObject(result);
								int state = obj.getInt("state");
								if (state == 1) {
									((FindFriendsUI) mContext).setResult(1);
									// Removing the item and then calling notifyDataSetChanged
									// makes the accepted user disappear from the visible list.
									list.remove(item);
									notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("异常");
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Transport failures only show a toast; the list is left unchanged.
						ToastUtils.show("网络异常");
					}
				});
	}

}
