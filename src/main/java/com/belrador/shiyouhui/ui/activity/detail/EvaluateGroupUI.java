/*
 * Shows the details of one evaluation group and the actions the user can take on it. The group
 * arrives in the launching Intent under "itemInfo", and "isall" picks the mode. When "isall" is
 * true the control bar offers joining; otherwise it offers managing, evaluating and exiting.
 * onCreate reads the extras, then initView fills labelled rows through setTextInfo, and onClick
 * sends each tap to a request or another screen. Exiting takes two steps: the pre-exit response is
 * stored in groupMembersInfo, and changeManager and exit read it, so they only work after that
 * response. Results set for the caller are 1 after joining, 2 after an edit or exit, and 5 passed
 * through from a child screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupMembersInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupUpdateInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.EvaluateGroupMemberAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaluateGroupUI extends BaseActivity implements View.OnClickListener{
	/**
	 * Read from the "itemInfo" extra and used by every handler; onActivityResult changes its
	 * evaluate_price after an edit.
	 */
	private EvaluateGroupInfo.EvaluateLessonTOList info;
	private LinearLayout controler;
	/**
	 * True when opened from the list of all groups. The control bar then shows a single join
	 * button, and btn1 calls requestJoin instead of the management actions.
	 */
	boolean isall = false;
	private RelativeLayout title_bar;
	/**
	 * Each row is a LinearLayout whose child 0 is the label and child 1 the value. The field names
	 * do not match the ids they are bound to (no uses R.id.grade, create_time uses R.id.no), so go
	 * by the findViewById calls.
	 */
	private LinearLayout title,no,org,builder,nums,create_time,desc;
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is not checked, so launching without "itemInfo" fails as soon as initView
		// reads info.
		info = (EvaluateGroupInfo.EvaluateLessonTOList) getIntent().getSerializableExtra("itemInfo");
		isall = getIntent().getBooleanExtra("isall",false);
		initView();
	}

	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("评课组详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		controler = (LinearLayout) findViewById(R.id.controler);
		title = (LinearLayout) findViewById(R.id.title);
		no = (LinearLayout) findViewById(R.id.grade);
		org = (LinearLayout) findViewById(R.id.builder);
		builder = (LinearLayout) findViewById(R.id.subject);
		nums = (LinearLayout) findViewById(R.id.join_time);
		// The shared preparation_detail layout is adapted here: rows this screen needs are shown
		// and the unused type and creation-time rows are hidden.
		nums.setVisibility(View.VISIBLE);
		findViewById(R.id.line6).setVisibility(View.VISIBLE);
		findViewById(R.id.line4).setVisibility(View.GONE);
		findViewById(R.id.type).setVisibility(View.GONE);
		findViewById(R.id.create_time).setVisibility(View.GONE);
		findViewById(R.id.line5).setVisibility(View.GONE);
		create_time = (LinearLayout) findViewById(R.id.no);
		create_time.setVisibility(View.VISIBLE);
		findViewById(R.id.line8).setVisibility(View.VISIBLE);
		desc = (LinearLayout) findViewById(R.id.dicr);
		desc.setVisibility(View.VISIBLE);
		((TextView)desc.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		setTextInfo(title, "评课组名", info.group_name);
		setTextInfo(no, "编号", info.no);
		// A group with an institution shows its name, or "/" when the name is empty. Otherwise the
		// same row shows the price per person, e.g. evaluate_price 30 shows "30元/人".
		// onActivityResult uses "/" to tell these two cases apart.
		if (info.org_id>0) {
			setTextInfo(org, "机构", TextUtils.isEmpty(info.org_name)?"/":info.org_name);
		}else{
			setTextInfo(org, "资费标准", info.evaluate_price+"元/人");
		}
		setTextInfo(builder, "创建人", info.create_display_name);
		setTextInfo(nums, "人数", info.number+"");
		//截取时间
		String createTime = info.create_time.split("T")[0];
		setTextInfo(create_time,"创建时间", createTime);
		setTextInfo(desc, "简介", info.description);
		if (isall) {
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			((TextView)controler.getChildAt(0)).setText("申请加入");
			// With a null state the button keeps "申请加入" and gets a listener. Integer.valueOf
			// throws on a non-numeric state.
			if (info.state!=null) {
				int state = Integer.valueOf(info.state);
				// State 0 (pending) and state 1 (joined) return before a listener is set, so the
				// relabelled button does nothing when tapped. Any other number falls through and
				// stays clickable.
				if (state==0) {
					((TextView)controler.getChildAt(0)).setText("申请中");
					return;
				}
				if (state==1) {
					((TextView)controler.getChildAt(0)).setText("已经加入");
					return;
				}
			}
			controler.getChildAt(0).setOnClickListener(this);
		}else{
			initControler();
		}
	}

	/**
	 * Labels for the first three control children, in order: manage, evaluate, exit.
	 */
	private String[] cons = new String[]{"管理","评课","退出"};
	private void initControler(){
		for (int i = 0; i < cons.length; i++) {
			controler.getChildAt(i).setVisibility(View.VISIBLE);
			((TextView)controler.getChildAt(i)).setText(cons[i]);
			controler.getChildAt(i).setOnClickListener(this);
		}
		// When member_type is 0, child 4 is hidden and the first button is relabelled "邀请".
		// onClick checks the same value to open the invite screen directly instead of the
		// management menu.
		switch (info.member_type) {
		case 0:
			controler.getChildAt(4).setVisibility(View.GONE);
			((TextView)controler.getChildAt(0)).setText("邀请");
			break;
		}
	}

	/**
	 * The row must have TextViews as its first two children: child 0 gets the label and child 1
	 * the value.
	 */
	private void setTextInfo(LinearLayout l,String name,String value){
		((TextView)l.getChildAt(0)).setText(name);
		((TextView)l.getChildAt(1)).setText(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// One button covers both modes: it joins in "isall" mode and otherwise opens the invite
		// screen or the management menu.
		case R.id.btn1://申请加入
			if (isall) {
				requestJoin();
			}else{
				if (info.member_type==0) {
					Intent intent = new Intent(getApplicationContext(),InviteToOrg.class);
					intent.putExtra("mode",3);
					intent.putExtra("evaluategroupId",info.id);
					intent.putExtra("name", info.group_name);
					startActivity(intent);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("管理");
					String []choices = new String[]{"成员管理","修改","邀请"};
					// When contribute_limit is 1, "审核" is inserted at index 2 and invite moves to
					// index 3. The click handler checks the same flag to map the tapped index, so
					// both lists must change together.
					if (info.contribute_limit==1) {
						choices = new String[]{"成员管理","修改","审核","邀请"};
					}
					builder.setItems(choices, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (info.contribute_limit==1) {
								switch (i) {
								case 0:
									manage();
									break;
								case 1:
									update();
									break;
								case 2:
								{
									Intent review = new Intent(EvaluateGroupUI.this,EvaGroupReviewUI.class);
									review.putExtra("id", info.id);
									startActivity(review);
									break;
								}
								case 3:
								{
									Intent intent = new Intent(getApplicationContext(),InviteToOrg.class);
									intent.putExtra("mode",3);
									intent.putExtra("evaluategroupId",info.id);
									intent.putExtra("name", info.group_name);
									startActivity(intent);
									break;
								}
								default:
									break;
								}
							}else{
								switch (i) {
								case 0:
									manage();
									break;
								case 1:
									update();
									break;
								case 2:
								{
									Intent intent = new Intent(getApplicationContext(),InviteToOrg.class);
									intent.putExtra("mode",3);
									intent.putExtra("evaluategroupId",info.id);
									intent.putExtra("name", info.group_name);
									startActivity(intent);
									break;
								}
								default:
									break;
								}
							}
						}
					});
					builder.show();
				}
			}
			break;
		case R.id.btn2:
		{//评课
			Intent intent = new Intent(this,EvaDoListUI.class);
			intent.putExtra("id", info.id);
			startActivity(intent);
			break;
		}
		case R.id.btn3:
			// Asks the server whether the user may leave the group. State "1" or "3" leads to a
			// plain exit confirmation. State "2" means other members remain, so a new manager has
			// to be chosen first. Any other state, or a parse error, shows "数据异常".
			SokeApi.loadData("preExitEvaluateGroup.html", new RequestParams("evaluateGroupMember.evaluate_group_id",info.id), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
					try {
						// Stored in the field because changeManager and exit later index into this
						// member list.
						groupMembersInfo = GsonUtils.fromJson(arg2, EvaluateGroupMembersInfo.class);
						if("1".equals(groupMembersInfo.state)){
							AlertDialog.Builder builder = new AlertDialog.Builder(EvaluateGroupUI.this);
							builder.setTitle("提示");
							builder.setMessage("您确定要从该评课组退出吗？");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// -1 tells exit to send no new-manager parameter.
									exit(-1);
								}
							});
							builder.show();
						}else if("2".equals(groupMembersInfo.state)){
							AlertDialog.Builder builder = new AlertDialog.Builder(EvaluateGroupUI.this);
							builder.setTitle("提示");
							builder.setMessage("还有其他成员，需移交管理员？");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									changeManager();
								}
							});
							builder.show();
						}else if("3".equals(groupMembersInfo.state)){
							AlertDialog.Builder builder = new AlertDialog.Builder(EvaluateGroupUI.this);
							builder.setTitle("提示");
							builder.setMessage("您确定要从该评课组退出吗？");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									exit(-1);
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
				public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
			break;
		case R.id.back:
			finish();
			break;
		case R.id.btn5:
			setEvaluateRules();
			break;
		default:
			break;
		}
	}

	private void changeManager() {
		LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.envaluate_change_manager, null);
		// Names are copied in list order, so the spinner position is also the index into
		// evaluateGroupMembers that exit uses.
		String [] members = new String[groupMembersInfo.evaluateGroupMembers.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = groupMembersInfo.evaluateGroupMembers.get(i).display_name;
		}
		LinearLayout sp = (LinearLayout) layout.findViewById(R.id.sp);
		Spinner spinner = (Spinner) sp.getChildAt(0);
		spinner.setAdapter(new ArrayAdapter(this, R.layout.textview_normal,members));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// changeManageTo starts at 0, the spinner's first entry, so confirming without
				// changing the selection picks the first member.
				changeManageTo = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("移交管理员");
		builder.setView(layout);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the chosen position; exit looks up that member's user_stag.
				exit(changeManageTo);
			}
		});
		builder.show();
	}

	private void requestJoin() {
		// A response containing "id" counts as joined: the result is set to 1 and the screen
		// closes. Otherwise "state" is read: 0 means the application was sent, 1 means joined, 3
		// means already joined or applied, and 4 means the profile is incomplete. Any other state
		// shows nothing.
		SokeApi.loadData("insertIntoEvaluateGroupMember.html", new RequestParams("evaluate_group_id",info.id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
				try {
					JSONObject jsonObject = new JSONObject(new String(arg2));
					if (jsonObject.has("id")) {
						setResult(1);
						finish();
					}else{
						String state = jsonObject.getString("state");
						if ("0".equals(state)) {
							ToastUtils.show("申请加入成功");
						}else if("1".equals(state)){
							setResult(1);
							finish();
						}else if("3".equals(state)){
							ToastUtils.show("您已加入该评课组（或申请）");
						}else if("4".equals(state)){
							ToastUtils.show("您还未完善信息");
						}
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private void setEvaluateRules() {
		Intent intent = new Intent(this,EvaluateRulesUI.class);
		intent.putExtra("id", info.id);
		startActivity(intent);
	}

	private void manage() {
		// Fetches the group's current data rather than using the passed-in copy, and opens the
		// management screen only when the response state is 1.
		RequestParams params = new RequestParams();
		params.put("id", info.id);
		SokeApi.loadData("getEvaluateGroupInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
				try {
					// This local info hides the field of the same name inside this callback.
					final EvaluateGroupUpdateInfo info = GsonUtils.fromJson(arg2, EvaluateGroupUpdateInfo.class);
					if (info.state==1) {
						Intent intent = new Intent(EvaluateGroupUI.this,EvaluateManageUI.class);
						intent.putExtra("info", info.evaluateLessonTO);
						startActivity(intent);
					}else{
						ToastUtils.show("数据错误");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络错误");
			}
		});
	}

	/**
	 * Loads the first page of members and shows them in a dialog through showInDialog.
	 */
	private void showMembers() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", 1);
		params.put("page.evaluate_group_id", info.id);
		SokeApi.loadData("selectEvaluateGroupMember.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
				try {
					EvaluateGroupMembersInfo groupMembersInfo = GsonUtils.fromJson(arg2, EvaluateGroupMembersInfo.class);
					showInDialog(groupMembersInfo);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	protected void showInDialog(EvaluateGroupMembersInfo groupMembersInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The inflated layout must contain a ListView with id listview.
		LinearLayout ll = (LinearLayout) View.inflate(getApplicationContext(), R.layout.evaluate_members, null);
		ListView listView = (ListView) ll.findViewById(R.id.listview);
		listView.setAdapter(new EvaluateGroupMemberAdapter(groupMembersInfo.evaluateGroupMembers,this));
		builder.setTitle("信息");
		builder.setView(ll);
		builder.setPositiveButton("我知道了", null);
		builder.show();
	}
	private void update() {
		// Fetches the group's current data and opens the editor in update mode with request code
		// 1. The edited values come back through onActivityResult.
		RequestParams params = new RequestParams("id", info.id);
		SokeApi.loadData("getEvaluateGroupInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
				try {
					EvaluateGroupUpdateInfo groupInfo = GsonUtils.fromJson(arg2, EvaluateGroupUpdateInfo.class);
					Intent intent = new Intent(getBaseContext(),CreateEvaluateGroupUI.class);
					intent.putExtra("update",true);
					intent.putExtra("groupInfo", groupInfo.evaluateLessonTO);
					startActivityForResult(intent,1);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
	/**
	 * Set by the btn3 pre-exit response and read by changeManager and exit.
	 */
	private EvaluateGroupMembersInfo groupMembersInfo;
	/**
	 * Index into groupMembersInfo.evaluateGroupMembers, updated by the spinner in changeManager.
	 */
	private int changeManageTo = 0;
	private void exit(int index) {
		RequestParams params = new RequestParams("evaluateGroupMember.evaluate_group_id",info.id);
		// An index of 0 or more adds the chosen member's user_stag as the new manager; -1 sends
		// only the group id.
		if (index>-1) {
			params.put("evaluateGroupMember.user_stag", groupMembersInfo.evaluateGroupMembers.get(index).user_stag);
		}
		SokeApi.loadData("exitEvaluateGroup.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] headers,byte[] arg2) {
				// Result 2 tells the caller the user has left; a failed request does nothing and
				// keeps the screen open.
				setResult(2);
				ToastUtils.show("已成功退出");
				finish();
			}
			@Override
			public void onFailure(int arg0, Header[] headers,byte[] arg2, Throwable arg3) {
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 comes from the editor. An "org" of "/" marks a price-based group, and "price"
		// is parsed with Integer.valueOf, e.g. "25" shows "25元/人". The code expects data to be
		// non-null and to carry "org".
		if (resultCode==1) {
			if (data.getStringExtra("org").equals("/")) {
				TLog.log("price="+data.getStringExtra("price"));
				info.evaluate_price = Integer.valueOf(data.getStringExtra("price"));
				setTextInfo(org, "资费标准", info.evaluate_price+"元/人");
			}else{
				setTextInfo(org, "机构", data.getStringExtra("org"));
			}
			setTextInfo(title, "评课组名",data.getStringExtra("title"));
			setTextInfo(desc, "简介",data.getStringExtra("desc"));
			// Result 2 tells the caller that the group changed.
			setResult(2);
		}
		// Result 5 from a child screen is passed on to the caller and closes this screen too.
		if (resultCode==5) {
			setResult(5);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
