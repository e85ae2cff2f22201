/*
 * Lists the current user's journals page by page and lets each one be viewed, deleted or edited
 * from a dialog. The base pager fragment requests the page named by getUrl with the params from
 * getParams, leaves the response text in result and calls showListView, which parses it, merges it
 * into the shared list and binds MyAdapter. A confirmed delete and a successful edit both end in
 * reLoad, which fetches the list again. MyAdapter draws each journal with its date, a publication
 * status label and a cover image.
 */
package com.belrador.shiyouhui.ui.fragment.detail.journal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.JournalsInfoList;
import com.belrador.shiyouhui.ui.activity.detail.EditJournalUI;
import com.belrador.shiyouhui.ui.activity.detail.ShowJournalUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.JournalUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 管理日志列表
 */
public class ManageJournalsList extends BasePagerFragment<JournalsInfoList.Journal>{
	private MyAdapter adapter;
	private JournalsInfoList info;
	/**
	 * The index of each label is the which value handled in the dialog switch, so reordering this
	 * array changes which action each item runs.
	 */
	private String[] choices = {"查看","删除","编辑"};
	@Override
	protected String getUrl() {
		return "selectMyJournalList.html";
	}
	@Override
	protected View initView() {
		View view = super.initView();
		sort.setVisibility(View.GONE);
		return view;
	}
	@Override
	protected RequestParams getParams() {
		// Only the page number is sent; currentPage is kept by the base fragment.
		RequestParams params = new RequestParams("page.currentPage",currentPage);
		return params;
	}
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		listView.getRefreshableView().setDivider(null);
		try {
			// A parse failure switches to the error view and returns before the list is touched,
			// so rows already shown stay as they were.
			info = GsonUtils.fromJson(result, JournalsInfoList.class);
		} catch (Exception e) {
			switchView(NetState.STATE_ERROR);
			return;
		}
		// A refresh replaces the rows, while a load-more appends the new page after the existing
		// ones.
		if(!isLoadMore)list.clear();
		setTotal_nums(info.nums);
		list.addAll(info.journals);
		// With no rows after the merge, the list and its controls are hidden and the empty message
		// takes their place.
		if(list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有日志");
		}else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			// The adapter and click listener are built only on the first non-empty page; later
			// calls just tell the adapter the list has changed.
			if(adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Click positions run one ahead of list indices, so position 3 selects
						// list.get(2); positions past the last row open no dialog.
						if(position <= list.size()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("操作");
							builder.setItems(choices, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The journal is read from the list at the moment an action is
									// chosen, not when the row was clicked.
									final JournalsInfoList.Journal journal = list.get(position-1);
									switch (which) {
									case 0://查看
										Intent intent = new Intent(getActivity(),ShowJournalUI.class);
										intent.putExtra("id", journal.id);
										// The viewer gets flag 2 from this list; the collection
										// list passes 3.
										intent.putExtra("flag", 2);
										intent.putExtra("title", journal.title);
										startActivity(intent);
										break;
									case 1://删除
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle("提示");
										builder.setMessage("确定要删除该日志吗");
										builder.setNegativeButton("取消", null);
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Runs only after the second, confirming dialog is
												// accepted.
												deletJournal(journal.id);
											}
										});
										builder.show();
										break;
									case 2://编辑
										Intent editIntent = new Intent(getActivity(),EditJournalUI.class);
										editIntent.putExtra("info", journal);
										// Request code 1 is what onActivityResult matches to
										// recognise a return from the edit screen.
										startActivityForResult(editIntent, 1);
										break;
									}
								}
							});
							builder.setNegativeButton("取消\t", null);
							builder.show();
						}
					}
				});
			}else {
				adapter.notifyDataSetChanged();
			}
			if(isLoadMore)isLoadMore = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 1 triggers a reload; any other result leaves the
		// list as it is.
		if(requestCode==1&&resultCode==1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 删除日志
	 * @param id
	 */
	private void deletJournal(int id) {
		// Posts the journal id to deleteJournal; a body that Utils.isOK accepts reloads the list,
		// any other body shows a failure toast.
		RequestParams params = new RequestParams("id", id);
		SokeApi.loadData("deleteJournal", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)) {
						reLoad();
					}else {
						ToastUtils.show("操作失败");
					}
				}catch(Exception e) {
					// An exception while checking the body is only logged, with no toast and no
					// reload.
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network or HTTP failure shows a toast and leaves the list unchanged.
				ToastUtils.show("网络异常");
			}
		});
	}
	class MyAdapter extends ListViewBaseAdapter<JournalsInfoList.Journal>{

		public MyAdapter(List<JournalsInfoList.Journal> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A row is inflated once and its views cached in a Holder tag, so recycled rows skip
			// the findViewById lookups.
			if(convertView==null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.journal_item, null);
				holder.creater = (TextView) convertView.findViewById(R.id.creater);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.surface = (ImageView) convertView.findViewById(R.id.surface);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			JournalsInfoList.Journal journal = list.get(position);
			// Only the text before the first "T" is shown, so a value of the form dateTtime
			// displays just the date part.
			holder.creater.setText(journal.create_time.split("T")[0]);
			// For type 1, status 0, 1 and 3 read as published, 2 and 4 as not allowed public, and
			// 5 as awaiting review; other status values set no text. Every other type reads as not
			// public.
			if(journal.type == 1){
				switch (journal.status) {
				case 0:
				case 1:
				case 3:
					holder.time.setText("状态：已发布");
					break;
				case 2:
				case 4:
					holder.time.setText("状态：未允许公开");
					break;
				case 5:
					holder.time.setText("状态：待审核");
					break;
				}
			}else {
				holder.time.setText("状态：不公开");	
			}
			holder.title.setText(journal.title);	
			// Cover precedence: a stored upload path built from file_path, create_user_stag and
			// store_path, then lable_phone_path, then the default cover image.
			if(TextUtils.isEmpty(journal.store_path)) {
				if(TextUtils.isEmpty(journal.lable_phone_path)) {
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(JournalUtils.default_surface_img), holder.surface, ImageLoaderOptionUtils.journal_options);
				}else {
					ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(journal.lable_phone_path), holder.surface, ImageLoaderOptionUtils.journal_options);
				}
			}else {
				ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl("upload/commonUser/"+journal.file_path+"/"+journal.create_user_stag+"/journal/"+journal.store_path), holder.surface,ImageLoaderOptionUtils.journal_options);
			}
			return convertView;
		}
		
		/**
		 * Cached row views that getView reuses when a row is recycled.
		 */
		class Holder {
			TextView creater,title,time;
			ImageView surface;
		}
		
	}
}
