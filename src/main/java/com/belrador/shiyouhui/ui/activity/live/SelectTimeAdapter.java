/*
 * Binds time labels to rows and hides each row whose time slot the times list marks as
 * unavailable. checkTime must supply times before any row is bound. For each position, convert
 * works out an offset into times from the list's length. Where the mapped entry is 0, or falls
 * before the start of the list, select_all is hidden and sized 0×0. Otherwise it is restored, and
 * its background follows Constants.selectState.
 */
package com.belrador.shiyouhui.ui.activity.live;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.Constants;

import java.util.List;

public class SelectTimeAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Availability flags read by convert, where 0 means the slot is unavailable; null until
     * checkTime is called, yet convert dereferences it for every row.
     */
    private List<Integer> times;
    /**
     * Offset added to a row's position to find its entry in times; it is overwritten on every
     * bind, so no value carries from one row to the next.
     */
    private int selcetTime = 48 - 34;

    public SelectTimeAdapter(@LayoutRes int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        Log.i("sdada", "-------------");
        View all = helper.getView(R.id.select_all);
        // The holder is never recycled, so the 0×0 layout params given to a hidden row's
        // select_all view do not reach another row.
        helper.setIsRecyclable(false);
        helper.setText(R.id.select_time, item);
        helper.setTag(R.id.select_time, item);
        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
        RecyclerView.LayoutParams grayVG_RV = (RecyclerView.LayoutParams) all.getLayoutParams();
        helper.setGone(R.id.select_all, true);
        // The tag was set to item just above, so for a non-null item this test holds and the else
        // branch further down is not taken.
        if (item.equals(helper.getView(R.id.select_time).getTag())) {
            // With 48 or more entries the offset stays at 14, so position 0 reads times[14], and
            // with exactly 48 entries position 33 reads times[47].
            if (times.size() >= 48) {
                selcetTime = 14;
                if (times.get(helper.getPosition() + selcetTime) == 0) {
                    helper.setGone(R.id.select_all, false);
                    grayVG_RV.height = 0;
                    grayVG_RV.width = 0;
                    helper.setBackgroundRes(R.id.select_time, R.drawable.shape_unselect);
                } else {
                    helper.setGone(R.id.select_all, true);
                    grayVG_RV.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    grayVG_RV.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                    // Selection state is looked up by adapter position, not by the shifted times
                    // index.
                    if (Constants.selectState.get(helper.getPosition())) {
                        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_selectl);
                    } else {
                        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                    }
                }
            } else {
                // Below 48 entries the offset is size - 34, which keeps position 33 on the last
                // entry: with 40 entries the offset is 6 and position 0 reads times[6].
                selcetTime = 14 - (48 - times.size());
                if (times.size() >= 34) {
                    if (times.get(helper.getPosition() + selcetTime) == 0) {
                        helper.setGone(R.id.select_all, false);
                        grayVG_RV.height = 0;
                        grayVG_RV.width = 0;
                        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_unselect);
                    } else {
                        helper.setGone(R.id.select_all, true);
                        grayVG_RV.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        grayVG_RV.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                        if (Constants.selectState.get(helper.getPosition())) {
                            helper.setBackgroundRes(R.id.select_time, R.drawable.shape_selectl);
                        } else {
                            helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                        }
                    }
                } else if (times.size() < 34 && times.size() >= 2) {
                    // With 2 to 33 entries the offset is negative, so early positions point before
                    // the start of times and are hidden without indexing: with 20 entries the
                    // offset is -14, so positions 0 to 13 are hidden.
                    if (selcetTime + helper.getPosition() < 0) {
                        helper.setGone(R.id.select_all, false);
                        grayVG_RV.height = 0;
                        grayVG_RV.width = 0;
                        helper.setBackgroundRes(R.id.select_time, R.drawable.shape_unselect);
                    } else {
                        if (times.get(helper.getPosition() + selcetTime) == 0) {
                            helper.setGone(R.id.select_all, false);
                            grayVG_RV.height = 0;
                            grayVG_RV.width = 0;
                            helper.setBackgroundRes(R.id.select_time, R.drawable.shape_unselect);
                        } else {
                            helper.setGone(R.id.select_all, true);
                            grayVG_RV.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            grayVG_RV.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                            if (Constants.selectState.get(helper.getPosition())) {
                                helper.setBackgroundRes(R.id.select_time, R.drawable.shape_selectl);
                            } else {
                                helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
                            }
                        }
                    }
                } else {
                    // Fewer than 2 entries, including an empty list, hides every row.
                    helper.setGone(R.id.select_all, false);
                    grayVG_RV.height = 0;
                    grayVG_RV.width = 0;
                    helper.setBackgroundRes(R.id.select_time, R.drawable.shape_unselect);
                }
            }
        } else {
            helper.setGone(R.id.select_all, true);
            grayVG_RV.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            grayVG_RV.width = ViewGroup.LayoutParams.MATCH_PARENT;
            helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
            if (Constants.selectState.get(helper.getPosition())) {
                helper.setBackgroundRes(R.id.select_time, R.drawable.shape_selectl);
            } else {
                helper.setBackgroundRes(R.id.select_time, R.drawable.shape_normal);
            }
        }
        // Writes the edited size back so the 0×0 or wrap/match values take effect.
        all.setLayoutParams(grayVG_RV);
    }

    /**
     * Only replaces the list used by later binds; rows already shown are not refreshed here.
     */
    public void checkTime(List<Integer> time) {
        this.times = time;
    }
}
