/*
 * Shows one lesson-group coordination plan in one of three modes, chosen by the integer "flag"
 * extra: 1 creates a plan, 2 edits one and 3 views one with its suggestion comments. Each mode
 * decides which controler buttons appear and where the inflated header form goes. Create mode
 * loads the group members straight away. Edit mode loads the plan and then the members. View mode
 * loads the plan and then pages in its comments. The charger spinner, the participant dialog and
 * commit share ch_name, ch_stag, membs and stags, which hold comma-separated participant names and
 * stags with the charger's entry at the front.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryPlan;
import com.belrador.shiyouhui.bean.CoordinaryPlanComment;
import com.belrador.shiyouhui.bean.CoordinaryPlanComments;
import com.belrador.shiyouhui.bean.CoordinaryPlanUser;
import com.belrador.shiyouhui.bean.PlanDetailInfo;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.createlisttenbystep.CreatePreFirstStep;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PreGroupPlanDetailUI extends BaseActivity implements View.OnClickListener{

	/**
	 * Read from the intent by getLayoutId, each defaulting to -1 when absent; any flag other than
	 * 1, 2 or 3 leaves the header form unattached.
	 */
	private int id;
	private int group_id;
	private int flag;
	
	/**
	 * Child 0 of this bar holds the screen title; child 2 is made visible and routed to onClick.
	 */
	private RelativeLayout title_bar;
	
	private EditText title;
	private EditText content;
	private Spinner charger;
	private TextView members;
	private TextView endtime;
	private TextView head_tv;
	private ListView listView;
	private LinearLayout controler;
	
	private PlanAdvicesAdapter adapter;
	
	private CoordinaryPlan planInfo;
	
	/**
	 * group_members is filled by getGroupMemberInfo and memb_names runs parallel to its user list;
	 * position is the charger's index in that list.
	 */
	private PreGroupMember group_members;
	private String[] memb_names;
	private String ch_name;
	private String ch_stag;
	private int position;
	
	/**
	 * Swallows the first spinner selection callback, which follows setSelection, so that the
	 * initial selection does not wipe the participants already loaded.
	 */
	private boolean first = true;
	
	/**
	 * The charger's name and stag are kept as the prefix of these buffers; for example, with
	 * ch_name "Li" and membs "Li,Wang", deleting from index 2 leaves just "Li".
	 */
	private StringBuffer membs = new StringBuffer();
	private StringBuffer stags = new StringBuffer();
	
	
	/**
	 * Accumulates comment pages; comments_currentpage is the next page initData requests, starting
	 * at 1.
	 */
	List<CoordinaryPlanComment> comments_list = new ArrayList<CoordinaryPlanComment>();
	int comments_currentpage = 1;
	
	/**
	 * The switch in initBarTint depends on flag, so these extras must be read here before it runs.
	 */
	@Override
	public int getLayoutId() {
		
		id = getIntent().getIntExtra("id", -1);
		group_id = getIntent().getIntExtra("group_id", -1);
		flag = getIntent().getIntExtra("flag", -1);
		
		return R.layout.pre_group_plan_detail;
	}
	
	/**
	 * Inflates the plan form as a separate view and configures its buttons and listeners per mode
	 * before any data arrives.
	 */
	@Override
	protected void initBarTint() {
		
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listview);
		View head = View.inflate(this, R.layout.pre_plan_info, null);
		
		title = (EditText) head.findViewById(R.id.title);
		content = (EditText) head.findViewById(R.id.content);
		charger = (Spinner) head.findViewById(R.id.charger);
		members = (TextView) head.findViewById(R.id.members);
		endtime = (TextView) head.findViewById(R.id.endtime);
		head_tv =(TextView) head.findViewById(R.id.head_tv);
		controler = (LinearLayout) head.findViewById(R.id.controler);
		
		switch (flag) {
		
		//发起
		case 1:
			((TextView)title_bar.getChildAt(0)).setText("发起计划");
			head_tv.setVisibility(View.GONE);
			((TextView)controler.getChildAt(0)).setText("确定");
			controler.getChildAt(0).setVisibility(View.VISIBLE);
			controler.getChildAt(0).setOnClickListener(this);
			
			members.setOnClickListener(this);
			endtime.setOnClickListener(this);
			
			((LinearLayout)main).addView(head,2);
			// Create mode has no existing plan, so it only needs the group members to fill the
			// charger spinner.
			getGroupMemberInfo();
			
			break;

			
		//修改
		case 2:
			members.setOnClickListener(this);
			endtime.setOnClickListener(this);
			head_tv.setVisibility(View.GONE);
			((TextView)title_bar.getChildAt(0)).setText("修改计划");
			
			((TextView)controler.getChildAt(1)).setText("确定");
			controler.getChildAt(1).setVisibility(View.VISIBLE);
			controler.getChildAt(1).setOnClickListener(this);
			
			((LinearLayout)main).addView(head,2);
			
			// In edit mode the form sits at index 2 of the main layout rather than in the list,
			// since no comments are shown.
			getPlanInfo();//获取计划信息
			break;
			
		//查看
		case 3:
			((TextView)title_bar.getChildAt(0)).setText("计划详情");
			// When the choosePlan extra is true, children 2 and 3 receive no text or listener, so
			// the screen stays read-only.
			boolean isChoose = getIntent().getBooleanExtra("choosePlan", false);
			if(!isChoose){
				((TextView)controler.getChildAt(2)).setText("执行");
				controler.getChildAt(2).setOnClickListener(this);
				
				((TextView)controler.getChildAt(3)).setText("建议");
				controler.getChildAt(3).setVisibility(View.VISIBLE);
				controler.getChildAt(3).setOnClickListener(this);
				
			}
			// In view mode the form is a list header, so it scrolls together with the comments.
			listView.addHeaderView(head);
			getPlanInfo();//获取计划信息
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Fetches the plan by id, then chains the next load: edit mode needs ch_name from setPlanInfo
	 * before the member list is built so the spinner can preselect the charger, and view mode
	 * needs planInfo.id for the comment query. A parse exception shows the same toast as a failed
	 * state.
	 */
	private void getPlanInfo() {
		SokeApi.loadData("selectCoordinaryPlanById.html?id="+id, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				
				try {
					if(Utils.isOK(responseBody)){
						planInfo = GsonUtils.fromJson(responseBody, PlanDetailInfo.class).coordinaryPlanInfo;
						TLog.log("planInfo="+planInfo);
						setPlanInfo();
						if(flag==2)
							getGroupMemberInfo();
						else
							initData();
					}else{
						ToastUtils.show("获取计划信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取计划信息失败");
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
	 * In edit mode this fills the editable fields and rebuilds stags with the charger (state 1)
	 * first and the state-0 users after it. For example, users A(state 0, s1), B(state 1, s2) and
	 * C(state 0, s3) give the members text "A,B,C" and stags "s2,s1,s3".
	 */
	private void setPlanInfo() {
		if(flag==2){
			title.setText(planInfo.title);
			content.setText(planInfo.recommend);
			// The server's date-time has a 'T' between the date and the time; a space replaces it
			// to match the picker's "yyyy-MM-dd HH:mm:ss" layout.
			endtime.setText(planInfo.latest_time.replace("T", " "));
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<planInfo.coordinaryPlanUsers.size();i++){
				CoordinaryPlanUser planUser = planInfo.coordinaryPlanUsers.get(i);
				if(i==0)
					sb.append(planUser.display_name);
				else
					sb.append(","+planUser.display_name);
				if(planUser.state==1){
					ch_name = planUser.display_name;
					ch_stag = planUser.user_stag;
					stags.append(planUser.user_stag);
				}
			}
			
			for(int i=0;i<planInfo.coordinaryPlanUsers.size();i++){
				CoordinaryPlanUser planUser = planInfo.coordinaryPlanUsers.get(i);
				if(planUser.state==0)
					stags.append(","+planUser.user_stag);
			}
			
			members.setText(sb.toString());
			
			return ;
		}
		
		// View mode locks the form: fields are disabled and restyled, and child 2 of each row is
		// hidden. The charger row is the exception, where the spinner is hidden and child 2
		// displays the charger's name.
		title.setText(planInfo.title);
		title.setEnabled(false);
		title.setTextColor(Color.BLACK);
		title.setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout)title.getParent()).getChildAt(2).setVisibility(View.GONE);
		charger.setVisibility(View.GONE);
		
		TextView ch = (TextView) ((LinearLayout)charger.getParent()).getChildAt(2);
		ch.setTextColor(Color.BLACK);
		content.setText(planInfo.recommend);
		content.setEnabled(false);
		content.setTextColor(Color.BLACK);
		((LinearLayout)content.getParent()).getChildAt(2).setVisibility(View.GONE);
		endtime.setText(planInfo.latest_time.replace("T", " "));
		endtime.setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout)endtime.getParent()).getChildAt(2).setVisibility(View.GONE);
		
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<planInfo.coordinaryPlanUsers.size();i++){
			CoordinaryPlanUser planUser = planInfo.coordinaryPlanUsers.get(i);
			if(i==0)
				buffer.append(planUser.display_name);
			else
				buffer.append(","+planUser.display_name);
			if(planUser.state==1)
				ch.setText(planUser.display_name);
		}
		
		members.setText(buffer.toString());
		members.setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout)members.getParent()).getChildAt(2).setVisibility(View.GONE);
	}

	/**
	 * Loads the group's users into two parallel arrays, names and stags. position becomes the
	 * index whose name equals ch_name; the loop does not break, so with duplicate names the last
	 * match wins. It stays 0 when ch_name is null, as in create mode. An empty list makes
	 * memb_names[position] throw, which is caught and shown as a data error.
	 */
	private void getGroupMemberInfo() {
		RequestParams params = new RequestParams("id", group_id);
		SokeApi.loadData("getGroupUsers.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				
				try {
					group_members = GsonUtils.fromJson(responseBody, PreGroupMember.class);
					memb_names = new String[group_members.groupUserTOBasicUserList.size()];
					final String[] user_stags = new String[group_members.groupUserTOBasicUserList.size()];
					position = 0;
					for(int i=0;i<memb_names.length;i++){
						memb_names[i] = group_members.groupUserTOBasicUserList.get(i).display_name;
						user_stags[i] = group_members.groupUserTOBasicUserList.get(i).user_stag;
						if(ch_name!=null&&memb_names[i].equals(ch_name)){
							position = i;
						}
					}
					
					// From here on, ch_name and ch_stag describe the spinner's preselected member,
					// even in create mode where nothing was set before.
					ch_name = memb_names[position];
					ch_stag = user_stags[position];
					
					charger.setAdapter(new ArrayAdapter<String>(PreGroupPlanDetailUI.this, R.layout.textview_normal, memb_names));
					
					membs.append(ch_name);
					// In edit mode stags was already filled by setPlanInfo with the charger first,
					// so only the other modes seed it here.
					if(flag!=2)
						stags.append(group_members.groupUserTOBasicUserList.get(position).user_stag);
					
					// After the first callback, picking a new charger resets both buffers to that
					// charger alone and clears the members text, so participants must be chosen
					// again.
					charger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if(first)
								first = false;
							else{
								members.setText("");
								// The callback's position parameter shadows the field, so the
								// outer instance is named explicitly.
								PreGroupPlanDetailUI.this.position = position;
								//清空流
								membs.delete(0, membs.length());
								stags.delete(0, stags.length());
								//set到相应的值
								ch_name = group_members.groupUserTOBasicUserList.get(position).display_name;
								ch_stag = group_members.groupUserTOBasicUserList.get(position).user_stag;
								membs.append(ch_name);
								stags.append(ch_stag);
								
								TLog.log("ch_name="+ch_name);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
					});
					
					charger.setSelection(position);
					
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络错误");
			}
		});
		
	}
	
	/**
	 * Requests the current page of comments and appends it. When the total reaches nums, or a page
	 * comes back empty, it sets a new adapter; otherwise it requests the next page recursively.
	 * For example, with nums 25 and 10 per page, sizes go 10, 20, 25 and the adapter is set after
	 * page 3. The empty-page check ends the loop if nums exceeds what the server returns.
	 */
	private void initData() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("page.currentPage", comments_currentpage);
		requestParams.put("page.coordinary_plan_id", planInfo.id);
		SokeApi.loadData("selectCoordinaryPlanComment.html", requestParams, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				try {
					CoordinaryPlanComments comments = GsonUtils.fromJson(responseBody, CoordinaryPlanComments.class);
					comments_list.addAll(comments.coordinaryPlanComments);
					if(comments_list.size()>=comments.nums||comments.coordinaryPlanComments.isEmpty()){
						adapter = new PlanAdvicesAdapter(comments_list, PreGroupPlanDetailUI.this); 
						listView.setAdapter(adapter);
					}else{
						comments_currentpage ++;
						initData();
					}
				} catch (Exception e) {
					ToastUtils.show("建议信息数据异常");
				}
				
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("获取建议信息失败");
			}
		});
	}
	
	/**
	 * Renders each comment in one of two row layouts. Comments whose stag matches the logged-in
	 * user's use layout1 and can be deleted with a long press; all others use layout.
	 */
	class PlanAdvicesAdapter extends ListViewBaseAdapter<CoordinaryPlanComment>{

		public PlanAdvicesAdapter(List<CoordinaryPlanComment> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The holder caches the row's child views so that recycled rows skip findViewById.
			if(convertView==null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.commends_item, null);
				holder.commend = (TextView) convertView.findViewById(R.id.commend);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.commend1 = (TextView) convertView.findViewById(R.id.commend1);
				holder.name1 = (TextView) convertView.findViewById(R.id.name1);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				holder.layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
				
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			final CoordinaryPlanComment comment = list.get(position);
			// Rows are recycled, so both branches set the layout visibility and the long-click
			// behaviour explicitly. Otherwise a row reused from the user's own comment would keep
			// its delete listener.
			if(comment.user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)){
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("您确定要删除这条评论吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletCommend(comment);
							}
						});
						builder.show();
						return true;
					}
				});
				holder.layout.setVisibility(View.GONE);
				holder.layout1.setVisibility(View.VISIBLE);
				holder.name1.setText(":"+comment.display_name);
				holder.commend1.setBackgroundResource(R.drawable.commend_mine);
				holder.commend1.setText(comment.content);
			}
			else {
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				holder.layout1.setVisibility(View.GONE);
				holder.layout.setVisibility(View.VISIBLE);
				holder.commend.setText(comment.content);
				holder.commend.setBackgroundResource(R.drawable.commend_other);
				holder.name.setText(comment.display_name+":");
			}
			holder.time.setText(comment.create_time.replace("T", " "));
			return convertView;
		}
		
		/**
		 * Deletes the comment by id on the server and, only when Utils.isOK accepts the response,
		 * removes it from the adapter's list and refreshes the rows.
		 */
		private void deletCommend(final CoordinaryPlanComment comment) {
			SokeApi.loadData("deleteCoordinaryPlanComment.html", new RequestParams("coordinaryPlanComment.id", comment.id), new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							list.remove(comment);
							notifyDataSetChanged();
						}else
							ToastUtils.show("删除失败");
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("删除失败");
					}
					
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
		}

		class Holder{
			TextView commend;
			TextView commend1;
			LinearLayout layout;
			LinearLayout layout1;
			TextView name;
			TextView name1;
			TextView time;
			
		}
	}
	
	
	/**
	 * Dispatches clicks by view id. btn3 hands the plan to CreatePreFirstStep with doPlan set,
	 * using request code 1.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn1:
			commit(1);
			break;
		case R.id.btn2:
			commit(2);
			break;
		case R.id.btn3:
			intent = new Intent(PreGroupPlanDetailUI.this, CreatePreFirstStep.class);
			intent.putExtra("planInfo", planInfo);
			intent.putExtra("doPlan", true);
			startActivityForResult(intent, 1);
			break;
		case R.id.members:
			chooseMembers();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.endtime:
			setLastTime();
			break;
		case R.id.btn4:
			// The suggestion dialog rejects empty text before calling addAdvice.
			AlertDialog.Builder builder = new AlertDialog.Builder(PreGroupPlanDetailUI.this);
			builder.setTitle("建议");
			View view = View.inflate(PreGroupPlanDetailUI.this, R.layout.edittext, null);
			final EditText editText = (EditText) view.findViewById(R.id.et);
			builder.setView(view);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(TextUtils.isEmpty(editText.getText()))
						ToastUtils.show("建议不能为空");
					else
						addAdvice(editText.getText().toString());
				}
			});
			builder.show();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * A result code of 1 from the launched step is passed back to this screen's caller as 1 and
	 * closes this screen, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1){
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * On success this clears the comments and resets to page 1, so initData reloads every page and
	 * a fresh adapter shows the new suggestion.
	 */
	protected void addAdvice(String advice) {
		RequestParams params = new RequestParams();
		params.put("coordinaryPlanComment.coordinary_plan_id", planInfo.id);
		params.put("coordinaryPlanComment.content", advice);
		SokeApi.loadData("insertCoordinaryPlanComment.html", params ,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						comments_list.clear();
						comments_currentpage = 1;
						initData();
					}else
						ToastUtils.show("提交失败");
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	/**
	 * Checks the fields in this order: title, participants, end time, date, then content. The
	 * parameter shadows the field flag; 1 means insert, and any other value means update.
	 */
	private void commit(final int flag) {
		String url;
		if(TextUtils.isEmpty(title.getText()))
			ToastUtils.show("标题不能为空");
		else if(TextUtils.isEmpty(members.getText()))
			ToastUtils.show("您还未选择参与人");
		else if(TextUtils.isEmpty(endtime.getText()))
			ToastUtils.show("您还未设置截止时间");
		else{
			// The end time is measured against midnight at the start of tomorrow; a negative
			// result from calDateDifferent is rejected.
			String currentTime = StringUtils.getTomorowData()+" 00:00:00";
			TLog.log("当前时间："+currentTime);
			long different = StringUtils.calDateDifferent(currentTime, endtime.getText().toString());
			if(different<0)
				ToastUtils.show("请选择今日之后的日期");
			else if(TextUtils.isEmpty(content.getText()))
				ToastUtils.show("您还未填写计划内容");
			else{
				RequestParams params = new RequestParams();
				// An insert uses the group_id from the intent, while an update takes the group id
				// and plan id from the loaded planInfo.
				if(flag==1){
					params.put("coordinaryPlan.lesson_group_id", group_id);
					url = "insertCoordinaryPlan.html";
				}else{
					params.put("coordinaryPlan.lesson_group_id", planInfo.lesson_group_id);
					params.put("coordinaryPlan.id", planInfo.id);
					url = "updateCoordinaryPlan.html";
				}
				params.put("coordinaryPlan.title", title.getText());
				params.put("coordinaryPlan.recommend", content.getText());
				params.put("coordinaryPlan.latest_time", endtime.getText());
				// The stags go to the server as one comma-separated string, with the charger
				// first.
				params.put("coordinaryPlan.user_stags", stags.toString());
				SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] h, byte[] response) {
						try {
							// The server's state code picks the outcome. 1 returns result 1 and
							// closes the screen, 2 reports no permission, 3 reports a failure, 4
							// reports a participant outside the group, and 5 reports that no
							// participant was chosen.
							String state= new JSONObject(new String(response)).getString("state");
							if("1".equals(state)){
								setResult(1);
								finish();
							}else if ("2".equals(state)) {
								ToastUtils.show("无权限");
							}else if ("3".equals(state)) {
								ToastUtils.show(flag==1?"发起计划失败":"修改计划失败");
							}else if ("4".equals(state)) {
								ToastUtils.show("参与人中存在非本备课组成员");
							}else if ("5".equals(state)) {
								ToastUtils.show("未选择参与人");
							}else
								ToastUtils.show("发起计划失败");
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据错误");
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
			}
		}
	}
	
	/**
	 * Builds the choice arrays from the group list minus the charger, who is the first user whose
	 * name matches ch_name. Entries before the charger keep their index and entries after it shift
	 * down by one. For example, with [A,B,C,D] and charger C, the dialog lists [A,B,D]. The flags
	 * start all false, so earlier picks are not prechecked.
	 */
	private void chooseMembers() {
		final String[] names = new String[group_members.groupUserTOBasicUserList.size()-1];
		final String[] stag = new String[group_members.groupUserTOBasicUserList.size()-1];
		final boolean[] flags = new boolean[names.length];
		
		// members other than the person in charge
		int loc = -1;
		for(int i=0;i<names.length+1;i++){
			if(loc<0){
				if(ch_name.equals(group_members.groupUserTOBasicUserList.get(i).display_name)){
					loc=i;
				}else{
					names[i] = group_members.groupUserTOBasicUserList.get(i).display_name;
					stag[i] = group_members.groupUserTOBasicUserList.get(i).user_stag;
				}
			}
			else{
				names[i-1] = group_members.groupUserTOBasicUserList.get(i).display_name;
				stag[i-1] = group_members.groupUserTOBasicUserList.get(i).user_stag;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择参与人");
		builder.setMultiChoiceItems(names, flags, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				flags[which] = isChecked;
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//先清除后面的数据只剩负责人
				membs.delete(ch_name.length(), membs.length());
				stags.delete(ch_stag.length(), stags.length());
				
				//再添加新选中的数据
				for(int i=0;i<flags.length;i++)
					if(flags[i]){
						membs.append(","+names[i]);
						stags.append(","+stag[i]);
					}
				
				members.setText(membs.toString());
			}
		});
		builder.show();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setLastTime(){
		long current_time = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(new Date(current_time));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, date);
		dateTimePicKDialog.dateTimePicKDialog(endtime);
	}

}
