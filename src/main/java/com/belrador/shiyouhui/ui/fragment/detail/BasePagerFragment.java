/*
 * Shows a paged, pull-to-refresh list whose data comes from a request named by getUrl() and
 * getParams(), with loading, error and success views switched by switchView(). initData() shows
 * the loading view, sends a GET or POST through SokeApi, and the response handler stores the body
 * in result and calls switchView(). For a success, switchView() calls showListView(), which
 * subclasses override to parse result into list and total_nums. Pull-down calls reLoad() to
 * restart at page 1, and pull-up bumps currentPage while list holds fewer than total_nums items.
 * The isLoadMore flag tells subclasses whether to append to list or replace it.
 */
package com.belrador.shiyouhui.ui.fragment.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * T is the item type held in list; subclasses with their own adapters add to it in showListView().
 */
public class BasePagerFragment<T> extends Fragment {
    public LinearLayout sort;
    protected View rootView;
    /**
     * Holds the items of every page loaded so far, and its size is compared with total_nums to
     * decide whether another page exists.
     */
    public List<T> list = new ArrayList<>();
    public TextView click2refresh;
    protected Spinner order_file;
    protected Spinner order_type;
    public PullToRefreshListView listView;
    protected LinearLayout success;
    protected FrameLayout loading, error;
    protected TextView reload;
    protected EditText et;
    public TextView search;
    protected Button bottom_btn;
    /**
     * Total item count reported by the server, set by subclasses after parsing a response.
     */
    public int total_nums;

    public int getTotal_nums() {
        return total_nums;
    }

    public void setTotal_nums(int total_nums) {
        this.total_nums = total_nums;
    }

    /**
     * One-based page number sent by subclasses in getParams(); incremented on each load-more and
     * reset to 1 by reLoad().
     */
    public int currentPage = 1;
    /**
     * True while a pull-up load is pending, so showListView() appends instead of replacing list
     * and closeRefresh() delays completing the indicator.
     */
    protected boolean isLoadMore = false;
    protected String result;
    /**
     * Chooses SokeApi.getData when true and SokeApi.loadData otherwise; subclasses set it before
     * initData() runs.
     */
    protected boolean isGET = false;
    /**
     * Display labels and request values are parallel by index: position 0 shows "降序" and sends
     * "desc", position 1 shows "升序" and sends "asc".
     */
    protected String[] types_name = new String[]{"降序", "升序"};
    protected String[] types = new String[]{"desc", "asc"};
    /**
     * Starts as "desc" to match the spinner's first item before any selection.
     */
    protected String sort_type = "desc";

    public enum NetState {
        STATE_SUCCESS, STATE_ERROR, STATE_LOADING
    }

    protected NetState currentState = NetState.STATE_LOADING;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view tree and first request are built only once, so recreating the view reuses
        // rootView and does not refetch.
        if (rootView == null) {
            rootView = initView();
            addOtherSearchCondition();
            initData();
        }

