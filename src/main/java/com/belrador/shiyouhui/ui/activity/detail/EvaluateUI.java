package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.EvaShowFileUI;
import com.belrador.shiyouhui.ui.activity.EvaShowPdfUI;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Detail of one published lesson evaluation ("itemInfo"). "查看课程" shows the lesson (PDF of a
 * document, or the video). Opened from a list of lessons open to everyone ("allEva": all
 * evaluations, recommendations, a shared link), "我要评课" asks for the right to rate
 * (getRightOfEvaluate) and opens the rating screen; "flag" marks a lesson the user has already
 * rated, which is only shown. A sent rating returns result code 1.
 */
public class EvaluateUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private EvaluateLessonList info;
	private boolean allEva;
	private TextView view_lesson;
	private TextView to_evaluate;

	/**
	 * Labels of the evaluation states, indexed by state, as the published-lessons list shows them.
	 */
	private String[] states = { "审核中", "未评", "已评", "已过期", "", "已截止", "已关闭", "已结算", "被拒绝" };

	@Override
	public int getLayoutId() {
		info = (EvaluateLessonList) getIntent().getSerializableExtra("itemInfo");
		allEva = getIntent().getBooleanExtra("allEva", false);
		return R.layout.evaluate_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("评课详情");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		view_lesson = (TextView) findViewById(R.id.view_lesson);
		to_evaluate = (TextView) findViewById(R.id.to_evaluate);
		view_lesson.setOnClickListener(this);
		to_evaluate.setOnClickListener(this);
		// Rating is offered only from the open lists, and not for a lesson already rated.
		to_evaluate.setVisibility(allEva && !getIntent().getBooleanExtra("flag", false)
				? View.VISIBLE : View.GONE);
		if (info == null) {
			ToastUtils.show("数据异常");
			return;
		}
		setText(R.id.title, info.title);
		setText(R.id.group, "评课组：" + (info.evaluate_group_name == null ? "无" : info.evaluate_group_name));
		String creater = info.evaluate_display_name != null ? info.evaluate_display_name : info.displayName;
		setText(R.id.creater, "发布人：" + (creater == null ? "" : creater));
		setText(R.id.grade, "年级学科：" + (info.grade == null ? "" : info.grade) + " "
				+ (info.subject == null ? "" : info.subject));
		setText(R.id.time, "发布时间：" + (info.create_time == null ? "" : info.create_time.replace("T", " ")));
		setText(R.id.state, "状态：" + (info.state >= 0 && info.state < states.length ? states[info.state] : ""));
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text == null ? "" : text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.view_lesson:
			viewLesson();
			break;
		case R.id.to_evaluate:
			getRight();
			break;
		}
	}

	/**
	 * A document ("….swf") is shown from the PDF kept beside it, anything else as a video.
	 */
	private void viewLesson() {
		if (info == null || info.resource_path == null) {
			ToastUtils.show("资源不存在");
			return;
		}
		Intent intent = new Intent(this, EvaShowPdfUI.class);
		if (info.resource_path.toLowerCase().endsWith("swf")) {
			intent.putExtra("eva_doc", true);
			intent.putExtra("path", info.resource_path.substring(0, info.resource_path.lastIndexOf(".")) + ".pdf");
		} else {
			intent.putExtra("vedio", true);
			intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.resource_path));
		}
		startActivity(intent);
	}

	/**
	 * getRightOfEvaluate answers "1" when the user may rate the lesson now, as in the public
	 * evaluation list.
	 */
	private void getRight() {
		if (info == null) {
			return;
		}
		SokeApi.loadData("getRightOfEvaluate", new RequestParams("id", info.id), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String state = new JSONObject(new String(responseBody)).getString("state");
					if ("1".equals(state)) {
						toEvaluate();
					} else if ("3".equals(state)) {
						ToastUtils.show("评课人数已满");
					} else if ("4".equals(state)) {
						ToastUtils.show("该评课已截止或者已关闭");
					} else {
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private void toEvaluate() {
		if (info.resource_path == null) {
			ToastUtils.show("资源不存在");
			return;
		}
		Intent intent = new Intent(this, EvaShowFileUI.class);
		intent.putExtra("id", info.id);
		intent.putExtra("do_personal_eva", true);
		intent.setAction(Intent.ACTION_VIEW);
		if (info.resource_path.toLowerCase().endsWith("swf")) {
			intent.putExtra("eva_doc", true);
			intent.putExtra("path", info.resource_path.substring(0, info.resource_path.lastIndexOf(".")) + ".pdf");
		} else {
			intent.putExtra("eva_video", true);
			intent.putExtra("media_path", ApiHttpClient.getAbsoluteApiUrl(info.resource_path));
		}
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A sent rating is passed on, so the list that opened this screen reloads.
		if (requestCode == 2 && resultCode == 1) {
			setResult(1);
			to_evaluate.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
