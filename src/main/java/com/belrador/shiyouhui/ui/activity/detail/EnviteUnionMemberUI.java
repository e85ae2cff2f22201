/*
 * Lets the holder of an alliance invite organizations to it: the activity reads the alliance id
 * from the intent, hides the area and search bars, and places OrgListFragment in R.id.result. The
 * fragment gives BasePagerFragment the request URL and parameters, including the activity's id,
 * search text and current page. It parses each response into the activity's info field and appends
 * the organizations to the list, creating the adapter on the first non-empty page. Each row's "邀请"
 * button posts the alliance id and that organization's id and shows the outcome in a toast.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo.OrgInfoToList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class EnviteUnionMemberUI extends BaseActivity implements OnClickListener {
	private RelativeLayout title_bar;
	private BasePagerFragment  fragment;
	/**
	 * Alliance id from the "id" extra, -1 when absent; it is sent with both the list request and
	 * every invite.
	 */
	private int id;
	private OrgnazitionInfo info;
	
	@Override
	public int getLayoutId() {
		id = getIntent().getIntExtra("id", -1);
		return R.layout.findfriends;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("成员管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		initView();
	}

	private void initView() {
		findViewById(R.id.area).setVisibility(View.GONE);
		findViewById(R.id.searchlayout).setVisibility(View.GONE);
		
		// replace drops whatever fragment already sits in R.id.result.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		fragment = new OrgListFragment();
		transaction.replace(R.id.result, fragment).commit();
	}

	/**
	 * The static fragment reaches the activity's id and info by casting getActivity(), so it must
	 * be hosted by EnviteUnionMemberUI.
	 */
	public static class OrgListFragment extends BasePagerFragment {

			@Override
			protected void addOtherSearchCondition() {
				// Hides the first three children of the base class's sort bar, leaving only the
				// text search.
				sort.getChildAt(0).setVisibility(View.GONE);
				sort.getChildAt(1).setVisibility(View.GONE);
				sort.getChildAt(2).setVisibility(View.GONE);
				et.setHint("机构名/机构编号");
				
				search.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						reLoad();
					}
				});
			}

			@Override
			protected String getUrl() {
				return "listOrgAllianceSponsorMembers.html";
			}

			@Override
			protected RequestParams getParams() {
				RequestParams params = new RequestParams();
				// Date bounds are sent empty with no date filter.
				params.put("page.create_time_start", "");
				params.put("id", ((EnviteUnionMemberUI) getActivity()).id);
				params.put("page.create_time_end", "");
				params.put("page.defaultString", et.getText());
				params.put("page.currentPage", currentPage);
				return params;
			}

			private  OrgEnviteAleAdapter adapter;
			@Override
			public void showListView() {
				listView.onRefreshComplete();
				if(!isLoadMore){//非加载更多的时候 
					list.clear();
				}
				// Cleared after every response, so the next request replaces the rows unless the
				// base class sets it again.
				isLoadMore = false;
				((EnviteUnionMemberUI) getActivity()).info = null;
				TLog.log(result);
				try {
					((EnviteUnionMemberUI) getActivity()).info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
				}catch (Exception e) {
					ToastUtils.show("数据异常");
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					// On a parse error the list stays as cleared above, and the adapter, if one
					// exists, is refreshed so the screen matches it.
					return;
				}
				// The reported total is handed to the base class for its paging.
				setTotal_nums(((EnviteUnionMemberUI) getActivity()).info.nums);
				List<OrgInfoToList> orgs = ((EnviteUnionMemberUI) getActivity()).info.orgInfoToList;
				if(orgs != null){
					list.addAll(orgs);
				}
				// A null or empty page shows "暂无数据"; rows from earlier load-more pages remain.
				if(orgs == null || orgs.isEmpty()){
					ToastUtils.show("暂无数据");
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}else {
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}else {
						// The adapter is created on the first non-empty page and reused after
						// that.
						adapter = new OrgEnviteAleAdapter(list,getActivity());
						listView.setAdapter(adapter);
					}
				}
			}
			
			class OrgEnviteAleAdapter extends ListViewBaseAdapter<OrgInfoToList>{

				public OrgEnviteAleAdapter(List<OrgInfoToList> list,Context context) {
					super(list, context);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Holder holder;
					if(convertView == null){
						holder  = new Holder();
						convertView =  View.inflate(mContext, R.layout.orgunion_item, null);
						holder.manage = (TextView) convertView.findViewById(R.id.manage);
						holder.org = (TextView) convertView.findViewById(R.id.union);
						holder.no = (TextView) convertView.findViewById(R.id.create_org);
						holder.local = (TextView) convertView.findViewById(R.id.area);
						holder.time = (TextView) convertView.findViewById(R.id.create_time);
						// INVISIBLE hides the field but keeps its space in the row.
						convertView.findViewById(R.id.exist_time).setVisibility(View.INVISIBLE);
						convertView.setTag(holder);
					}else {
						holder  = (Holder) convertView.getTag();
					}
					final OrgInfoToList infoToList = list.get(position);
					holder.org.setText(infoToList.org_name);
					holder.no.setText("机构编号："+infoToList.org_no);
					// Keeps the text before the first "T"; with no "T" the whole string is kept,
					// and create_time must not be null.
					holder.time.setText("创建时间："+ infoToList.create_time.split("T")[0]);
					// Province, city and town are joined with no separator.
					holder.local. setText("所在地：" + infoToList.org_province + infoToList.org_city + infoToList.org_town);
					
					holder.manage.setText("邀请");
					holder.manage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							RequestParams paramsManager = new RequestParams();
							paramsManager.put("id", ((EnviteUnionMemberUI) getActivity()).id);
							paramsManager.put("org_id", infoToList.id);
							SokeApi.loadData("sendOrgAllianceMembersMails.html", paramsManager, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									try{
										// Utils.isOK decides success; any exception while checking
										// the body shows "数据异常".
										if(Utils.isOK(responseBody)){
											ToastUtils.show("邀请已发出");
										}else{
											ToastUtils.show("邀请失败");
										}
									}catch(Exception e){
										e.printStackTrace();
										ToastUtils.show("数据异常");
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									ToastUtils.show("网络异常");
								}
							});
						}
					});
					return convertView;
				}
				
				class Holder{
					TextView manage;
					TextView org;
					TextView no;
					TextView local;
					TextView time;
				}
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
