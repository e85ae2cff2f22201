/*
 * Pages through the alliances the user manages. getUrl hides the sort control and names the
 * endpoint, and getParams sends only the page number. showListView parses result and appends rows
 * to the shared list, which is shown through a MyOrgUnionAdapter in mode 2 with no row click
 * handler.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgUnionInfo;
import com.belrador.shiyouhui.ui.adapter.MyOrgUnionAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyManageOrgUnion extends BasePagerFragment {

    private MyOrgUnionAdapter adapter;

    public OrgUnionInfo info;

    @Override
    protected String getUrl() {
        // Hidden as a side effect of each getUrl call; this list sends no sort parameters.
        sort.setVisibility(View.GONE);
        return "myManageOrgUnionInfoList.html";
    }

    @Override
    protected RequestParams getParams() {
        return new RequestParams("page.currentPage", currentPage);
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, OrgUnionInfo.class);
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
            tv.setText("当前没有可管理联盟");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            // Only the first element of data is added, so rows in any later element are not shown.
            list.addAll(info.data.get(0));
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                // Created once over the shared list; later loads reuse it through
                // notifyDataSetChanged.
                adapter = new MyOrgUnionAdapter(list, getActivity(), 2);
                listView.setAdapter(adapter);
            }
        }
    }

}
