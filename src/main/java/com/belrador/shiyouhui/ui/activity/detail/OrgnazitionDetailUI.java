/*
 * Shows the details of one organization, passed in the launching intent, and adapts its labelled
 * rows and action buttons to the integer "type" extra (1 to 4). onCreate reads the record, the
 * type and the list position, then initView sets up the title bar, finds the rows and calls
 * initControler and then initItems. onClick sends each button to an action according to the view
 * id, the type and the user's state: opening another screen, showing a confirmation dialog, or
 * sending a SokeApi request. Shared fields carry state between steps: msg holds the join message
 * between the dialog and join(), and childOrgs is filled by showChildOrg before showSubOrg reads
 * it. Outcomes go back to the caller as setResult codes, some carrying the list position.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ChildOrgInfos;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ChildOrgAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one organization. It is also the click listener for every title-bar and
 * controller button that it wires up.
 */
public class OrgnazitionDetailUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout title_bar;
	private LinearLayout grade;
	private LinearLayout builder;
	private LinearLayout subject;
	private LinearLayout no;
	private LinearLayout desc;
	private LinearLayout type;
	private LinearLayout create_time;
	private LinearLayout join;
	private LinearLayout out;
	private LinearLayout controler;

	/**
	 * Record taken from the "itemInfo" extra and replaced in onActivityResult after an edit
	 * reports a change. Every row and every request reads from it.
	 */
	private OrgnazitionInfo.OrgInfoToList info;
	/**
	 * Role ids split from info.roleIds, filled only when the type is 2. initControler checks it
	 * for the strings "5", "16" and "12" to decide which buttons appear.
	 */
	private List<String> powers = new ArrayList<String>();

	private String createTime;
	/**
	 * Text typed into the join dialog when join_type is "1". join() sends it as message_content,
	 * so it must be set before join() runs.
	 */
	String msg;

	/**
	 * Index supplied by the caller, or -1 if absent. quit() and join() put it in their result
	 * intents.
	 */
	private int position;

	private LinearLayout title;
	private LinearLayout school_type;
	/**
	 * Value of the "type" extra, defaulting to 0. Each switch in this class has branches only for
	 * 1 to 4, so any other value leaves the rows and buttons as the layout defines them.
	 */
	private int flag;

	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply the record under "itemInfo", because the code below dereferences
		// it without a null check.
		info = (OrgnazitionInfo.OrgInfoToList) getIntent().getSerializableExtra("itemInfo");
		flag = getIntent().getIntExtra("type", 0);
		// With type 2, roleIds is split on commas, so "5,12" gives ["5", "12"]. An empty roleIds
		// gives one empty entry, and every contains check then fails.
		if (flag == 2) {
			String[] roleIds = info.roleIds.split(",");
			for (int i = 0; i < roleIds.length; i++) {
				powers.add(roleIds[i]);
			}
		}

		position = getIntent().getIntExtra("position", -1);


        // Must run after info and flag are set, because both views and buttons depend on them.
        initView();
	}

	/**
	 * Also called again from onActivityResult after an edit, which refreshes every text from the
	 * new record. powers is not rebuilt on that path.
	 */
	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("机构详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Only when the type is not 3 is child 1 labelled, shown and given a listener.
		if (flag != 3) {
			((TextView) title_bar.getChildAt(1)).setText("主页");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}

		title = (LinearLayout) findViewById(R.id.title);
		grade = (LinearLayout) findViewById(R.id.grade);
		builder = (LinearLayout) findViewById(R.id.builder);
		subject = (LinearLayout) findViewById(R.id.subject);
        // The row with id master holds the school type. It is made visible only for types 3 and 4.
        school_type = (LinearLayout) findViewById(R.id.master);
		type = (LinearLayout) findViewById(R.id.type);
		create_time = (LinearLayout) findViewById(R.id.create_time);
		join = (LinearLayout) findViewById(R.id.join_time);
		desc = (LinearLayout) findViewById(R.id.dicr);
		// The description row, join row and divider line6 are shown by default. Types 3 and 4
		// later hide the join row and line6 again.
		desc.setVisibility(View.VISIBLE);
		join.setVisibility(View.VISIBLE);
		findViewById(R.id.line6).setVisibility(View.VISIBLE);
		controler = (LinearLayout) findViewById(R.id.controler);

		initControler();
		initItems();

	}

	/**
	 * The same row views get different labels per type. For example, grade shows the type for
	 * types 1 and 2 but the province for types 3 and 4, because those types move the type into the
	 * school_type row.
	 */
	private void initItems() {
		no = (LinearLayout) findViewById(R.id.no);
		no.setVisibility(View.VISIBLE);
		findViewById(R.id.line8).setVisibility(View.VISIBLE);
		// Name, number and description are filled the same way for every type.
		setTextInfo(title, "机构名称", info.org_name);
		setTextInfo(no, "机构编号", info.org_no);
		setTextInfo(desc, "机构简介", info.org_comments);
		switch (flag) {
        case 1:
			// Only a null school_type is replaced by "/". An empty string is shown as it is.
			if (info.school_type==null) {
				setTextInfo(grade, "类型", "/");
			} else {
				setTextInfo(grade, "类型", info.school_type);
			}

			setTextInfo(builder, "省份", info.org_province);
			setTextInfo(subject, "地级市", info.org_city);
			setTextInfo(type, "县区", info.org_town);

            // Keeps the part before the first "T", so "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd".
            // For type 1 the create_time row shows the creator's name, and this date goes into the
            // join row.
            createTime = info.create_time.split("T")[0];
            setTextInfo(create_time, "创建者", info.display_name);
            setTextInfo(join, "加入时间", createTime);

            // The quit-time row and its divider line7 are shown only for type 1.
            out = (LinearLayout) findViewById(R.id.out_time);
            out.setVisibility(View.VISIBLE);
            findViewById(R.id.line7).setVisibility(View.VISIBLE);
			//判断日期为空的情况
			if (!TextUtils.isEmpty(info.quit_time)) {
				setTextInfo(out, "退出时间", info.quit_time.split("T")[0]);
			}else {
				setTextInfo(out, "退出时间", "未退出");
			}


			break;
		case 2:
			if (info.school_type==null) {
				setTextInfo(grade, "类型", "/");
			} else {
				setTextInfo(grade, "类型", info.school_type);
			}
			setTextInfo(builder, "省份", info.org_province);
			setTextInfo(subject, "地级市", info.org_city);
			setTextInfo(type, "县区", info.org_town);
			createTime = info.create_time.split("T")[0];
			// The member count is written into the create_time row, and then that row and line5
			// are hidden, so type 2 does not display it.
			setTextInfo(create_time, "用户数", info.member_nums + "");
			findViewById(R.id.line5).setVisibility(View.GONE);
			create_time.setVisibility(View.GONE);

			setTextInfo(join, "创建时间", createTime);
			break;
		case 3:
            if (info.school_type==null) {
                setTextInfo(school_type, "类型", "/");
            } else {
                setTextInfo(school_type, "类型", info.school_type);
            }

            // The school-type row and its divider line10 become visible here, and only for types 3
            // and 4.
            school_type.setVisibility(View.VISIBLE);
            findViewById(R.id.line10).setVisibility(View.VISIBLE);
            setTextInfo(grade, "省份", info.org_province);
            setTextInfo(builder, "地级市", info.org_city);
            setTextInfo(subject, "县区", info.org_town);

            setTextInfo(type, "创建者", info.display_name);
            createTime = info.create_time.split("T")[0];
            setTextInfo(create_time, "创建时间", createTime);

            // The member count is written into the join row, which is then hidden together with
            // line6.
            setTextInfo(join, "用户数", info.member_nums + "");
            join.setVisibility(View.GONE);
            findViewById(R.id.line6).setVisibility(View.GONE);
			break;
		// Type 4 fills the rows exactly as type 3 does.
		case 4:
            if (info.school_type==null) {
                setTextInfo(school_type, "类型", "/");
            } else {
                setTextInfo(school_type, "类型", info.school_type);
            }

            school_type.setVisibility(View.VISIBLE);
            findViewById(R.id.line10).setVisibility(View.VISIBLE);
            setTextInfo(grade, "省份", info.org_province);
            setTextInfo(builder, "地级市", info.org_city);
            setTextInfo(subject, "县区", info.org_town);

            setTextInfo(type, "创建者", info.display_name);
            createTime = info.create_time.split("T")[0];
            setTextInfo(create_time, "创建时间", createTime);

            setTextInfo(join, "用户数", info.member_nums + "");
            join.setVisibility(View.GONE);
            findViewById(R.id.line6).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The controller children 0 to 4 are cast to Button and addressed by index. Each type shows,
	 * labels and wires a subset of them, and those left untouched keep the visibility from the
	 * layout.
	 */
	private void initControler() {
		switch (flag) {
		case 1:
            // For type 1, child 2 is hidden. user_states "0" shows quit, invite and view-members;
            // "2" shows only join; any other state shows none of these.
            controler.getChildAt(2).setVisibility(View.GONE);
            if ("0".equals(info.user_states)) {
                controler.getChildAt(0).setVisibility(View.VISIBLE);
                ((Button) controler.getChildAt(0)).setText("退出");
                controler.getChildAt(0).setOnClickListener(this);
                controler.getChildAt(1).setVisibility(View.VISIBLE);
                ((Button) controler.getChildAt(1)).setText("邀请");
                controler.getChildAt(1).setOnClickListener(this);

                controler.getChildAt(3).setVisibility(View.VISIBLE);
                ((Button) controler.getChildAt(3)).setText("查看成员");
                controler.getChildAt(3).setOnClickListener(this);


			}else {
                if ("2".equals(info.user_states)) {
                    controler.getChildAt(0).setVisibility(View.VISIBLE);
                    ((Button) controler.getChildAt(0)).setText("加入");
                    controler.getChildAt(0).setOnClickListener(this);
                }
			}

			break;
		case 2:
			// For type 2, role "5" adds edit, "5" or "16" adds sub-organizations, and "5" or "12"
			// adds journal management. Manage and invite are always shown.
			if (powers.contains("5")) {
                controler.getChildAt(1).setVisibility(View.VISIBLE);
                ((Button) controler.getChildAt(1)).setText("修改");
                controler.getChildAt(1).setOnClickListener(this);
			}
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(0)).setText("管理");
			controler.getChildAt(0).setOnClickListener(this);

			if (powers.contains("5") || powers.contains("16")) {
                controler.getChildAt(2).setVisibility(View.VISIBLE);
                ((Button) controler.getChildAt(2)).setText("子机构");
                controler.getChildAt(2).setOnClickListener(this);
			}

            controler.getChildAt(3).setVisibility(View.VISIBLE);
            ((Button) controler.getChildAt(3)).setText("邀请");
            controler.getChildAt(3).setOnClickListener(this);

            if(powers.contains("5")||powers.contains("12")){
                controler.getChildAt(4).setVisibility(View.VISIBLE);
                ((Button)controler.getChildAt(4)).setText("日志管理");
                controler.getChildAt(4).setOnClickListener(this);
            }
			//机构管理
			break;
		case 3:
			controler.getChildAt(0).setVisibility(View.VISIBLE);

			// Child 0 shows the join status. A listener is attached only in the last branch, so
			// states "0" and "1" get a text but no click handler from this code.
			if("0".equals(info.user_states)) {
				((Button)(controler.getChildAt(0))).setText("已加入");
		}else if("1".equals(info.user_states)){
			((Button)controler.getChildAt(0)).setText("审批中");
		}else {
			((Button) (controler.getChildAt(0))).setText("加入");
			controler.getChildAt(0).setOnClickListener(this);
		}
        // An attention_id of 0 shows a clickable "关注" button. Any other value shows "已关注" with no
        // listener attached here.
        if (info.attention_id==0){
            controler.getChildAt(2).setVisibility(View.VISIBLE);
            ((Button)controler.getChildAt(2)).setText("关注");
            controler.getChildAt(2).setOnClickListener(this);

        }else{
            controler.getChildAt(2).setVisibility(View.VISIBLE);
            ((Button)controler.getChildAt(2)).setText("已关注");
        }

			//加入+关注
			break;
		case 4:
            // Type 4 shows only the "取消关注" button.
            controler.getChildAt(3).setVisibility(View.VISIBLE);
            ((Button)controler.getChildAt(3)).setText("取消关注");
            controler.getChildAt(3).setOnClickListener(this);
		}
	}

	/**
	 * Each info row is a LinearLayout with the label TextView at child 0 and the value TextView at
	 * child 1.
	 */
	private void setTextInfo(LinearLayout layout, String name,
			String value) {
		((TextView) layout.getChildAt(0)).setText(name);
		((TextView) layout.getChildAt(1)).setText(value);
	}

	/**
	 * The same button id leads to different actions depending on flag and user_states, matching
	 * the labels that initControler gave each button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
            // btn1 quits for type 1 with state "0", manages for type 2, and otherwise asks to
            // join.
            if (flag == 1&&"0".equals(info.user_states)) {
                //退出
                quitOut();
                return;


			}
            if (flag == 2) {
                // 机构管理
                manageOrg();
                return;
            }
            //加入
            requestJoin();

			break;
		case R.id.btn2:
			switch (flag) {
			// For type 1 with state "2", btn2 shows sub-organizations; for other states it opens
			// the invite screen.
			case 1:
				if ("2".equals(info.user_states)) {

                    showChildOrg();
                } else {
                    invite();
                }
				break;
			case 2:
				update();
				break;
			case 3:
				showChildOrg();
				break;
            }
			break;
		case R.id.btn3:
            // btn3 follows for type 3 and lists sub-organizations for every other type.
            if (flag == 3) {
                fouceOrg();
            } else {

                showChildOrg();
            }
			break;
		case R.id.back:
			finish();
			break;
		// Opens OrgIndexUI, passing the current record and type.
		case R.id.bar_right_button:
			Intent intent = new Intent(this, OrgIndexUI.class);
			intent.putExtra("info", info);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
        // btn4 invites for type 2, cancels the follow for type 4 and shows members for type 1.
        // Type 3 does nothing.
        case R.id.btn4:
            if (flag==2) {
                invite();
            }else if (flag==4){
                cancelFoucs();
            }else if (flag==1){
                showMembers();
            }
            break;
        // Opens journal management for this organization's id, whatever the type.
        case R.id.btn5:
            Intent intent2 = new Intent(this,OrgJournalManageUI.class);
            intent2.putExtra("org_id",info.id);
            startActivity(intent2);
            break;
		}
	}

    private void showMembers() {
        Intent intent=new Intent(this,OrgMember.class);
        intent.putExtra("orgid",info.id);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, then sends attention_id to cancelFocus.html. When Utils.isOK accepts
     * the body, the screen returns result 6 and closes. A rejected body is only logged, and an
     * exception shows a failure toast.
     */
    private void cancelFoucs() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要取消关注吗");
        builder.setNegativeButton("取消",null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SokeApi.loadData("cancelFocus.html", new RequestParams("attention_id", info.attention_id), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            if (Utils.isOK(responseBody)) {
                                setResult(6);
                                finish();
                            } else {
                                TLog.log("数据异常");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            TLog.log("Gson解析异常");
                            ToastUtils.show("操作失败");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ToastUtils.show("网络错误");
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Sends the organization id to focusOnOrg.html. On an accepted response it returns result 6
     * and finishes; otherwise it shows a follow-failed toast.
     */
    private void fouceOrg() {
        RequestParams params=new RequestParams("orgId",info.id);
        SokeApi.loadData("focusOnOrg.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (Utils.isOK(responseBody)) {
                        setResult(6);
                        finish();

                    } else {
                        TLog.log("state不为1");
                        ToastUtils.show("关注失败");
                    }
                } catch (Exception e) {
                    TLog.log("Gson解析异常");
                    ToastUtils.show("关注失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtils.show("网络错误");
            }
        });

    }
	/**
	 * Opens the edit screen with the current record under request code 1. onActivityResult handles
	 * the reply.
	 */
	private void update() {
		Intent intent = new Intent(this, CreateOrgUI.class);
		intent.putExtra("info", info);
		startActivityForResult(intent, 1);
		}

	/**
	 * The request code is not checked, so replies from update() and manageOrg(), which both use 1,
	 * take the same path. Both branches can run for one reply.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply with "change" set to true supplies an edited record. The view is rebuilt from
		// it, and result 5 tells the caller that the list changed.
		if (data!=null&&data.getBooleanExtra("change", false)) {
			info=null;
			info = (OrgnazitionInfo.OrgInfoToList) data.getSerializableExtra("info");
			initView();
			setResult(5);
		}
		// A result code of 1 also sets result 5, and this screen closes.
		if (resultCode==1) {
			setResult(5);
			finish();
		}
	}

    /**
     * Opens the invite screen in mode 1 for this organization.
     */
    private void invite() {
		Intent intent = new Intent(this, InviteToOrg.class);
		intent.putExtra("mode", 1);
		intent.putExtra("orgid", info.id);
		startActivity(intent);
	}

	/**
	 * Passes the id, role ids, name and user_stag to the manager screen. "auth" is true only when
	 * info.state equals 3.
	 */
	private void manageOrg() {
		Intent intent = new Intent(this, OrgManagerUI.class);
		intent.putExtra("orgid", info.id);
        intent.putExtra("roles", info.roleIds);
		intent.putExtra("org_name", info.org_name);
		intent.putExtra("creater", info.user_stag);
		intent.putExtra("manage", true);
		intent.putExtra("auth", info.state == 3);
		startActivityForResult(intent, 1);
	}

	/**
	 * The request is sent only after the user confirms; cancel just closes the dialog.
	 */
	private void quitOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定退出吗?");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						quit();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * Sends the organization id to quitForJoinOrg.html. State 1 returns result 3 with the position
	 * and finishes, state 2 shows a toast, and other states do nothing.
	 */
	private void quit() {
		// id 机构的id

		RequestParams params = new RequestParams();
		params.put("id", info.id);
		SokeApi.loadData("quitForJoinOrg.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						// An empty response body is ignored, with no toast.
						if (!TextUtils.isEmpty(result)) {
							try {
								int state = new JSONObject(result).getInt(
										"state");
								if (state == 1) {
									ToastUtils.show("已退出该机构");
									Intent data = new Intent();
									data.putExtra("position", position);
									setResult(3, data);
									finish();

								} else if (state == 2) {
									ToastUtils.show("退出失败,创建者不能退出!");
								}

							} catch (JSONException e) {
								e.printStackTrace();
								// A body that cannot be parsed is shown raw in a toast.
								ToastUtils.show("result=" + result);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

	}

	// 申请加入

	private void requestJoin() {
		// With join_type "1", the dialog contains an EditText whose text is copied into msg when
		// the user confirms. Other join types get a plain confirmation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("申请加入");
		if ("1".equals(info.join_type)) {
			FrameLayout frame = (FrameLayout) View.inflate(this,
					R.layout.edittext, null);

			final EditText editText = (EditText) frame.getChildAt(0);
			builder.setView(frame);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							msg = editText.getText().toString();
							join();
						}
					});
		} else {
			builder.setMessage("确认加入吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							join();
						}
					});
		}
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * join_type "0" is rejected locally without a request. Only "1" adds the message, so other
	 * types send only the id.
	 */
	private void join() {
		// id 机构的id
		// msg message_content 机构认证的消息内容
		RequestParams params = new RequestParams();
		params.put("id", info.id);
		if ("0".equals(info.join_type)) {
			ToastUtils.show("该机构不可加入");
		} else {
			if ("1".equals(info.join_type)) {
				params.put("message_content", msg);
			}
			SokeApi.loadData("requestForJoinOrg.html", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							String result = new String(responseBody);
							try {
                                Intent data=new Intent();
								JSONObject jsonObject = new JSONObject(result);
								int state = jsonObject.getInt("state");
								// state 1 means not joinable, 2 means the application was
								// submitted, 3 means joined and 6 means the member limit was
								// reached. Any other value shows a generic failure.
								switch (state) {
								case 1:
									ToastUtils.show("该机构不可加入");
								break;
								case 2:
									ToastUtils.show("已提交申请");
									((Button)controler.getChildAt(0)).setText("审批中");
							    controler.getChildAt(0).setClickable(false);
                                    // For an application submitted from type 1, the reply carries
                                    // remove=true with the position under result 4.
                                    if (flag==1){
                                        data.putExtra("remove", true);
                                    }
                                   data.putExtra("position", position);
                                    setResult(4, data);
									finish();
								//验证信息提交

								break;
								case 3:
									ToastUtils.show("成功加入该机构");
									((Button)controler.getChildAt(0)).setText("已加入");
									controler.getChildAt(0).setClickable(false);
									//加入成功

                                    data.putExtra("position", position);
                                    // A successful join returns result 1 for type 3 and result 2
                                    // for the other types, each with the position.
                                    if (flag==3){
                                        setResult(1, data);
                                    }else {
                                        setResult(2, data);
                                    }
									finish();

								break;
								case 6:
									ToastUtils.show("人员已达上限，加入机构失败");
									//机构人员已达上限，不能继续加入
								break;
								default:
									ToastUtils.show("加入失败");
								break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.show("加入失败");
							}

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							ToastUtils.show("加入失败");
						}
					});
		}
	}

	/**
	 * Refilled by showChildOrg and handed to the adapter in showSubOrg.
	 */
	List<ChildOrgInfos> childOrgs=new ArrayList<ChildOrgInfos>();

	/**
	 * Requests the sub-organizations of this organization. State 1 fills childOrgs and opens the
	 * list dialog, and state 2 shows a toast that there are none.
	 */
	private void showChildOrg() {


        RequestParams params = new RequestParams();
        params.put("id", info.id);

        SokeApi.loadData("requestForSubOrgInfo.html", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String result = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.getInt("state");
                            switch (state) {
                                case 1:
                                    // state 1:正常有数据返回 2:该机构暂无子机构
                                    JSONArray datas = jsonObject.getJSONArray("data");
                                    // The first element of "data" is itself an array and is parsed
                                    // again. For example, {"state":1,"data":[[{...},{...}]]}
                                    // yields two children.
                                    JSONArray array = new JSONArray(datas.get(0).toString());
                                    // Cleared first, so repeated taps do not append duplicates.
                                    childOrgs.clear();
                                    for (int i = 0; i < array.length(); i++) {

                                        TLog.log(array.get(i).toString());
                                        childOrgs.add(GsonUtils.fromJson(array.get(i).toString(), ChildOrgInfos.class));
                                    }
                                    // The dialog opens only after the list has been filled,
                                    // because the adapter reads childOrgs when it is created.
                                    showSubOrg();
                                    break;
                                case 2:
                                    ToastUtils.show("该机构暂无子机构");
                                    break;

                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show("异常");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
    }

    /**
     * Builds a dialog with a four-column header from friends_toptabs above a ListView backed by
     * childOrgs. The negative button only dismisses it.
     */
    protected void showSubOrg() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("子机构列表");
        ListView view=new ListView(this);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs=(LinearLayout) View.inflate(this, R.layout.friends_toptabs, null);
        ((TextView)tabs.getChildAt(0)).setText("机构名");
        ((TextView)tabs.getChildAt(1)).setText("所在地");
        ((TextView)tabs.getChildAt(2)).setText("创建者");
        ((TextView)tabs.getChildAt(3)).setText("创建时间");

        ChildOrgAdapter adapter = new ChildOrgAdapter(childOrgs, this);
        layout.addView(tabs);
        view.setAdapter(adapter);
        layout.addView(view);
        builder.setView(layout);
        builder.setNegativeButton("我知道了",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

	        	dialog.dismiss();
	        }
        });
        builder.create().show();

    }

}
