/*
 * Manages the audience of an existing activity or listening lesson on the server, with the current
 * entries held by AudienceRangeManageFragment. The fragment's info.limitType decides whether the
 * add button opens the user search or the organization picker. A returned pick is checked against
 * the fragment's info lists and sent to the server by addToRang. It is added to the fragment's
 * list only after a successful response. The show extra makes the screen read-only, with no add
 * button.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.activity.AudienceRangeManageFragment;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class AudienceRangeManageUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	public int activity_id;

	private List<SharePersonInfo.BasicUserToList> list = new ArrayList<SharePersonInfo.BasicUserToList>();
	private List<OrgListInfo.OrgInfoList> org_list = new ArrayList<OrgListInfo.OrgInfoList>();
	private AudienceRangeManageFragment audienceRangeManageFragment;

	/**
	 * The latest pick, set in onActivityResult before addToRang copies it for the response
	 * handler.
	 */
	private SharePersonInfo.BasicUserToList user;
	private OrgListInfo.OrgInfoList org;

	@Override
	public int getLayoutId() {
		// Falls back to -1 when the launching intent has no activity_id.
		activity_id = getIntent().getIntExtra("activity_id", -1);
		return R.layout.audience_range_manage_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// With show set, the title bar keeps only the back control and no add listener is
		// attached.
		if (getIntent().getBooleanExtra("show", false)) {
			((TextView) title_bar.getChildAt(0)).setText("观众范围");
		} else {
			((TextView) title_bar.getChildAt(0)).setText("观众管理");
			((TextView) title_bar.getChildAt(1)).setText("添加");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// The fragment comes from the layout, and every click and result handler below reads its
		// info, so it must be present.
		audienceRangeManageFragment = (AudienceRangeManageFragment) getSupportFragmentManager().findFragmentById(R.id.manage_list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Any limitType other than USER or ORG makes the add button do nothing.
			if ("USER".equals(audienceRangeManageFragment.info.limitType)) {
				Intent intent = new Intent(this, SearchPersonUI.class);
				intent.putExtra("listen", getIntent().getBooleanExtra("listen", false));
				startActivityForResult(intent, 3);
			} else if ("ORG".equals(audienceRangeManageFragment.info.limitType)) {
				Intent intent = new Intent(this, ActReportGetOrgUI.class);
				startActivityForResult(intent, 4);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			if (resultCode == 2) {
				if (data != null) {
					try {
						user = (SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
						boolean flag = true;
						// Duplicates are found by user_stag against info.basicUserToList. A new
						// user goes to the server with type 1, while a known one only shows a
						// toast.
						for (int i = 0; i < audienceRangeManageFragment.info.basicUserToList.size(); i++) {
							if (user.user_stag.equals(audienceRangeManageFragment.info.basicUserToList.get(i).user_stag)) {
								flag = false;
								break;
							}
						}

						if (flag) {
							addToRang(user.user_stag,1);
						} else {
							ToastUtils.show("该用户已选择");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (requestCode == 4) {
			if (resultCode == 2) {
				if (data != null) {
					try {
						org = (OrgListInfo.OrgInfoList) data.getSerializableExtra("info");
						boolean flag = true;
						for (int i = 0; i < audienceRangeManageFragment.info.orgInfoToList.size(); i++) {
							if (org.id == audienceRangeManageFragment.info.orgInfoToList.get(i).id) {
								flag = false;
								break;
							}
						}

						if (flag) {
							// The org id is sent as its decimal string, for example id 17 becomes
							// "17", with type 2 marking an organization.
							addToRang(org.id+"",2);
						} else {
							ToastUtils.show("该机构已选择");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addToRang(String audience,final int type) {
		String url;
		RequestParams params = new RequestParams();
		final SharePersonInfo.BasicUserToList addedUser = user;
		final OrgListInfo.OrgInfoList addedOrg = org;
		// The listen extra selects the lesson endpoint keyed by the intent's id extra (-1 if
		// absent); otherwise the activity endpoint keyed by activity_id is used. Both send the
		// fragment's limitType.
		if(getIntent().getBooleanExtra("listen", false)){
			url = "addListenLessonLimit";
			params.put("limitString", audience);
			params.put("id", getIntent().getIntExtra("id", -1));
			params.put("limitType",audienceRangeManageFragment.info.limitType);
		}else{
			url = "addActivityLimit";
			params.put("limitString", audience);
			params.put("activity_id", activity_id);
			params.put("limitType",audienceRangeManageFragment.info.limitType);
		}
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The fragment list changes only when Utils.isOK accepts the body. A rejected
					// body, or an exception while handling it, shows a failure toast, and a
					// transport failure shows a network toast instead.
					if(Utils.isOK(responseBody)){
						if(type==1){
							// Adds the pick that was current when this request was sent.
							audienceRangeManageFragment.list.add(addedUser);
							audienceRangeManageFragment.adapter.notifyDataSetChanged();
						}else{
							audienceRangeManageFragment.list.add(addedOrg);
							audienceRangeManageFragment.adapter.notifyDataSetChanged();
						}						
					}else{
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
			
		});
	}

}
