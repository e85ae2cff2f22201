/*
 * Drives a form that either creates an organization or edits one. The form holds a name, a
 * description, a join-type radio choice, cascading province/city/district spinners and an
 * organization-type spinner. Edit mode is chosen when the launching intent carries a serializable
 * "info" object. In that case the fields are prefilled, and the spinner positions are found by
 * matching the stored place names against the ProvinceUtil arrays. The three index fields are
 * shared between that prefill and the spinner listeners: each listener keeps the previous child
 * index while it is in range, so prefilled selections survive the listeners' first calls.
 * createOrg submits the form to updateOrgInfo.html or createOrg.html and reports the result
 * through setResult.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateOrgUI extends BaseActivity implements View.OnClickListener {
    private RelativeLayout titlebar;
    private EditText orgName, orgDes;
    private Button sure, cancel;
    private RadioGroup type;
    private Spinner province, city, town,org_type;
    private ArrayAdapter<String> pAdapter, cAdapter, tAdapter;
    /**
     * The three arrays are aligned by index. cities[p] lists the cities of provinces[p], and
     * districts[p][c] lists the districts of cities[p][c].
     */
    private String[] provinces = ProvinceUtil.getInstance().provinces;
    private String[][] cities = ProvinceUtil.getInstance().cities;
    private String[][][] districts = ProvinceUtil.getInstance().districts;
    /**
     * Non-null only in edit mode. In edit mode it is modified by createOrg and returned to the
     * caller on success.
     */
    private OrgnazitionInfo.OrgInfoToList info;
    /**
     * Set from whether info was supplied. It selects prefilling and the update endpoint.
     */
    private boolean update = false;
    /**
     * Labels for the organization-type spinner. A stored school_type is matched against these by
     * exact string, and a submitted type is taken by spinner position.
     */
    private String[] org_types = {"省级教育主管单位", "地级教育主管单位", "县级教育主管单位", "公办地级直属学校",
            "公办县级城镇学校", "公办县级农村学校", "民办学校", "社会培训辅导机构", "其他"};

    @Override
    public int getLayoutId() {
        return R.layout.create_org;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        // info is read before initView runs, so update is already known when the views are built.
        info = (OrgnazitionInfo.OrgInfoToList) getIntent().getSerializableExtra("info");
        if (info != null) {
            update = true;
        }
        initView();
    }

    private void initView() {
        titlebar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) titlebar.getChildAt(0)).setText("创建机构");
        titlebar.getChildAt(2).setVisibility(View.VISIBLE);
        titlebar.getChildAt(2).setOnClickListener(this);

        initSpinner();
        type = (RadioGroup) findViewById(R.id.type);
        ((RadioButton) type.getChildAt(2)).setChecked(true);
        orgName = (EditText) findViewById(R.id.org_name);
        orgDes = (EditText) findViewById(R.id.org_des);
        sure = (Button) findViewById(R.id.sure);
        sure.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        org_type = (Spinner) ((LinearLayout) findViewById(R.id.org_type))
                .getChildAt(0);
        org_type.setAdapter(new ArrayAdapter<String>(this,
                R.layout.textview_normal, org_types));

        if (update) {
            ((TextView) titlebar.getChildAt(0)).setText("机构修改");
            orgName.setText(info.org_comments);
            // join_type is stored as a numeric string and used directly as a child index of the
            // radio group. For example, "1" checks the second button.
            TLog.log("info.join_type="+Integer.valueOf(info.join_type));
            ((RadioButton) type.getChildAt(Integer.valueOf(info.join_type)))
                    .setChecked(true);
            orgName.setText(info.org_name);
            // The linear searches compare trimmed array entries with the stored names. If no entry
            // matches, the index keeps its current value, which starts at 0.
            for (int i = 0; i < provinces.length; i++) {
                if (provinces[i].trim().equals(info.org_province)) {
                    provinceIndex = i;
                    break;
                }
            }

            // The city search runs inside the province just found, and the district search inside
            // that province and city, so the three indices stay consistent with one another.
            for (int i = 0; i < cities[provinceIndex].length; i++) {
                if (cities[provinceIndex][i].trim().equals(info.org_city)) {
                    cityIndex = i;
                    break;
                }
            }

            for (int i = 0; i < districts[provinceIndex][cityIndex].length; i++) {
                if (districts[provinceIndex][cityIndex][i].trim().equals(
                        info.org_town)) {
                    townIndex = i;
                    break;
                }
            }

            // The adapters built by initSpinner are replaced with lists for the found province and
            // city before the positions are set. This way each index refers to the list that is
            // actually shown.
            pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinces);
            province.setAdapter(pAdapter);
            province.setSelection(provinceIndex);
            cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    cities[provinceIndex]);
            city.setAdapter(cAdapter);
            city.setSelection(cityIndex);
            tAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    districts[provinceIndex][cityIndex]);
            town.setAdapter(tAdapter);
            town.setSelection(townIndex);
            // Only an exact, untrimmed match selects a type. Otherwise the spinner keeps its first
            // entry.
            for (int i = 0; i < org_types.length; i++) {
                if (org_types[i].equals(info.school_type)) {
                    org_type.setSelection(i);
                    break;
                }
            }
            orgDes.setText(info.org_comments);
            // For state 2 the type cannot be changed. The spinner's row is hidden and the first
            // child of the enclosing layout shows the stored type as plain text. createOrg then
            // sends info.school_type instead of the spinner value.
            if (info.state == 2)
            {
                LinearLayout ll = (LinearLayout) ((LinearLayout) (org_type
                        .getParent())).getParent();
                ((LinearLayout) org_type.getParent()).setVisibility(View.GONE);
                TextView tv = (TextView) ll.getChildAt(0);
                tv.setText("机构类型：" + info.school_type);
            }
        }
    }

    /**
     * The indices default to 0, so a new form starts with the first province, its first city and
     * that city's districts.
     */
    int provinceIndex, cityIndex, townIndex;

    /**
     * Builds the initial adapters and installs the cascade. A province choice rebuilds the city
     * list, and a city choice rebuilds the district list using the current provinceIndex.
     */
    private void initSpinner() {
        province = (Spinner) findViewById(R.id.province);
        city = (Spinner) findViewById(R.id.city);
        town = (Spinner) findViewById(R.id.town);
        pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinces);
        province.setAdapter(pAdapter);

        cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                cities[provinceIndex]);
        city.setAdapter(cAdapter);

        tAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                districts[provinceIndex][cityIndex]);
        town.setAdapter(tAdapter);
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                provinceIndex = position;
                cAdapter = new ArrayAdapter<String>(CreateOrgUI.this,
                        R.layout.spinner_item, cities[provinceIndex]);
                city.setAdapter(cAdapter);
                // Reuses the previous city index while it is in range, so the saved city
                // survives the first province selection.
                if (cityIndex >= cities[provinceIndex].length) {
                    cityIndex = 0;
                }
                city.setSelection(cityIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // The district list depends on both indices, so provinceIndex must already have
                // been updated by the province listener.
                cityIndex = position;
                tAdapter = new ArrayAdapter<String>(CreateOrgUI.this,
                        R.layout.spinner_item,
                        districts[provinceIndex][cityIndex]);
                town.setAdapter(tAdapter);
                // A district position beyond the new list falls back to the first district. For
                // example, townIndex 5 with a city that has 3 districts becomes 0.
                if (townIndex >= districts[provinceIndex][cityIndex].length) {
                    townIndex = 0;
                }
                town.setSelection(townIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and back both close the activity without setting a result.
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:
                createOrg();
                break;
            case R.id.back:
                finish();
                break;
        }

    }

    private void createOrg() {
        String org_name = orgName.getText().toString();
        // An empty name and a name rejected by Utils.checkOrgName each stop the submission with a
        // toast.
        if (TextUtils.isEmpty(org_name)) {
            ToastUtils.show("请输入机构名称！");
        } else if (!Utils.checkOrgName(org_name)) {
            ToastUtils.show("机构名必须为4位以上中文");
        } else {
            final String des = orgDes.getText().toString();
            // rb1, rb2 and rb3 map to 0, 1 and 2, matching the child indices used when prefilling.
            // If none of them is checked, 0 is sent.
            int join_type = 0;
            switch (type.getCheckedRadioButtonId()) {
                case R.id.rb1:
                    join_type = 0;
                    break;
                case R.id.rb2:
                    join_type = 1;
                    break;
                case R.id.rb3:
                    join_type = 2;
                    break;
            }
            // The place names come from the visible spinner items, trimmed to match the trimmed
            // comparison used when prefilling.
            final String provinceName = province.getSelectedItem().toString()
                    .trim();
            String cityName = city.getSelectedItem().toString().trim();
            String townName = town.getSelectedItem().toString().trim();

            // In edit mode the local info object is updated with the form values so it can be
            // handed back in the result intent after a successful update.
            if (update) {
                info.org_name = org_name;
                info.join_type = "" + join_type;
                info.org_province = provinceName;
                info.org_city = cityName;
                info.org_town = townName;
                info.org_comments = des;
                // For state 2 the stored type is kept, mirroring the hidden spinner.
                if (info.state != 2)
                {
                    info.school_type = org_types[org_type
                            .getSelectedItemPosition()];
                }
            }
            RequestParams params = new RequestParams();
            params.put("orgInfo.org_name", org_name);
            params.put("orgInfo.org_province", provinceName);

            // The same state 2 rule applies to the request: the stored type is sent rather than
            // the spinner position.
            if (info != null && info.state == 2)
            {
                params.put("orgInfo.schoolType", info.school_type);
            } else {
                params.put("orgInfo.schoolType",
                        org_types[org_type.getSelectedItemPosition()]);
            }
            params.put("orgInfo.org_city", cityName);
            params.put("orgInfo.org_town", townName);
            params.put("orgInfo.join_type", join_type);
            params.put("orgInfo.org_comments", des);
            // An update also sends the organization id. The response body is parsed as JSON and
            // its "state" string is compared. Only "1" returns result code 2 with the updated info
            // and change=true. A parse error is shown as a failed update.
            if (update) {
                params.put("orgInfo.id", info.id);
                SokeApi.loadData("updateOrgInfo.html", params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int arg0, Header[] arg1,
                                                  byte[] arg2) {
                                try {
                                    String state = new JSONObject(new String(
                                            arg2)).getString("state");
                                    if ("1".equals(state)) {
                                        ToastUtils.show("修改成功");

                                        Intent i = new Intent();
                                        i.putExtra("info", info);
                                        i.putExtra("change", true);
                                        setResult(2, i);
                                        finish();
                                    } else if ("3".equals(state)) {
                                        ToastUtils.show("非认证用户只能创建一个机构");
                                    } else if ("7".equals(state)) {
                                        ToastUtils.show("未完善信息用户无法创建机构");
                                    } else {
                                        ToastUtils.show("修改机构失败");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastUtils.show("修改机构失败");
                                }
                            }

                            @Override
                            public void onFailure(int arg0, Header[] arg1,
                                                  byte[] arg2, Throwable arg3) {
                                ToastUtils.show("网络异常");
                            }
                        });
            } else {
                // A new organization also sends province_no, the province's position in the
                // provinces array. For example, the first province gives 0.
                params.put("orgInfo.province_no", provinceIndex);
                // The confirm button is disabled while the create request is in flight. Every
                // branch except success re-enables it; on success the activity finishes with
                // result code 5.
                sure.setClickable(false);
                SokeApi.loadData("createOrg.html", params,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int arg0, Header[] arg1,
                                                  byte[] arg2) {
                                try {
                                    String state = new JSONObject(new String(
                                            arg2)).getString("state");
                                    if ("1".equals(state)) {
                                        ToastUtils.show("创建机构成功");
                                        setResult(5);
                                        finish();
                                    } else if ("2".equals(state)) {
                                        sure.setClickable(true);
                                        ToastUtils.show("简介过长");
                                    } else if ("3".equals(state)) {
                                        ToastUtils.show("未认证用户只能创建一个机构");
                                        sure.setClickable(true);
                                    } else if ("7".equals(state)) {
                                        ToastUtils.show("您还未完善个人信息");
                                        sure.setClickable(true);
                                    } else {
                                        ToastUtils.show("创建机构失败");
                                        sure.setClickable(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastUtils.show("创建机构失败");
                                    sure.setClickable(true);
                                }
                            }

                            @Override
                            public void onFailure(int arg0, Header[] arg1,
                                                  byte[] arg2, Throwable arg3) {
                                ToastUtils.show("网络异常");
                                sure.setClickable(true);
                            }
                        });
            }

        }

    }
}
