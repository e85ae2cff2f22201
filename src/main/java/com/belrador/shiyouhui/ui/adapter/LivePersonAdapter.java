/*
 * Binds each viewer in ListViewBaseAdapter's list to a picture and a name in the
 * normal_header_item layout. Recycled cells are reused through the Holder kept in their tag.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.LivePersonsInfo;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

/**
 * The viewers of a live lesson, side by side: picture and name.
 */
public class LivePersonAdapter extends ListViewBaseAdapter<LivePersonsInfo.ListenRecordInfo> {

	public LivePersonAdapter(List<LivePersonsInfo.ListenRecordInfo> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.normal_header_item, null);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.icon_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		LivePersonsInfo.ListenRecordInfo info = list.get(position);
		// Utils.getHeaderUri builds the picture address from the viewer's file_path, user_stag and
		// personPic. ImageLoader then loads it into the reused ImageView with the shared options
		// from ImageLoaderOptionUtils.
		ImageLoader.getInstance().displayImage(Utils.getHeaderUri(info.file_path, info.user_stag, info.personPic),
				holder.icon, ImageLoaderOptionUtils.options);
		// display_name is set as it is. A null name leaves the cell's text empty.
		holder.name.setText(info.display_name);
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView name;
	}
}
