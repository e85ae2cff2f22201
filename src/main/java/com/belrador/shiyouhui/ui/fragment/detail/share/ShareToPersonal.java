/*
 * Shows the people a resource or a listen lesson has been shared with, and lets the user change
 * each share between free and paid, delete it, or search for people. The mode is fixed in onCreate
 * by the "fromListen" intent extra. getUrl and getParams pick the endpoint and request data for
 * that mode. showListView parses the reply into ShareListenInfo or ShareInfo rows in the inherited
 * list, and one of the two adapters renders them. The settings dialogs write the shared fields
 * is_free and tokens, which setShare and setListenShare then send.
 */
package com.belrador.shiyouhui.ui.fragment.detail.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ShareInfo;
import com.belrador.shiyouhui.bean.ShareListenInfo;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SharePersonSearchUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 分享到个人
 */
public class ShareToPersonal extends BasePagerFragment implements View.OnClickListener {
	
	/**
	 * Default endpoint, used only in resource mode; getUrl overwrites it in listen or search mode
	 * and never restores it.
	 */
	private String path = "getPersonShareResource.html";
	private MyAdapter adapter;
	private ShareInfo shareInfo;
	private MyListenAdapter listenAdapter;
	private ShareListenInfo shareListenInfo;
	private String stag;
	private int id;//资源id
	/**
	 * Set once in onCreate; it decides whether list holds ShareInfo.ResourceToList rows or
	 * ShareListenInfo.ShareListenLessonList rows, so the two kinds are never mixed.
	 */
	private boolean fromListen = false;
	/**
	 * Only search sets this, and only in listen mode; a successful listen share change or deletion
	 * clears it again.
	 */
	private boolean isSearch = false;
	/**
	 * Search box text captured at the last search click; getParams sends it as page.defaultString.
	 */
	private String def;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the hosting activity to be ShareDetailUI; id is the resource or
		// listen-lesson id that every request below sends.
		id = ((ShareDetailUI)getActivity()).id;
		fromListen = getActivity().getIntent().getBooleanExtra("fromListen", false);
	}
	
	@Override
	protected String getUrl() {
		
		// These view changes and the search listener binding sit inside getUrl, so they repeat on
		// every getUrl call.
		rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
		rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
		search.setOnClickListener(this);
		
		et.setHint("尚课号/昵称/邮箱");
		// Listen mode puts the lesson id and page in the query string itself, e.g. id 7 on page 2
		// gives "...listen_lesson_id=7&page.currentPage=2". The search check comes last, so in a
		// search it wins over this path.
		if(fromListen){
			path = "selectShareListenLessonByPenson.html?page.listen_lesson_id="+id+"&page.currentPage="+currentPage;
		}
		if(isSearch){
			path = "searchShareListenLessonByPenson.html";
		}
		
		return path;
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		
		// A search sends its page, search text and lesson id as body parameters against the search
		// endpoint chosen in getUrl.
		if(isSearch){
			params.put("page.currentPage", currentPage);
			params.put("page.defaultString", def);
			params.put("page.listen_lesson_id", id);
		}else{
			// The first listen page sends no parameters because the path already carries them;
			// every other case sends share_type 0 and the resource id.
			if(fromListen&&currentPage==1){
				params = null;
			}else{
				params.put("shareResource.share_type", 0);
				params.put("shareResource.resource_id", id);
			}
		}
		return params;
	}
	
	@Override
	protected void showListView() {
	    listView.onRefreshComplete();
	    TLog.log("res="+result);
	    if(result != null){
	    	if(fromListen){//资源观察页
	    		// A parse failure shows a toast and returns, leaving list and the adapter exactly
	    		// as they were.
	    		try {
		    		shareListenInfo = GsonUtils.fromJson(result, ShareListenInfo.class);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					return;
				}
		    	// A fresh load replaces the rows; a load-more keeps them and appends the new page.
		    	if(!isLoadMore){
		    		list.clear();
		    	}
		    	
		    	// A zero total hides the list and shows the no-data view without adding any rows.
		    	if(shareListenInfo.nums == 0){
		    		listView.setVisibility(View.GONE);
		    		noDataView.setVisibility(View.VISIBLE);
		    		((TextView)noDataView.findViewById(R.id.nodata_info)).setText("没有分享给任何人");
		    	}else{
		    		noDataView.setVisibility(View.GONE);
		    		listView.setVisibility(View.VISIBLE);
		    		list.addAll(shareListenInfo.shareListenLessonList);
		    		setTotal_nums(shareListenInfo.nums);
		    		// The adapter is built once over the shared list and later loads only notify
		    		// it; isLoadMore is reset only on this path, not when the adapter is first
		    		// created.
		    		if(listenAdapter != null){
			    		listenAdapter.notifyDataSetChanged();
			    		if(isLoadMore){
							isLoadMore = false;
						}
			    	}else{
			    		listenAdapter = new MyListenAdapter(list, getActivity());
			    		listView.setAdapter(listenAdapter);
			    	}
		    	}
	    	}else{
	    		try {
		    		// Same flow as the listen branch, with rows taken from
		    		// ShareInfo.resourceToList.
		    		shareInfo = GsonUtils.fromJson(result, ShareInfo.class);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					return;
				}
		    	if(!isLoadMore){
		    		list.clear();
		    	}
		    	
		    	if(shareInfo.nums == 0){
		    		listView.setVisibility(View.GONE);
		    		noDataView.setVisibility(View.VISIBLE);
		    		((TextView)noDataView.findViewById(R.id.nodata_info)).setText("没有分享给任何人");
		    	}else{
		    		noDataView.setVisibility(View.GONE);
		    		listView.setVisibility(View.VISIBLE);
		    		list.addAll(shareInfo.resourceToList);
		    		setTotal_nums(shareInfo.nums);
		    		if(adapter != null){
			    		adapter.notifyDataSetChanged();
			    		if(isLoadMore){
							isLoadMore = false;
						}
			    	}else{
			    		adapter = new MyAdapter(list, getActivity());
			    		listView.setAdapter(adapter);
			    	}
		    	}
	    	}
	    }
	}
	
	/**
	 * Renders resource-share rows with delete and edit actions, caching the child views in a
	 * Holder stored as the row's tag.
	 */
	class MyAdapter extends ListViewBaseAdapter<ShareInfo.ResourceToList>{

		public MyAdapter(List<ShareInfo.ResourceToList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
	            convertView = View.inflate(mContext, R.layout.share_person_item, null);
	            holder.name = (TextView) convertView.findViewById(R.id.name);
	            holder.isfree = (TextView) convertView.findViewById(R.id.isfree);
	            holder.price = (TextView) convertView.findViewById(R.id.price);
	            holder.delete = (TextView) convertView.findViewById(R.id.delete);
	            holder.delete.setVisibility(View.VISIBLE);
	            holder.updata = (TextView) convertView.findViewById(R.id.updata);
	            holder.updata.setVisibility(View.VISIBLE);
	            convertView.setTag(holder);
	        } else {
	            holder = (Holder) convertView.getTag();
	        }
			
			// Listeners are rebound on every getView because a recycled row may now stand for a
			// different position.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					delete(list.get(position));
				}
			});
			
			holder.updata.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(list.get(position));
				}
			});
			
			holder.name.setText(list.get(position).display_name);
			// is_free 0 shows as free; any other value shows as paid.
			holder.isfree.setText(list.get(position).is_free == 0?"免费":"付费");
			holder.price.setText(list.get(position).tokens+"");
			
			return convertView;
		}
		
		class Holder{
			TextView name;
			TextView isfree;
			TextView price;
			TextView delete;
			TextView updata;
		}
	}
	
	/** 设置分享 */
	protected void setShare(final ShareInfo.ResourceToList resourceToList) {
		// Sends the tokens and is_free chosen in showDialog for this row's id. The success
		// callback calls initData without inspecting the response body.
		RequestParams params = new RequestParams();
		params.put("shareResource.id", resourceToList.id);
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);//0免费 1付费
		TLog.log("params="+params);
		SokeApi.loadData("redifyResourceTo.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initData();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("设置失败");
			}
		});
	}
	
	
	@Override
	protected void showTabs() {
		// Relabels the shared header row; it expects at least four TextView children.
		LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id._tabs);
		tabs.setVisibility(View.VISIBLE);
		((TextView)tabs.getChildAt(0)).setText("昵称");
		((TextView)tabs.getChildAt(1)).setText("是否免费");
		((TextView)tabs.getChildAt(2)).setText("价格");
		((TextView)tabs.getChildAt(3)).setText("操作");
	}
	
	protected void showDialog(final ShareInfo.ResourceToList resourceToList) {
		// Seeding is_free from the row means an unchanged confirm keeps the row's current state;
		// the radio listener overwrites it on each change.
		is_free = resourceToList.is_free;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.share_item_settings, null);
		final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.price);
		final EditText setprice = (EditText) view.findViewById(R.id.setprice);
		
		// The listener is attached before the initial rg2.check below, so that check also runs it
		// and keeps is_free, priceEnabled and the price field in step.
		rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.free){
					is_free = 0;
				}else{
					is_free = 1;
				}
				priceEnabled = is_free == 1?true:false;
				setprice.setFocusable(priceEnabled);
				setprice.setFocusableInTouchMode(priceEnabled);
				if(priceEnabled){
					setprice.requestFocus();
					setprice.findFocus();
				}
			}
		});
		
		priceEnabled = is_free==1;
		setprice.setFocusable(priceEnabled);
		setprice.setFocusableInTouchMode(priceEnabled);
		// Only a paid row gets its price prefilled, e.g. tokens 5 opens with "unfree" checked and
		// "5" in the field; a free row opens with an empty, unfocusable price field.
		if(priceEnabled){
			setprice.requestFocus();
			setprice.findFocus();
			setprice.setText(""+resourceToList.tokens);
			rg2.check(R.id.unfree);
		}else{
			rg2.check(R.id.free);
		}
		builder.setTitle("设置分享");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Free forces tokens to "0". Paid with an empty price shows a toast and sends
				// nothing, and because the dialog is already dismissed the user has to reopen it.
				// Paid with "5" sends tokens "5" and is_free 1.
				if(R.id.free == rg2.getCheckedRadioButtonId()){
					tokens = "0";
					setShare(resourceToList);
					ToastUtils.show("设置为免费分享");
				}else{
					if(TextUtils.isEmpty(setprice.getText().toString())){
						ToastUtils.show("请设置付费金额");
						return;
					}else{
						tokens = setprice.getText()+"";
						setShare(resourceToList);
						ToastUtils.show("设置为付费分享");
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/** 删除 */
	protected void delete(final ShareInfo.ResourceToList resourceToList) {
		// Deletes without asking for confirmation; on an OK body it removes the row locally and
		// notifies the adapter instead of reloading the page.
		RequestParams params = new RequestParams("shareResource.id", resourceToList.id);
		SokeApi.loadData("deleteShareResource.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(!Utils.isOK(responseBody)){
					ToastUtils.show("删除失败");
					return;
				}
				ToastUtils.show("删除成功");
				list.remove(resourceToList);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("删除失败");
			}
		});
	}
	
	/**
	 * Shared between the dialogs and the request methods; tokens stays null until some dialog has
	 * been confirmed.
	 */
	boolean priceEnabled;
	private int is_free;
	private String tokens;

	/**
	 * Same row layout and holder pattern as MyAdapter, for listen-lesson shares, with edit and
	 * delete routed to the listen methods.
	 */
	class MyListenAdapter extends ListViewBaseAdapter<ShareListenInfo.ShareListenLessonList>{

		public MyListenAdapter(List<ShareListenInfo.ShareListenLessonList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
	            convertView = View.inflate(mContext, R.layout.share_person_item, null);
	            holder.name = (TextView) convertView.findViewById(R.id.name);
	            holder.isfree = (TextView) convertView.findViewById(R.id.isfree);
	            holder.price = (TextView) convertView.findViewById(R.id.price);
	            holder.delete = (TextView) convertView.findViewById(R.id.delete);
	            holder.delete.setVisibility(View.VISIBLE);
	            holder.updata = (TextView) convertView.findViewById(R.id.updata);
	            holder.updata.setVisibility(View.VISIBLE);
	            convertView.setTag(holder);
	        } else {
	            holder = (Holder) convertView.getTag();
	        }
			
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteListen(list.get(position));
				}
			});
			
			holder.updata.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog4Listen(list.get(position));
				}
			});
			// Delete is offered only for rows that carry a create_time; both branches set
			// visibility because a recycled row keeps whatever state it last had.
			if(list.get(position).create_time != null && !TextUtils.isEmpty(list.get(position).create_time)){
				holder.delete.setVisibility(View.VISIBLE);
			}else{
				holder.delete.setVisibility(View.GONE);
			}
			holder.name.setText(list.get(position).display_name);
			holder.isfree.setText(list.get(position).is_free == 0?"免费":"付费");
			holder.price.setText(list.get(position).tokens+"");
			
			return convertView;
		}
		
		class Holder{
			TextView name;
			TextView isfree;
			TextView price;
			TextView delete;
			TextView updata;
		}
	}
	
	/**
	 * Same dialog logic as showDialog, but confirm goes to setListenShare and the dialog is not
	 * dismissed explicitly.
	 */
	protected void showDialog4Listen(final ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		is_free = shareListenLessonList.is_free;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.share_item_settings, null);
		final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.price);
		final EditText setprice = (EditText) view.findViewById(R.id.setprice);
		
		rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.free){
					is_free = 0;
				}else{
					is_free = 1;
				}
				priceEnabled = is_free == 1?true:false;
				setprice.setFocusable(priceEnabled);
				setprice.setFocusableInTouchMode(priceEnabled);
				if(priceEnabled){
					setprice.requestFocus();
					setprice.findFocus();
				}
			}
		});
		
		priceEnabled = is_free==1;
		setprice.setFocusable(priceEnabled);
		setprice.setFocusableInTouchMode(priceEnabled);
		if(priceEnabled){
			setprice.requestFocus();
			setprice.findFocus();
			setprice.setText(""+shareListenLessonList.tokens);
			rg2.check(R.id.unfree);
		}else{
			rg2.check(R.id.free);
		}
		builder.setTitle("设置分享");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(R.id.free == rg2.getCheckedRadioButtonId()){
					tokens = "0";
					setListenShare(shareListenLessonList);
					ToastUtils.show("设置为免费分享");
				}else{
					if(TextUtils.isEmpty(setprice.getText().toString())){
						ToastUtils.show("请设置付费金额");
						return;
					}else{
						tokens = setprice.getText()+"";
						setListenShare(shareListenLessonList);
						ToastUtils.show("设置为付费分享");
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	protected void setListenShare(ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		RequestParams params = new RequestParams();
		params.put("shareListenLesson.listen_lesson_id", id);
		params.put("shareListenLesson.share_type", 0);
		
		// Rows from a search identify the person by user_stag, while rows from the plain listing
		// use share_obj.
		if(isSearch){
			params.put("shareListenLesson.share_obj", shareListenLessonList.user_stag);
		}else{
			params.put("shareListenLesson.share_obj", shareListenLessonList.share_obj);
		}
		params.put("shareListenLesson.tokens", tokens);
		params.put("shareListenLesson.is_free", is_free);
		
		SokeApi.loadData("shareListenLesson.html", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// On an OK body, isSearch is cleared so that reLoad returns to the plain
					// listing path rather than the search results; an exception while reading the
					// body is reported as a failure.
					if(Utils.isOK(responseBody)){
						isSearch = false;
						reLoad();
					}else{
						ToastUtils.show("设置失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("设置失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("设置失败");
			}
		});
	}
	
	
	
	/**
	 * Unlike delete, this asks for confirmation before sending the request.
	 */
	protected void deleteListen(final ShareListenInfo.ShareListenLessonList shareListenLessonList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("确认删除本设置吗?");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestParams params = new RequestParams("shareListenLesson.id", shareListenLessonList.id);
				SokeApi.loadData("deleteShareListenLesson.html", params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							if(Utils.isOK(responseBody)){
								// Clears search mode first so the reload shows the full listing
								// again.
								isSearch = false;
								getActivity().setResult(1);//刷新主页面
								reLoad();
							}else{
								ToastUtils.show("删除失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("删除失败");
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("删除失败");
					}
				});
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			// def is kept in a field because getParams reads it later during the search load.
			def = et.getText().toString();
			search(def);
			break;
		}
	}
	private void search(String def) {
		// Listen mode searches in place through the search endpoint; resource mode hands off to
		// SharePersonSearchUI.
		if(fromListen){
			isSearch = true;
			reLoad();
		}else{
			Intent intent = new Intent(getActivity(), SharePersonSearchUI.class);
			// Passes the share_obj_id of every row currently loaded; the cast holds because
			// resource mode fills list only with ResourceToList rows.
			String[] users = new String[list.size()];
			for(int i=0;i<users.length;i++){
				users[i] = ((ShareInfo.ResourceToList) list.get(i)).share_obj_id;
			}
			intent.putExtra("users", users);
			intent.putExtra("id", id);
			intent.putExtra("def", et.getText().toString());
			startActivityForResult(intent, 2);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 triggers initData whatever the request code, so any screen started from
		// here can request a refresh.
		if(resultCode == 1){
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
