/*
 * Shows the organizations that a search returned, leaving out those already given the resource,
 * and lets the user share the resource with one row or with a chosen set. The search request moves
 * state from loading to success or error. swichView then shows the matching panel and, on success,
 * showListView parses the saved result, filters it with checkTempList and binds a new adapter. A
 * row's set link, or the setall button, opens showSetDialog, which stores the free or paid choice
 * and the token amount in fields that setShare then posts. A successful share returns result code
 * 1 and closes the screen.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ShareInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享给组织页搜索结果页
 */
public class ShareOrgSearchUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private FrameLayout error, loading;
	private LinearLayout success;
	private PullToRefreshListView listView;
	/**
	 * Raw body of the last 200 response; swichView tests it against the plain error text and
	 * showListView parses it as JSON.
	 */
	private String result;
	/**
	 * Parsed search result; setShare takes the resource id from its page.
	 */
	private ShareInfo shareInfo;
	/**
	 * Rows left after filtering; showListView refills it and hands it to a new adapter, and a
	 * single-row share reads its row by position from it.
	 */
	private List<ShareInfo.ResourceToList> tempList = new ArrayList<ShareInfo.ResourceToList>();
	private MyAdapter adapter;
	private Button setall, select_all, select_non;

	/**
	 * 正在加载0,请求成功1, 请求失败2
	 */
	private int state = 0;
	/**
	 * Sent as page.currentPage; nothing in this class changes it from 1.
	 */
	private int currentPage = 1;
	/**
	 * Set by showSetDialog when the position is -1 and cleared by setShare after a bulk share; it
	 * picks between sending the selected list and sending one row.
	 */
	private boolean isAll = false;
	/**
	 * 0 for free, 1 for paid; reset to 0 each time the dialog opens and changed by the radio
	 * group.
	 */
	int is_free = 0;
	/**
	 * Price parsed from the dialog; it keeps the last paid amount and is sent with every share,
	 * free ones included.
	 */
	int tokens = 0;

	@Override
	public int getLayoutId() {
		return R.layout.share_search;
	}

	@Override
	protected void initBarTint() {

		// The title bar's children are reached by index: the first holds the title text and the
		// third is made visible and routed to onClick.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("搜索结果");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		error = (FrameLayout) findViewById(R.id._error);
		success = (LinearLayout) findViewById(R.id._success);
		listView = (PullToRefreshListView) success.findViewById(R.id.listview);
		loading = (FrameLayout) findViewById(R.id._loading);

		select_all = (Button) findViewById(R.id.select_all);
		select_all.setOnClickListener(this);
		select_non = (Button) findViewById(R.id.select_non);
		select_non.setOnClickListener(this);
		setall = (Button) findViewById(R.id.setall);
		setall.setOnClickListener(this);
		// The search starts only after every panel is bound, because swichView touches all three.
		initData();
	}

	private void initData() {
		state = 0;
		swichView();
		SokeApi.loadData(getUrl(), getParams_2(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// An empty body shows a toast and switches to the error view.
				if (responseBody.length == 0) {
					ToastUtils.show("无数据返回");
					state = 2;
					swichView();
				} else {
					// A non-empty body with a status other than 200 counts as failure, and result
					// is stored only from a 200.
					if (statusCode == 200) {
						result = new String(responseBody);
						state = 1;
					} else {
						state = 2;
					}
					swichView();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The body can be null on failure, so it is turned into text only when present.
				TLog.log("result=" + (responseBody == null ? null : new String(responseBody)));
				state = 2;
				swichView();
			}
		});
	}

	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// The search text and resource id come from the launching intent; a missing id is sent as
		// -1.
		params.put("defaultString", getIntent().getStringExtra("defaultString"));
		params.put("page.order_filed", "m.create_time");
		params.put("page.order_type", "desc");
		params.put("shareResource.resource_id", getIntent().getIntExtra("id", -1));
		// Same share_type value that setShare sends.
		params.put("shareResource.share_type", 1);
		TLog.log("params=" + params);
		return params;
	}

	private String getUrl() {
		return "getSearchOrgShareResource.html";
	}

	private void swichView() {
		// 设置全部隐藏
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);

		switch (state) {
		case 0:
			loading.setVisibility(View.VISIBLE);
			break;
		case 1:
			success.setVisibility(View.VISIBLE);
			// A 200 response whose body is the literal text Error! is reported as bad data, and
			// the success panel stays visible without a list.
			if ("Error!".equals(result)) {
				ToastUtils.show("数据异常");
			} else {
				showListView();
			}
			break;
		case 2:
			error.setVisibility(View.VISIBLE);
			break;

		}
	}

	private void showListView() {
		// Cleared before refilling so that a repeat load does not append to the old rows.
		tempList.clear();
		shareInfo = GsonUtils.fromJson(result, ShareInfo.class);
		tempList.addAll(shareInfo.resourceToList);
		checkTempList();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// A fresh adapter is made on each load, so its selection starts empty.
		adapter = new MyAdapter(tempList, ShareOrgSearchUI.this);
		listView.setAdapter(adapter);
	}

	/**
	 * 判断所传列表是否已经分享,并去除
	 */
	private void checkTempList() {
		// Matches are gathered first and removed after the loops, since removing inside the index
		// loop would skip the row after each removal; for example, orgs {" A "} and rows A, B
		// leave only B.
		List<ShareInfo.ResourceToList> excluded = new ArrayList<ShareInfo.ResourceToList>();
		String[] orgs = getIntent().getStringArrayExtra("orgs");
		for (int i = 0; i < tempList.size(); i++) {
			TLog.log("tempList.get(" + i + ").org_name=" + tempList.get(i).org_name);
			for (int j = 0; j < orgs.length; j++) {
				// Both names are trimmed before comparing, and the break stops at the first
				// matching org.
				if (orgs[j].trim().equals(tempList.get(i).org_name.trim())) {
					excluded.add(tempList.get(i));
					break;
				}
			}
		}
		tempList.removeAll(excluded);
	}

	class MyAdapter extends ListViewBaseAdapter<ShareInfo.ResourceToList> {

		/**
		 * Rows the user has ticked, read by setShare for a bulk share; contains and remove rely on
		 * the element type's equals.
		 */
		public List<ShareInfo.ResourceToList> selectedList = new ArrayList<ShareInfo.ResourceToList>();

		public MyAdapter(List<ShareInfo.ResourceToList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.share_search_item, null);

				holder.name = (TextView) convertView.findViewById(R.id.org_name);
				holder.local = (TextView) convertView.findViewById(R.id.local);
				holder.set = (TextView) convertView.findViewById(R.id.set);
				holder.check = (ImageView) convertView.findViewById(R.id.check);

				// A tag of true means the row is unticked, so the next click ticks it.
				holder.check.setTag(true);
				// The listeners are attached once, when the view is created, and read h.position
				// at click time, so they act on whichever row the view shows now.
				final Holder h = holder;

				holder.set.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSetDialog(h.position);
					}
				});

				holder.check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if ((Boolean) v.getTag()) {
							v.setBackgroundResource(R.drawable.chosed);
							v.setTag(false);
							addItem(h.position);
						} else {
							v.setBackgroundResource(R.drawable.unchosed);
							v.setTag(true);
							removeItem(h.position);
						}
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Updated on every bind, because a recycled view keeps the listeners it was created
			// with.
			holder.position = position;
			// A recycled row shows its own selection, not that of the row it showed before.
			boolean chosen = selectedList.contains(list.get(position));
			holder.check.setBackgroundResource(chosen ? R.drawable.chosed : R.drawable.unchosed);
			holder.check.setTag(!chosen);
			holder.name.setText(list.get(position).org_name);
			holder.local.setText(list.get(position).org_province + list.get(position).org_city + list.get(position).org_town);
			return convertView;
		}

		protected void removeItem(int position) {
			// Removing a row that was not selected does nothing.
			if (selectedList.contains(list.get(position))) {
				selectedList.remove(list.get(position));
			}
		}

		protected void addItem(int position) {
			// Ticking the same row twice leaves a single copy in the list.
			if (!selectedList.contains(list.get(position))) {
				selectedList.add(list.get(position));
			}
		}

		class Holder {
			TextView name, local, set;
			ImageView check;
			int position;
		}

		/**
		 * selectedList takes the choice here, and getView draws every row from it, so a row the
		 * user ticks or unticks later keeps its state.
		 */
		public void selectAll(boolean b) {
			if (b) {
				selectedList.clear();
				selectedList.addAll(list);
			}
			notifyDataSetChanged();
		}

		/**
		 * With b true every selection is cleared; with false the list is only redrawn.
		 */
		public void nonSelect(boolean b) {
			if (b) {
				selectedList.clear();
			}
			notifyDataSetChanged();
		}

	}

	protected void setShare(int position) {
		RequestParams params = new RequestParams();
		// The resource id comes from the parsed search result, not from the intent id that the
		// search used.
		params.put("shareResource.resource_id", shareInfo.page.id);
		params.put("shareResource.share_type", 1);
		params.put("shareResource.tokens", tokens);
		params.put("shareResource.is_free", is_free);
		if (isAll) {
			// Each org id is followed by a comma, so selected ids 5 and 7 give "5,7,", and an
			// empty selection sends an empty string.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < adapter.selectedList.size(); i++) {
				sb.append(adapter.selectedList.get(i).share_obj_org + ",");
			}
			TLog.log("sb.toString()=" + sb.toString());
			params.put("share_obj_orgs", sb.toString());
			isAll = false;
		} else {
			// Single-row share: position indexes tempList, the list that was handed to the
			// adapter.
			params.put("shareResource.share_obj_org", tempList.get(position).share_obj_org);
		}
		TLog.log("params=" + params);
		SokeApi.loadData("toSetShareOrgResource.html", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The value stays -1 when the body is not JSON or has no state field; only 2 shows
				// a message, and any success response closes the screen with result 1.
				int state = -1;
				try {
					state = new JSONObject(new String(responseBody)).getInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (state == 2) {
					ToastUtils.show("所选用户中已有设置分享");
				}
				ShareOrgSearchUI.this.setResult(1);
				ShareOrgSearchUI.this.finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all:
			if (adapter != null) {
				adapter.selectAll(true);
			}
			break;
		case R.id.select_non:
			if (adapter != null) {
				adapter.nonSelect(true);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.setall:
			setall();
			break;
		}
	}

	protected void showSetDialog(final int position) {
		is_free = 0;
		// -1 comes from setall and marks a bulk share; a row position clears isAll.
		isAll = position == -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(ShareOrgSearchUI.this, R.layout.share_item_settings, null);
		final RadioGroup rg2 = (RadioGroup) view.findViewById(R.id.rg2);
		// Free is preselected to match the is_free reset above, and the price box stays
		// unfocusable until paid is chosen.
		rg2.check(R.id.free);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.price);
		final EditText setprice = (EditText) view.findViewById(R.id.setprice);
		rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.free) {
					is_free = 0;
				} else {
					is_free = 1;
				}
				boolean isCharge = (is_free == 1) ? true : false;
				// The price box can take focus only while paid is checked.
				setprice.setFocusable(isCharge);
				setprice.setFocusableInTouchMode(isCharge);
				if (isCharge) {
					setprice.requestFocus();
					setprice.findFocus();
				}
			}
		});
		setprice.setFocusable(false);
		setprice.setFocusableInTouchMode(false);
		builder.setTitle("设置分享");
		builder.setView(view);
		/* 设置"确定"按钮 */
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The checked radio button, not is_free, decides which branch runs.
				if (R.id.free == rg2.getCheckedRadioButtonId()) {
					setShare(position);
					ToastUtils.show("设置为免费分享");
				} else {
					// Paid amounts are sent as a whole number of tokens. The dialog is already
					// dismissed, so a paid choice with no amount, or one that is not a whole
					// number, sends nothing.
					try {
						tokens = Integer.valueOf(setprice.getText().toString());
					} catch (NumberFormatException e) {
						ToastUtils.show("请设置付费金额");
						return;
					}
					setShare(position);
					ToastUtils.show("设置为付费分享");
				}
			}
		});
		/* 设置"取消"按钮 */
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The -1 position makes showSetDialog set isAll, so that setShare sends every selected row
	 * rather than the row at position. The -1 position is never used to index the list on that path.
	 */
	private void setall() {
		showSetDialog(-1);
	}

}
