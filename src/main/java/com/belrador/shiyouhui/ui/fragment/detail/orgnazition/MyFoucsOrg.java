/*
 * Lists the organisations the user follows, one page at a time, on top of the paging base
 * fragment. getUrl names the endpoint, getParams builds the query from the sort spinner, the
 * search box and the page number, and showListView parses the JSON in result into the shared list.
 * A new request goes out only when the search button is tapped, or in onStart after needRefresh
 * was set.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.OrginazitionListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 我关注的机构
 */
public class MyFoucsOrg extends BasePagerFragment {

    public OrginazitionListAdapter adapter;
    private OrgnazitionInfo info;
    public boolean needRefresh = false;

    /**
     * files_name and files are parallel arrays: the label at spinner position i sends files[i] as
     * the sort field, so both must keep the same length and order.
     */
    private String[] files_name = { "创建时间", "机构名", "编号", "所在地", "创建者" };
    private String[] files = { "create_time", "org_name", "org_no", "org_province", "user_stag" };
    private String path = "getMyAttentionOrgInfoList.html";

    @Override
    protected String getUrl() {
        return path;
    }

    /**
     * Sort field sent with each request; it starts as create_time, which matches spinner position
     * 0.
     */
    String file = "create_time";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stores the field, for example org_name for the second entry; nothing is
                // fetched until the next reLoad.
                file = files[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reLoad();
            }
        });
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        // A parse failure shows a toast and leaves the list holding its previous rows. A
        // first-page load (isLoadMore false) clears the list before appending, while a load-more
        // appends to it.
        try {
            info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }

        if (!isLoadMore) {
            list.clear();
        }
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            TextView tv = (TextView) noDataView.findViewById(R.id.nodata_info);
            tv.setText("您还没有关注任何机构");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.orgInfoToList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                // Built once over the shared list, so later pages only need notifyDataSetChanged.
                adapter = new OrginazitionListAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row positions run one past the list index, so a tap at position 3 reads
                        // list.get(2) and sends 2 as the position extra.
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(), OrgnazitionDetailUI.class);
                            intent.putExtra("itemInfo", (OrgnazitionInfo.OrgInfoToList) list.get(position - 1));
                            intent.putExtra("type", 4);
                            intent.putExtra("position", position - 1);
                            // Started from the fragment, so the result is delivered to this
                            // fragment's onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Every request carries empty start and end times, along with the sort field and
        // direction, the search text and the page number.
        params.put("page.order_filed", file);
        params.put("end_time", "");
        params.put("start_time", "");
        params.put("page.order_type", sort_type);
        params.put("defaultString", et.getText().toString());
        params.put("page.currentPage", currentPage);

        return params;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needRefresh) {
            reLoad();
            // Cleared after one reload, so each time the flag is set it triggers at most one
            // refresh on the next start.
            needRefresh = false;
        }
    }

}
