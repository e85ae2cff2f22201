/*
 * Hosts the share settings fragment for the item whose id comes in the "id" extra, and lets
 * friends be added to it. The title bar's right button opens a dialog that fetches the friend list
 * and fills an InviteAdapter. Its confirm button posts the ticked friends' ids with the item id,
 * and a "state" of "1" reloads the fragment. A child activity's result of 1 is passed on as this
 * activity's own result.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.InviteAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.share.ShareForPersonalPreBook;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class SharePersonalPreBookUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private InviteAdapter inviteAdapter;
	/**
	 * Read from the intent in getLayoutId, -1 if absent; setShare sends it as incoId.
	 */
	public int id;
	private ShareForPersonalPreBook fragment;

	@Override
	public int getLayoutId() {
		id=getIntent().getIntExtra("id", -1);
		return R.layout.personal_pre_book_share_ui;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("分享设置");
		((TextView)title_bar.getChildAt(1)).setText("好友列表");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setOnClickListener(this);
		
		// Found in the layout; setShare calls reLoad on it after a successful insert.
		fragment = (ShareForPersonalPreBook) getSupportFragmentManager().findFragmentById(R.id.fragment);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 1 is passed upward; other codes leave this activity's result untouched.
		if(resultCode==1){
			setResult(1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// These buttons sit in the friend dialog, wired in initDialogView; before the friend list
		// loads, inviteAdapter is null and the clicks are ignored.
		case R.id.selectall:
			if(inviteAdapter!=null) inviteAdapter.selectAll(true);
			break;
		case R.id.nonselect:
			if(inviteAdapter!=null) inviteAdapter.nonSelect(true);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			friendList();
			break;
			
		}
	}
	
	private void friendList() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		View view=View.inflate(this, R.layout.invite_friends_list, null);
		builder.setView(view);
		initDialogView(view);
		builder.setTitle("好友列表");
		builder.setPositiveButton("分享设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With nothing ticked, the user gets a toast and nothing is sent.
				if(inviteAdapter==null||inviteAdapter.selectedList.size()==0){
					ToastUtils.show("您并没有选择好友");
				}else{
					dialog.dismiss();
					setShare();
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	private void setShare() {
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<inviteAdapter.selectedList.size();i++){
			// Builds "f1,f2," with a trailing comma, the same shareObj format as the search screen
			// uses.
			sb.append(inviteAdapter.selectedList.get(i).friend_stag+",");
		}
		TLog.log("sb.toString()="+sb.toString());
		
		RequestParams params=new RequestParams();
		params.put("coordinaryIndividualShare.incoId", id);
		params.put("coordinaryIndividualShare.shareObj", sb.toString());
		
		SokeApi.loadData("coordinaryIndividualShare/insert", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject json=new JSONObject(new String(responseBody));
					String state=json.getString("state");
					if("1".equals(state)){
						// On success the fragment refreshes; the activity stays open.
						fragment.reLoad();
					}else{
						ToastUtils.show("设置失败");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private void initDialogView(View view) {
		LinearLayout tabs=(LinearLayout) view.findViewById(R.id.tabs);
		((TextView)tabs.getChildAt(2)).setText("创建时间");
		((TextView)tabs.getChildAt(3)).setText("选择");
		
		Button selectAll=(Button) view.findViewById(R.id.selectall);
		selectAll.setOnClickListener(this);
		
		Button selectNon=(Button) view.findViewById(R.id.nonselect);
		selectNon.setOnClickListener(this);
		
		final ListView listView =(ListView) view.findViewById(R.id.invitefriends);
		
		RequestParams params=new RequestParams();
		// Each time the dialog opens, the friend list is fetched again and inviteAdapter is
		// replaced, which drops earlier ticks; the list stays empty until the reply arrives.
		SokeApi.loadData("selectFriendList.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					MyFriendInfo inviteInfo=GsonUtils.fromJson(responseBody, MyFriendInfo.class);
					List<MyFriendInfo.FriendInfos> list=inviteInfo.friendInfos;
					// With no friendInfos, inviteAdapter keeps its earlier value, possibly null.
					if(list==null){
						ToastUtils.show("暂无数据");
					}else{
						inviteAdapter=new InviteAdapter(list,SharePersonalPreBookUI.this);
						listView.setAdapter(inviteAdapter);
					}
				} catch (Exception e) {
					ToastUtils.show("数据错误");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络错误");
			}
		});
	}
	
}
