/*
 * Lists collaboration records as rows with a thumbnail, the submitter's name, the creation time
 * and an acceptance state, and lets the user enlarge a picture or accept or refuse a record. The
 * constructor builds one full-screen popup holding a single ImageView. Each row's thumbnail click
 * loads that row's image into this shared view and shows the popup. After setIsFinish(true), rows
 * show the state text and the accept and refuse controls, which call dealRecorder on the hosting
 * CoRecorderUI.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinationsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.detail.CoRecorderUI;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

public class PicCoAdapter extends ListViewBaseAdapter<CoordinationsInfo>
{
	/**
	 * Shared by all rows, so only one enlarged image exists at a time and each click replaces the
	 * previous one.
	 */
	private ImageView imageView;
	private PopupWindow popupWindow;
	private boolean isFinish;
	public PicCoAdapter(List<CoordinationsInfo> list, Context context)
	{
		super(list, context);
		FrameLayout layout = (FrameLayout) View.inflate(context, R.layout.photo_view, null);
		imageView = (ImageView) layout.findViewById(R.id.write);
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Sized to the default display's width and height so the popup covers the whole screen.
		popupWindow = new PopupWindow(layout, manager.getDefaultDisplay().getWidth(), manager.getDefaultDisplay().getHeight());
		// The popup takes focus and touches, and is not set to react to touches outside it.
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setClippingEnabled(false);
		popupWindow.setOutsideTouchable(false);
	}
	/**
	 * Read on each getView, so rows already on screen only change when they are next bound.
	 */
	public void setIsFinish(boolean isFinish)
	{
		this.isFinish = isFinish;
	}
	@Override
	public View getView(final int position, View convertView,final ViewGroup parent)
	{
		//listview重复利用convertView(item的视图)
		final CoordinationsInfo info = list.get(position);
		Holder holder = null;
		if(convertView == null){
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.pic_co_recorder_item, null);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.deal = (LinearLayout) convertView.findViewById(R.id.deal);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.get = (TextView) convertView.findViewById(R.id.get);
			holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
			//将holder绑定在convertView，下次复用
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		// Replaced on every bind so a recycled row opens its current record's image, not the one
		// it showed before.
		holder.pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the same URI as the thumbnail below, from store_path, co_id as text and
				// res_name.
				ImageLoader.getInstance().displayImage(Utils.getWriteUri(info.store_path,""+info.co_id,info.res_name),imageView,ImageLoaderOptionUtils.img_options);
				// Requires mContext to be a BaseActivity; its main view only anchors the window,
				// which is centered with zero offset.
				popupWindow.showAtLocation(((BaseActivity) mContext).main, Gravity.CENTER, 0, 0);

			}

		});
		ImageLoader.getInstance().displayImage(Utils.getWriteUri(info.store_path,""+info.co_id,info.res_name),holder.pic,ImageLoaderOptionUtils.img_options);
		holder.name.setText(info.display_name);
		// Replaces the T between date and time in the stored timestamp with a space for display.
		holder.time.setText(info.create_time.replace("T", " "));
		// An is_accept of 0 reads as untreated, 1 as accepted, and any other value as refused.
		if (info.is_accept == 0)
			holder.state.setText("状态：未处理");
		else if (info.is_accept == 1)
			holder.state.setText("状态：采纳");
		else holder.state.setText("状态：拒绝");
		if (isFinish) {
			holder.deal.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			// Accept passes 1 and refuse passes 2 to dealRecorder; both casts need mContext to be
			// a CoRecorderUI.
			holder.get.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CoRecorderUI) mContext).dealRecorder(info,1);
				}
			});
			holder.refuse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CoRecorderUI) mContext).dealRecorder(info,2);
				}
			});
		}
		else {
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
