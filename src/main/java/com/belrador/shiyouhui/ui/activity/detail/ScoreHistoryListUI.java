/*
 * Shows the score history for one id as a list of cards, each with summary statistics and a pie
 * chart of score bands. getLayoutId reads the book_id and grade extras, and initBarTint then binds
 * the title bar and the list and starts the request. getHisInfo fetches every record for that id
 * and refills the list that the adapter shares. It runs again whenever a launched screen returns
 * result code 5. For each row the adapter fills the text fields, wires a button that opens
 * ScoreDetailUI, and builds chart data with getPieData before passing it to showChart.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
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
import com.belrador.shiyouhui.bean.ScoreHistoryInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ScoreHistoryListUI extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private RelativeLayout title_bar;
    private ScoreHistoryInfo hisInfo;
    /**
     * Shared with MyAdapter by reference; getHisInfo changes this same list in place, so
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private List<ScoreHistoryInfo.CoordinaryIndividualScoreList> list = new ArrayList<ScoreHistoryInfo.CoordinaryIndividualScoreList>();
    private MyAdapter adapter;
    /**
     * Grade text from the launching intent, null if the extra is absent; it is put before each
     * class name and forwarded to ScoreDetailUI.
     */
    private String grade;

    /**
     * Loaded from assets in initBarTint and used for the chart's center text, slice labels and
     * slice values.
     */
    protected Typeface mTfLight;//饼图相关

    @Override
    public int getLayoutId() {
        // The launch extras are read here; book_id falls back to 0 when the extra is missing.
        book_id = getIntent().getIntExtra("book_id", 0);
        grade = getIntent().getStringExtra("grade");
        return R.layout.score_history_list_ui;
    }

    /**
     * Sent as coordinaryIndividualScore.incoId to choose which score records are loaded.
     */
    private int book_id;

    @Override
    protected void initBarTint() {
        // The font file must exist in assets, otherwise createFromAsset throws.
        mTfLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");//饼图相关

        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView)(title_bar.getChildAt(0))).setText("历史成绩");
            // Makes the third title-bar child visible and routes its clicks to onClick.
            title_bar.getChildAt(2).setVisibility(View.VISIBLE);
            title_bar.getChildAt(2).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.history);
        // The adapter wraps the still-empty list, so the screen shows no rows until the request
        // succeeds.
        adapter = new MyAdapter(list,this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        // The request starts only after the adapter is attached, so the callback can notify it.
        getHisInfo();
    }

    private void getHisInfo() {
        RequestParams params = new RequestParams();
        params.put("coordinaryIndividualScore.incoId",book_id);
        // A page size of 999 asks for all records in one page; no further pages are requested.
        params.put("page.perPageCount",999);
        SokeApi.loadData("coordinaryIndividualScore/selectAllScore",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // If Utils.isOK rejects the body or parsing throws, only a data-error toast is
                    // shown.
                    if(Utils.isOK(bytes)){
                        hisInfo = GsonUtils.fromJson(bytes, ScoreHistoryInfo.class);
                        // Clearing before addAll replaces the rows rather than appending, so a
                        // reload after result code 5 does not duplicate them.
                        list.clear();
                        list.addAll(hisInfo.coordinaryIndividualScoreList);
                        adapter.notifyDataSetChanged();
                    }else {
                        ToastUtils.show("数据异常");
                    }
                }catch (Exception e){
                    ToastUtils.show("数据异常");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A transport failure only shows a toast; the list keeps whatever it held.
                ToastUtils.show("网络异常");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back id is handled; clicks from other views do nothing.
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On result code 5 this screen sets 5 as its own result for its caller and reloads the
        // history; other codes are ignored.
        if(resultCode==5){
            setResult(5);
            getHisInfo();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row adapter; mContext and list come from ListViewBaseAdapter.
     */
    class MyAdapter extends ListViewBaseAdapter<ScoreHistoryInfo.CoordinaryIndividualScoreList>{
        public MyAdapter(List list, Context context) {
            super(list, context);
        }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                Holder holder = null;
                // Views are inflated and looked up only for new rows; recycled rows reuse the
                // Holder stored in the tag.
                if(convertView == null){
                    convertView = View.inflate(mContext,R.layout.score_history_item,null);
                    holder = new Holder();
                    holder.per_record = (TextView) convertView.findViewById(R.id.per_record);
                    holder.join_count = (TextView) convertView.findViewById(R.id.join_count);
                    holder.well_persent = (TextView) convertView.findViewById(R.id.well_persent);
                    holder.pass_persent = (TextView) convertView.findViewById(R.id.pass_persent);
                    holder.unpass_count = (TextView) convertView.findViewById(R.id.unpass_count);
                    holder.tip = (TextView) convertView.findViewById(R.id.tip);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.clz = (TextView) convertView.findViewById(R.id.clz);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.total_count = (TextView) convertView.findViewById(R.id.total_count);
                    holder.max = (TextView) convertView.findViewById(R.id.max);
                    holder.min = (TextView) convertView.findViewById(R.id.min);
                    holder.score_detail = (TextView) convertView.findViewById(R.id.score_detail);
                    holder.chart = (PieChart) convertView.findViewById(R.id.chart);//饼图相关
                    convertView.setTag(holder);
                }else{
                    holder = (Holder) convertView.getTag();
                }
                final ScoreHistoryInfo.CoordinaryIndividualScoreList info = list.get(position);

                holder.total_count.setText("总人数："+info.totalCount);
                // The listener is set again on every bind, so a recycled row opens the record it
                // now shows, not the one it first showed.
                holder.score_detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toScoreDetail = new Intent(mContext,ScoreDetailUI.class);
                        toScoreDetail.putExtra("score_id", info.id);
                        toScoreDetail.putExtra("grade", grade);
                        startActivity(toScoreDetail);
                    }
                });
                holder.title.setText(info.title);
                holder.clz.setText("班级："+grade+info.className);
                holder.join_count.setText("参加考试人数："+info.totalCount);
                holder.max.setText("最高分："+info.maxScore);
                holder.min.setText("最低分："+info.minScore);
                holder.per_record.setText("平均分："+info.aveScore);
                // Rates are fractions scaled to percent and cut to at most four characters without
                // rounding, e.g. 0.5 gives "50.0" and 0.8567 gives "85.6".
                String good = info.excellentRate*100.0+"";
                String qualified = info.passRate*100.0+"";
                holder.well_persent.setText("优秀率："+good.substring(0, good.length()>4 ? 4 : good.length())+"%");
                holder.pass_persent.setText("及格率："+qualified.substring(0, qualified.length()>4 ? 4 : qualified.length())+"%");
                holder.unpass_count.setText("不及格率人数："+info.unpassNum);

                // totalScore is the full mark of the paper; the chart bands are fractions of it,
                // which is why the tip says the chart uses a 100-point scale.
                holder.tip.setText("本次卷面总分为"+info.totalScore+"，\n图表已自动转换为百分制统计");
                // createTime must be non-null; the "T" between the date and time parts is shown as
                // a space.
                holder.time.setText(info.createTime.replace("T", " "));

                //饼图 begin
                PieData mPieData = getPieData(info);
                // Chart data is rebuilt, and the chart reconfigured and re-animated, on every
                // bind, including recycled rows.
                showChart(holder.chart, mPieData);
                //饼图 end
                return convertView;
        }

        /**
         * Draws a ring chart with a hole of 50% of the radius, a translucent circle of 54%,
         * percent values and white 12sp labels. The legend is turned off, and the chart ends with
         * a one-second entry animation on both axes.
         */
        private void showChart(PieChart pieChart, PieData pieData) {
            pieChart.setHoleRadius(50f);//内具有标签和值的饼图颜色的中心，而不是透明
            pieChart.setTransparentCircleRadius(54f);//中心是透明圆半径
            pieChart.setCenterTextTypeface(mTfLight);
            pieChart.setDrawCenterText(true);
            pieChart.setDrawHoleEnabled(true);
            pieChart.getDescription().setEnabled(false);
            pieChart.setRotationAngle(0);
            pieChart.setRotationEnabled(true);//控制旋转
            // In percent mode the chart divides each entry by the sum of all entries; the entries
            // are already shares out of 100, so the labels stay on that scale.
            pieChart.setUsePercentValues(true);//使用的值的百分比
            pieChart.setCenterText("");
            pieChart.setData(pieData);

            pieChart.setEntryLabelColor(Color.WHITE);//标签颜色
            pieChart.setEntryLabelTypeface(mTfLight);//标签字体
            pieChart.setEntryLabelTextSize(12f);//标签字体大小

            Legend mLegend = pieChart.getLegend();
            mLegend.setEnabled(false);
            mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            mLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
            mLegend.setDrawInside(false);
            mLegend.setXEntrySpace(1f);//设置水平间距
            mLegend.setYEntrySpace(0f);//设置垂直间距
            mLegend.setYOffset(0f);
            pieChart.animateXY(1000, 1000);//设置比例数据 进入动画
        }

        /**
         * Sorts each score into five bands relative to totalScore and turns the counts into
         * percentage slices.
         */
        private PieData getPieData(ScoreHistoryInfo.CoordinaryIndividualScoreList info) {
            ArrayList<String> xValues = new ArrayList<String>();//每个部分的标签
            xValues.add("90-100");
            xValues.add("80-89");
            xValues.add("70-79");
            xValues.add("60-69");
            xValues.add("不及格");

            // score is a comma-separated list of integer marks; empty pieces, such as those
            // between adjacent commas, are skipped when counting.
            String[] scores = info.score.split(",");
            int num1 =0, num2 =0, num3 =0, num4 =0,num5 = 0;
            for (int i=0;i<scores.length;i++ ) {
                if(!"".equals(scores[i])) {
                    int score = Integer.valueOf(scores[i]);
                    // Cutoffs are fractions of totalScore. With totalScore 150 they are 90, 105,
                    // 120 and 135: 89 fails, 120 falls in 80-89, and 135 or more goes in 90-100.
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


            List<PieEntry> yValues = new ArrayList<PieEntry>();//每个部分的值
            // Each share is its count times 100 over the number of split pieces, e.g. 3 scores out
            // of 12 pieces gives 25.
            float quarterly1 = num1*100f / scores.length;
            float quarterly2 = num2*100f / scores.length;
            float quarterly3 = num3*100f / scores.length;
            float quarterly4 = num4*100f / scores.length;
            float quarterly5 = num5*100f / scores.length;

            // Bands with no scores are left out, so no empty slice or label is drawn.
            if(quarterly1>0){
                yValues.add(new PieEntry(quarterly1, xValues.get(0)));
            }
            if(quarterly2>0){
                yValues.add(new PieEntry(quarterly2, xValues.get(1)));
            }
            if(quarterly3>0){
                yValues.add(new PieEntry(quarterly3, xValues.get(2)));
            }
            if(quarterly4>0){
                yValues.add(new PieEntry(quarterly4, xValues.get(3)));
            }
            if(quarterly5>0){
                yValues.add(new PieEntry(quarterly5, xValues.get(4)));
            }

            PieDataSet pieDataSet = new PieDataSet(yValues, "");//饼图数据集
            pieDataSet.setSliceSpace(3f);//饼图直接的间距
            pieDataSet.setValueTextSize(12f);//具有值的文本字体大小

            // Colors are applied by entry position, so when a band is skipped the bands after it
            // take earlier colors.
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Color.rgb(245,94,78));
            colors.add(Color.rgb(82,116,188));
            colors.add(Color.rgb(77,186,122));
            colors.add(Color.rgb(119,107,95));
            colors.add(Color.rgb(242,197,117));
            pieDataSet.setColors(colors);
            pieDataSet.setSelectionShift(5f);//设置选中部分飞出去距离

            PieData pieData = new PieData();
            pieData.setDataSet(pieDataSet);
            // PercentFormatter adds a percent sign to the value drawn on each slice.
            pieData.setValueFormatter(new PercentFormatter());
            pieData.setValueTypeface(mTfLight);
            return pieData;
        }

        /**
         * Caches the row's views, so findViewById runs only once per inflated row.
         */
        class Holder{
            TextView join_count,score_detail,per_record,well_persent,pass_persent,unpass_count,tip,time,clz,title,total_count,max,min;
            PieChart chart;
        }
    }
}
