/*
 * Shows CoordinationsInfo records as rows with a video icon, name, time and acceptance state,
 * reusing the audio record row layout. When setIsFinish(true) is in effect, the state and deal
 * buttons are shown. Accept or refuse then calls dealRecorder on the context with 1 or 2, which
 * requires the context to be a CoRecorderUI.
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

public class VideoCoAdapter extends ListViewBaseAdapter<CoordinationsInfo>{
	private boolean isFinish;
	public VideoCoAdapter(List<CoordinationsInfo> list, Context context) {
		super(list, context);
	}
	
	public void setIsFinish(boolean isFinish){
		this.isFinish = isFinish;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CoordinationsInfo info = list.get(position);
		Holder holder=null;
		if(convertView==null){
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.audio_co_recorder_item, null);
			holder.pic = (ImageView)convertView.findViewById(R.id.pic);
			// Every row shows the same icon, so it is set only once, when the row is inflated.
			holder.pic.setBackgroundResource(R.drawable.icon_video);
			holder.name  = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.deal = (LinearLayout) convertView.findViewById(R.id.deal);
			holder.state = (TextView)convertView.findViewById(R.id.state);
			holder.get = (TextView)convertView.findViewById(R.id.get);
			holder.refuse = (TextView)convertView.findViewById(R.id.refuse);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		holder.name.setText(info.display_name);
		// Replaces the T in a value like yyyy-MM-ddTHH:mm:ss with a space.
		holder.time.setText(info.create_time.replace("T", " "));
		// is_accept 0 shows as pending, 1 as accepted, and any other value as refused.
		if(info.is_accept == 0){
			holder.state.setText("状态：未处理");
		}else{
			if(info.is_accept == 1){
				holder.state.setText("状态：采纳");
			}else{
				holder.state.setText("状态：拒绝");
			}
		}
		
		// Listeners are bound again on each call so a recycled row acts on its current item; when
		// not finished the buttons are only hidden.
		if(isFinish){
			holder.deal.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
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
			
		}else{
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
		TextView get;
		TextView refuse;
		TextView state;
	}

}
