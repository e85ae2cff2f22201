/*
 * List adapter for user search results on the organization transfer screen. Each row shows a
 * user's avatar, a name with an optional verified badge, an id line, location and sex, plus a blue
 * button that starts a transfer. Tapping the button fetches the organization's balance in
 * getOrgBalance, then shows an amount dialog and a confirmation dialog, and only then calls
 * insertOrgTokenTransfer. Both the balance request and the post-transfer reload flag cast the
 * context to OrgTransferUI, so the adapter must be created with that activity.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgTransferUI;
import com.belrador.shiyouhui.ui.fragment.detail.orgnazition.TransferRecorder;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class SearchPerson2TransferAdapter extends ListViewBaseAdapter<FriendsInfo.UserInfos> {
    /**
     * Holder of the row being bound. getView overwrites it on every call, so it only means
     * something within one getView.
     */
    private SwipeHolder holder;

    public SearchPerson2TransferAdapter(List<FriendsInfo.UserInfos> list, Context context) {
	super(list, context);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup group) {
	View root;
	holder = null;
	if (convertView == null) {
	    root = View.inflate(mContext, R.layout.list_item, null);
	    holder = new SwipeHolder();
	    holder.iv = (ImageView) root.findViewById(R.id.iv);
	    holder.sex = (ImageView) root.findViewById(R.id.sex);
	    holder.name = (TextView) root.findViewById(R.id.name);
	    holder.state = (TextView) root.findViewById(R.id.state);
	    holder.local = (TextView) root.findViewById(R.id.local);
	    holder.sokeid = (TextView) root.findViewById(R.id.sokeid);
	    // The state view is made visible only when the row is first inflated, and recycled rows
	    // keep that setting.
	    holder.state.setVisibility(View.VISIBLE);
	    root.setTag(holder);
	} else {
	    root = convertView;
	    holder = (SwipeHolder) root.getTag();
	}
	final FriendsInfo.UserInfos info = list.get(pos);

	ImageLoader.getInstance().displayImage( Utils.getHeaderUri(info.file_path, info.user_stag, info.personPic), holder.iv);

	// Rows whose org_states is 1 or whose states is "a", "b" or "f" get a badge. The image span
	// replaces the two leading spaces, and the display name is appended after it.
	if (info.org_states == 1 || "b".equals(info.states) || "a".equals(info.states) || "f".equals(info.states)) {
	    SpannableStringBuilder ss = new SpannableStringBuilder("  ");
	    ImageSpan is = new ImageSpan(mContext, R.drawable.authed_personal);
	    ss.setSpan(is, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ss.append(info.display_name);
	    holder.name.setText(ss);
	} else {
	    holder.name.setText(info.display_name);
	}

	holder.sokeid.setText("尚课号：" + info.user_stag);

	// 所在地
	if (!"不限".equals(info.location_province) && info.location_province != null) {
	    // Location text uses the deepest levels that are set. A null or "不限" province shows "未知".
	    // With a province but no usable city, only the province shows. With both, the town is
	    // appended only if it is non-null and not "不限".
	    if (!"不限".equals(info.location_city) && info.location_city != null) {
		if (info.location_town == null | "不限".equals(info.location_town)) {
		    holder.local.setText("所在地：" + info.location_province + info.location_city);
		} else {
		    holder.local.setText("所在地：" + info.location_province + info.location_city + info.location_town);
		}
	    } else {
		holder.local.setText("所在地：" + info.location_province);
	    }
	} else {
	    holder.local.setText("所在地：未知");
	}
	if ("女".equals(info.sex)) {
	    holder.sex.setBackgroundResource(R.drawable.women);
	    holder.sex.setVisibility(View.VISIBLE);
	} else if ("男".equals(info.sex)) {
	    holder.sex.setBackgroundResource(R.drawable.man);
	    holder.sex.setVisibility(View.VISIBLE);
	} else {
	    holder.sex.setVisibility(View.INVISIBLE);
	}

	holder.state.setText("转账");
	holder.state.setTextColor(Color.parseColor("#ffffff"));
	holder.state.setGravity(Gravity.CENTER);
	holder.state.setBackgroundResource(R.drawable.button_blue);
	// The listener is reassigned on every bind, so a recycled row transfers to the user it now
	// shows and not the one it was first built for.
	holder.state.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		getOrgBalance(info);
	    }
	});
	return root;
    }

    /**
     * Looks up the organization's account using the org_id extra of the hosting OrgTransferUI
     * intent, which is -1 if absent. On a good response it opens the amount dialog for the given
     * user.
     */
    protected void getOrgBalance(final FriendsInfo.UserInfos info) {
	RequestParams params = new RequestParams();
	int org_id = ((OrgTransferUI) mContext).getIntent().getIntExtra("org_id", -1);
	params.put("id", org_id);
	SokeApi.loadData("selectOrgToken", params, new AsyncHttpResponseHandler() {

	    @Override
	    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
		try {
		    if (Utils.isOK(arg2)) {
			final OrgAcountInfo orgAcountInfo = GsonUtils.fromJson(arg2, OrgAcountInfo.class);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("转账给个人");
			View view = View.inflate(mContext, R.layout.org_transfer_set, null);
			TextView org_acount = (TextView) view.findViewById(R.id.org_acount);
			// Available balance is tokens minus frozen. For example, tokens 100 and frozen 30 show
			// 70 after formatting by Utils.get2Number.
			org_acount.setText("当前机构可用余额(元)：" + Utils.get2Number(orgAcountInfo.orgTokenInfo.tokens.doubleValue() - orgAcountInfo.orgTokenInfo.frozen.doubleValue()));

			final EditText transfer_count = (EditText) view.findViewById(R.id.transfer_count);

			builder.setView(view);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				// The amount must be non-empty and, parsed as an integer, not above tokens minus
				// frozen. With 70 available, 80 is refused and 70 is accepted.
				if (TextUtils.isEmpty(transfer_count.getText())) {
				    ToastUtils.show("您还未设置转账金额");
				} else if (Integer.valueOf(transfer_count.getText().toString()) > orgAcountInfo.orgTokenInfo.tokens - orgAcountInfo.orgTokenInfo.frozen) {
				    ToastUtils.show("您的机构账户余额不足");
				} else {
				    // A second dialog names the recipient and the amount, and the transfer request
				    // is sent only from its confirm button.
				    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				    builder.setTitle("提示");
				    builder.setMessage("您确定要给" + info.display_name + "转账" + transfer_count.getText().toString() + "元吗");
				    builder.setNegativeButton("取消", null);
				    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    // The amount is sent as the raw entered text, and the organization id
					    // comes from the balance response, not from the intent extra.
					    insertOrgTokenTransfer(info.user_stag, transfer_count.getText().toString(), orgAcountInfo.orgTokenInfo.org_id);
					}
				    });
				    builder.show();
				}
			    }
			});

			builder.show();
		    } else {
			ToastUtils.show("获取机构账户信息失败");
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    ToastUtils.show("获取机构账户信息失败");
		}
	    }

	    @Override
	    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
		ToastUtils.show("获取机构可用余额失败");
	    }
	});
    }

    /**
     * Posts a transfer of tokens from org_id to the user identified by user_stag, with type fixed
     * at 2.
     */
    private void insertOrgTokenTransfer(String user_stag, String tokens, int org_id) {
	RequestParams params = new RequestParams();
	params.put("orgTokenTransfer.des_obj", user_stag);
	params.put("orgTokenTransfer.tokens", tokens);
	params.put("orgTokenTransfer.org_id", org_id);
	params.put("orgTokenTransfer.type", 2);
	SokeApi.loadData("insertOrgTokenTransfer", params, new AsyncHttpResponseHandler() {

	    @Override
	    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
		try {
		    if (Utils.isOK(arg2)) {
			// On success, the hosting activity's third pager is also flagged needReload, which
			// requires pagers[2] to be a TransferRecorder.
			ToastUtils.show("转账成功");
			((TransferRecorder)((OrgTransferUI)mContext).adapter.pagers[2]).needReload=true;
		    } else {
			ToastUtils.show("转账失败");
		    }
		} catch (Exception e) {
		    ToastUtils.show("转账失败");
		    e.printStackTrace();
		}
	    }

	    @Override
	    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
		ToastUtils.show("网络异常");
	    }
	});
    }

    /**
     * Row views cached in each inflated row's tag, so findViewById runs once per row.
     */
    class SwipeHolder {
	ImageView iv;
	ImageView sex;
	TextView sokeid;
	TextView name;
	TextView state;
	TextView local;
    }


}
