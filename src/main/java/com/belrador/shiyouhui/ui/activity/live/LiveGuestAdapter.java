/*
 * Binds guest user beans to list rows, setting each row's display name and loading a circular
 * portrait from a server path built out of file_path, user_stag and personPic. When setType(true)
 * has been called, each row bound after that also gets a fixed label in its live_time view.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.utils.ImageLoaderUtils_circle;

import java.util.List;

public class LiveGuestAdapter extends BaseQuickAdapter<SelectList2Bean.BasicUsersBean, BaseViewHolder> {
    private boolean isLink = false;
    public LiveGuestAdapter(@LayoutRes int layoutResId, @Nullable List<SelectList2Bean.BasicUsersBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SelectList2Bean.BasicUsersBean item) {
        helper.setText(R.id.guest_name,item.display_name);
        // The relative path is made absolute through ApiHttpClient before loading.
        String url = "upload/commonUser/"+item.file_path+"/"+item.user_stag+"/portrait/"+item.personPic;
        ImageView iv = (ImageView)helper.getView(R.id.guest_portrait);
        ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), iv, ImageLoaderUtils_circle.MyDisplayImageOptions());
        // The label is written only when isLink is set; rows bound with it off keep whatever text
        // the layout or an earlier bind left in live_time.
        if(isLink){
            helper.setText(R.id.live_time,"下麦");
        }
    }

    /**
     * Changes only rows bound afterwards; rows already on screen keep their text until they are
     * bound again.
     */
    public void setType(boolean setIsLink){
        isLink = setIsLink;
    }
}
