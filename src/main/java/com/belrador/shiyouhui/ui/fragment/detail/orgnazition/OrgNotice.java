/*
 * Shows the notices of the organization hosted by OrgIndexUI and hands a tapped notice back to
 * that activity. Each load asks for page 1 with 8 items and replaces the rows, so this list never
 * pages further.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgNoticesInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgIndexUI;
import com.belrador.shiyouhui.ui.adapter.OrgNoticeAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;

/**
 * 机构详情 -- 机构 -- 公告
 *
 */
public class OrgNotice extends BasePagerFragment<OrgNoticesInfo.OrgNotices> {
	
	private OrgNoticeAdapter adapter;
	private OrgNoticesInfo info;
	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "selectOrgNotice.html";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The org id comes from the hosting activity, so the fragment must sit in OrgIndexUI; any
		// other host makes the cast throw ClassCastException.
		params.put("page.org_id", ((OrgIndexUI)getActivity()).info.id);
		params.put("page.currentPage", 1);
		params.put("page.perPageCount", 8);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, OrgNoticesInfo.class);
			// The log call is inside the try, so a reply without orgNotices also ends in the error
			// state.
			TLog.log("list="+info.orgNotices.size());
		} catch (Exception e1) {
			// Unlike the other lists, a bad reply switches the page to its error view instead of
			// showing a toast.
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return;
		}
		
		// Rows are always cleared, since every load fetches page 1 again.
		list.clear();
		setTotal_nums(info.nums);
		list.addAll(info.orgNotices);
		// Emptiness is judged by the parsed rows, not by nums.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("该机构暂无公告");
		} else {
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			if (adapter == null) {
				adapter = new OrgNoticeAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// Positions are one ahead of list indexes; the chosen notice goes to the
					// activity's getOrgIndexInfo with 2.
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						((OrgIndexUI)getActivity()).getOrgIndexInfo(2,list.get(position-1));
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
