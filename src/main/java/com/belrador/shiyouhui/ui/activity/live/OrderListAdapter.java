/*
 * Binds one lesson entry to a list row. The row shows a countdown to its start in hours or
 * minutes, the title, the host name, a start-to-end time range, a round portrait and a cover
 * image. The end time follows the same 30-minutes-per-preview_count rule used elsewhere, and the
 * cover falls back to a bundled drawable when no image path is given.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.LiveListBean;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ImageLoaderUtils_circle;
import com.belrador.shiyouhui.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class OrderListAdapter extends BaseQuickAdapter<LiveListBean.ListenLessonsBean,BaseViewHolder> {
    private Context mContext;

    public OrderListAdapter(@LayoutRes int layoutResId, @Nullable List<LiveListBean.ListenLessonsBean> data, Context content) {
        super(layoutResId, data);
        this.mContext = content;

    }

    @Override
    protected void convert(BaseViewHolder holder, LiveListBean.ListenLessonsBean item) {
        // Milliseconds from now until the start; the value is negative once the start has passed.
        long times = StringUtils.getTimeLong(item.time) - System.currentTimeMillis();
        long hours = times / (60 * 60 * 1000) ;
        // For a value shaped like yyyy-MM-ddTHH:mm:ss, the T becomes a space and the year is cut
        // at the first dash, leaving MM-dd HH:mm:ss. The replacement keeps the length, so the
        // index taken from the original string still lines up.
        String startTiem = item.time.replace("T", " ").substring(item.time.indexOf("-")+1);
        long endTime =StringUtils.getTimeLong(item.time)+30 * 60 * 1000*item.preview_count;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endDate = sdf.format(endTime);
        // Whole hours are shown when at least one remains; otherwise the minutes left within the
        // hour. A start 45 minutes away gives 2,700,000 ms, 0 hours, then 2,700,000 % 3,600,000 /
        // 60,000 = 45 minutes. Past starts give zero or a negative number.
        if (hours > 0) {
            holder.setText(R.id.live_time, "" + hours);
            holder.setText(R.id.live_times, "小时");
        } else {
            hours = times % (60 * 60 * 1000) / (60 * 1000);
            holder.setText(R.id.live_time, "" + hours);
            holder.setText(R.id.live_times, "分钟");
        }

            holder.setText(R.id.live_title, item.title)
                    .setText(R.id.live_name, item.display_name)
                    .setText(R.id.live_starttime, startTiem + "-" + endDate.substring(endDate.indexOf(" ")+1));
            ImageView iv = holder.getView(R.id.live_portrait);
            // The portrait path is built relative to the API root from the creator's file path,
            // tag and picture name; getAbsoluteApiUrl turns it into a full address.
            String url = "upload/commonUser/"+item.file_path+"/"+item.create_user_stag+"/portrait/"+item.personPic;
            ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), iv, ImageLoaderUtils_circle.MyDisplayImageOptions());
            ImageView ivCover = holder.getView(R.id.live_cover);
            // A cover image is loaded only when recommend is non-null and non-empty; both other
            // cases set the renderback drawable, which also replaces any image left in a recycled
            // row.
            if (item.recommend!=null){
            if (!item.recommend.equals("")){
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(item.recommend), ivCover, ImageLoaderOptionUtils.journal_options);
                }else {
                holder.setImageResource(R.id.live_cover,R.drawable.renderback);
            }}else {
                holder.setImageResource(R.id.live_cover,R.drawable.renderback);
            }


    }
}
