package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.SwipeAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Friends hub ("好友") opened from Discover, Mine and the chat list: the user's friends (a row
 * slides open to 删除 and 拉黑), a row to the chat groups (NewFriendGroupUI), rows to the friend
 * requests and the blacklist (the pages of MyFriendsUI) and "添加" to the ways of adding a
 * friend (ChooseAddFriendWay). Tapping a friend opens the friend's page.
 */
public class NewFriendUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private View my_group;
	private ListView friends;
	private TextView nodata;
	private SwipeAdapter adapter;
	private List<MyFriendInfo.FriendInfos> list = new ArrayList<MyFriendInfo.FriendInfos>();
	/**
	 * Pages are fetched one after another into temp until all nums friends have arrived; only
	 * then is the list shown, so a reload never shows a half-filled list.
	 */
	private List<MyFriendInfo.FriendInfos> temp = new ArrayList<MyFriendInfo.FriendInfos>();
	private int currentPage = 1;

	@Override
	public int getLayoutId() {
		return R.layout.new_friend_list_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("好友");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("添加");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		my_group = findViewById(R.id.my_group);
		my_group.setOnClickListener(this);
		findViewById(R.id.friend_requests).setOnClickListener(this);
		findViewById(R.id.black_list).setOnClickListener(this);
		nodata = (TextView) findViewById(R.id.nodata);
		friends = (ListView) findViewById(R.id.friends);
		adapter = new SwipeAdapter(list, this, SwipeAdapter.State.MINE);
		friends.setAdapter(adapter);
		friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewFriendUI.this, PersonDetailToOtherUI.class);
				intent.putExtra("user_stag", list.get(position).friend_stag);
				startActivity(intent);
			}
		});
		loadFriends();
	}

	private void loadFriends() {
		currentPage = 1;
		temp.clear();
		getFriends();
	}

	private void getFriends() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "");
		params.put("page.order_type", "");
		SokeApi.loadData("selectMyFriendInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					MyFriendInfo info = GsonUtils.fromJson(responseBody, MyFriendInfo.class);
					if (info.friendInfos != null) {
						temp.addAll(info.friendInfos);
					}
					// An empty page ends the paging too, so a wrong nums cannot loop forever.
					if (temp.size() < info.nums && info.friendInfos != null
							&& info.friendInfos.size() > 0) {
						currentPage++;
						getFriends();
					} else {
						showFriends();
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
		});
	}

	private void showFriends() {
		list.clear();
		list.addAll(temp);
		adapter.notifyDataSetChanged();
		nodata.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Request 1: a friend added on the way reloads the list on return.
			startActivityForResult(new Intent(this, ChooseAddFriendWay.class), 1);
			break;
		case R.id.my_group:
			goToOtherActivity(NewFriendGroupUI.class);
			break;
		case R.id.friend_requests:
		case R.id.black_list:
			// MyFriendsUI's flag picks its page: 1 the requests, 2 the blacklist; request 1
			// reloads the friends on return (a request accepted, a user taken off the blacklist).
			startActivityForResult(new Intent(this, MyFriendsUI.class).putExtra("flag",
					v.getId() == R.id.friend_requests ? 1 : 2), 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			loadFriends();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
