/*
 * Shows the result of one exam identified by the score_id extra. A header with totals, rates,
 * remarks and a pie chart of grade bands sits above a list of each student's score. initBarTint
 * builds the views and calls getDetailInfo. Its response fills the list through MyAdapter, then
 * the header through setDetailInfo, which builds the chart with getPieData and showChart. The
 * three remark fields are editable, and the right title button sends them back with updateInfo.
 * Network, parse and server failures only show toasts.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.belrador.shiyouhui.bean.ScoreDetailInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ScoreDetailUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private ListView listView;
	private PieChart chart;
	private TextView total_count;
	private TextView join_count;
	private TextView clz;
	private TextView title;
	private TextView per_record;
	private TextView well_persent;
	private TextView pass_persent;
	private TextView unpass_count;
	private TextView time;
	private TextView tip;
	private EditText well_done;
	private EditText need_change;
	private EditText advice;
	/**
	 * Set only after a successful load; setDetailInfo reads it, so it must run after the
	 * assignment in getDetailInfo.
	 */
	private ScoreDetailInfo detailInfo;
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<ScoreDetailInfo.CoordinaryIndividualScoreList> list = new ArrayList<ScoreDetailInfo.CoordinaryIndividualScoreList>();
	private MyAdapter adapter;
	/**
	 * The same id is sent as scoreId when loading and as id when saving.
	 */
	private int score_id;
	protected Typeface mTfLight;
	private String grade;

	@Override
	public int getLayoutId() {
		// score_id falls back to 0 and grade to null when the extras are missing; grade is
		// prefixed to the class name in the header.
		score_id = getIntent().getIntExtra("score_id", 0);
		grade = getIntent().getStringExtra("grade");
		return R.layout.score_detail_ui;
	}

	@Override
	protected void initBarTint() {
		mTfLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("成绩详情");

		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("保存");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list);
		View head = View.inflate(this, R.layout.score_detail_head, null);
		chart = (PieChart) head.findViewById(R.id.chart);
		total_count = (TextView) head.findViewById(R.id.total_count);
		join_count = (TextView) head.findViewById(R.id.join_count);
		clz = (TextView) head.findViewById(R.id.clz);
		title = (TextView) head.findViewById(R.id.title);
		per_record = (TextView) head.findViewById(R.id.per_record);
		well_persent = (TextView) head.findViewById(R.id.well_persent);
		pass_persent = (TextView) head.findViewById(R.id.pass_persent);
		unpass_count = (TextView) head.findViewById(R.id.unpass_count);
		time = (TextView) head.findViewById(R.id.time);
		tip = (TextView) head.findViewById(R.id.tip);
		well_done = (EditText) head.findViewById(R.id.well_done);
		need_change = (EditText) head.findViewById(R.id.need_change);
		advice = (EditText) head.findViewById(R.id.advice);

		// The summary block is a list header, so it scrolls with the student rows. It is added
		// before setAdapter, which older platform versions require for header views.
		listView.addHeaderView(head);
		adapter = new MyAdapter(list, this);
		listView.setAdapter(adapter);

		getDetailInfo();
	}

	private void getDetailInfo() {
		RequestParams params = new RequestParams();
		params.put("coordinaryIndividualScore.scoreId", score_id);
		SokeApi.loadData("coordinaryIndividualScore/selectScoreById", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					// Utils.isOK decides on the raw body. Anything thrown inside the try,
					// including by setDetailInfo and its score parsing, is reported as "数据错误".
					if (Utils.isOK(bytes)) {
						detailInfo = GsonUtils.fromJson(bytes, ScoreDetailInfo.class);
						list.clear();
						// The list is filled and the adapter notified before the header is built,
						// so a failure in setDetailInfo still leaves the student rows shown.
						list.addAll(detailInfo.coordinaryIndividualScoreList);
						adapter.notifyDataSetChanged();
						setDetailInfo();
					} else {
						ToastUtils.show("获取信息失败");
					}
				} catch (Exception e) {
					ToastUtils.show("数据错误");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});

	}

	private void setDetailInfo() {
		ScoreDetailInfo.CoordinaryIndividualScoreRe info = detailInfo.coordinaryIndividualScoreRe;
		total_count.setText("总人数：" + info.totalCount);
		// The number of participants is derived; for example, totalCount 40 and unjoinCount 3 give
		// 37.
		join_count.setText("参加考试人数：" + (info.totalCount - info.unjoinCount));
		clz.setText("班级：" + grade + info.className);
		title.setText(info.title);
		per_record.setText("平均分：" + info.aveScore);
		// Rates arrive as fractions, are scaled to percent, then cut to at most four characters.
		// For example, 0.25 gives "25.0" and 0.8567 gives "85.6"; the text is truncated, not
		// rounded.
		String well = "" + info.excellentRate * 100.0;
		String pass = "" + info.passRate * 100.0;
		well_persent.setText("优秀率：" + well.substring(0, well.length() > 4 ? 4 : well.length()) + "%");
		pass_persent.setText("及格率：" + pass.substring(0, pass.length() > 4 ? 4 : pass.length()) + "%");
		unpass_count.setText("不及格率人数：" + info.unpassNum);
		tip.setText("本次卷面总分为" + info.totalScore + "，\n图表已自动转换为百分制统计");
		// The "T" separator in the timestamp is replaced by a space for display.
		time.setText(info.createTime.replace("T", " "));
		well_done.setText(info.skill);
		need_change.setText(info.question);
		advice.setText(info.opinion);
		PieData mPieData = getPieData(info);
		showChart(mPieData);
	}

	/**
	 * Draws the chart as a donut with percentage values and no description, then sets the data and
	 * animates both axes over one second each.
	 */
	private void showChart(PieData mPieData) {
		chart.setHoleRadius(50f);
		chart.setTransparentCircleRadius(54f);
		chart.setCenterTextTypeface(mTfLight);

		chart.setDrawCenterText(true);

		chart.setDrawHoleEnabled(true);

		chart.getDescription().setEnabled(false);

		chart.setRotationAngle(0);

		chart.setRotationEnabled(true);
		chart.setUsePercentValues(true);

		chart.setCenterText("");

		chart.setData(mPieData);
		chart.setEntryLabelColor(Color.WHITE);
		chart.setEntryLabelTypeface(mTfLight);
		chart.setEntryLabelTextSize(12f);

		Legend mLegend = chart.getLegend();
		mLegend.setEnabled(false);
		mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		mLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
		mLegend.setDrawInside(false);
		mLegend.setXEntrySpace(1f);// 设置组间间距
		mLegend.setYEntrySpace(0f); // 设置组件间距
		mLegend.setYOffset(0f);// 设置距离饼图的距离
		chart.animateXY(1000, 1000);

	}

	/**
	 * Buckets each comma-separated raw score by the paper's totalScore, so the bands are shares of
	 * the full mark. With totalScore 150 the cut points are 90, 105, 120 and 135, so a score of
	 * 100 counts as 60-69 and 135 as 90-100.
	 */
	private PieData getPieData(ScoreDetailInfo.CoordinaryIndividualScoreRe info) {
		ArrayList<String> xValues = new ArrayList<String>(); // xVals用来表示每个饼块上的内容
		xValues.add("90-100");
		xValues.add("80-89");
		xValues.add("70-79");
		xValues.add("60-69");
		xValues.add("不及格");
		// Empty entries are skipped below. A non-numeric entry makes Integer.valueOf throw, which
		// reaches the catch in getDetailInfo.
		String[] scores = info.score.split(",");
		int num1 = 0;
		int num2 = 0;
		int num3 = 0;
		int num4 = 0;
		int num5 = 0;
		for (int i = 0; i < scores.length; i++) {
			if (!"".equals(scores[i])) {
				int score = Integer.valueOf(scores[i]);
				if (score < 0.6 * info.totalScore) {
					num5++;
				} else if (score < 0.7 * info.totalScore) {
					num4++;
				} else if (score < 0.8 * info.totalScore) {
					num3++;
				} else if (score < 0.9 * info.totalScore) {
					num2++;
				} else {
					num1++;
				}
			}
		}
		// Each band becomes its share of scores.length as a percentage; for example, 3 of 12
		// entries give 25.0.
		List<PieEntry> yValues = new ArrayList<PieEntry>();
		// 饼图数据

		float quarterly1 = num1 * 100.0f / scores.length;
		float quarterly2 = num2 * 100.0f / scores.length;
		float quarterly3 = num3 * 100.0f / scores.length;
		float quarterly4 = num4 * 100.0f / scores.length;
		float quarterly5 = num5 * 100.0f / scores.length;

		// Empty bands are left out so no zero slice or label is drawn; slices keep the order of
		// xValues.
		if (quarterly1 > 0)
			yValues.add(new PieEntry(quarterly1, xValues.get(0)));
		if (quarterly2 > 0)
			yValues.add(new PieEntry(quarterly2, xValues.get(1)));
		if (quarterly3 > 0)
			yValues.add(new PieEntry(quarterly3, xValues.get(2)));
		if (quarterly4 > 0)
			yValues.add(new PieEntry(quarterly4, xValues.get(3)));
		if (quarterly5 > 0)
			yValues.add(new PieEntry(quarterly5, xValues.get(4)));

		PieDataSet pieDataSet = new PieDataSet(yValues, "");
		pieDataSet.setSliceSpace(3f); // 设置个饼状图之间的距离

		pieDataSet.setValueTextSize(12f);
		// 使用不同颜色来分别表示各部分
		ArrayList<Integer> colors = new ArrayList<Integer>();
		// Colors are assigned by position among the slices actually added, so when a band is
		// skipped the next band takes its color.
		colors.add(Color.rgb(0xf5, 0x5e, 0x4e));
		colors.add(Color.rgb(0x52, 0x74, 0xbc));
		colors.add(Color.rgb(0x4d, 0xba, 0x7a));
		colors.add(Color.rgb(0x77, 0x6b, 0x5f));
		colors.add(Color.rgb(0xf2, 0xc5, 0x75));

		pieDataSet.setColors(colors);

		pieDataSet.setSelectionShift(5f);

		PieData pieData = new PieData();
		pieData.setDataSet(pieDataSet);
		// PercentFormatter appends a percent sign to the values, which the chart shows as shares
		// of the whole because showChart enables setUsePercentValues.
		pieData.setValueFormatter(new PercentFormatter());
		pieData.setValueTypeface(mTfLight);

		return pieData;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			updateInfo();
			break;
		}

	}

	/**
	 * Sends only the three remark fields for this score_id; the screen stays open whatever the
	 * outcome.
	 */
	private void updateInfo() {
		RequestParams params = new RequestParams();
		params.put("coordinaryIndividualScore.id", score_id);
		params.put("coordinaryIndividualScore.skill", well_done.getText());
		params.put("coordinaryIndividualScore.question", need_change.getText());
		params.put("coordinaryIndividualScore.opinion", advice.getText());
		SokeApi.loadData("coordinaryIndividualScore/updateScore", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					if (Utils.isOK(bytes)) {
						ToastUtils.show("保存成功");
					} else {
						ToastUtils.show("保存失败");
					}
				} catch (Exception e) {
					ToastUtils.show("保存失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});

	}

	/**
	 * Binds each student row through a holder cached in the view tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	class MyAdapter extends ListViewBaseAdapter<ScoreDetailInfo.CoordinaryIndividualScoreList> {
		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.student_score_item, null);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.score = (TextView) convertView.findViewById(R.id.score);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ScoreDetailInfo.CoordinaryIndividualScoreList info = list.get(position);
			holder.num.setText(info.studentId);
			holder.name.setText(info.name);
			// A null, empty or already "缺考" score is shown as "缺考".
			if (info.score != null && !"缺考".equals(info.score) && !"".equals(info.score)) {
				holder.score.setText(info.score);
			} else {
				holder.score.setText("缺考");
			}
			return convertView;

		}

		class Holder {
			TextView num;
			TextView name;
			TextView score;
		}
	}
}
