/*
 * Lets the user pick one lesson-preparation record from a paged, searchable server list and
 * returns it to the calling screen. The spinner picks one of three record categories. The fields
 * type_current, currentPage, load_more, total_nums and list are shared by the spinner, search,
 * pull-to-refresh and the adapter; getListInfo reads them when it sends each request. The response
 * then either replaces list or appends to it, depending on load_more. Confirming a row finishes
 * with result code 4 and the extras type, title and id.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PreForTeachFilesInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 选择备课界面
 */
public class ChoosePreForTeachFilesUI extends BaseActivity implements View.OnClickListener {
    /**
     * Spinner labels; the selected index is what type_current holds, is sent as "type", and picks
     * the bean class in every switch (0 group, 1 open, 2 personal).
     */
    private String[] pre_types = {"集体备课", "公开备课", "个人备课教案"};

    private RelativeLayout title_bar;
    private Spinner pre_type;
    private EditText input;
    private TextView search;
    private PullToRefreshListView listView;

    private MyAdapter adapter;
    private List<Object> list = new ArrayList<Object>();

    /**
     * Also decides which bean class the objects in list are cast to, both when rows are drawn and
     * when a row is chosen.
     */
    private int type_current = 0;   // 备课类型
    /**
     * True only while a pull-up page request is pending; onSuccess then appends and keeps
     * total_nums, and closeRefresh clears it again.
     */
    private boolean load_more = false; //刷新类型
    /**
     * Comes only from the response to a first-page request; a pull-up compares it with list.size()
     * to decide whether more pages exist.
     */
    private int total_nums = 0;  // 总数量
    /**
     * One-based page number, sent as "page.currentPage".
     */
    private int currentPage = 1;  //当前页数


    @Override
    public int getLayoutId() {
        return R.layout.choose_pre_for_tech_file_ui;
    }

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        ((TextView) title_bar.getChildAt(0)).setText("选择备课");

