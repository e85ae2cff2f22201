/*
 * Shows a user's point balance. The PointsInfo passed in the launching intent supplies a total,
 * which is shown on screen, and five category views that each open a dialog listing that
 * category's per-item points. initBarTint reads the intent, sets up the title bar and then calls
 * initView, so info is set before any view reads it. onClick builds each breakdown by inflating a
 * fresh row layout, writing label-plus-value text into the first rows and hiding the rest. It then
 * shows the rows inside a ScrollView in an AlertDialog.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PointsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

/**
 * Acts as its own click listener for the title-bar child and all five category views, so every
 * click lands in onClick and is routed by view id.
 */
public class MyPoints extends BaseActivity implements android.view.View.OnClickListener {
    /**
     * Read once in initBarTint from the serializable intent extra "info". initView and every
     * onClick case dereference info.userPointInfo without a null check, so the activity must be
     * started with that extra set.
     */
    private PointsInfo info;
    private TextView listen_point,eva_point,other;

    @Override
    public int getLayoutId() {
        return R.layout.mypoints_ui;
    }


    private TextView pre_point;
    private TextView talk_point;

    @Override
    protected void initBarTint() {
        // The superclass setup runs before this class's own title bar changes.
        super.initBarTint();
        info= (PointsInfo) getIntent().getSerializableExtra("info");
        // Child positions in title_bar are fixed by the layout: child 0 must be a TextView holding
        // the title, and child 2 is made visible and wired to onClick, where only the R.id.back
        // case finishes the activity.
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("我的积分");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        // initView is only called from here, so the category views get their listeners only after
        // the bar setup has run.
        initView();
    }

    /**
     * Labels are matched by index to userPointInfo fields in onClick. pres has ten entries, so
     * rows 0-9 of pre_points are filled and rows 10-11 are hidden.
     */
    private String[] pres={"备课点赞：","创建备课组：","完成备课：","协同：","备课下载：","备课分享：","完成二次备课：","二次备课分享：","二次备课案下载：","备课完成质量追加分："};
    /**
     * Four labels, paired in order with ex_over, ex_nice, ex_share and ex_dowm.
     */
    private String[] talks={"完成说课：","说课被点赞：","说课分享：","说课案下载："};

    private String[] listens={"发布听课成功：","在线直播听课：","直播被他人观看：","点播资源："};
    private String[] evas={"完成评课：","发布评课：","创建评课组："};
    /**
     * others has twelve entries and is the only list that fills every pre_points row 0-11, so that
     * layout needs at least twelve TextView children.
     */
    private String[] others={"加好友：","推荐好友：","注册：","在线时长：","登录分：","完善资料：","资源分享：","资源下载：","个人认证：","创建机构：","发起机构联盟：","机构认证："};

    private TextView sumpoints;
    private void initView() {

        sumpoints= (TextView) findViewById(R.id.sumpoints);
        pre_point= (TextView) findViewById(R.id.pre_point);
        talk_point= (TextView) findViewById(R.id.talk_point);
        listen_point= (TextView) findViewById(R.id.listen_point);
        eva_point= (TextView) findViewById(R.id.eva_point);
        other= (TextView) findViewById(R.id.other);

        // All five views share this activity as listener, and onClick tells them apart by id.
        pre_point.setOnClickListener(this);
        talk_point.setOnClickListener(this);
        listen_point.setOnClickListener(this);
        eva_point.setOnClickListener(this);
        other.setOnClickListener(this);

        pre_point.setText("备课积分");
        talk_point.setText("说课积分");
        listen_point.setText("听课积分");
        eva_point.setText("评课积分");
        other.setText("其他积分");


        // The total is concatenated onto the label as text. If the extra was missing, info is null
        // and this line throws.
        sumpoints.setText("总积分："+info.userPointInfo.sumPoint);



    }

    private RelativeLayout title_bar;

