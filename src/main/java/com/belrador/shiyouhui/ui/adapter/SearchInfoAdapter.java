/*
 * Binds each search result to a row with a picture, name, 尚课号, badge and one action button, whose
 * label and effect follow mode. mode starts at -1 (friend search), and setMode redraws the rows.
 * isInvite is checked again when the dialog is confirmed, so a mode change between click and
 * confirm decides what is sent. Confirming calls invite, which reads InviteToOrg's id and name and
 * so needs the context to be an InviteToOrg. Otherwise it calls insertFriend, which asks for a
 * friendship. Each one reports its outcome in a toast.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendSearchInfo;
import com.belrador.shiyouhui.ui.activity.detail.InviteToOrg;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Users found by InviteToOrg's search. Each row's button invites the user to what InviteToOrg
 * invites to (its mode: 1 organization, 2 lesson group, 3 evaluate group, with InviteToOrg's id
 * and name), or, in plain friend search, asks the user to be a friend.
 */
public class SearchInfoAdapter extends ListViewBaseAdapter<FriendSearchInfo.VerifyBasicUserToList> {

	/**
	 * -1, or any value other than 1, 2 and 3, means friend search.
	 */
	private int mode = -1;

	public SearchInfoAdapter(List<FriendSearchInfo.VerifyBasicUserToList> list, Context context) {
		super(list, context);
	}

	public void setMode(int mode) {
		this.mode = mode;
		// The labels are already on screen, so the rows are redrawn to pick up the new mode.
		notifyDataSetChanged();
	}

	private boolean isInvite() {
		return mode == 1 || mode == 2 || mode == 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.search_info_item, null);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.authed = (ImageView) convertView.findViewById(R.id.authed);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sokeid = (TextView) convertView.findViewById(R.id.sokeid);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final FriendSearchInfo.VerifyBasicUserToList info = list.get(position);
		ImageLoader.getInstance().displayImage(Utils.getHeaderUri(info.file_path, info.user_stag, info.personPic),
				holder.icon, ImageLoaderOptionUtils.journal_options);
		holder.name.setText(info.display_name == null ? "" : info.display_name);
		// user_stag is also the value that invite and insertFriend send to identify this user.
		holder.sokeid.setText("尚课号：" + info.user_stag);
		// The badge shows when org_states is 1 or states is a, b or f.
		if (info.org_states == 1 || "a".equals(info.states) || "b".equals(info.states) || "f".equals(info.states)) {
			holder.authed.setVisibility(View.VISIBLE);
		} else {
			holder.authed.setVisibility(View.GONE);
		}
		holder.state.setText(isInvite() ? "邀请" : "加好友");
		// Every bind sets a new listener that captures this row's user, replacing the one a
		// recycled row carried.
		holder.state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage(isInvite() ? "确认邀请" + info.display_name + "吗？" : "确认加为好友吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isInvite()) {
							invite(info);
						} else {
							insertFriend(info);
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		return convertView;
	}

	/**
	 * The same requests InviteToOrg sends for its friend list, for this one user.
	 */
	private void invite(FriendSearchInfo.VerifyBasicUserToList info) {
		InviteToOrg inviteToOrg = (InviteToOrg) mContext;
		RequestParams params = new RequestParams();
		// temp carries the invited user's user_stag in all three modes.
		params.put("temp", info.user_stag);
		String url;
		if (mode == 1) {
			params.put("orgId", inviteToOrg.id);
			url = "sendFriendJoinOrgMsg.html";
		} else if (mode == 2) {
			params.put("groupId", inviteToOrg.id);
			url = "sendFriendToLessonGroupMsg.html";
		} else {
			// This branch is reached for mode 3, the only other mode invite is called with. The
			// evaluate group also needs its name.
			params.put("evaluateGroup_id", inviteToOrg.id);
			params.put("evaluateGroup_name", inviteToOrg.name);
			url = "sendFriendToEvaluateGroupMsg.html";
		}
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any success status counts as sent; the reply body is not read.
				ToastUtils.show("邀请发送成功");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络错误");
			}
		});
	}

	private void insertFriend(FriendSearchInfo.VerifyBasicUserToList info) {
		RequestParams params = new RequestParams();
		// The user's display name is sent as the friend's remark.
		params.put("friendInfo.remark", info.display_name);
		params.put("friendInfo.friend_stag", info.user_stag);
		params.put("friendInfo.status", "1");
		SokeApi.loadData("insertFriendInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Only a JSON reply whose state is 1 counts as submitted. Any other state, or
					// a reply that is not such JSON, shows 添加失败.
					if (new JSONObject(new String(responseBody)).getInt("state") == 1) {
						ToastUtils.show("已提交申请");
					} else {
						ToastUtils.show("添加失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("添加失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	class Holder {
		ImageView icon;
		ImageView authed;
		TextView name;
		TextView sokeid;
		TextView state;
	}
}
