/*
 * Shows the paged list of organizations that belong to one alliance, using the paging, refresh and
 * empty-view fields inherited from BasePagerFragment. The base class builds the request from
 * getUrl and getParams, then calls showListView once the response text is in result. The alliance
 * id is read from the host activity's intent extras; it goes into both the request and the detail
 * screen opened on tap. Returning from that screen with request code 1 triggers reLoad, so the
 * list refreshes after the user looks at an organization's resources.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgsInUnionInfo;
import com.belrador.shiyouhui.ui.activity.detail.ResOfOrgInUnionUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 联盟下的学校列表
 *
 */
public class OrgsInUnionList extends BasePagerFragment {

	private OrgListAdapter adapter;

	private OrgsInUnionInfo orgsInfo;

	@Override
	protected String getUrl() {
		// Hiding the sort control happens here as a side effect of supplying the URL, because this
		// list has no sort options.
		sort.setVisibility(View.GONE);
		return "getTwoLevelMenuOfAllianceResource";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Falls back to -1 when the host intent carries no alliance_id extra.
		params.put("alliance_id", getActivity().getIntent().getIntExtra("alliance_id", -1));
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		// The refresh indicator is stopped before parsing, so a failed parse does not leave it
		// spinning.
		listView.onRefreshComplete();
		try {
			orgsInfo = GsonUtils.fromJson(result, OrgsInUnionInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			// On a parse failure the list and views are left as they were.
			return;
		}
		// A fresh load replaces the rows; a load-more appends the next page to them.
		if (!isLoadMore) {
			list.clear();
		}
		// nums is the server's total count; zero switches to the empty view.
		if (orgsInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("数据异常");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(orgsInfo.nums);
			list.addAll(orgsInfo.orgAllianceToList);
			// The adapter and click listener are created once on the first non-empty load; later
			// loads only notify the adapter.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new OrgListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Clicked positions run one ahead of list indexes, so the row is
						// list.get(position - 1). This check leaves out positions past the last
						// row.
						if (position <= list.size()) {// 防止点击上拉刷新view
							Intent intent = new Intent(getActivity(), ResOfOrgInUnionUI.class);
							intent.putExtra("alliance_id", getActivity().getIntent().getIntExtra("alliance_id", -1));
							intent.putExtra("org_id", ((OrgsInUnionInfo.OrgAllianceTo) list.get(position - 1)).id);
							intent.putExtra("manager", getActivity().getIntent().getBooleanExtra("manager", false));
							startActivityForResult(intent, 1);
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return with request code 1 reloads, whatever the result code.
		if (requestCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class OrgListAdapter extends ListViewBaseAdapter<OrgsInUnionInfo.OrgAllianceTo> {

		public OrgListAdapter(List<com.belrador.shiyouhui.bean.OrgsInUnionInfo.OrgAllianceTo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.union_res_firstlist, null);
				holder.local = (TextView) convertView.findViewById(R.id.local);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.mem_nums = (TextView) convertView.findViewById(R.id.mem_nums);
				holder.res_nums = (TextView) convertView.findViewById(R.id.res_nums);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			OrgsInUnionInfo.OrgAllianceTo info = list.get(position);
			holder.name.setText(info.org_name);
			holder.user_name.setText("负责人：" + info.display_name);

			// Location parts are nested: the city is added only if the province is present, and
			// the town only if the city is too. For example, province "A", empty city and town "C"
			// give "A".
			String location = "";
			if (!TextUtils.isEmpty(info.org_province)) {
				location += info.org_province;
				if (!TextUtils.isEmpty(info.org_city)) {
					location += info.org_city;
					if (!TextUtils.isEmpty(info.org_town)) {
						location += info.org_town;
					}
				}
			}
			holder.local.setText("所在地：" + location);
			holder.mem_nums.setText("成员数：" + info.member_nums);
			holder.res_nums.setText("资源数：" + info.resource_nums);
			return convertView;
		}

		class Holder {
			TextView local;
			TextView name;
			TextView user_name;
			TextView mem_nums;
			TextView res_nums;
		}

	}

}
