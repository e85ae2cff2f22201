/*
 * Shows one private message or composes a new one, chosen by the int extra "flag": 1 and 3 show a
 * received message, 2 shows a sent one, and 4 composes. initBarTint reads the extras, sets up the
 * title bar and then calls initView, which fills the views and sets up the three children of the
 * controler layout. For request and invite message types, initView also calls initData, which
 * fetches the handling record into messageInfoTo. onClick routes btn1 and btn2 by button text and
 * by messageInfoTo.message_type to one request method per action, and most of these end in deletC,
 * which deletes the message and finishes with result 1. In compose mode, recipients come back from
 * FindFriendsUI through onActivityResult and build up in names and user_stags, which sendMsg sends
 * as receiveStags.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MsgDealInfo;
import com.belrador.shiyouhui.bean.MsgInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A single activity covers viewing, answering and composing; the click listener is the activity
 * itself for every wired view.
 */
public class SendMsgUI extends BaseActivity implements View.OnClickListener {

	// 1接受 2发送

	private LinearLayout receive;
	private LinearLayout send;

	private TextView receiver;
	private TextView msg_rec;
	private EditText msg_send;

	private TextView send_name;
	/**
	 * The message list entry passed in the "msgInfo" extra; it is read only when flag is not 4, so
	 * it stays null in compose mode.
	 */
	private MsgInfo.MessageInfoToList msgInfo;

	/**
	 * Comma-terminated recipient stags sent as receiver_stag by sendMsg; it is set to the sender
	 * for flags 1 and 3, and rebuilt from user_stags for flag 4.
	 */
	private String receiveStags = "";

	/**
	 * names and user_stags are parallel lists: the stag at index i belongs to the name at index i,
	 * and both are cleared together.
	 */
	private List<String> names = new ArrayList<String>();
	private List<String> user_stags = new ArrayList<String>();
	private RelativeLayout title_bar;
	private int flag;
	/**
	 * Its children 0, 1 and 2 are used as the three action buttons, and their labels are changed
	 * per mode.
	 */
	private LinearLayout controler;
	/**
	 * The server's handling record for this message; it is assigned only in initData's success
	 * path, and the btn1 and btn2 branches read its message_type.
	 */
	private MsgDealInfo.MessageInfoTo messageInfoTo;

	@Override
	public int getLayoutId() {
		return R.layout.send_msg_ui;
	}

