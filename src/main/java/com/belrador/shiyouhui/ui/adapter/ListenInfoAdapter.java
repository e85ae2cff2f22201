/*
 * Binds ListenLessons items into listview_item rows, showing the title, whether the lesson is on
 * demand or live with its live time, a music or video icon and a tag badge. The third info line of
 * the shared layout is hidden.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ListenLessons;

import java.util.List;

public class ListenInfoAdapter extends ListViewBaseAdapter {
	class ViewHolder {
		TextView title;
		TextView listentype;
		TextView tag;
		TextView time;
		ImageView type;
	}
	public ListenInfoAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.listview_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.listentype = (TextView) convertView.findViewById(R.id.info1);
			holder.tag  = (TextView) convertView.findViewById(R.id.tag);
			holder.time = (TextView) convertView.findViewById(R.id.info2);
			// Hidden once at inflation; getView never shows it again, so recycled views keep it
			// hidden.
			convertView.findViewById(R.id.info3).setVisibility(View.GONE);
			holder.type = (ImageView) convertView.findViewById(R.id.resource_type);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Type 1 is labeled on demand and its time cleared. Any other type is labeled live and
		// shows the time with "T" replaced by a space, or the bare label when time is null.
		if(((ListenLessons)list.get(position)).type == 1){
			holder.listentype.setText("类型：点播");
			holder.time.setText("");
		}else{
			holder.listentype.setText("类型：直播");
			if(((ListenLessons)list.get(position)).time == null){
				holder.time.setText("直播时间：");
			}else{
				holder.time.setText("直播时间："+((ListenLessons)list.get(position)).time.replace("T", " "));
			}
		}
		// Only the exact string 音频 picks the music icon; any other value, null included, gets the
		// video icon.
		if("音频".equals(((ListenLessons)list.get(position)).resource_type)){
			holder.type.setBackgroundResource(R.drawable.icon_music);
		}else{
			holder.type.setBackgroundResource(R.drawable.icon_video);
		}
		// The badge appears only when live_operation_state is 1; INVISIBLE rather than GONE keeps
		// its space, so rows keep the same layout.
		if(((ListenLessons)list.get(position)).live_operation_state == 1){
			holder.tag.setVisibility(View.VISIBLE);
		}else{
			holder.tag.setVisibility(View.INVISIBLE);
		}
		holder.title.setText(((ListenLessons)list.get(position)).title);
		return convertView;
	}

}
