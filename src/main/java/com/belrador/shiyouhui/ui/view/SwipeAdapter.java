package com.belrador.shiyouhui.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.detail.MyFriendsUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.fragment.detail.friends.BlackList;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * Friend rows that slide open to show what can be done with the friend, by list: my friends
 * (删除, 拉黑), friend requests (同意, 拒绝) and the blacklist (删除). A row acted on leaves the
 * list; a friend accepted or blacklisted makes the other tab of MyFriendsUI reload.
 */
public class SwipeAdapter extends ListViewBaseAdapter<MyFriendInfo.FriendInfos> {

	public enum State {
		MINE, REQUEST, BLACKLIST
	}

	private State state;

	public SwipeAdapter(List<MyFriendInfo.FriendInfos> list, Context context, State state) {
		super(list, context);
		this.state = state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.swipe_item, null);
			holder = new Holder();
			holder.swipe = (SwipeLayout) convertView;
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sokeid = (TextView) convertView.findViewById(R.id.sokeid);
			holder.local = (TextView) convertView.findViewById(R.id.local);
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A reused row starts closed.
		holder.swipe.close(false);

		final MyFriendInfo.FriendInfos info = list.get(position);
		ImageLoader.getInstance().displayImage(Utils.getHeaderUri(info.file_path, info.friend_stag, info.personPic),
				holder.iv, ImageLoaderOptionUtils.journal_options);
		holder.name.setText(info.remark == null ? info.display_name : info.remark);
		holder.sokeid.setText("尚课号：" + info.friend_stag);
		StringBuilder local = new StringBuilder();
		if (info.location_province != null && !"不限".equals(info.location_province)) {
			local.append(info.location_province);
			if (info.location_city != null && !"不限".equals(info.location_city)) {
				local.append(info.location_city);
				if (info.location_town != null && !"不限".equals(info.location_town)) {
					local.append(info.location_town);
				}
			}
		}
		holder.local.setText("所在地：" + (local.length() == 0 ? "未知" : local.toString()));

		switch (state) {
		case MINE:
			holder.tv1.setText("删除");
			holder.tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFriend(info);
				}
			});
			holder.tv2.setVisibility(View.VISIBLE);
			holder.tv2.setText("拉黑");
			holder.tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateFriend(info, "-1");
				}
			});
			break;
		case REQUEST:
			holder.tv1.setText("同意");
			holder.tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateFriend(info, "1");
				}
			});
			holder.tv2.setVisibility(View.VISIBLE);
			holder.tv2.setText("拒绝");
			holder.tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFriend(info);
				}
			});
			break;
		case BLACKLIST:
			holder.tv1.setText("删除");
			holder.tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFriend(info);
				}
			});
			holder.tv2.setVisibility(View.GONE);
			break;
		}
		return convertView;
	}

	/**
	 * Ends the relation: removes a friend, refuses a request or drops a blacklisted user.
	 */
	private void deleteFriend(final MyFriendInfo.FriendInfos info) {
		SokeApi.loadData("deleteFriendInfo.html", new RequestParams("friendInfo.friend_stag", info.friend_stag),
				removeWhenDone(info, null));
	}

	/**
	 * Sets the relation's status: "1" accepts a request (the friend list reloads), "-1" moves the
	 * friend to the blacklist (the blacklist reloads when shown).
	 */
	private void updateFriend(final MyFriendInfo.FriendInfos info, final String status) {
		RequestParams params = new RequestParams();
		params.put("friendInfo.friend_stag", info.friend_stag);
		params.put("friendInfo.status", status);
		if ("1".equals(status)) {
			// as when a request is accepted from its message
			params.put("flag", "1");
		}
		SokeApi.loadData("updateFriendInfo.html", params, removeWhenDone(info, status));
	}

	/**
	 * Takes the row out of this list once the server has changed the relation. status is the one
	 * updateFriend set, whose list then reloads; null when the relation ended.
	 */
	private AsyncHttpResponseHandler removeWhenDone(final MyFriendInfo.FriendInfos info, final String status) {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						list.remove(info);
						notifyDataSetChanged();
						if (status != null) {
							refreshOtherList(status);
						}
					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		};
	}

	private void refreshOtherList(String status) {
		if (!(mContext instanceof MyFriendsUI)) {
			return;
		}
		MyFriendsUI friendsUI = (MyFriendsUI) mContext;
		if ("1".equals(status)) {
			BasePagerFragment friends = friendsUI.getFragment("MyFriendsFragment");
			if (friends != null) {
				friends.reLoad();
			}
		} else {
			BasePagerFragment blackList = friendsUI.getFragment("BlackList");
			if (blackList != null) {
				((BlackList) blackList).ifNeed = true;
			}
		}
	}

	class Holder {
		SwipeLayout swipe;
		ImageView iv;
		TextView name;
		TextView sokeid;
		TextView local;
		TextView tv1;
		TextView tv2;
	}
}
