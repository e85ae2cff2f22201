/*
 * Shows each listening record in ListViewBaseAdapter's shared list as one row with a start time,
 * an end time and a cost. getView inflates a row only when no recycled view is passed in. It keeps
 * the looked-up text views in a Holder stored in the row's tag, so rebinding a reused row needs no
 * further view lookups.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenRecordDetailInfo;

import java.util.List;

/**
 * The single listenings of one listened lesson: when each began and ended and what it cost.
 */
public class ListenRecordDetailAdapter extends ListViewBaseAdapter<ListenRecordDetailInfo.ListenRecordsInfo> {

	public ListenRecordDetailAdapter(List<ListenRecordDetailInfo.ListenRecordsInfo> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.listen_record_detail_item, null);
			holder = new Holder();
			holder.start_time = (TextView) convertView.findViewById(R.id.start_time);
			holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
			holder.tokens = (TextView) convertView.findViewById(R.id.tokens);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ListenRecordDetailInfo.ListenRecordsInfo info = list.get(position);
		// Every T in the time becomes a space, so a date-T-time text reads as a date followed by a
		// time. A null time shows only the label.
		holder.start_time.setText("开始时间：" + (info.start_time == null ? "" : info.start_time.replace("T", " ")));
		holder.end_time.setText("结束时间：" + (info.end_time == null ? "" : info.end_time.replace("T", " ")));
		// tokens is boxed and null when nothing was charged.
		holder.tokens.setText("花费(元)：" + (info.tokens == null ? "0" : info.tokens.toString()));
		return convertView;
	}

	class Holder {
		TextView start_time;
		TextView end_time;
		TextView tokens;
	}
}
