/*
 * Shows evaluation activities in a paged, pull-to-refresh list that can be filtered by a topic
 * keyword. The base pager fragment takes the request path and parameters from getUrl and
 * getParams. It then calls showListView once the raw response is in result. showListView parses
 * that JSON into EvaActivityListInfo, then either replaces or extends the shared list depending on
 * isLoadMore, and shows either the list or the no-data view. The adapter is built on the first
 * non-empty response and is only notified after that. Tapping a row opens the detail screen with
 * the activity's id.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class AllActivities extends BasePagerFragment<EvaActivityListInfo.Activities> implements View.OnClickListener {


    private EvaActivityListInfo info;

    private boolean isSearch = false;//是否进行了搜索
    private String path = "activity/evaluate/list";
    private MyAdapter adapter;

    @Override
    protected String getUrl() {
        return path;
    }

    /**
     * Hides the sort-type and sort-file rows by hiding their parent containers, so only the
     * keyword box stays visible. Pressing search calls reLoad, so the next request is built with
     * the text typed at that moment.
     */
    @Override
    protected void addOtherSearchCondition() {
        ((View) order_type.getParent()).setVisibility(View.GONE);
        ((View) order_file.getParent()).setVisibility(View.GONE);
        et.setHint("主题");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reLoad();
            }
        });
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Sends the base class's current page together with the keyword box contents, so searching
        // and paging share one request shape.
        params.put("page.currentPage", currentPage);
        params.put("page.defaultString", et.getText());
        return params;
    }

    @Override
    protected void showListView() {
        // Stops the refresh indicator before parsing, so it stops even when parsing fails and the
        // method returns early.
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result,
                    EvaActivityListInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据异常");
            return;
        }
        // A normal load drops the old rows and a load-more keeps them. This runs before the empty
        // check, so a fresh load with zero results also empties the list.
        if(!isLoadMore)
            list.clear();
        if (info.page.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Passes the server's total count to the base class, whereas list only holds the rows
            // received so far.
            setTotal_nums(info.page.nums);
            list.addAll(info.activities);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // The adapter holds the same list instance, so later loads only need addAll
                // followed by notifyDataSetChanged.
                adapter = new MyAdapter(list,getActivity());
                listView.setAdapter(adapter);
                //条目点击
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Row positions are one greater than list indexes, so position 1 maps to
                        // list.get(0). The upper bound keeps positions past the last data row from
                        // being read.
                        if(position<= list.size()){
                            EvaActivityListInfo.Activities activityInfoList = list.get(position - 1);
                            Intent intent = new Intent(getActivity(),ActivityDetailUI.class);
                            // Marks the detail screen as opened from this list and passes the
                            // activity id. The screen is started with request code 1.
                            intent.putExtra("allActivities",true);
                            intent.putExtra("id",activityInfoList.id);
                            startActivityForResult(intent,1);
                        }
                    }
                });
            }

            // isLoadMore is reset only on this non-empty branch.
            if (isLoadMore)
                isLoadMore = false;

        }
    }


    @Override
    public void onResume() {
        // Reloads every time the fragment resumes, including on return from the detail screen,
        // before the superclass's onResume runs.
        reLoad();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    class MyAdapter extends ListViewBaseAdapter<EvaActivityListInfo.Activities> {

        /**
         * One holder field is shared by the whole adapter and reassigned on every getView, so it
         * only refers to the row currently being bound.
         */
        Holder holder = null;
        public MyAdapter(List<EvaActivityListInfo.Activities> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView ==null){
                holder = new Holder();
                convertView =  View.inflate(mContext,R.layout.activity_item,null);
                holder.sign_up = (TextView) convertView.findViewById(R.id.sign_up);
                // Visibility is set once at inflation. Recycled rows keep sign_up hidden and
                // end_time shown without setting them again.
                holder.sign_up.setVisibility(View.GONE);
                holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.range = (TextView) convertView.findViewById(R.id.range);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
                holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
                holder.end_time.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            EvaActivityListInfo.Activities infoList = list.get(position);
            holder.title.setText("主题："+infoList.title);
            // A limit of 0 is shown as unlimited, and any other value is shown as the number
            // itself.
            holder.create_org.setText("报名人数："+(infoList.signLimitNum ==0 ?"不限":infoList.signLimitNum));
            //处理活动年级
            StringBuffer grades = new StringBuffer();
            // Joins the grades with "、" and no trailing separator. For example, [A, B, C] becomes
            // "A、B、C", and an empty list gives an empty string.
            for (int i = 0; i < infoList.grades.size(); i++) {
                if (i == infoList.grades.size() - 1) {
                    grades.append(infoList.grades.get(i));
                } else {
                    grades.append(infoList.grades.get(i));
                    grades.append("、");
                }
            }
            //处理活动学科
            StringBuffer subjects = new StringBuffer();
            for (int i = 0; i < infoList.subjects.size(); i++) {
                if (i == infoList.subjects.size() - 1) {
                    subjects.append(infoList.subjects.get(i));
                } else {
                    subjects.append(infoList.subjects.get(i));
                    subjects.append("、");
                }
            }
            holder.org_rang.setText("活动年级："+grades.toString());
            holder.location.setText("活动学科："+subjects.toString());
            // limitType decides the range text. NOTLIMIT shows unlimited, AREA joins the location
            // parts, and ORG joins limitObjStrings. Any other type, or ORG with a null list,
            // leaves the text blank after the label.
            if ("NOTLIMIT".equals(infoList.limitType)) {
                holder.range.setText("活动范围："+"不限");
            } else if ("AREA".equals(infoList.limitType)) {
                // Null location parts are skipped rather than printed. For example, province "X",
                // city null and town "Y" give "XY".
                holder.range.setText("活动范围："+(infoList.locationProvince == null ? ""
                        : infoList.locationProvince)
                        + (infoList.locationCity == null ? ""
                        : infoList.locationCity)
                        + (infoList.locationTown == null ? ""
                        : infoList.locationTown));
            } else if ("ORG".equals(infoList.limitType) && infoList.limitObjStrings != null) {
                //处理活动范围
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < infoList.limitObjStrings.size(); i++) {
                    if (i < infoList.limitObjStrings.size() - 1) {
                        sb.append(infoList.limitObjStrings.get(i) + "、");
                    } else {
                        sb.append(infoList.limitObjStrings.get(i));

                    }
                }
                holder.range.setText("活动范围："+sb.toString());
            }else{
                holder.range.setText("活动范围："+"");
            }
            // The sign-up and evaluation deadlines arrive already formatted as strings and are
            // shown unchanged.
            holder.time.setText("投稿截止："+infoList.signEndTimeFormat);
            holder.end_time.setText("评课截止："+infoList.evaluateEndTimeFormat);
            return convertView;
        }

        /**
         * Caches the row's TextViews on the view's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class Holder{
            TextView title;
            TextView create_org;
            TextView location;
            TextView range;
            TextView time;
            TextView sign_up;
            TextView end_time;
            TextView org_rang;
        }
    }
}
