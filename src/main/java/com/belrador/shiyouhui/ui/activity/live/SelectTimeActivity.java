/*
 * Lets the user pick one of the next seven days and a contiguous run of half-hour slots. It then
 * posts the start time and slot count as a SelectTimeEvent and closes. initBarTint sets up the
 * title bar, clears the shared slot map, starts the availability request in initData and fills the
 * slot labels and dates in initView. The availability response builds the slot grid for day 0.
 * Picking a day in showDateDialog clears the choice and rebuilds the grid through showAdapter and
 * showList. setSelect keeps confirmTime a gap-free range that matches the marks in
 * Constants.selectState.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.eventbus.SelectTimeEvent;
import com.belrador.shiyouhui.ui.Constants;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;

public class SelectTimeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_bar;
    private LinearLayout llSelectDate;
    private RecyclerView rv;
    private SelectTimeAdapter timeAdapter;
    private List<String> textList = new ArrayList<>();
    /**
     * Hour counter for building slot labels; it starts at 7, advances after every second slot and
     * is never reset, so the labels are built only once.
     */
    private int count = 7;
    private TextView dateText;
    /**
     * Today and the next six days as yyyy-MM-dd strings, listed in the date dialog and used as the
     * date part of the result.
     */
    private String[] dates = new String[7];
    /**
     * Index of the day being edited, into both dates and checkTime.
     */
    private int selectItem = 0;
    /**
     * One availability row per day from the server; a value above 0 marks a free slot.
     */
    private List<List<Integer>> checkTime = new ArrayList<>();
    private String selectDate;
    /**
     * Offset added to a grid position to find that slot's entry in the day's row.
     */
    private int selcetTime;
    /**
     * Chosen slot positions (0 to 31), kept as one unbroken run.
     */
    private List<Integer> confirmTime = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_time;
    }


    @Override
    protected void initBarTint() {
        super.initBarTint();
        selectDate = getFetureDate(0);
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("选择时间");
        TextView tv = (TextView) title_bar.findViewById(R.id.bar_right_button);
        tv.setText("确定");
        tv.setOnClickListener(this);
        tv.setVisibility(View.VISIBLE);
        TextView tvBack = (TextView) title_bar.findViewById(R.id.back);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(this);
        // Constants.selectState is a static map keyed by slot position, so marks from an earlier
        // visit would remain without this reset.
        for (int i = 0; i < 32; i++) {
            Constants.selectState.put(i, false);
        }
        // initData only starts the request. Its handler uses rv and textList, which initView
        // fills.
        initData();
        initView();
    }

    private void initData() {

        RequestParams params = new RequestParams();
        String url = "/checkType3UnusedTime";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Gson gson = new Gson();
                CheckTimeBean checkTimeBean = gson.fromJson(json, CheckTimeBean.class);
                // liveLimits is itself a JSON string, parsed a second time into rows; rows 0 to 6
                // become days 0 to 6.
                Integer[][] array = gson.fromJson(checkTimeBean.liveLimits, Integer[][].class);
                for (int j = 0; j < 7; j++) {
                    Integer[] row = array[j];
                    List<Integer> dayRow = Arrays.asList(row);
                    checkTime.add(dayRow);
                }
                timeAdapter = new SelectTimeAdapter(R.layout.adaptetr_selecttime, textList);
                // Starts on day 0, matching the default selectItem.
                timeAdapter.checkTime(checkTime.get(0));
                GridLayoutManager layoutManager = new GridLayoutManager(SelectTimeActivity.this, 3);
                rv.setLayoutManager(layoutManager);
                rv.setAdapter(timeAdapter);
                timeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        TextView tv = (TextView) view.findViewById(R.id.select_time);
                        setSelect(checkTime.get(selectItem).size(), checkTime.get(selectItem), position, tv);
                    }
                });
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                MyToast.show(SelectTimeActivity.this, "网络连接失败");
            }
        });
    }

    private void initView() {
        llSelectDate = (LinearLayout) findViewById(R.id.select_date);
        llSelectDate.setOnClickListener(this);
        rv = (RecyclerView) findViewById(R.id.select_rv);

        // 从 07:01 起每半小时一个时段，共 32 个
        for (int i = 1; i <= 32; i++) {
            // Odd steps give the first half of an hour and even steps the second, then move to the
            // next hour. For example, i = 1 gives "07:01-07:30", i = 2 gives "07:31-08:00", and i
            // = 32 ends at "22:31-23:00".
            if (i % 2 == 1) {
                textList.add((count < 10 ? "0" + count : count) + ":01-" + (count < 10 ? "0" + count : count) + ":30");
            } else {
                textList.add((count < 10 ? "0" + count : count) + ":31-" + ((count + 1) < 10 ? "0" + (count + 1) : (count + 1)) + ":00");
                count++;
            }
        }
        for (int i = 0; i < 7; i++) {
            dates[i] = getFetureDate(i);
        }
        dateText = (TextView) findViewById(R.id.select_datetext);
        dateText.setText("           " + selectDate);
    }

    /**
     * Maps a grid position to an index in the day's row, ignores slots whose entry is not above 0,
     * and lets a new slot join only if it touches an end of the current run. With {3,4} chosen,
     * confirmStart is 2 and confirmEnd is 5, so tapping 5 adds it and tapping 7 shows the warning.
     * Removal is allowed only at the ends: 3 or 4 here. With {3,4,5}, tapping 4 does nothing, so
     * the run never splits.
     */
    private void setSelect(int size, List<Integer> integers, int postion, TextView tv) {

        // Sorting makes the first and last entries the run's minimum and maximum.
        Collections.sort(confirmTime);

        int confirmStart = 0;
        int confirmEnd = 0;
        if (confirmTime.size() > 0) {
            confirmStart = confirmTime.get(0) - 1;
            confirmEnd = confirmTime.get(confirmTime.size() - 1) + 1;
        }
        if (size >= 48) {
            // With a full 48-entry row, position 0 reads entry 14 and position 31 reads entry 45.
            selcetTime = 14;

            if (integers.get(selcetTime + postion) > 0) {
                if (!confirmTime.contains(postion)) {
                    if (confirmTime.size() == 0 || (postion == confirmStart || postion == confirmEnd)) {
                        confirmTime.add(postion);
                        Constants.selectState.put(postion, true);
                        tv.setBackgroundResource(R.drawable.shape_selectl);
                    } else {
                        MyToast.show(SelectTimeActivity.this, "不是连续时间段的选择，请创建另一场会议");
                    }

                } else {
                    if (postion == confirmStart + 1 || postion == confirmEnd - 1) {
                        Constants.selectState.put(postion, false);
                        confirmTime.remove(Integer.valueOf(postion));
                        tv.setBackgroundResource(R.drawable.shape_normal);
                    }
                }
            }
        } else {
            // Shorter rows shift the offset down by the missing count; a 40-entry row gives 14 - 8
            // = 6, so position 0 reads entry 6.
            selcetTime = 14 - (48 - integers.size());
            // The offset can be negative for short rows; positions that would map below index 0
            // are ignored.
            if (selcetTime + postion >= 0 && integers.get(selcetTime + postion) > 0) {
                if (!confirmTime.contains(postion)) {
                    if (confirmTime.size() == 0 || (postion == confirmStart || postion == confirmEnd)) {
                        confirmTime.add(postion);
                        Constants.selectState.put(postion, true);
                        tv.setBackgroundResource(R.drawable.shape_selectl);
                    } else {
                        MyToast.show(SelectTimeActivity.this, "不是连续时间段的选择，请创建另一场会议");
                    }
                } else {
                    if (postion == confirmStart + 1 || postion == confirmEnd - 1) {
                        confirmTime.remove(Integer.valueOf(postion));
                        Constants.selectState.put(postion, false);
                        tv.setBackgroundResource(R.drawable.shape_normal);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_date:
                showDateDialog();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:
                if (confirmTime.size() > 0) {
                    Collections.sort(confirmTime);
                    // Combines the chosen date with the earliest slot's label, for example "<date>
                    // 07:31-08:00". Cutting just before the character preceding the last '-'
                    // leaves "<date> 07:3", and appending "0:00" gives "<date> 07:30:00". A label
                    // "07:01-07:30" gives "07:00:00" the same way.
                    String date = dates[selectItem]+" "+textList.get(confirmTime.get(0));
                    // Number of half-hour slots chosen; this local shadows the count field.
                    int count = confirmTime.size();
                    EventBus.getDefault().post(new SelectTimeEvent(date.substring(0,date.lastIndexOf('-')-1)+"0:00",count));
                    finish();
                } else {
                    new AlertDialog.Builder(this).setTitle("提示")
                            .setMessage("您还没有选择日期，确定要离开吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
                }
                break;
        }
    }

    private void showDateDialog() {
        // Holds the dialog's choice apart from selectItem, so Cancel leaves the current day
        // untouched. A one-element array is used because the listener can change only the array's
        // contents.
        final int[] checkedItem = {selectItem};
        new AlertDialog.Builder(this).setTitle("选择会议开播日期")
                .setSingleChoiceItems(dates, selectItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedItem[0] = which;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Slot positions refer to one day's availability, so a day change clears every
                // mark and the chosen run.
                for (int i = 0; i < 32; i++) {
                    Constants.selectState.put(i, false);
                }
                confirmTime.clear();
                selectItem = checkedItem[0];
                showAdapter(selectItem);
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    private void showAdapter(int postion) {

        selectDate = dates[postion];
        dateText.setText("           " + selectDate);
        showList(postion);

    }

    /**
     * 获取今天之后第 past 天的日期
     */
    public static String getFetureDate(int past) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so a day-of-year past the year's end rolls into the next
        // year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + past);
        Date day = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(day);
    }

    private void showList(int postion) {
        // Before availability arrives checkTime is empty, so a day change then leaves the grid as
        // it is.
        if (postion >= checkTime.size()) {
            return;
        }
        // Each day gets a fresh adapter over the same labels, fed that day's availability row.
        timeAdapter = new SelectTimeAdapter(R.layout.adaptetr_selecttime, textList);
        timeAdapter.checkTime(checkTime.get(postion));
        GridLayoutManager layoutManager = new GridLayoutManager(SelectTimeActivity.this, 3);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(timeAdapter);
        timeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TextView tv = (TextView) view.findViewById(R.id.select_time);
                setSelect(checkTime.get(selectItem).size(), checkTime.get(selectItem), position, tv);
            }
        });
    }


}
