/*
 * Shows two fixed expandable headers: header 0 lists group rows whose state is 1, merged from two
 * paged server lists, and header 1 lists chat groups the user has joined. Nothing is fetched until
 * a header is first tapped. Each fetch callback fills a shared list and then expands its header,
 * and the adapter reads those same lists to size and draw rows. Tapping a header-0 row fetches
 * that group's members, sends them to the server to get a chat identifier, and opens a group
 * conversation with it. A header-1 row opens a discussion directly from its stored identifier.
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
import com.belrador.shiyouhui.bean.MyJoinChatGroupInfos;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FriendMyJoinGroup extends Fragment {
	private GroupListAdapter adapter;
	private ExpandableListView expandableListView;
	/**
	 * Shown only while checkGroupHasCreated's request runs; it is created in initView, so the view
	 * must be built before any row can be tapped.
	 */
	private ProgressDialog dialog;
	/**
	 * Builds the view once, because onCreateView caches the result, then wires the header tap
	 * handler and attaches the adapter.
	 */
	protected View initView(){
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在开启聊天，请稍等...");
		// The layout root's first two children are hidden, so only the list stays in use.
		rootView=View.inflate(getActivity(),R.layout.new_friend_ui, null);
		((ViewGroup)rootView).getChildAt(0).setVisibility(View.GONE);
		((ViewGroup)rootView).getChildAt(1).setVisibility(View.GONE);
		expandableListView=(ExpandableListView) rootView.findViewById(R.id.list);
		// Returning true consumes the tap, so the list never expands a collapsed header by itself;
		// expansion happens only through the expandGroup calls here or in the fetch callbacks.
		// Returning false for an expanded header lets the default collapse run.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean isExpanded=parent.isGroupExpanded(groupPosition);
				if(!isExpanded){
					switch(groupPosition){
					case 0:
						//获取互助组
						if(groups.size()>0){
							expandableListView.expandGroup(groupPosition);
						}else if(pendingGroupLoads==0){
							// Only one paged load runs at a time. pendingGroupLoads is 0 when idle
							// and is set to 2 for the two loaders, and each loader lowers it by
							// one when it finishes, fails or cannot parse. Example: the created
							// list finishes (2→1) and the joined list fails (1→0); the next tap
							// with groups still empty starts both loaders again.
							currentPage = 1;
							join_currentPage = 1;
							pendingGroupLoads = 2;
							getMyCreateGroups(groupPosition);
							getMyJoinGroups(groupPosition);
							return true;
						}
						// Reached when a load is still pending; the tap is still consumed by the
						// return below.
						break;
					case 1:
						// Chat groups are fetched only while chatGroups is empty. The callback expands
						// the group once rows arrive.
						if(chatGroups.size()>0){
							expandableListView.expandGroup(groupPosition);
						}else{
							//获取我的聊天组
							getMyJoinChatGroup(groupPosition);
						}
						break;
					}
					return true;
				}else{
					//当前处于展开状态
					return false;
				}
			}
		});
		expandableListView.setGroupIndicator(null);
		adapter = new GroupListAdapter();
		expandableListView.setAdapter(adapter);
		return rootView;
	}
	/**
	 * Sends one request with no parameters or paging and appends every returned entry to
	 * chatGroups.
	 */
	protected void getMyJoinChatGroup(final int groupPosition) {
		RequestParams params = new RequestParams();
		SokeApi.loadData("getGroupInfoJoined", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					MyJoinChatGroupInfos myJoinChatGroupInfos = GsonUtils.fromJson(responseBody, MyJoinChatGroupInfos.class);
					// After this, chatGroups is non-empty and later clicks expand without a request. If
					// the response list is empty, every click requests again. A parse failure shows a
					// message and the group stays collapsed.
					chatGroups.addAll(myJoinChatGroupInfos.rongCloudSdkList);
					expandableListView.expandGroup(groupPosition);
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
	 * groups holds only state 1 rows shown under header 0. allJoinedGroups and allCreatedGroups hold every
	 * fetched row and are used only to count progress against nums.
	 */
	private List<UserGroupTOList> groups = new ArrayList<UserGroupTOList>();
	private List<UserGroupTOList> allJoinedGroups = new ArrayList<UserGroupTOList>();
	//自己创建的
	private List<UserGroupTOList> allCreatedGroups = new ArrayList<UserGroupTOList>();
	/**
	 * Rows for header 1, filled only by getMyJoinChatGroup.
	 */
	private List<MyJoinChatGroupInfos.RongCloudSdkList> chatGroups = new ArrayList<MyJoinChatGroupInfos.RongCloudSdkList>();
	/**
	 * Members for the next identifier request. It is emptied on each header-0 row tap and again
	 * when the member response arrives, and it is passed by reference as ConversationInfo.users.
	 */
	private List<ConversationUserInfo> member_chosed = new ArrayList<ConversationUserInfo>();
	/**
	 * Page numbers for the created and joined loaders; each starts at 1 and rises by one for each
	 * extra page requested.
	 */
	private int currentPage = 1;
	private int join_currentPage = 1;
	private int pendingGroupLoads = 0;
	/**
	 * Loads one page of created groups and calls itself for the next page until the number of rows
	 * collected reaches the server's nums total. Example: nums 25 with 10 rows per page gives
	 * 10<25 → page 2, 20<25 → page 3, and 25 is not below 25, so loading is done.
	 */
	protected void getMyCreateGroups(final int groupPosition) {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		SokeApi.loadData("groupUserDo", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					PreparationGroupInfo myPreparationInfo = GsonUtils.fromJson(responseBody, PreparationGroupInfo.class);
					allCreatedGroups.addAll(myPreparationInfo.userGroupTOList);
					for (int i=0;i<myPreparationInfo.userGroupTOList.size();i++) {
						// Only state 1 rows become visible under header 0, but every row counts
						// toward nums.
						if(myPreparationInfo.userGroupTOList.get(i).state==1){
							groups.add(myPreparationInfo.userGroupTOList.get(i));
						}
					}
					if(allCreatedGroups.size()<myPreparationInfo.nums){
						currentPage ++;
						getMyCreateGroups(groupPosition);
					}else{
						// Collapsing and then expanding makes the list re-read getChildrenCount,
						// because the adapter keeps no DataSetObserver to notify. Each loader does
						// this when it finishes, so the header opens after the first loader
						// completes and refreshes after the second.
						pendingGroupLoads--;
						expandableListView.collapseGroup(groupPosition);
						expandableListView.expandGroup(groupPosition);
					}
				} catch (Exception e) {
					// A parse failure ends this loader's chain; pages already added stay in the
					// lists.
					pendingGroupLoads--;
					ToastUtils.show("服务器异常");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				pendingGroupLoads--;
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Same paging as getMyCreateGroups for joined groups, with its own page counter and row list
	 * but the same groups list and pendingGroupLoads counter.
	 */
	protected void getMyJoinGroups(final int groupPosition) {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", join_currentPage);
		SokeApi.loadData("getMyJoinGroupUser", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					PreparationGroupInfo myPreparationInfo = GsonUtils.fromJson(responseBody, PreparationGroupInfo.class);
					allJoinedGroups.addAll(myPreparationInfo.userGroupTOList);
					for (int i=0;i<myPreparationInfo.userGroupTOList.size();i++) {
						if(myPreparationInfo.userGroupTOList.get(i).state==1){
							groups.add(myPreparationInfo.userGroupTOList.get(i));
						}
					}
					if(allJoinedGroups.size()<myPreparationInfo.nums){
						join_currentPage ++;
						getMyJoinGroups(groupPosition);
					}else{
						pendingGroupLoads--;
						expandableListView.collapseGroup(groupPosition);
						expandableListView.expandGroup(groupPosition);
					}
				} catch (Exception e) {
					pendingGroupLoads--;
					ToastUtils.show("服务器异常");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				pendingGroupLoads--;
				ToastUtils.show("网络异常");
			}
		});
	}

	protected View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is built once and reused across onCreateView calls, so list contents and
		// expansion survive. It is first removed from any earlier parent because a View can have
		// only one parent.
		if(rootView==null){
			rootView = this.initView();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Implements ExpandableListAdapter directly over the fragment's lists with two fixed headers.
	 * Observer registration is ignored, so data changes reach the screen only through the collapse
	 * and expand calls in the loaders.
	 */
	class GroupListAdapter implements ExpandableListAdapter {

		/**
		 * Header titles; their count fixes getGroupCount at 2, and each index matches a switch
		 * case in this adapter.
		 */
		String[] items={"备课组","其他群组"};
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getGroupCount() {
			return items.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any header position other than 0 or 1 gets 0 children.
			int count=0;
			switch(groupPosition){
			case 0:
				count = groups.size();
				break;
			case 1:
				count=chatGroups.size();
				break;
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Rows are drawn straight from the lists in getChildView, so getGroup and getChild
			// return null and all ids are 0.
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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupListAdapter.Holder holder;
			// Headers and rows use the same layout; the Holder stored in the tag spares the
			// lookups when a view is reused.
			if(convertView==null){
				holder= new GroupListAdapter.Holder();
				convertView=View.inflate(getActivity(), R.layout.new_friend_list_group_item, null);
				holder.content=(LinearLayout) convertView.findViewById(R.id.content);
				holder.arrow=holder.content.findViewById(R.id.arrow);
				holder.line=holder.content.findViewById(R.id.line);
				holder.icon=(ImageView) holder.content.findViewById(R.id.icon);
				holder.icon_name=(TextView) holder.content.findViewById(R.id.icon_name);
				holder.name=(TextView) holder.content.findViewById(R.id.name);
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}else{
				holder=(GroupListAdapter.Holder)convertView.getTag();
			}
			holder.name.setText(items[groupPosition]);
			// Header 0 hides the root's first child and has no padding, while header 1 shows it
			// and adds a 16dp top gap. Both are set on every call because a reused view may still
			// carry the other header's settings.
			switch(groupPosition){
			case 0:
				((ViewGroup)convertView).getChildAt(0).setVisibility(View.GONE);
				convertView.setPadding(0, 0, 0, 0);
				holder.icon.setImageResource(R.drawable.friend_group);
				break;
			case 1:
				((ViewGroup)convertView).getChildAt(0).setVisibility(View.VISIBLE);
				convertView.setPadding(0, Utils.dip2px(getActivity(), 16), 0, 0);
				holder.icon.setImageResource(R.drawable.friend_pre);
				break;
			}
			// When expanded, the arrow turns 90 degrees, the divider line shows and the root's
			// third child is hidden; collapsed reverses all three.
			if(expandableListView.isGroupExpanded(groupPosition)){
				((ViewGroup)convertView).getChildAt(2).setVisibility(View.GONE);
				holder.arrow.setRotation(90);
				holder.line.setVisibility(View.VISIBLE);
			}else{
				holder.arrow.setRotation(0);
				holder.line.setVisibility(View.GONE);
				((ViewGroup)convertView).getChildAt(2).setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			GroupListAdapter.Holder holder;
			if(convertView==null){
				holder= new GroupListAdapter.Holder();
				convertView=View.inflate(getActivity(), R.layout.new_friend_list_group_item, null);
				holder.content=(LinearLayout) convertView.findViewById(R.id.content);
				holder.arrow=holder.content.findViewById(R.id.arrow);
				holder.line=holder.content.findViewById(R.id.line);
				holder.icon=(ImageView) holder.content.findViewById(R.id.icon);
				// Child rows hide the icon and the root's first child, and these are set only when
				// the view is inflated.
				holder.icon.setVisibility(View.INVISIBLE);
				holder.icon_name=(TextView) holder.content.findViewById(R.id.icon_name);
				holder.name=(TextView) holder.content.findViewById(R.id.name);
				((ViewGroup)convertView).getChildAt(0).setVisibility(View.GONE);
				convertView.setPadding(0, 0, 0, 0);
				convertView.setTag(holder);
			}else{
				holder=(GroupListAdapter.Holder) convertView.getTag();
			}
			switch(groupPosition){
			case 0:
				final UserGroupTOList groupInfo = groups.get(childPosition);
				holder.name.setText(groupInfo.group_name);
				// The last row shows the root's third child in place of the divider line.
				if(childPosition==groups.size()-1){
					holder.line.setVisibility(View.GONE);
					((ViewGroup)convertView).getChildAt(2).setVisibility(View.VISIBLE);
				}else{
					holder.line.setVisibility(View.VISIBLE);
					((ViewGroup)convertView).getChildAt(2).setVisibility(View.GONE);
				}

				// The listener is attached on every bind, so it captures this row's group even
				// when the view is reused.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resets the created-groups page counter and empties member_chosed before
						// fetching this group's members.
						currentPage = 1;
						member_chosed.clear();
						getCoGroupMembers(groupInfo);
					}
				});
				break;
			case 1:
				final MyJoinChatGroupInfos.RongCloudSdkList chatGroup = chatGroups.get(childPosition);
				holder.name.setText(chatGroup.name);
				if(childPosition==chatGroups.size()-1){
					holder.line.setVisibility(View.GONE);
					((ViewGroup)convertView).getChildAt(2).setVisibility(View.VISIBLE);
				}else{
					holder.line.setVisibility(View.VISIBLE);
					((ViewGroup)convertView).getChildAt(2).setVisibility(View.GONE);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the stored identifier_id as a discussion target, so no server call
						// is made.
						RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.DISCUSSION, chatGroup.identifier_id, chatGroup.name);
					}
				});
				break;
			}
			return convertView;
		}

		/**
		 * Builds a member list from a lesson record: each entry of coordinaryInfoTOList first,
		 * then basicUserTo appended last. The list goes to checkGroupHasCreated with type 2, the
		 * record id and co_title. It appends to member_chosed without clearing it, and parse or
		 * network errors show no message.
		 */
		protected void getCoMembers(final CoordinaryInfoTOList coordinaryInfoTOList) {
			RequestParams params = new RequestParams();
			params.put("coordinaryInfo.id",coordinaryInfoTOList.id);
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
						ConversationUserInfo mem = new ConversationUserInfo();
						mem.user_stag = info.basicUserTo.user_stag;
						mem.display_name = info.basicUserTo.display_name;
						mem.person_pic = Utils.getHeaderUri(info.basicUserTo.file_path, info.basicUserTo.user_stag, info.basicUserTo.personPic);
						member_chosed.add(mem);
						ConversationInfo conversationInfo = new ConversationInfo();
						conversationInfo.type = 2;
						conversationInfo.users = member_chosed;
						conversationInfo.id = coordinaryInfoTOList.id;
						conversationInfo.title = coordinaryInfoTOList.co_title;
						checkGroupHasCreated(conversationInfo);
					} catch (Exception e) {
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}
			});
		}
		/**
		 * Requests the group's members by id and rebuilds member_chosed from verifyBasicUserToList
		 * only.
		 */
		protected void getCoGroupMembers(final UserGroupTOList groupInfo) {
			RequestParams params = new RequestParams("id", groupInfo.id);
			SokeApi.loadData("getBasicUserToState2ByGroupId", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						PreGroupMember members = GsonUtils.fromJson(responseBody, PreGroupMember.class);
						// Clearing at response time keeps only this response's members, even if an
						// earlier tap's response has already filled the list.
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
						// users is the same list object as member_chosed; checkGroupHasCreated
						// turns it into JSON before any later change.
						conversationInfo.users = member_chosed;
						conversationInfo.id = groupInfo.id;
						conversationInfo.title = groupInfo.group_name;
						checkGroupHasCreated(conversationInfo);
					} catch (Exception e) {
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
		 * Asks the server for a chat identifier that matches the member list, title and id. A JSON
		 * state of "1" with identifier_id opens a group conversation; any other state, or a
		 * missing field, shows a message.
		 */
		private void checkGroupHasCreated(final ConversationInfo conversationInfo) {
			dialog.show();
			RequestParams params = new RequestParams();
			params.put("type",conversationInfo.type);
			// The whole member list is sent as one JSON string.
			params.put("group_name_information",GsonUtils.toJson(conversationInfo.users));
			params.put("type_id_name",conversationInfo.title);
			params.put("type_id",conversationInfo.id);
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
						if("1".equals(state)){
							String identifier_id = jsonObject.getString("identifier_id");
							// The identifier is stored as targitId on the ConversationInfo and
							// used as the group target.
							conversationInfo.targitId = identifier_id;
							RongIM.getInstance().startConversation(getActivity(), Conversation.ConversationType.GROUP, conversationInfo.targitId, conversationInfo.title);
						}else{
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

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// Reports non-empty because the two headers always exist.
			return false;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows report not selectable; taps reach the listeners set on each row view in
			// getChildView instead.
			return false;
		}

		/**
		 * Holds views found under the row's content layout, so reused rows skip findViewById.
		 */
		class Holder{
			ImageView icon;
			TextView icon_name;
			TextView name;
			LinearLayout content;
			View arrow;
			View line;
		}
	}
}
