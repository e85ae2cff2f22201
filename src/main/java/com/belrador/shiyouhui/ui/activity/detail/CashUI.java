/*
 * Withdrawal screen: it shows the account balance and the withdrawable part (balance minus
 * frozen), lists past withdrawal records page by page, and submits a new withdrawal after local
 * checks and a confirmation dialog. onCreate builds the views, then initData starts the balance
 * request and the history request together. Each history page appends to the shared list and
 * triggers the next page until the server's total is reached. The balance held in info gates
 * toCash, and a successful submit resets the paging state and reloads both. Typed amounts are
 * multiplied by 100 before being compared with or sent to the server.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CashHistoryInfo;
import com.belrador.shiyouhui.bean.LessionTokenInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CashUI extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	private TextView account;
	private TextView release;
	private EditText getout;
	private EditText card_owner;
	private EditText bank;
	private EditText cardno;
	private Button commit;
	private ListView listView;
	private CashRecordAdapter adapter;
	/**
	 * Next history page to request; starts at 1 and is reset to 1 after a successful submit.
	 */
	private int currentPage = 1;
	/**
	 * Backing list handed to the adapter; pages accumulate here, so it must be cleared before
	 * reloading from page 1.
	 */
	private List<CashHistoryInfo.RechargeHistories> list = new ArrayList<CashHistoryInfo.RechargeHistories>();

	/**
	 * Balance info; null until getMyUserToken succeeds, and toCash refuses to go on while it is
	 * null.
	 */
	private LessionTokenInfo info;
	
	@Override
	public int getLayoutId() {
		return R.layout.cash_ui;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("提现");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		account = (TextView) findViewById(R.id.account);
		release = (TextView) findViewById(R.id.release);
		getout = (EditText) findViewById(R.id.getout);
		card_owner = (EditText) findViewById(R.id.card_owner);
		// The card holder field is prefilled from the logged-in user's real name. The submit sends
		// that global name, not this field's text.
		card_owner.setText(GlobleContext.getInstance().getInfo().basicUserTo.real_name);
		bank = (EditText) findViewById(R.id.bank);
		cardno = (EditText) findViewById(R.id.cardno);
		commit = (Button) findViewById(R.id.commit);
		listView = (ListView) findViewById(R.id.listview);
		commit.setOnClickListener(this);
		
		initData();
	}

	private void initData() {
		SokeApi.loadData("getMyUserToken.html",null,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						info = GsonUtils.fromJson(responseBody, LessionTokenInfo.class);
						account.setText("账户余额："+Utils.get2Number(info.userTokenInfo.tokens)+"元");
						// Withdrawable amount is tokens minus frozen, formatted the same way as
						// the full balance.
						release.setText("可提现余额："+Utils.get2Number(info.userTokenInfo.tokens-info.userTokenInfo.frozen)+"元");
						
					}else{
						ToastUtils.show("获取账户信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取账户信息失败");
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("获取账户信息失败");
			}
		});
		
		// The history load is started right after the balance request is issued, without waiting
		// for its reply.
		getCashHistory();
	}

	private void getCashHistory() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);//正在显示的页
		params.put("page.order_filed", "");//排序的字段
		params.put("page.order_type", "");//排序的方式
		// Status 2 matches the status that toCash sets on the withdrawals it inserts.
		params.put("page.status", 2);
		
		SokeApi.loadData("selectMyRechargeHistoryList.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						CashHistoryInfo cashHistoryInfo = GsonUtils.fromJson(responseBody, CashHistoryInfo.class);
						showList(cashHistoryInfo);
					}else{
						ToastUtils.show("获取提现记录失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取提现记录失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("获取提现记录失败");
			}
		});
	}

	/**
	 * Appends one page and builds the adapter on first use. While the server's nums total differs
	 * from the rows held, it advances currentPage and fetches again. With 10-row pages and nums
	 * 25, that takes three requests: 10, then 20, then 25. An empty page ends the chain.
	 */
	protected void showList(CashHistoryInfo cashHistoryInfo) {
		if(cashHistoryInfo.rechargeHistories.size()!=0){
			list.addAll(cashHistoryInfo.rechargeHistories);
			
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new CashRecordAdapter(list, CashUI.this);
				listView.setAdapter(adapter);
			}
			
			if(cashHistoryInfo.nums!=list.size()){
				currentPage++;
				getCashHistory();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			toCash();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void toCash() {
		// Checks run in order: card number, bank name, amount, then balance. The first failure
		// shows its toast and stops.
		if(!checkCardNo(cardno.getText().toString())){
			ToastUtils.show("银行卡号不正确");
		}else if(TextUtils.isEmpty(bank.getText())){
			ToastUtils.show("请填写正确的开户行");
		}else if(TextUtils.isEmpty(getout.getText())|| Integer.valueOf(getout.getText().toString())==0){
			ToastUtils.show("提现金额不能为空或0");
		}else{
			// The whole-unit amount is scaled by 100 before comparing with the server balance, so
			// entering 5 needs at least 500 withdrawable.
			long out = Integer.valueOf(getout.getText().toString())*100L;
			if(info == null){
				ToastUtils.show("获取账户信息失败");
			}else if(out > (info.userTokenInfo.tokens-info.userTokenInfo.frozen)){
				ToastUtils.show("您没有足够可提现的金额");
			}else{
				// Any request is refused while the withdrawable amount is under 200 in server
				// units, whatever the entered amount.
				if(info.userTokenInfo.tokens-info.userTokenInfo.frozen < 200){
					ToastUtils.show("可提现金额小于200，不可提现");
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示");
					builder.setMessage("确定向卡号："+cardno.getText()+"的银行卡转账"+out+"元吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RequestParams params = new RequestParams();
							params.put("rechargeHistory.bank_card", cardno.getText());
							params.put("rechargeHistory.real_name", GlobleContext.getInstance().getInfo().basicUserTo.real_name);
							params.put("rechargeHistory.bankname", bank.getText());
							// Money is sent as the entered amount × 100, the same scaling used for
							// the balance check.
							params.put("rechargeHistory.money", Integer.parseInt(getout.getText().toString())*100);
							params.put("rechargeHistory.status", 2);
							params.put("rechargeHistory.state", 0);
							
							SokeApi.loadData("insertRechargeHistory.html",params,new AsyncHttpResponseHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									String state;
									try {
										// The response state decides the outcome: 1 is success, 2
										// means not yet authenticated, and 5 means withdrawable
										// below 200. Anything else, or a body that fails to parse,
										// is reported as a generic failure.
										state = new JSONObject(new String(responseBody)).getString("state");
										if("1".equals(state)){
											ToastUtils.show("提交申请成功");
											// Paging is reset and the list cleared before
											// initData, so the reloaded history replaces the old
											// rows instead of being appended to them.
											currentPage = 1;
											list.clear();
											if(adapter!=null){
												adapter.notifyDataSetChanged();
											}
											initData();
										}else if("2".equals(state)){
											ToastUtils.show("您还未认证，请先进行认证");
										}else if("5".equals(state)){
											ToastUtils.show("可提现金额小于200，不可提现");
										}else{
											ToastUtils.show("提交申请失败");
										}
									} catch (Exception e) {
										e.printStackTrace();
										ToastUtils.show("提交申请失败");
									}
								}
								
								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
									ToastUtils.show("提交申请失败");
								}
							});
						}
					});
					builder.show();
				}
			}
		}
	}

	/**
	 * Only input of 16 to 19 characters reaches StringUtils.checkBankCard; other lengths fail
	 * without calling it.
	 */
	private boolean checkCardNo(String card) {
		if(card.length()>=16 && card.length()<=19){
			return StringUtils.checkBankCard(card);
		}else{
			return false;
		}
	}

	/**
	 * Row adapter for withdrawal records, reusing the trade_record_item layout.
	 */
	class CashRecordAdapter extends ListViewBaseAdapter<CashHistoryInfo.RechargeHistories>{
		public CashRecordAdapter(List<CashHistoryInfo.RechargeHistories> list, Context context) {
			super(list, context);
		}

		class Holder{
			TextView type;
			TextView owner;
			TextView time;
			TextView change;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// On first use it inflates the row and caches its four TextViews in a Holder; recycled
			// rows get the Holder back from the view tag.
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.trade_record_item, null);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.owner = (TextView) convertView.findViewById(R.id.owner);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.change = (TextView) convertView.findViewById(R.id.change);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			CashHistoryInfo.RechargeHistories info = list.get(position);
			holder.type.setText("提现金额："+info.money+"元");
			holder.owner.setText("提现卡号："+info.bank_card);
			// The 'T' between date and time in create_time is shown as a space.
			holder.time.setText(info.create_time.replace("T", " "));
			// States 0, 1 and 2 map to pending, approved and rejected. Any other value leaves the
			// label unchanged, which on a recycled row is its previous text.
			switch (info.state) {
			case 0:
				holder.change.setText("待处理");
				break;
			case 1:
				holder.change.setText("已通过");
				break;
			case 2:
				holder.change.setText("已拒绝");
				break;
			}
			
			return convertView;
		}
		
	}
}
