/*
 * Reviews one teacher-certification application passed in as a serialized TeacherAuthInfo under
 * "info". The proof image and a grid of extra pictures are loaded from server paths built from the
 * applicant's file_path and user_stag. Pass and refuse each ask for confirmation, post the
 * application id to their own endpoint and, on success, set result code 2 and close. When the
 * "show" extra is true both buttons are hidden, leaving a view-only screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TeacherAuthInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 名师认证申请管理界面
 */
public class TeacherAuthManageUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private TextView refuse, pass;
	private ImageView teach_provide;
	private GridView gv;
	private TeacherAuthInfo teacherAuthInfo;
	private boolean show;

	@Override
	public int getLayoutId() {
		// show defaults to false, so the pass and refuse buttons stay visible unless the caller
		// sets it.
		show = getIntent().getBooleanExtra("show", false);
		// initView dereferences this object without a null check, so the "info" extra must be
		// present and hold a TeacherAuthInfo.
		teacherAuthInfo = (TeacherAuthInfo) getIntent().getSerializableExtra(
				"info");
		return R.layout.teacher_auth_manage_ui;
	}

	@Override
	protected void initBarTint() {
		// The base title bar setup runs first; child 0 of the bar is then used as the title text
		// and child 2 is shown and routed to onClick.
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("名师审核");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		refuse = (TextView) findViewById(R.id.refuse);
		pass = (TextView) findViewById(R.id.pass);
		teach_provide = (ImageView) findViewById(R.id.teach_provide);
		gv = (GridView) findViewById(R.id.others);

		// For example, file_path "fp", user_stag "u1" and teacher_prove "p.jpg" give
		// "upload/commonUser/fp/u1/teacherAuth/p.jpg", which getAbsoluteApiUrl then turns into the
		// URL loaded.
		String url = "upload/commonUser/"
				+ teacherAuthInfo.teacherAuthInfoTo.file_path + "/"
				+ teacherAuthInfo.teacherAuthInfoTo.user_stag + "/"
				+ "teacherAuth" + "/"
				+ teacherAuthInfo.teacherAuthInfoTo.teacher_prove;
		ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url),
				teach_provide, ImageLoaderOptionUtils.img_options);

		gv.setAdapter(new MyAdapter(teacherAuthInfo.teacherAuthInfoMoreList,
				this));
		// Listeners are attached in both modes; when show is true the buttons are hidden, so they
		// cannot be tapped.
		pass.setOnClickListener(this);
		refuse.setOnClickListener(this);
		if (show) {
			pass.setVisibility(View.GONE);
			refuse.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refuse:
			refuse();
			break;
		case R.id.pass:
			pass();
			break;
		}
	}

	/**
	 * 通过
	 */
	private void pass() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定通过申请吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request is only sent after the positive button; the negative button has no
				// listener and only closes the dialog.
				SokeApi.loadData(
						"passTeacherAuthInfoByOrgManage.html",
						new RequestParams("teacherAuthInfo.id",
								teacherAuthInfo.teacherAuthInfoTo.id),
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									if (Utils.isOK(responseBody)) {
										// Pass and refuse both set result code 2, so the caller
										// cannot tell the two outcomes apart by the code alone.
										setResult(2);
										finish();
									} else {
										ToastUtils.show("通过申请失败");
									}
								} catch (Exception e) {
									ToastUtils.show("通过申请失败");
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								ToastUtils.show("网络异常");
							}
						});
			}
		});
		builder.show();
	}

	/**
	 * 拒绝
	 */
	private void refuse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定拒绝申请吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same flow as pass, differing only in the endpoint and the failure text.
				SokeApi.loadData(
						"refuseTeacherAuthInfoByOrgManage.html",
						new RequestParams("teacherAuthInfo.id",
								teacherAuthInfo.teacherAuthInfoTo.id),
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									if (Utils.isOK(responseBody)) {
										setResult(2);
										finish();
									} else {
										ToastUtils.show("拒绝失败");
									}
								} catch (Exception e) {
									ToastUtils.show("拒绝失败");
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								ToastUtils.show("网络异常");
							}
						});
			}
		});
		builder.show();
	}
	
	/**
	 *  其他文件的adapter
	 *
	 */
	class MyAdapter extends
			ListViewBaseAdapter<TeacherAuthInfo.TeacherAuthInfoMoreList> {

		public MyAdapter(
				List<TeacherAuthInfo.TeacherAuthInfoMoreList> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The image is reloaded on every bind, so a recycled cell shows the picture for its
			// current position.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.grid_item, null);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.img);
			// Uses the same directory as the proof image; only the file name changes, taken from
			// this position's teacher_auth_pic_name.
			String url = "upload/commonUser/"
					+ teacherAuthInfo.teacherAuthInfoTo.file_path + "/"
					+ teacherAuthInfo.teacherAuthInfoTo.user_stag + "/"
					+ "teacherAuth" + "/"
					+ list.get(position).teacher_auth_pic_name;
			ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), imageView,
					ImageLoaderOptionUtils.img_options);
			return convertView;
		}

	}
}
