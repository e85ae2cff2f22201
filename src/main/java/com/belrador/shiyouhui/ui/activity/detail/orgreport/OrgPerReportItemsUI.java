/*
 * Collects the conditions for a per-person organization statistics report and opens ShowReportUI
 * with them as intent extras. The conditions are a time range, a start and end date, an
 * organization, an area, and which of 13 statistic items to include. initView binds the views and
 * sends every click to onClick. It also chains the three area spinners, so picking a province
 * reloads the cities and picking a city reloads the districts. The spinner listeners keep
 * provinceS, cityS and townS current, and getReportInfo reads them only while the area item is
 * checked. The organization name comes from a server list shown in a dialog, which chooseOrg
 * requests only while the organization item is checked.
 */
package com.belrador.shiyouhui.ui.activity.detail.orgreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AcReportOrgsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.ShowReportUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * 机构综合人均统计报表的条件选择页面
 */
public class OrgPerReportItemsUI extends BaseActivity implements View.OnClickListener{

    private TextView create_report;

    private TextView choose_org;

    private TextView pickstart;

    private TextView pickend;

    private TextView pickall;

    private TextView picknon;

    /**
     * The selected position is sent as page.recent_time, not the text, so the receiver has to read
     * it in the order of R.array.time_range.
     */
    private Spinner time_range;

    /**
     * Holds the 13 statistic check items in a fixed order; index i here is index i of choices and
     * of the boolean array the report screen receives.
     */
    private CheckedTextView[]txs;

    /**
     * Filled from txs only at the moment the report is requested, so it holds no state between
     * requests.
     */
    private boolean[] choices;

    private Spinner province;
    private Spinner city;
    private Spinner town;

    private CheckedTextView org_name;
    private CheckedTextView area;
    private CheckedTextView member_count;
    private CheckedTextView pre_finish_count;
    private CheckedTextView pre_unfinish_count;
    private CheckedTextView sec_pre_finish_count;
    private CheckedTextView talk_finish;
    private CheckedTextView eva_create_count;
    private CheckedTextView lis_create_count;
    private CheckedTextView listened_count;
    private CheckedTextView online_count;
    private CheckedTextView res_count;
    private CheckedTextView login_count;

    /**
     * Holds the trimmed names of the chosen area, written by the city and town listeners, with
     * "不限" used at any level that has no limit.
     */
    private String provinceS;
    private String cityS;
    private String townS;

    private String[] time_ranges;

    /**
     * cityTable holds the cities for each province, and districtTable holds the districts for
     * each province and city pair, both indexed from 0.
     */
    private String[][] cityTable = ProvinceUtil.getInstance().cities;
    private String[][][] districtTable = ProvinceUtil.getInstance().districts;
    /**
     * A new adapter is built on every province or city change instead of reusing one.
     */
    private ArrayAdapter<String> pAdapter;
    private ArrayAdapter<String> cAdapter;
    private ArrayAdapter<String> tAdapter;

    /**
     * Hold the lists the spinners currently show, so the listeners can read a selected name back
     * by its position.
     */
    private String[] provinceNames;
    private String[] cityNames;
    private String[] townNames;

    /**
     * Hold the last selected spinner positions; province and city are used together, each less
     * one, to index the district table.
     */
    int provinceIndex;
    int cityIndex;
    int townIndex;
    private RelativeLayout title_bar;

    @Override
    public int getLayoutId() {
        return R.layout.org_report_per_choices;
    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        title_bar = (RelativeLayout)findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("机构综合人均统计报表");
        ((TextView)title_bar.getChildAt(0)).setTextSize(18.0f);
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        initView();
    }

