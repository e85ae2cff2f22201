/*
 * Binds each friend row: the name, with the remark in brackets when present, the friend_stag
 * number, and a selected or unselected icon chosen from the shared Constants.selectFriend map.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.Constants;

import java.util.List;

public class InformFriendAdapter extends BaseQuickAdapter<InformFriendBean.FriendInfosBean, BaseViewHolder> {
    public InformFriendAdapter(@LayoutRes int layoutResId, @Nullable List<InformFriendBean.FriendInfosBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, InformFriendBean.FriendInfosBean item) {
        // 尚课号  remark 可能有为null的值
        helper.setText(R.id.ad_inform_name, item.remark == null ? item.display_name : item.display_name + "(" + item.remark + ")");
        helper.setText(R.id.ad_inform_sokeNo, "尚课号：" + item.friend_stag);
        // Reads the selection from the shared map on every bind, so rows that are rebound after
        // paging show choices made earlier, including ones made before this screen opened.
        if (Constants.selectFriend.containsKey(item.friend_stag))
            helper.setImageResource(R.id.iv_state, R.drawable.xuanzhong);
        else
            helper.setImageResource(R.id.iv_state, R.drawable.weixuanzhong);
    }
}
