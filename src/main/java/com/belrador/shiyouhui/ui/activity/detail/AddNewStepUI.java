/*
 * Collects one progress entry from four text fields and posts it to the backend for a lesson book.
 * The book id comes from the intent, initBarTint finds the fields and wires the back and save
 * buttons, and save runs commit. commit checks the fields in order, stops at the first problem
 * with a toast, then sends the entry through SokeApi.loadData. Save closes the screen only when
 * the response passes Utils.isOK.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * Adds one teaching-progress entry (week, content, class hours, note) to the lesson book
 * "book_id". A saved entry returns result code 5, which makes EduStepsListUI reload.
 */
public class AddNewStepUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private EditText week;
	private EditText edu_plan_info;
	private EditText clazz_count;
	private EditText other_desc;
	private int book_id;

	@Override
	public int getLayoutId() {
		// A missing "book_id" extra gives 0, which commit still sends unchanged.
		book_id = getIntent().getIntExtra("book_id", 0);
		return R.layout.add_new_step_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("添加进度");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("保存");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		week = (EditText) findViewById(R.id.week);
		edu_plan_info = (EditText) findViewById(R.id.edu_plan_info);
		clazz_count = (EditText) findViewById(R.id.clazz_count);
		other_desc = (EditText) findViewById(R.id.other_desc);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			commit();
			break;
		}
	}

	/**
	 * Week and class hours are whole numbers typed in number-only fields; the content is
	 * required and the note may stay empty.
	 */
	private void commit() {
		if (TextUtils.isEmpty(week.getText())) {
			ToastUtils.show("请填写周次");
			return;
		}
		// Content is trimmed before the check, so content of only spaces counts as empty; week and
		// class hours are checked untrimmed.
		if (TextUtils.isEmpty(edu_plan_info.getText().toString().trim())) {
			ToastUtils.show("请填写教学内容");
			return;
		}
		if (TextUtils.isEmpty(clazz_count.getText())) {
			ToastUtils.show("请填写课时");
			return;
		}
		int weekly;
		int classNum;
		// Digit-only input can still fail here: "99999999999" is larger than the int range, so
		// parseInt throws NumberFormatException and the catch below shows a toast instead of
		// sending.
		try {
			weekly = Integer.parseInt(week.getText().toString());
			classNum = Integer.parseInt(clazz_count.getText().toString());
		} catch (NumberFormatException e) {
			ToastUtils.show("周次和课时须为数字");
			return;
		}
		RequestParams params = new RequestParams();
		// The book id goes out as incoId beside the entry fields; the content and note are trimmed
		// the same way they were checked.
		params.put("coordinaryIndividualProgress.incoId", book_id);
		params.put("coordinaryIndividualProgress.weekly", weekly);
		params.put("coordinaryIndividualProgress.teachingContent", edu_plan_info.getText().toString().trim());
		params.put("coordinaryIndividualProgress.classNum", classNum);
		params.put("coordinaryIndividualProgress.note", other_desc.getText().toString().trim());
		SokeApi.loadData("coordinaryIndividualProgress/insert", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					// If Utils.isOK throws on the response body, the catch below shows the same
					// failure toast as a rejected entry.
					if (Utils.isOK(bytes)) {
						ToastUtils.show("添加成功");
						setResult(5);
						finish();
					} else {
						ToastUtils.show("添加失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("添加失败");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// After a network error the typed values stay in the fields, so tapping save again
				// resends them.
				ToastUtils.show("网络异常");
			}
		});
	}
}
