/*
 * Binds evaluation-group rows to a list and runs the group actions behind each row's buttons.
 * getView works in one of two modes, chosen by whether setMine was called. With a MyEvaluateGroup
 * set, a row offers open, invite-or-manage, and quit. Otherwise bt1 sends a join request and shows
 * the row's join state. Every button ends in a SokeApi call whose async callback starts an
 * activity, shows a dialog or toast, or reloads the owning fragment. Quitting is staged: quite,
 * then exit or changeManager, then exit, with groupMembersInfo and changeManageTo carrying the
 * member list and the chosen successor between steps.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo.EvaluateLessonTOList;
import com.belrador.shiyouhui.bean.EvaluateGroupMembersInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupUpdateInfo;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluateGroupUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaDoListUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupReviewUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateManageUI;
import com.belrador.shiyouhui.ui.activity.detail.InviteToOrg;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.AllEvaluateGroup;
import com.belrador.shiyouhui.ui.fragment.detail.evaluate.MyEvaluateGroup;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaluateGroupAdapter extends ListViewBaseAdapter {
	
	/**
	 * Filled by the preExitEvaluateGroup response in quite. changeManager and exit both index into
	 * its evaluateGroupMembers, so it must still hold the response for the group whose dialog is
	 * open.
	 */
	private EvaluateGroupMembersInfo groupMembersInfo;
	/**
	 * Spinner position picked in changeManager and later passed to exit as an index into
	 * groupMembersInfo.evaluateGroupMembers. It starts at 0 and is never reset between dialogs.
	 */
	private int changeManageTo=0;
	
	/**
	 * 此适配器也被我的评课组使用
	 */
	private MyEvaluateGroup mine;
	/**
	 * Reloaded by requestJoin after a join or apply succeeds. Only the join-mode rows (mine ==
	 * null) reach that code.
	 */
	private AllEvaluateGroup all;
	
	public void setAll(AllEvaluateGroup all) {
		this.all = all;
	}
	
	/**
	 * Setting this switches getView to my-groups mode. Set it before the list inflates rows,
	 * because whether bt2 and bt3 are hidden is decided only when a row view is first created.
	 */
	public void setMine(MyEvaluateGroup mine) {
		this.mine = mine;
	}
	
	
	/**
	 * The list is expected to hold EvaluateLessonTOList items, since getView casts each element to
	 * that type.
	 */
	public EvaluateGroupAdapter(List list, Context context) {
		super(list, context);
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			convertView = View.inflate(mContext, R.layout.eva_group_item, null);
			holder.org = (TextView) convertView.findViewById(R.id.org);
			holder.no = (TextView) convertView.findViewById(R.id.no);
			holder.limit = (TextView) convertView.findViewById(R.id.limit);
			holder.nums = (TextView) convertView.findViewById(R.id.nums);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.manager = (TextView) convertView.findViewById(R.id.manager);
			holder.bt1 = (TextView) convertView.findViewById(R.id.bt1);
			holder.bt2 = (TextView) convertView.findViewById(R.id.bt2);
			holder.bt3 = (TextView) convertView.findViewById(R.id.bt3);
			// These visibility choices run only on inflation. A recycled view keeps them, which is
			// why the mode must not change after rows exist.
			holder.limit.setVisibility(View.GONE);
			if(mine==null){
				holder.bt2.setVisibility(View.GONE);
				holder.bt3.setVisibility(View.GONE);
			}
			holder.undo_count = (TextView) convertView.findViewById(R.id.undo_count);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// Listeners are set again on every bind and capture this final item. A recycled row
		// therefore acts on its current item, not on the one it first showed.
		final EvaluateLessonTOList info = (EvaluateLessonTOList) list.get(position);
		// The unread badge uses INVISIBLE rather than GONE, so the row keeps the same layout
		// whether the count is 0 or, say, 3.
		if(info.unDoCount>0){
			holder.undo_count.setVisibility(View.VISIBLE);
			holder.undo_count.setText(""+info.unDoCount);
		}else{
			holder.undo_count.setVisibility(View.INVISIBLE);
		}
		
		// A null org_name means the group belongs to no organisation. Only then is the per-person
		// price shown; for example, evaluate_price 5 gives "资费：5元/人".
		if(info.org_name==null){
			holder.org.setText("所属机构：不属于任何机构");
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setText("资费：" + info.evaluate_price + "元/人");
		}else{
			holder.org.setText("所属机构：" + info.org_name);
			holder.price.setVisibility(View.GONE);
		}
		
		holder.manager.setText("管理员：" + info.create_display_name);
		holder.no.setText("编号：" + ((EvaluateLessonTOList) list.get(position)).no);
		holder.nums.setText("人数:" + info.number);
		// Only the text before the first "T" in create_time is shown, so a timestamp of the form
		// dateTtime displays as just its date part.
		holder.time.setText("创建时间:" + info.create_time.split("T")[0]);
		holder.title.setText(info.group_name);

		// In my-groups mode, member_type 0 labels bt2 as invite, and any other value labels it as
		// manage. The click handler below opens the manage menu only for member_type 1 and invites
		// otherwise.
		if(mine!=null){
			//如果是我们自己的评课组
			if(info.member_type==0){
				//如果是评课人
				holder.bt2.setText("邀请");
			}else{
				//如果是管理员
				holder.bt2.setText("管理");
			}
			holder.bt3.setText("退出");
			holder.bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,EvaDoListUI.class);
					intent.putExtra("id", info.id);
					mContext.startActivity(intent);
				}
			});
			
			holder.bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quite(info);
				}
			});
			
			holder.bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//如果是管理员可以点击 管理 , 进入管理界面
					if(info.member_type==1){
						groupManage(info);
					}else{
						//普通评课人 , 可以邀 请人
						Intent intent = new Intent(mContext,InviteToOrg.class);
						// These are the same mode 3, evaluategroupId and name extras as the invite
						// entries in groupManage, so all three paths open InviteToOrg the same
						// way.
						intent.putExtra("mode", 3);
						intent.putExtra("evaluategroupId",info.id);
						intent.putExtra("name", info.group_name);
						mContext.startActivity(intent);
					}
				}
			});
			
		}else{
			// Text, colours, listener and clickability are reset on every bind. Without this, a
			// recycled row that last showed a pending or joined item would stay disabled for a
			// joinable group.
			holder.bt1.setText("申请加入");
			holder.bt1.setBackgroundResource(R.drawable.button_blue);
			holder.bt1.setTextColor(Color.WHITE);
			holder.bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestJoin(info);
				}
			});
			holder.bt1.setClickable(true);
			if ( info.state != null ){
				// state arrives as a string and is parsed here. 0 shows pending and 1 shows
				// joined, both with the button disabled; any other number leaves the join button
				// active.
				int state=Integer.valueOf(info.state);
				if ( state == 0 ){
					holder.bt1.setText("申请中");
					holder.bt1.setBackgroundColor(Color.TRANSPARENT);
					holder.bt1.setTextColor(Color.BLACK);
					holder.bt1.setClickable(false);
				}else if ( state == 1 ){
					holder.bt1.setText("已经加入");
					holder.bt1.setBackgroundColor(Color.TRANSPARENT);
					holder.bt1.setTextColor(Color.BLACK);
					holder.bt1.setClickable(false);
				}
			}
		}
		return convertView;
	}

	/**
	 * 管理 我的评课组
	 * @param info
	 */
	private void groupManage(final EvaluateLessonTOList info) {
		// Dialog items map to actions by position. When contribute_limit is 1, review is inserted
		// at index 2 and invite moves to index 3, so the switch below must follow the same array.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("管理");
		String[] data = new String[]{"成员管理","修改","邀请"};
		if(info.contribute_limit==1){
			data = new String[]{"成员管理","修改","审核","邀请"};
		}
		builder.setItems(data, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This rechecks contribute_limit so that which is read against the same item array
				// built above.
				if(info.contribute_limit==1){
					// 管理员 有审核权限
					switch (which) {
					case 0:
						// 成员管理 , 直接跳去 EvaluateManage  但是先去获取成员数据
						manage(info);
						break;
					case 1:
						// 修改  跳去修改界面
						update(info);
						break;
					case 2:
						// 审核    跳去审核列表
						Intent intent = new Intent(mContext,EvaGroupReviewUI.class);
						intent.putExtra("id", info.id);
						mContext.startActivity(intent);
						break;
					case 3:
						//邀请
						Intent invite = new Intent(mContext,InviteToOrg.class);
						invite.putExtra("mode", 3);
						invite.putExtra("evaluategroupId",info.id);
						invite.putExtra("name", info.group_name);
						mContext.startActivity(invite);
					default:
						break;
					}
				}else{
					switch (which) {
					case 0:
						manage(info);
						break;
					case 1:
						update(info);
						break;
					case 2:
						// 邀请
						Intent invite = new Intent(mContext,InviteToOrg.class);
						invite.putExtra("mode", 3);
						invite.putExtra("evaluategroupId",info.id);
						invite.putExtra("name", info.group_name);
						mContext.startActivity(invite);
					default:
						break;
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * 修改评课组
	 * @param info
	 */
	private void update(EvaluateLessonTOList info) {
		// Fetches the group's current details, then opens CreateEvaluateGroupUI with update=true
		// through mine.startActivityForResult, request code 1. The result goes back to the
		// MyEvaluateGroup fragment, which is always set here because bt2 is wired only in
		// my-groups mode.
		RequestParams rp = new RequestParams("id", info.id);
		SokeApi.loadData("getEvaluateGroupInfo.html", rp , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					// A parse failure or a missing evaluateLessonTO field ends in the catch, which
					// shows 数据异常 instead of opening the editor.
					EvaluateGroupUpdateInfo groupInfo = GsonUtils.fromJson(responseBody, EvaluateGroupUpdateInfo.class);
					Intent intent = new Intent(mContext,CreateEvaluateGroupUI.class);
					intent.putExtra("update", true);
					intent.putExtra("groupInfo", groupInfo.evaluateLessonTO);
					mine.startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 评课组管理， 先请求去 EvaluateManage 页面所需要的数据
	 * @param info
	 */
	private void manage(final EvaluateLessonTOList info) {
		// Uses the same endpoint as update, but opens EvaluateManageUI only when the response's
		// state is 1. Any other state shows 数据错误.
		RequestParams rp = new RequestParams();
		rp.put("id", info.id);
		SokeApi.loadData("getEvaluateGroupInfo.html", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					// This local info shadows the row item parameter. From here on, info is the
					// parsed response.
					EvaluateGroupUpdateInfo info = GsonUtils.fromJson(responseBody, EvaluateGroupUpdateInfo.class);
					if(info.state==1){
						Intent intent = new Intent(mContext,EvaluateManageUI.class);
						intent.putExtra("info", info.evaluateLessonTO);
						mContext.startActivity(intent);
					}else{
						ToastUtils.show("数据错误");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络错误");
			}
		});
	}

	/**
	 * 请求加入评课组
	 * @param info 
	 */
	private void requestJoin(EvaluateLessonTOList info) {
		// The reply either carries an "id", which counts as success, or a "state" code. Codes 0
		// and 1 reload the all-groups list, 3 and 4 explain the refusal, and anything else,
		// including a missing state that throws, shows 操作失败.
		RequestParams rp = new RequestParams("evaluate_group_id",info.id);
		SokeApi.loadData("insertIntoEvaluateGroupMember.html", rp , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					if(jsonObject.has("id")){
						all.reLoad();
					}else{
						String state = jsonObject.getString("state");
						if("0".equals(state)){
							//申请成功
							all.reLoad();
						}else if("1".equals(state)){
							//加入成功
							all.reLoad();
						}else if("3".equals(state)){
							//加入失败，已经加入或者申请
							ToastUtils.show("您已加入该评课组（或申请）");
						}else if("4".equals(state)){
							//用户角色信息未完善
							ToastUtils.show("您还未完善信息");
						}else{
							ToastUtils.show("操作失败");
						}
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 退出评课组
	 * 
	 * @param info
	 */
	private void quite(final EvaluateLessonTOList info) {
		// Asks the server how the exit must go and stores the reply in groupMembersInfo for later
		// steps. States 1 and 3 only confirm and exit, while state 2 means other members remain,
		// so a successor is chosen through changeManager before exiting.
		RequestParams rp = new RequestParams("evaluateGroupMember.evaluate_group_id", info.id);
		SokeApi.loadData("preExitEvaluateGroup.html", rp , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					groupMembersInfo = GsonUtils.fromJson(responseBody,EvaluateGroupMembersInfo.class);
					if("1".equals(groupMembersInfo.state)){
						//直接退出
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("您确定要从该评课组退出吗？");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								exit(-1, info);
							}
						});
						builder.show();
					}else if("2".equals(groupMembersInfo.state)){
						// 修改管理员
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("还有其他成员，需移交管理员？");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								changeManager(info);
							}
						});
						builder.show();
					}else if("3".equals(groupMembersInfo.state)){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("您确定要从该评课组退出吗？");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								exit(-1, info);
							}
						});
						builder.show();
					}else{
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	/**
	 * i == -1 exits without a successor. i >= 0 picks that member from groupMembersInfo and sends
	 * their user_stag. Success reloads `mine` without checking the body; failure shows a toast.
	 */
	private void exit(int i , final EvaluateLessonTOList info){
		RequestParams rp = new RequestParams("evaluateGroupMember.evaluate_group_id",info.id);
		if(i>-1){
			rp.put("evaluateGroupMember.user_stag", groupMembersInfo.evaluateGroupMembers.get(i).user_stag);
		}
		SokeApi.loadData("exitEvaluateGroup.html", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				// The response body is not read. Any successful HTTP reply reloads the my-groups
				// list, whether or not the server removed the member.
				mine.reLoad();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
				
			}
		});
	}
	
	private void changeManager(final EvaluateLessonTOList info) {
		// The spinner lists display names in the same order as evaluateGroupMembers, so a selected
		// position is a valid index for exit. The layout is expected to have the Spinner as the
		// first child of R.id.sp.
		LinearLayout ll = (LinearLayout) View.inflate(mContext, R.layout.envaluate_change_manager, null);
		String[] arr = new String[groupMembersInfo.evaluateGroupMembers.size()];
		for ( int i = 0 ; i < groupMembersInfo.evaluateGroupMembers.size();i++){
			arr[i]=groupMembersInfo.evaluateGroupMembers.get(i).display_name;
		}
		LinearLayout sp = (LinearLayout) ll.findViewById(R.id.sp);
		Spinner spinner=(Spinner)sp.getChildAt(0);
		spinner.setAdapter(new ArrayAdapter<String>(mContext, R.layout.textview_normal, arr));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selection is stored in a field because the dialog's confirm handler reads it
				// after the listener has returned.
				changeManageTo=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("移交管理员");
		builder.setView(ll);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Passing a position of 0 or more makes exit send that member's user_stag as the
				// new administrator along with the exit request.
				exit(changeManageTo,info);
			}
		});
		builder.show();
	}

	class ViewHolder{
		TextView org,no,limit,nums,price,title,time,manager,bt1,bt2,bt3,undo_count;
	}
	
}
