/*
 * Lists messages the user has sent, in pages, with select-all, clear and delete buttons routed to
 * MsgAdapter in mode 2. showListView parses each page into MsgInfo, records the total and fills
 * the inherited list. Tapping an entry opens SendMsgUI with flag 2 and expects no result. Deletion
 * goes through a confirmation dialog before adapter.remove runs.
 */
package com.belrador.shiyouhui.ui.fragment.detail.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.MsgInfo;
import com.belrador.shiyouhui.ui.activity.detail.SendMsgUI;
import com.belrador.shiyouhui.ui.adapter.MsgAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;

public class SendedMsg extends BasePagerFragment implements View.OnClickListener {
	private MsgInfo info;
	private MsgAdapter adapter;

	@Override
	protected String getUrl() {
		// Hides the sort control, as requests carry only the page number.
		sort.setVisibility(View.GONE);
		return "alreadySendMsgForAndroid.html";
	}

	@Override
	protected RequestParams getParams() {
		return new RequestParams("page.currentPage", currentPage);
	}

	@Override
	protected View initView() {
		View v = super.initView();
		// Runs after super.initView so the controler bar already exists.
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

	/**
	 * 显示短消息
	 */
	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MsgInfo.class);
		} catch (Exception e) {
			// A parse failure shows the error state without touching the current rows.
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

		// An empty list hides the button bar along with the list.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您还没有发过消息");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					// Resetting the flag makes the next response replace the rows unless
					// isLoadMore is set again first.
					isLoadMore = false;
				}
			} else if (adapter == null) {
				adapter = new MsgAdapter(list, getActivity(), 2);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pStartDeec, long id) {
						// Positions run one ahead of list indexes, so position 1 opens list item
						// 0.
						if (pStartDeec <= list.size() ) {
							Intent intent = new Intent(getActivity(),
									SendMsgUI.class);
							intent.putExtra("msgInfo",
									(MsgInfo.MessageInfoToList) list.get(pStartDeec - 1));
							intent.putExtra("flag", 2);
							startActivity(intent);
						}
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
		}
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
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("删除后将无法恢复");
			builder.setNegativeButton("取消", null);
			// Only the positive button removes; the negative one has no listener and just
			// dismisses.
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					adapter.remove();
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
