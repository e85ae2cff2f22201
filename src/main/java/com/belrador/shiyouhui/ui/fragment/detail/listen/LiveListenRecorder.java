/*
 * Shows who watched one live lesson and for how long. It requests "selectLiveStreamInfoById" with
 * the lesson id held by the host LiveListenRecorderInfo activity. A header inflated in
 * addOtherSearchCondition is placed above the list, and showListView fills it with the title, a
 * listener count and the total time. The rows come from the inner MyAdapter, one per viewer,
 * showing the name and formatted personal watch time.
 */
package com.belrador.shiyouhui.ui.fragment.detail.listen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.LiveListenEndRecorderInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.detail.LiveListenRecorderInfo;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

/**
 * 直播听过课听课记录
 */
public class LiveListenRecorder extends BasePagerFragment {
    /**
     * Header views, assigned when the header is inflated and written on each result.
     */
    private TextView title;
    private TextView nums;
    private TextView total_time;

    @Override
    protected String getUrl() {
        // Hides the sort control because this list has no sort options.
        sort.setVisibility(View.GONE);
        return "selectLiveStreamInfoById";
    }

    @Override
    protected void addOtherSearchCondition() {
        View head = View.inflate(getActivity(), R.layout.live_recorder_total_info, null);
        title = (TextView) head.findViewById(R.id.title);
        nums = (TextView) head.findViewById(R.id.nums);
        total_time = (TextView) head.findViewById(R.id.total_time);
        ((LinearLayout) rootView).addView(head, 0);
        super.addOtherSearchCondition();
    }

    private LiveListenEndRecorderInfo info;

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Requires the host activity to be LiveListenRecorderInfo. Its id selects the lesson.
        params.put("listenLesson.id", ((LiveListenRecorderInfo) getActivity()).id);
        params.put("page.currentPage", currentPage);
        return params;
    }

    private MyAdapter adapter;

    @Override
    protected void showListView() {
        listView.onRefreshComplete();
        try {
            // The parse and header update share one try block, so a null lesson info or user info
            // shows a toast and returns before the list changes.
            info = GsonUtils.fromJson(result, LiveListenEndRecorderInfo.class);
            title.setText("标题：" + info.listenLessonInfo.title);
            // The lesson creator, matched by user_stag, sees nums. Everyone else sees num.
            if (GlobleContext.getInstance().getInfo().basicUserTo.user_stag.equals(info.listenLessonInfo.create_user_stag))
                nums.setText("听课人数：" + info.nums);
            else
                nums.setText("听课人数：" + info.num);
            // A null total time is shown as "0分钟".
            total_time.setText("听课总时长：" + (info.allListenTime == null ? "0分钟" : info.allListenTime));
        } catch (Exception e) {
            ToastUtils.show("数据异常");
            return;
        }
        if (!isLoadMore) {
            list.clear();
        }
        // With a count of zero, the list is hidden and the empty message is shown.
        if (info.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有任何记录");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(info.nums);
            list.addAll(info.listenLiveLesson);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new MyAdapter(list, getActivity());
                listView.setAdapter(adapter);
            }
            // Load-more mode is cleared after either branch, so the next load replaces rows unless
            // the base sets the mode again.
            if (isLoadMore) isLoadMore = false;
        }
    }

    /**
     * List adapter with a view holder: each row shows a viewer's display name and watch duration.
     */
    class MyAdapter extends ListViewBaseAdapter<LiveListenEndRecorderInfo.ListenLiveLesson> {
        /**
         * A single holder field is reassigned on every getView call, so it is only meaningful
         * within one call.
         */
        Holder holder = null;

        public MyAdapter(List<LiveListenEndRecorderInfo.ListenLiveLesson> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. The holder is stored as
            // its tag and the resource-type icon is hidden once.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext, R.layout.listview_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.info1);
                holder.resource_type = (ImageView) convertView.findViewById(R.id.resource_type);
                holder.resource_type.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else holder = (Holder) convertView.getTag();
            // This local variable shadows the fragment's info field and holds the row's viewer
            // record.
            LiveListenEndRecorderInfo.ListenLiveLesson info = list.get(position);
            holder.name.setText(info.display_name);
            // The personal watch time is formatted by Utils.getTimeFormat before display.
            holder.time.setText("观看时长：" + Utils.getTimeFormat(info.listenTimeOfPersonal));
            return convertView;
        }

        class Holder {
            TextView name;
            ImageView resource_type;
            TextView time;
        }
    }
}
