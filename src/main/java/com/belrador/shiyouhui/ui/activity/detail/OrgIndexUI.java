/*
 * Shows an organisation's home page from the OrgInfoToList passed in the info extra, with a
 * notices/resources tab switch and a show-more link. The two fragments are created once and
 * swapped into the content container. noticeShowing records which one is visible, so show-more
 * either opens the resources activity or goes through getOrgIndexInfo. That method fetches the
 * detail info once, caches it in indexInfo and hands off to doNotice. doNotice opens the notice
 * list, or loads one notice and opens its detail for a result. Result code 1 makes the notice
 * fragment reload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.NoticeDetailInfo;
import com.belrador.shiyouhui.bean.OrgIndexInfo;
import com.belrador.shiyouhui.bean.OrgNoticesInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgNotice;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.OrgRes;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgIndexUI extends BaseActivity implements View.OnClickListener {
	public OrgnazitionInfo.OrgInfoToList info;
	private RelativeLayout title_bar;
	private TextView orgName, orgNO, orgNums, orgLocal, createTime, orgRes,
			orgNotice;
	public TextView showMore;
	/**
	 * Starts true to match the notice fragment that initBarTint places first.
	 */
	private boolean noticeShowing = true;

	private FragmentManager manager;
	private FragmentTransaction transaction;
	private OrgNotice notice;
	private OrgRes res;
	/**
	 * Null until the first successful detail request. After that it is reused, so later calls skip
	 * the network.
	 */
	private OrgIndexInfo indexInfo;

	@Override
	public int getLayoutId() {
		// info and manager are set here because initBarTint reads both.
		info = (OrgnazitionInfo.OrgInfoToList) getIntent().getSerializableExtra(
				"info");
		manager = getSupportFragmentManager();
		return R.layout.org_index;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("机构主页");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		orgName = (TextView) findViewById(R.id.orgname);
		orgNO = (TextView) findViewById(R.id.orgno);
		orgNums = (TextView) findViewById(R.id.orgnums);
		orgLocal = (TextView) findViewById(R.id.orglocal);
		createTime = (TextView) findViewById(R.id.createtime);
		orgRes = (TextView) findViewById(R.id.orgres);
		orgNotice = (TextView) findViewById(R.id.orgnotice);
		showMore = (TextView) findViewById(R.id.showmore);
		orgName.setText("机构名称：" + info.org_name);
		orgNO.setText("机构编号：" + info.org_no);
		orgLocal.setText("所在地：" + info.org_province + info.org_city
				+ info.org_town);
		orgNums.setText("成员数：" + info.member_nums);
		// Splitting create_time at T keeps only the date part.
		createTime.setText("创建时间：" + info.create_time.split("T")[0]);
		orgRes.setOnClickListener(this);
		orgNotice.setOnClickListener(this);
		showMore.setOnClickListener(this);
		notice = new OrgNotice();
		res = new OrgRes();
		transaction = manager.beginTransaction();
		// The notices tab is shown first.
		transaction.replace(R.id.content, notice).commit();
		final int flag=getIntent().getIntExtra("flag", -1);
		// The resources tab is hidden when flag is 4 and user_states is "0", or when flag is 1 and
		// user_states is anything else. Other flags leave it visible.
		if(flag==4&&"0".equals(info.user_states)){
			orgRes.setVisibility(View.GONE);
		}
		if(flag==1&&!"0".equals(info.user_states)){
			orgRes.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.orgnotice:
			// The selected tab turns grey with white text, and the other tab is reset to white
			// with black text.
			orgNotice.setBackgroundColor(Color.parseColor("#c3c3c3"));
			orgNotice.setTextColor(Color.WHITE);
			orgRes.setBackgroundColor(Color.WHITE);
			orgRes.setTextColor(Color.BLACK);
			noticeShowing = true;
			transaction = manager.beginTransaction();
			transaction.replace(R.id.content, notice).commit();
			break;
		case R.id.orgres:
			orgRes.setBackgroundColor(Color.parseColor("#c3c3c3"));
			orgRes.setTextColor(Color.WHITE);
			orgNotice.setBackgroundColor(Color.WHITE);
			orgNotice.setTextColor(Color.BLACK);
			noticeShowing = false;
			transaction = manager.beginTransaction();
			transaction.replace(R.id.content, res).commit();
			break;
		case R.id.showmore:
			if (noticeShowing) {
				// Flag 1 opens the notice list, so no notice is needed.
				getOrgIndexInfo(1,null);	
			} else {
				Intent intent = new Intent(OrgIndexUI.this, OrgResUI.class);
				intent.putExtra("id", info.id);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	// 1-机构公告列表 2-公告详情
	public void getOrgIndexInfo(final int flag, final OrgNoticesInfo.OrgNotices info) {
		// Flag 1 opens the notice list and flag 2 opens one notice's detail. Both need indexInfo,
		// which is fetched only on the first call.
		if (indexInfo != null) {
			doNotice(flag, info);
		} else {
			// this.info is the organisation field, because the notice parameter named info shadows
			// it.
			RequestParams params = new RequestParams("id", this.info.id);
			SokeApi.loadData("getOrgInfoToDetails.html", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								if (Utils.isOK(responseBody)) {
									indexInfo = GsonUtils.fromJson(responseBody,
											OrgIndexInfo.class);
									// After caching, this takes the same path as the cached
									// branch, so the detail request runs at most once per
									// successful load.
									doNotice(flag, info);
								} else {
									ToastUtils.show("数据异常，请重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("数据异常，请重试");
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络错误");
						}
					});
		}
	}
	private void doNotice(int flag,final OrgNoticesInfo.OrgNotices info){
		TLog.log("state="+indexInfo.orgInfoTo.state);
		TLog.log("isManager="+("1".equals(indexInfo.orgInfoTo.state)));
		switch (flag) {
		case 1:
			Intent notices = new Intent(OrgIndexUI.this,
					OrgNoticeUI.class);
			notices.putExtra("isManager", 
					"1".equals(indexInfo.orgInfoTo.state));
			notices.putExtra("info", this.info);
			startActivity(notices);
			break;
		case 2:
			// Here info is the notice parameter, not the organisation field, so flag 2 needs a
			// non-null notice.
			RequestParams params=new RequestParams("id", info.id);
			SokeApi.loadData("selectOrgNoticeById.html", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							NoticeDetailInfo noticeDetailInfo = GsonUtils.fromJson(responseBody, NoticeDetailInfo.class);
							Intent intent = new Intent(OrgIndexUI.this, NoticeDetailUI.class);
							intent.putExtra("info", info);
							intent.putExtra("noticeInfo", noticeDetailInfo);
							intent.putExtra("isManager", "1".equals(indexInfo.orgInfoTo.state));
							// Started with request code 1. onActivityResult checks only the result
							// code.
							OrgIndexUI.this.startActivityForResult(intent,1);
						}else{
							ToastUtils.show("获取公告详情失败，请重试");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("获取公告详情失败，请重试");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("获取公告详情失败，请重试");
				}
			});
			
			break;
		}
	}
	
	
	//resultCode为1时刷新公告
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from any started activity reloads the notice fragment created in
		// initBarTint.
		if(resultCode==1){
			notice.reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
