/*
 * Lists preparation entries in listview_item rows showing title, grade, subject and, unless verify
 * is set, a colored status badge. The public flag field chooses the rule: with flag set, state
 * alone decides; otherwise state, is_exceed and is_send are checked in turn. A null grade or
 * subject shows as empty text.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

public class PreparationInfoAdapter extends ListViewBaseAdapter
{
	public boolean flag, verify;

	public PreparationInfoAdapter(List list, Context context)
	{
		super(list, context);
	}

	class ViewHolder
	{
		TextView title;
		TextView state;
		TextView subject;
		TextView grade;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			TLog.log("mContext=" + mContext);
			convertView = View.inflate(mContext, R.layout.listview_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.state.setVisibility(View.VISIBLE);
			holder.grade = (TextView) convertView.findViewById(R.id.info2);
			// info1 is hidden here; grade goes into info2 and subject into info3.
			convertView.findViewById(R.id.info1).setVisibility(View.GONE);
			holder.subject = (TextView) convertView.findViewById(R.id.info3);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		CoordinaryInfoTOList info = (CoordinaryInfoTOList) list.get(position);
		holder.title.setText(info.co_title);
		holder.title.setTextColor(Color.BLACK);
		StringBuffer sb = new StringBuffer();
		// Writes the empty string back into the bean, so later reads of info.grade also see empty
		// instead of null.
		if (info.grade == null) info.grade = "";
		sb.append("年级：" + info.grade);
		holder.grade.setText(sb.toString());
		if (!verify)
		{
			if (flag)
			{
				// With flag set, state 0 shows in progress and 1 shows being organized, both
				// orange; any other value shows completed in green.
				if (((CoordinaryInfoTOList) list.get(position)).state == 0)
				{
					holder.state.setText("进行中");
					holder.state.setBackgroundColor(Color.parseColor("#f0ad4e"));
				} else if (((CoordinaryInfoTOList) list.get(position)).state == 1)
				{
					holder.state.setText("整理中");
					holder.state.setBackgroundColor(Color.parseColor("#f0ad4e"));
				} else
				{
					holder.state.setText("已完成");
					holder.state.setBackgroundColor(Color.parseColor("#339900"));
				}
			} else
			{
				// state >= 4 已完成
				if (((CoordinaryInfoTOList) list.get(position)).state >= 4)
				{
					holder.state.setText("已完成");
					holder.state.setBackgroundColor(Color.parseColor("#339900"));
				} else if (((CoordinaryInfoTOList) list.get(position)).is_exceed == 0)
				{
					// Reached only when state is below 4; is_exceed 0 wins over is_send, e.g.
					// state 2, is_exceed 0, is_send 1 shows expired, not unpublished.
					holder.state.setBackgroundColor(Color.parseColor("#333333"));
					holder.state.setText("已过期");
				} else if (((CoordinaryInfoTOList) list.get(position)).is_send == 1)
				{
					// is_send 1 shows unpublished in blue; every remaining case falls through to
					// in progress in orange.
					holder.state.setBackgroundColor(Color.parseColor("#00aeef"));
					holder.state.setText("未发布");
				} else
				{
					holder.state.setBackgroundColor(Color.parseColor("#f0ad4e"));
					holder.state.setText("进行中");
				}
			}
		}
		String subject ;
		if (info.subject == null) subject = "";
		else subject = info.subject;
		TLog.log("标题：" + info.co_title + "-------学科：" + subject + "|");
		// The subject cell gets a fixed width from Utils.dip2px(mContext, 150) on every bind.
		holder.subject.setWidth(Utils.dip2px(mContext, 150));
		holder.subject.setText("学科：" + subject);
		TLog.log("width=" + holder.subject.getWidth());

		return convertView;
	}

}
