/*
 * Binds organization search results into rows that show name, number and location, each with a 转账
 * button. Pressing the button fetches the paying organization's account through selectOrgToken,
 * using the org_id extra of the host activity's intent. It then opens an amount dialog that shows
 * the available balance. An accepted amount leads to a confirmation dialog and then to
 * insertOrgTokenTransfer. Each step runs from the previous request's success callback, and every
 * failure ends in a toast.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgTransferUI;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferRecorder;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * Lists searched organizations; each row's "转账" button starts a transfer from the
 * organization's account to that organization, as SearchPerson2TransferAdapter does for people.
 */
public class SearchOrg2TransferAdapter extends ListViewBaseAdapter<OrgnazitionInfo.OrgInfoToList> {

	public SearchOrg2TransferAdapter(List<OrgnazitionInfo.OrgInfoToList> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Row views are recycled: a new view is inflated and its Holder cached in the tag only
		// when none is passed in, so findViewById runs once per view.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.org_transfer_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.org_no = (TextView) convertView.findViewById(R.id.org_no);
			holder.local = (TextView) convertView.findViewById(R.id.local);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final so the click listener below captures this row's item rather than whatever the
		// position later holds.
		final OrgnazitionInfo.OrgInfoToList info = list.get(position);
		holder.name.setText(info.org_name);
		holder.org_no.setText("机构编号：" + info.org_no);
		// Province, city and town, stopping at the first unknown level.
		StringBuilder local = new StringBuilder();
		// "不限" counts as unknown, and a deeper level is only read when the one above is known. For
		// example, province 广东 with city 不限 gives "广东", even if a town is set.
		if (info.org_province != null && !"不限".equals(info.org_province)) {
			local.append(info.org_province);
			if (info.org_city != null && !"不限".equals(info.org_city)) {
				local.append(info.org_city);
				if (info.org_town != null && !"不限".equals(info.org_town)) {
					local.append(info.org_town);
				}
			}
		}
		// An empty builder means no level was known, so 未知 is shown instead.
		holder.local.setText("所在地：" + (local.length() == 0 ? "未知" : local.toString()));
		holder.state.setText("转账");
		// Set on every bind so a recycled row acts on the organization it now shows.
		holder.state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrgBalance(info);
			}
		});
		return convertView;
	}

	/**
	 * The balance is fetched before the amount dialog opens. mContext must be an OrgTransferUI.
	 */
	protected void getOrgBalance(final OrgnazitionInfo.OrgInfoToList info) {
		// Falls back to -1 when the extra is missing, and that value is still sent as the id.
		int org_id = ((OrgTransferUI) mContext).getIntent().getIntExtra("org_id", -1);
		SokeApi.loadData("selectOrgToken", new RequestParams("id", org_id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The response is checked with Utils.isOK before parsing. A parse error lands
					// in the catch below and shows the same toast as a rejected response.
					if (Utils.isOK(responseBody)) {
						final OrgAcountInfo orgAcountInfo = GsonUtils.fromJson(responseBody, OrgAcountInfo.class);
						showTransferDialog(info, orgAcountInfo);
					} else {
						ToastUtils.show("获取机构账户信息失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("获取机构账户信息失败");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only transport failures reach here, which is why this toast differs from the one
				// shown for a bad response.
				ToastUtils.show("获取机构可用余额失败");
			}
		});
	}

	private void showTransferDialog(final OrgnazitionInfo.OrgInfoToList info, final OrgAcountInfo orgAcountInfo) {
		// Available is tokens minus frozen. For example, tokens 500 and frozen 120 give 380, which
		// is shown through get2Number.
		final double available = orgAcountInfo.orgTokenInfo.tokens.doubleValue()
				- orgAcountInfo.orgTokenInfo.frozen.doubleValue();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("转账给机构");
		View view = View.inflate(mContext, R.layout.org_transfer_set, null);
		TextView org_acount = (TextView) view.findViewById(R.id.org_acount);
		org_acount.setText("当前机构可用余额(元)：" + Utils.get2Number(available));
		final EditText transfer_count = (EditText) view.findViewById(R.id.transfer_count);
		builder.setView(view);
		// A null listener just dismisses the dialog.
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Checks in order: empty input, then the amount parsed as an integer against
				// available. With available 380, input 400 is refused, while 380 passes because
				// the check is strictly greater.
				if (TextUtils.isEmpty(transfer_count.getText())) {
					ToastUtils.show("您还未设置转账金额");
				} else if (Integer.valueOf(transfer_count.getText().toString()) > available) {
					ToastUtils.show("您的机构账户余额不足");
				} else {
					AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
					confirm.setTitle("提示");
					// The amount is read again from the field when the dialog is built, so the
					// text shown here is the text that is sent.
					confirm.setMessage("您确定要给" + info.org_name + "转账" + transfer_count.getText().toString() + "元吗");
					confirm.setNegativeButton("取消", null);
					confirm.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The receiver is the row's organization id as a string. The payer is
							// the org_id from the fetched account, not the intent extra.
							insertOrgTokenTransfer(String.valueOf(info.id), transfer_count.getText().toString(),
									orgAcountInfo.orgTokenInfo.org_id);
						}
					});
					confirm.show();
				}
			}
		});
		builder.show();
	}

	/**
	 * type 1 is a transfer to an organization, whose id is the des_obj. On success the transfer
	 * records (page 2 of OrgTransferUI) reload.
	 */
	private void insertOrgTokenTransfer(String des_org_id, String tokens, int org_id) {
		RequestParams params = new RequestParams();
		params.put("orgTokenTransfer.des_obj", des_org_id);
		params.put("orgTokenTransfer.tokens", tokens);
		params.put("orgTokenTransfer.org_id", org_id);
		params.put("orgTokenTransfer.type", 1);
		SokeApi.loadData("insertOrgTokenTransfer", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// On success the transfer-records page is flagged to reload, so the new
					// transfer shows there.
					if (Utils.isOK(responseBody)) {
						ToastUtils.show("转账成功");
						((TransferRecorder) ((OrgTransferUI) mContext).adapter.pagers[2]).needReload = true;
					} else {
						ToastUtils.show("转账失败");
					}
				} catch (Exception e) {
					ToastUtils.show("转账失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Transport failure: the transfer is not known to have happened, so nothing is
				// flagged.
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Caches the four row views so rebinding a recycled row skips the lookups.
	 */
	class Holder {
		TextView name;
		TextView org_no;
		TextView local;
		TextView state;
	}
}
