/*
 * Collects the fields of a new evaluation activity, lets the user write a rich-text description
 * with uploaded images and videos, and posts everything to the server. On start it fetches the
 * grade and subject names and the user's organizations. It also loads the province, city and
 * district tree on a background thread into static lists, and a handler then makes the location
 * picker usable. Popups and child screens write the user's choices into shared fields and lists.
 * createEvaAct checks them, flattens them into a parameter map plus repeatable "value=field"
 * entries, and posts on a worker thread. create_handler reads the reply and opens the detail
 * screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jock.pickerview.RegionInfo;
import com.jock.pickerview.dao.DBManager;
import com.jock.pickerview.dao.RegionDAO;
import com.jock.pickerview.view.OptionsPickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FormFile;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.OrgListInfo.OrgInfoList;
import com.belrador.shiyouhui.bean.UserInfo.BasicUserTo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioRecorderUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.view.ObservableScrollView;
import com.belrador.shiyouhui.ui.view.ObservableScrollView.ScrollViewListener;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.PictureHelper;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ThreadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;
import com.belrador.shiyouhui.utils.pics2co.SocketHttpRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 顶层发表评课活动界面
 *
 */
public class CreateActivityUI extends BaseActivity implements OnClickListener {

    private RelativeLayout title_bar;
    private TextView commit;//提交
    private EditText name;//活动名称
    /**
     * Children 0..2 are labelled unlimited, document and video; createEvaAct maps the checked id
     * to NOTLIMIT, DOC or VIDEO.
     */
    private RadioGroup file_limit;//文件限制
    private EditText limit_nums;//报名人数限制
    private EditText remuneration;//报酬
    /**
     * Set together with province and town only by the location picker callback; while null,
     * createEvaAct sends "不限" for each.
     */
    private String city;//指定上课城市
    private String town;
    private String province;
    private TextView end_time;//投稿截至时间
    private TextView location;//活动区域限制
    private Spinner org;//发布机构选择
    /**
     * Shown only while the range group has its second button checked.
     */
    private LinearLayout local_range;
    /**
     * Shown only while the range group has its third button checked; its label lists the
     * organizations chosen on the audience range screen.
     */
    private LinearLayout org_range;
    private RadioGroup range_limit;
    private TextView set_audience_range;
    private TextView org_selected;
    private ObservableScrollView sv;
    /**
     * Toolbar in the page flow; editor_control1 is a copy of it that is shown when the page
     * scrolls past it, and both sets of buttons route to the same onClick cases.
     */
    private LinearLayout editor_control;
    private LinearLayout editor_control1;
    private View bold;
    private View bold1;
    private View underline;
    private View underline1;
    private View text_color1;
    private View text_color;
    private View text_size;
    private View text_size1;
    private View photo;
    private View photo1;
    private View video;
    private View video1;
    private RichEditor act_discription;//活动描述
    private PopupWindow set_text_color;
    private PopupWindow set_text_size;
    private RelativeLayout choice;
    private TextView tv1;
    private TextView tv2;
    private TextView cancel;
    private PopupWindow choice_pop;
    private GridView selects;
    private CheckBox show_evaer;
    private CheckBox show_player;
    private TextView set_end_time;
    private TextView grade_select;
    private TextView sub_select;
    private TextView set_subject_range;
    private TextView set_grade_range;
    /**
     * One popup shared by the grade and subject selection; selectsAdapter.for_sub decides which
     * list it edits and which label the close button fills.
     */
    private PopupWindow mul_select_pop;
    private SelectsAdapter selectsAdapter;
    private TextView tv;

    /**
     * Grades and subjects the user has checked; the adapter's checkbox listener adds and removes
     * entries and createEvaAct requires both to be non-empty.
     */
    private List<String> grade_selects = new ArrayList<String>();
    private List<String> sub_selects = new ArrayList<String>();
    /**
     * Backing list of selectsAdapter, cleared and refilled from grades or subjects each time the
     * popup is opened.
     */
    private List<String> select_strings = new ArrayList<String>();
    /**
     * Empty until getMaterialAllInfo succeeds, so opening the grade or subject popup before then
     * shows an empty grid.
     */
    private String[] grades = new String[0];
    private String[] subjects = new String[0];
    private ProgressDialog dialog;
    private OptionsPickerView pvOptions;
    /**
     * Set only by handler once the picker has its data; the location click is ignored with a toast
     * until then.
     */
    private boolean getInfoReady = false;
    /**
     * Ten swatch colors; color_picker turns color1..color10 into indexes 0..9 of this array, so
     * the array and the swatch views must stay the same length.
     */
    private String[] colors = {"#C10000", "#FF4C40", "#920783", "#FF9C00", "#407600", "#408080",
            "#0070C1", "#004080", "#808080", "#000000"};
    /**
     * Starts with a null orgInfoList; replaced by the object returned from the audience range
     * screen under request code 6.
     */
    private OrgListInfo org_for_range = new OrgListInfo();
    /**
     * Organizations offered in the spinner; the spinner's selected position indexes straight into
     * this list both at submit and in create_handler.
     */
    private List<OrgInfoList> orgList = new ArrayList<OrgInfoList>();
    private DBManager dbHelper;
    private BasicUserTo basicUserTo;
    /**
     * Region tree kept in static fields so it outlives one screen: item1 holds provinces, item2
     * the cities of each province at the same index, and item3 the districts of each city, indexed
     * [province][city].
     */
    static ArrayList<ArrayList<ArrayList<RegionInfo>>> item3 = new ArrayList<ArrayList<ArrayList<RegionInfo>>>();
    static ArrayList<ArrayList<RegionInfo>> item2 = new ArrayList<ArrayList<RegionInfo>>();
    static ArrayList<RegionInfo> item1;
    /**
     * Default camera output file under the download root. Gallery images are resolved into a
     * separate local path.
     */
    private String path = DownloadUtils.DOWNLOAD_ROOTPATH + "/cache/public_act_edit_cach.png";
    /**
     * Shows the evaluation deadline; createEvaAct requires it to be set and not before end_time.
     */
    private TextView act_end_time;//活动结束时间
    private TextView set_act_end_time;//活动时间设置

