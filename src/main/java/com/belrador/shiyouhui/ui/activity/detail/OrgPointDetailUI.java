/*
 * Shows one user's points as seven labeled totals and opens a detail dialog when a category is
 * tapped. onCreate reads the points record from the intent, then initView binds the views and
 * setInfo appends each total to its label's layout text. Each tap on a category goes to onClick,
 * which fills a fresh copy of the pre_points layout with that category's sub-items and hides the
 * unused rows.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgPointsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;

public class OrgPointDetailUI extends BaseActivity implements View.OnClickListener {

	/**
	 * Accessed by child index: child 0 shows the user's display name, and child 2 is made visible
	 * and gets this activity as its click listener.
	 */
	private RelativeLayout title_bar;

	/**
	 * Each of these labels starts with the static text from the layout, and setInfo appends the
	 * number to it.
	 */
	private TextView pre_point; // 备课积分
	private TextView talk_point; // 说课积分
	private TextView listen_point; // 听课积分
	private TextView eva_point; // 完成评课
	private TextView srcnice_point; // 资源点赞
	private TextView srcdown_point; // 资源下载
	private TextView total;

	/**
	 * Filled only from the "itemInfo" intent extra; initView, setInfo and every dialog branch read
	 * it without a null check, so the launching intent must supply it.
	 */
	private OrgPointsInfo.UserPoints info;

	@Override
	public int getLayoutId() {
		return R.layout.org_point_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The record must be read before initView, which puts info.display_name in the title.
		// initView must run before setInfo, because setInfo writes to the fields that initView
		// assigns.
		info = (OrgPointsInfo.UserPoints) getIntent().getSerializableExtra("itemInfo");
		initView();
		setInfo();
	}

	/**
	 * @Title: setInfo
	 * @Description: 设置数据
	 */

	private void setInfo() {
		// Each call appends to the label once; this is safe only because setInfo runs a single
		// time, from onCreate.
		setTextViewInfo(pre_point, info.coordinary_point);
		setTextViewInfo(talk_point, info.explain_point);
		setTextViewInfo(listen_point, info.listen_point);
		setTextViewInfo(eva_point, info.evaluate_point);
		setTextViewInfo(srcnice_point, info.nice);
		setTextViewInfo(srcdown_point, info.down);
		setTextViewInfo(total, info.sumPoint);
	}

	/**
	 * @Title: setTextViewInfo
	 * @Description: 在TextView原有内容后追加积分
	 */

	private void setTextViewInfo(TextView tv, int point) {
		// Concatenates the current label text, a full-width colon and the number, so a label
		// "备课积分" with point 12 becomes "备课积分：12". Calling it again on the same view would append a
		// second colon and number.
		tv.setText(tv.getText() + "：" + point);
	}

	/**
	 * @Title: initView
	 * @Description: 初始化
	 */

	private void initView() {
		// Relies on the title bar layout keeping the title text at index 0 and the clickable item
		// at index 2; reordering its children would break these casts and lookups.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(info.display_name);
		(title_bar.getChildAt(2)).setVisibility(View.VISIBLE);
		(title_bar.getChildAt(2)).setOnClickListener(this);
		pre_point = (TextView) findViewById(R.id.pre_point);
		talk_point = (TextView) findViewById(R.id.talk_point);
		listen_point = (TextView) findViewById(R.id.listen_point);
		eva_point = (TextView) findViewById(R.id.eva_point);
		srcnice_point = (TextView) findViewById(R.id.srcnice_point);
		srcdown_point = (TextView) findViewById(R.id.srcdown_point);
		total = (TextView) findViewById(R.id.total);

		// total gets no listener, so tapping it opens no dialog. It has no case in onClick.
		pre_point.setOnClickListener(this);
		talk_point.setOnClickListener(this);
		listen_point.setOnClickListener(this);
		eva_point.setOnClickListener(this);
		srcnice_point.setOnClickListener(this);
		srcdown_point.setOnClickListener(this);

	}

	/**
	 * Every dialog branch inflates its own copy of R.layout.pre_points, which is assumed to have
	 * at least twelve children (indices 0 to 11). The branch sets text on the first n rows and
	 * hides every later row with GONE, so the dialog shows only that category's items. A new
	 * ScrollView and builder are made on every tap, because a view can only be added to one
	 * parent.
	 */
	@Override
	public void onClick(View v) {
		// Stays null for the back case, which builds no dialog.
		LinearLayout content = null;
		ScrollView sv = new ScrollView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (v.getId()) {
			case R.id.pre_point: {
				// Backup points have three rows (coordination, completed prep, completed second
				// prep), so rows 3 to 11 are hidden.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("协同：" + info.co_help);
				((TextView) content.getChildAt(1)).setText("完成备课：" + info.co_over);
				((TextView) content.getChildAt(2)).setText("完成二次备课：" + info.co_second);
				content.getChildAt(3).setVisibility(View.GONE);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("备课积分详情");
				sv.addView(content);
				builder.setView(sv);
				// A null listener means the button only closes the dialog.
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
			case R.id.talk_point: {
				// Talk points have a single row, so rows 1 to 11 are hidden.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("说课：" + info.ex_over);
				content.getChildAt(1).setVisibility(View.GONE);
				content.getChildAt(2).setVisibility(View.GONE);
				content.getChildAt(3).setVisibility(View.GONE);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("说课积分详情");
				sv.addView(content);
				builder.setView(sv);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
			// Reached when the clicked view's id is R.id.back; it closes this screen instead of
			// opening a dialog.
			case R.id.back:
				finish();
				break;
			case R.id.listen_point: {
				// Listening points have two rows (published and live), so hiding starts at index
				// 2.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("发布听课：" + info.li_create);
				((TextView) content.getChildAt(1)).setText("直播听课：" + info.li_live_speak);
				content.getChildAt(2).setVisibility(View.GONE);
				content.getChildAt(3).setVisibility(View.GONE);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("听课积分详情");
				sv.addView(content);
				builder.setView(sv);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
			case R.id.eva_point: {
				// Evaluation has one row, built the same way as the talk branch.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("完成评课：" + info.ev_over);
				content.getChildAt(1).setVisibility(View.GONE);
				content.getChildAt(2).setVisibility(View.GONE);
				content.getChildAt(3).setVisibility(View.GONE);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("评课积分详情");
				sv.addView(content);
				builder.setView(sv);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
			case R.id.srcnice_point: {
				// Likes are split across prep, talk and listening, so three rows are used and rows
				// 3 to 11 are hidden.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("备课点赞：" + info.co_nice);
				((TextView) content.getChildAt(1)).setText("说课点赞：" + info.ex_nice);
				((TextView) content.getChildAt(2)).setText("听课点赞：" + info.li_nice);
				content.getChildAt(3).setVisibility(View.GONE);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("资源点赞积分详情");
				sv.addView(content);
				builder.setView(sv);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
			case R.id.srcdown_point: {
				// Downloads use four rows, the most of any branch, so hiding starts at index 4.
				// Adding a fifth sub-item means removing index 4 from the hidden set.
				content = (LinearLayout) View.inflate(OrgPointDetailUI.this, R.layout.pre_points, null);
				((TextView) content.getChildAt(0)).setText("备课下载：" + info.co_dowm);
				((TextView) content.getChildAt(1)).setText("说课下载：" + info.ex_dowm);
				((TextView) content.getChildAt(2)).setText("二次备课下载：" + info.co_second_dowm);
				((TextView) content.getChildAt(3)).setText("其他下载：" + info.ot_dowm);
				content.getChildAt(4).setVisibility(View.GONE);
				content.getChildAt(5).setVisibility(View.GONE);
				content.getChildAt(6).setVisibility(View.GONE);
				content.getChildAt(7).setVisibility(View.GONE);
				content.getChildAt(8).setVisibility(View.GONE);
				content.getChildAt(9).setVisibility(View.GONE);
				content.getChildAt(10).setVisibility(View.GONE);
				content.getChildAt(11).setVisibility(View.GONE);
				builder.setTitle("资源下载积分详情");
				sv.addView(content);
				builder.setView(sv);
				builder.setNegativeButton("确定", null);
				builder.show();
			}
				break;
		}
	}
}
