/*
 * Shows the account balance and a paged list of trade records. getAccount fetches the balance on
 * creation and again in every onStart, so it runs twice on first launch and again after a return
 * from another screen. loadData requests page currentPage; showList appends each non-empty page to
 * list and sets nums to the reported total. Each pull-up either stops, once list.size() equals
 * nums, or asks for the next page, and onLoadFailed steps currentPage back when a load fails. The
 * bottom buttons open CashUI, but only when the "auth" extra is true, or open RechargeUI.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TradeRecordInfo;
import com.belrador.shiyouhui.bean.TradeRecordInfo.ExpenditureRecordInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 我的账户界面
 */
public class MyAccountUI extends BaseActivity implements View.OnClickListener {

	private TextView back;//后退按钮
	
	private TextView help;//问号图标
	
	private TextView mycount;//账户余额
	
	private Button getout;
	
	private TextView laodmore;//上拉加载
	
	private Button recharge;//充值按钮
	
	private PullToRefreshListView listView;//下方listview
	
	/**
	 * Page number of the most recent request; it is raised before each extra load and lowered
	 * again if that load fails.
	 */
	private int currentPage = 1;//当前页，默认为1
	/**
	 * Holds every loaded record in page order; pages are only appended, never cleared.
	 */
	private List<ExpenditureRecordInfo> list = new ArrayList<ExpenditureRecordInfo>();//消费记录信息
	private TradeRecordAdapter adapter;//消费记录适配器
	/**
	 * Total record count from the last non-empty page. It starts at 0, so a pull-up before any
	 * records arrive sees 0 == 0 and only closes the footer.
	 */
	private int nums;//数量
	
	@Override
	public int getLayoutId() {
		return R.layout.myaccount_ui;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		back = (TextView) findViewById(R.id.back);
		help = (TextView) findViewById(R.id.help);
		mycount = (TextView) findViewById(R.id.mycount);
		getout = (Button) findViewById(R.id.getout);
		recharge = (Button) findViewById(R.id.recharge);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		
		//上拉刷新
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");// 上拉时显示的提示
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");// 松开时显示的提示
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
		setRefreshAndLoading();	//加载和刷新
		
		getAccount();//获取账户信息
		back.setOnClickListener(this);
		getout.setOnClickListener(this);
		recharge.setOnClickListener(this);
		help.setOnClickListener(this);
		loadData();
	}
	
