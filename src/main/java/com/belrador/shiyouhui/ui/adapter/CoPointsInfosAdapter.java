/*
 * Renders one row per member's scores from the base adapter's list, showing the display name and
 * three marks. Each row is inflated once, and its four text children are cached in a ViewHolder
 * stored as the view tag, so a recycled row only has its text rebound. Any negative mark is shown
 * as a slash instead of a number.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ReviewCoInfo;

import java.util.List;

/**
 * 打分的详细列表
 *
 */
public class CoPointsInfosAdapter extends ListViewBaseAdapter{

	public CoPointsInfosAdapter(List list, Context mContext) {
		super(list, mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			// The inflated root must be a LinearLayout whose first four children are TextViews, in
			// the order name, first mark, coordination mark, end mark, or the casts below throw.
			convertView = View.inflate(mContext, R.layout.friends_toptabs, null);
			
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			
			holder.name = (TextView)((LinearLayout)convertView).getChildAt(0);
			holder.first_mark = (TextView)((LinearLayout)convertView).getChildAt(1);
			holder.coor_mark = (TextView)((LinearLayout)convertView).getChildAt(2);
			holder.end_mark = (TextView)((LinearLayout)convertView).getChildAt(3);
			
			holder.first_mark.setTextSize(10F);
			holder.coor_mark.setTextSize(10F);
			holder.name.setTextSize(10F);
			holder.end_mark.setTextSize(10F);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The list is untyped, so every item must be a CoordinaryUserTOBasicUserList or this cast
		// throws.
		ReviewCoInfo.CoordinaryUserTOBasicUserList member = (ReviewCoInfo.CoordinaryUserTOBasicUserList) this.list.get(position);
		
		holder.name.setText(member.display_name);
		if (member.pre_mark < 0.0) {
			holder.first_mark.setText("/");
		}
		else{
			holder.first_mark.setText(member.pre_mark+"");
		}
		
		if (member.verify_mark < 0.0) {
			holder.end_mark.setText("/");
		}
		else{
			holder.end_mark.setText(member.verify_mark+"");
		}
		
		// The coordination column shows the sum of the modify and revise marks, so 2.5 and 1.0
		// show 3.5, while -1.0 and 0.0 give -1.0 and show a slash.
		double modify_mark = member.member_mark_modify + member.member_mark_revise;
		if (modify_mark < 0.0) {
			holder.coor_mark.setText("/");
		}
		else{
			holder.coor_mark.setText(modify_mark+"");
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView name; // 成员名字
		TextView coor_mark; // 成员协调分
		TextView end_mark;  // 最终评课分
		TextView first_mark; // 混合评课分
	}
	
}
