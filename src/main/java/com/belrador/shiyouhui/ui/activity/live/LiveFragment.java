/*
 * Loads pages of type-3 listen lessons, newest first, from selectListenLessonList.html and shows
 * only those whose listen_state is 1 in a RecyclerView. Each first-page load filters into
 * mGoingList. If a page holds no running lesson, the next page is fetched until hasMorePages says
 * stop. The adapter's load-more callback then appends running lessons from later pages. The pages
 * counter is shared by refresh, the empty-view retry, onStart and load-more, and each of these
 * resets or advances it. Tapping a row asks for a numeric room code, matches it against that
 * lesson's live_code, then requests a viewer count and opens LiveSeeActivity.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.jrmf360.rylib.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LiveListBean;
import com.belrador.shiyouhui.ui.activity.LiveMainActivity;
import com.belrador.shiyouhui.ui.activity.LoginActiviy;
import com.belrador.shiyouhui.ui.adapter.LiveListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class LiveFragment extends Fragment{
    /**
     * Lessons of the last page fetched by initData; after a response it refers to the same list
     * object as moreLiveList.
     */
    private List<LiveListBean.ListenLessonsBean> mLiveList = new ArrayList<>();
    /**
     * Lessons of the most recently fetched page; hasMorePages reads its size, so it must be
     * updated by every fetch before that check.
     */
    private List<LiveListBean.ListenLessonsBean> moreLiveList = new ArrayList<>();
    /**
     * Running lessons shown by the adapter; row positions are used as indexes into it when a room
     * is opened.
     */
    private List<LiveListBean.ListenLessonsBean> mGoingList = new ArrayList<>();
    /**
     * Running lessons filtered from one load-more page, rebuilt by checkMoreList on each response.
     */
    private List<LiveListBean.ListenLessonsBean> moreGoingList = new ArrayList<>();
    private LiveListAdapter adapter;
    private RecyclerView rvList;
    private long nowTime;
    /**
     * Adapter position of the tapped row, kept so checkPpassword can find the lesson after the
     * dialog closes.
     */
    private int itemPosstion;
    private String roomPassword;
    private LiveMainActivity mLiveMainActivity;
    private TextView tvNone;
    private SwipeRefreshLayout swList;
    /**
     * pages is the page last requested, currtPage is the page number the server reports for a
     * load-more response, and nums is the total count from the latest initData response, which
     * caps paging.
     */
    private int pages = 1,  currtPage = 1, nums=0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are not applied against the
        // container.
        View view = View.inflate(getContext(),R.layout.fragment_live,null);
        initView(view);
        // Requires the host to be a LiveMainActivity; any other host fails this cast when the view
        // is created.
        mLiveMainActivity = (LiveMainActivity) getActivity();
        return view;
    }

    private void initView(View view){
        tvNone = (TextView)view.findViewById(R.id.live_tv);
        // The empty-state text doubles as a retry button that restarts from page 1.
        tvNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pages = 1;
                initData(pages);
            }
        });
        rvList = (RecyclerView)view.findViewById(R.id.rv_list);
        swList = (SwipeRefreshLayout)view.findViewById(R.id.live_sw);
        swList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits one second before reloading page 1; the spinner stays up until initData's
                // response settles it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pages = 1;
                        initData(pages);
                    }
                },1000);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from page 1 each time the fragment starts, so returning from another screen
        // refreshes the list.
        pages = 1;
        initData(pages);
    }

    private void initData(int page){
        // The spinner is cleared only in showLiveList, the empty branch or onFailure; while pages
        // are skipped through recursion it stays on.
        swList.setRefreshing(true);
        mLiveList.clear();
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.order_filed", "time");
        params.put("page.order_type", "desc");
        params.put("page.type", 3);
        String url = "selectListenLessonList.html";
        SokeApi.loadData(url,params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String json = new String(responseBody);
                // the response may come wrapped in brackets
                if(json.charAt(0)=='['){
                    json = json.substring(1, json.length() - 1);
                }
                try {
                    Gson gson = new Gson();
                    LiveListBean bean = gson.fromJson(json, LiveListBean.class);
                    // nums is only refreshed here, so load-more paging uses the total from the
                    // last initData response.
                    nums = bean.nums;

                    mLiveList = bean.listenLessons;
                    moreLiveList = bean.listenLessons;
                    nowTime = System.currentTimeMillis();

                    // Rebuilds mGoingList from this page; when it comes out empty, the code falls
                    // through to fetching the next page.
                    checkList();
                    if(mGoingList.size()>0){
                        rvList.setVisibility(View.VISIBLE);
                        tvNone.setVisibility(View.GONE);
                        showLiveList();
                    }else if (hasMorePages()) {
                        pages++;
                        initData(pages);
                    }else {
                        swList.setRefreshing(false);
                        rvList.setVisibility(View.GONE);
                        tvNone.setVisibility(View.VISIBLE);
                    }

                }catch (Exception e){
                    startActivity(new Intent(getActivity(), LoginActiviy.class));
                    MyToast.show(getContext(),"请重新登入");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                MyToast.show(getContext(),"网络连接失败");
                swList.setRefreshing(false);
            }
        });
    }

    /**
     * True while the last page fetched held 10 or more lessons and the pages so far do not reach
     * nums. The first load, a load-more request and a load-more page with no running lesson then
     * go on to the next page.
     */
    private boolean hasMorePages() {
        return moreLiveList.size() >= 10 && pages * 10 < nums;
    }

    /**
     * Keeps lessons whose listen_state is exactly 1 and preserves the server's time order.
     */
    private void checkList(){
        mGoingList.clear();
        for(int i=0;i<mLiveList.size();i++){
            if(mLiveList.get(i).listen_state==1){
                mGoingList.add(mLiveList.get(i));
            }
        }
    }

    private void showLiveList() {
        // A new adapter is built on each first-page load, replacing the previous one and its
        // listeners.
        adapter = new LiveListAdapter(R.layout.adapter_live_list,mGoingList,getContext());
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The one-second delay runs before the check, so pages is read when the
                        // timer fires, not when the scroll triggered it.
                        if (hasMorePages()) {
                            pages++;
                            loadMoreData(pages);

                        } else {
                            adapter.loadMoreEnd();
                        }
                    }
                },1000);


            }
        },rvList);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                itemPosstion = position;
                // Rooms only open once the host activity has set its init flag; otherwise a toast
                // asks the user to restart the app.
                if(mLiveMainActivity.init){
                    showPassword();
                }else {
                    MyToast.show(getContext(),"初始化失败，请关闭程序再进入");
                }
            }
        });
        swList.setRefreshing(false);
    }

    private void showPassword(){
        final EditText etPasswad = new EditText(getContext());
        // The code field takes digits only.
        etPasswad.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPasswad.setHint("请输入会议口令");
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        // The dialog is not cancelable, so back or an outside tap will not close it; only its
        // buttons do.
        dialog.setCancelable(false);
        dialog.setTitle("提示")
                .setView(etPasswad)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        roomPassword = etPasswad.getText().toString();
                        // An empty code shows a toast and skips the check.
                        if (roomPassword.equals("")) {
                            MyToast.show(getContext(),"输入的口令为空，请输入口令");
                        } else {
                            dialog.dismiss();
                            checkPpassword();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void checkPpassword(){
        // The code is first matched on the device against the tapped lesson's live_code; the
        // network request is sent only on a match.
        if(roomPassword.equals(mGoingList.get(itemPosstion).live_code)){
            RequestParams params = new RequestParams();
            params.put("returnString",roomPassword);
            String url = "/liveConfig/type3config";
            SokeApi.loadData(url,params, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String json = new String(responseBody);
                    // Drops the first and last character unconditionally and parses the rest as an
                    // int, so a body such as "[5]" gives 5.
                    json = json.substring(1,json.length()-1);
                    int canSeeNum = Integer.valueOf(json);
                    // Builds a server-relative portrait path from the lesson's file_path,
                    // create_user_stag and personPic; it is passed as it is, not made absolute.
                    String url = "upload/commonUser/"+mGoingList.get(itemPosstion).file_path+"/"
                            +mGoingList.get(itemPosstion).create_user_stag+"/portrait/"+mGoingList.get(itemPosstion).personPic;
                    Intent intent = new Intent(getActivity(), LiveSeeActivity.class);
                    // These extra keys, spelled as shown, are what the opened activity receives.
                    intent.putExtra("canSeeNum",canSeeNum);
                    intent.putExtra("heandPicture",url);
                    intent.putExtra("roomId",mGoingList.get(itemPosstion).id);
                    intent.putExtra("sokeNo",mGoingList.get(itemPosstion).create_user_stag);
                    intent.putExtra("dispaly_name",mGoingList.get(itemPosstion).display_name);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyToast.show(getContext(),"网络连接失败");
                }
            });
        }else {
            MyToast.show(getContext(),"会议口令输入错误请重试");
        }
    }

    private void loadMoreData(int page){
        RequestParams params = new RequestParams();
        params.put("page.currentPage", page);
        params.put("page.order_filed", "time");
        params.put("page.order_type", "desc");
        params.put("page.type", 3);
        String url = "selectListenLessonList.html";
        SokeApi.loadData(url,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                // the response may come wrapped in brackets
                if(json.charAt(0)=='['){
                    json = json.substring(1, json.length() - 1);
                }
                try{
                    Gson gson = new Gson();
                    LiveListBean bean = gson.fromJson(json, LiveListBean.class);
                    moreLiveList = bean.listenLessons;
                    // The server's own page number is recorded so that checkMoreList can ignore a
                    // response for a different page.
                    currtPage = bean.page.currentPage;
                    checkMoreList();
                    if(moreGoingList.size()>0){
                        // Appends the running lessons, then loadMoreComplete lets the adapter ask
                        // for another page when the list is scrolled to the end again.
                        adapter.addData(moreGoingList);
                        adapter.loadMoreComplete();
                    }else if (hasMorePages()) {
                        pages++;
                        loadMoreData(pages);
                    }else {
                        adapter.loadMoreEnd();
                    }

                }catch (Exception e){
                    startActivity(new Intent(getActivity(),LoginActiviy.class));
                    MyToast.show(getContext(),"请重新登入");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtil.showToast(getContext(),"网络连接失败");
                // Steps pages back so the next load-more request asks for the same failed page
                // again.
                pages--;
                adapter.loadMoreFail();
            }
        });
    }

    private void checkMoreList() {
        moreGoingList.clear();
        // Collects nothing when the reported page differs from the requested one. For example,
        // requesting 3 and receiving currentPage 2 adds no rows and leads to the next-page check.
        if (pages == currtPage) {
            for (int i=0;i<moreLiveList.size();i++) {
                if (moreLiveList.get(i).listen_state == 1) {
                    moreGoingList.add(moreLiveList.get(i));
                }
            }
        }
    }
}
