/*
 * Shows a paged list of the members of one sponsored activity. getUrl and getParams supply the
 * getPersonInActivity request for the current page. showListView then parses result, replaces or
 * extends the rows, updates the total, and switches between the list and the no-data view.
 * MyAdapter renders each member with a remove button. After a confirmation, the button calls
 * deletePersonInActivity and drops the row from the shared list without reloading.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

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
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.detail.SponActivityMemberManageUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * Members of one sponsored activity, declared in SponActivityMemberManageUI's layout. The host
 * adds people through addPersonInActivity and calls reLoad; each row can remove its member.
 */
public class SponorActivityMemberManage extends BasePagerFragment<SharePersonInfo.BasicUserToList> {

	/**
	 * Holds the most recently parsed page and is replaced on every load.
	 */
	private SharePersonInfo info;
	/**
	 * Created on the first non-empty result; later loads only notify it, because it shares the
	 * fragment's list.
	 */
	private MyAdapter adapter;

	@Override
	protected String getUrl() {
		// Hiding the sort control is a side effect repeated on every request.
		sort.setVisibility(View.GONE);
		return "getPersonInActivity";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The host reads its "info" extra in getLayoutId, before this fragment is inflated.
		params.put("activity_id", ((SponActivityMemberManageUI) getActivity()).info.activityId);
		// currentPage selects which page the server returns.
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		// The refresh indicator stops before parsing, so it ends even when parsing fails.
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, SharePersonInfo.class);
		} catch (Exception e) {
			// On a parse failure the list keeps its previous rows and the error state is shown.
			switchView(NetState.STATE_ERROR);
			return;
		}
		// A refresh replaces the rows; a load-more appends the next page.
		if (!isLoadMore) {
			list.clear();
		}
		// The total comes from the server's nums rather than from the row count.
		setTotal_nums(info.nums);
		// A missing member list is treated as an empty page.
		if (info.basicUserToList != null) {
			list.addAll(info.basicUserToList);
		}
		// Decided after merging, so a load-more that adds nothing still shows the existing rows.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("该活动还没有参与人");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		// Resets the flag so the next load replaces the rows unless load-more is set again.
		if (isLoadMore) {
			isLoadMore = false;
		}
	}

	/**
	 * Shares the fragment's list, so a removal here is what the fragment's paging sees too.
	 */
	class MyAdapter extends ListViewBaseAdapter<SharePersonInfo.BasicUserToList> {

		public MyAdapter(List<SharePersonInfo.BasicUserToList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.audience_range_manage_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.no = (TextView) convertView.findViewById(R.id.info1);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SharePersonInfo.BasicUserToList member = list.get(position);
			// The real name is appended in brackets only when present. For example, display_name
			// "x" with real_name "y" gives "x(y)", and with null it gives "x".
			holder.title.setText(member.display_name
					+ (member.real_name == null ? "" : ("(" + member.real_name + ")")));
			holder.no.setText("尚课号:" + member.user_stag);
			// The listener is set on every bind so a recycled row removes the member it now shows.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确定要移除" + member.display_name + "吗？");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The request is sent only after the confirmation dialog is accepted.
							deleteMember(member);
						}
					});
					builder.show();
				}
			});
			return convertView;
		}

		/**
		 * Sends the member as userIds with the activity id, the same pair addPersonInActivity
		 * takes, and drops the row locally on success.
		 */
		private void deleteMember(final SharePersonInfo.BasicUserToList member) {
			RequestParams params = new RequestParams();
			// user_stag serves as the member's id here.
			params.put("userIds", member.user_stag);
			params.put("activity_id", ((SponActivityMemberManageUI) getActivity()).info.activityId);
			SokeApi.loadData("deletePersonInActivity", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							// Removes the member from the shared list and lowers total_nums by
							// one, keeping the count in step without a reload.
							list.remove(member);
							total_nums--;
							notifyDataSetChanged();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Transport failure: the row stays, since the removal is not known to have
					// happened.
					ToastUtils.show("网络异常");
				}
			});
		}

		/**
		 * Caches the three row views for reuse.
		 */
		class ViewHolder {
			TextView title, no, delete;
		}
	}
}
