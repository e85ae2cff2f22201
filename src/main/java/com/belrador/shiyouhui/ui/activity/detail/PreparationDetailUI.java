/*
 * Shows one lesson-preparation record passed in the launching Intent and offers only the actions
 * the current user may take on it. onCreate reads the "flag" mode and the CoordinaryInfoTOList
 * extra, fills the label/value rows in initView, then starts two background requests that add the
 * group member names and the overall reviewer's name. initControler shows and relabels buttons in
 * the controler row from the record's sharing state, progress state, expiry and ownership. onClick
 * routes each tap by view id and then by the button's current label to another screen, a dialog or
 * a server call. The edit, review-mode and collaborator dialogs post changes to the server, and
 * several successful changes return result code 1 to the caller.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AddVrifyInfo;
import com.belrador.shiyouhui.bean.ConversationUserInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.PreResourceInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.bean.ReviewModeInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.VrifyInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.CoordinatorDoUI;
import com.belrador.shiyouhui.ui.activity.CoordinatorRecoderUI;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.DownloadUtils.DownloadCallback;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备课详情
 */
public class PreparationDetailUI extends BaseActivity implements
		OnClickListener {
	
	
	/**
	 * Display mode from the "flag" extra, -1 when absent: 1 selects the group-preparation buttons,
	 * 3 the overall-review buttons, and any other value shows no action buttons.
	 */
	private int flag;
	/**
	 * The record being shown; read in onCreate before initView, since nearly every method here
	 * reads its fields, and resetTitle updates its title, grade and subject in place after a
	 * successful edit.
	 */
	private CoordinaryInfoTOList info;
	private RelativeLayout title_bar;
	private LinearLayout org_name, title, grade, dicr, builder, subject, type,
			group, state, create_time, latest_time, group_members,master_item;
	private EditText desc, limitmark;
	private int manage_position;// 0-修改 1-管理指定协同人
	private TextView textView;
	private RelativeLayout loading;
	private PopupWindow popupWindow;
	private ProgressDialog dialog;
	private RadioButton radioButton1, radioButton2;
	private View set;

	private TextView mode;

	/**
	 * Set by VrifyAdapter after a collaborator is removed or added on the server; the 确定 button of
	 * the collaborator dialog reads it to decide whether to close this screen with result 1.
	 */
	boolean changed = false;
	private List<ConversationUserInfo> member_chosed = new ArrayList<ConversationUserInfo>();
	private LinearLayout controler;
	/**
	 * First user returned for the record's overall-reviewer tag; filled asynchronously by
	 * getUserInfo and null until that request succeeds.
	 */
	private SharePersonInfo.BasicUserToList master;
	
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	
	/**
	 * The intent extras must be read before initView, which fills every row from info; the two
	 * requests then run in the background and fill the member and reviewer rows when they return.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flag = getIntent().getIntExtra("flag", -1);
		info = (CoordinaryInfoTOList) getIntent().getSerializableExtra("itemInfo");
		initView();
		getMessage();
		getGroupMembers();
	}

	private void getGroupMembers(){
		// Asks the server for the full record by id only to read its group member list; the result
		// shadows the info field inside the callback.
		RequestParams params = new RequestParams("id", info.id);
		
		String url = "toPreparationLessonProcess.html";
		
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					CoordinaryInfo info = GsonUtils.fromJson(responseBody, CoordinaryInfo.class);
					
					String members = "";
					// Joins display names with "、" and no trailing separator, so names A, B and C
					// become "A、B、C"; an empty member list leaves the row blank.
					for (int i = 0; i < info.userGroupTOList.size(); i++) {
						if (i == info.userGroupTOList.size() - 1)
							members += info.userGroupTOList.get(i).display_name;
						else
							members += info.userGroupTOList.get(i).display_name + "、";
					}
					
					((TextView) group_members.getChildAt(1)).setText(members);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
			                      byte[] responseBody, Throwable throwable) {
			}
		});
	}
	
	/**
	 * 备课信息
	 */
	private PreparationInfo infoJoinUsers;
	/**
	 * Grade and subject names of the material list, filled by getMaterialAllInfo; resetTitle
	 * indexes them by spinner position and refuses to save while either is still null.
	 */
	private String[] grades;
	private String[] subjects;
	/**
	 * Server path for saving the review mode, chosen in showSetReviewModeDialog: an update path
	 * when a mode already exists, otherwise a create path.
	 */
	String reviewCommitPath;
	/**
	 * 1 for manual review, 2 for automatic review with a pass score; written only by switchRadio
	 * and sent by commitReviewMode.
	 */
	int reviewModeType;
	private void getMessage() {
		// Fetches the record's detail; only the first entry of coordinaryInfoTOList is read, and
		// only to find the overall reviewer's tag.
		RequestParams params = new RequestParams();
		params.put("coordinaryInfo.id", info.id);
		SokeApi.loadData("getpreparationLessonMessages", params,
				new AsyncHttpResponseHandler() {
					@Override
					@SuppressLint("NewApi")
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							infoJoinUsers = GsonUtils.fromJson(responseBody,
									PreparationInfo.class);
							// The reviewer lookup runs only when the tag is neither null nor
							// empty, so the reviewer row keeps the blank text set in initView
							// otherwise.
							if(infoJoinUsers.coordinaryInfoTOList.get(0).master_critic_userstag != null && !"".equals(infoJoinUsers.coordinaryInfoTOList.get(0).master_critic_userstag))
								getUserInfo();
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取协同人信息失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						ToastUtils.show("获取协同人信息失败");
					}
				});
	}
	
	private void getUserInfo(){
		// Sends the reviewer tag to the server and shows the first returned user's display name in
		// the second child of the reviewer row.
		SokeApi.loadData("getBasicUserInfoByUserStags", new RequestParams("user_stags", infoJoinUsers.coordinaryInfoTOList.get(0).master_critic_userstag), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// The body is parsed only when Utils.isOK accepts it; any other body leaves
					// the reviewer row blank with no message.
					if(Utils.isOK(responseBody)){
						SharePersonInfo sharePersonInfo = GsonUtils.fromJson(responseBody, SharePersonInfo.class);
						
						master = sharePersonInfo.basicUserToList.get(0);
						
						((TextView)master_item.getChildAt(1)).setText(master.display_name);
					}
				} catch (Exception e) {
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

	/**
	 * 初始化View
	 */
	private void initView() {
		// The progress dialog is built here but not shown by any code in this class.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在启动聊天，请稍等...");
		FrameLayout loading1 = (FrameLayout) View.inflate(this,
				R.layout.loading, null);
		textView = (TextView) loading1.findViewById(R.id.tv);
		textView.setVisibility(View.VISIBLE);
		textView.setText("数据加载中，请稍等...");

		// A full-screen focusable popup holding the loading layout; getSwfPath and downLoadSwf
		// dismiss it when their request ends.
		popupWindow = new PopupWindow(loading1, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);// 参数为1.弹出View 2.宽度 3.高度
		popupWindow.setFocusable(true);// 取得焦点
		popupWindow.setTouchable(true);// 设置PopupWindow可触摸
		popupWindow.setOutsideTouchable(false);// 设置非PopupWindow区域不可触摸

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("备课详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// Records with state 4 or higher get the share icon in the title bar; its text is cleared
		// so only the background icon shows, and a tap reaches the bar_right_button case of
		// onClick.
		if (info.state >= 4) {
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			((TextView) title_bar.getChildAt(1)).setText("");
			title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);
		}
		grade = (LinearLayout) findViewById(R.id.grade);
		dicr = (LinearLayout) findViewById(R.id.dicr);
		((TextView) dicr.getChildAt(0)).setText("指定协同人");
		title = (LinearLayout) findViewById(R.id.title);
		builder = (LinearLayout) findViewById(R.id.builder);
		subject = (LinearLayout) findViewById(R.id.subject);
		type = (LinearLayout) findViewById(R.id.type);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The rows are reused under other meanings: the create_time row shows the group name, the
		// no row the deadline, join_time the status and out_time the creation time.
		group = (LinearLayout) findViewById(R.id.create_time);
		org_name = (LinearLayout) findViewById(R.id.org_name);
		controler = (LinearLayout) findViewById(R.id.controler);
		latest_time = (LinearLayout) findViewById(R.id.no);

		group_members = (LinearLayout) findViewById(R.id.group_members);
		findViewById(R.id.line8).setVisibility(View.VISIBLE);
		
		master_item = (LinearLayout)findViewById(R.id.master);
		((TextView) master_item.getChildAt(0)).setText("总评人");
		((TextView) master_item.getChildAt(1)).setText("");
		
		((TextView) group_members.getChildAt(0)).setText("备课组成员");
		((TextView) group_members.getChildAt(1)).setText("");
		((TextView) group_members.getChildAt(1)).setSingleLine(false);
		
		master_item.setVisibility(View.VISIBLE);
		group_members.setVisibility(View.VISIBLE);
		
		findViewById(R.id.line10).setVisibility(View.VISIBLE);
		findViewById(R.id.line11).setVisibility(View.VISIBLE);
		
		state = (LinearLayout) findViewById(R.id.join_time);
		create_time = (LinearLayout) findViewById(R.id.out_time);
		create_time.setVisibility(View.VISIBLE);
		latest_time.setVisibility(View.VISIBLE);
		findViewById(R.id.line7).setVisibility(View.VISIBLE);
		setTextInfo(title, "标题", info.co_title);

		setTextInfo(grade, "年级", info.grade == null ? "" : info.grade);
		setTextInfo(subject, "学科", info.subject == null ? "" : info.subject);
		
		// In mode 1 the preparer row uses display_name when the "verify" extra is true and
		// create_display_name otherwise; mode 3 always uses display_name, and any other mode
		// leaves the row as the layout has it.
		if (flag == 1) {
			if (getIntent().getBooleanExtra("verify", false)) {
				setTextInfo(builder, "主备人", info.display_name);
			} else {
				setTextInfo(builder, "主备人", info.create_display_name);
			}
		} else if (flag == 3) {
			setTextInfo(builder, "主备人", info.display_name);
		}
		// The organisation row and its divider appear only when the record names an organisation.
		if (info.org_name != null) {
			org_name.setVisibility(View.VISIBLE);
			findViewById(R.id.line9).setVisibility(View.VISIBLE);
			setTextInfo(org_name, "所属机构",
					info.org_name == null ? "" : info.org_name);
		}
		setTextInfo(group, "备课组", info.group_name);
		setTextInfo(type, "类型", info.doc_type);
		// Each "T" in the server timestamps becomes a space, so a value written as "dayTtime"
		// shows as "day time"; both time fields are dereferenced here without a null check.
		setTextInfo(create_time, "创建时间", info.create_time.replace("T", " "));
		setTextInfo(latest_time, "截止时间", info.latest_time.replace("T", " "));

		// A preview launch builds no action buttons and hides the share icon that the state check
		// above may have shown.
		if (!getIntent().getBooleanExtra("showForPreview", false))
			initControler();
		else
			title_bar.getChildAt(1).setVisibility(View.GONE);

	}

	/**
	 * 初始化view的显示内容
	 */
	private void initControler() {
		// Mode 1 builds the group-preparation buttons and mode 3 the overall-review buttons; any
		// other mode shows none.
		switch (flag) {
		case 1:
			setGroupPreControl();
			break;
		case 3:
			setTotalControl();
			break;
		default:
			break;
		}
	}
	
	private void setTotalControl() {
		// From state 4 on only 预览 is offered; before that, is_exceed 1 offers 观摩 with an
		// in-progress status and 0 shows an expired status with no button.
		if(info.state>=4){
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(0)).setText("预览");
			controler.getChildAt(0).setOnClickListener(this);
		}else{
		if (info.is_exceed == 1) {//未过期
			controler.getChildAt(1).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(1)).setText("观摩");
			controler.getChildAt(1).setOnClickListener(this);
			state.setVisibility(View.VISIBLE);
			findViewById(R.id.line6).setVisibility(View.VISIBLE);
			setTextInfo(state, "状态", "备课进行中");
		}else if(info.is_exceed==0){//过期
			state.setVisibility(View.VISIBLE);
			findViewById(R.id.line6).setVisibility(View.VISIBLE);
			setTextInfo(state, "状态", "自行终止（过期）");
		}
	}
	}

	private void setGroupPreControl() {
		// The creator check compares the record's creator tag with the signed-in user's tag; only
		// the creator gets 删除, and the same button child later carries 审稿查看 for other users, which
		// is why onClick checks the label.
		if (info.create_user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
			controler.getChildAt(5).setVisibility(View.VISIBLE);
			((Button) controler.getChildAt(5)).setText("删除");
			controler.getChildAt(5).setOnClickListener(this);
		}
		
		/**
		 * secondpreparation_state 0：二备状态  1、2:分享状态
		 */
		switch(info.secondpreparation_state){
		case 0:
		
			// A positive r_resource_id means a learning-analysis file is attached, so the 学情
			// button is offered regardless of the branches below.
			if (info.r_resource_id > 0) {
				controler.getChildAt(6).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(6)).setText("学情");
				controler.getChildAt(6).setOnClickListener(this);

			}

			// From state 3 on everyone can preview and only the creator can share; below that the
			// buttons depend on expiry, publish readiness, ownership and the user's own
			// collaboration state.
			if (info.state > 2) {
				// 主备人显示
				if (info.create_user_stag.equals(GlobleContext.getInstance()
						.getInfo().basicUserTo.user_stag)) {
					controler.getChildAt(2).setVisibility(View.VISIBLE);
					((Button) controler.getChildAt(2)).setText("分享");
					controler.getChildAt(2).setOnClickListener(this);
				}
				controler.getChildAt(0).setVisibility(View.VISIBLE);
				((Button) controler.getChildAt(0)).setText("预览");
				controler.getChildAt(0).setOnClickListener(this);
			} else
			// 根据is_exceed返回结果 ，1：未过期 0：已过期
			if (info.is_exceed == 0&&!getIntent().getBooleanExtra("verify", false)) {// 已过期 0
				state.setVisibility(View.VISIBLE);
				setTextInfo(state, "状态", "自行终止（过期）");
				findViewById(R.id.line6).setVisibility(View.VISIBLE);
			} else{
				// When is_send is 1 only 发布 is added here and none of the creator or collaborator
				// buttons are set up.
				if (info.is_send == 1) {// 准备发布 1
					controler.getChildAt(3).setVisibility(View.VISIBLE);
					((Button) controler.getChildAt(3)).setText("发布");
					controler.getChildAt(3).setOnClickListener(this);
				}else
				{
					// The creator first gets 管理; in state 2 (being organised) 整理 replaces it and
					// any 发布 button is hidden, otherwise a 协同记录 button is added beside it.
					if (info.create_user_stag.equals(GlobleContext.getInstance()
							.getInfo().basicUserTo.user_stag)) {//主备人 
						controler.getChildAt(4).setVisibility(View.VISIBLE);
						controler.getChildAt(4).setOnClickListener(this);//管理
						((Button) controler.getChildAt(4)).setText("管理");
					}
				if (info.create_user_stag.equals(GlobleContext.getInstance()
						.getInfo().basicUserTo.user_stag)) {//主备人
					if (info.state == 2) {// 整理中
						controler.getChildAt(1).setVisibility(View.VISIBLE);
						((Button) controler.getChildAt(1)).setText("整理");
						controler.getChildAt(4).setVisibility(View.GONE);	//管理
						
						controler.getChildAt(1).setOnClickListener(this);
						controler.getChildAt(3).setVisibility(View.GONE);
						}
						else {
							controler.getChildAt(2).setVisibility(View.VISIBLE);
							((Button) controler.getChildAt(2)).setText("协同记录");
							controler.getChildAt(2).setOnClickListener(this);
						}
				}
					else{//联合备课人
						// A joint preparer sees a status only in state 2; otherwise co_state 2
						// adds 协同 with a waiting status, and co_state 1 adds 协同 plus 审稿查看 on the
						// child the creator would use for 删除.
						if (info.state == 2) {// 整理中
							state.setVisibility(View.VISIBLE);
							setTextInfo(state, "状态", "主备人整理中...");
							findViewById(R.id.line6).setVisibility(View.VISIBLE);
							controler.getChildAt(3).setVisibility(View.GONE);
							}else{
								if(info.co_state == 2){
									state.setVisibility(View.VISIBLE);
									setTextInfo(state, "状态", "等待他人协同");
									findViewById(R.id.line6).setVisibility(View.VISIBLE);
									controler.getChildAt(1).setVisibility(View.VISIBLE);
									((Button) controler.getChildAt(1))
											.setText("协同");
									controler.getChildAt(1).setOnClickListener(this);
								}
								else if (info.co_state == 1) {
									controler.getChildAt(1).setVisibility(View.VISIBLE);
									((Button) controler.getChildAt(1))
											.setText("协同");
									controler.getChildAt(1).setOnClickListener(this);
									controler.getChildAt(5).setVisibility(View.VISIBLE);
									((Button) controler.getChildAt(5))
											.setText("审稿查看");
									controler.getChildAt(5).setOnClickListener(this);
								}
								else if(info.co_status == 3){
									state.setVisibility(View.VISIBLE);
									setTextInfo(state, "状态", "等待手动审稿...");
									findViewById(R.id.line6).setVisibility(View.VISIBLE);
									controler.getChildAt(4).setVisibility(View.GONE);	//管理
								}
							}
					}
							
 				}
			}
			break;
		case 1:
		case 2://分享状态
			// Shared records, values 1 and 2, only offer preview, plus 分享 for the creator.
			if (info.create_user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
				controler.getChildAt(2).setVisibility(View.VISIBLE);
				((Button)controler.getChildAt(2)).setText("分享");
				controler.getChildAt(2).setOnClickListener(this);
			}
			
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			((Button)controler.getChildAt(0)).setText("预览");
			controler.getChildAt(0).setOnClickListener(this);
			break;
		}
		
	}

	/**
	 * 设置信息内容
	 * 
	 * @param l
	 *            当前显示变量
	 * @param name
	 *            显示内容
	 * @param value
	 *            值
	 */
	private void setTextInfo(LinearLayout l, String name, String value) {
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}

	/**
	 * The same button can carry different labels depending on state, so each case compares the
	 * current text before acting; a label that matches no branch does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			if ("预览".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoorPreviewUI.class);
				intent.putExtra("id", info.id);
				intent.putExtra("info", info);
				intent.setAction(Intent.ACTION_VIEW);
				// The preview screen is told flag -1 and gets both the id and the whole record.
				intent.putExtra("flag", -1);
				startActivity(intent);
			}
			break;
		case R.id.btn2:
			if ("协同".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("flag", 1);
				// co_state 2 is the state labelled "等待他人协同" in setGroupPreControl, and the
				// collaboration screen is told to open in waiting mode.
				if(info.co_state == 2)
					intent.putExtra("waiting", true);
				// Request code 1 only marks these launches; onActivityResult closes this screen
				// whenever any child returns result 1.
				startActivityForResult(intent, 1);
			}
			if ("整理".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("flag", 3);
				startActivityForResult(intent, 1);
			}
			if ("审稿".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorDoUI.class);
				intent.putExtra("id", info.id);
				intent.putExtra("info", info);
				intent.putExtra("flag", 5);
				startActivityForResult(intent, 1);
			}
			if ("观摩".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				// 观摩 opens the record screen with the is_allpeople extra and no flag.
				intent.putExtra("is_allpeople", true);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn3:
			if ("协同记录".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, 1);
			}
		
			if("分享".equals(((Button)v).getText())){
				// 站内分享 opens the share detail for the work resource id, while 其他分享 runs the same
				// AppCenterUI share call as the title-bar share icon.
				AlertDialog.Builder builder = new Builder(this);
				builder.setTitle("提示");
				builder.setMessage("请选择分享类型");
				builder.setNegativeButton("站内分享", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PreparationDetailUI.this,
								ShareDetailUI.class);
						intent.putExtra("id", info.w_resource_id);
						startActivity(intent);
					}
				});
				
				builder.setPositiveButton("其他分享", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppCenterUI.afterCreate(info.co_title, getString(R.string.share_pre), PreparationDetailUI.this, info.id,1);
					}
				});
				builder.show();
			}
			break;
		case R.id.back:
			finish();
			break;
		case  R.id.bar_right_button:
			AppCenterUI.afterCreate(info.co_title, getString(R.string.share_pre), this, info.id,1);
			break;
		case R.id.btn4:
			if ("发布".equals(((Button) v).getText())) {
				Intent intent = new Intent(this, CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("flag", 1);
				intent.putExtra("after_create", true);
				// Publishing uses request code 5 so that onActivityResult can also close this
				// screen when the child returns result 5.
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.btn5:
			if ("指定协同".equals(((Button) v).getText())) {
				Intent intent = new Intent(this,
						CoordinatorRecoderUI.class);
				intent.putExtra("id", info.id);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("flag", 2);
				startActivityForResult(intent, 1);
				break;
			} else if ("修改标题".equals(((Button) v).getText())) {
				resetTitle();
				break;
			} else if ("管理".equals(((Button) v).getText())) {
				// manage_position also starts at 0, so pressing 确定 without picking anything still
				// opens the title editor; 1 manages the designated collaborators.
				String[] choices = new String[] { "修改", "管理指定协同人" };
				AlertDialog.Builder builder = new Builder(this);
				builder.setTitle("标题");
				builder.setSingleChoiceItems(choices, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								manage_position = which;
							}
						});
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A choice of 0 opens the title, grade and subject editor and 1
								// opens collaborator management; any other value does nothing.
								switch (manage_position) {
								case 0:
									resetTitle();
									break;
								case 1:
									changeVrify();
									break;
								}
							}
						});
				builder.show();
			}
			break;
		case R.id.btn6:
			if ("删除".equals(((Button)v).getText())) {
				AlertDialog.Builder builder = new Builder(this);
				builder.setTitle("提示");
				builder.setMessage("确定要删除该备课吗？");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePre();
					}
				});
				builder.show();
				break;
			}else if ("审稿查看".equals(((Button)v).getText())) {
			// Mode 2 only shows the review rules the reviewer set; it never submits changes.
			setReviewMode(2);
		}
			break;
		case R.id.btn7:
			if("学情".equals(((Button)v).getText())){
				// The server answers with a state string: "1" carries store_path, "2" means no
				// file, anything else or an unparsable body reports a failure.
				SokeApi.loadData("viewAnalysisResource.html", new RequestParams("id", info.id), new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							String state = jsonObject.getString("state");
							if("1".equals(state)){
								String store_path = jsonObject.getString("store_path");
								// The stored path names a .swf file, and the PDF beside it is
								// fetched instead, so "a/lesson.swf" becomes "a/lesson.pdf".
								showEduEnvironmentFile(store_path.replace(".swf", ".pdf"));
							}else if("2".equals(state)){
								ToastUtils.show("文件不存在");
							}else{
								ToastUtils.show("获取学情分析信息失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取学情分析信息失败");
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						ToastUtils.show("网络异常");
					}
				});
			}
			break;
		}
	}

	/**
	 * Caches the analysis PDF under a name built from the title, so a title "Unit 1" gives "Unit
	 * 1edu_environment.pdf"; a cached copy opens in PDFPreviewUI, a fresh download opens in
	 * CoorPreviewUI.
	 */
	protected void showEduEnvironmentFile(String path) {
		TLog.log("showEduEnvironmentFile()");
		String fileName = info.co_title + "edu_environment.pdf";
		TLog.log("fileName:"+fileName);
		File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH+ "/cache/"+fileName);
		if(file.exists()){
			showPDF(DownloadUtils.DOWNLOAD_ROOTPATH+ "/cache/"+fileName,1);
		}else{
			// The loading overlay stays visible until one of the finish, failure, cancel or error
			// callbacks hides it.
			loading.setVisibility(View.VISIBLE);
			DownloadUtils.cacheFile(fileName, path, null, new DownloadCallback() {
				
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					
				}
				
				@Override
				public void onFinish() {
					loading.setVisibility(View.GONE);
					Intent intent = new Intent(PreparationDetailUI.this,CoorPreviewUI.class);
					String path = DownloadUtils.DOWNLOAD_ROOTPATH+ "/cache/"+fileName;
					intent.putExtra("path", path);
					TLog.log("path="+path);
					startActivity(intent);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable throwable) {
					loading.setVisibility(View.GONE);
					TLog.log("下载失败");
					ToastUtils.show("资源异常");
				}
				
				@Override
				public void onCancel() {
					loading.setVisibility(View.GONE);
					TLog.log("下载取消");
				}

				@Override
				public void onError() {
					loading.setVisibility(View.GONE);
				}
			});
			
		}
	}

	private PreResourceInfo resourceInfo;
	/**
	 * Asks the server for the preview file path by record id; state "1" hands swfPath to
	 * downLoadSwf, while "2", a parse error or a network failure dismisses the loading popup.
	 */
	private void getSwfPath() {
		SokeApi.loadData("previewPreparationLesson.html",
				new RequestParams("id", info.id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(
									responseBody));
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								String swfpath = jsonObject
										.getString("swfPath");
								downLoadSwf(swfpath);
							} else if ("2".equals(state)) {
								ToastUtils.show("预览文件不存在");
								popupWindow.dismiss();
							}
						} catch (Exception e) {
							ToastUtils.show("数据错误");
							popupWindow.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						popupWindow.dismiss();
						ToastUtils.show("网络异常");
					}
				});

	}

	protected void downLoadSwf(final String swfpath) {
		// The file name keeps the leading slash from lastIndexOf, so "a/b/lesson.swf" becomes
		// "/lesson.pdf", which java.io.File joins under the parent folder as "lesson.pdf".
		int index = swfpath.lastIndexOf("/");
		String fileName = swfpath.substring(index, swfpath.length()).replace(
				".swf", ".pdf");
		TLog.log("fileName=" + fileName);
		final File swfFile = new File(DownloadUtils.PREVIEW, fileName);
		final File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH + "/download/doc/", fileName);
		TLog.log("filepath" + "=" + swfFile.getPath());
		// Creates the preview folder first so the later FileOutputStream can create the file.
		if (!swfFile.getParentFile().exists()) {
			swfFile.getParentFile().mkdirs();
		}

		// A copy the user downloaded into download/doc wins over the preview cache, and only when
		// neither exists is the PDF fetched from the server.
		if (localFile.exists()) {
			Intent intent = new Intent(this, MuPDFActivity.class);
			intent.setData(Uri.parse(localFile.getAbsolutePath()));
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("path", localFile.getPath());
			intent.putExtra("flag", 11);
			intent.putExtra("local", true);
			startActivity(intent);
			popupWindow.dismiss();
		} else {
			if (swfFile.exists()) {
				Intent intent = new Intent(this, MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("path", swfFile.getPath());
				intent.setData(Uri.parse(swfFile.getAbsolutePath()));
				intent.putExtra("info", info);
				intent.putExtra("flag", 11);
				intent.putExtra("state", resourceInfo.state);
				startActivity(intent);
				popupWindow.dismiss();
			} else {
				SokeApi.loadData(swfpath.replace(".swf", ".pdf"), null, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Short bodies that equal the server's error text "Error!" (6 bytes) or
						// {"state":"2"} (13 bytes) are reported as failures instead of being saved
						// as a PDF.
						if (statusCode == 200&&responseBody.length > 0) {
							if (responseBody.length == 6
									&& "Error!".equals(new String(responseBody))) {
								ToastUtils.show("获取数据失败");
							} else if(responseBody.length == 13 && "{\"state\":\"2\"}".equals(new String(responseBody))){
								ToastUtils.show("获取数据失败");
							}else {
								FileOutputStream fileOutputStream = null;
								try {
									fileOutputStream = new FileOutputStream(
											swfFile);
									fileOutputStream.write(responseBody);
									fileOutputStream.flush();
								} catch (Exception e) {
									e.printStackTrace();
									// A failed write deletes the partial file so the existence
									// checks above do not later treat it as a valid cached copy.
									swfFile.delete();
									ToastUtils.show("数据加载失败");
								} finally {
									if (fileOutputStream != null)
										try {
											fileOutputStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
								}
							}
						} else {
							ToastUtils.show("数据加载失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						ToastUtils.show("网络错误");
					}

					@Override
					public void onFinish() {
						// onFinish runs after success or failure; the viewer opens only if the
						// file now exists, and the loading popup is dismissed either way.
						if (swfFile.exists()) {
							Intent intent = new Intent(
									PreparationDetailUI.this, MuPDFActivity.class);
							intent.putExtra("path", swfFile.getPath());
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri.parse(swfFile.getAbsolutePath()));
							intent.putExtra("flag", 11);
							intent.putExtra("info", info);
							intent.putExtra("state", resourceInfo.state);
							startActivity(intent);
						}
						popupWindow.dismiss();
						super.onFinish();
					}
				});
			}
		}

	}

	private void deletePre(){
		// Deletes the record by id; Utils.isOK decides success, which returns result 1 to the
		// caller and closes this screen.
		SokeApi.loadData("deletePreparationLesson.html", new RequestParams("id", info.id), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						ToastUtils.show("删除成功");
						setResult(1);
						finish();
					}else{
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	/**
	 * Downloads the work resource into a folder picked by file type: 1 doc, 2 audio, 3 vedio, 4
	 * picture; for any other type filePath stays null and java.io.File then resolves the name on
	 * its own.
	 */
	protected void downloadPre() {
		String filePath = null;
		if (info.w_res_name == null) {
			ToastUtils.show("很遗憾，您下载的资源不存在");
		} else {
			switch (DownloadUtils.getFileType(info.w_res_name)) {
			case 1:
				filePath = DownloadUtils.DOWNLOAD_ROOTPATH
						+ "/download/doc/";
				break;
			case 2:
				filePath = DownloadUtils.DOWNLOAD_ROOTPATH
						+ "/download/audio/";
				break;
			case 3:
				filePath = DownloadUtils.DOWNLOAD_ROOTPATH
						+ "/download/vedio/";
				break;
			case 4:
				filePath = DownloadUtils.DOWNLOAD_ROOTPATH
						+ "/download/picture/";
				break;
			}

			File file = new File(filePath, info.w_res_name);
			// An existing file is not downloaded again; the dialog only tells the user where it
			// is.
			if (file.exists()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您已下载过该资源");
				builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
				builder.setNegativeButton("确定", null);
				builder.show();
			} else {
				// The file name is URL-encoded before it joins the query string, so "a b.doc" is
				// sent as "a%20b.doc".
				DownloadUtils.downloadFile(info.w_res_name, "fileDownload.html?fileName="+Uri.encode(info.w_res_name)+"&id="+info.id, null,
						new DownloadCallback() {
							// Starts true and is cleared by the failure, error and cancel
							// callbacks; onFinish reads it to choose between the failure toast and
							// the completion dialog.
							private boolean srcExist = true;

							@Override
							public void onProgress(long bytesWritten,
									long totalSize) {
								// Each progress callback shows a percentage toast, so 512 of 2048
								// bytes shows "正在下载：25%".
								if (bytesWritten > 0) {
									if (srcExist)
										ToastUtils
												.show("正在下载："
														+ (100 * bytesWritten / totalSize)
														+ "%");

								}
							}

							@Override
							public void onFinish() {
								if (!srcExist) {
									ToastUtils.show("下载失败");
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											PreparationDetailUI.this);

									builder.setTitle("下载完成");
									builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
									builder.setNegativeButton("确定", null);
									builder.show();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable throwable) {
								srcExist = false;
							}

							@Override
							public void onError() {
								srcExist = false;
							}

							@Override
							public void onCancel() {
								srcExist = false;
							}
						});
			}
		}
	}

	/**
	 * 预览
	 */
	private void preview() {
		// Opens the work resource in the PDF viewer with flag 10, preferring the user's download
		// folder, then the preview cache, and otherwise fetching it into the preview cache first.
		TLog.log("preview()");
		RequestParams params = new RequestParams();
		String fileName = info.w_res_name;
		TLog.log("fileName:" + info.w_res_name);
		File file = new File(DownloadUtils.PREVIEW + fileName);
		File localFile = new File(DownloadUtils.DOWNLOAD_ROOTPATH
				+ "/download/doc/" + fileName);
		if (localFile.exists()) {
			Intent intent = new Intent(PreparationDetailUI.this,
					MuPDFActivity.class);
			intent.setData(Uri.parse(localFile.getAbsolutePath()));
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("path", localFile.getPath());
			intent.putExtra("flag", 10);
			intent.putExtra("preview", true);
			startActivity(intent);
		} else if (file.exists()) {
			Intent intent = new Intent(PreparationDetailUI.this,
					MuPDFActivity.class);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("path", file.getPath());
			intent.putExtra("preview", true);
			intent.putExtra("flag", 10);
			startActivity(intent);
		} else {
			loading.setVisibility(View.VISIBLE);
			params.put("fileName", info.w_res_name);
			params.put("id", info.id);
			String uri = "fileDownload.html";
			DownloadUtils.preFile(fileName, uri, params, new DownloadCallback() {
				// Cleared by the failure, cancel and error callbacks so that onFinish opens the
				// viewer only after a clean download.
				private boolean isOK = true;

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
				}

				@Override
				public void onFinish() {
					loading.setVisibility(View.GONE);
					if (isOK) {
						Intent intent = new Intent(PreparationDetailUI.this,
								MuPDFActivity.class);
						intent.setData(Uri.parse(file.getAbsolutePath()));
						intent.setAction("android.intent.action.VIEW");
						intent.putExtra("path", file.getPath());
						intent.putExtra("flag", 10);
						intent.putExtra("preview", true);
						startActivity(intent);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable throwable) {
					loading.setVisibility(View.GONE);
					TLog.log("下载失败");
					isOK = false;
					ToastUtils.show("资源异常");
				}

				@Override
				public void onCancel() {
					isOK = false;
					loading.setVisibility(View.GONE);
					TLog.log("下载取消");
				}

				@Override
				public void onError() {
					isOK = false;
					loading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * The parameter shadows the activity's flag field; only a value of 1 adds the resPreview
	 * extra.
	 */
	private void showPDF(String path, int flag){
		Intent intent = new Intent(PreparationDetailUI.this, PDFPreviewUI.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("path", path);
		if(flag==1){
			intent.putExtra("resPreview", true);
		}
		startActivity(intent);
	}
	
	/**
	 * 审稿模式 1表示设置 2表示查看
	 */
	private void setReviewMode(final int flag) {
		// Looks up the review mode by lesson group id, not by record id, then passes the same flag
		// on to the dialog; a parse error or failure only shows a toast.
		RequestParams params = new RequestParams("lesson_group_id",
				info.lesson_group_id);
		SokeApi.loadData("getVerifyModeInfoByGroup_id", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							ReviewModeInfo reviewMode = GsonUtils.fromJson(
									responseBody, ReviewModeInfo.class);
							showSetReviewModeDialog(reviewMode, flag);
						} catch (Exception e) {
							ToastUtils.show("网络数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						ToastUtils.show("网络数据异常");
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child returning result 1 makes this screen close with result 1 too, whatever the
		// request code.
		if(resultCode==1){
			setResult(1);
			finish();
		}
		// The publish flow, launched with request code 5, signals completion with result 5, which
		// also closes this screen with result 1.
		if(requestCode==5&&resultCode==5){
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void showSetReviewModeDialog(final ReviewModeInfo modeInfo,
			int flag) {
		// In view mode with no mode set (state other than 2) only a toast is shown; otherwise the
		// dialog view is built and its widgets are stored in fields that switchRadio and
		// commitReviewMode read later.
		if(flag==2&&modeInfo.state!=2){
			ToastUtils.show("审稿人还未设置审稿标准");
		}else{
		String sure = null;
		View view = View.inflate(this, R.layout.review_mode, null);
		set = view.findViewById(R.id.set);
		mode = (TextView) view.findViewById(R.id.mode);
		desc = (EditText) view.findViewById(R.id.desc);
		limitmark = (EditText) view.findViewById(R.id.limitmark);

		radioButton1 = (RadioButton) view.findViewById(R.id.radioButton1);
		radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);
		if(flag==2){
			// View mode shows the type as text; type 2 with a score of 60 reads "自动审稿(>60分通过)",
			// and switchRadio also records the type in reviewModeType.
			switch (modeInfo.verifyMode.type) {
			case 1:
				switchRadio(false);
				mode.setText("手动审稿");
				break;
			case 2:
				switchRadio(true);
				mode.setText("自动审稿(>"+modeInfo.verifyMode.verify_score+"分通过)");
				break;

			default:
				break;
			}
			((TextView)view.findViewById(R.id.tv2)).setText("评分规则：");
			view.findViewById(R.id.tv2).setVisibility(View.GONE);
			view.findViewById(R.id.set).setVisibility(View.GONE);
			radioButton1.setVisibility(View.GONE);
			radioButton2.setVisibility(View.GONE);
			desc.setText(modeInfo.verifyMode.content);
			desc.setEnabled(false);
		}else{
		// Edit mode with an existing mode (state 2) pre-fills its rules and score; otherwise a
		// default rule text is offered.
		if (modeInfo.state == 2) {
			desc.setText(modeInfo.verifyMode.content);
			limitmark.setText(modeInfo.verifyMode.verify_score+"");
		} else {
			desc.setText("1.内容的完整性、丰富性。\r\n2.形式多样，层次分明。\r\n3.课堂练习及实践活动设计，面向全体。\r\n4.提倡每课时（至少语文每篇课文、数学每小节）撰写教学反思（教学后记）。");
		}
		// Each radio button drives switchRadio with the opposite meaning, so the pair stays
		// mutually exclusive and reviewModeType follows the checked one.
		radioButton1
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						switchRadio(isChecked);
					}
				});
		radioButton2
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						switchRadio(!isChecked);
					}
				});

		// An existing mode is saved through the update path with an 更新 button; a new one through
		// the create path with a 保存 button and automatic review preselected. In view mode sure
		// stays null.
		if (modeInfo.state == 2) {
			reviewCommitPath = "updateVerifyMode.action";
			sure = "更新";
			switch (modeInfo.verifyMode.type) {
			case 1:
				switchRadio(false);
				mode.setText("手动");
				break;
			case 2:
				switchRadio(true);
				mode.setText("自动");
				break;

			default:
				break;
			}
		} else {
			reviewCommitPath = "setVerifyMode.action";
			sure = "保存";
			switchRadio(true);
		}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Mode 1 titles the dialog as setting the review standard and any other mode as viewing
		// the rules.
		builder.setTitle(flag==1?"设置审稿标准":"查看审稿规则");
		builder.setView(view);
		builder.setPositiveButton(sure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				commitReviewMode(modeInfo);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();}
	}

	/**
	 * Sends the type, rule text and record id; the mode id is added only when updating an existing
	 * mode (state 2).
	 */
	protected void commitReviewMode(ReviewModeInfo modeInfo) {
		RequestParams params = new RequestParams();
		params.put("verifyMode.type", reviewModeType);
		params.put("verifyMode.content", desc.getText().toString());
		params.put("verifyMode.co_id", info.id);

		if (modeInfo.state == 2) {
			params.put("verifyMode.id", modeInfo.verifyMode.id);
		}

		// Automatic review needs a score: an empty field or a value above 100 stops the save with
		// a toast, so "120" is rejected and "100" is sent.
		if (reviewModeType == 2) {
			if (TextUtils.isEmpty(limitmark.getText().toString())) {
				ToastUtils.show("您还没有设置分数");
				return;
			} else {
				if (Integer.valueOf(limitmark.getText().toString()) > 100) {
					ToastUtils.show("请输入0-100之间的分数");
					return;
				}
			}
			params.put("verifyMode.verify_score", limitmark.getText().toString());
		}

		SokeApi.loadData(reviewCommitPath, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						ToastUtils.show("操作完成");
						// Only saving while the fetched mode had state 1 returns result 1 and
						// closes this screen; any other successful save only shows the toast.
						if (modeInfo.state == 1) {
							setResult(1);
							finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						
					}

				});
	}

	/**
	 * true selects automatic review (type 2) and shows the score block, false selects manual (type
	 * 1) and hides it without freeing its space.
	 */
	private void switchRadio(boolean b) {
		reviewModeType = b ? 2 : 1;
		set.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		// setChecked fires the radio listeners only when the checked state changes, so the
		// listeners calling back into this method stop after one round.
		radioButton1.setChecked(b);
		radioButton2.setChecked(!b);
		// The score field is made focusable only in automatic mode, and then receives focus so the
		// user can type the pass score at once.
		limitmark.setFocusable(b);
		limitmark.setFocusableInTouchMode(b);
		if (b) {
			limitmark.requestFocus();
			limitmark.findFocus();
		}
	}
	
	/**
	 * Fills both spinners from the server's material list and preselects the entries equal to the
	 * record's grade and subject; with no match or a null value the first entry stays selected.
	 */
	public void getMaterialAllInfo(final Spinner grade, final Spinner subject) {
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								MaterialAllInfo materialAllInfo = GsonUtils.fromJson(
										responseBody, MaterialAllInfo.class);
								grades = new String[materialAllInfo.teachingBookGrades
										.size()];

								int gra = 0;
								for (int i = 0; i < grades.length; i++) {
									grades[i] = materialAllInfo.teachingBookGrades
											.get(i).grade;
									// With grades [一年级, 二年级, 三年级] and a record grade of 二年级, gra
									// ends as 1 and that entry is preselected.
									if (info.grade != null
											&& info.grade
													.equals(materialAllInfo.teachingBookGrades
															.get(i).grade))
										gra = i;
								}

								subjects = new String[materialAllInfo.teachingBookSubjects
										.size()];
								int sub = 0;
								for (int i = 0; i < subjects.length; i++) {
									subjects[i] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
									if (info.subject != null
											&& info.subject
													.equals(materialAllInfo.teachingBookSubjects
															.get(i).subject))
										sub = i;
								}

								grade.setAdapter(new ArrayAdapter<String>(
										PreparationDetailUI.this,
										R.layout.textview_normal, grades));
								grade.setSelection(gra);

								subject.setAdapter(new ArrayAdapter<String>(
										PreparationDetailUI.this,
										R.layout.textview_normal, subjects));
								subject.setSelection(sub);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
					}
				});
	}

	/**
	 * The spinners are filled asynchronously, so pressing 确定 before getMaterialAllInfo returns
	 * finds null arrays on first use and shows 教材信息异常.
	 */
	private void resetTitle() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("信息修改");
		View view = View.inflate(this, R.layout.update_preparation_info, null);
		final EditText editText = (EditText) view.findViewById(R.id.title);
		final Spinner grade = (Spinner) view.findViewById(R.id.grade);
		final Spinner subject = (Spinner) view.findViewById(R.id.subject);
		getMaterialAllInfo(grade, subject);
		editText.setText(info.co_title);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (subjects != null && grades != null) {
					RequestParams params = new RequestParams();
					params.put("id", info.id);
					// The chosen grade and subject are read back from the same arrays the spinners
					// were built from, indexed by the selected position.
					params.put("coordinaryInfo.co_title", editText.getText());
					params.put("coordinaryInfo.subject",
							subjects[subject.getSelectedItemPosition()]);
					params.put("coordinaryInfo.grade",
							grades[grade.getSelectedItemPosition()]);
					SokeApi.loadData("updateCoordinaryInfoById", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									try {
										if (Utils.isOK(responseBody)) {
											ToastUtils.show("修改成功");
											// A successful edit returns result 1 without closing
											// this screen, updates info in place and rewrites the
											// three rows so the page matches the server.
											setResult(1);
											info.co_title = editText.getText()
													.toString();
											info.grade = grades[grade
													.getSelectedItemPosition()];
											info.subject = subjects[subject
													.getSelectedItemPosition()];
											setTextInfo(title, "标题",
													info.co_title);
											setTextInfo(PreparationDetailUI.this.grade,
													"年级", info.grade == null ? "" : info.grade);
											setTextInfo(PreparationDetailUI.this.subject, "学科",
													info.subject == null ? "" : info.subject);
										} else {
											ToastUtils.show("修改失败");
										}
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtils.show("修改失败");
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable throwable) {
									ToastUtils.show("网络异常");
								}
							});
				} else {
					ToastUtils.show("教材信息异常");
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 管理协同人
	 */
	private void changeVrify() {
		// Loads the record's designated collaborators into a list with a header row, a footer
		// button for adding more, and a 确定 button that closes this screen with result 1 only if
		// the list changed.
		RequestParams params = new RequestParams("id", info.id);

		SokeApi.loadData("selectGroupUserState.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						ToastUtils.show("网络错误");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							final VrifyInfo vrifyInfo = GsonUtils.fromJson(
									responseBody, VrifyInfo.class);
							LinearLayout topBar = (LinearLayout) View.inflate(
									PreparationDetailUI.this,
									R.layout.friends_toptabs, null);
							((TextView) topBar.getChildAt(0)).setText("昵称");
							((TextView) topBar.getChildAt(1)).setText("状态");
							((TextView) topBar.getChildAt(2)).setText("操作");
							// The fourth header column is hidden so the header lines up with the
							// three columns of each collaborator row.
							topBar.getChildAt(3).setVisibility(View.GONE);

							ListView listView = new ListView(
									PreparationDetailUI.this);
							listView.addHeaderView(topBar);
							final VrifyAdapter vrifyAdapter = new VrifyAdapter(
									vrifyInfo.coordinaryUserList,
									PreparationDetailUI.this);

							listView.setAdapter(vrifyAdapter);

							Button button = new Button(PreparationDetailUI.this);
							button.setText("添加指定协同人");
							button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The group id for new collaborators comes from the first
									// listed collaborator.
									addVrify(vrifyAdapter,vrifyInfo.coordinaryUserList.get(0).group_id);
								}

								private void addVrify(
										VrifyAdapter vrifyAdapter, int group_id) {
									// Reuses the adapter's request method with type 1, which
									// fetches candidates from another path and opens the picker
									// instead of removing anyone.
									vrifyAdapter.deletVrify(vrifyInfo.coordinaryUserList.get(0),"selectOtherGroupUser.html",1, group_id);
								}
							});
							listView.addFooterView(button);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									PreparationDetailUI.this);
							builder.setTitle("管理指定协同人");

							builder.setView(listView);
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (changed) {
												setResult(1);
												finish();
											}
										}
									});
							builder.show();
						} catch (Exception e) {
							ToastUtils.show("数据异常");
						}

					}
				});
	}

	/**
	 * Lists designated collaborators with their submission state and runs the server calls that
	 * remove one or add new ones, updating its own list and the changed flag on success.
	 */
	class VrifyAdapter extends
			ListViewBaseAdapter<VrifyInfo.CoordinaryUserList> {

		public VrifyAdapter(List<VrifyInfo.CoordinaryUserList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.manege_veryfy,
						null);
			}

			final VrifyInfo.CoordinaryUserList coordinaryUserList = list
					.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(coordinaryUserList.display_name);

			TextView state = (TextView) convertView.findViewById(R.id.state);
			TextView todo = (TextView) convertView.findViewById(R.id.todo);

			// Only collaborators who have not yet submitted (co_state 1) can be removed; for the
			// others the button is made invisible, keeping the row layout.
			if (coordinaryUserList.co_state == 1) {
				state.setText("还未提交协同");
				todo.setVisibility(View.VISIBLE);
			} else {
				state.setText("已经提交协同");
				todo.setVisibility(View.INVISIBLE);
			}

			todo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deletVrify(coordinaryUserList,"updateGroupUserState.html",0, coordinaryUserList.group_id);
				}

			});

			return convertView;
		}

		/**
		 * Posts the user tag, group id and record id to the given path; type 0 treats the reply as
		 * a removal result, any other type as a list of candidates to pick from.
		 */
		protected void deletVrify(
				final VrifyInfo.CoordinaryUserList coordinaryUserList, String path, final int type, final int group_id) {
			RequestParams params = new RequestParams();
			params.put("coordinaryUser.user_stag",
					coordinaryUserList.user_stag);
			params.put("coordinaryUser.group_id", group_id);
			params.put("coordinaryUser.co_id", info.id);
			
			SokeApi.loadData(path, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable throwable) {
					ToastUtils.show("网络错误");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(type == 0){
						try {
							int state = new JSONObject(new String(responseBody))
									.getInt("state");
							// State 1 confirms the removal and drops the row locally; state 2
							// means the server refused because at least one designated
							// collaborator must remain.
							if (state == 1) {
								list.remove(coordinaryUserList);
								notifyDataSetChanged();
								changed = true;
							}else if(state == 2){
								ToastUtils.show("指定协同人不得少于1人");
							}else {
								ToastUtils.show("数据异常");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}else{
						try {
							final List<AddVrifyInfo> temp = new ArrayList<AddVrifyInfo>();
							final List<VrifyInfo.CoordinaryUserList> picked = new ArrayList<VrifyInfo.CoordinaryUserList>();
							final VrifyInfo vrifyInfo = GsonUtils.fromJson(responseBody, VrifyInfo.class);
							String[] names = new String[vrifyInfo.coordinaryUserList.size()];
							for (int i = 0; i < names.length; i++) {
								names[i] = vrifyInfo.coordinaryUserList.get(i).display_name;
							}
							AlertDialog.Builder builder = new Builder(PreparationDetailUI.this);
							builder.setTitle("添加指定协同人");
							// No names start checked; picked and temp are filled as names are
							// ticked and are only sent when 确定 is pressed.
							builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									// A checked name is held in picked with co_state 1, so it shows
									// as removable once the server accepts it and it joins the
									// list, and is queued in temp. Unchecking takes it out of both.
									if(isChecked){
										
										VrifyInfo.CoordinaryUserList coordinaryUserList = vrifyInfo.coordinaryUserList.get(which);
										coordinaryUserList.co_state = 1;
										picked.add(coordinaryUserList);
										
										AddVrifyInfo addVrifyInfo = new AddVrifyInfo();
										addVrifyInfo.co_id = info.id;
										addVrifyInfo.user_stag = vrifyInfo.coordinaryUserList.get(which).user_stag;
										addVrifyInfo.group_id = group_id;
										temp.add(addVrifyInfo);
										
									}else{
										if(picked.contains(vrifyInfo.coordinaryUserList.get(which))){
											picked.remove(vrifyInfo.coordinaryUserList.get(which));
											for (int i = 0; i < temp.size(); i++) {
												if(temp.get(i).user_stag.equals(vrifyInfo.coordinaryUserList.get(which).user_stag))
													temp.remove(i);
											}
										}
									}
								}
							});
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// With nothing ticked, 确定 just closes the picker without a
									// request; otherwise all picks go in one JSON array under
									// "jsonStr".
									if(temp.size()!=0){
										Gson gson = new Gson();
										final String json = gson.toJson(temp);
										TLog.log("json="+json);
										RequestParams params = new RequestParams("jsonStr", json);
										SokeApi.loadData("addGroupUserState.html", params, new AsyncHttpResponseHandler(){
											@Override
											public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
												try {
													int state = new JSONObject(new String(responseBody)).getInt("state");
													if (state == 1) {
														// The picked users are added to the visible list
														// only after the server answers state 1, so a failed
														// add leaves the list and the changed flag
														// untouched.
														list.addAll(picked);
														notifyDataSetChanged();
														changed = true;
													} else {
														ToastUtils.show("数据异常");
													}
												} catch (JSONException e) {
													e.printStackTrace();
													ToastUtils.show("数据异常");
												}
											}
											@Override
											public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
												ToastUtils.show("网络异常");
											}
										});
									}
								}
							});
							builder.show();
						} catch (Exception e) {
							ToastUtils.show("数据异常");
						}
					}
				}
			});
		}
	}
}
