/*
 * Lets an organization choose one of three lists and shows the result in a pull-to-refresh list:
 * organizations it may apply to join as a child, organizations it may apply to become father of,
 * or applications it has received. A mode button sets mode and hides the chooser, then initData
 * shows the loading panel and posts getUrl and getParams through SokeApi. The reply body goes into
 * result, and switchView picks a panel; on success showListView parses result according to mode
 * into the shared list and binds one of the two inner adapters. The adapters send apply or respond
 * requests and then reload or drop the row. The organization's own id always comes from the
 * activity intent extra "orgid", or -1 when it is absent.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyOrgRelatedReqInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgManagerUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RelateOrg extends Fragment implements View.OnClickListener{

	/**
	 * Placeholder added inside the success panel; showListView shows either it or listView.
	 */
	protected View noDataView;

	/**
	 * Footer label whose text and clickability mark whether more pages remain; resetPaging
	 * restores both.
	 */
	protected TextView laodmore;

	protected FrameLayout foot;

	protected FrameLayout loading;

	protected LinearLayout success;

	protected FrameLayout error;

	/**
	 * Raw body of the last reply with status 200 and a non-empty body; a failed request leaves the
	 * previous value here.
	 */
	protected String result;

	protected Button req2father;

	protected Button showreq;

	protected Button req2child;

	protected TextView click2refresh;

	protected Spinner order_file;

	protected Spinner order_type;

	protected EditText et;

	public LinearLayout sort;

	/**
	 * Backing list handed to whichever adapter is current. Fresh loads clear it, load-more appends
	 * to it, and the adapters remove rows from it directly.
	 */
	private List<Object> list=new ArrayList<Object>();

	private String path;

	protected View rootView;

	protected PullToRefreshListView listView;

	/**
	 * One-based page sent as page.currentPage; mode 3 requests do not send it.
	 */
	public int currentPage = 1;

	/**
	 * When true, the next showListView appends to list instead of clearing it; it is reset only
	 * after a parse succeeds.
	 */
	protected boolean isLoadMore = false;
	private OrgListInfo info;
	private ListViewBaseAdapter adapter;
	/**
	 * Defaults to 0 while the chooser shows. Only onClick and onKeyDown set it, and the inner
	 * adapters also read it to word their dialogs and choose what happens after a request.
	 */
	private int mode;
	private MyOrgRelatedReqInfo reqInfo;
	private RelativeLayout choices;
	private TextView search;
	protected NetState currentState = NetState.STATE_LOADING;
	protected enum NetState {
		/** The sucess. */
		STATE_SUCCESS,
		/** The error. */
		STATE_ERROR,
		/** The loading. */
		STATE_LOADING
	}
	/**
	 * The host activity must be an OrgManagerUI, because the cast is unchecked. rootView is built
	 * once and reused when the view is recreated, so it is detached from any old parent first,
	 * since a view can belong to only one parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		((OrgManagerUI)getActivity()).setOrg(this);
		if (rootView == null) {
			rootView = initView();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	/**
	 * Only inflates and wires views; no data loads until a mode button is clicked.
	 */
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.relate_org, null);
		order_file = (Spinner) rootView.findViewById(R.id.order_file);
		order_type = (Spinner) rootView.findViewById(R.id.order_type);
		sort = (LinearLayout) rootView.findViewById(R.id.sort);
		et = (EditText) rootView.findViewById(R.id.et);
		search = (TextView) rootView.findViewById(R.id.search);
		showreq = (Button) rootView.findViewById(R.id.showreq);
		req2father = (Button) rootView.findViewById(R.id.req2father);
		req2child = (Button) rootView.findViewById(R.id.req2child);
		
		showreq.setOnClickListener(this);
		req2father.setOnClickListener(this);
		req2child.setOnClickListener(this);
		search.setOnClickListener(this);
		
		
		// error界面
		error = (FrameLayout) rootView.findViewById(R.id.error);
		// success界面
		success = (LinearLayout) rootView.findViewById(R.id.success);
		// loading界面
		loading = (FrameLayout) rootView.findViewById(R.id.loading);
		// success界面对应的子控件
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		choices = (RelativeLayout) rootView.findViewById(R.id.choices);
		
		// 设置刷新数据监听事件和加载更多监听
		setRefreshAndLoading();
		// 设置底部布局
		foot = (FrameLayout) View.inflate(getActivity(), R.layout.listview_foot,null);
		laodmore = (TextView) foot.findViewById(R.id.loadmore);
		
		// 设置点击加载更多数据监听事件
		laodmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is raised before initData so that getParams sends the next page.
				// isLoadMore is set after the request starts, which still works because the
				// response handler runs later on the UI thread.
				currentPage++;
				initData();
				isLoadMore = true;
			}
		});
		// The footer goes on the inner ListView, which getRefreshableView returns, not on the
		// pull-to-refresh wrapper.
		listView.getRefreshableView().addFooterView(foot);

		// 设置暂无数据
		noDataView = View.inflate(getActivity(), R.layout.nodataview, null);
		click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);
		click2refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry replaces the list but keeps currentPage, so it reloads the page last asked
				// for.
				isLoadMore = false;
				initData();
			}
		});

		// Because it sits inside the success panel, the no-data view is only seen while that panel
		// is visible.
		success.addView(noDataView);
		return rootView;
	}
	/**
	 * Sets the refresh and loading.
	 */
	protected void setRefreshAndLoading() {

		// A pull-down starts over from page 1 with the current mode and search text.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				resetPaging();
				initData();
			}
		});
	}
	/**
	 * Starts the list again from page 1 and re-enables the load-more footer.
	 */
	private void resetPaging() {
		currentPage = 1;
		isLoadMore = false;
		laodmore.setText("点击加载更多...");
		laodmore.setClickable(true);
	}
	/**
	 * Inits the data.
	 */
	private void initData() {
		currentState = NetState.STATE_LOADING;
		switchView(currentState);
			SokeApi.loadData(getUrl(), getParams(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// For an empty body only a toast appears. No panel is switched and
					// showListView is not reached, so the loading panel stays up and a pull
					// refresh is not completed.
					if(responseBody.length==0){
						ToastUtils.show("无数据返回");
					}else{
						// A success callback whose status is not 200 still counts as an error and
						// shows the error panel.
						if (statusCode == 200) {
							result = new String(responseBody);
							currentState = NetState.STATE_SUCCESS;
						} else { // 请求失败,显示错误界面
							currentState = NetState.STATE_ERROR;
						}
						switchView(currentState);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					currentState = NetState.STATE_ERROR;
					switchView(currentState);
				}
			});
	}
	private RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Modes 1 and 2 send paging fields and the search box text as page.defaultString, with the
		// order and time fields as empty strings. Mode 3 sends only the id.
		if (mode!=3) {
			params.put("page.order_filed", "");
			params.put("page.create_time_start", "");
			params.put("page.currentPage", currentPage);
			params.put("page.create_time_end", "");
			params.put("page.order_type", "");
			params.put("page.defaultString", et.getText().toString());
		}
		params.put("id", getActivity().getIntent().getIntExtra("orgid", -1));
		return params;
	}
	private String getUrl() {
		// mode 1 lists orgs this one can become a child of, 2 lists orgs it can become a father
		// of, and 3 lists applications received. Any other value returns the previous path, which
		// is null before a mode is picked.
		switch (mode) {
		case 1:
			path="getAllOrgsInfoToBeChild.html";
			break;
		case 2:
			path="getAllOrgsInfoToBeFather.html";
			break;
		case 3:
			path="getApplyList.html";
			break;
		}
		return path;
	}

	/**
	 * 切换视图: 先隐藏全部视图, 再显示对应状态的视图
	 */
	protected void switchView(NetState state) {
		if (rootView == null) {
			initView();
		}
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state) {
			case STATE_SUCCESS:
				success.setVisibility(View.VISIBLE);
				if("Error!".equals(result)){
					ToastUtils.show("数据异常");
					switchView(NetState.STATE_ERROR);
				}else{
					showListView();
				}
				break;
			case STATE_ERROR:
				error.setVisibility(View.VISIBLE);
				break;
			case STATE_LOADING:
				loading.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * Show list view.
	 */
	@SuppressWarnings("unchecked")
	private void showListView() {
		// Called before parsing so that the pull-to-refresh spinner stops even if the parse fails.
		listView.onRefreshComplete();
		if(mode!=3){
			try {
			//解析json
			info = GsonUtils.fromJson(result, OrgListInfo.class);
			} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
			}
			//清空重新加载
			if (!isLoadMore) {
				list.clear();
			}
			//如果没数据
			if (info.nums == 0) {
				//使listview不可见且通知用户没有数据
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				((TextView) noDataView.findViewById(R.id.nodata_info))
				.setText("当前没有任何信息");
				return;
			}
			//有数据,设置listview可显示
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			//数据加载在 list中
			list.addAll(info.orgInfoList);
			//和总数匹配,提示用户没有数据了
			if (info.nums == list.size()) {
				laodmore.setText("已经没有了...");
				laodmore.setClickable(false);
			}
			//如果adapter为空就new一个
			if (!(adapter instanceof RequestRelateAdapter)) {
				adapter = new RequestRelateAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {//否则通知数据集变化
				adapter.notifyDataSetChanged();
			}
		}else{
			try {
				reqInfo = GsonUtils.fromJson(result, MyOrgRelatedReqInfo.class);
			} catch (Exception e) {
				ToastUtils.show("数据异常");
				return;
			}
			if (!isLoadMore) {
				list.clear();
			}
			// Mode 3 has no paging, because the whole application list arrives in one reply and
			// the footer is disabled right after it is shown.
			if (reqInfo.orgApplyTOList.size() == 0) {
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				((TextView) noDataView.findViewById(R.id.nodata_info))
				.setText("当前没有任何信息");
				return;
			}
			//还有未处理的数据
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(reqInfo.orgApplyTOList);
			laodmore.setText("已经没有了...");
			laodmore.setClickable(false);
			if (!(adapter instanceof MyOrgRelateReqAdapter)) {
				adapter = new MyOrgRelateReqAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		// Cleared so that the next refresh or search replaces the rows again.
		if (isLoadMore) {
			isLoadMore = false;
		}
		TLog.log("list.size()="+list.size());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Search keeps the current mode and restarts at page 1 with the new search text.
		case R.id.search:
			resetPaging();
			initData();
			break;
		case R.id.req2child:
			// Choosing any mode starts a load at whatever currentPage holds, which is 1 after
			// resetPaging.
			mode=1;
			choices.setVisibility(View.GONE);
			initData();
			break;
		case R.id.req2father:
			mode=2;
			choices.setVisibility(View.GONE);
			initData();
			break;
		case R.id.showreq:
			mode=3;
			choices.setVisibility(View.GONE);
			initData();
			break;
		}
	}

	/**
	 * Binds OrgListInfo.OrgInfoList rows for modes 1 and 2, and its request button asks for
	 * confirmation before calling requestRelate.
	 */
	class RequestRelateAdapter extends ListViewBaseAdapter{

		public RequestRelateAdapter(List list, Context context) {
			super(list, context);
		}
		
		/**
		 * Shared by all getView calls, and each call reassigns it before using it.
		 */
		Holder holder=null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//优化adapter
			if (convertView==null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.request_relate_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.request = (TextView) convertView.findViewById(R.id.request);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			final OrgListInfo.OrgInfoList infoList = (OrgListInfo.OrgInfoList) list.get(position);
			//绑定数据
			holder.location.setText("所在地："+infoList.org_province+infoList.org_city+infoList.org_town);
			holder.name.setText("机构名："+infoList.org_name);
			// Keeps only the text before the first "T" of create_time, which is the date part of
			// an ISO-style timestamp.
			holder.time.setText("创建时间："+infoList.create_time.split("T")[0]);
			holder.request.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(final View v) {
					// The button is disabled while its dialog is open, and the dismiss listener
					// enables it again. Builder.setOnDismissListener needs API 17, hence the
					// NewApi suppression.
					v.setClickable(false);
					//两种情况,分别进行判断
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					// When child_state is 3 the dialog only informs the user and has no confirm
					// action.
					if (infoList.child_state==3) {
						builder.setTitle("提示信息");
						builder.setMessage("您的机构已有(或已申请)父机构");
						builder.setNegativeButton("确定", null);
					}else{
						builder.setTitle("提示信息");
						if(mode==1){
							builder.setMessage("确定申请成为"+infoList.org_name+"的子机构吗");
						}else{
							builder.setMessage("确定申请成为"+infoList.org_name+"的父机构吗");
						}
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The type sent is 3 minus join_type, so a join_type of 1 sends 2
								// and a join_type of 2 sends 1.
								requestRelate(infoList.id,getActivity().getIntent().getIntExtra("orgid", -1),3-infoList.join_type,position);
							}
						});
					}
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							v.setClickable(true);
						}
					});
					builder.show();
				}
			});
			return convertView;
		}
		/**
		 * Sends this organization as the applicant and the row's organization as the receiver.
		 */
		private void requestRelate(int id, int orgid, int type,final int position) {
			RequestParams params = new RequestParams();
			params.put("orgApply.apply_org_id", orgid);
			params.put("orgApply.receive_org_id", id);
			params.put("orgApply.type", type);
			SokeApi.loadData("applyToBeFatherOrChild.html", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// In mode 1 success reloads page 1, replacing the list. In other modes it
						// removes the row at the position captured when the row was bound.
						// Exceptions from either path are caught and shown as a toast.
						if(Utils.isOK(responseBody)){
							if (mode==1) {
								currentPage=1;
								laodmore.setText("点击加载更多...");
								laodmore.setClickable(true);
								initData();
							}else{
								list.remove(position);
								adapter.notifyDataSetChanged();
							}
						}else{
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
					ToastUtils.show("网络异常");
				}
			});
		}
		class Holder{
			TextView name;TextView location,time,request;
		}
	}
	/**
	 * Binds MyOrgRelatedReqInfo.OrgApplyTOList rows for mode 3, where agree and refuse each
	 * confirm and then call agreeReq.
	 */
	class MyOrgRelateReqAdapter extends ListViewBaseAdapter{

		public MyOrgRelateReqAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder=null;
			if (convertView==null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.show_myrequest, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.reqtype = (TextView) convertView.findViewById(R.id.reqtype);
				holder.agree = (TextView) convertView.findViewById(R.id.agree);
				holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			final MyOrgRelatedReqInfo.OrgApplyTOList orgApplyTOList = (MyOrgRelatedReqInfo.OrgApplyTOList) list.get(position);
			holder.name.setText("机构名："+orgApplyTOList.org_name);
			// A type of 1 is shown as a request to become father, and any other value as a request
			// to become child.
			if (orgApplyTOList.type==1) {
				holder.reqtype.setText("申请类型：申请成为父机构");
			}else{
				holder.reqtype.setText("申请类型：申请成为子机构");
			}
			holder.location.setText("所在地："+orgApplyTOList.org_province+orgApplyTOList.org_city+orgApplyTOList.org_town);
			holder.time.setText("申请时间："+orgApplyTOList.create_time.split("T")[0]);
			holder.agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示信息");
					if (orgApplyTOList.type==1) {
						builder.setMessage("确定成为该机构的子机构吗");
					}else{
						builder.setMessage("确定成为该机构的父机构吗");
					}
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Agree passes 1 as orgStatus, while refuse below passes 2, and both
							// forward the application's own type.
							agreeReq(getActivity().getIntent().getIntExtra("orgid", -1), orgApplyTOList.apply_org_id,1,orgApplyTOList.type,position);
						}
					});
					builder.show();
				}

			});
			holder.refuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示信息");
					builder.setMessage("确定拒绝吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							agreeReq(getActivity().getIntent().getIntExtra("orgid", -1), orgApplyTOList.apply_org_id,2,orgApplyTOList.type,position);
						}
					});
					builder.show();
				}

			});


			return convertView;
		}
		class Holder{
			TextView name;TextView location,time,reqtype,agree,refuse;
		}

		/**
		 * Posts this organization as id and the applicant as orgId, with the key spelled
		 * "orgStatues".
		 */
		private void agreeReq(int orgid, int apply_org_id, int orgStatus,int type,final int position) {
			RequestParams params = new RequestParams();
			params.put("id", orgid);
			params.put("orgId", apply_org_id);
			params.put("orgStatues", orgStatus);
			params.put("type", type);
			SokeApi.loadData("respondApplyAboutFatherOrChildOrg.html", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode,Header[] headers,byte[] responseBody) {

					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						int state = jsonObject.getInt("state");
						// Only state 1 removes the row; states 2 to 4 only toast, and other values
						// do nothing. A missing "state" key throws a JSONException, which is
						// caught and shown as a toast.
						switch (state) {
							case 1:
								list.remove(position);
								adapter.notifyDataSetChanged();
								ToastUtils.show("操作成功");
								break;
							case 2:
								ToastUtils.show("操作失败");
								break;
							case 3:
								ToastUtils.show("该机构已有父机构");
								break;
							case 4:
								ToastUtils.show("该机构已经与自己的机构有关联");
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
				}

				@Override
				public void onFailure(int statusCode,Header[] headers, byte[] responseBody,Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}
	}

	/**
	 * Returns true only when mode is 1, 2 or 3. list and adapter are kept, so the old rows stay
	 * until the next fresh load clears them.
	 */
	public boolean onKeyDown(){
		boolean isReturn = false;
		// mode 0 means the mode chooser is showing. A return of true means back was used here to
		// return to the chooser, and false leaves back handling to the caller.
		if (mode>=1) {
			mode=0;
			choices.setVisibility(View.VISIBLE);
			resetPaging();
			// GONE hides all three state panels so that only the chooser is left showing.
			loading.setVisibility(View.GONE);
			error.setVisibility(View.GONE);
			success.setVisibility(View.GONE);
			isReturn=true;
		}
		return isReturn;
	}
}
