/*
 * Lists the activities that still have lessons for the current user to evaluate, filtered by the
 * id extra of the host intent. After the base pager fragment loads the result, showListView parses
 * it into the shared list and keeps one adapter for it. Tapping a row opens ActEvaListUI for that
 * activity, passing the activity id and the same id extra. A returned result of 5 triggers a
 * reload.
 */
package com.belrador.shiyouhui.ui.fragment.detail.evaluate;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActEvaListUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

public class ActivityEvaluateList extends BasePagerFragment<EvaActivityListInfo.Activities> {

    private EvaActivityListInfo info;
    /**
     * Relative request path, returned by getUrl.
     */
    private String path = "activity/evaluate/getMyUnCompleteActivity";
    private MyAdapter adapter;
    @Override
    protected void addOtherSearchCondition() {
        sort.setVisibility(View.GONE);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // The id extra is sent on every request and is 0 when the intent lacks it.
        params.put("id",getActivity().getIntent().getIntExtra("id",0));
        return params;
    }

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void showListView() {
        // The refresh indicator is stopped first, so a failed parse does not leave it spinning.
        listView.onRefreshComplete();
        try {
            info = GsonUtils.fromJson(result,EvaActivityListInfo.class);
        }catch (Exception e){
            ToastUtils.show("加载数据失败");
            return;
        }
        // Only a fresh load clears the list; a load-more page is appended to the existing rows.
        if (!isLoadMore){
            list.clear();
        }
        // Only this page's size is checked, so an empty page shows the no-data view even when
        // earlier rows are loaded.
        if (info.activities.size()==0){
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有需要评课的活动");
        }else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The total is the number of activities in this page.
            setTotal_nums(info.activities.size());
            list.addAll(info.activities);
            if (adapter!=null){
                adapter.notifyDataSetChanged();
                if (isLoadMore)
                    isLoadMore = false;
            }else {
                adapter = new MyAdapter(list,getActivity());
                listView.setAdapter(adapter);
                // The click listener is installed once, together with the adapter. It reads the
                // shared list at click time, so it sees rows added later.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position is treated as one past the list index. Position 1
                        // opens list.get(0), and the last valid position equals list.size().
                        if ((position)<=list.size()){
                            EvaActivityListInfo.Activities infoList =  list.get(position-1);
                            Intent intent = new Intent(getActivity(), ActEvaListUI.class);
                            intent.putExtra("activity.id",infoList.id);
                            intent.putExtra("id",getActivity().getIntent().getIntExtra("id",0));
                            // Request code 1, with the returned result code checked in
                            // onActivityResult.
                            startActivityForResult(intent,1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 5 reloads here, which matches the code ActEvaluateList forwards to its host.
        if (resultCode==5){
            reLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class MyAdapter extends ListViewBaseAdapter<EvaActivityListInfo.Activities>{

        /**
         * The holder is kept as an adapter field and reassigned on every getView call, either to a
         * new instance or to the recycled view's tag.
         */
        Holder holder  = null;
        public MyAdapter(List<EvaActivityListInfo.Activities> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView==null){
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.activity_item,null);
                holder.create_org = (TextView)convertView.findViewById(R.id.create_org);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.location = (TextView)convertView.findViewById(R.id.location);
                holder.range = (TextView)convertView.findViewById(R.id.range);
                holder.time = (TextView)convertView.findViewById(R.id.time);
                holder.org_rang = (TextView)convertView.findViewById(R.id.org_rang);
                // Range, organisation range, location, time and sign-up are hidden at inflation,
                // and recycled rows keep that state.
                holder.range.setVisibility(View.GONE);
                holder.org_rang.setVisibility(View.GONE);
                holder.location.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.sign_up = (TextView)convertView.findViewById(R.id.sign_up);
                holder.sign_up.setVisibility(View.GONE);
                convertView.setTag(holder);
            }else {
                holder = (Holder)convertView.getTag();
            }
            EvaActivityListInfo.Activities infoList = list.get(position);
            // The title and organising unit are shown with fixed Chinese label prefixes.
            holder.title.setText("活动主题："+infoList.title);
            holder.create_org.setText("组织单位："+infoList.orgName);
            // Grades are joined with "、" as the separator, so [a, b, c] gives "a、b、c"; a null list
            // leaves the text empty.
            StringBuffer grades = new StringBuffer();
            if (infoList.grades != null) {
                for (int i = 0; i < infoList.grades.size(); i++) {
                    if (i == infoList.grades.size() - 1) {
                        grades.append(infoList.grades.get(i));
                    } else {
                        grades.append(infoList.grades.get(i));
                        grades.append("、");
                    }
                }
            }

            return convertView;
        }
        class Holder{
            TextView create_org;
            TextView title;
            TextView location;
            TextView range;
            TextView time;
            TextView org_rang;
            TextView sign_up;
        }
    }
}
