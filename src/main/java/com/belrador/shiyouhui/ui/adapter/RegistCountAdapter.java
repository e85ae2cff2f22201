/*
 * Binds each area (or organization) count in ListViewBaseAdapter's list to a row of two texts.
 * Recycled rows are reused through the Holder kept in their tag.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.RegistCountInfo;

import java.util.List;

/**
 * Registered users per area (or per organization), in the two columns 地区 and 人数.
 */
public class RegistCountAdapter extends ListViewBaseAdapter<RegistCountInfo.DetailUserList> {

	public RegistCountAdapter(List<RegistCountInfo.DetailUserList> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.regist_count_list_item, null);
			holder = new Holder();
			holder.location = (TextView) convertView.findViewById(R.id.location);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		RegistCountInfo.DetailUserList info = list.get(position);
		holder.location.setText(info.location);
		// The count is turned into text first, because a number passed straight to setText would
		// be read as a string resource id.
		holder.count.setText(info.count + "");
		return convertView;
	}

	class Holder {
		TextView location;
		TextView count;
	}
}
