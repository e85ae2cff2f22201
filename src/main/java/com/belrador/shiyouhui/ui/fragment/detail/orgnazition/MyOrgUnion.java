/*
 * Pages through the alliances the user has joined. getUrl hides the sort control, getParams sends
 * only the page number, and showListView parses result into the shared list using a
 * MyOrgUnionAdapter in mode 1. Tapping a row opens the member management screen for that alliance.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgUnionDetailInfo;
import com.belrador.shiyouhui.bean.OrgUnionInfo;
import com.belrador.shiyouhui.ui.activity.detail.UnionMemberManageUI;
import com.belrador.shiyouhui.ui.adapter.MyOrgUnionAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 我的联盟
 */
public class MyOrgUnion extends BasePagerFragment {

    public OrgUnionInfo info;
    private MyOrgUnionAdapter adapter;

    @Override
    protected String getUrl() {
        sort.setVisibility(View.GONE);
        return "myJoinOrgUnionInfoList.html";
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

        // A first-page load replaces the rows, while a load-more keeps them and appends; a parse
        // failure returns before this point, so the old rows stay.
        if (!isLoadMore) {
            list.clear();
        }
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            TextView tv = (TextView) noDataView.findViewById(R.id.nodata_info);
            tv.setText("您还没有加入任何联盟");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            // Only the first element of data is appended.
            list.addAll(info.data.get(0));
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                // Built once; the click listener below is attached together with it, so it is
                // registered a single time.
                adapter = new MyOrgUnionAdapter(list, getActivity(), 1);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions run one past the list index, so position 1 opens the alliance
                        // at list.get(0).
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(), UnionMemberManageUI.class);
                            // Passes the alliance id and show set to true; startActivity is used,
                            // so no result comes back here.
                            intent.putExtra("id", ((OrgUnionDetailInfo) list.get(position - 1)).id);
                            intent.putExtra("show", true);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

}
