/*
 * Lets a user start a sponsored activity: it gathers a title, description, organizing
 * organization, sponsor, audience limit, region, start and end times, a yes/no state and a
 * document file, then uploads them in one multipart request. onCreate binds every view and
 * listener in initView, then initData reads the organization list passed in the Intent and fills
 * the organizer spinner. Choices made on other screens come back through onActivityResult by
 * request code (1 file, 3 user, 4 organization, 5 and 6 audience lists, 7 sponsor) and are kept in
 * fields that commit later reads. commit sends nothing unless checkIsOK passes, and a successful
 * insert returns result code 3 and closes the screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.OrgListInfo.OrgInfoList;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo.BasicUserToList;
import com.belrador.shiyouhui.bean.SponorsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ProvinceUtil;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

//赞助商发起活动的UI
public class CreateActivityBySponorUI extends BaseActivity implements OnClickListener
{

    private OrgnazitionInfo      allOrgs;

    private OrgListInfo          listInfo;

    /**
     * Sent as activitySponsorship.sponsorshipId. The constructor presets it, and a request-7
     * result replaces it, so it is non-null unless that result lacks an info extra.
     */
    private OrgListInfo.OrgInfoList sponor; //赞助商


    private RelativeLayout       title_bar;
    private EditText             title, des;
    private TextView             filename; //文件名
    private TextView             clear;
    private TextView             clear_person;
    private TextView             range;
    private TextView             persons_chosed;
    private TextView             start, end; //活动开始时间和结束时间

    /**
     * Replaced as a whole by a request-5 result; checkIsOK and commit read its userInfos only when
     * audience_range is at position 2.
     */
    private SharePersonInfo      persons_for_range =new SharePersonInfo(); //选定的范围内的个人
    /**
     * Replaced as a whole by a request-6 result; checkIsOK and commit read its orgInfoList only
     * when audience_range is at position 1.
     */
    private OrgListInfo          org_for_range =new OrgListInfo(); //选定的范围内的组织

    private Button               commit_button; //提交按钮
    private TextView             choosefile; //选择文件
    private RadioButton          yes, no;

    /**
     * Filled one at a time from request-4 results, with duplicate ids rejected, and shown joined
     * in range; the clear view empties it.
     */
    private List<OrgInfoList>    orgs    = new ArrayList<OrgInfoList>(); //被选中的机构

    private File                 file; //被选中的文件对象
    private String               file_path; //被选定的文件路径
    private int                  state; //活动状态（选中yes为1，选中no为2）
    private String[]             provinces, cityNames, townNames;
    private Spinner              province, city, town, sponors, types, create_org,
            sponor_types, audience_range;
    /**
     * Set to true only in the upload's onSuccess and read in onFinish to decide between closing
     * the screen and showing the failure toast.
     */
    boolean                      insertOK;
    private String               provinceS, cityS, townS;
    /**
     * The three indexes are spinner positions in the padded arrays, so 0 means 不限 and any other
     * value i points at entry i-1 of the unpadded ProvinceUtil data.
     */
    int                          provinceIndex;
    int                          cityIndex;
    int                          townIndex;
    private ArrayAdapter<String> pAdapter;
    private ArrayAdapter<String> cAdapter;
    private ArrayAdapter<String> tAdapter;
    private String[] sponor_names;
    /**
     * Parallel to spon_request_applyStates: commit sends the applyState at the same position as
     * the sponor_types selection.
     */
    private String[] spon_request_types = {"选定机构所有成员","组织者指定参与"};

    /**
     * Parallel to limit_types: commit sends limit_types at the audience_range position, so 0, 1
     * and 2 send NOTLIMIT, ORG and USER.
     */
    private String[] audience_ranges = {"所有人","指定机构","指定用户"};

    private String[] spon_request_applyStates = {"AUTHORIZEWITHORGS","AUTHORIZEBYMANAGER"};

    private String[] limit_types = {"NOTLIMIT","ORG","USER"};;

    /**
     * Only one type can be chosen here, and commit sends the fixed type LISTEN whatever the
     * spinner shows.
     */
    private String[] act_types = {"听课"};; //活动类型的选项
    private SponorsInfo sponorsInfo;
    private TextView  set_sponor,set_audience_range;
    private LinearLayout  sponor_type,type,local_range,org_range,person_range;
    /**
     * cities is indexed by the unpadded province index, and districts by the unpadded province and
     * city indexes; the listeners subtract 1 from spinner positions before using them.
     */
    private String [][]cities = ProvinceUtil.getInstance().cities;
    private String [][][]districts = ProvinceUtil.getInstance().districts;

    private List<BasicUserToList> players = new ArrayList<BasicUserToList>(); //被选定的参与人员
    /**
     * While true, the province and city listeners restore the stored cityIndex and townIndex
     * instead of resetting to 0; the city listener clears it the first time it handles a nonzero
     * city.
     */
    boolean                   isfirst=true;
    /**
     * Organizer id sent as activityInfos.activity_organizer; setInfo seeds it from the first entry
     * and the create_org listener keeps it in step with the selection.
     */
    private int     org_id;

    /**
     * Presets a default sponsor with a fixed id and name, so set_sponor has text before any
     * sponsor is picked on GetSponorOrgUI.
     */
    public CreateActivityBySponorUI(){
        OrgListInfo orgListInfo = new OrgListInfo();
        sponor = orgListInfo.new OrgInfoList();
        sponor.id = 11;
        sponor.org_name="示例机构";
    }
    /**
     * Fills provinces with a leading 不限 entry as a side effect; initView builds the province
     * adapter from this array, so it has to be filled before initView runs.
     */
    @Override
    public int getLayoutId()
    {
        provinces = getNewArray(ProvinceUtil.getInstance().provinces);
        return R.layout.create_activity_by_sponor;
    }

    /**
     * Loads sponsor organizations from the server and fills the sponors spinner with their names
     * in list order. A failed request, a response Utils.isOK rejects, or a null orgInfoList leaves
     * the spinner unchanged, and parse errors are only printed.
     */
    private void getSponors()
    {
        SokeApi.loadData("getOrgAuthInFoForSeach", null,
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody)
                    {
                        try
                        {
                            if (Utils.isOK(responseBody))
                            {
                                sponorsInfo = GsonUtils.fromJson(
                                        responseBody, SponorsInfo.class);
                                if(sponorsInfo.orgInfoList!=null){
                                    sponor_names = new String[sponorsInfo.orgInfoList
                                            .size()];
                                    for (int i = 0; i < sponor_names.length; i++)
                                    {
                                        sponor_names[i] = sponorsInfo.orgInfoList.get(i)
                                                .org_name;
                                    }
                                    sponors.setAdapter(new ArrayAdapter(
                                            CreateActivityBySponorUI.this,
                                            R.layout.textview_normal, sponor_names));
                                }

                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error)
                    {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Views must be bound before initData, because setInfo writes into the create_org spinner
        // that initView looks up.
        super.onCreate(savedInstanceState);
        initView();
        initData();

    };

    /**
     * Needs a listInfo extra with at least one orgInfoToList entry; setInfo reads entry 0 and
     * throws on a missing or empty list.
     */
    private void initData()
    {
        // 从上个页面传递出来的机构信息
        listInfo = (OrgListInfo) getIntent().getSerializableExtra("listInfo");
        setInfo();
    }


    protected void setInfo()
    {
        // Spinner positions match list indexes, which lets the listener map a position straight
        // back to an organization id.
        String[] orgs = new String[listInfo.orgInfoToList.size()];
        for (int i = 0; i < orgs.length; i++)
        {
            orgs[i] = listInfo.orgInfoToList.get(i).org_name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, orgs);
        create_org.setAdapter(adapter);
        // Seeds org_id from the first organization so it holds a value before the spinner's
        // selection callback fires.
        org_id =listInfo.orgInfoToList.get(0).id;

        create_org.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                org_id = listInfo.orgInfoToList.get(position).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });


    }



    /**
     * Looks up every view, wires click targets to onClick, installs the spinner adapters and
     * cascading listeners, and sets the default radio and request-type choices.
     */
    private void initView()
    {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("发起活动");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        title = (EditText) findViewById(R.id.title);
        set_sponor = (TextView) findViewById(R.id.set_sponor);
        set_sponor.setText(sponor.org_name);
        set_sponor.setOnClickListener(this);

        des = (EditText) findViewById(R.id.des);
        create_org = (Spinner) findViewById(R.id.create_org);
        type = (LinearLayout) findViewById(R.id.type);
        person_range = (LinearLayout)findViewById(R.id.person_range);
        local_range = (LinearLayout)findViewById(R.id.local_range);
        org_range = (LinearLayout)findViewById(R.id.org_range);
        sponor_type= (LinearLayout) findViewById(R.id.sponor_type);
        sponor_types = (Spinner) findViewById(R.id.sponor_types);

        set_audience_range = (TextView) findViewById(R.id.set_audience_range);
        set_audience_range.setOnClickListener(this);

        audience_range = (Spinner) findViewById(R.id.audience_range);
        types = (Spinner) findViewById(R.id.types);

        types.setAdapter(new ArrayAdapter(this,
                R.layout.spinner_item, act_types));

        sponor_types.setAdapter(new ArrayAdapter(this,
                R.layout.spinner_item, spon_request_types));

        audience_range.setAdapter(new ArrayAdapter(this,
                R.layout.spinner_item, audience_ranges));

        // Shows the set_audience_range button only when the audience is limited to organizations
        // (1) or users (2); for everyone (0) there is nothing to pick.
        audience_range.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
               switch (position){
                   case 0:
                       set_audience_range.setVisibility(View.INVISIBLE);
                       break;
                   case 1:
                   case 2:
                       set_audience_range.setVisibility(View.VISIBLE);
                       break;
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        sponor_types.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Position 0 shows only the organization range and position 1 only the person
                // range; the region block stays hidden in both cases.
                switch (position){
                    case 0:
                        //机构
                        local_range.setVisibility(View.GONE);
                        person_range.setVisibility(View.GONE);
                        org_range.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        person_range.setVisibility(View.VISIBLE);
                        local_range.setVisibility(View.GONE);
                        org_range.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Defaults the request type to position 1, so commit sends AUTHORIZEBYMANAGER, and then
        // hides the sponor_type block along with the organization and region blocks.
        sponor_types.setSelection(1);
        sponor_type.setVisibility(View.GONE);
        org_range.setVisibility(View.GONE);
        local_range.setVisibility(View.GONE);

        // 地区 省
        province = (Spinner) findViewById(R.id.province);
        // 地区 市
        city = (Spinner) findViewById(R.id.city);
        // 地区 县
        town = (Spinner) findViewById(R.id.town);
        sponors= (Spinner) findViewById(R.id.sponors);

        range = (TextView) findViewById(R.id.range);
        persons_chosed = (TextView) findViewById(R.id.persons_chosed);



        clear = (TextView) findViewById(R.id.clear);
        clear_person = (TextView) findViewById(R.id.clear_person);
        start = (TextView) findViewById(R.id.start);
        end = (TextView) findViewById(R.id.end);


        start.setOnClickListener(this);
        clear_person.setOnClickListener(this);
        range.setOnClickListener(this);
        persons_chosed.setOnClickListener(this);

        end.setOnClickListener(this);
        clear.setOnClickListener(this);

        filename = (TextView) findViewById(R.id.filename);
        commit_button = (Button) findViewById(R.id.commit_button);
        choosefile = (TextView) findViewById(R.id.choosefile);

        commit_button.setOnClickListener(this);
        choosefile.setOnClickListener(this);
        yes = (RadioButton) findViewById(R.id.yes);
        no = (RadioButton) findViewById(R.id.no);
        // The two radio buttons are kept exclusive by hand: checking one unchecks the other and
        // sets state to 1 for yes or 2 for no.
        yes.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    no.setChecked(false);
                    state = 1;
                }
            }
        });
        no.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    yes.setChecked(false);
                    state = 2;
                }
            }
        });
        // Runs after both listeners are registered, so state starts at 1.
        yes.setChecked(true);

        pAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, provinces);
        province.setAdapter(pAdapter);
        // A province change rebuilds the city spinner, and through the city listener the town
        // spinner too. Position 0 gives both a single 不限 entry; any other position p loads
        // cities[p-1] with 不限 prepended.
        province.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                provinceIndex = position;
                if(position==0){
                    cAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                            R.layout.spinner_item,new String[]{"不限"});
                    city.setAdapter(cAdapter);
                    city.setSelection(0, true);
                    tAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                            R.layout.spinner_item,new String[]{"不限"});
                    town.setAdapter(tAdapter);
                    town.setSelection(0, true);
                }else{
                    if(isfirst){
                        cityNames = getNewArray(cities[provinceIndex-1]);
                        cAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                                R.layout.spinner_item,cityNames);
                        city.setAdapter(cAdapter);
                        // On the first pass the previously stored cityIndex is restored (0 on a
                        // fresh screen); later changes reset the city to 0.
                        city.setSelection(cityIndex, true);

                    }else{
                        cityNames = getNewArray(cities[provinceIndex-1]);
                        cAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                                R.layout.spinner_item,cityNames);
                        city.setAdapter(cAdapter);
                        city.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Mirrors the province listener one level down: city 0 gives the town a single 不限 entry,
        // and city c>0 loads districts[provinceIndex-1][c-1] padded with 不限.
        city.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                cityIndex = position;
                if(position==0){
                    tAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                            R.layout.spinner_item,new String[]{"不限"});
                    town.setAdapter(tAdapter);
                    town.setSelection(0, true);
                }else{
                    if(isfirst){
                        townNames = getNewArray(districts[provinceIndex-1][cityIndex-1]);
                        tAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                                R.layout.spinner_item,townNames);
                        town.setAdapter(tAdapter);
                        town.setSelection(townIndex, true);
                        // Cleared only after the first nonzero city, so later province and city
                        // changes reset the lower spinners to their first entry.
                        isfirst=false;
                    }else{
                        townNames = getNewArray(districts[provinceIndex-1][cityIndex-1]);
                        tAdapter = new ArrayAdapter<String>(CreateActivityBySponorUI.this,
                                R.layout.spinner_item,townNames);
                        town.setAdapter(tAdapter);
                        town.setSelection(0);
                        // Fills the region strings directly here as well, with the town set to
                        // entry 0, which is the padded 不限.
                        provinceS=provinces[provinceIndex].trim();
                        cityS=cityNames[cityIndex].trim();
                        townS=townNames[0].trim();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Turns the three indexes into the region strings commit sends. Example: provinceIndex 3,
        // cityIndex 2, townIndex 0 gives provinces[3], cityNames[2] and townNames[0], the padded
        // 不限; province 0 or city 0 forces 不限 below it.
        town.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                townIndex = position;
                // These strings stay null until the town or city listener assigns them, and commit
                // sends whatever they hold.
                provinceS=provinces[provinceIndex].trim();

                if(provinceIndex==0){
                    cityS="不限";
                    townS="不限";
                }else{
                    cityS=cityNames[cityIndex].trim();
                    if(cityIndex==0){
                        townS="不限";
                    }else{
                        townS=townNames[townIndex].trim();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // UI事件统一监听实现
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            case R.id.end:
                // start and end hold the chosen times as text; checkIsOK and commit read them
                // straight from these views.
                Utils.setTime((TextView) v, this);
                break;

            case R.id.start:
                Utils.setTime((TextView) v, this);
                break;

            case R.id.range:
                Intent intent2 = new Intent(this, ActReportGetOrgUI.class);
                // The chosen organization comes back under request code 4 with result code 2 and
                // is merged into orgs in onActivityResult.
                startActivityForResult(intent2,  4);
                break;
            case R.id.clear:
                // Empties only the picked organization list and its label; the audience lists are
                // untouched.
                orgs.clear();
                range.setText("");
                break;

            case R.id.choosefile:
                Intent intent = new Intent(this, FolderActivity.class);
                // The picked document path comes back with result code 1 as a filepath extra.
                intent.putExtra("only_doc", true);
                startActivityForResult(intent, 1);
                break;

            case R.id.commit_button:
                commit();
                break;

            case R.id.persons_chosed:
                // The picked user comes back under request code 3 with result code 2 and is added
                // to players if new.
                Intent i = new Intent(this, SearchPersonUI.class);
                startActivityForResult(i, 3);
                break;

            case R.id.clear_person:
                // Empties the picked user list and its label, so the next commit sends an empty
                // userIds.
                players.clear();
                persons_chosed.setText("");
                break;

            case R.id.set_sponor:
                // The sponsor comes back under request code 7 with result code 2 as an info extra.
                Intent intent5 = new Intent(this, GetSponorOrgUI.class);
                startActivityForResult(intent5, 7);
                break;

            case R.id.set_audience_range:
                // Position 1 edits the organization audience (flag 2, request 6); any other
                // position, which in practice is 2 because the button is hidden at 0, edits the
                // user audience (flag 1, request 5). The current list goes along so it can be
                // edited, not rebuilt.
                if(audience_range.getSelectedItemPosition()==1){
                    TLog.log("org_for_range="+org_for_range);
                    Intent intent3 = new Intent(this, AudienceRangeListUI.class);
                    intent3.putExtra("info",org_for_range);
                    intent3.putExtra("flag",2);
                    startActivityForResult(intent3, 6);
                }else{
                    TLog.log("persons_for_range="+persons_for_range);
                    Intent intent3 = new Intent(this, AudienceRangeListUI.class);
                    intent3.putExtra("info",persons_for_range);
                    intent3.putExtra("flag",1);
                    startActivityForResult(intent3, 5);
                }

                break;
            case R.id.back:
                this.finish();
                break;

        }
    }

    boolean isOk = false;

    //提交活动信息

    private void commit() {
        // Validation comes first; if any check fails, checkIsOK has already shown a toast and
        // nothing is sent.
        if (checkIsOK()) {
            RequestParams params = new RequestParams();
            params.put("activityInfos.location_province", provinceS);
            params.put("activityInfos.location_city",cityS);
            params.put("activityInfos.location_town", townS);

            // 标记为赞助活动
            params.put("isSponsorship",
                    Boolean.valueOf(true));
            // isSponsorship is always true here, and the sponsor id comes from the default or
            // picked sponor.
            params.put("activitySponsorship.sponsorshipId", sponor.id);
            params.put("activityInfos.activity_title", title.getText().toString());
            params.put("activityInfos.activity_organizer", org_id);
            // The limitType index and the switch below both use the audience_range position, so
            // the type and its limitString always agree.
            params.put("limitType",limit_types[audience_range.getSelectedItemPosition()]);
            switch (audience_range.getSelectedItemPosition()){
                case 0:
                    //所有人
                    break;
                case 1:
                    //机构
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append("");
                    // Joins organization ids with commas and no trailing comma, so ids 5 and 9
                    // give "5,9". checkIsOK has already ensured the list is non-empty for this
                    // branch.
                    for(int i=0;i<org_for_range.orgInfoList.size();i++){
                        if(i!=org_for_range.orgInfoList.size()-1){
                            sb2.append(org_for_range.orgInfoList.get(i).id+",");
                        }else{
                            sb2.append(""+org_for_range.orgInfoList.get(i).id);
                        }
                    }
                    params.put("limitString",sb2.toString());
                    break;
                case 2:
                    //用户
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append("");
                    // Joins user_stag values the same way, e.g. stags a and b give "a,b".
                    for(int i=0;i<persons_for_range.userInfos.size();i++){
                        if(i!=persons_for_range.userInfos.size()-1){
                            sb1.append(persons_for_range.userInfos.get(i).user_stag+",");
                        }else{
                            sb1.append(persons_for_range.userInfos.get(i).user_stag);
                        }
                    }
                    params.put("limitString",sb1.toString());
                    break;
            }

            params.put("activityInfos.start_time", start.getText().toString());
            params.put("activityInfos.end_time", end.getText().toString());
            params.put("activityInfos.activity_recommend", des.getText().toString());
            params.put("activityInfos.state", state);
            params.put("activityInfos.acticityType", "LISTEN");
            // Maps the request-type position to its server value, so position 1 gives
            // AUTHORIZEBYMANAGER.
            params.put("activitySponsorship.applyState",spon_request_applyStates[sponor_types.getSelectedItemPosition()]);
            StringBuffer buffer = new StringBuffer();
            buffer.append("");
            // Unlike the limit strings, every user_stag is followed by a comma, so players a and b
            // give "a,b," and no players give an empty string.
            if(players.size()>0){
                for(int i=0;i<players.size();i++){
                    buffer.append(players.get(i).user_stag+",");
                }
            }
            params.put("userIds",buffer.toString());
            try
            {
                // RequestParams.put throws FileNotFoundException when the file does not exist; the
                // request is then abandoned with the missing-document toast.
                params.put("uploadFile", file);

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                ToastUtils.show( "您还没有选择活动详情文档");
                return;
            }
            // AsyncHttpResponseHandler calls onFinish after either onSuccess or onFailure, so a
            // network failure shows its own toast followed by the failure toast from onFinish.
            SokeApi.loadData("insertActivityInfo.html", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(final int arg0, Header[] headers, byte[] responseBody2)
                        {
                            try
                            {
                                if (Utils.isOK(responseBody2))
                                {
                                    // A response counts as success only when Utils.isOK accepts
                                    // the body; parse errors leave insertOK false.
                                    insertOK = true;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish()
                        {
                            super.onFinish();
                            if (insertOK)
                            {
                                // Result code 3 tells the calling screen that an activity was
                                // created before this screen closes.
                                setResult(3);
                                finish();
                            }
                            else
                            {
                                ToastUtils.show("发起活动失败");
                            }
                        }

                        @Override
                        public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error)
                        {
                            ToastUtils.show("网络异常");
                        }
                    });
        }

    }

    /**
     * Runs the checks in order and stops at the first failure, showing its toast: title, file,
     * start time, end time, sponsor, the audience list for the chosen limit, then the times
     * against now and each other, then the description. It returns true only when every check
     * passes.
     */
    private boolean checkIsOK() {
        boolean isOK = false;
        if (TextUtils.isEmpty(title.getText().toString())) {
            ToastUtils.show( "您还没填写活动主题");
        } else if (file == null) {
            ToastUtils.show( "您还没有选择活动详情文档");
        } else if(TextUtils.isEmpty(start.getText().toString())) {
            ToastUtils.show( "您还没选择起始时间");
        } else if(TextUtils.isEmpty(end.getText().toString())) {
            ToastUtils.show( "您还没选择截止时间");
        }
        else if(sponor==null){
            ToastUtils.show("您还没选择赞助商");
        }else if(audience_range.getSelectedItemPosition()==2&&(persons_for_range.userInfos==null||persons_for_range.userInfos.size()==0)){
            ToastUtils.show("您还没有设置听众范围");
        }else if(audience_range.getSelectedItemPosition()==1&&(org_for_range.orgInfoList==null||org_for_range.orgInfoList.size()==0)){
            ToastUtils.show("您还没有设置听众范围");
        }
        else
        {
            String currentTime = StringUtils.getCurTimeStr();
            // A negative difference from now to the start rejects a start already in the past, and
            // a negative difference from start to end rejects an end before the start.
            long difK = StringUtils.calDateDifferent(currentTime, start.getText().toString());
            long difS = StringUtils.calDateDifferent(start.getText().toString(), end.getText().toString());
            TLog.log("currentTime="+currentTime);
            if (difK < 0)
            {
                ToastUtils.show("活动时间需要设置为当前时间之后");
            }
            else if (difS < 0)
            {
                ToastUtils.show( "截止时间需要设置为起始时间之后");
            }
            else if(TextUtils.isEmpty(des.getText().toString()))
            {
                ToastUtils.show( "您还没有填写活动简介");
            }
            else
            {
                isOK = true;
            }
        }
        return isOK;
    }

    /**
     * Each branch checks its own request and result code pair and keeps its result in a field that
     * commit or the labels read later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 接收选择的文件路径
        if (resultCode == 1 && data != null)
        {
            // This branch checks only resultCode 1 and not the request code, so any child screen
            // returning 1 with data is treated as a file pick and must carry a filepath.
            file_path = data.getStringExtra("filepath");
            file = new File(file_path);
            filename.setText(file.getName());
        }

        if (requestCode == 3 && resultCode == 2 && data != null)
        {
            try
            {
                BasicUserToList user = (BasicUserToList) data
                        .getSerializableExtra("user");
                // A user whose user_stag is already in players is rejected with a toast, so
                // players holds no duplicate stags.
                boolean canAdd = true;
                for (int i = 0; i < players.size(); i++)
                {
                    if (user.user_stag.equals(players.get(i).user_stag))
                    {
                        canAdd = false;
                        break;
                    }
                }

                if (canAdd)
                {
                    players.add(user);
                    showPlayer();
                }
                else
                {
                    ToastUtils.show("该用户已选择");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        if (requestCode == 4 && resultCode == 2 && data != null)
        {
            try
            {
                OrgInfoList org = (OrgInfoList) data
                        .getSerializableExtra("info");
                boolean canAdd = true;
                for (int i = 0; i < orgs.size(); i++)
                {
                    // Organizations are compared by numeric id, so the same id picked twice is
                    // rejected.
                    if(org.id==orgs.get(i).id){
                        canAdd = false;
                        break;
                    }
                }

                if (canAdd)
                {
                    orgs.add(org);
                    showOrg();
                }
                else
                {
                    ToastUtils.show("该机构已选择");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        if (requestCode == 7 && resultCode == 2 && data != null)
        {
            try
            {

                // If the result has no info extra, sponor becomes null and the setText that
                // follows throws into the catch; checkIsOK then blocks commit with its sponsor
                // message.
                sponor = (OrgInfoList) data
                        .getSerializableExtra("info");
                set_sponor.setText(sponor.org_name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        if (requestCode == 5 && resultCode == 5 && data != null)
        {
            // Replaces the whole user audience with the edited list; the result must use code 5
            // for both request and result.
            persons_for_range = (SharePersonInfo)data.getSerializableExtra("info");
        }
        if (requestCode == 6 && resultCode == 6 && data != null)
        {
            // Replaces the whole organization audience, which requires code 6 for both request and
            // result.
            org_for_range = (OrgListInfo)data.getSerializableExtra("info");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the players' display names joined by commas with no trailing comma; an empty list
     * clears the label.
     */
    private void showPlayer() {

        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<players.size();i++){
            if(i!=players.size()-1){
                buffer.append(players.get(i).display_name+",");
            }else{
                buffer.append(players.get(i).display_name);
            }
        }
        persons_chosed.setText(buffer.toString());

    }

    /**
     * Shows the picked organizations' names in range, joined the same way as showPlayer.
     */
    private void showOrg() {

        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<orgs.size();i++){
            if(i!=orgs.size()-1){
                buffer.append(orgs.get(i).org_name+",");
            }else{
                buffer.append(orgs.get(i).org_name);
            }
        }
        range.setText(buffer.toString());

    }

    /**
     * Copies oldArr one slot to the right behind a 不限 entry, so {"A","B"} becomes {"不限","A","B"};
     * this shift is why the spinner listeners subtract 1 from positions before indexing cities and
     * districts.
     */
    private String[] getNewArray(String[] oldArr) {
        String[] newArr = new String[oldArr.length+1];
        newArr[0]="不限";
        for(int i=0;i<newArr.length-1;i++){
            newArr[i+1]=oldArr[i];
        }
        return newArr;
    }

}
