/*
 * Lists friends, each with a toggle image, and keeps the chosen FriendInfos in the public
 * selectedList. The image's tag records whether the next tap selects. Its click listener, set once
 * per inflated view, reads the position stored in the holder, so it acts on whichever row the
 * recycled view currently shows. getView redraws each toggle from selectedList, and the selectAll
 * and nonSelect flags then force the chosen or unchosen state on every row bound while they are
 * set.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.MyFriendInfo;

import java.util.ArrayList;
import java.util.List;

public class InviteAdapter extends ListViewBaseAdapter {
	/**
	 * Membership is tested with List.contains, so FriendInfos equality decides what counts as a
	 * duplicate.
	 */
	public List<MyFriendInfo.FriendInfos> selectedList = new ArrayList<MyFriendInfo.FriendInfos>();
	class ViewHolder {
		ImageView chose;
		TextView name;
		TextView sokeid;
		TextView time;
		/**
		 * Position the view is bound to now, updated on every getView so the listener created at
		 * inflation targets the current row.
		 */
		int position;
	}
	public InviteAdapter(List list, Context context) {
		super(list, context);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.invite_friendslist_item, null);
			final ViewHolder h = new ViewHolder();
			holder = h;
			holder.chose = (ImageView) convertView.findViewById(R.id.choose);
			// tag true means the item is not selected yet
			holder.chose.setTag(true);
			holder.chose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if((Boolean)v.getTag()){
						v.setBackgroundResource(R.drawable.chosed);
						v.setTag(false);
						addItem(h.position);
					}
					else{
						v.setBackgroundResource(R.drawable.unchosed);
						v.setTag(true);
						removeItem(h.position);
					}
				}
			});
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sokeid = (TextView) convertView.findViewById(R.id.sokeid);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;
		
		holder.name.setText(((MyFriendInfo.FriendInfos)list.get(position)).remark);
		holder.sokeid.setText(((MyFriendInfo.FriendInfos)list.get(position)).friend_stag);
		// Keeps only the date by cutting at "T", so a value shaped yyyy-MM-ddTHH:mm:ss shows as
		// yyyy-MM-dd.
		holder.time.setText(((MyFriendInfo.FriendInfos)list.get(position)).create_time.split("T")[0]);
		// Redraws the toggle from selectedList so a recycled view does not keep the previous row's
		// state.
		boolean chosen = selectedList.contains(list.get(position));
		holder.chose.setBackgroundResource(chosen ? R.drawable.chosed : R.drawable.unchosed);
		holder.chose.setTag(!chosen);
		// While the select-all flag is set, every bound row is forced to chosen and added; addItem
		// skips items already present, so repeated binds add nothing twice.
		if(selectedAll){
			holder.chose.setBackgroundResource(R.drawable.chosed);
			holder.chose.setTag(false);
			addItem(position);
		}
		if(nonselected){
			holder.chose.setBackgroundResource(R.drawable.unchosed);
			holder.chose.setTag(true);
			removeItem(position);
		}
		return convertView;
	}
	
	/**
	 * Removing an item that is not selected does nothing.
	 */
	protected void removeItem(int position) {
		if(selectedList.contains(list.get(position)))
			selectedList.remove(list.get(position));
		
	}
	/**
	 * The contains check keeps each friend in selectedList at most once.
	 */
	protected void addItem(int position) {
		if(!selectedList.contains(list.get(position)))
			selectedList.add((MyFriendInfo.FriendInfos) list.get(position));
	}
	private boolean selectedAll;
	private boolean nonselected;
	/**
	 * Adds every item up front, since rows that never scroll into view are never bound, then
	 * clears the opposite flag; with b false nothing is removed from selectedList.
	 */
	public void selectAll(boolean b) {
		selectedAll = b;
		if (b) {
			for (int i = 0; i < list.size(); i++)
				addItem(i);
		}
		notifyDataSetChanged();
		nonselected = false;
	}
	/**
	 * With b true it empties the whole selection; either way it clears the select-all flag after
	 * the refresh.
	 */
	public void nonSelect(boolean b) {
		nonselected = b;
		if (b)
			selectedList.clear();
		notifyDataSetChanged();
		selectedAll = false;
	}

}
