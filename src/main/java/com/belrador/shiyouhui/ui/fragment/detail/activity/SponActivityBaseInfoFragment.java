/*
 * Shows the basic information of one sponsored activity inside a pager hosted by
 * SponedActivityDetail. initView builds the view once from the list item the host activity
 * carries. Each onCreateView then sends a request keyed by the host's spon_id, and the response
 * fills the organizer, sponsor, time and range rows. The share row opens a OnekeyShare panel whose
 * link joins a configured base URL with the item's id. info has to be taken from the host before
 * initView runs, because initView reads its title at once.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.HashMap;

import org.apache.http.Header;

/**
 * 该fragment用于显示活动基本信息
 *
 */
public class SponActivityBaseInfoFragment extends BasePagerFragment {

	private TextView activity_name;
	/**
	 * The list item handed over by the host activity; it supplies the title, the share id and the
	 * share text.
	 */
	private SponorActivityList.ActivitySponsorshipTOs info;
	private TextView share;
	private TextView creater;
	private TextView sponor;
	private TextView time;
	private TextView location_range;
	private TextView org_range;
	/**
	 * Kept across view recreations, so the layout and its listeners are inflated and wired only
	 * once per fragment instance.
	 */
	protected View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Must be fetched before initView, which reads info.activity_title right away.
		if(info==null){
            info = ((SponedActivityDetail)getActivity()).info;
        }
        if(rootView==null){
            rootView = initView();
        }
        // A cached view may still be attached to the container of an earlier creation, and a view
        // can have only one parent, so it is detached before being returned again.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);

        }
        // Runs on every view creation, so the detail rows are fetched again each time the page is
        // rebuilt.
        getActivityInfo();
        
		return rootView;
	}
	private void getActivityInfo() {
		// The id sent is the host's spon_id, not info.id; the body is parsed into a
		// SponorActivityList whose activitySponsorshipTO holds the details.
		SokeApi.loadData("getSponsorshipActivityRecommend", new RequestParams("activity_id", ((SponedActivityDetail)getActivity()).spon_id), new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				
				// Any failure here, such as a malformed body or a null start_time, lands in the
				// catch and shows the same toast as a network failure; rows already set before the
				// failure keep their new text.
				try {
					SponorActivityList info = GsonUtils.fromJson(arg2, SponorActivityList.class);
					creater.setText("组织单位："+info.activitySponsorshipTO.activity_org_name);
					sponor.setText("赞助商："+info.activitySponsorshipTO.sponsorshipName);
					// Only the part before the first "T" of each timestamp is kept, so "xTy" shows
					// as "x"; start and end are joined by "-".
					time.setText("活动时间："+info.activitySponsorshipTO.start_time.split("T")[0] + "-" + info.activitySponsorshipTO.end_time.split("T")[0]);
					StringBuffer sb = new StringBuffer();
					sb.append("");
					// Builds the range from province down to town and stops at the first level
					// that is null or "不限"; with province P, city C and town "不限" the row reads
					// "活动范围：PC".
					if("不限".equals(info.activitySponsorshipTO.location_province)||info.activitySponsorshipTO.location_province==null){
						location_range.setText("活动范围："+ "不限" );
					}else{
						sb.append(info.activitySponsorshipTO.location_province);
						if("不限".equals(info.activitySponsorshipTO.location_city)||info.activitySponsorshipTO.location_city==null){
							location_range.setText("活动范围："+ sb.toString() );
						}else{
							sb.append(info.activitySponsorshipTO.location_city);
							if("不限".equals(info.activitySponsorshipTO.location_town)||info.activitySponsorshipTO.location_town==null){
								location_range.setText("活动范围："+ sb.toString() );
							}else{
								sb.append(info.activitySponsorshipTO.location_town);
								location_range.setText("活动范围："+ sb.toString() );
							}
						}
					}
					
					if(info.activitySponsorshipTO.org_name==null||TextUtils.isEmpty(info.activitySponsorshipTO.org_name)){
						org_range.setText("机构范围："+"不限");
					}else{
						org_range.setText("机构范围："+info.activitySponsorshipTO.org_name);
					}
					
				} catch (Exception e) {
					ToastUtils.show("获取活动信息失败");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {
				ToastUtils.show("获取活动信息失败");
			}});
	}
	@Override
	protected View initView() {
		rootView = View.inflate(getActivity(), R.layout.spon_act_baseinfo, null);
		activity_name = (TextView) rootView.findViewById(R.id.activity_name);
		
		share = (TextView) rootView.findViewById(R.id.share);
		creater = (TextView) rootView.findViewById(R.id.creater);
		sponor = (TextView) rootView.findViewById(R.id.sponor);
		time= (TextView) rootView.findViewById(R.id.time);
		location_range= (TextView) rootView.findViewById(R.id.location_range);
		org_range= (TextView) rootView.findViewById(R.id.org_range);
		activity_name.setText(info.activity_title);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showShare(getActivity(),info.id, new PlatformActionListener() {
					
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						TLog.log("onError="+arg0.getName());
						TLog.log("ErrorInfo="+arg2.getMessage());
						ToastUtils.show("分享失败");
					}
					
					@Override
					public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
						ToastUtils.show("分享到"+arg0.getName()+"成功");
						TLog.log("onComplete="+arg0.getName());
					}
					
					@Override
					public void onCancel(Platform arg0, int arg1) {

					}
				});
			}
		});
		return rootView;
	}
	/**
	 * @param id
	 *            主题id
	 * */
	private void showShare(Context mContext,int id,PlatformActionListener callback) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(true);
		// 禁用SSO方式的分享
		oks.disableSSOWhenAuthorize();
		oks.setTitle(info.activity_title);
		// titleUrl是标题的网络链接，仅在Linked-in,QQ和QQ空间使用
		String share_url = mContext.getString(R.string.journal_share_url)+"?type=7&id="+id;
		TLog.log("share_url="+share_url);
		oks.setTitleUrl(share_url);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(info.activity_recommend);
		oks.setImageUrl(mContext.getString(R.string.logo_url));
		oks.setUrl(share_url);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(mContext.getString(R.string.app_name));
		if(callback!=null){
			oks.setCallback(callback);
		}
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(share_url);
		// Only logs the chosen platform and content type; the share parameters pass through
		// unchanged.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform,
								Platform.ShareParams paramsToShare) {
				TLog.log("platform="+platform.getName());
				TLog.log("paramsToShare="+paramsToShare.getContentType());
			}
		});
		// 启动分享GUI
		oks.show(mContext);
	}
}
