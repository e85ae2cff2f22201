/*
 * Pages through the organisations the user has joined. getUrl hides the sort control, getParams
 * sends only the page number, and showListView parses result into the shared list through an
 * OrginazitionListAdapter. needRefresh lets outside code request one reload on the next onStart,
 * and getInfo exposes the loaded rows.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.OrginazitionListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 我加入的机构
 */
public class MyOrgnazition extends BasePagerFragment {

    public OrginazitionListAdapter adapter;
    public OrgnazitionInfo info;
    public boolean needRefresh = false;

    @Override
    protected String getUrl() {
        sort.setVisibility(View.GONE);
        return "myJoinOrgInfoList.html";
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, OrgnazitionInfo.class);
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }

        // A first-page load clears the list before the new page is appended; a load-more appends
        // to what is already there.
        if (!isLoadMore) {
            list.clear();
        }
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            TextView tv = (TextView) noDataView.findViewById(R.id.nodata_info);
            tv.setText("您还没有加入任何机构");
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
                adapter = new OrginazitionListAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions run one past the list index, so a tap at position 2 sends
                        // list.get(1) and position 1.
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(), OrgnazitionDetailUI.class);
                            intent.putExtra("itemInfo", (OrgnazitionInfo.OrgInfoToList) list.get(position - 1));
                            // Type 1 marks a joined organisation; the followed-organisation list
                            // sends 4 for the same screen.
                            intent.putExtra("type", 1);
                            intent.putExtra("position", position - 1);
                            // Started through the activity, so the result goes to the activity's
                            // onActivityResult, not this fragment's.
                            getActivity().startActivityForResult(intent, 0);
                        }
                    }
                });
            }
        }

    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", currentPage);
        return params;
    }

    /**
     * Returns the same list object the adapter shows, so changes made through it appear after the
     * next notifyDataSetChanged.
     */
    public List<OrgnazitionInfo.OrgInfoToList> getInfo() {
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads once and clears the flag, so one setting gives one refresh.
        if (needRefresh) {
            reLoad();
            needRefresh = false;
        }
    }
}
