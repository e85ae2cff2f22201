/*
 * Android screen where a user scores each rule of a lesson evaluation and submits the scores. The
 * lesson and its rule list arrive as intent extras; initBarTint sets up the title bar and table
 * headers, then builds one row per rule plus a remarks footer inside the success container. On
 * submit, updateEvaluateValue reads the rows back by child index, so the row order in success must
 * match rulesInfo.evaluateRules. The scores are sent as JSON with the remarks and lesson ids, and
 * the reply's state field picks the toast and whether the screen closes with result 1.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.bean.EvaluateRulesInfo;
import com.belrador.shiyouhui.bean.UpdateEvaluateInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdateEvaluate extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;

	private Button sure;
	protected FrameLayout error;
	protected LinearLayout tabs;
	protected FrameLayout loading;
	protected LinearLayout success;

	/**
	 * Rebuilt on each submit; holds one entry per rule, in rule order, for serialization.
	 */
	private List<UpdateEvaluateInfo> updateValues = new ArrayList<UpdateEvaluateInfo>();

	private EvaluateLessonList info ;
	private EditText remark;
	private EvaluateRulesInfo rulesInfo;

	@Override
	public int getLayoutId() {
		return R.layout.evaluate_rules;
	}

	@Override
	protected void initBarTint() {
		// Both extras are cast without null checks, and initRules dereferences rulesInfo, so this
		// screen needs both extras.
		info = (EvaluateLessonList) getIntent()
				.getSerializableExtra("evaluateInfo");
		rulesInfo = (EvaluateRulesInfo) getIntent().getSerializableExtra(
				"rulesInfo");

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("评价");
		// The third child of the title bar is shown and routed to onClick.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);
		sure.setVisibility(View.VISIBLE);
		sure.setText("提交评价");
		error = (FrameLayout) findViewById(R.id.error);
		tabs = (LinearLayout) findViewById(R.id.tabs);
		((TextView) tabs.getChildAt(0)).setText("评价项");
		((TextView) tabs.getChildAt(1)).setText("评价规则");
		((TextView) tabs.getChildAt(2)).setText("分值");
		((TextView) tabs.getChildAt(3)).setText("得分");
		success = (LinearLayout) findViewById(R.id.success);
		loading = (FrameLayout) findViewById(R.id.loading);
		// The rows are built locally, so the success panel is shown at once and the loading and
		// error views stay hidden.
		success.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		error.setVisibility(View.GONE);

		initRules();
	}

	protected void updateEvaluateValue() {
		// drop values collected by an earlier, unfinished submit
		updateValues.clear();
		for (int i = 0; i < rulesInfo.evaluateRules.size(); i++) {
			// Child i of success is the row for rule i, because initRules adds every rule row
			// before the footer; the footer is never read here.
			LinearLayout layout = (LinearLayout) success.getChildAt(i);
			TLog.log("position=" + (i + 1) + "-----s="
					+ ((EditText) layout.getChildAt(3)).getText());
			// Submission stops at the first unscored row, so no request is sent; for example, a
			// blank second row shows a toast naming item 2.
			if (TextUtils.isEmpty(((EditText) layout.getChildAt(3)).getText())) {
				ToastUtils.show("第" + (i + 1) + "项未打分");
				return;
			} else {
				UpdateEvaluateInfo evaluateInfo = new UpdateEvaluateInfo();
				evaluateInfo.evaluate_index = rulesInfo.evaluateRules.get(i).evaluate_index;
				// The maximum is truncated to int, so 7.5 is sent as 7.
				evaluateInfo.mark_standard = (int) rulesInfo.evaluateRules.get(i).mark_standard;
				evaluateInfo.value = Integer.valueOf(((EditText) layout
						.getChildAt(3)).getText().toString());
				updateValues.add(evaluateInfo);
			}
		}
		String jsonStr = GsonUtils.toJson(updateValues);
		TLog.log("jsonStr=" + jsonStr);
		RequestParams params = new RequestParams();
		params.put("jsonStr", jsonStr);
		params.put("remarks", remark.getText());
		params.put("evaluate_lesson_id", info.id);
		params.put("evaluate_group_id", info.evaluate_group_id);
		SokeApi.loadData("uploadEvaluateRecord.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							String state = new JSONObject(new String(arg2))
									.getString("state");
							// Result 1 is set before finish so the caller can see that the
							// submission was accepted; a reply with no readable state falls to the
							// catch and shows the same failure toast as an unknown state.
							if ("3".equals(state)) {
								setResult(1);
								finish();
								ToastUtils.show("提交成功");
							} else if ("5".equals(state)) {
								ToastUtils.show("该评课已过期");
							} else if ("6".equals(state)) {
								ToastUtils.show("该评课组已关闭");
							} else {
								ToastUtils.show("提交失败");
							}
						} catch (Exception e) {
							ToastUtils.show("提交失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// The screen stays open, so the user can submit again.
						ToastUtils.show("网络异常");
					}
				});

	}

	/**
	 * Shared with the watchers: an anonymous class cannot read the changing loop variable i, so
	 * each watcher copies this field when it is created.
	 */
	int position;

	private void initRules() {

		for (int i = 0; i < rulesInfo.evaluateRules.size(); i++) {
			position = i;
			LinearLayout layout = (LinearLayout) View.inflate(this,
					R.layout.evaluate_mark_item, null);
			((TextView) layout.getChildAt(0))
					.setText(rulesInfo.evaluateRules.get(i).evaluate_index);
			((TextView) layout.getChildAt(1))
					.setText(rulesInfo.evaluateRules.get(i).evaluate_description);
			((TextView) layout.getChildAt(2)).setText(rulesInfo.evaluateRules
					.get(i).mark_standard + "");
			((EditText) layout.getChildAt(3))
					.addTextChangedListener(new TextWatcher() {
						// Fixed when the watcher is created; reading position later would give the
						// last row's index.
						private int flag = position;

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							try {
								// A score above the rule's maximum is cleared; with a maximum of
								// 10, typing 12 clears the field while 10 is kept. Text that does
								// not parse, including the empty text left by clear, throws and is
								// ignored.
								if (Double.valueOf(s.toString()) > rulesInfo.evaluateRules
										.get(flag).mark_standard) {
									s.clear();
									ToastUtils.show("评分应小于设定分值");
								}
							} catch (Exception e) {
							}
						}
					});
			success.addView(layout);
		}
		// The footer comes after all rule rows; its second child is the remarks field sent with
		// the scores.
		LinearLayout foot = (LinearLayout) View.inflate(this,
				R.layout.evaluate_mark_foot, null);
		remark = ((EditText) foot.getChildAt(1));
		success.addView(foot);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sure:
			updateEvaluateValue();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
}
