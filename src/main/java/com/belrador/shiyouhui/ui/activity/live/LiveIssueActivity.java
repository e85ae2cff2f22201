/*
 * Lets the user create a video meeting, or edit one delivered as a sticky IssueEvent when the
 * intent extra "redact" is true. Time and attendee choices arrive as SelectTimeEvent and
 * InformFriendEvent, which fill bean and sokeNoList. A picked cover image is cropped, previewed
 * and uploaded, so that pictureUrl holds the server path. The start button checks title, password
 * and time, and then submitMeeting posts everything to insertListenLesson.html. On success it
 * invites friends (create mode only) and closes. The EventBus registration made in getLayoutId is
 * released in onDestroy.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LiveListBean;
import com.belrador.shiyouhui.eventbus.InformFriendEvent;
import com.belrador.shiyouhui.eventbus.IssueEvent;
import com.belrador.shiyouhui.eventbus.LiveMainPageEvent;
import com.belrador.shiyouhui.eventbus.SelectTimeEvent;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.Constants;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:会议发起页面
 */

public class LiveIssueActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout picture;
    private EditText etTitle;
    private EditText etIntroduce;
    private EditText etPassword;
    private LinearLayout tvSelcetTime,llFriend;
    private TextView confirmTime,tvFriends;
    private RelativeLayout start,title_bar;
    private ImageView iv,headAdd;
    /**
     * Server path of the cover image. It stays null until an upload reports SUCCESS or edit mode
     * copies the stored recommend, and submitMeeting leaves the field out while it is null.
     */
    private String pictureUrl;
    private String title, introduce, password;
    private boolean isSuccess = true;
    /**
     * Chosen start date string and number of 30-minute slots. While it is null, both submit paths
     * stop with a "no time chosen" toast.
     */
    private SelectTimeEvent.TimeBean bean;
    /**
     * Attendees from the last InformFriendEvent. An empty list blocks submission only in create
     * mode.
     */
    private List<InformFriendEvent.FriendBean> sokeNoList = new ArrayList<>();
    /**
     * Meeting being edited, taken from the sticky IssueEvent.
     */
    private LiveListBean.ListenLessonsBean mListenLessonBean;
    /**
     * Stays null until an attendee event arrives, and submitMeeting checks that to decide whether
     * to keep the stored attendee JSON in edit mode.
     */
    private StringBuffer sbPerson;
    private boolean isRedact=false;//编辑数据与控件初始化是否已有一方完成
    private boolean intentRedact=false;//是否点击编辑会议按钮

    @Override
    public int getLayoutId() {
        // Registering here lets the sticky IssueEvent reach getIssueBean as soon as the activity
        // subscribes; onDestroy unregisters.
        EventBus.getDefault().register(this);
        return R.layout.activity_live_issue;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getSokeNoList(InformFriendEvent event) {
        // The new selection fully replaces the previous list. sbPerson becoming non-null tells
        // submitMeeting that attendees were re-chosen in edit mode.
        sokeNoList = event.getList();
        sbPerson = new StringBuffer();
        for (int i = 0; i < sokeNoList.size(); i++) {
            sbPerson.append(sokeNoList.get(i).displayName + "、");
        }
        // Cuts off the trailing separator. When the list is empty, lastIndexOf returns -1, so
        // Math.max keeps the end at 0 and the label becomes empty.
        tvFriends.setText(sbPerson.subSequence(0, Math.max(0, sbPerson.lastIndexOf("、"))));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDateBean(SelectTimeEvent event) {
        bean = event.getSelectTime();
        // Drops everything up to and including the first '-', which is the year, so the label
        // starts at the month.
        String startTiem = bean.date.substring(bean.date.indexOf("-") + 1);
        // Each count is one 30-minute slot. For example, count 3 adds 3 × 1,800,000 ms = 5,400,000
        // ms, so a 14:00 start ends at 15:30.
        long endTime = StringUtils.getTimeLong(bean.date)+30*60*1000*bean.count;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endDate = format.format(endTime);
        // The end part keeps only the text after the space in the formatted end time, i.e.
        // HH:mm:ss, e.g. "15:30:00".
        confirmTime.setText(startTiem+"-"+endDate.substring(endDate.indexOf(" ")+1));
    }
    /**
     * 编辑模式下相应的控件赋值
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void getIssueBean(IssueEvent event) {

        mListenLessonBean=event.getBean();
        // isRedact is a handshake with initBarTint. Whichever of the two runs first only sets the
        // flag, and the second calls setRedactText, so both the views and mListenLessonBean exist
        // before values are written.
        if (!isRedact){
            isRedact=true;
        }else {
            setRedactText();
        }

    }

    private void setRedactText() {
        // Does nothing unless the intent asked for edit mode, even if an IssueEvent was delivered.
        if (intentRedact){
            ((TextView)title_bar.getChildAt(0)).setText("修改会议");
            // A non-empty stored cover is shown and kept as pictureUrl, so a resubmit keeps it.
            // Otherwise the add icon stays visible.
            if (mListenLessonBean.recommend != null && !mListenLessonBean.recommend.equals("")) {
                iv.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(mListenLessonBean.recommend), iv, ImageLoaderOptionUtils.journal_options);
                headAdd.setVisibility(View.GONE);
                pictureUrl=mListenLessonBean.recommend;
            }
            etTitle.setText(mListenLessonBean.title);
            etPassword.setText(mListenLessonBean.live_code);
            // Replacing 'T' with a space keeps the length, so the '-' index found in the
            // unreplaced time still cuts off the year at the same place.
            String startTiem = mListenLessonBean.time.replace("T", " ").substring(mListenLessonBean.time.indexOf("-") + 1);
            // Same end-time rule as getDateBean (30 minutes per slot), using the stored
            // preview_count.
            long endTime = StringUtils.getTimeLong(mListenLessonBean.time)+30*60*1000*mListenLessonBean.preview_count;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String endDate = format.format(endTime);
            confirmTime.setText(startTiem+"-"+endDate.substring(endDate.indexOf(" ")+1));
            // school_type arrives HTML-escaped. Unescaping &quot; turns it back into a JSON array
            // of MeListBean.
            String newSchoolType = mListenLessonBean.school_type.replaceAll("&quot;", "\"");
            Gson gson = new Gson();
            List<MeListBean> meListBeen = gson.fromJson(newSchoolType, new TypeToken<List<MeListBean>>() {
            }.getType());
            StringBuffer sb=new StringBuffer();
            // Joins the names with '、' and leaves no trailing separator; an empty list gives an
            // empty label.
            for (int i = 0; i < meListBeen.size(); i++) {
                if (i==meListBeen.size()-1){
                    sb.append(meListBeen.get(i).displayName);
                }else {
                    sb.append(meListBeen.get(i).displayName+"、");
                }
                // Seeds the shared static selection map, which initBarTint cleared, with each
                // current attendee keyed by sokeNo. A duplicate sokeNo keeps the last name.
                Constants.selectFriend.put(meListBeen.get(i).sokeNo,meListBeen.get(i).displayName);
            }
            tvFriends.setText(sb);
            // Rebuilding bean from the stored time and count lets submitMeeting pass its time
            // check without the user picking a time again.
            bean = new SelectTimeEvent.TimeBean( mListenLessonBean.time.replace("T", " "), mListenLessonBean.preview_count);
        }

    }

    @Override
    protected void initBarTint() {
        super.initBarTint();
        // Empties the shared static selection map before any edit data is seeded into it.
        Constants.selectFriend.clear();
        title_bar=(RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("会议");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode, tapping the title bar submits the stored meeting values through
                // submitStoredMeeting and closes. In create mode it only closes.
                if (intentRedact){
                    submitStoredMeeting();
                }else {
                    finish();
                }
            }
        });
        start = (RelativeLayout) findViewById(R.id.issue_start);
        start.setOnClickListener(this);
        iv=(ImageView)findViewById(R.id.issue_iv);
        headAdd=(ImageView)findViewById(R.id.issue_add);
        etTitle= (EditText)findViewById(R.id.issue_title);
        etIntroduce= (EditText)findViewById(R.id.issue_introduce);
        etPassword= (EditText)findViewById(R.id.issue_password);
        picture = (RelativeLayout) findViewById(R.id.issus_picture);
        picture.setOnClickListener(this);
        tvSelcetTime=(LinearLayout) findViewById(R.id.live_select_time);
        tvSelcetTime.setOnClickListener(this);
        llFriend=(LinearLayout) findViewById(R.id.live_friend);
        llFriend.setOnClickListener(this);
        confirmTime=(TextView)findViewById(R.id.live_issue_time);
        tvFriends=(TextView)findViewById(R.id.live_tvfriend);
        // Defaults to false, so an intent without the extra opens in create mode.
        intentRedact=getIntent().getBooleanExtra("redact",false);
        // Second half of the handshake with getIssueBean.
        if (!isRedact){
            isRedact=true;
        }else {
            setRedactText();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.issus_picture:
                // Opens the gallery with request code 1, which onActivityResult handles.
                showCredentials();
                break;
            case R.id.live_select_time:
                goToOtherActivity(SelectTimeActivity.class);
                break;
            case R.id.live_friend:
                goToOtherActivity(InformFriendActivity.class);
                break;
            case R.id.issue_start:
                // Edit mode runs the same checks as create mode except the attendee check, because
                // the stored attendee list is reused when none is chosen again.
                if (intentRedact){
                    // check must run first: title and password stay null until it copies the
                    // fields, and equals would then throw.
                    check();
                    if (title.equals("")){
                        MyToast.show(LiveIssueActivity.this,"请输入标题");
                        return;
                    }
                    if (password.equals("")){
                        MyToast.show(LiveIssueActivity.this,"请输入会议口令");
                        return;
                    }
                    if (bean==null){
                        MyToast.show(LiveIssueActivity.this,"您还未选择时间");
                        return;
                    }
                    submitMeeting();
                    // Leaves the switch so the create-mode checks below do not run.
                    break;

                }
                check();
                if (title.equals("")){
                    MyToast.show(LiveIssueActivity.this,"请输入标题");
                    return;
                }
                if (password.equals("")){
                    MyToast.show(LiveIssueActivity.this,"请输入会议口令");
                    return;
                }
                if (bean==null){
                    MyToast.show(LiveIssueActivity.this,"您还未选择时间");
                    return;
                }
                if (sokeNoList.size()<=0){
                    MyToast.show(LiveIssueActivity.this,"您还未选择参会好友");
                    return;
                }
                // Invitations go out once the create request succeeds.
                submitMeeting();
                break;

        }
    }

    /**
     * 邀请好友后给好友发送消息
     */
    private void setMessageFriend() {
        String user_tag = GlobleContext.getInstance().getInfo().basicUserTo.display_name;
        // With no attendees, no message is sent.
        if (sokeNoList.size()>0){
            StringBuffer sb=new StringBuffer();
            for (int i = 0; i < sokeNoList.size(); i++) {
                // Builds the receiver list as each sokeNo followed by a comma, so two friends give
                // "a,b,". The whole buffer, trailing comma included, is sent as receiver_stag.
                sb.append(sokeNoList.get(i).sokeNo+",");
            }
            Log.i("sdas",sb+"     "+sb.subSequence(0,sb.lastIndexOf(","))+"dddd"+user_tag);
            RequestParams params=new RequestParams();
            params.put("receiver_stag",sb);
            // The message includes the start time and the room password so invitees can join.
            params.put("message_content","您的好友"+user_tag+ "将在"+bean.date+"开始一场视频会议现在邀请请参加，房间密码是："+password);
            params.put("sendor_stag",GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
            params.put("type","mu");
            SokeApi.loadData("sendMessage.html", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String json = new String(bytes);
                    Log.i("sdas",json);
                }

                // A failed send is dropped silently, since the meeting already exists by the time
                // this runs.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }

    }

    /**
     * 图片选择器
     */
    private void showCredentials() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())//图片
                .maxSelectNum(1)// 最大图片选择数量
                .enableCrop(true)// 是否裁剪
                .withAspectRatio(8, 5)// 裁剪比例
                .forResult(1);//结果回调onActivityResult code
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    iv.setVisibility(View.VISIBLE);
                    List<LocalMedia> localMedias = PictureSelector.obtainMultipleResult(data);
                    // maxSelectNum(1) allows one pick, so index 0 is the only item read.
                    LocalMedia media = localMedias.get(0);
                    // Uses the crop path because enableCrop is on. The preview appears at once
                    // while the upload runs, and pictureUrl changes only when the upload answers
                    // SUCCESS.
                    String url = media.getCutPath();//裁剪地址
                    Glide.with(this).load(url).into(iv);//显示上传的照片
                    uploadPicture(url);
                    headAdd.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 上传图片
     */
    private void uploadPicture(String url) {
        File file = new File(url);
        // If the file is missing, the upload is skipped and pictureUrl is left unchanged.
        if (file.exists()) {
            RequestParams params = new RequestParams();
            try {
                params.put("upfile", file);
            } catch (FileNotFoundException e) {
                // If the file cannot be opened, the exception is only logged, and the request
                // still goes out without the file.
                e.printStackTrace();
            }
            SokeApi.loadData("bde/jsp/controller.jsp?action=uploadimage", params, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        String state = jsonObject.getString("state");
                        if ("SUCCESS".equals(state)) {
                            // Stores the server-side path from the upload reply; submitMeeting
                            // sends it as recommend.
                            pictureUrl = jsonObject.getString("url");
                        } else {
                            MyToast.show(LiveIssueActivity.this, "上传文件失败");
                        }
                        isSuccess = true;
                    } catch (Exception e) {
                        MyToast.show(LiveIssueActivity.this, "上传文件失败");
                        isSuccess = true;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    MyToast.show(LiveIssueActivity.this, "上传文件失败");
                    isSuccess = true;
                }
            });
        }
    }

    /**
     * Copies the three text fields into their String fields. Both submit branches call this before
     * validating.
     */
    private void check() {
        title=etTitle.getText().toString();
        introduce=etIntroduce.getText().toString();
        password=etPassword.getText().toString();
    }

    /**
     * Builds the insertListenLesson.html request from the form and the chosen values. bean must be
     * non-null and title and password must have been set by check, which the caller's validation
     * ensures.
     */
    public void submitMeeting() {
        RequestParams params = new RequestParams();
        if (pictureUrl != null) {
            params.put("listenLesson.recommend",pictureUrl);
        }
        params.put("listenLesson.live_code",password);
        params.put("choose_sr","on");
        params.put("code","belrador");
        params.put("listenLesson.grade","");
        params.put("listenLesson.is_free",0);
        params.put("listenLesson.res_chapter","");
        params.put("listenLesson.res_lessonPeriod","");
        params.put("listenLesson.res_section","");
        params.put("listenLesson.res_version","");
        params.put("listenLesson.resource_id","");
        getJson();
        if (intentRedact) {
            // In edit mode with no new attendee event (sbPerson null), the stored attendee JSON is
            // resent with &quot; turned back into quotes. Otherwise the list from getJson replaces
            // it.
            params.put("listenLesson.school_type", sbPerson==null? mListenLessonBean.school_type.replaceAll("&quot;", "\""):getJson());
        } else {
            params.put("listenLesson.school_type", getJson());
        }
        params.put("listenLesson.subject", "");
        // Time and slot count come from bean, which holds either the picked time or the stored one
        // that setRedactText rebuilt.
        params.put("listenLesson.time",bean.date);
        params.put("listenLesson.preview_count",bean.count);
        params.put("listenLesson.title",title);
        params.put("listenLesson.type",3);
        params.put("liveLimits","1:2:NOTLIMIT");
        params.put("uploadFile","");
        String url="insertListenLesson.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(json);
                    String state = object.getString("state");
                    // State "1" means success, "8" opens the wrong-code dialog, "9" reports a
                    // taken time slot, and any other value shows a generic failure.
                    if (state.equals("1")) {
                        MyToast.show(LiveIssueActivity.this, "成功");
                        // Only new meetings send invitations; edits do not.
                        if (!intentRedact) {
                            setMessageFriend();
                        }
                        // Posted as sticky so a subscriber that registers later still receives it.
                        EventBus.getDefault().postSticky(new LiveMainPageEvent(2));
                        finish();
                    } else if (state.equals("8")) {
                        errorCode();
                    } else if (state.equals("9")){
                        exceedNum();
                    }else {
                        ToastUtil.showToast(LiveIssueActivity.this, "请求失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(LiveIssueActivity.this, "解析失败");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                ToastUtil.showToast(LiveIssueActivity.this, "创建失败");
                // A network failure also closes the screen, and the form contents are lost.
                finish();
            }
        });
    }

    /**
     * 修改会议
     */
    public void submitStoredMeeting() {
        // Resends the meeting exactly as stored in mListenLessonBean to the same endpoint,
        // ignoring anything changed in the form. The screen closes on every outcome.
        RequestParams params = new RequestParams();
        if (mListenLessonBean.recommend != null) {
            params.put("listenLesson.recommend", mListenLessonBean.recommend);
        }
        params.put("listenLesson.live_code", mListenLessonBean.live_code);
        params.put("choose_sr", "on");
        params.put("code", "belrador");
        params.put("listenLesson.grade", "");
        params.put("listenLesson.is_free", 0);
        params.put("listenLesson.res_chapter", "");
        params.put("listenLesson.res_lessonPeriod", "");
        params.put("listenLesson.res_section", "");
        params.put("listenLesson.res_version", "");
        params.put("listenLesson.resource_id", "");
        // Unescapes &quot; so the attendee list goes out as plain JSON, the same conversion
        // setRedactText uses.
        String newSchoolType = mListenLessonBean.school_type.replaceAll("&quot;", "\"");
        params.put("listenLesson.school_type", newSchoolType);
        params.put("listenLesson.subject", "");
        // Sent with 'T' replaced by a space, the same form setRedactText puts into bean.
        params.put("listenLesson.time", mListenLessonBean.time.replace("T", " "));
        params.put("listenLesson.preview_count",mListenLessonBean.preview_count);
        params.put("listenLesson.title",mListenLessonBean.title);
        params.put("listenLesson.type", 3);
        params.put("liveLimits", "1:2:NOTLIMIT");
        params.put("uploadFile", "");
        String url="insertListenLesson.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(json);
                    String state=object.getString("state");
                    if (state.equals("1")){
                        finish();
                    }else {
                        finish();
                        ToastUtil.showToast(LiveIssueActivity.this, "请求失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                    ToastUtil.showToast(LiveIssueActivity.this, "修改失败");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                ToastUtil.showToast(LiveIssueActivity.this, "修改失败");
                finish();
            }
        });
    }

    /**
     * Handles state "9" from submitMeeting.
     */
    private void exceedNum() {
        MyToast.show(this,"您所选择时间被占用,请重新选择");
    }

    private void errorCode() {
        // Handles state "8". Confirming starts a new LiveIssueActivity without the "redact" extra,
        // so it opens empty in create mode, and closes this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您输入的会议申请码错误，请重新输入");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(LiveIssueActivity.this,LiveIssueActivity.class));
                finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in getLayoutId so the destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Serialises every attendee with Gson into the JSON array string sent as school_type, which
     * setRedactText and MeListAdapter later parse into MeListBean lists by displayName and sokeNo.
     * An empty list gives "[]".
     */
    public String getJson() {
        Gson gson = new Gson();
        JSONArray accountArray = new JSONArray();
        for (int i = 0; i < sokeNoList.size(); i++) {
                String accountStr = gson.toJson(sokeNoList.get(i));
                try {
                    // Re-parsing into a JSONObject makes the array hold objects rather than quoted
                    // strings. An entry that fails to parse is only logged.
                    JSONObject accountObject = new JSONObject(accountStr);
                    accountArray.put(i, accountObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        Log.i("getJson", accountArray.toString());
        return accountArray.toString();
    }
}
