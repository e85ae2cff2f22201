/*
 * Plays a live video stream whose address comes from the "address" intent extra, shows a clock
 * that a PollingDevice refreshes, and lets the user switch between portrait and landscape. The
 * setup in initBarTint locks portrait, binds a TXLivePlayer to the video view and starts playback.
 * The rotation button only requests an orientation. When onConfigurationChanged arrives,
 * setFullScreen stores fullScreen and toggles the window's fullscreen flag, and the button reads
 * that flag on its next click. The back and close buttons both open AppCenterUI and finish.
 * onDestroy stops the player, releases the view and ends polling.
 */
package com.belrador.shiyouhui.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.live.PollingDevice;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoLiveActivity extends BaseActivity implements ITXLivePlayListener {

    @Override
    public int getLayoutId() {
        return R.layout.activity_demolive;
    }

    /**
     * Compared with Configuration.orientation, where 2 means landscape; it is not an ActivityInfo
     * value like those passed to setRequestedOrientation.
     */
    private final int RequestedOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Set to "vertical" or "level" by setStatusBar and read by setView.
     */
    private String ORIENTATION = "level";
    private ImageView iv1;
    private RelativeLayout title_bar;
    private TextView tvBack;
    /**
     * Built with a Handler on the thread that runs initBarTint; tvTime is the Runnable handed to
     * startPolling here and to endPolling in onDestroy.
     */
    private PollingDevice mPollingDevice;
    private TextView tvLiveTime1;
    @Override
    protected void initBarTint() {
        super.initBarTint();
        // 强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the display from sleeping while this window is visible during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //获取直播地址
        Intent intent = getIntent();
        // Passed unchanged to startPlay below; it is null when the extra is absent.
        String address = intent.getStringExtra("address");

        tvLiveTime1 = (TextView) findViewById(R.id.live_time1);
        iv1 = (ImageView) findViewById(R.id.demolive_iv1);
        mPollingDevice = new PollingDevice(new Handler());
        // tvLiveTime1 is looked up before polling starts because tvTime writes into it.
        mPollingDevice.startPolling(tvTime, 1000L);

        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        // Assumes the title text is the title bar's first child.
        TextView title_tv = (TextView) title_bar.getChildAt(0);
        title_tv.setText("智慧教室");

        tvBack = (TextView) title_bar.findViewById(R.id.back);
        tvBack.setVisibility(View.VISIBLE);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by starting AppCenterUI explicitly and finishing, not by popping the
                // back stack.
                Intent intent = new Intent(DemoLiveActivity.this, AppCenterUI.class);
                startActivity(intent);
                DemoLiveActivity.this.finish();
            }
        });

        // 视频直播
        mView = (TXCloudVideoView) findViewById(R.id.video_view);

        mLivePlayer = new TXLivePlayer(this);
        // The render view is attached before startPlay is called.
        mLivePlayer.setPlayerView(mView);
        mLivePlayer.setRenderMode(1);
        mLivePlayer.startPlay(address, 0);
        //点击横屏事件
        mBtnRenderRotation = (Button) findViewById(R.id.btnOrientation);
        mBtnRenderRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fullScreen is only changed by onConfigurationChanged. This button therefore acts
                // on the orientation actually in effect, not on the last request.
                if (fullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // The icon shows the orientation the next click will request, so in landscape
                    // it shows the portrait icon; the title bar is hidden in landscape.
                    mBtnRenderRotation.setBackgroundResource(R.drawable.landscape);
                    title_bar.setVisibility(View.VISIBLE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mBtnRenderRotation.setBackgroundResource(R.drawable.portrait);
                    title_bar.setVisibility(View.GONE);
                }
            }
        });



        // Does the same as the back button.
        Button guanbi =(Button) findViewById(R.id.guanbi);
        guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DemoLiveActivity.this, AppCenterUI.class);
                startActivity(intent);
                DemoLiveActivity.this.finish();
            }
        });

    }

    // 显示当前时间
    private Runnable tvTime = new Runnable() {
        @Override
        public void run() {
            Date now = new Date(System.currentTimeMillis());
            // The pattern gives a 19-character, 24-hour timestamp; a new formatter is built on
            // each run.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tvLiveTime1.setText(formatter.format(now));

        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLivePlayer != null) {
            // The field is nulled after stopping, so a second pass skips the player.
            mLivePlayer.stopPlay(true);
            mLivePlayer = null;
        }
        if (mView != null) {
            mView.onDestroy();
        }
        if (tvTime!=null){
            // Must pass the same Runnable instance that startPolling received.
            mPollingDevice.endPolling(tvTime);
        }
    }

    /**
     * on=true adds the fullscreen and layout-no-limits window flags and sets ORIENTATION to
     * "vertical"; false clears both flags and sets "level".
     */
    private void setStatusBar(boolean on) {
        if (on) {
            ORIENTATION = "vertical";
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            ORIENTATION = "level";
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // AND with the complement clears only the fullscreen bit and keeps the other window
            // flags.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setView();
    }

    private void setView() {
        if (ORIENTATION.equals("level")) {
        }

    }

    private TXCloudVideoView mView;
    private TXLivePlayer mLivePlayer;
    private Button mBtnRenderRotation;
    /**
     * Written only in setFullScreen and read by the rotation button.
     */
    private boolean fullScreen;
    private int mCurrentRenderRotation;

    @Override
    public void onPlayEvent(int i, Bundle bundle) {

    }

    @Override
    public void onNetStatus(Bundle bundle) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only ORIENTATION_LANDSCAPE turns full screen on; portrait or undefined (1 or 0) turns it
        // off.
        if (newConfig.orientation == RequestedOrientation) {
            setFullScreen(true);
        } else {
            setFullScreen(false);
        }
    }

    /**
     * 全屏
     */
    private void setFullScreen(boolean fullScreen) {

        // Stored first so the rotation button sees the new state even before the window attributes
        // change.
        this.fullScreen = fullScreen;
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        if (fullScreen) {
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(attr);
        // Layout-no-limits is cleared in both branches; only the fullscreen bit differs.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }


}