        // A cached rootView may still be attached to the old container, and returning it without
        // removing it would make the framework reject a view that already has a parent.
        ViewGroup v = (ViewGroup) rootView.getParent();
        if (v != null) {
            v.removeView(rootView);
        }
        return rootView;
    }

    protected void addOtherSearchCondition() {

    }

    public void initData() {
        currentState = NetState.STATE_LOADING;
        switchView(currentState);
        // The GET path sends even when getUrl() returns null, while the POST path sends nothing in
        // that case and leaves the loading view showing.
        if (isGET) {
            SokeApi.getData(getUrl(), getParams(), newResponseHandler());
        } else {
            if (getUrl() != null)
                SokeApi.loadData(getUrl(), getParams(), newResponseHandler());
        }
    }

    /**
     * The handler of an initData request, GET or POST: it stores the body in result and shows the
     * success view, or shows the error view.
     */
    private AsyncHttpResponseHandler newResponseHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body shows a toast and the error view, and the refresh indicator is
                // completed.
                if (responseBody.length == 0) {
                    ToastUtils.show("无数据返回");
                    currentState = NetState.STATE_ERROR;
                    closeRefresh();
                    switchView(currentState);
                } else {
                    // A non-empty body with a status other than 200 is treated as an error and
                    // result keeps its previous value.
                    if (statusCode == 200) {
                        result = new String(responseBody);
                        currentState = NetState.STATE_SUCCESS;
                    } else {
                        currentState = NetState.STATE_ERROR;
                    }
                    switchView(currentState);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                currentState = NetState.STATE_ERROR;
                switchView(currentState);
            }
        };
    }

    /**
     * No parameters by default; subclasses add paging and filter fields.
     */
    protected RequestParams getParams() {
        return null;
    }

    protected View initView() {
        rootView = View.inflate(getActivity(), R.layout.pager_item, null);
        // Each spinner is the first child of the LinearLayout carrying the id, so that layout must
        // keep the Spinner at index 0.
        order_file = (Spinner) ((LinearLayout) rootView.findViewById(R.id.order_file)).getChildAt(0);
        order_type = (Spinner) ((LinearLayout) rootView.findViewById(R.id.order_type)).getChildAt(0);
        sort = (LinearLayout) rootView.findViewById(R.id.sort);
        order_type.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, types_name));
        order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen label's index to the request value, for example position 1 sets
                // sort_type to "asc".
                sort_type = types[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        et = (EditText) rootView.findViewById(R.id.et);
        search = (TextView) rootView.findViewById(R.id.search);
        bottom_btn = (Button) rootView.findViewById(R.id.bottom_btn);
        error = (FrameLayout) rootView.findViewById(R.id.error);
        success = (LinearLayout) rootView.findViewById(R.id.success);
        // Subclass hook run after error and success are found but before loading and listView are,
        // so an override may use only the views looked up above it.
        showTabs();
        loading = (FrameLayout) rootView.findViewById(R.id.loading);
        listView = (PullToRefreshListView) success.findViewById(R.id.listview);
        listView.setMode(PullToRefreshBase.Mode.BOTH);// 启动下拉刷新和加载更多
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新...");// 下来达到一定距离时，显示的提示
        // 设置上拉刷新文本
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        setRefreshAndLoading();
        controler = (LinearLayout) success.findViewById(R.id.controler);
        // The no-data view is added inside success, so it shows only while the success view is
        // visible; subclasses toggle it against listView.
        noDataView = View.inflate(getActivity(), R.layout.nodataview, null);
        click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);
        click2refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-data prompt restarts from page 1 just like a pull-down.
                reLoad();
            }
        });
        success.addView(noDataView);
        return rootView;
    }

    protected void setRefreshAndLoading() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新
                reLoad();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载更多
                isLoadMore = true;
                TLog.log("total_nums=" + total_nums + "-----list.size()=" + list.size());
                TLog.log("is_all=" + (total_nums == list.size()));
                // With total_nums 45 and 45 items loaded, nothing is requested and the indicator
                // is closed; with 40 loaded, currentPage goes up by one and initData() fetches the
                // next page.
                if (total_nums == list.size()) {
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("已经没有了...");
                    closeRefresh();
                } else {
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
                    currentPage++;
                    initData();
                }
            }
        });
    }

    protected void closeRefresh() {
        // A load-more completion is posted 500 ms later and also clears isLoadMore; a refresh
        // completes at once.
        if (isLoadMore) {
            isLoadMore = false;
            if (listView != null) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 500);
            }
        } else {
            listView.onRefreshComplete();
        }
    }

    protected LinearLayout controler;
    public View noDataView;

    /**
     * Reloading keeps the current list until the response arrives, when the subclass clears it
     * because isLoadMore is false.
     */
    public void reLoad() {
        currentPage = 1;
        // 重新从第一页加载，不再追加到已有列表
        isLoadMore = false;
        initData();
    }

    protected void showTabs() {

    }

    /**
     * Url
     */
    protected String getUrl() {
        return null;
    }

    /**
     * 切换视图的状态
     */
    protected void switchView(NetState state) {
        // initView() assigns rootView itself, so a call before onCreateView still has the three
        // state views to toggle.
        if (rootView == null) {
            initView();
        }
        // All three state views are hidden first so that exactly one is made visible by the switch
        // below.
        error.setVisibility(View.INVISIBLE);
        success.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.INVISIBLE);

        switch (state) {
            case STATE_SUCCESS:
                // A 200 response whose whole body is the text "Error!" is shown as the error view
                // with a toast instead of being parsed.
                if ("Error!".equals(result)) {
                    error.setVisibility(View.VISIBLE);
                    ToastUtils.show("数据异常");
                } else {
                    success.setVisibility(View.VISIBLE);
                    // Exceptions thrown by a subclass's parsing are only printed, leaving the
                    // success view visible.
                    try {
                        showListView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case STATE_ERROR:
                error.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                loading.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Default only stops the refresh indicator; subclasses override it to fill list from result.
     */
    protected void showListView() {
        closeRefresh();
    }


}
