/*
 * Lists an organisation's notices in a paged fragment and opens a notice's detail screen after
 * fetching that notice by id. The activity holds the organisation info and the manager flag from
 * intent extras, and the nested fragment reads both through getActivity(), so it only works inside
 * OrgNoticeUI. Managers also get a button that opens the notice editor. A result code 1 from the
 * editor or from a detail screen reloads the list.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.NoticeDetailInfo;
import com.belrador.shiyouhui.bean.OrgNoticesInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.OrgNoticeAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgNoticeUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	private boolean isManager;
	private OrgnazitionInfo.OrgInfoToList info;
	private BasePagerFragment fragment;

	@Override
	public int getLayoutId() {
		return R.layout.findfriends;
	}
	
	@Override
	protected void initBarTint() {
		// The extras are read before anything else here, because initView's fragment and the click
		// handlers depend on info and isManager.
		isManager = getIntent().getBooleanExtra("isManager", false);
		info = (OrgnazitionInfo.OrgInfoToList)getIntent().getSerializableExtra("info");
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构公告");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);

		title_bar.getChildAt(2).setOnClickListener(this);
		if(isManager){
			((TextView)title_bar.getChildAt(1)).setText("发布公告");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		initView();
	}
	
	private void initView(){
		findViewById(R.id.area).setVisibility(View.GONE);
		findViewById(R.id.searchlayout).setVisibility(View.GONE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		fragment = new NoticeListFragment();
		
		transaction.replace(R.id.result,fragment).commit();
	}
	
	public static class NoticeListFragment extends BasePagerFragment<OrgNoticesInfo.OrgNotices> {
			
			//两者均为简化自定义listView数据加载，所需创建
			private OrgNoticeAdapter adapter;
			// This field is not the activity's info, so the org id is read through
			// the hosting OrgNoticeUI's info.
			private OrgNoticesInfo info;
			
			@Override
			protected String getUrl() {
				// Hiding the sort control here means it is hidden whenever the base class asks for
				// the URL.
				sort.setVisibility(View.GONE);
				return "selectOrgNotice.html";
			}
			@Override
			protected RequestParams getParams() {
				RequestParams params = new RequestParams();
				// currentPage comes from the base fragment, so each call requests whatever page
				// the fragment is on.
				params.put("page.org_id", ((OrgNoticeUI) getActivity()).info.id);
				params.put("page.currentPage", currentPage);
				return params;
			}
			
			@Override
			public void showListView() {
				listView.onRefreshComplete();
				// A refresh replaces the list while a load-more appends to it; the flag is reset
				// so the next load counts as a refresh unless it is set again.
				if(!isLoadMore)list.clear();
				isLoadMore = false;
				try{
					info = GsonUtils.fromJson(result, OrgNoticesInfo.class);
				}catch(Exception e){
					// An unparseable response switches the view to the error state and leaves the
					// list as cleared above.
					currentState = NetState.STATE_ERROR;
					switchView(currentState);
					return;
				}
				setTotal_nums(info.nums);
				list.addAll(info.orgNotices);
				
				// An empty list after merging means the organisation has no notices, so the
				// placeholder text is shown instead of the list.
				if(list.size()== 0){
					listView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
					((TextView)noDataView.findViewById(R.id.nodata_info)).setText("该机构暂无公告");
				}else{
					listView.setVisibility(View.VISIBLE);
					noDataView.setVisibility(View.GONE);
					//创建adapter
					if(list==null){
						ToastUtils.show("暂无数据");
					}else if(adapter != null){
						adapter.notifyDataSetChanged();
					}else{
						adapter = new OrgNoticeAdapter(list, getActivity());
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Click positions are one ahead of list indexes: with 3 notices,
								// positions 1 to 3 map to entries 0 to 2, and any larger position
								// is ignored.
								if(position>list.size())return;
								final OrgNoticesInfo.OrgNotices notices = list.get(position-1);
								// The detail is fetched first, and it is passed on with the list
								// entry and the manager flag only when the server reports success.
								SokeApi.loadData("selectOrgNoticeById.html", new RequestParams("id", notices.id), new AsyncHttpResponseHandler() {
									
									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										try{
											if(Utils.isOK(responseBody)){
												NoticeDetailInfo noticeDetailInfo = GsonUtils.fromJson(responseBody, NoticeDetailInfo.class);
												Intent intent = new Intent(getActivity(),NoticeDetailUI.class);
												intent.putExtra("info",notices);
												intent.putExtra("noticeInfo",noticeDetailInfo);
												intent.putExtra("isManager",((OrgNoticeUI) getActivity()).isManager);
												// Started from the fragment with code 1; the result
												// still passes through the activity's
												// onActivityResult.
												startActivityForResult(intent, 1);
											}else{
												ToastUtils.show("获取公告详情失败，请重试");
											}
										}catch(Exception e){
											e.printStackTrace();
											ToastUtils.show("获取公告详情失败，请重试");
										}
									}
									
									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
										ToastUtils.show("获取公告详情失败，请重试");
									}
								});
							}
						});
					}
				}
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, so a 1 from either the notice editor or a detail screen
		// reloads the fragment's list.
		if(resultCode == 1){
			fragment.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			//发表公告
			Intent intent = new Intent(this,CreateNoticeUI.class);
			// Sends the organisation id from the info extra to the editor as 'id'.
			intent.putExtra("id", info.id);
			startActivityForResult(intent, 1);
			break;
		}
		
	}

}
