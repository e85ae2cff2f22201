/*
 * Shows one organization notice from two serialized extras and lets a manager delete it after a
 * confirmation. getLayoutId reads the extras before initBarTint builds the title bar, whose delete
 * button depends on isManager. setInfo takes the title, body and time from the loaded detail when
 * it has a notice, and otherwise from the list row. deleteNotice picks the notice id with the same
 * preference and posts deleteOrgNotice.html.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.NoticeDetailInfo;
import com.belrador.shiyouhui.bean.OrgNoticesInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * One organization notice. The caller passes the list row ("info"), the loaded detail
 * ("noticeInfo", selectOrgNoticeById) and "isManager"; a manager can delete the notice, which
 * returns result code 1 so the caller reloads its notice list.
 */
public class NoticeDetailUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private TextView title;
	private TextView creater;
	private TextView time;
	private TextView content;
	private OrgNoticesInfo.OrgNotices info;
	private NoticeDetailInfo noticeInfo;
	private boolean isManager;

	@Override
	public int getLayoutId() {
		info = (OrgNoticesInfo.OrgNotices) getIntent().getSerializableExtra("info");
		noticeInfo = (NoticeDetailInfo) getIntent().getSerializableExtra("noticeInfo");
		// Defaults to false, so without the extra the delete button stays hidden and no
		// bar_right_button click can reach onClick.
		isManager = getIntent().getBooleanExtra("isManager", false);
		return R.layout.notice_detail_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("公告详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		if (isManager) {
			((TextView) title_bar.getChildAt(1)).setText("删除");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
		title = (TextView) findViewById(R.id.title);
		creater = (TextView) findViewById(R.id.creater);
		time = (TextView) findViewById(R.id.time);
		content = (TextView) findViewById(R.id.content);
		setInfo();
	}

	/**
	 * The loaded detail is shown; the list row fills in when the detail has no notice body.
	 * Times come as "yyyy-MM-ddTHH:mm:ss" and are shown with a space.
	 */
	private void setInfo() {
		// All three start null, so when neither extra carries a notice the fields show empty text
		// instead of failing.
		String titleText = null, contentText = null, createTime = null;
		if (noticeInfo != null && noticeInfo.orgNoticeInfo != null) {
			titleText = noticeInfo.orgNoticeInfo.title;
			contentText = noticeInfo.orgNoticeInfo.content;
			createTime = noticeInfo.orgNoticeInfo.create_time;
		} else if (info != null) {
			titleText = info.title;
			contentText = info.content;
			createTime = info.create_time;
		}
		title.setText(titleText == null ? "" : titleText);
		// The body is HTML and is rendered with Html.fromHtml, so its tags become formatting
		// instead of appearing as text.
		content.setText(contentText == null ? "" : Html.fromHtml(contentText));
		time.setText(createTime == null ? "" : createTime.replace("T", " "));
		// The publisher comes only from the detail's loginUser; the list row carries no publisher,
		// so the line is hidden whenever that name is missing.
		if (noticeInfo != null && noticeInfo.loginUser != null && noticeInfo.loginUser.display_name != null) {
			creater.setText("发布人：" + noticeInfo.loginUser.display_name);
		} else {
			creater.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定要删除该公告吗？");
			// A null listener on the negative button just closes the dialog, leaving the notice in
			// place.
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteNotice();
				}
			});
			builder.show();
			break;
		}
	}

	private void deleteNotice() {
		// The id comes from the detail when it has a notice, else from the list row, else -1;
		// whichever value results is sent to deleteOrgNotice.html as it is.
		int id = noticeInfo != null && noticeInfo.orgNoticeInfo != null ? noticeInfo.orgNoticeInfo.id
				: (info == null ? -1 : info.id);
		SokeApi.loadData("deleteOrgNotice.html", new RequestParams("id", id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						ToastUtils.show("删除成功");
						// The result is set before finish so the caller receives code 1 and
						// reloads its notice list; a refused delete leaves the screen open.
						setResult(1);
						finish();
					} else {
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
