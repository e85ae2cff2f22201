/*
 * Shows the user's token balance and a paged list of expenditure records, with buttons that open
 * the recharge and cash-out screens. The root view is inflated once and reused. initView wires the
 * views, adds a "load more" footer and starts both requests. Each loadData call fetches one page
 * and hands it to showList, which appends it to the shared list the adapter renders. Failed
 * requests roll currentPage back through restorePage, and the balance is fetched again on every
 * onStart.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.TradeRecordInfo;
import com.belrador.shiyouhui.bean.TradeRecordInfo.ExpenditureRecordInfo;
import com.belrador.shiyouhui.bean.UserInfo;
import com.belrador.shiyouhui.ui.activity.detail.CashUI;
import com.belrador.shiyouhui.ui.activity.detail.RechargeUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class AccountFragment extends Fragment implements View.OnClickListener {
	protected View rootView;
	private TextView back;
	private TextView help;
	private TextView mycount;
	private Button getout;
	private Button recharge;
	/**
	 * One-based page number sent as "page.currentPage". It is advanced before each extra request
	 * and stepped back on failure, never going below 1.
	 */
	private int currentPage = 1;
	/**
	 * Collects records across all loaded pages. The adapter is built on this same list object, so
	 * addAll followed by notifyDataSetChanged shows new rows without a new adapter.
	 */
	private List<ExpenditureRecordInfo> list = new ArrayList<TradeRecordInfo.ExpenditureRecordInfo>();
	private ListView listView;
	private TextView laodmore;
	private TradeRecordAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 根布局不能重复获取
		if (rootView == null) {
			// Inflating only while rootView is null keeps the views, loaded records and page
			// counter when the fragment's view is created again.
			rootView = View.inflate(getActivity(), R.layout.myaccount_ui, null);
			initView();
		}
		// 从父控件移除自身
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	protected void initView() {
		back = (TextView) rootView.findViewById(R.id.back);
		back.setVisibility(View.GONE);
		help = (TextView) rootView.findViewById(R.id.help);
		mycount = (TextView) rootView.findViewById(R.id.mycount);
		getout = (Button) rootView.findViewById(R.id.getout);
		recharge = (Button) rootView.findViewById(R.id.recharge);
		listView = (ListView) rootView.findViewById(R.id.listview);
		FrameLayout foot = (FrameLayout) View.inflate(getActivity(),
				R.layout.listview_foot, null);
		laodmore = (TextView) foot.findViewById(R.id.loadmore);
		laodmore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The counter is raised before the request so loadData asks for the next page. If
				// that request fails, restorePage lowers it again, so the next tap retries the
				// same page.
				currentPage++;
				loadData();
			}
		});
		// The footer is added here, before showList sets an adapter, because older ListView
		// versions only accept footers added before setAdapter.
		listView.addFooterView(foot);
		getAccount();
		getout.setOnClickListener(this);
		recharge.setOnClickListener(this);
		help.setOnClickListener(this);
		loadData();
	}

	private void getAccount() {
		SokeApi.loadData(getResources().getString(R.string.userinfo), null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							UserInfo info = GsonUtils.fromJson(arg2,
									UserInfo.class);
							// Any exception, such as unparsable JSON or a missing basicUserTo,
							// shows the same toast as a network failure.
							mycount.setText(""
									+ Utils.get2Number(info.basicUserTo.tokens));
						} catch (Exception e) {
							ToastUtils.show("获取余额失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						ToastUtils.show("获取余额失败");
					}
				});
	}

	private void loadData() {
		SokeApi.loadData("getExpenditureRecords.html",
				new RequestParams("page.currentPage", currentPage),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// A body that Utils.isOK rejects is handled like a failed request: the
							// page counter is rolled back and a toast is shown.
							if (Utils.isOK(arg2)) {
								TradeRecordInfo info = GsonUtils.fromJson(
										arg2, TradeRecordInfo.class);
								showList(info);
							} else {
								restorePage();
								ToastUtils.show("获取交易信息失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							restorePage();
							ToastUtils.show("获取交易信息失败");
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						restorePage();
						ToastUtils.show("获取交易信息失败");
					}
				});
	}

	/**
	 * For example, a failed request for page 3 leaves currentPage at 2. A failed first page stays
	 * at 1, so a page 0 is never requested.
	 */
	private void restorePage() {
		if (currentPage > 1) {
			currentPage--;
		}
	}

	protected void showList(TradeRecordInfo info) {
		list.addAll(info.expenditureRecordInfo);
		// The footer is disabled once the accumulated size equals the total nums reported by the
		// server. For example, with nums 25 and pages of 10, this happens after the third page.
		if (info.nums == list.size()) {
			laodmore.setText("已经没有了...");
			laodmore.setClickable(false);
		}
		// The first successful page creates the adapter; later pages only notify it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TradeRecordAdapter(list, getActivity());
			listView.setAdapter(adapter);
		}
	}

	class TradeRecordAdapter extends
			ListViewBaseAdapter<ExpenditureRecordInfo> {
		/**
		 * Caches the row's four TextViews in the row's tag, so recycled rows skip findViewById.
		 */
		class Holder {
			TextView type;
			TextView owner;
			TextView time;
			TextView change;
		}

		public TradeRecordAdapter(List<ExpenditureRecordInfo> list,
				Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.trade_record_item,
						null);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.owner = (TextView) convertView.findViewById(R.id.owner);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.change = (TextView) convertView
						.findViewById(R.id.change);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ExpenditureRecordInfo info = list.get(position);
			StringBuffer msg = new StringBuffer("");
			// Type 2 means 播放 (play), 1 means 下载 (download), 3 is live viewing, 4 is an
			// organisation transfer and 6 is referral income. Any other code, such as 5, is
			// labelled as a tip. A resource_type of "其他" gets "资源" inserted after it.
			if (info.type == 2) {
				if ("其他".equals(info.resource_type)) {
					msg.append("播放" + info.resource_type + "资源“" + info.alias_name
							+ "”");
				} else {
					msg.append("播放" + info.resource_type + "“" + info.alias_name
							+ "”");
				}
			} else if (info.type == 1) {
				if ("其他".equals(info.resource_type)) {
					msg.append("下载" + info.resource_type + "资源“" + info.alias_name
							+ "”");
				} else {
					msg.append("下载" + info.resource_type + "“" + info.alias_name
							+ "”");
				}
			} else if (info.type == 3) {
				msg.append("观看直播");
			} else if (info.type == 4) {
				msg.append("机构转账");
			} else if (info.type == 6) {
				msg.append("推荐收益");
			} else {
				msg.append("资源打赏");
			}
			holder.type.setText(msg.toString());
			holder.owner.setText("用户：" + (info.display_name == null ? ""
					: info.display_name));
			// Replacing "T" with a space turns a date-T-time value into a date, a space and the
			// time.
			holder.time.setText(info.create_time.replace("T", " "));
			// A negative cost keeps its own minus sign and is shown in amber. Zero or a positive
			// cost is shown in green with a "+" prefix, so 5 shows as "+5".
			if (info.cost < 0) {
				holder.change.setTextColor(Color.parseColor("#F4B548"));
				holder.change.setText("" + info.cost);
			} else {
				holder.change.setTextColor(Color.parseColor("#0FD723"));
				holder.change.setText("+" + info.cost);
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge:
			Intent intent = new Intent(getActivity(), RechargeUI.class);
			startActivity(intent);
			break;
		case R.id.getout:
			Intent intent1 = new Intent(getActivity(), CashUI.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// The balance is refreshed each time the fragment starts, for example when returning from
		// RechargeUI or CashUI.
		getAccount();
	}
}
