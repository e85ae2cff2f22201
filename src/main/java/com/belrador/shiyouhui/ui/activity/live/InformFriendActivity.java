/*
 * Lets the user pick up to four friends from a paged friend list and hands the choice back through
 * EventBus. onCreate copies the shared Constants.selectFriend map into initMap. initData then
 * fetches the first page from selectMyFriendInfo, and showLiveList builds the adapter along with
 * its paging, refresh and tap listeners. Taps toggle entries directly in Constants.selectFriend,
 * which the adapter also reads to draw each row. The done button posts the current selection as an
 * InformFriendEvent, while back restores the map from initMap so edits made here are dropped.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.eventbus.InformFriendEvent;
import com.belrador.shiyouhui.ui.Constants;
import com.belrador.shiyouhui.ui.activity.detail.FindPersonBySearchUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;

public class InformFriendActivity extends Activity implements View.OnClickListener {
    private RecyclerView rvList;
    private TextView tv, tvQuit, tvBack;
    private SwipeRefreshLayout swList;
    private InformFriendAdapter adapter;
    private LinearLayout llSeekFriend;
    private int page = 1;  //默认加载第一页
    /**
     * Rows shown by the adapter; cleared at the start of initData and replaced by the parsed first
     * page on success.
     */
    private List<InformFriendBean.FriendInfosBean> friendList = new ArrayList<>();
    /**
     * Holds the most recently received page; its size decides whether another page is requested.
     */
    private List<InformFriendBean.FriendInfosBean> moreFriendList = new ArrayList<>();
    private List<InformFriendEvent.FriendBean> sokeNos = new ArrayList<>();//通过EventBus返回的已选好友
    /**
     * Snapshot of Constants.selectFriend taken in onCreate, used by the back path to undo this
     * screen's changes.
     */
    private Map<String, String> initMap = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied entry by entry into a separate map, so later edits to the shared map leave the
        // snapshot unchanged.
        for (Map.Entry<String, String> entry : Constants.selectFriend.entrySet()) {
            initMap.put(entry.getKey(), entry.getValue());
        }
        setContentView(R.layout.activity_informfriend);
        TextView barTitle = (TextView) findViewById(R.id.bar_title);
        barTitle.setText("选择好友");
        tvQuit = (TextView) findViewById(R.id.bar_right_button);
        // Needs tvQuit assigned first; shows the count of friends that were already selected when
        // the screen opens.
        setText();
        tvQuit.setOnClickListener(this);
        tvQuit.setVisibility(View.VISIBLE);
        tvBack = (TextView) findViewById(R.id.back);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setOnClickListener(this);
        llSeekFriend = (LinearLayout) findViewById(R.id.inform_seek);
        llSeekFriend.setOnClickListener(this);
        // initView must run before initData, which uses swList, rvList and tv.
        initView();
        initData();
    }

    private void initView() {
        rvList = (RecyclerView) findViewById(R.id.rv_list);
        swList = (SwipeRefreshLayout) findViewById(R.id.live_sw);
        tv = (TextView) findViewById(R.id.tv_inform);
    }

    /**
     * Requests the page held in page (1 on entry and after a refresh) and rebuilds the list from
     * the result.
     */
    private void initData() {
        swList.setRefreshing(true);
        // Empties the rows before the request so stale entries vanish while reloading; if the
        // request fails they stay empty.
        friendList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        RequestParams params = new RequestParams("page.currentPage", page);
        SokeApi.loadData("selectMyFriendInfo", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String json = new String(responseBody);
                Gson gson = new Gson();
                InformFriendBean liveListBean = gson.fromJson(json, InformFriendBean.class);
                // Both fields end up pointing at the same parsed list here; loadMoreData later
                // repoints only moreFriendList.
                friendList = liveListBean.friendInfos;
                moreFriendList = liveListBean.friendInfos;
                // A page with no friends hides the list and shows tv instead of building an
                // adapter.
                if (friendList.size() > 0) {
                    rvList.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    showLiveList();
                } else {
                    rvList.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                }
                swList.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only stops the spinner; friendList stays cleared from the start of initData.
                swList.setRefreshing(false);
            }
        });
    }

    /**
     * Runs after each successful first-page load and creates a new adapter and new listeners every
     * time, replacing the earlier ones.
     */
    private void showLiveList() {
        adapter = new InformFriendAdapter(R.layout.adapter_inform, friendList);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A page of 10 or more suggests more may follow. For example, if page 1
                        // returns 10, page becomes 2 and is fetched; if page 2 then returns 3, the
                        // next request ends loading.
                        if (moreFriendList.size() >= 10) {
                            Log.i("InformFriend", "--------------" + moreFriendList.size());
                            // Advanced before the request, because loadMoreData reads it.
                            page++;
                            loadMoreData();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }
                }, 1000);
            }
        }, rvList);
        swList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resets paging so the refresh fetches page 1 again.
                        page = 1;
                        initData();
                    }
                }, 1000);
            }
        });
        // 点击条目切换好友的选中状态，最多选择4位
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_state);
                // The removal check comes before the limit check, so a selected friend can still
                // be unselected when four are chosen; a new fifth one only gets the toast.
                if (Constants.selectFriend.containsKey(friendList.get(position).friend_stag)) {
                    Constants.selectFriend.remove(friendList.get(position).friend_stag);
                    imageView.setImageResource(R.drawable.weixuanzhong);
                } else if (Constants.selectFriend.size() >= 4) {
                    MyToast.show(InformFriendActivity.this, "您最多只能选择4位好友进行视频会议");
                } else {
                    imageView.setImageResource(R.drawable.xuanzhong);
                    // Keyed by friend_stag, so the same friend is never counted twice.
                    Constants.selectFriend.put(friendList.get(position).friend_stag, friendList.get(position).display_name);
                }
                // Updates the done button's count after every tap, including refused ones.
                setText();
            }
        });
        swList.setRefreshing(false);
    }

    /**
     * Labels the done button: two selected gives 完成(2), and none gives plain 完成.
     */
    private void setText() {
        if (Constants.selectFriend.size() > 0) {
            tvQuit.setText("完成(" + Constants.selectFriend.size() + ")");
        } else {
            tvQuit.setText("完成");
        }
    }

    // 加载更多
    private void loadMoreData() {
        // page has already been advanced by the load-more listener before this runs.
        RequestParams params = new RequestParams("page.currentPage", page);
        SokeApi.loadData("selectMyFriendInfo", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Gson gson = new Gson();
                InformFriendBean liveListBean = gson.fromJson(json, InformFriendBean.class);
                moreFriendList = liveListBean.friendInfos;
                Log.i("InformFriend", "--------加载------" + moreFriendList.size());
                // Appends the new page to the adapter's rows and ends the loading state, so the
                // next scroll can trigger another load.
                adapter.addData(moreFriendList);
                Log.i("InformFriend", "--------FriendList长度------" + friendList.size());
                adapter.loadMoreComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Rolls page back so a retry asks for the same page: if page 2 fails, page returns
                // to 1, and the next load-more raises it to 2 again.
                page--;
                adapter.loadMoreFail();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the same path as the back button, restoring the snapshot.
        onClick(tvBack);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inform_seek:
                // Opens search without finishing, so the selection made here stays in progress.
                startActivity(new Intent(InformFriendActivity.this, FindPersonBySearchUI.class));
                break;
            case R.id.back:
                // Clears the map and refills it from initMap, discarding every toggle made on this
                // screen.
                Constants.selectFriend.clear();
                for (Map.Entry<String, String> entry : initMap.entrySet()) {
                    Constants.selectFriend.put(entry.getKey(), entry.getValue());
                }
                finish();
                break;
            case R.id.bar_right_button:
                // Rebuilt from the map on each press, so the event carries exactly the current
                // selection.
                sokeNos.clear();
                for (Map.Entry<String, String> entry : Constants.selectFriend.entrySet()) {
                    sokeNos.add(new InformFriendEvent.FriendBean(entry.getKey(), entry.getValue()));
                }
                // With nothing selected no event is posted, but the screen still closes.
                if (sokeNos.size() > 0) {
                    EventBus.getDefault().post(new InformFriendEvent(sokeNos));
                }
                finish();
                break;
        }
    }

    /**
     * Builds a confirmation dialog: its positive button posts sokeNos and closes the screen, and
     * its negative button only dismisses.
     */
    private void showBuilder(String neirong) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InformFriendActivity.this);
        builder.setTitle("提示")
                .setMessage(neirong)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EventBus.getDefault().post(new InformFriendEvent(sokeNos));
                        finish();
                    }
                })
                .show();
    }
}
