/*
 * Lets the user reorder their payment sources by dragging rows in a one-column DragGridView, then
 * saves that order to the server. The list arrives in the PaySetListInfo extra "info" and is
 * handed to the adapter. Each drag swaps two entries of info.personalPaymentSortings and refreshes
 * the adapter. The save button then turns the current order into "id=rank" pairs and posts them
 * with changeSet, and the outcome is reported only through toasts.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo.PaySet;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.view.DragGridView;
import com.belrador.shiyouhui.ui.view.DragGridView.OnChanageListener;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 设置资金来源付款顺序页面
 */
public class PaySetUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private DragGridView listView;
	private PaySetListInfo info;
	private MyAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.pay_set_ui;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();
		// initView dereferences info right after this, so the calling screen must supply the
		// "info" extra.
		info = (PaySetListInfo) getIntent().getSerializableExtra("info");
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("设置付款顺序");
		// Title bar children are used by index: 0 is the title, 1 the right-hand save button, 2
		// the back button. onClick dispatches on the ids back and bar_right_button, so those
		// children must carry them.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		((TextView) title_bar.getChildAt(1)).setText("保存");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		initView();
	}

	private void initView() {
		listView = (DragGridView) findViewById(R.id.sets);
		listView.setNumColumns(1);
		// A 100 ms press is enough to start a drag.
		listView.setDragResponseMS(100);
		adapter = new MyAdapter(info.personalPaymentSortings, this);
		listView.setAdapter(adapter);

		listView.setOnChangeListener(new OnChanageListener() {

			@Override
			public void onChange(int form, int to) {
				// The listener swaps the entries rather than moving one. Dragging from 0 to 2 in
				// [A, B, C] gives [C, B, A], not [B, C, A].
				PaySet paySet = info.personalPaymentSortings.get(to);
				info.personalPaymentSortings.set(to, info.personalPaymentSortings.get(form));
				info.personalPaymentSortings.set(form, paySet);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.bar_right_button:
				changeSet();
				break;
		}
	}

	private void changeSet() {
		// Ranks are 1-based and follow the list order, with pairs joined by ":" and no trailing
		// separator. Ids 7, 3, 9 give "7=1:3=2:9=3"; an empty list sends an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < info.personalPaymentSortings.size(); i++) {
			if (i < info.personalPaymentSortings.size() - 1) {
				sb.append(info.personalPaymentSortings.get(i).id + "=" + (i + 1) + ":");
			} else {
				sb.append(info.personalPaymentSortings.get(i).id + "=" + (i + 1));
			}
		}

		SokeApi.loadData("changePersonalPaymentSorting", new RequestParams("changeString", sb.toString()),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// An exception thrown while checking the response gets the same
							// failure toast as a rejected save.
							if (Utils.isOK(arg2)) {
								ToastUtils.show("保存成功");
							} else {
								ToastUtils.show("保存设置失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("保存设置失败");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	class MyAdapter extends ListViewBaseAdapter<PaySet> {

		public MyAdapter(List<PaySet> list, Context context) {
			super(list, context);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, which the ViewHolder
			// lint suppression covers.
			convertView = View.inflate(mContext, R.layout.pay_set_item, null);
			Holder holder = new Holder();
			holder.org_name = (TextView) convertView.findViewById(R.id.org);
			convertView.setTag(holder);

			PaySet paySet = list.get(position);
			// "USER" rows show the account-balance label. "FUND" rows show the organisation as
			// "name(number)". Any other type keeps the layout's default text.
			if ("USER".equals(paySet.type)) {
				holder.org_name.setText("账户余额");
			} else if ("FUND".equals(paySet.type)) {
				holder.org_name.setText(paySet.giveOrgName + "(" + paySet.giveOrgNo + ")");
			}

			return convertView;
		}

		class Holder {
			TextView org_name;
		}
	}
}
