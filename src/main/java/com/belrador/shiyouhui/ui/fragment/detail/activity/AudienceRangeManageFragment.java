/*
 * Lists the audience limits of an activity, or of a listen lesson when the intent's "listen" flag
 * is true, and lets rows be deleted one at a time. The base pager fragment requests getUrl() with
 * getParams() and passes the reply text to showListView(). That method parses the reply into the
 * shared info field and fills the shared list with user rows or organisation rows according to
 * info.limitType. MyAdapter reads the same info.limitType to cast and bind each row. Its delete
 * button posts to the delete endpoint for the current mode.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AudienceRangeManageInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.detail.AudienceRangeManageUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class AudienceRangeManageFragment extends BasePagerFragment {

	/**
	 * Default endpoint; getUrl() switches it to the listen-lesson endpoint, and the switch stays
	 * for the fragment's life because nothing resets it.
	 */
	private String path = "getActivityLimits";
	public MyAdapter adapter;
	/**
	 * Last parsed reply; MyAdapter and delAudience read its limitType on every bind and delete, so
	 * it must be set before rows are drawn.
	 */
	public com.belrador.shiyouhui.bean.AudienceRangeManageInfo info;

	@Override
	protected String getUrl() {
		if (getActivity().getIntent().getBooleanExtra("listen", false)) {
			path = "getListenLessonLimits";
		}
		sort.setVisibility(View.GONE);

		return path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The id parameter depends on the mode: a listen lesson sends the intent's "id" (-1 when
		// missing), and an activity sends activity_id from the host AudienceRangeManageUI.
		if (getActivity().getIntent().getBooleanExtra("listen", false)) {
			params.put("id", getActivity().getIntent().getIntExtra("id", -1));
		} else {
			params.put("activity_id",
					((AudienceRangeManageUI) getActivity()).activity_id);
		}
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		// On a parse failure the old rows stay and isLoadMore is left as it was.
		try {
			info = GsonUtils.fromJson(result,
					AudienceRangeManageInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据错误");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// When the server reports zero entries, the host activity closes with result code 7 and no
		// empty state is shown.
		if (info.nums == 0) {
			getActivity().setResult(7);
			getActivity().finish();
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			// Users and organisations share one list but hold different element types, and the
			// adapter casts by this same limitType. Any other limitType adds nothing.
			if ("USER".equals(info.limitType)) {
				list.addAll(info.basicUserToList);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (isLoadMore) {
						isLoadMore = false;
					}
				} else {
					adapter =new MyAdapter(list, getActivity());
					listView.setAdapter(adapter);
				}
			} else if ("ORG".equals(info.limitType)) {
				list.addAll(info.orgInfoToList);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (isLoadMore) {
						isLoadMore = false;
					}
				} else {
					adapter = new MyAdapter(list, getActivity());
					listView.setAdapter(adapter);
				}
			}
		}

	}

	public class MyAdapter extends ListViewBaseAdapter {
		/**
		 * Overwritten on every getView call, so it holds whichever row was bound last.
		 */
		String id = "";

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.audience_range_manage_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.no = (TextView) convertView.findViewById(R.id.info1);
				holder.delete = (TextView) convertView
						.findViewById(R.id.delete);
				if (getActivity().getIntent().getBooleanExtra("show", false)) {
					holder.delete.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if ("USER".equals(info.limitType)) {
				SharePersonInfo.BasicUserToList info = (SharePersonInfo.BasicUserToList) list.get(position);
				// Shows the display name, with the real name in parentheses when present. For
				// example, "Tom" with real name "Li Ming" gives "Tom(Li Ming)", and a null real
				// name gives "Tom".
				holder.title.setText(info.display_name
						+ (info.real_name == null ? ""
								: ("(" + info.real_name + ")")));
				holder.no.setText("尚课号:" + info.user_stag);
				id = info.user_stag;
			} else {
				OrgListInfo.OrgInfoList info = (OrgListInfo.OrgInfoList) list.get(position);
				holder.title.setText(info.org_name);
				holder.no.setText("机构编号:" + info.org_no);
				id = info.id + "";
			}
			// id of this row, kept for its own delete button
			final String itemId = id;
			holder.delete.setOnClickListener(new View.OnClickListener() {// 删除操作
						@Override
						public void onClick(View arg0) {
							// The last loaded row cannot be deleted; the check counts the rows
							// loaded so far, not the server total.
							if (list.size() == 1) {
								ToastUtils.show("不能没有观众");
							} else {
								delAudience(itemId, position);
							}

						}
					});
			return convertView;
		}

		protected void delAudience(String id, final int position) {
			RequestParams params = new RequestParams();
			// The row object is captured now and later removed by object rather than by index, so
			// a list that shifts before the reply still loses the right row.
			final Object item = list.get(position);
			String url;

			if (getActivity().getIntent().getBooleanExtra("listen", false)) {
				url = "deleteListenLessonLimit";
				params.put("limitString", id);
				params.put("id",
						getActivity().getIntent().getIntExtra("id",-1));
				params.put("limitType", info.limitType);
			} else {
				params.put("Id", id);
				params.put("activity_id",
						((AudienceRangeManageUI) getActivity()).activity_id);
				params.put("limitType", info.limitType);
				url = "deleteActivityLimit";
			}
			SokeApi.loadData(url, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								// Only a body that Utils.isOK accepts removes the row. A rejected
								// or unreadable body leaves the list unchanged.
								if (Utils.isOK(responseBody)) {
									list.remove(item);
									notifyDataSetChanged();
								} else {
									ToastUtils.show("操作失败");
								}
							} catch (Exception e) {
								ToastUtils.show("操作失败");
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}
					});
		}

		class ViewHolder {
			TextView title, no, delete;
		}
	}

}