        // onClick finishes the screen for this title-bar child only if its id is R.id.back.
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);

        // The Spinner is looked up as the first child of the pre_type container, not by its own
        // id.
        pre_type = (Spinner) ((LinearLayout) findViewById(R.id.pre_type)).getChildAt(0);
        pre_type.setAdapter(new ArrayAdapter<String>(this, R.layout.textview_normal, pre_types));
        pre_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new fetch started here must replace the list rather than append to it.
                load_more = false;
                // Selecting the current type again, including the initial selection of index 0,
                // does nothing, so it does not repeat the first load made at the end of this
                // method.
                if (type_current != position) {
                    type_current = position;
                    currentPage = 1;
                    // The list is cleared before fetching, so getView never casts old objects of
                    // the previous type to the new type's class.
                    list.clear();
                    adapter.notifyDataSetChanged();
                    getListInfo();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        input = (EditText) findViewById(R.id.input);
        search = (TextView) findViewById(R.id.search);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // 支持下拉刷新和上拉加载
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // 下拉刷新
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
        listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新...");
        // 上拉加载更多
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list positions count the pull-to-refresh header row, so one is subtracted:
                // tapping the first record (position 1) reads list index 0.
                showAlert(position - 1);
            }
        });

        adapter = new MyAdapter(list, this);
        listView.setAdapter(adapter);

        search.setOnClickListener(this);

        // Listeners are attached before the first load, so a pull started during that load is
        // handled.
        setRefreshAndLoading();

        getListInfo();
    }

    /**
     * 显示选择提示框
     * @param position
     */
    private void showAlert(final int position) {
        // Nothing is returned until the user confirms; "取消" just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要选择这个备课吗");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // The caller receives the spinner index, so it can tell which kind of record the
                // id refers to.
                intent.putExtra("type", type_current);

                String title = "";
                int id = 0;
                switch (type_current) {
                    case 0:// 集体
                        PreForTeachFilesInfo.CoordinaryInfoTOs group_co = (PreForTeachFilesInfo.CoordinaryInfoTOs) list.get(position);
                        title = group_co.co_title;
                        id = group_co.id;
                        break;
                    case 1:// 公开
                        PreForTeachFilesInfo.CoordinaryInfoOpens open_co = (PreForTeachFilesInfo.CoordinaryInfoOpens) list.get(position);
                        title = open_co.co_title;
                        id = open_co.id;
                        break;
                    case 2:// 个人
                        PreForTeachFilesInfo.CoordinaryIndividualLessonplans perosnal_co = (PreForTeachFilesInfo.CoordinaryIndividualLessonplans) list.get(position);
                        // Personal lesson plans have no co_title, so their resourceName is
                        // returned as the title.
                        title = perosnal_co.resourceName;
                        id = perosnal_co.id;
                        break;
                }
                intent.putExtra("title", title);
                intent.putExtra("id", id);
                // If type_current were outside 0 to 2, title would stay "" and id 0; the
                // three-entry spinner never yields such an index.
                setResult(4, intent);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Pull-down restarts from page 1, and pull-up requests the next page until every record
     * reported by the server is loaded.
     */
    protected void setRefreshAndLoading() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reLoad();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // This is set before the check, so closeRefresh takes its delayed path even when
                // no request is sent.
                load_more = true;
                TLog.log("total_nums=" + total_nums + "-----list.size()=" + list.size());
                TLog.log("is_all=" + (total_nums == list.size()));
                // For example, with total_nums 25 and 25 rows loaded, no request is made; with 20
                // rows loaded, currentPage goes up by one and the next page is fetched.
                if (total_nums == list.size()) {
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("已经没有了...");
                    // No request is made here, so no onFinish will come; the spinner has to be
                    // stopped directly.
                    closeRefresh();
                } else {
                    listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
                    currentPage++;
                    getListInfo();
                }
            }
        });
    }

    /**
     * 手动关闭刷新
     */
    protected void closeRefresh() {
        // After a pull-up the indicator closes after a 500 ms delay instead of at once; load_more
        // is cleared here, so a later request replaces the list unless another pull-up sets it
        // again.
        if (load_more) {
            load_more = false;
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            }, 500);
        } else {
            listView.onRefreshComplete();
        }
    }

    /**
     * 重新刷新，下拉刷新时执行
     */
    private void reLoad() {
        // Resetting load_more makes onSuccess clear the list and read total_nums again.
        currentPage = 1;
        load_more = false;
        getListInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Searching keeps the current type and filters by the text in input, starting again
            // from page 1.
            case R.id.search:
                load_more = false;
                currentPage = 1;
                getListInfo();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 加载数据
     */
    private void getListInfo() {
        // The request always uses the values of type_current, input and currentPage at the moment
        // it is sent.
        RequestParams params = new RequestParams();
        params.put("type", type_current);
        params.put("title", input.getText());
        params.put("page.currentPage", currentPage);

        SokeApi.loadData("coordinaryProfessorInfo/findco", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                // loopj calls onFinish after onSuccess or onFailure, so the indicator always
                // stops, and load_more is still set while onSuccess runs.
                closeRefresh();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (Utils.isOK(responseBody)) {
                        PreForTeachFilesInfo info = GsonUtils.fromJson(responseBody, PreForTeachFilesInfo.class);

                        if (!load_more) {// 如果不是加载更多
                            // total_nums is read only from first-page responses, so it stays fixed
                            // while later pages are appended.
                            total_nums = info.nums;
                        }

                        switch (type_current) {
                            case 0:
                                if (!load_more) {// 如果不是加载更多
                                    // A first page replaces the old rows; a load-more response
                                    // appends to them.
                                    list.clear();
                                }
                                list.addAll(info.coordinaryInfoTOs);
                                break;
                            case 1:
                                if (!load_more) {// 如果不是加载更多
                                    list.clear();
                                }
                                list.addAll(info.coordinaryInfoOpens);
                                break;
                            case 2:
                                if (!load_more) {// 如果不是加载更多
                                    list.clear();
                                }
                                list.addAll(info.coordinaryIndividualLessonplans);
                                break;
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.show("数据异常");
                    }
                } catch (Exception e) {
                    ToastUtils.show("数据异常");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Going back one page means the next pull-up asks for the same page again instead
                // of skipping it.
                if (load_more && currentPage > 1) {
                    currentPage--;
                }
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Shows one title per record; the inflated item layout's info1 and info2 views are hidden when
     * a row is first created, and the Holder is reused for recycled rows.
     */
    class MyAdapter extends ListViewBaseAdapter {
        public MyAdapter(List list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Holder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.listview_item, null);
                holder = new Holder();

                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.findViewById(R.id.info2).setVisibility(View.GONE);
                convertView.findViewById(R.id.info1).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The cast is chosen from the current type_current, so list must hold only objects of
            // that type, which is why the spinner listener clears it first.
            switch (type_current) {
                case 0:// 集体
                    PreForTeachFilesInfo.CoordinaryInfoTOs group_co = (PreForTeachFilesInfo.CoordinaryInfoTOs) list.get(position);
                    holder.title.setText(group_co.co_title);
                    break;
                case 1:// 公开
                    PreForTeachFilesInfo.CoordinaryInfoOpens open_co = (PreForTeachFilesInfo.CoordinaryInfoOpens) list.get(position);
                    holder.title.setText(open_co.co_title);
                    break;
                case 2:// 个人
                    PreForTeachFilesInfo.CoordinaryIndividualLessonplans perosnal_co = (PreForTeachFilesInfo.CoordinaryIndividualLessonplans) list.get(position);
                    holder.title.setText(perosnal_co.resourceName);
                    break;
            }

            return convertView;
        }

        class Holder {
            TextView title;
        }
    }
}
