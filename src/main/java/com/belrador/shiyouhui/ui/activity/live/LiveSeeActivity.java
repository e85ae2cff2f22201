/*
 * Runs the viewer side of a live video room: it joins an SDK room as a guest, shows the room's
 * video in an AVRootView, and lets the viewer apply for or accept co-broadcasting. Joining needs
 * two things: the intent extras read in initView and the first person-list event from EventBus.
 * Whichever of the two arrives second runs the capacity check and calls joinRoom. After a join
 * succeeds, afterJoin caches the room and updateCount stores a listen-record id from the server.
 * outRoom sends that id back when the viewer leaves. Custom commands exchanged through toMessage
 * and onNewCustomMsg drive the co-broadcast buttons and dialogs.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.eventbus.LivePersonNumEvent;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.Constants;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.detail.MessageObservable;
import com.belrador.shiyouhui.ui.activity.detail.UserInfo;
import com.belrador.shiyouhui.utils.DlgMgr;
import com.belrador.shiyouhui.utils.ImageLoaderUtils_circle;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.adapter.CommonConstants;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.AVVideoView;
import com.tencent.livesdk.ILVChangeRoleRes;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three onNew*Msg methods below are this listener's callbacks. Only onNewCustomMsg acts on
 * what it receives; the other two just log.
 */
public class LiveSeeActivity extends Activity implements ILVLiveConfig.ILVLiveMsgListener {
    private TextView tvName;
    private int roomId;
    private AVRootView arvRoot;
    private boolean bInAvRoom = false;
    /**
     * Set by the fling listener on the main video window: true after an upward fling, false after
     * a downward one.
     */
    private boolean bSlideUp = false;
    private String liveId;
    private String dispaly_name;
    private LinearLayout linkCancle;//挂断按钮,取消按钮
    /**
     * Room capacity from the "canSeeNum" extra, 0 if absent. A join is allowed only while the
     * person list holds fewer than roomSize + 2 entries.
     */
    private int roomSize;
    private String backGroundId;
    /**
     * Replaced by the basicUsers list of the first person-list event; later events leave it
     * unchanged.
     */
    private List<SelectList2Bean.BasicUsersBean> sourceData = new ArrayList<>();
    /**
     * isFrist makes only the first person-list event count. initRoomSize records that the intent
     * was read before any event arrived. initEvent records that an event came first. Together they
     * ensure the capacity check and joinRoom run exactly once, whichever side finishes last.
     */
    private boolean isFrist = true;
    private boolean initRoomSize = false;
    private boolean initEvent = false;
    private boolean isJoin = false;
    /**
     * Gate for the apply button: false while an application is pending. It is reset when the
     * countdown thread reaches zero or when the anchor allows or forbids the request.
     */
    private boolean isOnclick = true;
    /**
     * Seconds left in the current application countdown, written on the UI thread and shown in the
     * "already applied" toast.
     */
    private int jishi = 0;
    private String headUrl;
    private TextView tvTime;
    /**
     * Drives the clock runnable realTime; polling starts in initView and is ended on every exit
     * path.
     */
    private PollingDevice mPollingDevice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags keep the screen on and hide the status bar. requestWindowFeature must
        // come before setContentView, which is why it sits above it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_live_see);
        // Registered before initView so a person-list event can reach getPersonNum. The join
        // decision needs that event.
        EventBus.getDefault().register(this);
        initView();
        initCreat();
        bindSocket();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPersonNum(LivePersonNumEvent livePersonNumEvent) {
        Log.i("liveCrea", "getPpersonNum" + livePersonNumEvent.getPersonList());
        Gson gson3 = new Gson();
        SelectList2Bean selectListBean2 = gson3.fromJson(livePersonNumEvent.getPersonList(), SelectList2Bean.class);
        if (isFrist) {
            initEvent = true;
            sourceData = selectListBean2.basicUsers;
            isFrist = false;
            if (initRoomSize) {
                // Example: canSeeNum 3 allows up to 4 listed users. With 4 users, 3 + 2 - 4 = 1,
                // so the viewer joins. With 5 users the result is 0, so the activity finishes with
                // a "meeting full" toast.
                if ((roomSize+2) - sourceData.size() > 0) {
                    Log.i("liveCrea", "ssss-----event");
                    joinRoom();
                } else {
                    finish();
                    ToastUtil.showToast(LiveSeeActivity.this, "会议人数已满，请稍后再试");
                }
            }
        }
    }

