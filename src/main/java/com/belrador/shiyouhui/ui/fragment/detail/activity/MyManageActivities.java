/*
 * Lists the evaluation activities the user manages. It gives the pager base class a request path
 * and paging/keyword parameters, and a showListView step that parses the JSON result into
 * EvaActivityListInfo and fills the shared list. Each row shows grades, subjects, range and
 * deadlines, plus close and group sign-up buttons chosen from the row's roleList. A confirmed
 * close posts to a separate endpoint and, on success, reloads the host activity's first three
 * pagers. Tapping a row opens ActivityDetailUI in manager mode, and every onResume reloads the
 * list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.EvaActivtyUI;
import com.belrador.shiyouhui.ui.activity.detail.UpdateActivityUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyManageActivities  extends BasePagerFragment<EvaActivityListInfo.Activities> implements View.OnClickListener{

	/**
	 * Relative endpoint path; getUrl hands it back unchanged.
	 */
	private String path="activity/evaluate/getMyManageActivity";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a static flag on AppCenterUI that other screens can read. It is set on every
		// creation and never cleared here.
		AppCenterUI.eva_state=true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void addOtherSearchCondition() {
		((View)order_type.getParent()).setVisibility(View.GONE);
		((View)order_file.getParent()).setVisibility(View.GONE);
		// This pager searches only by keyword, so the two order controls are hidden through their
		// parent containers. The search button reloads from scratch instead of paging further.
		et.setHint("主题/组织单位");
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// currentPage comes from the base class. The keyword is the current text of et, so an
		// empty field sends an empty filter.
		params.put("page.currentPage", currentPage);
		params.put("page.defaultString", et.getText());
		return params;
	}
	private EvaActivityListInfo info;
	private MyAdapter adapter;
	@Override
	protected void showListView() {
		// Stops the refresh indicator first, so it also stops when parsing fails below.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, EvaActivityListInfo.class);
		} catch (Exception e) {
			// On a parse failure the list and adapter are left as they were, so the previous rows
			// stay on screen.
			ToastUtils.show("数据异常");
			return;
		}
		if(!isLoadMore){
			// A fresh load replaces the rows. A load-more keeps them and appends the new page.
			list.clear();
		}
		// A total count of zero switches to the empty view, and neither list nor adapter is
		// touched.
		if(info.page.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.page.nums);
			list.addAll(info.activities);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				// The adapter and click listener are created only once. Later pages only notify
				// the adapter, which holds the same list instance.
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Row positions are offset by one from list indices. With 10 items,
						// position 10 maps to index 9, and the check keeps position-1 inside the
						// list for positive positions.
						if(position<=list.size()){
							EvaActivityListInfo.Activities activityInfoList=list.get(position-1);
							// users whose only role is group sign-up cannot open the detail page
							if(activityInfoList.roleList.size()==1){
								for (String item : activityInfoList.roleList) {
									// Only a single-role list holding exactly SIGNFOROTHER blocks
									// the click. A row with SIGNFOROTHER plus any other role still
									// opens the detail.
									if(item.equals("SIGNFOROTHER")){
										return;
									}									
								}
							}
							Intent intent=new Intent(getActivity(),ActivityDetailUI.class);
							intent.putExtra("id", activityInfoList.id);
							// The manager flag and org_id go along with the id so the detail
							// screen opens in manager mode.
							intent.putExtra("manager", true);
							intent.putExtra("org_id", activityInfoList.orgId);
							startActivity(intent);
						}						
					}
				});				
			}
			if(isLoadMore){
				// Clears the load-more flag after appending, so the next result is treated as a
				// fresh load unless the base class sets the flag again.
				isLoadMore=false;
			}
		}
			
	}
	
	

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}
	/**
	 * Binds each Activities item to a recycled row view and wires its buttons.
	 */
	class MyAdapter extends ListViewBaseAdapter<EvaActivityListInfo.Activities>{

		public MyAdapter(List<EvaActivityListInfo.Activities> list, Context context) {
			super(list, context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder=null;
			// Holder pattern: views are inflated and looked up once, then reused through the tag.
			if(convertView==null){
				holder=new Holder();
				convertView=View.inflate(mContext, R.layout.activity_item, null);
				holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
				holder.singn_up=(TextView) convertView.findViewById(R.id.sign_up);
				holder.singn_up.setVisibility(View.GONE);
				holder.sign_all=(TextView)convertView.findViewById(R.id.sign_all);
				holder.sign_all.setVisibility(View.GONE);
				holder.close=(TextView)convertView.findViewById(R.id.close);
				holder.close.setVisibility(View.GONE);
				holder.end_time.setVisibility(View.VISIBLE);
				holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
				holder.singn_up=(TextView) convertView.findViewById(R.id.sign_up);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			final EvaActivityListInfo.Activities infoList = list.get(position);
			holder.title.setText("主题："+infoList.title);
			// A limit of 0 means no limit and shows the unlimited label; 30 shows "30".
			holder.create_org.setText("报名人数："+(infoList.signLimitNum==0?"不限":(""+infoList.signLimitNum)));
			StringBuffer grades=new StringBuffer();
			// Joins grades with "、" and no trailing separator: ["A","B"] gives "A、B", and an empty
			// list gives an empty string.
			for (int i = 0; i < infoList.grades.size(); i++) {
				if(i==infoList.grades.size()-1){
					grades.append(infoList.grades.get(i));
				}else{
					grades.append(infoList.grades.get(i));
					grades.append("、");
				}
			}
			StringBuffer subjects=new StringBuffer();
			for (int i = 0; i < infoList.subjects.size(); i++) {
				if(i==infoList.subjects.size()-1){
					subjects.append(infoList.subjects.get(i));
				}else{
					subjects.append(infoList.subjects.get(i));
					subjects.append("、");
				}
			}
			holder.org_rang.setText("活动年级："+grades.toString());
			holder.location.setText("活动学科："+subjects.toString());
			// The range text depends on limitType. AREA joins province, city and town, dropping
			// nulls. ORG joins limitObjStrings only when that list is present. Any other value
			// leaves the label empty.
			if("NOTLIMIT".equals(infoList.limitType)){
				holder.range.setText("活动范围：不限");
			}else if("AREA".equals(infoList.limitType)){
				holder.range.setText("活动范围："+(infoList.locationProvince==null?"":infoList.locationProvince)
						+(infoList.locationCity==null?"":infoList.locationCity)+(infoList.locationTown==null?"":infoList.locationTown));
			}else if("ORG".equals(infoList.limitType)&&infoList.limitObjStrings!=null){
				StringBuffer sb=new StringBuffer();
				for (int i = 0; i < infoList.limitObjStrings.size(); i++) {
					if(i<(infoList.limitObjStrings.size()-1)){
						sb.append(infoList.limitObjStrings.get(i)+"、");
					}else{
						sb.append(infoList.limitObjStrings.get(i));
					}
				}
				holder.range.setText("活动范围："+sb.toString());
			}else{
				holder.range.setText("活动范围：");
			}
			// Hidden again on each bind because views are recycled. Without this, a button shown
			// for an earlier row would stay visible.
			holder.sign_all.setVisibility(View.GONE);
			holder.close.setVisibility(View.GONE);
			// CREATER shows the close/activate button and SIGNFOROTHER shows group sign-up. A row
			// can show both.
			for (String item : infoList.roleList) {
				if(item.equals("CREATER")){
					holder.close.setVisibility(View.VISIBLE);
				}
				if(item.equals("SIGNFOROTHER")){
					holder.sign_all.setVisibility(View.VISIBLE);
				}
			}
			holder.sign_all.setBackgroundResource(R.drawable.button_blue);
			holder.sign_all.setText("集体报名");
			holder.sign_all.setTextColor(Color.WHITE);
			// Group sign-up is not done on the device; the button only opens an information
			// dialog.
			holder.sign_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("该功能手机端暂未开放，请移步至网页端（www.portal.example）进行集体报名，敬请期待……");
					builder.setNegativeButton("确定", null);
					builder.show();

				}
			});
			// Closed activities get an activate button, which opens UpdateActivityUI with the
			// whole item and request code 1.
			if(infoList.isClose){
				holder.close.setBackgroundResource(R.drawable.button_blue);
				holder.close.setText("激活");
				holder.close.setTextColor(Color.WHITE);
				holder.close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent=new Intent(getActivity(),UpdateActivityUI.class);
						intent.putExtra("info", infoList);
						startActivityForResult(intent, 1);
					}
				});
			}else{
				holder.close.setBackgroundResource(R.drawable.button_blue);
				holder.close.setText("关闭");
				holder.close.setTextColor(Color.WHITE);
				holder.close.setClickable(true);
				// An open activity needs confirmation in a dialog before closeAct is called with
				// its id.
				holder.close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("您确定要关闭该活动吗？");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								closeAct(infoList.id);
							}
						});
						builder.show();
					}
				});
			}
			// Both deadlines use the server's preformatted strings as they are.
			holder.time.setText("投稿截止："+infoList.signEndTimeFormat);
			holder.end_time.setText("评课截止："+infoList.evaluateEndTimeFormat);
			return convertView;
		}
		/**
		 * Caches the row's views. The tag on the inflated view ties it to one row layout.
		 */
		class Holder{
			TextView create_org;
			TextView title;
			TextView location;
			TextView range;
			TextView time;
			TextView end_time;
			TextView org_rang;
			TextView singn_up;
			TextView sign_all;
			TextView close;
		}
		/**
		 * Posts the activity id to the close endpoint and interprets the state field of the JSON
		 * reply.
		 */
		private void closeAct(int id){
			RequestParams params=new RequestParams();
			params.put("activity.id", id);
			SokeApi.loadData("activity/evaluate/close", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try {
						String state=new JSONObject(new String(bytes)).getString("state");
						// State "1" reloads pagers 0 to 2. This cast only works when the fragment
						// is hosted by EvaActivtyUI and that adapter has at least three pagers.
						if("1".equals(state)){
							((EvaActivtyUI)getActivity()).adapter.pagers[0].reLoad();
							((EvaActivtyUI)getActivity()).adapter.pagers[1].reLoad();
							((EvaActivtyUI)getActivity()).adapter.pagers[2].reLoad();
						}else if("2".equals(state)){
							ToastUtils.show("您没有关闭权限");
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
					// Transport or HTTP failures show a network error and leave the list
					// unchanged.
					ToastUtils.show("网络异常");
				}
			});
		}
	}

	@Override
	public void onResume() {
		// Reloads every time the fragment resumes, so changes made in UpdateActivityUI or the
		// detail screen show on return.
		reLoad();
		super.onResume();
	}
}
