/*
 * Shows the paged list of recommended people, fetched from getOneRecommened with only the page
 * number. Rows have no click handler. isLoadMore is cleared after every non-empty page, including
 * the first.
 */
package com.belrador.shiyouhui.ui.fragment.detail.recommend;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.RecommendedListInfo;
import com.belrador.shiyouhui.ui.adapter.RecommenderListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyRecommendList extends BasePagerFragment {
	
	private RecommendedListInfo listInfo;
	private RecommenderListAdapter adapter;

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "getOneRecommened";
	}

	@Override
	protected RequestParams getParams() {
		// Sends only page.currentPage, while MyRecommendsList adds recommendor_user_stag for the
		// same endpoint.
		RequestParams params=new RequestParams("page.currentPage",currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			listInfo=GsonUtils.fromJson(result, RecommendedListInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		//获取对象后解析
		if(!isLoadMore){
			list.clear();
		}
		// A zero count hides the list and shows the no-data text. On a fresh load the list has
		// already been cleared above.
		if(listInfo.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView nodata_info=(TextView) noDataView.findViewById(R.id.nodata_info);
			nodata_info.setText("您当前没有任何推荐的人");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(listInfo.basicUserList);
			setTotal_nums(listInfo.nums);
			if(adapter!=null){
				TLog.log("List="+listInfo.basicUserList.size());
				adapter.notifyDataSetChanged();
			}else{
				// The third argument is 1 here, while MyRecommendsList passes 2 to the same
				// adapter.
				adapter=new RecommenderListAdapter(list, getActivity(),1);
				listView.setAdapter(adapter);
			}
			if(isLoadMore){
				isLoadMore=false;
			}
		}
	}

}
