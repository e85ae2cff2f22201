/*
 * Lists the people a personal pre-book item has been shared with, lets the user delete a share,
 * and opens a search screen to add recipients. It overrides the paging hooks of BasePagerFragment.
 * getUrl also sets up the header controls, getParams sends the item id from the host activity plus
 * the current page, and showListView parses the JSON result into the shared list and its adapter.
 * A delete posts to the server and drops the row on success, and onActivityResult reloads when a
 * returning screen reports result code 1.
 */
package com.belrador.shiyouhui.ui.fragment.detail.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PersonalBookSharedListInfo;
import com.belrador.shiyouhui.ui.activity.detail.SharePersonSearchUI;
import com.belrador.shiyouhui.ui.activity.detail.SharePersonalPreBookUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;

public class ShareForPersonalPreBook extends BasePagerFragment implements
		View.OnClickListener {

	private String path = "coordinaryIndividualShare/selectAll";
	private PersonalBookSharedListInfo shareInfo;
	private int id;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be SharePersonalPreBookUI, or this cast throws. Its id keys both
		// the list query and the search screen.
		id = ((SharePersonalPreBookUI) getActivity()).id;
	}

	@Override
	protected String getUrl() {
		// Besides returning the path, this hook hides both ordering controls and wires the search
		// button, so these view changes happen wherever the hook runs.
		rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
		rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
		search.setOnClickListener(this);
		et.setHint("尚课号/昵称/邮箱");
		return path;
	}

	@Override
	protected void showTabs() {
		LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id._tabs);
		tabs.setVisibility(View.VISIBLE);
		((TextView) tabs.getChildAt(0)).setText("昵称");
		((TextView) tabs.getChildAt(1)).setText("尚课号");
		((TextView) tabs.getChildAt(2)).setText("设定时间");
		((TextView) tabs.getChildAt(3)).setText("操作");
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Sent with every page request. currentPage comes from the base class's paging state.
		params.put("coordinaryIndividualShare.incoId", id);
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		TLog.log("res=" + result);
		if (result != null) {
			try {
				// If parsing throws, an error toast is shown and the method returns without
				// touching the list or adapter.
				shareInfo = GsonUtils.fromJson(result,
						PersonalBookSharedListInfo.class);
			} catch (Exception e) {
				ToastUtils.show("数据异常");
				return;
			}
			// A fresh load replaces the rows. A load-more keeps them and appends the next page.
			if (!isLoadMore) {
				list.clear();
			}
			if (shareInfo.nums == 0) {
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				((TextView) noDataView.findViewById(R.id.nodata_info))
						.setText("没有分享给任何人");
			} else {
				noDataView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				list.addAll(shareInfo.coordinaryIndividualShares);
				// Hands the server's total count to the base class.
				setTotal_nums(shareInfo.nums);
				// The adapter is created once, on the first non-empty result, and bound to the
				// list. Later results only notify it and clear the load-more flag.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (isLoadMore)
						isLoadMore = false;
				} else {
					adapter = new MyAdapter(list, getActivity());
					listView.setAdapter(adapter);
				}
			}
		}
	}

	/**
	 * Binds each share to a share_person_item row, reusing rows through a holder stored as the
	 * view tag.
	 */
	class MyAdapter extends
			ListViewBaseAdapter<PersonalBookSharedListInfo.CoordinaryIndividualShares> {

		public MyAdapter(
				List<PersonalBookSharedListInfo.CoordinaryIndividualShares> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.share_person_item, null);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.isfree = (TextView) view.findViewById(R.id.isfree);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.delete = (TextView) view.findViewById(R.id.delete);
				// Delete is shown and updata is hidden, so delete is the only action a row offers
				// here.
				holder.delete.setVisibility(View.VISIBLE);
				holder.updata = (TextView) view.findViewById(R.id.updata);
				holder.updata.setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// Listeners are reattached on every bind, so a recycled row acts on the item at its
			// current position.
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
			holder.isfree.setText(list.get(position).shareObj);
			// Replaces each T in the timestamp with a space, so the date and time parts read
			// apart.
			holder.price.setText(list.get(position).createTime.replace("T", " "));
			return view;
		}

		class Holder {
			TextView name, isfree, price, delete, updata;
		}
	}

	protected void showDialog(
			com.belrador.shiyouhui.bean.PersonalBookSharedListInfo.CoordinaryIndividualShares resourceToList) {
	}

	protected void delete(
			final com.belrador.shiyouhui.bean.PersonalBookSharedListInfo.CoordinaryIndividualShares resourceToList) {
		RequestParams params = new RequestParams();
		params.put("coordinaryIndividualShare.IncoId", resourceToList.incoId);
		params.put("id", resourceToList.id);
		SokeApi.loadData("coordinaryIndividualShare/deleteById", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						ToastUtils.show("删除成功");
						// Removes the row by the object captured at click time. A failed delete
						// leaves the list unchanged and shows a toast.
						list.remove(resourceToList);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("删除失败");
					}
				});
	}

	private String def;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			def = et.getText().toString();
			search(def);
			break;
		}
	}

	private void search(String def) {
		Intent intent = new Intent(getActivity(), SharePersonSearchUI.class);
		// Passes the shareObj of each loaded row as "users", so the search screen gets the current
		// recipients. Only rows already paged in are included.
		String[] users = new String[list.size()];
		for (int i = 0; i < users.length; i++) {
			users[i] = ((PersonalBookSharedListInfo.CoordinaryIndividualShares) list.get(i)).shareObj;
		}
		intent.putExtra("users", users);
		intent.putExtra("id", id);
		intent.putExtra("for_pre_book", true);
		intent.putExtra("def", et.getText().toString());
		// Uses request code 2. onActivityResult ignores the request code and reloads on result
		// code 1 whichever screen returned.
		startActivityForResult(intent, 2);
	}

	private boolean isSearch = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
