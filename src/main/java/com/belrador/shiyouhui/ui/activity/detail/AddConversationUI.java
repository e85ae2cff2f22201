/*
 * Builds a new chat description and hands it back to the calling screen with result code 5. The
 * intent extra "type" picks the mode. With 0, the user names a discussion group, searches people
 * and picks them one by one. With 1 to 3, the user picks one of their organizations, preparation
 * groups or preparations from a spinner, and that item's members are fetched from the server.
 * Every mode fills the shared member_chosed list, which the members grid displays. memberRequest
 * and membersLoading keep late server replies out of a newer selection and block confirming while
 * paged loading runs.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AudienceRangeManageInfo;
import com.belrador.shiyouhui.bean.ConversationInfo;
import com.belrador.shiyouhui.bean.ConversationUserInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class AddConversationUI extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Search keyword input, used only in mode 0; its trimmed text is matched against the user's
	 * own user_stag before any request is sent.
	 */
	private EditText et;
	/**
	 * Spinner whose position 0 is the placeholder label; position p above 0 maps to entry p - 1 of
	 * the list for the current type.
	 */
	private Spinner groups;
	private GridView members;

	/**
	 * Title input for mode 0; its row is hidden in other modes, where the title is taken from the
	 * selected item instead.
	 */
	private EditText inset_title;
	private TextView search;
	private ListView listview;

	private RelativeLayout title_bar;
	/**
	 * Must be 0 to 3, because it indexes titles directly and, when above 0, indexes type_names as
	 * type - 1.
	 */
	private int type;
	private UserAdapter adapter;
	private String[] titles = { "添加讨论组聊天", "添加机构聊天", "添加备课组聊天", "添加备课案聊天" };
	private String[] type_names = { "选择机构：", "选择备课组：", "选择备课案：" };
	/**
	 * Spinner labels; replaced once a list has fully loaded, always keeping the placeholder at
	 * slot 0 so positions stay offset by one.
	 */
	private String[] list_names = { "未选择" };
	private TextView type_name;
	/**
	 * Search results backing UserAdapter; each search clears and refills it.
	 */
	private List<SharePersonInfo.BasicUserToList> users = new ArrayList<SharePersonInfo.BasicUserToList>();
	/**
	 * The chosen members: filled by addPerson or the member loaders, emptied on each spinner
	 * selection, shown by mem_adapter and placed into the result ConversationInfo.
	 */
	private List<ConversationUserInfo> member_chosed = new ArrayList<ConversationUserInfo>();
	/**
	 * The three lists below build up across pages, and only the one matching type is used.
	 */
	private List<UserGroupTOList> cogroup_list = new ArrayList<UserGroupTOList>();
	private List<OrgnazitionInfo.OrgInfoToList> org_list = new ArrayList<OrgnazitionInfo.OrgInfoToList>();
	private List<CoordinaryInfoTOList> coor_list = new ArrayList<CoordinaryInfoTOList>();
	private MemAdapter mem_adapter;
	/**
	 * 1-based page number shared by the list loaders and getOrgMembers; each non-placeholder
	 * spinner selection resets it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Generation counter bumped on every spinner selection; member callbacks capture it at request
	 * time and drop their reply if it has changed, so an older selection cannot add members to the
	 * current one.
	 */
	private int memberRequest;
	/**
	 * True only while getOrgMembers is paging; confirming is refused until it clears.
	 */
	private boolean membersLoading;

	@Override
	public int getLayoutId() {
		// Read here so that type is already set when initBarTint indexes titles and initView picks
		// the mode; a missing extra means mode 0.
		type = getIntent().getIntExtra("type", 0);
		return R.layout.add_conversation_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(titles[type]);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		((TextView) title_bar.getChildAt(1)).setText("确定");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		initView();
	}

	private void initView() {
		inset_title = (EditText) findViewById(R.id.inset_title);
		et = (EditText) findViewById(R.id.et);
		type_name = (TextView) findViewById(R.id.type);
		// For type 0 the label keeps its layout text; for example, type 2 shows type_names[1].
		if (type > 0) {
			type_name.setText(type_names[type - 1]);
		}
		search = (TextView) findViewById(R.id.search);
		groups = (Spinner) findViewById(R.id.groups);
		members = (GridView) findViewById(R.id.members);
		listview = (ListView) findViewById(R.id.listview);
		// Until a list finishes loading, the spinner offers only the placeholder.
		groups.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, list_names));
		search.setOnClickListener(this);

		groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any selection first empties the members and invalidates in-flight replies, so
				// choosing the placeholder leaves an empty list and blocks confirm.
				member_chosed.clear();
				memberRequest++;
				membersLoading = false;
				mem_adapter.notifyDataSetChanged();
				if (position == 0)
					return;
				currentPage = 1;
				switch (type) {
				case 1:
					// Only the organization loader pages, so only it raises the flag; the other
					// two make one request each.
					membersLoading = true;
					// Example: spinner position 3 fetches the members of org_list.get(2).
					getOrgMembers(org_list.get(position - 1));
					break;
				case 2:
					getCoGroupMembers(cogroup_list.get(position - 1));
					break;
				case 3:
					getCoMembers(coor_list.get(position - 1));
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Tapping a member to remove it is offered only in mode 0; in the other modes the member
		// list comes wholly from the server.
		if (type == 0) {
			members.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AddConversationUI.this);
					builder.setTitle("提示");
					builder.setMessage("确认移除“" + member_chosed.get(position).display_name
							+ "”吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							member_chosed.remove(position);
							mem_adapter.notifyDataSetChanged();
						}
					});
					builder.show();
				}
			});
		}
		mem_adapter = new MemAdapter(member_chosed, this);
		members.setAdapter(mem_adapter);
		switch (type) {
		case 0:
			((View) groups.getParent()).setVisibility(View.GONE);
			adapter = new UserAdapter(users, this);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AddConversationUI.this);
					builder.setTitle("提示");
					builder.setMessage("确认添加“" + users.get(position).display_name
							+ "”吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// addPerson rejects the current user and anyone already chosen.
							addPerson(position);
						}
					});
					builder.show();
				}
			});
			listview.setAdapter(adapter);
			break;
		case 1:
			((View) inset_title.getParent()).setVisibility(View.GONE);
			((View) search.getParent()).setVisibility(View.GONE);
			listview.setVisibility(View.GONE);
			getMyOrgInfo();
			break;
		case 2:
			((View) inset_title.getParent()).setVisibility(View.GONE);
			((View) search.getParent()).setVisibility(View.GONE);
			listview.setVisibility(View.GONE);
			getMyCoorGroups();
			break;
		case 3:
			((View) inset_title.getParent()).setVisibility(View.GONE);
			((View) search.getParent()).setVisibility(View.GONE);
			listview.setVisibility(View.GONE);
			getMyCoors();
			break;
		}
	}

	/**
	 * Fetches one preparation and appends each entry of coordinaryInfoTOList, plus its owner from
	 * basicUserTo, to member_chosed. Parse errors and network failures are dropped without a
	 * message, and membersLoading is not used here.
	 */
	protected void getCoMembers(CoordinaryInfoTOList coordinaryInfoTOList) {
		final int request = memberRequest;
		RequestParams params = new RequestParams();
		params.put("coordinaryInfo.id", coordinaryInfoTOList.id);
		SokeApi.loadData("getpreparationLessonMessages", params,
				new AsyncHttpResponseHandler() {
					@SuppressLint("NewApi")
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// Reply belongs to an earlier selection, so nothing is added.
						if (request != memberRequest)
							return;
						try {
							PreparationInfo info = GsonUtils.fromJson(arg2,
									PreparationInfo.class);
							for (int i = 0; i < info.coordinaryInfoTOList
									.size(); i++) {
								ConversationUserInfo mem = new ConversationUserInfo();
								mem.user_stag = info.coordinaryInfoTOList
										.get(i).user_stag;
								mem.display_name = info.coordinaryInfoTOList
										.get(i).display_name;
								// Avatar URI is built from file_path, user_stag and personPic; the
								// same call is used for every member source in this file.
								mem.person_pic = Utils.getHeaderUri(
										info.coordinaryInfoTOList.get(i).file_path,
										info.coordinaryInfoTOList.get(i).user_stag,
										info.coordinaryInfoTOList.get(i).personPic);
								member_chosed.add(mem);
							}
							// the owner of the preparation is a member too
							ConversationUserInfo mem = new ConversationUserInfo();
							mem.user_stag = info.basicUserTo.user_stag;
							mem.display_name = info.basicUserTo.display_name;
							mem.person_pic = Utils.getHeaderUri(
									info.basicUserTo.file_path,
									info.basicUserTo.user_stag,
									info.basicUserTo.personPic);
							member_chosed.add(mem);
							mem_adapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	/**
	 * Fetches a preparation group's members in one request and appends each verifyBasicUserToList
	 * entry to member_chosed, refreshing the grid once at the end. Failures are ignored.
	 */
	protected void getCoGroupMembers(UserGroupTOList userGroupTOList) {
		final int request = memberRequest;
		SokeApi.loadData(
				"getBasicUserToState2ByGroupId",
				new RequestParams("id",
						Integer.valueOf(userGroupTOList.id)),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						if (request != memberRequest)
							return;
						try {
							PreGroupMember members = GsonUtils.fromJson(arg2,
									PreGroupMember.class);
							for (int i = 0; i < members.verifyBasicUserToList
									.size(); i++) {
								ConversationUserInfo mem = new ConversationUserInfo();
								mem.user_stag = members.verifyBasicUserToList
										.get(i).user_stag;
								mem.display_name = members.verifyBasicUserToList
										.get(i).display_name;
								mem.person_pic = Utils.getHeaderUri(
										members.verifyBasicUserToList.get(i).file_path,
										members.verifyBasicUserToList.get(i).user_stag,
										members.verifyBasicUserToList.get(i).personPic);
								member_chosed.add(mem);
							}
							mem_adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});

	}

	/**
	 * Loads an organization's joined members page by page, appending each page to member_chosed
	 * and calling itself with currentPage + 1 until member_chosed holds at least nums entries. For
	 * example, with nums 45 and a first page of 20, 20 < 45 so page 2 is requested, and so on
	 * until the total reaches 45. The grid is refreshed only after the last page, and
	 * membersLoading is cleared on completion or on any error.
	 */
	protected void getOrgMembers(
			final OrgnazitionInfo.OrgInfoToList orgInfoToList) {
		final int request = memberRequest;

		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("id", orgInfoToList.id);
		SokeApi.loadData("searchOrgMembersAlreadyJoin", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// A stale reply also ends the chain for the old selection, because no
						// further page is requested.
						if (request != memberRequest)
							return;
						try {
							// Utils.isOK decides whether the body is a usable reply; otherwise
							// loading stops with a toast.
							if (Utils.isOK(arg2)) {
								AudienceRangeManageInfo memberInfo = GsonUtils
										.fromJson(arg2,
												AudienceRangeManageInfo.class);
								for (int i = 0; i < memberInfo.basicUserToList
										.size(); i++) {
									ConversationUserInfo mem = new ConversationUserInfo();
									mem.user_stag = memberInfo.basicUserToList
											.get(i).user_stag;
									mem.display_name = memberInfo.basicUserToList
											.get(i).display_name;
									mem.person_pic = Utils
											.getHeaderUri(
													memberInfo.basicUserToList
															.get(i).file_path,
													memberInfo.basicUserToList
															.get(i).user_stag,
													memberInfo.basicUserToList
															.get(i).personPic);
									member_chosed.add(mem);
								}
								// keep loading pages until all members are in
								if (memberInfo.nums > member_chosed.size()) {
									currentPage++;
									getOrgMembers(orgInfoToList);
								} else {
									membersLoading = false;
									mem_adapter.notifyDataSetChanged();
								}
							} else {
								membersLoading = false;
								ToastUtils.show("获取成员信息失败");
							}
						} catch (Exception e) {
							membersLoading = false;
							ToastUtils.show("获取成员信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// The flag is cleared only for the current request, so a stale failure
						// cannot unblock a newer load; the toast shows either way.
						if (request == memberRequest)
							membersLoading = false;
						ToastUtils.show("获取成员信息失败");
					}
				});
	}

	/**
	 * Appends the search result at position to member_chosed, unless its user_stag equals the
	 * logged-in user's or matches a member already chosen.
	 */
	private void addPerson(int position) {
		SharePersonInfo.BasicUserToList person = users.get(position);
		if (!GlobleContext.getInstance().getInfo().basicUserTo.user_stag
				.equals(person.user_stag)) {
			for (ConversationUserInfo mem : member_chosed) {
				if (mem.user_stag.equals(person.user_stag)) {
					ToastUtils.show("该用户已经在讨论组中");
					return;
				}
			}
			ConversationUserInfo newMem = new ConversationUserInfo();
			newMem.user_stag = person.user_stag;
			newMem.display_name = person.display_name;
			newMem.person_pic = Utils.getHeaderUri(person.file_path,
					person.user_stag, person.personPic);
			member_chosed.add(newMem);
			mem_adapter.notifyDataSetChanged();
		} else {
			ToastUtils.show("您已经在讨论组中");
		}
	}

	/**
	 * Requests the user's preparations page by page, adding each page to coor_list until its size
	 * reaches nums, then rebuilds the spinner labels from co_title. For example, with nums 3 the
	 * labels array has length 4: the placeholder followed by three titles. A failure or parse
	 * error leaves the spinner showing only the placeholder.
	 */
	private void getMyCoors() {
		RequestParams params = new RequestParams("page.currentPage",
				Integer.valueOf(currentPage));
		SokeApi.loadData("getMyPreparationList", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							PreparationInfo info = GsonUtils.fromJson(arg2,
									PreparationInfo.class);
							coor_list.addAll(info.coordinaryInfoTOList);
							if (coor_list.size() < info.nums) {
								currentPage++;
								getMyCoors();
							} else {
								list_names = new String[coor_list.size() + 1];
								list_names[0] = "未选择";
								for (int i = 0; i < list_names.length - 1; i++) {
									list_names[i + 1] = coor_list.get(i).co_title;
								}
								groups.setAdapter(new ArrayAdapter<String>(
										AddConversationUI.this,
										R.layout.textview_normal, list_names));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	/**
	 * Same paging as getMyCoors, but for preparation groups, labelled by group_name.
	 */
	private void getMyCoorGroups() {
		RequestParams params = new RequestParams("page.currentPage",
				Integer.valueOf(currentPage));
		SokeApi.loadData("getMyJoinGroupUser", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							PreparationGroupInfo info = GsonUtils.fromJson(
									arg2, PreparationGroupInfo.class);
							cogroup_list.addAll(info.userGroupTOList);
							if (cogroup_list.size() < info.nums) {
								currentPage++;
								getMyCoorGroups();
							} else {
								list_names = new String[cogroup_list.size() + 1];
								list_names[0] = "未选择";
								for (int i = 0; i < list_names.length - 1; i++) {
									list_names[i + 1] = cogroup_list.get(i).group_name;
								}
								groups.setAdapter(new ArrayAdapter<String>(
										AddConversationUI.this,
										R.layout.textview_normal, list_names));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	/**
	 * Same paging as getMyCoors, but for organizations, labelled by org_name.
	 */
	private void getMyOrgInfo() {
		RequestParams params = new RequestParams("page.currentPage",
				Integer.valueOf(currentPage));
		SokeApi.loadData("myJoinOrgInfoList", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							OrgnazitionInfo info = GsonUtils.fromJson(arg2,
									OrgnazitionInfo.class);
							org_list.addAll(info.orgInfoToList);
							if (org_list.size() < info.nums) {
								currentPage++;
								getMyOrgInfo();
							} else {
								list_names = new String[org_list.size() + 1];
								list_names[0] = "未选择";
								for (int i = 0; i < list_names.length - 1; i++) {
									list_names[i + 1] = org_list.get(i).org_name;
								}
								groups.setAdapter(new ArrayAdapter<String>(
										AddConversationUI.this,
										R.layout.textview_normal, list_names));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
					}
				});
	}

	/**
	 * Routes taps: search runs a lookup, back closes, and the right bar button validates the
	 * current mode and returns a ConversationInfo with result code 5.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			search();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			if (type == 0) {
				// Mode 0 needs a non-empty title and at least one member before returning.
				if (TextUtils.isEmpty(inset_title.getText())) {
					ToastUtils.show("请先给讨论组设置标题");
					return;
				}
				if (member_chosed.size() == 0) {
					ToastUtils.show("您未选择讨论组成员");
					return;
				}
				ConversationInfo conversationInfo = new ConversationInfo();
				conversationInfo.type = type;
				conversationInfo.title = inset_title.getText().toString()
						.trim();
				// The member list itself is put into the result, together with the type and the
				// trimmed title.
				conversationInfo.users = member_chosed;
				Intent data = new Intent();
				data.putExtra("conversationInfo", conversationInfo);
				setResult(5, data);
				finish();
			} else {
				// Position 0 is the placeholder, so nothing has been chosen yet.
				if (groups.getSelectedItemPosition() == 0) {
					switch (type) {
					case 1:
						ToastUtils.show("您未选择机构");
						break;
					case 2:
						ToastUtils.show("您未选择备课组");
						break;
					case 3:
						ToastUtils.show("您未选择备课案");
						break;
					}
					return;
				} else {
					// Checked before the empty test so that a half-loaded organization is not
					// treated as having no members.
					if (membersLoading) {
						ToastUtils.show("成员尚未加载完成");
						return;
					}
					if (member_chosed.size() == 0) {
						ToastUtils.show("没有群组成员");
						return;
					}
					ConversationInfo conversationInfo = new ConversationInfo();
					conversationInfo.type = type;
					conversationInfo.users = member_chosed;
					switch (type) {
					case 1:
						// The id and title come from the selected entry, offset by one for the
						// placeholder.
						conversationInfo.id = org_list.get(groups
								.getSelectedItemPosition() - 1).id;
						conversationInfo.title = org_list.get(groups
								.getSelectedItemPosition() - 1).org_name;
						break;
					case 2:
						conversationInfo.id = cogroup_list.get(groups
								.getSelectedItemPosition() - 1).id;
						conversationInfo.title = cogroup_list.get(groups
								.getSelectedItemPosition() - 1).group_name;
						break;
					case 3:
						conversationInfo.id = coor_list.get(
								groups.getSelectedItemPosition() - 1).id;
						conversationInfo.title = coor_list.get(
								groups.getSelectedItemPosition() - 1).co_title;
						break;
					}
					Intent data = new Intent();
					data.putExtra("conversationInfo", conversationInfo);
					setResult(5, data);
					finish();
				}
			}
			break;
		}
	}

	/**
	 * Looks up users matching the keyword; an exact match on the user's own user_stag is refused
	 * locally. The keyword is URL-encoded and sent as both q and userDefault, with limit 10. A
	 * successful parse replaces the whole result list.
	 */
	private void search() {
		String target = et.getText().toString().trim();
		if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag
				.equals(target)) {
			ToastUtils.show("您搜索的是自己");
			return;
		}
		SokeApi.loadData("getUserInfo.html?q=" + Uri.encode(target) + "&limit=10&userDefault="+Uri.encode(target),
				null, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							SharePersonInfo msgFriendInfo = GsonUtils.fromJson(
									arg2, SharePersonInfo.class);
							// Clearing first means each search shows only its own results.
							users.clear();
							users.addAll(msgFriendInfo.basicUserToList);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							ToastUtils.show("服务器错误");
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
	 * Renders search results. Each row shows the avatar, name and user_stag, with the sex and
	 * location views hidden. Inflated views are cached in a SwipeHolder kept as the row's tag.
	 */
	class UserAdapter extends
			ListViewBaseAdapter<SharePersonInfo.BasicUserToList> {
		public UserAdapter(List<SharePersonInfo.BasicUserToList> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.list_item, null);
				holder = new SwipeHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.sex = (ImageView) convertView.findViewById(R.id.sex);
				holder.iv.setTag(position);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.local = (TextView) convertView.findViewById(R.id.local);
				holder.local.setVisibility(View.GONE);
				holder.sex.setVisibility(View.GONE);
				holder.sokeid = (TextView) convertView
						.findViewById(R.id.sokeid);
				convertView.setTag(holder);
			} else {
				holder = (SwipeHolder) convertView.getTag();
			}
			SharePersonInfo.BasicUserToList user = list.get(position);

			TLog.log("url="
					+ Utils.getHeaderUri(user.file_path, user.user_stag,
							user.personPic));
			ImageLoader.getInstance().displayImage(
					Utils.getHeaderUri(user.file_path, user.user_stag,
							user.personPic), holder.iv);
			// A null display name is shown as empty text.
			holder.name.setText(user.display_name == null ? ""
					: user.display_name);
			holder.sokeid.setText("尚课号：" + user.user_stag);
			return convertView;
		}

		/**
		 * Holds a row's child views so that recycled rows skip findViewById.
		 */
		class SwipeHolder {
			ImageView iv;
			ImageView sex;
			TextView name;
			TextView state;
			TextView local;
			TextView tv1;
			TextView tv2;
			TextView tv3;
			TextView sokeid;
		}
	}

	/**
	 * Renders each chosen member as a single label showing display_name.
	 */
	class MemAdapter extends ListViewBaseAdapter<ConversationUserInfo> {

		public MemAdapter(List<ConversationUserInfo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.lable_item, null);
			}
			((TextView) convertView)
					.setText(list.get(position).display_name);
			return convertView;
		}

	}
}
