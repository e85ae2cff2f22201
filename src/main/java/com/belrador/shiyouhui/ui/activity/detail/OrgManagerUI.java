/*
 * Presents an organisation's management screen: a tabbed pager built from the caller's role list,
 * plus an action menu for creating a sub-organisation, unlinking one, or deleting the
 * organisation. The role ids and the creator arrive as intent extras and are parsed in
 * getLayoutId, before the title bar and the adapter read them. Each action calls the server with
 * the org id from the 'orgid' extra. Unlinking takes two requests: the first lists the
 * sub-organisations into childOrgs, and the second sends the chosen one. A deletion or a created
 * sub-organisation reports result code 1 and closes the screen, while result code 2 reloads the
 * first tab.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ChildOrgInfos;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.OrgManagerAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.MemberManager;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.RelateOrg;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgManagerUI extends BaseActivity implements View.OnClickListener{
	public String creater;
	/**
	 * Role ids kept as strings; "5" unlocks all three actions and "16" only the first two, and the
	 * adapter receives this same list.
	 */
	public List<String> powers = new ArrayList<String>(); // 权限列表
	public PagerSlidingTab indicator;
	public ViewPager pager;
	public OrgManagerAdapter adapter;
	/**
	 * Set by the RelateOrg tab through setOrg; when it is non-null it gets the first chance at the
	 * back key in onKeyDown.
	 */
	private RelateOrg org;
	private RelativeLayout title_bar;
	
	public RelateOrg getOrg() {
		return org;
	}

	public void setOrg(RelateOrg org) {
		this.org = org;
	}

	@Override
	public int getLayoutId() {
		// Splits the comma-separated 'roles' extra, so "5,16" gives powers ["5","16"]; this has to
		// happen here because initBarTint and the adapter read powers afterwards.
		String[] ids = getIntent().getStringExtra("roles").split(",");
		creater = getIntent().getStringExtra("creater");
		for(int i = 0;i<ids.length;i++){
			powers.add(ids[i]);
		}
		return R.layout.content_viewpager;
	}
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Title bar children are addressed by position: 0 takes the title, 1 the action text, and
		// 2 is made visible; both 1 and 2 send their clicks to onClick.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构管理");
		((TextView)title_bar.getChildAt(1)).setText("操作");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		// The action button stays hidden unless the role list holds 5 or 16, so control() is only
		// reached with at least two choices.
		if(powers.contains("5") || powers.contains("16")){
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
			title_bar.getChildAt(1).setOnClickListener(this);
		}
	initView();
	}

	private void initView() {
		indicator = (PagerSlidingTab)findViewById(R.id.indicator);
		pager = (ViewPager)findViewById(R.id.contentPager);
		// The null check keeps the pager and the tab strip tied to a single adapter if this runs
		// again.
		if(adapter==null){
			adapter = getAdapter();
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}
		
	}

	private OrgManagerAdapter getAdapter() {
		return new OrgManagerAdapter(getSupportFragmentManager(), powers);
	}
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.bar_right_button:
				control();
				break;
			default:
				break;
			}
		}

		/**
		 * 机构操作
		 */
		private void control() {
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			String[] items = {"创建子机构", "解除关联", "删除机构"};
			List<String> choices = new ArrayList<String>();
			// Both role cases add a prefix of items, so dialog index 0, 1 and 2 always lines up
			// with the switch below; with role 16 alone, index 2 cannot occur.
			if(powers.contains("5")){
				choices.add(items[0]);
				choices.add(items[1]);
				choices.add(items[2]);
			}else 
			if(powers.contains("16")){
				choices.add(items[0]);
				choices.add(items[1]);
			}
			
			 
			  builder.setTitle("操作");
			  builder.setItems(choices.toArray(new String[choices.size()]), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						createChildOrg();
						break;
					case 1:
						unrelate();
						break;
					case 2:
						deletThisOrg();
						break;

					default:
						break;
					}
					
				}
				 
			});
			 builder.show();
		}

		/**
		 * 解除关联
		 */
		protected void unrelate() {
			RequestParams params = new RequestParams();
			params.put("id", getIntent().getIntExtra("orgid", -1));
			 // This request only fetches the sub-organisation list; the unlink itself is sent from
			 // the positive button in showSubOrg.
			 SokeApi.loadData("requestForSubOrgInfo.html", params , new AsyncHttpResponseHandler() {
				 
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int state = jsonObject.getInt("state"); 
						switch (state) {
						case 1:
							// The first element of data is turned into text and parsed again, so
							// this works whether the server puts a JSON array or a string holding
							// one there.
							String data = jsonObject.getJSONArray("data").get(0).toString();
							JSONArray array = new JSONArray(data);
							// Cleared before refilling so that a repeated request does not list
							// earlier children twice.
							childOrgs.clear();
							for(int i = 0;i<array.length();i++){
								TLog.log(array.get(i).toString());
								ChildOrgInfos info = GsonUtils.fromJson(array.get(i).toString(), ChildOrgInfos.class);
								childOrgs.add(info);
							}
							showSubOrg();
							break;
						case 2:
							ToastUtils.show("该机构暂无子机构");
							break;

						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("数据异常");
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
					
				}
			});
			
			
		}

		/**
		 * Index into childOrgs picked in the single-choice dialog; -1 means nothing has been
		 * picked yet.
		 */
		private int childOrgChoosed;
		private List<ChildOrgInfos> childOrgs = new ArrayList<ChildOrgInfos>();
		protected void showSubOrg() {
			String[] subOrgNames = new  String[childOrgs.size()];
			for(int i = 0;i<childOrgs.size();i++){
				subOrgNames[i] = childOrgs.get(i).org_name;
			}
			// Reset on every showing so that a pick from an earlier dialog is not reused.
			childOrgChoosed = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("子机构列表");
			builder.setSingleChoiceItems(subOrgNames, -1, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					childOrgChoosed = which;
					
				}
			});
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("解除关联", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pressing the button with no row picked just closes the dialog; with 3
					// children, only indexes 0 to 2 go on to the request.
					if(childOrgChoosed < 0 || childOrgChoosed >= childOrgs.size()){
						return;
					}
					// Both ids travel in the query string, which is why no RequestParams are
					// passed.
					String url = "relieveChildOrg.html?orgApply.apply_org_id="
							+getIntent().getIntExtra("orgid", -1)+
							"&orgApply.receive_org_id="+
							childOrgs.get(childOrgChoosed).id;
					
					SokeApi.loadData(url, null, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								if(Utils.isOK(responseBody)){
									ToastUtils.show("解除关联成功");
								}else{
									ToastUtils.show("解除关联失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtils.show("数据异常");
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
				}
			});
			builder.show();
		}

		/**
		 * 删除机构
		 */
		protected void deletThisOrg() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定删除该机构吗？");
			// Deletion only goes to the server after this confirmation; cancelling does nothing.
			builder.setPositiveButton("确定", new  android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toDel();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			
		}

		protected void toDel() {
			RequestParams params = new RequestParams();
			params.put("id",getIntent().getIntExtra("orgid", -1));
			TLog.log(getIntent().getIntExtra("orgid", -1)+"");
			SokeApi.loadData("deleteOrg.html",params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					TLog.log(result);
					try {
						// State 1 is success, 2 to 13 each name the reason the server refused, and
						// any other value is only logged.
						int state  =new JSONObject(result).getInt("state");
						switch (state) {
						case 1:
							ToastUtils.show("删除成功");
							// Result code 1 tells the launching screen that the organisation is
							// gone before this one closes.
							setResult(1);
							finish();
							break;
						case 2:
							ToastUtils.show("删除失败：该机构或子机构还有其他成员");
							break;
						case 3:
							ToastUtils.show("删除失败：没有权限");
							break;
						case 4:
							ToastUtils.show("删除失败：该机构还有尚未结束的活动");
							break;
						case 5:
							ToastUtils.show("删除失败：该机构下还有备课组");
							break;
						case 6:
							ToastUtils.show("删除失败：该机构下还有评课组");
							break;
						case 7:
							ToastUtils.show("删除失败：该机构下有管理的联盟");
							break;
						case 8:
							ToastUtils.show("删除失败：该机构已加入联盟");
							break;
						case 9:
							ToastUtils.show("删除失败：该机构有资源分享");
							break;
						case 10:
							ToastUtils.show("删除失败：该机构有听课分享");
							break;
						case 11:
							ToastUtils.show("删除失败：该机构有机构认证记录");
							break;
						case 12:
							ToastUtils.show("删除失败：该机构有名师认证记录");
							break;
						case 13:
							ToastUtils.show("删除失败：该机构还有机构余额");
							break;

						default:
							TLog.log("default");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.show("jsonException");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("onFailure");
					
				}
			});
			
		}

		/**
		 * 创建子机构
		 */
		protected void createChildOrg() {
			Intent intent = new Intent(this,CreateChildOrgUI.class);
			intent.putExtra("id",getIntent().getIntExtra("orgid", -1));
			// Request code 1 is what onActivityResult checks before passing a successful creation
			// back up.
			startActivityForResult(intent, 1);
		}
		
		//onActivityResult接收从多个页面回调的数据，统一处理
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// A child organisation created with result 1 is reported upward with the same code,
			// and this screen closes.
			if(requestCode == 1 && resultCode == 1){
				setResult(1);
				finish();
			}
			// This check is independent of the request code, so any screen returning 2 reloads the
			// first pager page, which is cast to MemberManager.
			if(resultCode==2){
				((MemberManager)adapter.pagers[0]).reLoad();
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key goes to the registered RelateOrg tab first; the activity handles it
			// normally only if that tab is absent or returns false.
			if(keyCode == KeyEvent.KEYCODE_BACK && org!=null && org.onKeyDown()){
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
}
