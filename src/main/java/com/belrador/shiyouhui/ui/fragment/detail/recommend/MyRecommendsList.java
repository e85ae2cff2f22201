/*
 * Shows the paged list of people recommended by the user whose user_stag came in the hosting
 * activity's intent. It calls the same getOneRecommened endpoint as MyRecommendList but adds
 * recommendor_user_stag. It passes 2 as the adapter's third argument. Parsing, paging and the
 * empty state follow the same steps.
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

/*
 * 指定用户推荐的人列表
 */
public class MyRecommendsList extends BasePagerFragment {

	private RecommendedListInfo listInfo;
	private RecommenderListAdapter adapter;
	
	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "getOneRecommened";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params=new RequestParams();
		// Read from the hosting activity's intent on every request, so that activity must have
		// been started with a user_stag extra.
		params.put("recommendor_user_stag",getActivity().getIntent().getStringExtra("user_stag"));
		params.put("page.currentPage",currentPage);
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
		if(listInfo.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView nodata_info=(TextView) noDataView.findViewById(R.id.nodata_info);
			nodata_info.setText("当前没有任何推荐的人");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(listInfo.basicUserList);
			setTotal_nums(listInfo.nums);
			if(adapter!=null){
				TLog.log("List="+listInfo.basicUserList.size());
				adapter.notifyDataSetChanged();
			}else{
				adapter=new RecommenderListAdapter(list, getActivity(),2);
				listView.setAdapter(adapter);
			}
			// Cleared after either branch, so the next response counts as a fresh load unless
			// isLoadMore is set again.
			if(isLoadMore){
				isLoadMore=false;
			}
		}
	}
	
}
