/*
 * Drives a weekly timetable screen in a multi-step creation flow: each checkbox is one lesson
 * slot, and ticking it binds the slot to a class for the current book. A tick fetches the book's
 * classes, picks one automatically or through a dialog, and posts the slot change to the server.
 * The slot-to-class-id and slot-to-label maps are shared by the click handlers, the restore logic
 * in initBarTint and saveChoices. saveChoices writes them to the "table_check" step value, which
 * initBarTint parses back. Grade names load asynchronously into grades and prefix class labels
 * when present.
 */
package com.belrador.shiyouhui.ui.activity.createperosonalpreparation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.MyClassInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ChooseMultiPicsForPreparationUI;
import com.belrador.shiyouhui.ui.activity.detail.MyClassManage;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CreatePersonalPreSecond extends BaseActivity implements View.OnClickListener {
    private RelativeLayout title_bar;
    private TableLayout school_timetable;
    private TextView add_clazz;
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    private Map<Integer, Integer> table_values = new HashMap<Integer, Integer>(); //存储课程表课程对应的班级号
    /**
     * Slot index to the label shown on its checkbox; saved alongside the class id so a restored
     * slot can show its label again.
     */
    private Map<Integer, String> clas_names = new HashMap<>();
    private List<MyClassInfo.Classes> clasList = new ArrayList<MyClassInfo.Classes>();
    /**
     * Read once when the activity object is constructed, so later changes to the stored "book_id"
     * are not seen by this instance.
     */
    private int book_id = CreateStepHelper.getInt(CreatePersonalPreSecond.this, "book_id", 0);
    private int clas_position = -1; //已选择的班级id的下标
    /**
     * Grade names, indexed by the stored "grade" value; empty until the fetch below succeeds, so
     * every reader checks the index against its length first.
     */
    private String[] grades = new String[]{};

    /**
     * Replaces grades with the grade names from the book list response; a failed request or
     * unparsable body leaves the previous array, initially empty, in place.
     */
    public void getMaterialAllInfo() {
        SokeApi.loadData("selectTeachingBookAllList", null,
                new AsyncHttpResponseHandler() {
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                          Throwable arg3) {
                    }

                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        try {
                            if (Utils.isOK(arg2)) {
                                MaterialAllInfo info = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
                                grades = new String[info.teachingBookGrades.size()];
                                for (int i = 0; i < grades.length; i++) {
                                    grades[i] = info.teachingBookGrades.get(i).grade;

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                });
    }

    public int getLayoutId() {
        // Starts the grade fetch whenever the layout id is requested, so grades may still be empty
        // while the first slots are handled.
        getMaterialAllInfo();
        return R.layout.create_personal_pre_seconds_ui;
    }

    /**
     * Shared by every slot checkbox; the tag set in initBarTint is the slot index into checkBoxes.
     */
    private View.OnClickListener chechClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TLog.log("onClick");
            int position = (Integer) v.getTag();
            CheckBox cb = checkBoxes.get(position);
            // isChecked already reflects the new state, so this branch handles a fresh tick and
            // the other an untick.
            if (cb.isChecked()) {//点击后会变为选中状态
                getClassList(position);
            } else {
                // Clearing stores 0 rather than removing the key, and saveChoices treats an id of
                // 0 as no class; flag 0 with class 0 also makes setTimeTableItem omit classId.
                table_values.put(position, 0);
                cb.setText("");
                setTimeTableItem(book_id + "", position, 0, 0);
                clas_names.remove(position);
            }
        }
    };

    private void getClassList(final int position) {
        // Classes are listed per book, so the same book_id is sent here and with every slot
        // update.
        RequestParams requestParams = new RequestParams("bookId", book_id);
        SokeApi.loadData("coordinary/individual/getClasses", requestParams,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            if (Utils.isOK(responseBody)) {
                                MyClassInfo myClassInfo = GsonUtils.fromJson(
                                        responseBody, MyClassInfo.class);
                                // With no classes, the tick is undone by toggling back, so the
                                // slot is never saved as checked without a class from this path.
                                if (myClassInfo.classes.size() == 0) {
                                    CheckBox cb = checkBoxes.get(position);
                                    cb.toggle();
                                    cb.setText("");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CreatePersonalPreSecond.this);
                                    builder.setTitle("提示");
                                    builder.setMessage("您还没有添加过班级，请先在班级管理中添加班级");
                                    builder.setNegativeButton("取消", null);
                                    builder.show();
                                } else {
                                    showClazzChoices(position, myClassInfo);
                                }

                            } else {
                                // On a failed or bad response the checkbox stays ticked with no
                                // class, so saveChoices will write it as a bare index.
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

    @SuppressLint("NewApi")
    private void showClazzChoices(final int position,
                                  final MyClassInfo myClassInfo) {
        // Reset before each selection so a choice from an earlier dialog cannot be applied to this
        // one.
        clas_position = -1;
        String[] clz_items = new String[myClassInfo.classes.size()];
        int grade = CreateStepHelper.getInt(getBaseContext(), "grade", 0);
        // Falls back to an empty prefix when the stored grade index is past the loaded grades, for
        // example when grades is still empty.
        String graed_info = grade < grades.length ? grades[grade] : "";
        for (int i = 0; i < clz_items.length; i++) {
            clz_items[i] = graed_info
                    + myClassInfo.classes.get(i).className;
        }
        CheckBox cb = checkBoxes.get(position);
        // A single class is bound at once without a dialog.
        if (clz_items.length == 1) {
            table_values.put(position, myClassInfo.classes.get(0).id);
            cb.setText(graed_info + myClassInfo.classes.get(0).className + "班");
            setTimeTableItem(book_id + "", position, myClassInfo.classes.get(0).id, 1);
            clas_names.put(position, cb.getText().toString());
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(CreatePersonalPreSecond.this);
            builder.setTitle("选择班级");
            // The choice is applied on dismiss rather than on item click; an item click records
            // the index and dismisses, while cancelling leaves clas_position at -1 and unticks the
            // slot.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if (clas_position < 0) {
                                cb.toggle();
                                cb.setText("");
                            } else {
                                table_values.put(position,
                                        myClassInfo.classes
                                                .get(clas_position).id);
                                cb.setText(graed_info
                                        + myClassInfo.classes
                                        .get(clas_position)
                                        .className);
                                clas_names.put(position, cb.getText().toString());
                                setTimeTableItem(book_id + "", position, myClassInfo.classes
                                        .get(clas_position).id, 1);
                            }
                        }
                    });

            builder.setItems(clz_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clas_position = which;
                        }
                    });
            builder.show();
        }
    }

    /**
     * Sends one slot change: flag 1 binds the slot to clz_id, flag 0 clears it. The slot index is
     * split into weekday and lesson as the comment below shows.
     */
    private void setTimeTableItem(String id, int slot, int clz_id, int flag) {
        RequestParams rp = new RequestParams();
        // Checkbox index slot runs row by row, five per row, so the column gives the weekday and the
        // row gives the lesson. For example, slot = 7 sends dayOfWeek 3 and lessonOfDay 2.
        rp.put("curriculumInfo.dayOfWeek", slot % 5 + 1);
        rp.put("curriculumInfo.lessonOfDay", slot / 5 + 1);
        rp.put("type", flag);
        // classId is sent only for a positive id, so a clear request carries no class.
        if (clz_id > 0) {
            rp.put("curriculumInfo.classId", clz_id);
        }
        rp.put("bookId", id);
        SokeApi.loadData("coordinary/individual/curriculum", rp,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            if (Utils.isOK(responseBody)) {
                                ToastUtils.show("修改成功");
                            } else {
                                ToastUtils.show("修改失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show("修改失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        ToastUtils.show("网络异常");
                    }
                });
    }

    @Override
    protected void initBarTint() {
        // The title bar's children are used by position: child 0 gets the title, child 1 the next
        // label and child 2 the previous label, with its icon removed and left padding added.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("创建");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        ((TextView) title_bar.getChildAt(2)).setCompoundDrawables(null, null,
                null, null);
        title_bar.getChildAt(2).setPadding(Utils.dip2px(this, 8), 0, 0, 0);
        ((TextView) title_bar.getChildAt(1)).setText("下一步");
        ((TextView) title_bar.getChildAt(2)).setText("上一步");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);
        school_timetable = (TableLayout) findViewById(R.id.school_timetable);
        add_clazz = (TextView) findViewById(R.id.add_clazz);
        add_clazz.setOnClickListener(this);
        //获取checkboxs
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
        TLog.log("checkboxs-size=" + checkBoxes.size());
        TLog.log("table_check=" + CreateStepHelper.getString(this, "table_check", ""));
        // Entries are either "slot=classId=label" or a bare "slot". An empty stored value splits
        // to a single empty string, which both branches skip. For example "3=12=A,7," restores
        // slot 3 ticked with class 12 and label A, and slot 7 ticked with no class.
        String[] table_check = CreateStepHelper.getString(this, "table_check", "").split(",");
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setTag(i);
            checkBoxes.get(i).setOnClickListener(chechClicker);
            for (int j = 0; j < table_check.length; j++) {
                if (table_check[j].contains("=")) {
                    String[] value = table_check[j].split("=");
                    if (!"".equals(table_check[j])
                            && i == Integer.valueOf(value[0])) {
                        // toggle, not setChecked, so this relies on the box starting unchecked.
                        checkBoxes.get(i).toggle();
                        checkBoxes.get(i).setText(value[2]);
                        clas_names.put(Integer.valueOf(value[0]), value[2]);
                        table_values.put(Integer.valueOf(value[0]), Integer.valueOf(value[1]));
                    }
                } else {
                    if (!"".equals(table_check[j])
                            && i == Integer.valueOf(table_check[j])) {
                        checkBoxes.get(i).toggle();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_clazz:
                gotoClassManage();
                break;
            case R.id.back:
                // Both back and next save the current choices first, so the step can restore them
                // when the screen is opened again.
                saveChoices();
                finish();
                break;
            case R.id.bar_right_button:
                saveChoices();
                goToOtherActivityForResult(ChooseMultiPicsForPreparationUI.class);
                break;
        }
    }

    private void gotoClassManage() {
        int grade = CreateStepHelper.getInt(this, "grade", 0);
        // Grades not loaded yet, or a stored grade past the list: the fetch is retried and
        // navigation skipped, so grades[grade] below stays in range.
        if (grade >= grades.length) {
            ToastUtils.show("获取年级信息失败");
            getMaterialAllInfo();
            return;
        }
        Intent intent = new Intent(this, MyClassManage.class);
        intent.putExtra("book_id", book_id);
        intent.putExtra("grade",
                grades[grade]);
        startActivity(intent);
    }

    private void saveChoices() {
        // Builds the format initBarTint parses: "slot=classId=label," when a positive class id is
        // stored, otherwise "slot,". Unchecked slots are left out, so unticking removes a slot
        // from the saved value.
        String table_check = "";
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                if (table_values.containsKey(i) && table_values.get(i) > 0) {
                    table_check += i + "=" + table_values.get(i) + "=" + clas_names.get(i)
                            + ",";
                } else {
                    table_check += i + ",";
                }
                // Logs the weekday then lesson, using the same arithmetic as setTimeTableItem.
                TLog.log("已选坐标：" + (i % 5 + 1) + "," + (i / 5 + 1));
            }
        }
        CreateStepHelper.putString(this, "table_check", table_check);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 2 only log the selected paths; nothing here stores them.
        if (requestCode == 2) {
            if (data != null) {
                List<String> path = data
                        .getStringArrayListExtra("select_result");
                for (int i = 0; i < path.size(); i++) {
                    TLog.log(path.get(i));
                }
            }
        }
        // Result code 5 is passed on to this activity's caller and closes this screen too,
        // whatever the request code was.
        if (resultCode == 5) {
            setResult(5);
            finish();
        }
    }
}
