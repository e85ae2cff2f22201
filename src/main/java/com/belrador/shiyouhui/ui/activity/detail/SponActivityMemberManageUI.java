/*
 * Manages the members of one sponsored activity. The activity record comes from the "info" intent
 * extra, and the member list is a SponorActivityMemberManage fragment found in the layout. The
 * title bar's add button opens SearchPersonUI. A chosen user coming back is posted to
 * addPersonInActivity, and on success the fragment reloads its list.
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
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.activity.SponorActivityMemberManage;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class SponActivityMemberManageUI extends BaseActivity implements
		android.view.View.OnClickListener {
	private RelativeLayout title_bar;
	private SponorActivityMemberManage sponorActivityMemberManage;
	/**
	 * Activity record from the intent. Its activityId is sent with each added member, and it is
	 * null if the extra is missing.
	 */
	public SponorActivityList.ActivitySponsorshipTOs info;

	@Override
	public int getLayoutId() {
		info = (SponorActivityList.ActivitySponsorshipTOs) getIntent().getSerializableExtra(
				"info");
		return R.layout.sponor_activity_member_manage_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("人员管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("添加");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		// Looked up after the layout exists. The success path of addPerson calls reLoad on it.
		sponorActivityMemberManage = (SponorActivityMemberManage) getSupportFragmentManager()
				.findFragmentById(R.id.list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			Intent intent = new Intent(this, SearchPersonUI.class);
			startActivityForResult(intent, 3);
			break;
		}
	}

	/**
	 * A person is added only for request 3 with result 2 and a non-null Intent. A missing or
	 * mistyped "user" extra ends in an exception that is printed, not shown to the user.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// request 3 picks a person; result 2 means one was chosen
		if (requestCode == 3
				&& resultCode == 2) {
			if (data != null) {

				try {
					SharePersonInfo.BasicUserToList info = (SharePersonInfo.BasicUserToList) data
							.getSerializableExtra("user");
					addPerson(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the user's user_stag as userIds, along with the activity id. A response that
	 * Utils.isOK rejects, or any exception (including a null fragment), shows the operation-failed
	 * toast. A transport failure shows the network toast.
	 */
	private void addPerson(SharePersonInfo.BasicUserToList info) {
		RequestParams params = new RequestParams();
		params.put("userIds", info.user_stag);
		params.put("activity_id", this.info.activityId);
		SokeApi.loadData("addPersonInActivity", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							if (Utils.isOK(responseBody)) {
								sponorActivityMemberManage.reLoad();
							} else {
								ToastUtils.show("操作失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("操作失败");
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
