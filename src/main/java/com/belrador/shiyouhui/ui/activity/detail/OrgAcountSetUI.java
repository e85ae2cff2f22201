/*
 * Lets an organisation account holder create or change the public quota and the per-person cap of
 * an organisation's token account. getLayoutId reads the org_id and change extras. initBarTint
 * binds the views, pre-fills the two fields from the serialized set info in change mode, and calls
 * initData, which fetches the account and derives the usable balance. onClick checks the input
 * against that balance, then calls the insert or update request. Coming back from the records
 * screen refetches the balance.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 机构账户设置
 * 
 * @ClassName: OrgAcountSetUI
 */
public class OrgAcountSetUI extends BaseActivity implements View.OnClickListener {

	private int org_id;
	private boolean change;

	@Override
	public int getLayoutId() {
		// When the extras are absent, org_id falls back to -1 and change to false, which means a
		// new setting is created.
		org_id = getIntent().getIntExtra("org_id", -1);
		change = getIntent().getBooleanExtra("change", false);
		return R.layout.org_acount_set_ui;
	}

	private RelativeLayout title_bar;
	private EditText set_count, each_count;
	private Button sure;
	private TextView able_balance, org_name, change_tip;
	private OrgAcountInfo orgAcountInfo;
	/**
	 * Stays 0 until selectOrgToken succeeds, so until then onClick rejects any positive public
	 * quota.
	 */
	private double balance_able;
	private OrgAcountInfo.OrgTokenInfo.OrgTokenSet setInfo;

	@Override
	protected void initBarTint() {
		super.initBarTint();

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if (change) {
			// setInfo is only filled in change mode; each later read of it is either guarded by
			// change or reached only through toChangeOrgBalance.
			setInfo = (OrgAcountInfo.OrgTokenInfo.OrgTokenSet) getIntent().getSerializableExtra("info");
			((TextView) title_bar.getChildAt(0)).setText("账户设置修改");
		} else {
			((TextView) title_bar.getChildAt(0)).setText("机构账户设置");
		}
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		set_count = (EditText) findViewById(R.id.set_count);
		each_count = (EditText) findViewById(R.id.each_count);
		if (change) {
			// In change mode the current totals are shown so the user edits them rather than
			// typing them again.
			set_count.setText(setInfo.all_toplimit + "");
			each_count.setText(setInfo.toplimit + "");
		}
		sure = (Button) findViewById(R.id.sure);
		able_balance = (TextView) findViewById(R.id.able_balance);
		org_name = (TextView) findViewById(R.id.org_name);
		// This shows the name passed by the caller at once; initData replaces it with the server's
		// name once the account loads.
		org_name.setText("机构名称：" + getIntent().getStringExtra("org_name"));
		sure.setOnClickListener(this);
		initData();
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("id", org_id);
		SokeApi.loadData("selectOrgToken", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								orgAcountInfo = GsonUtils.fromJson(responseBody,
										OrgAcountInfo.class);
								// The usable balance excludes frozen tokens: for example, 1000
								// tokens with 200 frozen gives 800.
								balance_able = orgAcountInfo.orgTokenInfo.tokens
										- orgAcountInfo.orgTokenInfo.frozen;
								able_balance.setText("可用余额(元)："
										+ Utils.get2Number(balance_able));
								org_name.setText("机构名称："
										+ orgAcountInfo.orgTokenInfo.org_name);
								// The hint shows the allowed public-quota range for an edit. With
								// all_toplimit 500, all_left 300 and balance 800, it reads from
								// 200 to 1300.
								if (change) {
									change_tip = (TextView) findViewById(R.id.change_tip);
									change_tip.setVisibility(View.VISIBLE);
									change_tip
											.setText("（设置范围："
													+ (setInfo.all_toplimit
															- setInfo.all_left)
													+ "-"
													+ (setInfo.all_toplimit + balance_able));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("获取余额失败");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// The checks run in order and stop at the first toast, so the quota comparisons below
			// only run once both fields parse as numbers.
			if (!StringUtils.isNumber(set_count.getText().toString())) {
				ToastUtils.show("公共额度未设置");
			} else if (!StringUtils.isNumber(each_count.getText().toString())) {
				ToastUtils.show("个人上限未设置");
			} else if (change
					&& Double.valueOf(set_count.getText().toString()) > setInfo.all_toplimit
							+ balance_able) {
				ToastUtils.show("公共额度设置超出范围");
			} else if (!change
					&& Double.valueOf(set_count.getText().toString()) > balance_able) {
				ToastUtils.show("公共额度需在可用余额范围内");
			} else if (Double.valueOf(set_count.getText().toString()) < Double
					.valueOf(each_count.getText().toString())) {
				ToastUtils.show("个人上限需小于设定的公共额度");
			} else {
				if (change) {
					toChangeOrgBalance();
				} else {
					toSetOrgBalance();
				}
			}
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent(this, OrgAcountSetRecorderUI.class);
			intent.putExtra("org_id", org_id);
			// Request code 1 is the one onActivityResult checks before refreshing.
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}
	}

	private void toChangeOrgBalance() {
		RequestParams params = new RequestParams();

		// Updates are keyed by the setting's own id, while inserts at toSetOrgBalance are keyed by
		// org_id.
		params.put("orgTokenSet.id", setInfo.id);
		params.put("orgTokenSet.all_toplimit", set_count.getText());
		params.put("orgTokenSet.toplimit", each_count.getText());

		SokeApi.loadData("updateOrgTokenSet", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject obj = new JSONObject(new String(responseBody));
							String state = obj.getString("state");
							// The server's state code picks the outcome: 1 returns result 1 to the
							// caller and closes; 2, 3 and 4 name the rejected part; any other
							// code, or a body without a state, reports a failure.
							if ("1".equals(state)) {
								setResult(1);
								finish();
							} else if ("2".equals(state)) {
								ToastUtils.show("您不是该机构管理员");
							} else if ("3".equals(state)) {
								ToastUtils.show("公共金额设置错误");
							} else if ("4".equals(state)) {
								ToastUtils.show("个人上限设置错误");
							} else {
								ToastUtils.show("设置失败");
							}
						} catch (Exception e) {
							ToastUtils.show("设置失败");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						ToastUtils.show("设置失败");
					}
				});
	}

	private void toSetOrgBalance() {
		RequestParams params = new RequestParams();

		params.put("orgTokenSet.org_id", org_id);
		params.put("orgTokenSet.all_toplimit", set_count.getText());
		params.put("orgTokenSet.toplimit", each_count.getText());

		SokeApi.loadData("insertOrgTokenSet", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject obj = new JSONObject(new String(responseBody));
							String state = obj.getString("state");
							// Only state 1 counts as success here; every other code shows the same
							// failure message.
							if ("1".equals(state)) {
								setResult(1);
								finish();
							} else {
								ToastUtils.show("设置失败");
							}
						} catch (Exception e) {
							ToastUtils.show("设置失败");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the records screen refetches the balance, whatever the result code.
		if (requestCode == 1) {
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
