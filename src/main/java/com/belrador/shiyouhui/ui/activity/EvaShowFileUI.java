package com.belrador.shiyouhui.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.fragment.detail.activity.ActivityEvaRuleFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * The rating screen (评课). The lesson shows on top: a document ("eva_doc", "path" its PDF on the
 * backend) or a video ("eva_video", "media_path"). When the user is rating ("do_personal_eva"
 * for a group or public lesson, "for_activity" for an activity entry with "activityId"), the
 * activity's rules show below as ActivityEvaRuleFragment, which collects the scores in its
 * actions map (rule id to score), and "提交" sends them. A sent rating returns result code 1.
 * Other callers ("personal_recorde", "creater_preview") only look at the lesson.
 */
public class EvaShowFileUI extends EvaShowPdfUI {

	private ActivityEvaRuleFragment rule_fragment;
	private boolean do_eva;
	private boolean for_activity;

	@Override
	public int getLayoutId() {
		return R.layout.eva_show_file_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		for_activity = getIntent().getBooleanExtra("for_activity", false);
		do_eva = for_activity || getIntent().getBooleanExtra("do_personal_eva", false);
		((TextView) title_bar.getChildAt(0)).setText(do_eva ? "评课" : "查看");
		View rules = findViewById(R.id.rules);
		if (do_eva) {
			((TextView) title_bar.getChildAt(1)).setText("提交");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			if (getSupportFragmentManager().findFragmentById(R.id.rules) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.rules, new ActivityEvaRuleFragment()).commit();
			}
		} else {
			rules.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by ActivityEvaRuleFragment when it builds its view in this screen.
	 */
	public void setRule_fragment(ActivityEvaRuleFragment rule_fragment) {
		this.rule_fragment = rule_fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_right_button:
			commit();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Sends the scores as jsonStr, a JSON object of rule id to score. An activity entry is rated
	 * by its sign id, a group or public lesson by its evaluate lesson id.
	 */
	private void commit() {
		if (rule_fragment == null || rule_fragment.actions.isEmpty()) {
			ToastUtils.show("请先打分");
			return;
		}
		RequestParams params = new RequestParams();
		String url;
		if (for_activity) {
			url = "activity/evaluate/doEvaluate";
			params.put("sign.id", getIntent().getIntExtra("id", -1));
			params.put("activity.id", getIntent().getIntExtra("activityId", 0));
		} else {
			url = "doEvaluateLesson";
			params.put("id", getIntent().getIntExtra("id", -1));
		}
		params.put("jsonStr", GsonUtils.toJson(rule_fragment.actions));
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						ToastUtils.show("提交成功");
						setResult(1);
						finish();
					} else {
						ToastUtils.show("提交失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("提交失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}
}
