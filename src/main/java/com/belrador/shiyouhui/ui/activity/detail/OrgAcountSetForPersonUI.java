/*
 * Lets an organisation admin give selected members a funding amount, or, when started with the
 * "change" extra, add to one existing allocation passed in as a serialized FundSet. getLayoutId
 * reads the intent extras, and initBarTint then uses them to configure the views before calling
 * initData. initData fetches the organisation's token info and keeps the available balance in
 * balance_able, which the submit checks use. Tapping set_person loads every member page by page
 * and opens a multi-choice dialog that fills memberChoose. Tapping sure checks the amount and
 * dates, then calls updateFund or addFunds, and finishes with result 1 when the server returns
 * state "1".
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AudienceRangeManageInfo;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.OrgAcountSetForPersonInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrgAcountSetForPersonUI extends BaseActivity implements
		View.OnClickListener {

	private EditText set_count;
	private TextView able_balance, set_person, end_time, start_time,
			show_for_update, org_name, left, person;
	private Button sure;
	private RelativeLayout title_bar;
	private int org_id;
	private OrgAcountInfo orgAcountInfo;
	private double balance_able;
	private Spinner types;
	private TextView change_tip;
	private boolean change;// 是否修改
	private OrgAcountSetForPersonInfo.FundSet setInfo;
	/**
	 * Sentinel end dates: when an existing allocation's endDate equals either one, end_time is
	 * left blank instead of showing a date.
	 */
	private final String NOLIMIT = "2016-01-02T00:00:00";
	private final String CLOSED = "2016-01-01T00:00:00";// 不限-关闭
	/**
	 * Parallel to type_names: spinner position i is sent as type_files[i], and an existing
	 * limitType is matched back to type_names[i] for display.
	 */
	private String type_files[] = { "NOTLIMIT", "DOWNLOAD", "LIVE", "PLAY",
			"BUYPREPARATION" };// 不限 下载资源 观看直播 播放点播 购买备课案
	private String type_names[] = { "不限", "下载资源", "观看直播", "播放点播", "购买备课案" };

	@Override
	public int getLayoutId() {
		// org_id and change are read here because initBarTint relies on both, and org_id defaults
		// to -1 when the extra is missing.
		org_id = getIntent().getIntExtra("org_id", -1);
		change = getIntent().getBooleanExtra("change", false);
		return R.layout.org_acount_set_for_person_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		if (change) {
			// Only in change mode is setInfo filled; the later setInfo dereferences in this class
			// are all guarded by change.
			setInfo = (OrgAcountSetForPersonInfo.FundSet) getIntent().getSerializableExtra("info");
			((TextView) title_bar.getChildAt(0)).setText("账户设置修改");
		} else
			((TextView) title_bar.getChildAt(0)).setText("机构账户设置");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		set_count = (EditText) findViewById(R.id.set_count);
		left = (TextView) findViewById(R.id.left);
		sure = (Button) findViewById(R.id.sure);
		able_balance = (TextView) findViewById(R.id.able_balance);
		person = (TextView) findViewById(R.id.person);
		set_person = (TextView) findViewById(R.id.set_person);
		show_for_update = (TextView) findViewById(R.id.show_for_update);
		end_time = (TextView) findViewById(R.id.end_time);
		types = (Spinner) findViewById(R.id.types);
		types.setAdapter(new ArrayAdapter<String>(this,
				R.layout.textview_normal, type_names));
		start_time = (TextView) findViewById(R.id.start_time);
		org_name = (TextView) findViewById(R.id.org_name);
		org_name.setText("机构名称：" + getIntent().getStringExtra("org_name"));
		sure.setOnClickListener(this);
		set_person.setOnClickListener(this);
		start_time.setOnClickListener(this);
		end_time.setOnClickListener(this);
		if (change) {
			// The label is taken as the first child of the layout that holds set_count, and is
			// renamed because in change mode the amount is an increase.
			change_tip = (TextView) ((LinearLayout) set_count.getParent())
					.getChildAt(0);
			change_tip.setText("增加金额(元)：");
			set_person.setVisibility(View.GONE);
			person.setText(setInfo.userDisplayName);
			left.setVisibility(View.VISIBLE);
			left.setText("剩余余额(元)：" + setInfo.balance);
			if (!setInfo.endDate.equals(NOLIMIT)
					&& !setInfo.endDate.equals(CLOSED))
				end_time.setText(setInfo.endDate.replace("T", " "));
			start_time.setText(setInfo.startDate.replace("T", " "));
			types.setVisibility(View.GONE);
			show_for_update.setVisibility(View.VISIBLE);
			// If limitType matches none of type_files, type_name stays null and the text falls
			// back to the first name.
			String type_name = null;
			for (int i = 0; i < type_files.length; i++)
				if (type_files[i].equals(setInfo.limitType)) {
					type_name = type_names[i];
					break;
				}
			show_for_update.setText(type_name == null ? "不限" : type_name);
		}
		initData();
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("id", org_id);
		SokeApi.loadData("selectOrgToken", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								orgAcountInfo = GsonUtils.fromJson(arg2,
										OrgAcountInfo.class);
								// Available balance is tokens minus frozen; for example, tokens
								// 100 and frozen 30 give 70, which is shown to two decimals.
								balance_able = orgAcountInfo.orgTokenInfo.tokens
										- orgAcountInfo.orgTokenInfo.frozen;
								able_balance.setText("可用余额(元)："
										+ Utils.get2Number(balance_able));
								org_name.setText("机构名称："
										+ orgAcountInfo.orgTokenInfo.org_name);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set_person:
			// Members are fetched once and cached, so later taps reopen the dialog without another
			// request; an empty cache restarts paging from page 1.
			if (members.size() > 0)
				showMemberChoices();
			else {
				members.clear();
				member_page = 1;
				getMembers();
			}
			break;
		case R.id.sure:
			if (!StringUtils.isNumber(set_count.getText().toString()))
				ToastUtils.show("额度未设置");
			else if (change
					&& (Double.valueOf(set_count.getText().toString()) > (setInfo.balance + balance_able)))
				ToastUtils.show("额度设置超出范围");
			else if (!change
					&& (Double.valueOf(set_count.getText().toString()) > balance_able))
				ToastUtils.show("额度需在可用余额范围内");
			else {
				String currentTime = StringUtils.getCurTimeStr();
				TLog.log("currentTime=" + currentTime);
				// calDateDifferent(a, b) < 0 is treated as b being before a, and each failed check
				// ends with break, which leaves the switch without submitting.
				if (!TextUtils.isEmpty(start_time.getText())) {
					// 开始时间不能在当前时间之前
					if (!(change && start_time.getText().toString()
							.equals(setInfo.startDate.replace("T", " ")))
							&& StringUtils.calDateDifferent(currentTime, start_time
							.getText().toString()) < 0) {
						ToastUtils.show("开始时间需要设置为当前时间之后");
						break;
					}
					// 有结束时间-开始时间之后
					if (!TextUtils.isEmpty(end_time.getText())
							&& StringUtils.calDateDifferent(start_time.getText()
									.toString(), end_time.getText().toString()) < 0) {
						ToastUtils.show("结束时间需要设置为开始时间之后");
						break;
					}
				} else {
					// 有结束时间-当前时间之后
					if (!TextUtils.isEmpty(end_time.getText())
							&& StringUtils.calDateDifferent(currentTime,
									end_time.getText().toString()) < 0) {
						ToastUtils.show("结束时间需要设置为当前时间之后");
						break;
					}
				}
				if (change)
					toChangeOrgBalance();
				else
					toSetOrgBalance();
			}
			break;
		case R.id.start_time:
			Utils.setTime((TextView) v, this);
			break;
		case R.id.end_time:
			Utils.setTime((TextView) v, this);
			break;
		default:
			break;
		}
	}

	private int member_page = 1;
	private List<SharePersonInfo.BasicUserToList> members = new ArrayList<SharePersonInfo.BasicUserToList>();

	/**
	 * Each page is appended to members, and the next page is requested until members.size()
	 * reaches the server's nums; for example, with nums 25 and a first page of 10, page 2 is
	 * fetched. The dialog opens only after the last page.
	 */
	protected void getMembers() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", member_page);
		params.put("id", org_id);
		SokeApi.loadData("searchOrgMembersAlreadyJoin", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								AudienceRangeManageInfo memberInfo = GsonUtils
										.fromJson(arg2,
												AudienceRangeManageInfo.class);
								members.addAll(memberInfo.basicUserToList);
								if (memberInfo.nums > members.size()) {
									member_page++;
									getMembers();
								} else {
									showMemberChoices();
								}
							} else
								ToastUtils.show("获取成员信息失败");
						} catch (Exception e) {
							ToastUtils.show("获取成员信息失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("获取成员信息失败");
					}
				});
	}

	/**
	 * Keys are dialog item indices into members and values are that member's user_stag, so
	 * selection state survives only while members keeps the same order.
	 */
	private Map<Integer, String> memberChoose = new HashMap<Integer, String>();// 成员选择,index-user_stag

	private void showMemberChoices() {
		// Every opening starts with no items checked (the null checked array), so earlier choices
		// and the shown names are cleared to match.
		memberChoose.clear();
		person.setText("");
		String[] mem_names = new String[members.size()];
		for (int i = 0; i < mem_names.length; i++)
			mem_names[i] = members.get(i).display_name;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择成员");
		builder.setMultiChoiceItems(mem_names, null,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked)
							memberChoose.put(which,
									members.get(which).user_stag);
						else
							memberChoose.remove(which);
					}
				});
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Names are joined with commas in the map's key iteration order, and the trailing
				// comma is then trimmed; with nothing checked, person is left empty.
				String name = "";
				for (Integer key : memberChoose.keySet())
					name += members.get(key).display_name + ",";
				if (name.length() > 0)
					name = name.substring(0, name.length() - 1);
				person.setText(name);
			}
		});
		builder.show();
	}

	/**
	 * 修改机构账户余额
	 */
	private void toChangeOrgBalance() {
		RequestParams params = new RequestParams();
		// Only the allocation id is sent, with set_count as the amount to add and the dates only
		// when set; the limit type and members are not resent.
		params.put("id", setInfo.id);
		params.put("token", set_count.getText());
		if (!TextUtils.isEmpty(start_time.getText()))
			params.put("startDate", start_time.getText());
		if (!TextUtils.isEmpty(end_time.getText()))
			params.put("endDate", end_time.getText());
		SokeApi.loadData("updateFund", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String state = new JSONObject(new String(arg2))
							.getString("state");
					if ("1".equals(state)) {
						// Result 1 tells the caller the allocation changed; states 2 and 3 are
						// insufficient organisation balance and not an admin, and anything else,
						// including unparsable JSON, shows a generic failure.
						setResult(1);
						finish();
					} else if ("2".equals(state))
						ToastUtils.show("机构账户余额不足");
					else if ("3".equals(state))
						ToastUtils.show("您不是该机构管理员");
					else
						ToastUtils.show("设置失败");
				} catch (Exception e) {
					ToastUtils.show("设置失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("设置失败");
			}
		});

	}

	/**
	 * 设置机构账户余额
	 */
	private void toSetOrgBalance() {
		RequestParams params = new RequestParams();
		params.put("orgId", org_id);
		params.put("token", set_count.getText());
		params.put("limitType", type_files[types.getSelectedItemPosition()]);
		if (!TextUtils.isEmpty(start_time.getText()))
			params.put("startDate", start_time.getText());
		if (!TextUtils.isEmpty(end_time.getText()))
			params.put("endDate", end_time.getText());
		// Selected user_stag values are sent as indexed fields userStags[0] to userStags[n-1];
		// with no selection, no userStags field is sent.
		int i = 0;
		for (Integer key : memberChoose.keySet())
			params.put("userStags[" + i++ + "]", memberChoose.get(key));
		SokeApi.loadData("addFunds", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String state = new JSONObject(new String(arg2))
							.getString("state");
					if ("1".equals(state)) {
						setResult(1);
						finish();
					} else if ("2".equals(state))
						ToastUtils.show("机构账户余额不足");
					else if ("3".equals(state))
						ToastUtils.show("您不是该机构管理员");
					else if ("4".equals(state))
						ToastUtils.show("设置对象不是该机构成员");
					else
						ToastUtils.show("设置失败");
				} catch (Exception e) {
					ToastUtils.show("设置失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});

	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Request code 1 refreshes the available balance, so the submit limits use current
		// figures.
		if (arg0 == 1)
			initData();
		super.onActivityResult(arg0, arg1, arg2);
	}
}