    /**
     * Finds the views, fills the txs array and wires the click and spinner listeners; it must run
     * before any click or selection, since those read the fields it sets.
     */
    private void initView(){
        time_ranges = getResources().getStringArray(R.array.time_range);
        time_range = (Spinner)((LinearLayout)findViewById(R.id.time_range)).getChildAt(0);
        time_range.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_normal, time_ranges));
        // Both arrays are sized for the 13 check items assigned below, so adding an item means
        // growing both sizes and extending the index assignments.
        txs = new CheckedTextView[13];
        choices = new boolean[13];
        // Each spinner is looked up as the first child of its wrapper layout, not by its own id.
        province = (Spinner)((LinearLayout)findViewById(R.id.province)).getChildAt(0);
        city = (Spinner)((LinearLayout)findViewById(R.id.city)).getChildAt(0);
        town = (Spinner)((LinearLayout)findViewById(R.id.town)).getChildAt(0);
        org_name = (CheckedTextView)findViewById(R.id.org_name);
        area = (CheckedTextView)findViewById(R.id.area);
        member_count = (CheckedTextView)findViewById(R.id.member_count);
        pre_finish_count = (CheckedTextView)findViewById(R.id.pre_finish_count);
        pre_unfinish_count = (CheckedTextView)findViewById(R.id.pre_unfinish_count);
        sec_pre_finish_count = (CheckedTextView)findViewById(R.id.sec_pre_finish_count);
        talk_finish = (CheckedTextView)findViewById(R.id.talk_finish);
        eva_create_count = (CheckedTextView)findViewById(R.id.eva_create_count);
        lis_create_count = (CheckedTextView)findViewById(R.id.lis_create_count);
        listened_count = (CheckedTextView)findViewById(R.id.listened_count);
        online_count = (CheckedTextView)findViewById(R.id.online_count);
        res_count = (CheckedTextView)findViewById(R.id.res_count);
        login_count = (CheckedTextView)findViewById(R.id.login_count);
        // The order of these assignments fixes which flag lands at which index of choices, so
        // reordering them changes what the report screen receives.
        txs[0] = org_name;
        txs[1] = area;
        txs[2] = member_count;
        txs[3] = pre_finish_count;
        txs[4] = pre_unfinish_count;
        txs[5] = sec_pre_finish_count;
        txs[6] = talk_finish;
        txs[7] = eva_create_count;
        txs[8] = lis_create_count;
        txs[9] = listened_count;
        txs[10] = res_count;
        txs[11] = online_count;
        txs[12] = login_count;
        // Every check item shares this listener and reaches the default branch of onClick.
        for(int i = 0; i < txs.length; i++){
            txs[i].setOnClickListener(this);
        }
        choose_org = (TextView)findViewById(R.id.choose_org);
        pickstart = (TextView)findViewById(R.id.pickstart);
        pickend = (TextView)findViewById(R.id.pickend);
        pickall = (TextView)findViewById(R.id.pickall);
        picknon = (TextView)findViewById(R.id.picknon);
        create_report = (TextView)findViewById(R.id.create_report);
        choose_org.setOnClickListener(this);
        pickstart.setOnClickListener(this);
        pickend.setOnClickListener(this);
        pickall.setOnClickListener(this);
        picknon.setOnClickListener(this);
        create_report.setOnClickListener(this);
        provinceNames = Utils.getNewArray(ProvinceUtil.getInstance().provinces);
        pAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provinceNames);
        pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        province.setAdapter(pAdapter);
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                provinceIndex = position;
                // With no province chosen, both lower levels show a single "不限" entry, so a later
                // town selection has nothing to look up.
                if(position == 0){
                    cAdapter = new ArrayAdapter<String>(OrgPerReportItemsUI.this, R.layout.spinner_item, new String[]{"不限"});
                    cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    city.setAdapter(cAdapter);
                    city.setSelection(0, true);
                    tAdapter = new ArrayAdapter<String>(OrgPerReportItemsUI.this, R.layout.spinner_item, new String[]{"不限"});
                    tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    town.setAdapter(tAdapter);
                    town.setSelection(0, true);
                } else {
                    // Spinner position 0 has no entry in cityTable, so province position n reads
                    // cityTable[n - 1]; position 3, for example, loads the cities in cityTable[2].
                    cityNames = Utils.getNewArray(cityTable[provinceIndex - 1]);
                    cAdapter = new ArrayAdapter<String>(OrgPerReportItemsUI.this, R.layout.spinner_item, cityNames);
                    cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    city.setAdapter(cAdapter);
                    city.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cityIndex = position;
                if(position == 0){
                    tAdapter = new ArrayAdapter<String>(OrgPerReportItemsUI.this, R.layout.spinner_item, new String[]{"不限"});
                    tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    town.setAdapter(tAdapter);
                    town.setSelection(0, true);
                } else {
                    // Both spinners use the same offset of one, so province position 2 with city
                    // position 4 reads districtTable[1][3].
                    townNames = Utils.getNewArray(districtTable[provinceIndex - 1][cityIndex - 1]);
                    tAdapter = new ArrayAdapter<String>(OrgPerReportItemsUI.this, R.layout.spinner_item, townNames);
                    tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    town.setAdapter(tAdapter);
                    town.setSelection(0);
                    // The names are set here as well as in the town listener, so they match the
                    // district list reset to position 0 even before a town is picked.
                    provinceS = provinceNames[provinceIndex].trim();
                    cityS = cityNames[cityIndex].trim();
                    townS = townNames[0].trim();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recomputes all three names from the current positions instead of trusting
                // earlier values; for example, province 0 gives "不限" for city and town whatever
                // cityIndex still holds.
                townIndex = position;
                provinceS = provinceNames[provinceIndex].trim();
                if(provinceIndex == 0){
                    cityS = "不限";
                    townS = "不限";
                } else {
                    cityS = cityNames[cityIndex].trim();
                    // City position 0 means no limit, so townNames, which may still hold a
                    // previous city's districts, is not read.
                    if(cityIndex == 0){
                        townS = "不限";
                    } else {
                        townS = townNames[townIndex].trim();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_org:
                // The organization list is offered only while the organization item is checked;
                // otherwise the click does nothing.
                if(org_name.isChecked()){
                    chooseOrg();
                }
                break;
            case R.id.pickstart:
                // The same helper serves both date fields and writes into the tapped view, whose
                // text getReportInfo reads later.
                Utils.setTime((TextView)v, OrgPerReportItemsUI.this);
                break;
            case R.id.pickend:
                Utils.setTime((TextView)v, OrgPerReportItemsUI.this);
                break;
            case R.id.pickall:
                // Toggles only the items that differ, so every item ends up checked whatever its
                // prior state; picknon does the reverse.
                for (int i = 0; i < txs.length; i++) {
                    if(!txs[i].isChecked()) txs[i].toggle();
                }
                break;
            case R.id.picknon:
                for (int i = 0; i < txs.length; i++) {
                    if(txs[i].isChecked()) txs[i].toggle();
                }
                break;
            case R.id.create_report:
                getReportInfo();
                break;
            case R.id.back:
                finish();
                break;
            default:
                ((CheckedTextView)v).toggle();
                // Toggling the area item turns the three spinners on or off to match its new
                // checked state.
                if(v.getId() == R.id.area){
                    setSpinner(area.isChecked());
                }
                break;
        }
    }

    /**
     * Packs the current conditions into an intent for ShowReportUI and starts it. An unchecked
     * organization item sends an empty name, and an unchecked area item sends "不限" for all three
     * levels. The 13 check states travel as the choices boolean array.
     */
    private void getReportInfo(){
        Intent intent = new Intent(OrgPerReportItemsUI.this, ShowReportUI.class);
        intent.putExtra("flag", 3);
        intent.putExtra("org_type", 2);
        intent.putExtra("page.recent_time", time_range.getSelectedItemPosition());
        // The conditional mixes a CharSequence with a String, so its type is CharSequence and the
        // extra is stored as one, not as a String.
        intent.putExtra("page.org_name", org_name.isChecked()?choose_org.getText():"");//机构名称
        intent.putExtra("page.order_type", "");
        intent.putExtra("page.order_filed", "");
        intent.putExtra("page.location_town", area.isChecked()?townS:"不限");//地址
        intent.putExtra("page.location_province", area.isChecked()?provinceS:"不限");//地址
        intent.putExtra("page.location_city", area.isChecked()?cityS:"不限");//地址
        // Keeps only the text before the first space, so a date followed by a time sends just the
        // date; an empty field still yields one empty element, so index 0 exists.
        intent.putExtra("page.create_time_start", pickstart.getText().toString().split(" ")[0]);//创建时间
        intent.putExtra("page.create_time_end", pickend.getText().toString().split(" ")[0]);//创建时间
        // Takes a snapshot of the check states at send time, in txs order.
        for(int i = 0; i < txs.length; i++){
            choices[i] = txs[i].isChecked();
        }
        intent.putExtra("choices",  choices);
        startActivity(intent);
    }

    /**
     * Requests the organizations the user manages, with an empty org_name filter, and shows their
     * names in a selection dialog. The chosen name is written into choose_org. A parse error or a
     * failed request shows a toast and leaves the current text unchanged.
     */
    private void chooseOrg() {
        SokeApi.loadData("selectAllMyManageOrgInfoList.html?org_name=", null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    final AcReportOrgsInfo orgsInfo = GsonUtils.fromJson(arg2, AcReportOrgsInfo.class);
                    // An empty list only shows a toast; a response that cannot be parsed, or has
                    // no list, throws inside the try and ends in the catch toast.
                    if(orgsInfo.orgInfoToList.size() == 0){
                        ToastUtils.show("您当前没有任何可选机构");
                    } else {
                        // The names are copied in server order, so the position the dialog reports
                        // as which indexes the same organization.
                        final String[] orgs = new String[orgsInfo.orgInfoToList.size()];
                        for(int i = 0; i < orgs.length; i++){
                            orgs[i] = orgsInfo.orgInfoToList.get(i).org_name;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrgPerReportItemsUI.this);
                        builder.setTitle("选择机构");
                        builder.setItems(orgs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                choose_org.setText(orgs[which]);
                            }
                        });
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("获取活动列表失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // The network failure toast fires without touching choose_org, so any earlier
                // choice stays.
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Sets clickable, focusable and enabled together on all three area spinners so they can
     * neither be opened nor focused while the area item is unchecked.
     */
    private void setSpinner(boolean checked){
        TLog.log("checked:"+checked);
        province.setClickable(checked);
        city.setClickable(checked);
        town.setClickable(checked);
        province.setFocusable(checked);
        city.setFocusable(checked);
        town.setFocusable(checked);
        province.setEnabled(checked);
        city.setEnabled(checked);
        town.setEnabled(checked);
    }
}
