/*
 * Shows a tabbed pager of share fragments under a title bar, and lets the user share the resource
 * with chosen friends. The intent extras "id" and "fromListen" give the resource id and decide the
 * title and whether the friends button is visible. The bar_right_button opens a friend-picker
 * dialog. It loads friends asynchronously into inviteAdapter, which the select-all and deselect
 * buttons and setShare all read. Confirming opens a free-or-paid dialog that posts the share to
 * the server. On success the activity sets result 1, and the first pager fragment reloads after
 * any response.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyFriendInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.InviteAdapter;
import com.belrador.shiyouhui.ui.adapter.ShareAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.view.PagerSlidingTab;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明: 分享详情
 */
public class ShareDetailUI extends BaseActivity implements View.OnClickListener{

	public PagerSlidingTab indicator;
	public ViewPager pager;
	public ShareAdapter adapter;
	/**
	 * Resource id from the "id" extra, or -1 when the extra is absent; it is sent as
	 * shareResource.resource_id.
	 */
	public int id;
	private RelativeLayout title_bar;
	/**
	 * Holds the "fromListen" extra, though the rest of the class reads the extra again from the
	 * intent.
	 */
	private boolean fromListen;
	@Override
	public int getLayoutId() {
		return R.layout.content_viewpager;
	}

	
	
	@Override
	protected void initBarTint() {
		super.initBarTint();
		// Extras are read here because this setup runs before initView, which builds the pager.
		id = getIntent().getIntExtra("id", -1); 
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		fromListen=getIntent().getBooleanExtra("fromListen", false);
		String  titl="分享设置";
		// When opened with fromListen true, the title becomes the price-setting text and child 1
		// stays hidden.
		if(getIntent().getBooleanExtra("fromListen", false)){
			titl="设置价格";
		}
		((TextView)title_bar.getChildAt(0)).setText(titl);
		((TextView)title_bar.getChildAt(1)).setText("好友列表");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		if(!getIntent().getBooleanExtra("fromListen", false)){
			title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		}
		title_bar.getChildAt(1).setOnClickListener(this);
		initView();
		
		
	}



	private void initView() {
		indicator = (PagerSlidingTab) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.contentPager);
		
