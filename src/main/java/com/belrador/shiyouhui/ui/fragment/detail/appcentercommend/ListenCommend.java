/*
 * Shows a paged list of recommended listenable lessons and decides, when one is tapped, whether
 * its detail screen may open. showListView parses the response into ListenInfo, keeps it in info,
 * and fills the shared list. Tapping a lesson of type 2 starts getOrgInfo, which pages through the
 * user's joined organisations into orgInfoList. It then checks the lesson's limits in
 * info.jsonString before opening ShareListenDetailUI. Other lessons open that screen directly, and
 * a returned result code of 2 reloads.
 */
package com.belrador.shiyouhui.ui.fragment.detail.appcentercommend;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.OrgListInfo.OrgInfoList;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.ShareListenDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListenInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐可听
 */
public class ListenCommend extends BasePagerFragment<ListenLessons> {

	private ListenInfo info;
	private ListenInfoAdapter adapter;
	/**
	 * Holds the organisations collected across pages by getOrgInfo. It is cleared on every tap, so
	 * each check starts again from page 1.
	 */
	private List<OrgInfoList> orgInfoList =new ArrayList<OrgInfoList>();

	@Override
	protected String getUrl() {
		// Hiding the sort control is a side effect of building the URL, yet getParams still sends
		// sort_type.
		sort.setVisibility(View.GONE);
		return "getRecommandOfListenLesson.html";
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, ListenInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据错误");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView info = (TextView) noDataView.findViewById(R.id.nodata_info);
			info.setText("当前没有任何可听的课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.listenLessons);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new ListenInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(position<=list.size()){
							// Row positions count from 1, so row 1 is list index 0, and that index
							// is what getOrgInfo receives.
							final ListenLessons itemInfo = list.get(position-1);
							orgInfoList.clear();
							org_page = 1;
							if(itemInfo.type ==2){//类型为机构可见的课
								getOrgInfo(position-1);
							}else{
								Intent intent = new Intent(getActivity(),ShareListenDetailUI.class);
								intent.putExtra("itemInfo", itemInfo);
								startActivityForResult(intent, 1);
							}
						}
					}
				});
			}
		}

	}

	
	private int org_page = 1;
	/**
	 * Requests one page of joined organisations and, until orgInfoList holds at least nums
	 * entries, calls itself for the next page. Example: with nums 25 and pages of 10, 10 and 5, it
	 * fetches pages 1, 2 and 3, then stops because 25 is not greater than 25.
	 */
	private void getOrgInfo(final int position){
		SokeApi.loadData("myJoinOrgInfoList.html", new RequestParams("page.currentPage", org_page), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try{
					OrgListInfo myOrgListInfo = GsonUtils.fromJson(arg2, OrgListInfo.class);
					//目前只有机构可见和个人标签可见
					orgInfoList.addAll(myOrgListInfo.orgInfoToList);
					final ListenLessons itemInfo = list.get(position);
					if(myOrgListInfo.nums > orgInfoList.size()){
						org_page++;
						getOrgInfo(position);
					}else if(itemInfo.type == 2){
						Intent intent = new Intent(getActivity(), ShareListenDetailUI.class);
						// The lesson's limits are looked up in the raw JSON kept on info, keyed by
						// the lesson id as text. A parse failure here lands in the outer catch,
						// and nothing opens.
						JSONObject json = new JSONObject(info.jsonString);
						if(json.has(itemInfo.id+"")){
							TLog.log("id="+itemInfo.id);
							try {
								JSONObject obj = json.getJSONObject(itemInfo.id+"");
								// orgLimit is checked before userLimit, and able is set if any
								// listed organisation id equals one the user joined. The break
								// leaves only the inner loop. A non-numeric id throws and ends in
								// the outer catch.
								if(obj.has("orgLimit")){
									JSONArray array = obj.getJSONArray("orgLimit");
									for(int j=0;j<array.length();j++){
										for(int i=0;i<orgInfoList.size();i++){
											if(orgInfoList.get(i).id ==Integer.valueOf(array.getString(j)).intValue()){
												intent.putExtra("able", true);
												break;
											}
										}
									}
								}else if(obj.has("userLimit")){
									JSONArray ja = obj.getJSONArray("userLimit");
									for(int i=0;i<ja.length();i++){
										// userLimit grants access when the current user's
										// user_stag equals one of the listed entries.
										if(GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(ja.getString(i))){
											intent.putExtra("able", true);
											break;
										}
									}
								}else{
									intent.putExtra("able", true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// A lesson with no entry in the JSON, or whose entry has neither
							// limit, gets able. When limits exist and nothing matches, able is
							// never put on the intent.
							intent.putExtra("able", true);
						}
						intent.putExtra("itemInfo", itemInfo);
						startActivityForResult(intent, 1);
					}
				}catch(Exception e){
					e.printStackTrace();
					ToastUtils.show("获取机构信息错误");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("获取机构信息失败");
			}
		});
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode ==2){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_type", sort_type);
		params.put("page.counts",
				getActivity().getIntent().getStringExtra("count"));
		return params;
	}

}
