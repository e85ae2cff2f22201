/*
 * A fragment where the signed-in user applies to become an agent for one of the organizations they
 * manage. On creation it fetches the managed-organization list page by page into orgList, fills
 * the spinner, and then requests the agent-application status of the selected organization.
 * setInfo redraws the form from orgList, the spinner selection and agentApplicationInfo. The
 * agreement link opens a cached PDF, downloading it first if needed. Submitting requires the
 * agreement box to be checked and, on success, fetches the status again so the view updates.
 */
package com.belrador.shiyouhui.ui.fragment.detail.agent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AgentApplicationInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handles clicks for both the submit button and the agreement checkbox.
 */
public class OrgAgentFragment extends Fragment implements OnClickListener{
	private CheckedTextView check_read;
	private EditText comment;
	/**认证状态**/
	private TextView auth_state;
	/**加盟状态**/
	private TextView agent_state;
	private TextView commit;
	private TextView name,local;
	private Spinner org_list;
	/**
	 * Filled across pages by initData; its index order matches org_names and the spinner
	 * positions.
	 */
	private List<OrgnazitionInfo.OrgInfoToList> orgList = new ArrayList<OrgnazitionInfo.OrgInfoToList>();
	private String[] org_names;
	private UserInfo.BasicUserTo basicUserTo;
	/**
	 * Null means no application was found; getOrgAgentState sets it before each setInfo call.
	 */
	private AgentApplicationInfo agentApplicationInfo;
	/**
	 * Created in the agreement link's onClick before downFile runs, because downFile shows it when
	 * the PDF is not cached.
	 */
	private ProgressDialog dialog;
	/**
	 * Zero-based page index that initData sends and advances while more organizations remain.
	 */
	private int currentPage = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		this.basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		View view = View.inflate(getActivity(), R.layout.request_league_byorg, null);
		org_list = (Spinner) view.findViewById(R.id.org_list);
		org_list.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is valid for orgList because the adapter is built from org_names in
				// the same order.
				getOrgAgentState(orgList.get(position).id);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		name = (TextView) view.findViewById(R.id.name);
		local = (TextView) view.findViewById(R.id.local);
		auth_state = (TextView) view.findViewById(R.id.auth_state);
		// Hidden, although setInfo still writes text into it.
		auth_state.setVisibility(View.GONE);
		agent_state = (TextView) view.findViewById(R.id.agent_state);
		commit = (TextView) view.findViewById(R.id.commit);
		comment = (EditText) view.findViewById(R.id.comment);
		check_read = (CheckedTextView) view.findViewById(R.id.check_read);
		commit.setOnClickListener(this);
		check_read.setOnClickListener(this);
		
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		SpannableString spannableString = new SpannableString("《尚课网加盟协议》");
		// The span covers the whole agreement title, so a tap anywhere on it starts the PDF
		// download or opens the cached copy.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				dialog = new ProgressDialog(getActivity());
				dialog.setCancelable(false);
				dialog.setMessage("正在加载文件");
				downFile();
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.BLUE);
			}
		}, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append("我已阅读");
		spannableStringBuilder.append(spannableString);
		check_read.setText(spannableStringBuilder);
		// Without LinkMovementMethod the ClickableSpan gets no taps; a tap outside the span goes
		// to the view's own click listener instead.
		check_read.setMovementMethod(LinkMovementMethod.getInstance());
		// orgList is a field and outlives the view, so it is cleared and paging restarted here;
		// otherwise a recreated view would append duplicate organizations.
		orgList.clear();
		currentPage = 0;
		initData();
		return view;
	}
	
	/**
	 * Calls itself once per page until orgList holds nums entries. For example, with nums 25 and
	 * pages of 10, pages 0, 1 and 2 bring the size to 10, 20 and 25, and only then is the spinner
	 * built.
	 */
	private void initData() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		SokeApi.loadData("mymanageOrgInfoList", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					OrgnazitionInfo orgnazitionInfo = GsonUtils.fromJson(arg2, OrgnazitionInfo.class);
					// With no organizations, setInfo sees an empty orgList and only writes the
					// bare labels.
					if (orgnazitionInfo.nums==0) {
						setInfo();
					} else {
						orgList.addAll(orgnazitionInfo.orgInfoToList);
						if (orgnazitionInfo.nums>orgList.size()) {
							currentPage++;
							initData();
						} else {
							org_names = new String[orgList.size()];
							for (int i = 0; i < org_names.length; i++) {
								org_names[i] = orgList.get(i).org_name;
							}
							org_list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, org_names));
							// Loads the status of the first organization, which matches the
							// spinner's initial position.
							getOrgAgentState(orgList.get(0).id);
						}
					}
				} catch (Exception e) {
					// Parse errors are only logged, and a failed request is ignored, so the
					// spinner stays empty in both cases.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}
	protected void getOrgAgentState(int org_id) {
		RequestParams params = new RequestParams();
		params.put("org_id", org_id);
		SokeApi.loadData("getOrgAgentStatus", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// A non-OK response clears agentApplicationInfo, so setInfo shows the
					// application form; a null value shows the application form.
					if (!Utils.isOK(arg2)) {
						agentApplicationInfo = null;
						setInfo();
					} else {
						agentApplicationInfo = GsonUtils.fromJson(arg2, AgentApplicationInfo.class);
						setInfo();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// After a parse failure, agentApplicationInfo keeps its previous value and the
					// view is not redrawn.
					ToastUtils.show("获取加盟信息失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}
		});
	}
	protected void setInfo() {
		// An outer state of "2" is handled the same as having no application, so the apply form is
		// shown.
		if (agentApplicationInfo == null || "2".equals(agentApplicationInfo.state)) {
			// Reached when initData found no organizations; setInfo then only resets the labels.
			if (orgList.size() == 0) {
				name.setText("责任人：");
				local.setText("所在地：");
				auth_state.setText("认证状态：");
			} else {
				agent_state.setText("加盟状态：未申请");
				((View) comment.getParent()).setVisibility(View.GONE);
				commit.setVisibility(View.VISIBLE);
				check_read.setVisibility(View.VISIBLE);
				commit.setText("申请加盟");
				// The selection indexes orgList directly, so the spinner adapter must already be
				// set when orgList is non-empty.
				OrgnazitionInfo.OrgInfoToList orgInfo = orgList.get(org_list.getSelectedItemPosition());
				name.setText("责任人：" + (basicUserTo.real_name == null ? basicUserTo.display_name : basicUserTo.real_name));
				// Province, city and town are joined with no separator and null parts are skipped.
				// For example, province "A", city null and town "C" gives "AC".
				String localString = "";
				localString += orgInfo.org_province == null ? "" : orgInfo.org_province;
				localString += orgInfo.org_city == null ? "" : orgInfo.org_city;
				localString += orgInfo.org_town == null ? "" : orgInfo.org_town;
				local.setText("所在地：" + localString);
				auth_state.setText("认证状态：已认证");
			}
		} else {
			// Values other than 1, 2 and 3 only update the name and location below and leave every
			// visibility as it was.
			switch (agentApplicationInfo.agentApplication2.state) {
			case 1:
				agent_state.setText("加盟状态：申请中");
				((View) comment.getParent()).setVisibility(View.GONE);
				commit.setVisibility(View.GONE);
				check_read.setVisibility(View.GONE);
				break;
			case 2:
				agent_state.setText("加盟状态：已通过");
				((View) comment.getParent()).setVisibility(View.GONE);
				commit.setVisibility(View.GONE);
				check_read.setVisibility(View.GONE);
				break;
			// A rejected application shows the earlier agent_content in the comment field and
			// offers a resubmit through the same commit button.
			case 3:
				agent_state.setText("加盟状态：已拒绝");
				((View) comment.getParent()).setVisibility(View.VISIBLE);
				commit.setText("重新申请");
				commit.setVisibility(View.VISIBLE);
				check_read.setVisibility(View.VISIBLE);
				comment.setText(agentApplicationInfo.agentApplication2.agent_content);
				break;
			default:
				break;
			}
			// In this branch the location comes from the application record, not from the selected
			// organization.
			name.setText("责任人：" + (basicUserTo.real_name == null ? basicUserTo.display_name : basicUserTo.real_name));
			String localString = "";
			localString += agentApplicationInfo.agentApplication2.org_province == null ? "" : agentApplicationInfo.agentApplication2.org_province;
			localString += agentApplicationInfo.agentApplication2.org_city == null ? "" : agentApplicationInfo.agentApplication2.org_city;
			localString += agentApplicationInfo.agentApplication2.org_town == null ? "" : agentApplicationInfo.agentApplication2.org_town;
			local.setText("所在地：" + localString);
			auth_state.setText("认证状态：已认证");
		}
	}
	protected void downFile() {
		// The same path is used for the cache check and for opening the file after download, so a
		// file downloaded once is reopened without a network call.
		final File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/agent_contract.pdf");
		if (file.exists()) {
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("path", file.getPath());
			intent.putExtra("flag", 10);
			intent.putExtra("preview", true);
			startActivity(intent);
			return;
		}
		// The progress dialog is shown only when a download is actually needed.
		dialog.show();
		DownloadUtils.cacheFile("agent_contract.pdf", "download/agent_contract.pdf", null, new DownloadUtils.DownloadCallback() {
			@Override
			public void onProgress(long currentBytes, long totalBytes) {
			}
			@Override
			public void onFinish() {
				dialog.dismiss();
				// The file is checked again because the download can finish without producing the
				// file; in that case a toast is shown instead of opening the viewer.
				if (!file.exists()) {
					ToastUtils.show("文件不存在");
					return;
				}
				// The callback runs asynchronously, so the fragment may have been detached;
				// starting an activity then would fail.
				if (getActivity() == null) {
					return;
				}
				Intent intent = new Intent(getActivity(), MuPDFActivity.class);
				intent.setData(Uri.parse(file.getAbsolutePath()));
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("path", file.getPath());
				intent.putExtra("flag", 10);
				intent.putExtra("preview", true);
				startActivity(intent);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Every terminal callback dismisses the non-cancelable dialog, so it never stays
				// on screen.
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
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// The organization check runs first, so a user with no organizations sees that message
			// even if the agreement box is unchecked.
			if (orgList.size() == 0) {
				ToastUtils.show("您没有任何认证过的机构，无法申请成为加盟商");
				return;
			}
			if (!check_read.isChecked()) {
				ToastUtils.show("请先阅读完《尚课网加盟协议》");
				return;
			}
			requestAgent();
			break;
		case R.id.check_read:
			// CheckedTextView does not change its checked state on click, so it is toggled here,
			// and the button is enabled only while the box is checked.
			check_read.toggle();
			commit.setEnabled(check_read.isChecked());
			break;
		default:
			break;
		}
	}
	/**
	 * Submits agent_type 2 for the selected organization and maps the response's state code to a
	 * toast.
	 */
	private void requestAgent() {
		RequestParams params = new RequestParams();
		params.put("agent_type", 2);
		params.put("org_id", orgList.get(org_list.getSelectedItemPosition()).id);
		SokeApi.loadData("updateAgentApplication", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Invalid JSON or a missing "state" key throws, and the catch shows the
					// generic failure toast.
					JSONObject object = new JSONObject(new String(arg2));
					String state = object.getString("state");
					if ("2".equals(state)) {
						ToastUtils.show("您不是证件认证用户");
					} else if ("3".equals(state)) {
						ToastUtils.show("您已经提交过加盟申请");
					} else if ("4".equals(state)) {
						ToastUtils.show("所选机构未认证");
					} else if ("1".equals(state)) {
						ToastUtils.show("申请成功");
						// Fetching the status again lets setInfo switch to the pending view and
						// hide the submit controls.
						getOrgAgentState(orgList.get(org_list.getSelectedItemPosition()).id);
					} else {
						ToastUtils.show("提交申请失败");
					}
				} catch (Exception e) {
					ToastUtils.show("提交申请失败");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
