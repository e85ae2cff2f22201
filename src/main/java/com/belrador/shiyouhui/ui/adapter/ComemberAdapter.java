/*
 * Lists member names as single text rows and colours each row by its position: the first row is
 * black, the next two are blue, and every later row is blue or black according to flags. A
 * recycled row keeps its TextView as the view tag.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrador.shiyouhui.R;

/**
 * 成员列表适配器，前三项颜色固定，其余成员按标记显示为蓝色或黑色
 *
 */
public class ComemberAdapter extends BaseAdapter {

	private Context context;
	private boolean[] flags;
	private String[] names;

	/**
	 * 
	 * @param context 
	 * @param names 成员名字
	 * @param flags 从第四项起各成员是否显示为蓝色
	 */
	public ComemberAdapter(Context context,String[] names,boolean[] flags) {
		this.names = names;
		this.context = context;
		this.flags=flags;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view ;
		if (convertView==null) {
			convertView =View.inflate(context, R.layout.textview_normal, null);
			view = (TextView) convertView.findViewById(R.id.tab);
			convertView.setTag(view);
		}else{
			view = (TextView) convertView.getTag();
		}
		view.setText(names[position]);
		if (position>0) {

			if (position==1) {
				view.setTextColor(Color.BLUE);
			} else if(position==2){
				view.setTextColor(Color.BLUE);
			} else {
				// flags is indexed from the fourth row, so flags[0] colours position 3, and flags
				// needs at least names.length - 3 entries or this index throws.
				view.setTextColor(flags[position-3]?Color.BLUE:Color.BLACK);
			}

		} else {
			view.setTextColor(Color.BLACK);
		}
		return convertView;
	}

}
