/*
 * Searches people by the text in the search box so that one can be picked as a transfer target,
 * with results shown through SearchPerson2TransferAdapter. It uses the same two-stage start as the
 * organisation search. The first initData only switches to the success state, and showListView
 * hides the list; later calls, started by the search button, go to the base request. Replies are
 * parsed as FriendsInfo, and the list is cleared unless more pages are being loaded. A zero count
 * shows the no-data message instead.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.FriendsInfo;
import com.belrador.shiyouhui.ui.adapter.SearchPerson2TransferAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class TransferToPerson extends BasePagerFragment {
    private FriendsInfo friendInfo;
    public SearchPerson2TransferAdapter adapter;
    public boolean needRefresh = false;
    private String path = "findFriendInfo.html";
    /**
     * Guards the first initData and showListView pair. It is cleared in showListView, after which
     * every initData makes a request.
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
        et.setHint("尚课号/昵称");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is emptied as soon as a new search starts, before its reply arrives.
                list.clear();
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
    public void initData() {
        if (isFirst) {
            currentState = NetState.STATE_SUCCESS;
            switchView(currentState);
        } else {
            super.initData();
        }
    }

    @Override
    protected void showListView() {
        if (isFirst) {
            isFirst = false;
            listView.setVisibility(View.GONE);
        } else {
            listView.onRefreshComplete();
            try {
                // A parse failure leaves isFirst false, so the next search still sends a request.
                friendInfo = GsonUtils.fromJson(result, FriendsInfo.class);
            } catch (Exception e) {
                ToastUtils.show("数据异常");
                return;
            }
            if (!isLoadMore) {
                list.clear();
            }

            if (friendInfo.nums == 0) {
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有搜索到任何人员");
            } else {
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                setTotal_nums(friendInfo.nums);
                // Rows are appended to the shared list, and the adapter created on the first
                // non-empty reply is reused afterwards.
                list.addAll(friendInfo.userInfos);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new SearchPerson2TransferAdapter(list,
                            getActivity());
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Besides the search text and page, the three location fields are always sent as empty
        // strings.
        params.put("page.defaultString", et.getText().toString());
        params.put("page.currentPage", currentPage);
        params.put("page.location_province", "");
        params.put("page.location_city", "");
        params.put("page.location_town", "");

        return params;
    }
}
