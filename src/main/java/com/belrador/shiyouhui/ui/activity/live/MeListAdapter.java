/*
 * Fills each list row for a stored meeting with its title, start-to-end time range, cover image,
 * attendee names and password. The time and attendee text are built the same way as in
 * LiveIssueActivity's edit mode, so both screens show the same values for a meeting. Taps on three
 * child views per row are handed to the list's child-click listener.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.bean.LiveListBean;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class MeListAdapter extends BaseQuickAdapter<LiveListBean.ListenLessonsBean, BaseViewHolder> {
    private Context mContext;
    /**
     * One Gson instance is reused to parse every row's school_type.
     */
    private Gson gson;
    public MeListAdapter(@LayoutRes int layoutResId, @Nullable List<LiveListBean.ListenLessonsBean> data,
                         Context content) {
        super(layoutResId, data);
        mContext = content;
        gson=new Gson();
    }
    @Override
    protected void convert(BaseViewHolder helper, LiveListBean.ListenLessonsBean item) {
        // Strips the year up to the first '-' and turns 'T' into a space. The end adds 30 minutes
        // per preview_count slot, e.g. 2 slots add 3,600,000 ms, and only its HH:mm:ss part is
        // shown.
        String startTiem = item.time.replace("T", " ").substring(item.time.indexOf("-") + 1);
        long endTime = StringUtils.getTimeLong(item.time)+30*60*1000*item.preview_count;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endDate = format.format(endTime);
        helper.setText(R.id.live_title, item.title)
                .setText(R.id.live_starttime, startTiem+"-"+endDate.substring(endDate.indexOf(" ")+1));
        ImageView ivCover = helper.getView(R.id.live_cover);
        // A null or empty recommend falls back to renderback, which also replaces any cover left
        // over in a recycled row.
        if (item.recommend != null) {
            if (!item.recommend.equals("")) {
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(item.recommend),
                        ivCover, ImageLoaderOptionUtils.journal_options);
            } else {
                helper.setImageResource(R.id.live_cover, R.drawable.renderback);
            }
        } else {
            helper.setImageResource(R.id.live_cover, R.drawable.renderback);
        }
        // Registering these ids lets the item-child click listener tell the three views apart.
        helper.addOnClickListener(R.id.live_cancle);
        helper.addOnClickListener(R.id.live_confirm);
        helper.addOnClickListener(R.id.live_redact);
        // school_type arrives HTML-escaped. Unescaping &quot; lets Gson read it as a MeListBean
        // list, which is joined with '、' and no trailing separator.
        String newSchoolType = item.school_type.replaceAll("&quot;", "\"");
        List<MeListBean> meListBeen = gson.fromJson(newSchoolType, new TypeToken<List<MeListBean>>() {
        }.getType());
        StringBuffer sb=new StringBuffer();
        for (int i = 0; i < meListBeen.size(); i++) {
            if (i==meListBeen.size()-1){
                sb.append(meListBeen.get(i).displayName);
            }else {
                sb.append(meListBeen.get(i).displayName+"、");
            }
        }
        helper.setText(R.id.live_joinPerson,"参会人员："+sb);
        helper.setText(R.id.live_password,"参会口令："+item.live_code);
    }

}
