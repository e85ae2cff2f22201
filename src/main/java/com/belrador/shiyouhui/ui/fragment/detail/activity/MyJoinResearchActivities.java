/*
 * Lists the teaching-research activities the user has joined, one page per request, and opens a
 * joined activity's detail screen on tap. getUrl and getParams give the endpoint and the current
 * page. showListView parses the JSON in result into EvaActivityListInfo, replaces or appends rows
 * depending on isLoadMore, and binds them through MyAdapter. Creating the fragment resets a static
 * flag on AppCenterUI, and addOtherSearchCondition hides the sort control.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/** 我参与的教研活动 */
public class MyJoinResearchActivities extends BasePagerFragment<EvaActivityListInfo.Activities> implements View.OnClickListener {
    /**
     * Created on the first non-empty page and reused afterwards, so later pages only notify it.
     */
    private MyAdapter adapter;
    // 请求接口
    private String path = "activity/evaluate/getMyJoinActivity";
    @Override
    protected String getUrl() {
        return path; 
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears a static flag on AppCenterUI each time this fragment is created.
        AppCenterUI.eva_state = false;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void addOtherSearchCondition() {
        // No sort is offered on this list, so the sort control is hidden.
        sort.setVisibility(View.GONE);
    }

    // 查询数据
    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Only the page number is sent, read from the base fragment's currentPage.
        params.put("page.currentPage", currentPage);
        return params;
    }

    private EvaActivityListInfo info;

    // 添加信息给listview
    @Override
    protected void showListView() {
        // Stops the refresh indicator before parsing, so it ends even when the method returns on
        // bad data.
        listView.onRefreshComplete();
        try {
            // On a parse failure the existing rows and adapter are left as they were.
            info = GsonUtils.fromJson(result, EvaActivityListInfo.class);
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }

        // A fresh load replaces the rows; a load-more appends to them.
        if (!isLoadMore)
            list.clear();

        // The total sits under page.nums here; zero swaps the list for the no-data view and its
        // message.
        if (info.page.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) noDataView.findViewById(R.id.nodata_info);
            textView.setText("当前没有任何活动");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The total goes to the base fragment before this page's activities are appended.
            setTotal_nums(info.page.nums);
            list.addAll(info.activities);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            else {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);
                // Attached once, together with the adapter.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position <= list.size()) {
                            // Row positions run one ahead of list indices, so position 1 opens
                            // index 0.
                            EvaActivityListInfo.Activities activityInfoList = list.get(position - 1);
                            Intent intent = new Intent(getActivity(), ActivityDetailUI.class);
                            // The detail screen gets only the activity id and a joined flag, not
                            // the row object.
                            intent.putExtra("id", activityInfoList.id);
                            intent.putExtra("joined",true);
                            startActivity(intent);
                        }
                    }
                });
            }
            if (isLoadMore)
                isLoadMore = false;
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    class MyAdapter extends ListViewBaseAdapter<EvaActivityListInfo.Activities> {

        public MyAdapter(List<EvaActivityListInfo.Activities> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built only for a fresh view; recycled views return the one stored in
            // their tag.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.activity_item, null);

                holder.share = (TextView) convertView.findViewById(R.id.share);
                holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.range = (TextView) convertView.findViewById(R.id.range);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
                holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
                holder.sign_up = (TextView) convertView.findViewById(R.id.sign_up);

                // Visibility is set once at inflation, with sign-up, org range, location and range
                // hidden and end time shown; recycled views keep these settings.
                holder.sign_up.setVisibility(View.GONE);
                holder.end_time.setVisibility(View.VISIBLE);
                holder.org_rang.setVisibility(View.GONE);
                holder.location.setVisibility(View.GONE);
                holder.range.setVisibility(View.GONE);

                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            EvaActivityListInfo.Activities infoList = list.get(position);
            holder.title.setText("主题：" + infoList.title);
            // A limit of 0 is shown as unlimited (不限); any other value is shown as the number.
            holder.create_org.setText("报名人数：" + (infoList.signLimitNum == 0 ? "不限" : infoList.signLimitNum));

            StringBuffer grade = new StringBuffer();
            if (infoList.grades != null)
                for (int i = 0; i < infoList.grades.size(); i++) {
                    if (i == infoList.grades.size() - 1)
                        grade.append(infoList.grades.get(i));
                    else {
                        grade.append(infoList.grades.get(i));
                        grade.append("、");
                    }
                }

            StringBuffer subject = new StringBuffer();
            if (infoList.subjects != null)
                for (int i = 0; i < infoList.subjects.size(); i++) {
                    if (i == infoList.subjects.size() - 1)
                        subject.append(infoList.subjects.get(i));
                    else {
                        subject.append(infoList.subjects.get(i));
                        subject.append("、");
                    }
                }

            // Both deadlines use the preformatted strings from the response, with no parsing here.
            holder.time.setText("投稿截止：" + infoList.signEndTimeFormat);
            holder.end_time.setText("评课截止：" + infoList.evaluateEndTimeFormat);
            return convertView;
        }

        class Holder {
            TextView title;
            TextView org_rang;
            TextView create_org;
            TextView location;
            TextView range;
            TextView time;
            TextView share;
            TextView sign_up;
            TextView end_time;

        }
    }
}
