/*
 * Builds a pick list for one of three kinds of entry, chosen by the intent's "type" extra, and
 * hands the picked entry back to the caller with its members. initBarTint starts a paged load from
 * a SokeApi endpoint; each success appends a page and asks for the next until the list holds the
 * server's nums, and only then fills the ListView. A tap resets the shared currentPage and
 * member_chosed, loads that entry's members, and chooseGroup wraps them in a ConversationInfo
 * returned with result code 5.
 */
package com.belrador.shiyouhui.ui.activity.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AudienceRangeManageInfo;
import com.belrador.shiyouhui.bean.ConversationInfo;
import com.belrador.shiyouhui.bean.ConversationUserInfo;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo.OrgInfoToList;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ConversationGroupListUI extends BaseActivity implements
		OnClickListener {

	private RelativeLayout title_bar;
	/**
	 * Read in getLayoutId and expected to be 0, 1 or 2. It picks the title, the loader, the list
	 * chooseGroup reads and the cast in MyAdapter.getView, so initBarTint relies on getLayoutId
	 * having already stored it.
	 */
	private int type;

	private ListView listView;
	/**
	 * Indexed by type in initBarTint, so type has to stay within 0 to 2 or the lookup throws.
	 */
	private String[] titles = new String[] { "我的机构", "我的备课组", "我的备课案" };

	/**
	 * One page counter shared by the three list loaders and getOrgMembers. A finished list load
	 * leaves it at its last page, which is why every item click sets it back to 1.
	 */
	private int currentPage = 1;

	private List<UserGroupTOList> cogroup_list = new ArrayList<UserGroupTOList>();
	private List<OrgInfoToList> org_list = new ArrayList<OrgInfoToList>();
	/**
	 * Members gathered for the tapped entry. It is cleared before each member fetch and given to
	 * the ConversationInfo by reference, not copied.
	 */
	private List<ConversationUserInfo> member_chosed = new ArrayList<ConversationUserInfo>();
	private List<CoordinaryInfoTOList> coor_list = new ArrayList<CoordinaryInfoTOList>();

	
	@Override
	public int getLayoutId() {
		// A missing extra falls back to 0, the first kind of list.
		type = getIntent().getIntExtra("type", 0);
		return R.layout.conversation_group_list;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		listView = (ListView) findViewById(R.id.list);

		((TextView) title_bar.getChildAt(0)).setText(titles[type]);

		// Child 2 of the title bar is shown and sent to onClick, which closes the screen only when
		// the clicked view's id is R.id.back.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		// Starts loading page 1 of the matching list; any other type loads nothing and leaves the
		// list empty.
		switch (type) {
		case 0:
			getMyOrgInfo();
			break;
		case 1:
			getMyCoorGroups();
			break;
		case 2:
			getMyCoors();
			break;
		default:
			break;
		}

	}

	/**
	 * Loads one coor_list entry's members in a single request with no paging. Each
	 * coordinaryInfoTOList entry becomes a ConversationUserInfo, and basicUserTo is appended last,
	 * so a response listing three users yields four members. Any exception while parsing or
	 * copying shows a toast, and no result is returned.
	 */
	protected void getCoMembers(final CoordinaryInfoTOList co,final int position) {
		RequestParams params = new RequestParams();
		params.put("coordinaryInfo.id", co.id);
		SokeApi.loadData("getpreparationLessonMessages", params,
				new AsyncHttpResponseHandler() {
					@SuppressLint("NewApi")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							PreparationInfo preInfo = GsonUtils
									.fromJson(responseBody,
											PreparationInfo.class);
							ConversationUserInfo mem;
							for (int i = 0; i < preInfo.coordinaryInfoTOList
									.size(); i++) {
								mem = new ConversationUserInfo();
								mem.user_stag = preInfo.coordinaryInfoTOList
										.get(i).user_stag;
								mem.display_name = preInfo.coordinaryInfoTOList
										.get(i).display_name;
								// The avatar URI is built from the entry's file_path, user_stag
								// and personPic.
								mem.person_pic = Utils
										.getHeaderUri(
												preInfo.coordinaryInfoTOList
														.get(i).file_path,
												preInfo.coordinaryInfoTOList
														.get(i).user_stag,
												preInfo.coordinaryInfoTOList
														.get(i).personPic);

								member_chosed.add(mem);
							}

							//备课案创建者
							mem = new ConversationUserInfo();
							mem.user_stag = preInfo.basicUserTo.user_stag;
							mem.display_name = preInfo.basicUserTo.display_name;
							mem.person_pic = Utils
									.getHeaderUri(
											preInfo.basicUserTo.file_path,
											preInfo.basicUserTo.user_stag,
											preInfo.basicUserTo.personPic);

							member_chosed.add(mem);

							// position still indexes coor_list, which chooseGroup reads for the id
							// and title.
							chooseGroup(position);

						} catch (Exception e) {
							ToastUtils.show("获取成员信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取成员信息失败");
					}
				});
	}

	/**
	 * Loads a group's members in one request, copying each verifyBasicUserToList entry. Unlike
	 * getOrgMembers, it neither checks Utils.isOK nor requests further pages.
	 */
	protected void getCoGroupMembers(UserGroupTOList userGroupTOList,final int position) {
		RequestParams params = new RequestParams("id", userGroupTOList.id);
		SokeApi.loadData("getBasicUserToState2ByGroupId", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							PreGroupMember preGroupMember = GsonUtils
									.fromJson(responseBody,
											PreGroupMember.class);

							ConversationUserInfo mem;
							for (int i = 0; i < preGroupMember.verifyBasicUserToList
									.size(); i++) {
								mem = new ConversationUserInfo();
								mem.user_stag = preGroupMember.verifyBasicUserToList
										.get(i).user_stag;
								mem.display_name = preGroupMember.verifyBasicUserToList
										.get(i).display_name;
								mem.person_pic = Utils
										.getHeaderUri(
												preGroupMember.verifyBasicUserToList
														.get(i).file_path,
												preGroupMember.verifyBasicUserToList
														.get(i).user_stag,
												preGroupMember.verifyBasicUserToList
														.get(i).personPic);

								member_chosed.add(mem);
							}

							chooseGroup(position);

						} catch (Exception e) {
							// A parse failure here is only logged, so the screen stays open
							// without a toast.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取成员信息失败");
					}
				});

	}

	/**
	 * Loads an organization's members page by page, appending each page to member_chosed and
	 * calling itself until that list holds memberInfo.nums entries. For nums 45 with pages of 20,
	 * it requests pages 1, 2 and 3 and then calls chooseGroup. org and position are passed along
	 * so every later page asks for the same entry.
	 */
	protected void getOrgMembers(final OrgInfoToList org,final int position) {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("id", org.id);
		SokeApi.loadData("searchOrgMembersAlreadyJoin", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// A response that Utils.isOK rejects ends the load with a toast before
							// anything is parsed.
							if (Utils.isOK(responseBody)) {
								AudienceRangeManageInfo memberInfo = GsonUtils
										.fromJson(
												responseBody,
												AudienceRangeManageInfo.class);
								ConversationUserInfo mem;
								for (int i = 0; i < memberInfo
										.basicUserToList.size(); i++) {
									mem = new ConversationUserInfo();
									mem.user_stag = memberInfo
											.basicUserToList.get(i).user_stag;
									mem.display_name = memberInfo
											.basicUserToList.get(i).display_name;
									mem.person_pic = Utils
											.getHeaderUri(
													memberInfo
															.basicUserToList
															.get(i).file_path,
													memberInfo
															.basicUserToList
															.get(i).user_stag,
													memberInfo
															.basicUserToList
															.get(i).personPic);
									member_chosed.add(mem);
								}
								// The comparison uses member_chosed, which holds only this entry's
								// members because the click handler cleared it first.
								if (memberInfo.nums > member_chosed.size()) {
									currentPage++;
									getOrgMembers(org,position);
								} else {
									chooseGroup(position);
								}
							} else {
								ToastUtils.show("获取成员信息失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取成员信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取成员信息失败");

					}
				});

	}

	/**
	 * Packs the collected members and the tapped entry into a ConversationInfo and ends the
	 * activity with it. position must index the list that matches type.
	 */
	private void chooseGroup(int position) {
		ConversationInfo conversationInfo = new ConversationInfo();
		// Shifts type to a 1-based value: 0, 1 and 2 become 1, 2 and 3.
		conversationInfo.type = type + 1;
		conversationInfo.users = member_chosed;
		switch (type) {
		case 0:
			conversationInfo.id = org_list.get(position).id;
			conversationInfo.title = org_list.get(position).org_name;
			break;
		case 1:
			conversationInfo.id = cogroup_list.get(position).id;
			conversationInfo.title = cogroup_list.get(position).group_name;
			break;
		case 2:
			conversationInfo.id = coor_list.get(position).id;
			conversationInfo.title = coor_list.get(position).co_title;
			break;
		default:
			break;
		}
		Intent result = new Intent();
		result.putExtra("conversationInfo", conversationInfo);
		// The caller receives result code 5, with the info stored under the key conversationInfo.
		setResult(5, result);
		finish();
	}

	/**
	 * Collects every page of coor_list before showing it. If nums is 25 and each page holds 10,
	 * three requests run and the adapter is set once, after the third.
	 */
	private void getMyCoors() {
		RequestParams params = new RequestParams("page.currentPage",
				currentPage);
		SokeApi.loadData("getMyPreparationList", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							PreparationInfo preparationInfo = GsonUtils
									.fromJson(responseBody,
											PreparationInfo.class);

							coor_list.addAll(preparationInfo
									.coordinaryInfoTOList);

							// While fewer entries are held than the server's nums, the next page
							// is fetched through this same method.
							if (coor_list.size() < preparationInfo.nums) {
								currentPage++;
								getMyCoors();

							} else {
								listView.setAdapter(new MyAdapter(coor_list,
										ConversationGroupListUI.this));
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Resets the page counter left by the list load and drops
										// members left from an earlier tap, so the member fetch
										// starts from page 1 with an empty list.
										currentPage=1;
										member_chosed.clear();
										getCoMembers(coor_list.get(position),position);
									}
								});
							}
						} catch (Exception e) {
							ToastUtils.show("获取数据失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取数据失败");
					}
				});

	}

	/**
	 * Same paging pattern as getMyCoors, over cogroup_list. Neither a network failure nor a parse
	 * error shows a toast.
	 */
	private void getMyCoorGroups() {
		RequestParams params = new RequestParams("page.currentPage",
				currentPage);
		SokeApi.loadData("getMyJoinGroupUser", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							PreparationGroupInfo groupInfo = GsonUtils
									.fromJson(responseBody,
											PreparationGroupInfo.class);

							cogroup_list.addAll(groupInfo
									.userGroupTOList);

							// Recursion stops once the accumulated cogroup_list reaches
							// groupInfo.nums; only then are the adapter and click listener
							// attached.
							if (cogroup_list.size() < groupInfo.nums) {
								currentPage++;
								getMyCoorGroups();

							} else {
								listView.setAdapter(new MyAdapter(cogroup_list,
										ConversationGroupListUI.this));
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										currentPage=1;
										member_chosed.clear();
										getCoGroupMembers(cogroup_list.get(position),position);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

	}

	/**
	 * Same paging pattern, over org_list. An item tap leads to the paged getOrgMembers instead of
	 * a single member request.
	 */
	private void getMyOrgInfo() {

		RequestParams params = new RequestParams("page.currentPage",
				currentPage);
		SokeApi.loadData("myJoinOrgInfoList", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							OrgnazitionInfo orgnazitionInfo = GsonUtils
									.fromJson(responseBody,
											OrgnazitionInfo.class);
							org_list.addAll(orgnazitionInfo.orgInfoToList);

							if (org_list.size() < orgnazitionInfo.nums) {
								currentPage++;
								getMyOrgInfo();
							} else {
								listView.setAdapter(new MyAdapter(org_list,
										ConversationGroupListUI.this));
								listView.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										currentPage=1;
										member_chosed.clear();
										getOrgMembers(org_list.get(position),position);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A network failure is ignored, leaving the list empty.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Uses one row layout for all three kinds. The element class is chosen by the outer type
	 * field, so the list passed in must hold the matching class or the cast in getView fails.
	 */
	public class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when there is no view to recycle. The holder stored as its
			// tag saves the findViewById calls on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				TLog.log("mContext=" + mContext);
				convertView = View.inflate(mContext, R.layout.listview_item,
						null);
				convertView.findViewById(R.id.resource_type).setVisibility(
						View.GONE);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info1 = (TextView) convertView.findViewById(R.id.info1);
				holder.info2 = (TextView) convertView.findViewById(R.id.info2);

				// Only the title shows; resource_type, info1 and info2 are hidden once, when the
				// row is created.
				holder.info1.setVisibility(View.GONE);
				holder.info2.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			switch (type) {
			case 0:
				OrgInfoToList orgInfoToList = (OrgInfoToList) list
						.get(position);
				holder.title.setText(orgInfoToList.org_name);
				// An organization with state 2 gets the authed_org drawable at the right end of
				// its title.
				if(orgInfoToList.state==2){
					holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.authed_org), null);
				}
				break;
			case 1:
				UserGroupTOList groupTOList = (UserGroupTOList) list
						.get(position);
				holder.title.setText(groupTOList.group_name);
				break;
			case 2:
				CoordinaryInfoTOList coordinaryInfoTOList = (CoordinaryInfoTOList) list
						.get(position);
				holder.title.setText(coordinaryInfoTOList.co_title);

				break;
			default:
				break;
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView info1;
			TextView info2;
		}
	}

}
