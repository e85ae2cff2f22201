/*
 * Runs the host side of a live meeting: it creates a Tencent iLive room for the id passed in the
 * Intent, shows the host's and the linked guests' video in an AVRootView, and ends, pauses or
 * times out the meeting. A bound WebSocketService pushes the audience list as JSON, and
 * webSocketHandler stores it on the main thread in sourceData and mapSourceData. removeLink,
 * initDate, linkCancle, showApply and onNewCustomMsg read those to fill canLink, sendLink and
 * confirmLink, the lists behind the invite, cancel and apply flows, and they reach viewers through
 * custom commands sent by toMessag. Two runnables are handed to mPollingDevice: tvTime updates the
 * clock and closes the meeting at endTime, and maintainRoom reports the room to the server.
 * onCreate must set endTime and password before initView starts tvTime, and createRoom sets roomId
 * before it starts maintainRoom and binds the socket, because both read it.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UserInfo.BasicUserTo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.service.WebSocketService;
import com.belrador.shiyouhui.ui.Constants;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.live.LiveCreatBean;
import com.belrador.shiyouhui.ui.activity.live.LiveGuestAdapter;
import com.belrador.shiyouhui.ui.activity.live.PollingDevice;
import com.belrador.shiyouhui.ui.activity.live.SelectList2Bean;
import com.belrador.shiyouhui.utils.DlgMgr;
import com.belrador.shiyouhui.utils.ImageLoaderUtils_circle;
import com.belrador.shiyouhui.utils.SharedUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.adapter.CommonConstants;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.AVVideoView;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主播端
 * <p>
 * 竖屏、屏幕常亮、全屏、去掉标题
 * <p>
 * 自定义指令：1795（邀请连麦），1797（取消连麦），1798（用户同意发起的连麦请求），1799（用户拒绝发起的连麦请求），2056（观众申请连麦）
 */
public class LiveCreatActivity extends Activity implements ILVLiveConfig.ILVLiveMsgListener, View.OnClickListener {

    /**
     * The video container; index 0 is the large view and indexes 1 to 4 are the small guest views
     * set up in initCreat.
     */
    private AVRootView arvRoot;
    private LinearLayout link;
    private LinearLayout linkCancle;
    /**
     * Read from the "creatId" extra; createRoom copies it into roomId. checkLiveState and
     * keepState send creatID, while maintainRoom and outRoom send roomId.
     */
    private int creatID;
    private int roomId;
    private RecyclerView rvGuest;

