/*
 * Lists the lesson-preparation groups of one organization and lets the user act on each row:
 * remove the group, change its type, clear a reviewer slot, or pick a member as first or second
 * reviewer. The overrides feed the inherited paging fragment: getUrl and getParams describe the
 * request, and showListView turns the inherited result string into rows of list. Row actions post
 * to server endpoints; on success most of them call reLoad to fetch the list again, while group
 * removal drops the row locally. Picking a reviewer fetches organization members page by page into
 * the shared members list, then shows a single-choice dialog whose choice is kept in mem_position
 * until confirmed.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AudienceRangeManageInfo;
import com.belrador.shiyouhui.bean.OrgManageGroupList;
import com.belrador.shiyouhui.bean.OrgManageGroupList.LessonGroup;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 机构详情-管理-管理组
 * 
 */
public class OrgManageGroups extends BasePagerFragment {
	/**
	 * Last parsed page response; replaced on every showListView call.
	 */
	private OrgManageGroupList info;
	
	/**
	 * Created on the first non-empty page and only notified after that.
	 */
	private MyAdapter adapter;
	/**
	 * Read from the hosting activity's "orgid" intent extra, -1 if absent; used both for the group
	 * list and for the member search.
	 */
	private int org_id;
	/**
	 * Page counter for the member search; advanced by getMembers and reset to 1 before each picker
	 * opens.
	 */
	private int member_page = 1;
	/**
	 * Members accumulated across all pages of one picker session; cleared before each new session.
	 */
	private List<SharePersonInfo.BasicUserToList> members = new ArrayList<SharePersonInfo.BasicUserToList>();
	/**
	 * Index chosen in the picker dialog; -1 means nothing chosen yet.
	 */
	private int mem_position = -1;

