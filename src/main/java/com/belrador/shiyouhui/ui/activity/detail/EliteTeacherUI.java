/*
 * Shows a searchable, paged list of users from the "getAllUser" request in a pull-to-refresh list
 * that refreshes from the top and loads more from the bottom. initBarTint wires the views and
 * starts the first load. Pull-down, pull-up and the search button each set currentPage, tempPage
 * and isLoadMore before calling initData, whose handler either replaces or appends to the shared
 * list and records the server total. tempPage holds the page from before a request, so a failed or
 * unparsable response puts currentPage back. Tapping a row opens PersonDetailToOtherUI for that
 * user.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EliteListInfo;
import com.belrador.shiyouhui.bean.EliteListInfo.Results.BasicUserTo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 
 * 名师发现
 * 
 */
public class EliteTeacherUI extends BaseActivity implements OnClickListener{
	/**
	 * Page number sent with the next request; it starts at 1 and is reset to 1 by pull-down and by
	 * search.
	 */
	private int currentPage =1;
	/**
	 * Page from before the latest request, copied back into currentPage when that request fails or
	 * cannot be parsed, so a failed load-more does not skip a page.
	 */
	private int tempPage =1;
	
	/**
	 * Total count from the last successful response; pull-up compares it with list.size() to
	 * decide whether another page exists.
	 */
	private int total_nums = 0;
	private RelativeLayout title_bar;
	private PullToRefreshListView listView ; 
	/**
	 * Backing rows handed to the adapter and changed in place, by clearing or appending, followed
	 * by notifyDataSetChanged.
	 */
	private List<BasicUserTo> list  = new ArrayList<EliteListInfo.Results.BasicUserTo>();
	private EliteInfoAdapter adpter;
	private EditText input;
	private TextView  search;
	/**
	 * True while the current request is a load-more: the response is appended instead of replacing
	 * the rows, and closing the footer is delayed.
	 */
	private boolean isLoadMore = false;
	@Override
	public int getLayoutId() {
		return R.layout.elite_school_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar= (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("名师");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		listView =  (PullToRefreshListView) findViewById(R.id.list);
		// BOTH turns on the pull-down header and the pull-up footer; the label proxies below
		// address them as (true,false) and (false,true).
		listView.setMode(Mode.BOTH);
		input =(EditText) findViewById(R.id.input);
		search = (TextView) findViewById(R.id.search);
		input.setHint("昵称/尚课号/标签");
		search.setOnClickListener(this);
		
		listView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true,false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true,false).setReleaseLabel("放开以刷新...");
		
		listView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载更多...");	
		listView.getLoadingLayoutProxy(false,true).setReleaseLabel("放开以加载...");
		listView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
		setRefreshAndLoading();
		listView.getRefreshableView().setDividerHeight(0);
		adpter = new EliteInfoAdapter(list,EliteTeacherUI.this);
		listView.setAdapter(adpter);
		initData();
	}

	private void initData() {
		// Parameters are built when the request starts, so they carry the page and search text
		// current at that moment.
		SokeApi.loadData("getAllUser",getParams_2(), new AsyncHttpResponseHandler(){
			@Override
			public void onFinish() {
				closeRefresh();
				super.onFinish();
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				EliteListInfo  eliteList = null;
				try {
					eliteList = GsonUtils.fromJson(arg2,EliteListInfo.class);
					// A missing results or BasicUserTo field throws here and falls into the catch,
					// which restores the page.
					List<BasicUserTo> rows = new ArrayList<BasicUserTo>(eliteList.results.BasicUserTo);
					if(!isLoadMore){
						list.clear();
					}
					list.addAll(rows);
					adpter.notifyDataSetChanged();
					// Example: with nums 25, once 25 rows have been appended the next pull-up
					// stops without a request.
					total_nums  = eliteList.results.page.nums;
				} catch (Exception e) {
					currentPage= tempPage;
					ToastUtils.show("数据错误");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				currentPage= tempPage;
				ToastUtils.show("网络异常");
			}
		});
	}

	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.defaultString", input.getText());
		return params;
	}

	protected void closeRefresh() {
		if(isLoadMore){
			// A load-more ends the footer animation 500 ms later; a refresh or search ends it at
			// once.
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);
		}else{
			listView.onRefreshComplete();
		}
	}
	
	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				tempPage = currentPage;
				isLoadMore = false;
				currentPage  =  1;
				initData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				tempPage = currentPage;
				isLoadMore = true;
				// Only exact equality stops paging, e.g. total 25 with 25 rows loaded shows
				// "已经没有了...".
				if(total_nums == list.size()){
					listView.getLoadingLayoutProxy(false,true).setReleaseLabel("已经没有了...");
					// No request runs on this branch, so no onFinish will close the footer; it
					// must be closed here.
					closeRefresh();
				}else{
					listView.getLoadingLayoutProxy(false,true).setReleaseLabel("放开以加载...");
					// The page is advanced before the request; tempPage lets a failure undo this.
					currentPage++;
					initData();
				}
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			// Search restarts at page 1 and replaces the rows, like pull-down.
			tempPage = currentPage;
			isLoadMore = false;
			currentPage=1;
			initData();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	class EliteInfoAdapter extends ListViewBaseAdapter<BasicUserTo>{

		public EliteInfoAdapter(List<BasicUserTo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView( int position,  View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView= View.inflate(EliteTeacherUI.this, R.layout.new_friend_list_group_item, null);
				holder.content= (LinearLayout) convertView.findViewById(R.id.content);
				holder.arrow= holder.content.findViewById(R.id.arrow);
				holder.line=holder.content.findViewById(R.id.line);
				holder.icon=(ImageView) holder.content.findViewById(R.id.icon);
				holder.icon_name=(TextView) holder.content.findViewById(R.id.icon_name);
				holder.state= (TextView) holder.content.findViewById(R.id.state);
				holder.name = (TextView) holder.content.findViewById(R.id.name);
				//处理显示样式
				((ViewGroup)convertView).getChildAt(0).setVisibility(View.GONE);
				convertView.setPadding(0, 0, 0, 0);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			final BasicUserTo itemInfo = list.get(position);
			ImageLoader.getInstance().displayImage(Utils.getHeaderUri(itemInfo.file_path, itemInfo.user_stag, itemInfo.personPic), holder.icon, ImageLoaderOptionUtils.journal_options);
			// Name falls back from real_name to display_name and then to an empty string, so a
			// recycled row never keeps the previous user's name.
			if(itemInfo.real_name!=null){
				holder.name.setText(itemInfo.real_name);
			}else if(itemInfo.display_name!=null){
				holder.name.setText(itemInfo.display_name);
			}else{
				holder.name.setText("");
			}
			// The listener is set again on every bind so a recycled row opens the user now shown
			// in it.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,PersonDetailToOtherUI.class);
					intent.putExtra("user_stag", itemInfo.user_stag);
					startActivity(intent);
				}
			});
			
			// The last row hides its divider and shows the third child, the others do the reverse;
			// both branches are needed because views are recycled.
			if(position == list.size()-1){
				holder.line.setVisibility(View.GONE);
				((ViewGroup)convertView).getChildAt(2).setVisibility(View.VISIBLE);
			}else{
				holder.line.setVisibility(View.VISIBLE);
				((ViewGroup)convertView).getChildAt(2).setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class Holder{
			LinearLayout content;
			View arrow;
			View line;
			TextView icon_name;
			TextView name;
			ImageView icon;
			TextView state;//请求状态
		}
		
	}
}
