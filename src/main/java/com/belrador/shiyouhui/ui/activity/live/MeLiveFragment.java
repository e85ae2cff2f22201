/*
 * Shows the user's own meetings in a swipe-to-refresh list and lets them start, edit or cancel
 * each one. initData loads page 1 from getListenLiveInfoOfMyself.html, and checkList keeps only
 * meetings whose end time is still ahead. showLiveList then builds a MeListAdapter over meList and
 * wires the refresh, load-more and row-button listeners. Later pages go through loadMoreData and
 * checkMoreList and are appended to the adapter. Cancelling posts to updateListenLesson.html and
 * removes the row when the reply reports success. The callbacks share the pages counter, nums and
 * nowTime.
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
import android.util.Log;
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
import com.belrador.shiyouhui.eventbus.IssueEvent;
import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.activity.detail.LiveCreatActivity;
import com.belrador.shiyouhui.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MeLiveFragment extends Fragment {
    private RecyclerView rvList;
    private TextView tvNone;
    private SwipeRefreshLayout swList;
    private MeListAdapter adapter;

    /**
     * Current 1-based page; every full reload resets it to 1, load-more raises it, and a failed
     * load-more lowers it again.
     */
    private int pages = 1;
    /**
     * mLiveList holds the raw page-1 result and meList its still-running subset; moreLiveList and
     * moreMeLiveList play the same roles for the latest extra page.
     */
    private List<LiveListBean.ListenLessonsBean> mLiveList = new ArrayList<>();
    private List<LiveListBean.ListenLessonsBean> moreLiveList = new ArrayList<>();
    private List<LiveListBean.ListenLessonsBean> meList = new ArrayList<>();
    private List<LiveListBean.ListenLessonsBean> moreMeLiveList = new ArrayList<>();
    /**
     * Reference time for the end-time filter, taken only on a page-1 load.
     */
    private long nowTime;
    /**
     * Total entry count reported by the server, compared with pages*10 to decide whether another
     * page exists.
     */
    private int nums = 0;
    private LiveMainActivity mLiveMainActivity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.fragment_live, null);
        initView(view);
        // The host must be a LiveMainActivity, because its init flag is checked before a broadcast
        // is started.
        mLiveMainActivity = (LiveMainActivity) getActivity();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again whenever the user returns from the create, edit or broadcast screens,
        // so the list is reloaded from page 1 each time.
        pages =1;
        initData(pages);
        Log.i("daskfjak","--------------");
    }

    private void initView(View view) {
        tvNone = (TextView) view.findViewById(R.id.live_tv);
        // tvNone serves both as the empty-list message and as a shortcut to LiveIssueActivity for
        // creating a meeting.
        tvNone.setText("尚无我的会议,点此开会");
        tvNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LiveIssueActivity.class));

            }
        });
        rvList = (RecyclerView) view.findViewById(R.id.rv_list);
        swList = (SwipeRefreshLayout) view.findViewById(R.id.live_sw);

    }

    private void initData(int page) {
        // Turned off again in every outcome: at the end of showLiveList, in the empty branch, or
        // in onFailure.
        swList.setRefreshing(true);
        mLiveList.clear();
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.type", 3);
        params.put("page.order_type", "desc");
        String url = "getListenLiveInfoOfMyself.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                String liveJson;
                // The body may come wrapped in a JSON array; dropping the first and last
                // characters turns "[{...}]" into the single object "{...}" that Gson parses as
                // LiveListBean.
                if (json.charAt(0) == '[') {
                    liveJson = json.substring(1, json.length() - 1);
                } else {
                    liveJson = json;
                }
                Gson gson = new Gson();
                try {
                    LiveListBean bean = gson.fromJson(liveJson, LiveListBean.class);
                nums = bean.nums;
                // mLiveList and moreLiveList now refer to the same page-1 list, so the first
                // load-more check measures the size of page 1.
                mLiveList = bean.listenLessons;
                moreLiveList = bean.listenLessons;
                // nowTime is set before checkList, so both the page-1 filter and later
                // checkMoreList calls compare against this moment.
                nowTime = System.currentTimeMillis();
                checkList();
                // The list shows only when at least one meeting survives the filter, even if the
                // server returned entries.
                if (meList.size() > 0) {
                    rvList.setVisibility(View.VISIBLE);
                    tvNone.setVisibility(View.GONE);
                    showLiveList();
                } else {
                    swList.setRefreshing(false);
                    rvList.setVisibility(View.GONE);
                    tvNone.setVisibility(View.VISIBLE);
                }

                }catch (Exception e) {
                    // Any exception while parsing or applying the reply, such as a null bean or
                    // null list, sends the user to the login screen.
                    startActivity(new Intent(getActivity(), LoginActiviy.class));
                    MyToast.show(getContext(),"请重新登入");
                }
            }


            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                MyToast.show(getContext(),"网络连接失败");
                swList.setRefreshing(false);
            }
        });
    }

    private void checkList() {
        meList.clear();
        for (int i = 0; i < mLiveList.size(); i++) {
            // Each preview_count unit adds 30 minutes to the start time; preview_count 2 gives
            // 2*30*60*1000 = 3,600,000 ms, so the meeting is kept while start plus one hour is
            // still after nowTime.
            long endTiem = StringUtils.getTimeLong(mLiveList.get(i).time) + mLiveList.get(i).preview_count * 30 * 60 * 1000;
            if (endTiem > nowTime) {
                meList.add(mLiveList.get(i));

            }
        }
    }

    private void showLiveList() {
        // Each call creates a new adapter and re-registers every listener, so the adapter
        // reference used by loadMoreData and cancleLive is always the latest one.
        adapter = new MeListAdapter(R.layout.adapter_melive, meList, getContext());
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(adapter);

        swList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is deferred by one second; pages is reset inside the runnable, just
                // before initData.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pages = 1;
                        initData(pages);
                    }
                }, 1000);

            }
        }

        );
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Treats a page as ten entries: with nums 25, pages 2 gives 20 < 25 and
                        // page 3 is requested; on page 3, 30 is not below 25, so loading ends. A
                        // last page shorter than ten also ends it.
                        if (moreLiveList.size() >= 10&&(pages*10<nums)) {
                            pages++;
                            loadMoreData(pages);
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }
                }, 1000);
            }
        }, rvList);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                if (view.getId() == R.id.live_confirm) {
                    // Starting a broadcast is blocked until the host activity reports that its
                    // initialisation succeeded.
                    if (mLiveMainActivity.init){
                    showItemBudile(position); }else {
                        MyToast.show(getContext(),"初始化失败，请关闭程序再进入");
                        return;
                    }
                } else if (view.getId() == R.id.live_redact) {
                    // Copied into a final local so the dialog's inner listener can use it.
                    final int redactPosition = position;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("提示").setMessage("您确定要修改此次会议吗").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Editing first cancels the current meeting, then opens the issue
                            // screen in edit mode. The item is read right away, before the
                            // asynchronous cancel reply removes its row.
                            cancleLive(meList.get(redactPosition).id, redactPosition);
                            Intent intent = new Intent(getActivity(), LiveIssueActivity.class);
                            intent.putExtra("redact", true);
                           startActivity(intent);
                            // Posted as sticky so the event is still delivered when
                            // LiveIssueActivity registers its subscriber after it has started.
                            EventBus.getDefault().postSticky(new IssueEvent(meList.get(redactPosition)));
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

                }else {
                    // Any child view other than the confirm and edit buttons leads to the cancel
                    // dialog.
                    final int cancelPosition = position;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("提示").setMessage("您确定要取消此次会议吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancleLive(meList.get(cancelPosition).id, cancelPosition);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        }

        );
        swList.setRefreshing(false);
    }

    private void showItemBudile(final int position) {
        // If the start time is still in the future, only a notice is shown. Once it has passed,
        // the user may launch LiveCreatActivity.
        if (StringUtils.getTimeLong(meList.get(position).time) - System.currentTimeMillis() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示").setMessage("暂未到开播时间，请稍后").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示").setMessage("您现在要开始会议直播吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), LiveCreatActivity.class);
                    // The broadcast screen receives the meeting id, its start time, its
                    // preview_count and its live_code (sent as "password").
                    intent.putExtra("creatId", meList.get(position).id);
                    intent.putExtra("time", meList.get(position).time);
                    intent.putExtra("preview_count", meList.get(position).preview_count);
                    intent.putExtra("password",meList.get(position).live_code);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void loadMoreData(int page) {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.order_type", "desc");
        params.put("page.type", 3);
        String url = "getListenLiveInfoOfMyself.html";
        SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                String liveJson;
                if (json.charAt(0) == '[') {
                    liveJson = json.substring(1, json.length() - 1);
                } else {
                    liveJson = json;
                }
                Gson gson = new Gson();
                try {
                LiveListBean bean = gson.fromJson(liveJson, LiveListBean.class);

                    // Only the new page is kept; nowTime is not refreshed here, so the filter
                    // still uses the time of the last page-1 load.
                    moreLiveList = bean.listenLessons;

                checkMoreList();
                // Only entries from this page that are still running are appended after the rows
                // already shown.
                adapter.addData(moreMeLiveList);

                adapter.loadMoreComplete();

                }catch (Exception e) {
                    startActivity(new Intent(getActivity(), LoginActiviy.class));
                    MyToast.show(getContext(),"请重新登入");
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtil.showToast(getContext(), "网络连接失败");
                // Stepping back lets the next load-more request the same page again.
                pages--;
                adapter.loadMoreFail();
            }
        });
    }

    private void checkMoreList() {
        moreMeLiveList.clear();
        for (int i = 0; i < moreLiveList.size(); i++) {
            // Same end-time rule as checkList, applied to the latest extra page.
            long endTiem = StringUtils.getTimeLong(moreLiveList.get(i).time) + moreLiveList.get(i).preview_count * 30 * 60 * 1000;
            if (endTiem > nowTime) {
                moreMeLiveList.add(moreLiveList.get(i));

            }
        }
    }

    private void cancleLive(int roomId, final int postion) {
        RequestParams params = new RequestParams();
        params.put("listenLesson.id", roomId);
        // Sends listen_state 2 for the meeting id. A reply whose "state" field equals "1" counts
        // as success; anything else, or unparsable JSON, shows the cancel-failed toast.
        params.put("listenLesson.listen_state", 2);
        SokeApi.loadData("updateListenLesson.html", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String state = jsonObject.getString("state");
                    if (state.equals("1")) {
                        Log.d("ss", "退出成功");
                        // postion is the row index captured when the dialog opened.
                        adapter.remove(postion);
                        // After removal, meList's size decides whether the list is rebuilt through
                        // showLiveList or the empty prompt is shown.
                        if (meList.size() > 0) {
                            rvList.setVisibility(View.VISIBLE);
                            tvNone.setVisibility(View.GONE);
                            showLiveList();
                        } else {
                            swList.setRefreshing(false);
                            rvList.setVisibility(View.GONE);
                            tvNone.setVisibility(View.VISIBLE);
                        }
                    } else {
                        MyToast.show(getContext(),"取消会议失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyToast.show(getContext(),"取消会议失败");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                MyToast.show(getContext(),"网络错误");
            }
        });
    }

}
