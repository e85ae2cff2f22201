/*
 * First step of a multi-step flow for starting a lesson-preparation task. It collects a title, a
 * preparation type, a document type and a deadline. The values are read from and written to
 * CreateStepHelper storage under the keys "title", "co_type", "doc_type" and "last_time", so
 * reopening the step restores earlier answers. initBarTint relies on pre_types and file_types,
 * which getLayoutId fills. The right bar button checks the input, saves it and opens
 * CreatePreSecondStep.
 */
package com.belrador.shiyouhui.ui.activity.createlisttenbystep;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryPlan;
import com.belrador.shiyouhui.bean.CoordinaryPlans;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreatePreFirstStep extends BaseActivity implements View.OnClickListener {

	private Spinner pre_type;

	private Spinner file_type;

	private RelativeLayout title_bar;

	private String[] pre_types;

	private String[] file_types;

	private EditText title;

	private TextView last_time;

	String[] stages;

	String[] names;

	String user_stags;

	String user_names;

	private CoordinaryPlan planInfo;

	private boolean doPlan;

	private CoordinaryPlans coordinaryPlans;

	@Override
	public int getLayoutId() {
		// Stored answers are wiped only on a fresh start; an intent with fromSecond set to true
		// keeps them.
		if (!getIntent().getBooleanExtra("fromSecond", false))
			CreateStepHelper.clear(CreatePreFirstStep.this);
		pre_types = getResources().getStringArray(R.array.pre_type);
		// The saved doc_type is matched against these exact strings to restore the spinner, so
		// changing an entry breaks restoring older saved values.
		file_types = new String[] { "导学案", "教案", "教学设计", };
		// planInfo is dereferenced only when doPlan is true.
		planInfo = (CoordinaryPlan) getIntent().getSerializableExtra("planInfo");
		doPlan = getIntent().getBooleanExtra("doPlan", false);
		return R.layout.create_pre_step_first;
	}

	@Override
	protected void initBarTint() {
		// Child 0 shows the title, child 1 is labelled as the next button and child 2 is made
		// visible; both clickable children route to onClick, which dispatches on view ids.
		title_bar = (RelativeLayout) this.findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("发起备课");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("下一步");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		title = (EditText) findViewById(R.id.title);
		last_time = (TextView) findViewById(R.id.last_time);
		last_time.setOnClickListener(this);
		pre_type = (Spinner) findViewById(R.id.pre_type);
		pre_type.setAdapter(new ArrayAdapter(CreatePreFirstStep.this, R.layout.textview_normal, pre_types));
		pre_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A default deadline is proposed only while no deadline is stored, with arguments
				// 7, 3 and 1 for positions 0, 1 and 2; other positions change nothing.
				switch (position) {
				case 0:
					if ("".equals(CreateStepHelper.getString(CreatePreFirstStep.this, "last_time", "")))
						last_time.setText(StringUtils.getPreDefaultEndTimeStr(7));
					break;
				case 1:
					if ("".equals(CreateStepHelper.getString(CreatePreFirstStep.this, "last_time", "")))
						last_time.setText(StringUtils.getPreDefaultEndTimeStr(3));
					break;
				case 2:
					if ("".equals(CreateStepHelper.getString(CreatePreFirstStep.this, "last_time", "")))
						last_time.setText(StringUtils.getPreDefaultEndTimeStr(1));
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		file_type = (Spinner) findViewById(R.id.file_type);
		file_type.setAdapter(new ArrayAdapter(CreatePreFirstStep.this, R.layout.textview_normal, file_types));
		title.setText(CreateStepHelper.getString(CreatePreFirstStep.this, "title", ""));
		last_time.setText(CreateStepHelper.getString(CreatePreFirstStep.this, "last_time", ""));
		// The saved type is matched by text; with no match the spinner keeps its default first
		// entry.
		for (int i = 0; i < pre_types.length; i++) {
			if (pre_types[i].equals(CreateStepHelper.getString(CreatePreFirstStep.this, "co_type", ""))) {
				pre_type.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < file_types.length; i++) {
			if (file_types[i].equals(CreateStepHelper.getString(CreatePreFirstStep.this, "doc_type", ""))) {
				file_type.setSelection(i);
				break;
			}
		}

		// On a fresh start the stored deadline is empty, so it falls back to the same default as
		// type position 0.
		if (TextUtils.isEmpty(last_time.getText())) {
			last_time.setText(StringUtils.getPreDefaultEndTimeStr(7));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.last_time:
			setLastTime();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			// Checks run in order: title present, then deadline present, then deadline at least an
			// hour ahead. The first failure shows a toast and returns without saving.
			if (TextUtils.isEmpty(title.getText())) {
				ToastUtils.show("请先填写标题");
				return;
			} else if (TextUtils.isEmpty(last_time.getText().toString())) {
				ToastUtils.show("请设置截止时间");
				return;
			}
			String current_time = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + current_time);
			// A deadline less than one hour after the current time blocks moving on.
			if (StringUtils.calDateDifferent(current_time, last_time.getText().toString()) < 60L * 60L * 1000L) {
				ToastUtils.show("请选择当前时间1小时之后的日期");
				return;
			}
			// The keys match those read in initBarTint, so coming back to this step restores these
			// values.
			CreateStepHelper.putString(CreatePreFirstStep.this, "co_type", pre_types[pre_type.getSelectedItemPosition()]);
			CreateStepHelper.putString(CreatePreFirstStep.this, "doc_type", file_types[file_type.getSelectedItemPosition()]);
			CreateStepHelper.putString(CreatePreFirstStep.this, "title", title.getText().toString());
			CreateStepHelper.putString(CreatePreFirstStep.this, "last_time", last_time.getText().toString());
			// The plan id is stored only for plan-driven creation, and planInfo must then be
			// non-null.
			if (doPlan)
				CreateStepHelper.putInt(CreatePreFirstStep.this, "coordinary_plan_id", planInfo.id);
			goToOtherActivity(CreatePreSecondStep.class);
			// This step closes after launching the next one.
			finish();
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void setLastTime() {
		// The picker starts at the current time in yyyy-MM-dd HH:mm:ss format and is given
		// last_time as its target view.
		long millis = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = sdf.format(new Date(millis));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(CreatePreFirstStep.this, now);
		dateTimePicKDialog.dateTimePicKDialog(last_time);
	}
}
