/*
 * Lists all organisation unions through the base pager fragment, with a keyword search that
 * reloads the same endpoint. getUrl wires the search button, hides the sort spinners and returns
 * the fixed endpoint. getParams sends the keyword and page with empty date and sort fields, and
 * showListView renders the response.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgUnionDetailInfo;
import com.belrador.shiyouhui.bean.OrgUnionInfo;
import com.belrador.shiyouhui.ui.activity.detail.UnionMemberManageUI;
import com.belrador.shiyouhui.ui.adapter.MyOrgUnionAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AllUnion extends BasePagerFragment {

	public AllUnion() {
	}
	
	private MyOrgUnionAdapter adapter;
	public OrgUnionInfo info;
	@Override
	protected String getUrl() {
		// These view changes run every time the base class asks for the URL, and each time they
		// set the same listener, visibility and hint.
		search.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
		rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
		rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
		et.setHint("名称/发起机构/地区");
		return "selectOrgUnionInfoList.html";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.create_time_start", "");
		params.put("page.create_time_end", "");
		// The keyword is read from the text box for every page, so later pages use whatever text
		// is there when they load.
		params.put("page.defaultString", et.getText());
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "");
		params.put("page.order_type", "");
		return params;
	}
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {

			info = GsonUtils.fromJson(result, OrgUnionInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		if(info.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何联盟");
			return;
		}
		noDataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		
		setTotal_nums(info.nums);

		// Only the first inner list of data is appended.
		list.addAll(info.data.get(0));

		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (isLoadMore) {
				isLoadMore = false;
			}

		} else {
			adapter = new MyOrgUnionAdapter(list, getActivity(),3);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions are shifted down by one against list, so position 1 opens the
					// union at list.get(0), and the member screen is started without expecting a
					// result.
					if (position <= list.size()) {
						Intent intent = new Intent(getActivity(), UnionMemberManageUI.class);
						intent.putExtra("id", ((OrgUnionDetailInfo) list.get(position-1)).id);
						intent.putExtra("show", true);
						startActivity(intent);					}
				}
			});
		}
	}
	
}