	@Override
	protected String getUrl() {
		// getUrl also does setup: it hides the sort control and reads org_id, which getParams then
		// sends.
		sort.setVisibility(View.GONE);
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		return "getPreparationLessonOfOrg";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("org_id", org_id);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure only a toast is shown; list and views keep their previous state.
			info = GsonUtils.fromJson(result,
					OrgManageGroupList.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		// A refresh replaces the rows, a load-more appends to them.
		if(!isLoadMore){
			list.clear();
		}
		// With zero groups the empty view replaces the list; list has already been cleared unless
		// this was a load-more.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何备课组");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.lessonGroup);
			// isLoadMore is reset only here, once an existing adapter has been notified of the
			// appended rows.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore=false;
				}
			} else {
				// The first non-empty page builds the adapter and removes row dividers.
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.getRefreshableView().setDividerHeight(0);
			}
		}
	}

	/**
	 * Renders group rows and holds the server actions; it shares org_id, members, member_page and
	 * mem_position with the fragment.
	 */
	class MyAdapter extends ListViewBaseAdapter<OrgManageGroupList.LessonGroup> {

		public MyAdapter(List<LessonGroup> list, Context mContext) {
			super(list, mContext);
		}

		/**
		 * Caches a row's views so recycled rows skip findViewById.
		 */
		class Holder {
			TextView group_name;
			TextView creater;
			TextView first_reviewer,second_reviewer;
			TextView set_first, set_second;
			TextView group_type;
			TextView change_type;
			TextView delete_second,delete_first;
			TextView creat_time;
			TextView delete_group;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.org_group_manage_item, null);
				holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
				holder.creater = (TextView) convertView.findViewById(R.id.creater);
				holder.first_reviewer = (TextView) convertView.findViewById(R.id.first_reviewer);
				holder.set_first = (TextView) convertView.findViewById(R.id.set_first);
				holder.second_reviewer = (TextView) convertView.findViewById(R.id.second_reviewer);
				holder.group_type = (TextView) convertView.findViewById(R.id.group_type);
				holder.change_type = (TextView) convertView.findViewById(R.id.change_type);
				holder.delete_second = (TextView) convertView.findViewById(R.id.delete_second);
				holder.delete_first = (TextView) convertView.findViewById(R.id.delete_first);
				holder.set_second = (TextView) convertView.findViewById(R.id.set_second);
				holder.creat_time = (TextView) convertView.findViewById(R.id.creat_time);
				holder.delete_group = (TextView) convertView.findViewById(R.id.delete_group);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// group and position are captured final so each listener below acts on the row bound
			// now; listeners are set again on every bind, so a recycled view never keeps another
			// row's group.
			final LessonGroup group=list.get(position);
			holder.group_name.setText(group.group_name);
			holder.delete_group.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("您是否要将"+group.group_name+"备课组移出该机构");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletGroup(group,position);
							
						}
					});
					builder.show();
					
				}
			});
			holder.change_type.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("修改备课组类型");
					// The chosen label itself is sent as the new group_type, not its index.
					final String[] grouptypes={"普通组","核心组","中心组","骨干组"};
					builder.setItems(grouptypes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							changeGroupType(group.id,org_id,grouptypes[i]);
							
						}
					});
					builder.show();
					
				}
				
			});
			holder.creater.setText("创建者："+group.display_name);
			holder.group_type.setText("备课组类型："+group.group_type);
	// An empty first_verify_user_stag means no first reviewer: the button reads "设定" and the
	// delete control is hidden; otherwise deleting sends slot 1 with the current stag. The
	// containers of both reviewer texts are hidden right after, in either case.
	if(TextUtils.isEmpty(group.first_verify_user_stag)){
				holder.first_reviewer.setText("第一审稿人：暂无");	
				holder.set_first.setText("设定");
				holder.delete_first.setVisibility(View.GONE);
			}else{
				holder.delete_first.setVisibility(View.VISIBLE);
				holder.delete_first.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleteVerify(group.id, 1, group.first_verify_user_stag);
						
					}
				});
				holder.set_first.setText("变更");
				holder.first_reviewer.setText("第一审稿人："+(group.first_name==null?"暂无":group.first_name));
			}
			((View) holder.first_reviewer.getParent()).setVisibility(View.GONE);
			((View) holder.second_reviewer.getParent()).setVisibility(View.GONE);
			// Same rules as the first slot, with slot 2 and second_verify_user_stag.
			if(TextUtils.isEmpty(group.second_verify_user_stag)){
				holder.second_reviewer.setText("第二审稿人：暂无");
				holder.set_second.setText("设定");
				holder.delete_second.setVisibility(View.GONE);
			}else{
				holder.delete_second.setVisibility(View.VISIBLE);
				holder.delete_second.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleteVerify(group.id, 2, group.second_verify_user_stag);
						
					}
				});
				holder.set_second.setText("变更");
				holder.second_reviewer.setText("第二审稿人："+(group.second_name==null?"暂无":group.second_name));
			}
			// Both set buttons start a fresh picker session (page 1, no choice, empty members)
			// before fetching members for this group and slot.
			holder.set_first.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					member_page=1;
					mem_position=-1;
					members.clear();
					getMembers(group.id, 1);
					
				}
			});
			holder.set_second.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					member_page=1;
					mem_position=-1;
					members.clear();
					getMembers(group.id, 2);
					
				}
			});
			// Turns the "T" separator of an ISO-style date-time into a space for display.
			holder.creat_time.setText(group.create_time.replace("T", " "));
			return convertView;
		}
		/**
		 * Success needs a "results" field that parses as a JSON object whose "state" is "1"; any
		 * other shape, or a parse error, shows the failure toast.
		 */
		private void changeGroupType(int id, int orgId, final String grouptype) {
			RequestParams params=new RequestParams();
			params.put("lessonGroup.id", id);
			params.put("lessonGroup.org_id", orgId);
			params.put("lessonGroup.group_type", grouptype);
			SokeApi.loadData("chengeLessonGroupInFo.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try {
						JSONObject js=new JSONObject(new String(bytes));
						if(js.has("results")){
							JSONObject js2=new JSONObject(js.getString("results"));
							if(js2.has("state")&&"1".equals(js2.getString("state"))){
								reLoad();
							}else{
								ToastUtils.show("修改失败");
							}
						}else{
							ToastUtils.show("修改失败");
						}
					} catch (Exception e) {
						ToastUtils.show("修改失败");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					ToastUtils.show("网络异常");
				}
			});
		}
		/**
		 * On success the row is removed locally by its captured group instead of reloading the
		 * list.
		 */
		protected void deletGroup(final LessonGroup group,final int position) {
			SokeApi.loadData("removeLessonGroupInOrg", new RequestParams("lessonGroup.id", Integer.valueOf(group.id)), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try {
						if(Utils.isOK(bytes)){
							list.remove(group);
							notifyDataSetChanged();
						}else{
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						ToastUtils.show("操作失败");
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					ToastUtils.show("网络异常");
				}
			});
			
		}
		/**
		 * type is 1 or 2 for the first or second reviewer. State "3" means the server refuses to
		 * delete until the second reviewer is gone.
		 */
		protected void deleteVerify(int id,int type, String user_stag) {
				RequestParams params=new RequestParams();
				params.put("id", id);
				params.put("type", type);
				params.put("user_stag", user_stag);
				SokeApi.loadData("deleteVerifyUserStag", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							JSONObject js=new JSONObject(new String(bytes));
							String state=js.getString("state");
							if("1".equals(state)){
								reLoad();
							}else if("3".equals(state)){
								ToastUtils.show("请先删除第二审稿人");
							}else{
								ToastUtils.show("操作失败");
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("操作失败");
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						ToastUtils.show("网络异常");
					}
				});
		}
		/**
		 * Members are searched by org_id; id and type are only carried through the recursive page
		 * fetches to the final setVerify call. Example: with 10 members per page and nums of 25,
		 * pages 1, 2 and 3 are requested and the dialog lists 25 names.
		 */
		protected void getMembers(final int id,final int type) {
				RequestParams params=new RequestParams();
				params.put("page.currentPage", member_page);
				params.put("id", org_id);
				SokeApi.loadData("searchOrgMembersAlreadyJoin", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							if(Utils.isOK(bytes)){
								AudienceRangeManageInfo memberInfo=GsonUtils.fromJson(bytes, AudienceRangeManageInfo.class);
								members.addAll(memberInfo.basicUserToList);
								// Keeps fetching while the server total exceeds what has been
								// gathered so far.
								if(memberInfo.nums>members.size()){
									member_page++;
									getMembers(id, type);
								}else{
									//弹出dialog 显示members
									String[] mem_names=new String[members.size()];
									for (int j = 0; j < mem_names.length; j++) {
										mem_names[j]=members.get(j).display_name;
									}
									AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
									builder.setTitle(type==1?"选择第一审稿人":"选择第二审稿人");
									// Checked item -1 preselects nothing; each tap only records
									// the index, and nothing is sent until the positive button.
									builder.setSingleChoiceItems(mem_names, -1, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mem_position=which;
											
										}
									});
									builder.setNegativeButton("取消", null);
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// nothing selected yet
											if(mem_position<0||mem_position>=members.size()){
												return;
											}
											// Sends the chosen member's user_stag for this group
											// and slot.
											setVerify(type, members.get(mem_position).user_stag, id);
											
										}
									});
									builder.show();
								}
							}else{
								ToastUtils.show("获取成员信息失败");
							}
						} catch (Exception e) {
							ToastUtils.show("获取成员信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						ToastUtils.show("获取成员信息失败");
					}
				});
			}	
		
	}
	/**
	 * Both reviewer slots go through this one endpoint. "type" carries 1 or 2 to tell them
	 * apart.
	 */
	private void setVerify(int type,String user_stag,int id){
		RequestParams params = new RequestParams();
		// This endpoint names the group id "group_id", where the others use "id" or
		// "lessonGroup.id".
		params.put("group_id", id);
		params.put("user_stag", user_stag);

		params.put("type", type);
		SokeApi.loadData("setSecondVerify", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						try {
							// Success is decided by Utils.isOK; reLoad then refetches the rows so
							// the new reviewer shows.
							if (Utils.isOK(bytes)) {

								reLoad();

							} else {
								ToastUtils.show("设置失败");
							}

						} catch (Exception e) {
							ToastUtils.show("设置失败");
							e.printStackTrace();
							
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes,
							Throwable throwable) {
						ToastUtils.show("网络异常");
					}
				});
	}

}
