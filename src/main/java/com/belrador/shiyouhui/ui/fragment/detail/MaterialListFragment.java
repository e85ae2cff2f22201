/*
 * Loads the user's teaching materials from "selectUserMaterial" through the inherited paging
 * fragment, parses the response into MaterialListInfo and shows either the rows or an empty-state
 * message. Each row shows one material with a delete button, and confirming the dialog posts its
 * id to "deleteUserMaterial". On success the list reloads and result code 4 is set on a hosting
 * MaterialListUI. The row list object is shared with the adapter, so showListView changes it in
 * place.
 */
package com.belrador.shiyouhui.ui.fragment.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialListInfo;
import com.belrador.shiyouhui.ui.activity.detail.MaterialListUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MaterialListFragment extends BasePagerFragment {

	private MaterialListInfo info;
	private MyAdapter adapter;

	/**
	 * Hides the inherited sort control as a side effect, so it never shows for this list, then
	 * returns the endpoint name.
	 */
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return "selectUserMaterial";
	}

	public void initData() {
		super.initData();
	}

	/**
	 * A parse failure of the raw result string switches to the error state and leaves the current
	 * rows untouched.
	 */
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, MaterialListInfo.class);
		} catch (Exception e) {
			switchView(NetState.STATE_ERROR);
			return;
		}
		// The total is the size of this response's list, not a server count, so a response with 3
		// items sets it to 3.
		setTotal_nums(info.teachingBookToList.size());
		if (!isLoadMore) {
			list.clear();
		}
		list.addAll(info.teachingBookToList);
		// The empty state is judged on the accumulated list, so an empty load-more page after
		// earlier rows still shows the list.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您还没有添加任何教材");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			// The adapter is built once over the same list object, so later loads only need
			// notifyDataSetChanged.
			if (adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	class MyAdapter extends ListViewBaseAdapter<MaterialListInfo.TeachingBookTo> {

		public MyAdapter(List<MaterialListInfo.TeachingBookTo> list, Context context) {
			super(list, context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Reuses the plan row layout but needs only title and delete, so the other views
				// are hidden once at inflation and stay hidden when the row is recycled.
				convertView = View.inflate(mContext, R.layout.planlist_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.findViewById(R.id.state).setVisibility(View.GONE);
				convertView.findViewById(R.id.create_time).setVisibility(View.GONE);
				convertView.findViewById(R.id.end_time).setVisibility(View.GONE);
				convertView.findViewById(R.id.update).setVisibility(View.GONE);
				convertView.findViewById(R.id.show).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final MaterialListInfo.TeachingBookTo bookTo = list.get(position);
			holder.title.setText(bookTo.section + bookTo.grade + bookTo.subject + bookTo.version);
			// Set on every bind so a recycled row deletes the material it now shows, not the one
			// it was inflated for.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确定删除该教材信息吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletMaterial(bookTo);
						}
					});
					builder.show();
				}
			});
			return convertView;
		}

		/**
		 * A response "state" of "1" means deleted, "2" means the user never added it, and any
		 * other value or an unparsable body shows a failure toast.
		 */
		protected void deletMaterial(final MaterialListInfo.TeachingBookTo bookTo) {
			RequestParams params = new RequestParams("id", Integer.valueOf(bookTo.id));
			SokeApi.loadData("deleteUserMaterial", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String state;
					try {
						state = new JSONObject(new String(responseBody)).getString("state");
						if ("1".equals(state)) {
							reLoad();
							// Result code 4 is set only when the adapter's context is a
							// MaterialListUI activity.
							if (mContext instanceof MaterialListUI) {
								((MaterialListUI) mContext).setResult(4);
							}
						} else if ("2".equals(state)) {
							ToastUtils.show("您没有添加过这个教材");
						} else {
							ToastUtils.show("删除失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("删除失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		class Holder {
			TextView title;
			TextView delete;
		}
	}

}
