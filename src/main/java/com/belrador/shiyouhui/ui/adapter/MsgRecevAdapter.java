/*
 * Binds user rows showing display_name, user_stag, mail and sex with a tick box, and tracks the
 * ticked users in selectedList, which callers read through getSelectedList. Clicks toggle
 * membership via checkItem, each bind redraws the tick from that list, and any data refresh
 * empties it.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo.BasicUserToList;
import com.belrador.shiyouhui.utils.TLog;

import java.util.ArrayList;
import java.util.List;

public class MsgRecevAdapter extends ListViewBaseAdapter<BasicUserToList>{

	/**
	 * Ticked users, held by reference; here a true tag on the check view means ticked, the reverse
	 * of MsgAdapter.
	 */
	private List<BasicUserToList> selectedList=new ArrayList<SharePersonInfo.BasicUserToList>();
	public MsgRecevAdapter(List<BasicUserToList> list,Context context) {
		super(list,context);

	}

	/**
	 * Returns the live list itself, so it changes as rows are ticked and is emptied by
	 * notifyDataSetChanged.
	 */
	public List<BasicUserToList> getSelectedList() {
		return selectedList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if(convertView==null){
			holder=new Holder();
			convertView=View.inflate(mContext,R.layout.msg_item, null);
			holder.check=(TextView) convertView.findViewById(R.id.check);
			holder.check.setTag(false);
			holder.sender=(TextView) convertView.findViewById(R.id.sender);
			holder.sender.setTag(position);
			holder.state=(TextView) convertView.findViewById(R.id.state);
			holder.type=(TextView) convertView.findViewById(R.id.type);

			holder.time=(TextView) convertView.findViewById(R.id.time);

			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		// Rebound on every call so recycled views toggle the current position
		holder.check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the tag and background depend on this branch; checkItem toggles by list
				// membership, so the two stay in step because each bind syncs the tag from
				// selectedList.
				if((boolean)v.getTag()){
					v.setBackgroundResource(R.drawable.unchosed);
					v.setTag(false);
					checkItem(position);

				}else{
					v.setBackgroundResource(R.drawable.chosed);
					checkItem(position);
					v.setTag(true);
				}

			}
		});
		BasicUserToList info=list.get(position);

		TLog.log("position="+position+"------iscontains="+selectedList.contains(info));
		// Writes the tag and background from selectedList so a recycled view does not keep another
		// user's tick.
		if(selectedList.contains(info)){
			holder.check.setBackgroundResource(R.drawable.chosed);
			holder.check.setTag(true);
		}else{
			holder.check.setBackgroundResource(R.drawable.unchosed);
			holder.check.setTag(false);
		}

		holder.sender.setText("昵    称："+info.display_name);
		holder.type.setText("尚课号："+info.user_stag);
		// A null mail shows as an empty value rather than the text null.
		holder.time.setText("邮    箱："+(info.mail==null?"":info.mail));
		// One text color for "男" and another for any other value, null included.
		if("男".equals(info.sex)){
			holder.state.setTextColor(Color.parseColor("#4E89EF"));
		}else{
			holder.state.setTextColor(Color.parseColor("#F075EC"));
		}
		holder.state.setText(info.sex);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after super, so every refresh drops all ticked users.
		selectedList.clear();
	}
	protected void checkItem(int position) {
		// Toggle: a ticked user is removed, otherwise added, so clicks never create duplicates.
		if (selectedList.contains(list.get(position))) {
			selectedList.remove(list.get(position));
		}else{
			selectedList.add(list.get(position));
		}
	}
	class Holder{
		TextView check;
		TextView sender;
		TextView type;
		TextView state;
		TextView time;
	}

}
