/*
 * Shows the user's franchise application screen in a mode chosen by the AgentApplicationInfo
 * carried in the starting intent. initBarTint reads the logged-in user's basic info and calls
 * initView, which switches on agent_type1. With no application yet, the user picks a personal or
 * organization application, initData fills orgList and the spinner, and onClick checks eligibility
 * and the agreement tick before requestAgent posts the request. Otherwise the submit controls are
 * hidden and the stored application is shown read-only. The agreement link opens a PDF that
 * downloadFile fetches into a fixed cache path the first time.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AgentApplicationInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RequestToLeague extends BaseActivity implements View.OnClickListener {

	private RadioGroup league_type;
	private LinearLayout org;
	private Spinner org_list;
	private RelativeLayout title_bar;
	private TextView name;
	private TextView sex;
	private TextView email;
	private TextView phone_num;
	private TextView local;
	private TextView auth_state;
	private TextView agent_state;
	private EditText comment;
	private TextView commit;
	private CheckedTextView check_read;
	private com.belrador.shiyouhui.bean.UserInfo.BasicUserTo basicUserTo;
	/**
	 * Filled only by a successful initData reply. Entry i matches org_names[i] and spinner
	 * position i, so setOrgInfo and requestAgent index this list with the spinner position. It
	 * stays empty if the request fails, and the commit check then treats the user as having no
	 * organization.
	 */
	private List<OrgListInfo.OrgInfoList> orgList = new ArrayList<OrgListInfo.OrgInfoList>();
	private String[] org_names;
	/** 1 个人 2机构 **/
	private int agent_type = 1;
	private boolean agenting;
	private boolean refuse;
	/**
	 * Built anew on each tap of the agreement link; downFile shows it only when the PDF must be
	 * downloaded first.
	 */
	private ProgressDialog dialog;
	private com.belrador.shiyouhui.bean.AgentApplicationInfo agentApplication;

	@Override
	public int getLayoutId() {
		// initView uses this object, and in its non-zero cases also agentApplication2, without
		// null checks, so the starting intent is expected to carry it.
		agentApplication = (com.belrador.shiyouhui.bean.AgentApplicationInfo) getIntent()
				.getSerializableExtra("agentApplicationInfo");
		return R.layout.request_league_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("加盟申请");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		// Read once; the info setters and the commit check all use this same object.
		basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		agenting = getIntent().getBooleanExtra("agenting", false);
		refuse = getIntent().getBooleanExtra("refuse", false);
		initView();
	}

	private void initView() {

		league_type = (RadioGroup) findViewById(R.id.league_type);

		org = (LinearLayout) findViewById(R.id.org);
		org_list = (Spinner) findViewById(R.id.org_list);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		email = (TextView) findViewById(R.id.email);
		phone_num = (TextView) findViewById(R.id.phone_num);
		local = (TextView) findViewById(R.id.local);
		auth_state = (TextView) findViewById(R.id.auth_state);
		agent_state = (TextView) findViewById(R.id.agent_state);
		commit = (TextView) findViewById(R.id.commit);
		comment = (EditText) findViewById(R.id.comment);
		check_read = (CheckedTextView) findViewById(R.id.check_read);

		commit.setOnClickListener(this);
		check_read.setOnClickListener(this);

		// Per the status labels, 0 is not applied, 1 is pending and 3 is refused. Only case 3
		// fills the comment box, with the stored agent_content. Any other value leaves those
		// controls as laid out.
		switch (agentApplication.agent_type1) {
		case 0:
			agent_state.setText("加盟状态：未申请");
			((View) comment.getParent()).setVisibility(View.GONE);
			break;
		case 1:
			agent_state.setText("加盟状态：申请中");
			((View) comment.getParent()).setVisibility(View.GONE);
			commit.setVisibility(View.GONE);
			check_read.setVisibility(View.GONE);
			break;
		case 3:
			sex.setVisibility(View.GONE);
			phone_num.setVisibility(View.GONE);
			agent_state.setText("加盟状态：已拒绝");
			((View) comment.getParent()).setVisibility(View.VISIBLE);
			commit.setVisibility(View.GONE);
			check_read.setVisibility(View.GONE);
			comment.setText(agentApplication.agentApplication2.agent_content);
			break;
		}

		// Only a new application gets the type chooser, the agreement link and the organization
		// fetch. Otherwise the stored agentApplication2.agent_type picks which read-only info is
		// shown.
		if (agentApplication.agent_type1 == 0){
			league_type
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switch (checkedId) {
							// Personal mode shows email, sex and phone again. Organization mode
							// hides them because setOrgInfo fills only name, location and auth
							// state in that case.
							case R.id.by_person:
								org.setVisibility(View.GONE);
								email.setVisibility(View.VISIBLE);
								sex.setVisibility(View.VISIBLE);
								phone_num.setVisibility(View.VISIBLE);
								agent_type = 1;
								setPersonalInfo();
								break;
							case R.id.by_org:
								org.setVisibility(View.VISIBLE);
								email.setVisibility(View.GONE);
								sex.setVisibility(View.GONE);
								phone_num.setVisibility(View.GONE);
								agent_type = 2;
								setOrgInfo();
								break;
							}
						}
					});

			setPersonalInfo();

			{
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				SpannableString s = new SpannableString("《尚课网加盟协议》");
				// The whole bracketed title is one blue clickable span. LinkMovementMethod, set
				// below, is what lets taps on it reach onClick.
				s.setSpan(new ClickableSpan() {
					public void onClick(View widget) {
						dialog = new ProgressDialog(RequestToLeague.this);
						dialog.setCancelable(false);
						dialog.setMessage("正在加载文件");
						downFile();
					};
					public void updateDrawState(TextPaint ds) {
						ds.setColor(Color.BLUE);
					};
				}, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append("我已阅读");
				ssb.append(s);
				check_read.setText(ssb);
				check_read.setMovementMethod(LinkMovementMethod.getInstance());
			}

			initData();
		} else {
			league_type.setVisibility(View.GONE);
			org.setVisibility(View.GONE);
			if (agentApplication.agentApplication2.agent_type == 1) {
				setPersonalInfo();
				sex.setVisibility(View.GONE);
				phone_num.setVisibility(View.GONE);
			} else {
				setOrgInfo();
			}
		}
	}
	
	protected void downFile() {
		// The PDF is cached at a fixed path, so after one download later taps open it directly
		// without the progress dialog.
		final File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/agent_contract.pdf");
		if (file.exists()) {
			Intent intent = new Intent(RequestToLeague.this,MuPDFActivity.class);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("path", file.getPath());
			intent.putExtra("flag", 10);
			intent.putExtra("preview", true);
			startActivity(intent);
		}else{
			dialog.show();
			DownloadUtils.cacheFile("agent_contract.pdf", "download/agent_contract.pdf", null, new DownloadUtils.DownloadCallback() {
				@Override
				public void onProgress(long current_lenght, long total_lenght) {
				}
				
				@Override
				public void onFinish() {
					// Every ending callback dismisses the dialog, which was made non-cancelable;
					// only onFinish goes on to open the viewer.
					dialog.dismiss();
					Intent intent = new Intent(RequestToLeague.this,MuPDFActivity.class);
					intent.setData(Uri.parse(file.getAbsolutePath()));
					intent.setAction("android.intent.action.VIEW");
					intent.putExtra("path", file.getPath());
					intent.putExtra("flag", 10);
					intent.putExtra("preview", true);
					startActivity(intent);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					dialog.dismiss();
				}
				
				@Override
				public void onError() {
					dialog.dismiss();
				}
				
				@Override
				public void onCancel() {
					dialog.dismiss();
				}
			});
			
		}
	}

	protected void setOrgInfo() {
		// For a new application the fields describe the selected spinner organization, or stay as
		// bare labels while orgList is empty. For an existing application they come from
		// agentApplication2, and the responsible person goes into the email view because name
		// shows the organization.
		if (agentApplication.agent_type1 == 0) {
			if (orgList.size() == 0) {
				name.setText("责任人：");
				local.setText("所在地：");
				auth_state.setText("认证状态：");
			} else {
				OrgListInfo.OrgInfoList orgInfo = orgList.get(org_list
						.getSelectedItemPosition());
				name.setText("责任人："
						+ (basicUserTo.real_name == null ? basicUserTo.display_name
								: basicUserTo.real_name));
				local.setText("所在地：" + orgInfo.org_province + orgInfo.org_city
						+ orgInfo.org_town);
				auth_state.setText("认证状态：已认证");
			}
		} else {
			email.setText("责任人："
					+ (basicUserTo.real_name == null ? basicUserTo.display_name
							: basicUserTo.real_name));
			name.setText("机构："+agentApplication.agentApplication2.org_name);
			local.setText("所在地："+agentApplication.agentApplication2.org_province + agentApplication.agentApplication2.org_city
					+ agentApplication.agentApplication2.org_town);
			auth_state.setText("认证状态：已认证");
		}
	}

	private void setPersonalInfo() {
		// A null real_name falls back to display_name, and a null mail, phone or location prints
		// as empty text after its label.
		name.setText("姓名："
				+ (basicUserTo.real_name == null ? basicUserTo.display_name
						: basicUserTo.real_name));
		sex.setText("性别：" + basicUserTo.sex);
		email.setText("邮箱："
				+ (basicUserTo.mail == null ? "" : basicUserTo.mail));
		phone_num.setText("手机："
				+ (basicUserTo.phone == null ? "" : basicUserTo.phone));
		local.setText("所在地："
				+ (basicUserTo.location_place == null ? ""
						: basicUserTo.location_place));
		// States b counts as document-verified, and a or f as verified without documents. Anything
		// else, null included, counts as unverified. Only b later passes the personal commit
		// check.
		if ("b".equals(basicUserTo.states)) {
			auth_state.setText("认证状态：已证件认证");
		} else if ("a".equals(basicUserTo.states) || "f".equals(basicUserTo.states)) {
			auth_state.setText("认证状态：非证件认证（已认证）");
		} else {
			auth_state.setText("认证状态：未认证");
		}
	}

	private void initData() {
		SokeApi.loadData("getMymanageOrgAuthInfoList", null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								OrgListInfo orgInfo = GsonUtils.fromJson(
										responseBody, OrgListInfo.class);
								// Clearing first keeps a repeated reply from duplicating entries.
								// org_names is rebuilt from the list in the same order so that
								// spinner positions line up with orgList.
								orgList.clear();
								orgList.addAll(orgInfo.orgInfoList);
								org_names = new String[orgList.size()];
								for (int i = 0; i < org_names.length; i++) {
									org_names[i] = orgList.get(i).org_name;
								}
								org_list.setAdapter(new ArrayAdapter(
										RequestToLeague.this,
										R.layout.textview_normal, org_names));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit:
			// A personal application needs states b and an organization application needs at least
			// one fetched organization. Both then need the agreement box ticked.
			if (agent_type == 1) {
				if (!"b".equals(basicUserTo.states)) {
					ToastUtils.show("您还未通过证件认证，无法申请成为加盟商");
					return;
				}
			} else {
				if (orgList.size() == 0) {
					ToastUtils.show("您没有任何认证过的机构，无法申请成为加盟商");
					return;
				}
			}
			if (!check_read.isChecked()) {
				ToastUtils.show("请先阅读完《尚课网加盟协议》");
				return;
			}
			requestAgent();
			break;
		case R.id.check_read:
			// The box is toggled here in code, and commit is enabled only while it is checked.
			check_read.toggle();
			commit.setEnabled(check_read.isChecked());
			break;
		}
	}

	private void requestAgent() {
		RequestParams p = new RequestParams();
		p.put("agent_type", agent_type);
		// agent_obj is the user's user_stag for a personal application, or the selected
		// organization's id otherwise. Both are cast to Object so that one put call serves both
		// branches.
		p.put("agent_obj", agent_type == 1 ? (Object) basicUserTo.user_stag
				: (Object) Integer.valueOf(orgList.get(org_list.getSelectedItemPosition()).id));
		SokeApi.loadData("updateAgentApplication", p,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(new String(
									responseBody));
							// state is read as text, so a numeric value is compared by its digits.
							// 1 means success and closes the screen, while 2, 3 and 4 each map to
							// a specific refusal. Any other value or a parse error gives a generic
							// failure toast, and a transport failure shows a network error
							// instead.
							String state = jsonObject.getString("state");
							if ("2".equals(state))
								ToastUtils.show("您不是证件认证用户");
							else if ("3".equals(state))
								ToastUtils.show("您已经提交过加盟申请");
							else if ("4".equals(state))
								ToastUtils.show("所选机构未认证");
							else if ("1".equals(state)) {
								ToastUtils.show("申请成功");
								finish();
							} else
								ToastUtils.show("提交申请失败");
						} catch (Exception e) {
							ToastUtils.show("提交申请失败");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

}
