/*
 * Searches organisations by name or number so that one can be picked as a transfer target, with
 * results shown through SearchOrg2TransferAdapter. The first initData sends no request and marks
 * the view as loaded, and showListView then only hides the list. After that, each search click
 * clears the list, resets to page 1 and calls initData, which now goes through the base request.
 * getParams sends the search text with a fixed ordering field, empty start and end times and the
 * base sort_type.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.adapter.SearchOrg2TransferAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class TransferToOrg extends BasePagerFragment {
    private OrgnazitionInfo info;
    public SearchOrg2TransferAdapter adapter;
    public boolean needRefresh = false;
    private String path = "getOrderAllOrg.html";
    /**
     * True until showListView has run once; while it is true, initData sends no request.
     */
    private boolean isFirst = true;

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.findViewById(R.id.order_file).setVisibility(View.GONE);
        rootView.findViewById(R.id.order_type).setVisibility(View.GONE);
        et.setHint("机构名/机构编号");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.clear();
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
    public void initData() {
        if (isFirst) {
            // The empty first screen is treated as a successful load, without any network call.
            currentState = NetState.STATE_SUCCESS;
            switchView(currentState);
        } else {
            super.initData();
        }
    }

    @Override
    protected void showListView() {
        // The first call only hides the list and clears isFirst; nothing has been fetched yet, so
        // nothing is parsed.
        if (isFirst) {
            isFirst = false;
            listView.setVisibility(View.GONE);
        } else {
            listView.onRefreshComplete();
            try {
                info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
            } catch (Exception e) {
                ToastUtils.show("数据异常");
                return;
            }
            if (!isLoadMore) {
                list.clear();
            }

            // A zero count shows the no-data message and leaves the total and adapter unchanged.
            if (info.nums == 0) {
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何人创建机构");
            } else {
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                setTotal_nums(info.nums);
                list.addAll(info.orgInfoToList);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new SearchOrg2TransferAdapter(list,
                            getActivity());
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Results are ordered by m.create_time in the direction held by sort_type, and the time
        // range is sent empty.
        params.put("page.order_filed", "m.create_time");
        params.put("end_time", "");
        params.put("start_time", "");
        params.put("page.order_type", sort_type);
        params.put("defaultString", et.getText().toString());
        params.put("page.currentPage", currentPage);
        return params;
    }
}
