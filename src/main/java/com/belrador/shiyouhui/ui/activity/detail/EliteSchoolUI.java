/*
 * A searchable, paged list of organisations with pull-down refresh and pull-up load-more. Every
 * trigger (search, pull down, pull up) first copies currentPage into tempPage, then sets the page
 * and isLoadMore before initData sends the request. A successful response either replaces the list
 * or appends to it, depending on isLoadMore, and records the server's total. Any failure restores
 * currentPage from tempPage, so the next load-more asks for the same page again. closeRefresh ends
 * the pull indicator when every request finishes.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.belrador.shiyouhui.bean.EliteListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EliteSchoolUI extends BaseActivity implements View.OnClickListener{

    private RelativeLayout title_bar;
    private EditText input;
    private TextView search;
    private PullToRefreshListView listView;
    /**
     * The page that the next request asks for; it starts at 1.
     */
    private int currentPage = 1;
    /**
     * The page from before the latest trigger, used to undo currentPage when a request fails.
     */
    private int tempPage = 1;
    /**
     * The total count reported by the server; pull-up compares it with the number of rows already
     * loaded.
     */
    private int total_nums = 0;
    private List<EliteListInfo.Results.BasicUserTo> list = new ArrayList<>();
    private EliteInfoAdapter adpter;
    /**
     * When true, a response is appended to the list; when false, it replaces the list.
     */
    private boolean isLoadMore = false;

    @Override
    public int getLayoutId() {
        return R.layout.elite_school_ui;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout)findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("名校");
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        input = (EditText)findViewById(R.id.input);
        search = (TextView)findViewById(R.id.search);
        input.setHint("机构名/机构编号/城市");
        search.setOnClickListener(this);
        listView = (PullToRefreshListView)findViewById(R.id.list);
        // BOTH allows a pull from the top (refresh) and a pull from the bottom (load more), each
        // with its own labels set below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新...");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        setRefreshAndLoading();
        listView.getRefreshableView().setDividerHeight(0);
        adpter = new EliteInfoAdapter(list,this);
        listView.setAdapter(adpter);
        initData();
    }

    private void initData() {
        SokeApi.loadData("getAllOrgs", getRequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                closeRefresh();
                super.onFinish();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try{
                    EliteListInfo eliteList = GsonUtils.fromJson(bytes, EliteListInfo.class);
                    // Copies the page's rows before they are added to the shared list.
                    List<EliteListInfo.Results.BasicUserTo> rows = new ArrayList<EliteListInfo.Results.BasicUserTo>(eliteList.results.BasicUserTo);
                    // After a search or pull-down the old rows are dropped, so the list holds only
                    // page 1.
                    if(!isLoadMore)
                        list.clear();
                    list.addAll(rows);
                    adpter.notifyDataSetChanged();
                    // Set after the rows are added, so a response missing its page info still
                    // shows the new rows before the catch resets currentPage.
                    total_nums = eliteList.results.page.nums;
                }catch (Exception e){
                    // restore the page number from before the failed request
                    currentPage = tempPage;
                    ToastUtils.show("数据错误");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Undoes the page advance, for example from 3 back to 2 after a failed load-more
                // on page 2.
                currentPage = tempPage;
                ToastUtils.show("网络异常");
            }
        });
    }

    private RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        params.put("page.currentPage",currentPage);
        // Whatever the search box holds when the request is built is sent with it, so load-more
        // pages use the current text.
        params.put("page.defaultString",input.getText());
        return params;
    }

    protected void closeRefresh() {
        if (isLoadMore) {
            // A load-more end is delayed by 500 ms before the footer indicator closes; a refresh
            // or search closes it at once.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            },500);
        } else {
            listView.onRefreshComplete();
        }
    }

    protected void setRefreshAndLoading() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                tempPage = currentPage;
                isLoadMore = false;
                // Restarts from page 1, and isLoadMore is false, so the response replaces the
                // rows.
                currentPage = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                tempPage = currentPage;
                isLoadMore = true;
                // When every row is already loaded (for example 40 of 40), no request is sent; the
                // footer label changes to "已经没有了..." and the indicator is closed.
                if(total_nums==list.size()){
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("已经没有了...");
                    closeRefresh();
                }else {
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
                    // Moves to the next page only when another load is actually sent, for example
                    // from 2 to 3.
                    currentPage = currentPage + 1;
                    initData();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.search:
                // A new search behaves like a pull-down: the page is saved and reset to 1, and the
                // results replace the list.
                tempPage = currentPage;
                isLoadMore = false;
                currentPage = 1;
                initData();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    class EliteInfoAdapter extends ListViewBaseAdapter<EliteListInfo.Results.BasicUserTo> {


        public EliteInfoAdapter(List<EliteListInfo.Results.BasicUserTo> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final Holder holder;
            if (null == view) {
                holder = new Holder();
                view = View.inflate(EliteSchoolUI.this, R.layout.new_friend_list_group_item,null);
                holder.content = (LinearLayout) view.findViewById(R.id.content);
                holder.arrow = holder.content.findViewById(R.id.arrow);
                holder.line = holder.content.findViewById(R.id.line);
                holder.icon = (ImageView) holder.content.findViewById(R.id.icon);
                holder.icon_name = (TextView) holder.content.findViewById(R.id.icon_name);
                holder.state = (TextView) holder.content.findViewById(R.id.state);
                holder.name = (TextView) holder.content.findViewById(R.id.name);
                ((ViewGroup)view).getChildAt(0).setVisibility(View.GONE);
                view.setPadding(0,0,0,0);
                view.setTag(holder);
            } else
                holder = (Holder) view.getTag();
            final EliteListInfo.Results.BasicUserTo itemInfo = list.get(position);
            // Every row shows the same default organisation icon; only the name comes from the
            // data.
            holder.icon.setImageResource(R.drawable.detail_page_default_org);
            holder.name.setText(itemInfo.org_name);
            // The last row hides its divider line and shows child 2 of the item view; every other
            // row does the opposite, so recycled views must be reset each time.
            if(position == list.size()-1){
                holder.line.setVisibility(View.GONE);
                ((ViewGroup)view).getChildAt(2).setVisibility(View.VISIBLE);
            }else{
                holder.line.setVisibility(View.VISIBLE);
                ((ViewGroup)view).getChildAt(2).setVisibility(View.GONE);
            }
            return view;
        }

        class Holder {
            LinearLayout content;
            View arrow;
            ImageView icon;
            TextView icon_name;
            TextView state;
            TextView name;
            View line;
        }

    }
}
