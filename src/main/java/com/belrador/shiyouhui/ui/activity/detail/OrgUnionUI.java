/*
 * Hosts a two-page tabbed pager of organization-union fragments under a title bar whose right
 * button starts creating a union. That button first fetches the organizations the user manages and
 * opens CreateOrgUnionUI only when the first list returned is non-empty. When a child screen
 * returns, its result code decides which of the adapter's first two pages reload.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgList4Union;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.OrgUnionAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgUnionUI extends BaseActivity implements View.OnClickListener{
	
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public OrgUnionAdapter adapter;
	private RelativeLayout title_bar;
	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Child 0 of the title bar gets the title and child 1 gets the right-button text; children
		// 1 and 2 are shown and both route clicks to onClick, which dispatches on view id.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构联盟");
		((TextView)title_bar.getChildAt(1)).setText("发起联盟");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		initView();
	}
	private void initView() {

		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		// The adapter is built and bound to the pager and tab strip only while it is null, so
		// running initView again keeps the existing pages.
		if(adapter == null){
			adapter = getAdapter();
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		// The boolean extra to_manage set to true opens on the second page, index 1.
		if(getIntent().getBooleanExtra("to_manage", false))
			pager.setCurrentItem(1);
		
	}

	private OrgUnionAdapter getAdapter() {
		return new OrgUnionAdapter(getSupportFragmentManager());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
			//跳转到发起联盟的界面--先请求，拿到管理的机构列表 --先请求，判断是否在管理的机构
			SokeApi.loadData("getMyManageOrgListByAll.html", null, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							OrgList4Union list4Union = GsonUtils.fromJson(responseBody, OrgList4Union.class);
							// If data itself is empty, get(0) throws, and the catch below shows
							// the same data-error toast as a failed isOK check.
							if(list4Union.data.get(0).size() == 0){
								ToastUtils.show("您还没有任何管理的机构，无法发起联盟");
							}else{
								Intent intent = new Intent(OrgUnionUI.this,CreateOrgUnionUI.class);
								intent.putExtra("info", list4Union);
								startActivityForResult(intent, 1);
							}
						}else{
							ToastUtils.show("数据异常");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
					
				}
			});
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 reloads both pages, 2 only the second and 3 only the first; other codes
		// reload nothing and requestCode is ignored. The casts need pagers[0] and pagers[1] to be
		// BasePagerFragment instances.
		if(resultCode == 1){
			((BasePagerFragment)adapter.pagers[0]).reLoad();
			((BasePagerFragment)adapter.pagers[1]).reLoad();
		}
		if(resultCode == 2){
			((BasePagerFragment)adapter.pagers[1]).reLoad();
		}
		if(resultCode == 3){
			((BasePagerFragment)adapter.pagers[0]).reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