    /**
     * Runs on the main thread after the region thread finishes; it ignores msg.what and hands the
     * three static lists to the picker.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            //解析省市区的联动数据
            pvOptions.setPicker(item1, item2, item3, true);
            // 设置三级均不循环
            pvOptions.setCyclic(false, false, false);
            // 设置默认选中的三级项目
            pvOptions.setSelectOptions(0, 0, 0);
            // Only after this flag is set does a tap on the location field open the picker.
            getInfoReady = true;
        }

        ;
    };

    @Override
    public int getLayoutId() {
        // Starts the grade and subject request and opens the region database while the layout id
        // is being supplied.
        getMaterialAllInfo();
        dbHelper = new DBManager(CreateActivityUI.this);
        dbHelper.openDatabase();
        basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
        return R.layout.create_eva_activity_ui;
    }

    /**
     * Fills grades and subjects from the server reply; on a bad reply, an exception or a network
     * failure both arrays keep their previous values.
     */
    public void getMaterialAllInfo() {
        SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (Utils.isOK(responseBody)) {
                        MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody, MaterialAllInfo.class);
                        // Arrays are sized from the reply, so each grade and subject keeps the
                        // server's order; for two grades the loop writes grades[0] and grades[1].
                        grades = new String[materialAllInfo.teachingBookGrades.size()];
                        for (int i = 0; i < grades.length; i++) {
                            grades[i] = materialAllInfo.teachingBookGrades.get(i).grade;
                        }

                        subjects = new String[materialAllInfo.teachingBookSubjects.size()];
                        for (int i = 0; i < subjects.length; i++) {
                            subjects[i] = materialAllInfo.teachingBookSubjects.get(i).subject;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
            }
        });
    }

    /**
     * Builds every view, popup and listener of the screen, starts the region loading thread and
     * requests the organization list.
     */
    @SuppressLint("NewApi")
    protected void initBarTint() {
        super.initBarTint();
        // Shared busy dialog for the submit and the two upload requests; it cannot be cancelled,
        // so it stays up until a handler or onFinish dismisses it.
        dialog = new ProgressDialog(CreateActivityUI.this);
        dialog.setMessage("正在提交...");
        dialog.setCancelable(false);
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("发起活动");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        commit = (TextView) findViewById(R.id.commit);
        name = (EditText) findViewById(R.id.name);
        show_evaer = (CheckBox) findViewById(R.id.show_evaer);
        show_player = (CheckBox) findViewById(R.id.show_player);
        remuneration = (EditText) findViewById(R.id.remuneration);
        ((View) remuneration.getParent()).setVisibility(View.INVISIBLE);
        limit_nums = (EditText) findViewById(R.id.limit_nums);
        location = (TextView) findViewById(R.id.location);
        grade_select = (TextView) findViewById(R.id.grade_select);
        sub_select = (TextView) findViewById(R.id.sub_select);
        set_subject_range = (TextView) findViewById(R.id.set_subject_range);
        set_grade_range = (TextView) findViewById(R.id.set_grade_range);
        org_selected = (TextView) findViewById(R.id.org_selected);
        set_audience_range = (TextView) findViewById(R.id.set_audience_range);
        set_end_time = (TextView) findViewById(R.id.set_end_time);
        end_time = (TextView) findViewById(R.id.end_time);
        act_end_time = (TextView) findViewById(R.id.act_end_time);
        set_act_end_time = (TextView) findViewById(R.id.set_act_end_time);
        org = (Spinner) findViewById(R.id.org);

        // setMidText hides the characters at index 1 and 2 of these two labels.
        setMidText((TextView) findViewById(R.id.sub_title));
        setMidText((TextView) findViewById(R.id.grade_title));

        local_range = (LinearLayout) findViewById(R.id.local_range);
        org_range = (LinearLayout) findViewById(R.id.org_range);
        file_limit = (RadioGroup) findViewById(R.id.file_limit);
        ((RadioButton) file_limit.getChildAt(0)).setText("不限");
        ((RadioButton) file_limit.getChildAt(1)).setText("文档");
        ((RadioButton) file_limit.getChildAt(2)).setText("视频");
        ((RadioButton) file_limit.getChildAt(0)).setChecked(true);
        range_limit = (RadioGroup) findViewById(R.id.range_limit);
        ((RadioButton) range_limit.getChildAt(0)).setText("不限");
        ((RadioButton) range_limit.getChildAt(1)).setText("指定区域");
        ((RadioButton) range_limit.getChildAt(2)).setText("指定机构");
        ((RadioButton) range_limit.getChildAt(0)).setChecked(true);
        range_limit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The buttons are matched by the ids rb1, rb2 and rb3, the same ids the file type
                // switch in createEvaAct uses.
                switch (checkedId) {
                    case R.id.rb1:
                        local_range.setVisibility(View.GONE);
                        org_range.setVisibility(View.GONE);
                        break;
                    case R.id.rb2:
                        local_range.setVisibility(View.VISIBLE);
                        org_range.setVisibility(View.GONE);
                        break;
                    case R.id.rb3:
                        local_range.setVisibility(View.GONE);
                        org_range.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        sv = (ObservableScrollView) findViewById(R.id.sv);
        editor_control = (LinearLayout) findViewById(R.id.editor_control);
        editor_control1 = (LinearLayout) findViewById(R.id.editor_control1);
        // Shows the floating toolbar copy once the page scrolls past the inline toolbar, and hides
        // it on the way back.
        sv.setScrollViewListener(new ScrollViewListener() {
            // State of the listener itself, so it persists across scroll events of this one view.
            private boolean floatingHidden = true;
            private int position;

            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
                                        int oldy) {
                if (floatingHidden) {
                    // The toolbar's top is read lazily on the first scroll event, when layout has
                    // run; a value of 0 means not yet measured. If the toolbar really sits at top
                    // 0 it is read again on each event.
                    if (position == 0) {
                        position = editor_control.getTop();
                        TLog.log("getTop=" + position);
                    }
                    // Example: with the toolbar top at 600, scrolling to y 650 shows the copy; at
                    // exactly y 600 the copy is shown and then hidden again in the same call,
                    // since the second check also holds.
                    if (y >= position) {
                        editor_control1.setVisibility(View.VISIBLE);
                        ((CheckBox) bold1).setChecked(((CheckBox) bold).isChecked());//联动设置
                        ((CheckBox) underline1).setChecked(((CheckBox) underline).isChecked());//联动设置
                        floatingHidden = false;
                    }
                }
                if (!floatingHidden) {
                    if (y <= position) {
                        editor_control1.setVisibility(View.INVISIBLE);
                        floatingHidden = true;
                    }
                }
            }
        });
        // These lookups run after the scroll listener is set, but the listener only reads them
        // when a scroll happens, by which time they are assigned.
        bold = findViewById(R.id.bold);
        underline = findViewById(R.id.underline);
        text_color = findViewById(R.id.text_color);
        text_size = findViewById(R.id.text_size);
        photo = findViewById(R.id.photo);
        video = findViewById(R.id.video);
        bold1 = findViewById(R.id.bold1);
        underline1 = findViewById(R.id.underline1);
        text_color1 = findViewById(R.id.text_color1);
        text_size1 = findViewById(R.id.text_size1);
        photo1 = findViewById(R.id.photo1);
        video1 = findViewById(R.id.video1);
        act_discription = (RichEditor) findViewById(R.id.act_discription);
        WebSettings settings = act_discription.getSettings();
        settings.setSupportZoom(true); // 设置是否支持缩放
        settings.setBuiltInZoomControls(true); //支持放大缩小
        settings.setDisplayZoomControls(false);//隐藏缩放工具

        // Starts the editor at size 3, the same value size_picker uses for normal.
        act_discription.setFontSize(3);
        act_discription.setEditorHeight(100);
        // Editor width follows the display width read from the window manager.
        act_discription.setEditorWidth(getWindowManager().getDefaultDisplay().getWidth());
        act_discription.setPadding(16, 16, 16, 48);
        act_discription.setPlaceholder("活动详细描述");
        underline.setOnClickListener(this);
        bold.setOnClickListener(this);
        text_color.setOnClickListener(this);
        text_size.setOnClickListener(this);
        photo.setOnClickListener(this);
        video.setOnClickListener(this);
        underline1.setOnClickListener(this);
        bold1.setOnClickListener(this);
        text_color1.setOnClickListener(this);
        text_size1.setOnClickListener(this);
        photo1.setOnClickListener(this);
        video1.setOnClickListener(this);
        set_end_time.setOnClickListener(this);
        set_act_end_time.setOnClickListener(this);

        location.setOnClickListener(this);
        set_audience_range.setOnClickListener(this);
        set_grade_range.setOnClickListener(this);
        set_subject_range.setOnClickListener(this);
        commit.setOnClickListener(this);

        // Builds the color popup; each swatch gets its background from colors and shares the
        // single color_picker listener.
        LinearLayout text_color_chioces = (LinearLayout) View.inflate(this,
                R.layout.public_activity_editor_text_color, null);
        View color1 = text_color_chioces.findViewById(R.id.color1);
        View color2 = text_color_chioces.findViewById(R.id.color2);
        View color3 = text_color_chioces.findViewById(R.id.color3);
        View color4 = text_color_chioces.findViewById(R.id.color4);
        View color5 = text_color_chioces.findViewById(R.id.color5);
        View color6 = text_color_chioces.findViewById(R.id.color6);
        View color7 = text_color_chioces.findViewById(R.id.color7);
        View color8 = text_color_chioces.findViewById(R.id.color8);
        View color9 = text_color_chioces.findViewById(R.id.color9);
        View color10 = text_color_chioces.findViewById(R.id.color10);
        color1.setBackgroundColor(Color.parseColor(colors[0]));
        color2.setBackgroundColor(Color.parseColor(colors[1]));
        color3.setBackgroundColor(Color.parseColor(colors[2]));
        color4.setBackgroundColor(Color.parseColor(colors[3]));
        color5.setBackgroundColor(Color.parseColor(colors[4]));
        color6.setBackgroundColor(Color.parseColor(colors[5]));
        color7.setBackgroundColor(Color.parseColor(colors[6]));
        color8.setBackgroundColor(Color.parseColor(colors[7]));
        color9.setBackgroundColor(Color.parseColor(colors[8]));
        color10.setBackgroundColor(Color.parseColor(colors[9]));
        color1.setOnClickListener(color_picker);
        color2.setOnClickListener(color_picker);
        color3.setOnClickListener(color_picker);
        color4.setOnClickListener(color_picker);
        color5.setOnClickListener(color_picker);
        color6.setOnClickListener(color_picker);
        color7.setOnClickListener(color_picker);
        color8.setOnClickListener(color_picker);
        color9.setOnClickListener(color_picker);
        color10.setOnClickListener(color_picker);
        set_text_color = new PopupWindow(text_color_chioces, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        set_text_color.setFocusable(true);
        set_text_color.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup can dismiss it, together
        // with setOutsideTouchable.
        set_text_color.setBackgroundDrawable(new BitmapDrawable());

        LinearLayout text_size_chioces = (LinearLayout) View.inflate(this,
                R.layout.public_activity_editor_text_size, null);
        TextView big = (TextView) text_size_chioces.findViewById(R.id.big);
        TextView normal = (TextView) text_size_chioces.findViewById(R.id.normal);
        TextView small = (TextView) text_size_chioces.findViewById(R.id.small);
        big.setOnClickListener(size_picker);
        normal.setOnClickListener(size_picker);
        small.setOnClickListener(size_picker);
        set_text_size = new PopupWindow(text_size_chioces, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        set_text_size.setFocusable(true);
        set_text_size.setOutsideTouchable(true);
        set_text_size.setBackgroundDrawable(new BitmapDrawable());

        // Shared source chooser for photos and videos; showChoice sets its two labels and which
        // listener handles them before each display.
        choice = (RelativeLayout) View.inflate(CreateActivityUI.this, R.layout.public_activity_editor_pic, null);
        tv1 = (TextView) choice.findViewById(R.id.from_photo);
        tv2 = (TextView) choice.findViewById(R.id.from_sd);
        cancel = (TextView) choice.findViewById(R.id.cancel);

        choice_pop = new PopupWindow(choice, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        choice_pop.setFocusable(true);
        choice_pop.setOutsideTouchable(true);
        choice_pop.setBackgroundDrawable(new BitmapDrawable());

        View mul_select_pop_view = View.inflate(CreateActivityUI.this, R.layout.mul_select_pop, null);
        selects = (GridView) mul_select_pop_view.findViewById(R.id.list);
        selectsAdapter = new SelectsAdapter(select_strings, CreateActivityUI.this);
        selects.setAdapter(selectsAdapter);
        tv = (TextView) mul_select_pop_view.findViewById(R.id.tv);
        mul_select_pop_view.findViewById(R.id.close).setOnClickListener(mul_select_pop_listener);
        // The popup root also goes to mul_select_pop_listener, but that listener acts only on the
        // close id, so taps elsewhere do nothing.
        mul_select_pop_view.setOnClickListener(mul_select_pop_listener);
        mul_select_pop = new PopupWindow(mul_select_pop_view, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mul_select_pop.setFocusable(true);
        mul_select_pop.setOutsideTouchable(true);
        mul_select_pop.setBackgroundDrawable(new BitmapDrawable());

        // 选项选择器
        pvOptions = new OptionsPickerView(CreateActivityUI.this);

        // 后台加载省市区三级数据，已加载过则直接使用
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locking on the class keeps two instances from filling the shared static lists at
                // once.
                synchronized (CreateActivityUI.class) {
                // item2 and item3 are created at class load, so in practice only item1 still being
                // null triggers a load; the tree is then built once per process and later screens
                // reuse it.
                if (item1 == null || item2 == null || item3 == null) {
                    item1 = (ArrayList<RegionInfo>) RegionDAO.getProvencesOrCity(1);
                    // For each province the cities under its id are appended, so item2.get(i)
                    // belongs to item1.get(i).
                    for (RegionInfo provenceInfo : item1) {
                        item2.add((ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(provenceInfo.getId()));
                    }
                    // For each city the districts under its id are collected into one list per
                    // province, giving item3.get(p).get(c) for city c of province p.
                    for (ArrayList<RegionInfo> cityInfos : item2) {
                        ArrayList<ArrayList<RegionInfo>> t = new ArrayList<ArrayList<RegionInfo>>();
                        for (RegionInfo districtInfo : cityInfos) {
                            ArrayList<RegionInfo> q = (ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(districtInfo.getId());
                            t.add(q);
                        }
                        item3.add(t);
                    }

                    // Both branches send the same message, so the handler runs whether the data
                    // were just built or were already there.
                    handler.sendEmptyMessage(291);

                } else {
                    handler.sendEmptyMessage(291);
                }
                }
            }
        }).start();

        // 设置标题
        pvOptions.setTitle("选择城市");
        // 设置选中回调
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = item1.get(options1).getPickerViewText()
                        + item2.get(options1).get(option2).getPickerViewText()
                        + item3.get(options1).get(option2).get(options3).getPickerViewText();
                // Each level is looked up again with the same indexes the picker returned.
                province = item1.get(options1).getPickerViewText();
                city = item2.get(options1).get(option2).getPickerViewText();
                town = item3.get(options1).get(option2).get(options3).getPickerViewText();
                location.setText(tx);
            }
        });

        getMyOrgList();
    }

    /**
     * Sets a span of color 0, which is fully transparent, over the characters at index 1 and 2, so
     * they keep their space but cannot be seen; the text must be at least three characters long.
     */
    private void setMidText(TextView tv) {
        String text = tv.getText().toString();
        SpannableStringBuilder sp = new SpannableStringBuilder(text);
        sp.setSpan(new ForegroundColorSpan(0), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sp);
    }

    /**
     * Loads the organizations the user has joined, up to 999 in one page, and fills the publisher
     * spinner with those the current user may use.
     */
    private void getMyOrgList() {
        RequestParams params = new RequestParams("page.perPageCount", 999);
        SokeApi.loadData("getMyJoinOrgInfoWithPowerList", params, new AsyncHttpResponseHandler() {

            // Holds the unfiltered reply before filtering; it belongs to this handler and is
            // filled in its onSuccess.
            private List<OrgInfoList> temp = new ArrayList<OrgInfoList>();

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (Utils.isOK(responseBody)) {
                        OrgListInfo orgListInfo = GsonUtils.fromJson(responseBody, OrgListInfo.class);
                        // orgList is cleared before refilling so that its positions match the new
                        // spinner adapter.
                        orgList.clear();
                        temp.addAll(orgListInfo.orgInfoToList);
                        String[] org_names;
                        int defaut = 0;
                        // When org_states is 1 and states is not "b", "a" or "f", only
                        // organizations whose state is 2 are kept; in every other case all
                        // returned organizations are offered.
                        if (basicUserTo.org_states == 1 && !"b".equals(basicUserTo.states) && !"a".equals(basicUserTo.states)
                                && !"f".equals(basicUserTo.states)) {
                            // 只保留 state 为 2 的机构
                            for (int i = 0; i < temp.size(); i++) {
                                if (temp.get(i).state == 2) {
                                    orgList.add(temp.get(i));
                                }
                            }
                        } else {
                            orgList.addAll(temp);
                        }
                        // Names are copied in orgList order, so spinner position i names
                        // orgList.get(i).
                        org_names = new String[orgList.size()];
                        for (int i = 0; i < orgList.size(); i++) {
                            org_names[i] = orgList.get(i).org_name;
                        }
                        org.setAdapter(new ArrayAdapter<String>(CreateActivityUI.this, R.layout.textview_normal, org_names));
                        // Selects the first entry; with an empty list, createEvaAct stops with a
                        // toast before it reads a position.
                        org.setSelection(defaut);
                    } else {
                        ToastUtils.show("获取机构列表失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("获取机构列表失败");
                }
            }

            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Opens the date and time dialog seeded with the current time in "yyyy-MM-dd HH:mm:ss" form;
     * the dialog writes the chosen value into the given text view.
     */
    @SuppressLint("SimpleDateFormat")
    private void setTime(final TextView textView) {
        long current_time = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = formatter.format(new Date(current_time));
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this,
                time);
        dateTimePicKDialog.dateTimePicKDialog(textView);
    }

    public void setLocation() {
        pvOptions.show();
    }

    @SuppressLint("NewApi")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.location:
                // The picker has no data until the region thread has finished, so the tap only
                // shows a loading toast before that.
                if (getInfoReady) {
                    setLocation();
                } else {
                    ToastUtils.show("城市列表加载中..");
                }
                break;
            case R.id.commit:
                createEvaAct();
                break;

            case R.id.set_audience_range:
                // The audience range screen gets the current selection and flag 2, and answers
                // under request code 6, handled in onActivityResult.
                Intent intent = new Intent(CreateActivityUI.this, AudienceRangeListUI.class);

                intent.putExtra("info", org_for_range);
                intent.putExtra("flag", 2);
                startActivityForResult(intent, 6);
                break;
            case R.id.set_grade_range:
                // for_sub is set before the list is refilled so that getView marks checked entries
                // from the matching list and the close button fills the matching label.
                selectsAdapter.for_sub = false;
                tv.setText("选择年级");
                // The shared backing list is replaced with the current grade names each time; if
                // grades is still empty the grid is empty.
                select_strings.clear();
                for (int i = 0; i < grades.length; i++) {
                    select_strings.add(grades[i]);
                }
                selectsAdapter.notifyDataSetChanged();
                mul_select_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
                break;
            case R.id.set_subject_range:
                selectsAdapter.for_sub = true;
                select_strings.clear();
                tv.setText("选择学科");
                for (int i = 0; i < subjects.length; i++) {
                    select_strings.add(subjects[i]);
                }
                selectsAdapter.notifyDataSetChanged();
                mul_select_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
                break;
            case R.id.set_end_time:
                setTime(end_time);
                break;
            case R.id.set_act_end_time:
                setTime(act_end_time);
                break;

            // Both toolbar copies share each action, so a press on either one has the same effect
            // on the editor.
            case R.id.bold:
            case R.id.bold1:
                setBold();
                break;

            case R.id.underline:
            case R.id.underline1:
                underLined();
                break;

            case R.id.text_color:
            case R.id.text_color1:
                // Both popups open below the pressed button, shifted 48dp to the left.
                set_text_color.showAsDropDown(v, -Utils.dip2px(CreateActivityUI.this, 48), 0);
                break;

            case R.id.text_size:
            case R.id.text_size1:
                set_text_size.showAsDropDown(v, -Utils.dip2px(CreateActivityUI.this, 48), 0);
                break;

            case R.id.photo:
            case R.id.photo1:
                showChoice("拍照", "从手机相册选择", pic_picker);
                break;

            case R.id.video:
            case R.id.video1:
                showChoice("录制", "从手机选择", video_picker);
                break;
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast; only when
     * every check passes does it build the request and post it off the main thread.
     */
    private void createEvaAct() {
        if (TextUtils.isEmpty(name.getText())) {
            ToastUtils.show("请填写活动主题");
        } else if (orgList.size() == 0) {
            ToastUtils.show("您没有任何可发起活动的机构");
        } else if (grade_selects.size() == 0) {
            ToastUtils.show("请选择年级");
        } else if (sub_selects.size() == 0) {
            ToastUtils.show("请选择学科");
        } else if (range_limit.getCheckedRadioButtonId() == R.id.rb3 &&
                org_for_range.orgInfoList == null) {
            ToastUtils.show("您还未选择机构");
        } else if (TextUtils.isEmpty(end_time.getText())) {
            ToastUtils.show("请设置投稿截止时间");
        } else {
            String currentTime = StringUtils.getCurTimeStr();
            TLog.log("当前时间：" + currentTime);
            // A negative result is treated as the second time lying before the first. So the
            // submission deadline must not be before now, and the evaluation deadline must
            // not be before the submission deadline.
            if (StringUtils.calDateDifferent(currentTime, end_time.getText().toString()) < 0) {
                ToastUtils.show("需选择当前时间之后的时间");
            } else if (TextUtils.isEmpty(act_end_time.getText())) {
                ToastUtils.show("请设置评课截止时间");
            } else if (StringUtils.calDateDifferent(end_time.getText().toString(), act_end_time.getText().toString()) < 0) {//结束评课时间不早于报名截止
                ToastUtils.show("评课截止时间不可在报名截止时间之前");
            } else {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("activity.title", name.getText().toString().trim());
                // The editor HTML is wrapped in one paragraph; a null result becomes an empty
                // paragraph.
                String act_discription_html = "<p>" + (act_discription.getHtml() == null ? "" : act_discription.getHtml()) + "</p>";
                TLog.log("desc=" + act_discription_html);
                params.put("activity.desc", act_discription_html);
                // Each space in the displayed time becomes "T", so a value in the dialog's
                // "yyyy-MM-dd HH:mm:ss" form turns into date, "T", time.
                params.put("activity.signEndTime", end_time.getText().toString().replace(" ", "T"));
                params.put("activity.evaluateEndTime", act_end_time.getText().toString().replace(" ", "T"));
                String file_type = "";
                switch (file_limit.getCheckedRadioButtonId()) {
                    case R.id.rb1:
                        file_type = "NOTLIMIT";
                        break;
                    case R.id.rb2:
                        file_type = "DOC";
                        break;
                    case R.id.rb3:
                        file_type = "VIDEO";
                        break;
                }
                params.put("activity.evaluateType", file_type);
                // Sent as typed, including an empty string when the field is left blank.
                params.put("activity.signLimitNum", limit_nums.getText().toString());
                params.put("activity.cost", remuneration.getText().toString());
                // Each checkbox is sent as "1" when checked and "0" otherwise.
                params.put("activity.makePublicJudges", show_evaer.isChecked() ? "1" : "0");
                params.put("activity.makePublicContestant", show_player.isChecked() ? "1" : "0");
                params.put("activity.locationProvince", province == null ? "不限" : province);
                params.put("activity.locationCity", city == null ? "不限" : city);
                params.put("activity.locationTown", town == null ? "不限" : town);
                String range_limit_type = "NOTLIMIT";
                // Safe to index here because the earlier check rejected an empty orgList.
                params.put("activity.orgId", orgList.get(org.getSelectedItemPosition()).id + "");//发起机构
                // 可重复的字段，格式为“值=字段名”
                final List<String> other_infos = new ArrayList<String>();
                switch (range_limit.getCheckedRadioButtonId()) {
                    case R.id.rb1:
                        range_limit_type = "NOTLIMIT";
                        break;
                    case R.id.rb2:
                        range_limit_type = "AREA";
                        break;
                    case R.id.rb3:
                        range_limit_type = "ORG";
                        // Only the organization range adds limit objects, one per chosen
                        // organization; the area range relies on the three location fields already
                        // in params.
                        for (int i = 0; i < org_for_range.orgInfoList.size(); i++) {
                            other_infos.add(org_for_range.orgInfoList.get(i).id + "=activity.limitObjs");
                        }
                        break;
                }
                for (int i = 0; i < sub_selects.size(); i++) {
                    other_infos.add(sub_selects.get(i) + "=activity.subjects");
                }
                for (int i = 0; i < grade_selects.size(); i++) {
                    other_infos.add(grade_selects.get(i) + "=activity.grades");
                }

                // Put after the switch, because the switch decides the type.
                params.put("activity.limitType", range_limit_type);

                dialog.show();
                // The post runs on a worker thread; replies and errors come back through
                // create_handler, which also dismisses the dialog.
                ThreadUtils.runInThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            List<FormFile[]> formFiles = new ArrayList<FormFile[]>();
                            // One empty FormFile array is passed, so the request carries no file
                            // parts.
                            formFiles.add(new FormFile[0]);
                            SocketHttpRequester.post(ApiHttpClient.getAbsoluteApiUrl("activity/evaluate/launch"),
                                    params, formFiles, create_handler, other_infos);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception is reported as message 1, which create_handler treats
                            // as a failure.
                            create_handler.sendEmptyMessage(1);
                        }

                    }
                });
            }
        }
    }

    /**
     * Reuses the one chooser popup for photos and videos by swapping its labels and the listener
     * of both options and of cancel before showing it.
     */
    private void showChoice(String item1, String item2, OnClickListener clickListenser) {
        tv1.setText(item1);
        tv2.setText(item2);
        tv1.setOnClickListener(clickListenser);
        tv2.setOnClickListener(clickListenser);
        cancel.setOnClickListener(clickListenser);
        // A tap on the dimmed area around the options closes the chooser.
        choice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                choice_pop.dismiss();
            }
        });
        choice_pop.showAtLocation(main, Gravity.CENTER, 0, 0);
    }

    private void underLined() {
        // Underline applies only while the editor has focus; otherwise the checkbox, already
        // toggled by the click, is toggled back on whichever toolbar copy is showing.
        if (main.findFocus() != null && main.findFocus().getId() == R.id.act_discription) {
            act_discription.setUnderline();
        } else {// CheckBox 点击时已自动切换，这里切回
            ((CheckBox) (editor_control1.getVisibility() == View.VISIBLE ? underline1 : underline)).toggle();
            ToastUtils.show("请先点击编辑处");
        }
    }

    /**
     * Same focus rule as underLined: bold goes to the editor only when it has focus, else the
     * visible checkbox is reset and a hint is shown.
     */
    private void setBold() {
        if (main.findFocus() != null && main.findFocus().getId() == R.id.act_discription) {
            act_discription.setBold();
        } else {// CheckBox 点击时已自动切换，这里切回
            ((CheckBox) (editor_control1.getVisibility() == View.VISIBLE ? bold1 : bold)).toggle();
            ToastUtils.show("请先点击编辑处");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is a gallery pick; its uri is turned into a file path, by PictureHelper on KitKat
        // and later, otherwise through a MediaStore DATA column query.
        if (requestCode == 2 && data != null) {
            Uri originalUri = data.getData();// 获得图片的uri
            // This local path shadows the field, so the gallery result never touches the camera
            // output path.
            String path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //优化版路径解析
                path = PictureHelper.getPath(this, originalUri);
            } else {
                //传统版路径解析
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                // With no cursor the method returns at once, so super.onActivityResult is not
                // called for this result.
                if (cursor == null) {
                    return;
                }
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            }

            File file = new File(path);
            TLog.log("path=" + path);
            TLog.log("file.exists()=" + file.exists());
            addImgInfo(file);
        }
        // Code 3 is the camera result; the picture was written to the path field, and the file is
        // uploaded only if it exists, which fails when the capture was cancelled because
        // pic_picker deleted any old file first.
        if (requestCode == 3) {
            File file = new File(path);
            TLog.log("path=" + path);
            TLog.log("file.exists()=" + file.exists());
            if (file.exists()) {
                addImgInfo(file);
            }
        }
        // Code 7 comes from the recorder and code 4 from the folder browser; both return the
        // chosen file under the "filepath" extra.
        if ((requestCode == 4 || requestCode == 7) && data != null) {
            String file_path = data.getStringExtra("filepath");
            File file = new File(file_path);
            TLog.log("path=" + file_path);
            TLog.log("file.exists()=" + file.exists());
            if (file.exists()) {
                addVedioInfo(file);
            }
        }
        // Code 6 needs result code 6 too; the returned names are joined with "，", so organizations
        // A, B and C show as "A，B，C".
        if (requestCode == 6 && resultCode == 6 && data != null) {
            org_for_range = (OrgListInfo) data.getSerializableExtra("info");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < org_for_range.orgInfoList.size(); i++) {
                if (i < org_for_range.orgInfoList.size() - 1) {
                    sb.append(org_for_range.orgInfoList.get(i).org_name + "，");
                } else {
                    sb.append(org_for_range.orgInfoList.get(i).org_name);
                }
            }
            org_selected.setText(sb.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the editor has focus, touches that reach the activity are passed to the editor
        // instead of the default handling.
        if (main.findFocus() != null && main.findFocus().getId() == R.id.act_discription) {
            return act_discription.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Grid adapter for the grade and subject popup; for_sub picks which shared selection list the
     * checkboxes read and edit.
     */
    class SelectsAdapter extends ListViewBaseAdapter {
        public boolean for_sub;

        public SelectsAdapter(List list, Context mContext) {
            super(list, mContext);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call, so a recycled view never carries an old
            // checkbox listener or checked state.
            View view = View.inflate(mContext, R.layout.mul_select_item, null);
            CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
            String value = (String) list.get(position);
            cb.setText(value);
            // The checked state is set before the listener is attached, so restoring it does not
            // add the value to the list a second time.
            if (for_sub) {
                if (sub_selects.contains(value)) {
                    cb.setChecked(true);
                }
            } else {
                if (grade_selects.contains(value)) {
                    cb.setChecked(true);
                }
            }
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (for_sub) {
                        if (isChecked) {
                            // Values come from select_strings at this position, the same list the
                            // adapter shows; unchecking removes the first equal entry.
                            sub_selects.add(select_strings.get(position));
                        } else {
                            sub_selects.remove(select_strings.get(position));
                        }
                    } else {
                        if (isChecked) {
                            grade_selects.add(select_strings.get(position));
                        } else {
                            grade_selects.remove(select_strings.get(position));
                        }
                    }
                }
            });
            return view;
        }
    }

    /*************
     * -------------------------------数据交换区----------------------------------
     ******************/
    Handler create_handler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            if (msg.what == 2) {
                String json = (String) msg.obj;
                TLog.log("json=" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String state = jsonObject.getString("state");
                    // Both state and id are required; a missing key throws and is reported as a
                    // failure.
                    int id = jsonObject.getInt("id");

                    if ("1".equals(state)) {
                        // Result code 5 tells the caller an activity was created, and the detail
                        // screen is opened as manager for the new id with the chosen organization.
                        CreateActivityUI.this.setResult(5);
                        Intent intent = new Intent(CreateActivityUI.this, ActivityDetailUI.class);
                        intent.putExtra("id", id);
                        intent.putExtra("manager", true);
                        intent.putExtra("org_id", orgList.get(org.getSelectedItemPosition()).id);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtils.show("发起失败");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发起失败");
                }
            } else {
                ToastUtils.show("发起失败");
            }
        }
    };


    /**
     * Uploads a picture as "upfile" and, on a "SUCCESS" state, inserts the returned url into the
     * editor as an image.
     */
    private void addImgInfo(File file) {
        if (file.exists()) {
            RequestParams params = new RequestParams();
            // If the file cannot be opened the exception is only printed and the request is still
            // sent without the file part.
            try {
                params.put("upfile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            dialog.show();
            SokeApi.loadData("bde/jsp/controller.jsp?action=uploadimage", params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            super.onFinish();
                        }

                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                String state = jsonObject.getString("state");
                                if ("SUCCESS".equals(state)) {
                                    String surface_url = jsonObject.getString("url");
                                    act_discription.insertImage(surface_url, "image");
                                } else {
                                    ToastUtils.show("上传文件失败");
                                }

                            } catch (Exception e) {
                                ToastUtils.show("上传文件失败");
                            }
                        }

                        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                              Throwable arg3) {
                            ToastUtils.show("上传文件失败");
                        }
                    });
        }
    }

    /**
     * Same steps as addImgInfo but against the video upload action, inserting the returned url as
     * a video.
     */
    private void addVedioInfo(File file) {
        if (file.exists()) {
            RequestParams params = new RequestParams();
            try {
                params.put("upfile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            dialog.show();
            SokeApi.loadData("bde/jsp/controller.jsp?action=uploadvideo", params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            super.onFinish();
                        }

                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                String state = jsonObject.getString("state");
                                if ("SUCCESS".equals(state)) {
                                    String path = jsonObject.getString("url");
                                    act_discription.insertVideo(path);
                                } else {
                                    ToastUtils.show("上传文件失败");
                                }

                            } catch (Exception e) {
                                ToastUtils.show("上传文件失败");
                            }
                        }

                        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                              Throwable arg3) {
                            ToastUtils.show("上传文件失败");
                        }
                    });
        }
    }

    /*************
     * -------------------------------监听事件区----------------------------------
     *****************/
    private View.OnClickListener mul_select_pop_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    // Close writes the chosen values into the label for the list being edited,
                    // joined with "，": grades A and B give "A，B"; with nothing chosen the label is
                    // cleared.
                    if (selectsAdapter.for_sub) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < sub_selects.size(); i++) {
                            if (i < sub_selects.size() - 1) {
                                sb.append(sub_selects.get(i) + "，");
                            } else {
                                sb.append(sub_selects.get(i));
                            }
                        }
                        sub_select.setText(sb.toString());
                    } else {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < grade_selects.size(); i++) {
                            if (i < grade_selects.size() - 1) {
                                sb.append(grade_selects.get(i) + "，");
                            } else {
                                sb.append(grade_selects.get(i));
                            }
                        }
                        grade_select.setText(sb.toString());
                    }
                    mul_select_pop.dismiss();
                    break;
            }
        }
    };

    private OnClickListener color_picker = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts at 9, so an id not in the switch falls back to the last color.
            int color_position = 9;
            switch (v.getId()) {
                case R.id.color1:
                    color_position = 0;
                    break;
                case R.id.color2:
                    color_position = 1;
                    break;
                case R.id.color3:
                    color_position = 2;
                    break;
                case R.id.color4:
                    color_position = 3;
                    break;
                case R.id.color5:
                    color_position = 4;
                    break;
                case R.id.color6:
                    color_position = 5;
                    break;
                case R.id.color7:
                    color_position = 6;
                    break;
                case R.id.color8:
                    color_position = 7;
                    break;
                case R.id.color9:
                    color_position = 8;
                    break;
                case R.id.color10:
                    color_position = 9;
                    break;
            }
            set_text_color.dismiss();
            // The popup is dismissed first, then the chosen color is applied to the editor.
            act_discription.setTextColor(Color.parseColor(colors[color_position]));
        }
    };

    private OnClickListener pic_picker = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.from_photo:
                    // The camera writes to the fixed path; an existing file is deleted first so
                    // that code 3 can tell a new capture by whether the file exists.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(intent, 3);
                    break;
                case R.id.from_sd:
                    // 以下分两个版本获取文件系统文件
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent1.addCategory(Intent.CATEGORY_OPENABLE);
                    intent1.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startActivityForResult(intent1, 2);
                    } else {
                        startActivityForResult(intent1, 2);
                    }
                    break;
            }
            choice_pop.dismiss();
        }
    };

    private OnClickListener size_picker = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sizes go to the editor as 4 for big, 3 for normal and 2 for small; any other id
            // keeps 3.
            int s = 3;
            switch (v.getId()) {
                case R.id.normal:
                    s = 3;
                    break;
                case R.id.big:
                    s = 4;
                    break;
                case R.id.small:
                    s = 2;
                    break;
            }
            act_discription.setFontSize(s);
            set_text_size.dismiss();
        }
    };

    private OnClickListener video_picker = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The chooser's first option opens the recorder asking for MP4 under code 7, and
                // the second opens the folder browser limited to videos under code 4.
                case R.id.from_photo:
                    Intent intent1 = new Intent(CreateActivityUI.this, VedioRecorderUI.class);
                    intent1.putExtra("format", "MP4");
                    startActivityForResult(intent1, 7);
                    break;
                case R.id.from_sd:
                    Intent intent = new Intent(CreateActivityUI.this, FolderActivity.class);
                    intent.putExtra("only_vedio", true);
                    startActivityForResult(intent, 4);
                    break;
            }
            choice_pop.dismiss();
        }
    };

}
