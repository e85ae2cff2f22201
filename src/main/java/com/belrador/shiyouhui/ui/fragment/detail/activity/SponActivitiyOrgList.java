/*
 * Lists the organisations attached to a sponsored activity, paging through the base pager fragment
 * with the host SponedActivityDetail's spon_id sent as activity_id. Parsed pages are merged into
 * the base class's shared list and shown by an adapter that formats name and location and, for
 * organisations marked own, shows a button opening CreateListenFromActivityUI. Both the request
 * and the button cast getActivity() to SponedActivityDetail, so the fragment only works inside it.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.SponActivityOrgListInfo;
import com.belrador.shiyouhui.ui.activity.CreateListenFromActivityUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class SponActivitiyOrgList extends BasePagerFragment {
	private SponActivityOrgListInfo info;
	private MyAdapter adapter;
	/**
	 * Relative endpoint that getUrl returns unchanged.
	 */
	private String path = "getSponsorshipActivityOrgInfo";

	@Override
	protected String getUrl() {
		// Hides the base sort control whenever the URL is asked for, since this list has no sort
		// choices.
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Read from the host on every request, so the host must set spon_id before the first load.
		params.put("activity_id", ((SponedActivityDetail) getActivity()).spon_id);
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, SponActivityOrgListInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// A zero total shows the empty view with a no-organisations message instead of the list.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有限定机构");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.orgInActivityInfos);
			// Made once on the first non-empty page; later pages only notify, since the adapter
			// holds the same list object.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
			if (isLoadMore)
				isLoadMore = false;
		}
	}

	public class MyAdapter extends ListViewBaseAdapter<SponActivityOrgListInfo.OrgInActivityInfo> {
		/**
		 * Kept as a field, but getView reassigns it on every call before using it.
		 */
		Holder holder = null;

		public MyAdapter(List<SponActivityOrgListInfo.OrgInActivityInfo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.spon_activity_orglist_item, null);
				holder.org_name = (TextView) convertView.findViewById(R.id.org_name);
				holder.org_location = (TextView) convertView.findViewById(R.id.org_location);
				holder.create_live = (TextView) convertView.findViewById(R.id.create_live);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Null location parts are replaced in the entry itself, so province A, null city and
			// town C show AC, and the entry keeps the empty strings.
			SponActivityOrgListInfo.OrgInActivityInfo infoList = list.get(position);
			holder.org_name.setText("机构：" + infoList.orgName);
			// 缺失的地区字段按空串处理
			if (infoList.org_province == null)
				infoList.org_province = "";
			if (infoList.org_city == null)
				infoList.org_city = "";
			if (infoList.org_town == null)
				infoList.org_town = "";
			holder.org_location.setText("所在地：" + infoList.org_province + infoList.org_city + infoList.org_town);
			// The else branch hides the button again so a recycled row does not keep an earlier
			// entry's button.
			if (infoList.own) {
				holder.create_live.setVisibility(View.VISIBLE);
				holder.create_live.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The host's spon_id, id and limitType are read when the button is
						// clicked, not when the row is bound.
						Intent intent = new Intent(mContext, CreateListenFromActivityUI.class);
						intent.putExtra("activity_id", ((SponedActivityDetail) getActivity()).spon_id);
						intent.putExtra("activityId", ((SponedActivityDetail) getActivity()).id);
						intent.putExtra("limitType", ((SponedActivityDetail) getActivity()).info.limitType);
						startActivity(intent);
					}
				});
			} else {
				holder.create_live.setVisibility(View.GONE);
			}
			return convertView;
		}

		class Holder {
			TextView org_name, org_location, create_live;
		}
	}
}
