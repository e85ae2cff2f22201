/*
 * Shows CoordinationsInfo records as rows with name, time, content and an acceptance state. When
 * setIsFinish(true) is in effect, each row also shows the state and the deal buttons. Their accept
 * and refuse clicks call dealRecorder on the context with 1 or 2, so the context must be a
 * CoRecorderUI.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.ui.activity.detail.CoRecorderUI;
import com.belrador.shiyouhui.utils.TLog;

import java.util.List;

public class TextCoAdapter extends ListViewBaseAdapter<CoordinationsInfo> {
	private boolean isFinish;

	public TextCoAdapter(List<CoordinationsInfo> list, Context context) {
		super(list, context);
	}

	/**
	 * Read in getView, so it affects only rows bound after the call, such as after a
	 * notifyDataSetChanged.
	 */
	public void setIsFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CoordinationsInfo info = list
				.get(position);
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.text_co_recorder_item, null);
			holder.content = (CheckedTextView) convertView
					.findViewById(R.id.content);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.deal = (LinearLayout) convertView.findViewById(R.id.deal);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.get = (TextView) convertView.findViewById(R.id.get);
			holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Listeners are set on every bind so a recycled row acts on its current item; when not
		// finished the buttons are hidden but keep any old listener.
		if (isFinish) {
			holder.deal.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			holder.get.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TLog.log("info="+info.content);
					((CoRecorderUI) mContext).dealRecorder(info, 1);
				}
			});

			holder.refuse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TLog.log("info="+info.content);
					((CoRecorderUI) mContext).dealRecorder(info, 2);
				}
			});

		} else {
			holder.deal.setVisibility(View.GONE);
			holder.state.setVisibility(View.GONE);
		}

		holder.name.setText(info.display_name);
		// Turns a value like yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss.
		holder.time.setText(info.create_time.replace("T", " "));
		holder.content.setText(info.content);
		// is_accept 0 shows as pending, 1 as accepted, and any other value as refused.
		if (info.is_accept == 0) {
			holder.state.setText("状态：未处理");
		} else {
			if (list.get(position).is_accept == 1) {
				holder.state.setText("状态：采纳");
			} else {
				holder.state.setText("状态：拒绝");
			}
		}
		return convertView;
	}

	class Holder {
		TextView name;
		TextView time;
		CheckedTextView content;
		TextView get;
		TextView refuse;
		TextView state;
		LinearLayout deal;
	}
}
