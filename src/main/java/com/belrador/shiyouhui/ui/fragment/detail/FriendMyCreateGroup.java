/*
 * A fragment that shows a two-section expandable list: the user's preparation groups and the
 * preparation lessons the user created. Each section loads when its header is first opened: the
 * tap starts paged requests that keep asking for the next page until the rows collected reach the
 * server's total, then the rows are filtered into the displayed lists and the section is expanded.
 * Tapping a child row fetches that entry's members into the shared member_chosed list and builds a
 * conversation description. It then asks the server for a chat group identifier and opens a RongIM
 * group conversation. The lists and page counters are fragment fields shared by the click
 * handlers, the network callbacks and the adapter, which reads groups and pres for its row counts
 * and text.
 */
package com.belrador.shiyouhui.ui.fragment.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ConversationInfo;
import com.belrador.shiyouhui.bean.ConversationUserInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FriendMyCreateGroup extends Fragment {

	private ExpandableListView expandableListView;
	private GroupListAdapter adapter;
	protected View rootView;
	/**
	 * Rows with state 1 from every loaded page; these are the children of section 0.
	 */
	private List<UserGroupTOList> groups = new ArrayList<UserGroupTOList>();
	/**
	 * Every row from every loaded page, whatever its state; used only to compare against the
	 * server's nums total while paging.
	 */
	private List<UserGroupTOList> allGroups = new ArrayList<UserGroupTOList>();
	/**
	 * Rows whose create_user_stag equals the logged-in user's user_stag, filled once the last page
	 * arrives; these are the children of section 1.
	 */
	private List<CoordinaryInfoTOList> pres = new ArrayList<CoordinaryInfoTOList>();
	private List<CoordinaryInfoTOList> allPres = new ArrayList<CoordinaryInfoTOList>();
	/**
	 * Shared by both child-click flows: it is cleared before each member fetch and then handed by
	 * reference to ConversationInfo.users, so it is not a copy.
	 */
	private List<ConversationUserInfo> member_chosed = new ArrayList<ConversationUserInfo>();
	/**
	 * Both page counters are 1-based, reset to 1 when a load starts and raised after each page
	 * that leaves the collected count below nums.
	 */
	private int groupsPage = 1;
	private int presPage = 1;
	/**
	 * True from the first group request until the chain of pages ends in success or error, so a
	 * second tap cannot start a parallel chain.
	 */
	private boolean groupsLoading;
	/**
	 * Shown while the chat group is looked up and dismissed in onFinish; it is created in
	 * initView, so initView must run before any row can be tapped.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The root view is built once and reused when the fragment's view is recreated.
		if (rootView == null)
			rootView = initView();
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A view can have only one parent, so a reused root still attached to its old container is
		// detached before the framework adds it again.
		if (null != parent) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	protected View initView() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在开启聊天，请稍等...");
		rootView = View.inflate(getActivity(), R.layout.new_friend_ui, null);
		((ViewGroup) rootView).getChildAt(0).setVisibility(View.GONE);
		((ViewGroup) rootView).getChildAt(1).setVisibility(View.GONE);
		expandableListView = (ExpandableListView) rootView.findViewById(R.id.list);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
				// Returning false for an expanded header lets the list do its default collapse;
				// returning true for a collapsed one stops the default expand, so a section opens
				// only here, once its rows exist.
				boolean expanded = parent.isGroupExpanded(groupPosition);
				if (!expanded) {// 要打开
					switch (groupPosition) {
					case 0:
						// Rows from an earlier load open at once; an empty groups list, including
						// a load that found no state-1 rows, starts a new load from page 1.
						if (groups.size()>0) {
							expandableListView.expandGroup(groupPosition);
						}else if (!groupsLoading) {
							groupsPage = 1;
							groupsLoading = true;
							getMyGroups(groupPosition);
						}
						break;
					case 1:
						// This checks the unfiltered allPres list, so once any page has loaded, the
						// group opens again even if no row passed the owner filter into pres.
						if(allPres.size() > 0 ){
							expandableListView.expandGroup(groupPosition);
						}else{
							presPage = 1;
							getMyPres(groupPosition);
						}
						break;
					}
					
				}else{
					return false;
				}
				return true;
			}
		});
		//去掉自带的图标
		expandableListView.setGroupIndicator(null);
		adapter = new GroupListAdapter();
		expandableListView.setAdapter(adapter);
		return rootView;
	}

	/**
	 * 获取我的备课（Page）
	 * 
	 * @param groupPosition
	 */
	protected void getMyPres(final int groupPosition) {
		RequestParams params = new RequestParams();
		// The page number is sent 1-based; the first request of a chain always carries 1.
		params.put("page.currentPage", presPage);
		SokeApi.loadData("getMyPreparationList", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					PreparationInfo myPreparationInfo = GsonUtils.fromJson(responseBody, PreparationInfo.class);
					// Rows from every page collect in allPres; the owner filter runs only after the
					// last page.
					allPres.addAll(myPreparationInfo.coordinaryInfoTOList);
					// Example: with nums 25 and pages of 10 rows, allPres goes 10 then 20 (both
					// below 25, so pages 2 and 3 are requested), then 30, which ends paging and
					// runs the filter.
					if (allPres.size() < myPreparationInfo.nums) {
						presPage++;
						getMyPres(groupPosition);
					} else {
						for (int i = 0; i < allPres.size(); i++) {
							// Only lessons whose creator matches the logged-in user, taken from
							// GlobleContext, are shown.
							if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(allPres.get(i).create_user_stag)) {
								pres.add(allPres.get(i));
							}
						}
						// Expanding makes the list ask the adapter for its child count, which now
						// reads the filled pres list.
						expandableListView.expandGroup(groupPosition);
					}
				} catch (Exception e) {
					// Clearing both lists makes the next tap on the header see an empty allPres
					// and reload from page 1.
					allPres.clear();
					pres.clear();
					ToastUtils.show("服务器异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				allPres.clear();
				pres.clear();
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * 获取我的备课组（Page）
	 * 
	 * @param groupPosition
	 */
	protected void getMyGroups(final int groupPosition) {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", groupsPage);
		SokeApi.loadData("groupUserDo", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					PreparationGroupInfo myPreparationInfo = GsonUtils
							.fromJson(responseBody, PreparationGroupInfo.class);
					// Paging counts all rows in allGroups, not the filtered groups, because the
					// filtered count could stay below nums.
					allGroups.addAll(myPreparationInfo.userGroupTOList);
					for (int i = 0; i < myPreparationInfo.userGroupTOList.size(); i++) {
						// Only rows with state 1 are displayed; the filter runs per page, unlike
						// the lesson filter.
						if (myPreparationInfo.userGroupTOList.get(i).state == 1) {
							groups.add(myPreparationInfo.userGroupTOList.get(i));
						}
					}
					// Example: nums 15 and 10 rows per page gives allGroups 10 (below 15, so page
					// 2 is requested) and then 20, which clears the loading flag and expands
					// section 0.
					if (allGroups.size() < myPreparationInfo.nums) {
						groupsPage++;
						getMyGroups(groupPosition);
					} else {
						groupsLoading = false;
						expandableListView.expandGroup(groupPosition);
					}
				} catch (Exception e) {
					// Resetting the flag and both lists here and in onFailure lets a later tap
					// retry from scratch.
					groupsLoading = false;
					groups.clear();
					allGroups.clear();
					ToastUtils.show("服务器异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				groupsLoading = false;
				groups.clear();
				allGroups.clear();
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Two fixed sections backed by the fragment's lists. The adapter keeps no observers and sends
	 * no change notices; it also gives no items or ids, and rows handle their own clicks.
	 */
	class GroupListAdapter implements ExpandableListAdapter {
		/**
		 * Header titles; index 0 is backed by groups and index 1 by pres, and the same positions
		 * are used in every switch below.
		 */
		String[] items = { "备课组", "备课案" };

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getGroupCount() {
			return items.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any other position gets zero children.
			int count = 0;
			switch (groupPosition) {
			case 0:
				count = groups.size();
				break;
			case 1:
				count = pres.size();
				break;
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// The holder is stored as the view's tag, so a recycled header skips the view lookups.
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getActivity(), R.layout.new_friend_list_group_item, null);
				holder.content = (LinearLayout) convertView.findViewById(R.id.content);
				holder.arrow = holder.content.findViewById(R.id.arrow);
				holder.line = holder.content.findViewById(R.id.line);
				holder.icon = (ImageView) holder.content.findViewById(R.id.icon);
				holder.icon_name = (TextView) holder.content.findViewById(R.id.icon_name);
				holder.name = (TextView) holder.content.findViewById(R.id.name);
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.name.setText(items[groupPosition]);
			switch (groupPosition) {
			case 0:
				((ViewGroup) convertView).getChildAt(0).setVisibility(View.GONE);
				convertView.setPadding(0, 0, 0, 0);
				holder.icon.setImageResource(R.drawable.friend_group);
				break;
			case 1:
				((ViewGroup) convertView).getChildAt(0).setVisibility(View.VISIBLE);
				convertView.setPadding(0, Utils.dip2px(getActivity(), 16), 0, 0);
				holder.icon.setImageResource(R.drawable.friend_pre);
				break;
			}

			// Expanded headers rotate the arrow 90 degrees, show the line and hide the third
			// child; collapsed headers reverse all three.
			if (expandableListView.isGroupExpanded(groupPosition)) {
				((ViewGroup) convertView).getChildAt(2).setVisibility(View.GONE);
				holder.arrow.setRotation(90);
				holder.line.setVisibility(View.VISIBLE);
			} else {
				holder.arrow.setRotation(0);
				holder.line.setVisibility(View.GONE);
				((ViewGroup) convertView).getChildAt(2).setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class Holder {
			TextView name;
			TextView icon_name;
			ImageView icon;
			LinearLayout content;
			View arrow;
			View line;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastMember, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getActivity(), R.layout.new_friend_list_group_item, null);
				holder.content = (LinearLayout) convertView.findViewById(R.id.content);
				holder.arrow = holder.content.findViewById(R.id.arrow);
				holder.line = holder.content.findViewById(R.id.line);
				holder.icon = (ImageView) holder.content.findViewById(R.id.icon);
				// INVISIBLE rather than GONE, so child rows keep the icon's space and their names
				// line up with the header text.
				holder.icon.setVisibility(View.INVISIBLE);
				holder.icon_name = (TextView) holder.content.findViewById(R.id.icon_name);
				holder.name = (TextView) holder.content.findViewById(R.id.name);
				((ViewGroup) convertView).getChildAt(0).setVisibility(View.GONE);
				convertView.setPadding(0, 0, 0, 0);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			switch (groupPosition) {
			case 0:
				final UserGroupTOList groupInfo = groups.get(childPosition);
				holder.name.setText(groupInfo.group_name);
				// The last child shows the third child and hides the line, the others do the
				// reverse; this is reset on every bind because row views are recycled.
				if (childPosition == groups.size() - 1) {
					holder.line.setVisibility(View.GONE);
					((ViewGroup) convertView).getChildAt(2).setVisibility(View.VISIBLE);
				}else {
					holder.line.setVisibility(View.VISIBLE);
					((ViewGroup) convertView).getChildAt(2).setVisibility(View.GONE);
				}
				// A new listener is set on each bind so it captures the row currently shown in
				// this recycled view.
				convertView.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						member_chosed.clear();
						getCoGroupMembers(groupInfo);
					}
				});
				break;
			case 1:
				final CoordinaryInfoTOList pre = pres.get(childPosition);
				holder.name.setText(pre.co_title);
				if (childPosition == pres.size() - 1) {
					holder.line.setVisibility(View.GONE);
					((ViewGroup) convertView).getChildAt(2).setVisibility(View.VISIBLE);
				}else {
					holder.line.setVisibility(View.VISIBLE);
					((ViewGroup) convertView).getChildAt(2).setVisibility(View.GONE);
				}
				convertView.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						member_chosed.clear();
						
						getCoMembers(pre);
						
						
					}
				});
				break;
			}
			return convertView;
		}

		/**
		 * 开启备课聊天
		 * 
		 * @param coordinaryInfoTOList
		 */
		protected void getCoMembers(final CoordinaryInfoTOList coordinaryInfoTOList) {
			RequestParams params = new RequestParams();
			// The lesson's id selects whose member list the server returns.
			params.put("coordinaryInfo.id", coordinaryInfoTOList.id);
			SokeApi.loadData("getpreparationLessonMessages", params, new AsyncHttpResponseHandler() {

				@SuppressLint("NewApi")
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					try {
						PreparationInfo info = GsonUtils.fromJson(responseBody, PreparationInfo.class);
						for (int i = 0; i < info.coordinaryInfoTOList.size(); i++) {
							ConversationUserInfo mem = new ConversationUserInfo();
							mem.user_stag = info.coordinaryInfoTOList.get(i).user_stag;
							mem.display_name = info.coordinaryInfoTOList.get(i).display_name;
							mem.person_pic = Utils.getHeaderUri(info.coordinaryInfoTOList.get(i).file_path, info.coordinaryInfoTOList.get(i).user_stag, info.coordinaryInfoTOList.get(i).personPic);
							member_chosed.add(mem);
						}
						
						// The response's basicUserTo is added after the listed entries as one more
						// member.
						ConversationUserInfo mem = new ConversationUserInfo();
						mem.user_stag = info.basicUserTo.user_stag;
						mem.display_name = info.basicUserTo.display_name;
						mem.person_pic = Utils.getHeaderUri(info.basicUserTo.file_path, info.basicUserTo.user_stag, info.basicUserTo.personPic);
						member_chosed.add(mem);

						ConversationInfo conversationInfo = new ConversationInfo();
						// Both flows send type 2, which checkGroupHasCreated passes on as the
						// "type" parameter.
						conversationInfo.type = 2;
						conversationInfo.users = member_chosed;
						conversationInfo.id = coordinaryInfoTOList.id;
						conversationInfo.title = coordinaryInfoTOList.co_title;
						checkGroupHasCreated(conversationInfo);
					} catch (Exception e) {
						ToastUtils.show("服务器异常");
						
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		/**
		 * 开启Group聊天
		 * 
		 * @param groupInfo
		 */
		protected void getCoGroupMembers(final UserGroupTOList groupInfo) {
			// The group's id is sent as the only parameter.
			SokeApi.loadData("getBasicUserToState2ByGroupId", new RequestParams("id", groupInfo.id), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						PreGroupMember members = GsonUtils.fromJson(responseBody, PreGroupMember.class);
						// Clearing again here means the list holds only this response's members,
						// even if the earlier clear in the click handler was followed by another
						// fill.
						member_chosed.clear();
						for (int i = 0; i < members.verifyBasicUserToList.size(); i++) {
							ConversationUserInfo mem = new ConversationUserInfo();
							mem.user_stag = members.verifyBasicUserToList.get(i).user_stag;
							mem.display_name = members.verifyBasicUserToList.get(i).display_name;
							mem.person_pic = Utils.getHeaderUri(members.verifyBasicUserToList.get(i).file_path, members.verifyBasicUserToList.get(i).user_stag, members.verifyBasicUserToList.get(i).personPic);
							member_chosed.add(mem);
						}

						ConversationInfo conversationInfo = new ConversationInfo();
						conversationInfo.type = 2;
						conversationInfo.users = member_chosed;
						conversationInfo.id = groupInfo.id;
						conversationInfo.title = groupInfo.group_name;
						checkGroupHasCreated(conversationInfo);
						
					} catch (Exception e) {
						// Any failure here stops the flow before the dialog is shown, so a message
						// is shown instead.
						e.printStackTrace();
						ToastUtils.show("服务器异常");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		/**
		 * 检查是否已创建
		 * 
		 * @param conversationInfo
		 */
		private void checkGroupHasCreated(final ConversationInfo conversationInfo) {
			// The dialog opens before the request, and onFinish, which the library calls after
			// either success or failure, closes it.
			dialog.show();
			RequestParams params = new RequestParams();
			params.put("type", conversationInfo.type);
			// The member list is sent as a JSON string together with the type, title and id.
			params.put("group_name_information", GsonUtils.toJson(conversationInfo.users));
			params.put("type_id_name", conversationInfo.title);
			params.put("type_id", conversationInfo.id);
			SokeApi.loadData("getRongCloudSdkInfo", params, new AsyncHttpResponseHandler() {

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						String state = jsonObject.getString("state");
						// Only the string "1" in state counts as success; any other value, or a
						// missing key, ends in the server error toast.
						if ("1".equals(state)) {
							String identifier_id = jsonObject.getString("identifier_id");
							conversationInfo.targitId = identifier_id;
							// The returned identifier_id is stored on the conversation and used as
							// the RongIM group target, with the title as the chat's name.
							RongIM.getInstance().startConversation(getActivity(),
									Conversation.ConversationType.GROUP, conversationInfo.targitId, conversationInfo.title);
						} else {
							ToastUtils.show("服务器异常");
						}
					} catch (Exception e) {
						ToastUtils.show("服务器异常");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		/**
		 * Expand and collapse need no bookkeeping; the list's own expanded state drives
		 * getGroupView.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		/**
		 * All combined ids are 0, consistent with hasStableIds returning false.
		 */
		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Child taps are handled by the listeners set on each row view in getChildView, not
		 * through the list's child selection.
		 */
		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}

		/**
		 * Never reports empty, since the two headers are present even when both child lists are
		 * empty.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

	}
}
