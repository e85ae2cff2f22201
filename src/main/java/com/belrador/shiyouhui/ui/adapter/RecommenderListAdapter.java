/*
 * Renders rows of recommended users, showing an avatar, name, user number, sex icon, location,
 * birth date and an optional red-packet amount. The flag passed at construction changes each row.
 * With flag 1 a "second" button opens RecommendListUI for that user. With flag 3 the recommender's
 * number is shown. With any other value the second button is hidden.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.RecommendedListInfo;
import com.belrador.shiyouhui.ui.activity.detail.RecommendListUI;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

public class RecommenderListAdapter extends
		ListViewBaseAdapter<RecommendedListInfo.BasicUser> {
	/**
	 * The flag is fixed for the adapter's lifetime, which is why visibility set at inflation stays
	 * correct for recycled rows.
	 */
	private int flag;

	public RecommenderListAdapter(List<RecommendedListInfo.BasicUser> list, Context mContext,
			int flag) {
		super(list, mContext);
		this.flag = flag;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.recommender_list_item,
					null);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sokeid = (TextView) convertView.findViewById(R.id.sokeid);
			holder.red_pack = (TextView) convertView
					.findViewById(R.id.red_pack);
			holder.birth = (TextView) convertView.findViewById(R.id.birth);
			holder.local = (TextView) convertView.findViewById(R.id.local);
			holder.second = (TextView) convertView.findViewById(R.id.second);
			holder.recommend = (TextView) convertView
					.findViewById(R.id.recommend);
			if (flag != 1) {
				holder.second.setVisibility(View.GONE);
			}
			if(flag==3){
				holder.recommend.setVisibility(View.VISIBLE);
			}

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final RecommendedListInfo.BasicUser user = list.get(position);
		// The listener is attached only when flag is 1, because the second button is GONE for
		// every other flag.
		if (flag == 1) {
			holder.second.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, RecommendListUI.class);
					intent.putExtra("user_stag", user.user_stag);
					mContext.startActivity(intent);
				}
			});
		}
		ImageLoader.getInstance().displayImage(
				Utils.getHeaderUri(user.file_path, user.user_stag,
						user.personPic), holder.iv);
		// The GONE branch is needed so a recycled row does not keep a previous user's red packet.
		if (user.newsValue > 0) {
			holder.red_pack.setVisibility(View.VISIBLE);
			holder.red_pack.setText("推荐红包：" + user.newsValue + "元");
		} else {
			holder.red_pack.setVisibility(View.GONE);
		}
		String display_name = user.display_name;
		// For example, a display_name of "abc" with a real_name of "xyz" shows as "abc(xyz)".
		if (user.real_name != null) {
			display_name += "(" + user.real_name + ")";
		}
		holder.name.setText(display_name);
		holder.sokeid.setText("尚课号：" + user.user_stag);
		if ("女".equals(user.sex)) {
			holder.sex.setVisibility(View.VISIBLE);
			holder.sex.setBackgroundResource(R.drawable.women);
		} else if ("男".equals(user.sex)) {
			holder.sex.setVisibility(View.VISIBLE);
			holder.sex.setBackgroundResource(R.drawable.man);
		} else {
			holder.sex.setVisibility(View.INVISIBLE);
		}
		// Location is built from province, city and town, stopping at the first level that is null
		// or "不限". For example, province A, city B and a town of "不限" gives "所在地：AB".
		if ("不限".equals(user.location_province)
				|| user.location_province == null) {
			holder.local.setText("所在地：" + "未知");
		} else {
			if ("不限".equals(user.location_city) || user.location_city == null) {
				holder.local.setText("所在地："
						+ user.location_province);
			} else {
				if ("不限".equals(user.location_town)
						| user.location_town == null) {
					holder.local.setText("所在地："
							+ user.location_province + user.location_city);
				} else {
					holder.local.setText("所在地："
							+ user.location_province + user.location_city
							+ user.location_town);
				}
			}
		}
		// Only the text before the first "T" is kept, so a timestamp keeps just its date part. A
		// null birth date shows an empty value.
		holder.birth.setText("出生年月："
				+ (user.birth_date == null ? "" : user.birth_date.split("T")[0]));
		if(flag==3){
			holder.recommend.setText("推荐人尚课号："+user.recommendor_id);
		}
		return convertView;
	}

	class Holder {
		ImageView iv;
		ImageView sex;
		TextView name;
		TextView sokeid;
		TextView red_pack;
		TextView birth;
		TextView local;
		TextView second;
		TextView recommend;
	}

}
