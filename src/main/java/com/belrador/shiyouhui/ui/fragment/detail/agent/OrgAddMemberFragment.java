/*
 * Shows a paged list of applications to add members to an organisation, fetched from the
 * "getAgentOrgAddMembersAll" endpoint, and lets the agent pass or refuse pending ones.
 * showListView parses the response text in result into the shared list, and the inner adapter
 * draws each row from that list. Pass and refuse send a request after a confirm dialog. On success
 * they change only that row's org_add_state (to 4 or 5) and redraw, without reloading the page.
 */
package com.belrador.shiyouhui.ui.fragment.detail.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAuthForAgentInfo;
import com.belrador.shiyouhui.bean.OrgAuthForAgentInfo.OrgAuthInfo;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class OrgAddMemberFragment extends BasePagerFragment{
	/**
	 * Holds the last parsed response; it is replaced on each parse that succeeds.
	 */
	private OrgAuthForAgentInfo info;
	/**
	 * Created on the first non-empty result and reused after that, so later loads only notify it
	 * of changes.
	 */
	private MyAdapter adapter;
	@Override
	protected String getUrl() {
		// Hides the sort control each time the URL is asked for, since this list offers no
		// sorting.
		sort.setVisibility(View.GONE);
		return "getAgentOrgAddMembersAll";
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The current page number is the only parameter sent.
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		listView.setBackgroundColor(Color.parseColor("#cccccc"));
		try {
			// If parsing fails the error view is shown and list is left untouched, so rows already
			// loaded stay in memory.
			info = GsonUtils.fromJson(result, OrgAuthForAgentInfo.class);
		} catch (Exception e) {
			switchView(NetState.STATE_ERROR);
			return;
		}
		// A fresh load replaces the rows, while a load-more appends the new page after them.
		if (!isLoadMore) {
			list.clear();// 先清空 集合
		}
		// The total comes from the server's nums field, not from list.size().
		setTotal_nums(info.nums);
		list.addAll(info.orgAuthList);
		// Checked after merging, so an empty load-more page still leaves earlier rows visible.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			controler.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何认证申请");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controler.setVisibility(View.VISIBLE);
			if (adapter == null) {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			if (isLoadMore) {
				isLoadMore = false;
			}
		}
	}
	class MyAdapter extends ListViewBaseAdapter<OrgAuthInfo> {
		public MyAdapter(List<OrgAuthInfo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The child views are looked up only once per new row view and cached in a Holder
			// stored as the view's tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.org_auth_add_member_item, null);
				holder.org_name = (TextView) convertView.findViewById(R.id.org_name);
				holder.auth_nums = (TextView) convertView.findViewById(R.id.auth_nums);
				holder.auth_duration = (TextView) convertView.findViewById(R.id.auth_duration);
				holder.auth_price = (TextView) convertView.findViewById(R.id.auth_price);
				holder.modify_time = (TextView) convertView.findViewById(R.id.modify_time);
				holder.control = (LinearLayout) convertView.findViewById(R.id.control);
				holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
				holder.pass = (TextView) convertView.findViewById(R.id.pass);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// authInfo and position are final so the dialog callbacks act on the row bound here;
			// listeners are set again on every bind in state 1, so a recycled view gets the
			// current row.
			final OrgAuthInfo authInfo = list.get(position);
			// A zero field is shown with a default (100 people, 12 months, 5980.00 yuan). pass
			// still sends the stored fields, not these defaults.
			holder.auth_nums.setText("添加人数：" + (authInfo.org_add_member == 0 ? 100 : authInfo.org_add_member));
			holder.auth_duration.setText("认证期限：" + (authInfo.org_auth_date_scope == 0 ? 12 : authInfo.org_auth_date_scope) + "(月)");
			holder.auth_price.setText("认证金额：" + (authInfo.org_add_money == 0 ? 5980.00 : authInfo.org_add_money) + "(元)");
			holder.org_name.setText(authInfo.org_name);
			// A timestamp such as "dateTtime" is shown as "date time".
			holder.modify_time.setText(authInfo.create_time.replace("T", " "));

			// 状态 1-待处理 2-认证通过 3-系统拒绝 4-等待系统审核 5-已拒绝
			switch (authInfo.org_add_state) {
			case 4:
				holder.control.setVisibility(View.GONE);
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("状态：等待系统审核");
				break;
			case 5:
				holder.control.setVisibility(View.GONE);
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("状态：已拒绝");
				break;
			case 1:
				holder.control.setVisibility(View.VISIBLE);
				holder.state.setVisibility(View.GONE);
				holder.pass.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("确认通过该申请吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pass(authInfo, position);
							}
						});
						builder.show();
					}
				});
				holder.refuse.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("确认拒绝该申请吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								refuse(authInfo.org_add_id, position, authInfo.org_auth_id,authInfo.user_stag);
							}
						});
						builder.show();
					}
				});
				break;
			case 2:
				holder.control.setVisibility(View.GONE);
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("状态：认证通过");
				break;
			case 3:
				holder.control.setVisibility(View.GONE);
				holder.state.setVisibility(View.VISIBLE);
				holder.state.setText("状态：系统拒绝");
				break;

			default:
				break;
			}
			return convertView;
		}

		// 拒绝
		protected void refuse(int id, final int position, int org_id,String userstag) {
			RequestParams params = new RequestParams();
			params.put("orgAuthDetail.org_auth_id", org_id);
			params.put("orgAddMembers.org_add_id", id);
			params.put("org_add_user_stag", userstag);
			// manage_type 1 is sent by both refuse and pass.
			params.put("manage_type", 1);
			
			SokeApi.loadData("refuceApplicationPersonnelToAdd", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// Utils.isOK judges success from the body. Any exception, from it or from
						// list.get, is shown as the same failure toast.
						if (Utils.isOK(responseBody)) {
							// Marks the row as refused (5) locally, so on redraw its controls are
							// hidden and the refused label appears.
							list.get(position).org_add_state = 5;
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
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// On a network failure only a toast is shown and the row keeps state 1.
					ToastUtils.show("网络异常");
				}
			});

		}

		// 通过
		protected void pass(OrgAuthInfo authInfo, final int position) {
			RequestParams params = new RequestParams();
			params.put("orgAuthDetail.org_auth_id", authInfo.org_auth_id);
			params.put("orgAuthDetail.org_auth_numbers", authInfo.org_add_member);
			// The amount is boxed as a Double before it is put into the params.
			params.put("orgAuthDetail.org_auth_money", Double.valueOf(authInfo.org_add_money));
			params.put("orgAddMembers.org_add_id", authInfo.org_add_id);
			params.put("org_add_user_stag", authInfo.user_stag);
			params.put("manage_type", 1);
			
			SokeApi.loadData("agreeApplicationPersonnelToAdd", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							// A passed application becomes state 4 (awaiting system review), not
							// 2.
							list.get(position).org_add_state = 4;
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
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});

		}

		/**
		 * Caches one row's child views so getView can skip findViewById on reuse.
		 */
		class Holder {
			TextView org_name;
			TextView auth_nums;
			TextView auth_duration;
			TextView auth_price;
			TextView modify_time;
			LinearLayout control;
			TextView refuse;
			TextView pass;
			TextView state;
		}
	}
}
