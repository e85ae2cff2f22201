/*
 * Shows members of a prepared group as rows of four text columns: display name, sex, province and
 * mail. Rows reuse the friends_toptabs layout and take its first four children as the TextViews by
 * position. A ViewHolder stored in the row's tag keeps those views for recycled rows.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PreGroupMember;

import java.util.List;

public class PreGroupMemberAdapter extends ListViewBaseAdapter
{

	public PreGroupMemberAdapter(List list, Context context)
	{
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder=null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.friends_toptabs, null);
			// The white background is set only at inflation, because a recycled row keeps it.
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			// Children are read by index, so the layout must stay a LinearLayout whose first four
			// children are TextViews in this order.
			holder.name = (TextView) ((LinearLayout)convertView).getChildAt(0);
			holder.sex = (TextView) ((LinearLayout)convertView).getChildAt(1);
			holder.province = (TextView) ((LinearLayout)convertView).getChildAt(2);
			holder.mail = (TextView) ((LinearLayout)convertView).getChildAt(3);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		PreGroupMember.GroupUserTOBasicUserList info=(PreGroupMember.GroupUserTOBasicUserList) list.get(position);
        holder.name.setText(info.display_name);
        holder.sex.setText(info.sex);
        holder.province.setText(info.location_province);
        holder.mail.setText(info.mail);
		return convertView;
	}
	class ViewHolder
	{
		TextView name;
		TextView sex;
	    TextView province ;
	    TextView mail;

	}

}