    private void initView() {
       // The Handler is created on the main thread in onCreate, so work it posts runs on the UI
       // thread and may touch tvTime.
       mPollingDevice = new PollingDevice(new Handler());
        Intent intent = getIntent();
        // Both roomId and liveId come from the launching intent. roomId selects the SDK room, the
        // websocket URL and the server records. liveId is the destination of every custom command
        // sent through toMessage.
        roomId = intent.getIntExtra("roomId", 0);
        liveId = intent.getStringExtra("sokeNo");
        dispaly_name = intent.getStringExtra("dispaly_name");
        headUrl = intent.getStringExtra("heandPicture");
        roomSize = intent.getIntExtra("canSeeNum", 0);
        Log.i("liveCrea", "ssssss");
        // If the person-list event has already arrived, the capacity check runs here. Otherwise
        // initRoomSize tells getPersonNum to run it when the event comes.
        if (initEvent){
            if ((roomSize+2) - sourceData.size() > 0) {
                Log.i("liveCrea", "ssss-----roomsize");
                joinRoom();
            } else {
                finish();
                ToastUtil.showToast(LiveSeeActivity.this, "房间人数已满，请稍后再试");
            }
        }else{
            initRoomSize = true;
        }
        tvName = (TextView) findViewById(R.id.live_name);
        tvName.setText(dispaly_name);
        linkCancle = (LinearLayout) findViewById(R.id.live_linkcancle);
        linkCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hanging up lowers this user back to the "interactUser"-free normal role. Only
                // after the SDK confirms does it tell the anchor with INVITE_CLOSE and restore the
                // apply button. On error the buttons stay as they are.
                ILVLiveManager.getInstance().downToNorMember("interactUser", new ILiveCallBack<ILVChangeRoleRes>() {
                    @Override
                    public void onSuccess(ILVChangeRoleRes data) {
                        toMessage(liveId, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INVITE_CLOSE);
                        linkCancle.setVisibility(View.GONE);
                        ivCamera.setVisibility(View.GONE);
                        applyLive.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {

                    }
                });

            }
        });
        applyLive = (LinearLayout) findViewById(R.id.live_applylive);
        applyLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap sends CUSTOM_APPLY_UP_VIDEO to the anchor and starts a 60-second
                // countdown. Taps during the countdown only show the remaining seconds.
                if (isOnclick) {
                    toMessage(liveId, ILVText.ILVTextType.eC2CMsg, Constants.CUSTOM_APPLY_UP_VIDEO);
                    isOnclick = false;

                    // The background thread sleeps one second per step and posts each count to the
                    // UI thread, so jishi and isOnclick are only written on the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            for (int i = 59; i >= 0; i--) {
                                final int second = i;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LiveSeeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Trace: the first tick posts 59 into jishi and the last
                                        // tick posts 0, which re-enables applying. That is about
                                        // 60 seconds after the tap unless an anchor reply resets
                                        // isOnclick sooner.
                                        if (second <= 0) {

                                            isOnclick = true;
                                        } else {
                                            jishi = second;
                                        }
                                    }
                                });


                            }
                        }
                    }.start();

                } else {
                    // jishi holds the latest count posted by the countdown thread.
                    MyToast.show(LiveSeeActivity.this, "您已经发送给主播申请，剩余等待" + jishi + "秒");
                }

            }
        });
        final ImageView ivQuit = (ImageView) findViewById(R.id.live_quite);
        ivQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the SDK room and reports the listen record before stopping the clock and
                // closing the screen.
                outRoom();
                mPollingDevice.endPolling(realTime);
                finish();
            }
        });
        headIcon = (ImageView) findViewById(R.id.head_icon);
        // The intent's "heandPicture" path is made absolute against the API host and loaded as a
        // circular avatar.
        ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(headUrl), headIcon, ImageLoaderUtils_circle.MyDisplayImageOptions());

        tvTime = (TextView) findViewById(R.id.live_time);
        // Starts the clock: realTime is handed to the polling helper with a 1000 ms interval.
        mPollingDevice.startPolling(realTime, 1000);
        ivCamera = (ImageView) findViewById(R.id.iv_camera);
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera ids are 0 and 1 here, so 1 minus the current id switches to the other
                // camera.
                ILiveRoomManager.getInstance().switchCamera((1 - ILiveRoomManager.getInstance().getCurCameraId()));
            }
        });


    }

    /**
     * Writes the current local time as "yyyy-MM-dd HH:mm:ss" into tvTime each time the polling
     * helper runs it.
     */
    private Runnable realTime = new Runnable() {
        @Override
        public void run() {
            long time=System.currentTimeMillis();
            Date d1 = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String t1 = format.format(d1);
            tvTime.setText(t1);
            


        }
    };

    private void initCreat() {                    //页面初始化.
        // Loads the cached user info before the room is set up. afterJoin later writes the room id
        // back into this same cache.
        UserInfo.getInstance().getCache(getApplicationContext());

        arvRoot = (AVRootView) findViewById(R.id.arv_root);
        // Gives the live SDK the AVRootView to render room video into; initRoot then sets the
        // layout of its small windows.
        ILVLiveManager.getInstance().setAvVideoView(arvRoot);
        arvRoot.setGravity(2);
        initRoot();
        MessageObservable.getInstance().addObserver(this);

    }

    private ImageView headIcon;
    private LinearLayout applyLive;//申请连麦
    private ImageView ivCamera;
    private int listenRecordInfo_id;

    private void initRoot() {
        arvRoot.setSubMarginY(getResources().getDimensionPixelSize(R.dimen.small_area_margin_top)); //副窗口上下边距
        arvRoot.setSubMarginX(getResources().getDimensionPixelSize(R.dimen.small_area_marginright));        //副窗口右边距离
        arvRoot.setSubPadding(getResources().getDimensionPixelSize(R.dimen.small_area_marginbetween));   //窗口之间的距离
        arvRoot.setSubWidth(getResources().getDimensionPixelSize(R.dimen.small_area_width));    //小窗口的长宽
        arvRoot.setSubHeight(getResources().getDimensionPixelSize(R.dimen.small_area_height));

        // Gesture handlers can only be attached once the root view has created its sub-views, so
        // this waits for that callback.
        arvRoot.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
            @Override
            public void onSubViewCreated() {
                // Indices 1 to 9 are the small windows. Index 0 is the main window and gets its
                // own handler below.
                for (int i = 1; i < 10; i++) {
                    final int index = i;
                    AVVideoView avVideoView = arvRoot.getViewByIndex(i);
                    avVideoView.setRotate(true);
                    avVideoView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                        @Override   //点击小窗口，与主窗口交换并显示其用户信息
                        public boolean onSingleTapConfirmed(MotionEvent e) {

                             // Tapping small window i swaps it into the main slot. The identifier
                             // now at index 0 is then used to fetch and show that user's name and
                             // avatar.
                             arvRoot.swapVideoView(0, index);
                            backGroundId = arvRoot.getViewByIndex(0).getIdentifier();
                            loadNameAndIcon(backGroundId);
                            return super.onSingleTapConfirmed(e);
                        }
                    });
                }
                arvRoot.getViewByIndex(0).setRotate(true);
                arvRoot.getViewByIndex(0).setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                    @Override       //在主窗口上记录上滑或下滑
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // A fling counts only when the vertical travel exceeds 20 px and the
                        // vertical speed exceeds 10. Example: a finger moving from y=300 to y=250
                        // is an upward slide. Shorter or slower flings leave bSlideUp unchanged.
                        if (e1.getY() - e2.getY() > 20 && Math.abs(velocityY) > 10) {
                                  bSlideUp = true;
                        } else if (e2.getY() - e1.getY() > 20 && Math.abs(velocityY) > 10) {
                                 bSlideUp = false;//slideDown
                        }
                        // Returning false leaves the fling unconsumed.
                        return false;
                    }

                });
            }
        });
    }

    private void joinRoom() {                                       //加入房间
        // The viewer joins in guest audio mode with role "customUser" and with camera and
        // microphone off, so nothing is published until joinRoom2 raises the role.
        final ILVLiveRoomOption hostOption = new ILVLiveRoomOption("")                                  //参数设置
                .audioCategory(CommonConstants.Const_AudioCategory_Guest)
                .controlRole("customUser")
                .autoCamera(false)
                .autoMic(false);
        // On success afterJoin saves the room and inserts the listen record. Each failure branch
        // below ends either in a dialog or in a message showing module, code and text.
        ILVLiveManager.getInstance().joinRoom(roomId, hostOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                afterJoin();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                // For codes 10015 or 10010 the code tells the user the meeting has ended and
                // closes the screen when they confirm.
                if (errCode == 10015 || errCode == 10010) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LiveSeeActivity.this);
                    builder.setTitle("提示")
                            .setMessage("会议已经结束，您将返回直播列表页面")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.show();
                } else if(errCode == 6017||errCode == 8002){
                    // For 6017 the confirm button opens the login screen with "noGoing" false and
                    // finishes this one.
                    if(errCode == 6017){    //账号在其他设备登录时，转到登录界面
                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveSeeActivity.this);
                        builder.setTitle("提示")
                                .setMessage("您的账号在其他手机进行了登入，请重新登入后再进行开启会议")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(LiveSeeActivity.this,LoginActiviy.class);
                                        intent.putExtra("noGoing",false);
                                        startActivity(intent);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        builder.show();
                    }

                }else {
                    // Any other code is logged and shown as "create failed:module|code|errMsg".
                    Log.i("LiveSeeActivity", "create failed:" + module + "|" + errCode + "|" + errMsg);
                    DlgMgr.showMsg(LiveSeeActivity.this, "create failed:" + module + "|" + errCode + "|" + errMsg);
                }
            }
        });
    }

    private void joinRoom2() {
        // Raises this user to the "interactUser" role with camera and mic enabled. On success it
        // shows the hang-up and camera buttons and hides the apply button. On failure it only
        // shows a short toast.
        ILVLiveManager.getInstance().upToVideoMember("interactUser", true, true, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                linkCancle.setVisibility(View.VISIBLE);
                ivCamera.setVisibility(View.VISIBLE);
                applyLive.setVisibility(View.GONE);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Toast.makeText(LiveSeeActivity.this, "失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void afterJoin() {
        // Reads the room id from the SDK room manager rather than from the roomId field, and
        // persists it in the user cache.
        UserInfo.getInstance().setRoom(ILiveRoomManager.getInstance().getRoomId());
        UserInfo.getInstance().writeToCache(LiveSeeActivity.this);
        updateCount();
    }



    private void updateCount() { //插入一条收听记录，并保存返回的记录id
        
        // Sends the room id to insertListenRecordInfo.html. outRoom needs the returned
        // listenRecordId; until this succeeds the field keeps its default 0.
        SokeApi.loadData("insertListenRecordInfo.html", new RequestParams("id", roomId), new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(arg2));
                    String state = jsonObject.getString("state");
                    // The id is read before state is checked, so it is stored even when state is
                    // not "1". A missing key throws and is caught below, leaving the old id in
                    // place.
                    listenRecordInfo_id = jsonObject.getInt("listenRecordId");
                    if (!"1".equals(state)) {
                        ToastUtils.show("服务器异常");
                    }
                } catch (Exception e) {
                    ToastUtils.show("服务器异常");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtils.show("网络异常");
            }
        });
    }

    @Override
    public void onNewTextMsg(ILVText text, String SenderId, TIMUserProfile userProfile) {
        Log.i("xiaoxihuidiao", "onNewTextMsg----------------");
    }

    @Override
    public void onNewCustomMsg(ILVCustomCmd cmd, String id, TIMUserProfile userProfile) {
        Log.i("xiaoxihuidiao", "onNewCustomMsg----------------");
        // Dispatches on the custom command number sent by the anchor. Numbers not listed here are
        // ignored.
        switch (cmd.getCmd()) {
            case 1795: //主播邀请连麦
                showDialogs();
                break;
            case Constants.ILVLIVE_IMCMD_INVITE_CLOSE: //挂断连麦
                closeRoom();
                showClose();
                break;
            case Constants.ALLOW_CUSTOM_UP_VIDEO: //主播同意连麦申请
                // An allow or forbid reply ends the pending application early, so applying is
                // re-enabled at once.
                isOnclick = true;
                joinRoom2();
                showArrage();
                break;

            case Constants.FORBID_CUSTOM_UP_VIDEO://申请连麦的结果（拒绝）
                isOnclick = true;
                showFllow();
                break;
            case Constants.PAUSH_LIVE://主播暂停会议
                showFllow2();
                break;
            case Constants.ILVLIVE_IMCMD_ANCHOR_OUT: //会议结束。
                showOut();
                break;

        }
    }




    /**
     * The meeting-ended dialog stops the clock and finishes the screen only when confirmed.
     */
    private void showOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("会议结束")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       mPollingDevice.endPolling(realTime);
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Rejecting replies INTERACT_REJECT and changes nothing else. Accepting replies INTERACT_AGREE
     * and then runs joinRoom2 to publish camera and mic.
     */
    private void showDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("是否同意会议连麦邀请")
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toMessage(liveId, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INTERACT_REJECT);

                        dialog.dismiss();
                    }
                })
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toMessage(liveId, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INTERACT_AGREE);

                        dialog.dismiss();
                        joinRoom2();
                    }
                });
        builder.show();
    }

    @Override
    public void onNewOtherMsg(TIMMessage message) {
        Log.i("xiaoxihuidiao", "onNewOtherMsg----------------");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the activity pause and resume to the live SDK.
        ILVLiveManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILVLiveManager.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: remove the observer, destroy the SDK manager, unregister from EventBus,
        // leave the room, tell the anchor the co-broadcast is closed, then stop the clock.
        super.onDestroy();
        MessageObservable.getInstance().deleteObserver(this);
        ILVLiveManager.getInstance().onDestory();
        EventBus.getDefault().unregister(this);
        outRoom();
        toMessage(liveId, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INVITE_CLOSE);
        mPollingDevice.endPolling(realTime);
    }

    private void outRoom() {
        // quitRoom is given no callback, so the server report below is sent whether or not the
        // quit succeeds.
        ILVLiveManager.getInstance().quitRoom(null);

        RequestParams params = new RequestParams();
        // Reports record type 2 for this room with the listen-record id from updateCount and a
        // time of 0. The outcome is only logged, except a network failure, which shows a toast.
        params.put("updat_record_type", 2);
        params.put("id", roomId);
        params.put("listenRecordInfo.id", listenRecordInfo_id);
        params.put("listenRecordInfo.time", 0);

        SokeApi.loadData("trafficRealTimeBillingBenefitSharing", params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {


                String s = new String(bytes);

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String state = jsonObject.getString("state");
                    if (state.equals("1")) {
                        Log.d("ss", "退出成功");
                    } else {
                        Log.d("ss", "退出失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ss", "解析错误");
                }

            }


            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(LiveSeeActivity.this, "网络错误");
            }
        });
    }

    /**
     * Builds a custom command with the given number and message type, an empty parameter and the
     * target id, then sends it. Send errors are only logged.
     */
    private void toMessage(String id, ILVText.ILVTextType type, int cmds) {
        ILVCustomCmd cmd = new ILVCustomCmd();
        cmd.setCmd(cmds);
        cmd.setType(type);
        cmd.setDestId(id);
        cmd.setParam("");
        ILVLiveManager.getInstance().sendCustomCmd(cmd, new ILiveCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage data) {
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.i("cuowu", errCode + errMsg);
            }
        });
    }

    private void showClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("主播已经关闭了您的连麦")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    private void showArrage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("主播同意您的连麦申请")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showFllow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("主播已经拒绝了您的连麦申请")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Unlike the other notice dialogs, the paused-meeting notice closes the screen when confirmed.
     */
    private void showFllow2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("主播暂停了会议请您稍后再次进入房间")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Runs when the anchor hangs up: lowers the role from "interactUser". On success it restores
     * the button state. Unlike the hang-up button, it sends no command back.
     */
    private void closeRoom() {
        ILVLiveManager.getInstance().downToNorMember("interactUser", new ILiveCallBack<ILVChangeRoleRes>() {
            @Override
            public void onSuccess(ILVChangeRoleRes data) {
                linkCancle.setVisibility(View.GONE);
                ivCamera.setVisibility(View.GONE);
                applyLive.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {

            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled here instead of by super: it finishes, reports leaving and stops the
        // clock. Returning false skips the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            outRoom();
            mPollingDevice.endPolling(realTime);
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Binds to WebSocketService for this room. BIND_AUTO_CREATE starts the service if it is not
     * running. The connection object is local, so only this binding refers to it.
     */
    private void bindSocket() {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("liveCrea", "disconnected");

            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                Log.i("liveCrea", "connected");
                WebSocketService.WebSocketBinder binder = (WebSocketService.WebSocketBinder) service;
                binder.sendInfo2Socket(new WebSocketService.OnMsgListener() {

                    @Override
                    public void onMsgReceive(String message) {
                    }
                });

            }
        };

        Intent intent = new Intent(this, WebSocketService.class);
        Log.i("liveCrea", "------" + roomId);
        // The socket URL is the server's websocket base for "chatSocket?listenId=" with the room
        // id appended, e.g. roomId 42 gives ...listenId=42.
        intent.putExtra("url", ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + roomId);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    /**
     * Logs each message object it handles, cast to String.
     */
    private Handler webSocketHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            String response = (String) message.obj;
            Log.i("liveCrea", "message:    " + response);


        }

    };


    /**
     * Looks up a user by the SDK identifier shown in the main window. On state "1" it shows that
     * user's display name and avatar in place of the current ones.
     */
    private void loadNameAndIcon(String backGroundId) {
        RequestParams params = new RequestParams();
        params.put("user_stags", backGroundId);
        SokeApi.loadData("getBasicUserInfoByUserStags", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = null;
                s = new String(bytes);
                Gson gson = new Gson();
                LiveCreatBean liveBean = gson.fromJson(s, LiveCreatBean.class);
                if (liveBean.state.equals("1")) {
                    // Only the first entry of basicUserToList is used.
                    tvName.setText(liveBean.basicUserToList.get(0).display_name);
                    String iconUrl = liveBean.basicUserToList.get(0).userPic;
                    ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(iconUrl), headIcon, ImageLoaderUtils_circle.MyDisplayImageOptions());
                } else {
                    ToastUtil.showToast(LiveSeeActivity.this, "网络连接错误");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(LiveSeeActivity.this, "网络连接错误");
            }
        });
    }
}
