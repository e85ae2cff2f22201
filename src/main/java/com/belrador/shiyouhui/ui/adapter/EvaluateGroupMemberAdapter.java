/*
 * Shows each group member as a row with a name and a role label, reusing row views through a
 * tag-held Holder. member_type 0 maps to 评审人 and 1 to 管理员.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.EvaluateGroupMembersInfo.EvaluateGroupMembers;

import java.util.List;

public class EvaluateGroupMemberAdapter extends ListViewBaseAdapter {



	public EvaluateGroupMemberAdapter(List list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holer;
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.evaluate_members_item, null);
			holer = new Holder();
			holer.name = (TextView) convertView.findViewById(R.id.name);
			holer.role = (TextView) convertView.findViewById(R.id.role);
			convertView.setTag(holer);
		}else{
			holer = (Holder) convertView.getTag();
		}
		// A member_type other than 0 or 1 leaves role null, and TextView.setText(null) then shows
		// empty text instead of keeping a recycled row's old label.
		String role = null;
		switch (((EvaluateGroupMembers)list.get(position)).member_type) {
		case 0:
			role = "评审人";
			break;
		case 1:
			role = "管理员";
			break;
		}
		// The list must hold EvaluateGroupMembers items; any other element type fails this cast.
		holer.name.setText(((EvaluateGroupMembers)list.get(position)).display_name);
		holer.role.setText(role);
		return convertView;
	}
	class Holder{
		TextView name,role;
	}
}
