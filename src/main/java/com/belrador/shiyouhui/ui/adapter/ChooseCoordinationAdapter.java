/*
 * Flattens lesson groups and their members into one list of three row kinds: a group header, one
 * row per member except the signed-in user, and a footer spinner that picks the group's master
 * critic. getCount and getItem walk the same layout, so a change to one must be made to the other,
 * and getItemViewType tells rows apart by the class of the item. Member taps collect keys in the
 * public msgs list and spinner picks go into the public all_ps map. When byPlan is set the list
 * reports no rows.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.LaunchPreparationInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCoordinationAdapter extends BaseAdapter {

	private List<LaunchPreparationInfo.GroupUserList> groupUserLists;
	private List<LaunchPreparationInfo.Lessongroup> lessongroup;
	/**
	 * Index-aligned with lessongroup: member list i belongs to the group at lessongroup.get(i).
	 */
	private List<List<LaunchPreparationInfo.GroupUserList>> groupUserListList;

	/**
	 * Chosen members, each stored as user_stag=group_id, so one user chosen in two groups gives
	 * two entries.
	 */
	public List<String> msgs = new ArrayList<>();
	/**
	 * Maps a group id followed by masterCritic to the user_stag picked in that group's spinner.
	 */
	public Map<String, String> all_ps = new HashMap<>();

	private Context mContext;
	private LaunchPreparationInfo info;

	public ChooseCoordinationAdapter(LaunchPreparationInfo info, Context context) {
		this.info = info;
		groupUserListList = info.groupUserListList;
		lessongroup = info.lessongroup;
		this.mContext = context;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Members give type 0, group headers type 1, and the Integer group index returned by
		// getItem gives type 2.
		return getItem(position) instanceof LaunchPreparationInfo.GroupUserList ? 0
				: getItem(position) instanceof LaunchPreparationInfo.Lessongroup ? 1 : 2;
	}

	@Override
	public int getCount() {
		int count = 0;
		// Each group adds a header and a footer to its members, minus any member matching the
		// signed-in user, so groups [A, me, B] and [C] give 4 + 3 = 7 rows.
		if (!byPlan) {
			for (List<LaunchPreparationInfo.GroupUserList> userlist : groupUserListList) {
				count += userlist.size() + 2;
				for (LaunchPreparationInfo.GroupUserList groupUserList : userlist) {
					if (groupUserList.user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
						--count;
					}
				}
			}
		}
		if (byPlan) {
			count = 0;
		}
		return count;
	}
	private boolean byPlan;

	public void setFlag(boolean flag) {
		byPlan = flag;
	}

	@Override
	public Object getItem(int position) {
		int index = 0;
		int groupIndex = 0;
		Object result = null;
		// Walks the groups in order, moving index past the header, each shown member and the
		// footer; an entry for the signed-in user steps index back, so it takes no position. With
		// [A, me, B] and [C], position 2 is B, position 3 returns Integer 0, and position 4 is the
		// second header.
		for (List<LaunchPreparationInfo.GroupUserList> userlist : groupUserListList) {

			if (position == index) {
				result = lessongroup.get(groupIndex);
				return result;
			}
			++index;

			for (LaunchPreparationInfo.GroupUserList list : userlist) {
				result = list;
				if (list.user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
					--index;
				}

				if (position != index) {
					++index;
					continue;
				}else {
					return result;
				}
			}
			if (position == index) {
				result = groupIndex;
				return result;
			}

			++index;
			++groupIndex;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == 0) {
			Holder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listview_item, null);
				holder = new Holder();
				holder.select = (ImageView) convertView.findViewById(R.id.choose);
				holder.select.setVisibility(View.VISIBLE);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
				convertView.findViewById(R.id.info1).setVisibility(View.GONE);
				convertView.findViewById(R.id.info2).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final LaunchPreparationInfo.GroupUserList userList = (LaunchPreparationInfo.GroupUserList) getItem(position);
			setBackground(holder.select, msgs.contains(userList.user_stag + "=" + userList.group_id));
			holder.name.setText(userList.display_name);
			holder.select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (msgs.contains(userList.user_stag + "=" + userList.group_id)) {
						msgs.remove(userList.user_stag + "=" + userList.group_id);
						v.setBackgroundResource(R.drawable.unchosed);
					} else {
						msgs.add(userList.user_stag + "=" + userList.group_id);
						v.setBackgroundResource(R.drawable.chosed);
					}
				}
			});
		} else if (type == 1) {
			// Header and footer rows build a new view on every call instead of reusing
			// convertView.
			TextView textView = new TextView(mContext);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(Utils.dip2px(mContext, 8), 0, 0, 0);
			textView.setBackgroundColor(Color.parseColor("#429BDD"));
			convertView = textView;
			((TextView) convertView).setText("备课组：" + ((LaunchPreparationInfo.Lessongroup) getItem(position)).group_name);
		} else {
			View sp = View.inflate(mContext, R.layout.all_p_item, null);
			Spinner all_p = (Spinner) sp.findViewById(R.id.spinner);
			// Unlike the member rows, the footer spinner lists every member of the group, the
			// signed-in user included.
			final List<LaunchPreparationInfo.GroupUserList> users = groupUserListList.get((int) getItem(position));
			String[] names = new String[users.size()];
			int default_mas_pos = 0;
			for (int i = 0; i < names.length; i++) {
				names[i] = users.get(i).display_name;
				// The default pick is the group's creator, or the first member if the creator is
				// not in the list.
				if (users.get(i).user_stag.equals(lessongroup.get((int) getItem(position)).create_user_stag)) {
					default_mas_pos = i;
				}
			}
			all_p.setAdapter(new ArrayAdapter(mContext, R.layout.textview_normal, names));
			all_p.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// getItem(position) is worked out again from the captured row position each
					// time a pick is made.
					all_ps.put(lessongroup.get((int) getItem(position)).id + "masterCritic", users.get(pos).user_stag);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			all_p.setSelection(default_mas_pos);
			convertView = sp;
		}
		// In plan mode getView returns null, matching the count of 0 that getCount gives then.
		if (byPlan) {
			convertView = null;
		}
		return convertView;
	}

	private void setBackground(ImageView view, boolean b) {
		if (b) {
			view.setBackgroundResource(R.drawable.chosed);
		} else {
			view.setBackgroundResource(R.drawable.unchosed);
		}
	}

	class Holder {
		ImageView select;
		TextView name;
	}
}
