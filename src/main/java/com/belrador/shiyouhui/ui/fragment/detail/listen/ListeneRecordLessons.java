/*
 * Shows a paged, sortable and searchable list of the user's listening records, loaded from
 * "selectListenRecord.html" through the BasePagerFragment hooks. On each resume, the type filter
 * in select is taken from the ListenFragment at index 2 of MainActivity, and a change reloads the
 * list. Tapping a record remembers its index in current_position and opens ListenRecordDetailUI. A
 * result code of 1 then removes that row locally without another request.
 */
package com.belrador.shiyouhui.ui.fragment.detail.listen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenRecordInfo;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.detail.ListenRecordDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListenRecordInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.ListenFragment;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

public class ListeneRecordLessons extends BasePagerFragment {
    /**
     * The sort field is null until the spinner's onItemSelected assigns files[position]. getParams
     * sends whatever value it holds.
     */
    String file ;
    private ListenRecordInfo info;
    private ListenRecordInfoAdapter adapter;

    /**
     * Parallel to files: each label index picks the field at the same index, so both arrays must
     * stay aligned.
     */
    private String[] files_name = {"发布时间", "标题", "年级", "发布人", "学科", "听课类型", "价格", "资源类型", "直播时间"};
    private String[] files = {"create_time", "title", "grade", "display_name", "subject", "type", "tokens", "resource_type", "time"};

    @Override
    protected String getUrl() {
        String str = "selectListenRecord.html";
        et.setHint("标题/发布人/年级/学科");
        return str;
    }
    public int select = 1;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-runs onResume when the page becomes visible while already resumed, so the filter
        // check also runs on tab switches.
        if (isVisibleToUser&&isResumed()){onResume();}
    }

    /**
     * Index in list of the record last opened, used by onActivityResult to remove that row.
     */
    private int current_position;

    @Override
    public void onResume() {
        TLog.log("ListeneRecordLessons  onResume");
        // Requires the host to be MainActivity with a ListenFragment at index 2. The list reloads
        // only when that fragment's selection has changed.
        if (((ListenFragment)((MainActivity) getActivity()).getFragment(2)).select_position != select){
            select = ((ListenFragment)((MainActivity) getActivity()).getFragment(2)).select_position;
            reLoad();
        }
        super.onResume();
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, ListenRecordInfo.class);
        } catch (Exception e) {
            // On a parse failure this shows a toast and returns, leaving the current rows shown.
            ToastUtils.show("数据错误 ");
            return;
        }
        // A fresh load replaces the rows, while a load-more appends.
        if (!isLoadMore) {
            list.clear();
        }
        // With a count of zero, the empty view with its message replaces the list.
        if (info.nums==0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("您还没有任何听课记录");
        }else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.listenRecords);
            // The adapter and click listener are created once. Later loads only notify the
            // adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                adapter = new ListenRecordInfoAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows are offset by one, so position 1 is list item 0.
                        if (position <= list.size()) {
                            current_position = position-1;
                            Intent intent = new Intent(getActivity(), ListenRecordDetailUI.class);
                            // The cast is needed because the base list is raw here. Elements are
                            // expected to be ListenRecords.
                            intent.putExtra("itemInfo", (ListenRecordInfo.ListenRecords) list.get(position-1));
                            startActivityForResult(intent,1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        order_file.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                file=files[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();

        params.put("page.order_filed", file);
        params.put("page.create_time_start", "");
        params.put("page.currentPage", currentPage);
        // select 2 sends type 2 and select 3 sends type 1. Any other value adds no type filter.
        if (select==2){
            params.put("page.type",2);
        }else if (select==3){
            params.put("page.type",1);
        }
        params.put("page.create_time_end", "");
        params.put("page.order_type", sort_type);
        params.put("page.defaultString", et.getText().toString());
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 means the opened record should disappear, so it is removed at
        // current_position with no reload. The total passed to setTotal_nums is not updated here,
        // and super is not called.
        if (resultCode == 1){
            list.remove(current_position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