	/**
	 * The extras must be read before initView runs, because initView switches on flag and reads
	 * msgInfo.
	 */
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// A missing extra gives -1, which reaches the default branch of initView, so no
		// mode-specific setup happens.
		flag = getIntent().getIntExtra("flag", -1);
		if (flag != 4)
			msgInfo = (MsgInfo.MessageInfoToList) getIntent().getSerializableExtra("msgInfo");

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) (title_bar.getChildAt(0))).setText("发私信");
		// Child 2 of the title bar is made visible and sent to onClick.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	/**
	 * Loads the pending or handled state of a request message so that the buttons and text box can
	 * be adjusted once the response arrives.
	 */
	private void initData() {
		String url = "requestForJoinOrgMessage.html";
		// Any type containing 组 selects the lesson group endpoint, for example "申请加入备课组"; "申请加入机构"
		// has no 组 and keeps the organisation endpoint.
		if (msgInfo.message_type.contains("组"))// 申请加入备课组和评课组
			url = "requestForJoinLessonGroupMessage.html";
		SokeApi.loadData(url, new RequestParams("objectId", msgInfo.r_id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The body is parsed only when Utils.isOK accepts it; otherwise the screen
					// stays as initView left it.
					if (Utils.isOK(responseBody)) {
						MsgDealInfo msgDealInfo = GsonUtils.fromJson(responseBody, MsgDealInfo.class);
						messageInfoTo = msgDealInfo.messageInfoTo;
						
						// Buttons 0 and 1 are made visible only in the "N" branch, so an already
						// handled message never gets them from this method.
						if (!"N".equals(messageInfoTo.r_deal_states)) {// 非待处理
							
							msg_send.setEnabled(false);//屏蔽编辑框
														
						} else {
							controler.getChildAt(0).setVisibility(View.VISIBLE);
							controler.getChildAt(1).setVisibility(View.VISIBLE);
							// These two types, when the current user sent them, are their own
							// applications. Only a back button stays, and there is no text box; the
							// admin who received one answers it with the buttons.
							if (("申请加入机构".equals(msgInfo.message_type) || "申请加入联盟".equals(msgInfo.message_type))
									&& GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(messageInfoTo.sendor_stag)) { // 消息类型
																													// 主动发出机构申请加入
								controler.getChildAt(0).setVisibility(View.GONE);
								controler.getChildAt(1).setVisibility(View.GONE);
								msg_send.setVisibility(View.GONE);
								send_name.setVisibility(View.GONE);
								((Button) controler.getChildAt(2)).setText("返回"); // 设置取消按钮为返回
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Finds the views and configures labels, listeners and visibility according to flag; for flags
	 * 1 and 3 the branch also depends on msgInfo.message_type.
	 */
	private void initView() {
		receive = (LinearLayout) findViewById(R.id.receive);
		send = (LinearLayout) findViewById(R.id.send);
		controler = (LinearLayout) findViewById(R.id.controler);

		((Button) (controler.getChildAt(2))).setVisibility(View.VISIBLE);
		((Button) (controler.getChildAt(2))).setOnClickListener(this);

		receiver = (TextView) findViewById(R.id.receiver);
		msg_rec = (TextView) findViewById(R.id.msg_rec);
		msg_send = (EditText) findViewById(R.id.msg_send);
		send_name = (TextView) findViewById(R.id.send_name);

		switch (flag) {
		case 1:
		case 3:// 1接受 2发送
			// Storing the sender here lets a reply from sendMsg go back to them without choosing a
			// recipient.
			receiveStags = msgInfo.sendor_stag;
			receiver.setText(msgInfo.sendor_stag);
			msg_rec.setText(msgInfo.message_content);
			((TextView) (title_bar.getChildAt(0))).setText("消息详情");

			((Button) (controler.getChildAt(0))).setText("回复");
			// These seven types get agree, refuse and back buttons with the send area hidden, and
			// initData decides the final button state.
			if ("邀请加入备课组".equals(msgInfo.message_type) || "邀请加入机构".equals(msgInfo.message_type)
					|| "邀请加入评课组".equals(msgInfo.message_type) || "申请加入备课组".equals(msgInfo.message_type)
					|| "好友申请".equals(msgInfo.message_type) || "关联机构".equals(msgInfo.message_type)
					|| "申请加入评课组".equals(msgInfo.message_type)) {
				((Button) (controler.getChildAt(0))).setText("同意");
				((Button) (controler.getChildAt(1))).setText("拒绝");
				((Button) (controler.getChildAt(2))).setText("返回");

				controler.getChildAt(0).setOnClickListener(this);
				controler.getChildAt(1).setOnClickListener(this);
				send.setVisibility(View.GONE);

				initData();
			} else if ("确认邀请加入联盟".equals(msgInfo.message_type) || "邀请加入联盟".equals(msgInfo.message_type)
					|| "申请加入机构".equals(msgInfo.message_type) || "申请加入联盟".equals(msgInfo.message_type)) {

				((Button) (controler.getChildAt(0))).setText("同意");
				((Button) (controler.getChildAt(1))).setText("拒绝");
				((Button) (controler.getChildAt(2))).setText("返回");

				controler.getChildAt(0).setOnClickListener(this);
				controler.getChildAt(1).setOnClickListener(this);

				send_name.setText("拒绝内容：");
				initData();

			} else if ("系统管理员".equals(msgInfo.sendor_stag)) {

				((Button) (controler.getChildAt(2))).setText("返回");
				send.setVisibility(View.GONE);
			} else {
				// Button 0 keeps the 回复 label, so a click sends msg_send to receiveStags through
				// sendMsg.
				controler.getChildAt(0).setVisibility(View.VISIBLE);
				controler.getChildAt(0).setOnClickListener(this);
				((Button) (controler.getChildAt(2))).setText("返回");
			}

			break;

		// Sent message view: only the recipient and content are shown, button 0 is hidden and
		// there is no send area.
		case 2:
			msg_rec.setText(msgInfo.message_content);
			receiver.setText(msgInfo.receiver_stag);
			((Button) (controler.getChildAt(2))).setText("返回");
			controler.getChildAt(0).setVisibility(View.GONE);
			((TextView) (title_bar.getChildAt(0))).setText("查看邮件");
			send.setVisibility(View.GONE);
			break;
		// 发送消息
		case 4:
			receiver.setHint("点击添加");
			// A tap opens FindFriendsUI through the R.id.receiver case in onClick.
			receiver.setOnClickListener(this);
			receiver.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SendMsgUI.this);
					builder.setTitle("提示");
					builder.setMessage("确定要清空吗？");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the visible text together with names, user_stags and
							// receiveStags, like the clear button.
							names.clear();
							user_stags.clear();
							receiver.setText("");
							receiveStags = "";
						}
					});
					builder.show();
					return true;
				}
			});

			TextView clear = (TextView) findViewById(R.id.clear);
			clear.setVisibility(View.VISIBLE);
			clear.setOnClickListener(this);

			((Button) (controler.getChildAt(0))).setText("发送");
			controler.getChildAt(0).setOnClickListener(this);
			receive.setVisibility(View.GONE);
			controler.getChildAt(2).setVisibility(View.GONE);
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			send_name.setText("发送内容：");
			break;
		default:
			break;
		}

	}

	/**
	 * btn1 is resolved by its current text and by flag, and btn2 by messageInfoTo.message_type;
	 * btn3 and the back view only close the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			// The text test works only because initView sets the label; changing the label text
			// there changes what this click does.
			if ("回复".equals(((Button) v).getText())) {
				sendMsg();
			} else {
				if (flag != 4) {
					// Any label other than 回复 or 同意 here, such as a different button text, closes
					// the screen through the else branch.
					if ("同意".equals(((Button) v).getText())) {
						// These codes come from the server record, not from msgInfo.message_type;
						// "k" is tested first, and a code that matches none of the branches does
						// nothing.
						if ("k".equals(messageInfoTo.message_type)) {// 通过邀请加入评课组
							insertEvaluateGroup();
						} else {

							if ("h".equals(messageInfoTo.message_type)) {

								// Passing null leaves out message_content, which is how
								// allowUnion2Invite makes an accept; btn2 sends the text box
								// contents for a refusal instead.
								allowUnion2Invite(null);

							} else if ("j".equals(messageInfoTo.message_type)) {// 通过申请成为机构成员

								requsetOrgState();

							} else if ("i".equals(messageInfoTo.message_type)) {// 通过邀请加入机构

								getOrgList();

							} else if ("g".equals(messageInfoTo.message_type)) {// 通过申请加入联盟

								joinUnion();

							} else if ("e".equals(messageInfoTo.message_type)) {// 通过申请加入机构

								allowJoinOrg();

							} else if ("l".equals(messageInfoTo.message_type)) {// 同意加入备课组

								// Status 1 is sent for agree here, and btn2 sends 3 for refuse
								// through the same method.
								allowJionPreGroup(1);

							} else if ("f".equals(messageInfoTo.message_type)) {// 同意加入联盟

								allowJoinUnion();

							} else if ("friendApply".equals(messageInfoTo.message_type)) {// 同意加为好友

								addFriend();

							} else if ("evaluateApply".equals(messageInfoTo.message_type)) {// 同意加入评课组

								allowJoinEvaGroup();

							} else if ("orgFatherOrChildApply".equals(messageInfoTo.message_type)) {// 同意机构关联

								orgRelate(1);

							}
						}

					} else {// 返回
						finish();
					}
				} else {
					sendMsg();
				}
			}
			break;
		// For g, e and f an empty text box only shows a toast and sends nothing, while h and the
		// remaining types send without checking the text.
		case R.id.btn2:
			if ("h".equals(messageInfoTo.message_type)) {// 拒绝联盟的邀请

				// Posts to the same endpoint as 同意 does; message_content is sent, even when empty.
				allowUnion2Invite(msg_send.getText().toString());

			} else if ("g".equals(messageInfoTo.message_type)) {// 拒绝申请加入联盟

				if (TextUtils.isEmpty(msg_send.getText())) {
					ToastUtils.show("请填写拒绝内容");
				} else {
					refuseJoinUnion();
				}

			} else if ("e".equals(messageInfoTo.message_type)) {// 拒绝申请加入机构

				if (TextUtils.isEmpty(msg_send.getText())) {
					ToastUtils.show("请填写拒绝内容");
				} else {
					refuseJoinOrg();
				}

			} else if ("f".equals(messageInfoTo.message_type)) {// 拒绝加入联盟的邀请

				if (TextUtils.isEmpty(msg_send.getText())) {
					ToastUtils.show("请填写拒绝内容");
				} else {
					refuseJoinUnionReq();
				}

			} else if ("l".equals(messageInfoTo.message_type)) {// 拒绝加入备课组

				allowJionPreGroup(3);

			} else if ("friendApply".equals(messageInfoTo.message_type)) {// 拒绝加为好友

				refuseBeFriend();

			} else if ("evaluateApply".equals(messageInfoTo.message_type)) {// 拒绝加入评课组

				refuseJoinPreGroup();

			} else if ("orgFatherOrChildApply".equals(messageInfoTo.message_type)) {// 拒绝机构关联

				orgRelate(2);

			} else {
				// A type with no refuse action just deletes the message.
				deletC();
			}
			break;
		case R.id.btn3:
			finish();
			break;
		case R.id.receiver:
			Intent intent = new Intent(this, FindFriendsUI.class);
			intent.putExtra("isMsg", true);
			// Request code 1; the picked names and stags come back in onActivityResult with result
			// code 2.
			startActivityForResult(intent, 1);
			break;
		// Resets the visible recipients and the stags sent by sendMsg, so the next pick starts
		// from an empty list.
		case R.id.clear:
			names.clear();
			user_stags.clear();
			receiver.setText("");
			receiveStags = "";
			break;

		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Callers pass 1 to agree and 2 to refuse; the server state decides whether the message is
	 * deleted.
	 */
	private void orgRelate(int orgStatus) { // 1，同意 2 不同意
		RequestParams params = new RequestParams();
		params.put("id", messageInfoTo.manage_org_id);
		params.put("orgId", messageInfoTo.org_id);
		params.put("orgStatues", orgStatus);
		params.put("type", messageInfoTo.apply_type);

		SokeApi.loadData("respondApplyAboutFatherOrChildOrg.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					int state = jsonObject.getInt("state");
					// States 1, 3 and 4 all delete the message and close the screen; state 2 keeps
					// it so the user can retry; any other state gives no feedback.
					switch (state) {
					case 1:
						ToastUtils.show("操作成功");
						deletC();
						break;
					case 2:
						ToastUtils.show("操作失败");
						break;
					case 3:
						ToastUtils.show("该机构已有父机构");
						deletC();//有父机构，单向关联不可以
						break;
					case 4:
						ToastUtils.show("该机构已经与自己的机构有关联");
						deletC();//双向关联不可以
						break;
					default:
						break;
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

	/**
	 * On success this finishes with result 1 without calling deletC and without reading the
	 * response body.
	 */
	private void refuseJoinPreGroup() {
		RequestParams params = new RequestParams();
		params.put("evaluateGroupMember.user_stag", messageInfoTo.actor_stag);
		params.put("evaluateGroupMember.evaluate_group_id", messageInfoTo.evaluateGroup_id);

		SokeApi.loadData("deleteEvaluateGroupMember.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				setResult(1);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * deletC runs on any HTTP success; the response body is not checked.
	 */
	private void allowJoinEvaGroup() {
		RequestParams params = new RequestParams();
		params.put("evaluateGroupMember.user_stag", messageInfoTo.actor_stag);
		params.put("evaluateGroupMember.evaluate_group_id", messageInfoTo.evaluateGroup_id);

		SokeApi.loadData("updateEvaluateGroupMember.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				deletC();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * The message is deleted only when Utils.isOK accepts the response; otherwise a failure toast
	 * is shown and the screen stays open.
	 */
	private void refuseBeFriend() {
		RequestParams params = new RequestParams();
		params.put("friendInfo.friend_stag", messageInfoTo.actor_stag);

		SokeApi.loadData("deleteFriendInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						deletC();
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
		});
	}

	/**
	 * Agreement is sent as friendInfo.status "1" with an extra flag "1"; a parsing exception shows
	 * the same 网络异常 toast as a failed request.
	 */
	private void addFriend() {
		RequestParams params = new RequestParams();
		params.put("friendInfo.friend_stag", messageInfoTo.actor_stag);
		params.put("friendInfo.status", "1"); // status==1 同意加为好友
		params.put("flag", "1");

		SokeApi.loadData("updateFriendInfo.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						deletC();
					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("网络异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Sends the refusal text from msg_send. States 1, 2 and 5 delete the message, 3 and 0 only
	 * show a toast, and any other state gives no feedback.
	 */
	private void refuseJoinUnionReq() {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", "000000,");
		params.put("id", messageInfoTo.r_id);
		params.put("message_content", msg_send.getText());

		SokeApi.loadData("refuseForJoinOrgAlliance.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					if ("1".equals(state)) {// 消除消息
						deletC();
					} else if ("2".equals(state)) {
						deletC();
						ToastUtils.show("已拒绝过");
					} else if ("3".equals(state)) {
						ToastUtils.show("该申请已过期");
					} else if ("0".equals(state)) {
						ToastUtils.show("服务器忙");
					} else if ("5".equals(state)) {
						deletC();
						ToastUtils.show("在联盟管理中已处理过");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * Same state handling as the refusal path, except that state 2 reports that the user has
	 * already joined.
	 */
	private void allowJoinUnion() {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", "000000,"); // 接收邀请 commitForJoinOrgAlliance.html
		params.put("id", messageInfoTo.r_id);

		SokeApi.loadData("commitForJoinOrgAlliance.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					if ("1".equals(state)) {
						deletC();
					} else if ("2".equals(state)) {
						deletC();
						ToastUtils.show("该用户已加入联盟");
					} else if ("3".equals(state)) {
						ToastUtils.show("该申请已过期");
					} else if ("0".equals(state)) {
						ToastUtils.show("服务器忙");
					} else if ("5".equals(state)) {
						deletC();
						ToastUtils.show("在联盟管理中已处理过");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 加入备课组
	 */
	private void allowJionPreGroup(final int flag) {
		RequestParams params = new RequestParams();
		params.put("groupUser.group_id", messageInfoTo.lessonGroup_id);
		// The member stag is the text between the first "(" and the first ")" of the record's
		// content; for example, "张三(u01)申请加入" gives "u01".
		String stag = messageInfoTo.message_content.substring(messageInfoTo.message_content.indexOf("(") + 1,
				messageInfoTo.message_content.indexOf(")"));

		TLog.log("stag=" + stag);
		params.put("groupUser.user_stag", stag);
		params.put("status", flag);
		SokeApi.loadData("verifyGroupUser.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				deletC();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * Unlike the alliance calls, which send the fixed "000000,", defaultStrings here is the
	 * record's sender stag.
	 */
	private void refuseJoinOrg() {
		RequestParams params = new RequestParams();
		// The state codes are handled the same way as in refuseJoinUnionReq, with state 5
		// reporting organisation management.
		params.put("defaultStrings", messageInfoTo.sendor_stag);
		params.put("id", messageInfoTo.r_id);
		params.put("message_content", msg_send.getText()); // 拒绝内容

		SokeApi.loadData("refuseForJoinOrg.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					if ("1".equals(state)) {
						deletC();
					} else if ("2".equals(state)) {
						deletC();
						ToastUtils.show("已拒绝过");
					} else if ("3".equals(state)) {
						ToastUtils.show("该申请已过期");
					} else if ("0".equals(state)) {
						ToastUtils.show("服务器忙");
					} else if ("5".equals(state)) {
						deletC();
						ToastUtils.show("在机构管理中已处理过");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	// e
	private void allowJoinOrg() {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", messageInfoTo.sendor_stag); // 获取发送人的stag
																// 接收邀请
																// commitForJoinOrg.html
		params.put("id", messageInfoTo.r_id);

		SokeApi.loadData("commitForJoinOrg.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String state = jsonObject.getString("state");
					if ("1".equals(state)) {
						deletC();
					} else if ("2".equals(state)) {
						deletC();
						ToastUtils.show("该用户已加入机构");
					} else if ("3".equals(state)) {
						ToastUtils.show("该申请已过期");
					} else if ("0".equals(state)) {
						ToastUtils.show("服务器忙");
					} else if ("5".equals(state)) {
						deletC();
						ToastUtils.show("在机构管理中已处理过");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * deletC runs on any HTTP success, whatever the body says.
	 */
	private void refuseJoinUnion() {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", "000000,");
		params.put("id", messageInfoTo.r_id);
		params.put("message_content", msg_send.getText()); // 拒绝内容

		SokeApi.loadData("receptNotJoinOrgAlliance.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				deletC();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * The message is deleted only when Utils.isOK accepts the body; a rejected body or a parse
	 * error shows 操作失败.
	 */
	private void joinUnion() {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", "000000,");
		params.put("id", messageInfoTo.r_id);

		SokeApi.loadData("receptForJoinOrgAlliance.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						deletC();
					} else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * When lessonJoin_authority is 0, the message is rejected locally and deleted without a
	 * request; otherwise the user picks which of their organisations to join as.
	 */
	private void getOrgList() {
		if (messageInfoTo.lessonJoin_authority == 0) {
			ToastUtils.show("对不起，该机构现不允许加入");
			deletC();
		} else { // 可以加入该机构，获取机构列表选择已何机构的身份加入
			// No parameters are sent; the list is for the current session's user.
			SokeApi.loadData("getUserJoinOrgListByUserStag.html", null, new AsyncHttpResponseHandler() {
				// Holds the dialog choice between the item click and the confirm click; it starts
				// at 0, the 不选 entry preselected in the dialog.
				private int position;

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						final OrgnazitionInfo orgnazitionInfo = GsonUtils.fromJson(responseBody,
								OrgnazitionInfo.class);

						// The array is one longer than the list: index 0 is 不选 and index i+1 is
						// organisation i, so two organisations A and B give ["不选", "A", "B"].
						String[] orgs = new String[orgnazitionInfo.orgInfoToList.size() + 1];
						orgs[0] = "不选";
						for (int i = 0; i < orgs.length - 1; i++) {
							orgs[i + 1] = orgnazitionInfo.orgInfoToList.get(i).org_name;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(SendMsgUI.this);
						builder.setTitle("选择已何机构身份加入");
						builder.setSingleChoiceItems(orgs, 0, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								position = which;
							}
						});
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 is sent for 不选; otherwise the index is shifted back by one,
								// so choosing B (which = 2) sends the id of list entry 1.
								int id = -1;
								if (position > 0) {
									id = orgnazitionInfo.orgInfoToList.get(position - 1).id;
								}
								joinGroup(id);
							}
						});
						builder.show();

					} catch (Exception e) {
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("操作失败");
				}
			});
		}
	}

	/**
	 * 加入备课组
	 */
	private void joinGroup(int id) {
		RequestParams params = new RequestParams();
		params.put("lessonGroup.different_org", messageInfoTo.different_org);
		params.put("lessonGroup.join_authority", messageInfoTo.lessonJoin_authority);
		params.put("lessonGroup.id", messageInfoTo.lessonGroup_id);
		params.put("id", id);

		SokeApi.loadData("joinGroup.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String res = new String(responseBody);
					JSONObject jsonObject = new JSONObject(res);
					String state = jsonObject.getString("state");
					// State 1 shows nothing, the others show a reason, and every parsed state,
					// including unknown ones, then deletes the message.
					if ("1".equals(state)) {

					} else if ("2".equals(state)) {
						ToastUtils.show("该备课组已不存在");
					} else if ("3".equals(state)) {
						ToastUtils.show("该备课组不允许加入");
					} else if ("4".equals(state)) {
						ToastUtils.show("该备课组不允许同机构加入");
					} else if ("5".equals(state)) {
						ToastUtils.show("您还未完善信息");
					} else {
						ToastUtils.show("申请失败");
					}
					deletC();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * 申请成为机构成员
	 */
	private void requsetOrgState() {
		SokeApi.loadData("requestForJoinOrgStates.html", new RequestParams("id", messageInfoTo.org_id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String res = new String(responseBody);
							JSONObject jsonObject = new JSONObject(res);
							if ("2".equals(jsonObject.getString("state"))) { // 可申请
							// 填写申请信息
								AlertDialog.Builder builder = new AlertDialog.Builder(SendMsgUI.this);
								builder.setTitle("填写申请信息");
								final EditText editText = new EditText(SendMsgUI.this);
								builder.setView(editText);
								builder.setNegativeButton("取消", null);
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										request2Join(editText.getText().toString());
									}
								});
								builder.show();

							} else if ("1".equals(jsonObject.getString("state"))) { // 不可申请,更新消息列表
								ToastUtils.show("该机构不允许任何人加入");
								deletC();
							}
						} catch (Exception e) {
							ToastUtils.show("操作失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("操作失败");
					}
				});
	}

	/**
	 * This is the common end of most actions: it deletes the current message by r_id and closes
	 * with result 1 so the caller can refresh.
	 */
	protected void deletC() {
		RequestParams params = new RequestParams();
		params.put("objectString", messageInfoTo.r_id);
		params.put("type", "C");
		SokeApi.loadData("deleteMsg.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String res = new String(responseBody);
					JSONObject jsonObject = new JSONObject(res);
					// When statues is false the screen stays open with no toast; only a parse
					// error shows one.
					if (jsonObject.getBoolean("statues")) {
						setResult(1);
						finish();
					}

				} catch (Exception e) {
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * 向机构发送申请成为成员消息
	 * 
	 * @param content
	 *            申请理由
	 */
	private void request2Join(String content) {
		RequestParams params = new RequestParams();
		params.put("id", messageInfoTo.org_id);
		params.put("message_content", content);

		SokeApi.loadData("requestForJoinOrg.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String res = new String(responseBody);
					JSONObject jsonObject = new JSONObject(res);
					if ("2".equals(jsonObject.getString("state"))) {// 更新
						deletC();
					}
					if ("3".equals(jsonObject.getString("state"))) {// 更新
						deletC();
					}

				} catch (Exception e) {
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * Accept and refuse use the same endpoint and differ only in whether message_content is sent;
	 * deletC runs on any HTTP success.
	 */
	private void allowUnion2Invite(String refuseContent) {
		RequestParams params = new RequestParams();
		params.put("defaultStrings", "000000,");
		params.put("id", messageInfoTo.r_id);
		if (refuseContent != null) {
			params.put("message_content", refuseContent);
		}
		SokeApi.loadData("checkForCommitInviteJoinAlliance.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				deletC();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("操作失败");
			}
		});
	}

	/**
	 * Only the group id is sent, and deletC runs on any HTTP success.
	 */
	private void insertEvaluateGroup() {
		SokeApi.loadData("insertIntoEvaluateGroupMember.html",
				new RequestParams("evaluate_group_id", messageInfoTo.evaluateGroup_id),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						deletC();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("操作失败");
					}
				});
	}

	/**
	 * The check looks at the visible receiver text, not receiveStags; in reply mode both hold the
	 * sender's stag.
	 */
	private void sendMsg() {
		if (TextUtils.isEmpty(receiver.getText())) {
			ToastUtils.show("没有选择收件人");
		} else if (TextUtils.isEmpty(msg_send.getText())) {
			ToastUtils.show("信息内容不能为空");
		} else {
			RequestParams params = new RequestParams();
			params.put("receiver_stag", receiveStags);
			params.put("message_content", msg_send.getText());
			params.put("sendor_stag", GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
			// Type "mu" is sent with every message; the response body is not read, and any HTTP
			// success closes with result 1.
			params.put("type", "mu");

			SokeApi.loadData("sendMessage.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					setResult(1);
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("操作失败");
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 2 with data is handled; other results, such as a cancelled picker,
		// leave the recipients unchanged.
		if (resultCode == 2 && data != null) {// 去重姓名
			String names_select = data.getStringExtra("names");
			String stags_select = data.getStringExtra("stags");
			// Names and stags are split on commas and paired by index, so the two extras must list
			// the same number of entries in the same order.
			String[] reces = names_select.split(",");
			String[] stags = stags_select.split(",");
			for (int i = 0; i < reces.length; i++) {
				// Duplicates are found by name alone; with names [A] and stags [x], a pick of
				// "A,B" with "y,z" skips A (x is kept) and adds B with z.
				if (!names.contains(reces[i])) {// 去重
					names.add(reces[i]);
					user_stags.add(stags[i]);
				}
			}
			StringBuffer names_o = new StringBuffer();
			StringBuffer user_stags_o = new StringBuffer();

			// The full lists are rebuilt each time, so the example above shows "A,B," and sets
			// receiveStags to "x,z,", each with a trailing comma.
			for (int i = 0; i < names.size(); i++) {
				names_o.append(names.get(i) + ",");
				user_stags_o.append(user_stags.get(i) + ",");
			}
			receiver.setText(names_o.toString());
			receiveStags = user_stags_o.toString();
		}

		// super is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
