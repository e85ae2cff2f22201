/*
 * Lets an organisation withdraw its balance to a bank card, and lists its past withdrawals. On
 * create, the org_id extra drives two requests. One loads the balance into the two labels and
 * keeps it in orgAcountInfo. The other pages through the withdrawal history into a list that the
 * inner adapter shows. Pressing commit checks the card, bank, holder and amount fields against the
 * cached balance and asks for confirmation before posting the request. On success, the page
 * counter and list are reset and both loads run again.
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
import com.belrador.shiyouhui.bean.OrgAcountInfo;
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

//机构提现
public class OrgCashUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private int org_id;
	private EditText cardno, bank, card_owner,getout;
	private Button commit;
	private TextView account, release;
	private ListView listView;
	private CashRecordAdapter adapter;
	/**
	 * The 1-based page of the next history request. showList advances it while more records
	 * remain, and a successful submission resets it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Backing list shared with the adapter. Pages are appended to this same instance, so the
	 * adapter sees new rows through notifyDataSetChanged.
	 */
	private List<CashHistoryInfo.RechargeHistories> list = new ArrayList<CashHistoryInfo.RechargeHistories>();
	/**
	 * Stays null until the balance request succeeds. toCash refuses to continue while it or its
	 * orgTokenInfo is null.
	 */
	private OrgAcountInfo orgAcountInfo;

	@Override
	public int getLayoutId() {
		return R.layout.cash_ui;
 	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to -1 when the extra is missing, and that value is sent as-is in every
		// request.
		org_id = getIntent().getIntExtra("org_id", -1);
		initView();
	}

	private void initView() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("机构提现");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		account = (TextView) findViewById(R.id.account);
		release = (TextView) findViewById(R.id.release);
		getout = (EditText) findViewById(R.id.getout);
		card_owner = (EditText) findViewById(R.id.card_owner);
		// The holder field is made editable and given a bordered background.
		card_owner.setBackgroundResource(R.drawable.text_bound);
		card_owner.setEnabled(true);
		bank = (EditText) findViewById(R.id.bank);
		cardno = (EditText) findViewById(R.id.cardno);
		commit = (Button) findViewById(R.id.commit);
		listView = (ListView) findViewById(R.id.listview);
		commit.setOnClickListener(this);
		initData();
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("id", org_id);
		SokeApi.loadData("selectOrgToken", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								orgAcountInfo = GsonUtils.fromJson(responseBody, OrgAcountInfo.class);
								account.setText("账户余额："+Utils.get2Number(orgAcountInfo.orgTokenInfo.tokens)+"元");
								// The available balance is tokens minus frozen, the same
								// difference toCash checks the requested amount against.
								release.setText("可用余额："+Utils.get2Number(orgAcountInfo.orgTokenInfo.tokens-orgAcountInfo.orgTokenInfo.frozen)+"元");
							} else {
								ToastUtils.show("获取余额失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取余额失败");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取余额失败");
					}
				});
		// The history request starts right after the balance request is sent, without waiting for
		// it, so the two run independently.
		getCashHistory();
	}

	private void getCashHistory() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "");
		params.put("page.order_type", "");
		params.put("page.status", 2);
		params.put("page.org_id", org_id);
		SokeApi.loadData("selectMyRechargeHistoryList.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								CashHistoryInfo cashHistoryInfo = GsonUtils
										.fromJson(responseBody,
												CashHistoryInfo.class);
								showList(cashHistoryInfo);
							} else {
								ToastUtils.show("获取提现记录失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取提现记录失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("获取提现记录失败");
					}
				});
	}

	protected void showList(CashHistoryInfo cashHistoryInfo) {
		// An empty page stops paging and leaves the list and adapter untouched.
		if (cashHistoryInfo.rechargeHistories.size() != 0) {
			list.addAll(cashHistoryInfo.rechargeHistories);
			// The adapter is created once, on the first non-empty page. Later pages reuse it.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new CashRecordAdapter(list, this);
				listView.setAdapter(adapter);
			}
			// Keeps requesting the next page until the collected count equals the server's nums
			// total. For example, if nums is 25 and pages hold 10 records, the list grows to 10,
			// then 20, then 25, and paging stops.
			if (cashHistoryInfo.nums != list.size()) {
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
		default:
			break;
		}
	}

	private void toCash() {
		// The checks run in order. Only the first failing one shows its toast.
		if (!checkCardNo(cardno.getText().toString())) {
			ToastUtils.show("银行卡号不正确");
		} else if (TextUtils.isEmpty(bank.getText())) {
			ToastUtils.show("请填写正确的开户行");
		} else if (TextUtils.isEmpty(card_owner.getText())) {
			ToastUtils.show("您未填写开户人姓名");
		} else if(TextUtils.isEmpty(getout.getText())||Integer.valueOf(getout.getText().toString())==0){
			ToastUtils.show("提现金额不能为空或0");
		}else if(orgAcountInfo==null||orgAcountInfo.orgTokenInfo==null){
			ToastUtils.show("获取余额失败");
		}else{
			// Scales the entered amount by 100 into the unit of tokens. For example, entering 50
			// gives out = 5000, which passes only if tokens minus frozen is at least 5000.
			final long out=Integer.valueOf(getout.getText().toString())*100L;
			if(out>orgAcountInfo.orgTokenInfo.tokens-orgAcountInfo.orgTokenInfo.frozen){
				ToastUtils.show("您没有足够可提现的金额");
			}else if((orgAcountInfo.orgTokenInfo.tokens-orgAcountInfo.orgTokenInfo.frozen)<200){
				ToastUtils.show("可提现金额小于200，不可提现");
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(OrgCashUI.this);
				builder.setTitle("提示");
				// out/100 turns the scaled value back into the whole number the user typed.
				builder.setMessage("确定向卡号："+cardno.getText()+"的银行卡转账"+out/100+"元吗");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						RequestParams params=new RequestParams();
						params.put("rechargeHistory.bank_card", cardno.getText());
						params.put("rechargeHistory.real_name",card_owner.getText());
						params.put("rechargeHistory.bankname", bank.getText());
						// The money is sent in the scaled token unit, not as typed.
						params.put("rechargeHistory.money", out);
						params.put("rechargeHistory.status",2);
						params.put("rechargeHistory.state", 0);
						params.put("rechargeHistory.org_id", org_id);
						SokeApi.loadData("insertRechargeHistory.html", params,
								new AsyncHttpResponseHandler() {
									
									@Override
									public void onSuccess(int statusCode, Header[] headers,
											byte[] responseBody) {
										try {
											// The reply is read as JSON with a state string. State
											// 1 means success, 2 and 5 get their own messages, and
											// anything else counts as failure.
											String state=new JSONObject(new String(responseBody)).getString("state");
											if("1".equals(state)){
												ToastUtils.show("提交申请成功");
												// The page and list are reset before initData so the
												// history reloads from page 1 instead of being
												// appended to the old records, and the balance is
												// refreshed too.
												currentPage=1;
												list.clear();
												initData();
											}else if("2".equals(state)){
												ToastUtils.show("该机构未认证，无法提现");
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
									public void onFailure(int statusCode, Header[] headers,
											byte[] responseBody, Throwable error) {
										ToastUtils.show("提交申请失败");
									}
								});
					}
				});
				builder.show();
			}
		}
	}

	private boolean checkCardNo(String card) {
		// Only 16 to 19 characters, inclusive, reach StringUtils.checkBankCard. Any other length
		// returns false at once.
		if (card.length() >= 16 && card.length() <= 19) {
			return StringUtils.checkBankCard(card);
		}
		return false;
	}

	
	class CashRecordAdapter extends ListViewBaseAdapter<CashHistoryInfo.RechargeHistories> {

		public CashRecordAdapter(List<CashHistoryInfo.RechargeHistories> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The view-holder pattern: a new row is inflated only when none is recycled, and its
			// views are looked up once and cached in the tag.
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.trade_record_item, null);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.owner = (TextView) convertView.findViewById(R.id.owner);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.change = (TextView) convertView.findViewById(R.id.change);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			CashHistoryInfo.RechargeHistories info = list.get(position);
			holder.type.setText("提现金额："+info.money+"元");
			holder.owner.setText("提现卡号："+info.bank_card);
			// The T separator in create_time is replaced with a space for display.
			holder.time.setText(info.create_time.replace("T", " "));
			// A state outside 0 to 2 leaves the status text as it was on the recycled row.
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

		class Holder {
			TextView type, owner, time, change;
		}

	}
}
