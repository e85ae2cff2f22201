/*
 * Loads a paged list of scheduled lessons from the server and shows only the entries whose time is
 * still ahead of the moment page 1 was fetched. onStart, pull-to-refresh and a tap on the
 * placeholder text all call initData with page 1. That parses the response, filters it through
 * checkList and either builds the list through showLiveList or shows the placeholder. Scrolling to
 * the end runs loadMoreData, which filters the next page through checkMoreList and appends it to
 * the adapter. The fields pages, num, nowTime, currentPage and moreLiveList carry state between
 * these calls, so the first-page load must run before any load-more.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LiveListBean;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class OrderLiveFragment extends Fragment {

    private TextView tvNone;
    private RecyclerView rvList;
    private SwipeRefreshLayout swList;
    /**
     * Page number to request next: reset to 1 on every full reload, raised before each load-more,
     * and lowered again when that load-more fails so a retry asks for the same page.
     */
    private int pages = 1;
    private List<LiveListBean.ListenLessonsBean> mLiveList = new ArrayList<>();
    /**
     * Raw rows of the most recently fetched page; the end-of-list check reads its size.
     */
    private List<LiveListBean.ListenLessonsBean> moreLiveList = new ArrayList<>();
    private OrderListAdapter adapter;
    /**
     * Rows of page 1 that passed checkList; this is the list the adapter is built with.
     */
    private List<LiveListBean.ListenLessonsBean> mOrderList = new ArrayList<>();
    /**
     * Set once per first-page load, so rows from later pages are judged against the same cutoff as
     * page 1.
     */
    private long nowTime;
    private List<LiveListBean.ListenLessonsBean> moreOrderList = new ArrayList<>();
    /**
     * Page number echoed back by the server; checkMoreList accepts a page only when this equals
     * pages.
     */
    private int currentPage = 1;
    /**
     * Total row count reported by the server, used with pages * 10 to decide when to stop loading
     * more.
     */
    private int num = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.fragment_live, null);
        initView(view);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes visible, so returning to it always reloads from page
        // 1.
        pages = 1;
        initData(pages);
    }

    private void initView(View view) {
        tvNone = (TextView) view.findViewById(R.id.live_tv);
        tvNone.setText("尚无视频会议预告");
        tvNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pages = 1;
                initData(pages);
            }
        });
        rvList = (RecyclerView) view.findViewById(R.id.rv_list);
        swList = (SwipeRefreshLayout) view.findViewById(R.id.live_sw);
    }

    private void initData(int page) {
        // Each outcome turns the spinner off: showLiveList, the empty branch, the catch block and
        // onFailure.
        swList.setRefreshing(true);
        mLiveList.clear();
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.order_filed", "time");
        params.put("page.order_type", "desc");
        params.put("page.type", 3);
        String url = "selectListenLessonList.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                // 去掉外层的方括号
                if (json.charAt(0) == '[') {
                    json = json.substring(1, json.length() - 1);
                }

                Gson gson = new Gson();
                try {
                    LiveListBean liveListBean = gson.fromJson(json, LiveListBean.class);
                    num = liveListBean.nums;
                    // Both fields point to the same list. The load-more check reads moreLiveList's
                    // size, which is page 1's raw row count until loadMoreData replaces it.
                    mLiveList = liveListBean.listenLessons;
                    moreLiveList = liveListBean.listenLessons;
                    nowTime = System.currentTimeMillis();
                    currentPage = liveListBean.page.currentPage;
                    checkList();
                    if (mOrderList.size() > 0) {
                        rvList.setVisibility(View.VISIBLE);
                        tvNone.setVisibility(View.GONE);
                        showLiveList();
                    } else {
                        swList.setRefreshing(false);
                        rvList.setVisibility(View.GONE);
                        tvNone.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or reading the response, including a null page
                    // or list, is treated as an expired login and opens the login screen.
                    swList.setRefreshing(false);
                    startActivity(new Intent(getActivity(), LoginActiviy.class));
                    MyToast.show(getContext(), "请重新登入");

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                MyToast.show(getContext(), "网络连接失败");
                swList.setRefreshing(false);
            }
        });
    }

    /**
     * Keeps rows whose time, converted by StringUtils.getTimeLong, is greater than nowTime; for
     * example, with nowTime 1000 a row converting to 1500 is kept and one converting to 900 is
     * dropped.
     */
    private void checkList() {
        mOrderList.clear();
        for (int i = 0; i < mLiveList.size(); i++) {
            if (StringUtils.getTimeLong(mLiveList.get(i).time) - nowTime > 0) {
                mOrderList.add(mLiveList.get(i));
            }
        }
    }

    private void showLiveList() {
        // The adapter and its listeners are created again on every first-page load, replacing the
        // earlier ones.
        adapter = new OrderListAdapter(R.layout.adapter_orderlive, mOrderList, getContext());
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(adapter);
        swList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pages = 1;
                        initData(pages);
                    }
                }, 1000);
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stops when the last page had fewer than 10 raw rows or when 10 rows per
                        // page already cover num. For example, with num = 25 and pages = 2, 20 <
                        // 25, so page 3 is requested if page 2 had 10 rows; at pages = 3, 30 >= 25
                        // ends the list.
                        if (moreLiveList.size() < 10 || pages * 10 >= num) {
                            adapter.loadMoreEnd();
                        } else {
                            pages++;
                            loadMoreData(pages);
                        }
                    }
                }, 1000);
            }
        }, rvList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
               // All shown rows lie in the future, so every item opens the same notice dialog.
               showItemBuild();
            }
        });
        swList.setRefreshing(false);

    }

    private void showItemBuild() {
        new AlertDialog.Builder(getContext()).setTitle("提示")
                .setMessage("会议暂未开始，请稍后")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sends the same query as initData for another page, but leaves mOrderList and nowTime as they
     * are and adds results through the adapter.
     */
    private void loadMoreData(int page) {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.order_filed", "time");
        params.put("page.order_type", "desc");
        params.put("page.type", 3);
        String url = "selectListenLessonList.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                // 去掉外层的方括号
                if (json.charAt(0) == '[') {
                    json = json.substring(1, json.length() - 1);
                }

                Gson gson = new Gson();
                try {
                    LiveListBean liveListBean = gson.fromJson(json, LiveListBean.class);
                    moreLiveList = liveListBean.listenLessons;
                    currentPage = liveListBean.page.currentPage;
                    checkMoreList();
                    // If none of the page's rows lie in the future, loading ends here even when
                    // num reports more rows.
                    if (moreOrderList.size() > 0) {
                        adapter.addData(moreOrderList);
                        adapter.loadMoreComplete();
                    } else {
                        adapter.loadMoreEnd();
                    }
                } catch (Exception e) {
                    pages--;
                    adapter.loadMoreFail();
                    startActivity(new Intent(getActivity(), LoginActiviy.class));
                    MyToast.show(getContext(), "请重新登入");

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(getContext(), "网络连接失败");
                pages--;
                adapter.loadMoreFail();
            }
        });
    }

    private void checkMoreList() {
        moreOrderList.clear();
        // If the server returns a different page than the one requested, moreOrderList stays empty
        // and loadMoreData ends loading.
        if (pages == currentPage) {
            for (int i = 0; i < moreLiveList.size(); i++) {

                if (StringUtils.getTimeLong(moreLiveList.get(i).time) - nowTime > 0) {
                    moreOrderList.add(moreLiveList.get(i));
                }
            }
        }
    }


}
