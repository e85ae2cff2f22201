/*
 * Binds organization entries to rows of the shared listview_item layout, reusing recycled rows
 * through a ViewHolder kept in the row's tag. Each row shows the organization name, with a
 * certified icon in front when state is 2. It also shows the creator's display name unless the
 * public manage flag is set, and the organization number.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;

import java.util.List;

public class OrginazitionListAdapter extends ListViewBaseAdapter
{

	/**
	 * Read on every getView call, so its value when rows are bound decides whether the creator
	 * line is shown or hidden.
	 */
	public boolean manage;
	public OrginazitionListAdapter(List list, Context context)
	{
		super(list, context);
	}

	class ViewHolder
	{
		TextView title ;
		TextView creater;
		TextView no;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder= null;
		if (convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.listview_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.creater = (TextView) convertView.findViewById(R.id.info1);

			holder.no = (TextView) convertView.findViewById(R.id.info2);
			// The type icon is hidden once, when the row is inflated, because organization rows
			// never show it.
			convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);


			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		OrgnazitionInfo.OrgInfoToList info = (OrgnazitionInfo.OrgInfoToList) list.get(position);
		if (info.state == 2) {
			// prefix the name with the certified-organization icon
			SpannableStringBuilder ss = new SpannableStringBuilder("  ");
			ImageSpan span = new ImageSpan(mContext, R.drawable.authed_org);
			// The span covers the two placeholder spaces (indices 0 to 2), so the icon replaces
			// them and the name appended next follows it.
			ss.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.append(info.org_name);
			holder.title.setText(ss);
		}
		else
			holder.title.setText(info.org_name);
		if (manage)
		{
			holder.creater.setVisibility(View.GONE);
		} else
		{
			holder.creater.setText("创建人：" + info.display_name);
		}
		holder.no.setText("机构编号:" + info.org_no);
		return convertView;
	}
}
