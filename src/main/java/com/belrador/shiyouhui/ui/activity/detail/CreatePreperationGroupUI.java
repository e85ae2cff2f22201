/*
 * Shows a form that creates a lesson-preparation group or, when started with the "update" extra,
 * edits the group passed in the intent. initBarTint reads the intent and seeds current_org and
 * flag from the group's org id, then builds the views. onStart reloads the org list each time the
 * activity starts, filling the org spinner with a leading "no org" entry and turning the saved org
 * id into a spinner position. Pressing sure disables the button and createPreGroup posts the form
 * to the update or create endpoint. A failed response re-enables the button; a successful one sets
 * result 2 and finishes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.PreGroupBeforeChange;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreatePreperationGroupUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout titlebar;
	private TextView create_org;
	private TextView join_org;
	private RadioGroup allow_sameorg;
	private Spinner org;
	private Spinner grouptype;
	private RadioGroup type;
	private Button sure;
	private Button cancel;
	private EditText name;
	private EditText des;

	private LinearLayout typegroup;

	private OrgListInfo info;

	/**
	 * Read from the "update" intent extra; groupInfo is set only when this is true.
	 */
	private boolean update = false;
	private PreGroupBeforeChange.Groupinfo groupInfo;

	// While true, current_org still holds the group's org id instead of its spinner position
	private boolean flag = false;
	/**
	 * Holds either an org id or an org spinner position, depending on flag; positions are one more
	 * than the orgInfoList index because of the leading "no org" entry.
	 */
	private int current_org;

	@Override
	public int getLayoutId() {
		return R.layout.create_pre_group;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();

		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) titlebar.getChildAt(0)).setText("创建备课组");


		// Update mode requires a "groupInfo" extra, because groupInfo is dereferenced at once.
		update = getIntent().getBooleanExtra("update", false);
		if (update) {
			((TextView) titlebar.getChildAt(0)).setText("修改备课组");
			groupInfo = (PreGroupBeforeChange.Groupinfo) getIntent().getSerializableExtra("groupInfo");
			TLog.log("groupInfo" + groupInfo.toString());

			if (!TextUtils.isEmpty(groupInfo.org_id)) {
				// For example, org_id "12" sets current_org to 12 with flag true, so the next org
				// load replaces 12 with the spinner position of the org whose id is 12.
				current_org = Integer.valueOf(groupInfo.org_id);
				flag = true;
			}
		}

		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);

		// Must run after update and groupInfo are set, because initView fills the fields from
		// groupInfo in update mode.
		initView();
	}

	private void getOrgInfo() {

		// Called from onStart, so coming back from CreateOrgUI or MyOrganizUI reloads the list
		// with any org created or joined there.
		SokeApi.loadData("getMyJoinOrgInfoList.html", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							final Header[] headers, final byte[] responseBody) {
						try {
							// A non-null info means the list was loaded before and the spinner
							// already has a selection worth keeping.
							if (info != null) {
								// Keep the org currently chosen so its new row is found below.
								int pos = org.getSelectedItemPosition();
								// Position 0 is "no org", so only positions 1 to size map to a
								// list entry, at index pos - 1.
								if (pos > 0 && pos <= info.orgInfoList.size()) {
									current_org = info.orgInfoList.get(pos - 1).id;
									flag = true;
								} else {
									current_org = 0;
									flag = false;
								}
							}
							info = GsonUtils.fromJson(responseBody,
									OrgListInfo.class);
							// One extra slot for the "no org" entry; with 3 orgs the array has 4
							// entries and the org at list index 1 sits at position 2.
							String[] orgs = new String[info.orgInfoList.size() + 1];
							for (int i = 0; i < info.orgInfoList.size() + 1; i++) {
								if (i == 0) {
									orgs[i] = "不选择机构";
								} else {
									orgs[i] = info.orgInfoList.get(i-1).org_name;

									if (flag) {
										if (current_org == info.orgInfoList.get(i-1).id) {
											// Turns the stored id into its spinner position, e.g.
											// a match at list index 1 gives current_org 2, and
											// clears flag so later entries are not compared.
											current_org = i;
											flag = false;
										}
									}


								}
							}
							org.setAdapter(new ArrayAdapter(
									CreatePreperationGroupUI.this,
									R.layout.textview_normal, orgs));
							// If no org matched the id, flag stays true and nothing is
							// preselected; on later loads the chosen org's id is looked up again.
							if (!flag) {
								org.setSelection(current_org);
							}
						} catch (Exception e) {
							// A failure here leaves the spinner with its previous adapter.
							e.printStackTrace();
							ToastUtils.show("获取机构信息错误");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						ToastUtils.show("获取机构信息失败");
					}
				});
	}

	private void initView() {
		allow_sameorg = (RadioGroup) findViewById(R.id.allow_sameorg);
		// These defaults match the values createPreGroup sends when nothing else is chosen:
		// different_org 1 and join_authority 1.
		allow_sameorg.check(R.id.yes);
		type = (RadioGroup) findViewById(R.id.type);
		type.check(R.id.rb2);
		name = (EditText) findViewById(R.id.name);
		des = (EditText) findViewById(R.id.des);
		org = (Spinner) findViewById(R.id.org);

		grouptype = (Spinner) findViewById(R.id.grouptype);
		// The selected string itself is sent as group_type, so these labels are the values the
		// server receives.
		String[] grouptypes = { "普通组", "核心组", "中心组", "骨干组" };
		grouptype.setAdapter(new ArrayAdapter(this,
				R.layout.textview_normal, grouptypes));
		typegroup = (LinearLayout) findViewById(R.id.typegroup);
		typegroup.setVisibility(View.GONE);

		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		findViewById(R.id.pre2org).setVisibility(View.GONE);
		create_org = (TextView) findViewById(R.id.create_org);
		join_org = (TextView) findViewById(R.id.join_org);

		create_org.setOnClickListener(this);
		join_org.setOnClickListener(this);

		if (update) {
			initData();
		}

	}

	private void initData() {
		name.setText(groupInfo.group_name);
		des.setText(groupInfo.group_comment);

		// Relies on the first child of allow_sameorg being the "yes" button and the second the
		// "no" button.
		if (groupInfo.different_org == 1) {
			((RadioButton)allow_sameorg.getChildAt(0)).setChecked(true);
		} else {
			((RadioButton)allow_sameorg.getChildAt(1)).setChecked(true);
		}

		((RadioButton) type.getChildAt(groupInfo.join_authority)).setChecked(true);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.create_org:
				goToOtherActivity(CreateOrgUI.class);
				break;
			case R.id.cancel:
				finish();
				break;

			case R.id.sure:
				// Disabled to stop a second submission while the request is pending; every failure
				// path in createPreGroup re-enables it.
				v.setClickable(false);
				createPreGroup();
				break;
			case R.id.join_org:
				Intent intent = new Intent(this, MyOrganizUI.class);
				intent.putExtra("fromPre", true);
				startActivity(intent);
				break;

			case R.id.back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		// Runs on every start, not just the first, so the org list is refreshed after returning
		// from another screen.
		getOrgInfo();
		super.onStart();
	}

	private void createPreGroup() {


		// The button was disabled in onClick, so it has to be re-enabled before returning here.
		if (TextUtils.isEmpty(name.getText())) {
			sure.setClickable(true);
			ToastUtils.show("您还没有填写备课组名");
			return;
		}

		// Maps rb1, rb2 and rb3 to join_authority 0, 1 and 2; if no known button is checked, the
		// value stays 1.
		int t = 1;
		switch (type.getCheckedRadioButtonId()) {
			case R.id.rb1:
				t = 0;
				break;
			case R.id.rb2:
				t = 1;
				break;
			case R.id.rb3:
				t = 2;
				break;

			default:
				break;
		}

		int dif_org = 0;
		if (allow_sameorg.getCheckedRadioButtonId() == R.id.yes) {
			dif_org = 1;
		}

		RequestParams params = new RequestParams();
		int position = org.getSelectedItemPosition();

		params.put("lessonGroup.group_name", name.getText().toString());
		params.put("lessonGroup.join_authority", t);
		params.put("lessonGroup.different_org", dif_org);
		params.put("lessonGroup.group_type", grouptype.getSelectedItem());
		params.put("lessonGroup.group_comment", des.getText().toString());
		// Spinner position 0, or an empty or unloaded list, sends org_id 0. Otherwise the id is
		// taken at position - 1, e.g. position 2 sends orgInfoList.get(1).id.
		if (info != null && info.orgInfoList.size()>0) {
			if (position==0) {
				params.put("lessonGroup.org_id", 0);
			} else {
				params.put("lessonGroup.org_id", info.orgInfoList.get(position-1).id);
			}
		} else {
			params.put("lessonGroup.org_id", 0);
		}


		if (update) {
			// The group id is what makes this request an edit of the existing group rather than a
			// new one.
			params.put("lessonGroup.id", groupInfo.id);
			SokeApi.loadData("updatelessonGroup", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {
								final String state = new JSONObject(new String(
										responseBody)).getString("state");
								// State "1" is success, "2" means the description is too long and
								// "3" means the name is taken; anything else is reported as a
								// failure.
								if ("1".equals(state)) {
									ToastUtils.show("修改成功");
									// Result code 2 tells the calling screen that the group was
									// saved.
									setResult(2);
									finish();
								} else if ("2".equals(state)) {
									ToastUtils.show("简介过长");
									sure.setClickable(true);
								} else if ("3".equals(state)) {
									ToastUtils.show("该备课组名已存在，请换一个备课组名");
									sure.setClickable(true);
								} else {
									ToastUtils.show("创建失败");
									sure.setClickable(true);
								}

							} catch (Exception e) {
								sure.setClickable(true);
								e.printStackTrace();
								ToastUtils.show("创建失败");

							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] errorResponse, Throwable e) {
							// On a network failure while updating, the button is re-enabled but no
							// toast is shown.
							sure.setClickable(true);
						}
					});
		} else {
			SokeApi.loadData("lessonGroup", params,
					new AsyncHttpResponseHandler() {


						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {
								final String state = new JSONObject(new String(
										responseBody)).getString("state");
								if ("1".equals(state)) {
									ToastUtils.show("创建成功");
									setResult(2);
									finish();
								} else if ("2".equals(state)) {
									sure.setClickable(true);
									ToastUtils.show("简介过长");
								} else if ("3".equals(state)) {
									ToastUtils.show("该备课组名已存在，请换一个备课组名");
									sure.setClickable(true);
								} else if ("4".equals(state)) {
									ToastUtils.show("未认证用户只能创建一个备课组");
									sure.setClickable(true);
								} else if ("5".equals(state)) {
									ToastUtils.show("信息未完善，无法创建备课组");
									sure.setClickable(true);
								}else {
									ToastUtils.show("创建失败");
									sure.setClickable(true);
								}

							} catch (Exception e) {
								sure.setClickable(true);
								e.printStackTrace();
								ToastUtils.show("创建失败");

							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] errorResponse, Throwable e) {
							sure.setClickable(true);
							ToastUtils.show("创建失败");
						}
					});
		}


	}

}