	//加载和刷新
	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with nums 25 and 20 records loaded, the counts differ, so currentPage
				// goes from 2 to 3 and another page is requested; once 25 are loaded, the pull
				// only closes the footer.
				if(nums==list.size()){
					closeRefresh();
				}else{
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
					currentPage++;
					loadData();
				}
			}
		});	
	}
	
	/**
	 * 获取账户余额
	 */
	private void getAccount() {
		SokeApi.loadData(getResources().getString(R.string.userinfo), null,new AsyncHttpResponseHandler() {	
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					// Any exception, including one raised by a missing basicUserTo, ends in the
					// same failure toast as a network error.
					UserInfo userInfo=GsonUtils.fromJson(responseBody, UserInfo.class);
					mycount.setText(""+Utils.get2Number(userInfo.basicUserTo.tokens));
				} catch (Exception e) {
					ToastUtils.show("获取余额失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				ToastUtils.show("获取余额失败");
			}
		});	
	}
	
	/**
	 * 消费记录列表
	 */
	private void loadData() {
		RequestParams params = new RequestParams("page.currentPage", currentPage);
		SokeApi.loadData("getExpenditureRecords.html", params, new AsyncHttpResponseHandler() {	
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					// Each failure path, whether a rejected reply, a parse error or a network
					// error, goes through onLoadFailed so the footer closes and the page number is
					// rolled back.
					if(Utils.isOK(responseBody)){
						TradeRecordInfo info= GsonUtils.fromJson(responseBody, TradeRecordInfo.class);
						showList(info);
					}else{
						onLoadFailed();
						ToastUtils.show("获取交易信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					onLoadFailed();
					ToastUtils.show("获取交易信息失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				onLoadFailed();
				ToastUtils.show("获取交易信息失败");
			}
		});
	}
	
	protected void showList(TradeRecordInfo info) {
		// Runs before the empty check, so the loading footer closes even when the page holds no
		// records.
		listView.onRefreshComplete();
		// An empty page leaves nums and list unchanged, while currentPage keeps the value it was
		// raised to.
		if(info.expenditureRecordInfo.size()==0){//判断info数据集是否有数据
			return; 
		}else{
			nums=info.nums;
			list.addAll(info.expenditureRecordInfo);
			// The adapter is created on the first non-empty page; later pages only notify it.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new TradeRecordAdapter(list, this);
				listView.setAdapter(adapter);
			}
		}
	}
	
	private void closeRefresh(){
		// The footer closes after a 500 ms delay, not from inside the refresh callback.
		listView.postDelayed(new Runnable() {		
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		}, 500);
	}
	
	private void onLoadFailed(){
		listView.onRefreshComplete();
		// Example: a failed load of page 3 sets currentPage back to 2, so the next pull asks for
		// page 3 again; page 1 is never lowered.
		if(currentPage>1){
			currentPage--;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getout:
			// Withdrawal only opens when the starting intent carries the "auth" flag as true;
			// otherwise a toast asks the user to verify their identity first.
			if(getIntent().getBooleanExtra("auth", false)){
				goToOtherActivity(CashUI.class);
			}else{
				ToastUtils.show("未认证用户无法提现，请您先进行个人认证");
				return;
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.recharge:
			goToOtherActivityForResult(RechargeUI.class);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		//刷新余额
		getAccount();
	}
	
	/**
	 * 消费记录适配器
	 */
	class TradeRecordAdapter extends ListViewBaseAdapter<ExpenditureRecordInfo>{
		
		public TradeRecordAdapter(List<ExpenditureRecordInfo> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.trade_record_item, null);
				holder.type = (TextView) convertView.findViewById(R.id.type); // 交易类型
				holder.owner = (TextView) convertView.findViewById(R.id.owner);// 交易者
				holder.time = (TextView) convertView.findViewById(R.id.time);// 交易时间
				holder.change = (TextView) convertView.findViewById(R.id.change);// 交易金额
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ExpenditureRecordInfo info= list.get(position);
			StringBuffer msg=new StringBuffer("");
			// Type 2 is a play and type 1 a download, and both add an extra word when
			// resource_type is the "other" category. Types 3, 4 and 6 have fixed labels, and every
			// other type, 5 included, falls through to the reward label.
			if (info.type==2) {
				if ("其他".equals(info.resource_type)) {
					msg.append("播放"+info.resource_type+"资源"+"“"+info.alias_name+"”");
				}else {
					msg.append("播放"+info.resource_type+"“"+info.alias_name+"”");
				}
			}else if (info.type==1) {
				if ("其他".equals(info.resource_type)) {
					msg.append("下载"+info.resource_type+"资源"+"“"+info.alias_name+"”");
				}else {
					msg.append("下载"+info.resource_type+"“"+info.alias_name+"”");
				}
			}else if (info.type==3) {
				msg.append("观看直播");
			}else if (info.type==4) {
				msg.append("机构转账");
			}else if (info.type==6) {
				msg.append("推荐收益");
			}else {
				msg.append("资源打赏");
			}
			holder.type.setText(msg.toString());
			holder.owner.setText("用户："+(info.display_name==null?"":info.display_name));
			holder.time.setText(info.create_time.replace("T", " "));
			// Negative costs are shown as they are in the first color. Zero and positive costs get
			// a leading "+" in the second color, so a cost of 0 shows as "+0".
			if (info.cost<0) {
				holder.change.setTextColor(Color.parseColor("#F4B548"));
				holder.change.setText(""+info.cost);
			}else {
				holder.change.setTextColor(Color.parseColor("#0FD723"));
				holder.change.setText("+"+info.cost);
			}
			return convertView;
		}
		
		class Holder {
			TextView type, owner, time, change;
		}
		
	}
}
