/*
 * Lets the user top up an amount and lists their past recharge orders. An amount of at least 5
 * asks the server to create an order, and the returned order string and signature go to toPay.
 * toPay hands them to the Alipay PayTask on a worker thread and posts the outcome to mHandler,
 * which reports it on the main thread and reloads the order list. The list is fetched page by
 * page: loadData requests currentPage, and showList appends the rows and requests the next page
 * until the server's total is reached. Pending orders can be paid again or cancelled, and
 * cancelling also reloads the list.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PayInfo;
import com.belrador.shiyouhui.bean.PayResult;
import com.belrador.shiyouhui.bean.RechargeRecordInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class RechargeUI extends BaseActivity {
	private RelativeLayout title_bar;
	private EditText counts;
	private TextView toPay;
	private ListView listView;
	/**
	 * Page number the next loadData call asks for; starts at 1 and goes up by one after each
	 * non-empty page that leaves the total unreached.
	 */
	private int currentPage=1;
	/**
	 * Bumped by reloadFromFirstPage. Each request remembers the value it started under, so replies
	 * that arrive after a reload are dropped.
	 */
	private int loadGeneration;
	/**
	 * Rows from every page fetched so far. The adapter holds this same list, so it is cleared and
	 * appended in place and never replaced.
	 */
	private List<RechargeRecordInfo.OrderInfos> list = new ArrayList<>();
	@Override
	public int getLayoutId() {
		return R.layout.recharge_ui;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("充值");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		counts = (EditText) findViewById(R.id.counts);
		toPay = (TextView) findViewById(R.id.topay);
		listView = (ListView) findViewById(R.id.listview);
		
		toPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(counts.getText())){
					ToastUtils.show("您未输入金额");
				}else if(Double.valueOf(counts.getText().toString())<5){
					ToastUtils.show("最低允许充值5元");
				}else{
					SokeApi.loadData("insertOrderInfoAndroid", new RequestParams("orderInfoTo.totle_price",counts.getText()), new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {
								if(Utils.isOK(arg2)){
									info = GsonUtils.fromJson(arg2, PayInfo.class);
									// The server supplies both the order string and its signature;
									// toPay URL-encodes the signature and appends it, with the
									// sign type, to the order string.
									toPay(info.orderInfoString, info.mysign);
								}else{
									ToastUtils.show("服务器异常");
								}
								
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("服务器异常");
							}
						}
						
						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络错误");
						}
					});
				}
			}
		});
		
		loadData();
	}
	
	/**
	 * Drops the pages fetched so far, and any answer still on its way for them, and fetches
	 * again from page 1.
	 */
	private void reloadFromFirstPage(){
		// Order matters: the page resets to 1, the old rows go, and the generation moves on before
		// the new request starts, so a page still in flight for the old list cannot be appended to
		// the fresh one.
		currentPage=1;list.clear();loadGeneration++;
		// adapter stays null until the first non-empty page arrives, so there may be nothing to
		// refresh yet.
		if(adapter!=null) adapter.notifyDataSetChanged();
		loadData();
	}
	
	private void loadData(){
		// Captured once per request. If a reload happens before the reply, say generation 0 here
		// while loadGeneration is now 1, the check below returns without touching the list.
		final int generation = loadGeneration;
		SokeApi.loadData("selectMyOrderInfoList.html", new RequestParams("page.currentPage", currentPage),new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						if(generation != loadGeneration) return;
						RechargeRecordInfo info =GsonUtils.fromJson(arg2, RechargeRecordInfo.class);
						showList(info);
					}else{
						ToastUtils.show("获取交易信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取交易信息失败");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("获取交易信息失败");
			}
		});
	}
	
	protected void showList(RechargeRecordInfo info) {
		// An empty page ends the paging chain without building an adapter or requesting more.
		if(info.orderInfos.size()!=0){
			list.addAll(info.orderInfos);
			if(adapter !=null)
				adapter.notifyDataSetChanged();
			else
			{
				adapter = new RecharheRecordAdapter(list, this);
				listView.setAdapter(adapter);
			}
			// nums is the total order count the server reports. With 25 orders served 10 per page,
			// pages 1 to 3 are requested, and paging stops once list holds 25.
			if(info.nums == list.size()) return ;
			currentPage++;
			loadData();
		}
	}

	private RecharheRecordAdapter adapter;
	
	class RecharheRecordAdapter extends ListViewBaseAdapter<RechargeRecordInfo.OrderInfos>{

		public RecharheRecordAdapter(List<RechargeRecordInfo.OrderInfos> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder ;
			// Child views are looked up only when a row is first inflated and are kept in the tag,
			// so recycled rows skip findViewById.
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.recharge_record_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.no = (TextView) convertView.findViewById(R.id.no);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.control = (LinearLayout) convertView.findViewById(R.id.control);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			final RechargeRecordInfo.OrderInfos info = list.get(position);
			holder.title.setText(info.title+info.totle_price);
			holder.no.setText("订单号："+info.trade_no);
			holder.time.setText(info.create_time.replace("T", " "));
			
			// State 0 is a pending order and shows the pay and cancel controls; 1 and 2 hide them.
			// Any other value leaves the visibility and state text as the recycled row last had
			// them.
			switch (info.state) {
			case 0:
				holder.control.setVisibility(View.VISIBLE);
				// The first child pays again: the same insert endpoint is called with the existing
				// trade number instead of an amount, and the reply goes through toPay as for a new
				// order.
				holder.control.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SokeApi.loadData("insertOrderInfoAndroid", new RequestParams("orderInfoTo.trade_no",info.trade_no),new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									if(Utils.isOK(arg2)){
										
										PayInfo info = GsonUtils.fromJson(arg2, PayInfo.class);
										
										toPay(info.orderInfoString, info.mysign);
									}else{
										ToastUtils.show("服务器异常");
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("服务器异常");
								}
							}
							
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								ToastUtils.show("网络错误");
							}
						});
					}
				});
				// The second child cancels the order on the server. On success the whole list is
				// fetched again from page 1 so the changed state shows.
				holder.control.getChildAt(1).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						SokeApi.loadData("updateMyOrderInfoStateByTradeNo.html", new RequestParams("orderInfoTo.trade_no",info.trade_no),new AsyncHttpResponseHandler() {
							
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									if(Utils.isOK(arg2)){
										ToastUtils.show("取消订单成功");
										reloadFromFirstPage();
									}else{
										ToastUtils.show("取消订单失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("取消订单失败");
								}
								
							}
							
							@Override
							public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
								ToastUtils.show("取消订单失败");
							}
						} );
						
					}
				});
				holder.state.setText("状态：待处理");
				break;
			case 1: 
				holder.control.setVisibility(View.INVISIBLE);
				holder.state.setText("状态：已完成");
				break;
			case 2:
				holder.control.setVisibility(View.INVISIBLE);
				holder.state.setText("状态：已失效");
				break;
				
			default:
				break;
			}
			return convertView;
		}

		class Holder{
			TextView title,no,time,state;
			LinearLayout control;
		}
		
	}
	private static final int SDK_PAY_FLAG = 1;
	
	private PayInfo info;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 获取交易状态码，具体状态代码请参看文档
				String resultInfo = payResult.getResult();
				TLog.log("返回结果："+(String) msg.obj);
				TLog.log("resultInfo："+resultInfo);
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtils.show("支付成功");
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.show("支付结果确认中");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						ToastUtils.show("支付失败");
					}
				}
				// Reloads whatever the outcome, whether success, pending or failure, so the listed
				// order states are refreshed.
				reloadFromFirstPage();
				break;
			}
			default:
				break;
			}
		};
	};
	
	private void toPay(String orderInfo , String sign) {
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The result has the form orderInfo&sign="<encoded sign>"&sign_type="RSA", which is the
		// string PayTask.pay receives.
		final String payInfo = orderInfo + "&sign="+"\""+ sign+"\"&"
				+ getSignType();

		TLog.log("payInfo=" + payInfo);
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(RechargeUI.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The result string travels back to mHandler as msg.obj, since pay blocks this
				// worker thread.
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

}
