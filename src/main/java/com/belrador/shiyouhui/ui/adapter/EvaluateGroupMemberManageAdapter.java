/*
 * Renders each member of an evaluation group as a row with a name, a role label and up to two
 * action buttons, and sends member changes to the server through SokeApi. A row whose member_type
 * is 1 shows only the second button, relabeled for handing over the admin role. Tapping it asks
 * preExitEvaluateGroup.html for candidates and shows a spinner dialog via changeManager.
 * removeAdmin then posts the choice and, on success, closes the hosting EvaluateManageUI with
 * result 5. Other rows call allow or delete, which change the local list only after the request
 * succeeds. mContext is cast to EvaluateManageUI in several places, so the adapter only works
 * inside that activity.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.belrador.shiyouhui.bean.EvaluateGroupMembersInfo;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateManageUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaluateGroupMemberManageAdapter extends ListViewBaseAdapter{
	/**
	 * Relative request paths passed to SokeApi.loadData for accepting and for removing a member.
	 */
	private String allow_path = "updateEvaluateGroupMember.html";
	private String delete_path = "deleteEvaluateGroupMember.html";
	public EvaluateGroupMemberManageAdapter(List list, Context context) {
		super(list, context);
	}
	/**
	 * Caches the row's views together with the delete button's label as inflated from the layout,
	 * so a recycled row can restore that label after an admin row has replaced it.
	 */
	class Holder {
		TextView name;
		TextView role;
		LinearLayout controler;
		TextView allow;
		TextView delete;
		CharSequence deleteLabel;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holer;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.evaluate_members_item, null);
			holer = new Holder();
			holer.name = (TextView) convertView.findViewById(R.id.name);
			holer.role = (TextView) convertView.findViewById(R.id.role);
			holer.controler = (LinearLayout) convertView.findViewById(R.id.controler);
			// The two action buttons are found by position inside the controler layout, child 0
			// being allow and child 1 delete, so reordering the layout's children swaps their
			// actions.
			holer.allow = (TextView) holer.controler.getChildAt(0);
			convertView.setTag(holer);
			holer.delete = (TextView) holer.controler.getChildAt(1);
			holer.deleteLabel = holer.delete.getText();
		}
		else {
			holer = (Holder) convertView.getTag();
		}
		// Both click listeners are set again on every bind because the view may be recycled for
		// another position; capturing position and info here ties each click to the member now
		// shown.
		final EvaluateGroupMembersInfo.EvaluateGroupMembers info = (EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position);
		holer.allow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allow(position);
			}
		});
		holer.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// the admin cannot leave directly, the role has to be handed over first
				if(info.member_type == 1){
					// The group id is read from the host activity's info rather than from the
					// member.
					RequestParams params = new RequestParams("evaluateGroupMember.evaluate_group_id", ((EvaluateManageUI)mContext).info.id);
					SokeApi.loadData("preExitEvaluateGroup.html", params, new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {
								EvaluateGroupMembersInfo groupMembersInfo = GsonUtils.fromJson(arg2, EvaluateGroupMembersInfo.class);
								// State "2" means the response carries a candidate list, which
								// feeds the handover dialog; "3" reports that the user is the only
								// member, and any other state or a parse exception shows a data
								// error toast.
								if("2".equals(groupMembersInfo.state)){
									changeManager (groupMembersInfo);
								}
								else if("3".equals(groupMembersInfo.state)){
									ToastUtils.show("当前评课仅有您1人，无法移交管理员");
								}else{
									ToastUtils.show("数据异常");
								}
							}catch(Exception e){
								ToastUtils.show("数据异常");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								Throwable arg3) {
							ToastUtils.show("网络异常");

						}
					});
				}
				else{
					delete(position);
				}
			}
		});
		// Resets every visibility and the delete label first so a recycled row keeps nothing from
		// the member it showed before; the switch then turns on only what this member needs.
		holer.controler.setVisibility(View.INVISIBLE);
		holer.allow.setVisibility(View.GONE);
		holer.delete.setVisibility(View.GONE);
		holer.delete.setText(holer.deleteLabel);
		String role = null;
		// Example: member_type 1 gives the admin role label and only the delete button, relabeled
		// for handover; any other type with state 1 hides allow and labels delete for removal;
		// with any other state both buttons show and delete keeps the layout's label.
		switch(info.member_type){
		case 1:
			role = "管理员";
			holer.delete.setText("移交管理员");
			holer.controler.setVisibility(View.VISIBLE);
			holer.delete.setVisibility(View.VISIBLE);
			break;
		default:
			holer.controler.setVisibility(View.VISIBLE);
			holer.allow.setVisibility(View.VISIBLE);
			holer.delete.setVisibility(View.VISIBLE);
			if(info.state == 1){
				holer.allow.setVisibility(View.GONE);
				holer.delete.setText("删除");
			}
			role = "已加入";
			break;
		}
		holer.name.setText(((EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position)).display_name);
		holer.role.setText(role);
		return convertView;
	}
	/**
	 * Fills a spinner with the display names of the returned members in list order; the selected
	 * index goes to changeManageTo and the positive button uses it to take user_stag from the same
	 * index of evaluateGroupMembers, so names and members must stay aligned.
	 */
	private void changeManager(final EvaluateGroupMembersInfo groupMembersInfo) {
		LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.envaluate_change_manager, null);
		final String[] members = new String[groupMembersInfo.evaluateGroupMembers.size()];
		for(int i = 0; i <groupMembersInfo.evaluateGroupMembers.size(); i++ ){
			members[i] = groupMembersInfo.evaluateGroupMembers.get(i).display_name;
		}
		// The spinner is taken as the first child of the R.id.sp layout rather than by an id of
		// its own.
		Spinner spinner = (Spinner) ((LinearLayout)layout.findViewById(R.id.sp)).getChildAt(0);
		spinner.setAdapter(new ArrayAdapter<String>(mContext, R.layout.textview_normal, members));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				changeManageTo = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("移交管理员");
		builder.setView(layout);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAdmin(groupMembersInfo.evaluateGroupMembers.get(changeManageTo).user_stag);
			}
		});
		builder.show();
	}
	/**
	 * Spinner index chosen in the handover dialog, written by onItemSelected and read when the
	 * dialog is confirmed.
	 */
	private int changeManageTo = 0;
	/**
	 * Posts the group id and the chosen member's user_stag; the parameter shadows the field of the
	 * same name. State "1" finishes the host activity with result code 5, "4" shows a
	 * no-permission toast, and any other state, a JSON error or a network failure shows an error
	 * toast.
	 */
	private void removeAdmin(String changeManageTo) {
		RequestParams params = new RequestParams();
		params.put("evaluateGroupMember.evaluate_group_id",((EvaluateManageUI)mContext).info.id);
		params.put("evaluateGroupMember.user_stag",changeManageTo);
		SokeApi.loadData("removeAdmin", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					String state = new JSONObject(new String(bytes)).getString("state");
					if("1".equals(state)){
						((EvaluateManageUI)mContext).setResult(5);
						((EvaluateManageUI)mContext).finish();
					}
					else if("4".equals(state)){
						ToastUtils.show("无操作权限");
					}else{
						ToastUtils.show("操作失败");
					}
				}catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	/**
	 * Sends the member's user_stag and evaluate_group_id and removes the item only after a
	 * successful response. Removal uses the captured object, not the index, so the intended row
	 * goes even if positions shifted during the request. The response body is not read.
	 */
	private void delete(final int position) {
		final Object item = list.get(position);
		RequestParams params = new RequestParams();
		params.put("evaluateGroupMember.user_stag", ((EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position)).user_stag);
		params.put("evaluateGroupMember.evaluate_group_id", ((EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position)).evaluate_group_id);
		SokeApi.loadData(delete_path, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				list.remove(item);
				notifyDataSetChanged();
			}
		});
	}
	/**
	 * Sends the same two fields to allow_path; on success it sets the captured member's state to 1
	 * and refreshes, so getView then hides allow and relabels delete for that row. The response
	 * body is not read.
	 */
	private void allow(final int position) {
		final EvaluateGroupMembersInfo.EvaluateGroupMembers member = (EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position);
		RequestParams params = new RequestParams();
		params.put("evaluateGroupMember.user_stag", ((EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position)).user_stag);
		params.put("evaluateGroupMember.evaluate_group_id", ((EvaluateGroupMembersInfo.EvaluateGroupMembers)list.get(position)).evaluate_group_id);
		SokeApi.loadData(allow_path, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				member.state = 1;
				notifyDataSetChanged();
			}
		});

	}
}
