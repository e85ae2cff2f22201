/*
 * Works out an organisation certification fee from the tariff fetched from the server and submits
 * the certification request. getPriceInfo loads the tariff and shows the base fee. The
 * duration-type radio group, the two level buttons and the member-count field all update the
 * shared level, type, auth_nums and price fields, and each recomputes the price. On commit a
 * confirmation dialog shows the count and price, and on confirm the request is sent. It carries
 * the extras passed in by the caller, the chosen count and type, and the certificate picture as a
 * multipart file.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AuthPriceInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 机构认证
 * 
 * @ClassName: OrgAuthPriceUI
 */
public class OrgAuthPriceUI extends BaseActivity implements View.OnClickListener {

	@Override
	public int getLayoutId() {
		return R.layout.org_auth_price;
	}

	private RelativeLayout title_bar;
	private AuthPriceInfo authPriceInfo;
	private LinearLayout content;
	private RadioGroup types;
	private TextView final_price;
	private EditText nums;
	private TextView commit;
	private RadioButton first_level, second_level, first_type, second_type,
			third_type;
	/**
	 * These defaults describe level 1, type 1 and 20 members, the state shown before the user
	 * changes anything.
	 */
	private double price=4800.0;
	private int level=1;
	private int type=1;
	private int auth_nums=20;
	private double[] rates=new double[3];
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("机构认证");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
		getPriceInfo();
	}

	private void getPriceInfo() {
		SokeApi.loadData("getAllBasesOfCertificationAuthority", null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							authPriceInfo=GsonUtils.fromJson(responseBody, AuthPriceInfo.class);
							content.setVisibility(View.VISIBLE);
							findViewById(R.id.load).setVisibility(View.GONE);
							final_price.setText("所需认证费用："+authPriceInfo.net_cash+"元");
							// The rates array gets 1 for the first type and the server's rates for
							// the other two.
							rates[0]=1;
							rates[1]=authPriceInfo.rate_two;
							rates[2]=authPriceInfo.rate_three;
						}else{
							ToastUtils.show("获取资费信息失败");
						}
					} catch (Exception e) {
						ToastUtils.show("获取资费信息失败");
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		
	}

	private void initView() {
		content=(LinearLayout) findViewById(R.id.content);
		types=(RadioGroup) findViewById(R.id.types);
		final_price=(TextView) findViewById(R.id.final_price);
		nums=(EditText) findViewById(R.id.nums);
		nums.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TLog.log("onTextChanged");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				TLog.log("beforeTextChanged");
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				TLog.log("afterTextChanged");
				// Only level 2 uses the typed count. An empty field shows a toast and leaves
				// auth_nums and price as they were.
				if(level==2){
					if(TextUtils.isEmpty(s)){
						ToastUtils.show("请填写人数");
					}else{
						int set_nums;
						// Text that does not parse as an int, such as a value beyond the int
						// range, is ignored without a message.
						try{set_nums=Integer.valueOf(s.toString());}catch(NumberFormatException e){return;}
						if(set_nums<20){
							ToastUtils.show("填写人数不得小于20");
						}else{
							auth_nums=set_nums;
							// Each member above 20 adds more_than_100 to net_cash, and the sum is
							// multiplied by type. For example, with 4800 and 100, 25 members and
							// type 2 give (4800+100*5)*2 = 10600. Both tariff values are truncated
							// to int first.
							price=(authPriceInfo.net_cash.intValue()+authPriceInfo.more_than_100.intValue()*(auth_nums-20))*type;
							final_price.setText("所需认证费用："+price+"元");
						}
					}
				}
			}
		});
		commit=(TextView) findViewById(R.id.commit);
		first_type=(RadioButton) findViewById(R.id.first_type);
		second_type=(RadioButton) findViewById(R.id.second_type);
		third_type=(RadioButton) findViewById(R.id.third_type);
		types.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Changing the duration type keeps the current level and member count and only
				// changes the multiplier.
				switchType(checkedId);
			}
		});
		first_level=(RadioButton) findViewById(R.id.first_level);
		second_level=(RadioButton) findViewById(R.id.second_level);
		// The two level buttons are wired separately, and switchLevel unchecks the other one. They
		// react only when checked, so unchecking the other button does not call switchLevel again.
		first_level.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				switchLevel(1);
			}
		});
		second_level.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				switchLevel(2);
			}
		});
		commit.setOnClickListener(this);
	}

	/**
	 * Type is 1, 2 or 3 for the three radio buttons; any other id keeps the previous type but
	 * still reprices.
	 */
	protected void switchType(int checkedId) {
		switch (checkedId) {
		case R.id.first_type:
			type=1;
			break;
		case R.id.second_type:
			type=2;
			break;
		case R.id.third_type:
			type=3;
			break;

		default:
			break;
		}
		switch (level) {
		case 1:
			price=authPriceInfo.net_cash.intValue()*type;
			break;
		case 2:
			price=(authPriceInfo.net_cash.intValue()+authPriceInfo.more_than_100.intValue()*(auth_nums-20))*type;
			break;
		}
		final_price.setText("所需认证费用："+price+"元");
	}

	protected void switchLevel(int level) {
		// Level is stored before the field is cleared below. Because of this, the afterTextChanged
		// that setText("") triggers sees level 1 and shows no empty-count toast.
		this.level=level;
		switch (level) {
		case 1:
			second_level.setChecked(false);
			// Going back to level 1 resets the count to 20 and hides the field, so the level 1
			// price is net_cash times type.
			auth_nums=20;
			nums.setVisibility(View.INVISIBLE);
			nums.setText("");
			price=authPriceInfo.net_cash.intValue()*type;
			break;
		case 2:
			first_level.setChecked(false);
			nums.setVisibility(View.VISIBLE);
			// Level 2 reuses the last auth_nums, which is still 20 after a reset, so the price
			// equals the level 1 price until a count is typed.
			price=(authPriceInfo.net_cash.intValue()+authPriceInfo.more_than_100.intValue()*(auth_nums-20))*type;
			break;
		}
		final_price.setText("所需认证费用："+price+"元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit:
			// At level 2 an empty count blocks submission; otherwise the user must confirm the
			// shown count and price before commit runs.
			if(level==2&&TextUtils.isEmpty(nums.getText())){
				ToastUtils.show("您还没有填写认证人数");
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("本次机构认证人数："+auth_nums+"，所需金额："+price+"元");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commit();
					}
				});
				builder.show();
			}
			break;
		}
	}

	private void commit() {
		RequestParams params=new RequestParams();
		// These organisation details come as string extras from the calling screen and are passed
		// on unchanged.
		params.put("orgAuthInfo.type", getIntent().getStringExtra("orgAuthInfo.type"));
		params.put("orgAuthInfo.org_id", getIntent().getStringExtra("orgAuthInfo.org_id"));
		params.put("orgAuthInfo.auth_duration", getIntent().getStringExtra("orgAuthInfo.auth_duration"));
		params.put("orgAuthInfo.phone_no", getIntent().getStringExtra("orgAuthInfo.phone_no"));
		params.put("orgAuthInfo.organization_code", getIntent().getStringExtra("orgAuthInfo.organization_code"));
		params.put("orgAuthInfo.org_description", getIntent().getStringExtra("orgAuthInfo.org_description"));
		params.put("orgAuthDetail.org_auth_numbers", auth_nums);
		// The duration type chosen on the radio group is sent as the date scope.
		params.put("orgAuthDetail.org_auth_date_scope", type);
		if(!TextUtils.isEmpty(getIntent().getStringExtra("agent_goal"))){
			params.put("agent_goal", getIntent().getStringExtra("agent_goal"));
		}
		// new File fails when the pic extra is absent, and RequestParams.put fails when the file
		// does not exist. Either case shows a toast and returns before any request is made.
		try{params.put("pic", new File(getIntent().getStringExtra("pic")));}catch (Exception e) {
			ToastUtils.show("证件文件不存在");
			e.printStackTrace();
			return;
		}
		SokeApi.loadData("uploadOrgAuthInfo.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				try {
					JSONObject obj=new JSONObject(new String(responseBody));
					String state=obj.getString("state");
					// State 1 returns result 1 and closes. Codes 3, 4, 5 and 7 name the rejected
					// part; any other code, or a body without a state, shows a general failure.
					if("1".equals(state)){
						setResult(1);
						finish();
					}else if("3".equals(state)){
						ToastUtils.show("该机构已申请认证或已认证");
					}else if("5".equals(state)){
						ToastUtils.show("认证人数不得小于机构当前成员数");
					}else if("4".equals(state)){
						ToastUtils.show("机构简介过长");
					}else if("7".equals(state)){
						ToastUtils.show("图片格式不符合要求");
					}else{
						ToastUtils.show("申请认证失败");
					}
				} catch (Exception e) {
					ToastUtils.show("申请认证失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("提交申请失败");
			}
		});
	}
}
