/*
 * Lists the fund allocations an organisation has assigned to its members and lets the user
 * withdraw, close or edit each one. The organisation id and name are read from the host activity's
 * intent. The id is sent to the paged endpoint, and showListView fills the shared list, which is
 * shown through the inner MyAdapter. Withdrawing or closing posts a request and reloads the whole
 * list when the server returns state 1. Editing opens the setting screen with request code 1, and
 * onActivityResult reloads the list when that screen returns result code 1.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAcountSetForPersonInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgAcountSetForPersonUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 机构账号经费设置记录
 */
public class OrgAcountSetForPersonRecorderFragment extends BasePagerFragment {

	private String path = "getFundByOrgWithPage";

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return path;
	}

	/**
	 * Sentinel end dates: NOLIMIT marks an allocation with no end, and CLOSED marks one that has
	 * been closed. Each is compared by exact string match against endDate.
	 */
	private final String NOLIMIT = "2016-01-02T00:00:00";
	private final String CLOSED = "2016-01-01T00:00:00";
	private OrgAcountSetForPersonInfo info;
	private int org_id;
	private String org_name;
	/**
	 * Parallel arrays that map each limitType code to its label by index; both must stay the same
	 * length and order.
	 */
	private String[] type_files = { "NOTLIMIT", "DOWNLOAD", "LIVE", "PLAY", "BUYPREPARATION" };
	private String[] type_names = { "不限", "下载资源", "观看直播", "播放点播", "购买备课案" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Falls back to -1 when the intent has no orgid, and that value is then sent as orgId.
		// Both extras are read before super.onCreate runs.
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		org_name = getActivity().getIntent().getStringExtra("org_name");
		super.onCreate(savedInstanceState);
	}

	public MyAdapter adapter;

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, OrgAcountSetForPersonInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// A first-page load replaces the rows, and a load-more appends; after a parse failure the
		// list keeps its previous rows.
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			TextView tv = (TextView) noDataView.findViewById(R.id.nodata_info);
			tv.setText("当前还没有任何设置");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.fundToList);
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

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("orgId", org_id);
		params.put("page.currentPage", currentPage);

		return params;
	}

	/**
	 * Renders one allocation per row and wires the row's action buttons. Its getBackFund and
	 * endFund calls reload the outer fragment after the server accepts the change.
	 */
	class MyAdapter extends ListViewBaseAdapter<OrgAcountSetForPersonInfo.FundSet> {

		public MyAdapter(List<OrgAcountSetForPersonInfo.FundSet> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder = null;
			// Views are looked up only when a row is first inflated and are cached in a Holder on
			// the tag; recycled rows reuse that Holder.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.org_acount_recorder_item, null);
				holder.set_count = (TextView) convertView.findViewById(R.id.set_count);
				holder.each_count = (TextView) convertView.findViewById(R.id.each_count);
				holder.person = (TextView) convertView.findViewById(R.id.person);

				holder.person.setVisibility(View.VISIBLE);

				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.left_count = (TextView) convertView.findViewById(R.id.left_count);
				holder.delet = (TextView) convertView.findViewById(R.id.delet);
				holder.change = (TextView) convertView.findViewById(R.id.change);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final OrgAcountSetForPersonInfo.FundSet info = list.get(position);
			holder.set_count.setText("设置总额(元)：" + info.amount);
			holder.person.setText("设置对象：" + info.userDisplayName);

			holder.left_count.setText("剩余金额(元)：" + info.balance);
			String type_name = null;
			// Linear search of type_files, for example LIVE matches index 2 and picks
			// type_names[2]. An unknown or null limitType leaves type_name null, which is shown as
			// the first label.
			for (int i = 0; i < type_files.length; i++) {
				if (type_files[i].equals(info.limitType)) {
					type_name = type_names[i];
					break;
				}
			}
			holder.each_count.setText("设置类型：" + (type_name == null ? "不限" : type_name));

			// Only the part of startDate before T is shown. A NOLIMIT end shows the start date
			// only, a CLOSED end shows the closed text, and any other end shows a start-to-end
			// range.
			if (NOLIMIT.equals(info.endDate)) {
				holder.time.setText("设置时间：" + info.startDate.split("T")[0] + "以后");
			} else if (CLOSED.equals(info.endDate)) {
				holder.time.setText("设置时间：已关闭无法使用");
			} else {
				holder.time.setText("设置时间：" + info.startDate.split("T")[0] + "至" + info.endDate.split("T")[0]);

			}

			String currentTime = StringUtils.getCurTimeStr();
			TLog.log("当前时间：" + currentTime);
			// When endDate is not NOLIMIT and calDateDifferent from the current time to endDate (T
			// replaced by a space) is negative, the button offers withdraw. In every other case it
			// offers close, guarded by a confirm dialog.
			if (!NOLIMIT.equals(info.endDate) && StringUtils.calDateDifferent(currentTime, info.endDate.replace("T", " ")) < 0) {

				// The withdraw button is hidden when the remaining balance is 0, since there is
				// nothing to take back.
				if (info.balance == 0) {
					holder.delet.setVisibility(View.GONE);
				} else {
					holder.delet.setVisibility(View.VISIBLE);
				}
				holder.delet.setText("取回");
				holder.delet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getBackFund(info.id);
					}

				});
			} else {
				// Visibility, text and listener are all set again on each bind because rows are
				// recycled, and a reused row may carry the other branch's state.
				holder.delet.setVisibility(View.VISIBLE);
				holder.delet.setText("关闭");
				holder.delet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("关闭后，该成员将无法使用该经费。确定关闭吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								endFund(info);
							}
						});
						builder.show();
					}
				});
			}
			// Opens the setting screen in edit mode with this allocation. Because it uses the
			// fragment's startActivityForResult with request code 1, the result reaches
			// onActivityResult below.
			holder.change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, OrgAcountSetForPersonUI.class);
					intent.putExtra("org_id", org_id);
					intent.putExtra("info", info);
					intent.putExtra("org_name", org_name);
					intent.putExtra("change", true);
					startActivityForResult(intent, 1);
				}
			});

			return convertView;
		}

		/**
		 * Posts the allocation id to withdrawFund. Only a JSON body with state 1 reloads the list;
		 * any other state or an unparsable body shows a failure toast, and a transport failure
		 * shows a network toast.
		 */
		protected void getBackFund(int id) {
			RequestParams params = new RequestParams();
			params.put("id", id);
			SokeApi.loadData("withdrawFund", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						String state = new JSONObject(new String(arg2)).getString("state");
						if ("1".equals(state)) {
							reLoad();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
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
		 * Posts the allocation id to updataFundToExpired, with the same state 1 check and toasts
		 * as getBackFund.
		 */
		protected void endFund(OrgAcountSetForPersonInfo.FundSet info) {
			RequestParams params = new RequestParams();
			params.put("id", info.id);
			SokeApi.loadData("updataFundToExpired", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						String state = new JSONObject(new String(arg2)).getString("state");
						if ("1".equals(state)) {
							reLoad();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");

				}
			});
		}

		class Holder {
			TextView set_count;
			TextView each_count;
			TextView person;
			TextView time;
			TextView left_count;
			TextView delet;
			TextView change;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the edit screen opened above returns result code 1; the super call
		// still runs for every result.
		if (requestCode == 1 && resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
