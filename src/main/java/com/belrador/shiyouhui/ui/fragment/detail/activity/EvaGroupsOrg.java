/*
 * Shows an organization's evaluation groups page by page and lets the user assign lesson items
 * (shown as grade plus subject) to a group through a popup grid of checkboxes. setSetInfo splits
 * the supplied items into a map keyed by group id and a list of unassigned items. The row adapter
 * reads that map to show what each group is responsible for. The popup adapter moves items between
 * the map and the unassigned list and posts each move through setGroup. Pressing a row's button
 * first calls the server's rule check, and the popup opens only when the reply state is "1".
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActGroupsInfo;
import com.belrador.shiyouhui.bean.EvaActGroupsInfo.Groups;
import com.belrador.shiyouhui.bean.GroupsOfOrgInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class EvaGroupsOrg extends BasePagerFragment implements OnClickListener {
	
	
	/**
	 * Endpoint name that getUrl hands to the base pager for the paged list request.
	 */
	private String path = "selectEvaluateGroupOfOrg";
	private GroupsOfOrgInfo info;
	private MyAdapter adapter;
	private EvaActGroupsInfo setInfo;
	private boolean is_creater;
	//多选窗口
	private PopupWindow mul_select_pop;
	private GridView selects;
	private TextView end_time;
	private TextView select_all;
	private TextView select_non;
	private SelectsAdapter selectsAdapter;
	private EvaActGroups setFragment;
	private List<Groups> unSetGroups = new ArrayList<Groups>();
	/**
	 * Backing list of the popup grid, refilled each time the popup opens: the current group's
	 * items followed by all unassigned items.
	 */
	private List<Groups> selectsGroups = new ArrayList<Groups>();
	/**
	 * Maps an evaluation group id to the items assigned to it; items whose groupId is not positive
	 * go to unSetGroups instead.
	 */
	private Map<Integer, List<Groups>> materials = new HashMap<Integer, List<Groups>>();

	

	public EvaActGroupsInfo getSetInfo() {
		return setInfo;
	}

	/**
	 * Rebuilds both collections from scratch: items with groupId 7, 7, 0 give materials {7: [a,
	 * b]} and unSetGroups [c]. A null argument keeps the previous contents. If the row adapter
	 * already exists it is refreshed so the "负责" text follows the new data.
	 */
	public void setSetInfo(EvaActGroupsInfo setInfo) {
		this.setInfo = setInfo;
		if (setInfo != null) {
			materials.clear();
			unSetGroups.clear();
			for (int i = 0; i < setInfo.groups.size(); i++) {
				Groups group = setInfo.groups.get(i);
				if (group.groupId > 0) {
					List<Groups> assigned;
					if (materials.containsKey(group.groupId)) {
						assigned = materials.get(group.groupId);
					} else {
						assigned = new ArrayList<Groups>();
						materials.put(group.groupId, assigned);
					}
					assigned.add(group);
				} else {
					unSetGroups.add(group);
				}
			}
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	public void setSetFragment(EvaActGroups setFragment) {
		this.setFragment = setFragment;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void addOtherSearchCondition() {
		// Builds the multi-select popup once, during the base fragment's search-condition setup.
		is_creater = getActivity().getIntent().getBooleanExtra("manager", false);
		View mul_select_pop_view = View.inflate(getActivity(), R.layout.mul_select_pop, null);
		mul_select_pop_view.findViewById(R.id.bottom_view).setVisibility(View.VISIBLE);
		selects = (GridView) mul_select_pop_view.findViewById(R.id.list);
		selects.setNumColumns(3);
		end_time = (TextView) mul_select_pop_view.findViewById(R.id.end_time);
		select_all = (TextView) mul_select_pop_view.findViewById(R.id.select_all);
		select_non = (TextView) mul_select_pop_view.findViewById(R.id.select_non);
		end_time.setOnClickListener(this);
		select_all.setOnClickListener(this);
		select_non.setOnClickListener(this);
		// Clears a picked end time that lies before the current time; the cleared text fires the
		// watcher again, but the empty check stops it there.
		end_time.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(end_time.getText())){
					String currentTime = StringUtils.getCurTimeStr();
					TLog.log("当前时间："+currentTime);
					if(StringUtils.calDateDifferent(currentTime, end_time.getText().toString())<0){
						ToastUtils.show("需选择当前时间之后的时间");
						end_time.setText("");
					}
				}
			}
		});
		selectsAdapter = new SelectsAdapter(selectsGroups , getActivity());
		selects.setAdapter(selectsAdapter);
		((TextView)mul_select_pop_view.findViewById(R.id.tv)).setText("设置");
		// Tapping the popup's root view dismisses it.
		mul_select_pop_view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mul_select_pop.dismiss();
			}
		});
		// Full-screen, focusable window; the non-null background lets outside touches and the back
		// key dismiss it on older platform versions.
		mul_select_pop = new PopupWindow(mul_select_pop_view , LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		mul_select_pop.setFocusable(true);
		mul_select_pop.setOutsideTouchable(true);
		mul_select_pop.setBackgroundDrawable(new BitmapDrawable());
		sort.setVisibility(View.GONE);
	}

	@Override
	protected RequestParams getParams() {
		// Sends the pager's current page and the organization id from the intent, which defaults
		// to 0.
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("id", getActivity().getIntent().getIntExtra("org_id", 0));
		return params;
	}

	@Override
	protected void showListView() {
		// Parses the raw response; on a parse failure it shows a toast and returns, leaving the
		// list unchanged.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, GroupsOfOrgInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			return;
		}
		// A refresh replaces the rows, while a load-more appends to them.
		if(!isLoadMore){
			list.clear();
		}
		// A zero total shows the empty view instead of the list.
		if(info.nums == 0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("组织机构暂无评课组");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.evaluateLessonGroups);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new MyAdapter(list , getActivity());
				listView.setAdapter(adapter);
			}
			if(isLoadMore){
				isLoadMore = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.end_time://弹出日期时间选择框
			// Seeds the date-time picker with the current time in the same pattern that the picker
			// writes back into end_time.
			long current_time = System.currentTimeMillis();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = dateFormat.format(new Date(current_time));
			DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(getActivity(), date);
			dateTimePicKDialog.dateTimePicKDialog(end_time);
			break;
		case R.id.select_all:
			selectsAdapter.selecAll();
			break;
		case R.id.select_non:
			selectsAdapter.selecNone();
			break; 
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 5 reloads the list.
		if(resultCode == 5){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Posts one item-to-group assignment; callers pass -1 as group_id to unassign. Callers update
	 * their local collections without waiting for this response, and this method only reports
	 * non-success states by toast.
	 */
	private void setGroup(int id ,int group_id){
		RequestParams params = new RequestParams();
		params.put("group.id", id);
		params.put("group.groupId", group_id);
		SokeApi.loadData("activity/evaluate/setGroup" , params , new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String state = new JSONObject(new String(responseBody)).getString("state");
					// State "1" needs no action, "3" means insufficient balance, and any other
					// state or an unparsable body is reported as a failure.
					if("1".equals(state)){
						
					}else if("3".equals(state)){
						ToastUtils.show("账户余额不足");
					}else{
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	class SelectsAdapter extends ListViewBaseAdapter{
		
		/**
		 * Id of the evaluation group being edited; it is set before the popup is shown and used as
		 * the map key for every change.
		 */
		private int group_id;

		public void setCurrentGroupId(int id){
			this.group_id = id;
		}
		
		public SelectsAdapter(List list, Context context) {
			super(list, context);
		}
		
		/**
		 * Sends one request per unassigned item, moves all of them into the current group, and
		 * refreshes both the grid and the row list. For example, unassigned [x, y] with group 4
		 * holding [a] gives two requests and materials {4: [a, x, y]}.
		 */
		public void selecAll(){
			List<Groups> assigned;
			if(materials.containsKey(group_id)){
				assigned = materials.get(group_id);
			}else{
				assigned = new ArrayList<Groups>();
				materials.put(group_id, assigned);
			}
			for(Groups group : unSetGroups){
				setGroup(group.id , group_id);
			}
			assigned.addAll(unSetGroups);
			unSetGroups.clear();
			notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Unassigns each of the current group's items with -1 and appends them to unSetGroups. It
		 * also creates an empty entry when none exists, so that row then shows "负责：" with no names
		 * rather than "负责：未设置".
		 */
		public void selecNone(){
			List<Groups> assigned;
			if(materials.containsKey(group_id)){
				assigned = materials.get(group_id);
			}else{
				assigned = new ArrayList<Groups>();
				materials.put(group_id, assigned);
			}
			for(Groups group : assigned){
				setGroup(group.id , -1);
			}
			unSetGroups.addAll(assigned);
			assigned.clear();
			notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Inflates a fresh view on every call and ignores convertView, so each checkbox gets
			// its own listener.
			View view = View.inflate(mContext, R.layout.mul_select_item, null);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
			final Groups value = (Groups) list.get(position);
			cb.setText(value.grade+value.subject);
			// The checked state comes from membership in unSetGroups: any shown item not in that
			// list belongs to the current group.
			if(unSetGroups.contains(value)){
				cb.setChecked(false);
			}else{
				cb.setChecked(true);
			}
			cb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					List<Groups> assigned;
					if(materials.containsKey(group_id)){
						assigned = materials.get(group_id);
					}else{
						assigned = new ArrayList<Groups>();
						materials.put(group_id, assigned);
					}
					// When the listener runs, isChecked already reflects the state after the
					// click.
					if(cb.isChecked()){
						unSetGroups.remove(value);
						assigned.add(value);
						setGroup(value.id , group_id);
						// Only the row list is refreshed; the checkbox already shows its new
						// state.
						adapter.notifyDataSetChanged();
					}else{
						unSetGroups.add(value);
						assigned.remove(value);
						setGroup(value.id , -1);
						adapter.notifyDataSetChanged();
					}
				}
			});
			return view;
		}
	}

	class MyAdapter extends ListViewBaseAdapter{

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// The usual view-holder reuse: views are looked up once and then cached in the tag.
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.eva_act_group_of_org_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.materail = (TextView) convertView.findViewById(R.id.materail);
				holder.bt = (TextView) convertView.findViewById(R.id.bt);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				// The state and end-time views are hidden for every row.
				holder.state.setVisibility(View.GONE);
				holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
				holder.end_time.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			final GroupsOfOrgInfo.EvaluateLessonGroups info = (GroupsOfOrgInfo.EvaluateLessonGroups) list.get(position);
			holder.bt.setVisibility(View.VISIBLE);
			holder.bt.setText("设置");
			holder.title.setText(info.evaluate_group_name);
			// Joins the group's items with "、", for example [初一语文, 初二数学] gives "负责：初一语文、初二数学".
			if(materials.containsKey(info.id)){
				List<Groups> groups = materials.get(info.id);
				StringBuffer sb = new StringBuffer();
				for(int i = 0 ; i < groups.size() ; i++){
					Groups group = groups.get(i);
					if(i == groups.size() -1){
						sb.append(group.grade+group.subject);
					}else{
						sb.append(group.grade+group.subject+"、");
					}
				}
				holder.materail.setText("负责："+sb.toString());
			}else{
				holder.materail.setText("负责：未设置");
			}
			holder.bt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checks the activity's rules on the server, using the activity id from the
					// intent, before allowing any assignment.
					RequestParams params = new RequestParams("activity.id" , Integer.valueOf(getActivity().getIntent().getIntExtra("id", 0)));
					SokeApi.loadData("activity/evaluate/checkRules", params,new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String state = new JSONObject(new String(responseBody)).getString("state");
								if("1".equals(state)){
									// Points the popup at this row's group and rebuilds its list,
									// with this group's items first and the unassigned ones after.
									selectsAdapter.setCurrentGroupId(info.id);
									selectsGroups.clear();
									if(materials.containsKey(info.id)){
										selectsGroups.addAll(materials.get(info.id));
									}
									selectsGroups.addAll(unSetGroups);
									selectsAdapter.notifyDataSetChanged();
									// Anchors the popup to the host's main view, so the host must
									// be a BaseActivity.
									mul_select_pop.showAtLocation(((BaseActivity)getActivity()).main, Gravity.CENTER, 0, 0);
								}else if("2".equals(state)){
									Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle("提示");
									builder.setMessage("您的评价项还未完善，请先完善评价项");
									builder.setPositiveButton("确定", null);
									builder.show();
								}else{
									ToastUtils.show("数据异常");
								}
							} catch (Exception e) {
								ToastUtils.show("数据异常");
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
				}
			});
			// Tapping the row itself opens the group detail screen for this group id.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext , EvaGroupDetailInfoUI.class);
					intent.putExtra("id", info.id);
					mContext.startActivity(intent);
				}
			});
			return convertView;
		}
		
		class Holder{
			TextView title;
			TextView materail;
			TextView bt;
			TextView state;
			TextView end_time;
		}
	}
}
