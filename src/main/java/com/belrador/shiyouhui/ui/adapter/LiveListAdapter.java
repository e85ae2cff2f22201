/*
 * Binds LiveListBean.ListenLessonsBean items for BaseQuickAdapter. convert shows the start and end
 * time of day, the title and the creator's name. It loads a circular portrait from a path built
 * from the bean's fields and loads the cover from recommend, or falls back to a local drawable.
 */
package com.belrador.shiyouhui.ui.adapter;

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

public class LiveListAdapter extends BaseQuickAdapter<LiveListBean.ListenLessonsBean,BaseViewHolder> {
    private Context mContext;
    public LiveListAdapter(@LayoutRes int layoutResId, @Nullable List<LiveListBean.ListenLessonsBean> data,Context content) {
        super(layoutResId, data);
        this.mContext = content;
    }

    @Override
    protected void convert(BaseViewHolder helper, LiveListBean.ListenLessonsBean item) {
        // start time part of the ISO timestamp; each preview count adds 30 minutes
        int index = item.time.indexOf("T");
        // Start text is everything after "T", so a value shaped yyyy-MM-ddTHH:mm:ss gives
        // HH:mm:ss.
        String time = item.time.substring(index+1);
        // Each preview count adds 1,800,000 ms; for example, a count of 2 adds 3,600,000 ms, one
        // hour after the start.
        long endTime = StringUtils.getTimeLong(item.time)+item.preview_count*(60000*30);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end is formatted as a full date and time, but only the part after the space is
        // shown, so a start of 09:00:00 with a count of 2 prints as 09:00:00-10:00:00.
        String data = format.format(endTime);
        helper.setText(R.id.live_time,"\u5f00\u4f1a\u8d77\u6b62\u65f6\u95f4\uff1a"+time+"-"+data.substring(data.indexOf(" ")+1)).setText(R.id.live_title,"\u4f1a\u8bae\u6807\u9898\uff1a"+item.title)
        .setText(R.id.live_name, item.display_name);
        ImageView iv = helper.getView(R.id.live_portrait);
        // Portrait path is upload/commonUser/file_path/create_user_stag/portrait/personPic, made
        // absolute by ApiHttpClient.getAbsoluteApiUrl.
        String url = "upload/commonUser/"+item.file_path+"/"+item.create_user_stag+"/portrait/"+item.personPic;
        ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url),
                iv, ImageLoaderUtils_circle.MyDisplayImageOptions());
        ImageView ivCover = helper.getView(R.id.live_cover);
        // A null or empty recommend both set the renderback drawable; otherwise recommend is
        // loaded as a path relative to the API base. Setting the drawable explicitly also replaces
        // a cover left over from a recycled row.
        if (item.recommend!=null){
            if (!item.recommend.equals("")){
                ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(item.recommend),
                        ivCover, ImageLoaderOptionUtils.journal_options);

            }else {
                helper.setImageResource(R.id.live_cover,R.drawable.renderback);
            }
        }else {
            helper.setImageResource(R.id.live_cover,R.drawable.renderback);
        }



    }
}
