/*
 * Loads pages of the user's activity sign-ups and shows them in the base fragment's
 * pull-to-refresh list. getParams sends the base class's currentPage, and showListView parses
 * result, clears the shared list on a refresh and appends the page's sign-ups. The adapter is
 * created once and then only notified. MyAdpter binds each sign-up's title, name, phone, type and
 * sign code. Tapping a row opens URLPreviewUI with the activity's detail page and passes the
 * sign-up record along.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.MyJoinPublicActs;
import com.belrador.shiyouhui.ui.activity.URLPreviewUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 我参与的活动
 */
public class MyPublicJoinActivities extends BasePagerFragment {

	/**
	 * Replaced by each parsed response; only its page count and activitySigns are read.
	 */
	private MyJoinPublicActs info;
	private MyAdpter adapter;
	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/";
	private boolean isError = false;

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "activity/openActivity/mySign";
	}

	@Override
	protected RequestParams getParams() {
		// For currentPage 2 the request carries page.currentPage=2.
		return new RequestParams("page.currentPage",currentPage);
	}
	
	@Override
	protected void showListView() {
		// The refresh indicator is stopped before parsing, so it also stops when an error return
		// follows.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MyJoinPublicActs.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		
		if (info == null || info.page == null) {
			ToastUtils.show("数据异常");
			return;
		}
		// On a refresh the old rows are dropped only after the response is validated, so an
		// error return keeps the rows already shown.
		if(!isLoadMore){
			list.clear();
		}
		if (info.page.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您还没有参加任何活动");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The server's total count is passed to the base class.
			setTotal_nums(info.page.nums);

			// On a load-more the new page is appended after the rows already in the list; on a
			// refresh the list was cleared above.
			list.addAll(info.activitySigns);
			// The adapter wraps the same list object, so later responses only need a notify once
			// it exists.
			if (adapter!=null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdpter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
			}
			// The flag is reset so the next response counts as a refresh unless the base class
			// sets it again.
			if(isLoadMore){
				isLoadMore = false;
			}
		}
	}

	/**
	 * Shows the given option strings in a dialog titled 操作; the item callback is empty, so picking
	 * an item only closes the dialog.
	 */
	protected void showControls(String[] controls, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int index) {
			}
		});
		builder.show();
	}
	
	class MyAdpter extends ListViewBaseAdapter<MyJoinPublicActs.ActivitySigns> {
		/**
		 * Reassigned on every getView call, pointing at the holder of the row currently being
		 * bound.
		 */
		Holder holder = null;

		public MyAdpter(List<MyJoinPublicActs.ActivitySigns> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Lookups and visibility changes run only when a row is first inflated, because
			// recycled rows keep both through the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.public_act_mine_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);//主题
				convertView.findViewById(R.id.price).setVisibility(View.GONE);//价格
				holder.surface = (ImageView) convertView.findViewById(R.id.surface);//封面
				holder.surface.setVisibility(View.GONE);
				holder.location = (TextView) convertView.findViewById(R.id.location);//地点
				holder.time = (TextView) convertView.findViewById(R.id.time);//时间
				holder.time.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);
				
				holder.name=(TextView) convertView.findViewById(R.id.name);
				holder.type=(TextView) convertView.findViewById(R.id.type);
				holder.no=(TextView) convertView.findViewById(R.id.no);
				holder.phone=(TextView) convertView.findViewById(R.id.phone);

				// These four lines are set visible here, whatever the layout's defaults are.
				holder.type.setVisibility(View.VISIBLE);
				holder.name.setVisibility(View.VISIBLE);
				holder.no.setVisibility(View.VISIBLE);
				holder.phone.setVisibility(View.VISIBLE);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A sign-up whose activityInfo, attrs or activityInfo.type is null throws in the lines
			// below.
			final MyJoinPublicActs.ActivitySigns infoList = list.get(position);
			
			holder.title.setText("主题："+infoList.activityInfo.title);
			TLog.log("infoList.attrs="+infoList.attrs);
			holder.name.setText("报名姓名："+infoList.attrs.name);
			holder.phone.setText("报名电话："+infoList.attrs.phone);
			holder.type.setText("活动类型：" + infoList.activityInfo.type.name);
			holder.no.setText("报名码：" +infoList.signCode);
			// A new listener is set on each bind so it captures this row's sign-up and not the one
			// the recycled view showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,URLPreviewUI.class);
					// For an activityId of 42 the preview loads the absolute form of
					// "phoneOpenActivity?id=42"; the record goes along as "info", with "join" set
					// to true.
					intent.putExtra("content", ApiHttpClient.getAbsoluteApiUrl("phoneOpenActivity?id="+infoList.activityId));
					intent.putExtra("title", "活动详情");
					intent.putExtra("info", infoList);
					intent.putExtra("join", true);
					MyPublicJoinActivities.this.startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's views so a recycled row skips findViewById.
		 */
		class Holder {
			TextView title, price, location, time ,name,type,no,phone;
			ImageView surface;
		}
	}
}
