/*
 * An Android screen that shows the signed-in user's profile and lets them edit it: name, sex,
 * phone, birth date, region, email, introduction and head picture. getLayoutId runs first: it
 * opens the region database, reads the "auth" extra and takes the user object from GlobleContext.
 * initBarTint then binds the views, builds the date spinners and calls setInfo to fill them.
 * setInfo also starts a thread that loads the region tree into static lists and signals a Handler
 * to arm the picker. Dialog edits go into fields and are sent only when the save button is
 * pressed, after any cropped picture is uploaded. When "auth" is true, email, phone, sex, region
 * and birth date are locked.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jock.pickerview.RegionInfo;
import com.jock.pickerview.dao.DBManager;
import com.jock.pickerview.dao.RegionDAO;
import com.jock.pickerview.view.OptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.live.LiveCreatBean;
import com.belrador.shiyouhui.utils.BirthdayUtil;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人设置
 */
public class PersonalSettings extends BaseActivity implements
        View.OnClickListener {
    /**
     * Set by setInfo to whether the stored birth year is divisible by 4, for example 1992 gives
     * true. It chooses days2 over days1 as the day table.
     */
    boolean isRun;
    /**
     * 用来获取数据库数据
     */
    private DBManager dbHelper;

    /**
     * 头像
     */
    private LinearLayout head;
    /**
     * 用户名
     */
    private LinearLayout username;
    /**
     * 性别
     */
    private LinearLayout sex;
    /**
     * 电话
     */
    private LinearLayout phone;
    /**
     * 出生日期
     */
    private LinearLayout birth;
    /**
     * 地区
     */
    private LinearLayout local;
    /**
     * 邮箱
     */
    private LinearLayout email;
    /**
     * Shows the head picture from three sources: the cached file in setInfo, the cropped bitmap in
     * showResizeImage, and the server URL in loadHeadIcon.
     */
    private ImageView mImageHeader;
    /**
     * 个性签名
     */
    private EditText description;
    /**
     * pickerview得到地址选择器
     */
    private OptionsPickerView pvOptions;

    /**
     * 如果加载太慢了则禁止点击
     */

    private boolean getInfoReady = false;



    /**
     * Created only in uploadPic when a photo exists, and dismissed in that upload's onFinish.
     */
    private ProgressDialog progressDialog;
    /**
     * 显示城市
     */
    private TextView tvOptions;

    /**
     * Region lists are static, so they are shared by every instance and kept once loaded.
     * provinces stays null until the first load.
     */
    static ArrayList<RegionInfo> provinces;
    /**
     * cities.get(i) holds the cities of provinces.get(i). The picker and onOptionsSelect both rely
     * on this index alignment.
     */
    static ArrayList<ArrayList<RegionInfo>> cities = new ArrayList<ArrayList<RegionInfo>>();
    /**
     * towns.get(i).get(j) holds the towns of cities.get(i).get(j). These lists start empty and are
     * never null, so the loader's null check in effect tests provinces alone.
     */
    static ArrayList<ArrayList<ArrayList<RegionInfo>>> towns = new ArrayList<ArrayList<ArrayList<RegionInfo>>>();





    /**
     * Shared user object. A successful save writes the edited values back into its basicUserTo.
     */
    private com.belrador.shiyouhui.bean.UserInfo info;
    private com.belrador.shiyouhui.bean.UserInfo.BasicUserTo userInfo;
    private String introduction;
    /**
     * Defaults to 男 and keeps that value when the stored sex is null or empty.
     */
    private String sexual = "男";

    /**
     * Copies the stored profile into the views and edit fields, turns the stored birth date into
     * spinner indexes, and starts loading the region tree. It must run after initSpinner and the
     * findViewById calls, because it uses year, username, tvOptions and the other views.
     */
    @SuppressLint("NewApi")
    protected void setInfo() {
        //具体信息
        userInfo = info.basicUserTo;

        real_name = userInfo.display_name;
        // When display_name equals user_stag, no name has been set, so the label stays blank.
        // real_name still holds that value and is sent as nick_name on save unless setName
        // replaces it.
        if (userInfo.user_stag.equals(userInfo.display_name)){//没名字
            ((TextView) username.getChildAt(1)).setText("");
        }else {
            ((TextView) username.getChildAt(1)).setText(real_name);
        }


        if (userInfo.sex != null && !"".equals(userInfo.sex)) {
            sexual = userInfo.sex;
        }
        // If a crop was saved to the cached path earlier, it is shown at once, before
        // loadHeadIcon's network result arrives.
        if (file.exists() ){//已存在
            Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
            mImageHeader.setImageDrawable(drawable);
        }

        ((TextView) sex.getChildAt(1)).setText(sexual);

        tel = userInfo.phone;
        ((TextView) phone.getChildAt(1)).setText(tel);

        birth_date = userInfo.birth_date;

        // The stored value may carry a time part, which split("T")[0] drops. For example,
        // "1990-05-07T00:00:00" becomes "1990-05-07" and then birthSets {"1990","05","07"}.
        if (!TextUtils.isEmpty(birth_date)) {
            birth_date = birth_date.split("T")[0];
            birthSets = birth_date.split("-");


            // Finds the index of the birth year in years by trimmed comparison. If no entry
            // matches, birthY keeps its previous value (0 at start).
            for (int i = 0; i < years.length; i++) {
                if (years[i].trim().equals(birthSets[0])) {
                    birthY = i;
                    if (Integer.valueOf(birthSets[0].trim())%4==0){
                        isRun = true;
                    }else {
                        isRun = false;
                    }
                    break;
                }
            }
            // Matches the month part against trimmed entries, so "05" matches only an entry that
            // trims to "05".
            for (int i = 0; i < months.length; i++) {
                if (months[i].trim().equals(birthSets[1])) {
                    birthM = i;
                    break;
                }
            }

            // days is a per-month table of day strings, and days[birthM] is the row searched
            // below. It must be chosen before the spinners read it.
            if (isRun){
                days = BirthdayUtil.getInstance().days2;
            }else {
                days = BirthdayUtil.getInstance().days1;
            }
            for (int i = 0; i < days[birthM].length; i++) {
                if (days[birthM][i].trim().equals(birthSets[2])) {
                    birthD = i;
                    break;
                }
            }
        } else {
            // 如果为空则按第一个年份取天数
            birth_date = "";
            // With no stored date, the day table follows the first year in years. birthY, birthM
            // and birthD stay 0, and birthSets keeps its default {"1950","01","01"} until the user
            // picks a date.
            if (Integer.valueOf(years[0].trim().trim())%4==0){
                days = BirthdayUtil.getInstance().days2;
            }else {
                days = BirthdayUtil.getInstance().days1;
            }

        }

        // While isFirst is true, the year listener fills the month spinner, and the month listener
        // then fills the day spinner from days. So days must already be set here.
        yAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, years);
        year.setAdapter(yAdapter);
        year.setSelection(birthY, true);

        mail = userInfo.mail;
        ((TextView) email.getChildAt(1)).setText(mail);

        introduction = userInfo.introduction;
        description.setText(introduction);


		/*
         * 显示地区信息
		 */

        String location = "";
        // Starting the save fields at the stored values means a save without using the picker
        // sends the location back unchanged.
        province = userInfo.location_province;
        town = userInfo.location_town;
        city = userInfo.location_city;
        // Parts are joined with no separator. The city is skipped when it equals the province, and
        // the town is added only when the city is non-null.
        if (userInfo.location_province != null) {
            location += userInfo.location_province;
            if (userInfo.location_city != null) {
                if(!userInfo.location_province.equals(userInfo.location_city)){
                    location += userInfo.location_city;
                }
                if (userInfo.location_town != null) {
                    location += userInfo.location_town;
                }
            }
        }
        tvOptions.setText(location);
        // The picker is built before the loader thread starts, so the handler always finds
        // pvOptions set.
        pvOptions = new OptionsPickerView(this);


    /*
         * 得到地址选择器的值
     */
        //1.加载本地数据库数据
        //获得省份信息
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locking on the class stops two instances from filling the static lists at once.
                // A later instance finds provinces set and only signals the handler.
                synchronized (PersonalSettings.class) {
                if (provinces != null && cities != null && towns != null) {
                    // 已经拿到数据不用重复执行拿了
                    handler.sendEmptyMessage(0x123);
                    return;
                }
                // Loads the top level, then each entry's children, then each child's children.
                // Each nested list is appended in its parent's order so the three levels line up.
                provinces = (ArrayList<RegionInfo>) RegionDAO
                        .getProvencesOrCity(1);

                for (RegionInfo r : provinces) {
                    cities.add((ArrayList<RegionInfo>) RegionDAO
                            .getProvencesOrCityOnParent(r.getId()));
                }
                for (ArrayList<RegionInfo> provinceCities : cities) {
                    ArrayList<ArrayList<RegionInfo>> provinceTowns = new ArrayList<ArrayList<RegionInfo>>();
                    for (RegionInfo r : provinceCities) {
                        ArrayList<RegionInfo> cityTowns = (ArrayList<RegionInfo>) RegionDAO
                                .getProvencesOrCityOnParent(r.getId());


                        provinceTowns.add(cityTowns);
                    }

                    towns.add(provinceTowns);
                }
                // The handler does not read the message code; any message arms the picker.
                handler.sendEmptyMessage(0x123);
                }

            }
        }).start();

        pvOptions.setTitle("选择城市");
        pvOptions
                .setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    // The three positions index the aligned lists. The picked names replace
                    // province, city and town for saving, and the label joins them with no
                    // separator.
                    @Override
                    public void onOptionsSelect(int options1, int option2,
                                                int options3) {
                        // 返回的分别是三个级别的选中位置
                        String tx = provinces.get(options1).getPickerViewText()
                                + cities.get(options1).get(option2)
                                .getPickerViewText()
                                + towns.get(options1).get(option2).get(options3)
                                .getPickerViewText();
                        province = provinces.get(options1).getPickerViewText();
                        city = cities.get(options1).get(option2)
                                .getPickerViewText();
                        town = towns.get(options1).get(option2).get(options3)
                                .getPickerViewText();
                        tvOptions.setText(tx);
                    }
                });
    }

    /**
     * Created in a field initializer on the UI thread, so handleMessage runs there and may touch
     * pvOptions.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 三级联动效果
            pvOptions.setPicker(provinces, cities, towns, true);
            pvOptions.setCyclic(false, false, false);
            // The wheels open on the first entries, not on the stored location.
            pvOptions.setSelectOptions(0, 0, 0);
            // Only after this does a tap on the region row open the picker; before it, onClick
            // shows a loading toast.
            getInfoReady = true;
        };
    };
    /**
     * Called only from onClick, and only once getInfoReady is true.
     */
    public void setLocation() {
        pvOptions.show();
    }

    /**
     * 是否为已认证用户
     */
    boolean auth;



    /**
     * Year and month labels come from the BirthdayUtil singleton, and the spinners show these
     * arrays directly.
     */
    private String[] years = BirthdayUtil.getInstance().years;
    private String[] months = BirthdayUtil.getInstance().months;
    /**
     * Null until setInfo picks a table. The spinner listeners index into it, so they must not fire
     * before setInfo.
     */
    private String[][] days = null;
    private Spinner year, month, day;
    private ArrayAdapter<String> yAdapter, mAdapter, dAdapter;
    /**
     * Indexes into years, months and days[birthM] for the current date. The day listener also uses
     * birthM to pick the month's row.
     */
    int birthY, birthM, birthD;

    /**
     * Wires the three date spinners. Their listeners keep birthSets, the date that will be saved,
     * in step with the user's choices.
     */
    private void initSpinner() {

        year = (Spinner) findViewById(R.id.year);
        month = (Spinner) findViewById(R.id.month);
        day = (Spinner) findViewById(R.id.day);

        year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {


                // The first call comes from setInfo's selection and restores the stored month.
                // Later calls mean the user changed the year, so the day table is reselected, the
                // month is reset to 0 and the day list is rebuilt for the first month.
                if (isFirst) {
                    mAdapter = new ArrayAdapter<String>(PersonalSettings.this,
                            R.layout.spinner_item, months);
                    month.setAdapter(mAdapter);
                    month.setSelection(birthM, true);
                } else {
                    // Leap test is year % 4 == 0. For example, "2000" and "1996" pick days2, and
                    // "1999" picks days1.
                    if (Integer.valueOf(years[position].trim()) % 4 == 0) {
                        // 闰年
                        days = BirthdayUtil.getInstance().days2;
                    } else {
                        days = BirthdayUtil.getInstance().days1;
                    }

                    // Records the chosen year in birthSets, the array that toUpdateUserInfo joins
                    // into the saved date.
                    birthSets[0] = years[position].trim();
                    month.setSelection(0);
                    dAdapter = new ArrayAdapter<String>(PersonalSettings.this,
                            R.layout.spinner_item, days[0]);
                    day.setAdapter(dAdapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {


                // isFirst is shared with the year listener and cleared only here. After the stored
                // day is restored, every later event takes the user path.
                if (isFirst) {

                    dAdapter = new ArrayAdapter<String>(PersonalSettings.this,
                            R.layout.spinner_item, days[birthM]);
                    day.setAdapter(dAdapter);
                    day.setSelection(birthD, true);
                    isFirst = false;
                } else {
                    // The month is recorded and birthM is updated before the day list is rebuilt,
                    // so the day listener reads the same row.
                    birthSets[1] = months[position].trim();

                    birthM = position;
                    dAdapter = new ArrayAdapter<String>(PersonalSettings.this,
                            R.layout.spinner_item, days[birthM]);
                    day.setAdapter(dAdapter);
                    day.setSelection(0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // For example, birthM 1 and position 28 in days2 store the 29th entry of the
                // second row.
                birthSets[2] = days[birthM][position].trim();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        // Authenticated users cannot change the date, so birthSets keeps the stored values.
        if (auth) {
            year.setEnabled(false);
            month.setEnabled(false);
            day.setEnabled(false);
        }
    }
    /**
     * Holds {year, month, day} strings, joined with "-" on save. For example, the defaults give
     * "1950-01-01".
     */
    private String[] birthSets = {"1950", "01", "01"};
    private String birth_date;

    private RelativeLayout title_bar;

    /**
     * Overridden to do all view setup. Title-bar child 1 is labelled 保存, and children 1 and 2 both
     * route their taps to onClick.
     */
    @Override
    protected void initBarTint() {
        super.initBarTint();
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("个人设置");
        ((TextView) title_bar.getChildAt(1)).setText("保存");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        // Must come before setInfo, which sets the year spinner's adapter and selection.
        initSpinner();
        tvOptions = (TextView) findViewById(R.id.tvOptions);

        head = (LinearLayout) findViewById(R.id.head);
        mImageHeader = (ImageView) findViewById(R.id.head_icon);
        username = (LinearLayout) findViewById(R.id.username);
        sex = (LinearLayout) findViewById(R.id.sexal);
        phone = (LinearLayout) findViewById(R.id.phone);
        birth = (LinearLayout) findViewById(R.id.birth);
        local = (LinearLayout) findViewById(R.id.local);
        email = (LinearLayout) findViewById(R.id.email);
        head.setOnClickListener(this);
        username.setOnClickListener(this);
        sex.setOnClickListener(this);
        phone.setOnClickListener(this);
        local.setOnClickListener(this);
        email.setOnClickListener(this);
        description = (EditText) findViewById(R.id.description);

        // Row labels come from a string array in order. It needs at least seven entries, one for
        // each of the seven rows.
        String[] sets = getResources().getStringArray(R.array.personal_settings);

        ((TextView) head.getChildAt(0)).setText(sets[0]);
        ((TextView) username.getChildAt(0)).setText(sets[1]);
        ((TextView) sex.getChildAt(0)).setText(sets[2]);
        ((TextView) phone.getChildAt(0)).setText(sets[3]);
        ((TextView) birth.getChildAt(0)).setText(sets[4]);
        ((TextView) local.getChildAt(0)).setText(sets[5]);
        ((TextView) email.getChildAt(0)).setText(sets[6]);

        //初始化默认信息
        setInfo();

        // The server picture is requested when the user has a user_stag and isfirst is still true.
        if (info.basicUserTo.user_stag != null ){
            if (isfirst){//第一次加载
                loadHeadIcon(info.basicUserTo.user_stag);
            }
        }
    }


    /**
     * Separate from isFirst, which is used by the spinners; this flag gates only loadHeadIcon.
     */
    boolean isfirst = true;

    /**
     * Runs before any view exists. Besides returning the layout, it opens the database (closed in
     * onDestroy), reads the "auth" extra and takes the shared user info.
     */
    @Override
    public int getLayoutId() {

        dbHelper = new DBManager(this);
        dbHelper.openDatabase();
        auth = getIntent().getBooleanExtra("auth", false);
        info = GlobleContext.getInstance().getInfo();
        if (info != null && info.basicUserTo != null
                && "person.jpg".equals(info.basicUserTo.personPic)) {//如果用户没有上传头像
            // A user still on the default "person.jpg" gets a six-character random name plus
            // ".jpeg", for example "aZ3k9Q.jpeg". A 150 by 150 cut is then requested under that
            // name.
            String picName = getRandomString(6, STRING_SCOPE) + ".jpeg";
            info.basicUserTo.personPic = picName;
            cutPic(150, 150);
        }

        return R.layout.personal_settings;
    }

    boolean isFirst = true;
    /**
     * 62 characters; getRandomString picks each output character uniformly from this set.
     */
    public static final String STRING_SCOPE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";//随机图片名的字符集

    /**
     * Dispatches taps. Protected rows first check auth, and the region row also waits for
     * getInfoReady.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email:
                if (!auth) {
                    setEmail();
                } else {
                    ToastUtils.show("已认证用户不能修改");
                }
                break;
            case R.id.phone:
                if (!auth) {
                    setPhone();

                } else {
                    ToastUtils.show("已认证用户不能修改");
                }
                break;
            case R.id.head:
                setIcon();
                break;

            case R.id.local:
                if(!auth){
                    if (getInfoReady) {
                        setLocation();
                    } else {
                        ToastUtils.show("城市列表加载中..");
                    }
                } else {
                    ToastUtils.show("已认证用户不能修改");
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:
                // With a cropped photo, saving goes through uploadPic, whose onFinish calls
                // saveChange whether the upload succeeded or not. Without one, the fields are
                // saved directly.
                if (photo != null) {
                    uploadPic(base);//把图片上传了
                } else {
                    saveChange();
                }
                break;
            case R.id.username:
                setName();
                break;
            case R.id.sexal:
                if (!(auth)) {
                    setSex();
                } else {
                    ToastUtils.show("已认证用户不能修改");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示照相框
     */
    private String[] pickPhoto = new String[] { "拍摄", "相册" };// 点了头像显示这个框框

    /**
     * Request codes let onActivityResult tell the gallery, camera and crop results apart.
     */
    private static final int IMAGE_REQUEST_CODE = 0;// 跳转到相册

    private static final int IMAGE_PHOTO_CODE = 1;// 跳转到相机

    private static final int RESIZE_REQUEST_CODE = 2;// 裁剪图片

    /**
     * Offers camera or gallery. Either choice ends in resizeImage through onActivityResult.
     */
    private void setIcon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择");
        builder.setItems(pickPhoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 1 is the second item, 相册, so it opens the gallery. Index 0 starts the
                // camera, which writes to the cached path.
                if (which == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            null);
                    intent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                } else {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(file));
                    startActivityForResult(intent, IMAGE_PHOTO_CODE);
                }
            }
        });
        builder.show();

    }

    /**
     * Results are handled only when resultCode is RESULT_OK. The gallery returns a Uri in data,
     * while the camera wrote to the cached path, so that path's Uri is cropped instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    resizeImage(data.getData());
                    break;
                case IMAGE_PHOTO_CODE:
                    // 需要外部存储SDcard
                    resizeImage(Uri.fromFile(file));
                    break;
                case RESIZE_REQUEST_CODE:
                    // The crop returns the bitmap inline, as requested by return-data in
                    // resizeImage.
                    if (data != null) {
                        showResizeImage(data);
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Non-null once a crop has returned. It decides whether saving uploads a picture first.
     */
    private Bitmap photo;

    /**
     * PNG bytes of photo, Base64-encoded by uploadPic.
     */
    private byte[] base = null;

    /**
     * One result Intent reused by upload and save, carrying the "setIcon" and "real_name" extras.
     */
    private Intent data = new Intent();

    /**
     * Shows the cropped bitmap and saves it as a PNG to the cached path so setInfo can show it
     * later. It then encodes the bitmap again in memory for upload.
     */
    @SuppressLint("NewApi")
    private void showResizeImage(Intent data) {
        Bundle extras = data.getExtras();

        if (extras != null) {
            photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(photo);
            mImageHeader.setImageDrawable(drawable);
            //相片转成png 保存
            if (photo != null) {
                OutputStream stream = null;
                try {
                    //判断父目录是否存在
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // Deleting first means the stream writes into a new file rather than an
                    // existing one.
                    file.delete();//每次先删除
                    stream = new FileOutputStream(file);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Compresses the bitmap a second time, into memory, giving the bytes that save
                // will upload.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                base = baos.toByteArray();
            }

        }
    }
    /**
     * Asks the server to cut an x by y region from origin (0,0) of the picture named by personPic.
     * The response is not read. It is called at startup with 150 by 150 and after an upload with
     * the bitmap's size.
     */
    private void cutPic(int x,int y) {
        RequestParams params = new RequestParams();
        params.put("image.height", y);
        params.put("image.width", x);
        params.put("image.x", 0);
        params.put("image.y", 0);

        String picId = info.basicUserTo.personPic;
        params.put("personPic",picId);

        SokeApi.loadData("cutPic.html", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }

    /**
     * 返回一个定长的随机字符串(只包含大小写字母、数字)
     *
     * @param length
     *            随机字符串长度
     * @param scope
     *            随机字符串基
     * @return 随机字符串
     */
    public  String getRandomString(int length,String scope) {
        // Each call makes a new Random. nextInt(scope.length()) requires a non-empty scope, and
        // length 0 returns an empty string.
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(scope.length());
            sb.append(scope.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Posts the picture as Base64 text with the user's user_stag. It sends an extra key made of
     * "user_stag" plus that value, with an empty value.
     */
    private void uploadPic(byte[] base) {

        if (photo != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在上传...");
            progressDialog.show();
        }
        RequestParams picParams = new RequestParams();
        // Base64.DEFAULT inserts a line break every 76 output characters.
        picParams.put("base64", Base64.encodeToString(base, Base64.DEFAULT));
        picParams.put("user_stag" + info.basicUserTo.user_stag, "");
        picParams.put("user_stag", info.basicUserTo.user_stag);
        SokeApi.loadData("uploadPic.html", picParams,
                new AsyncHttpResponseHandler() {
                    // Per-request flag, so the crop in onFinish runs only after a successful
                    // upload.
                    private boolean uploaded = false;

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        uploaded = true;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        ToastUtils.show("上传失败");

                    }

                    @Override
                    public void onFinish() {
                        // The dialog exists here because uploadPic is called only when photo is
                        // non-null.
                        progressDialog.dismiss();
                        super.onFinish();
                        if (photo != null && uploaded) {
                            cutPic(photo.getWidth(), photo.getHeight());//对头像进行裁剪
                            data.putExtra("setIcon", true);
                        }

                        // setResult is called again by the later save on success, and that call
                        // replaces the result set here.
                        if (getIntent().getBooleanExtra("fromLogin", false)) {
                            setResult(2, data);
                        } else {
                            setResult(1, data);
                        }
                        saveChange();

                    }
                });
    }


    /**
     * 高清裁剪
     */
    private void resizeImage(Uri uri) {
        // Asks for a 1:1 crop scaled to 150 by 150, returned inline in the result Intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESIZE_REQUEST_CODE);
    }



    /**
     * Single cached head-picture path, shared by camera output, the saved crop and the display in
     * setInfo.
     */
    private File file = new File(DownloadUtils.getCacheHeaderPath());

    /**
     * 获得URI
     */
    protected Uri getImageUri() {
        // 用来存image的
        if (file.exists()) {
            // Removes an existing file, otherwise creates one. The Uri is returned in both cases.
            file.delete();
        } else {
            // 创建文件
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return Uri.fromFile(file);
    }

    /**
     * 检查是否有 SDCard
     */
    protected boolean isSdcardExisting() {
        // True only for MEDIA_MOUNTED, so storage mounted read-only gives false.
        final String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Starts empty, then takes the stored phone in setInfo. It changes afterwards only through
     * checkNum.
     */
    private String tel = "";

    /**
     * province, town and city hold the location to save, set from the stored profile and then by
     * the picker.
     */
    private String province;

    private String town;

    private String city;

    /**
     * 保存地址信息
     */
    private void saveChange() {
        if (province==null){//没来的及初始化地址
        }
        // The update runs whatever the value of province.
        toUpdateUserInfo();

    }

    /**
     * Sends the fields, not the views, except the introduction, which is read and trimmed from the
     * EditText here. For example, birthSets {"1990","05","07"} is sent as "1990-05-07".
     */
    private void toUpdateUserInfo() {
        introduction = description.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("detailUser.birth_date", birthSets[0] + "-" + birthSets[1]
                + "-" + birthSets[2]);
        params.put("detailUser.introduction", introduction);
        params.put("detailUser.location_city", city);
        params.put("detailUser.location_province", province);
        params.put("detailUser.location_town", town);
        params.put("detailUser.mail", mail);
        params.put("detailUser.nick_name", real_name);
        params.put("detailUser.sex", sexual);
        params.put("phone", tel);
        SokeApi.loadData("redifyUserDetails.html", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            // On success the values are written back into the shared user info,
                            // result 2 carries real_name, and the screen closes.
                            if (Utils.isOK(responseBody)) {
                                info.basicUserTo.birth_date = birthSets[0]
                                        + "-"
                                        + birthSets[1]
                                        + "-"
                                        + birthSets[2];
                                info.basicUserTo.display_name = real_name;
                                info.basicUserTo.sex = sexual;
                                info.basicUserTo.location_province = province;
                                info.basicUserTo.location_town = town;
                                info.basicUserTo.location_city = city;
                                info.basicUserTo.mail = mail;
                                info.basicUserTo.introduction = introduction;
                                info.basicUserTo.phone = tel;
                                data.putExtra("real_name", real_name);
                                setResult(2, data);
                                finish();
                            } else {
                                ToastUtils.show("保存失败");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after both success and failure, so authenticated users
                        // leave the screen even when the save failed.
                        super.onFinish();//无论成功还是失败都会执行
                        // 返回数据
                        data.putExtra("real_name", real_name);
                        if (auth) {
                            finish();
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
     * Email to save. It starts as the stored value and changes only when checkEmail gets state 2.
     */
    private String mail;

    /**
     * Opens a dialog prefilled from the email label.
     */
    private void setEmail() {
        final EditText editText = new EditText(this);
        editText.setText(((TextView) email.getChildAt(1)).getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置邮箱");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mail = editText.getText().toString();
                // The server check runs only when the address differs from the stored one. The
                // label and the address to save change only when the server reports state 2.
                if (! (mail.equals(info.basicUserTo.mail)))
                    checkEmail(mail);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(editText);
        builder.create().show();
    }

    /**
     * Checks the format locally with StringUtils.isEmail, then asks the server. Only state 2
     * accepts the address; any other state is reported as already registered. JSON errors are only
     * printed.
     */
    private void checkEmail(final String mail) {
        if (!StringUtils.isEmail(mail)) {
            ToastUtils.show("邮箱格式不正确");
        } else {
            RequestParams params = new RequestParams("mail", mail);

            SokeApi.loadData("checkMailName.html", params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            if (statusCode == 200) {
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(
                                            responseBody));
                                    int state = jsonObject.getInt("state");
                                    if (state == 2) {
                                        PersonalSettings.this.mail = mail;
                                        ((TextView) email.getChildAt(1))
                                                .setText(mail);
                                    } else {
                                        ToastUtils.show("该邮箱已被注册");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtils.show("网络异常");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            ToastUtils.show("网络异常");
                        }
                    });
        }

    }

    /**
     * Opens a dialog prefilled with the current tel field.
     */
    private void setPhone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置手机");
        final EditText editText = new EditText(this);
        editText.setText(tel);//加载默认值
        builder.setView(editText);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String tel = editText.getText().toString().trim();
                // The server check runs only for a number different from the stored one. The label
                // and the number to save update only after it passes.
                if (! (tel.equals(info.basicUserTo.phone)))//与原先不一样的值才回去检查
                    checkNum(tel);
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Accepts 11 digits starting with 13, 14, 15, 17, 18 or 19, where 15 may not be followed by 4.
     * For example, "13812345678" passes, while "15412345678" and "16012345678" fail.
     */
    private void checkNum(final String tel) {
        Pattern p = Pattern
                .compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$");
        final Matcher m = p.matcher(tel);
        if (!m.matches()) {
            ToastUtils.show("手机号码不正确");
        } else {
            RequestParams check_phone = new RequestParams();
            check_phone.put("phone", tel);
            SokeApi.loadData("checkPhone.html", check_phone,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            String result = new String(responseBody);
                            int state;
                            try {
                                state = new JSONObject(result).getInt("state");
                                // State 0 means a server error and 1 means the number is taken.
                                // Any other value accepts the number into tel and the label.
                                switch (state) {
                                    case 0:// 服务器异常
                                        TLog.log("验证手机号服务器异常");
                                        ToastUtils.show("服务器错误");
                                        break;
                                    case 1:// 手机号被使用
                                        ToastUtils.show("手机号已注册");
                                        break;
                                    default:// 手机号没有被使用
                                        PersonalSettings.this.tel = tel;
                                        ((TextView) phone.getChildAt(1))
                                                .setText(tel);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            ToastUtils.show("服务器错误");
                        }
                    });
        }

    }

    /**
     * The list preselects 男 when the label reads 男, otherwise index 1. A choice updates sexual and
     * the label at once and closes the dialog.
     */
    private void setSex() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置性别");

        final String[] s = new String[] { "男", "女" };
        builder.setSingleChoiceItems(
                s,
                s[0].equals(((TextView) sex.getChildAt(1)).getText()) ? 0
                        : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexual = s[which];
                        ((TextView) sex.getChildAt(1)).setText(sexual);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private String real_name;

    private void setName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置昵称");
        final EditText editText = new EditText(this);
        // Prefilled from the stored real_name field, not from display_name or the current
        // real_name field.
        editText.setText(info.basicUserTo.real_name);
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                // Utils.checkName decides validity. Only a valid name replaces real_name and the
                // label.
                if (Utils.checkName(name)) {
                    real_name = name;
                    ((TextView) username.getChildAt(1)).setText(real_name);
                } else {
                    ToastUtils.show("昵称必须为2-4位中文");
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in getLayoutId.
        dbHelper.closeDatabase();
        super.onDestroy();
    }

    /**
     * Looks the user up by user_stag and shows the first returned userPic through ImageLoader. If
     * that step throws, for example on an empty list, it falls back to the personPic in
     * GlobleContext. Other states and network failures leave the picture as it was.
     */
    private void loadHeadIcon(String sokoNo){
        RequestParams params = new RequestParams();
        params.put("user_stags",sokoNo);
        SokeApi.loadData("getBasicUserInfoByUserStags", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String response = new String(responseBody);
                        Gson gson = new Gson();
                        LiveCreatBean liveCreatBean = gson.fromJson(response, LiveCreatBean.class);
                        // The reply is parsed with Gson into LiveCreatBean, and only state "1"
                        // updates the image.
                        if (liveCreatBean.state.equals("1")){
                            try {
                                String iconUrl = liveCreatBean.basicUserToList.get(0).userPic;
                                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(iconUrl),
                                        mImageHeader);
                            }catch (Exception e){
                                com.belrador.shiyouhui.bean.UserInfo.BasicUserTo userInfo1 = GlobleContext.getInstance().getInfo().basicUserTo;

                                ImageLoader.getInstance().displayImage(
                                        ApiHttpClient.getAbsoluteApiUrl(userInfo1.personPic),
                                        mImageHeader);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
    }



}
