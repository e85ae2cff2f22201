/*
 * Shows the members of one evaluation group in a pull-to-refresh list, with a search box, paging,
 * and loading, error and empty views. initBarTint reads the group from the intent extra "info",
 * wires the views and starts the first request. initData posts the page number, search text and
 * group id to selectEvaluateGroupMember.html and passes the outcome to switchView as a state
 * number. switchView shows one of three panels; on success, showListView parses the JSON and
 * either replaces or appends rows. reLoad goes back to page 1, while the footer's load-more button
 * advances currentPage and sets isLoadMore so the next page is appended.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateGroupMembersInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupUpdateInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.EvaluateGroupMemberManageAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EvaluateManageUI extends BaseActivity implements View.OnClickListener {
	/**
	 * Group taken from the intent; getParams_2 reads its id on every request, so it must be set
	 * before initData runs.
	 */
	public EvaluateGroupUpdateInfo.EvaluateLessonTO info;
	private RelativeLayout title_bar;
	private TextView search;
	private EditText defaltstring;
	protected FrameLayout error;
	protected LinearLayout tabs;
	protected LinearLayout success;
	protected boolean isLoadMore = false;
	protected FrameLayout loading;
	private PullToRefreshListView listView;
	private TextView reload;
	protected FrameLayout foot;
	private TextView laodmore;
	private View nodata;
	private EvaluateGroupMembersInfo membersInfo;

	@Override
	public int getLayoutId() {
		return R.layout.evaluate_manage;
	}

	private String path = "selectEvaluateGroupMember.html";
	private String result;
	/**
	 * State codes used by switchView: 0 shows the loading panel, 1 the success panel, 2 the error
	 * panel.
	 */
	private int state = 0;// loading状态

	private List<EvaluateGroupMembersInfo.EvaluateGroupMembers> list = new ArrayList<EvaluateGroupMembersInfo.EvaluateGroupMembers>();
	private EvaluateGroupMemberManageAdapter adapter;
	private TextView click2refresh;

	protected void initBarTint() {
		info = (EvaluateGroupUpdateInfo.EvaluateLessonTO) getIntent().getSerializableExtra("info");
		
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("成员管理");
		// The third child of the title bar is shown and routed to onClick, which finishes the
		// activity when the clicked id is back.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		search = (TextView) findViewById(R.id.search);
		search.setOnClickListener(this);
		defaltstring = (EditText) findViewById(R.id.defaltstring);
		error = (FrameLayout) findViewById(R.id.error);
		tabs = (LinearLayout) findViewById(R.id.tabs);
		// The header row hides its second column and relabels the third for the member list.
		tabs.getChildAt(1).setVisibility(View.GONE);
		((TextView) tabs.getChildAt(2)).setText("身份");
		success = (LinearLayout) findViewById(R.id.success);
		loading = (FrameLayout) findViewById(R.id.loading);
		listView = (PullToRefreshListView) (success.findViewById(R.id.listview));
		setRefreshAndLoading();
		foot = (FrameLayout) View.inflate(this, R.layout.listview_foot, null);// 加载更多
		laodmore = (TextView) foot.findViewById(R.id.loadmore);
		// Requests the next page and marks the request as load-more, so showListView keeps the
		// rows already shown instead of clearing them.
		laodmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPage++;
				initData();
				isLoadMore = true;
			}
		});
		reload = (TextView) error.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});

		listView.getRefreshableView().addFooterView(foot);
		nodata = View.inflate(this, R.layout.nodataview, null);
		click2refresh = (TextView) nodata.findViewById(R.id.click2refresh);
		click2refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reLoad();
			}
		});
		// The empty view lives inside the success panel, so it is shown and hidden with that
		// panel, and showListView switches between it and the list.
		success.addView(nodata);
		initData(); 
	}

	protected void setRefreshAndLoading() {
		// 设定下拉刷新监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				reLoad();
			}
		});
	}

	private int currentPage = 1;

	/**
	 * Also restores the footer, which showListView disables once every row is loaded; search,
	 * pull-down and the empty view's tap all come here.
	 */
	public void reLoad() {
		currentPage = 1;
		isLoadMore = false;
		laodmore.setText("点击加载更多...");
		laodmore.setClickable(true);
		initData();
	}

	public void initData() {
		state = 0;
		switchView(state);
		SokeApi.loadData(path, getParams_2(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// An empty body counts as an error, and the pull-to-refresh animation is ended
				// here because showListView will not run.
				if (arg2.length == 0) {
					ToastUtils.show("无数据返回");
					listView.onRefreshComplete();
					state = 2;
					switchView(state);
				} else {
					if (arg0 == 200) {
						result = new String(arg2);
						state = 1;
					} else {
						state = 2;
					}
					switchView(state);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				state = 2;
				switchView(state);
			}
		});
	}

	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// The search box text is sent as a filter; it is an empty string when nothing is typed.
		params.put("page.defaultString", defaltstring.getText().toString());
		params.put("page.evaluate_group_id", info.id);
		return params;
	}

	protected void switchView(int state2) {// 根据state切换视图
		// All three panels are hidden first, so exactly the one chosen below is visible.
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state2) {
		case 0:
			loading.setVisibility(View.VISIBLE);
			break;
		case 1:
			success.setVisibility(View.VISIBLE);
			// A literal "Error!" body only raises a toast; the success panel shows, but the list
			// is not touched.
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
		// Ends the refresh indicator before parsing, so it stops even when parsing fails below.
		listView.onRefreshComplete();
		try {
			membersInfo = GsonUtils.fromJson(result,
					EvaluateGroupMembersInfo.class);
		} catch (Exception e) {
			ToastUtils.show("加载数据失败");
			isLoadMore = false;
			return;
		}
		// A first page or a reload replaces the rows; a load-more page is added after them.
		if (!isLoadMore) {
			list.clear();
		}
		if (membersInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			nodata.setVisibility(View.VISIBLE);
			TextView textView = (TextView) nodata.findViewById(R.id.nodata_info);
			textView.setText("没有该成员信息");
		} else {
			nodata.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(membersInfo.evaluateGroupMembers);

			// nums is the total count. For example, with nums 25 and 20 rows after page 1,
			// load-more stays active; once page 2 adds 5 rows, the size equals 25 and the footer
			// is disabled.
			if (membersInfo.nums == list.size()) {
				laodmore.setText("已经没有了...");
				laodmore.setClickable(false);
			}

			// isLoadMore is reset here and when parsing fails. The first page creates the adapter and never runs
			// with isLoadMore set.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new EvaluateGroupMemberManageAdapter(
						list, EvaluateManageUI.this);
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The search button reloads from page 1 using the current search text.
		switch (v.getId()) {
		case R.id.search:
			reLoad();
			break;
		case R.id.back:
			finish();
		}
	}
}
