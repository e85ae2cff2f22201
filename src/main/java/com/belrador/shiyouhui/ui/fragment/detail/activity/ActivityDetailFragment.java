/*
 * Displays one evaluation activity inside ActivityDetailUI and offers actions that depend on the
 * viewer's role, using up to three buttons. onCreateView reads role flags from the host intent
 * once, and initView builds the views. initView then starts two requests: isLaunchEvaluate
 * refreshes bt1's label, and the detail request fills act_info, which setInfo renders and which is
 * also handed to the host. Clicks branch on the same flags to sign-up, submission, review, edit or
 * reward-setting flows. Callbacks share the fields act_info, id, state, nums and cost, so the
 * reward flow only works once the detail reply has set id and the sign-list reply has set nums.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.ActEvaListUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.CreateEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.EvaRulesUI;
import com.belrador.shiyouhui.ui.activity.detail.UpdateActivityUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.TextViewUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailFragment extends Fragment implements View.OnClickListener{

    /**
     * Not written by any method here; the success callbacks declare their own local result strings
     * instead.
     */
    protected String result;
    protected View rootView;
    private TextView title;
    private TextView act_type;
    private TextView file_limit;
    private TextView act_range;
    private TextView subjects;
    private TextView grades;
    private TextView org;
    private TextView end_time;
    private TextView act_end_time;
    private TextView nums_limit;
    private TextView price;
    private TextView bt1, bt2, bt3;
    private RichEditor act_discription;
    /**
     * Null until the detail request succeeds; every click branch that reads it checks for null
     * first, except the creator's bt1 path and the to_eva path.
     */
    public EvaActivityListInfo.Activities act_info;
    /**
     * Role flags taken from the host intent extras manager, joined and review; none of the three
     * excludes the others, so several can be true at once.
     */
    private boolean is_creater, joined, review;
    private EditText shuru;
    private TextView money;
    /**
     * Number of submitters read from the sign list's page object; it is multiplied by the entered
     * amount to show the total reward.
     */
    private int nums;
    /**
     * Activity id copied from the detail reply in setInfo; getPenson and setMoney send this value
     * rather than the intent extra.
     */
    private int id;
    /**
     * Per-person reward last parsed by amountWatcher; setMoney sends whatever value it holds when
     * the dialog is confirmed.
     */
    private int cost;
    private boolean to_eva;
    private LinearLayout control;
    private String grade_infos;
    private String subject_infos;
    /**
     * Launch state from isLaunchEvaluate; it stays 0 until that reply arrives, and 1 selects the
     * first-time wording for the work-selection label.
     */
    private int state;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //把当前fragment交给宿主界面
        ((ActivityDetailUI) getActivity()).setActivityDetailFragment(this);
        // rootView is cached, so the intent flags are read and the views built only on the first
        // call; later calls reuse the same tree.
        if (rootView == null) {
            is_creater = getActivity().getIntent().getBooleanExtra("manager", false);
            joined = getActivity().getIntent().getBooleanExtra("joined", false);
            review = getActivity().getIntent().getBooleanExtra("review", false);
            to_eva = getActivity().getIntent().getBooleanExtra("to_eva", false);
            rootView = initView();
        }
        // A reused view may still be attached to the container from an earlier onCreateView; it
        // must be detached before it is returned, or adding it again fails.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected View initView() {
        rootView = View.inflate(getActivity(), R.layout.activity_detail, null);
        title = (TextView) rootView.findViewById(R.id.title);
        act_type = (TextView) rootView.findViewById(R.id.act_type);
        file_limit = (TextView) rootView.findViewById(R.id.file_limit);
        subjects = (TextView) rootView.findViewById(R.id.subjects);
        grades = (TextView) rootView.findViewById(R.id.grades);
        nums_limit = (TextView) rootView.findViewById(R.id.nums_limit);
        price = (TextView) rootView.findViewById(R.id.price);
        org = (TextView) rootView.findViewById(R.id.org);
        end_time = (TextView) rootView.findViewById(R.id.end_time);
        act_end_time = (TextView) rootView.findViewById(R.id.act_end_time);
        act_range = (TextView) rootView.findViewById(R.id.act_range);

        bt1 = (TextView) rootView.findViewById(R.id.bt1);
        bt2 = (TextView) rootView.findViewById(R.id.bt2);
        bt3 = (TextView) rootView.findViewById(R.id.bt3);
        control = (LinearLayout) rootView.findViewById(R.id.control);
        // Default button layout: only bt1 is shown. The role checks below reveal bt2, and setInfo
        // may reveal bt3.
        control.setVisibility(View.VISIBLE);
        bt1.setVisibility(View.VISIBLE);
        bt2.setVisibility(View.GONE);
        bt3.setVisibility(View.GONE);
        bt1.setOnClickListener(this);
        RequestParams params = new RequestParams();
        params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
        // Asynchronous, so the role checks below run first with the current state value; this
        // callback relabels bt1 when the reply lands.
        SokeApi.loadData("activity/evaluate/isLaunchEvaluate", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject object = new JSONObject(result);
                    state = object.getInt("state");
                    // This response may land after the synchronous label checks below or after the
                    // detail load. Reviewer, to_eva, signed-up and closed labels are kept as they
                    // are; only the remaining roles get their label refreshed here.
                    if (review || to_eva || (act_info != null && (act_info.isClose
                            || (!is_creater && !joined && act_info.isSign)))) {
                        return;
                    }
                    // Because of the early return above, the inner "no role" test here only
                    // matters for viewers who are neither creator nor joined. For example, a plain
                    // visitor gets 我要报名 regardless of state.
                    if (state == 1) {
                        boolean manage = getActivity().getIntent().getBooleanExtra("manager", false);
                        if (manage) {
                            bt1.setText("设置评价项");
                        } else {
                            bt1.setText("选择参赛作品");
                            if (!is_creater && !joined && !to_eva && !review) {
                                bt1.setText("我要报名");
                            }
                        }
                    } else {
                        boolean manage = getActivity().getIntent().getBooleanExtra("manager", false);
                        if (manage) {
                            bt1.setText("设置评价项");
                        } else {
                            bt1.setText("重选参赛作品");
                            if (!is_creater && !joined && !to_eva && !review) {
                                bt1.setText("我要报名");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                
            }
        });
        // These checks run in sequence, so a later one overwrites an earlier label. For example, a
        // joined user who also has to_eva ends up with 评课, and review overrides all of them with
        // 同意/拒绝.
        if (is_creater) {
            bt1.setText("设置评价项");
            bt2.setText("修改");
            bt2.setVisibility(View.VISIBLE);
            bt2.setOnClickListener(this);
        }
        if (joined) {
            // Runs before the isLaunchEvaluate reply, so on first build state is still 0 and the
            // joined label starts as 重选参赛作品 until the callback corrects it.
            if (state == 1) {
                bt1.setText("选择参赛作品");
            } else {
                bt1.setText("重选参赛作品");
            }
        }
        if (to_eva) {
            bt1.setText("评课");
        }
        if (review) {
            bt1.setVisibility(View.VISIBLE);
            bt2.setVisibility(View.VISIBLE);
            bt1.setText("同意");
            bt2.setText("拒绝");
            // bt2 only gets a click listener in the creator and review cases, so no other role can
            // reach the bt2 branch of onClick.
            bt2.setOnClickListener(this);
        }
        if (!is_creater && !joined && !to_eva && !review) {
            bt1.setText("我要报名");
        }
        // The rich editor is used only to render the activity's HTML description, so it is sized
        // to the display width and made non-editable and non-focusable.
        act_discription = (RichEditor) rootView.findViewById(R.id.act_discription);
        act_discription.setDrawingCacheEnabled(true);
        act_discription.buildDrawingCache();
        act_discription.buildLayer();
        act_discription.setFontSize(3);
        act_discription.setEditorHeight(100);
        act_discription.setEditorWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        act_discription.setPadding(16, 16, 16, 48);
        act_discription.setEnabled(false);
        act_discription.setFocusable(false);
        act_discription.clearFocus();
        act_discription.clearFocusEditor();
        // Called last so the views it fills are already bound when the detail reply arrives.
        initData();
        return rootView;
    }

    private void initData() {
        RequestParams params = new RequestParams();
        params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
        SokeApi.loadData("activity/evaluate/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // Only a reply that Utils.isOK accepts is parsed; otherwise nothing changes
                    // and no message is shown.
                    if (Utils.isOK(bytes)) {
                        EvaActivityListInfo info = GsonUtils.fromJson(bytes, EvaActivityListInfo.class);
                        ((ActivityDetailUI) getActivity()).setActInfo(info.activity);
                        act_info = info.activity;
                        // setInfo runs inside this try, so an exception part-way through leaves
                        // the remaining views unfilled and is only printed.
                        setInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }

    private void setInfo() {
        if (act_info.desc != null) {
            // Paragraph tags are stripped only to test for an empty description; a non-empty one
            // is rendered with its original HTML.
            String content = act_info.desc.replace("<p>", "").replace("</p>", "");
            if (content.equals("") || content.equals("null")) {
                act_discription.setPlaceholder("无活动简介");
            } else {
                act_discription.setHtml(act_info.desc);
            }
        } else {
            act_discription.setPlaceholder("无活动简介");
        }
        title.setText(act_info.title);
        act_type.setText("活动类型：评课活动");
        // Plain visitors who have already signed up get a non-clickable, flat 已报名 label; the
        // closed check after it takes precedence because it runs later.
        if (!is_creater && !joined && act_info.isSign && !review) {
            bt1.setBackgroundColor(Color.TRANSPARENT);
            bt1.setText("已报名");
            bt1.setTextColor(Color.BLACK);
            bt1.setClickable(false);
        }
        if (act_info.isClose) {
            bt1.setBackgroundColor(Color.TRANSPARENT);
            bt1.setText("已关闭");
            bt1.setTextColor(Color.BLACK);
            bt1.setClickable(false);
        }
        // Anything other than a missing value, NOTLIMIT or DOC is shown as video.
        if (act_info.evaluateType == null || "NOTLIMIT".equals(act_info.evaluateType)) {
            file_limit.setText("投稿类型：不限");
        } else if ("DOC".equals(act_info.evaluateType)) {
            file_limit.setText("投稿类型：文档");
        } else {
            file_limit.setText("投稿类型：视频");
        }
        if (act_info.createUser.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {

        }
        if ("NOTLIMIT".equals(act_info.limitType)) {
            act_range.setText("活动范围：不限");
        } else if ("AREA".equals(act_info.limitType)) {
            // Missing location parts are dropped rather than printed as null, so a province-only
            // range shows just the province.
            act_range.setText("活动范围："
                    + (act_info.locationProvince == null ? "" : act_info.locationProvince)
                    + (act_info.locationCity == null ? "" : act_info.locationCity)
                    + (act_info.locationTown == null ? "" : act_info.locationTown));
        } else if ("ORG".equals(act_info.limitType) && act_info.limitObjStrings != null) {
            StringBuffer sb = new StringBuffer();
            // Joins the organisation names with 、 and adds no separator after the last one. For
            // example, [A, B, C] becomes A、B、C.
            for (int i = 0; i < act_info.limitObjStrings.size(); i++) {
                if (i < act_info.limitObjStrings.size() - 1) {
                    sb.append(act_info.limitObjStrings.get(i) + "、");
                } else {
                    sb.append(act_info.limitObjStrings.get(i));
                }
            }
            act_range.setText("活动范围：" + sb.toString());
        } else {
            act_range.setText("活动范围：");
        }

        StringBuffer grade_string = new StringBuffer();
        int i = 0;
        // Same join as the organisation list; the joined strings are kept in grade_infos and
        // subject_infos for toSubmission.
        for (i = 0; i < act_info.grades.size(); i++) {
            if (i == act_info.grades.size() - 1) {
                grade_string.append(act_info.grades.get(i));
            } else {
                grade_string.append(act_info.grades.get(i));
                grade_string.append("、");
            }
        }

        StringBuffer subject_string = new StringBuffer();
        for (i = 0; i < act_info.subjects.size(); i++) {
            if (i == act_info.subjects.size() - 1) {
                subject_string.append(act_info.subjects.get(i));
            } else {
                subject_string.append(act_info.subjects.get(i));
                subject_string.append("、");
            }
        }
        subject_infos = subject_string.toString();
        grade_infos = grade_string.toString();

        grades.setText("活动年级：" + grade_string.toString());
        org.setText("组织单位：" + act_info.orgName);
        subjects.setText("活动学科：" + subject_string.toString());
        // A limit of 0 means unlimited, so it is shown as 不限 instead of a number.
        nums_limit.setText("报名人数：" + (act_info.signLimitNum == 0 ? "不限" : act_info.signLimitNum));
        price.setText("评课报酬：" + (act_info.cost == 0 ? "无" : act_info.cost + "元/人"));
        // The reward text is filled in but the view is kept hidden.
        price.setVisibility(View.GONE);
        end_time.setText("报名截止：" + act_info.signEndTimeFormat);
        act_end_time.setText("评课截止：" + act_info.evaluateEndTimeFormat);
        id = act_info.id;
        String createUser = act_info.createUser;
        long signEndTimeFormat = getLong(act_info.signEndTimeFormat);
        Long end = getLong(act_info.evaluateEndTimeFormat);
        double cost = act_info.cost;
        String userstag = SharedUtils.getString(getContext(), "user_stag", "");
        Long now = System.currentTimeMillis();
        // bt3, the reward-setting button, appears only for the creator, as matched against the
        // user_stag stored in SharedUtils. It also requires that sign-up has closed, the activity
        // is free (cost not above 0), and evaluation has not ended.
        if (createUser.equals(userstag) && now > signEndTimeFormat) {
            if (cost > 0) {

            } else {
                // If the evaluation end time fails to parse, getLong returns 0, now < 0 is false,
                // and bt3 stays hidden.
                if (now < end) {
                    bt3.setVisibility(View.VISIBLE);
                    bt3.setOnClickListener(this);
                }

            }
        }

    }

    /**
     * Parses a server time string in the pattern yyyy-MM-dd HH:mm:ss using the device's default
     * time zone and returns epoch milliseconds. If parsing fails it returns 0.
     */
    private long getLong(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long millionSeconds = 0;
        try {
            millionSeconds = sdf.parse(str).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millionSeconds;
    }

    @Override
    public void onClick(View v) {
        // bt1 branches are checked in the order creator, joined, review, to_eva, then plain
        // visitor, so the first matching flag wins even when several are set.
        switch (v.getId()) {
            case R.id.bt1:
                if (is_creater) {
                    TLog.log("onClick");
                    RequestParams params = new RequestParams();
                    params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
                    // Before evaluation items can be edited, the server is asked whether judging
                    // has started. State 1 opens EvaRulesUI, and state 2 means a judge has already
                    // scored.
                    SokeApi.loadData("activity/evaluate/isStartEvaluate", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                String state = new JSONObject(new String(bytes)).getString("state");
                                if ("1".endsWith(state)) {
                                    Intent torules = new Intent(getActivity(), EvaRulesUI.class);
                                    torules.putExtra("id", getActivity().getIntent().getIntExtra("id", 0));
                                    startActivity(torules);
                                } else if ("2".endsWith(state)) {
                                    ToastUtils.show("已有评委评过课，无法进行评价项设置");
                                } else {
                                    ToastUtils.show("数据错误");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("数据错误");
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            ToastUtils.show("网络异常");
                        }
                    });
                } else if (joined) {
                    // Submitting needs the loaded detail, because toSubmission reads evaluateType
                    // and the grade and subject strings from it.
                    if (act_info == null) {
                        ToastUtils.show("信息异常，无法进行操作");
                        return;
                    }
                    if (act_info.isClose) {
                        ToastUtils.show("活动已关闭，无法投稿");
                        return;
                    }
                    toSubmission();
                } else if (review) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("您确定为该活动评课吗");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doActInviteOfGroup("JOIN");
                        }
                    });
                    builder.show();

                } else if (to_eva) {
                    //评课
                    Intent intent = new Intent(getActivity(), ActEvaListUI.class);
                    // id -1 is passed alongside the activity id when the evaluation list is opened
                    // from this screen.
                    intent.putExtra("activity.id", getActivity().getIntent().getIntExtra("id", 0));
                    intent.putExtra("id", -1);
                    startActivity(intent);
                } else {
                    if (act_info == null) {
                        ToastUtils.show("信息异常，无法进行操作");
                        return;
                    }
                    if (act_info.isClose) {
                        ToastUtils.show("活动已关闭，无法报名");
                        return;
                    }
                    RequestParams params = new RequestParams();
                    params.put("activity.id", getActivity().getIntent().getIntExtra("id", 0));
                    // Sign-up reply states: 1 means success, 2 already signed, 3 outside the
                    // allowed range, 4 submissions closed, 5 the quota is full; any other value is
                    // a failure.
                    SokeApi.loadData("activity/evaluate/sign", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            try {
                                String state = new JSONObject(new String(bytes)).getString("state");
                                if ("1".equals(state)) {
                                    // Result code 5 lets the caller know the sign-up status
                                    // changed; the button is then frozen as 已报名, just as setInfo
                                    // does.
                                    getActivity().setResult(5);
                                    bt1.setBackgroundColor(Color.TRANSPARENT);
                                    bt1.setText("已报名");
                                    bt1.setTextColor(Color.BLACK);
                                    bt1.setClickable(false);
                                    //报名成功后提醒提交作品，可以立即去投稿
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("提示");
                                    builder.setMessage("恭喜您报名成功，是否立即去投稿（也可稍后在‘我参加的活动’进行投稿）？");
                                    builder.setNegativeButton("暂不", null);
                                    builder.setPositiveButton("投稿", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            toSubmission();
                                        }
                                    });
                                    builder.show();
                                } else if ("2".equals(state)) {
                                    ToastUtils.show("已经报名过了");
                                } else if ("3".equals(state)) {
                                    ToastUtils.show("您不在活动限制范围内");
                                } else if ("4".equals(state)) {
                                    ToastUtils.show("投稿已截止，无法报名");
                                } else if ("5".equals(state)) {
                                    ToastUtils.show("报名人数已满");
                                } else {
                                    ToastUtils.show("报名失败");
                                }
                            } catch (Exception e) {
                                ToastUtils.show("报名失败");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            ToastUtils.show("网络异常");
                        }
                    });
                }
                break;
            case R.id.bt2:
                if (is_creater) {
                    if (act_info == null) {
                        ToastUtils.show("活动信息获取失败，无法进行修改");
                        return;
                    }
                    Intent intent = new Intent(getActivity(), UpdateActivityUI.class);
                    // The loaded activity is passed to the edit screen. onActivityResult reloads
                    // the detail when request 1 returns result 5.
                    intent.putExtra("info", act_info);
                    startActivityForResult(intent, 1);
                } else {
                    // Only a reviewer can reach this branch, because bt2 is otherwise listened to
                    // only for the creator.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("您确定拒绝为该活动评课吗");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doActInviteOfGroup("REFUSE");
                        }
                    });
                    builder.show();
                }
                break;
            case R.id.bt3:
                //查询投稿人数并弹出报酬设置框
                getPenson();
                break;
        }
    }

    protected void showSpareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("设置金额");
        // A new EditText is created and given the watcher each time the dialog opens; shuru and
        // money are repointed to the new views.
        View view = View.inflate(getContext(), R.layout.spare_dialogtow, null);
        TextView tougao = (TextView) view.findViewById(R.id.tougao);
        tougao.setText("已投稿人数：" + nums + "人");
        shuru = (EditText) view.findViewById(R.id.shuru);
        shuru.addTextChangedListener(amountWatcher);
        money = (TextView) view.findViewById(R.id.money);
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // bt3 is hidden as soon as the amount is confirmed, before setMoney's reply
                // arrives.
                bt3.setVisibility(View.GONE);
                setMoney();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the edit screen; result 5 means the activity changed, so the detail is
        // fetched again and setInfo redraws every field.
        if (requestCode == 1 && resultCode == 5) {
            initData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void toSubmission() {
        Intent eva_for_act = new Intent(getActivity(), CreateEvaluate.class);
        eva_for_act.putExtra("id", getActivity().getIntent().getIntExtra("id", 0));
        eva_for_act.putExtra("eva_for_act", true);
        eva_for_act.putExtra("limit_type", act_info.evaluateType);
        // A trailing 、 is appended to both joined lists when they are handed to the submission
        // screen.
        eva_for_act.putExtra("grades", grade_infos + "、");
        eva_for_act.putExtra("subjects", subject_infos + "、");
        startActivity(eva_for_act);
    }

    /**
     * deal is sent as the new group state: JOIN from bt1's review confirm, REFUSE from bt2. A
     * state-1 reply to JOIN opens the rules screen for this activity; to REFUSE it shows 已拒绝.
     */
    private void doActInviteOfGroup(final String deal) {
        RequestParams params = new RequestParams();
        // The group id comes from the host intent, not from the detail reply, so this works before
        // act_info loads.
        params.put("group.id", getActivity().getIntent().getIntExtra("group_id", 0));
        params.put("group.state", deal);
        SokeApi.loadData("activity/evaluate/changeGroupState", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String state = new JSONObject(new String(bytes)).getString("state");
                    if ("1".endsWith(state) && "JOIN".equals(deal)) {
                        Intent torules = new Intent(getActivity(), EvaRulesUI.class);
                        torules.putExtra("id", getActivity().getIntent().getIntExtra("id", 0));
                        startActivity(torules);
                    } else if ("1".endsWith(state)) {
                        ToastUtils.show("已拒绝");
                    } else if ("2".endsWith(state)) {
                        ToastUtils.show("已有评委评过课，无法进行评价项设置");
                    } else {
                        ToastUtils.show("数据错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }

    private void getPenson() {
        RequestParams params = new RequestParams();
        params.put("sortType", "average");
        // Requests the first page of the sign list sorted by average; only page.nums is read from
        // the reply.
        params.put("page.currentPageg", 1);
        params.put("activity.id", id);
        SokeApi.loadData("activity/evaluate/signList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // A missing page object or nums field throws here and shows 操作失败 without
                    // opening the dialog.
                    JSONObject js2 = new JSONObject(new String(bytes)).getJSONObject("page");
                    nums = js2.getInt("nums");
                    showSpareDialog();
                } catch (Exception e) {
                    ToastUtils.show("操作失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Recomputes the total on every edit of the amount field. For example, 20 with nums = 3 shows
     * 60元.
     */
    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String mons = TextViewUtils.getContent(shuru);
            // cost is reset before parsing, so input that is not a whole number, such as 1.5 or a
            // value too large for an int, counts as 0.
            cost = 0;
            try {
                cost = Integer.parseInt(mons);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The total is computed in int arithmetic from the two fields.
            int zong = cost * nums;
            money.setText("活动报酬总金额:" + zong + "元");

        }
    };

    private void setMoney() {
        RequestParams params = new RequestParams();
        params.put("cost", cost);
        params.put("activity.id", id);
        // Sends the last amount parsed by amountWatcher for the activity id set in setInfo.
        SokeApi.loadData("activity/evaluate/updateCost", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // Any successful HTTP reply counts as success; the body is not inspected.
                    ToastUtils.show("设置成功");
                } catch (Exception e) {
                    ToastUtils.show("操作失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }
}
