/*
 * Shows the chat conversation list inside a pager tab and lets the user start new chats. initView
 * builds the title bar, a progress dialog and a pop-up menu, and onViewCreated then points the
 * embedded Rong conversation list at its URI, waiting for a global Handler if the IM-ready flag is
 * not yet set. Choosing "create group" or "private chat" launches a picker activity with request
 * code 5 or 3. onActivityResult then routes the returned data by conversation type to a Rong
 * discussion, a server-registered group or a server lookup, and insertInfoToServer records newly
 * created chats on the server.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.belrador.shiyouhui.ui.activity.detail.AddConversationUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.NewFriendUI;
import com.belrador.shiyouhui.ui.activity.detail.SearchPersonUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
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

public class AppCenterConversationFragment extends BasePagerFragment implements
		OnClickListener {

	/**
	 * Children of this bar are reached by index (0, 1, 2, 3) as well as by id, so the order of
	 * children in the title bar layout must stay as this code expects.
	 */
	private RelativeLayout titlebar;
	private CheckedTextView left;
	private CheckedTextView right;
	/**
	 * Built once in initView; each of its two items dismisses it after launching its picker
	 * activity.
	 */
	private PopupWindow popupWindow;
	private View friend;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// rootView is kept across view re-creation, so the layout is inflated and wired only once
		// per fragment instance.
		if (rootView == null) {
			rootView = initView();
		}

		// A view can have only one parent, so the cached view is detached from the container it
		// was last added to; returning it while still attached would make the new container's
		// addView throw.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When the global flag is false, the Handler is stored in GlobleContext and any message
		// later delivered to it runs enterFragment; the message contents are ignored.
		if(!GlobleContext.getInstance().conversationOk){
			GlobleContext.getInstance().setCenterConversationHandler(new Handler(){
				public void handleMessage(Message msg) {
					enterFragment();
				};
			});
		}else{
			enterFragment();
		}

		// Child 1 is the add button that initView gave a background and 16dp padding; here it is
		// forced to a 30dp square.
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) titlebar
				.getChildAt(1).getLayoutParams();
		layoutParams.width = Utils.dip2px(getActivity(), 30);
		layoutParams.height = Utils.dip2px(getActivity(), 30);
		titlebar.getChildAt(1).setLayoutParams(layoutParams);

		// The cast requires the friend view to sit directly in a RelativeLayout; it gets a 16dp
		// right margin.
		LayoutParams friendParams = (LayoutParams) friend.getLayoutParams();
		friendParams.setMargins(0, 0, Utils.dip2px(getActivity(), 16), 0);
		friend.setLayoutParams(friendParams);
	}

	/**
	 * Index order matters: onClick maps item 0 ("create group") to request code 5 and item 1
	 * ("private chat") to request code 3.
	 */
	private String[] choices = new String[] { "创建群组", "私人聊天" };

	/**
	 * Shown only while the getRongCloudSdkInfo request in checkGroupHasCreated is in flight.
	 */
	private ProgressDialog dialog;

	@SuppressLint("NewApi")
	@Override
	protected View initView() {
		// Assigns the shared rootView field as well as returning it, so onCreateView's cache check
		// sees it.
		rootView = View.inflate(getActivity(),
				R.layout.conversationlist, null);
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在添加聊天，请稍等...");
		titlebar = (RelativeLayout) rootView.findViewById(R.id.title_bar);
		// Shows child 3 and hides child 0; child 1 is emptied of text and turned into the add
		// button below.
		titlebar.getChildAt(3).setVisibility(View.VISIBLE);
		titlebar.getChildAt(0).setVisibility(View.GONE);
		((TextView) titlebar.getChildAt(1)).setText("");
		friend = titlebar.findViewById(R.id.friend);
		friend.setVisibility(View.VISIBLE);
		friend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((AppCenterUI) getActivity())
						.goToOtherActivity(NewFriendUI.class);
			}
		});
		((TextView) titlebar.getChildAt(1))
				.setBackgroundResource(R.drawable.center_conversation_add);
		titlebar.getChildAt(1).setPadding(Utils.dip2px(getActivity(), 16),
				Utils.dip2px(getActivity(), 16),
				Utils.dip2px(getActivity(), 16),
				Utils.dip2px(getActivity(), 16));
		titlebar.getChildAt(1).setVisibility(View.VISIBLE);
		titlebar.getChildAt(1).setOnClickListener(this);
		left = (CheckedTextView) titlebar.findViewById(R.id.left);
		right = (CheckedTextView) titlebar.findViewById(R.id.right);
		left.setText("消息");
		right.setText("信箱");
		// The mailbox tab does not open a screen here; it asks the host activity's fragment 0,
		// which must be an AppCenterMessageFragment, to switch to its MAILBOX page.
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((AppCenterMessageFragment) ((AppCenterUI) getActivity())
						.getFragment(0)).changeFragment(AppCenterMessageFragment.MAILBOX);
			}
		});
		View view = View.inflate(getActivity(),
				R.layout.conversation_pop_menu, null);
		TextView creat_group = (TextView) view.findViewById(R.id.group);
		TextView creat_person = (TextView) view.findViewById(R.id.person);

		// Same launch as dialog item 0 in onClick: type 0 to AddConversationUI under request code
		// 5.
		creat_group.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddConversationUI.class);
				intent.putExtra("type", 0);
				startActivityForResult(intent, 5);
				popupWindow.dismiss();
			}

		});

		// Same launch as dialog item 1 in onClick: SearchPersonUI in conversation mode under
		// request code 3.
		creat_person.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchPersonUI.class);
				intent.putExtra("conversation", true);
				startActivityForResult(intent, 3);
				popupWindow.dismiss();
			}

		});

		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// With a background drawable set and outside touches enabled, a tap outside the menu
		// dismisses it on older Android versions; without the drawable those taps are not
		// delivered to the window.
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		return rootView;
	}

	private void enterFragment() {
		ConversationListFragment fragment = (ConversationListFragment) getFragmentManager()
				.findFragmentById(R.id.conversationlist);

		// 各类会话均不聚合显示
		Uri uri = Uri
				.parse("rong://" + getActivity().getApplicationInfo().packageName)
				.buildUpon()
				.appendPath("conversationlist")
				.appendQueryParameter(
						Conversation.ConversationType.PRIVATE.getName(), "false")
				.appendQueryParameter(
						Conversation.ConversationType.GROUP.getName(), "false")
				.appendQueryParameter(
						Conversation.ConversationType.DISCUSSION.getName(),
						"false")
				.appendQueryParameter(
						Conversation.ConversationType.SYSTEM.getName(), "false")
				.build();
		fragment.setUri(uri);
	}

	/**
	 * Static, so it opens the chat from the global main activity rather than from this fragment's
	 * activity.
	 */
	public static void startPrivateChat(String user_stag, String title) {
		 // 开启与某个用户的单聊会话
		 RongIM.getInstance().startPrivateChat(GlobleContext.getInstance().getMain(), user_stag, title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 3 is the private-chat picker; result 2 carries a serialized BasicUserToList under
		// "user". A wrong type or null user is caught and only printed.
		if (3 == requestCode
				&& resultCode == 2 && data != null) {
			try {
				SharePersonInfo.BasicUserToList user = (SharePersonInfo.BasicUserToList) data
						.getSerializableExtra("user");
				startPrivateChat(user.user_stag, user.display_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Code 5 is the create-conversation screen; result 5 carries a ConversationInfo under
		// "conversationInfo".
		if (5 == requestCode
				&& 5 == resultCode
				&& data != null) {
			try {
				final ConversationInfo conversationInfo = ((ConversationInfo)data.getSerializableExtra("conversationInfo"));
				TLog.log("conversationInfo.type="+conversationInfo.type);
				// Type 0 creates a Rong discussion here and then saves it. Types 1 and 2 ask the
				// server for a group id, and type 3 looks up or creates a lesson-plan discussion.
				// Any other type does nothing.
				switch (conversationInfo.type) {
				case 0:// 讨论组
					// Only the picked members are invited; the current user is appended to users
					// after creation. For example, 3 picked members lead to 4 entries saved on the
					// server.
					List<String> users = new ArrayList<String>();
					for (int i = 0; i < conversationInfo.users.size(); i++) {
						users.add(conversationInfo.users.get(i).user_stag);
					}
					RongIM.getInstance().createDiscussion(
							conversationInfo.title, users,
							new RongIMClient.CreateDiscussionCallback() {

								@Override
								public void onSuccess(String arg0) {
									TLog.log("onSuccess  arg0=" + arg0);
									ConversationUserInfo currentUser = new ConversationUserInfo();
									UserInfo.BasicUserTo basicUserTo = GlobleContext
											.getInstance().getInfo().basicUserTo;
									currentUser.user_stag = basicUserTo.user_stag;
									currentUser.display_name = basicUserTo.display_name;
									currentUser.person_pic = Utils.getHeaderUri(
											basicUserTo.file_path,
											basicUserTo.user_stag,
											basicUserTo.personPic);
									// The users list and targitId are updated in place, so
									// insertInfoToServer sends the creator and the new discussion
									// id.
									conversationInfo.users.add(currentUser);
									conversationInfo.targitId = arg0;

									insertInfoToServer(conversationInfo);
								}

								@Override
								public void onError(RongIMClient.ErrorCode arg0) {
									TLog.log("onError:" + arg0.getMessage());
								}
							});
					break;
				case 1:
					checkGroupHasCreated(conversationInfo);
					break;
				case 2:
					checkGroupHasCreated(conversationInfo);
					break;
				case 3:// 备课案
					checkCoorHasCreated(conversationInfo);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called after the custom handling, so the base class still receives every result,
		// including the ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 先去服务器注册
	 * 
	 * @param conversationInfo
	 */
	private void checkGroupHasCreated(final ConversationInfo conversationInfo) {
		// The dialog is shown before the request and dismissed in onFinish, which runs after
		// either success or failure.
		dialog.show();
		RequestParams params = new RequestParams();
		// Sends the type, the members as JSON, the title and the item id, so the server can return
		// the group identifier for them.
		params.put("type", conversationInfo.type);
		params.put("group_name_information",
				GsonUtils.toJson(conversationInfo.users));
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
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							JSONObject jsonObject = new JSONObject(new String(
									arg2));
							// Only state "1" opens a chat: identifier_id becomes the GROUP target
							// id. Any other state or an unparsable body shows a server error
							// toast.
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								String identifier_id = jsonObject
										.getString("identifier_id");
								conversationInfo.targitId = identifier_id;
								RongIM.getInstance().startConversation(
										getActivity(),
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
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * 将会话信息保存到服务器
	 */
	protected void insertInfoToServer(final ConversationInfo conversationInfo) {
		// No progress dialog is used here; the result is reported only through toasts on failure.
		RequestParams params = new RequestParams();
		params.put("type", conversationInfo.type);
		params.put("identifier_id", conversationInfo.targitId);
		// Type 0 discussions send no type_id; every other type includes the item id.
		if (conversationInfo.type != 0) {
			params.put("type_id", conversationInfo.id);
		}
		params.put("type_id_name", conversationInfo.title);
		params.put("group_name_information",
				GsonUtils.toJson(conversationInfo.users));
		SokeApi.loadData("insertRongCloudSdkInfo", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							JSONObject jsonObject = new JSONObject(new String(
									arg2));
							String state = jsonObject.getString("state");
							// States "1" and "2" count as saved and show nothing. For other states
							// the toast depends on the type: 0 and 2 show the discussion-group
							// message and 3 shows the lesson-plan chat message.
							if ("1".equals(state) || "2".equals(state)) {
							} else {
								switch (conversationInfo.type) {
								case 0:
									ToastUtils.show("讨论组保存失败");
									break;
								case 2:
									ToastUtils.show("讨论组保存失败");
									break;
								case 3:
									ToastUtils.show("备课案聊天保存失败");
									break;
								}
							}
						} catch (Exception e) {
							// On a parse error, as on a network failure below, only types 0 and 3
							// produce a toast.
							switch (conversationInfo.type) {
							case 0:
								ToastUtils.show("讨论组保存失败");
								break;
							case 3:
								ToastUtils.show("备课案聊天保存失败");
								break;
							}
							
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						switch (conversationInfo.type) {
						case 0:
							ToastUtils.show("讨论组保存失败");
							break;
						case 3:
							ToastUtils.show("备课案聊天保存失败");
							break;
						}
						
					}
				});
	}

	/**
	 * The lookup is keyed by type and item id. State "1" means nothing exists yet, so a discussion
	 * is created; state "2" returns an existing identifier_id to reopen. Any other state does
	 * nothing.
	 */
	private void checkCoorHasCreated(final ConversationInfo conversationInfo) {
		RequestParams params = new RequestParams();
		params.put("type", conversationInfo.type);
		params.put("type_id", conversationInfo.id);
		SokeApi.loadData("selectInfoByTypeAndId", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							JSONObject jsonObject = new JSONObject(new String(
									arg2));
							String state = jsonObject.getString("state");
							if ("1".equals(state)) {
								List<String> users = new ArrayList<String>();
								// Removes the current user from the invite list by user_stag:
								// members [A, me, B] become [A, B]. A null user_stag in the list
								// would throw and show the server error toast.
								for (int i = 0; i < conversationInfo.users
										.size(); i++) {
									if (!conversationInfo.users.get(i).user_stag
											.equals(GlobleContext.getInstance()
													.getInfo().basicUserTo.user_stag)) {
										users.add(conversationInfo.users.get(i).user_stag);
									}
								}

								// 创建一个讨论组

								RongIM.getInstance().createDiscussion(
										conversationInfo.title, users,
										new RongIMClient.CreateDiscussionCallback() {

											@Override
											public void onSuccess(String arg0) {
												TLog.log("onSuccess  arg0="+arg0);
												// The chat opens before the record is saved, so a
												// later save failure only shows a toast and leaves
												// the discussion open.
												conversationInfo.targitId = arg0;
												RongIM.getInstance().startConversation(
												        getActivity(),
														Conversation.ConversationType.DISCUSSION,
														conversationInfo.targitId,
														conversationInfo.title);
												insertInfoToServer(conversationInfo);
											}

											@Override
											public void onError(RongIMClient.ErrorCode arg0) {
												TLog.log("onError:"+ arg0.getMessage());
											}
										});
							} else if ("2".equals(state)) {
								conversationInfo.targitId = jsonObject
										.getString("identifier_id");
								RongIM.getInstance().startConversation(
										getActivity(),
										Conversation.ConversationType.DISCUSSION,
										conversationInfo.targitId,
										conversationInfo.title);
							}
						} catch (Exception e) {
							ToastUtils.show("服务器异常");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Only the title bar's right button is handled here. It offers the same two choices as the
	 * pop-up menu, with the same request codes, so both lead into onActivityResult the same way.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_right_button:
			// 选择类型
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("请选择");
			builder.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case 0:
						Intent intent = new Intent(getActivity(),
								AddConversationUI.class);
						intent.putExtra("type", 0);
						startActivityForResult(intent,
								5);
						break;

					case 1:
						intent = new Intent(getActivity(),
								SearchPersonUI.class);
						intent.putExtra("conversation", true);
						startActivityForResult(intent,
								3);
						break;
					}
				}
			});
			builder.show();
			break;
		}
	}
}