		// The adapter is created only once, so running setup again keeps the existing pager
		// adapter and tab binding.
		if(adapter==null){
			adapter = new ShareAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		} 
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Child 1 is visible only on the first page and only when not opened from listen;
				// for example, selecting page 1 makes it INVISIBLE.
				if(arg0==0){
			
					if(!getIntent().getBooleanExtra("fromListen", false)){
						title_bar.getChildAt(1).setVisibility(View.VISIBLE);
					}
				}else{
					title_bar.getChildAt(1).setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/*
	 * 更改返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes a child activity's result code 1 on, so this activity's caller also sees result
		// 1.
		if(resultCode == 1){
			setResult(1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The selectall and nonselect buttons live in the friends dialog but are wired to this
		// listener. The null checks cover taps made before the friends request has filled
		// inviteAdapter.
		case  R.id.selectall:
			if(inviteAdapter!=null){
				inviteAdapter.selectAll(true);
			}
			break;
		case  R.id.nonselect:
			if(inviteAdapter!=null){
				inviteAdapter.nonSelect(true);
			}
			break;
		case R.id.back:
			finish(); 
			break;
		case R.id.bar_right_button:
			friendList();
			break;
		}
	}
	
	/**
	 * initDialogView runs before show, so the friends request starts as soon as the dialog is
	 * built.
	 */
	private void friendList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.invite_friends_list, null);
		builder.setView(view);
		initDialogView(view);
		builder.setTitle("好友列表");
		builder.setPositiveButton("分享设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Moves on to the price dialog only when at least one friend is selected;
				// otherwise it shows a toast instead.
				if(inviteAdapter==null||inviteAdapter.selectedList.size()==0){
					ToastUtils.show("您并没有选择好友");
				}else{
					dialog.dismiss();
					showSetDialog();
				}
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
		
	}
	protected void showSetDialog(){
		// Resets is_free to FREE to match the radio group, which is checked to free below; tokens
		// keeps its earlier value.
		is_free=0;
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		View setview=View.inflate(this,R.layout.share_item_settings, null);
		final RadioGroup rg2=(RadioGroup) setview.findViewById(R.id.rg2);
		final LinearLayout layout=(LinearLayout) setview.findViewById(R.id.price);
		final EditText setprice=(EditText) setview.findViewById(R.id.setprice);
		rg2.check(R.id.free);
		rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.free){
					is_free=FREE;
				}else{
					is_free=CHARGE;
				}
				// The price field takes focus only in charge mode, so in free mode it cannot be
				// edited.
				boolean isCharge = is_free==CHARGE;
				setprice.setFocusable(isCharge);
				setprice.setFocusableInTouchMode(isCharge);
				if(isCharge){
					setprice.requestFocus();
					setprice.findFocus();
				}
				
			}
		});
		// Starts non-focusable because the dialog opens with free checked and no change event
		// fires for that.
		setprice.setFocusable(false);
		setprice.setFocusableInTouchMode(false);
		
		
		builder.setTitle("设置分享");
		builder.setView(setview);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The branch reads the radio group, not is_free. An empty price shows a toast and
				// returns without a request. Entering "5" with charge checked sends tokens=5 and
				// is_free=1.
				if(R.id.free==rg2.getCheckedRadioButtonId()){
					setShare();
					ToastUtils.show("设置为免费分享");
				}else{
					if(TextUtils.isEmpty(setprice.getText().toString())){
						ToastUtils.show("请设置付费金额");
						return;
					}
					tokens=Integer.valueOf(setprice.getText().toString());
					setShare();
					ToastUtils.show("设置为付费分享");
				}
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	private static final int CHARGE =1;
	private static final int FREE =0;
	private int is_free;
	private int tokens;
	/**
	 * 设置分享
	 */
	protected void setShare() {
		// Joins each selected friend_stag with a trailing comma, for example "a,b,". inviteAdapter
		// is non-null here because the friends dialog checked it before opening this one.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < inviteAdapter.selectedList.size(); i++) {
			String friend_stag = inviteAdapter.selectedList.get(i).friend_stag;
			sb.append(friend_stag+",");
		}
		TLog.log("sb.toString()="+sb.toString());
		RequestParams params = new RequestParams();
		params.put("shareResource.resource_id", id);
		// share_type is always sent as 0 from this screen.
		params.put("shareResource.share_type", 0);
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);
		params.put("shareResource.share_obj_id", sb.toString());
		
		TLog.log("params="+params);	
	
		SokeApi.loadData("toSetShareResource.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// Stays -1 when the body is not valid JSON, so no state branch matches after the
				// error toast.
				int state=-1;
				try {
					JSONObject obj = new JSONObject(new String(arg2));
					state=obj.getInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show("网络数据异常");
				}
				// The toasts map state 2 to already shared with a selected user and state 3 to
				// sharing one's own resource with oneself. State 1 sets result 1. In every case
				// the first pager fragment then reloads.
				if(state==2){
					ToastUtils.show("所选用户中已有设置分享");
				}else if(state==3){
					ToastUtils.show("自己的资源不能分享给自己");
				}else if(state==1){
					setResult(1);
				}
				((BasePagerFragment)adapter.pagers[0]).initData();
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络资源");
			}
		});
	}



	/**
	 * Stays null until selectFriendList succeeds and is replaced each time the friends dialog
	 * loads.
	 */
	private InviteAdapter inviteAdapter;
	private void initDialogView(View view) {
		LinearLayout tabs = (LinearLayout) view.findViewById(R.id.tabs);
		(((TextView) tabs.getChildAt(2))).setText("创建时间");
		(((TextView) tabs.getChildAt(3))).setText("选择");
		Button selectAll = (Button) view.findViewById(R.id.selectall);
		selectAll.setOnClickListener(this);
		Button selectNon = (Button) view.findViewById(R.id.nonselect);
		selectNon.setOnClickListener(this);
		final ListView listView = (ListView) view.findViewById(R.id.invitefriends);
		RequestParams params = new RequestParams();
		// Sends no parameters. The body is parsed into MyFriendInfo, a null friendInfos list shows
		// the no-data toast and leaves the adapter unset, and any parse exception shows a
		// data-error toast.
		SokeApi.loadData("selectFriendList.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					MyFriendInfo inviteInfo = GsonUtils.fromJson(arg2, MyFriendInfo.class);
					List<MyFriendInfo.FriendInfos> list = inviteInfo.friendInfos;
					if(list==null){
						ToastUtils.show("暂无数据");
					}else{
						inviteAdapter = new InviteAdapter(list,ShareDetailUI.this);
						listView.setAdapter(inviteAdapter);
					}
				} catch (Exception e) {
					ToastUtils.show("数据错误");
				}
				
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络错误");
			}
		});
		
		
		
	}
	
	
	

}
