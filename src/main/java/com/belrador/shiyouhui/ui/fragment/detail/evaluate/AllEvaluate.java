/*
 * Shows a searchable, sortable list of all evaluation lessons, which can be filtered by resource
 * type. addOtherSearchCondition wires the sort-field spinner and the search button, and inserts a
 * type spinner at the top of the root layout. getParams then sends the chosen sort field, page,
 * type and keyword with each load. Tapping a row opens EvaluateUI with that lesson, and a returned
 * result of 1 reloads the list.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.ui.activity.detail.EvaluateUI;
import com.belrador.shiyouhui.ui.adapter.EvaluateAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

public class AllEvaluate extends BasePagerFragment{

    private EvaluateInfo info;
    private EvaluateAdapter adapter;
    /**
     * Parallel to files: the label at index i sorts by files[i]. For example, index 1, "标题", maps
     * to "title".
     */
    private String[] files_name = new String[]{"发布时间","标题","类型","评课组","发布人","年级","学科"};
    private String path = "selectAllEvaluateLesson.html";
    /**
     * The sort field sent as page.order_filed; it defaults to create_time.
     */
    String file = "create_time";
    private Spinner res_type;
    private String[] files = new String[]{"create_time","title","type","evaluate_group_name","create_display_name","grade","subject"};
    /**
     * The spinner index becomes the type parameter. Index 0 sends an empty string, and index 5,
     * "听课案", sends "5".
     */
    private String[] res_types = new String[]{"所有类型","集体备课","二次备课","说课案","资源","听课案"};
    private String type = "";
    @Override
    protected void addOtherSearchCondition() {
        et.setHint("标题/发布人/评课组");
        order_file.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,files_name));
        order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a sort field only records it; the new order takes effect on the next
                // load.
                file = files[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search always restarts at page 1.
                currentPage = 1;
                initData();
            }
        });

        // 添加资源类型选择
        View kind = View.inflate(getActivity(),R.layout.eva_kind,null);
        // The type spinner must be the first child of the res_type container in eva_kind;
        // otherwise this cast fails.
        res_type = (Spinner) ((LinearLayout)kind.findViewById(R.id.res_type)).getChildAt(0);
        res_type.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,res_types));
        res_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position ==0){
                    type = "";
                }else {
                    type = ""+position;
                }
                // Unlike the sort field, changing the type reloads right away.
                reLoad();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((LinearLayout)rootView).addView(kind,0);
    }



    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.order_filed",file);
        // The creation-time range is sent empty at both ends.
        params.put("page.create_time_end","");
        params.put("page.currentPage",currentPage);
        params.put("page.create_time_start","");
        params.put("page.type",type);
        params.put("page.order_type",sort_type);
        params.put("page.defaultString",et.getText().toString());
        return params;
    }

    @Override
    protected String getUrl() {
        return  path;
    }

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result, EvaluateInfo.class);
        }catch (Exception e){
            ToastUtils.show("加载数据失败");
            return;
        }
        if (!isLoadMore){
            list.clear();
        }
        // Emptiness and the total come from the server's nums count, not from the size of this
        // page.
        if (info.nums==0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前您没有课可评");
        }else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.evaluateLessonList);
            if (adapter!=null){
                adapter.notifyDataSetChanged();
                if (isLoadMore)
                    isLoadMore = false;
            }else {
                adapter = new EvaluateAdapter(list,getActivity());
                listView.setAdapter(adapter);
                // Installed once, along with the adapter; later pages reuse both.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if ((position)<=list.size()){
                            Intent intent = new Intent(getActivity(), EvaluateUI.class);
                            // Position 1 maps to list.get(0). Rows are cast to EvaluateLessonList,
                            // which the intent extra requires.
                            intent.putExtra("itemInfo",  ( EvaluateLessonList) list.get(position-1));
                            intent.putExtra("allEva",true);
                            startActivityForResult(intent,1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==1){
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
