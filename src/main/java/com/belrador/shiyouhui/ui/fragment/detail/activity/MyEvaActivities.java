/*
 * Shows a paged, searchable list of activities that still await the user's course evaluation, from
 * a fixed endpoint. BasePagerFragment drives the loading: getParams sends the page number and the
 * search box text, and showListView parses EvaActivityListInfo into the shared list. onResume
 * calls reLoad on every resume, so the list refreshes when the user comes back from the screens
 * started here. Each row's evaluate button opens ActEvaListUI, and a row tap opens
 * ActivityDetailUI. Both are started with request code 1.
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
import com.belrador.shiyouhui.ui.activity.detail.ActEvaListUI;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 待评课活动
 *
 */

public class MyEvaActivities extends BasePagerFragment<EvaActivityListInfo.Activities> implements View.OnClickListener {

    private EvaActivityListInfo info;
    private MyAdapter adapter;

    private boolean isSearch = false;

    /**
     * The only endpoint getUrl returns; it does not change at runtime.
     */
    private String path = "activity/evaluate/getMyUnCompleteActivity";

    @Override
    protected String getUrl() {
        return path;
    }

    @Override
    protected void addOtherSearchCondition() {
        // The base class's extra-search hook is used only to hide the sort control.
        sort.setVisibility(View.GONE);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("page.currentPage", currentPage);
        // The current text of the search box goes with every request, so paging and refreshing
        // keep the same filter.
        params.put("page.defaultString", et.getText());
        return params;
    }

