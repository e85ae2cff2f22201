/*
 * Shows the current user's invited evaluation groups for one activity as a paged, searchable list.
 * The inherited pager requests the path from getUrl with the page number and the host intent's
 * "id" extra. showListView parses each response into EvaActGroupsInfo and appends its groups to
 * the inherited list, which MyAdapter renders with a status label. Tapping a row opens
 * ActivityDetailUI in review mode with request code 1, and a result code of 5 from it triggers a
 * reload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaActGroupsInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class ActEvaReview extends BasePagerFragment<EvaActGroupsInfo.Groups> implements View.OnClickListener {

	private MyAdapter adapter;
	/**
	 * Relative endpoint handed to the base pager through getUrl.
	 */
	private String path = "activity/evaluate/getMyInviteActivities";
	private EvaActGroupsInfo info;

	@Override
	protected String getUrl() {
		return path;
	}

	/**
	 * Hides the parent rows of both sort controls, so only the search field and button remain, and
	 * makes the search button restart paging through reLoad.
	 */
	@Override
	protected void addOtherSearchCondition() {
		((View) order_type.getParent()).setVisibility(View.GONE);
		((View) order_file.getParent()).setVisibility(View.GONE);
		et.setHint("主题/组织单位");// 设置提示文字;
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
		params.put("page.currentPage", currentPage);
		// Activity id comes from the hosting screen's intent and defaults to 0 when the extra is
		// absent.
		params.put("id", getActivity().getIntent().getIntExtra("id", 0));
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		// A parse failure shows a toast and returns early, leaving the list and the adapter as
		// they were.
		try {
			info = GsonUtils.fromJson(result, EvaActGroupsInfo.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load or refresh drops old rows, while a load-more keeps them and appends.
		if (!isLoadMore)
			list.clear();
		// The empty view appears only when this page has no groups and nothing has built up. An
		// empty load-more page with earlier rows goes to the else branch instead.
		if (info.groups.size() == 0 && list.isEmpty()) {
			isLoadMore = false;
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The total is set from this page's group count, not from a server total.
			setTotal_nums(info.groups.size());
			list.addAll(info.groups);
			// The adapter and click listener are created once, on the first non-empty load; later
			// pages only notify.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// List positions are one ahead of list indexes, so position 1 maps to
						// list.get(0). A position past the list size is ignored.
						if (position > list.size())
							return;
						EvaActGroupsInfo.Groups activityInfoList = list.get(position - 1);
						Intent intent = new Intent(getActivity(), ActivityDetailUI.class);
						intent.putExtra("id", activityInfoList.activityId);
						// Opens the detail screen in review mode and passes the group id next to
						// the activity id.
						intent.putExtra("review", true);
						intent.putExtra("group_id", activityInfoList.id);
						startActivityForResult(intent, 1);
					}
				});
			}
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	class MyAdapter extends ListViewBaseAdapter<EvaActGroupsInfo.Groups> {
		/**
		 * One holder field is shared by every getView call and is reassigned on each call before
		 * it is used.
		 */
		MyAdapter.Holder holder = null;

		public MyAdapter(List<EvaActGroupsInfo.Groups> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// New rows are inflated only when no recycled view is given. The holder is kept in the
			// view tag so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_item, null);
				holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
				holder.create_org.setVisibility(View.GONE);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.range.setVisibility(View.GONE);
				holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final EvaActGroupsInfo.Groups infoList = list.get(position);

			holder.title.setText("主题：" + infoList.activityTitle);

			holder.org_rang.setText("评课年级：" + infoList.grade);
			holder.location.setText("评课学科：" + infoList.subject);
			// Only three states get a label; any other state leaves the time field unchanged.
			if ("INVITE".equals(infoList.state))
				holder.time.setText("状态：未审核");
			else if ("JOIN".equals(infoList.state))
				holder.time.setText("状态：已同意");
			else if ("REFUSE".equals(infoList.state))
				holder.time.setText("状态：已拒绝");
			return convertView;
		}

		class Holder {
			TextView title;
			TextView location, org_rang, create_org, range, time;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 5 from the detail screen reloads the list from the first page.
		if (resultCode == 5)
			reLoad();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
