/*
 * Shows one personal lesson-preparation book loaded by id from the server: term, teacher, subject,
 * teaching classes, a 7×5 weekly timetable of checkboxes, the latest progress entry and the latest
 * score record with a pie chart of score bands. initBarTint binds the views, collects the
 * timetable checkboxes in row-major order and starts getBookInfoById, whose success stores info
 * and calls setInfo. Checking a timetable cell fetches the class list and, once a class is chosen,
 * posts the cell to the server; unchecking posts a removal, and a failed post reverts the box. The
 * shared updatingChecks flag keeps programmatic toggles from sending these requests. In preview
 * mode the editing controls are hidden or disabled and a share button appears, and a child screen
 * returning result code 5 reloads everything.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyClassInfo;
import com.belrador.shiyouhui.bean.PersonalPreDetailInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 备课详情
 */
public class PersonalPreparationDetailUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout step_item,record_item;
	private TableLayout school_timetable;
	private LinearLayout chart_infos;

	private TextView term,school,clazz,score_title,teacher,week,subject,total_count,join_count,clz,per_record,
			well_persent,pass_persent,unpass_count,clas_manage,other_desc,edu_plan_info,clazz_count,add_edu_step;
	private TextView no_step,no_record,record_his,score_detail,edu_plan,edu_doc;
	private TextView tip,end;
	
	/**
	 * Book id from the "id" extra; it is sent with every request and passed to the child screens.
	 * It is 0 when the extra is absent.
	 */
	private int book_id;
	private boolean for_preview;

	/**
	 * The 35 timetable cells in row-major order: index = (lesson - 1) * 5 + (day - 1), so lesson 3
	 * on day 2 is index 11.
	 */
	private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	/**
	 * Index of the class picked in the multi-class dialog, or -1 while nothing is picked; its
	 * onDismiss handler reads it.
	 */
	private int clas_position = -1;
	/**
	 * Last server response; it stays null until the first load succeeds, which is why some click
	 * cases check it.
	 */
	private PersonalPreDetailInfo info;


	protected Typeface mTfLight;
	private PieChart chart;
	private ProgressDialog dialog;

	@Override
	public int getLayoutId() {
		// Intent extras are read here so that initBarTint and the requests can rely on book_id and
		// for_preview.
		book_id = getIntent().getIntExtra("id", 0);
		for_preview = getIntent().getBooleanExtra("preview", false);
		return R.layout.personal_preparation_detail_ui;
	}

	@Override
	protected void initBarTint() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据请稍等");
		
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("备课详情");
		// The third title-bar child is always shown and routed to onClick; in preview the second
		// child becomes the share button.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		chart = (PieChart) findViewById(R.id.chart);
		if(for_preview){
			((TextView)title_bar.getChildAt(1)).setText("");
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
			((TextView)title_bar.getChildAt(1)).setBackgroundResource(R.drawable.icon_share);
		}
		chart_infos = (LinearLayout) findViewById(R.id.chart_infos);
		school_timetable = (TableLayout) findViewById(R.id.school_timetable);
		step_item = (RelativeLayout) findViewById(R.id.step_item);
		record_item = (RelativeLayout) findViewById(R.id.record_item);
		term = (TextView) findViewById(R.id.term);
		school = (TextView) findViewById(R.id.school);
		clazz = (TextView) findViewById(R.id.clazz);
		score_title = (TextView) findViewById(R.id.score_title);
		clas_manage = (TextView) findViewById(R.id.clas_manage);
		clas_manage.setOnClickListener(this);
		subject = (TextView) findViewById(R.id.subject);
		total_count = (TextView) findViewById(R.id.total_count);
		clz = (TextView) findViewById(R.id.clz);
		teacher = (TextView) findViewById(R.id.teacher);
		add_edu_step = (TextView) findViewById(R.id.add_edu_step);
		no_step = (TextView) findViewById(R.id.no_step);
		week = (TextView) findViewById(R.id.week);
		other_desc = (TextView) findViewById(R.id.other_desc);
		edu_plan_info = (TextView) findViewById(R.id.edu_plan_info);
		edu_plan = (TextView) findViewById(R.id.edu_plan);
		clazz_count = (TextView) findViewById(R.id.clazz_count);
		no_record = (TextView) findViewById(R.id.no_record);
		record_his = (TextView) findViewById(R.id.record_his);
		join_count = (TextView) findViewById(R.id.join_count);
		record_his = (TextView) findViewById(R.id.record_his);
		score_detail = (TextView) findViewById(R.id.score_detail);
		per_record = (TextView) findViewById(R.id.per_record);
		well_persent = (TextView) findViewById(R.id.well_persent);
		pass_persent = (TextView) findViewById(R.id.pass_persent);
		unpass_count = (TextView) findViewById(R.id.unpass_count);
		edu_doc = (TextView) findViewById(R.id.edu_doc);
		end = (TextView) findViewById(R.id.end);
		end.setVisibility(View.GONE);
		tip = (TextView) findViewById(R.id.tip);
		
		record_his.setOnClickListener(this);
		score_detail.setOnClickListener(this);
		add_edu_step.setOnClickListener(this);
		edu_plan.setOnClickListener(this);
		edu_doc.setOnClickListener(this);
		
		// Preview hides the editing entry points and relabels the progress link, while the
		// document-history link is shown only in preview.
		if(for_preview){
			clas_manage.setVisibility(View.GONE);
			score_title.setVisibility(View.GONE);
			add_edu_step.setText("更多");
			findViewById(R.id.add_score_tip).setVisibility(View.GONE);
		}else{
			edu_doc.setVisibility(View.GONE);
		}
		
		// Morning rows 0–3 come from the sub-table in timetable row 1 and afternoon rows 4–6 from
		// the sub-table in row 2; child 0 of each row is skipped, so only the five day cells are
		// taken.
		for (int i = 0; i < 7; i++) {
			if (i < 4) {
				TableLayout tabs = (TableLayout) ((TableRow) school_timetable
						.getChildAt(1)).getChildAt(1);
				TableRow row = (TableRow) tabs.getChildAt(i);
				for (int j = 0; j < 5; j++) {
					checkBoxes.add((CheckBox) row.getChildAt(j + 1));
				}
			} else {
				TableLayout tabs = (TableLayout) ((TableRow) school_timetable
						.getChildAt(2)).getChildAt(1);
				TableRow row = (TableRow) tabs.getChildAt(i - 4);
				for (int j = 0; j < 5; j++) {
					checkBoxes.add((CheckBox) row.getChildAt(j + 1));
				}
			}
		}

		// Loading starts only after checkBoxes is full, because setInfo indexes it.
		getBookInfoById();

	}

	private void getBookInfoById() {
		// The progress dialog is dismissed in onFinish, so it closes on both success and failure.
		dialog.show();
		SokeApi.loadData("coordinaryIndividualLessonplan/getAllInfoOfIndivialLesson", new RequestParams("id", book_id), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// A non-OK body leaves info unchanged, so a failed reload keeps the previous
					// data on screen.
					if(Utils.isOK(responseBody)){
						info = GsonUtils.fromJson(responseBody, PersonalPreDetailInfo.class);
						setInfo();
					}else{
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// setInfo sets updatingChecks before work that can throw (for example parsing
					// a score in getPieData), so the flag is cleared here to keep later user
					// toggles live.
					updatingChecks = false;
					ToastUtils.show("数据异常");
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}


	
	/**
	 * True while the code itself changes checkboxes; the cell listeners and undo use it so that
	 * those changes send no request.
	 */
	private boolean updatingChecks = false;
	private void setInfo() {
		// On a reload the listeners from the previous setInfo are still attached, so the flag
		// stops the clearing and re-checking below from posting changes.
		updatingChecks = true;
		term.setText(info.coordinaryIndividualBook.years + "学年第"
				+ info.coordinaryIndividualBook.semester + "学期");
		// Position -1 tells getClassList to fill only the teaching-class label; the request is
		// async, so the label reads "执教班级：" until it returns.
		getClassList(-1);
		clazz.setText("执教班级：");
		teacher.setText("任课老师：" + info.coordinaryIndividualBook.basicName);
		subject.setText("执教学科：" + info.coordinaryIndividualBook.subject);
		
		// All cells are cleared first so that cells removed on the server do not stay checked
		// after a reload.
		for (int i = 0; i < checkBoxes.size(); i++) {
			if(checkBoxes.get(i).isChecked()){
				checkBoxes.get(i).toggle();
			}
		}
		
		for (int i = 0; i < info.coordinaryIndividualCurriculum.size(); i++) {
			PersonalPreDetailInfo.CoordinaryIndividualCurriculum timeTableItemInfo = info.coordinaryIndividualCurriculum.get(i);
			// Server lessonOfDay and dayOfWeek are 1-based; lesson 2 on day 5 maps to (2-1)*5 +
			// 5-1 = 9.
			CheckBox checkBox = checkBoxes.get((timeTableItemInfo.lessonOfDay - 1)*5 + timeTableItemInfo.dayOfWeek - 1);
			if(!checkBox.isChecked())
				checkBox.toggle();
			checkBox.setText(info.coordinaryIndividualBook.grade + timeTableItemInfo.className + "班");
		}
		
		for (int i = 0; i < checkBoxes.size(); i++) {
			// The tag holds the cell index, so one listener body can serve all 35 boxes.
			checkBoxes.get(i).setTag(i);
			checkBoxes.get(i).setOnCheckedChangeListener(new 
					CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// A check goes through the class picker and saves only after a class
							// is chosen, whereas an uncheck posts the removal at once with class
							// id 0.
							int position = (Integer) buttonView.getTag();
							
							if(isChecked){
								if(!updatingChecks)
									getClassList(position);
							}else {
								// The label is cleared even while updatingChecks is set, so
								// programmatic unchecks also empty the cell text.
								buttonView.setText("");
								if(!updatingChecks)
									setTimeTableItem(info.coordinaryIndividualBook.id, position, 0, isChecked);
							}
							
						}
					});
		}

		// A null progress record shows the empty-state text instead of the progress item.
		if(info.coordinaryIndividualProgressRe == null){
			no_step.setVisibility(View.VISIBLE);
			step_item.setVisibility(View.GONE);
		}else{
			no_step.setVisibility(View.GONE);
			step_item.setVisibility(View.VISIBLE);
			week.setText(info.coordinaryIndividualProgressRe.weekly+ "");
			edu_plan_info.setText(info.coordinaryIndividualProgressRe.teachingContent);
			clazz_count.setText(info.coordinaryIndividualProgressRe.classNum + "");
			other_desc.setText(info.coordinaryIndividualProgressRe.note);
		}
		if(info.coordinaryIndividualScoreRe==null){
			no_record.setVisibility(View.VISIBLE);
			record_item.setVisibility(View.GONE);
			score_title.setVisibility(View.GONE);
		}else{
			no_record.setVisibility(View.GONE);
			record_item.setVisibility(View.VISIBLE);
			score_title.setVisibility(View.VISIBLE);
			score_title.setText(info.coordinaryIndividualScoreRe.title);
			total_count.setText("总人数：" + info.coordinaryIndividualScoreRe.totalCount);
			// Participants are derived as totalCount minus unjoinCount; for 45 total and 3 absent
			// it shows 42.
			join_count.setText("参加考试人数：" + (info.coordinaryIndividualScoreRe.totalCount-info.coordinaryIndividualScoreRe.unjoinCount));
			clz.setText("班级：" + info.coordinaryIndividualBook.grade + info.coordinaryIndividualScoreRe.className + "班");
			per_record.setText("平均分：" + info.coordinaryIndividualScoreRe.aveScore);
			
			// Rates arrive as fractions and are scaled to percent text before cutRate trims them.
			String excellentRate = info.coordinaryIndividualScoreRe.excellentRate*100+"";
			String passRate = info.coordinaryIndividualScoreRe.passRate*100+"";
			well_persent.setText("优秀率："  + cutRate(excellentRate) + "%");
			pass_persent.setText("及格率：" + cutRate(passRate) + "%");
			unpass_count.setText("不及格率人数："  + info.coordinaryIndividualScoreRe.unpassNum);
			
			PieData mPieData = getPieData(5, 100);
			showChart(chart, mPieData);
			// getPieData buckets scores by fractions of totalScore, so for any other total this
			// note explains that the chart is in percent terms.
			if(info.coordinaryIndividualScoreRe.totalScore != 100){
				tip.setText("本次卷面总分为"+info.coordinaryIndividualScoreRe.totalScore+"，\n"
						+ "图表已自动转换为百分制统计");
				tip.setVisibility(View.VISIBLE);
			}else {
				tip.setVisibility(View.GONE);
			}
			
			// chart_infos has no width until layout, so the chart is sized in a one-time
			// global-layout callback.
			ViewTreeObserver viewTreeObserver = chart_infos.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					TLog.log("chart_infos---w="+chart_infos.getWidth()+"---h="+chart_infos.getHeight());
					// The listener removes itself on its first run so that the size is applied
					// only once.
					chart_infos.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					getWindowManager().getDefaultDisplay().getHeight();
					
					RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) chart.getLayoutParams();
					// The chart takes the screen width left beside chart_infos, minus a 40dp
					// margin, and is kept square; a 1080px screen with a 600px panel and 40dp of
					// 120px gives 360×360.
					layoutParam.width = width - chart_infos.getWidth()-Utils.dip2px(PersonalPreparationDetailUI.this, 40);
					layoutParam.height = layoutParam.width;
					chart.setLayoutParams(layoutParam);
					chart.invalidate();
				}
			});
		}
		
		// In preview every cell is disabled after being filled, so the timetable is read-only.
		if(for_preview){
			for (int i = 0; i < checkBoxes.size(); i++) {
				checkBoxes.get(i).setEnabled(false);
			}
		}
		updatingChecks = false;
	}

	private String cutRate(String rate) {
		// Keeps at most four characters and drops a trailing dot: "85.67" becomes "85.6", "90.0"
		// stays "90.0" and "100.0" becomes "100." and then "100".
		String cut = rate.substring(0, rate.length()>4?4:rate.length());
		return cut.endsWith(".") ? cut.substring(0, cut.length()-1) : cut;
	}

	/**
	 * A negative position fills the class label; a cell position either reverts that cell or opens
	 * the class picker for it.
	 */
	private void getClassList(final int position){
		RequestParams params = new RequestParams("bookId", book_id);
		SokeApi.loadData("coordinary/individual/getClasses", params , new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						MyClassInfo classInfo = GsonUtils.fromJson(responseBody, MyClassInfo.class);
						
						// With no classes the label is left unchanged, and in edit mode the user
						// is told to add classes first.
						if(position < 0 ){
							if(classInfo.classes.size() == 0 ){
								if(!for_preview){
									AlertDialog.Builder builder = new AlertDialog.Builder(PersonalPreparationDetailUI.this);
									builder.setTitle("提示");
									builder.setMessage("您还没有添加过班级，请先在班级管理中添加班级");
									builder.setNegativeButton("取消", null);
									builder.show();
								}
							}else{
								String clas_names = "";
								for (int i = 0; i < classInfo.classes.size(); i++) {
									// The last class gets no separator, so grade "三年级" with
									// classes 1 and 2 gives "三年级1班、三年级2班".
									if(i==classInfo.classes.size()-1)
										clas_names+=info.coordinaryIndividualBook.grade + classInfo.classes.get(i).className + "班";
									else {
										clas_names+=info.coordinaryIndividualBook.grade + classInfo.classes.get(i).className + "班、";
									}
								}
								clazz.setText("执教班级："+clas_names);
							}
						}else{
							
							if(classInfo.classes.size() == 0 ){
								CheckBox cb = checkBoxes.get(position);
								// updatingChecks is false here, so this uncheck runs the
								// listener's uncheck branch, which clears the text and posts a
								// type-0 request for the cell.
								cb.toggle();
								cb.setText("");
								
								AlertDialog.Builder builder = new AlertDialog.Builder(PersonalPreparationDetailUI.this);
								builder.setTitle("提示");
								builder.setMessage("您还没有添加过班级，请先在班级管理中添加班级");
								
								builder.setNegativeButton("取消", null);
								builder.show();
								
							}else
								showClazzChoices(position, classInfo);
						}
					}else{
						ToastUtils.show("获取班级信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取班级信息失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("获取班级信息失败");
			}
		});
	}
	
	/**
	 * Saves the cell at once when the book has a single class; otherwise it lists the classes with
	 * the grade prefix and saves the chosen one when the dialog closes. An item tap sets
	 * clas_position and then dismisses the dialog, so onDismiss sees the choice, while back or an
	 * outside tap leaves -1 and reverts the cell. NewApi is suppressed for
	 * Builder.setOnDismissListener.
	 */
	@SuppressLint("NewApi") 
	private void showClazzChoices(final int position, final MyClassInfo classInfo){
		// This reset is needed because the field survives earlier dialogs and would otherwise
		// carry over a previous choice.
		clas_position = -1;
		
		String[] clases = new String[classInfo.classes.size()];
		final String graed_info = info.coordinaryIndividualBook.grade;
		for (int i = 0; i < clases.length; i++) {
			clases[i] = graed_info + classInfo.classes.get(i).className;
		}
		
		final CheckBox cb = checkBoxes.get(position);
		if(clases.length == 1){
			cb.setText(graed_info+classInfo.classes.get(0).className+"班");
			setTimeTableItem(book_id, position, classInfo.classes.get(0).id, true);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择班级");
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(clas_position < 0){
						cb.toggle();
						cb.setText("");
					}else{
						cb.setText(graed_info+classInfo.classes.get(clas_position).className+"班");
						setTimeTableItem(book_id, position, classInfo.classes.get(clas_position).id, true);
					}
				}
			});
			builder.setItems(clases, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clas_position =  which;
				}
			});
			
			builder.show();
		}
	}
	
	
	/**
	 * Converts the cell index back to 1-based day and lesson and posts an add (type 1) or removal
	 * (type 0); index 11 gives dayOfWeek 2 and lessonOfDay 3. The class id is sent only when
	 * positive, so removals, which pass 0, omit it.
	 */
	private void setTimeTableItem(int book_id,int position, int clas_id,boolean add) {
		RequestParams params = new RequestParams();
		params.put("curriculumInfo.dayOfWeek", position % 5 + 1);
		params.put("curriculumInfo.lessonOfDay", position / 5 + 1);
		params.put("bookId", book_id);
		if(clas_id>0)
			params.put("curriculumInfo.classId", clas_id);
		params.put("type", add?1:0);
		final CheckBox cb = checkBoxes.get(position);
		final boolean added = add;
		
		SokeApi.loadData("coordinary/individual/curriculum", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(!Utils.isOK(responseBody))
					undo("数据异常");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				undo("网络异常");
			}

			// The flag is held around setChecked so that the revert does not trigger another
			// request; a reverted add still clears the cell text through the listener.
			private void undo(String message) {
				ToastUtils.show(message);
				updatingChecks = true;
				cb.setChecked(!added);
				updatingChecks = false;
			}
		} );
	}

	/**
	 * Draws a donut chart with slice values shown as percentages, no description or legend, and a
	 * one-second animation on both axes.
	 */
	private void showChart(PieChart pieChart, PieData pieData) {
		pieChart.setHoleRadius(50f);
		pieChart.setTransparentCircleRadius(54f);
		pieChart.setCenterTextTypeface(mTfLight);
		pieChart.setDrawCenterText(true);
		pieChart.setDrawHoleEnabled(true);
		pieChart.getDescription().setEnabled(false);
		
		pieChart.setRotationAngle(0);
		pieChart.setRotationEnabled(true);
		pieChart.setUsePercentValues(true);
		pieChart.setCenterText("");

		pieChart.setData(pieData);

		pieChart.setEntryLabelColor(Color.WHITE);
		pieChart.setEntryLabelTypeface(mTfLight);
		pieChart.setEntryLabelTextSize(12f);

		Legend mLegend = pieChart.getLegend();
		mLegend.setEnabled(false);
		mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		mLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
		mLegend.setDrawInside(false);
		mLegend.setXEntrySpace(1f);
		mLegend.setYEntrySpace(0f);
		mLegend.setYOffset(0f);
		
		// 图表展示动画
		pieChart.animateXY(1000, 1000);
	}
	
	/**
	 * Loads the chart font on first use; showChart, called right after, reads the same one.
	 */
	private PieData getPieData(int count, float range) {
		if (mTfLight == null) mTfLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");

		ArrayList<String> xValues = new ArrayList<String>();
		xValues.add("90-100");
		xValues.add("80-89");
		xValues.add("70-79");
		xValues.add("60-69");
		xValues.add("不及格");

		// Scores arrive as one comma-separated string; empty items are skipped, and a non-numeric
		// item throws NumberFormatException, which the catch in getBookInfoById handles.
		String[] scores = info.coordinaryIndividualScoreRe.score.split(",");
		int num1=0,num2=0,num3=0,num4=0,num5=0;
		for (int i = 0; i < scores.length; i++) {
			if(!"".equals(scores[i])){
				int score = Integer.valueOf(scores[i]);
				// Bands are fractions of totalScore; with a total of 150, a score below 90 fails,
				// 90–104 is the 60–69 band, 105–119 is 70–79, 120–134 is 80–89, and 135 or more is
				// 90–100.
				if(score < 0.6*info.coordinaryIndividualScoreRe.totalScore){
					num5++;
				}else if(score < 0.7*info.coordinaryIndividualScoreRe.totalScore){
					num4++;
				}else if(score < 0.8*info.coordinaryIndividualScoreRe.totalScore){
					num3++;
				}else if(score < 0.9*info.coordinaryIndividualScoreRe.totalScore){
					num2++;
				}else {
					num1++;
				}
			}
		}
		List<PieEntry> yValues = new ArrayList<PieEntry>();
		// Each band's share is taken over all split items; 4 of 40 items in a band gives 10.
		float quarterly1 = num1 * 100f/scores.length;
		float quarterly2 = num2 * 100f/scores.length;
		float quarterly3 = num3 * 100f/scores.length;
		float quarterly4 = num4 * 100f/scores.length;
		float quarterly5 = num5 * 100f/scores.length;
		
		// Only bands with a share above zero become slices, so empty bands get no slice or label.
		if (quarterly1 > 0) {
			yValues.add(new PieEntry(quarterly1, xValues.get(0)));
		}
		if (quarterly2 > 0) {
			yValues.add(new PieEntry(quarterly2, xValues.get(1)));
		}
		if (quarterly3 > 0) {
			yValues.add(new PieEntry(quarterly3, xValues.get(2)));
		}
		if (quarterly4 > 0) {
			yValues.add(new PieEntry(quarterly4, xValues.get(3)));
		}
		if (quarterly5 > 0) {
			yValues.add(new PieEntry(quarterly5, xValues.get(4)));
		}

		PieDataSet pieDataSet = new PieDataSet(yValues, "");
		pieDataSet.setSliceSpace(3f);
		pieDataSet.setValueTextSize(12f);

		// 饼图颜色
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Colours are applied to the slices in the order they appear in yValues.
		colors.add(Color.rgb(245, 94, 78));
		colors.add(Color.rgb(82, 116, 188));
		colors.add(Color.rgb(77, 186, 122));
		colors.add(Color.rgb(119, 107, 95));
		colors.add(Color.rgb(242, 197, 117));
		pieDataSet.setColors(colors);
		pieDataSet.setSelectionShift(5f);

		PieData pieData = new PieData();
		pieData.setDataSet(pieDataSet);
		pieData.setValueFormatter(new PercentFormatter());// 格式化DATA
		pieData.setValueTypeface(mTfLight);
		return pieData;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Shares the book with a title built from the teacher's name and a message built from
		// year, semester, grade and subject; nothing happens before the first load.
		case R.id.bar_right_button:
			if(info == null)
				break;
			String msg = info.coordinaryIndividualBook.years+"学年第"+info.coordinaryIndividualBook.semester+"学期"+info.coordinaryIndividualBook.grade+info.coordinaryIndividualBook.subject;
			AppCenterUI.afterCreate(info.coordinaryIndividualBook.basicName+"的备课本", msg, this, book_id, 9);
			break;
		case R.id.clas_manage:
			if(info == null)
				break;
			Intent classIntent = new Intent(this,MyClassManage.class);
			classIntent.putExtra("book_id", info.coordinaryIndividualBook.id);
			classIntent.putExtra("grade", info.coordinaryIndividualBook.grade);
			// Request code 3 is also used by the other child screens; onActivityResult looks only
			// at the result code.
			startActivityForResult(classIntent,3);
			break;
		case R.id.edu_plan:
			// When a plan PDF exists it is downloaded under the current term text and opened in
			// the viewer; otherwise the user is told so and, outside preview, offered an upload.
			if(info.coordinaryIndividualPlan!= null && info.coordinaryIndividualPlan.pdfFilePath!= null){
				dialog.show();
				DownloadUtils.preFile(term.getText().toString(), info.coordinaryIndividualPlan.pdfFilePath, null, new DownloadUtils.DownloadCallback() {
					
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
					}
					
					@Override
					public void onFinish() {
						dialog.dismiss();
						// The file is looked for under DownloadUtils.PREVIEW plus the term text,
						// the same name passed to preFile, and its existence is the only check of
						// success.
						File file = new File(DownloadUtils.PREVIEW + term.getText().toString());
						if(file.exists()){
							Intent intent = new Intent(PersonalPreparationDetailUI.this,PDFPreviewUI.class);
							intent.putExtra("path", file.getPath());
							intent.putExtra("for_personal", true);
							intent.putExtra("book_id", book_id);
							if(for_preview)
								intent.putExtra("preview", true);
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(intent);
						}else{
							ToastUtils.show("加载失败");
						}
						
					}
					
					@Override
					public void onError() {
					}
					
					@Override
					public void onCancel() {
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				
				if(for_preview){
					builder.setMessage("还没有上传过教学计划");
				}else
					builder.setMessage("您还没有上传过教学计划，现在上传吗");
				
				builder.setNegativeButton("取消", null);
				
				if(!for_preview)
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PersonalPreparationDetailUI.this,ChooseMultiPicsForPreparationUI.class);
						intent.putExtra("forChange", true);
						intent.putExtra("book_id", book_id);
						// The upload screen is started with request code 2 and "forChange" set;
						// like the others it triggers a reload only if it returns result code 5.
						startActivityForResult(intent,2);
					}
				});
				builder.show();
			}
			break;
		case R.id.add_edu_step:
			Intent stepIntent = new Intent(this,EduStepsListUI.class);
			stepIntent.putExtra("book_id", book_id);
			stepIntent.putExtra("preview", for_preview);
			startActivityForResult(stepIntent,3);
			break;
		case R.id.score_detail:
			Intent toScoreDetail = new Intent(this,ScoreDetailUI.class);
			// This reads the score record id, which exists only when a record was loaded and
			// record_item was shown.
			toScoreDetail.putExtra("score_id", info.coordinaryIndividualScoreRe.id);
			toScoreDetail.putExtra("grade", info.coordinaryIndividualBook.grade);
			startActivity(toScoreDetail);
			break;
		case R.id.record_his:
			Intent historyIntent = new Intent(this,ScoreHistoryListUI.class);
			historyIntent.putExtra("book_id", book_id);
			historyIntent.putExtra("grade", info.coordinaryIndividualBook.grade);
			startActivityForResult(historyIntent,3);
			break;
		case R.id.edu_doc:
			Intent docIntent = new Intent(this,EduDocHistoryListUI.class);
			docIntent.putExtra("book_id", book_id);
			docIntent.putExtra("preview", for_preview);
			startActivityForResult(docIntent,3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLog.log("onActivityResult");
		// Result code 5 reloads the whole book, whatever the request code was, and setInfo redraws
		// every section.
		if (resultCode == 5) {
			getBookInfoById();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
