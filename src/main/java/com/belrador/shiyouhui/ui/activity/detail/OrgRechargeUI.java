/*
 * Lets an organization top up its account and see its recharge records. The amount typed in is
 * sent to the server to create an order, and the signed order string that comes back is handed to
 * the Alipay PayTask on a worker thread. The payment result returns through mHandler on the thread
 * that created the activity. Records are fetched page by page into one list and shown through
 * RecharheRecordAdapter, whose pending rows can resume payment or cancel the order. After any
 * payment result or a successful cancel, the records are reloaded from page 1.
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
import com.belrador.shiyouhui.bean.RechargeRecordInfo.OrderInfos;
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

/**
 * 机构充值界面
 *
 */
public class OrgRechargeUI extends BaseActivity {
	private RelativeLayout title_bar;
	/**
	 * Organization id from the "org_id" intent extra, -1 when absent; it is sent with every order,
	 * payment and record request.
	 */
	private int org_id;
	private EditText counts;
	private TextView toPay;
	private PayInfo info;
	private ListView listView;
	/**
	 * One-based page number of the next record request; showList advances it and
	 * reloadFromFirstPage resets it.
	 */
	private int currentPage=1;
	/**
	 * Holds the records of every page fetched so far; the adapter is built over this list and
	 * refreshed after each change.
	 */
	private List<OrderInfos> list=new ArrayList<OrderInfos>();
	/**
	 * Created on the first non-empty page, so later pages only need notifyDataSetChanged.
	 */
	private RecharheRecordAdapter adapter;
	@Override
	public int getLayoutId() {
		return R.layout.recharge_ui;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("机构账户充值");
		org_id=getIntent().getIntExtra("org_id", -1);
		// Child 2 of the title bar is shown and closes the screen when tapped; child 0 holds the
		// title text.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		counts=(EditText) findViewById(R.id.counts);
		toPay=(TextView) findViewById(R.id.topay);
		listView=(ListView) findViewById(R.id.listview);
		toPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(counts.getText())){
					ToastUtils.show("您未输入金额");
					return;
				}else if(Double.valueOf(counts.getText().toString())<5){
					ToastUtils.show("最低允许充值5元");
					return;
				}
				RequestParams param=new RequestParams();
				// A new order sends only the amount and the payer; the reply carries the order
				// string and signature that toPay needs.
				param.put("orderInfoTo.totle_price", counts.getText());
				param.put("orderInfoTo.payer_org_id", org_id);
				SokeApi.loadData("insertOrderInfoAndroid", param, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								// The parsed PayInfo is kept in the info field; a parse error or a
								// failure while starting payment lands in the catch and shows the
								// same server-error toast.
								info=GsonUtils.fromJson(arg2, PayInfo.class);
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
		// Records load once on creation; later loads come from showList paging or from
		// reloadFromFirstPage.
		loadData();
	}
	/**
	 * Drops the pages fetched so far and fetches again from page 1.
	 */
	private void reloadFromFirstPage() {
		// Clearing the list and notifying before the fetch empties the visible list at once, so
		// new pages are not appended after old rows.
		currentPage=1;list.clear();if(adapter!=null)adapter.notifyDataSetChanged();loadData();
	}
	private void loadData() {
		RequestParams params=new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.org_id", org_id);
		// Each response goes to showList, which may call back here for the next page, so one call
		// can chain through every page.
		SokeApi.loadData("selectMyOrderInfoList.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						RechargeRecordInfo info=GsonUtils.fromJson(arg2, RechargeRecordInfo.class);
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
	/**
	 * Appends a page and keeps requesting until the list holds info.nums records, and an empty
	 * page ends the chain. For example, with nums 25 and pages of 10: page 1 leaves 10, page 2
	 * leaves 20, and page 3 reaches 25 and stops.
	 */
	protected void showList(RechargeRecordInfo info) {
		if(info.orderInfos.size()!=0){
			list.addAll(info.orderInfos);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				adapter=new RecharheRecordAdapter(list, this);
				listView.setAdapter(adapter);
			}
			if(info.nums!=list.size()){
				// 加载更多
				currentPage++;
				loadData();
			}
		}
	}
	class RecharheRecordAdapter extends ListViewBaseAdapter<OrderInfos>{

		public RecharheRecordAdapter(List<OrderInfos> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Views found once per inflated row are kept in a Holder stored as the row's tag, so
			// recycled rows skip the findViewById calls.
			final Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView=View.inflate(mContext, R.layout.recharge_record_item, null);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.no=(TextView) convertView.findViewById(R.id.no);
				holder.time=(TextView) convertView.findViewById(R.id.time);
				holder.state=(TextView) convertView.findViewById(R.id.state);
				holder.control=(LinearLayout) convertView.findViewById(R.id.control);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			// Final, so the click handlers below act on this row's order even though the row view
			// may later be recycled.
			final OrderInfos info=list.get(position);
			// The title text is the order title followed directly by its price, with no separator.
			holder.title.setText(info.title+info.totle_price);
			holder.no.setText("订单号："+info.trade_no);
			// create_time separates date and time with a 'T'; it is shown with a space instead.
			holder.time.setText(info.create_time.replace("T", " "));
			// State 0 is pending and shows both action buttons; states 1 and 2 hide them with
			// INVISIBLE, which keeps the row height unchanged.
			switch (info.state) {
			case 0:
				holder.control.setVisibility(View.VISIBLE);
				// Listeners are set again on every bind because the row view may have been
				// recycled from another order.
				holder.control.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//继续支付
						RequestParams params=new RequestParams();
						// Resuming payment reuses the order-creation endpoint but sends the
						// existing trade_no instead of an amount, then pays with the order string
						// returned.
						params.put("orderInfoTo.payer_org_id", org_id);
						params.put("orderInfoTo.trade_no", info.trade_no);
						SokeApi.loadData("insertOrderInfoAndroid", params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									if(Utils.isOK(arg2)){
										 PayInfo info=GsonUtils.fromJson(arg2, PayInfo.class);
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
				holder.control.getChildAt(1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//取消订单
						RequestParams params=new RequestParams();
						params.put("orderInfoTo.payer_org_id", org_id);
						params.put("orderInfoTo.trade_no",info.trade_no);
						// Cancel posts the trade number to the state-update endpoint; on success
						// the whole list is fetched again from page 1 so the row shows its new
						// state.
						SokeApi.loadData("updateMyOrderInfoStateByTradeNo.html", params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									if (Utils.isOK(arg2)) {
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
						});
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
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult splits the raw string returned by PayTask.pay into its result and
				// status fields.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();
				TLog.log("返回结果："+(String) msg.obj);
				TLog.log("resultInfo："+resultInfo);
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtils.show("支付成功");
				} else if(TextUtils.equals(resultStatus, "8000")){
					//支付结果确认中
					ToastUtils.show("支付结果确认中");
				} else {
					// 其余状态按支付失败处理
					ToastUtils.show("支付失败");
				}
				// Runs for every outcome (success, pending or failure), so the records show
				// whatever state the server now holds.
				reloadFromFirstPage();
				break;
			}
			default:
				break;
			}
		};
	};
	/**
	 * The what-code that links the payment thread's Message to its case in mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Builds the pay string as orderInfo, then &sign="<URL-encoded sign>", then &sign_type="RSA",
	 * and runs PayTask.pay on a new thread because that call blocks until the payment screen
	 * returns.
	 */
	private void toPay(String orderInfo, String sign){
		try {
			// If UTF-8 encoding throws, the exception is only printed and sign keeps its original
			// value.
			sign = URLEncoder.encode(sign,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
		TLog.log("payInfo="+payInfo);
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay=new PayTask(OrgRechargeUI.this);
				String result=alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The result goes back through mHandler because this code runs off the thread that
				// owns the views.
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
