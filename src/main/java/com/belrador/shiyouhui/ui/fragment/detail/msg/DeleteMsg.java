/*
 * Lists the user's deleted messages in pages and lets them select rows and act on them. initView
 * wires four buttons in the shared controler bar to onClick, which hands select-all, clear, remove
 * and reuse to MsgAdapter. showListView parses each page into MsgInfo and fills this class's own
 * list, creating the adapter in mode 3 on the first non-empty page.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeleteMsg extends BasePagerFragment implements View.OnClickListener {
	private MsgInfo info;
	/**
	 * Holds message entries and hides the inherited list inside this class, so the adapter and the
	 * item clicks both use this one.
	 */
	private List<MsgInfo.MessageInfoToList> list = new ArrayList<MsgInfo.MessageInfoToList>();
	private MsgAdapter adapter;

	@Override
	protected String getUrl() {
		// Hides the sort control, as requests here carry only the page number.
		sort.setVisibility(View.GONE);
		return "dustbinMsgForAndroid.html";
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
		((Button) controler.getChildAt(3)).setText("恢复");
		controler.getChildAt(3).setOnClickListener(this);
		controler.getChildAt(3).setVisibility(View.VISIBLE);
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MsgInfo.class);
		} catch (Exception e) {
			// A parse failure shows the error state and leaves the rows unchanged.
			switchView(NetState.STATE_ERROR);
			return;
		}
		if (!isLoadMore) {
			list.clear();
			if (adapter != null) {
				// Clears selections on a fresh load so none carry over to rows that are replaced.
				adapter.nonSelect(true);
			}
		}
		list.addAll(info.messageInfoToList);

		// Empty results hide the button bar too, so no action runs on an empty list.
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
				adapter = new MsgAdapter(list, getActivity(), 3);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pStartDeec, long id) {
						// Position 1 is the first entry, as positions run one ahead of list
						// indexes; the detail screen is opened with flag 3 and returns no result.
						if (pStartDeec <= list.size()) {
							Intent intent = new Intent(getActivity(),
									SendMsgUI.class);
							intent.putExtra("msgInfo",
									(Serializable) list.get(pStartDeec - 1));
							intent.putExtra("flag", 3);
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
			// Removal asks for confirmation first; the negative button has no listener, so it only
			// dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("删除后将无法恢复");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					adapter.remove();
				}
			});
			builder.show();
			break;
		case R.id.btn4:
			adapter.reuse();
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
