/*
 * Video-meeting home screen with three tabs in a ViewPager kept in sync with a TabLayout, plus a
 * title bar whose right button opens LiveIssueActivity. During setup it registers for EventBus,
 * logs out of iLive, then fetches a signature from "/liveConfig/signature" and logs in with the
 * current user's user_stag. A login success sets init. Login errors lead to a toast, a re-login
 * dialog or only a log entry. onStart initialises the SDK when no AV context exists yet. Camera
 * and microphone permissions are requested on setup. A sticky LiveMainPageEvent picks the tab to
 * show, and isFrist coordinates it with setup.
 */
package com.belrador.shiyouhui.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.eventbus.LiveMainPageEvent;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.MessageObservable;
import com.belrador.shiyouhui.ui.activity.live.LiveFragment;
import com.belrador.shiyouhui.ui.activity.live.LiveIssueActivity;
import com.belrador.shiyouhui.ui.activity.live.MeLiveFragment;
import com.belrador.shiyouhui.ui.activity.live.OrderLiveFragment;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类描述：直播主页面
 */


public class LiveMainActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout title_bar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Set true only in the iLive login success callback.
     */
    public boolean init = false;
    /**
     * Login signature: the server response with its first and last characters removed.
     */
    private String cofig;
    private TextView tv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_livemain;
    }

    /**
     * Index order matches getItem positions 0 to 2, and the length drives getCount.
     */
    private String[] titles = new String[]{"正在开会", "会议预告", "我的会议"};
    /**
     * Tab index from the latest LiveMainPageEvent; 0 until one arrives.
     */
    private int page = 0;

    @Override
    protected void initBarTint() {
        super.initBarTint();
        EventBus.getDefault().register(this);

        // Both outcomes of the logout continue to initGetConfig, so the login request runs even
        // when the logout fails.
        ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                initGetConfig();

            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                initGetConfig();

            }
        });


        // Must run before the isFrist block below, which uses viewPager.
        initFragment();

        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        TextView title_tv = (TextView) title_bar.getChildAt(0);
        title_tv.setText("视频会议");

        // 右侧开会按钮
        tv = (TextView) title_bar.findViewById(R.id.bar_right_button);
        tv.setText("开会");
        tv.setOnClickListener(this);
        tv.setVisibility(View.VISIBLE);

        TextView tvBack = (TextView) title_bar.findViewById(R.id.back);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(this);
        // 开启权限


        andPermission();

        // isFrist is shared with getPages: whichever of this block and the event handler runs
        // first only clears the flag, and the second moves the pager. Example: an event with page
        // 2 handled first clears the flag, and this block then selects tab 2.
        if (isFrist) {
            isFrist = false;
        } else {
            viewPager.setCurrentItem(page);
        }
    }


    /**
     * A sticky event posted earlier is delivered when register runs in initBarTint, before
     * initFragment sets viewPager; isFrist is still true then, so only the flag changes and setup
     * applies page afterwards.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getPages(LiveMainPageEvent event) {
        page = event.getPage();
        if (isFrist) {
            isFrist = false;
        } else {
            viewPager.setCurrentItem(page);
        }
    }

    private boolean isFrist = true;

    @Override
    protected void onStart() {
        super.onStart();
        // 初始化直播（SDK AppID 与账号类型为占位值）
        if (ILiveSDK.getInstance().getAVContext() == null) {
            TIMManager.getInstance().disableBeaconReport();
            ILiveSDK.getInstance().initSdk(this.getApplicationContext(), 0, 0);
            // Live messages go to the MessageObservable singleton.
            ILVLiveManager.getInstance().init(new ILVLiveConfig().setLiveMsgListener(MessageObservable.getInstance()));
        }
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。

        }
    };

    /**
     * 初始化FragmentPager
     */

    private void initFragment() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.vp);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        //TapLayout和ViewPager进行关联，设置同步，两者的选项卡同步变化；
        tabLayout.setTabsFromPagerAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        //同理，设置TabLayout的Tab选中监听，同步ViewPager滑动
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
                // Position 2, "我的会议", hides the right button; every other tab shows it.
                if (tab.getPosition() == 2) {
                    setStart(true);
                } else {
                    setStart(false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setAdapter(adapter);
    }

    /**
     * getItem creates a new fragment for positions 0 to 2; its null default is never reached,
     * because getCount is 3.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //此方法用来显示tab上的名字
        @Override
        public CharSequence getPageTitle(int position) {

            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = new LiveFragment();
                    break;
                case 1:
                    f = new OrderLiveFragment();
                    break;

                case 2:
                    f = new MeLiveFragment();
                    break;
                default:
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    @Override
    public void onClick(View v) {
        // Back finishes this screen; the right button opens LiveIssueActivity and keeps this one.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:

                Intent intent = new Intent(this, LiveIssueActivity.class);
                startActivity(intent);

                break;
        }

    }

    /**
     * 权限
     */

    private void andPermission() {
        // Request code 102 comes back to permissionListener with the granted or denied
        // permissions.
        AndPermission.with(this)
                .requestCode(102)
                .permission(Permission.CAMERA, Permission.MICROPHONE)
                // rationale作用是：用户拒绝一次权限，再次申请时，先征求用户同意，再打开授权对话框；
                // 这样避免用户勾选不再提示，导致以后无法申请权限。
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(LiveMainActivity.this, rationale).show();
                    }
                })
                .start();
    }

    private void initGetConfig() {

        RequestParams params = new RequestParams();
        String url = "/liveConfig/signature";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // Decoded with the platform default charset; stripping the first and last
                // characters turns a body like "abc" in quotes into abc, and a body shorter than
                // two characters makes substring throw.
                String s = new String(bytes);
                cofig = s.substring(1, s.length() - 1);

                final String userName = GlobleContext.getInstance().getInfo().basicUserTo.user_stag;

                // The stripped response is the signature for this user's login.
                ILiveLoginManager.getInstance().iLiveLogin(userName, cofig, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        init = true;
                    }

                    @Override
                    public void onError(final String module, final int errCode, String errMsg) {

                        // Uploads the SDK log for the failing module; the result is only logged.
                        ILiveSDK.getInstance().uploadLog(module , 0, new ILiveCallBack<String>() {
                            @Override
                            public void onSuccess(String data) {
                                Log.i("livemain", "success------");
                            }

                            @Override
                            public void onError(String module, int errCode, String errMsg) {
                                Log.i("livemain", "++++++++++++++" + module + "   " + errCode +"    " + errMsg  );
                            }
                        });

                        Log.i("livemain", module + "|login fail " + errCode + " " + errMsg);
                        // 6012 shows the network toast, 70013 shows a dialog that sends the user
                        // to login, and any other code is only logged.
                        if ( errCode == 6012){
                            ToastUtil.showToast(LiveMainActivity.this,"请求网络失败请检查网络");
                        }else if ( errCode == 70013 ){

                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LiveMainActivity.this);
                            builder.setTitle("提示").setMessage("您的账号在其他手机进行了登入，请重新登入后再进行开启会议")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent intent = new Intent(LiveMainActivity.this,  LoginActiviy.class);
                                            // The dialog's OK button opens LoginActiviy with
                                            // noGoing false, then finishes this screen.
                                            intent.putExtra("noGoing", false);
                                            startActivity(intent);
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            builder.show();


                        }
                    }
                });
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On HTTP failure no login is attempted, so init stays false.
                Log.i("livemain", "config request fail " + i, throwable);
                ToastUtil.showToast(LiveMainActivity.this,"请求网络失败请检查网络");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initBarTint.
        EventBus.getDefault().unregister(this);
    }


    /**
     * true hides the "开会" button, false shows it.
     */
    private void setStart(boolean isGon) {
        if (isGon) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
    }
}
