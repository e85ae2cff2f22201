/*
 * Displays a list of collaboration records passed in through the Intent, where flag 1 to 4 picks a
 * text, picture, audio or video adapter. getLayoutId reads the extras and splits the records into
 * accepted and not-accepted groups before initBarTint builds the views, which need flag and
 * isFinish. The adapter always shows temp, and the two toggles add or remove each group from it.
 * Deleting a record or changing its status goes to the server, then rebuilds the groups from list
 * and sets result code 2 for the caller.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.adapter.AudioCoAdapter;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.adapter.PicCoAdapter;
import com.belrador.shiyouhui.ui.adapter.TextCoAdapter;
import com.belrador.shiyouhui.ui.adapter.VideoCoAdapter;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**进入该页面必须告知当前是查看哪一种内容的文件
 */
public class CoRecorderUI extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout title_bar;
	
	private CheckedTextView did;
	private CheckedTextView undid;
	private ListView listView;
	private LinearLayout choice;
	/**
	 * -1 when the extra is missing. Values 1 to 4 pick the text, picture, audio or video adapter
	 * and title, and 3 or 4 also enable tap-to-play.
	 */
	private int flag;//用于区别当前查看的文件类型 1、2、3、4
	
	private ListViewBaseAdapter<CoordinationsInfo> adapter;
	/**
	 * When false, the filter bar is hidden and the user can long-press their own records to delete
	 * them; the value is also passed to the adapter.
	 */
	private boolean isFinish;
	
	/**
	 * All records received from the Intent; a deletion removes the record here, and initList
	 * rebuilds the other lists from it.
	 */
	private List<CoordinationsInfo> list = new ArrayList<CoordinationsInfo>();
	/**
	 * Rows shown by the adapter; it starts as a full copy of list, and the toggles add or remove
	 * done/undone from it.
	 */
	private List<CoordinationsInfo> temp = new ArrayList<CoordinationsInfo>();
	/**
	 * Records whose is_accept is not 0.
	 */
	private List<CoordinationsInfo> done = new ArrayList<CoordinationsInfo>();
	/**
	 * Records whose is_accept is 0.
	 */
	private List<CoordinationsInfo> undone = new ArrayList<CoordinationsInfo>();

	@Override
	public int getLayoutId() {
		// The "info" extra must hold a list of CoordinationsInfo; its size is read right away, so
		// it cannot be null.
		list = (List<CoordinationsInfo>) getIntent().getSerializableExtra("info");
		initList();
		flag = getIntent().getIntExtra("flag", -1);
		
		isFinish = getIntent().getBooleanExtra("isFinish", false);
		
		TLog.log("flag="+flag);
		TLog.log("list="+list.size());
		TLog.log("isFinish="+isFinish);
		return R.layout.co_recorder_ui;
	}


	/**
	 * For example, with is_accept values 0, 1 and 2, undone gets one record, done gets two, and
	 * temp gets all three in their original order.
	 */
	private void initList() {
		temp.clear();
		undone.clear();
		done.clear();
		temp.addAll(list);
		for (int i = 0; i < list.size() ; i++) {
			if (list.get(i).is_accept==0) {
				undone.add(list.get(i));
			}else {
				done.add(list.get(i));
			}
		}
		TLog.log("temp="+temp.size());
	}
	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		
		title_bar.getChildAt(2).setOnClickListener(this);
		did = (CheckedTextView) findViewById(R.id.did);
		undid = (CheckedTextView) findViewById(R.id.undid);
		choice = (LinearLayout) findViewById(R.id.choice);
		// The accepted/not-accepted filter is only offered when isFinish is true.
		if(!isFinish) choice.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listview);
		
		did.setOnClickListener(this);
		undid.setOnClickListener(this);
		
		switch (flag) {
		case 1:
			((TextView)title_bar.getChildAt(0)).setText("文字协同");
			// Each adapter is given temp itself, so changing temp and calling notifyDataSetChanged
			// updates the list on screen.
			adapter = new TextCoAdapter(temp, this);
			((TextCoAdapter)adapter).setIsFinish(isFinish);
			break;
		case 2:
			((TextView)title_bar.getChildAt(0)).setText("图片协同");
			adapter = new PicCoAdapter(temp, this);
			((PicCoAdapter)adapter).setIsFinish(isFinish);
			break;
		case 3:
			((TextView)title_bar.getChildAt(0)).setText("语音协同");
			adapter = new AudioCoAdapter(temp, this);
			((AudioCoAdapter)adapter).setIsFinish(isFinish);
			break;
		case 4:
			((TextView)title_bar.getChildAt(0)).setText("视频协同");
			adapter = new VideoCoAdapter(temp, this);
			((VideoCoAdapter)adapter).setIsFinish(isFinish);
			break;
		}
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Only records whose user_stag matches the logged-in user can be deleted, and only
				// while isFinish is false; returning false leaves the long press unhandled.
				if(!isFinish && GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(temp.get(position).user_stag)){
					AlertDialog.Builder builder = new AlertDialog.Builder(CoRecorderUI.this);
					builder.setTitle("提示");
					builder.setMessage("确定要删除该协同记录吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The record is taken from temp at the position of the long press.
							deletRecoder(temp.get(position));
						}
					});
					builder.show();
					return true;
				}
					return false;
			}
		});
		
		//音频与视频查看过程中需要设置监听
		if (flag ==3 || flag==4) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String uri;
					if (flag ==3) {
						// The URI is built from the record's store_path, co_id and res_name; audio
						// and video both play in VedioUI, with noCommends set.
						uri = Utils.getAudioUri(temp.get(position).store_path, temp.get(position).co_id+"", temp.get(position).res_name);
					}else {
						uri = Utils.getVedioUri(temp.get(position).store_path, temp.get(position).co_id+"", temp.get(position).res_name);
					}
					Intent intent = new Intent(CoRecorderUI.this,VedioUI.class);
					intent.putExtra("noCommends", true);
					intent.putExtra("vediopath", uri);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * 删除协同记录
	 * @param coordinationsInfo
	 */
	private void deletRecoder(final CoordinationsInfo coordinationsInfo) {
		// The server finds the record by co_operation_id and resource_id; the local list changes
		// only after the server reports success.
		RequestParams params = new RequestParams();
		params.put("coordinaryOperation.id", coordinationsInfo.co_operation_id);
		params.put("coordinaryOperation.resource_id", coordinationsInfo.resource_id);
		
		SokeApi.loadData("deleteCoordinaryOperationTOById.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				if (!Utils.isOK(arg2)) {
					ToastUtils.show("删除失败");
					return;
				}
				ToastUtils.show("删除成功");
				// The record is removed from list, the source, because refresh then rebuilds temp,
				// done and undone from it.
				list.remove(coordinationsInfo);
				refresh();
				setResult(2);
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}


	/**
	 * On success, state is stored as is_accept, so refresh moves the record into undone when state
	 * is 0 and into done otherwise; the lists stay as they are if the server rejects the change.
	 */
	public void dealRecorder(final CoordinationsInfo info,final int state) {
		TLog.log("info="+info.content);
		RequestParams params = new RequestParams();
		params.put("id", info.co_operation_id);
		params.put("co_id", info.co_id);
		params.put("status", state);
		
		SokeApi.loadData("chooseOperation.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						ToastUtils.show("操作成功");
						setResult(2);
						info.is_accept = state;
						refresh();
					}else {
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("操作失败");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}


	/**
	 * initList refills temp with every record, so both toggles are forced to checked to match what
	 * is shown.
	 */
	protected void refresh() {
		if (!did.isChecked()) {
			did.toggle();
		}
		if (!undid.isChecked()) {
			undid.toggle();
		}
		initList();
		adapter.notifyDataSetChanged();
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.did:
			// The toggle is flipped before it is read. Checking appends the group at the end, so
			// order can change: with temp [a(done), b(undone)], unchecking did gives [b], and
			// checking it again gives [b, a].
			did.toggle();
			if (did.isChecked()) {
				temp.addAll(done);
			} else {
				temp.removeAll(done);
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.undid:
			undid.toggle();
			if (undid.isChecked()) {
				temp.addAll(undone);
			} else {
				temp.removeAll(undone);
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.back:
			finish();
			break;
		}
		
	}
	


}
