/*
 * Shows a searchable, paged list of evaluation groups fetched from getEvaluateGroupTOList.html,
 * with pull-down refresh and pull-up paging. The state field drives which panel is visible: 1
 * loading, 2 success, 3 error. switchContent shows the panel for the current state. The raw
 * response is kept in result by initData and parsed later by showListView into info and list.
 * Lessons passed in the intent are parsed once and handed to the adapter when it is created.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateClassInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.RealesEvaluareToGroupAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ReleaseEvaluate extends BaseActivity implements OnClickListener{

	private RelativeLayout titlebar;

	private EditText et;

	public TextView search;

	private FrameLayout error;

	private LinearLayout success;

	private PullToRefreshListView listView;

	private FrameLayout loading;

	public TextView click2refresh;

	private View noDataView;

	private EvaluateGroupInfo info;

	private boolean isLoadMore = false;

	public int limit_type;

	public boolean group_for_act;
	/*
	 * 展示载入中
	 */
	private int state =1;

	private String result;

	private int currentPage=1;

	protected TextView reload;

	private RealesEvaluareToGroupAdapter adapter;

	public List<EvaluateGroupInfo.EvaluateLessonTOList> list = new ArrayList<>();

	private List<EvaluateClassInfo.ListenLessonListTO> infos = new ArrayList<>();


	@Override
	public int getLayoutId() {
		// A missing limit_type extra becomes 0, and a missing group_for_act becomes false.
		limit_type = getIntent().getIntExtra("limit_type", 0);
		group_for_act = getIntent().getBooleanExtra("group_for_act",false);
		TLog.log("limit_type="+limit_type);
		return R.layout.create_evaluate_choose_group;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();

		titlebar =(RelativeLayout)findViewById(R.id.title_bar);

		((TextView)titlebar.getChildAt(0)).setText("选择评课组");

		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		// The "lessons" extra is a JSON string. When parsing gives null, infos stays empty.
		EvaluateClassInfo evaluateClassInfo = GsonUtils.fromJson(getIntent().getStringExtra("lessons"),EvaluateClassInfo.class);
		if (evaluateClassInfo!=null){
			infos.addAll(evaluateClassInfo.listenLessonListTO);
		}
		// initView has to run before initData, because the request parameters read et and
		// switchContent changes the panels that initView looks up.
		initView();
		initData();



	}

	/**
	 * Shows the loading panel, then requests the current page. A body of exactly "Error!" or a
	 * network failure shows the error panel. Any other body is stored raw in result and parsed
	 * only when switchContent shows the success panel.
	 */
	private void initData() {
		state =1;
		switchContent();
		SokeApi.loadData("getEvaluateGroupTOList.html", getParams_2(), new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				result=new String(response);

				if("Error!".equals(result)){

					state=3;

				}else{

					state=2;
				}

				switchContent();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

				state=3;
				switchContent();

			}});
	}

	private RequestParams getParams_2() {
		RequestParams params= new RequestParams();
		// A negative limit_type is sent as an empty string and any other value as the number: -1
		// sends "", 2 sends 2.
		params.put("page.file_limit", limit_type<0?"":limit_type);
		params.put("defaultString", et.getText());
		params.put("page.currentPage", currentPage);
		return params;
	}
	/**
	 * Hides all three panels first so exactly one is visible afterwards. A state outside 1 to 3
	 * leaves all three hidden.
	 */
	protected void switchContent() {
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch(state){
		case 1:
			loading.setVisibility(View.VISIBLE);
			break;
		case 2:
			success.setVisibility(View.VISIBLE);
			showListView();
			break;
		case 3:
			error.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Ends any running refresh animation first. If parsing fails, it shows a toast and returns
	 * before the list is touched.
	 */
	private void showListView() {

		listView.onRefreshComplete();
		try{
			info = GsonUtils.fromJson(result, EvaluateGroupInfo.class);
		}catch(Exception e){
			ToastUtils.show("数据异常");
			return;
		}

		// A reload (isLoadMore false) replaces the current rows, while a page load adds to them.
		if (!isLoadMore){
			list.clear();
		}

		// nums is the server's total count. If it is 0, the no-data view replaces the list.
		// onPullUpToRefresh also compares it with list.size() to decide when every page has been
		// loaded.
		if (info.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何可发布评课组");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.evaluateLessonTOList);
			if(adapter != null){
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore = false;
				}
			}else{
				// The adapter is created once and keeps this same list, so later loads only change
				// list and call notifyDataSetChanged.
				adapter=new RealesEvaluareToGroupAdapter(list,ReleaseEvaluate.this);
				adapter.setInfos(infos);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					}
					private void setTextInfo(LinearLayout l,String name, String value){
						((TextView)l.getChildAt(0)).setText(name);
						((TextView)l.getChildAt(1)).setText(value);
					}
				});
			}
		}

	}

	private void initView() {

		et = (EditText) findViewById(R.id.et);

		search = (TextView) findViewById(R.id.search);
		search.setOnClickListener(this);
		loading =(FrameLayout)findViewById(R.id.loading);

		error = (FrameLayout) findViewById(R.id.error);

		success = (LinearLayout) findViewById(R.id.success);

		listView = (PullToRefreshListView) success.findViewById(R.id.listview);

		// BOTH enables the pull-down and pull-up gestures. The labels below are set separately for
		// the header proxy (true, false) and the footer proxy (false, true).
		listView.setMode(Mode.BOTH);
		//下拉刷新显示文本
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新...");
		//上拉加载更多显示文本
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		setRefreshAndLoading();

		reload = (TextView) error.findViewById(R.id.reload);
		reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
		// The no-data view is added inside the success panel. showListView switches between it and
		// the list.
		noDataView = View.inflate(this, R.layout.nodataview, null);
		noDataView.setVisibility(View.GONE);
		success.addView(noDataView);
		click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);

		click2refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reLoad();
			}
		});

	}

	/**
	 * Pulling down reloads page 1. Pulling up marks a page load and compares the total with the
	 * rows already loaded. For example, with nums 25 and 20 rows, currentPage goes up and the next
	 * page is requested; with 25 rows the label changes and the refresh just closes.
	 */
	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reLoad();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isLoadMore=true;
				// Before the first successful parse there is no total to compare with, so the
				// gesture is only closed.
				if(info==null){
					closeRefresh();
					return;
				}
				TLog.log("total_nums="+info.nums+"-----list.size()="+list.size());
				TLog.log("is_all="+(info.nums==list.size()));
				if(info.nums==list.size()){
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel("已经没有了...");
					closeRefresh();
				}else{
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
					currentPage++;
					initData();
				}

			}});

	}

	/**
	 * After a pull-up, the footer spinner is closed 500 ms later and isLoadMore is cleared. A
	 * pull-down closes at once.
	 */
	protected void closeRefresh() {

		if(isLoadMore){
			isLoadMore = false;
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);
		}else{
			listView.onRefreshComplete();
		}

	}

	/**
	 * Goes back to page 1 but leaves isLoadMore as it is. When it is false, showListView clears
	 * the old rows.
	 */
	public void reLoad() {
		currentPage = 1;
		initData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search:
			reLoad();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 5, which RegistActivity sets after logging in, is passed on to this screen's
		// caller before it closes.
		if (resultCode == 5){
			setResult(5);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
