/*
 * Fetches the user's point record for one activity, whose id comes from the hosting activity's
 * intent, and shows it as a summary card in place of the base fragment's list. getUrl builds the
 * request path, and showListView parses the response held in result into info. It then fills one
 * line for each of five point categories and a total. Clicking a category line opens a scrollable
 * dialog that pairs each label in the matching string array with a field of the parsed record, by
 * position. onClick reads info, so it depends on showListView having parsed a non-null record
 * first.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.AticivtyInfo;
import com.belrador.shiyouhui.bean.PointsInfo;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyPointFragment extends BasePagerFragment implements View.OnClickListener{
	/**
	 * Bound in showListView from the inflated card; note that other is bound to the srcnice_point
	 * view, so that view id is the one onClick matches for other points.
	 */
	private TextView pre_point, talk_point, listen_point, eva_point, other,srcdown_point,total;
	private PointsInfo info;
	/**
	 * Index i of each label array is written to child i of the dialog layout, so the order here
	 * must match the order of record fields used in the matching onClick case.
	 */
	private String[] pres={"备课点赞：","创建备课组：","完成备课：","协同：","备课下载：","备课分享：","完成二次备课：","二次备课分享：","二次备课案下载：","给别人评论：","别人给你评论：","备课完成质量追加分："};
	private String[] talks={"完成说课：","说课被点赞：","说课分享：","说课观看：","说课被评论：","评论他人说课：","说课案下载："};
	private String[] lis={"听课被点赞：","听课被评论：","评论他人听课：","发布听课成功：","在线直播听课：","直播被他人观看：","观看直播：","点播资源："};
	private String[] evas={"完成评课：","发布评课：","创建评课组："};
	private String[] ots={"加好友：","推荐好友：","注册：","在线时长：","登录分：","完善资料：","个人认证：","创建机构：","机构认证：","发起机构联盟："};
	@Override 
	protected String getUrl() {
		// The sort control from the base class is hidden because this page shows one record, not a
		// sortable list.
		sort.setVisibility(View.GONE);
		// The hosting activity must pass an ActivityInfoList under "info". Without it, activityInfo is null
		// and reading id throws before any request is sent.
		AticivtyInfo.ActivityInfoList activityInfo = (AticivtyInfo.ActivityInfoList) getActivity().getIntent().getSerializableExtra("info");
		// For an activity id of 15 this returns
		// "selectMyActivityUserPoint.html?userPointInfo.activity_info_id=15".
		return "selectMyActivityUserPoint.html?userPointInfo.activity_info_id="+activityInfo.id;
	}

	@Override
	protected void showListView() {
		try {
			// A parse failure switches the page to the error state and leaves info unchanged.
			info=GsonUtils.fromJson(result, PointsInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			// The state is recorded before switchView so the base class's currentState matches the
			// view being shown.
			currentState = NetState.STATE_ERROR;
			switchView(currentState);
			return ;
		}
		// A missing record is treated as not signed up, and the message is added inline to the
		// success container rather than shown through a separate empty view.
		if(info==null || info.userPointInfo==null){
			listView.setVisibility(View.GONE);
			LinearLayout nodataView = (LinearLayout)View.inflate(getActivity(), R.layout.textview_span, null);
			((TextView)nodataView.getChildAt(0)).setText("您还没有报名");
			success.addView(nodataView);
			return;
		}
		listView.setVisibility(View.GONE);
		LinearLayout sucView = (LinearLayout) View.inflate(getActivity(), R.layout.org_point_detail, null);
		// Children 0 and 1 are hidden by position, so reordering the layout's children changes
		// what disappears.
		sucView.getChildAt(0).setVisibility(View.GONE);//规则布局隐藏
		sucView.getChildAt(1).setVisibility(View.GONE);
		success.addView(sucView);
		
		pre_point = (TextView) sucView.findViewById(R.id.pre_point);
		talk_point =(TextView) sucView.findViewById(R.id.talk_point);
		listen_point = (TextView) sucView.findViewById(R.id.listen_point);
		eva_point = (TextView) sucView.findViewById(R.id.eva_point);
		other = (TextView) sucView.findViewById(R.id.srcnice_point);
		srcdown_point=(TextView) sucView.findViewById(R.id.srcdown_point);
		total = (TextView) sucView.findViewById(R.id.total);
		
		// The download line stays hidden and gets no listener or text.
		srcdown_point.setVisibility(View.GONE);//资源下载
		
		// Listeners are registered only after info and userPointInfo were checked non-null, which
		// is what lets onClick dereference them without checks.
		pre_point.setOnClickListener(this);
		talk_point.setOnClickListener(this);
		listen_point.setOnClickListener(this);
		eva_point.setOnClickListener(this);
		other.setOnClickListener(this);
		
		pre_point.setText("备课积分："+info.userPointInfo.coordinary_point);
		talk_point.setText("说课积分："+info.userPointInfo.explain_point);
		listen_point.setText("听课积分："+info.userPointInfo.listen_point);
		eva_point.setText("评课积分："+info.userPointInfo.evaluate_point);
		other.setText("其他积分："+info.userPointInfo.other_point);
		
		// The total's color is set explicitly to black here rather than left to the layout.
		total.setTextColor(Color.parseColor("#000000"));
		total.setText("总分："+info.userPointInfo.sumPoint);
	}
	@Override
	public void onClick(View v) {
		// Wrapping the rows in a ScrollView lets the longer lists, such as the twelve lesson-prep
		// lines, scroll inside the dialog.
		ScrollView sv = new ScrollView(getActivity());
		LinearLayout ll =null;
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		// Each case writes only as many children as it has labels, so the inflated layout must
		// have at least that many TextView children; children beyond those keep whatever the
		// layout defines.
		case R.id.pre_point://备课积分
			ll = (LinearLayout) View.inflate(getActivity(), R.layout.pre_points, null);
			((TextView)ll.getChildAt(0)).setText(pres[0]+info.userPointInfo.co_nice);
			((TextView)ll.getChildAt(1)).setText(pres[1]+info.userPointInfo.co_create);
			((TextView)ll.getChildAt(2)).setText(pres[2]+info.userPointInfo.co_over);
			((TextView)ll.getChildAt(3)).setText(pres[3]+info.userPointInfo.co_help);
			((TextView)ll.getChildAt(4)).setText(pres[4]+info.userPointInfo.co_dowm);
			((TextView)ll.getChildAt(5)).setText(pres[5]+info.userPointInfo.co_share);
			((TextView)ll.getChildAt(6)).setText(pres[6]+info.userPointInfo.co_second);
			((TextView)ll.getChildAt(7)).setText(pres[7]+info.userPointInfo.co_share_second);
			((TextView)ll.getChildAt(8)).setText(pres[8]+info.userPointInfo.co_second_dowm);
			((TextView)ll.getChildAt(9)).setText(pres[9]+info.userPointInfo.co_commit);
			((TextView)ll.getChildAt(10)).setText(pres[10]+info.userPointInfo.co_commited);
			((TextView)ll.getChildAt(11)).setText(pres[11]+info.userPointInfo.co_quality);
			dialog.setTitle("备课积分详情");
			break;
		case R.id.talk_point://说课积分
			// Only the talk case uses the talks_points layout; the listen, evaluate and other
			// cases reuse pre_points with fewer labels.
			ll = (LinearLayout) View.inflate(getActivity(), R.layout.talks_points, null);
			((TextView)ll.getChildAt(0)).setText(talks[0]+info.userPointInfo.ex_over);
			((TextView)ll.getChildAt(1)).setText(talks[1]+info.userPointInfo.ex_nice);
			((TextView)ll.getChildAt(2)).setText(talks[2]+info.userPointInfo.ex_share);
			((TextView)ll.getChildAt(3)).setText(talks[3]+info.userPointInfo.ex_view);
			((TextView)ll.getChildAt(4)).setText(talks[4]+info.userPointInfo.ex_comment);
			((TextView)ll.getChildAt(5)).setText(talks[5]+info.userPointInfo.ex_comment_self);
			((TextView)ll.getChildAt(6)).setText(talks[6]+info.userPointInfo.ex_dowm);
			dialog.setTitle("说课积分详情");
			break;
		case R.id.listen_point://听课
			ll = (LinearLayout) View.inflate(getActivity(), R.layout.pre_points, null);
			((TextView)ll.getChildAt(0)).setText(lis[0]+info.userPointInfo.li_nice);
			((TextView)ll.getChildAt(1)).setText(lis[1]+info.userPointInfo.li_commented);
			((TextView)ll.getChildAt(2)).setText(lis[2]+info.userPointInfo.li_comment);
			((TextView)ll.getChildAt(3)).setText(lis[3]+info.userPointInfo.li_create);
			((TextView)ll.getChildAt(4)).setText(lis[4]+info.userPointInfo.li_live_speak);
			((TextView)ll.getChildAt(5)).setText(lis[5]+info.userPointInfo.li_live_listened);
			((TextView)ll.getChildAt(6)).setText(lis[6]+info.userPointInfo.li_live_listen);
			((TextView)ll.getChildAt(7)).setText(lis[7]+info.userPointInfo.li_listen);
			dialog.setTitle("听课积分详情");
			break;
		case R.id.eva_point://评课
			ll = (LinearLayout) View.inflate(getActivity(), R.layout.pre_points, null);
			((TextView)ll.getChildAt(0)).setText(evas[0]+info.userPointInfo.ev_over);
			((TextView)ll.getChildAt(1)).setText(evas[1]+info.userPointInfo.ev_publish);
			((TextView)ll.getChildAt(2)).setText(evas[2]+info.userPointInfo.ev_create);
			dialog.setTitle("评课积分详情");
			break;
		case R.id.srcnice_point://其他积分
			ll = (LinearLayout) View.inflate(getActivity(), R.layout.pre_points, null);
			((TextView)ll.getChildAt(0)).setText(ots[0]+info.userPointInfo.ot_friend);
			((TextView)ll.getChildAt(1)).setText(ots[1]+info.userPointInfo.ot_recommend);
			((TextView)ll.getChildAt(2)).setText(ots[2]+info.userPointInfo.ot_register);
			((TextView)ll.getChildAt(3)).setText(ots[3]+info.userPointInfo.ot_time);
			((TextView)ll.getChildAt(4)).setText(ots[4]+info.userPointInfo.ot_login);
			((TextView)ll.getChildAt(5)).setText(ots[5]+info.userPointInfo.ot_data);
			((TextView)ll.getChildAt(6)).setText(ots[6]+info.userPointInfo.ot_person_auth);
			((TextView)ll.getChildAt(7)).setText(ots[7]+info.userPointInfo.ot_orgCreate);
			((TextView)ll.getChildAt(8)).setText(ots[8]+info.userPointInfo.ot_orgAuth);
			((TextView)ll.getChildAt(9)).setText(ots[9]+info.userPointInfo.ot_orgAlliance);
			dialog.setTitle("其他积分详情");
			break;	
		default:
			break;
		}
		// ll holds the layout from whichever case matched.
		sv.addView(ll);
		dialog.setView(sv);
		// The button has no listener, so pressing it just dismisses the dialog.
		dialog.setNegativeButton("确定", null);
		dialog.show();
	}
}
