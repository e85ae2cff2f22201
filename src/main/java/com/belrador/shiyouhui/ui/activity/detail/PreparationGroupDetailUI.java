/*
 * Shows the details of one lesson-preparation group, passed in through the launching Intent, and
 * offers the actions that fit the viewer's relation to it. onCreate reads the group bean and three
 * flags. initView fills the label/value rows, then initControler picks which of the five buttons
 * in the controler row appear and with what text. onClick routes each tap back through the same
 * flags and states to a server call made through SokeApi.loadData with the group id. Handlers then
 * show toasts, open dialogs or other activities, or finish with result code 1 or 2 so the caller
 * can refresh. The fields group_state and state are filled only in the isMine branch of
 * initControler and read again in onClick.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.PreGroupBeforeChange;
import com.belrador.shiyouhui.bean.PreGroupMember;
import com.belrador.shiyouhui.bean.ReviewModeInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.PreGroupMemberAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 备课组的详细页面
 */
public class PreparationGroupDetailUI extends BaseActivity implements View.OnClickListener {

    /**
     * Child 0 of this bar holds the title text and child 2 is shown and routed to onClick.
     */
    private RelativeLayout title_bar;
    private LinearLayout grade;
    private LinearLayout title;
    private LinearLayout builder;
    private LinearLayout subject;
    private LinearLayout decr;
    private LinearLayout type;
    private LinearLayout grouptype;
    private LinearLayout create_time;
    private LinearLayout controler;
    /**
     * Each button is looked up by its position in controler, only in the initControler branches
     * that show it, so a button in a branch that is not taken stays null.
     */
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private Button btn5;
    /**
     * The group being shown, read from the "itemInfo" extra; every request on this screen sends
     * its id, and initView reads its fields without a null check.
     */
    private UserGroupTOList info;
    /**
     * From the "ismine" extra; when true, the viewer's own membership state drives both the button
     * setup and the click routing, and isVerify is ignored.
     */
    private boolean isMine;
    /**
     * From the "creater" extra. toChangeManager matches it against member user_stag values, and
     * showMemberManageDialog forwards it to ManagePreGroupMember.
     */
    private String create_stag;
    /**
     * From the "verify" extra; it is consulted only when isMine is false, and then the screen
     * offers only the review-standard setting.
     */
    private boolean isVerify;

    @Override
    public int getLayoutId() {
        // The layout must contain the title bar, the row ids looked up in initView and the
        // controler row with at least five Button children.
        return R.layout.preparation_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No null check follows, so launching without "itemInfo" fails as soon as initView reads
        // info.no.
        info = (UserGroupTOList) getIntent().getSerializableExtra("itemInfo");
        TLog.log("group_info=" + info);
        isMine = getIntent().getBooleanExtra("ismine", false);
        create_stag = getIntent().getStringExtra("creater");
        isVerify = getIntent().getBooleanExtra("verify", false);
        // Runs after all extras are read, because initView and initControler read info, isMine and
        // isVerify.
        initView();
    }

    private void initView() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("备课组详情");

        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        // The row ids do not match what they show: grade holds the number, subject the member
        // count, type the organization, the create_time id the group type and the join_time id the
        // creation time.
        grade = (LinearLayout) findViewById(R.id.grade);// 编号
        title = (LinearLayout) findViewById(R.id.title);
        builder = (LinearLayout) findViewById(R.id.builder);
        subject = (LinearLayout) findViewById(R.id.subject);// 成员数
        decr = (LinearLayout) findViewById(R.id.dicr);
        // The description row, the join_time row and line6 are made visible here because this
        // screen fills them.
        decr.setVisibility(View.VISIBLE);
        type = (LinearLayout) findViewById(R.id.type);// 所属机构
        grouptype = (LinearLayout) findViewById(R.id.create_time);
        create_time = (LinearLayout) findViewById(R.id.join_time);
        create_time.setVisibility(View.VISIBLE);
        findViewById(R.id.line6).setVisibility(View.VISIBLE);
        controler = (LinearLayout) findViewById(R.id.controler);
        setTextInfo(grade, "编号", info.no);
        setTextInfo(title, "备课组", info.group_name);
        setTextInfo(builder, "创建人", info.display_name);
        // A negative count is shown as 0, so -1 displays "0" while 3 displays "3".
        setTextInfo(subject, "成员数", (info.group_count < 0 ? 0 : info.group_count) + "");

