/*
 * Pages through the lessons of a sponsored activity, using the spon_id of the hosting
 * SponedActivityDetail and the "getSponsorshipLesson" path. Each response is parsed into
 * ListenInfo, its lessons are appended to the inherited list, and ListenInfoAdapter renders them.
 * Tapping a row opens ShareListenDetailUI with that ListenLessons item.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.ui.activity.detail.ShareListenDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SponedActivityDetail;
import com.belrador.shiyouhui.ui.adapter.ListenInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class ActivityLiveList extends BasePagerFragment {
    private String path = "getSponsorshipLesson";
    private ListenInfo info;
    private ListenInfoAdapter adapter;

    @Override
    protected String getUrl() {
        // Hides the sort control as a side effect each time the pager asks for the URL.
        sort.setVisibility(View.GONE);
        return path;
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Casts the host to SponedActivityDetail, so any other host activity throws
        // ClassCastException here.
        params.put("activity_id",((SponedActivityDetail)getActivity()).spon_id);
        params.put("page.currentPage", currentPage);
        return params;
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, ListenInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据错误");
            return;
        }
        if (!isLoadMore)
            list.clear();
        // The empty view is chosen from the reported total nums, not from the accumulated list
        // size, and that total goes to setTotal_nums.
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何可听的课");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.listenLessonList);
            // isLoadMore is reset only when an adapter already exists; the first page creates the
            // adapter and leaves the flag as it is.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore)
                    isLoadMore = false;
            }else{
                adapter = new ListenInfoAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions are one ahead of list indexes, so position 1 maps to
                        // list.get(0). A position past the list size is ignored.
                        if (position > list.size())
                            return;
                        Intent intent = new Intent(getActivity(), ShareListenDetailUI.class);
                        intent.putExtra("itemInfo", (ListenLessons) list.get(position - 1));
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }
    }

}
