/*
 * Shows the RongIM conversation list and lets the user start a new chat from the title bar. A
 * chooser opens either AddConversationUI under request code 5 or SearchPersonUI under request code
 * 3, and onActivityResult routes each result by its request code and the returned conversation
 * type. Depending on the type, the chat is created as a RongIM discussion and then saved through
 * insertInfoToServer, or it is first looked up on the server and then opened or created. The
 * choices array and the progress dialog are shared by the title bar setup, the chooser listeners
 * and checkGroupHasCreated.
 */
package com.belrador.shiyouhui.ui.activity.conversation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ConversationInfo;
import com.belrador.shiyouhui.bean.ConversationUserInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.AddConversationUI;
import com.belrador.shiyouhui.ui.activity.detail.SearchPersonUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 会话列表界面
 *
 */
public class ConversationListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Title bar children are reached by index: child 0 holds the title text, child 1 the "+"
	 * button and child 2 a second control; both clickable children route to onClick.
	 */
	private RelativeLayout titlebar;
	private PopupWindow popupWindow;
	/**
	 * Entry order matters: index 0 always means create a group and index 1 always means a private
	 * chat, in both the popup listener and the dialog listener.
	 */
	private String[] choices={"创建群组","私人聊天"};
	/**
	 * Created in initBarTint, shown only by checkGroupHasCreated and dismissed in that request's
	 * onFinish.
	 */
	private ProgressDialog dialog;

	@Override
	public int getLayoutId() {
		return R.layout.conversationlist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Runs after super.onCreate so that the fragment declared under R.id.conversationlist can
		 // be looked up.
		 enterFragment();
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// The dialog must exist before any result reaches checkGroupHasCreated, which calls show
		// on it.
		dialog=new ProgressDialog(this);
		dialog.setMessage("正在添加聊天，请稍等...");
		
		titlebar=(RelativeLayout) findViewById(R.id.title_bar);
		( (TextView)titlebar.getChildAt(0)).setText("聊天列表");
		// Child 2 is made visible here and, like child 1, hands its clicks to onClick.
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		((TextView)titlebar.getChildAt(1)).setText( "＋");
		( (TextView)titlebar.getChildAt(1)).setPadding(Utils.dip2px(this, 16), Utils.dip2px(this, 16), Utils.dip2px(this, 16) , Utils.dip2px(this, 16));
		titlebar.getChildAt(1).setVisibility(View.VISIBLE);
		titlebar.getChildAt(1).setOnClickListener(this);
		
		//初始化pop
		ListView listView=(ListView) View.inflate(this, R.layout.popwindow_listview, null);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_for_pop, choices));
		// The popup is 80dp wide and as tall as its list content.
		popupWindow=new PopupWindow(listView, Utils.dip2px(this, 80) ,LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(true);
		// PopupWindow only reacts to outside touches when it has a background drawable, so this
		// empty drawable works together with setOutsideTouchable to dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				// Positions 0 and 1 match the two entries of choices; the other cases open
				// ConversationGroupListUI with type 0, 1 or 2.
				switch (position) {
				case 0://创建群组
					intent=new Intent(ConversationListActivity.this, AddConversationUI.class);
					intent.putExtra("type", 0);
					// Request code 5 makes onActivityResult expect a ConversationInfo under
					// "conversationInfo" with result code 5.
					startActivityForResult(intent, 5);
					break;
				case 1://私人聊天
					intent=new Intent(ConversationListActivity.this, SearchPersonUI.class);
					intent.putExtra("conversation", true);
					// Request code 3 makes onActivityResult expect a serialized user under "user"
					// with result code 2.
					startActivityForResult(intent, 3);
					
					break;
				case 2:
					intent=new Intent(ConversationListActivity.this, ConversationGroupListUI.class);
					intent.putExtra("type", 0);
					startActivityForResult(intent, 5);
					break;
				case 3:
					intent=new Intent(ConversationListActivity.this, ConversationGroupListUI.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, 5);
					break;
				case 4:
					intent=new Intent(ConversationListActivity.this, ConversationGroupListUI.class);
					intent.putExtra("type", 2);
					startActivityForResult(intent, 5);
					break;

				default:
					break;
				}
				// Runs after every position, including default, so each tap closes the popup.
				popupWindow.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked user's user_stag becomes the private chat's target id and display_name its
		// title; a missing or wrongly typed extra throws, and the exception is only printed.
		if(requestCode==3&&resultCode==2&&data!=null)//选择后 进入聊天
		{
			try {
				 SharePersonInfo.BasicUserToList user=(SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
				 RongIM.getInstance().startPrivateChat(this, user.user_stag,  user.display_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both codes must be 5 and data present; any exception raised while handling, such as a
		// null conversationInfo, is printed and ignored.
		if (requestCode == 5 && resultCode == 5 && data != null) {
			try {
				// 当前被打开的会话
				ConversationInfo conversationInfo = (ConversationInfo) data
						.getSerializableExtra("conversationInfo");

				// 根据信息进入 被选中的聊天
				switch (conversationInfo.type) {

				// Every selected user's user_stag becomes a discussion member without filtering;
				// with users [a, b], members is [a, b], and on success users becomes [a, b, me]
				// and targitId holds the new id.
				case 0: // 讨论组
					// 获取融云 生成的id 再保存信息 再请求服务器 保存信息
					List<String> members=new ArrayList<String>();
					for (int i = 0; i < conversationInfo.users.size(); i++) {
						members.add(conversationInfo.users.get(i).user_stag	);
					}
					RongIM.getInstance().createDiscussion(conversationInfo.title,
							members, new RongIMClient.CreateDiscussionCallback() {
								@Override
								public void onSuccess(String id) {
									TLog.log("onSuccess  arg0=" + id);
									//上传至服务器保存  需要将自己的信息也传递到服务器
									ConversationUserInfo me=new ConversationUserInfo();
									UserInfo.BasicUserTo basicUser = GlobleContext.getInstance().getInfo().basicUserTo;
									me.user_stag=basicUser.user_stag;
									me.display_name=basicUser.display_name;
									// The avatar URI is built from the current user's file_path,
									// user_stag and personPic.
									me.person_pic=Utils.getHeaderUri(basicUser.file_path, basicUser.user_stag, basicUser.personPic);
									conversationInfo.users.add(me);
									
									conversationInfo.targitId=id;
									// insertInfoToServer sends targitId as identifier_id, so it
									// must be assigned before this call.
									insertInfoToServer(conversationInfo);
								}

								@Override
								public void onError(RongIMClient.ErrorCode arg0) {
									// On failure the error is only logged; nothing is saved and no
									// chat opens.
									TLog.log("onError:" + arg0.getMessage());
								}

							});

					break;
				// Types 1 and 2 both take the server lookup path and open a GROUP conversation.
				case 1:
					checkGroupHasCreated(conversationInfo);

					break;
				case 2:
					checkGroupHasCreated(conversationInfo);
					break;
				case 3: // 备课案
					// Type 3 checks whether a discussion already exists before creating one.
					checkCoorHasCreated(conversationInfo);
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the custom handling for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 从服务器查询群组信息，state为1时进入群聊，否则提示服务器异常
	 * @param conversationInfo
	 */
	private void checkGroupHasCreated(final ConversationInfo conversationInfo) {
		// onFinish dismisses the dialog whether the request succeeds or fails.
		dialog.show();
		RequestParams params = new RequestParams();
		params.put("type", conversationInfo.type);
		// The member list goes to the server as one JSON string built by GsonUtils.
		params.put("group_name_information", GsonUtils.toJson(conversationInfo.users));
		params.put("type_id_name", conversationInfo.title);
		params.put("type_id", conversationInfo.id);
		SokeApi.loadData("getRongCloudSdkInfo", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						dialog.dismiss();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject obj = new JSONObject(new String(
									responseBody));
							String state = obj.getString("state");
							// Only state "1" opens the chat; its identifier_id becomes the GROUP
							// target id, and any other state or a parse error shows the same
							// toast.
							if ("1".equals(state)) {
								final String identifier_id = obj
										.getString("identifier_id");

								conversationInfo.targitId = identifier_id;

								RongIM.getInstance().startConversation(
										ConversationListActivity.this,
										Conversation.ConversationType.GROUP,
										conversationInfo.targitId,
										conversationInfo.title);

							} else {
								ToastUtils.show("服务器异常");
							}
						} catch (Exception e) {
							ToastUtils.show("服务器异常");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * 信息 保存至自己的服务器
	 * 备课案：type、type_id、type_id_name、identifier_id、group_name_information
	 * 讨论组：type、identifier_id、group_name_information
	 */
	protected void insertInfoToServer(final ConversationInfo conversationInfo) {
		RequestParams params=new RequestParams();
		params.put("type", conversationInfo.type);//备课案 和 讨论组
		params.put("identifier_id", conversationInfo.targitId);
		
		// Type 0 omits type_id and type_id_name, so only types other than 0 send an id and title.
		if(conversationInfo.type!=0)//非讨论组
		{
			params.put("type_id", conversationInfo.id);
			params.put("type_id_name", conversationInfo.title);
		}
		params.put("group_name_information", GsonUtils.toJson(conversationInfo.users));
		SokeApi.loadData("insertRongCloudSdkInfo", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				
				try {
					JSONObject jsonObj=new JSONObject(new String(responseBody));
					String state = jsonObj.getString("state");
					// States "1" and "2" both count as saved and show nothing.
					if("1".equals(state)||"2".equals(state))
					{
						//保存成功，无需提示
					}else{
						// A non-success state toasts for types 0, 2 and 3; types 1 and others stay
						// silent.
						switch (conversationInfo.type) {
						case 0:
						case 2:
							ToastUtils.show("讨论组保存失败");
							break;
						case 3:
							ToastUtils.show("备课案聊天保存失败");
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					// A parse error toasts only for types 0 and 3.
					switch (conversationInfo.type) {
					case 0:
						ToastUtils.show("讨论组保存失败");
						break;
					case 3:
						ToastUtils.show("备课案聊天保存失败");
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network failure toasts only for types 0 and 3, the same as the parse-error
				// branch.
				switch (conversationInfo.type) {
				case 0:
					ToastUtils.show("讨论组保存失败");
					break;
				case 3:
					ToastUtils.show("备课案聊天保存失败");
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * 备课案 查询房间信息是否存在 1：不存在 2：已存在
	 * @param conversationInfo
	 */
	private void checkCoorHasCreated(final ConversationInfo conversationInfo) {
		// Unlike checkGroupHasCreated, this request shows no progress dialog.
		RequestParams params=new RequestParams();
		params.put("type", conversationInfo.type);
		params.put("type_id", conversationInfo.id);
		SokeApi.loadData("selectInfoByTypeAndId", params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					String state = obj.getString("state");
					// 不存在 则创建
					if ("1".equals(state)) 
					{
						// Members are the selected users minus the current user; with users [me,
						// a, b], members is [a, b]. A user with a null user_stag makes equals
						// throw, which lands in the catch below and shows its toast.
						List<String> members=new ArrayList<String>();
						for (int i = 0; i < conversationInfo.users.size(); i++) {
							if(!conversationInfo.users.get(i).user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag))
								{
								members.add(conversationInfo.users.get(i).user_stag);	
						
								}
						}
						RongIM.getInstance().createDiscussion(conversationInfo.title,
								members, new RongIMClient.CreateDiscussionCallback() {
									@Override
									public void onSuccess(String arg0) {
										TLog.log("onSuccess  arg0=" + arg0);
										// The new discussion id is stored and saved to the server,
										// but no chat is opened on this path.
										conversationInfo.targitId = arg0;
										insertInfoToServer(conversationInfo);
									}

									@Override
									public void onError(RongIMClient.ErrorCode arg0) {
										TLog.log("onError:" + arg0.getMessage());
									}

								});

					}

					else if("2".equals(state))
					{
						// State "2" means it already exists, and the stored identifier_id is
						// opened as a DISCUSSION conversation; any other state does nothing.
						final String identifier_id = obj.getString("identifier_id");
						conversationInfo.targitId = identifier_id;
						RongIM
						.getInstance()
						.startConversation(
								ConversationListActivity.this,
								io.rong.imlib.model.Conversation.ConversationType.DISCUSSION, conversationInfo.targitId, conversationInfo.title);
					}

				} catch (Exception e) {
					ToastUtils.show("服务器异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private void enterFragment() {
		// Fails with a cast exception if the fragment under that id is not a
		// ConversationListFragment.
		ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(
		R.id.conversationlist);

		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
		.appendPath("conversationlist")
		.appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") // 设置私聊会话
		.appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")// 设置群组会话
		.appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")// 设置讨论组会话
		.appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")// 设置系统会话
		.build();

		// The fragment reads the URI to decide which conversation types it lists.
		fragment.setUri(uri);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id rather than child index, so the title bar children must carry
		// R.id.back or R.id.bar_right_button to respond.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("请选择");
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					// Values of which other than 0 and 1 are ignored; these two branches start the
					// same screens and request codes as the popup's positions 0 and 1.
					switch(which)
					{
					case 0:
						 intent=new Intent(ConversationListActivity.this, AddConversationUI.class);
						intent.putExtra("type", 0);
						startActivityForResult(intent, 5);
						break;
					case 1:
					 intent=new Intent(ConversationListActivity.this, SearchPersonUI.class);
					intent.putExtra("conversation", true);
					startActivityForResult(intent, 3);
					break;
					}
				}
			});
			builder.show();
			break;
		}
		
	}
}
