/*
 * Shows journal entries in a paged pull-to-refresh list from BasePagerFragment, with a strip of
 * label tabs above it, a search box that queries by organisation name, and an action menu for
 * posting, managing and viewing saved journals. Tab clicks set `id` and the search button sets
 * `is_search`. getUrl and getParams read both flags to build each request, and showListView reads
 * them again to choose which response list fills `list`. Tab names come from a separate request
 * and are appended after three fixed entries; MyLableAdapter highlights the current tab. Returning
 * from any activity started with request code 1 reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.journal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalEditorInfo;
import com.belrador.shiyouhui.bean.JournalLabolsInfo;
import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.EditJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.JournalManageUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class JournalsList extends BasePagerFragment<JournalsInfoList.Journal>{
	/**
	 * Created on the first non-empty result; later results only notify it.
	 */
	private MyAdapter adapter;
	/**
	 * Overwritten on every getUrl call, so the initial value only matters before the first call.
	 */
	private String path = "selectAllJournalList";
	private List<JournalEditorInfo> journalInfos = new ArrayList<JournalEditorInfo>();
	/**
	 * Last parsed response; replaced on each showListView.
	 */
	private JournalsInfoList info;
	
	/**
	 * Starts at -1 so the first load fetches the full list, matching MyLableAdapter's initial
	 * highlight at position 2.
	 */
	public int id = -1;
	public boolean from_appcenter;
	
	private HorizontalListView lable_list;
	private RelativeLayout title_bar;
	private MyLableAdapter lableAdapter;
	private JournalLabolsInfo journalLabolsInfo;
	public PopupWindow popupWindow;

	/**
	 * Set by the search button and cleared only by a tab click, so while it is true every reload
	 * and page load keeps querying by organisation name.
	 */
	public boolean is_search = false;


	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		// The three fixed tabs must sit at positions 0, 1 and 2 (recommended, hot, all), because
		// the label click handler maps those positions to id -2, -3 and -1. Server tags are
		// appended after them. Nothing is added once the list already holds entries.
		if(labols.isEmpty()){
			labols.add("推荐");
			labols.add("热点");
			labols.add("全部");
			getJournalLabols();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}



	/**
	 * Appends server tag names to `labols` in the order of lableTagTypeList, which the tab click
	 * handler relies on when it indexes that list with position - 3. lableAdapter must already
	 * exist when the response arrives. A parse error is caught, and a failed request is ignored,
	 * so either way only the three fixed tabs remain.
	 */
	private void getJournalLabols() {
		SokeApi.loadData("selectAllLableTagType", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try{
					if(Utils.isOK(arg2)){
						journalLabolsInfo =
								GsonUtils.fromJson(arg2, JournalLabolsInfo.class);
						for(int i = 0; i < journalLabolsInfo.lableTagTypeList.size(); i++){
							labols.add(journalLabolsInfo.lableTagTypeList.get(i).lableTag_name);
						}
						lableAdapter.notifyDataSetChanged();

					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}
		});

	}

	/**
	 * Order must match the dialog's switch cases 0, 1 and 2.
	 */
	private String[] choices = { "发表日志" , "管理日志" , "我的收藏" };
	
	private List<String> labols = new ArrayList<String>();


	// id: -1 all, -2 recommended (top), -3 hot, otherwise a label tag id
	@Override
	protected String getUrl() {
		// Search mode takes precedence over the selected tab.
		if(is_search){
			path = "getJournalInfoByOrgName";
		}
		else{
			if(id == -1){
				path =  "selectAllJournalList";
			}
			else if(id == -2){
				path =  "getTopJournalInfo";
			}
			else if(id == -3){
				path = "getHotJournalInfo";
			}
			else{
				// Label-tag journals use the same endpoint as the tag list; getParams adds the tag
				// id to tell the two apart.
				path = "selectAllLableTagType";
			}
		}
		return path;
	}
	
	@Override
	protected View initView() {
		// Hides the base layout's two ordering controls, which this list does not use.
		View view = super.initView();
		((View)order_file.getParent()).setVisibility(View.GONE);
		((View)order_type.getParent()).setVisibility(View.GONE);
		et.setHint("机构名/作者/标题");
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before reLoad so that getUrl, getParams and showListView all see
				// search mode.
				is_search = true;
				reLoad();
			}
		});
		return view;
	}

	@Override
	protected RequestParams getParams() {
		// Every request carries the base class's current page number.
		RequestParams requestParams = new RequestParams("page.currentPage",currentPage);
		if(is_search){
			// The current text is sent even when the box is empty.
			requestParams.put("org_name", et.getText());
		}
		else if(id != -1){
			requestParams.put("id", id);
		}
		
		return requestParams;
	}

	@Override
	protected void addOtherSearchCondition() {
		// Builds a header from the title bar and label strip, added at index 0 of rootView so it
		// sits above the list.
		LinearLayout top = (LinearLayout)
				View.inflate(getActivity(), R.layout.lable_list_title, null);
		title_bar = (RelativeLayout) top.findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("日志");
		lable_list = (HorizontalListView) top.findViewById(R.id.lable_list);
		// The back button is shown only when the launching intent has needback set to true.
		if(getActivity().getIntent().getBooleanExtra("needback", false)){
			title_bar.getChildAt(2).setVisibility(View.VISIBLE);
			title_bar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});
		}
		lableAdapter = new MyLableAdapter(labols, getActivity());
		lable_list.setAdapter(lableAdapter);
		
		View view = View.inflate(getActivity(), R.layout.journal_pop_menu, null);
		TextView create_journal = (TextView) view.findViewById(R.id.create_journal);
		TextView manage_journal = (TextView) view.findViewById(R.id.manage_journal);
		TextView focus_journal = (TextView) view.findViewById(R.id.focus_journal);
		create_journal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				// Posting requires org_states == 1 or states "a", "b" or "f"; dialog case 0
				// repeats the same check.
				UserInfo.BasicUserTo info = GlobleContext.getInstance().getInfo().basicUserTo;
				if(info.org_states == 1 ||"b".equals(info.states) || 
						"a".equals(info.states)|| "f".equals(info.states)){
					
					Intent intent = new Intent(getActivity(),EditJournalUI.class);
					startActivityForResult(intent, 1);
				}
				else{
					ToastUtils.show("未认证用户不能发表日志");
				}
			}
		});
		manage_journal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(),JournalManageUI.class);
				startActivityForResult(intent, 1);
			}
		});
		focus_journal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(),JournalManageUI.class);
				intent.putExtra("collection", true);
				startActivityForResult(intent, 1);
			}
		});
		// The title-bar button below opens an AlertDialog with the same three actions; each popup
		// entry dismisses the popup before acting.
		popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(true);
        // A background drawable combined with outside-touchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
		((TextView)title_bar.getChildAt(1)).setText("操作");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        // Item indexes follow the order of `choices`.
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("请选择");
                builder.setItems(choices, new DialogInterface.OnClickListener() {

                    @Override          
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                        case 0:{
                        	UserInfo.BasicUserTo info = GlobleContext.getInstance().getInfo().basicUserTo;
            				if(info.org_states == 1 ||"b".equals(info.states) || 
            						"a".equals(info.states)|| "f".equals(info.states)){
            					
            					Intent intent = new Intent(getActivity(),EditJournalUI.class);
            					startActivityForResult(intent, 1);
            				}
            				else{
            					ToastUtils.show("未认证用户不能发表日志");
            				}
                        	break;
                        }
                        case 1:{
                        	Intent intent = new Intent(getActivity(),JournalManageUI.class);
    						startActivityForResult(intent, 1);
                        	break;
                        }
                        case 2:{
                        	Intent intent = new Intent(getActivity(),JournalManageUI.class);
    						intent.putExtra("collection", true);
    						startActivityForResult(intent, 1);
                        	break;
                        }
                        }
                    }
                });
                builder.show();
			}
		});
		lable_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Any tab click leaves search mode. Clicking the tab that is already selected
				// returns without reloading, even though the search flag has just been cleared.
				is_search = false;
		    	if(position == 2){
		    		if(JournalsList.this.id == -1){
						return;
					}
		    		JournalsList.this.id = -1;
		    	}
		    	else if(position == 0){
		    		if(JournalsList.this.id == -2){
		    			return;
		    		}
		    		JournalsList.this.id = -2;
		    	}
		    	else if(position == 1){
		    		if(JournalsList.this.id == -3){
						return;
					}
		    		JournalsList.this.id = -3;
		    	}
		    	else{
		    		// Server tags start at position 3; for example, position 4 reads
		    		// lableTagTypeList index 1, the second server tag.
		    		if(JournalsList.this.id == journalLabolsInfo.lableTagTypeList.get(position - 3).id){
						return;
					}
		    		JournalsList.this.id = journalLabolsInfo.lableTagTypeList.get(position - 3).id;
		    	}
		    	
		    	// The highlight moves before reLoad, so it updates even while the request is
		    	// pending.
		    	lableAdapter.select(position);
				reLoad();
			}
		});
		((LinearLayout)rootView).addView(top,0);
	}
	
	@Override
	protected void showListView() {
		// The refresh indicator stops before parsing, so the error path below also ends it.
		listView.onRefreshComplete();
		listView.getRefreshableView().setDivider(null);
		try{		
			// A response that cannot be parsed switches to the error state and leaves `list`
			// untouched.
			info = GsonUtils.fromJson(result, JournalsInfoList.class);
		}catch(Exception e){
			switchView(NetState.STATE_ERROR);
			return;
		}
		
		// Loading more pages appends to `list`; any other load replaces it.
		if(!isLoadMore){
			list.clear();
		}
		
		// Search results and label-tag results arrive in lableTagTypeList; the three fixed tabs
		// return theirs in journals.
		if(is_search){
			list.addAll(info.lableTagTypeList);
		}
		else{
			if(id == -1 || id == -2 || id == -3){
				list.addAll(info.journals);
			}
			else{
				list.addAll(info.lableTagTypeList);
			}
		}
		// The total count lets the base class decide whether more pages exist.
		setTotal_nums(info.nums);
		if(list.size() == 0 ){
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有日志");
		}
		else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			// The adapter and click listener are set only once; later loads just notify the
			// adapter.
			if(adapter == null){
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Listener positions run one ahead of list indexes, so position 1 opens
						// list.get(0). Positions past the last entry are ignored.
						if(position <= JournalsList.this.list.size()){
							
							JournalsInfoList.Journal journal = list.get(position - 1);
							Intent intent = new Intent(getActivity(),ShowJournalUI.class);
							intent.putExtra("id", journal.id);
							intent.putExtra("flag", 1);
							intent.putExtra("title", journal.title);
							intent.putExtra("content", "");
							startActivity(intent);
						}
					}
				});
			}else{
				adapter.notifyDataSetChanged();
			}
			// isLoadMore is reset only when entries were shown; an empty result leaves it as it
			// was.
			if(isLoadMore){
				isLoadMore = false;
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three journal actions use request code 1, and the list reloads regardless of
		// resultCode.
		if(requestCode==1){
			reLoad();
		}
		// An organisation picked elsewhere (request code 4, result 2) fills the search box; the
		// search itself runs only when the button is pressed.
		if(requestCode == 4 && resultCode == 2 && data != null){
			try{
				OrgListInfo.OrgInfoList org = (OrgListInfo.OrgInfoList) data.getSerializableExtra("info");
				et.setText(org.org_name);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds each journal to a row and reuses inflated rows through a Holder stored in the view
	 * tag.
	 */
	class MyAdapter extends ListViewBaseAdapter<JournalsInfoList.Journal>{

		public MyAdapter(List<JournalsInfoList.Journal> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.journal_item, null);
				
				// The layout's views are repurposed: the read count goes in creater, the comment
				// count in state and the praise count in time.
				holder.read_count = (TextView) convertView.findViewById(R.id.creater);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.open_time = (TextView) convertView.findViewById(R.id.open_time);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.commend_count = (TextView) convertView.findViewById(R.id.state);
				holder.open_time.setVisibility(View.VISIBLE);
				holder.name.setVisibility(View.VISIBLE);
				holder.commend_count.setVisibility(View.VISIBLE);
				
				holder.praise_count = (TextView) convertView.findViewById(R.id.time);
				
				((LinearLayout)holder.commend_count.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				((LinearLayout)holder.praise_count.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				((LinearLayout)holder.read_count.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				// The first children of the three count containers are made visible above this
				// line.
				holder.surface = (ImageView) convertView.findViewById(R.id.surface);
				convertView.setTag(holder);
				
			}
			else{
				holder = (Holder) convertView.getTag();
			}
			
			JournalsInfoList.Journal journal = list.get(position);
			holder.read_count.setText(journal.read_count + "");
			holder.commend_count.setText(journal.comment_nums + "");
			holder.praise_count.setText(journal.praise_nums +  "");
			holder.title.setText(journal.title);
			holder.name.setText(journal.display_name);
			// Keeps only the text before the first "T", which is the date portion of an ISO-style
			// timestamp.
			holder.open_time.setText(journal.create_time.split("T")[0]);
			// The cover image is chosen in order: the journal's own upload if store_path is set,
			// then lable_phone_path, then the default image.
			if(TextUtils.isEmpty(journal.store_path)){
				if(TextUtils.isEmpty(journal.lable_phone_path)){
						ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(JournalUtils.default_surface_img), 
								holder.surface,ImageLoaderOptionUtils.journal_options);
				}
				else{
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(journal.lable_phone_path), 
							holder.surface,ImageLoaderOptionUtils.journal_options);
				}
			}
			else{
				// The upload URL is built from file_path, create_user_stag and store_path under
				// the common user upload folder.
				ImageLoader.getInstance()
						.displayImage(ApiHttpClient
								.getAbsoluteApiUrl("upload/commonUser/" + journal.file_path + "/" +
										journal.create_user_stag + "/journal/" +
										journal.store_path), holder.surface,ImageLoaderOptionUtils.journal_options);
			}
			return convertView;
		}
		
		class Holder{
			TextView read_count,name,open_time,title,commend_count,praise_count;
			ImageView surface;
		}
		
	}
	
	/**
	 * Keeps one TextView per position and ignores convertView, so select() can recolour tabs
	 * directly without rebinding the strip.
	 */
	class MyLableAdapter extends ListViewBaseAdapter<String>{
		private Map<Integer,TextView> views = new HashMap<Integer, TextView>();
		/**
		 * Position 2 is the full-list tab, which matches the initial id of -1.
		 */
		private int selected = 2;
		public MyLableAdapter(List<String> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if(views.get(position) == null){
				textView = (TextView) View.inflate(mContext, R.layout.journal_labol_text, null);
				views.put(position, textView);
			}
			else{
				textView = views.get(position);
			}
			textView.setText(list.get(position));
			if(selected == position){
				textView.setTextColor(Color.parseColor("#eb4f38"));
			}
			else{
				textView.setTextColor(Color.parseColor("#333333"));
			}
			
			return textView;
		}
		
		/**
		 * Assumes both the old and the new positions have already been rendered into `views`;
		 * otherwise get returns null.
		 */
		public void select(int position){
			if(selected != position){
				views.get(selected).setTextColor(Color.parseColor("#333333"));
				views.get(position).setTextColor(Color.parseColor("#eb4f38"));
				selected =position;
			}
		}
		
	}

}