    @Override
    protected void showListView() {
        // The refresh indicator stops before parsing, so a parse failure still ends the
        // pull-to-refresh state.
        listView.onRefreshComplete();

        try {
            // On a parse failure the toast is shown and the existing rows stay untouched.
            info = GsonUtils.fromJson(result, EvaActivityListInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("数据异常");
            return;
        }

        // A refresh clears the rows first; a load-more keeps them so the new page is appended.
        if (!isLoadMore) {
            list.clear();
        }

        // activities must be non-null here. An empty page switches to the empty view only when
        // no rows are loaded.
        if (info.activities.size() == 0 && list.isEmpty()) {
            isLoadMore = false;
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
        } else {

            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The total passed to the base class is the size of this page alone, e.g. a second
            // page of 5 rows sets 5 even though the list now holds more.
            setTotal_nums(info.activities.size());

            list.addAll(info.activities);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // List positions are taken as one more than the list index: in a list of
                        // 3, position 3 opens index 2.
                        if (position <= list.size()) {
                            EvaActivityListInfo.Activities activityInfoList = list.get(position - 1);
                            Intent intent = new Intent(getActivity(), ActivityDetailUI.class);
                            intent.putExtra("id", activityInfoList.id);
                            // The detail screen gets the activity id and to_eva set to true. It
                            // uses the same request code as the evaluate button.
                            intent.putExtra("to_eva",true);
                            startActivityForResult(intent, 1);
                        }

                    }
                });
            }

            // Reset so the next load replaces the rows unless the base class sets the flag again.
            if (isLoadMore) {
                isLoadMore = false;
            }
        }
    }


    @Override
    public void onResume() {
        // Reloading on every resume refreshes the list after returning from the detail or
        // evaluation screens.
        reLoad();
        super.onResume();
    }

    /**
     * Binds each pending activity to the activity_item layout and shows its end-time line and
     * evaluate button, which are made visible at inflation.
     */
    class MyAdapter extends ListViewBaseAdapter<EvaActivityListInfo.Activities> {

        Holder holder = null;

        public MyAdapter(List<EvaActivityListInfo.Activities> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.activity_item, null);

                holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.range = (TextView) convertView.findViewById(R.id.range);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                // The view with id close is used here as the evaluate button.
                holder.toEva = (TextView) convertView.findViewById(R.id.close);
                holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
                holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
                holder.end_time.setVisibility(View.VISIBLE);
                holder.toEva.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final EvaActivityListInfo.Activities infoList = list.get(position);
            holder.title.setText("主题：" + infoList.title);

            // A signLimitNum of 0 shows the unlimited text; any other value is shown as the
            // number.
            holder.create_org.setText("报名人数：" + (infoList.signLimitNum == 0 ? "不限" : infoList.signLimitNum));

            // A null grades list hides both the grade line and the subject line. When grades is
            // present, subjects is read too and must be non-null.
            if (infoList.grades == null) {
                holder.org_rang.setVisibility(View.GONE);
                holder.location.setVisibility(View.GONE);
            } else {
                holder.org_rang.setVisibility(View.VISIBLE);
                holder.location.setVisibility(View.VISIBLE);
                StringBuffer grades = new StringBuffer();
                int i = 0;
                // Items are joined with "、", with the last one added without a separator: [A, B,
                // C] gives "A、B、C", and an empty list gives an empty string.
                for (i = 0; i < infoList.grades.size(); i++) {
                    if (i == infoList.grades.size() - 1) {
                        grades.append(infoList.grades.get(i));
                        break;
                    }
                    grades.append(infoList.grades.get(i));
                    grades.append("、");
                }
                holder.org_rang.setText("活动年级：" + grades.toString());

                StringBuffer subjects = new StringBuffer();
                for (i = 0; i < infoList.subjects.size(); i++) {
                    if (i == infoList.subjects.size() - 1) {
                        subjects.append(infoList.subjects.get(i));
                        break;
                    }
                    subjects.append(infoList.subjects.get(i));
                    subjects.append("、");
                }
                holder.location.setText("活动学科：" + subjects.toString());
            }

            // limitType decides the range text. NOTLIMIT shows unlimited, AREA joins the location
            // parts, and ORG joins limitObjStrings when that list is present. Any other case hides
            // the line.
            if ("NOTLIMIT".equals(infoList.limitType)) {
                holder.range.setVisibility(View.VISIBLE);
                holder.range.setText("活动范围：不限");
            } else if ("AREA".equals(infoList.limitType)) {
                holder.range.setVisibility(View.VISIBLE);
                // Null location parts are skipped: province P, a null city and town T give "PT".
                holder.range.setText("活动范围：" + (infoList.locationProvince == null ? "" : infoList.locationProvince)
                        + (infoList.locationCity == null ? "" : infoList.locationCity)
                        + (infoList.locationTown == null ? "" : infoList.locationTown));
            } else if ("ORG".equals(infoList.limitType) && infoList.limitObjStrings != null) {
                holder.range.setVisibility(View.VISIBLE);
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < infoList.limitObjStrings.size(); i++) {
                    if (i < infoList.limitObjStrings.size() - 1) {
                        sb.append(infoList.limitObjStrings.get(i) + "、");
                        continue;
                    }
                    sb.append(infoList.limitObjStrings.get(i));
                }
                holder.range.setText("活动范围：" + sb.toString());
            } else {
                holder.range.setVisibility(View.GONE);
                // The text is reset even though the line is hidden, so a recycled row carries no
                // stale range.
                holder.range.setText("活动范围：");
            }

            holder.toEva.setText("评课");
            // The listener is set again on each bind so it captures this row's activity.
            holder.toEva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //评课
                    Intent evaIntent = new Intent(getActivity(), ActEvaListUI.class);
                    evaIntent.putExtra("activity.id", infoList.id);
                    // The activity id is passed as activity.id, with id fixed at -1.
                    evaIntent.putExtra("id", -1);
                    startActivityForResult(evaIntent, 1);
                }
            });

            // The server's preformatted deadline strings are shown as they are.
            holder.time.setText("投稿截止：" + infoList.signEndTimeFormat);
            holder.end_time.setText("评课截止：" + infoList.evaluateEndTimeFormat);

            return convertView;
        }

        class Holder {
            TextView create_org;
            TextView title;
            TextView location;
            TextView range;
            TextView time;
            TextView toEva;
            TextView end_time;
            TextView org_rang;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }
}
