/*
 * Lists coordination records with the submitter's name, creation time and acceptance state, and
 * shows the state and action controls only when isFinish is set. The context passed in must be a
 * CoRecorderUI, because the click handlers cast it and call dealRecorder with the record and 1 for
 * accept or 2 for refuse.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.ui.activity.detail.CoRecorderUI;

import java.util.List;

public class AudioCoAdapter extends ListViewBaseAdapter<CoordinationsInfo> {
	
	/**
	 * Decides whether the state and action views are shown; each row picks it up the next time
	 * getView runs for it.
	 */
	private boolean isFinish;
	public AudioCoAdapter(List<CoordinationsInfo> list, Context context) {
		super(list, context);
	}
	
	public void setIsFinish(boolean isFinish){
		this.isFinish=isFinish;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CoordinationsInfo info=list.get(position);
		Holder holder = null;
		if (convertView == null) {
			holder=new Holder();
			convertView=View.inflate(mContext, R.layout.audio_co_recorder_item, null);
			holder.pic=(ImageView) convertView.findViewById(R.id.pic);
			// The icon is set once, when the row is inflated, since it is the same for every
			// record.
			holder.pic.setBackgroundResource(R.drawable.icon_music);
			holder.name=(TextView) convertView.findViewById(R.id.name);
			holder.time=(TextView) convertView.findViewById(R.id.time);
			holder.deal=(LinearLayout) convertView.findViewById(R.id.deal);
			holder.state=(TextView) convertView.findViewById(R.id.state);
			holder.get=(TextView) convertView.findViewById(R.id.get);
			holder.refuse=(TextView) convertView.findViewById(R.id.refuse);
			convertView.setTag(holder);
		}else {
			holder=(Holder) convertView.getTag();
		}
		holder.name.setText(info.display_name);
		holder.time.setText(info.create_time.replace("T", " "));
		// 0 means not yet handled and 1 accepted; any other value is shown as refused.
		if (info.is_accept==0) {
			holder.state.setText("状态：未处理");
		}else if (info.is_accept==1) {
			holder.state.setText("状态：采纳");
		}else {
			holder.state.setText("状态：拒绝");
		}
		if (isFinish) {
			holder.deal.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			// Listeners are set again on each bind so that a reused row acts on the record it now
			// shows.
			holder.get.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((CoRecorderUI)mContext).dealRecorder(info, 1);
				}
			});
			holder.refuse.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((CoRecorderUI)mContext).dealRecorder(info, 2);
				}
			});
		}else {
			holder.state.setVisibility(View.GONE);
			holder.deal.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class Holder{
		ImageView pic;
		TextView name;
		TextView time;
		LinearLayout deal;
		TextView state;
		TextView get;
		TextView refuse;
	}
	
}
