/*
 * Binds each notice in ListViewBaseAdapter's list to a row with a title and a date. Recycled rows
 * are reused through the Holder kept in their tag.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgNoticesInfo;

import java.util.List;

/**
 * An organization's notices: title and date. A click is handled by the list's owner.
 */
public class OrgNoticeAdapter extends ListViewBaseAdapter<OrgNoticesInfo.OrgNotices> {

	public OrgNoticeAdapter(List<OrgNoticesInfo.OrgNotices> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.org_notice_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		OrgNoticesInfo.OrgNotices notice = list.get(position);
		// The title is set as it is. The date below is the text before the first T, or the whole
		// text when there is no T. It is empty when create_time is null.
		holder.title.setText(notice.title);
		// Only the date part is shown.
		holder.time.setText(notice.create_time == null ? "" : notice.create_time.split("T")[0]);
		return convertView;
	}

	class Holder {
		TextView title;
		TextView time;
	}
}
