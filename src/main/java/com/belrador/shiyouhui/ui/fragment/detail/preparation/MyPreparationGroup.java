/*
 * Lists the current user's preparation groups in a pageable list, with a spinner that picks the
 * sort column and a search button. The base class supplies the list, the paging state and the raw
 * result. getUrl and getParams here supply the endpoint and query, and showListView parses the
 * result into PreparationGroupInfo and fills the shared list. Tapping a row opens the group detail
 * screen for a result, and result code 2 from it reloads.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PreparationGroupInfo;
import com.belrador.shiyouhui.bean.UserGroupTOList;
import com.belrador.shiyouhui.ui.activity.detail.PreparationGroupDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationGroupAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class MyPreparationGroup extends BasePagerFragment {


    private PreparationGroupAdapter adapter;
    private PreparationGroupInfo myPreparationInfo;

    /**
     * Parallel to files: the label shown at spinner position i sends files[i] as the order field,
     * e.g. position 2, "编号", sends "e.id".
     */
    private String[] files_name = {"创建时间", "备课组名", "编号", "创建人", "成员数", "所属机构"};
    private String[] files = {"e.create_time","e.group_name","e.id","e.display_name","e.group_count","o.org_name"};

    /**
     * Sort column sent as page.order_filed; null until the spinner reports its first selection.
     */
    String file;
    /**
     * Starts on groupUserDo.html; the first search click switches it to
     * getMyOrderLessonGroup.html, and nothing here sets it back.
     */
    private String path = "groupUserDo.html";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        et.setHint("备课组名/所属机构/创建人/编号");

        order_file.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                file = files[position];
            }
        });
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // path is changed before reLoad so getUrl returns the search endpoint from here
                // on.
                path = "getMyOrderLessonGroup.html";
                reLoad();
            }
        });
    }

    @Override
    protected RequestParams getParams() {
        final RequestParams params = new RequestParams();
        // file may still be null here if no sort column has been reported yet. Both time bounds
        // are always sent empty, and the search box text goes as defaultString.
        params.put("page.order_filed", file);
        params.put("end_time", "");
        params.put("page.currentPage", currentPage);
        params.put("start_time", "");
        params.put("page.order_type", sort_type);
        params.put("defaultString", et.getText().toString());
        return params;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        // A parse failure shows a toast and the error state, and leaves the list and adapter
        // untouched.
        try {
            myPreparationInfo = GsonUtils.fromJson(result, PreparationGroupInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据异常");
            currentState = NetState.STATE_ERROR;
            switchView(currentState);
            return;
        }
        // A fresh load replaces the rows; a load-more appends to them.
        if (!isLoadMore)
            list.clear();

        // A count of zero shows the no-data view instead of the list; isLoadMore is only reset in
        // the non-empty branch.
        if (myPreparationInfo.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何备课组");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(myPreparationInfo.nums);
            list.addAll(myPreparationInfo.userGroupTOList);

            // The adapter and click listener are made once, on the first non-empty result, over
            // the shared list; later results only notify it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (isLoadMore) {
                    isLoadMore = false;
                }
            } else {
                adapter = new PreparationGroupAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        if (position <= list.size()) {
                            Intent intent = new Intent(getActivity(),
                                    PreparationGroupDetailUI.class);
                            // Row positions count from 1 against the list, so position 1 opens
                            // element 0.
                            intent.putExtra("itemInfo", (UserGroupTOList) list.get(position - 1));
                            intent.putExtra("ismine", true);
                            // Read at click time, so the creator tag comes from the latest parsed
                            // response, not from the one that built the adapter.
                            intent.putExtra("creater", myPreparationInfo.loginUser.user_stag);
                            startActivityForResult(intent, 1);
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 from the detail screen triggers a reload; the request code is not
        // checked.
        if (resultCode == 2) {
            reLoad();
        }
    }


}
