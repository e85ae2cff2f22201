/*
 * Binds each OrgPointsInfo.UserPoints entry to the shared listview_item layout, filling the title
 * with the organization name and info1 with the total points, and adding an inline icon when state
 * is 3.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgPointsInfo;

import java.util.List;

public class OrgPointAdapter extends ListViewBaseAdapter {

	public OrgPointAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.listview_item, null);

			// Hidden once at inflation; nothing else sets this view, so recycled rows keep it
			// hidden.
			convertView.findViewById(R.id.resource_type).setVisibility(
					View.GONE);
			holder.orgName = (TextView) convertView.findViewById(R.id.title);
			holder.sumpoints = (TextView) convertView.findViewById(R.id.info1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrgPointsInfo.UserPoints points = (OrgPointsInfo.UserPoints) list.get(position);
		// State 3 adds the authed_org icon: two spaces are appended after the label and the
		// ImageSpan covers exactly them, so with the 4-character label the span covers indexes 4
		// to 6, just before display_name.
		if (points.state == 3) {
			String s = "机构名：";
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(s);
			ImageSpan imageSpan = new ImageSpan(mContext,
					R.drawable.authed_org);
			stringBuilder.append("  ");
			stringBuilder.setSpan(imageSpan, s.length(), s.length()+2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(points.display_name);
			holder.orgName.setText(stringBuilder);
		} else {
			// setText with a plain string replaces any span left by a recycled state-3 row.
			holder.orgName.setText("机构名：" + points.display_name);
		}
		holder.sumpoints.setText("综合积分：" + points.sumPoint);
		return convertView;
	}

	class ViewHolder {
		TextView orgName;
		TextView sumpoints;
	}
}