    /**
     * The latest audience list from the socket; each message replaces it, so it holds only the
     * users of the most recent push.
     */
    private List<SelectList2Bean.BasicUsersBean> sourceData = new ArrayList<>();
    /**
     * Keyed by user_stag and only ever added to, so it still holds users who have dropped out of
     * later socket lists.
     */
    private Map<String, SelectList2Bean.BasicUsersBean> mapSourceData = new HashMap<>();
    /**
     * Users that can still be invited, rebuilt by removeLink on each press of the invite button.
     */
    private List<SelectList2Bean.BasicUsersBean> canLink = new ArrayList<>();
    /**
     * user_stag keys to leave out of canLink: users picked from the invite list, the linked users
     * and the host. removeLink checks only the keys.
     */
    private Map<String, SelectList2Bean.BasicUsersBean> sendLink = new HashMap<>();
    /**
     * Users currently linked, oldest first; showApply removes index 0 when it needs room for a
     * fifth.
     */
    private List<SelectList2Bean.BasicUsersBean> confirmLink = new ArrayList<>();
    private boolean bInAvRoom = false;
    private boolean bSlideUp = false;
    /**
     * Identifier of the user shown in the large view after a tap swaps a small view into index 0.
     */
    private String backGroundId;
    private TextView tvName;
    private TextView tvLiveTime;
    /**
     * Meeting end as epoch milliseconds, set in onCreate and read by tvTime.
     */
    private long endTime;
    private String userName;
    private ImageView ivIicon;
    private View view;
    private PollingDevice mPollingDevice;
    private String password;
    private TextView tvPassword;
    /**
     * Set when the meeting is paused or the login-conflict dialog is confirmed; onDestroy then
     * skips sending the end command and calling outRoom.
     */
    private boolean isPAush = false;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread's looper. bindSocket posts each socket string here, so the list fields
     * and toasts are updated on that thread.
     */
    private Handler webSocketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            Log.i("liveCrea", "message:    " + message);
            // A null string shows the network error toast and leaves the lists as they were.
            if (message != null) {
                Gson gson = new Gson();
                SelectList2Bean bean = gson.fromJson(message, SelectList2Bean.class);
                // Each socket message replaces the whole audience list. Every user in it is also
                // put into sendLink, and into mapSourceData, where a later acceptance (1798) finds
                // the user's bean even after removeLink cleared sendLink.
                sourceData = bean.basicUsers;
                for (SelectList2Bean.BasicUsersBean basicUser : sourceData) {
                    sendLink.put(basicUser.user_stag, basicUser);
                    mapSourceData.put(basicUser.user_stag, basicUser);
                }
            } else {
                ToastUtil.showToast(LiveCreatActivity.this, "网络连接错误");
            }
        }
    };
    /**
     * Shows the wall clock and compares the current time with endTime on each run.
     */
    private Runnable tvTime = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tvLiveTime.setText(format.format(date));
            // Fires in a one-second window centred five minutes before the end. With endTime
            // 3,600,000 the window is 3,299,500 to 3,300,500, so the warning shows once when the
            // runnable runs about once a second, and it is missed if no run lands in that window.
            if (time >= endTime - 1000 * 60 * 5 - 500 && time <= endTime - 1000 * 60 * 5 + 500) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveCreatActivity.this);
                builder.setTitle("提示").setMessage("您距离会议结束还有5分钟，请注意时间？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else if (time >= endTime) {
                // At or after endTime both polls are ended before the room is left, and the
                // activity finishes only when the dialog is confirmed.
                sendOutMess();
                mPollingDevice.endPolling(tvTime);
                mPollingDevice.endPolling(maintainRoom);
                outRoom();
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveCreatActivity.this);
                builder.setTitle("提示").setMessage("会议结束").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Handed to mPollingDevice in createRoom with an interval of 1000 * 9; it posts roomId to
     * /updateLiveState and only logs the result.
     */
    private Runnable maintainRoom = new Runnable() {
        @Override
        public void run() {
            RequestParams params = new RequestParams();
            params.put("id", roomId);
            String url = "/updateLiveState";
            SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    Log.i("updateLive", "Success     -----");
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Log.i("updateLive", "onFailure     -----");
                }
            });
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_live_creat);
        Intent intent = getIntent();
        creatID = intent.getIntExtra("creatId", 0);
        String tiem = intent.getStringExtra("time");
        int preview_count = intent.getIntExtra("preview_count", 0);
        password = intent.getStringExtra("password");
        // Each preview_count adds half an hour to the start time that StringUtils.getTimeLong
        // returns: preview_count 2 gives 2 × 1,800,000 = 3,600,000 ms, one hour. The product is
        // computed in int, so it stays exact only up to preview_count 1193.
        endTime = StringUtils.getTimeLong(tiem) + preview_count * 1000 * 60 * 30;
        // initView starts tvTime, so endTime and password must already be set; initCreat then
        // creates the room.
        initView();
        initCreat();
        userName = SharedUtils.getString(getApplicationContext(), "username", "");
        // Fills the header with the host's own name and icon, looked up by the stored "username".
        loadNameAndIcon(userName);
    }

    /**
     * Asks the server for one user's display name and picture by user_stag and shows them in
     * tvName and ivIicon. It is also called after a swap, so the header follows the user in the
     * large view.
     */
    private void loadNameAndIcon(final String sokoNo) {
        RequestParams params = new RequestParams();
        params.put("user_stags", sokoNo);
        SokeApi.loadData("getBasicUserInfoByUserStags", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Gson gson = new Gson();
                LiveCreatBean bean = gson.fromJson(json, LiveCreatBean.class);
                if (bean.state.equals("1")) {
                    // Any exception here, such as an empty basicUserToList, falls back to the
                    // logged-in user's display_name and personPic from GlobleContext.
                    try {
                        tvName.setText(bean.basicUserToList.get(0).display_name);
                        String iconUrl = bean.basicUserToList.get(0).userPic;
                        ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(iconUrl), ivIicon, ImageLoaderUtils_circle.MyDisplayImageOptions());
                    } catch (Exception e) {
                        BasicUserTo basicUserTo = GlobleContext.getInstance().getInfo().basicUserTo;
                        tvName.setText(basicUserTo.display_name);
                        ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(basicUserTo.personPic), ivIicon, ImageLoaderUtils_circle.MyDisplayImageOptions());
                    }
                } else {
                    ToastUtil.showToast(LiveCreatActivity.this, "网络连接错误");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(LiveCreatActivity.this, "网络连接错误");
            }
        });
    }

    private void initView() {
        mPollingDevice = new PollingDevice(new Handler());
        arvRoot = (AVRootView) findViewById(R.id.arv_root);
        arvRoot.setOnClickListener(this);
        link = (LinearLayout) findViewById(R.id.live_link);
        link.setOnClickListener(this);
        linkCancle = (LinearLayout) findViewById(R.id.live_linkcancle);
        linkCancle.setOnClickListener(this);
        ImageView switchCamera = (ImageView) findViewById(R.id.ccccc);
        switchCamera.setOnClickListener(this);
        ImageView quite = (ImageView) findViewById(R.id.live_quite);
        quite.setOnClickListener(this);
        ivIicon = (ImageView) findViewById(R.id.head_icon);
        tvName = (TextView) findViewById(R.id.live_name);
        view = findViewById(R.id.live_view);
        // Tapping the dimmed overlay hides it and the guest list, closing the invite or cancel
        // list without sending any command.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setVisibility(View.GONE);
                rvGuest.setVisibility(View.GONE);
            }
        });
        tvLiveTime = (TextView) findViewById(R.id.live_time);
        // The clock poll starts here with an interval of 1000, so tvLiveTime has to be found
        // before this line.
        mPollingDevice.startPolling(tvTime, 1000);
        tvPassword = (TextView) findViewById(R.id.live_password);
        tvPassword.setText("参会口令：" + password);
    }


    /**
     * Handles the invite, cancel-link, quit and camera-switch buttons; taps on arvRoot also arrive
     * here and fall to the default case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_link:
                Log.i("liveCrea", "邀请上麦:    " + sourceData.size());
                // Invites are allowed while fewer than five users are linked, whereas showApply
                // starts replacing users at four.
                if (confirmLink.size() < 5) {
                    // removeLink rebuilds canLink from the latest socket list before the list
                    // opens, so before any socket data arrives this press only shows the "no one
                    // to invite" toast.
                    removeLink();
                    if (canLink.size() > 0) {
                        rvGuest.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);
                        initDate();
                    } else {
                        ToastUtil.showToast(this, "会议暂无可以邀请人员");
                    }
                } else {
                    ToastUtil.showToast(this, "邀请的人员已达到上限");
                }
                break;
            case R.id.live_linkcancle:
                linkCancle();
                break;
            case R.id.live_quite:
                showQuite();
                break;
            case R.id.ccccc:
                // Camera ids alternate between 0 and 1: 1 − 0 gives 1 and 1 − 1 gives 0.
                ILiveRoomManager.getInstance().switchCamera(1 - ILiveRoomManager.getInstance().getCurCameraId());
                break;
            default:
                break;
        }
    }

    /**
     * Copies sourceData into canLink and removes every user whose user_stag is in sendLink. When
     * sourceData has users, sendLink is first reset to the linked users plus the host, which drops
     * earlier invites so those users can be invited again. Example: sourceData [A, B, C, host] and
     * confirmLink [B] give sendLink {B, host} and canLink [A, C]. With an empty sourceData,
     * sendLink is left unchanged and canLink stays empty.
     */
    private void removeLink() {
        canLink.clear();
        for (int i = 0; i < sourceData.size(); i++) {
            canLink.add(sourceData.get(i));
        }
        int size = canLink.size();
        if (size > 0) {
            sendLink.clear();
            if (confirmLink.size() > 0) {
                for (int i = 0; i < confirmLink.size(); i++) {
                    if (mapSourceData.containsKey(confirmLink.get(i).user_stag)) {
                        sendLink.put(confirmLink.get(i).user_stag, mapSourceData.get(confirmLink.get(i).user_stag));
                    } else {
                        sendLink.put(confirmLink.get(i).user_stag, mapSourceData.get(confirmLink.get(i).user_stag));
                    }
                }
            }
            // The host's user_stag is added each time, so the host is left out of the invite list.
            // If the socket list omits the host, the stored value is null, but only the key is
            // checked.
            sendLink.put(userName, mapSourceData.get(userName));
            // Walks backwards so that removing index i does not shift the items not yet checked.
            for (int i = size - 1; i >= 0; i--) {
                if (sendLink.containsKey(canLink.get(i).user_stag)) {
                    canLink.remove(i);
                }
            }
        }
    }

    /**
     * Builds a new adapter over canLink itself each time the list opens; removeLink clears and
     * refills that same list object.
     */
    private void initDate() {
        LiveGuestAdapter adapter = new LiveGuestAdapter(R.layout.adapter_live_guest, canLink);
        rvGuest.setLayoutManager(new LinearLayoutManager(this));
        rvGuest.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Sends the invite command (1795 in the class comment) directly to the chosen user
                // and records them in sendLink until the next removeLink resets it.
                toMessag(canLink.get(position).user_stag, ILVText.ILVTextType.eC2CMsg, 1795);
                sendLink.put(canLink.get(position).user_stag, canLink.get(position));
                rvGuest.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lists the linked users with the adapter in its setType(true) mode. Tapping one sends
     * Constants.ILVLIVE_IMCMD_INVITE_CLOSE to that user and removes them from confirmLink at once,
     * without waiting for a reply.
     */
    private void linkCancle() {
        if (confirmLink.size() == 0) {
            ToastUtil.showToast(this, "暂无连麦人员");
        } else {
            rvGuest.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            LiveGuestAdapter adapter = new LiveGuestAdapter(R.layout.adapter_live_guest, confirmLink);
            adapter.setType(true);
            rvGuest.setLayoutManager(new LinearLayoutManager(this));
            rvGuest.setAdapter(adapter);
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    toMessag(confirmLink.get(position).user_stag, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INVITE_CLOSE);
                    confirmLink.remove(position);
                    rvGuest.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * This and the next two methods are one-button notices for the reply commands; they change no
     * state.
     */
    private void showDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("对方没有接受您的邀请").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showAgree() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("对方接受了您的邀请").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("对方已经关闭了连麦").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Text messages are ignored; only custom commands drive the link flow.
     */
    @Override
    public void onNewTextMsg(ILVText text, String SenderId, TIMUserProfile userProfile) {

    }

    /**
     * Dispatches on the command number, and reads the affected user from cmd.getDestId() rather
     * than from the id argument.
     */
    @Override
    public void onNewCustomMsg(ILVCustomCmd cmd, String id, TIMUserProfile userProfile) {
        switch (cmd.getCmd()) {
            case Constants.CUSTOM_APPLY_UP_VIDEO:          //观众申请连麦
                showApply(cmd.getDestId());
                break;
            case Constants.ILVLIVE_IMCMD_INVITE_CLOSE:          //用户关闭连麦
                // Removes only the first matching entry and shows the dialog only when one is
                // found; a user who is not linked is ignored.
                String destId = cmd.getDestId();
                for (int i = 0; i < confirmLink.size(); i++) {
                    if (confirmLink.get(i).user_stag.equals(destId)) {
                        confirmLink.remove(i);
                        showClose();
                        break;
                    }
                }
                break;
            case Constants.ILVLIVE_IMCMD_INTERACT_AGREE:          //用户同意发起的连麦请求
                String destIds = cmd.getDestId();
                boolean isCount = false;
                for (int i = 0; i < confirmLink.size(); i++) {
                    if (confirmLink.get(i).user_stag.equals(destIds)) {
                        isCount = true;
                        break;
                    }
                }
                if (!isCount) {
                    // The accepting user is looked up in mapSourceData, which keeps every user the
                    // socket has listed, so an invite dropped by removeLink still finds its bean.
                    // isCount keeps a user from being added to confirmLink twice.
                    confirmLink.add(mapSourceData.get(cmd.getDestId()));
                }
                // The agree dialog shows even when the user was already linked.
                showAgree();
                break;
            // A rejection shows a dialog only; the user stays out of confirmLink and stays in
            // sendLink until removeLink resets it.
            case Constants.ILVLIVE_IMCMD_INTERACT_REJECT:         //用户拒绝发起的连麦请求
                showDialogs();
                break;
        }
    }

    @Override
    public void onNewOtherMsg(TIMMessage message) {

    }

    /**
     * Registers this activity with MessageObservable, gives arvRoot to the live manager, sizes the
     * small views from dimens, then creates the room. rvGuest is found after createRoom, but
     * before any button click can use it.
     */
    private void initCreat() {
        MessageObservable.getInstance().addObserver(this);
        ILVLiveManager.getInstance().setAvVideoView(arvRoot);
        arvRoot.setGravity(2);
        arvRoot.setSubMarginY(getResources().getDimensionPixelSize(R.dimen.small_area_margin_top));
        arvRoot.setSubMarginX(getResources().getDimensionPixelSize(R.dimen.small_area_marginright));
        arvRoot.setSubPadding(getResources().getDimensionPixelSize(R.dimen.small_area_marginbetween));
        arvRoot.setSubWidth(getResources().getDimensionPixelSize(R.dimen.small_area_width));
        arvRoot.setSubHeight(getResources().getDimensionPixelSize(R.dimen.small_area_height));
        arvRoot.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
            @Override
            public void onSubViewCreated() {
                // Indexes 1 to 4 are the four small views. A tap swaps that view with the large
                // one and reloads the header for the identifier now at index 0.
                for (int i = 1; i < 5; i++) {
                    final int index = i;
                    Log.i("onSubView", ":    " + index);
                    final AVVideoView avVideoView = arvRoot.getViewByIndex(index);
                    avVideoView.setRotate(true);
                    avVideoView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            arvRoot.swapVideoView(0, index);
                            backGroundId = arvRoot.getViewByIndex(0).getIdentifier();
                            loadNameAndIcon(backGroundId);
                            Log.i("backGroundId", ":    " + backGroundId);
                            return super.onSingleTapConfirmed(e);
                        }
                    });
                }
                AVVideoView myVideoView = arvRoot.getViewByIndex(0);
                myVideoView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                });
                arvRoot.getViewByIndex(0).setRotate(false);
                arvRoot.getViewByIndex(0).setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // An upward fling over 20 px with vertical speed above 10 sets bSlideUp
                        // and a matching downward one clears it; returning false leaves the event
                        // unconsumed.
                        if (e1.getY() - e2.getY() > 20 && Math.abs(velocityY) > 10) {
                            bSlideUp = true;
                        } else if (e2.getY() - e1.getY() > 20 && Math.abs(velocityY) > 10) {
                            bSlideUp = false;
                        }
                        return false;
                    }
                });
            }

        });
        createRoom(creatID);
        rvGuest = (RecyclerView) findViewById(R.id.live_rvlist);
    }

    /**
     * Stores the id as roomId first because maintainRoom and the socket URL read it, then starts
     * the keep-alive poll, binds the socket and asks the SDK to create the room as host. Camera 0
     * is chosen with autoCamera off, so afterCreate turns the camera on itself.
     */
    private void createRoom(int id) {
        roomId = id;
        Log.i("livemain", "roomId------" + roomId);
        mPollingDevice.startPolling(maintainRoom, 1000 * 9);
        bindSocket();
        ILVLiveRoomOption hostOption = new ILVLiveRoomOption(ILiveLoginManager.getInstance().getMyUserId())
                .cameraId(0)
                .audioCategory(CommonConstants.Const_AudioCategory_Host)
                .autoCamera(false)
                .controlRole("hostUser")
                .autoFocus(true);
        ILVLiveManager.getInstance().createRoom(id, hostOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                afterCreate();
            }

            @Override
            public void onError(String module, final int errCode, String errMsg) {
                // This error code gets a retry dialog: confirming calls createRoom again with
                // creatID, and cancelling calls outRoom and finishes.
                if (errCode == 6012) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LiveCreatActivity.this);
                    builder.setTitle("提示").setMessage("请检查您的网络状况，在进行重试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            createRoom(creatID);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            outRoom();
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                } else if (errCode == 6017 || errCode == 8002) {
                    // Of the two codes in this branch, only 6017 shows a dialog. Confirming it
                    // opens the login screen, marks the meeting paused through isPAush and
                    // keepState, and finishes.
                    if (errCode == 6017) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveCreatActivity.this);
                        builder.setTitle("提示").setMessage("您的账号在其他手机进行了登入，请重新登入后再进行开启会议").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(LiveCreatActivity.this, LoginActiviy.class);
                                intent.putExtra("noGoing", false);
                                startActivity(intent);
                                isPAush = true;
                                keepState();
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.show();
                    }
                } else {
                    // Any other code uploads the SDK log and shows the module, code and message in
                    // a dialog.
                    ILiveSDK.getInstance().uploadLog(module, 0, new ILiveCallBack<String>() {
                        @Override
                        public void onSuccess(String data) {
                            Log.i("livemain", "success--错误日志----");
                        }

                        @Override
                        public void onError(String module, int errCode, String errMsg) {
                            Log.i("livemain", "++++++++++++++" + module + "   " + errCode + "    " + errMsg);
                        }
                    });
                    DlgMgr.showMsg(LiveCreatActivity.this, "create failed:" + module + "|" + errCode + "|" + errMsg);
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        ILVLiveManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILVLiveManager.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A camera id of -1 means no camera is active, so only an active camera is switched off.
        if (-1 != ILiveRoomManager.getInstance().getActiveCameraId()) {
            ILiveRoomManager.getInstance().enableCamera(ILiveRoomManager.getInstance().getActiveCameraId(), false);
        }
        MessageObservable.getInstance().deleteObserver(this);
        ILVLiveManager.getInstance().onDestory();
        // A paused meeting is not ended here; otherwise the end command is sent and outRoom runs.
        if (!isPAush) {
            sendOutMess();
            outRoom();
        }
        mPollingDevice.endPolling(tvTime);
        mPollingDevice.endPolling(maintainRoom);
    }

    /**
     * Sends a custom command either to one user (eC2CMsg) or to the group. The param text is the
     * same for every command, so only the command number tells them apart; errors are only logged.
     */
    private void toMessag(String id, ILVText.ILVTextType type, int cmds) {
        ILVCustomCmd cmd = new ILVCustomCmd();
        cmd.setCmd(cmds);
        cmd.setType(type);
        cmd.setDestId(id);
        cmd.setParam("邀请您连麦");
        ILVLiveManager.getInstance().sendCustomCmd(cmd, new ILiveCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage data) {

            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.i("cuowu", errCode + "" + errMsg);
            }
        });
    }

    /**
     * Runs once the SDK reports the room created. It caches the room id, shows the success toast,
     * turns on camera 0 and calls checkLiveState, whose reply is not used.
     */
    private void afterCreate() {

        UserInfo.getInstance().setRoom(ILiveRoomManager.getInstance().getRoomId());
        UserInfo.getInstance().writeToCache(this);
        ToastUtil.showToast(this, "开启会议成功");
        ILiveRoomManager.getInstance().enableCamera(0, true);
        checkLiveState();
    }

    private void checkLiveState() {
        RequestParams params = new RequestParams();
        params.put("id", creatID);
        String url = "checkLiveState";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String string = new String(bytes);
                Log.d("sdaadad", "-----------");
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Posts listen_state 2 for roomId. A reply whose "state" is "1" is logged as success, any
     * other reply or unparsable JSON is logged as failure, and a network failure shows a toast.
     */
    private void outRoom() {
        RequestParams params = new RequestParams();
        params.put("listenLesson.id", roomId);
        params.put("listenLesson.listen_state", 2);
        SokeApi.loadData("updateListenLesson.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String string = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    String state = jsonObject.getString("state");
                    if (state.equals("1")) {
                        Log.d("ss", "退出成功");
                    } else {
                        Log.d("ss", "退出失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ss", "退出失败");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(LiveCreatActivity.this, "网络错误");
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back opens the end/pause dialog instead of closing directly. The polls stop only when
        // the meeting is ended or paused, so a dismissed dialog leaves the meeting running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showQuite();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * "结束会议" sends the end command, stops both polls, calls outRoom and finishes. "暂停会议" sets
     * isPAush so onDestroy skips the end command and outRoom, calls keepState, and sends
     * Constants.PAUSH_LIVE to the group, quitting the room once that send succeeds.
     */
    private void showQuite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("请根据目前情况选择会议状态").setPositiveButton("结束会议", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendOutMess();
                mPollingDevice.endPolling(tvTime);
                mPollingDevice.endPolling(maintainRoom);
                outRoom();
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("暂停会议", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isPAush = true;
                keepState();
                dialog.dismiss();
                ILVCustomCmd customCmd = new ILVCustomCmd();
                customCmd.setCmd(Constants.PAUSH_LIVE);
                customCmd.setParam("");
                customCmd.setType(ILVText.ILVTextType.eGroupMsg);
                ILVLiveManager.getInstance().sendCustomCmd(customCmd, new ILiveCallBack<TIMMessage>() {
                    @Override
                    public void onSuccess(TIMMessage data) {
                        ILVLiveManager.getInstance().quitRoom(null);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {

                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Posts creatID to resetType3State. The activity finishes only in the success callback, so a
     * failed request leaves the screen open.
     */
    private void keepState() {
        String url = "resetType3State";
        RequestParams params = new RequestParams();
        params.put("id", creatID);
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                Log.i("lksakjfkla", result);
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Tells the group the host is leaving with Constants.ILVLIVE_IMCMD_ANCHOR_OUT and calls
     * quitRoom only after the send succeeds; when the send fails, quitRoom is not called here.
     */
    private void sendOutMess() {
        ILVCustomCmd customCmd = new ILVCustomCmd();
        customCmd.setCmd(Constants.ILVLIVE_IMCMD_ANCHOR_OUT);
        customCmd.setParam("");
        customCmd.setType(ILVText.ILVTextType.eGroupMsg);
        ILVLiveManager.getInstance().sendCustomCmd(customCmd, new ILiveCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage data) {
                ILVLiveManager.getInstance().quitRoom(null);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {

            }
        });
    }

    /**
     * The applicant found by the most recent showApply call.
     */
    private SelectList2Bean.BasicUsersBean applyBean;

    private void showApply(String seeID) {
        // An applicant not yet in sourceData is not asked about; the viewer may apply again.
        applyBean = null;
        for (int i = 0; i < sourceData.size(); i++) {
            if (seeID.equals(sourceData.get(i).user_stag)) {
                applyBean = sourceData.get(i);
                break;
            }
        }
        if (applyBean == null) {
            return;
        }
        String message;
        if (confirmLink.size() < 4) {
            message = "观众“" + applyBean.display_name + "”向您申请连麦，您是否同意？";
        } else {
            // At four linked users the earliest one (index 0) is sent 1797 and removed only when
            // the host agrees; choosing "拒绝" leaves the four linked.
            message = "您已经有4个连麦用户如同意观众：“" + applyBean.display_name + "”的连麦请求，那么已经连麦用户" + confirmLink.get(0).display_name + "将会下麦";
        }
        // Copied into a final local because a second application can replace applyBean before this
        // dialog is answered, which would link the wrong user.
        final SelectList2Bean.BasicUsersBean applicant = applyBean;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage(message).setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmLink.size() >= 4) {
                    // 通知最早连麦的用户下麦
                    toMessag(confirmLink.get(0).user_stag, ILVText.ILVTextType.eC2CMsg, Constants.ILVLIVE_IMCMD_INVITE_CLOSE);
                    confirmLink.remove(0);
                }
                // The applicant is sent Constants.ALLOW_CUSTOM_UP_VIDEO and added to the end of
                // confirmLink as the newest link.
                toMessag(seeID, ILVText.ILVTextType.eC2CMsg, Constants.ALLOW_CUSTOM_UP_VIDEO);
                confirmLink.add(applicant);
            }
        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rejecting only sends Constants.FORBID_CUSTOM_UP_VIDEO; the lists stay as they
                // are.
                toMessag(seeID, ILVText.ILVTextType.eC2CMsg, Constants.FORBID_CUSTOM_UP_VIDEO);
            }
        });
        builder.show();
    }

    /**
     * Binds WebSocketService with the room's chat URL, built through ApiHttpClient as
     * "chatSocket?listenId=" plus roomId. Once connected, it registers a listener that forwards
     * each received string to webSocketHandler with what = 1.
     */
    private void bindSocket() {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("liveCrea", "disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                WebSocketService.WebSocketBinder webSocketBinder = (WebSocketService.WebSocketBinder) service;
                webSocketBinder.sendInfo2Socket(new WebSocketService.OnMsgListener() {
                    @Override
                    public void onMsgReceive(String message) {
                        // Going through the handler keeps the list updates on the main thread,
                        // whichever thread the service calls back on.
                        Message msg = webSocketHandler.obtainMessage();
                        msg.obj = message;
                        msg.what = 1;
                        webSocketHandler.sendMessage(msg);
                    }
                });
            }
        };
        Intent intent = new Intent(this, WebSocketService.class);
        intent.putExtra("url", ApiHttpClient.getWebSocketUrl("chatSocket?listenId=") + roomId);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);

    }
}