    @Override
    public void onClick(View v) {
        // A new ScrollView, builder and inflated layout are made on every click, because adding a
        // layout that already has a parent would make addView throw.
        ScrollView sc=new ScrollView(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LinearLayout linearLayout;
        switch (v.getId()) {
            case R.id.pre_point:
                // Children are cast by position, so rows 0-9 of pre_points must be TextViews in
                // this order.
                linearLayout= (LinearLayout) View.inflate(this,R.layout.pre_points,null);

                ((TextView)linearLayout.getChildAt(0)).setText(pres[0]+info.userPointInfo.co_nice);
                ((TextView)linearLayout.getChildAt(1)).setText(pres[1]+info.userPointInfo.co_create);
                ((TextView)linearLayout.getChildAt(2)).setText(pres[2]+info.userPointInfo.co_over);
                ((TextView)linearLayout.getChildAt(3)).setText(pres[3]+info.userPointInfo.co_help);
                ((TextView)linearLayout.getChildAt(4)).setText(pres[4]+info.userPointInfo.co_dowm);
                ((TextView)linearLayout.getChildAt(5)).setText(pres[5]+info.userPointInfo.co_share);
                ((TextView)linearLayout.getChildAt(6)).setText(pres[6]+info.userPointInfo.co_second);
                ((TextView)linearLayout.getChildAt(7)).setText(pres[7]+info.userPointInfo.co_share_second);
                ((TextView)linearLayout.getChildAt(8)).setText(pres[8]+info.userPointInfo.co_second_dowm);
                ((TextView)linearLayout.getChildAt(9)).setText(pres[9]+info.userPointInfo.co_quality);
                // Example: pres holds 10 labels, so the spare rows at index 10 and 11 are set to
                // GONE and take no space in the dialog.
                linearLayout.getChildAt(10).setVisibility(View.GONE);
                linearLayout.getChildAt(11).setVisibility(View.GONE);

                alert.setTitle("备课积分详情");
                sc.addView(linearLayout);
                alert.setView(sc);
                // A null listener gives a button that only dismisses the dialog.
                alert.setNegativeButton("确定", null);
                alert.show();
                break;

            case R.id.talk_point:
                // talks_points is a separate layout. Rows 0-3 get text and rows 4-6 are hidden, so
                // it must have at least seven children.
                linearLayout= (LinearLayout) View.inflate(this,R.layout.talks_points,null);

                ((TextView)linearLayout.getChildAt(0)).setText(talks[0]+info.userPointInfo.ex_over);
                ((TextView)linearLayout.getChildAt(1)).setText(talks[1]+info.userPointInfo.ex_nice);
                ((TextView)linearLayout.getChildAt(2)).setText(talks[2]+info.userPointInfo.ex_share);
                ((TextView)linearLayout.getChildAt(3)).setText(talks[3]+info.userPointInfo.ex_dowm);
                linearLayout.getChildAt(4).setVisibility(View.GONE);
                linearLayout.getChildAt(5).setVisibility(View.GONE);
                linearLayout.getChildAt(6).setVisibility(View.GONE);

                alert.setTitle("说课积分详情");
                sc.addView(linearLayout);
                alert.setView(sc);
                alert.setNegativeButton("确定", null);
                alert.show();
                break;
            case R.id.other:
                // Reuses pre_points with all twelve rows filled, so nothing is hidden here.
                linearLayout= (LinearLayout) View.inflate(this,R.layout.pre_points,null);

                ((TextView) linearLayout.getChildAt(0)).setText(others[0]+info.userPointInfo.ot_friend);
                ((TextView) linearLayout.getChildAt(1)).setText(others[1]+info.userPointInfo.ot_recommend);
                ((TextView) linearLayout.getChildAt(2)).setText(others[2]+info.userPointInfo.ot_register);
                ((TextView) linearLayout.getChildAt(3)).setText(others[3]+info.userPointInfo.ot_time);
                ((TextView) linearLayout.getChildAt(4)).setText(others[4]+info.userPointInfo.ot_login);
                ((TextView) linearLayout.getChildAt(5)).setText(others[5]+info.userPointInfo.ot_data);
                ((TextView) linearLayout.getChildAt(6)).setText(others[6]+info.userPointInfo.ot_share);
                ((TextView) linearLayout.getChildAt(7)).setText(others[7]+info.userPointInfo.ot_dowm);
                ((TextView) linearLayout.getChildAt(8)).setText(others[8]+info.userPointInfo.ot_person_auth);
                ((TextView) linearLayout.getChildAt(9)).setText(others[9]+info.userPointInfo.ot_orgCreate);
                ((TextView) linearLayout.getChildAt(10)).setText(others[10]+info.userPointInfo.ot_orgAlliance);
                ((TextView) linearLayout.getChildAt(11)).setText(others[11]+info.userPointInfo.ot_orgAuth);

                alert.setTitle("其他积分详情");
                sc.addView(linearLayout);
                alert.setView(sc);
                alert.setNegativeButton("确定", null);
                alert.show();
                break;
            // Closes the screen without building a dialog. The ScrollView and builder created
            // above are simply dropped.
            case R.id.back:
                finish();
                break;
            case R.id.listen_point:
                // Also reuses pre_points: four rows are filled from li_* fields and rows 4-11 are
                // hidden.
                linearLayout= (LinearLayout) View.inflate(this,R.layout.pre_points,null);

                ((TextView) linearLayout.getChildAt(0)).setText(listens[0]+info.userPointInfo.li_create);
                ((TextView) linearLayout.getChildAt(1)).setText(listens[1]+info.userPointInfo.li_live_listen);
                ((TextView) linearLayout.getChildAt(2)).setText(listens[2]+info.userPointInfo.li_live_listened);
                ((TextView) linearLayout.getChildAt(3)).setText(listens[3]+info.userPointInfo.li_listen);
                linearLayout.getChildAt(4).setVisibility(View.GONE);
                linearLayout.getChildAt(5).setVisibility(View.GONE);
                linearLayout.getChildAt(6).setVisibility(View.GONE);
                linearLayout.getChildAt(7).setVisibility(View.GONE);
                linearLayout.getChildAt(8).setVisibility(View.GONE);
                linearLayout.getChildAt(9).setVisibility(View.GONE);
                linearLayout.getChildAt(10).setVisibility(View.GONE);
                linearLayout.getChildAt(11).setVisibility(View.GONE);

                alert.setTitle("听课积分详情");
                sc.addView(linearLayout);
                alert.setView(sc);
                alert.setNegativeButton("确定", null);
                alert.show();
                break;
            case R.id.eva_point:
                // Fills rows 0-2 from ev_* fields and hides rows 3-11. A click on a view with any
                // other id falls through the switch and shows nothing.
                linearLayout= (LinearLayout) View.inflate(this,R.layout.pre_points,null);

                ((TextView) linearLayout.getChildAt(0)).setText(evas[0]+info.userPointInfo.ev_over);
                ((TextView) linearLayout.getChildAt(1)).setText(evas[1]+info.userPointInfo.ev_publish);
                ((TextView) linearLayout.getChildAt(2)).setText(evas[2]+info.userPointInfo.ev_create);
                linearLayout.getChildAt(3).setVisibility(View.GONE);
                linearLayout.getChildAt(4).setVisibility(View.GONE);
                linearLayout.getChildAt(5).setVisibility(View.GONE);
                linearLayout.getChildAt(6).setVisibility(View.GONE);
                linearLayout.getChildAt(7).setVisibility(View.GONE);
                linearLayout.getChildAt(8).setVisibility(View.GONE);
                linearLayout.getChildAt(9).setVisibility(View.GONE);
                linearLayout.getChildAt(10).setVisibility(View.GONE);
                linearLayout.getChildAt(11).setVisibility(View.GONE);

                alert.setTitle("评课积分详情");
                sc.addView(linearLayout);
                alert.setView(sc);
                alert.setNegativeButton("确定", null);
                alert.show();
                break;
        }
    }

}
