/*
 * Lists the coordinated plans of the user's lesson-preparation groups, page by page, so that one
 * can be chosen and handed back to a ChoosePlanUI activity. It relies on BasePagerFragment for
 * requests and view switching: getUrl() and getParams() build a POST with the page number, and
 * showListView() parses result with Gson into list and total_nums. An empty result shows the
 * no-data message, otherwise one adapter is created and later notified of changes. Each row's
 * choose button ends the host activity with the plan as a result, and its show button opens the
 * plan's detail screen.
 */
package com.belrador.shiyouhui.ui.fragment.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryPlan;
import com.belrador.shiyouhui.bean.CoordinaryPlans;
import com.belrador.shiyouhui.ui.activity.detail.ChoosePlanUI;
import com.belrador.shiyouhui.ui.activity.detail.PreGroupPlanDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;

import java.util.List;

public class ChoosePlanFragment extends BasePagerFragment {
    private CoordinaryPlans info;
    private MyAdapter adapter;

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Only the page number is sent, so sort_type and the search box are not part of this
        // request.
        params.put("page.currentPage", currentPage);
        return params;
    }

    @Override
    protected String getUrl() {
        // Hides the sort bar as a side effect each time the URL is requested, since this list
        // offers no ordering.
        sort.setVisibility(View.GONE);
        return "selectCoordinaryPlanListByUserStag";
    }

    @Override
    protected void showListView() {
        // Completes the indicator directly rather than via closeRefresh(), so isLoadMore stays set
        // until reLoad() clears it.
        listView.onRefreshComplete();
        try {
            // A body that Gson cannot parse switches to the error view and leaves list unchanged.
            info = GsonUtils.fromJson(result, CoordinaryPlans.class);
        } catch (Exception e) {
            switchView(NetState.STATE_ERROR);
            return;
        }
        // A first page or reload replaces list, a load-more appends, so page 2 of 10-item pages
        // leaves 20 items.
        if (!isLoadMore)
            list.clear();
        list.addAll(info.coordinaryPlans);
        // total_nums comes from the server's nums field and stops further pull-up loads once list
        // reaches it.
        setTotal_nums(info.nums);
        if (list.size() == 0) {
            listView.setVisibility(View.GONE);
            controler.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info))
                    .setText("您所在备课组均未发布计划");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            controler.setVisibility(View.VISIBLE);
            // The adapter holds list itself, so later pages only need notifyDataSetChanged().
            if (adapter == null) {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each CoordinaryPlan to a planlist_item row, using a Holder cached in the row's tag.
     */
    class MyAdapter extends ListViewBaseAdapter<CoordinaryPlan> {
        public MyAdapter(List<CoordinaryPlan> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.planlist_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.group_name = (TextView) convertView.findViewById(R.id.create_time);
                holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
                holder.update = (TextView) convertView.findViewById(R.id.update);
                holder.show = (TextView) convertView.findViewById(R.id.show);
                holder.state = (TextView) convertView.findViewById(R.id.state);
                holder.delete = (TextView) convertView.findViewById(R.id.delete);
                // Plans cannot be deleted from this picker, so the delete action is hidden on
                // every new row.
                holder.delete.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();
            CoordinaryPlan info = list.get(position);
            holder.title.setText("标题：" + info.title);
            holder.update.setText("选择");

            // Plan states 0, 1 and 2 read as not executed, executed and expired.
            switch (info.state) {
                case 0:
                    holder.state.setText("状态：未执行");
                    break;
                case 1:
                    holder.state.setText("状态：已执行");
                    break;
                case 2:
                    holder.state.setText("状态：已过期");
                    break;
            }

            holder.update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The chosen plan goes back in the "info" extra with result code 1, and
                    // mContext must be a ChoosePlanUI for these casts to succeed.
                    intent.putExtra("info", info);
                    ((ChoosePlanUI) mContext).setResult(1, intent);
                    ((ChoosePlanUI) mContext).finish();
                }
            });
            holder.group_name.setText("备课组：" + info.group_name);
            // Replaces the "T" separator of an ISO-style timestamp with a space so date and time
            // read as two words.
            holder.end_time.setText("截止时间：" + info.latest_time.replace("T", " "));
            holder.show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PreGroupPlanDetailUI.class);
                    // Opens the detail screen with flag 3 and choosePlan set, passing only the
                    // plan's id, so the detail screen loads the plan itself.
                    intent.putExtra("flag", 3);
                    intent.putExtra("choosePlan", true);
                    intent.putExtra("id", info.id);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class Holder {
            TextView end_time;
            TextView state;
            TextView delete;
            TextView group_name;
            TextView show;
            TextView title;
            TextView update;
        }
    }
}
