/*
 * Searches users by the intent's "def" text and lists the matches, leaving out the current user
 * and those passed in "users", so that a resource can be shared with one listed user or with every
 * ticked one. The state field (0 loading, 1 loaded, 2 failed) drives swichView, which shows one of
 * three panels and builds the list once a body arrives. The "for_pre_book" extra picks the share
 * path: setBookShare posts the chosen ids directly, while the other path opens showSetDialog to
 * choose free or paid before setShare posts them. The isAll field tells both paths whether to send
 * adapter.selectedList or the single row at a position. When the server reports success, the
 * activity sets result 1 and finishes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePersonSearchUI extends BaseActivity implements View.OnClickListener{

	private LinearLayout tabs;
	private FrameLayout error;
	private RelativeLayout title_bar;
	private LinearLayout success;
	private PullToRefreshListView listView;
	private FrameLayout loading;
	/**
	 * Raw response body from the search; swichView and showListView read it.
	 */
	private String result;

	private SharePersonInfo shareInfo;
	/**
	 * Rows left after filtering, handed to MyAdapter when it is created; later reloads clear and
	 * refill this list, then only call notifyDataSetChanged.
	 */
	private List<SharePersonInfo.BasicUserToList> tempList=new ArrayList<SharePersonInfo.BasicUserToList>();
	private Button select_all,select_non;
	private Button setall;
	private int state=0;
	private MyAdapter adapter;
	private int currentPage = 1;
	/**
	 * True when the next share targets all ticked rows. setall and setForPreBook set it, a row's
	 * button clears it, and setShare clears it once its params are built.
	 */
	private boolean isAll =false;
	@Override
	public int getLayoutId() {
		return R.layout.share_search;
	}
	@Override
	protected void initBarTint() {
		title_bar=(RelativeLayout) findViewById(R.id.title_bar);
		
		((TextView)title_bar.getChildAt(0)).setText("搜索结果");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		
		error=(FrameLayout) findViewById(R.id._error);
		success= (LinearLayout) findViewById(R.id._success);
		tabs=(LinearLayout) findViewById(R.id._tabs);
		((TextView)tabs.getChildAt(0)).setText("昵称");
		((TextView)tabs.getChildAt(1)).setText("尚课号");
		
		((TextView)tabs.getChildAt(2)).setText("邮箱");
		tabs.getChildAt(2).setVisibility(View.VISIBLE);
		listView=(PullToRefreshListView) success.findViewById(R.id.listview);
		
		loading=(FrameLayout) findViewById(R.id._loading);
		select_all=(Button) findViewById(R.id.select_all);
		select_all.setOnClickListener(this);
		select_non=(Button) findViewById(R.id.select_non);
		select_non.setOnClickListener(this);
		
		setall=(Button) findViewById(R.id.setall);
		setall.setOnClickListener(this);
		
		// Runs last because swichView needs the error, success and loading views already found.
		initData();
		
	}
	private void initData(){
		state=0;
		swichView();
				
		// getParams_2 returns null, so the whole query travels in the URL from getUrl.
		SokeApi.loadData(getUrl(), getParams_2(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// An empty body only shows a toast; state is still 0, so the loading panel stays
				// up.
				if(responseBody.length==0){
					ToastUtils.show("无数据返回");
				}else{
					// Any status other than 200 with a body shows the error panel.
					if(statusCode==200){
						result=new String(responseBody);
						state=1;
					}else{
						state=2;
					}
					swichView();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				TLog.log("result="+(responseBody==null?"":new String(responseBody)));
				state=2;
				swichView();
			}
		});
	}
	
	private RequestParams getParams_2() {
		
		return null;
	}
	private String getUrl() {
		// The same "def" extra fills both q and userDefault, each URI-encoded, and at most 10
		// results are asked for; for example "a b" becomes "a%20b".
		return "getUserInfo.html?q="+Uri.encode(getIntent().getStringExtra("def"))+"&limit=10&userDefault="+Uri.encode(getIntent().getStringExtra("def"));
	}
	private void swichView() {
		// Hides all three panels first so that only the one matching state is shown; any other
		// state value leaves all three hidden.
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state) {
		case 0:
			loading.setVisibility(View.VISIBLE);
			break;
		case 1:
			success.setVisibility(View.VISIBLE);
			// A body of exactly "Error!" is a server-side error: the success panel shows, but the
			// list is not rebuilt.
			if("Error!".equals(result)){
				ToastUtils.show("数据异常");
				return ;
			}else{
				showListView();
			}
			break;
		case 2:
			error.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void showListView(){
		tempList.clear();
		try {
			// If parsing fails, the method returns before the adapter is touched, with tempList
			// already cleared.
			shareInfo = GsonUtils.fromJson(result, SharePersonInfo.class);
		}catch(Exception e){
			ToastUtils.show("数据异常");
			return ;
		}
		 // First pass drops the current user by exact user_stag match; checkTempList then applies
		 // the trimmed checks.
		 for(SharePersonInfo.BasicUserToList info:shareInfo.basicUserToList){
			 if(!info.user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)){
				 tempList.add(info);
			 }
		}
		 
		 checkTempList();
		// The first load creates and attaches the adapter; later loads reuse it.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}else{
			adapter = new MyAdapter(tempList, this);
			listView.setAdapter(adapter);
		}
	}


	
	// removes users that were passed in "users" and the current user from the results
	private void checkTempList() {
		// Matches are gathered here and removed after the loops, so the indexed loop over tempList
		// never runs over a list that is shrinking.
		List<SharePersonInfo.BasicUserToList> excluded=new ArrayList<SharePersonInfo.BasicUserToList>();
		String[] users=getIntent().getStringArrayExtra("users");
		for(int i=0;i<tempList.size();i++){
			TLog.log("tempList.get("+i+").org_stage="+tempList.get(i).user_stag);
			for(int j=0;j<users.length;j++){
				// The current-user test sits inside the loop over users, so with an empty "users"
				// array it never runs. Entries match after trimming, so " u1" and "u1 " count as
				// equal.
				if(users[j].trim().equals(tempList.get(i).user_stag.trim())||GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(tempList.get(i).user_stag.trim())){
					excluded.add(tempList.get(i));
					break;
				}
				
			}
		}
		
		tempList.removeAll(excluded);
		
	}

	
	/**
	 * selectedList keeps the ticked rows across view recycling. On the check image, a tag of true
	 * means the row is shown unticked and the next tap ticks it.
	 */
	class MyAdapter extends ListViewBaseAdapter<SharePersonInfo.BasicUserToList>{
		
		public List<SharePersonInfo.BasicUserToList> selectedList=new ArrayList<SharePersonInfo.BasicUserToList>();
		public MyAdapter(List<SharePersonInfo.BasicUserToList> list, Context context) {
			super(list, context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView=View.inflate(mContext, R.layout.share_search_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.org_name);
				holder.soke=(TextView) convertView.findViewById(R.id.local);
				holder.mail=(TextView) convertView.findViewById(R.id.mail);
				holder.mail.setVisibility(View.VISIBLE);
				holder.set=(TextView) convertView.findViewById(R.id.set);
				holder.check=(ImageView) convertView.findViewById(R.id.check);
				holder.check.setTag(true);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			// Listeners are set again on every bind so that a recycled row acts on its current
			// position, not the one it was first made for.
			holder.set.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isAll=false;
					if(getIntent().getBooleanExtra("for_pre_book", false)){
						setBookShare(position);
					}else{
						showSetDialog(position);
					}
				}
			});
			
			holder.check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Flips the tag and the drawable together and mirrors the change into
					// selectedList.
					if((Boolean)v.getTag()){
						v.setBackgroundResource(R.drawable.chosed);
						v.setTag(false);
						addItem(position);
					}else{
						v.setBackgroundResource(R.drawable.unchosed);
						v.setTag(true);
						removeItem(position);
					}
					
				}
			});
			
			// Drawing the tick from selectedList overrides whatever tag a recycled view carried
			// in.
			if(selectedList.contains(list.get(position))){
				holder.check.setBackgroundResource(R.drawable.chosed);
				holder.check.setTag(false);
			}else{
				holder.check.setBackgroundResource(R.drawable.unchosed);
				holder.check.setTag(true);
			}
			
			holder.name.setText(list.get(position).display_name);
			holder.soke.setText(list.get(position).user_stag);
			holder.mail.setText(list.get(position).mail);
			
			return convertView;
		}
		protected void removeItem(int position) {
			// Both helpers check membership first, so selectedList never holds the same row twice.
			if(selectedList.contains(list.get(position))){
				selectedList.remove(list.get(position));
			}
			
		}
		protected void addItem(int position) {
			if(!selectedList.contains(list.get(position))){
				selectedList.add(list.get(position));
			}
			
		}
		/**
		 * selectedList takes the choice here, and getView draws every row from it, so a row the
		 * user unticks later stays unticked.
		 */
		public void selectAll(boolean b){
			if(b){
				for(int i=0;i<list.size();i++){
					addItem(i);
				}
			}
			notifyDataSetChanged();
		}
		/**
		 * Passing false only redraws and keeps the selection.
		 */
		public void nonSelect(boolean b){
			if(b){
				selectedList.clear();
			}
			notifyDataSetChanged();
		}
		
		class Holder{
			TextView name;
			TextView soke;
			TextView mail;
			TextView set;
			ImageView check;
		}
	}

	/**
	 * is_free is 0 for free and 1 for paid, and tokens is the price; showSetDialog sets both
	 * before calling setShare.
	 */
	int is_free=0;
	int tokens=0;
	protected void setShare(final int position) {
		RequestParams params=new RequestParams();
		// The resource id comes from the "id" extra, or -1 if it is missing; share_type is always
		// 0.
		params.put("shareResource.resource_id", getIntent().getIntExtra("id", -1));
		params.put("shareResource.share_type", 0);
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);
		if(isAll){
			// Joins the ids as "u1,u2,", with a trailing comma; the single-row branch sends "u1,"
			// in the same form.
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<adapter.selectedList.size();i++){
				sb.append(adapter.selectedList.get(i).user_stag+",");
			}
			TLog.log("sb.toString()="+sb.toString());
			params.put("shareResource.share_obj_id", sb.toString());
			isAll=false;
		}else{
			// setall passes -1 together with isAll true, so that value takes the branch above;
			// only a row's button reaches this line, with a real index into tempList.
			params.put("shareResource.share_obj_id", tempList.get(position).user_stag+",");
		}
		
		TLog.log("params="+params);
		SokeApi.loadData("toSetShareResource.html", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A body that is not JSON with a "state" int shows an error toast. Any other
				// value except 2 counts as success and finishes with result 1.
				int state=-1;
				// This local state shadows the activity's field, so the panel state is left alone.
				try {
					state=new JSONObject(new String(responseBody)).getInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
					return;
				}
				if(state==2){
					ToastUtils.show("所选用户中已有设置分享");
				}else{
					setResult(1);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all:
			if(adapter!=null){
				adapter.selectAll(true);
			}
			break;
		case R.id.select_non:
			if(adapter!=null){
				adapter.nonSelect(true);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.setall:
			// Bulk actions do nothing until the first load has created the adapter.
			if(adapter==null){
				break;
			}
			if(getIntent().getBooleanExtra("for_pre_book", false)){
				setForPreBook();
			}else{
				setall();
			}
			break;
		}
	}

	private void setForPreBook() {
		if(adapter.selectedList.size()==0){
			ToastUtils.show("您未选择任何用户");
		}else{
			isAll=true;
			// Position 0 is ignored here because isAll is true.
			setBookShare(0);
		}
	}
	private void setBookShare(int position) {
		
		StringBuffer sb=new StringBuffer();
		
		// isAll is not cleared in this method; each row's button sets it to false before calling
		// here.
		if(isAll){
			for(int i=0;i<adapter.selectedList.size();i++){
				sb.append(adapter.selectedList.get(i).user_stag+",");
			}
		}else{
			sb.append(tempList.get(position).user_stag+",");
		}
		TLog.log("sb.toString()="+sb.toString());
		
		RequestParams params=new RequestParams();
		params.put("coordinaryIndividualShare.incoId", getIntent().getIntExtra("id", -1));
		params.put("coordinaryIndividualShare.shareObj", sb.toString());
		
		SokeApi.loadData("coordinaryIndividualShare/insert", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					JSONObject json=new JSONObject(new String(responseBody));
					String state=json.getString("state");
					if("1".equals(state)){
						setResult(1);
						finish();
					}else{
						ToastUtils.show("设置失败");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	protected void showSetDialog(final int position) {
		// Reset to match the free button checked just below; the listener then tracks later
		// changes.
		is_free = 0;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		View view=View.inflate(this, R.layout.share_item_settings, null);
		final RadioGroup rg2=(RadioGroup) view.findViewById(R.id.rg2);
		rg2.check(R.id.free);
		LinearLayout layout=(LinearLayout) view.findViewById(R.id.price);
		final EditText setprice=(EditText) view.findViewById(R.id.setprice);
		rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.free){
					is_free = 0;
				}else{
					is_free = 1;
				}
				// The price field takes focus only in paid mode.
				if(is_free == 1){
					setprice.setFocusable(true);
					setprice.setFocusableInTouchMode(true);
					setprice.requestFocus();
					setprice.findFocus();
				}else{
					setprice.setFocusable(false);
					setprice.setFocusableInTouchMode(false);

				}
			}
		});
		setprice.setFocusable(false);
		setprice.setFocusableInTouchMode(false);
		
		builder.setTitle("设置分享");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Reads the radio group when the user confirms. The toast appears as soon as the
				// request is sent, before any reply arrives.
				if(R.id.free==rg2.getCheckedRadioButtonId()){
					setShare(position);
					ToastUtils.show("设置为免费分享");
				}else{
					// An empty amount fails the parse too, with the same toast.
					try{
						// Input such as "12.5" or "abc" also fails, and the dialog is already
						// dismissed, so the user must open it again.
						tokens=Integer.valueOf(setprice.getText().toString());
					}catch(NumberFormatException e){
						ToastUtils.show("请设置付费金额");
						return;
					}
					setShare(position);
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

	private void setall() {
		// At least one row must be ticked; -1 stands for "no single row" and goes with isAll set
		// to true.
		if(adapter.selectedList.size()==0){
			ToastUtils.show("您未选择任何用户");
		}else{
			isAll=true;
			showSetDialog(-1);
		}
	}
}
