/*
 * Binds child-organisation records to rows that show the name, address, creator and a two-line
 * creation time. The four TextViews are taken by child position from the inflated LinearLayout.
 * Organisations whose state is 3 get a badge image before the name.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ChildOrgInfos;

import java.util.List;

public class ChildOrgAdapter extends ListViewBaseAdapter {
	
	public ChildOrgAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.friends_toptabs, null);
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			// Relies on friends_toptabs having a LinearLayout root whose first four children are
			// TextViews in this order.
			holder.org_name = (TextView) ((LinearLayout) convertView).getChildAt(0);
			holder.local = (TextView) ((LinearLayout) convertView).getChildAt(1);
			holder.builder = (TextView) ((LinearLayout) convertView).getChildAt(2);
			holder.time = (TextView) ((LinearLayout) convertView).getChildAt(3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChildOrgInfos info=(ChildOrgInfos) list.get(position);
		if (info.state==3) {
			// An ImageSpan over characters 0 to 2 replaces the two placeholder spaces with the
			// authed_org image, putting the badge in front of the name.
			SpannableStringBuilder stringBuilder=new SpannableStringBuilder("  ");
			stringBuilder.append(info.org_name);
			ImageSpan imageSpan=new ImageSpan(mContext, R.drawable.authed_org);
			stringBuilder.setSpan(imageSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.org_name.setText(stringBuilder);
		}else {
			holder.org_name.setText(info.org_name);
		}
		holder.local.setText(info.org_province+info.org_city+info.org_town);
		holder.builder.setText(info.display_name);
		// Splits at T into the date and the time, shown on two lines; a value without a T gives
		// one element, and time[1] then throws.
		String[] time=info.create_time.split("T");
		holder.time.setText(time[0]+"\n"+time[1]);
		return convertView;
	}

	class ViewHolder {
		TextView org_name;
		TextView local;
		TextView builder;
		TextView time;
	}
}
