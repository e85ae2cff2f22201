/*
 * Shows a searchable, sortable list of evaluation groups. addOtherSearchCondition maps the
 * sort-field spinner to column names and makes search restart from page 1. getParams sends those
 * choices, together with grade, subject and keyword, to the base pager fragment's request.
 * showListView parses the result, fills the shared list and sets up a single adapter, and tapping
 * a row opens EvaGroupDetailInfoUI for that group's id. A returned result of 1 triggers a reload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.adapter.EvaluateGroupAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AllEvaluateGroup extends BasePagerFragment implements View.OnClickListener{

    private EvaluateGroupInfo info;
    private EvaluateGroupAdapter adapter;
    /**
     * Parallel to files: the label at index i sorts by files[i]. For example, "人数" at index 3
     * sorts by "number".
     */
    private String[] files_name = new String[]{"创建时间","标题","所属机构","人数","创建人"};
    private String path = "getEvaluateGroupTOList.html";
    /**
     * Sent as page.grade and page.subject; both start out empty.
     */
    private String grade = "";
    private String subject = "";
    String file = "create_time";
    private String[] files = new String[]{"create_time","group_name","org_name","number","create_display_name"};
    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.order_filed",file);
        params.put("page.create_time_start","");
        params.put("page.grade",grade);
        params.put("page.subject",subject);
        params.put("page.currentPage",currentPage);
        params.put("page.create_time_end","");
        params.put("page.order_type",sort_type);
        // Unlike the other keys, the keyword is sent without the "page." prefix.
        params.put("defaultString",et.getText().toString());
        return params;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void addOtherSearchCondition() {
        et.setHint("标题/所属机构/创建人/编号");
        order_file.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection only records the field; the list is reloaded by the search button.
                file = files[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search reads the spinner's current selection again and restores the default path
                // and page 1 before loading.
                file = files[order_file.getSelectedItemPosition()];
                path = "getEvaluateGroupTOList.html";
                currentPage = 1;
                initData();
            }
        });
    }

    @Override
    protected void showListView() {
        // The refresh indicator is stopped first, so it stops even if parsing fails.
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, EvaluateGroupInfo.class);
        }catch (Exception e){
            ToastUtils.show("加载数据失败");
            return;
        }
        if (!isLoadMore){
            list.clear();
        }
        // The server's nums count decides whether the empty view is shown, and it also sets the
        // total.
        if (info.nums==0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何人创建评课组");
        }else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.evaluateLessonTOList);
            if (adapter!=null){
                adapter.notifyDataSetChanged();
                if (isLoadMore)
                    isLoadMore = false;
            }else {
                adapter = new EvaluateGroupAdapter(list,getActivity());
                // The adapter is given this fragment as its click listener through setAll.
                adapter.setAll(this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if ((position)<=list.size()){
                            Intent intent = new Intent(getActivity(), EvaGroupDetailInfoUI.class);
                            // Position 1 maps to list.get(0), and the row is cast to get the group
                            // id passed to the detail screen.
                            intent.putExtra("id",  ((EvaluateGroupInfo.EvaluateLessonTOList) list.get(position-1)).id);
                            // The detail screen is started without a request code, so it returns
                            // no result here.
                            startActivity(intent);                    }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Here the superclass runs before the reload, which happens only for result 1.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==1){
            reLoad();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
