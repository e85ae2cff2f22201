/*
 * Lets the user ask for more members for an organisation. The screen shows the count already
 * authenticated and a term of type × 12 months, loads the fee table from the server, and
 * recomputes the price as a count is typed. After a confirmation dialog it posts the request.
 * initBarTint drives setup: it reads the type extra, builds the views, then starts the fee
 * download. The content area stays hidden until that download parses. The fee table in
 * authPriceInfo is shared between the download callback and the text watcher, and a successful
 * submit closes the screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AuthPriceInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class AuthedOrgAddMember extends BaseActivity implements View.OnClickListener{

	private RelativeLayout title_bar;
	private LinearLayout content;
	private TextView nums_authed;
	private TextView auth_duration;
	private TextView need_price;
	private EditText nums;
	private TextView commit;
	/**
	 * Term selector from the "type" intent extra, -1 when absent; 1 to 3 pick a price multiplier,
	 * and type × 12 gives the months shown, so type 2 shows 24 months.
	 */
	private int type;
	/**
	 * Fee table parsed from the server response; it stays null until getPriceInfo succeeds.
	 */
	private AuthPriceInfo authPriceInfo;
	
	@Override
	public int getLayoutId() {
		return R.layout.authed_org_add_member;
	}
	
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("人员补充");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		// Read before initView, because initView uses type to build the duration label.
		type = getIntent().getIntExtra("type", -1);
		initView();
		
		getPriceInfo();
	}

	/**
	 * On an OK body it parses the fee table, reveals content and hides the load view. A bad body,
	 * a parse error or a network failure only shows a toast and leaves the loading state in place.
	 */
	private void getPriceInfo() {
		SokeApi.loadData("getAllBasesOfCertificationAuthority",null,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						authPriceInfo = GsonUtils.fromJson(responseBody, AuthPriceInfo.class);
						content.setVisibility(View.VISIBLE);
						findViewById(R.id.load).setVisibility(View.GONE);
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
		content = (LinearLayout) findViewById(R.id.content);
		nums_authed = (TextView) findViewById(R.id.nums_authed);
		nums_authed.setText("已认证人数："+getIntent().getIntExtra("authed_nums", -1));
		auth_duration = (TextView) findViewById(R.id.auth_duration);
		auth_duration.setText("认证期限："+(type*12)+"月");
		need_price = (TextView) findViewById(R.id.need_price);
		nums = (EditText) findViewById(R.id.nums);
		nums.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field resets the price to zero instead of trying to parse an empty
				// string.
				if(TextUtils.isEmpty(s)){
					need_price.setText("所需金额：0元");
				}else{
					int add_nums;
					try {
						add_nums = Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
						// Unparseable input, such as a number past int range, leaves the previous
						// price text as it was.
						return;
					}
					double price = 0;
					// Price is count × type × more_than_100; for example 5 members with type 3 and
					// a rate of 20 gives 300. Any other type keeps the price at 0.
					switch (type) {
					case 1:
						price = add_nums*authPriceInfo.more_than_100;
						break;
					case 2:
						price = add_nums*2*authPriceInfo.more_than_100;
						break;
					case 3:
						price = add_nums*3*authPriceInfo.more_than_100;
						break;
					default:
						break;
					}
					need_price.setText("所需金额："+Utils.get2Number(price)+"元");
				}
			}
		});
		commit = (TextView) findViewById(R.id.commit);
		commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// Only an empty field or the exact text "0" is rejected; the dialog message repeats
			// the typed count and the price line already on screen.
			if(TextUtils.isEmpty(nums.getText())){
				ToastUtils.show("您还未填写人数");
			}else if(nums.getText().toString().equals("0")){
				ToastUtils.show("补充人数需要大于0");
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("本次补充人员："+nums.getText()+need_price.getText());
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing is sent until the user confirms the dialog.
						commitAddWish();
					}
					
				});
				builder.show();
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * Posts the org_id extra (-1 if absent) and the raw field text. An OK response finishes the
	 * activity; any other outcome shows a toast and keeps the screen open.
	 */
	private void commitAddWish() {
		RequestParams params = new RequestParams();
		params.put("orgAddMembers.org_id",getIntent().getIntExtra("org_id", -1));
		params.put("orgAddMembers.org_add_member",nums.getText());
		
		SokeApi.loadData("applicationPersonnelToAdd", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						finish();
					}else{
						ToastUtils.show("提交失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("提交失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

}
