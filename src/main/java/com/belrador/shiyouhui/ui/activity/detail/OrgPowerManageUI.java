/*
 * Shows which members hold each administrative role of one organisation and lets the user hand
 * roles over, assign them or remove holders. The role catalogue, the current assignments and the
 * organisation id arrive as intent extras in getLayoutId, which also builds role_manager, the map
 * from role id to comma-joined holder names that labels the role rows. initBarTint builds one of
 * two screens: a super-administrator screen (first assignment has role 5) with a handover row plus
 * an add/remove row per role, or a screen with one handover row per role the user holds. Buttons
 * start a member search for a result, and onActivityResult passes the picked user to
 * changeManager, while removals go through remove. After the server confirms, the code either
 * refetches and relabels the rows, drops one row, or finishes with result 1.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgRoleList;
import com.belrador.shiyouhui.bean.OrgRoleList.Results.UserRoleOrgTo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo.BasicUserToList;
import com.belrador.shiyouhui.bean.UserPowerListInfo;
import com.belrador.shiyouhui.bean.UserPowerListInfo.UserRoleOrgs;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class OrgPowerManageUI extends BaseActivity implements OnClickListener {

	private LinearLayout my_powers;
	private RelativeLayout title_bar;
	/**
	 * Role id for the pending assign or handover, set by a row's click handler and read later in
	 * onActivityResult.
	 */
	private int set_role_id;
	/**
	 * Assignment entry id for a pending handover, sent as "id" by changeManager.
	 */
	private int change_id;
	private int orgid;
	private LinearLayout manager_powers;
	private OrgRoleList roleList;
	private LinearLayout manager_power;
	/**
	 * Index picked in the remove dialog, reset to -1 each time the dialog opens so that "OK" with
	 * no choice can be detected.
	 */
	private int position_remove;
	private List<OrgRoleList.Results.UserRoleOrgTo> roles = new ArrayList<OrgRoleList.Results.UserRoleOrgTo>();
	/**
	 * Keyed by role id, with only roles that have at least one holder present; for example,
	 * entries (3,"A") and (3,"B") give 3 → "A,B".
	 */
	private Map<Integer, String> role_manager = new HashMap<Integer, String>();
	private UserPowerListInfo powerListInfo;
	private String set_role_name;

	/**
	 * Reads the extras and fills roles and role_manager before returning the layout, so
	 * initBarTint, which uses both, relies on this having run first.
	 */
	@Override
	public int getLayoutId() {
		
		powerListInfo = (UserPowerListInfo) getIntent().getSerializableExtra("powerListInfo");
		roleList =(OrgRoleList) getIntent().getSerializableExtra("roleList");
		 orgid = getIntent().getIntExtra("orgid", -1);
		 roles.addAll(roleList.results.UserRoleOrgTo);
		// Outer loop over roles and inner loop over assignments, so names within a role keep
		// assignment-list order; remove depends on that order to map a dialog index back to an
		// entry.
		for (UserRoleOrgTo role : roles) {
			for (int i=0;i<powerListInfo.userRoleOrgs.size();i++) {
				if(role.role_id==powerListInfo.userRoleOrgs.get(i).role_id){
					if(role_manager.containsKey(role.role_id)){
						role_manager.put(role.role_id, role_manager.get(role.role_id)+","+powerListInfo.userRoleOrgs.get(i).display_name);
					}else{
						role_manager.put(role.role_id, powerListInfo.userRoleOrgs.get(i).display_name);
					}
				}
			}
		}
		return R.layout.org_power_mange_ui;
	}
	
	
	/**
	 * Sets up the title bar by child position (0 title, 1 info icon, 2 back) and then fills the
	 * role rows.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("权限管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		((TextView) title_bar.getChildAt(1)).setBackground(getResources().getDrawable(R.drawable.icon_info_tip));
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		my_powers = (LinearLayout) findViewById(R.id.my_powers);
		manager_power = (LinearLayout) findViewById(R.id.manager_power);
		manager_powers = (LinearLayout) findViewById(R.id.manager_powers);
		// Only the first assignment decides the screen, so the list must hold at least one entry;
		// role 5 selects the super-administrator screen.
		if(powerListInfo.userRoleOrgs.get(0).role_id==5){
			manager_power.setVisibility(View.VISIBLE);
			LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.org_power_manage_item, null);
			((TextView)layout.findViewById(R.id.power_type)).setText("超级管理员");
			((TextView)layout.findViewById(R.id.change)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrgPowerManageUI.this, SearchMemberAlreadyJoinOrg.class);
					intent.putExtra("flag", true);
					intent.putExtra("orgid", orgid);
					intent.putExtra("change_manager", true);
					// Request 1001 hands over the super-administrator role, and onActivityResult
					// accepts it only with result code 1.
					startActivityForResult(intent, 1001);
				}
			});
			my_powers.addView(layout);
			for (final UserRoleOrgTo role : roles) {
				LinearLayout role_view = (LinearLayout) View.inflate(this, R.layout.org_power_role_item, null);
				((TextView)role_view.findViewById(R.id.power_type)).setText(role.roleName);
				((TextView)role_view.findViewById(R.id.manager_names)).setText(role_manager.get(role.role_id));
				((TextView)role_view.findViewById(R.id.remove)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads role_manager at click time, so after refreshView the dialog lists
						// the current holders, and the names appear in the same order as the
						// entries remove counts.
						String[] names = role_manager.get(role.role_id).split(",");
						position_remove = -1;
						AlertDialog.Builder builder = new AlertDialog.Builder(OrgPowerManageUI.this);
						builder.setTitle("选择管理员");
						builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								position_remove = which;
							}
						});
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tapping "OK" without choosing a name leaves position_remove at
								// -1, so nothing is sent.
								if(position_remove==-1){
									ToastUtils.show("未选择移除人员");
								}else{
									remove(role.role_id,position_remove);
								}
							}
						});
						builder.show();
					}
				});
				((TextView)role_view.findViewById(R.id.change)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Request 1003 adds a holder without replacing anyone; its search result
						// is accepted with result code 2.
						set_role_id = role.role_id;
						Intent intent = new Intent(OrgPowerManageUI.this, SearchMemberAlreadyJoinOrg.class);
						intent.putExtra("orgid", orgid);
						startActivityForResult(intent, 1003);
					}
				});
				manager_powers.addView(role_view);
			}
			// Sets button labels now that every role row exists in manager_powers.
			setManageView();
		}else{
			// One row per held assignment, added in the same nested order that viewIndexOf replays
			// to find a row later.
			for (UserRoleOrgTo role : roles) {
				for (int i=0;i<powerListInfo.userRoleOrgs.size();i++) {
					if(role.role_id==powerListInfo.userRoleOrgs.get(i).role_id){
						final UserRoleOrgs userRoleOrgTo = powerListInfo.userRoleOrgs.get(i);
						final UserRoleOrgTo mRole = role;
						LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.org_power_manage_item, null);
						((TextView)layout.findViewById(R.id.power_type)).setText(role.roleName);
						((TextView)layout.findViewById(R.id.change)).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Stores the replaced entry and its role for changeManager, which
								// runs only after the search activity returns.
								change_id=userRoleOrgTo.id;
								set_role_id = mRole.role_id;
								Intent intent = new Intent(OrgPowerManageUI.this, SearchMemberAlreadyJoinOrg.class);
								intent.putExtra("flag", true);
								intent.putExtra("orgid", orgid);
								startActivityForResult(intent, 1002);
							}
						});
						my_powers.addView(layout);
					}
				}
			}
		}
	}
	
	// position_remove counts only the entries that hold the given role
	private void remove(int role_id, final int position_remove) {
		// Finds the position_remove-th entry carrying role_id. For example, with entries of role 3
		// at list indices 1 and 4, picking the second name (1) matches index 4, and that entry's
		// id goes to "cancelManager".
		int count=-1;
		for (int i = 0; i < powerListInfo.userRoleOrgs.size(); i++) {
			if(powerListInfo.userRoleOrgs.get(i).role_id==role_id){
				count++;
				if(position_remove==count){
					SokeApi.loadData("cancelManager", new RequestParams("id", powerListInfo.userRoleOrgs.get(i).id), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {
								if(Utils.isOK(arg2)){
									// A successful removal refetches the whole list instead of
									// editing it locally.
									getPowerList();
								}else{
									ToastUtils.show("移除权限失败");
								}
							} catch (Exception e) {
								ToastUtils.show("移除权限失败");
							}
						}
						
						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络异常");
						}
					});
					break;
				}
			}
		}
	}


	/**
	 * Assumes child i of manager_powers is the row for roles.get(i), as initBarTint added them. A
	 * role with holders gets a remove button and an "add" label, and an empty role gets only the
	 * assign label.
	 */
	private void setManageView() {
		for (int i = 0;i<roles.size();i++) {
			UserRoleOrgTo role = roles.get(i);
			LinearLayout role_view =  (LinearLayout) manager_powers.getChildAt(i);
			if(role_manager.containsKey(role.role_id)){
				((TextView)role_view.findViewById(R.id.change)).setText("增加管理员");
				((TextView)role_view.findViewById(R.id.remove)).setVisibility(View.VISIBLE);
			}else{
				((TextView)role_view.findViewById(R.id.remove)).setVisibility(View.GONE);
				((TextView)role_view.findViewById(R.id.change)).setText("权限分配给");
			}
			((TextView)role_view.findViewById(R.id.manager_names)).setText(role_manager.get(role.role_id));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is honoured only with its expected result code; any other pair is
		// passed to the superclass.
		if(requestCode==1001&&resultCode==1){
			BasicUserToList basicUserToList = (SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
			changeManager(basicUserToList ,5,false);
		}
		if(requestCode==1002&&resultCode==1){
			BasicUserToList basicUserToList = (SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
			changeManager(basicUserToList ,set_role_id,true);
		}
		if(requestCode==1003&&resultCode==2){
			BasicUserToList basicUserToList = (SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
			changeManager(basicUserToList ,set_role_id,false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Sends user, organisation and role to "changeManager". On success, role 5 finishes with
	 * result 1, a handover removes a row locally, and a plain assignment refetches the list.
	 */
	protected void changeManager(BasicUserToList info,final int roleId, final boolean handover) {
		RequestParams params = new RequestParams();
		params.put("user_stag", info.user_stag);
		params.put("orgId", orgid);
		// Only a handover names the entry being replaced; plain assignment sends no id.
		if(handover){
			params.put("id", change_id);
		}
		params.put("roleId", roleId);
		SokeApi.loadData("changeManager", params , new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						if(roleId==5){
							setResult(1);
							finish();
						}else{
							if(handover){
								// Only the first entry with this roleId is dropped, together with
								// the view shown for it; the method then returns.
								for (int i = 0; i < powerListInfo.userRoleOrgs.size(); i++) {
									if(powerListInfo.userRoleOrgs.get(i).role_id==roleId){
										// Computed before the entry is removed, since viewIndexOf
										// counts over the current list.
										int view = viewIndexOf(i);
										powerListInfo.userRoleOrgs.remove(i);
										my_powers.removeViewAt(view);
										if(my_powers.getChildCount()==0){
											// With no held roles left, the activity finishes with
											// result 1.
											setResult(1);
											finish();
										}
										return;
									}
								}
							}else{
								getPowerList();
							}
						}
					}else{
						if(roleId==5){
							ToastUtils.show("移交管理员失败");
						}else if(handover){
							ToastUtils.show("移交权限失败");
						}else{
							ToastUtils.show("分配权限失败");
						}
					}
				} catch (Exception e) {
					if(roleId==5){
						ToastUtils.show("移交管理员失败");
					}else if(handover){
						ToastUtils.show("移交权限失败");
					}else{
						ToastUtils.show("分配权限失败");
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}


	// Views in my_powers were added per role in roles order, then per matching entry in list order.
	private int viewIndexOf(int index) {
		// Replays the row-building order to map an assignment index to its row. For example, roles
		// [2,3] with entries of roles [3,2,3]: entry 1 gives row 0, entry 0 row 1, entry 2 row 2.
		// Returns -1 when the entry matches no role.
		int view = 0;
		for (UserRoleOrgTo role : roles) {
			for (int j = 0; j < powerListInfo.userRoleOrgs.size(); j++) {
				if (role.role_id == powerListInfo.userRoleOrgs.get(j).role_id) {
					if (j == index) {
						return view;
					}
					view++;
				}
			}
		}
		return -1;
	}


	protected void getPowerList() {
		// Loads this organisation's assignments again and replaces powerListInfo with the parsed
		// reply before relabelling.
		SokeApi.loadData("getRoleList", new RequestParams("orgId", orgid), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						OrgPowerManageUI.this.powerListInfo = GsonUtils.fromJson(arg2, UserPowerListInfo.class);
						refreshView();
					} else {
						ToastUtils.show("刷新权限列表失败");
					}
				} catch (Exception e) {
					ToastUtils.show("刷新权限列表失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}


	/**
	 * Rebuilds role_manager from scratch, the same way getLayoutId does, so removed holders
	 * disappear, and then relabels the existing role rows.
	 */
	protected void refreshView() {
		role_manager.clear();
		for (UserRoleOrgTo role : roles) {
			for (int i=0;i<powerListInfo.userRoleOrgs.size();i++) {
				if(role.role_id==powerListInfo.userRoleOrgs.get(i).role_id){
					if(role_manager.containsKey(role.role_id)){
						role_manager.put(role.role_id, role_manager.get(role.role_id)+","+powerListInfo.userRoleOrgs.get(i).display_name);
					}else{
						role_manager.put(role.role_id, powerListInfo.userRoleOrgs.get(i).display_name);
					}
				}
			}
		}
		setManageView();
	}
	

	@Override
	public void onClick(View v) {
		// Handles the title-bar back button and the info icon, which shows a fixed description of
		// each permission.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("权限说明");
			builder.setMessage("报表：可以“查看设定更改”本机构下相关报表的各字段显示信息\n"
					+ "日志：可以“查看屏蔽审核”所有以本机构名义发表的“公开日志”" + "\n"
					+ "活动：能以本机构名义发起活动\n"
					+ "资源：能“删除及管理”本机构下校本资源\n"
					+ "成员管理：能对本机构成员进行管理\n"
					+ "子机构管理：能管理本机构的子机构\n"
					+ "关联机构：能管理本机构的关联机构\n"
					+ "机构账户：管理本机构下所有财务支出相关业务，个人经费帐户，审批赞助活动经费\n"
					+ "备课组管理：管理机构下备课组相关，类型评定，审稿人设定更换及删除等业务\n"
					+ "创建联盟：能以本机构名义创建联盟及相关业务");
			builder.setNegativeButton("确定", null);
			builder.show();
			break;
		default:
			break;
		}
	}
}
