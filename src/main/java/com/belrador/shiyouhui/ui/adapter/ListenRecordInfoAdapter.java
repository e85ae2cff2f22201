/*
 * Binds ListenRecords items into listview_item rows with title, on-demand or live label, a music
 * or video icon and, for live records, the listening time taken from create_time.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenRecordInfo;

import java.util.List;

public class ListenRecordInfoAdapter extends ListViewBaseAdapter {
	class ViewHolder {
		TextView title;
		TextView listentype;
		TextView time;
		ImageView type;
	}
	public ListenRecordInfoAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.listview_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.listentype = (TextView) convertView.findViewById(R.id.info1);
			holder.time = (TextView) convertView.findViewById(R.id.info2);
			holder.type = (ImageView) convertView.findViewById(R.id.resource_type);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Type 1 is labeled on demand with an empty time; any other type is labeled live and shows
		// create_time with "T" turned into a space, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd
		// HH:mm:ss.
		if(((ListenRecordInfo.ListenRecords)list.get(position)).type == 1){
			holder.listentype.setText("类型：点播");
			holder.time.setText("");
		}else{
			holder.listentype.setText("类型：直播");
			holder.time.setText("听课时间：" + ((ListenRecordInfo.ListenRecords)list.get(position)).create_time.replace("T", " "));
		}
		// Same icon rule as the lesson list: only 音频 selects the music icon, everything else the
		// video icon.
		if("音频".equals(((ListenRecordInfo.ListenRecords)list.get(position)).resource_type)){
			holder.type.setBackgroundResource(R.drawable.icon_music);
		}else{
			holder.type.setBackgroundResource(R.drawable.icon_video);
		}
		
		
		holder.title.setText(((ListenRecordInfo.ListenRecords)list.get(position)).title);
		return convertView;
	}

}
