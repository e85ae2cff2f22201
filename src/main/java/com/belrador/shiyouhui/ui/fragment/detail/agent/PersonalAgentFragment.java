/*
 * Shows the signed-in user's profile and the state of their personal agent application, and lets
 * them apply or apply again. On view creation it takes the application info held by the hosting
 * AgentManageUI activity and the global user info, fills the labels, then sets up the status
 * block. Tapping the agreement link opens a cached PDF contract, downloading it first if it is
 * missing. Tapping commit checks certificate authentication and the read checkbox before posting
 * the application. On success it refetches the status and redraws the status block.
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
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AgentApplicationInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.AgentManageUI;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class PersonalAgentFragment extends Fragment implements View.OnClickListener{
	private AgentApplicationInfo agentApplicationInfo;
	private TextView name;
	private TextView sex;
	private TextView phone_num;
	private TextView email;
	private TextView local;
	private TextView auth_state;
	private TextView agent_state;
	private TextView commit;
	private EditText comment;
	private CheckedTextView check_read;
	private UserInfo.BasicUserTo basicUserTo;
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The fragment can only be hosted by AgentManageUI; any other host activity makes this
		// cast throw ClassCastException.
		agentApplicationInfo = ((AgentManageUI)getActivity()).agentApplicationInfo;
		View view = View.inflate(getActivity(), R.layout.request_league_personal,
				null);
		name = (TextView) view.findViewById(R.id.name);
		sex = (TextView) view.findViewById(R.id.sex);
		phone_num = (TextView) view.findViewById(R.id.phone_num);
		email = (TextView) view.findViewById(R.id.email);
		local = (TextView) view.findViewById(R.id.local);
		auth_state = (TextView) view.findViewById(R.id.auth_state);
		agent_state = (TextView) view.findViewById(R.id.agent_state);
		commit = (TextView) view.findViewById(R.id.commit);
		comment = (EditText) view.findViewById(R.id.comment);
		check_read = (CheckedTextView) view.findViewById(R.id.check_read);
		commit.setOnClickListener(this);
		check_read.setOnClickListener(this);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		SpannableString spannableString = new SpannableString("《尚课网加盟协议》");
		// The span covers the whole agreement title. Every click builds a new non-cancelable
		// progress dialog before downFile runs; the dialog is only shown when the file has to be
		// downloaded.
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
				// Without a call to super, only the text colour is set, so the link keeps the
				// default text style instead of the link colour and underline.
				ds.setColor(Color.BLUE);
			};
		}, 0, spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.append("我已阅读");
		spannableStringBuilder.append(spannableString);
		check_read.setText(spannableStringBuilder);
		// A ClickableSpan only receives touches when the TextView uses LinkMovementMethod.
		check_read.setMovementMethod(LinkMovementMethod.getInstance());
		setPersonalInfo();
		setInfo();
		return view;
	}

	private void setInfo()
	{
		// A missing application is shown the same way as state 0, so the user is offered the apply
		// button.
		if(agentApplicationInfo.agentApplication2 == null)
		{
			agent_state.setText("加盟状态：未申请");
			((View)comment.getParent()).setVisibility(View.GONE);
			commit.setText("申请加盟");
			commit.setVisibility(View.VISIBLE);
			check_read.setVisibility(View.VISIBLE);
			return;
		}
		// State codes shown here: 0 not applied, 1 pending, 2 approved, 3 rejected. Any other
		// value leaves every view as it already was.
		switch (agentApplicationInfo.agentApplication2.state) {
		case 0:
			agent_state.setText("加盟状态：未申请");
			((View)comment.getParent()).setVisibility(View.GONE);
			commit.setText("申请加盟");
			commit.setVisibility(View.VISIBLE);
			check_read.setVisibility(View.VISIBLE);
			break;
		case 1:
			agent_state.setText("加盟状态：申请中");
			((View)comment.getParent()).setVisibility(View.GONE);
			commit.setVisibility(View.GONE);
			check_read.setVisibility(View.GONE);
			break;
		case 2:
			agent_state.setText("加盟状态：已通过");
			((View)comment.getParent()).setVisibility(View.GONE);
			commit.setVisibility(View.GONE);
			check_read.setVisibility(View.GONE);
			break;
		case 3:
			agent_state.setText("加盟状态：已拒绝");
			((View)comment.getParent()).setVisibility(View.VISIBLE);
			commit.setText("重新申请");
			check_read.setVisibility(View.VISIBLE);
			// In the rejected state, the comment row is shown and filled with agent_content, and
			// commit is relabelled for a new application.
			comment.setText(agentApplicationInfo.agentApplication2.agent_content);
			break;

		default:
			break;
		}
	}
	
	protected void downFile() {
		// The contract has a fixed cache path; if the file already exists, no download happens and
		// the viewer opens at once.
		final File file = new File(DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/agent_contract.pdf");
		if(file.exists())
		{
			Intent intent = new Intent(getActivity(),MuPDFActivity.class);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("path", file.getPath());
			intent.putExtra("flag", 10);
			intent.putExtra("preview", true);
			startActivity(intent);
		}
		else
		{
			dialog.show();
			// The file is fetched by name and server-relative path. Every callback path dismisses
			// the dialog, so it cannot stay on screen.
			DownloadUtils.cacheFile("agent_contract.pdf", "download/agent_contract.pdf", null, new DownloadUtils.DownloadCallback() {
				
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
				}
				
				@Override
				public void onFinish() {
					dialog.dismiss();
					// The file is checked again after finishing, because reaching onFinish does
					// not by itself mean the file was written.
					if(!file.exists())
					{
						ToastUtils.show("文件不存在");
					}
					else if(getActivity() != null)
					{
						Intent intent = new Intent(getActivity(),MuPDFActivity.class);
						intent.setData(Uri.parse(file.getAbsolutePath()));
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("path", file.getPath());
						intent.putExtra("flag", 10);
						intent.putExtra("preview", true);
						startActivity(intent);
					}
				}
				
				// Failure, error and cancel only close the dialog, with no message to the user.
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
	
	private void setPersonalInfo() {
		// Uses the globally held user info and assumes both it and basicUserTo are non-null.
		basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
		// Falls back to display_name when no real name is set.
		name.setText("姓名："+(basicUserTo.real_name == null?basicUserTo.display_name:basicUserTo.real_name));
		sex.setText("性别："+(basicUserTo.sex==null?"":basicUserTo.sex));
		email.setText("邮箱："+(basicUserTo.mail==null?"":basicUserTo.mail));
		phone_num.setText("手机："+(basicUserTo.phone==null?"":basicUserTo.phone));
		local.setText("所在地："+(basicUserTo.location_place == null?"":basicUserTo.location_place));
		// "b" means certificate-authenticated, and "a" or "f" mean authenticated without a
		// certificate. Any other value, including null, is shown as not authenticated.
		if("b".equals(basicUserTo.states))
			auth_state.setText("认证状态：已证件认证");
		else if(!("a".equals(basicUserTo.states) || "f".equals(basicUserTo.states)))
			auth_state.setText("认证状态：未认证");
		else
			auth_state.setText("认证状态：非证件认证（已认证）");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// Only users with state "b" may apply. The server reports the same condition with
			// state "2".
			if(!"b".equals(basicUserTo.states))
				ToastUtils.show("您还未通过证件认证，无法申请成为加盟商");
			else
			{
				if(!check_read.isChecked())
					ToastUtils.show("请先阅读完《尚课网加盟协议》");
				else
					requestAgent();
			}
			break;
		case R.id.check_read:
			// The click handler toggles the CheckedTextView by hand, and commit is enabled only
			// while the box is checked.
			check_read.toggle();
			commit.setEnabled(check_read.isChecked());
			break;

		default:
			break;
		}
	}

	private void requestAgent() {
		RequestParams params = new RequestParams();
		// agent_type 1 with the user's user_stag as agent_obj marks this as the user's own
		// personal application.
		params.put("agent_type", 1);
		params.put("agent_obj", basicUserTo.user_stag);
		SokeApi.loadData("updateAgentApplication", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The "state" field decides the message: "1" success, "2" not
					// certificate-authenticated, "3" already applied, "4" organisation not
					// authenticated. Any other value, a missing key or bad JSON gives the generic
					// failure toast.
					String reString = new JSONObject(new String(responseBody)).getString("state");
					if("2".equals(reString))
					{
						ToastUtils.show("您不是证件认证用户");
					}
					else if("3".equals(reString))
					{
						ToastUtils.show("您已经提交过加盟申请");
					}
					else if("4".equals(reString))
					{
						ToastUtils.show("所选机构未认证");
					}
					else if("1".equals(reString))
					{
						ToastUtils.show("申请成功");
						// After a successful submit, the status is fetched again so the view
						// switches away from the apply button.
						getAgentState();
					}
					else {
						ToastUtils.show("提交申请失败");
					}
				} catch (Exception e) {
					ToastUtils.show("提交申请失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private void getAgentState() {
		// Takes no parameters. When Utils.isOK accepts the body, this fragment's
		// agentApplicationInfo is replaced and the status block is rebuilt with setInfo; the
		// activity's copy is left unchanged.
		SokeApi.loadData("getAgentStatus", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody))
					{
						agentApplicationInfo = GsonUtils.fromJson(responseBody, AgentApplicationInfo.class);
						setInfo();
					}
					else {
						ToastUtils.show("获取加盟信息失败");
					}
				} catch (Exception e) {
					// Parsing or rendering errors are logged and shown with the same toast as a
					// rejected response.
					e.printStackTrace();
					ToastUtils.show("获取加盟信息失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