        // TextUtils.isEmpty covers both null and "", and either case shows the no-organization
        // text instead of a blank.
        if (TextUtils.isEmpty(info.org_name)) {
            setTextInfo(type, "所属机构", "不属于任何机构");
        } else {
            setTextInfo(type, "所属机构", info.org_name);
        }
        // A null comment is shown as an empty value rather than the text "null" that string
        // concatenation would give.
        if (info.group_comment != null) {
            setTextInfo(decr, "简介", info.group_comment);
        } else {
            setTextInfo(decr, "简介", "");
        }
        setTextInfo(grouptype, "类型", info.group_type);
        // Keeps only the part before the first T, so "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd"; a
        // value without T is shown whole, and a null create_time throws.
        String createTime = info.create_time.split("T")[0];
        setTextInfo(create_time, "创建时间", createTime);
        initControler();
    }

    /**
     * Both are copied from info only when isMine is true and otherwise stay 0; onClick reads them
     * only inside its own isMine branches.
     */
    private int group_state;
    private int state;

    /**
     * The button views must carry the ids btn1 to btn5 in child order 0 to 4, because onClick
     * dispatches on view ids while this method picks children by position.
     */
    private void initControler() {
        if (isMine) {
            group_state = info.group_state;
            state = info.state;
            // State 2 shows a pending-review message on btn1 without a click listener, so this
            // branch never reaches onClick.
            if (state == 2) {
                btn1 = (Button) controler.getChildAt(0);
                btn1.setText("等待审核中...");
                btn1.setVisibility(View.VISIBLE);
                // The transparent background and the missing listener make the button look and act
                // like a plain label.
                btn1.setBackgroundColor(Color.parseColor("#00000000"));
            } else if (state == 0 && info.is_creater == 1) {
                btn1 = (Button) controler.getChildAt(0);
                btn1.setText("重新启用");
                btn1.setVisibility(View.VISIBLE);
                btn1.setOnClickListener(this);
                // A shut-down group (group_state 0) is deleted by btn2, see onClick.
                btn2 = (Button) controler.getChildAt(1);
                btn2.setText("删除");
                btn2.setVisibility(View.VISIBLE);
                btn2.setOnClickListener(this);
            } else if (state == 0) {
                btn1 = (Button) controler.getChildAt(0);
                btn1.setVisibility(View.VISIBLE);
                btn1.setText("重新加入该备课组");
                btn1.setOnClickListener(this);
            } else {
                btn1 = (Button) controler.getChildAt(0);
                btn1.setText("查看成员");
                btn1.setOnClickListener(this);
                btn1.setVisibility(View.VISIBLE);
                // Invitation additionally requires exactly state 1, so other states that reach
                // this branch get no invite button.
                if (info.state == 1 && info.join_authority != 0) {// 启用状态加入权限不为0才显示邀请按钮
                    btn2 = (Button) controler.getChildAt(1);
                    btn2.setText("邀请");
                    btn2.setOnClickListener(this);
                    btn2.setVisibility(View.VISIBLE);
                }
                // The creator's btn1 is relabelled to manage, and onClick then routes it to
                // manageMember instead of showMember.
                if (info.is_creater == 1) {
                    btn1.setText("管理");
                    btn3 = (Button) controler.getChildAt(2);
                    btn3.setText("修改");
                    btn3.setVisibility(View.VISIBLE);
                    btn3.setOnClickListener(this);
                }

                // Leave and plan buttons are shown to every member in this branch, creator or not.
                btn4 = (Button) controler.getChildAt(3);
                btn4.setText("退出");
                btn4.setVisibility(View.VISIBLE);
                btn4.setOnClickListener(this);
                // The group's plans (btn5, handled in onClick) were offered nowhere.
                btn5 = (Button) controler.getChildAt(4);
                btn5.setText("计划");
                btn5.setVisibility(View.VISIBLE);
                btn5.setOnClickListener(this);
            }
        } else if (isVerify) {
            btn1 = (Button) controler.getChildAt(0);
            btn1.setText("设置审稿标准");
            btn1.setVisibility(View.VISIBLE);
            btn1.setOnClickListener(this);
        } else {
            // An outsider always sees the member-list button, and join_authority 0 hides any join
            // button.
            btn1 = (Button) controler.getChildAt(0);
            btn1.setText("查看成员");
            btn1.setVisibility(View.VISIBLE);
            btn1.setOnClickListener(this);
            if (info.join_authority != 0) {
                // Status 1 gives an active apply button and status 9 an already-applied label with
                // no listener; any other status shows no second button.
                switch (info.status) {
                    case 1:
                        btn2 = (Button) controler.getChildAt(1);
                        btn2.setText("申请加入");
                        btn2.setVisibility(View.VISIBLE);
                        btn2.setOnClickListener(this);
                        break;
                    case 9:
                        btn2 = (Button) controler.getChildAt(1);
                        btn2.setText("已经申请");
                        btn2.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

    }

    /**
     * Each row is a LinearLayout whose child 0 is the label TextView and child 1 the value
     * TextView.
     */
    private void setTextInfo(LinearLayout l, String name, String value) {
        ((TextView) l.getChildAt(0)).setText(name);
        ((TextView) l.getChildAt(1)).setText(value);
    }

    @Override
    public void onClick(View v) {
        // Each case repeats the flag and state tests of initControler so that a button runs the
        // action its label promised.
        switch (v.getId()) {
            case R.id.btn1:
                if (isMine) {
                    // In the stopped state only the creator triggers reEnable; for non-creators
                    // the tap does nothing.
                    if (state == 0) {// 停用状态
                        if (info.is_creater == 1) {// 创建人
                            reEnable();
                        }
                    } else {
                        if (info.is_creater == 1) {// 创建人
                            manageMember();
                        } else {
                            showMember();
                        }
                    }
                } else if (isVerify) {
                    getVerifyInfo();
                } else {
                    showMember();
                }
                break;
            case R.id.btn2:
                if (isMine) {
                    // Deletion is chosen by group_state, and invitation by info.state being 1; any
                    // other combination ignores the tap.
                    if (group_state == 0) {// 停用状态
                        deleteGroup();
                    } else if (info.state == 1) {// 启用状态
                        invite();
                    }
                } else if (isVerify) {
                    getVerifyInfo();
                } else {
                    requestToJoin();
                }
                break;
            case R.id.btn3:
                change();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.btn4:
                exist();
                break;
            case R.id.btn5:
                // A group of one member gets only a notice that no plan is needed, while larger
                // groups open PreGroupPlanUI with the id and a boolean creator flag.
                if (info.group_count == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("当前备课组仅有您一人，无需创建计划");
                    builder.setNegativeButton("确定", null);
                    builder.show();
                } else {
                    Intent intent = new Intent(this, PreGroupPlanUI.class);
                    intent.putExtra("id", info.id);
                    intent.putExtra("is_creater", info.is_creater == 1 ? true : false);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Loads the group's current review mode and opens the settings dialog with it; an exception
     * from parsing or from building the dialog shows the data-error toast.
     */
    private void getVerifyInfo() {
        RequestParams params = new RequestParams();
        params.put("lesson_group_id", info.id);
        SokeApi.loadData("getVerifyModeInfoByGroup_id", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    ReviewModeInfo reviewMode = GsonUtils.fromJson(arg2, ReviewModeInfo.class);
                    showSetReviewModeDialog(reviewMode);
                } catch (Exception e) {
                    ToastUtils.show("网络数据异常");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * The dialog content view and its widgets are built once and reused on every later opening of
     * the review-mode dialog.
     */
    private View review_mode;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private TextView mode;
    private EditText limitmark;
    private EditText desc;
    private View set;
    private TextView set_mode;

    // 是否是自动审核
    private int reviewModeType;

    protected void showSetReviewModeDialog(ReviewModeInfo modeInfo) {
        // The first call inflates and wires the view; later calls first detach it from the
        // previous dialog's container, because a view with a parent cannot be added to a new
        // dialog.
        if (review_mode == null) {
            review_mode = View.inflate(this, R.layout.review_mode, null);
            mode = (TextView) review_mode.findViewById(R.id.mode);
            set = review_mode.findViewById(R.id.set);
            ((View) mode.getParent()).setVisibility(View.GONE);
            desc = (EditText) review_mode.findViewById(R.id.desc);
            limitmark = (EditText) review_mode.findViewById(R.id.limitmark);
            radioButton1 = (RadioButton) review_mode.findViewById(R.id.radioButton1);
            radioButton2 = (RadioButton) review_mode.findViewById(R.id.radioButton2);
            // The default criteria text is set only at inflation, so a later opening keeps
            // whatever the user last typed unless a saved mode overwrites it.
            desc.setText("1.内容的完整性、丰富性。\r\n" + "2.形式多样，层次分明。\r\n" + "3.课堂练习及实践活动设计，面向全体。\r\n" + "4.提倡每课时（至少语文每篇课文、数学每小节）撰写教学反思（教学后记）。");
            // Checking radioButton1 selects automatic and checking radioButton2 selects manual;
            // switchRadio calls setChecked on both, which notifies only on a real change, so the
            // listeners settle after one round.
            radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchRadio(isChecked);
                }
            });
            radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchRadio(!isChecked);
                }
            });
            // The first opening defaults to automatic mode with the score field focused.
            switchRadio(true);
        } else {
            ((ViewGroup) review_mode.getParent()).removeAllViews();
        }
        String sure = "保存";
        // State 2 means a review mode is already saved: its text and score are loaded and the
        // button reads update instead of save. A type other than 1 or 2 leaves the radio choice as
        // it was.
        if (modeInfo.state == 2) {
            desc.setText(modeInfo.verifyMode.content);
            limitmark.setText(modeInfo.verifyMode.verify_score + "");
            sure = "更新";
            switch (modeInfo.verifyMode.type) {
                case 1:
                    switchRadio(false);
                    mode.setText("手动");
                    break;
                case 2:
                    switchRadio(true);
                    mode.setText("自动");
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置审稿标准");
        builder.setView(review_mode);
        // The dialog closes on this button even if setVerify rejects the input, so a validation
        // failure shows only a toast.
        builder.setPositiveButton(sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setVerify();
            }
        });
        builder.show();

    }

    /**
     * Type, content and group id are always sent; the score is added only in automatic mode after
     * validation.
     */
    protected void setVerify() {
        RequestParams params = new RequestParams();
        params.put("type", reviewModeType);// 1代表手动，2代表自动
        params.put("content", desc.getText().toString());
        params.put("lesson_group_id", info.id);
        // Automatic mode requires a score: an empty field stops with a toast, and 0 or 101 are
        // rejected while 1, 50 and 100 pass.
        if (reviewModeType == 2) {
            if (TextUtils.isEmpty(limitmark.getText().toString())) {
                ToastUtils.show("您还没有设置分数");
                return;
            }
            int limit = Integer.valueOf(limitmark.getText().toString());
            if (limit > 100 || limit == 0) {
                ToastUtils.show("请输入1-100之间的分数");
                return;
            }
            params.put("verify_scope", limitmark.getText().toString());
        }
        // A reply that Utils.isOK rejects shows the failure toast, while an accepted reply shows
        // nothing.
        SokeApi.loadData("setVerifyModeofLessonGroup", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (!Utils.isOK(arg2)) {
                        ToastUtils.show("设置失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("设置失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * true selects automatic: type 2, the score row visible, and the score field editable and
     * focused. false selects manual: type 1, the row INVISIBLE but keeping its space, and the
     * score field not focusable.
     */
    private void switchRadio(boolean b) {
        reviewModeType = b ? 2 : 1;
        set.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        radioButton1.setChecked(b);
        radioButton2.setChecked(!b);
        limitmark.setFocusable(b);
        limitmark.setFocusableInTouchMode(b);
        if (b) {
            limitmark.requestFocus();
            limitmark.findFocus();
        }
    }

    /**
     * Fetches the user's organizations, lets the user pick one or none, and passes the chosen
     * organization id to sendToJoin.
     */
    private void requestToJoin() {
        // 选择备课组机构
        SokeApi.loadData("getUserJoinOrgListByUserStag.html", null, new AsyncHttpResponseHandler() {

            // Lives in this handler instance, so each requestToJoin call starts again at -1
            // (nothing chosen).
            private int position = -1;

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // This local info shadows the activity's info field, so inside these callbacks
                    // info.orgInfoToList is the organization list and not the group.
                    OrgnazitionInfo info = GsonUtils.fromJson(arg2, OrgnazitionInfo.class);
                    // The list is one longer than the organizations because slot 0 is the
                    // no-organization entry; with two organizations the list is [none, org0,
                    // org1].
                    String[] orgs = new String[info.orgInfoToList.size() + 1];
                    orgs[0] = "不选择机构";
                    for (int i = 0; i < info.orgInfoToList.size(); i++) {
                        orgs[i + 1] = info.orgInfoToList.get(i).org_name;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreparationGroupDetailUI.this);
                    builder.setTitle("选择机构");
                    // 默认为-1，即都不被选中
                    builder.setSingleChoiceItems(orgs, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            position = which;
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int id;
                            // 未选择时按不选择机构处理
                            if (position <= 0) {
                                id = -1;
                            } else {
                                // Choice slots are shifted by the leading entry: position 2 maps
                                // to orgInfoToList.get(1).id.
                                id = info.orgInfoToList.get(position - 1).id;
                            }
                            sendToJoin(id);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }
        });
    }

    /**
     * Sends the group's id, different_org and join_authority with the chosen organization id (-1
     * for none), then maps the JSON "state" string to a message.
     */
    private void sendToJoin(int id) {
        RequestParams params = new RequestParams();
        params.put("lessonGroup.id", info.id);
        params.put("lessonGroup.different_org", info.different_org);
        params.put("lessonGroup.join_authority", info.join_authority);
        params.put("id", id);
        TLog.log(info.id + "===" + info.different_org + "===" + info.join_authority + "===" + id);
        SokeApi.loadData("joinGroup.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    String state = (new JSONObject(new String(arg2))).getString("state");
                    if ("1".equals(state)) {
                        // With authority 1 the button turns into a non-clickable already-applied
                        // label, otherwise it is hidden. The activity then finishes with result 1
                        // either way.
                        if (info.join_authority == 1) {
                            btn2.setText("已经申请");
                            btn2.setClickable(false);
                        } else {
                            btn2.setVisibility(View.GONE);
                        }
                        ToastUtils.show("申请成功");
                        setResult(1);
                        finish();
                    } else if ("2".equals(state)) {// 备课组已不存在
                        ToastUtils.show("该备课组已不存在");
                    } else if ("3".equals(state)) {// 该备课组不允许加入
                        ToastUtils.show("该备课组不允许加入");
                    } else if ("4".equals(state)) {// 该备课组不允许同机构加入
                        ToastUtils.show("该备课组不允许同机构加入");
                    } else if ("5".equals(state)) {// 未完善信息
                        ToastUtils.show("您还未完善信息");
                    } else {
                        ToastUtils.show("申请失败");
                    }

                } catch (Exception e) {
                    ToastUtils.show("申请失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Fetches the member list and passes the raw response bytes to the management screen without
     * parsing them here.
     */
    private void manageMember() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("getBasicUserToState2ByGroupId.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                showMemberManageDialog(arg2);
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }
        });
    }

    /**
     * Request code 1; onActivityResult closes this screen too when the management screen returns
     * result 2.
     */
    protected void showMemberManageDialog(byte[] responseBody) {
        Intent intent = new Intent(this, ManagePreGroupMember.class);
        intent.putExtra("members", responseBody);
        intent.putExtra("id", info.id);
        intent.putExtra("create_stag", create_stag);
        startActivityForResult(intent, 1);
    }

    /**
     * Sends the chosen user_stag as the group's second verifier; only HTTP 200 shows success and
     * finishes, without setting a result code.
     */
    protected void setSecondVerify(String user_stag) {
        TLog.log(user_stag);
        RequestParams params = new RequestParams();
        params.put("lessonGroup.id", info.id);
        params.put("lessonGroup.second_verify_user_stag", user_stag);
        SokeApi.loadData("setSecondVerify.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                if (arg0 == 200) {
                    ToastUtils.show("设置成功");
                    finish();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }
        });
    }

    /**
     * On HTTP 200 it finishes with result 2 so the caller reloads; a failure is silent.
     */
    private void reEnable() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("reEnableLessonGroup.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                if (arg0 == 200) {
                    ToastUtils.show("已重新启用");
                    setResult(2);
                    finish();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            }
        });
    }

    /**
     * Opens InviteToOrg in mode 2 with the group id; no result is awaited.
     */
    private void invite() {
        Intent intent = new Intent(this, InviteToOrg.class);
        intent.putExtra("mode", 2);
        intent.putExtra("groupId", info.id);
        startActivity(intent);
    }

    /**
     * Fetches the members and shows them in a read-only dialog; a network failure shows nothing.
     */
    private void showMember() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("getGroupUsers.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                showMemberInDialog(arg2);
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            }
        });
    }

    /**
     * Builds a vertical layout with a four-column header (member, gender, location, email) above a
     * ListView backed by PreGroupMemberAdapter. A parse failure shows a toast and no dialog.
     */
    protected void showMemberInDialog(byte[] responseBody) {
        PreGroupMember members;
        try {
            members = GsonUtils.fromJson(responseBody, PreGroupMember.class);
        } catch (Exception e) {
            ToastUtils.show("数据错误");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("成员列表");
        ListView listView = new ListView(this);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = (LinearLayout) View.inflate(this, R.layout.friends_toptabs, null);
        ((TextView) tabs.getChildAt(0)).setText("成员");
        ((TextView) tabs.getChildAt(1)).setText("性别");
        ((TextView) tabs.getChildAt(2)).setText("所在地");
        ((TextView) tabs.getChildAt(3)).setText("邮箱");
        PreGroupMemberAdapter adapter = new PreGroupMemberAdapter(members.groupUserTOBasicUserList, this);

        v.addView(tabs);
        listView.setAdapter(adapter);
        v.addView(listView);
        builder.setView(v);
        builder.setNegativeButton("我知道了", null);
        builder.show();
    }

    /**
     * Loads the group's full record and opens CreatePreperationGroupUI in update mode with it,
     * using request code 1 so a result of 2 closes this screen too.
     */
    private void change() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("getGroupTOByGroupId.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    PreGroupBeforeChange groupInfo = GsonUtils.fromJson(arg2, PreGroupBeforeChange.class);
                    Intent intent = new Intent(getBaseContext(), CreatePreperationGroupUI.class);
                    intent.putExtra("update", true);// 是否是修改标志
                    intent.putExtra("groupInfo", groupInfo.groupinfo);
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Only result code 2 is acted on, whatever the request code: it is passed up and this screen
     * closes, so an edit or member change reloads the caller's list.
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        if (arg1 == 2) {
            setResult(2);
            finish();
        }

    }

    /**
     * Asks for confirmation first; only the positive button calls toDel.
     */
    private void deleteGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定删除吗");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                toDel();
                dialog.dismiss();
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
     * Utils.isOK decides success: on success it finishes with result 2, otherwise or on a parse
     * error it shows the failure toast.
     */
    protected void toDel() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("delLessonGroup.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (Utils.isOK(arg2)) {
                        ToastUtils.show("删除备课组成功");
                        setResult(2);
                        finish();
                    } else {
                        ToastUtils.show("删除备课组失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("删除备课组失败");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }
        });
    }

    /**
     * The creator of a group with more than one member must hand over management first
     * (changeManager). A sole creator shuts the group down instead, and a plain member leaves it.
     */
    private void exist() {
        if (info.is_creater == 1) {
            if (info.group_count > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("退出出前请移交管理员");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeManager();
                    }

                });
                builder.setNegativeButton("取消", null);
                builder.create().show();

            } else {
                RequestParams params = new RequestParams("id", info.id);
                // Any success callback counts as a successful shutdown: the body is not read, and
                // the screen finishes with result 2.
                SokeApi.loadData("shutdownLessonGroup", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        ToastUtils.show("已退出");
                        setResult(2);
                        finish();
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        ToastUtils.show("网络异常");
                    }
                });
            }
        } else {
            RequestParams params = new RequestParams("id", info.id);
            SokeApi.loadData("exitLessonGroup", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                    try {
                        // A reply that Utils.isOK rejects is reported as unfinished assigned
                        // collaboration, and the member stays in the group.
                        if (Utils.isOK(arg2)) {
                            ToastUtils.show("已退出");
                            setResult(2);
                            finish();
                        } else {
                            ToastUtils.show("您还有指定协同未完成");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show("数据错误");
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    ToastUtils.show("网络异常");
                }
            });
        }
    }

    /**
     * Loads the member list so that toChangeManager can offer every member except the creator as
     * the new manager.
     */
    protected void changeManager() {
        RequestParams params = new RequestParams("id", info.id);
        SokeApi.loadData("getGroupUsers.html", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                toChangeManager(arg2);
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Shared between building the manager dialog and its confirm callback, and reset at the start
     * of each toChangeManager call.
     */
    int managerSelectionIndex = 0;
    int creatorIndex;

    protected void toChangeManager(byte[] responseBody) {
        creatorIndex = 0;
        managerSelectionIndex = 0;
        try {
            PreGroupMember members = GsonUtils.fromJson(responseBody, PreGroupMember.class);
            final List<PreGroupMember.GroupUserTOBasicUserList> persons = members.groupUserTOBasicUserList;
            // With one member or fewer there is nobody to hand over to, so only an error toast is
            // shown.
            if (persons.size() <= 1) {
                ToastUtils.show("数据错误");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("管理");
                // One slot shorter than persons because the creator's entry is left out.
                String[] seconds = new String[persons.size() - 1];
                boolean creatorPassed = false;
                // creatorIndex is where the creator sits in persons. Once the creator has been passed
                // (creatorPassed), every later member moves up one slot so the names stay contiguous.
                for (int i = 0; i < persons.size(); i++) {
                    if (!persons.get(i).user_stag.equals(create_stag)) {
                        if (creatorPassed) {
                            seconds[i - 1] = persons.get(i).display_name;
                        } else {
                            seconds[i] = persons.get(i).display_name;
                        }
                    } else {
                        creatorIndex = i;
                        creatorPassed = true;
                    }
                }
                // Item 0 is preselected, so confirming without a tap picks the first non-creator.
                builder.setSingleChoiceItems(seconds, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        managerSelectionIndex = which;
                    }
                });
                // The confirm action sits on the negative-button slot of the dialog, and there is
                // no separate cancel button.
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the list index back to an index in persons by skipping over the
                        // creator. Example: persons [A, C(creator), B] gives creatorIndex = 1 and seconds
                        // [A, B]. Picking 1 (B) becomes 2, and picking 0 (A) stays 0.
                        if (managerSelectionIndex >= creatorIndex) {
                            managerSelectionIndex++;
                        }
                        TLog.log("管理员：" + creatorIndex + " 当前选择：" + managerSelectionIndex);
                        String user_stag = persons.get(managerSelectionIndex).user_stag;
                        dialog.dismiss();
                        doChange(user_stag);
                    }
                });
                builder.create().show();
            }
        } catch (Exception e1) {
            ToastUtils.show("数据错误");
        }
    }

    /**
     * Makes the chosen user_stag the group's creator. A reply that Utils.isOK rejects means
     * unfinished collective preparation blocks the change; success finishes with result 2.
     */
    protected void doChange(String user_stag) {
        TLog.log(user_stag);
        RequestParams params = new RequestParams();
        params.put("lessonGroup.id", info.id);
        params.put("lessonGroup.create_user_stag", user_stag);
        SokeApi.loadData("changeCreater.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    if (Utils.isOK(arg2)) {
                        ToastUtils.show("设置成功");
                        setResult(2);
                        finish();
                    } else {
                        ToastUtils.show("当前还有集体备课未完成,无法更换管理员");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络错误");
            }
        });
    }

}
