/*
 * Lists received messages in pages, with select-all, clear and delete buttons in the controler bar
 * routed to MsgAdapter. showListView parses each page into MsgInfo, records the total and fills
 * the inherited list, creating the adapter in mode 1 on the first non-empty page. Tapping a
 * message opens SendMsgUI and, for an unread one, asks the server to mark it read. A result of 1
 * from that screen reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.msg;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MsgInfo;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.adapter.MsgAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;

public class ReceiveMsg extends BasePagerFragment implements View.OnClickListener {
	private MsgInfo info;
	private MsgAdapter adapter;

	@Override
	protected String getUrl() {
		// Hides the sort control, as requests carry only the page number.
		sort.setVisibility(View.GONE);
		return "receiveMsgForAndroid.html";
	}

	@Override
	protected RequestParams getParams() {
		return new RequestParams("page.currentPage", currentPage);
	}

	@Override
	protected View initView() {
		View v = super.initView();
		// Runs after super.initView so the controler bar exists; only three buttons are wired
		// here.
		inintControler();
		return v;
	}

	private void inintControler() {
		((Button) controler.getChildAt(0)).setText("全选");
		controler.getChildAt(0).setOnClickListener(this);
		controler.getChildAt(0).setVisibility(View.VISIBLE);
		((Button) controler.getChildAt(1)).setText("全不选");
		controler.getChildAt(1).setOnClickListener(this);
		controler.getChildAt(1).setVisibility(View.VISIBLE);
		((Button) controler.getChildAt(2)).setText("删除");
		controler.getChildAt(2).setOnClickListener(this);
		controler.getChildAt(2).setVisibility(View.VISIBLE);
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MsgInfo.class);
		} catch (Exception e) {
			switchView(NetState.STATE_ERROR);
			return;
		}
		if (!isLoadMore) {
			list.clear();
			if (adapter != null) {
				// Clears selections on a fresh load so none carry over to replaced rows.
				adapter.nonSelect(true);
			}
		}
		setTotal_nums(info.nums);
		list.addAll(info.messageInfoToList);

		// An empty list hides the button bar as well.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您当前没有任何资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else if (adapter == null) {
				adapter = new MsgAdapter(list, getActivity(), 1);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pStartDeec, long id) {
						if (pStartDeec <= list.size()) {
							// Positions run one ahead of list indexes, so position 1 is item 0;
							// the entry is final so the callback below can update it.
							final MsgInfo.MessageInfoToList infoToList = (MsgInfo.MessageInfoToList) list
									.get(pStartDeec - 1);
							Intent intent = new Intent(getActivity(),
									SendMsgUI.class);
							intent.putExtra("msgInfo", infoToList);
							// Only a sendor_stag equal to this fixed label adds the isSys extra.
							if ("系统管理员".equals(infoToList.sendor_stag)) {
								intent.putExtra("isSys", true);
							}
							intent.putExtra("flag", 1);
							startActivityForResult(intent,1);
							// mark the message as read on the server
							if ("N".equals(infoToList.states)) {
								// Only entries whose states is N trigger the request, which is
								// sent after the detail screen is started; r_id identifies the
								// message.
								SokeApi.loadData("readMessage.html?objectId="
										+ infoToList.r_id + "&type=rr", null,
										new AsyncHttpResponseHandler() {

											@Override
											public void onSuccess(int arg0,
													Header[] arg1, byte[] arg2) {
												// The local row flips to Y only after the server
												// succeeds; on failure it stays N, so a later tap
												// sends the request again.
												infoToList.states = "Y";
												adapter.notifyDataSetChanged();
											}

											@Override
											public void onFailure(int arg0,
													Header[] arg1, byte[] arg2,
													Throwable arg3) {
												ToastUtils.show("标记已读失败");
											}
										});
							}
						}
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			adapter.selectAll(true);
			break;
		case R.id.btn2:
			adapter.nonSelect(true);
			break;
		case R.id.btn3:
			// Unlike the other message lists, delete here runs without a confirmation dialog.
			adapter.remove();
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 from the detail screen refetches the list.
		if(resultCode==1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
