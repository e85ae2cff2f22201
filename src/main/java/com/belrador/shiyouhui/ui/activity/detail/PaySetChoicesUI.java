/*
 * Lets the user choose which payment source settles a pending transaction and submits that choice
 * to the server. The intent supplies a type label, title, price, limit-type flag, free flag and
 * PaySetListInfo; dealInfo filters the payment sets into able_sets, keeping every USER set and any
 * other set with at least one usable fund. initView fills a spinner with those sets, and change
 * rebuilds two fund boxes for the selected set, letting the user toggle when exactly two funds
 * apply. On commit the chosen paymentKey is checked against the price and posted with the
 * transaction number; success returns result code 4 and closes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LessionTokenInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PaySetChoicesUI extends BaseActivity implements View.OnClickListener{

	private TextView type;
	private TextView title;
	private TextView price;
	private String typeString;
	private String titleString;
	private TextView commit;
	private RelativeLayout title_bar;
	private PaySetListInfo info;
	private LinearLayout choose_set;
	/**
	 * Sentinel end dates matched by exact string: an endDate equal to NOLIMIT skips the end check
	 * and tests only dif2, while an endDate equal to CLOSED fails both date branches.
	 */
	private final String NOLIMIT = "2016-01-02T00:00:00";
	private final String CLOSED = "2016-01-01T00:00:00";
	private String type_name;
	private double priceValue;
	private String type_file;
	private TextView no_limit;
	private List<PaySetListInfo.PaySet> able_sets = new ArrayList<PaySetListInfo.PaySet>();
	private String[] type_files = {"NOTLIMIT","DOWNLOAD","LIVE","PLAY","BUYPREPARATION"};
	/**
	 * position indexes the spinner, able_sets and set_names together; fund_position is 0 or 1 into
	 * able_funds and picks which fund commit charges.
	 */
	private int position = 0;
	private Spinner choices;
	private String[] set_names;
	private int fund_position = 0;
	private List<PaySetListInfo.PaySet.Fund> fundTokens;
	private boolean isFree = false;
	private List<PaySetListInfo.PaySet.Fund> able_funds = new ArrayList<PaySetListInfo.PaySet.Fund>();
	private TextView support;
	private String paymentKey;

	@Override
	public int getLayoutId() {
		// All intent extras are read and dealInfo is run here, before the layout id is returned,
		// because initView and change read able_sets, info, type_file and isFree.
		typeString = getIntent().getStringExtra("type");
		titleString = getIntent().getStringExtra("title");
		info = (PaySetListInfo) getIntent().getSerializableExtra("info");
		// A missing price extra gives 0.0, which any non-negative balance covers on commit.
		priceValue = getIntent().getDoubleExtra("price", 0.00);
		type_file = getIntent().getStringExtra("flag");
		isFree = getIntent().getBooleanExtra("isfree", false);
		dealInfo();
		return R.layout.pay_set_choices_ui;
	}

	/**
	 * A non-USER set is kept when some fund has limitType NOTLIMIT, or has limitType equal to
	 * type_file with dif2 <= 0 and either endDate equal to NOLIMIT or endDate not CLOSED with dif1
	 * >= 0. One qualifying fund is enough; e.g. funds [type_file fund with endDate CLOSED,
	 * NOTLIMIT fund] give count 1 and keep the set. type_file must be non-null once a fund other
	 * than NOTLIMIT is reached.
	 */
	private void dealInfo() {
		String currentTime = StringUtils.getCurTimeStr();
		TLog.log("currentTime="+currentTime);
		for (int i = 0; i < info.personalPaymentSortings.size(); i++) {
			if("USER".equals(info.personalPaymentSortings.get(i).type)){
				able_sets.add(info.personalPaymentSortings.get(i));
			}else{
				int count = 0;
				for (int j = 0; j < info.personalPaymentSortings.get(i).fundTokens.size(); j++) {
					if("NOTLIMIT".equals(info.personalPaymentSortings.get(i).fundTokens.get(j).limitType)){
						count++;
					}else{
						if(type_file.equals(info.personalPaymentSortings.get(i).fundTokens.get(j).limitType)){
							// Stored dates use a T separator, replaced by a space before comparing
							// them with the current time string.
							long dif1 = StringUtils.calDateDifferent(currentTime, info.personalPaymentSortings.get(i).fundTokens.get(j).endDate.replace("T", " "));
							long dif2 = StringUtils.calDateDifferent(currentTime, info.personalPaymentSortings.get(i).fundTokens.get(j).startDate.replace("T", " "));
							TLog.log("dif1="+dif1);
							TLog.log("dif2="+dif2);
							if(NOLIMIT.equals( info.personalPaymentSortings.get(i).fundTokens.get(j).endDate) 
									&& dif2 <= 0){
								count++;
							}else if(!CLOSED.equals( info.personalPaymentSortings.get(i).fundTokens.get(j).endDate)  
									&& dif1 >= 0 && dif2 <= 0
									)
								count++;
						}
					}
				}
				if(count > 0)
					able_sets.add(info.personalPaymentSortings.get(i));
			}
		}
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("付款详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}
	private void initView() {
		type = (TextView) findViewById(R.id.type);
		title = (TextView) findViewById(R.id.title);
		price = (TextView) findViewById(R.id.price);
		no_limit = (TextView) findViewById(R.id.no_limit);
		support = (TextView) findViewById(R.id.support);
		commit = (TextView) findViewById(R.id.commit);
		choose_set = (LinearLayout) findViewById(R.id.choose_set);
		choices = (Spinner) findViewById(R.id.choices);
		type.setText("类型:"+typeString);
		title.setText("名称:"+titleString);
		// Free items show only the per-minute rate, LIVE items the fixed price plus that rate, and
		// all others the fixed price alone.
		if(isFree){
			price.setText("价格:0.2元/分钟");
		}else if ("LIVE".equals(type_file)) {
			price.setText("价格:"+priceValue+"元+0.2元/分钟");
		}else{
			price.setText("价格:"+priceValue+"元");
		}
		commit.setOnClickListener(this);
		// set_names runs parallel to able_sets: USER sets are labelled as the account balance,
		// others by giveOrgName.
		set_names = new String[able_sets.size()];
		for (int i = 0; i < able_sets.size(); i++) {
			if("USER".equals(able_sets.get(i).type)){
				set_names[i] = "账户余额";
			}else{
				set_names[i] = able_sets.get(i).giveOrgName;
			}
		}
		choices.setAdapter(new ArrayAdapter(this, R.layout.textview_normal, set_names));
		choices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Comparing with the stored index keeps a report of the index already shown, such
				// as 0 after the direct call below, from rebuilding the boxes again.
				if(PaySetChoicesUI.this.position != position){
					PaySetChoicesUI.this.position = position;
					change();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// Builds the boxes for the first set; this and every later change need able_sets
		// non-empty, since change reads able_sets.get(position).
		change();
	}
	/**
	 * Resets fund_position and able_funds and hides both boxes, then refills them for the selected
	 * set: box 0 for a USER balance or a NOTLIMIT fund, box 1 for a fund matching type_file within
	 * its date window; a selected box gets the #56ABE4 background and white text.
	 */
	protected void change() {
		fund_position = 0;
		able_funds.clear();
		choose_set.getChildAt(0).setVisibility(View.GONE);
		choose_set.getChildAt(1).setVisibility(View.GONE);
		if("USER".equals(able_sets.get(position).type)){
			LessionTokenInfo.UserTokenInfo userToken = able_sets.get(position).userToken;
			// Usable balance is tokens minus frozen, the same figure commit compares with the
			// price.
			no_limit.setText("余额："+Utils.get2Number((userToken.tokens-userToken.frozen)));
			choose_set.getChildAt(0).setVisibility(View.VISIBLE);
			((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
			no_limit.setTextColor(Color.WHITE);
			
		}else{
			fundTokens = able_sets.get(position).fundTokens;
			// Stays true only when no NOTLIMIT fund is found, in which case box 1 is highlighted
			// as the sole choice.
			boolean only_support = true; //只有支持助学的可钱
			for (int i = 0; i < fundTokens.size(); i++) {
				if("NOTLIMIT".equals(fundTokens.get(i).limitType)){
					no_limit.setText("不限："+Utils.get2Number(fundTokens.get(i).balance));
					choose_set.getChildAt(0).setVisibility(View.VISIBLE);
					((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
					able_funds.add(fundTokens.get(i));
					only_support = false;
				}else if(type_file.equals(fundTokens.get(i).limitType)
						&& choose_set.getChildAt(1).getVisibility() != View.VISIBLE){
					String currentTime = StringUtils.getCurTimeStr();
					long dif1 = StringUtils.calDateDifferent(currentTime, fundTokens.get(i).endDate.replace("T", " "));
					long dif2 = StringUtils.calDateDifferent(currentTime, fundTokens.get(i).startDate.replace("T", " "));
					TLog.log("dif1="+dif1);
					TLog.log("dif2="+dif2);
					if(NOLIMIT.equals(fundTokens.get(i).endDate ) 
							&& dif2 <= 0){
						able_funds.add(fundTokens.get(i));
						// Only the first matching fund is appended and shown in the label.
						support.setText(typeString+Utils.get2Number(fundTokens.get(i).balance));
						choose_set.getChildAt(1).setVisibility(View.VISIBLE);
					}else if(!CLOSED.equals(fundTokens.get(i).endDate  ) 
								&& dif1 >= 0 && dif2 <= 0){
								able_funds.add(fundTokens.get(i));
								support.setText(typeString+Utils.get2Number(fundTokens.get(i).balance));
								choose_set.getChildAt(1).setVisibility(View.VISIBLE);
							}
				}
			}
			if(only_support){
				((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
				support.setTextColor(Color.WHITE);
			}
		}
		// With exactly two funds, a type_file fund found first is swapped to index 1 so list order
		// matches box order and fund_position; e.g. [DOWNLOAD, NOTLIMIT] with type_file DOWNLOAD
		// becomes [NOTLIMIT, DOWNLOAD]. Box 0 is preselected and both boxes become taps that move
		// the highlight and set fund_position.
		if(able_funds.size() == 2){
			if(type_file.equals(able_funds.get(0).limitType)){
				PaySetListInfo.PaySet.Fund temp = able_funds.get(1);
				able_funds.set(1, able_funds.get(0));
				able_funds.set(0, temp);
			}
			((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
			((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
			support.setTextColor(Color.BLACK);
			no_limit.setTextColor(Color.WHITE);
			((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setClickable(true);
			((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setClickable(true);
			((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
					((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
					support.setTextColor(Color.BLACK);
					no_limit.setTextColor(Color.WHITE);
					fund_position = 0;
				}
			});
			((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
					((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setBackgroundColor(Color.parseColor("#56ABE4"));
					support.setTextColor(Color.WHITE);
					fund_position = 1;
					no_limit.setTextColor(Color.BLACK);
				}
			});
			
		}else{
			((FrameLayout)choose_set.getChildAt(0)).getChildAt(0).setClickable(false);
			((FrameLayout)choose_set.getChildAt(1)).getChildAt(0).setClickable(false);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// A USER set is checked on tokens minus frozen; a fund set on the balance at
		// fund_position, which both inner branches amount to, since fund_position is 0 outside the
		// two-fund case. E.g. price 5.0 against balance 3.5 shows the insufficient-balance toast
		// and break leaves the switch without sending.
		case R.id.commit:
			//提交取币可使用方式-只能有一个
			if("USER".equals(able_sets.get(position).type)){
				LessionTokenInfo.UserTokenInfo userToken = able_sets.get(position).userToken;
				this.paymentKey = userToken.paymentKey;
				if((userToken.tokens - userToken.frozen) < priceValue){
					ToastUtils.show("所选账户余额不足");
					break;
				}
			}else{
				// able_funds must be non-empty here, and paymentKey is stored before the balance
				// check, so it keeps the latest choice even when the check fails.
				this.paymentKey = able_funds.get(fund_position).paymentKey;
				TLog.log("able_funds.size="+able_funds.size()+"---fund_position="+fund_position);
				TLog.log("blance="+able_funds.get(fund_position).balance+"---------priceValue="+priceValue);
				if(able_funds.size() == 2){
					if(fund_position == 0){
						if(able_funds.get(0).balance < priceValue){
							ToastUtils.show("所选账户余额不足");
							break;
						}
					}else{
						if(able_funds.get(1).balance < priceValue){
							ToastUtils.show("所选账户余额不足");
							break;
						}
					}
				}else{
					if(able_funds.get(0).balance < priceValue){
						ToastUtils.show("所选账户余额不足");
						break;
					}
				}
				
			}
			// The request pairs info's transactionNumber with the chosen paymentKey; result code 4
			// tells the caller the payment was accepted.
			RequestParams params = new RequestParams();
			params.put("transactionNumber", info.transactionNumber);
			params.put("paymentKey", paymentKey);
			SokeApi.loadData("receivePaymentInfo", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							setResult(4);
							finish();	
						}else{
							ToastUtils.show("服务器繁忙");
						}
					} catch (Exception e) {
						ToastUtils.show("服务器繁忙");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
			
			break;
		}
	}
	
}
