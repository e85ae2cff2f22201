/*
 * Collects the basic details of a personal preparation (school year, semester, subject, grade,
 * textbook and organization) through spinners, and sends them to the server to create or update a
 * record before opening the second step. Grade and subject options come from one server call and
 * the joined organizations from another. Textbook options come from a resource array, and the
 * years are computed locally. Selections are saved through CreateStepHelper and read back when the
 * spinners are built. Its stored book_id decides between launch and update, and that state is
 * cleared on back, on destroy, or when the next step returns code 5.
 */
package com.belrador.shiyouhui.ui.activity.createperosonalpreparation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.CreateStepHelper;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreatePersonalPreFirst extends BaseActivity implements android.view.View.OnClickListener {
    private RelativeLayout title_bar;
    private TextView year_last;
    private int year;
    private Spinner term;
    private Spinner season;
    private Spinner subject;
    private Spinner grade;
    private Spinner school;
    private Spinner materail;
    /**
     * Filled in initBarTint with one year string per entry, newest first; every year lookup
     * indexes into it by the term spinner position.
     */
    private String terms[] = null;
    private String grades[] = new String[] {};
    /**
     * Index 0 is always the no-organization placeholder, so school positions are shifted by one
     * relative to orgs.
     */
    private String schools[] = new String[] { "无（若无机构，请到“所有机构”查找并加入学校）" };
    private String[] materails = null;
    private String[] subjects = new String[] {};
    /**
     * orgs.get(k) is shown at school position k + 1; the create, update and save paths all rely on
     * this offset.
     */
    private List<OrgListInfo.OrgInfoList> orgs = new ArrayList<OrgListInfo.OrgInfoList>();

    @Override
    public int getLayoutId() {
        // The textbook list is fixed, and the grade and subject request starts here, before the
        // spinners exist.
        materails = getResources().getStringArray(R.array.material);
        getMaterialAllInfo();
        return R.layout.create_personal_pre_first_ui;
    }

    /**
     * Fills grades and subjects from a single response and swaps in new adapters; the callback
     * assumes initBarTint has already found the grade and subject spinners by the time the
     * response arrives.
     */
    public void getMaterialAllInfo() {
        SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // If the response is not OK, both arrays stay empty, and onClick refuses to
                    // continue.
                    if (Utils.isOK(arg2)) {
                        MaterialAllInfo mai = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
                        grades = new String[mai.teachingBookGrades.size()];
                        for (int i = 0; i < grades.length; i++) {
                            grades[i] = mai.teachingBookGrades.get(i).grade;
                        }
                        subjects = new String[mai.teachingBookSubjects.size()];
                        for (int i = 0; i < subjects.length; i++) {
                            subjects[i] = mai.teachingBookSubjects.get(i).subject;
                        }
                        // Fresh adapters replace the empty ones built in initBarTint, and the
                        // saved grade and subject positions are not applied again here.
                        grade.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, grades));
                        subject.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, subjects));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

            }
        });
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("创建");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        ((TextView) title_bar.getChildAt(1)).setText("下一步");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);
        // The first four characters of the current time string are taken as the current year.
        year = Integer.valueOf(StringUtils.getCurTimeStr().substring(0, 4));
        // school years from the current one back to 1987
        terms = new String[year - 1986];
        for (int i = 0; i < year - 1986; i++) {
            terms[i] = (year - i) + "";
        }
        term = (Spinner) findViewById(R.id.term);
        term.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, terms));
        int selec = 0;
        // saveInfo stores the year itself, not a position, so it is mapped back to an index: a
        // saved year of Y - 3 selects index 3. Zero means nothing was saved, and the newest year
        // is selected.
        if (CreateStepHelper.getInt(this, "term", 0) != 0)
            selec = year - CreateStepHelper.getInt(this, "term", 0);
        else
            selec = CreateStepHelper.getInt(this, "term", 0);
        term.setSelection(selec);
        term.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the end of the school year, one more than the chosen start year.
                year_last.setText("-" + (Integer.valueOf(terms[position]) + 1) + "学年");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        year_last = (TextView) findViewById(R.id.year_last);
        // Starts from the first entry; the listener above replaces this text whenever a year is
        // selected.
        year_last.setText("-" + (Integer.valueOf(terms[0]) + 1) + "学年");
        grade = (Spinner) findViewById(R.id.grade);
        grade.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, grades));
        grade.setSelection(CreateStepHelper.getInt(this, "grade", 0));
        materail = (Spinner) findViewById(R.id.materail);
        materail.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, materails));
        materail.setSelection(CreateStepHelper.getInt(this, "materail", 0));
        season = (Spinner) findViewById(R.id.season);
        // The two seasons map to semester 1 and 2 when the request is built (position + 1).
        season.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, new String[] { "1", "2" }));
        season.setSelection(CreateStepHelper.getInt(this, "season", 0));
        school = (Spinner) findViewById(R.id.school);
        school.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, schools));
        subject = (Spinner) findViewById(R.id.subject);
        subject.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, subjects));
        subject.setSelection(CreateStepHelper.getInt(this, "subject", 0));
        // Started last, so the school spinner already exists when the organization response
        // arrives.
        getJoinOrgs();
    }

    private void getJoinOrgs() {
        String url = "getMyJoinOrgInfoList.html";
        SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (Utils.isOK(arg2)) {
                        OrgListInfo info = null;
                        info = GsonUtils.fromJson(arg2, OrgListInfo.class);
                        // An empty or missing list leaves the placeholder-only adapter in place.
                        if (info.orgInfoList != null && info.orgInfoList.size() != 0) {
                            orgs.clear();
                            orgs.addAll(info.orgInfoList);
                            // first entry stands for "no organization"
                            schools = new String[orgs.size() + 1];
                            schools[0] = "无（若无机构，请到“所有机构”查找并加入学校）";
                            int pos = 0;
                            // The saved org is an organization id, not a position, so it is
                            // matched by id; if no id matches, pos stays 0 and the placeholder is
                            // selected.
                            int sava_id = CreateStepHelper.getInt(CreatePersonalPreFirst.this, "org", 0);
                            for (int i = 0; i < orgs.size(); i++) {
                                schools[i + 1] = orgs.get(i).org_name;
                                if (orgs.get(i).id == sava_id) pos = i + 1;
                            }
                            school.setAdapter(new ArrayAdapter(CreatePersonalPreFirst.this, R.layout.textview_normal, schools));
                            school.setSelection(pos);
                        }
                    } else ToastUtils.show("数据异常");
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("数据异常");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // Leaving from the first step drops every saved value, including book_id.
            CreateStepHelper.clear(this);
            finish();
            break;
        case R.id.bar_right_button:
            // Without grade or subject data the spinners have no selection, and indexing the empty
            // arrays with that position would throw.
            if (grades.length == 0 || subjects.length == 0) {
                ToastUtils.show("年级或者学科数据异常");
                return;
            }
            // A book_id of 0 means no record exists yet; after a successful launch the id is
            // stored, so pressing next again after coming back updates that record instead of
            // creating another.
            if (CreateStepHelper.getInt(this, "book_id", 0) == 0) {
                createPersonalPre();
            } else {
                updatePersonalPre();
            }
            break;
        default:
            break;
        }
    }

    private void updatePersonalPre() {
        RequestParams params = new RequestParams();
        // Position 0 sends org id 0; position k sends the id of orgs.get(k - 1), so position 2
        // sends orgs.get(1).id.
        params.put("book.orgId", school.getSelectedItemPosition() == 0 ? 0 : orgs.get(school.getSelectedItemPosition() - 1).id);

        StringUtils.getCurTimeStr();
        int year = Integer.valueOf(terms[term.getSelectedItemPosition()]);
        // Sent as a start-end range, so choosing year Y sends "Y-(Y+1)".
        params.put("book.years", year + "-" + (year + 1));
        params.put("book.id", CreateStepHelper.getInt(this, "book_id", 0));
        params.put("book.semester", season.getSelectedItemPosition() + 1);
        params.put("book.subject", subjects[subject.getSelectedItemPosition()]);
        params.put("book.grade", grades[grade.getSelectedItemPosition()]);
        params.put("book.textbook", materails[materail.getSelectedItemPosition()]);

        SokeApi.loadData("coordinary/individual/update", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    String jsonString = new String(arg2);
                    JSONObject objResponse = new JSONObject(jsonString);
                    String state = objResponse.getString("state");
                    // A state of "1" means success; any other value, or a parse error, shows the
                    // failure toast and leaves the saved state unchanged.
                    if ("1".equals(state)) {
                        ToastUtils.show("基本信息编辑成功，请编辑课表");
                        // Saves before moving on, so coming back rebuilds the spinners with these
                        // choices.
                        saveInfo();
                        goToOtherActivityForResult(CreatePersonalPreSecond.class);
                    } else {
                        ToastUtils.show("编辑失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("编辑失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Saved step state lives only as long as this screen.
        CreateStepHelper.clear(this);
        super.onDestroy();
    }

    private void createPersonalPre() {
        RequestParams params = new RequestParams();
        // Builds the same fields as updatePersonalPre, except that there is no book.id because the
        // server assigns one.
        params.put("book.orgId", school.getSelectedItemPosition() == 0 ? 0 : orgs.get(school.getSelectedItemPosition() - 1).id);

        StringUtils.getCurTimeStr();
        int year = Integer.valueOf(terms[term.getSelectedItemPosition()]);
        params.put("book.years", year + "-" + (year + 1));
        params.put("book.semester", season.getSelectedItemPosition() + 1);
        params.put("book.subject", subjects[subject.getSelectedItemPosition()]);
        params.put("book.grade", grades[grade.getSelectedItemPosition()]);
        params.put("book.textbook", materails[materail.getSelectedItemPosition()]);

        SokeApi.loadData("coordinary/individual/launch", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    JSONObject objResponse = new JSONObject(new String(arg2));
                    String state = objResponse.getString("state");
                    if ("1".equals(state)) {
                        JSONObject tempObject = objResponse.getJSONObject("book");
                        // The id comes back as a string inside book and is stored so later
                        // submissions go through updatePersonalPre.
                        CreateStepHelper.putInt(CreatePersonalPreFirst.this, "book_id", Integer.valueOf(tempObject.getString("id")));
                        ToastUtils.show("创建成功，请编辑课表");
                        saveInfo();
                        goToOtherActivityForResult(CreatePersonalPreSecond.class);
                    } else {
                        ToastUtils.show("创建失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("创建失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        if (arg1 == 5) //跳下一步 成功返回
        {
            CreateStepHelper.clear(this);
            // Result 1 tells the caller the whole creation finished; helper state is cleared first
            // so a later start begins empty.
            setResult(1);
            finish();
        }
        super.onActivityResult(arg0, arg1, arg2);
    }

    private void saveInfo() {
        // The term is stored as the year value, which the restore logic in initBarTint converts
        // back to an index.
        CreateStepHelper.putInt(this, "term", Integer.valueOf(terms[term.getSelectedItemPosition()]));
        CreateStepHelper.putInt(this, "season", season.getSelectedItemPosition());
        CreateStepHelper.putInt(this, "subject", subject.getSelectedItemPosition());
        CreateStepHelper.putInt(this, "grade", grade.getSelectedItemPosition());
        CreateStepHelper.putInt(this, "materail", materail.getSelectedItemPosition());
        // The organization is stored by id rather than position, because the list order from the
        // server may change between visits.
        CreateStepHelper.putInt(this, "org", school.getSelectedItemPosition() == 0 ? 0 : orgs.get(school.getSelectedItemPosition() - 1).id);
    }

}
