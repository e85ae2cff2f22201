package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateLessonList;

import java.util.List;

/**
 * Rows of the lesson evaluation lists (all, mine, evaluated, recommended). A click is handled by
 * the list's owner, which opens EvaluateUI.
 */
public class EvaluateAdapter extends ListViewBaseAdapter<EvaluateLessonList> {

	/**
	 * Type codes 1 to 5, the same order as the lists' type filters.
	 */
	private static final String[] TYPES = { "", "集体备课", "二次备课", "说课案", "资源", "听课案" };

	public EvaluateAdapter(List<EvaluateLessonList> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.evaluate_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
			holder.create_name = (TextView) convertView.findViewById(R.id.create_name);
			holder.materail = (TextView) convertView.findViewById(R.id.materail);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		EvaluateLessonList info = list.get(position);
		holder.title.setText(info.title);
		holder.type.setText(info.type > 0 && info.type < TYPES.length ? TYPES[info.type] : "");
		holder.group_name.setText("评课组：" + (info.evaluate_group_name == null ? "无" : info.evaluate_group_name));
		holder.create_name.setText("发布人：" + (info.create_display_name == null ? "" : info.create_display_name));
		// Grade and subject are joined, a missing one is left out.
		holder.materail.setText((info.grade == null ? "" : info.grade) + (info.subject == null ? "" : info.subject));
		// Only the date part of the time is shown.
		holder.time.setText("发布时间：" + (info.create_time == null ? "" : info.create_time.split("T")[0]));
		return convertView;
	}

	class Holder {
		TextView title;
		TextView type;
		TextView group_name;
		TextView create_name;
		TextView materail;
		TextView time;
	}
}
