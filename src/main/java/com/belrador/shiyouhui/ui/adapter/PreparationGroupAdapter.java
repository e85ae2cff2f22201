/*
 * Renders preparation groups in the shared listview_item layout: the group name in black, the
 * creator's display name and the owning organization's name. A ViewHolder kept in the row's tag
 * saves the view lookups for recycled rows.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.UserGroupTOList;

import java.util.List;

public class PreparationGroupAdapter extends ListViewBaseAdapter
{

	public PreparationGroupAdapter(List list, Context context)
	{
		super(list, context);
	}

	class ViewHolder
	{
		TextView title;
		TextView creater;
		TextView org;
		ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.listview_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.creater = (TextView) convertView.findViewById(R.id.info1);
			holder.org = (TextView) convertView.findViewById(R.id.info2);
			holder.icon=(ImageView) convertView.findViewById(R.id.resource_type);
			// The group icon is the same for every row, so it is set only when the row is first
			// inflated.
			holder.icon.setBackgroundResource(R.drawable.icon_group);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(((UserGroupTOList) list.get(position)).group_name);
		holder.title.setTextColor(Color.BLACK);
		holder.creater.setText("创建人：" + ((UserGroupTOList) list.get(position)).display_name);
		// A null org_name shows a fixed text saying the group belongs to no organization instead
		// of appending null.
		if (((UserGroupTOList) list.get(position)).org_name == null) holder.org.setText("所属机构：不属于任何机构");
		else holder.org.setText("所属机构：" + ((UserGroupTOList) list.get(position)).org_name);
		return convertView;
	}

}
