/*
 * Shows listen-lesson comments and lays out the current user's own comments in one styled block
 * and everyone else's in another. A comment belongs to the user when its user_stag equals the
 * logged-in user's user_stag from the global context. Long-pressing an own comment asks for
 * confirmation, then sends a delete request. On an OK response the comment is removed from the
 * adapter's list and the rows are refreshed.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CommendsInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class CommendsAdapter extends ListViewBaseAdapter<CommendsInfo.ListenComments> {

	public CommendsAdapter(List<CommendsInfo.ListenComments> list, Context mContext) {
		super(list, mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		if (convertView==null) {
			holder=new Holder();
			convertView=View.inflate(mContext, R.layout.commends_item, null);
			holder.commend=(TextView) convertView.findViewById(R.id.commend);
			holder.name=(TextView) convertView.findViewById(R.id.name);
			holder.commend1=(TextView) convertView.findViewById(R.id.commend1);
			holder.name1=(TextView) convertView.findViewById(R.id.name1);
			holder.time=(TextView) convertView.findViewById(R.id.time);
			holder.layout=(LinearLayout) convertView.findViewById(R.id.layout);
			holder.layout1=(LinearLayout) convertView.findViewById(R.id.layout1);
			convertView.setTag(holder);
		} else {
			holder=(Holder) convertView.getTag();
		}
		final CommendsInfo.ListenComments comment = list.get(position);
		// comment.user_stag must be non-null, and the global user info must already be loaded, or
		// this comparison throws.
		if (comment.user_stag.equals(GlobleContext.getInstance().getInfo().basicUserTo.user_stag)) {
			// A new listener is attached on every bind and captures this row's comment, so a
			// recycled view deletes the comment it now shows.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("您确定要删除这条评论吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deletCommend(comment);
						}
						
					});
					builder.show();
					return true;
				}
			});
			// Both blocks live in the same row, and each bind shows one and hides the other, so a
			// recycled row never shows the other style's old text.
			holder.layout.setVisibility(View.GONE);
			holder.layout1.setVisibility(View.VISIBLE);
			holder.name1.setText(":"+comment.display_name);
			holder.commend1.setBackgroundResource(R.drawable.commend_mine);
			// The content is HTML, and Html.fromHtml followed by toString strips the markup,
			// keeping only the plain text.
			holder.commend1.setText(Html.fromHtml(comment.content).toString());
		} else {
			// 复用的视图可能仍带有删除他人评论的长按监听
			convertView.setOnLongClickListener(null);
			holder.layout1.setVisibility(View.GONE);
			holder.layout.setVisibility(View.VISIBLE);
			holder.commend.setText(Html.fromHtml(comment.content).toString());
			holder.commend.setBackgroundResource(R.drawable.commend_other);
			holder.name.setText(comment.display_name+":");
		}
		// The T between the date and the time is replaced with a space for display, and
		// create_time must be non-null.
		holder.time.setText(comment.create_time.replace("T", " "));
		return convertView;
	}
	class Holder{
		TextView name;
		TextView time;
		TextView commend;
		TextView name1;
		TextView commend1;
		LinearLayout layout1;
		LinearLayout layout;
	}
	/**
	 * Sends the comment's id as listenComment.id. The list changes only after Utils.isOK accepts
	 * the response body, and an exception while checking shows the same failure toast.
	 */
	private void deletCommend(final CommendsInfo.ListenComments comment){
		final RequestParams deletParams=new RequestParams("listenComment.id", comment.id);
		SokeApi.loadData("deleteListenComment.html", deletParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						// List.remove matches by equals, so the comment captured by the dialog is
						// removed, not whatever now sits at the original position.
						list.remove(comment);
						notifyDataSetChanged();
					} else {
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// A transport failure shows a network error toast and leaves the list unchanged.
				ToastUtils.show("网络异常");
			}
		});
	}
}
