/*
 * Binds each activity record to an activity_item row as labelled strings for topic, organiser,
 * organisation scope, activity area, location and date range. Row views are found once per
 * inflated row, cached in a Holder stored as the view's tag, and rebound on reuse. Null organiser
 * and organisation address fields are replaced with empty strings on the record itself, so showing
 * a record changes it.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.AticivtyInfo;

import java.util.List;

public class ActivityInfoAdapter extends ListViewBaseAdapter<AticivtyInfo.ActivityInfoList> {

    public ActivityInfoAdapter(List<AticivtyInfo.ActivityInfoList> list, Context context) {
       super(list,context);
    }

    /**
     * Kept as a field but reassigned on every getView call, so it only refers to the row currently
     * being bound.
     */
    Holder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.activity_item, null);
            holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.range = (TextView) convertView.findViewById(R.id.range);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final AticivtyInfo.ActivityInfoList infoList=list.get(position);

        holder.title.setText("主题："+infoList.activity_title);
        // A null or empty organisation name list shows the unrestricted value instead.
        if (infoList.orgNames!=null&&!TextUtils.isEmpty(infoList.orgNames)){
            holder.org_rang.setText("机构范围："+infoList.orgNames);
        }else {
            holder.org_rang.setText("机构范围：不限");
        }
        holder.org_rang.setTag(infoList.id);

        if (infoList.activity_org_name==null){

            infoList.activity_org_name="";
        }
        holder.create_org.setText("组织单位："+infoList.activity_org_name);
        StringBuffer sb=new StringBuffer();
        sb.append("");
        // A null province shows only the label, and the unrestricted value shows as itself.
        // Otherwise province, city and town are joined, stopping before the first part that equals
        // the unrestricted value. A null city or town adds nothing, so province P with an
        // unrestricted city shows just P.
        if (infoList.location_province==null){

            holder.range.setText("活动范围：");

        }else if ("不限".equals(infoList.location_province)){

            holder.range.setText("活动范围：不限");
        }else {

            sb.append(infoList.location_province);

            if ("不限".equals(infoList.location_city)){

                holder.range.setText("活动范围："+sb.toString());
            }else {

                sb.append(infoList.location_city==null?"":infoList.location_city);
                if ("不限".equals(infoList.location_town)){

                    holder.range.setText("活动范围："+sb.toString());
                }else {

                    sb.append(infoList.location_town==null?"":infoList.location_town);
                    holder.range.setText("活动范围："+  sb.toString());
                }
            }

        }

        if (infoList.org_province==null){

            infoList.org_province="";
        }
        if (infoList.org_city==null){

            infoList.org_city="";
        }
        if (infoList.org_town==null){

            infoList.org_town="";
        }

        holder.location.setText("所在地区："+infoList.org_province+infoList.org_city+infoList.org_town);

        // Keeps the text before the first T of each timestamp, so a date-time value shows only its
        // date; start_time and end_time must be non-null.
        holder.time.setText("活动时间："+infoList.start_time.split("T")[0]+"~"+infoList.end_time.split("T")[0]);

        return convertView;
    }

    class Holder {
        TextView title;
        TextView create_org;
        TextView time;
        TextView location;
        TextView range;
        TextView org_rang;
    }

}
